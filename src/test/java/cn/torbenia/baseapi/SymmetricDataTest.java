/*
 * Checks the symmetric commands of two device models, SJJ1310 and SF_Customer, and of
 * JCEProviderBase. One 21-byte message is encrypted once, and every other command must yield the
 * same ciphertext or plaintext: decryption, translation to an AES key, hex-string variants, block
 * lists, chained E0 calls and GCM. Further tests cover IV chaining and padding names in the JCE
 * base, how key indexes are sent, and arguments or device statuses that are refused.
 */
package cn.torbenia.baseapi;

import static cn.torbenia.StandIn.refused;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import cn.torbenia.StandIn;
import cn.torbenia.baseapi.SJJ1310.HardLib;
import cn.torbenia.baseapi.SJJ1310.JCEProviderBase;
import cn.torbenia.duty.Session;
import cn.torbenia.keys.TaSecretKey;
import cn.torbenia.kits.Forms;

/** Symmetric data: encrypt, decrypt and translate data, through both device models and the JCE base. */
public class SymmetricDataTest {
	static final String SM4 = "R0123456789ABCDEFFEDCBA9876543210";
	static final String AES = "L000102030405060708090A0B0C0D0E0F";
	static final String IV = "00112233445566778899AABBCCDDEEFF";
	static final int ZEK = 0x0A;
	/**
	 * 21 bytes, so a padded result takes two 16-byte blocks, which the 32-byte length check relies
	 * on.
	 */
	static final byte[] X = "twenty-one bytes here".getBytes();


	@Test
	public void dataComesBackThroughEveryCommand() throws Exception {
		HardLib lib = HardLib.getInstance(StandIn.configuration());
		// The 21 bytes come back as 32, so padding was added up to a whole block.
		byte[] c = lib.symmEncryptData(1, ZEK, SM4, null, 0, null, 4, IV, X);
		assertEquals(32, c.length);
		assertArrayEquals(X, lib.symmDecryptData(1, ZEK, SM4, null, 0, null, 4, IV, c));
		// Padding value 0x10 also round-trips on the same key and IV.
		assertArrayEquals(X, lib.symmDecryptData(1, ZEK, SM4, null, 0, null, 0x10, IV, lib.symmEncryptData(1, ZEK, SM4, null, 0, null, 0x10, IV, X)));
		// S5 takes it from the SM4 key to the AES one; S3/S4, D3/D4, SJJ1310 I3/I4 and Q4 agree
		byte[] a = lib.S5_symmTransformCipher(1, ZEK, SM4, null, 0, null, 4, IV, 0, ZEK, AES, null, 0, null, 4, null, c);
		assertArrayEquals(X, lib.S4_symmDecryptData(0, ZEK, AES, null, 0, null, 4, null, a));
		assertArrayEquals(a, lib.S3_symmEncryptData(0, ZEK, AES, null, 0, null, 4, null, X));
		// D3 and D4 take and return hex strings, so equality with the hex of c shows the same
		// ciphertext.
		String hex = lib.DataEnc_D3(1, ZEK, SM4, "", 0, null, 4, Forms.byteToHexString(X), IV)[0];
		assertEquals(Forms.byteToHexString(c), hex);
		assertEquals(Forms.byteToHexString(X), lib.DataDec_D4(1, ZEK, SM4, "", 0, null, 4, hex, IV)[0]);
		// I3 returns a list whose first element is the ciphertext.
		ArrayList<byte[]> i3 = lib.I3_SymmEncryptData(2, ZEK, SM4, null, 0, null, 4, IV, X);
		assertArrayEquals(c, i3.get(0));
		assertArrayEquals(X, lib.I4_SymmDecryptData(1, ZEK, SM4, 0, null, 0, null, 4, IV, c, "END"));
		assertArrayEquals(X, lib.Q4_symmDecryptData(1, "00A", SM4, null, 0, null, 4, IV, c));
		ArrayList<byte[]> blocks = new ArrayList<byte[]>(Arrays.asList(X, new byte[16]));
		// Each list element is encrypted on its own with the given IV, so the first equals c and
		// the second decrypts back to 16 zero bytes.
		ArrayList<byte[]> sw = lib.SW_blocksEncrypt(1, ZEK, SM4, null, 0, null, 4, IV, blocks);
		assertArrayEquals(c, sw.get(0));
		assertArrayEquals(new byte[16], lib.SW_blocksDecrypt(1, ZEK, SM4, null, 0, null, 4, IV, sw).get(1));
		// E0 in two CBC steps, chained by the next IV it returns, equals one S3 call
		byte[] zeros = new byte[32];
		// Each call gets 16 zero bytes. The second element of the first reply is the next IV as
		// text, and it starts the second call; the joined hex must equal one S3 over all 32 bytes.
		List<byte[]> first = lib.E0_generalData(1, 0, 2, SM4, 0, 0, 2, IV, Arrays.copyOf(zeros, 16));
		List<byte[]> second = lib.E0_generalData(1, 0, 2, SM4, 0, 0, 2, new String(first.get(1)), Arrays.copyOf(zeros, 16));
		byte[] whole = lib.S3_symmEncryptData(1, ZEK, SM4, null, 0, null, 5, IV, zeros);
		assertEquals(Forms.byteToHexString(whole), Forms.byteToHexString(first.get(0)) + Forms.byteToHexString(second.get(0)));
		// AES-GCM: the pair opens what it sealed
		List<Object> sealed = lib.T2_encAESGCM256(0, ZEK, AES, "", 0, null, X, "000102030405060708090A0B", "AABB", 16);
		assertArrayEquals(X, lib.T3_decAESGCM256(0, ZEK, AES, "", 0, null, (byte[]) sealed.get(0),
				"000102030405060708090A0B", "AABB", (String) sealed.get(1)));

		// VSM1310: I3/I4 on a caller's session and on the shared connection, I5 to the AES key, S3/S4
		cn.torbenia.baseapi.SF_Customer.HardLib vsm = cn.torbenia.baseapi.SF_Customer.HardLib.getInstance(StandIn.CONF);
		// The session is opened by the caller and closed after I4. I3 on the shared connection
		// must then give the same ciphertext.
		Session sess = vsm.getCommunication().openSession();
		String vc = vsm.dataEnc_I3(sess, 1, ZEK, SM4, "", 0, "", 0, 4, Forms.byteToHexString(X), IV);
		assertEquals(Forms.byteToHexString(c), vc);
		assertEquals(Forms.byteToHexString(X), vsm.dataDec_I4(sess, 1, ZEK, SM4, "", 0, "", 0, 4, vc, IV));
		vsm.getCommunication().closeSession(sess);
		assertEquals(vc, vsm.dataEnc_I3(1, ZEK, SM4, "", 0, "", 0, 4, Forms.byteToHexString(X), IV));
		// I5 translates vc from the SM4 key to the AES key, and the result must equal S5's a.
		String va = vsm.dataTransferEnc_I5(1, ZEK, SM4, "", 0, "", 0, 4, IV, 0, ZEK, AES, "", 0, "", 0, 4, "", vc);
		assertEquals(Forms.byteToHexString(a), va);
		assertEquals(Forms.byteToHexString(X), vsm.dataDec_I4(0, ZEK, AES, "", 0, "", 0, 4, va, ""));
		assertArrayEquals(a, vsm.I3_symmEncryptData(0, ZEK, AES, null, 0, null, 4, null, X));
		assertArrayEquals(X, vsm.I4_symmDecryptData(0, ZEK, AES, null, 0, null, 4, null, a));
		assertArrayEquals(a, vsm.S5_symmTransformCipher(1, ZEK, SM4, null, 0, null, 4, IV, 0, ZEK, AES, null, 0, null, 4, null, c));

		// JCE: a key under the LMK as the library builds it
		JCEProviderBase jce = new JCEProviderBase();
		jce.initialize(StandIn.configuration());
		// The key bytes are the hex of SM4 after its one-character prefix.
		TaSecretKey key = new TaSecretKey("CIPHERbyLMK", "SM4", Forms.hexStringToByte(SM4.substring(1)), new byte[8]);
		assertArrayEquals(c, jce.symmEncrypt(key, "CBC", "PKCS5Padding", X, Forms.hexStringToByte(IV)));
		// Mode names are not case-sensitive, and PKCS7Padding is mapped to PKCS5, as
		// checkSymmPadmod shows below.
		assertArrayEquals(X, jce.symmDecrypt(key, "cbc", "PKCS7Padding", c, Forms.hexStringToByte(IV)));
	}

	@Test
	public void jceChainsTheIvAndMapsNamesToDeviceFlags() throws Exception {
		JCEProviderBase jce = new JCEProviderBase();
		jce.initialize(StandIn.configuration());
		TaSecretKey key = new TaSecretKey("CIPHERbyLMK", "AES", Forms.hexStringToByte(AES.substring(1)), new byte[8]);
		byte[] data = new byte[48];
		Arrays.fill(data, (byte) 7);
		// For each feedback mode, 48 bytes at once must equal 32 and then 16 bytes on the same IV
		// array. whole uses a clone, so iv still holds the starting value for the split calls.
		for (String mode : new String[] { "CBC", "CFB", "OFB" }) {
			byte[] iv = Forms.hexStringToByte(IV);
			byte[] whole = jce.symmEncrypt(key, mode, "NOPadding", data, iv.clone());
			// two calls on one IV array continue where the first stopped
			byte[] parts = Arrays.copyOf(jce.symmEncrypt(key, mode, "NOPadding", Arrays.copyOf(data, 32), iv), 48);
			System.arraycopy(jce.symmEncrypt(key, mode, "NOPadding", Arrays.copyOfRange(data, 32, 48), iv), 0, parts, 32, 16);
			assertArrayEquals(mode, whole, parts);
			// ECB on the same data must give a different result, so the mode is not ignored.
			assertFalse(mode, Arrays.equals(whole, jce.symmEncrypt(key, "ECB", "NOPadding", data, null)));
		}
		// PBOC 3.0 pads only data that is not whole blocks, so it must reach the device as 0x10
		assertEquals(16, jce.symmEncrypt(key, "ECB", "PBOC30ENCPadding", new byte[16], null).length);
		assertEquals(32, jce.symmEncrypt(key, "ECB", "PBOC20ENCPadding", new byte[16], null).length);
		assertEquals("X923PADDING", jce.checkSymmPadmod("x923Padding"));
		assertEquals("PBOC30ENCPADDING", jce.checkSymmPadmod("PBOC30ENCPadding"));
		assertEquals("PKCS5PADDING", jce.checkSymmPadmod("PKCS7Padding"));
		// Names outside the known set map to null.
		assertEquals(null, jce.checkSymmPadmod("nonsense"));
		// DES and DESEDE have 8-byte blocks, SM4 has 16.
		assertEquals(8, jce.getSymmBlockSize("DES"));
		assertEquals(8, jce.getSymmBlockSize("DESEDE"));
		assertEquals(16, jce.getSymmBlockSize("SM4"));
	}

	@Test
	public void keyReferencesReachTheDevice() throws Exception {
		HardLib lib = HardLib.getInstance(StandIn.configuration());
		// an index goes as K0005 (no key is held there: 45), not as a bare number (a key flag error)
		refused("[45]", () -> lib.serverEncData_XB(6, 0x109, 5, "0011", "2233", IV, "44556677", "8899"));
		refused("[45]", () -> lib.gcmEnc_XC(6, 0x109, 5, "0011", "2233", "0102", "44556677", "8899"));
		refused("[45]", () -> lib.XE_XE(6, 0x109, 5, "0011", "2233", IV, "44556677", "8899"));
		refused("[45]", () -> lib.gcmDec_XF(6, 0x109, 5, "0011", "2233", "0102", "44556677", "8899"));
		// With a key string, XC returns an 8-character first field.
		assertEquals(8, lib.gcmEnc_XC(6, 0x109, AES, "0011", "2233", "0102", "44556677", "8899")[0].length());
		// I4 takes indexes up to 2048 and key strings
		refused("[45]", () -> lib.I4_SymmDecryptData(0, ZEK, 100, 0, null, 0, null, 4, null, new byte[16], "E"));
		// Index 2049 is refused before sending.
		refused("between '1' and", () -> lib.I4_SymmDecryptData(0, ZEK, 2049, 0, null, 0, null, 4, null, new byte[16], "E"));
		// 16 zero bytes under a key string decrypt to 16 bytes.
		assertEquals(16, lib.I4_SymmDecryptData(0, ZEK, SM4, 0, null, 0, null, 5, null, new byte[16], "E").length);
	}

	@Test
	public void badArgumentsAndRefusals() throws Exception {
		HardLib lib = HardLib.getInstance(StandIn.configuration());
		cn.torbenia.baseapi.SF_Customer.HardLib vsm = cn.torbenia.baseapi.SF_Customer.HardLib.getInstance(StandIn.CONF);
		// Each out-of-range value is refused with a message naming its parameter and value.
		refused("encFlag <7> Invalid", () -> lib.symmDecryptData(7, ZEK, SM4, null, 0, null, 4, IV, X));
		refused("iv <null> Invalid", () -> lib.S3_symmEncryptData(1, ZEK, SM4, null, 0, null, 4, null, X));
		refused("algType <5> Invalid", () -> lib.DataEnc_D3(5, ZEK, SM4, "", 0, null, 4, "00", IV));
		refused("hashAlgFlag <5> Invalid", () -> lib.gcmDec_XF(5, 0x109, AES, "00", "00", "00", "00", "00"));
		refused("encAlgModel <4> Invalid", () -> vsm.dataEnc_I3(4, ZEK, SM4, "", 0, "", 0, 4, "00", ""));
		// the device: a changed tag does not open, wrong padding does not come off, no padding needs whole blocks
		List<Object> sealed = lib.T2_encAESGCM256(0, ZEK, AES, "", 0, null, X, "000102030405060708090A0B", "", 16);
		// Sealed with "" as additional data, the ciphertext does not open with "AA", and the
		// device answers status 1.
		refused("[1]", () -> lib.T3_decAESGCM256(0, ZEK, AES, "", 0, null, (byte[]) sealed.get(0),
				"000102030405060708090A0B", "AA", (String) sealed.get(1)));
		// Decrypting 16 zero bytes with padding value 0 gives status 70.
		refused("[70]", () -> lib.symmDecryptData(0, ZEK, SM4, null, 0, null, 0, null, new byte[16]));
		// 21 bytes with padding value 5 gives status 15.
		refused("[15]", () -> lib.symmEncryptData(0, ZEK, SM4, null, 0, null, 5, null, X));
		// the bare I3 probe is answered with 15: the device has I3/I4
		assertTrue(lib.isSupportI3I4());
	}
}
