/*
 * Checks device information, serials, function state and random numbers through three entry
 * points: SJJ1310.HardLib, HardDefine and SF_Customer.HardLib. The last two are built from the
 * configuration path.
 */
package cn.torbenia.baseapi;

import static cn.torbenia.StandIn.refused;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;

import org.junit.Test;

import cn.torbenia.StandIn;
import cn.torbenia.baseapi.SJJ1310.HardDefine;
import cn.torbenia.baseapi.SJJ1310.HardLib;
import cn.torbenia.exceptions.TAException;

/** Device information and random numbers, through getInstance and the drivers against the stand-in. */
public class DeviceTest {

	@Test
	public void deviceInformationSerialAndStateThroughEveryEntry() throws Exception {
		HardLib lib = HardLib.getInstance(StandIn.configuration());
		String info = lib.getDeviceInfo();
		String[] serials = lib.getDeviceSerial();
		assertEquals(1, serials.length);
		// The information string ends with the single serial number, so both calls read the same
		// device.
		assertTrue(info, info.startsWith("Stand-in HSM") && info.endsWith(serials[0]));
		assertEquals(8, lib.getHsmFunctionState().size());

		// Built from the path string rather than a Configuration object, yet it answers with the
		// same information.
		HardDefine define = HardDefine.getInstance(StandIn.CONF);
		assertEquals(info, define.getDeviceInfo());
		assertEquals(8, define.getHsmFunctionState().size());

		cn.torbenia.baseapi.SF_Customer.HardLib vsm = cn.torbenia.baseapi.SF_Customer.HardLib.getInstance(StandIn.CONF);
		assertEquals(info, vsm.getDeviceInfo());
	}

	@Test
	public void randomBytesComeFromTheDevice() throws Exception {
		HardLib lib = HardLib.getInstance(StandIn.configuration());
		byte[] first = lib.generateRandom(16);
		assertEquals(16, first.length);
		// Two 16-byte draws are compared; equal draws would mean a repeated value.
		assertFalse(Arrays.equals(first, lib.generateRandom(16)));
		assertEquals(0, lib.generateRandom(0).length);
		// Two hex characters per byte, so 16 bytes give 32.
		assertEquals(32, lib.genRandom_CR(16)[0].length());
	}

	@Test
	public void randomLengthRefused() throws Exception {
		HardLib lib = HardLib.getInstance(StandIn.configuration());
		try {
			// A negative length is refused locally, with a message beginning as checked below.
			lib.generateRandom(-1);
			fail();
		} catch (TAException e) {
			assertTrue(e.getMessage(), e.getMessage().startsWith("Value of parameter length Invalid"));
		}
		// the device refuses more than 4096 bytes with a non-zero status
		refused("Generate random Failed.", () -> lib.generateRandom(5000));
	}
}
