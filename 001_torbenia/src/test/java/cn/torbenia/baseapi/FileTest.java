package cn.torbenia.baseapi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;

import org.junit.Test;

import cn.torbenia.StandIn;
import cn.torbenia.baseapi.SJJ1310.HardLib;
import cn.torbenia.baseapi.SJJ1310.JCEProviderBase;
import cn.torbenia.exceptions.TAException;

/** Job "files": the device's file storage, against the stand-in. */
public class FileTest {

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
		assertEquals(10000, lib.ZT_readFile("ledger", "pw1", 3000, part));
		assertArrayEquals(Arrays.copyOfRange(data, 3000, 8000), part);

		assertTrue(lib.ZW_updateFile("ledger", "pw1", "pw2"));
		JCEProviderBase jce = new JCEProviderBase();
		jce.initialize(StandIn.configuration());
		assertArrayEquals(data, jce.fileRead("ledger", "pw2"));
		assertEquals(5, jce.fileWrite("notes", "pw", "hello".getBytes()));
		assertTrue(jce.enumFiles().containsAll(Arrays.asList("ledger", "notes")));
		assertTrue(jce.setFilePassword("notes", "pw", "new"));
		assertEquals("hello", new String(jce.fileRead("notes", "new")));

		assertTrue(lib.ZV_deleteFile("ledger", "pw2"));
		assertTrue(lib.ZV_deleteFile("notes", "new"));
		assertFalse(jce.enumFiles().contains("ledger"));
		assertEquals(0, jce.fileRead("ledger", "pw2").length);
	}

	@Test
	public void filesOfWholeChunksReadBack() throws Exception {
		HardLib lib = HardLib.getInstance(StandIn.configuration());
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
		refused(() -> lib.ZT_readFile("locked", "wrong"), " Error [1]");
		refused(() -> lib.ZW_updateFile("locked", "wrong", "other"), " Error [1]");
		refused(() -> lib.ZV_deleteFile("locked", "wrong"), " Error [1]");
		assertTrue(lib.ZV_deleteFile("locked", "right"));
		char[] name = new char[129];
		Arrays.fill(name, 'n');
		refused(() -> lib.ZS_createFile(new String(name), "pw"), "Length of fileName Faile.<129>");
		refused(() -> lib.ZU_writeFile("f", new String(name), 0, new byte[1]), "the Length of pwd Faile.<129>");
	}

	interface Call {
		Object run() throws TAException;
	}

	private static void refused(Call call, String message) {
		try {
			call.run();
			fail(message);
		} catch (TAException e) {
			assertTrue(e.getMessage(), e.getMessage().startsWith(message));
		}
	}
}
