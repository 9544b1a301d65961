/*
 * Runs the printing commands of HardLib against the configuration from StandIn and checks the
 * shape of each reply: a print format is loaded, key letters are sent on both connection paths,
 * keys are printed with A2, and PIN mailers are printed with PE and JK. The first test checks
 * reply widths and "00" statuses. The second checks that bad arguments are refused before anything
 * is sent, matching part of each message through StandIn.refused.
 */
package cn.torbenia.baseapi;

import static cn.torbenia.StandIn.refused;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

import cn.torbenia.StandIn;
import cn.torbenia.baseapi.SJJ1310.HardLib;

/** Printing, through getInstance against the stand-in (all shaped, nothing printed). */
public class PrintTest {
	static final String KEY = "X0123456789ABCDEF0123456789ABCDEF";
	static final String ACCOUNT = "400000123456";

	@Test
	public void formatLettersAndMailers() throws Exception {
		HardLib lib = HardLib.getInstance(StandIn.configuration());
		assertArrayEquals(new String[] { "00" }, lib.loadPrintFormat_PA(">L>001^0>L>002^1"));
		assertArrayEquals(new String[] { "00" }, lib.loadPrintFormat_PA("UTF-8", ">L>001^0"));

		// key letters: a second frame on a dedicated connection ...
		assertEquals(8, lib.NF_printKeyLetter(1, KEY, "ZPK", "part A").length());
		assertEquals(8, lib.NF_printKeyLetter_WithCarset(1, "UTF-8", KEY, "名称", "A").length());
		// ... and one frame on the shared one, which stays in step for the next request
		assertEquals(8, lib.NF_printKeyLetterWithInData(1, null, KEY, "名称", "A").length());
		// A "00" here shows that this reply is read for this request and not for the key letter
		// before it.
		assertArrayEquals(new String[] { "00" }, lib.loadPrintFormat_PA(">L>001^0"));

		// Flag 'X' with two components gives four fields: "00", a 33-character value, an
		// 8-character value and a second "00". Flag 'Z' with one component gives a 16-character
		// second field.
		String[] printed = lib.printKey_A2(1, 'X', "0123456789ABCDEF", "FEDCBA9876543210");
		assertEquals("00", printed[0]);
		assertEquals(33, printed[1].length());
		assertEquals(8, printed[2].length());
		assertEquals("00", printed[3]);
		assertEquals(16, lib.printKey_A2(1, 'Z', "0123456789ABCDEF")[1].length());

		String[] mailer = lib.PE_printPINDate("A", ACCOUNT, "D", "Name", "Street");
		assertEquals("00", mailer[0]);
		assertEquals("00", mailer[2]);
		assertEquals("00", lib.JK_printPINDate("B", "12345", "D", "Name")[2]);
	}

	@Test
	public void argumentsRefusedBeforeSending() throws Exception {
		HardLib lib = HardLib.getInstance(StandIn.configuration());
		// 'R' is outside the key flags A2 accepts, while 'X' and 'Z' above are accepted.
		refused("Value of parameter keyFlag <R> Invalid.", () -> lib.printKey_A2(1, 'R', "0123456789ABCDEF"));
		// 0x7FF is outside the key types NF accepts; the message prints the value in upper-case
		// hex with its 0X prefix.
		refused("Value of parameter keyType <0X7FF> Invalid.", () -> lib.NF_printKeyLetter(0x7FF, KEY));
		refused("Value of parameter data <> Invalid.", () -> lib.loadPrintFormat_PA(""));
		refused("Value of parameter DocumentsType <%d> Invalid. [D]", () -> lib.PE_printPINDate("D", ACCOUNT, "D", "f"));
		// PE takes a 12-character id, JK one of 1 to 24 after its length
		refused("Length of parameter id <11> Invalid.", () -> lib.PE_printPINDate("A", "40000012345", "D", "f"));
		// 25 characters is one more than JK's limit of 24.
		refused("Length of parameter id <25> Invalid,Between 1 and 24.",
				() -> lib.JK_printPINDate("A", "1234567890123456789012345", "D", "f"));
	}
}
