package standin;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;

import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.asn1.x9.ECNamedCurveTable;
import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.crypto.CipherParameters;
import org.bouncycastle.crypto.engines.SM2Engine;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECNamedDomainParameters;
import org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.crypto.params.ParametersWithID;
import org.bouncycastle.crypto.params.ParametersWithRandom;
import org.bouncycastle.crypto.signers.DSAEncoding;
import org.bouncycastle.crypto.signers.ECDSASigner;
import org.bouncycastle.crypto.signers.PlainDSAEncoding;
import org.bouncycastle.crypto.signers.SM2Signer;
import org.bouncycastle.crypto.signers.StandardDSAEncoding;
import org.bouncycastle.crypto.util.PublicKeyFactory;
import org.bouncycastle.crypto.util.SubjectPublicKeyInfoFactory;
import org.bouncycastle.math.ec.ECPoint;
import org.bouncycastle.util.Arrays;
import org.bouncycastle.util.BigIntegers;

/**
 * Part of the STAND-IN HSM: the SM2/ECC commands: SM2/ECC key pairs, signatures, encryption.
 * <p>
 * Computed on curve 07 (SM2, sm2p256v1) and 02 (X9.62 prime256v1): key pairs E7 E8, load E1,
 * public key E2, sign/verify E5 E6 ED EF FS FV, encrypt/decrypt E3 E4, export/import under a
 * symmetric key TT TU. Other curves and a dispersal factor are shaped; so are F1 F2 FX T4 EL EM C7.
 * A private key "under the LMK" is its clear value d (32 bytes); a public key is DER
 * (SubjectPublicKeyInfo) or x||y. Signatures: SM2 on curve 07 (over SM3(ZA || data) for hash 20,
 * with the user ID sent or else the default one), ECDSA on 02; code format 0 r||s, 1 DER. Key
 * pairs held at an index live in the device's eccKeys.
 */
public class Sm2Commands {
	private static final SecureRandom RANDOM = new SecureRandom();

	/** A key pair on a curve (d null for a public key alone). */
	static class Pair {
		final int flag;
		final ECDomainParameters c;
		final BigInteger d;
		final ECPoint q;

		Pair(int flag, ECDomainParameters c, BigInteger d, ECPoint q) {
			this.flag = flag;
			this.c = c;
			this.d = d;
			this.q = q;
		}

		Pair(int flag, ECDomainParameters c, BigInteger d) {
			this(flag, c, d, c.getG().multiply(d).normalize());
		}

		byte[] der() throws Exception {
			return SubjectPublicKeyInfoFactory.createSubjectPublicKeyInfo(new ECPublicKeyParameters(q, c)).getEncoded();
		}

		byte[] priv() {
			return BigIntegers.asUnsignedByteArray((c.getCurve().getFieldSize() + 7) / 8, d);
		}
	}

	/** The curve of a flag, or null for one the stand-in does not compute. */
	static ECDomainParameters curve(int flag) {
		String name = flag == 7 ? "sm2p256v1" : flag == 2 ? "prime256v1" : null;
		if (name == null) {
			return null;
		}
		X9ECParameters x9 = ECNamedCurveTable.getByName(name);
		return new ECNamedDomainParameters(ECNamedCurveTable.getOID(name), x9.getCurve(), x9.getG(), x9.getN(), x9.getH(), x9.getSeed());
	}

	static Pair generate(int flag, ECDomainParameters c) {
		return new Pair(flag, c, BigIntegers.createRandomInRange(BigInteger.ONE, c.getN().subtract(BigInteger.ONE), RANDOM));
	}

	/** A key field "K" and four digits. */
	static Pair key(Request r, int flag, ECDomainParameters c, boolean pub, boolean priv) throws Exception {
		r.expect("K");
		return key(r, r.dec(4), flag, c, pub, priv);
	}

	/**
	 * The pair held at an index (of the request's curve), or for 9999 the key that follows: the
	 * public key (if pub), then the private key with a 4-digit length (if priv).
	 */
	static Pair key(Request r, int index, int flag, ECDomainParameters c, boolean pub, boolean priv) throws Exception {
		if (index != 9999) {
			Pair p = r.device.eccKeys.get(index);
			if (p == null) {
				throw new Device.Refused("45");
			}
			if (p.flag != flag) {
				throw new Device.Refused("26");
			}
			return p;
		}
		ECPoint q = pub ? readPublic(r, c) : null;
		return priv ? new Pair(flag, c, new BigInteger(1, r.bytes(r.dec(4)))) : new Pair(flag, c, null, q);
	}

	/** A public key with no length: DER (SubjectPublicKeyInfo) sized by its header, else x||y. */
	static ECPoint readPublic(Request r, ECDomainParameters c) throws Exception {
		if (r.remain() > 2 && r.peek() == 0x30) {
			try {
				ASN1Primitive der = new ASN1InputStream(new ByteArrayInputStream(r.body, r.pos, r.remain())).readObject();
				ECPublicKeyParameters k = (ECPublicKeyParameters) PublicKeyFactory.createKey(SubjectPublicKeyInfo.getInstance(der));
				if (!k.getParameters().getCurve().equals(c.getCurve())) {
					throw new Device.Refused("26");
				}
				r.bytes(der.getEncoded().length);
				return k.getQ();
			} catch (Device.Refused e) {
				throw e;
			} catch (Exception e) {
				// x||y whose first byte is 0x30
			}
		}
		int f = (c.getCurve().getFieldSize() + 7) / 8;
		return c.getCurve().decodePoint(Arrays.prepend(r.bytes(2 * f), (byte) 4));
	}

	static DSAEncoding encoding(int format) throws Device.Refused {
		if (format > 1) {
			throw new Device.Refused("15");
		}
		return format == 0 ? PlainDSAEncoding.INSTANCE : StandardDSAEncoding.INSTANCE;
	}

	/** What is signed: null for SM2 with SM3 (the signer adds ZA), the data for hash 0, else its digest. */
	static byte[] digest(Pair k, int hash, byte[] data) throws Device.Refused {
		if (hash == 0 || (hash == 20 && k.flag == 7)) {
			return hash == 0 ? data : null;
		}
		return Crypto.digest(Crypto.hashName(hash), data);
	}

	/** An SM2 signer over the message, or over e when e is given. */
	static SM2Signer sm2(DSAEncoding encoding, final byte[] e) {
		return e == null ? new SM2Signer(encoding) : new SM2Signer(encoding) {
			@Override
			protected BigInteger calculateE(BigInteger n, byte[] message) {
				return new BigInteger(1, e);
			}
		};
	}

	static byte[] sign(Pair k, int hash, byte[] id, byte[] data, int format) throws Exception {
		DSAEncoding encoding = encoding(format);
		byte[] e = digest(k, hash, data);
		CipherParameters key = new ECPrivateKeyParameters(k.d, k.c);
		if (k.flag != 7) {
			ECDSASigner signer = new ECDSASigner();
			signer.init(true, new ParametersWithRandom(key, RANDOM));
			BigInteger[] rs = signer.generateSignature(e);
			return encoding.encode(k.c.getN(), rs[0], rs[1]);
		}
		SM2Signer signer = sm2(encoding, e);
		signer.init(true, id.length == 0 ? key : new ParametersWithID(key, id));
		signer.update(data, 0, data.length);
		return signer.generateSignature();
	}

	/** Refuses with 01 when the signature does not verify. */
	static void verify(Pair k, int hash, byte[] id, byte[] data, byte[] signature, int format) throws Exception {
		DSAEncoding encoding = encoding(format);
		byte[] e = digest(k, hash, data);
		CipherParameters key = new ECPublicKeyParameters(k.q, k.c);
		boolean ok;
		if (k.flag != 7) {
			ECDSASigner signer = new ECDSASigner();
			signer.init(false, key);
			try {
				BigInteger[] rs = encoding.decode(k.c.getN(), signature);
				ok = signer.verifySignature(e, rs[0], rs[1]);
			} catch (IllegalArgumentException x) {
				ok = false;
			}
		} else {
			SM2Signer signer = sm2(encoding, e);
			signer.init(false, id.length == 0 ? key : new ParametersWithID(key, id));
			signer.update(data, 0, data.length);
			ok = signer.verifySignature(signature);
		}
		if (!ok) {
			throw new Device.Refused("01");
		}
	}

	/** SM2 encryption (C1 C3 C2) with the public key, or decryption with the private key. */
	static byte[] cipher(boolean encrypt, Pair k, byte[] data) throws Exception {
		SM2Engine engine = new SM2Engine(SM2Engine.Mode.C1C3C2);
		engine.init(encrypt, encrypt ? new ParametersWithRandom(new ECPublicKeyParameters(k.q, k.c), RANDOM)
				: new ECPrivateKeyParameters(k.d, k.c));
		return engine.processBlock(data, 0, data.length);
	}

	/** Whether a key field (K and 4 digits, K9999 with a 4-digit length and key) and one digit end the request at. */
	static boolean keyEnds(Request r, int at) {
		byte[] b = r.body;
		if (at + 6 > b.length || b[at] != 'K') {
			return false;
		}
		if (!new String(b, at + 1, 4, StandardCharsets.ISO_8859_1).equals("9999")) {
			return at + 6 == b.length;
		}
		String n = at + 9 <= b.length ? new String(b, at + 5, 4, StandardCharsets.ISO_8859_1) : "";
		return n.matches("[0-9]{4}") && at + 10 + Integer.parseInt(n) == b.length;
	}

	static int digestSize(int hash) throws Device.Refused {
		return Crypto.digest(Crypto.hashName(hash), new byte[0]).length;
	}

	/** A key group of an algorithm flag (flag, key hex, 16-char check value) and a 16-char IV. */
	static String group(Request r, char alg) throws Device.Refused {
		Integer n = Keys.LENGTH.get(alg);
		if (n == null) {
			throw new Device.Refused("26");
		}
		return alg + r.shape(2 * n + 32);
	}

	static void register(Device device) {
		device.commands.put("E7", r -> {
			int flag = r.dec(2);
			ECDomainParameters c = curve(flag);
			int index = 0;
			if (r.remain() > 0) {
				r.expect("K");
				index = r.dec(4);
				r.text(r.dec(2));
			}
			// For a curve other than 07 or 02 this stub answers random filler in the DER and
			// counted-key layout and holds nothing at the index, while the device answers a
			// generated key pair.
			if (c == null) {
				r.put(new byte[] { 0x30, 0x59 }).put(r.shapeBytes(0x59));
				r.counted(r.shapeBytes(32));
				return;
			}
			Pair k = generate(flag, c);
			if (index != 0) {
				r.device.eccKeys.put(index, k);
			}
			r.put(k.der());
			r.counted(k.priv());
		});
		device.commands.put("E8", r -> {
			int flag = r.dec(2);
			ECDomainParameters c = curve(flag);
			if (c == null) {
				r.put(r.shapeBytes(96));
				return;
			}
			Pair k = generate(flag, c);
			r.put(BigIntegers.asUnsignedByteArray(32, k.q.getAffineXCoord().toBigInteger()))
					.put(BigIntegers.asUnsignedByteArray(32, k.q.getAffineYCoord().toBigInteger())).put(k.priv());
		});
		device.commands.put("E1", r -> {
			int flag = r.dec(2);
			ECDomainParameters c = curve(flag);
			if (c == null) {
				return;
			}
			readPublic(r, c);
			Pair k = new Pair(flag, c, new BigInteger(1, r.bytes(r.dec(4))));
			int index = r.dec(4);
			r.text(r.dec(2));
			r.device.eccKeys.put(index, k);
		});
		device.commands.put("E2", r -> {
			r.expect("K");
			Pair k = r.device.eccKeys.get(r.dec(4));
			if (k == null) {
				throw new Device.Refused("45");
			}
			r.put(k.der());
		});
		// E5: hash, curve, user ID, data, key, code format.
		device.commands.put("E5", r -> {
			int hash = r.dec(2);
			int flag = r.dec(2);
			ECDomainParameters c = curve(flag);
			byte[] id = r.bytes(r.dec(4));
			r.expect(";");
			byte[] data = r.bytes(r.dec(4));
			r.expect(";");
			if (c == null) {
				r.counted(r.shapeBytes(64));
				return;
			}
			Pair k = key(r, flag, c, true, true);
			r.counted(sign(k, hash, id, data, r.dec(1)));
		});
		device.commands.put("E6", r -> {
			int hash = r.dec(2);
			int flag = r.dec(2);
			ECDomainParameters c = curve(flag);
			byte[] id = r.bytes(r.dec(4));
			r.expect(";");
			int format = r.dec(1);
			byte[] signature = r.bytes(r.dec(4));
			r.expect(";");
			byte[] data = r.bytes(r.dec(4));
			r.expect(";");
			if (c != null) {
				verify(key(r, flag, c, true, false), hash, id, data, signature, format);
			}
		});
		// ED: curve and a 32-byte digest (ED_genEccSignature, genEccSignature), or a flag, hash,
		// curve and a digest of the hash's size (ED_genEccSignature_1); then key, code format.
		device.commands.put("ED", r -> {
			int size = 32;
			if (!(r.text(2).matches("[0-9]{2}") && keyEnds(r, r.pos + 32))) {
				r.pos--;
				size = digestSize(r.dec(2));
			} else {
				r.pos -= 2;
			}
			int flag = r.dec(2);
			ECDomainParameters c = curve(flag);
			byte[] e = r.bytes(size);
			if (c == null) {
				r.counted(r.shapeBytes(64));
				return;
			}
			Pair k = key(r, flag, c, false, true);
			r.counted(sign(k, 0, new byte[0], e, r.dec(1)));
		});
		// EF: curve, code format, signature, a 32-byte digest (EF_verifyEccSignature,
		// verifyEccSignature), or a flag and hash first and a digest of its size (EF_1); then key.
		device.commands.put("EF", r -> {
			int size = 32;
			String head = new String(r.body, r.pos, Math.min(7, r.remain()), StandardCharsets.ISO_8859_1);
			int end = head.matches("[0-9]{7}") ? r.pos + 7 + Integer.parseInt(head.substring(3)) : -1;
			if (!(end > 0 && end + 33 < r.body.length && r.body[end] == ';' && r.body[end + 33] == 'K')) {
				r.text(1);
				size = digestSize(r.dec(2));
			}
			int flag = r.dec(2);
			ECDomainParameters c = curve(flag);
			int format = r.dec(1);
			byte[] signature = r.bytes(r.dec(4));
			r.expect(";");
			byte[] e = r.bytes(size);
			if (c != null) {
				verify(key(r, flag, c, true, false), 0, new byte[0], e, signature, format);
			}
		});
		// FS: hash, curve, data, key, code format (no user ID).
		device.commands.put("FS", r -> {
			int hash = r.dec(2);
			int flag = r.dec(2);
			ECDomainParameters c = curve(flag);
			byte[] data = r.bytes(r.dec(4));
			r.expect(";");
			if (c == null) {
				r.counted(r.shapeBytes(64));
				return;
			}
			Pair k = key(r, flag, c, false, true);
			r.counted(sign(k, hash, new byte[0], data, r.dec(1)));
		});
		device.commands.put("FV", r -> {
			int hash = r.dec(2);
			int flag = r.dec(2);
			ECDomainParameters c = curve(flag);
			int format = r.dec(1);
			byte[] signature = r.bytes(r.dec(4));
			r.expect(";");
			byte[] data = r.bytes(r.dec(4));
			r.expect(";");
			if (c != null) {
				verify(key(r, flag, c, true, false), hash, new byte[0], data, signature, format);
			}
		});
		device.commands.put("E3", r -> {
			int flag = r.dec(2);
			ECDomainParameters c = curve(flag);
			byte[] data = r.bytes(r.dec(4));
			r.expect(";");
			r.counted(c == null ? r.shapeBytes(data.length + 97) : cipher(true, key(r, flag, c, true, false), data));
		});
		device.commands.put("E4", r -> {
			int flag = r.dec(2);
			ECDomainParameters c = curve(flag);
			r.text(1);
			byte[] data = r.bytes(r.dec(4));
			r.expect(";");
			r.counted(c == null ? r.shapeBytes(Math.max(data.length - 97, 0)) : cipher(false, key(r, flag, c, false, true), data));
		});
		// TT: export a pair, its private key encrypted under a symmetric key (mode 0 ECB, 1 CBC).
		device.commands.put("TT", r -> {
			int mode = r.hex(2);
			r.hex(3);
			Keys.Key kek = Keys.read(r);
			int parts = r.dec(2);
			r.text(32 * parts);
			int flag = r.dec(2);
			ECDomainParameters c = curve(flag);
			// With dispersal factors or another curve this stub answers filler of the export
			// layout without reading the key, while the device exports the pair itself.
			if (c == null || parts > 0) {
				r.put(new byte[] { 0x30, 0x59 }).put(r.shapeBytes(0x59));
				r.counted(r.shapeBytes(32));
				return;
			}
			Pair k = key(r, r.dec(4), flag, c, true, true);
			r.put(k.der());
			r.counted(Crypto.cipher(true, kek.flag, kek.value, mode, null, k.priv()));
		});
		// TU: import a pair whose private key is encrypted under a symmetric key; hold it at
		// 1 to 64; answer the private key under the LMK.
		device.commands.put("TU", r -> {
			int mode = r.hex(2);
			r.hex(3);
			Keys.Key kek = Keys.read(r);
			int parts = r.hex(2);
			r.text(32 * parts);
			int flag = r.dec(2);
			ECDomainParameters c = curve(flag);
			int index = r.dec(4);
			if (index >= 1 && index <= 64) {
				r.text(r.dec(2));
			}
			if (c == null || parts > 0) {
				r.counted(r.shapeBytes(32));
				return;
			}
			readPublic(r, c);
			Pair k = new Pair(flag, c, new BigInteger(1, Crypto.cipher(false, kek.flag, kek.value, mode, null, r.bytes(r.dec(4)))));
			if (index >= 1 && index <= 64) {
				r.device.eccKeys.put(index, k);
			}
			r.counted(k.priv());
		});

		// Shaped.
		device.commands.put("F1", r -> {
			String s = r.shape(2 * 0x59);
			r.put(new byte[] { 0x30, 0x59 }).put(Crypto.unhex(s)).put(group(r, (char) r.body[r.body.length - 1]));
		});
		device.commands.put("F2", r -> r.put(group(r, (char) r.body[r.body.length - 1])));
		// FX: one key (flag and hex) and a check value for each (type, flag) that ends the request.
		device.commands.put("FX", r -> {
			int n = 0;
			while (!String.format("%02d", n).equals(new String(r.body, r.body.length - 4 * n - 2, 2, StandardCharsets.ISO_8859_1))) {
				if (r.body.length - 4 * ++n - 2 < r.pos) {
					throw new Device.Refused("15");
				}
			}
			for (int i = r.body.length - 4 * n; i < r.body.length; i += 4) {
				r.put(group(r, (char) r.body[i + 3]).substring(0, 2 * Keys.LENGTH.get((char) r.body[i + 3]) + 17));
			}
		});
		device.commands.put("T4", r -> {
			String g = group(r, (char) r.body[r.body.length - 1]);
			r.put(String.format("%04d", g.length() - 32)).put(g.substring(0, g.length() - 32));
		});
		device.commands.put("C7", r -> {
			r.dec(4);
			byte[] data = r.bytes(r.dec(4));
			r.counted(r.shapeBytes(data.length + 128));
		});
		// EL: ephemeral public key, cipher text, S2 block (s2Flag 1), tag (symmFlag 5, 6).
		device.commands.put("EL", r -> {
			r.text(2);
			r.expect("K");
			if (r.dec(4) == 9999) {
				r.bytes(64);
			}
			if (r.text(2).equals("00")) {
				r.pos--;
			} else {
				r.pos -= 2;
			}
			r.dec(2);
			int symm = r.dec(2);
			if (symm == 2 || symm == 4 || symm == 8 || symm == 10) {
				r.text(symm < 8 ? 32 : 16);
			} else if (symm == 5 || symm == 6) {
				r.text(2 * r.dec(4));
				r.text(2 * r.dec(4));
			}
			r.bytes(r.dec(4));
			int s2 = r.dec(1);
			if (s2 == 1) {
				r.dec(2);
				r.bytes(r.dec(4));
			}
			int tag = r.hex(2);
			int n = r.dec(4);
			byte[] s = r.shapeBytes(64 + n + 32 + tag);
			r.put(Arrays.copyOf(s, 64));
			r.counted(Arrays.copyOfRange(s, 64, 64 + n));
			if (s2 == 1) {
				r.put("16").put(Arrays.copyOfRange(s, 64 + n, 96 + n));
			}
			if (symm == 5 || symm == 6) {
				r.put(Arrays.copyOfRange(s, 96 + n, s.length));
			}
		});
		// EM: the plain text, as long as the cipher text that ends the request.
		device.commands.put("EM", r -> {
			int n = 0;
			while (!String.format("%04d", n).equals(new String(r.body, r.body.length - n - 4, 4, StandardCharsets.ISO_8859_1))) {
				if (r.body.length - ++n - 4 < r.pos) {
					throw new Device.Refused("15");
				}
			}
			r.counted(r.shapeBytes(n));
		});
	}
}
