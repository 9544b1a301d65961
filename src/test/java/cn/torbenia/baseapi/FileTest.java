/*
 * Exercises the device's file storage: create, write, read whole or from an offset, change
 * password and delete. HardLib and JCEProviderBase are both used and see the same files. Names and
 * passwords are length-checked before sending, and wrong passwords come back as refusals.
 */
package cn.torbenia.baseapi;

import static cn.torbenia.StandIn.refused;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

import cn.torbenia.StandIn;
import cn.torbenia.baseapi.SJJ1310.HardLib;
import cn.torbenia.baseapi.SJJ1310.JCEProviderBase;

/** Files: the device's file storage, against the stand-in. */
public class FileTest {

	/**
	 * Byte i is i*7 + i/256, truncated to a byte. The i/256 term shifts each 256-byte run: i = 256
	 * gives 1793, stored as 1, while i = 0 gives 0.
	 */
	private static byte[] data(int n) {
		byte[] b = new byte[n];
		for (int i = 0; i < n; i++) {
			b[i] = (byte) (i * 7 + i / 256);
		}
		return b;
	}

	@Test
	public void writtenFileReadsBackInChunksAndIsGoneOnceDeleted() throws Exception {
		HardLib lib = HardLib.getInstance(StandIn.configuration());
		byte[] data = data(10000);
		assertTrue(lib.ZS_createFile("ledger", "pw1"));
		assertEquals(10000, lib.ZU_writeFile("ledger", "pw1", 0, data));
		assertArrayEquals(data, lib.ZT_readFile("ledger", "pw1"));
		byte[] part = new byte[5000];
		// Reads 5000 bytes starting at offset 3000 into part. It returns the whole file's size,
		// 10000, not the number of bytes read.
		assertEquals(10000, lib.ZT_readFile("ledger", "pw1", 3000, part));
		assertArrayEquals(Arrays.copyOfRange(data, 3000, 8000), part);

		assertTrue(lib.ZW_updateFile("ledger", "pw1", "pw2"));
		JCEProviderBase jce = new JCEProviderBase();
		jce.initialize(StandIn.configuration());
		// The new password pw2 opens the file through the JCE path, so both views share the same
		// storage.
		assertArrayEquals(data, jce.fileRead("ledger", "pw2"));
		assertEquals(5, jce.fileWrite("notes", "pw", "hello".getBytes()));
		assertTrue(jce.enumFiles().containsAll(Arrays.asList("ledger", "notes")));
		assertTrue(jce.setFilePassword("notes", "pw", "new"));
		assertEquals("hello", new String(jce.fileRead("notes", "new")));

		assertTrue(lib.ZV_deleteFile("ledger", "pw2"));
		assertTrue(lib.ZV_deleteFile("notes", "new"));
		assertFalse(jce.enumFiles().contains("ledger"));
		// A deleted file reads as an empty array rather than throwing.
		assertEquals(0, jce.fileRead("ledger", "pw2").length);
	}

	@Test
	public void filesOfWholeChunksReadBack() throws Exception {
		HardLib lib = HardLib.getInstance(StandIn.configuration());
		// Both sizes are exact multiples of 4096 bytes, so reading ends on a chunk boundary.
		for (int size : new int[] { 4096, 8192 }) {
			String name = "whole" + size;
			byte[] data = data(size);
			lib.ZS_createFile(name, "");
			lib.ZU_writeFile(name, "", 0, data);
			assertArrayEquals(data, lib.ZT_readFile(name, ""));
			lib.ZV_deleteFile(name, "");
		}
	}

	@Test
	public void wrongPasswordAndLongNamesAreRefused() throws Exception {
		HardLib lib = HardLib.getInstance(StandIn.configuration());
		lib.ZS_createFile("locked", "right");
		refused(" Error [1]", () -> lib.ZT_readFile("locked", "wrong"));
		refused(" Error [1]", () -> lib.ZW_updateFile("locked", "wrong", "other"));
		refused(" Error [1]", () -> lib.ZV_deleteFile("locked", "wrong"));
		assertTrue(lib.ZV_deleteFile("locked", "right"));
		// 129 characters, one past a 128-character limit.
		char[] name = new char[129];
		Arrays.fill(name, 'n');
		refused("Length of fileName Faile.<129>", () -> lib.ZS_createFile(new String(name), "pw"));
		refused("the Length of pwd Faile.<129>", () -> lib.ZU_writeFile("f", new String(name), 0, new byte[1]));
	}
}
