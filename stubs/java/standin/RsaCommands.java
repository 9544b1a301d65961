package standin;

import java.math.BigInteger;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.spec.MGF1ParameterSpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.PSSParameterSpec;
import java.security.spec.RSAKeyGenParameterSpec;
import java.security.spec.RSAPrivateCrtKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PSource;

import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.pkcs.RSAPublicKey;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.DigestInfo;

/**
 * Part of the STAND-IN HSM: the RSA commands: RSA key pairs, encryption, signatures,
 * key import and export. Key pairs held at an index (1 to 64) live in the device's rsaKeys. A
 * public key is returned as the DER SEQUENCE{n, e} (an X.509 SubjectPublicKeyInfo is read too); a private key "under the LMK" is its clear PKCS#8 DER, sent by value as K9999, a
 * length and the key. Pad flags: 0 none, 1 PKCS#1 v1.5, 2 OAEP (encryption) or the JDK's PSS
 * (signatures, salt as long as the hash) with the MGF1 hash sent. Hash flags it has no digest for (3, 4, 5)
 * sign the data as given. TR/TS carry d, p, q, dP, dQ and qInv each 80-padded and encrypted
 * under the protect key (zero IV unless one is sent); with a dispersal factor, or for the TR-31
 * block, they are SHAPE.
 */
public class RsaCommands {
	private static final Map<String, String> OID = new HashMap<String, String>();
	static {
		OID.put("SHA-1", "1.3.14.3.2.26");
		OID.put("MD5", "1.2.840.113549.2.5");
		OID.put("SHA-256", "2.16.840.1.101.3.4.2.1");
		OID.put("SHA-384", "2.16.840.1.101.3.4.2.2");
		OID.put("SHA-512", "2.16.840.1.101.3.4.2.3");
		OID.put("SM3", "1.2.156.10197.1.401");
	}

	/** A pad flag and, for 2, the MGF1 hash and the OAEP label. */
	static class Pad {
		int flag;
		String mgf;
		byte[] label;
	}

	static void register(Device device) {
		device.commands.put("EI", r -> {
			r.text(1);
			int bits = r.dec(4);
			r.dec(2);
			KeyPair pair = generate(bits, new BigInteger(1, r.bytes(r.dec(4))));
			if (r.remain() > 0) {
				r.text(1);
				hold(r, r.dec(4), pair);
			}
			r.put(publicDer(pair.getPublic())).counted(pair.getPrivate().getEncoded());
		});
		device.commands.put("ER", r -> {
			r.text(1);
			r.put(publicDer(held(r, r.dec(4)).getPublic()));
		});
		device.commands.put("EH", r -> {
			int bits = r.dec(4);
			RSAPrivateCrtKey k = (RSAPrivateCrtKey) generate(bits, new BigInteger(1, r.bytes(r.dec(4)))).getPrivate();
			int b = bits / 8, h = (b + 1) / 2;
			r.put(fixed(k.getModulus(), b)).put(fixed(k.getPublicExponent(), 4)).put(fixed(k.getPrivateExponent(), b));
			for (BigInteger x : crt(k)) {
				r.put(fixed(x, h));
			}
		});
		device.commands.put("AQ", r -> {
			int b = r.dec(4) / 8, h = (b + 1) / 2;
			BigInteger n = big(r, b), e = big(r, 4), d = big(r, b);
			PrivateKey key = KeyFactory.getInstance("RSA").generatePrivate(new RSAPrivateCrtKeySpec(n, e, d,
					big(r, h), big(r, h), big(r, h), big(r, h), big(r, h)));
			r.put(new RSAPublicKey(n, e).getEncoded()).counted(key.getEncoded());
		});
		device.commands.put("3A", r -> {
			r.dec(2);
			Pad pad = pad(r);
			byte[] data = r.bytes(r.dec(4));
			r.expect(";");
			r.counted(cipher(Cipher.ENCRYPT_MODE, pad, publicKey(r), data));
		});
		device.commands.put("3B", r -> {
			r.dec(2);
			Pad pad = pad(r);
			byte[] data = r.bytes(r.dec(4));
			r.expect(";");
			r.counted(cipher(Cipher.DECRYPT_MODE, pad, privateKey(r), data));
		});
		device.commands.put("EW", r -> {
			String hash = digestName(r.dec(2));
			r.dec(2);
			Pad pad = pad(r);
			byte[] data = r.bytes(r.dec(4));
			r.expect(";");
			PrivateKey key = privateKey(r);
			if (pad.flag == 2) {
				r.counted(pss(Signature.getInstance("RSASSA-PSS", "SunRsaSign"), hash, pad, key, data).sign());
			} else {
				r.counted(cipher(Cipher.ENCRYPT_MODE, pad, key, encoded(hash, pad.flag, data)));
			}
		});
		device.commands.put("EY", r -> {
			String hash = digestName(r.dec(2));
			r.dec(2);
			Pad pad = pad(r);
			byte[] signature = r.bytes(r.dec(4));
			r.expect(";");
			byte[] data = r.bytes(r.dec(4));
			r.expect(";");
			PublicKey key = publicKey(r);
			boolean good;
			if (pad.flag == 2) {
				good = pss(Signature.getInstance("RSASSA-PSS", "SunRsaSign"), hash, pad, key, data).verify(signature);
			} else {
				byte[] expected = encoded(hash, pad.flag, data);
				try {
					byte[] m = cipher(Cipher.DECRYPT_MODE, pad, key, signature);
					good = pad.flag == 0 ? new BigInteger(1, m).equals(new BigInteger(1, expected)) : Arrays.equals(m, expected);
				} catch (Exception e) {
					good = false;
				}
			}
			if (!good) {
				throw new Device.Refused("01");
			}
		});
		device.commands.put("TR", r -> {
			int mode = r.dec(2);
			r.hex(3);
			Keys.Key protect = Keys.read(r);
			int df = r.dec(2);
			r.text(32 * df);
			boolean shaped = df > 0;
			RSAPrivateCrtKey k = privateKey(r);
			int output = 0;
			byte[] iv = null;
			if (r.remain() > 0 && r.peek() == 'P') {
				r.text(1);
				r.hex(2);
				output = r.dec(1);
				iv = mode == 1 ? Crypto.unhex(r.text(r.remain())) : null;
			}
			byte[] pub = new RSAPublicKey(k.getModulus(), k.getPublicExponent()).getEncoded();
			if (output == 0) {
				r.put(pub).counted(wrap(r, shaped, protect, mode, iv, unsigned(k.getPrivateExponent())));
				for (BigInteger x : crt(k)) {
					r.counted(wrap(r, shaped, protect, mode, iv, unsigned(x)));
				}
			} else {
				if (output == 2) {
					r.put(pub);
				} else {
					r.counted(wrap(r, shaped, protect, mode, iv, k.getEncoded()));
				}
				r.counted(r.shape(64).getBytes());
			}
		});
		device.commands.put("TS", r -> {
			int mode = r.dec(2);
			r.hex(3);
			Keys.Key protect = Keys.read(r);
			int df = r.hex(2);
			r.text(32 * df);
			int index = index(r);
			PublicKey pub = publicKey(der(r));
			if (df > 0) {
				r.counted(r.shape(2 * r.remain()).getBytes());
				return;
			}
			BigInteger[] part = new BigInteger[6];
			for (int i = 0; i < part.length; i++) {
				byte[] clear = Crypto.cipher(false, protect.flag, protect.value, mode, null, r.bytes(r.dec(4)));
				part[i] = new BigInteger(1, Crypto.unpad(0, clear));
			}
			java.security.interfaces.RSAPublicKey p = (java.security.interfaces.RSAPublicKey) pub;
			PrivateKey key = KeyFactory.getInstance("RSA").generatePrivate(new RSAPrivateCrtKeySpec(p.getModulus(),
					p.getPublicExponent(), part[0], part[1], part[2], part[3], part[4], part[5]));
			if (index > 0) {
				hold(r, index, new KeyPair(pub, key));
			}
			r.counted(key.getEncoded());
		});
	}

	// keys

	static KeyPair held(Request r, int index) throws Device.Refused {
		KeyPair pair = r.device.rsaKeys.get(index);
		if (pair == null) {
			throw new Device.Refused("45");
		}
		return pair;
	}

	static void hold(Request r, int index, KeyPair pair) throws Device.Refused {
		if (index < 1 || index > 64) {
			throw new Device.Refused("15");
		}
		r.device.rsaKeys.put(index, pair);
	}

	static KeyPair generate(int bits, BigInteger e) throws Exception {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(new RSAKeyGenParameterSpec(bits, e));
		return generator.generateKeyPair();
	}

	/** K and an index, or K9999 and a public key in DER to the end. */
	static PublicKey publicKey(Request r) throws Exception {
		r.expect("K");
		int index = r.dec(4);
		return index == 9999 ? publicKey(r.rest()) : held(r, index).getPublic();
	}

	static PublicKey publicKey(byte[] der) throws Exception {
		ASN1Sequence s = ASN1Sequence.getInstance(der);
		if (s.getObjectAt(0) instanceof ASN1Integer) {
			RSAPublicKey k = RSAPublicKey.getInstance(s);
			return KeyFactory.getInstance("RSA").generatePublic(new RSAPublicKeySpec(k.getModulus(), k.getPublicExponent()));
		}
		return KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(der));
	}

	/** K and an index, or K9999, four digits and a private key under the LMK (PKCS#8). */
	static RSAPrivateCrtKey privateKey(Request r) throws Exception {
		r.expect("K");
		int index = r.dec(4);
		if (index != 9999) {
			return (RSAPrivateCrtKey) held(r, index).getPrivate();
		}
		return (RSAPrivateCrtKey) KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(r.bytes(r.dec(4))));
	}

	static byte[] publicDer(PublicKey key) throws Exception {
		java.security.interfaces.RSAPublicKey k = (java.security.interfaces.RSAPublicKey) key;
		return new RSAPublicKey(k.getModulus(), k.getPublicExponent()).getEncoded();
	}

	static BigInteger[] crt(RSAPrivateCrtKey k) {
		return new BigInteger[] { k.getPrimeP(), k.getPrimeQ(), k.getPrimeExponentP(), k.getPrimeExponentQ(),
				k.getCrtCoefficient() };
	}

	// request fields

	/** The pad flag; for 2 then 01, the MGF1 hash flag, the OAEP label's length, the label and ";". */
	static Pad pad(Request r) throws Device.Refused {
		Pad pad = new Pad();
		pad.flag = r.dec(2);
		if (pad.flag > 2) {
			throw new Device.Refused("15");
		}
		if (pad.flag == 2) {
			r.dec(2);
			pad.mgf = Crypto.hashName(r.dec(2));
			pad.label = r.bytes(r.dec(2));
			r.expect(";");
		}
		return pad;
	}

	/** TS: the key index, four digits (flag K) or two (flag blank), then the label, before the DER. */
	static int index(Request r) throws Device.Refused {
		int start = r.pos;
		try {
			int index = r.dec(4);
			r.text(r.dec(2));
			if (index <= 64 && r.remain() > 0 && r.peek() == 0x30) {
				return index;
			}
		} catch (Device.Refused e) {
			// two digits
		}
		r.pos = start;
		int index = r.dec(2);
		r.text(r.dec(2));
		return index;
	}

	/** One DER element, sized by its own header. */
	static byte[] der(Request r) throws Device.Refused {
		int start = r.pos;
		r.bytes(1);
		int length = r.bytes(1)[0] & 0xff;
		if (length > 0x80) {
			length = new BigInteger(1, r.bytes(length - 0x80)).intValue();
		}
		r.bytes(length);
		return Arrays.copyOfRange(r.body, start, r.pos);
	}

	static BigInteger big(Request r, int width) throws Device.Refused {
		return new BigInteger(1, r.bytes(width));
	}

	// computing

	static byte[] cipher(int op, Pad pad, Key key, byte[] data) throws Exception {
		String[] name = { "NoPadding", "PKCS1Padding", "OAEPPadding" };
		Cipher cipher = Cipher.getInstance("RSA/NONE/" + name[pad.flag], "BC");
		if (pad.flag == 2) {
			cipher.init(op, key, new OAEPParameterSpec(pad.mgf, "MGF1", new MGF1ParameterSpec(pad.mgf),
					new PSource.PSpecified(pad.label)));
		} else {
			cipher.init(op, key);
		}
		return cipher.doFinal(data);
	}

	/** The digest's name, or null for a hash flag the stand-in has no digest for. */
	static String digestName(int hashFlag) {
		try {
			return Crypto.hashName(hashFlag);
		} catch (Device.Refused e) {
			return null;
		}
	}

	/** What pad 0 or 1 signs: the digest (in a DigestInfo for 1), or the data as given. */
	static byte[] encoded(String hash, int pad, byte[] data) throws Exception {
		if (hash == null) {
			return data;
		}
		byte[] digest = Crypto.digest(hash, data);
		return pad == 0 ? digest : new DigestInfo(new AlgorithmIdentifier(new ASN1ObjectIdentifier(OID.get(hash)),
				DERNull.INSTANCE), digest).getEncoded("DER");
	}

	static Signature pss(Signature s, String hash, Pad pad, Key key, byte[] data) throws Exception {
		if (hash == null) {
			throw new Device.Refused("74");
		}
		s.setParameter(new PSSParameterSpec(hash, "MGF1", new MGF1ParameterSpec(pad.mgf),
				Crypto.digest(hash, new byte[0]).length, 1));
		if (key instanceof PrivateKey) {
			s.initSign((PrivateKey) key);
		} else {
			s.initVerify((PublicKey) key);
		}
		s.update(data);
		return s;
	}

	/** Under the protect key, 80-padded; SHAPE with a dispersal factor. */
	static byte[] wrap(Request r, boolean shaped, Keys.Key key, int mode, byte[] iv, byte[] data) throws Exception {
		byte[] padded = Crypto.pad(0, data, Crypto.blockSize(key.flag));
		return shaped ? r.shapeBytes(padded.length) : Crypto.cipher(true, key.flag, key.value, mode, iv, padded);
	}

	static byte[] unsigned(BigInteger x) {
		byte[] b = x.toByteArray();
		return b[0] == 0 && b.length > 1 ? Arrays.copyOfRange(b, 1, b.length) : b;
	}

	static byte[] fixed(BigInteger x, int width) throws Device.Refused {
		byte[] b = unsigned(x);
		if (b.length > width) {
			throw new Device.Refused("15");
		}
		byte[] out = new byte[width];
		System.arraycopy(b, 0, out, width - b.length, b.length);
		return out;
	}
}
