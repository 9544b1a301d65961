/*
 * Checks HardLib's card and EMV commands against the device that StandIn.configuration() starts on
 * its first call, so each test only calls getInstance on that configuration. Most replies are
 * arrays: element 0 is the status, "00" on success, and the later elements are checked mainly for
 * length. One test swaps lib.comm for a recording subclass so it can inspect the raw request
 * bytes, and restores it in finally. Another passes bad arguments to StandIn.refused, which
 * asserts a TAException whose message contains the given text.
 */
package cn.torbenia.baseapi;

import static cn.torbenia.StandIn.refused;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import cn.torbenia.StandIn;
import cn.torbenia.baseapi.SJJ1310.HardLib;
import cn.torbenia.duty.Communication;
import cn.torbenia.exceptions.TAException;
import cn.torbenia.kits.Forms;

/** Card and EMV commands, through getInstance against the stand-in (all shaped). */
public class CardTest {
	static final String MDK_DES = "Z0123456789ABCDEF";
	static final String MDK_SM4 = "R00112233445566778899AABBCCDDEEFF";
	static final String MDK_3DES = "X0123456789ABCDEF0123456789ABCDEF";
	static final String PAN = "6222021234567890";
	static final String H16 = "0123456789ABCDEF";
	/**
	 * 32 hex characters, two copies of H16.
	 */
	static final String H32 = H16 + H16;

	@Test
	public void cardCryptogramsCodesAndScripts() throws Exception {
		HardLib lib = HardLib.getInstance(StandIn.configuration());
		assertTrue(lib.checkARQC_K6(0, MDK_SM4, PAN, "0001", H32, "", H16));
		// the ARPC is 16 characters for a DES key (Z), 32 for the others
		String[] arpc = lib.genARPC_K6(2, MDK_DES, PAN, "0001", H16, "3030");
		assertEquals("00", arpc[0]);
		assertEquals(16, arpc[1].length());
		assertEquals(32, lib.genARPC_K6(2, MDK_SM4, PAN, "0001", H16, "3030")[1].length());
		String[] checked = lib.checkCipherAndGenARPC_K6(1, MDK_SM4, PAN, "0001", H32, "12345678", H16, "3030");
		assertEquals("00", checked[0]);
		assertEquals(16, checked[1].length());
		// For type 1 the third reply element is null, so callers must check it before use.
		assertNull(checked[2]);

		// Element 0 of genCVV_CW's reply is the value itself. It goes straight back into
		// checkCVV_CY with the same PAN and trailing fields.
		String cvv = lib.genCVV_CW(MDK_3DES, PAN, "", "2612", "101")[0];
		assertEquals(3, cvv.length());
		assertEquals("00", lib.checkCVV_CY(MDK_3DES, cvv, PAN, "01", "2612", "101")[0]);
		assertEquals(16, lib.calScriptMAC_K4(MDK_SM4, PAN, "0001", "84DA00000A")[0].length());
		assertEquals(16, lib.G3_encConfidentialData(1, MDK_3DES, "123456789012", "0001", H32, 0).length());
		assertEquals("00", lib.G6_testDataMAC(1, MDK_3DES, "123456789012", "0001", H32, 0, 0, H16, "12345678")[0]);
		assertEquals(16, lib.KW_EMVchackingARQC(1, 1, MDK_3DES, H32, H16, "0000", "0001", H32, H16, "3030", "", "")[1].length());
		int[] csc = lib.produceOrCheckCsc_RY(3, 16, MDK_3DES, H32, H32, "", "", "");
		// csc[0] is 3 here. The bounds 99999, 9999 and 999 are the largest five-, four- and
		// three-digit numbers, so the other three elements fit those widths.
		assertEquals(3, csc[0]);
		assertTrue(csc[1] <= 99999 && csc[2] <= 9999 && csc[3] <= 999);
	}

	@Test
	public void opKeyIsSentOnlyWhenGiven() throws Exception {
		HardLib lib = HardLib.getInstance(StandIn.configuration());
		// without an OP key nothing follows the cipher (it went out as "null", refused)
		assertEquals(16, lib.SG_generateOPc(1, MDK_SM4, H32, null).length);
		// a key string is sent as given, like every other key of the class
		assertEquals(16, lib.SG_generateOPc(1, MDK_SM4, H32, MDK_DES).length);
	}

	@Test
	public void kwPlan3CountsTheDataItSends() throws Exception {
		HardLib lib = HardLib.getInstance(StandIn.configuration());
		final List<byte[]> sent = new ArrayList<byte[]>();
		// The field is replaced on this lib, so the original Communication is kept in order to put
		// it back.
		Communication shared = lib.comm;
		// Each message is recorded before super.buffSwap sends it on, so the call still gets a
		// real reply.
		lib.comm = new Communication(StandIn.configuration(), null, "SJJ1310") {
			@Override
			public byte[] buffSwap(byte[] msg) throws TAException {
				sent.add(msg);
				return super.buffSwap(msg);
			}
		};
		try {
			lib.KW_EMVchackingARQC(1, 3, MDK_3DES, "", "0102030405060708", "", "0001", H32, H16, "", "0A0B0C0D", H32);
		} finally {
			// Restoring in finally keeps the recording Communication off lib even when the call
			// throws.
			lib.comm = shared;
		}
		// the CSU (4 bytes), then the byte count of the data (16, not the CSU's 4), then the data
		byte[] message = sent.get(0);
		// The 22 bytes are 4 CSU bytes, 2 ASCII count digits and 16 data bytes.
		byte[] tail = Arrays.copyOfRange(message, message.length - 22, message.length);
		byte[] expected = new byte[22];
		System.arraycopy(Forms.hexStringToByte("0A0B0C0D"), 0, expected, 0, 4);
		expected[4] = '1';
		expected[5] = '6';
		// H32 is 32 hex characters, which decode to the 16 data bytes.
		System.arraycopy(Forms.hexStringToByte(H32), 0, expected, 6, 16);
		assertArrayEquals(expected, tail);
	}

	@Test
	public void typesAndLengthsRefusedBeforeSending() throws Exception {
		HardLib lib = HardLib.getInstance(StandIn.configuration());
		// each K6 method sends its own mode digit and takes no other
		refused("Value of parameter type <2> Invalid.", () -> lib.checkARQC_K6(2, MDK_SM4, PAN, "0001", H32, "", H16));
		refused("Value of parameter type <0> Invalid.", () -> lib.genARPC_K6(0, MDK_SM4, PAN, "0001", H16, "3030"));
		refused("Value of parameter type <2> Invalid.",
				() -> lib.checkCipherAndGenARPC_K6(2, MDK_SM4, PAN, "0001", H32, "", H16, "3030"));
		// "30" is two characters where "3030" passes, so ARC is length-checked before sending.
		refused("Length of parameter ARC <2> Invalid.", () -> lib.genARPC_K6(2, MDK_SM4, PAN, "0001", H16, "30"));
		refused("Value of parameter CVV Invalid.", () -> lib.checkCVV_CY(MDK_3DES, "12", PAN, "01", "2612", "101"));
		refused("Value of parameter encAlgModel <2> Invalid.",
				() -> lib.G4_encData(2, MDK_3DES, "123456789012", "0001", H32, 0));
		// planId values 1 and 3 pass above; 4 is refused.
		refused("Value of parameter planId <4> Invalid.",
				() -> lib.KW_EMVchackingARQC(1, 4, MDK_3DES, "", H16, "", "0001", H32, H16, "", "00", H32));
	}
}
