/*
 * Checks MAC commands against independent computations: a BouncyCastle retail MAC and an SM4
 * CBC-MAC built with a JCE cipher. It covers hex and byte inputs, padding modes, verification on
 * changed data, MACs computed in parts, dispersal factors and key references. Some verify commands
 * answer false on a mismatch, while others throw a TAException holding "[1]".
 */
package cn.torbenia.baseapi;

import static cn.torbenia.StandIn.refused;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.crypto.engines.DESEngine;
import org.bouncycastle.crypto.macs.ISO9797Alg3Mac;
import org.bouncycastle.crypto.paddings.ISO7816d4Padding;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.junit.Test;

import cn.torbenia.StandIn;
import cn.torbenia.baseapi.SJJ1310.HardLib;
import cn.torbenia.baseapi.SJJ1310.JCEProviderBase;
import cn.torbenia.exceptions.TAException;
import cn.torbenia.keys.TaSecretKey;
import cn.torbenia.kits.Forms;

/** MAC generation and verification, through HardLib and JCEProviderBase. */
public class MacTest {
	static final String DES2 = "X0123456789ABCDEFFEDCBA9876543210";
	static final String SM4 = "R00112233445566778899AABBCCDDEEFF";
	static final String AES = "L000102030405060708090A0B0C0D0E0F";
	static final String IV8 = "0000000000000000";
	static final int ZAK = 8;
	/**
	 * 24 ASCII bytes, exactly three 8-byte blocks.
	 */
	static final byte[] DATA = "Now is the time for all ".getBytes();
	static final String HEX = Forms.byteToHexString(DATA);

	@Test
	public void macsAreComputedAndVerifyOnlyForTheirData() throws Exception {
		HardLib lib = HardLib.getInstance(StandIn.configuration());
		// ISO 9797-1 algorithm 3 with ISO 7816-4 padding. The key is DES2 without its leading flag
		// letter, 16 bytes.
		ISO9797Alg3Mac retail = new ISO9797Alg3Mac(new DESEngine(), new ISO7816d4Padding());
		retail.init(new KeyParameter(Forms.hexStringToByte(DES2.substring(1))));
		retail.update(DATA, 0, DATA.length);
		byte[] expected = new byte[8];
		retail.doFinal(expected, 0);

		// D0 takes the data as hex; S0 and symmCalculateMac below take bytes and must give the
		// same MAC.
		String mac = lib.GenMAC_D0(3, 1, ZAK, DES2, "", 0, "", 1, HEX, IV8)[0];
		assertEquals(Forms.byteToHexString(expected), mac);
		assertEquals(mac, lib.GenMAC_S0(3, 8, ZAK, DES2, "", 0, "", 1, DATA, IV8)[0]);
		assertEquals(mac, lib.symmCalculateMac(3, 8, ZAK, DES2, null, 0, null, 1, IV8, DATA));
		// PBOC 3.0 (0x10) pads no whole blocks
		assertEquals(lib.symmCalculateMac(3, 8, ZAK, DES2, null, 0, null, 5, IV8, DATA),
				lib.symmCalculateMac(3, 8, ZAK, DES2, null, 0, null, 0x10, IV8, DATA));
		assertTrue(lib.CheckMAC_D1(3, 1, ZAK, DES2, "", 0, "", 1, HEX, IV8, mac));
		// One extra byte makes D1 answer false instead of throwing.
		assertFalse(lib.CheckMAC_D1(3, 1, ZAK, DES2, "", 0, "", 1, HEX + "00", IV8, mac));

		String tak = lib.MA_takCountDataMAC(DES2, HEX);
		assertEquals("true", lib.MC_checkDataMAC(DES2, tak, HEX));
		String vd = lib.genVD_XA(6, 265, AES, "0102", HEX)[0];
		assertEquals("00", lib.testVD_XD(6, 265, AES, "0102", HEX, vd)[0]);
		// MC and XD refuse a mismatch with an error holding "[1]" instead of answering false.
		refused("[1]", () -> lib.MC_checkDataMAC(DES2, tak, HEX + "00"));
		refused("[1]", () -> lib.testVD_XD(6, 265, AES, "0102", HEX + "00", vd));
	}

	@Test
	public void symmMacIsTheCbcMacOfTheBodyUnderTheIv() throws Exception {
		JCEProviderBase p = new JCEProviderBase();
		p.initialize(StandIn.configuration());
		byte[] key = Forms.hexStringToByte(SM4.substring(1));
		byte[] iv = Forms.hexStringToByte("0F0E0D0C0B0A09080706050403020100");
		// Padding method 2 of ISO 9797-1, under a 16-byte IV.
		byte[] mac = p.symmMac(new TaSecretKey("CIPHERbyLMK", "SM4", key, new byte[8]), "CBC", "ISO97971-2PADDING", iv, DATA);

		Cipher sm4 = Cipher.getInstance("SM4/CBC/NoPadding", new BouncyCastleProvider());
		sm4.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "SM4"), new IvParameterSpec(iv));
		// The 24 bytes are padded to 32: 0x80 at index 24, then zeros.
		byte[] padded = Arrays.copyOf(DATA, 32);
		padded[DATA.length] = (byte) 0x80;
		// The CBC-MAC is the last ciphertext block, bytes 16 to 32.
		assertArrayEquals(Arrays.copyOfRange(sm4.doFinal(padded), 16, 32), mac);
	}

	@Test
	public void macInPartsEqualsTheMacInOneGo() throws Exception {
		HardLib lib = HardLib.getInstance(StandIn.configuration());
		// the first part's result, the chaining value, is the next part's 16-character IV
		String iv = lib.MQ_calculateMAC(1, DES2, null, Arrays.copyOf(DATA, 16));
		assertEquals(16, iv.length());
		// Mode 0 over all 24 bytes must equal mode 3 over bytes 16 to 24, continued from that
		// chaining value.
		assertEquals(lib.MQ_calculateMAC(0, DES2, null, DATA), lib.MQ_calculateMAC(3, DES2, iv, Arrays.copyOfRange(DATA, 16, 24)));
	}

	@Test
	public void dispersalFactorIsCountedInEightByteBlocks() throws Exception {
		HardLib lib = HardLib.getInstance(StandIn.configuration());
		// a factor announced as none would be read as the fields after it and refused
		String factor = "0000000000000000";
		// 32 hex characters, a 16-byte IV.
		String iv = factor + factor;
		assertEquals(32, lib.GenMAC_S0(1, 0, ZAK, SM4, factor, 0, "", 1, HEX, iv)[0].length());
		assertEquals(32, lib.GenMAC_S0(1, 0, ZAK, SM4, factor, 0, "", 1, DATA, iv)[0].length());
		assertEquals(32, lib.S6_generateAESMAC(1, 1, ZAK, AES, factor, 0, "", 1, DATA, iv, 'L', 1)[0].length());
		// the LMK version is a 3-hex-digit field, not a key type
		assertEquals(32, lib.S6_generateAESMAC(1, 1, ZAK, AES, factor, 0, "", 1, HEX, iv, 'L', 4)[0].length());
		// Without a factor, the two reply parts hold 48 characters together.
		String[] plain = lib.S6_generateAESMAC(1, 1, ZAK, AES, "", 0, "", 1, DATA, iv, 'L', 4);
		assertEquals(48, plain[0].length() + plain[1].length());
	}

	@Test
	public void keyReferencesAndRefusals() throws Exception {
		HardLib lib = HardLib.getInstance(StandIn.configuration());
		// an unknown key flag is a refusal, which D1 throws instead of answering false
		refused("[26]", () -> lib.CheckMAC_D1(1, 1, ZAK, "Q0123456789ABCDEFFEDCBA9876543210", "", 0, "", 1, HEX, IV8, "00000000"));
		// an index reaches XA and XD as K2047, a key reference (held there or not), not as "2047"
		try {
			// The device may still refuse this call, but the refusal must not be the unknown-flag
			// error [26]. Returning without an exception also passes.
			lib.genVD_XA(6, 265, 2047, "0102", HEX);
		} catch (TAException e) {
			assertFalse(e.getMessage(), e.getMessage().contains("[26]"));
		}
		try {
			lib.testVD_XD(6, 265, 2047, "0102", HEX, "00");
		} catch (TAException e) {
			assertFalse(e.getMessage(), e.getMessage().contains("[26]"));
		}
	}
}
