package cn.torbenia.baseapi;

import static cn.torbenia.StandIn.refused;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

import cn.torbenia.StandIn;
import cn.torbenia.baseapi.SJJ1310.HardLib;

/**
 * OTP, through getInstance against the stand-in (which shapes all its replies). F3 is given
 * key strings: with a key index it first asks for the key information (KG).
 */
public class OtpTest {
	/**
	 * The seed key is a flag and 32 hex characters, and H32 is 32 hex characters.
	 */
	static final String SEED_KEY = "R00112233445566778899AABBCCDDEEFF";
	static final String H32 = "0123456789ABCDEF0123456789ABCDEF";

	@Test
	public void seedIsMadeOpenedAndGivesAnOtpThatVerifies() throws Exception {
		HardLib lib = HardLib.getInstance(StandIn.configuration());
		// mechanism 1 on, 2 off: the values of an SM4 seed key are 32 characters, the absent one empty
		List<String> seed = lib.F3_generateOtpSeed(0, SEED_KEY, H32, 1, H32, 0, H32, 16, 0);
		// Five values come back, and the last belongs to the mechanism that is switched off.
		assertEquals(5, seed.size());
		assertEquals(32, seed.get(0).length());
		assertEquals(32, seed.get(1).length());
		assertEquals(32, seed.get(2).length());
		assertEquals(32, seed.get(3).length());
		assertEquals("", seed.get(4));

		// With MAC flag 0, the second value is empty.
		List<String> clear = lib.F4_decryptOtpSeed(0, SEED_KEY, H32, 1, H32, seed.get(1), seed.get(2), 0, null, 0);
		assertEquals(32, clear.get(0).length());
		assertEquals("", clear.get(1));

		// time and event factors (T + C), six digits
		String otp = lib.F7_generateOtp(0, SEED_KEY, H32, 9, null, null, 0, 3, 0, "0000000012345678", 0, null, "00000001", 0,
				null, null, seed.get(1), 0, 6).get(0);
		assertTrue(otp, otp.matches("[0-9]{6}"));
		List<Integer> offsets = lib.F8_verifyOtp(0, SEED_KEY, H32, 9, null, null, 0, 3, 10, 0, "0000000012345678", 0, -15, 5,
				"00000001", null, 0, null, null, seed.get(1), 0, otp);
		assertEquals(2, offsets.size());
		assertTrue(offsets.toString(), Math.abs(offsets.get(0)) < 1000 && Math.abs(offsets.get(1)) < 1000);
	}

	@Test
	public void fieldWidthsFollowTheKeyAndTheFlags() throws Exception {
		HardLib lib = HardLib.getInstance(StandIn.configuration());
		// a DES seed key gives 16-character values; with both mechanisms off none is read, the seeds still are
		List<String> seed = lib.F3_generateOtpSeed(0, "Z0011223344556677", null, 0, null, 0, null, 20, 0);
		assertEquals("", seed.get(0));
		// A seed length of 20 bytes gives 40 hex characters.
		assertEquals(40, seed.get(1).length());
		assertEquals("", seed.get(2));
		// The same holds for the fourth value.
		assertEquals(40, seed.get(3).length());
		// the clear MAC, when asked for, is what follows the seed
		assertEquals(32, lib.F4_decryptOtpSeed(0, 7, null, 0, null, seed.get(1), null, 1, H32, 0).get(1).length());
		// the OTP has the digits asked for
		assertEquals(10, lib.F7_generateOtp(0, 7, null, 6, new byte[5], H32, 0, 7, 1, "0000000012345678", 30, "1234",
				"00000001", 1, H32, "ABCD", seed.get(1), 0, 10).get(0).length());
	}

	@Test
	public void badFactorsAreRefusedBeforeSending() throws Exception {
		HardLib lib = HardLib.getInstance(StandIn.configuration());
		// a MAC IV must be 32 characters
		refused("macIv <16>", () -> lib.F3_generateOtpSeed(0, SEED_KEY, H32, 1, null, 0, "0011223344556677", 16, 0));
		// a challenge alone (Q) is no combination
		refused("factorCombinationType", () -> lib.F7_generateOtp(0, SEED_KEY, null, 9, null, null, 0, 4, 0, null, 0, "1234", null, 0, null, null, H32, 0, 6));
		// the event window is 0 to 10
		refused("<11>", () -> lib.F8_verifyOtp(0, SEED_KEY, null, 9, null, null, 0, 2, 0, 0, null, 0, 0, 11, "00000001", null, 0, null, null, H32, 0, "123456"));
	}
}
