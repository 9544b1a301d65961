package cn.torbenia.baseapi.SJJ1310;

import java.io.IOException;
import java.math.BigInteger;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.pkcs.CertificationRequest;
import org.bouncycastle.asn1.pkcs.CertificationRequestInfo;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;

import cn.torbenia.exceptions.TAException;

/**
 * A PKCS#10 certification request signed by the device: the request info holds the subject, the
 * public key and the attributes, and the device signs it with the algorithm named (SM3withSM2, or
 * SHA1/SHA256/SHA384/SHA512/MD5 with RSA). The key is a key the device holds at an index (its
 * public key is read from the device), or a public key and its private key under the LMK.
 */
public class PKCS10CertificationRequest extends CertificationRequest {
	/** The user ID of an SM2 signature when none is given. */
	private static final byte[] SM2_DEFAULT_ID = "1234567812345678".getBytes();

	/** Signs with the key the device holds at keyIndex. */
	public PKCS10CertificationRequest(String algorithm, X500Name subject, ASN1Set attributes, int keyIndex,
			HardLib lib) throws TAException, NoSuchAlgorithmException, IOException {
		// isSm2 runs before the device is asked, so an unsupported algorithm fails without a
		// device exchange.
		boolean sm2 = isSm2(algorithm);
		byte[] publicKey = sm2 ? lib.E2_getSM2PublicKey(keyIndex) : lib.ER_getRsaPublicKey(keyIndex);
		sign(algorithm, subject, attributes, publicKey, keyIndex, null, SM2_DEFAULT_ID, lib);
	}

	/** Signs with the private key under the LMK that goes with the public key. */
	public PKCS10CertificationRequest(String algorithm, X500Name subject, ASN1Set attributes, byte[] publicKey,
			byte[] privateKey, HardLib lib) throws TAException, NoSuchAlgorithmException, IOException {
		// The 0 index is not used here: with a private key given, sign passes the key itself for
		// RSA and index 9999 for SM2.
		sign(algorithm, subject, attributes, publicKey, 0, privateKey, SM2_DEFAULT_ID, lib);
	}

	/** As above, signDatum being the signer's user ID of an SM2 signature. */
	public PKCS10CertificationRequest(String algorithm, X500Name subject, ASN1Set attributes, byte[] publicKey,
			byte[] privateKey, byte[] signDatum, HardLib lib) throws TAException, NoSuchAlgorithmException, IOException {
		sign(algorithm, subject, attributes, publicKey, 0, privateKey, signDatum, lib);
	}

	/**
	 * Matching ignores case, so "sha256withrsa" is accepted; any hash other than the five listed
	 * is rejected.
	 */
	private static boolean isSm2(String algorithm) throws NoSuchAlgorithmException {
		String name = algorithm.toUpperCase();
		if (name.equals("SM3WITHSM2")) {
			return true;
		} else if (name.matches("(SHA1|SHA256|SHA384|SHA512|MD5)WITHRSA")) {
			return false;
		}
		throw new NoSuchAlgorithmException("Algorithm <" + algorithm + "> not supported.");
	}

	private void sign(String algorithm, X500Name subject, ASN1Set attributes, byte[] publicKey, int keyIndex,
			byte[] privateKey, byte[] id, HardLib lib) throws TAException, NoSuchAlgorithmException, IOException {
		boolean sm2 = isSm2(algorithm);
		ASN1Sequence key = ASN1Sequence.getInstance(publicKey);
		// The device gives an RSA public key as SEQUENCE{n, e}; it goes into the request wrapped
		// as a SubjectPublicKeyInfo.
		SubjectPublicKeyInfo keyInfo = key.getObjectAt(0) instanceof ASN1Integer
				? new SubjectPublicKeyInfo(new AlgorithmIdentifier(PKCSObjectIdentifiers.rsaEncryption, DERNull.INSTANCE), key)
				: SubjectPublicKeyInfo.getInstance(key);
		// With no attributes, an empty SET is written, so the request info always carries one.
		reqInfo = new CertificationRequestInfo(subject, keyInfo, attributes == null ? new DERSet() : attributes);
		// The signature covers exactly these DER bytes of the request info, so reqInfo must be
		// final before signing.
		byte[] tbs = reqInfo.getEncoded(ASN1Encoding.DER);
		byte[] signature;
		if (sm2) {
			// The SM3withSM2 identifier is written with no parameters, unlike the RSA identifiers,
			// which carry NULL.
			sigAlgId = new AlgorithmIdentifier(new ASN1ObjectIdentifier("1.2.156.10197.1.501"));
			byte[] rs = privateKey == null ? lib.E5_genSM2Signature(id, tbs, keyIndex, null, null, 0)
					: lib.E5_genSM2Signature(id, tbs, 9999, publicKey, privateKey, 0);
			// The device's reply holds r in bytes 0 to 31 and s in bytes 32 to 63; each is read as
			// unsigned and written as DER SEQUENCE{r, s}.
			ASN1EncodableVector v = new ASN1EncodableVector();
			v.add(new ASN1Integer(new BigInteger(1, Arrays.copyOfRange(rs, 0, 32))));
			v.add(new ASN1Integer(new BigInteger(1, Arrays.copyOfRange(rs, 32, 64))));
			signature = new DERSequence(v).getEncoded(ASN1Encoding.DER);
		} else {
			// For example "SHA256WITHRSA" becomes "SHA256"; isSm2 has already accepted only the
			// five listed names, so indexOf finds a match.
			String hash = algorithm.toUpperCase().replaceAll("WITHRSA", "");
			String[] names = { "MD5", "SHA1", "SHA256", "SHA384", "SHA512" };
			ASN1ObjectIdentifier[] oids = { PKCSObjectIdentifiers.md5WithRSAEncryption,
					PKCSObjectIdentifiers.sha1WithRSAEncryption, PKCSObjectIdentifiers.sha256WithRSAEncryption,
					PKCSObjectIdentifiers.sha384WithRSAEncryption, PKCSObjectIdentifiers.sha512WithRSAEncryption };
			// names, oids and hashIDs are parallel arrays, so their order must stay the same.
			int[] hashIDs = { 2, 1, 6, 7, 8 };
			int i = Arrays.asList(names).indexOf(hash);
			sigAlgId = new AlgorithmIdentifier(oids[i], DERNull.INSTANCE);
			// The index is boxed as an Object, so rsaGenerateSignature gets either an Integer
			// index or the key bytes.
			signature = lib.rsaGenerateSignature(privateKey == null ? (Object) keyIndex : privateKey, 1, hashIDs[i], tbs);
		}
		sigBits = new DERBitString(signature);
	}
}
