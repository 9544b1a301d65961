/*
 * Tests SM2 and ECC through HardLib, HardDefine and JCEProviderBase, with pairs stored at indexes
 * 50 to 53. The checks cross the index and key-bytes paths, so one class signs or encrypts what
 * another verifies or decrypts. Each test creates the pairs it uses. SM2 verification returns 0
 * for a match and 1 for changed data or user ID; other device statuses throw. The last test checks
 * arguments refused before sending.
 */
package cn.torbenia.baseapi;

import static cn.torbenia.StandIn.refused;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.security.KeyPair;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;

import cn.torbenia.StandIn;
import cn.torbenia.baseapi.SJJ1310.HardDefine;
import cn.torbenia.baseapi.SJJ1310.HardLib;
import cn.torbenia.baseapi.SJJ1310.JCEProviderBase;
import cn.torbenia.keys.HsmPrivateKey;
import cn.torbenia.keys.HsmPublicKey;

/** SM2/ECC key pairs, signatures and encryption against the stand-in (key indexes 50-53). */
public class Sm2Test {
	private static final byte[] ID = "1234567812345678".getBytes();
	private static final byte[] MESSAGE = "pay 100 to Alice".getBytes();
	private static final String TRANSPORT = "R00112233445566778899AABBCCDDEEFF";

	@Test
	public void sm2KeyPairSignsVerifiesAndEncrypts() throws Exception {
		HardLib lib = HardLib.getInstance(StandIn.configuration());
		HardDefine define = HardDefine.getInstance(StandIn.CONF);
		// E7 stores the pair at index 50 and returns the public key as [0] and the private key as
		// [1]; the key read back from 50 must match.
		ArrayList<byte[]> pair = lib.E7_generateSm2KeyPair(7, 50, "sm2test");
		assertArrayEquals(pair.get(0), define.getSM2PublicKey(50));

		byte[] signature = lib.E5_genSM2Signature(ID, MESSAGE, 50, null, null, 0);
		// With 9999 as the index, the supplied public key bytes are used. The last test shows that
		// 9999 without key bytes is refused for a zero-length key.
		assertEquals(0, define.verifySM2Signature(ID, 0, signature, MESSAGE, 9999, pair.get(0)));
		byte[] digest = new byte[32];
		// Signs a 32-byte all-zero digest with the private key bytes, and EF verifies it by index
		// 50. Changing one digest byte must then fail against the public key bytes.
		signature = define.genEccSignature(7, digest, pair.get(1), 1);
		assertTrue(lib.EF_verifyEccSignature(7, 1, signature, digest, 50));
		digest[0] = 1;
		assertFalse(define.verifyEccSignature(7, 1, signature, digest, pair.get(0)));

		byte[] cipher = lib.E3_encDataBySM2PublicKey(MESSAGE, pair.get(0));
		assertArrayEquals(MESSAGE, lib.E4_decDataBySM2privateKey(cipher, 50));

		JCEProviderBase jce = new JCEProviderBase();
		jce.initialize(StandIn.configuration());
		KeyPair keys = jce.generateAsymmKeyPair("SM2", 256, 0, null);
		signature = jce.asymmSignature((HsmPrivateKey) keys.getPrivate(), digest);
		assertTrue(jce.asymmSignVerify((HsmPublicKey) keys.getPublic(), digest, signature));
		// A signature from a fresh JCE pair must not verify under the key at index 50.
		assertFalse(jce.asymmSignVerify(jce.getAsymmPublicKey("SM2", 50), digest, signature));
	}

	@Test
	public void sm2VerifyReturnsOneForChangedDataOrUserId() throws Exception {
		HardLib lib = HardLib.getInstance(StandIn.configuration());
		HardDefine define = HardDefine.getInstance(StandIn.CONF);
		// Index 50 is generated again here, so this test does not rely on the first test having
		// run.
		lib.E7_generateSm2KeyPair(7, 50, null);
		byte[] signature = lib.E5_genSM2Signature_1(ID, MESSAGE, 50, null, null, 1);
		// One extra zero byte at the end is enough for a mismatch.
		byte[] changed = Arrays.copyOf(MESSAGE, MESSAGE.length + 1);
		// 0 means the signature matches and 1 means it does not; the _1 form, plain E6 and
		// HardDefine agree.
		assertEquals(0, lib.E6_verifySM2Signature_1(ID, 1, signature, MESSAGE, 50, null));
		assertEquals(1, lib.E6_verifySM2Signature_1(ID, 1, signature, changed, 50, null));
		assertEquals(1, lib.E6_verifySM2Signature(ID, 1, signature, changed, 50, null));
		assertEquals(1, define.verifySM2Signature("another id".getBytes(), 1, signature, MESSAGE, 50, null));
		// E6_verifyEccSignature reports the same mismatch as false rather than 1.
		assertFalse(lib.E6_verifyEccSignature(20, 7, "another id".getBytes(), 1, signature, MESSAGE, 50));
		// any other status still throws
		refused("Failed.", () -> define.verifySM2Signature(ID, 1, signature, MESSAGE, 59, null));
	}

	@Test
	public void loadedAndImportedPairsAreHeldAtTheirIndex() throws Exception {
		HardLib lib = HardLib.getInstance(StandIn.configuration());
		ArrayList<byte[]> clear = lib.E8_genSM2KeyPair();
		// E8 returns x, y and the private key as separate 32-byte parts; E1 takes x and y joined
		// into 64 bytes.
		byte[] xy = new byte[64];
		System.arraycopy(clear.get(0), 0, xy, 0, 32);
		System.arraycopy(clear.get(1), 0, xy, 32, 32);
		// E1 returns the index it stored the pair at.
		assertEquals(51, lib.E1_loadSM2KeyPair(xy, clear.get(2), 51, "loaded"));

		ArrayList<byte[]> exported = lib.TT_encExportSM2Key(0, 0, TRANSPORT, "", 51, null, null);
		assertArrayEquals(lib.E2_getSM2PublicKey(51), exported.get(0));
		// The exported private key differs from the clear one because it comes back under the
		// transport key.
		assertFalse(Arrays.equals(clear.get(2), exported.get(1)));
		lib.TU_imortSm2KeyPair(0, 0, TRANSPORT, "", 52, "imported", exported.get(0), exported.get(1));
		byte[] signature = lib.FS_genEccSignature(20, 7, MESSAGE, 52, 0);
		// Verifying with the loaded xy shows that the pair imported at 52 is the one loaded at 51.
		assertTrue(lib.FV_verifyEccSignature(20, 7, 0, signature, MESSAGE, xy));
	}

	@Test
	public void eccEncryptionSendsTheCurveOfTheKey() throws Exception {
		HardLib lib = HardLib.getInstance(StandIn.configuration());
		ArrayList<byte[]> pair = lib.E7_generateSm2KeyPair(2, 53, null);
		// Encryption by index 53 and by key bytes both round-trip, with the same value 2 that the
		// pair was generated with.
		byte[] cipher = lib.E3_encDataByECCPublicKey(MESSAGE, 2, 53);
		assertArrayEquals(MESSAGE, lib.E4_decDataByECCprivateKey(cipher, 2, 53));
		cipher = lib.E3_encDataByECCPublicKey(MESSAGE, 2, pair.get(0));
		assertArrayEquals(MESSAGE, lib.E4_decDataByECCprivateKey(cipher, 2, pair.get(1)));
		// Asking index 53 with 7, a value different from the one it was generated with, makes the
		// device answer status 26.
		refused("[26]", () -> lib.E3_encDataByECCPublicKey(MESSAGE, 7, 53));
	}

	@Test
	public void argumentsOutOfRangeAreRefusedBeforeSending() throws Exception {
		HardLib lib = HardLib.getInstance(StandIn.configuration());
		HardDefine define = HardDefine.getInstance(StandIn.CONF);
		// Storage index 65 is beyond the accepted range.
		refused("storeIndex<65>", () -> define.generateSm2KeyPair(7, 65, null));
		refused("SM2PublicKey.length <0>", () -> lib.E5_genSM2Signature(ID, MESSAGE, 9999, null, null, 0));
		// ED needs a 32-byte digest, so 31 bytes is refused.
		refused("data.length <31>", () -> lib.ED_genEccSignature(7, new byte[31], 50, 0));
		// ECC signatures must be 64 bytes, so 63 is refused.
		refused("signature.length <63>", () -> lib.EF_verifyEccSignature(7, 0, new byte[63], new byte[32], 50));
		// Empty data is refused before sending.
		refused("data <0000>", () -> lib.E3_encDataBySM2PublicKey(new byte[0], 50));
	}
}
