/*
 * Turns certificate requests, certificates and keystores into the forms the rest of the program
 * uses, and encrypts data under a password with SM4 and SM3. The four CreateSigningRequest
 * overloads differ only in how the PKCS10CertificationRequest is built; each then DER-encodes it,
 * Base64-encodes it and wraps it in PEM-style header and footer lines. The import paths (readJks,
 * readP12 and the three-argument readCert) read one certificate into a CertificateAttr and split
 * an RSA private key into its eight CRT parts. They pass those parts to
 * HardLib.AQ_getrsaprivateKeyCipher and return a two-element list: the CertificateAttr, then
 * element 1 of the HardLib result. dataEncrypt and dataDecrypt derive the same SM4 key from the
 * password and use one fixed output layout, so the two must stay in step.
 */
package cn.torbenia.baseapi.SJJ1310;

import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.DEROutputStream;
import org.bouncycastle.asn1.pkcs.RSAPrivateKey;
import org.bouncycastle.asn1.x500.X500Name;
import cn.torbenia.exceptions.TAException;
import cn.torbenia.kits.Forms;

import org.bouncycastle.crypto.digests.SM3Digest;
import org.bouncycastle.util.encoders.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.RSAPublicKeySpec;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;

/**
 * 类名：Certificates 作用：解析RSA证书及JKS、P12证书库
 */
@SuppressWarnings("unchecked")
public class Certificates {

	public static final String BEGIN_CERT_REQ = "-----BEGIN CERTIFICATE REQUEST-----";
	public static final String END_CERT_REQ = "-----END CERTIFICATE REQUEST-----";
	/**
	 * Width of each Base64 body line in the request text. Every line except possibly the last has
	 * exactly this many characters.
	 */
	public static final int CERT_REQ_LINE_LENGTH = 76;

	/**
	 * Static table from a dotted OID string to a label. The static block below seeds its single
	 * entry when the class loads.
	 */
	private static HashMap<String, String> map = new HashMap<String, String>();

	static {
		map.put("2.5.4.44", "GENERATION");
	}

	/**
	 * 生成签名请求
	 * 功能：生成P10签名请求，即签名请求文件
	 * @param algorithm 算法
	 * @param subject   必要字段的数值
	 * @param attrs		属性
	 * @param randomKeyIndex 随机密钥索引号
	 * @param lib		加密设备
	 * @return String P10签名请求
	 * @exception TAException
	 * @throws NoSuchAlgorithmException
	 * @throws NoSuchProviderException
	 * @throws InvalidKeyException
	 * @throws SignatureException
	 * @throws InvalidKeySpecException
	 * @throws IOException
	 */
	public static String CreateSigningRequest(String algorithm,
			X500Name subject, ASN1Set attrs, int randomKeyIndex, HardLib lib)
			throws NoSuchAlgorithmException, NoSuchProviderException,
			InvalidKeyException, SignatureException, TAException,
			InvalidKeySpecException, IOException {

		// randomKeyIndex and lib are passed straight to the request constructor, which does the
		// key work and the signing. Everything after this line is the same PEM wrapping that all
		// four overloads share.
		PKCS10CertificationRequest certificationRequest = new PKCS10CertificationRequest(
				algorithm, subject, attrs, randomKeyIndex, lib);
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		// Writes the request's DER encoding into baos. The Base64 of those bytes becomes the body
		// of the returned text.
		DEROutputStream derOut = new DEROutputStream(baos);
		derOut.writeObject(certificationRequest);
		// The encoder returns ASCII bytes, which become one unbroken string here; the loop below
		// then cuts it into lines.
		String resp = new String(Base64.encode(baos.toByteArray()));
		StringBuilder sb = new StringBuilder();
		sb.append(BEGIN_CERT_REQ + "\n");
		int i = 0;
		// Emits full 76-character slices and shortens only the last one. For a 200-character
		// string the lines are 76, 76 and 48: at i = 152, 152 + 76 = 228 > 200, so next = 48. An
		// empty string gives just the header and footer.
		while (i < resp.length()) {
			int next = CERT_REQ_LINE_LENGTH;
			if (i + CERT_REQ_LINE_LENGTH > resp.length()) {
				next = resp.length() - i;
			}
			sb.append(resp.substring(i, i + next)).append("\n");
			// i advances by the full width even after a short last slice, which puts it at or past
			// the end, so the loop stops.
			i += CERT_REQ_LINE_LENGTH;
		}
		// The footer also ends with a newline, so the returned text always ends in one.
		sb.append(END_CERT_REQ + "\n");
		return sb.toString();
	}

	/**
	 * 生成签名请求
	 * 功能：生成P10签名请求，即签名请求文件
	 * @param algorithm 算法
	 * @param subject	主体名称
	 * @param attrs		属性
	 * @param publicKey 公钥
	 * @param privateKey私钥
	 * @param lib		加密设备
	 * @return String P10签名请求
	 * @exception TAException
	 * @throws NoSuchAlgorithmException
	 * @throws NoSuchProviderException
	 * @throws InvalidKeyException
	 * @throws SignatureException
	 * @throws InvalidKeySpecException
	 * @throws IOException
	 */
	public static String CreateSigningRequest(String algorithm,
			X500Name subject, ASN1Set attrs, byte[] publicKey,
			byte[] privateKey, HardLib lib) throws NoSuchAlgorithmException,
			NoSuchProviderException, InvalidKeyException, SignatureException,
			TAException, InvalidKeySpecException, IOException {

		// Same wrapping as the randomKeyIndex overload. Here the request is built from the key
		// pair supplied as byte arrays and handed to lib.
		PKCS10CertificationRequest certificationRequest = new PKCS10CertificationRequest(
				algorithm, subject, attrs, publicKey, privateKey, lib);
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DEROutputStream derOut = new DEROutputStream(baos);
		derOut.writeObject(certificationRequest);
		String resp = new String(Base64.encode(baos.toByteArray()));
		StringBuilder sb = new StringBuilder();
		sb.append(BEGIN_CERT_REQ + "\n");
		int i = 0;
		while (i < resp.length()) {
			int next = CERT_REQ_LINE_LENGTH;
			if (i + CERT_REQ_LINE_LENGTH > resp.length()) {
				next = resp.length() - i;
			}
			sb.append(resp.substring(i, i + next)).append("\n");
			i += CERT_REQ_LINE_LENGTH;
		}
		sb.append(END_CERT_REQ + "\n");
		return sb.toString();
	}

	/**
	 * 生成签名请求
	 * 功能：生成P10签名请求，即签名请求文件
	 * @param algorithm 算法
	 * @param subject	主体名称
	 * @param attrs		属性
	 * @param publicKey 公钥
	 * @param privateKey私钥
	 * @param signDatum 签名相关数据
	 * @param lib		加密设备
	 * @return String P10签名请求
	 * @exception TAException
	 * @throws NoSuchAlgorithmException
	 * @throws NoSuchProviderException
	 * @throws InvalidKeyException
	 * @throws SignatureException
	 * @throws InvalidKeySpecException
	 * @throws IOException
	 */
	public static String CreateSigningRequest(String algorithm,
			X500Name subject, ASN1Set attrs, byte[] publicKey,
			byte[] privateKey, byte[] signDatum, HardLib lib)
			throws NoSuchAlgorithmException, NoSuchProviderException,
			InvalidKeyException, SignatureException, TAException,
			InvalidKeySpecException, IOException {

		// Like the key-pair overload, with signDatum passed on to the request constructor as well.
		PKCS10CertificationRequest certificationRequest = new PKCS10CertificationRequest(
				algorithm, subject, attrs, publicKey, privateKey, signDatum,
				lib);
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DEROutputStream derOut = new DEROutputStream(baos);
		derOut.writeObject(certificationRequest);
		String resp = new String(Base64.encode(baos.toByteArray()));
		StringBuilder sb = new StringBuilder();
		sb.append(BEGIN_CERT_REQ + "\n");
		int i = 0;
		while (i < resp.length()) {
			int next = CERT_REQ_LINE_LENGTH;
			if (i + CERT_REQ_LINE_LENGTH > resp.length()) {
				next = resp.length() - i;
			}
			sb.append(resp.substring(i, i + next)).append("\n");
			i += CERT_REQ_LINE_LENGTH;
		}
		sb.append(END_CERT_REQ + "\n");
		return sb.toString();
	}

	/**
	 * function:生成签名请求
	 * @param algorithm 算法
	 * @param subject 主体名称
	 * @param publicKey 公钥
	 * @param privateKey私钥
	 * @param lib 加密设备
	 * @return String 签名请求
	 * @throws NoSuchAlgorithmException
	 * @throws NoSuchProviderException
	 * @throws InvalidKeyException
	 * @throws SignatureException
	 * @throws TAException
	 * @throws InvalidKeySpecException
	 * @throws IOException
	 */
	public static String CreateSigningRequest(String algorithm, String subject,
			byte[] publicKey, byte[] privateKey, HardLib lib)
			throws NoSuchAlgorithmException, NoSuchProviderException,
			InvalidKeyException, SignatureException, TAException,
			InvalidKeySpecException, IOException {

		// The subject string is parsed in X.500 name form, for example "CN=Test,O=Org". A badly
		// formed string fails here, before any request is built.
		X500Name x500Name = new X500Name(subject);
		// No attribute set is given, so the request carries none.
		PKCS10CertificationRequest certificationRequest = new PKCS10CertificationRequest(
				algorithm, x500Name, null, publicKey, privateKey, lib);
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DEROutputStream derOut = new DEROutputStream(baos);
		derOut.writeObject(certificationRequest);
		String resp = new String(Base64.encode(baos.toByteArray()));
		StringBuilder sb = new StringBuilder();
		sb.append(BEGIN_CERT_REQ + "\n");
		int i = 0;
		while (i < resp.length()) {
			int next = CERT_REQ_LINE_LENGTH;
			if (i + CERT_REQ_LINE_LENGTH > resp.length()) {
				next = resp.length() - i;
			}
			sb.append(resp.substring(i, i + next)).append("\n");
			i += CERT_REQ_LINE_LENGTH;
		}
		sb.append(END_CERT_REQ + "\n");
		return sb.toString();
	}

	/**
	 * 证书解析
	 * 功能：解析证书
	 * @param cerContent 证书[公钥]数据内容
	 * @return 证书的全部信息
	 * @throws TAException
	 * @throws IOException
	 * @throws CertificateEncodingException
	 */
	public static CertificateAttr readCert(byte[] cerContent)
			throws TAException, IOException, CertificateEncodingException {

		// Only null is rejected here; bytes that are not a certificate are dealt with through the
		// factory call below.
		if (cerContent == null) {
			throw new TAException("the parameter cerContent is Invalid");
		}
		ByteArrayInputStream bais = new ByteArrayInputStream(cerContent);
		X509Certificate cert = null;
		Collection c = null;
		// A CertificateException is printed and swallowed, which leaves c null. The failure then
		// surfaces as the TAException from the null check on c.
		try {
			CertificateFactory cf = CertificateFactory.getInstance("X.509");
			c = cf.generateCertificates(bais);

		} catch (CertificateException e) {
			e.printStackTrace();
		} finally {
			if (bais != null)
				bais.close();
		}

		int version = 0;
		BigInteger serialNumber = null;
		String signatureAlgorithm = null;
		String issuer = null;
		String subject = null;
		Date startDate = null;
		Date endDate = null;
		byte[] certInfo = null;
		byte[] Key = null;

		if (c == null) {
			throw new TAException("the parameter c is Invalid");
		}
		// Only the first certificate is kept. With several, the first next() is followed by
		// hasNext() being true, so the loop breaks. With one, the loop ends on its own. Either way
		// certificate holds the first one. The input must contain at least one certificate.
		Iterator i = c.iterator();
		Certificate certificate = null;
		// 取第一个证书
		while (i.hasNext()) {
			if ((certificate = (Certificate) i.next()) == null || i.hasNext()) {
				break;
			}
		}
		// The factory was created for X.509, so this cast matches what it returns.
		cert = (X509Certificate) certificate;
		PublicKey publicKey = certificate.getPublicKey();

		version = cert.getVersion();
		serialNumber = cert.getSerialNumber();
		signatureAlgorithm = cert.getSigAlgName();
		// getName() yields the RFC 2253 string form of the name, for example "CN=Test,O=Org".
		subject = cert.getSubjectX500Principal().getName();
		issuer = cert.getIssuerX500Principal().getName();
		startDate = cert.getNotBefore();
		endDate = cert.getNotAfter();
		// An RSA or EC public key encodes as DER SubjectPublicKeyInfo. The key-matching check in
		// the three-argument readCert compares bytes in this form.
		Key = publicKey.getEncoded();
		// The whole certificate's DER bytes, kept so callers can store or re-parse it.
		certInfo = cert.getEncoded();

		return new CertificateAttr(version, serialNumber, signatureAlgorithm,
				issuer, subject, startDate, endDate, Key, certInfo);
	}

	/**
	 * 证书解析
	 * 功能：解析JKS证书
	 * @param keyStoreData JKS证书内容
	 * @param password  keyStore 口令
	 * @param lib		加密设备
	 * @return List<Object> 
	 * @throws IOException
	 * @throws CertificateException
	 * @throws KeyStoreException
	 * @throws NoSuchAlgorithmException
	 * @throws UnrecoverableKeyException
	 * @throws TAException
	 * @throws InvalidKeySpecException
	 */
	public static List<Object> readJks(byte[] keyStoreData, String password,
			HardLib lib) throws IOException, CertificateException,
			KeyStoreException, NoSuchAlgorithmException,
			UnrecoverableKeyException, TAException, InvalidKeySpecException {

		// Only a null password is rejected. Passing the wrong password makes KeyStore.load throw
		// an IOException.
		if (password == null) {
			throw new TAException("the value of password <%s> is Invalid",
					new Object[] { password });
		}
		ByteArrayInputStream bais = new ByteArrayInputStream(keyStoreData);
		KeyStore keyStore = KeyStore.getInstance("JKS");
		// The password also checks the store's integrity during load.
		keyStore.load(bais, password.toCharArray());
		bais.close();

		String keyAlia = null;
		Enumeration<String> e = keyStore.aliases();
		// Keeps the alias of the last key entry enumerated. Certificate-only entries are skipped,
		// and with several key entries the last one wins.
		while (e.hasMoreElements()) {
			String alias = e.nextElement();
			if (keyStore.isKeyEntry(alias)) {
				keyAlia = alias;
			}
		}
		// The same password unlocks the key. The entry must be an RSA private key that exposes its
		// CRT parts, or the cast fails.
		RSAPrivateCrtKey rsaKey = (RSAPrivateCrtKey) keyStore.getKey(keyAlia,
				password.toCharArray());

		// The eight values follow PKCS#1 RSAPrivateKey order: modulus, public and private
		// exponents, the two primes, the two prime exponents and the CRT coefficient.
		BigInteger modulus = rsaKey.getModulus();
		BigInteger publicExponent = rsaKey.getPublicExponent();
		BigInteger privateExponent = rsaKey.getPrivateExponent();
		BigInteger prime1 = rsaKey.getPrimeP();
		BigInteger prime2 = rsaKey.getPrimeQ();
		BigInteger exponent1 = rsaKey.getPrimeExponentP();
		BigInteger exponent2 = rsaKey.getPrimeExponentQ();
		BigInteger coefficient = rsaKey.getCrtCoefficient();

		// The first element of the chain is the certificate belonging to the key entry, and it is
		// the one described in the result.
		Certificate[] chain = keyStore.getCertificateChain(keyAlia);
		X509Certificate cert = (X509Certificate) chain[0];

		int version = 0;
		BigInteger serialNumber = null;
		String signatureAlgorithm = null;
		String issuer = null;
		String subject = null;
		Date startDate = null;
		Date endDate = null;
		byte[] Key = null;

		PublicKey publicKey = cert.getPublicKey();
		version = cert.getVersion();
		serialNumber = cert.getSerialNumber();
		signatureAlgorithm = cert.getSigAlgName();
		issuer = cert.getIssuerX500Principal().getName();
		subject = cert.getSubjectX500Principal().getName();
		startDate = cert.getNotBefore();
		endDate = cert.getNotAfter();
		Key = publicKey.getEncoded();

		// toByteArray is big-endian two's complement, so a value whose top bit is set gains a
		// leading zero byte. A 2048-bit modulus therefore arrives as 257 bytes, while bitLength
		// still reports 2048.
		List<byte[]> keyList = lib.AQ_getrsaprivateKeyCipher(
				modulus.bitLength(), modulus.toByteArray(),
				publicExponent.toByteArray(), privateExponent.toByteArray(),
				prime1.toByteArray(), prime2.toByteArray(),
				exponent1.toByteArray(), exponent2.toByteArray(),
				coefficient.toByteArray());
		CertificateAttr certAttr = new CertificateAttr(version, serialNumber,
				signatureAlgorithm, issuer, subject, startDate, endDate, Key,
				cert.getEncoded());

		// Result shape: index 0 is the CertificateAttr, index 1 is the second byte array returned
		// by lib.
		List<Object> list = new ArrayList<Object>();
		list.add(certAttr);
		list.add(keyList.get(1));
		return list;

	}

	/** 功能：导入P12证书。
	 * @param keyStoreData P12证书内容
	 * @param password	keyStore 口令
	 * @param lib		加密设备
	 * @return List<Object>
	 * @throws IOException
	 * @throws CertificateException
	 * @throws KeyStoreException
	 * @throws NoSuchAlgorithmException
	 * @throws UnrecoverableKeyException
	 * @throws TAException
	 * @throws InvalidKeySpecException
	 */
	public static List<Object> readP12(byte[] keyStoreData, String password,
			HardLib lib) throws IOException, CertificateException,
			KeyStoreException, NoSuchAlgorithmException,
			UnrecoverableKeyException, TAException, InvalidKeySpecException {

		if (password == null) {
			throw new TAException("the value of password <%s> is Invalid",
					new Object[] { password });
		}
		ByteArrayInputStream bais = new ByteArrayInputStream(keyStoreData);
		// Identical to readJks except for the PKCS12 store type. A change to one path likely
		// belongs in the other too.
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		keyStore.load(bais, password.toCharArray());
		bais.close();

		String keyAlia = null;
		Enumeration<String> e = keyStore.aliases();
		while (e.hasMoreElements()) {
			String alias = e.nextElement();
			if (keyStore.isKeyEntry(alias)) {
				keyAlia = alias;
			}
		}
		RSAPrivateCrtKey rsaKey = (RSAPrivateCrtKey) keyStore.getKey(keyAlia,
				password.toCharArray());

		BigInteger modulus = rsaKey.getModulus();
		BigInteger publicExponent = rsaKey.getPublicExponent();
		BigInteger privateExponent = rsaKey.getPrivateExponent();
		BigInteger prime1 = rsaKey.getPrimeP();
		BigInteger prime2 = rsaKey.getPrimeQ();
		// Same PKCS#1-ordered CRT parts as in readJks.
		BigInteger exponent1 = rsaKey.getPrimeExponentP();
		BigInteger exponent2 = rsaKey.getPrimeExponentQ();
		BigInteger coefficient = rsaKey.getCrtCoefficient();

		Certificate[] chain = keyStore.getCertificateChain(keyAlia);
		X509Certificate cert = (X509Certificate) chain[0];

		int version = 0;
		BigInteger serialNumber = null;
		String signatureAlgorithm = null;
		String issuer = null;
		String subject = null;
		Date startDate = null;
		Date endDate = null;
		byte[] Key = null;

		PublicKey publicKey = cert.getPublicKey();
		version = cert.getVersion();
		serialNumber = cert.getSerialNumber();
		signatureAlgorithm = cert.getSigAlgName();
		issuer = cert.getIssuerX500Principal().getName();
		subject = cert.getSubjectX500Principal().getName();
		startDate = cert.getNotBefore();
		endDate = cert.getNotAfter();
		Key = publicKey.getEncoded();

		// Same call and byte-array conversion as in readJks, with the same leading-zero effect on
		// values whose top bit is set.
		List<byte[]> keyList = lib.AQ_getrsaprivateKeyCipher(
				modulus.bitLength(), modulus.toByteArray(),
				publicExponent.toByteArray(), privateExponent.toByteArray(),
				prime1.toByteArray(), prime2.toByteArray(),
				exponent1.toByteArray(), exponent2.toByteArray(),
				coefficient.toByteArray());
		CertificateAttr certAttr = new CertificateAttr(version, serialNumber,
				signatureAlgorithm, issuer, subject, startDate, endDate, Key,
				cert.getEncoded());

		// Same two-element result shape as readJks.
		List<Object> list = new ArrayList<Object>();
		list.add(certAttr);
		list.add(keyList.get(1));
		return list;
	}

	/** 功能：导入证书,同时导入私钥
	 * @param cerContent cert证书内容
	 * @param privateKey 私钥内容
	 * @param lib		加密设备
	 * @return List<Object>
	 * @throws TAException
	 * @throws IOException
	 * @throws NoSuchAlgorithmException
	 * @throws InvalidKeySpecException
	 * @throws CertificateEncodingException
	 */
	public static List<Object> readCert(byte[] cerContent, byte[] privateKey,
			HardLib lib) throws TAException, IOException,
			NoSuchAlgorithmException, InvalidKeySpecException,
			CertificateEncodingException {

		if (cerContent == null) {
			throw new TAException("the parameter cerContent is Invalid");
		}
		ByteArrayInputStream bais = new ByteArrayInputStream(cerContent);
		X509Certificate cert = null;
		Collection c = null;
		try {
			CertificateFactory cf = CertificateFactory.getInstance("X.509");
			// A parse failure is printed and leaves c null; it surfaces after the key is parsed,
			// at the null check on c.
			c = cf.generateCertificates(bais);

		} catch (CertificateException e) {
			e.printStackTrace();
		} finally {
			if (bais != null)
				bais.close();
		}

		int version = 0;
		BigInteger serialNumber = null;
		String signatureAlgorithm = null;
		String issuer = null;
		String subject = null;
		Date startDate = null;
		Date endDate = null;
		byte[] Key = null;

		// privateKey must be a DER PKCS#1 RSAPrivateKey SEQUENCE. Because this runs before the
		// null check on c, a bad key is reported ahead of a bad certificate.
		RSAPrivateKey inKey = RSAPrivateKey.getInstance((ASN1Sequence) ASN1Sequence
				.fromByteArray(privateKey));
		BigInteger modulus = inKey.getModulus();
		BigInteger publicExponent = inKey.getPublicExponent();
		BigInteger privateExponent = inKey.getPrivateExponent();
		BigInteger prime1 = inKey.getPrime1();
		BigInteger prime2 = inKey.getPrime2();
		BigInteger exponent1 = inKey.getExponent1();
		BigInteger exponent2 = inKey.getExponent2();
		BigInteger coefficient = inKey.getCoefficient();

		if (c == null) {
			throw new TAException("the parameter c is Invalid");
		}
		// Same first-certificate selection as in the one-argument readCert.
		Iterator i = c.iterator();
		Certificate certificate = null;
		// 取第一个证书
		while (i.hasNext()) {
			if ((certificate = (Certificate) i.next()) == null || i.hasNext()) {
				break;
			}
		}
		cert = (X509Certificate) certificate;
		PublicKey publicKey = certificate.getPublicKey();

		version = cert.getVersion();
		serialNumber = cert.getSerialNumber();
		signatureAlgorithm = cert.getSigAlgName();
		subject = cert.getSubjectX500Principal().getName();
		issuer = cert.getIssuerX500Principal().getName();
		startDate = cert.getNotBefore();
		endDate = cert.getNotAfter();
		Key = publicKey.getEncoded();

		List<byte[]> keyList = lib.AQ_getrsaprivateKeyCipher(
				modulus.bitLength(), modulus.toByteArray(),
				publicExponent.toByteArray(), privateExponent.toByteArray(),
				prime1.toByteArray(), prime2.toByteArray(),
				exponent1.toByteArray(), exponent2.toByteArray(),
				coefficient.toByteArray());

		// 证书的公钥与私钥是否匹配验证
		byte[] privKey = keyList.get(0);
		byte[] cerPublicKey = null;
		byte[] derPk = new byte[0];
		byte[] keyBytes = new byte[0];
		// Element 0 of lib's result is read as a DER SEQUENCE. Its first two INTEGERs are used as
		// modulus and public exponent to rebuild a public key.
		ASN1InputStream asn1In = new ASN1InputStream(privKey);
		ASN1Sequence seq = (ASN1Sequence) asn1In.readObject();
		asn1In.close();
		Enumeration e = seq.getObjects();
		derPk = ((ASN1Integer) e.nextElement()).getValue().toByteArray();
		keyBytes = ((ASN1Integer) e.nextElement()).getValue().toByteArray();
		RSAPublicKeySpec pukSpec = new RSAPublicKeySpec(
				new BigInteger(derPk), new BigInteger(keyBytes));
		// Rebuilding through KeyFactory gives the same SubjectPublicKeyInfo encoding as Key. That
		// lets the two be compared byte for byte.
		KeyFactory pukKeyFactory = KeyFactory.getInstance("RSA");
		PublicKey pukKey = pukKeyFactory.generatePublic(pukSpec);
		cerPublicKey = pukKey.getEncoded();
		// Comparing hex strings is equivalent to comparing the byte arrays. Any difference rejects
		// the pair before anything is returned.
		if (!Forms.byteToHexString(cerPublicKey).equals(
				Forms.byteToHexString(Key))) {
			throw new TAException(
					"the publicKey of cert is not match privateKey");
		}

		CertificateAttr certAttr = new CertificateAttr(version, serialNumber,
				signatureAlgorithm, issuer, subject, startDate, endDate, Key,
				cert.getEncoded());

		// Same two-element shape as readJks: the certificate attributes, then the second array
		// from lib.
		List<Object> list = new ArrayList<Object>();
		list.add(certAttr);
		list.add(keyList.get(1));
		return list;
	}

	/** 功能：根据指定的Password，对data进行加密
	 * @param password 口令
	 * @param data   数据
	 * @return byte[]
	 * @throws NoSuchAlgorithmException
	 * @throws NoSuchPaddingException
	 * @throws IOException
	 * @throws InvalidKeyException
	 * @throws ShortBufferException
	 * @throws TAException
	 */
	public static byte[] dataEncrypt(String password, byte[] data)
			throws NoSuchAlgorithmException, NoSuchPaddingException,
			IOException, InvalidKeyException, ShortBufferException, TAException {

		if (password == null || password == "") {
			throw new TAException("the param of password is Invalid");
		}
		if (data == null) {
			throw new TAException("the param of data is Invalid");
		}
		// SM3 yields 32 bytes. The SM4 key is bytes 0-15 XOR bytes 16-31, for example digest[0] ^
		// digest[16] for key byte 0, giving the 16 bytes SM4 needs.
		byte[] passwordDigest = sm3Digest(password.getBytes());
		byte[] keyA = new byte[16];
		byte[] keyB = new byte[16];
		byte[] keyC = new byte[16];
		System.arraycopy(passwordDigest, 0, keyA, 0, keyA.length);
		System.arraycopy(passwordDigest, keyB.length, keyB, 0, keyB.length);
		for (int i = 0; i < keyA.length; i++) {
			keyC[i] = (byte) (keyA[i] ^ keyB[i]);
		}
		SM4Engine engine = new SM4Engine();
		// The check value is the first 4 bytes of one zero-filled 16-byte block encrypted under
		// keyC. dataDecrypt recomputes it to spot a wrong password before decrypting.
		byte[] checkKey = engine.encrypt(
				Forms.hexStringToByte("00000000000000000000000000000000"), keyC);
		byte[] check = new byte[4];
		System.arraycopy(checkKey, 0, check, 0, check.length);
		// Digest of the plaintext, stored so dataDecrypt can confirm its output.
		byte[] dataDigsest = sm3Digest(data);

		byte[] outData = engine.encrypt(data, keyC);
		// Layout: 32-byte plaintext digest, then 4-byte check, then ciphertext. For 32 bytes of
		// ciphertext the result is 68 bytes: [0,32) digest, [32,36) check, [36,68) ciphertext.
		byte[] result = new byte[dataDigsest.length + check.length
				+ outData.length];
		System.arraycopy(dataDigsest, 0, result, 0, dataDigsest.length);
		System.arraycopy(check, 0, result, dataDigsest.length, check.length);
		System.arraycopy(outData, 0, result, dataDigsest.length + check.length,
				outData.length);
		return result;
	}

	/** 功能：根据指定的Password，对加密数据进行解密
	 * @param password 口令
	 * @param data 加密数据
	 * @return byte[] 解密后的数据
	 * @throws InvalidKeyException
	 * @throws ShortBufferException
	 * @throws IOException
	 * @throws TAException
	 */
	public static byte[] dataDecrypt(String password, byte[] data)
			throws InvalidKeyException, ShortBufferException, IOException,
			TAException {

		// These sizes must match the layout dataEncrypt writes.
		byte[] digest = new byte[32];
		byte[] check = new byte[4];
		if (password == null || password == "") {
			throw new TAException("the param of password is Invalid");
		}
		if (data == null) {
			throw new TAException("the param of data is Invalid");
		}
		// The data must be longer than 36 bytes so at least one ciphertext byte remains. An input
		// of exactly 36 bytes is rejected.
		if (data.length <= digest.length + check.length) {
			throw new TAException("the param of data.length is error");
		} else {
			// Everything after offset 36 is ciphertext. For a 68-byte input that is 68 - 32 - 4 =
			// 32 bytes.
			byte[] dataDigest = new byte[data.length - digest.length
					- check.length];
			System.arraycopy(data, 0, digest, 0, digest.length);
			System.arraycopy(data, digest.length, check, 0, check.length);
			System.arraycopy(data, digest.length + check.length, dataDigest, 0,
					dataDigest.length);

			// Must derive the key exactly as dataEncrypt does, or every check below fails.
			byte[] passwordDigest = sm3Digest(password.getBytes());
			byte[] keyA = new byte[16];
			byte[] keyB = new byte[16];
			byte[] keyC = new byte[16];
			System.arraycopy(passwordDigest, 0, keyA, 0, keyA.length);
			System.arraycopy(passwordDigest, keyB.length, keyB, 0, keyB.length);
			for (int i = 0; i < keyA.length; i++) {
				keyC[i] = (byte) (keyA[i] ^ keyB[i]);
			}
			SM4Engine engine = new SM4Engine();
			byte[] checkKey = engine.encrypt(Forms
					.hexStringToByte("00000000000000000000000000000000"), keyC);
			byte[] tmpCheck = new byte[4];
			System.arraycopy(checkKey, 0, tmpCheck, 0, tmpCheck.length);
			// A mismatch here means the password differs from the one used to encrypt, so
			// decryption is not attempted.
			if (!(Forms.byteToHexString(check)
					.equals(Forms.byteToHexString(tmpCheck)))) {
				throw new TAException("check key is Failed");
			}
			// The decrypted bytes are stripped of PKCS5 padding with a 16-byte block size before
			// the digest check.
			byte[] tmp = engine.decrypt(dataDigest, keyC);
			byte[] outData = PKCS5Padding.decode(tmp, 16);
			// Recomputing the SM3 digest of the plaintext and comparing it with the stored one
			// catches ciphertext or digest bytes that were altered.
			if (!(Forms.byteToHexString(sm3Digest(outData))
					.equals(Forms.byteToHexString(digest)))) {
				throw new TAException("decrypt data is failed");
			}
			return outData;
		}
	}

	/** 功能：计算SM3摘要值
	 * @param buffer， 消息数据
	 * @return byte[]
	 * @throws TAException
	 */
	public static byte[] sm3Digest(byte[] buffer) throws TAException {

		// An empty array is allowed and hashes like any other input.
		if (buffer == null) {
			throw new TAException("the param of data is Invalid");
		}
		// SM3 output is always 32 bytes. A new SM3Digest per call keeps each call independent of
		// the others.
		byte[] digest = new byte[32];
		SM3Digest md = new SM3Digest();
		md.update(buffer, 0, buffer.length);
		md.doFinal(digest, 0);
		return digest;
	}
}
