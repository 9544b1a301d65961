/*
 * Checks the framing both drivers share: a 2-byte length, message head, body and message tail.
 * Each driver is given a 4-byte head and 1-byte tail, packs a body, reads it back, then has one
 * part at a time spoiled and must refuse it. checkResponse is checked apart, on bare reply bodies.
 */
package cn.torbenia.duty;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;

import cn.torbenia.duty.drivers.SJJ1310;
import cn.torbenia.duty.drivers.VSM1310;
import cn.torbenia.exceptions.TAException;

/** The frame and reply rules both drivers apply. */
public class FrameTest {

	/**
	 * Sets the driver's head and tail fields directly, so no configuration is read.
	 */
	private static HsmDriver framed(HsmDriver driver) {
		driver.msgHead = "HEAD".getBytes();
		driver.msgHeadLength = 4;
		driver.msgTail = "T".getBytes();
		driver.msgTailLength = 1;
		return driver;
	}

	/**
	 * Passes only if parseRspMsg throws TAException.
	 */
	private static void refused(HsmDriver driver, byte[] frame) {
		try {
			driver.parseRspMsg(frame);
			fail();
		} catch (TAException e) {
			// refused
		}
	}

	@Test
	public void framesWithWrongLengthHeadOrTailAreRefused() throws Exception {
		for (HsmDriver driver : new HsmDriver[] { framed(new SJJ1310()), framed(new VSM1310()) }) {
			byte[] frame = driver.packageSendMsg("ND00abc".getBytes());
			assertEquals(2 + 4 + 7 + 1, frame.length);
			assertArrayEquals("ND00abc".getBytes(), driver.parseRspMsg(frame));

			byte[] longer = frame.clone();
			// Raising the low length byte makes the stated length one more than the bytes that
			// follow.
			longer[1]++;
			refused(driver, longer);
			byte[] head = frame.clone();
			head[3] = 'X';
			refused(driver, head);
			byte[] tail = frame.clone();
			tail[tail.length - 1] = 'X';
			refused(driver, tail);
			// a body shorter than code and status
			refused(driver, driver.packageSendMsg("ND0".getBytes()));
		}
	}

	@Test
	public void repliesWithWrongCodeAreRefused() throws Exception {
		// checkResponse returns the two status digits as a number and refuses a wrong reply code
		// or a body without status.
		assertEquals(0, SJJ1310.Commands.CommandNC.checkResponse("ND00".getBytes()));
		assertEquals(26, VSM1310.Commands.CommandNC.checkResponse("ND26".getBytes()));
		for (String reply : new String[] { "NC00", "NE00", "ND" }) {
			try {
				SJJ1310.Commands.CommandNC.checkResponse(reply.getBytes());
				fail(reply);
			} catch (TAException e) {
				// refused
			}
		}
	}
}
