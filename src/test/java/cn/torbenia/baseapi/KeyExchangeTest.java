package cn.torbenia.baseapi;

import static cn.torbenia.StandIn.refused;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.pkcs.RSAPublicKey;
import org.junit.Test;

import cn.torbenia.StandIn;
import cn.torbenia.baseapi.SJJ1310.HardLib;
import cn.torbenia.exceptions.TAException;

/** Key exchange, through getInstance against the stand-in (which shapes all its replies). */
public class KeyExchangeTest {
	/**
	 * Key strings are a one-letter flag and 32 hex characters. IV is 16 hex characters, one 8-byte
	 * block.
	 */
	static final String ZMK = "X0123456789ABCDEF0123456789ABCDEF";
	static final String KEY = "R00112233445566778899AABBCCDDEEFF";
	static final String IV = "0011223344556677";

	@Test
	public void keysGoOutAndComeInUnderProtection() throws Exception {
		HardLib lib = HardLib.getInstance(StandIn.configuration());
		// a key imported under an RSA key comes back under the LMK with the width of its flag
		String[] imported = lib.rsaImportSymmKey(1, 1, 0, 'T', 5, "lbl", "ABCD", new byte[128]);
		// The 'T' flag and 48 hex characters.
		assertEquals(49, imported[0].length());
		assertTrue(imported[0].startsWith("T"));
		assertEquals(16, imported[1].length());

		Object[] underRsa = lib.rsaExportSymmKey(1, null, null, 1, 0, KEY, "");
		assertEquals(16, ((String) underRsa[1]).length());
		String[] underSm2 = lib.TX_sm2ExportSymmKey(0, 0, KEY, null, 1, "", null);
		// The first value is whole bytes of upper-case hex, and the second is 16 characters.
		assertTrue(underSm2[0].matches("([0-9A-F]{2})+") && underSm2[1].length() == 16);

		// Asking for 3 components answers 4 rows. The last row holds the 'N' flag and 64
		// characters.
		String[][] parts = lib.KE_disperKeyOutputComponentCipher(0, ZMK, 0, 'N', 1, 1, "", 3);
		assertEquals(4, parts.length);
		assertEquals(65, parts[3][0].length());

		List<List<Object>> keys = new ArrayList<List<Object>>();
		keys.add(Arrays.<Object>asList("000", KEY, "AABB"));
		// A key can be given by string or by index, as 7 is here.
		keys.add(Arrays.<Object>asList("00A", 7, "CCDD"));
		// Two keys give three values back.
		assertEquals(3, lib.G2_encExportKey(0, ZMK, "112233445566", "0001", 2, 1, KEY.substring(1), keys).length);

		// the generated RSA and SM2 public keys are DER
		RSAPublicKey rsa = RSAPublicKey.getInstance(lib.GF_proRSAKey(1, ZMK, "112233445566", "0001", 'K', 3, "").get(0));
		// The key has a 2048-bit modulus and public exponent 65537.
		assertEquals(2048, rsa.getModulus().bitLength());
		assertEquals(BigInteger.valueOf(65537), rsa.getPublicExponent());
		byte[] sm2 = lib.DS_compSM2Keypair(0, 7, 1, "n", 0, new byte[0], new byte[32], 'R', new byte[16], 1, null).get(0);
		// 65 bytes are 0x04 followed by the 32-byte x and the 32-byte y.
		assertEquals(65, ASN1OctetString.getInstance(ASN1Sequence.getInstance(sm2).getObjectAt(0)).getOctets().length);
	}

	@Test
	public void importsSendTheirFactorsAndTheStoreIndex() throws Exception {
		HardLib lib = HardLib.getInstance(StandIn.configuration());
		// the protect key's factor count goes out as factors, not as 00
		String[] a = lib.KI_importKeyByTranserKey(1, 0, 1, 0, 0, ZMK, "1122334455667788", 17, 'R', 'K', 5, "AB", 0, ZMK,
				"", "0102", "84", "", IV, "00", "12345678");
		// The 'R' flag and 32 characters.
		assertEquals(33, a[0].length());
		// an AES-256 key ('N') comes back as its flag and 64 characters
		assertEquals(65, lib.KI_importKeyByTranserKey(1, 0, 1, 0, 0, ZMK, "1122334455667788", 17, 'N', 'K', 5, "AB", 0, ZMK,
				"", "0102", "84", "", IV, "00", "12345678")[0].length());
		// the MAC key's factor reaches the device
		String[] b = lib.KI_importKeyByTranserKey(1, 0, 1, 0, 0, ZMK, "1122334455667788", 17, 'R', 'K', 5, "AB", 0, ZMK,
				IV, "0102", "84", "", IV, "00", "12345678");
		// Only the MAC IV differs from the first call, so the results differ only if that IV is
		// sent.
		assertNotEquals(a[0], b[0]);

		// indexes 1 and 2048 are stored, 0 is not
		String none = storeAt(lib, 0);
		assertNotEquals(none, storeAt(lib, 1));
		assertNotEquals(none, storeAt(lib, 2048));
	}

	/**
	 * Imports KEY at the given index and answers the first value. Every other argument is fixed,
	 * so the results can be compared.
	 */
	private static String storeAt(HardLib lib, int index) throws TAException {
		return lib.SI_protectImportKeyByProKey(1, 0, ZMK, null, 0, null, 0, 'R', KEY.substring(1), index, "k", "", 'P', 1, IV,
				"1234")[0];
	}

	@Test
	public void exportsSendTheMacKeyAndTakeModeZero() throws Exception {
		HardLib lib = HardLib.getInstance(StandIn.configuration());
		String one = lib.KH_exportKeyByTranserKey(0, 1, 0, 0, ZMK, "", 0, KEY, "", 0, ZMK, "", "0102", "84", "", IV)[0];
		// The second call changes the MAC key to index 7, and the third changes the MAC IV.
		assertNotEquals(one, lib.KH_exportKeyByTranserKey(0, 1, 0, 0, ZMK, "", 0, KEY, "", 0, 7, "", "0102", "84", "", IV)[0]);
		assertNotEquals(one, lib.KH_exportKeyByTranserKey(0, 1, 0, 0, ZMK, "", 0, KEY, "", 0, ZMK, IV, "0102", "84", "", IV)[0]);
		// no MAC key (0x999): the MAC key is not sent
		assertEquals(lib.KH_exportKeyByTranserKey(0, 1, 0, 0, ZMK, "", 0, KEY, "", 0x999, ZMK, "", "", "", "", IV)[0],
				lib.KH_exportKeyByTranserKey(0, 1, 0, 0, ZMK, "", 0, KEY, "", 0x999, 7, "", "", "", "", IV)[0]);

		// protection 'P' in ECB (mode 0) sends no IV; CBC needs whole blocks of IV
		assertEquals(16, lib.SH_protectExportKeyByProKey(0, 0, ZMK, null, 0, null, 0, KEY, null, "0102", 'P', 1, "")[1].length());
		// In mode 1, "0011" is two bytes, less than one block, and is refused.
		refused("Length of Parameter IV", () -> lib.SH_protectExportKeyByProKey(1, 0, ZMK, null, 0, null, 0, KEY, null, "0102", 'P', 1, "0011"));
	}

	@Test
	public void rsaAndCardFieldsGoOutAsTheDeviceReadsThem() throws Exception {
		HardLib lib = HardLib.getInstance(StandIn.configuration());
		// the verify data follows its length
		assertNotEquals(lib.rsaImportSymKey_GI(3, 0, null, null, null, 1, new byte[8], 99, new byte[4], '3', '0', '0')[0],
				lib.rsaImportSymKey_GI(3, 0, null, null, null, 1, new byte[8], 99, new byte[] { 1, 2, 3, 4 }, '3', '0', '0')[0]);
		// algid '0' splits a 16-character tail off, any other a 6-character one
		assertEquals(16, lib.rsaImportSymKey_GI(3, 0, null, null, null, 1, new byte[8], 12, null, '3', '0', '0')[2].length());
		// Null flags take the 6-character branch.
		assertEquals(6, lib.rsaImportSymKey_GI(3, 0, null, null, null, 1, new byte[8], 12, null, null, null, null)[2].length());

		// the encryption usage 0x0100 goes out in hex
		assertEquals(2, lib.G0_proSM2Key(0, ZMK, "112233445566", "0001", 0x100, 0, "", "").size());

		// a 32-character PIN block passes, a length that is no whole block does not
		assertEquals(16, lib.GD_TKEncPINChangeKMC(0, ZMK, ZMK, "112233445566", "0001", KEY.substring(1), 0, "123456789012", 0,
				"123456789012").length());
		// A 10-character PIN block is refused.
		refused("srcPINBLOCKCipher", () -> lib.GD_TKEncPINChangeKMC(0, ZMK, ZMK, "112233445566", "0001", "1234567890", 0, "123456789012", 0, "123456789012"));

		// the loaded RSA key's index comes without the status
		assertTrue(lib.lodingRsaKey_EJ('P', 1, "name", new byte[10], 1, "info").matches("[0-9]{4}"));
		// EK answers the index in the same four digits.
		assertTrue(lib.lodingRsaKeyOld_EK(0, new byte[10]).matches("[0-9]{4}"));
	}

	@Test
	public void deviceRefusalsAndBadArgumentsThrow() throws Exception {
		HardLib lib = HardLib.getInstance(StandIn.configuration());
		// an algorithm flag the device does not know
		refused("[26]", () -> lib.KE_disperKeyOutputComponentCipher(0, "Q0011", 0, 'R', 1, 1, "", 2));
		// Padding mode 2 is refused and shown in the message as 02.
		refused("paddingMode <02>", () -> lib.rsaExportSymmKey(1, null, null, 2, 0, KEY, ""));
		// Index 65 is refused and shown as four digits, 0065.
		refused("keyIndex <0065>", () -> lib.GS_getAsymmKeyPubAndPrv(1, 65));
	}
}
