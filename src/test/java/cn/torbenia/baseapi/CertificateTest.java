/*
 * Checks certificate handling built around HardLib. It covers PKCS#10 requests signed with
 * device-held keys, named by index or by the key pair's byte arrays, and certificates and key
 * stores read back into a certificate description plus a key the device can sign with. It also
 * covers the password-based encryption helpers. BouncyCastle builds the test certificates and
 * checks every signature independently of the library; it is registered once in the static block.
 */
package cn.torbenia.baseapi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.Security;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.List;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.jce.PKCS10CertificationRequest;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.util.encoders.Base64;
import org.bouncycastle.util.encoders.Hex;
import org.bouncycastle.x509.X509V3CertificateGenerator;
import org.junit.Test;

import cn.torbenia.StandIn;
import cn.torbenia.baseapi.SJJ1310.CertificateAttr;
import cn.torbenia.baseapi.SJJ1310.Certificates;
import cn.torbenia.baseapi.SJJ1310.HardLib;
import cn.torbenia.baseapi.SJJ1310.P10Generator;
import cn.torbenia.exceptions.TAException;

/** Certificates: signing requests signed by the device, certificates and key stores read in. */
public class CertificateTest {
	static {
		// The "BC" provider name used by verify and generate below resolves only after this
		// registration.
		Security.addProvider(new BouncyCastleProvider());
	}

	/** The PEM request parses and its signature verifies with its own public key. */
	private static void verifies(String pem, String subject) throws Exception {
		// Drops the BEGIN/END armour lines and all whitespace, leaving only the base64 DER body.
		String body = pem.replaceAll("-----[A-Z ]+-----", "").replaceAll("\\s", "");
		PKCS10CertificationRequest request = new PKCS10CertificationRequest(Base64.decode(body));
		// verify checks the request's signature with the public key the request carries, so a
		// mismatch between the signing key and that public key fails here.
		assertTrue(pem, request.verify("BC"));
		// Compares parsed names, so the formatting of the subject string does not matter.
		assertEquals(new X500Name(subject), X500Name.getInstance(request.getCertificationRequestInfo().getSubject()));
	}

	@Test
	public void requestsSignedByTheDeviceVerify() throws Exception {
		HardLib lib = HardLib.getInstance(StandIn.configuration());
		String subject = "CN=Alice,O=Torbenia,C=CN";
		// The arrays at positions 0 and 1 of the returned list are passed on as the key pair. The
		// request just before them names key index 46 instead.
		List<byte[]> rsa = lib.EI_genRSAKeyPair(2, 1024, 1, 65537, 46, "");
		verifies(Certificates.CreateSigningRequest("SHA256WithRSA", new X500Name(subject), null, 46, lib), subject);
		verifies(Certificates.CreateSigningRequest("SHA1WithRSA", subject, rsa.get(0), rsa.get(1), lib), subject);
		verifies(P10Generator.CreateSigningRequest("SHA256WithRSA", subject, 46, lib), subject);

		// Same pattern for SM2: first index 56, then the generated pair's two arrays.
		List<byte[]> sm2 = lib.E7_generateSm2KeyPair(7, 56, "");
		verifies(Certificates.CreateSigningRequest("SM3WithSM2", new X500Name(subject), null, 56, lib), subject);
		verifies(P10Generator.CreateSigningRequest("SM3WithSM2", subject, sm2.get(0), sm2.get(1), lib), subject);
		// This overload takes one more byte array after the key pair, here 16 ASCII bytes.
		verifies(Certificates.CreateSigningRequest("SM3WithSM2", new X500Name(subject), null, sm2.get(0), sm2.get(1),
				"1234567812345678".getBytes(), lib), subject);
	}

	private static X509Certificate certificate(String subject, KeyPair key, String issuer, KeyPair signer) throws Exception {
		X509V3CertificateGenerator generator = new X509V3CertificateGenerator();
		// nanoTime gives the root and leaf certificates different serial numbers.
		generator.setSerialNumber(BigInteger.valueOf(System.nanoTime()));
		generator.setSubjectDN(new X500Principal(subject));
		generator.setIssuerDN(new X500Principal(issuer));
		// Valid from one minute ago (60000 ms) to one day ahead (86400000 ms is 24 h), so a small
		// clock difference does not leave it not yet valid.
		generator.setNotBefore(new Date(System.currentTimeMillis() - 60000));
		generator.setNotAfter(new Date(System.currentTimeMillis() + 86400000));
		generator.setPublicKey(key.getPublic());
		generator.setSignatureAlgorithm("SHA256WithRSA");
		// The certificate is signed with signer's private key; passing the same pair as key and
		// signer makes it self-signed.
		return generator.generate(signer.getPrivate(), "BC");
	}

	@Test
	public void certificatesAndKeyStoresGiveTheKeysCertificateAndADeviceKey() throws Exception {
		HardLib lib = HardLib.getInstance(StandIn.configuration());
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(1024);
		KeyPair root = generator.generateKeyPair();
		KeyPair leaf = generator.generateKeyPair();
		X509Certificate rootCert = certificate("CN=Root", root, "CN=Root", root);
		X509Certificate leafCert = certificate("CN=Leaf", leaf, "CN=Root", root);
		byte[] data = "signed by the imported key".getBytes();

		for (String type : new String[] { "JKS", "PKCS12" }) {
			KeyStore store = KeyStore.getInstance(type);
			// load(null, null) initialises an empty store, which must happen before entries can be
			// set.
			store.load(null, null);
			// The chain lists the leaf first and the root last.
			store.setKeyEntry("leaf", leaf.getPrivate(), "secret".toCharArray(), new Certificate[] { leafCert, rootCert });
			// a trusted certificate entry, enumerated after the key
			store.setCertificateEntry("anchor", rootCert);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			store.store(out, "secret".toCharArray());
			// Element 0 of the returned list is the certificate description, and element 1 is the
			// key object that rsaGenerateSignature accepts.
			List<Object> read = type.equals("JKS") ? Certificates.readJks(out.toByteArray(), "secret", lib)
					: Certificates.readP12(out.toByteArray(), "secret", lib);
			// the key's own certificate, not the root at the end of the chain
			assertEquals("CN=Leaf", ((CertificateAttr) read.get(0)).getSubject());
			byte[] signed = lib.rsaGenerateSignature(read.get(1), 1, 6, data);
			Signature verify = Signature.getInstance("SHA256WithRSA");
			verify.initVerify(leafCert);
			verify.update(data);
			// Verifying with leafCert's public key shows that element 1 is the leaf's private key,
			// not the root's.
			assertTrue(type, verify.verify(signed));
		}

		assertEquals("CN=Root", Certificates.readCert(leafCert.getEncoded()).getIssuer());
		// Converts the PKCS#8 encoding from getEncoded into the bare PKCS#1 RSAPrivateKey
		// structure that readCert takes.
		byte[] pkcs1 = org.bouncycastle.asn1.pkcs.PrivateKeyInfo.getInstance(leaf.getPrivate().getEncoded()).parsePrivateKey()
				.toASN1Primitive().getEncoded();
		assertEquals("CN=Leaf", ((CertificateAttr) Certificates.readCert(leafCert.getEncoded(), pkcs1, lib).get(0)).getSubject());
		byte[] otherKey = org.bouncycastle.asn1.pkcs.PrivateKeyInfo.getInstance(root.getPrivate().getEncoded()).parsePrivateKey()
				.toASN1Primitive().getEncoded();
		try {
			// The root's private key does not belong to the leaf certificate, so readCert must
			// refuse it.
			Certificates.readCert(leafCert.getEncoded(), otherKey, lib);
			fail();
		} catch (TAException e) {
			assertEquals("the publicKey of cert is not match privateKey", e.getMessage());
		}
	}

	@Test
	public void passwordEncryptionRoundTripsAndRefusesAnotherPassword() throws Exception {
		assertArrayEquals(Hex.decode("66c7f0f462eeedd9d1f2d46bdc10e4e24167c4875cf2f7a2297da02b8f4ba8e0"),
				Certificates.sm3Digest("abc".getBytes()));
		// One input is 16 bytes and one is 10, so both whole-block and partial-block lengths must
		// round-trip.
		for (byte[] data : new byte[][] { "sixteen byte msg".getBytes(), "any length".getBytes() }) {
			byte[] sealed = Certificates.dataEncrypt("pass", data);
			assertArrayEquals(data, Certificates.dataDecrypt("pass", sealed));
		}
		try {
			// Data sealed under "pass" must not open under "other".
			Certificates.dataDecrypt("other", Certificates.dataEncrypt("pass", "x".getBytes()));
			fail();
		} catch (TAException e) {
			assertEquals("check key is Failed", e.getMessage());
		}
	}
}
