package cn.torbenia.baseapi;

import static cn.torbenia.StandIn.refused;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;

import cn.torbenia.StandIn;
import cn.torbenia.baseapi.SJJ1310.HardLib;

/** PIN commands, through getInstance against the stand-in (BA and NG computed, the rest shaped). */
public class PinTest {
	static final String ZPK_DES = "X0123456789ABCDEF0123456789ABCDEF";
	static final String ZPK_SM4 = "R00112233445566778899AABBCCDDEEFF";
	/**
	 * Twelve digits, the fixed width in which the account is sent.
	 */
	static final String ACCOUNT = "400000123456";
	/**
	 * 16 hex characters, one 8-byte PIN block.
	 */
	static final String BLOCK = "0123456789ABCDEF";

	@Test
	public void pinUnderTheLmkTranslatedAndChecked() throws Exception {
		HardLib lib = HardLib.getInstance(StandIn.configuration());
		// A six-digit PIN.
		String[] pin = lib.genPIN_JA(ACCOUNT, 6);
		assertTrue(pin[0], pin[0].matches("[0-9]{6}"));
		// BA and NG reverse each other for the same account.
		String cipher = lib.encPIN_BA("482916", ACCOUNT)[0];
		assertEquals("482916", lib.decPin_NG(cipher, ACCOUNT));

		// Under a DES ZPK the block is 16 characters.
		assertEquals(16, lib.LmkToZpkTransferEncPIN_JG(ZPK_DES, 1, ACCOUNT, cipher)[0].length());
		// Under the SM4 ZPK it is 32 characters.
		assertEquals(32, lib.ZTToZTTransferEncPIN_TI(1, ZPK_DES, 1, ZPK_SM4, 12, BLOCK, 1, ACCOUNT, 1, ACCOUNT)[0].length());
		// CC answers three values of 2, 16 and 2 characters.
		String[] cc = lib.Zpk1ToZpk2TransferEncPIN_CC(ZPK_SM4, ZPK_DES, 12, BLOCK, 1, 1, ACCOUNT);
		assertEquals(2, cc[0].length());
		assertEquals(16, cc[1].length());
		assertEquals(2, cc[2].length());
		assertEquals(16, lib.P6_ZPKEncryptPIN(ZPK_DES, BLOCK, 1, ACCOUNT).length());

		ArrayList<String> weak = new ArrayList<String>(Arrays.asList("111111", "123456"));
		// Weak PINs set here must be found by CP.
		assertTrue(lib.SP_setWeakPin(weak));
		assertTrue(lib.CP_checkWeakPin(1, ZPK_DES, 6, BLOCK, ACCOUNT, weak));
		// "00" means the check passed.
		assertEquals("00", lib.checkIbmTerminalPin_DA(ZPK_DES, ZPK_SM4, 12, BLOCK, 1, 4, ACCOUNT, BLOCK, "FFFF", "1234"));
	}

	@Test
	public void replyLayoutsFollowThePinCipherTypeAndTag() throws Exception {
		HardLib lib = HardLib.getInstance(StandIn.configuration());
		byte[] rsaKeyBlock = new byte[64];
		// N8: type 0 gives two values, type 1 one
		assertEquals(2, lib.N8_TransferPinCipherAsymm2Zpk(1, 1, 0, 1, ZPK_DES, 1, ACCOUNT, rsaKeyBlock).length);
		assertEquals(1, lib.N8_TransferPinCipherAsymm2Zpk(7, new byte[32], 1, 0, ZPK_SM4, 1, null, rsaKeyBlock).length);
		// N6: types 0 and 2 add a value, the tag 'T' a 16- or 32-character MAC
		String[] n6 = lib.N6_TransferPinCipherAsymm2Zpk(1, 1, 2, 1, ZPK_DES, 1, ACCOUNT, rsaKeyBlock, 'T', 1, 2);
		assertEquals(3, n6.length);
		assertEquals(16, n6[0].length());
		assertEquals(16, n6[1].length());
		assertEquals(16, n6[2].length());
		// The tag ' ' asks for no MAC, and type 1 adds no value.
		assertEquals(1, lib.N6_TransferPinCipherAsymm2Zpk(7, 2, 1, 0, ZPK_SM4, 1, null, rsaKeyBlock, ' ', 0, 0).length);
		// N5: a public key held at an index goes out as its index, then the PIN flag and ID
		byte[] n5 = lib.N5_TransferPinCipherTpk2PublicKey(ZPK_DES, BLOCK, 1, ACCOUNT, 1, 3, null, null, new byte[4], 0, "0102", 0, 1);
		// Changing the index from 3 to 4, or the ID from "0102" to "0304", changes the output, so
		// both reach the device.
		assertFalse(Arrays.equals(n5, lib.N5_TransferPinCipherTpk2PublicKey(ZPK_DES, BLOCK, 1, ACCOUNT, 1, 4, null, null, new byte[4], 0, "0102", 0, 1)));
		assertFalse(Arrays.equals(n5, lib.N5_TransferPinCipherTpk2PublicKey(ZPK_DES, BLOCK, 1, ACCOUNT, 1, 3, null, null, new byte[4], 0, "0304", 0, 1)));
	}

	@Test
	public void argumentsRefusedBeforeSending() throws Exception {
		HardLib lib = HardLib.getInstance(StandIn.configuration());
		// the account is sent without a length, so its width is fixed
		refused("Length of parameter account <11> Invalid.", () -> lib.encPIN_BA("1234", "40000012345"));
		refused("Value of parameter account<null> Invalid.", () -> lib.decPin_NG("1234", null));
		// A PIN length of 13 is refused, while 6 is accepted above.
		refused("Value of parameter pinLen Invalid.", () -> lib.genPIN_JA(ACCOUNT, 13));
		// TI and CC take only PIN length 12, so the %2d length field always reads "12"
		refused("Value of parameter PINLen Invalid.",
				() -> lib.ZTToZTTransferEncPIN_TI(1, ZPK_DES, 1, ZPK_SM4, 6, BLOCK, 1, ACCOUNT, 1, ACCOUNT));
		refused("Value of parameter PINLen Invalid.",
				() -> lib.Zpk1ToZpk2TransferEncPIN_CC(ZPK_DES, ZPK_SM4, 6, BLOCK, 1, 1, ACCOUNT));
		// weak PINs all have the first one's length
		refused("Parameter SET Invalid, length not same",
				() -> lib.SP_setWeakPin(new ArrayList<String>(Arrays.asList("111111", "1234"))));
		// A null entry counts as a length mismatch.
		refused("Parameter SET Invalid, length not same",
				() -> lib.CP_checkWeakPin(2, ZPK_DES, 6, new byte[8], new String[] { "111111", null }));
		// 2049 is one past the accepted top of 2048.
		refused("Value of parameter MDKSrcKeyIndex Invalid, between '1' and '2048'",
				() -> lib.CP_checkWeakPin(1, 2049, 6, BLOCK, ACCOUNT, null));
		// Type 3 lies outside the types 0, 1 and 2 used above.
		refused("Value of parameter pinCipherType<3> Invalid.",
				() -> lib.N6_TransferPinCipherAsymm2Zpk(1, 1, 3, 1, ZPK_DES, 1, ACCOUNT, new byte[8], ' ', 0, 0));
	}
}
