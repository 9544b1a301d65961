/*
 * Tests RSA through HardLib, HardDefine and JCEProviderBase around one 1024-bit pair held at index
 * 40, which every test shares. The pair signs, verifies, encrypts and decrypts, is exported under
 * a transport key and imported again. Results are checked across the index and key-bytes overloads
 * and across the three classes, so a result made on one path must be accepted on another. Index 41
 * receives an imported copy, and index 49 must make the device answer with status 45. The last
 * test checks arguments refused before sending.
 */
package cn.torbenia.baseapi;

import static cn.torbenia.StandIn.refused;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.RSAPrivateCrtKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import cn.torbenia.StandIn;
import cn.torbenia.baseapi.SJJ1310.HardDefine;
import cn.torbenia.baseapi.SJJ1310.HardLib;
import cn.torbenia.baseapi.SJJ1310.JCEProviderBase;
import cn.torbenia.exceptions.TAException;
import cn.torbenia.keys.HsmPrivateKey;
import cn.torbenia.keys.HsmPublicKey;

/** RSA key pairs, encryption, signatures, key import and export, against the stand-in. */
public class RsaTest {
	private static final byte[] DATA = "pay 100 to alice".getBytes();
	private static final byte[] CHANGED = "pay 900 to alice".getBytes();
	/** A transport key under the LMK: SM4 flag and clear hex. */
	private static final String TK = "R00112233445566778899AABBCCDDEEFF";
	/**
	 * Shared by all tests and filled on first use, so the test order does not matter; read it only
	 * through pair(lib).
	 */
	private static ArrayList<byte[]> pair;

	/** One 1024-bit pair, generated once and held at index 40: [0] public DER, [1] private key. */
	private static synchronized ArrayList<byte[]> pair(HardLib lib) throws TAException {
		// Generated only on the first call, with exponent 65537; later calls return the same list,
		// so every test sees the same key at index 40.
		if (pair == null) {
			pair = lib.EI_genRSAKeyPair(2, 1024, 1, 65537, 40, "rsa-test");
		}
		return pair;
	}

	@Test
	public void generatedKeySignsVerifiesEncryptsAndDecrypts() throws Exception {
		HardLib lib = HardLib.getInstance(StandIn.configuration());
		ArrayList<byte[]> keys = pair(lib);
		// The public key read back from index 40 must equal the DER returned at generation.
		assertArrayEquals(keys.get(0), lib.ER_getRsaPublicKey(40));

		byte[] signature = lib.rsaGenerateSignature(40, 1, 6, DATA);
		assertTrue(lib.rsaVerifySignature(keys.get(0), 1, 6, DATA, signature));
		// Verifying by index 40 uses the key held on the device; CHANGED differs from DATA in one
		// character, so the check must fail.
		assertFalse(lib.rsaVerifySignature(40, 1, 6, CHANGED, signature));
		byte[] cipher = lib.rsaEncryptData(keys.get(0), 1, DATA);
		// A 1024-bit modulus gives a 128-byte ciphertext for the 16-byte input.
		assertEquals(128, cipher.length);
		assertArrayEquals(DATA, lib.rsaDecryptData(keys.get(1), 1, cipher));

		JCEProviderBase p = new JCEProviderBase();
		p.initialize(StandIn.configuration());
		HsmPublicKey pub = p.getAsymmPublicKey("RSA", 40);
		assertArrayEquals(keys.get(0), pub.getEncoded());
		assertEquals(1024, p.getAsymmPubKeyStrength("RSA", 40));
		assertEquals(1024, p.getAsymmPriKeyStrength("RSA", keys.get(1)));
		// The private key bytes from EI are wrapped in an HsmPrivateKey, and the signature must
		// verify against the public key read from index 40.
		byte[] signed = p.asymmSignature(new HsmPrivateKey("RSA", keys.get(1), "CIPHERbyLMK", 0, 1024), DATA);
		assertTrue(p.asymmSignVerify(pub, DATA, signed));
		assertFalse(p.asymmSignVerify(pub, CHANGED, signed));
		// A pair made with index 0 is used only through the objects returned, and its signature
		// must verify with its own public key.
		KeyPair unheld = p.generateAsymmKeyPair("RSA", 1024, 0, null);
		signed = p.asymmSignature((HsmPrivateKey) unheld.getPrivate(), DATA);
		assertTrue(p.asymmSignVerify((HsmPublicKey) unheld.getPublic(), DATA, signed));
		// Names are matched regardless of case: "rsa" maps to tag 0, and tag 0 maps back to "RSA".
		assertEquals(0, p.getAsymmAlgTag("rsa"));
		assertEquals("RSA", p.getAsymmAlgName(0));
	}

	@Test
	public void oaepPssAndThePlainPaddingWithoutMgfArguments() throws Exception {
		HardLib lib = HardLib.getInstance(StandIn.configuration());
		HardDefine define = HardDefine.getInstance(StandIn.CONF);
		ArrayList<byte[]> keys = pair(lib);
		byte[] label = "label".getBytes();
		// 3A encrypts by index 40 and 3B decrypts with the private key bytes, so the round trip
		// crosses both ways of naming a key.
		byte[] cipher = lib.rsaEncryptData_3A(6, label, DATA, 40);
		assertArrayEquals(DATA, lib.rsaDecryptData_3B(6, label, keys.get(1), cipher));

		// HardDefine signs by index 40 and EY verifies with the public key bytes, with the label
		// passed in both calls.
		byte[] pss = define.rsaGenerateSignature(6, 2, 1, label, DATA, 'K', 40);
		assertTrue(lib.EY_rsaVerifySignature(6, 2, 1, label, pss, DATA, 'K', keys.get(0)));
		assertFalse(define.rsaVerifySignature(6, 2, 1, label, pss, CHANGED, 'K', 40));

		// padding 1 needs no MGF hash nor OAEP data (they used to be required and dereferenced)
		byte[] pkcs1 = lib.EW_rsaGenerateSignature(6, 1, 0, null, DATA, ' ', keys.get(1));
		assertTrue(define.rsaVerifySignature(6, 1, 0, null, pkcs1, DATA, ' ', 40));
		assertFalse(lib.EY_rsaVerifySignature(6, 1, 0, null, pkcs1, CHANGED, ' ', keys.get(0)));
		// The five-argument overloads work with the same pair: HardDefine signs with the private
		// key bytes and verifies by index 40.
		assertTrue(define.rsaVerifySignature(40, 1, 6, DATA, define.rsaGenerateSignature(keys.get(1), 1, 6, DATA)));
	}

	@Test
	public void keysImportedInClearOrUnderATransportKeyWork() throws Exception {
		HardLib lib = HardLib.getInstance(StandIn.configuration());
		ArrayList<byte[]> keys = pair(lib);
		// export and re-import as JCEProviderBase.getAsymmPrivateKey does: blank flags, index 0
		ArrayList<byte[]> out = lib.TR_encExportRSAKey(0, 0, TK, "", 'K', 40, null, ' ', 0, 0, "");
		assertEquals(7, out.size());
		assertArrayEquals(keys.get(0), out.get(0));
		byte[] imported = lib.TS_encImportRSAKey(0, 0, TK, "", ' ', 0, "", out.get(0), out.get(1), out.get(2),
				out.get(3), out.get(4), out.get(5), out.get(6));
		// With index 0, TS returns the imported private key bytes, and decrypting data encrypted
		// under index 40 shows they hold the same key.
		assertArrayEquals(DATA, lib.rsaDecryptData(imported, 1, lib.rsaEncryptData(40, 1, DATA)));
		// With flag 'K' and index 41, TS stores the key at 41 under "copy", so the decryption
		// below works by index alone.
		lib.TS_encImportRSAKey(0, 0, TK, "", 'K', 41, "copy", out.get(0), out.get(1), out.get(2), out.get(3),
				out.get(4), out.get(5), out.get(6));
		assertArrayEquals(DATA, lib.rsaDecryptData(41, 1, lib.rsaEncryptData(keys.get(0), 1, DATA)));

		// a clear pair from the device, loaded back under the LMK
		ArrayList<byte[]> clear = HardDefine.getInstance(StandIn.CONF).genOutRSAKeyPair(1024, 3);
		// For 1024 bits the device returns a 128-byte modulus, a 4-byte exponent, a 128-byte
		// private exponent, then five 64-byte half-modulus parts. AQ takes them in that order.
		assertEquals(Arrays.asList(128, 4, 128, 64, 64, 64, 64, 64), lengths(clear));
		List<byte[]> loaded = lib.AQ_getrsaprivateKeyCipher(1024, clear.get(0), clear.get(1), clear.get(2),
				clear.get(3), clear.get(4), clear.get(5), clear.get(6), clear.get(7));
		byte[] signature = lib.rsaGenerateSignature(loaded.get(1), 1, 1, DATA);
		assertTrue(lib.rsaVerifySignature(loaded.get(0), 1, 1, DATA, signature));

		// an odd-length coefficient shorter than a half modulus is sent left-padded (same value)
		byte[] coefficient = Arrays.copyOfRange(clear.get(7), 1, 64);
		loaded = lib.AQ_getrsaprivateKeyCipher(1024, clear.get(0), clear.get(1), clear.get(2), clear.get(3),
				clear.get(4), clear.get(5), clear.get(6), coefficient);
		RSAPrivateCrtKey sent = (RSAPrivateCrtKey) KeyFactory.getInstance("RSA")
				.generatePrivate(new PKCS8EncodedKeySpec(loaded.get(1)));
		// Comparing as BigInteger ignores leading zeros, so only the value has to survive the
		// padding.
		assertEquals(new BigInteger(1, coefficient), sent.getCrtCoefficient());

		// a key of these primes has a 127-byte private exponent: sent left-padded, every part arrives
		BigInteger p = new BigInteger("b5038a675fda1d41ef03f3f8392731f7e3fa06e4676aa5819f82014b6d25410a"
				+ "1be4be3a18fc0be4b133ef825af1984f92b6af7e1293c0451ab1d743ecca4e49", 16);
		BigInteger q = new BigInteger("e0b2e338dcfc38cb2a4ee2bc03c66c11a96c834f1f2de88628fc96f6e762fa00"
				+ "a1f2d6715b4e3ae45d4f5f5fc78500152efe79ea67bc0faf82d860209884a87f", 16);
		BigInteger e = BigInteger.valueOf(65537), p1 = p.subtract(BigInteger.ONE), q1 = q.subtract(BigInteger.ONE);
		// d is e inverted modulo (p-1)(q-1); the CRT parts are d mod (p-1), d mod (q-1) and q
		// inverted mod p.
		BigInteger d = e.modInverse(p1.multiply(q1));
		RSAPrivateCrtKeySpec key = new RSAPrivateCrtKeySpec(p.multiply(q), e, d, p, q, d.mod(p1), d.mod(q1), q.modInverse(p));
		// toByteArray gives the shortest two's-complement form, here one byte under the 128-byte
		// modulus.
		assertEquals(127, d.toByteArray().length);
		loaded = lib.AQ_getrsaprivateKeyCipher(1024, key.getModulus().toByteArray(), e.toByteArray(), d.toByteArray(),
				p.toByteArray(), q.toByteArray(), key.getPrimeExponentP().toByteArray(), key.getPrimeExponentQ().toByteArray(),
				key.getCrtCoefficient().toByteArray());
		// The whole PKCS#8 encoding must match the one the JCE builds from the same spec, so every
		// part arrived with its value intact.
		assertArrayEquals(KeyFactory.getInstance("RSA").generatePrivate(key).getEncoded(), loaded.get(1));
	}

	@Test
	public void badArgumentsAndDeviceRefusals() throws Exception {
		HardLib lib = HardLib.getInstance(StandIn.configuration());
		HardDefine define = HardDefine.getInstance(StandIn.CONF);
		// Key index 65 is outside 1 to 64.
		refused("between '1' and '64'", () -> lib.rsaEncryptData(65, 1, DATA));
		// 1000 is not an accepted modulus length.
		refused("keyLen <1000>", () -> lib.EI_genRSAKeyPair(2, 1000, 1, 3, 0, ""));
		// Exponent 5 is refused, while 65537 is accepted at generation.
		refused("exponent <5>", () -> define.genRSAKeyPair(2, 1024, 1, 5, 0, ""));
		// the flag getAsymmPrivateKey used to send
		refused("extendFlag", () -> lib.TR_encExportRSAKey(0, 0, TK, "", 'K', 40, null, '\0', 0, 0, ""));
		// A NUL key index flag is refused, unlike ' ' and 'K' used in the import test.
		refused("keyIndexFlag", () -> lib.TS_encImportRSAKey(0, 0, TK, "", (char) 0, 0, "", null, null, null,
				null, null, null, null));
		// with padding 2 the MGF hash is still checked
		refused("MGFHashFlag <3>", () -> define.rsaVerifySignature(6, 2, 3, new byte[0], DATA, DATA, 'K', 40));
		refused("MGFHashFlag <3>", () -> lib.EY_rsaVerifySignature(6, 2, 3, new byte[0], DATA, DATA, 'K', 40));
		// the device holds no key at 49: status 45, not a false verification
		refused("45", () -> lib.ER_getRsaPublicKey(49));
		// Status 45 from the device is thrown as an exception naming 45 and is never returned as
		// false.
		refused("45", () -> lib.rsaVerifySignature(49, 1, 6, DATA, DATA));
	}


	/**
	 * Collects each field's length in order, so a list of byte arrays can be checked with one
	 * assertEquals.
	 */
	private static List<Integer> lengths(List<byte[]> fields) {
		List<Integer> lengths = new ArrayList<Integer>();
		for (byte[] field : fields) {
			lengths.add(field.length);
		}
		return lengths;
	}
}
