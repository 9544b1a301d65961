/*
 * Reads the settings file, gets the device library from those settings, and prints the device
 * information, the first entry of the serial list and 16 random bytes.
 */
import cn.torbenia.baseapi.SJJ1310.HardLib;
import cn.torbenia.duty.Configuration;
import cn.torbenia.kits.Forms;

/** A caller of the library: device information, serial and 16 random bytes. */
public class Example {
	public static void main(String[] args) throws Exception {
		Configuration conf = new Configuration("src/main/resources/hsm.properties");
		HardLib lib = HardLib.getInstance(conf);
		System.out.println("Device info: " + lib.getDeviceInfo());
		System.out.println("Serial:      " + lib.getDeviceSerial()[0]);
		// byteToHexString writes two upper-case hex digits a byte, so the 16 random bytes print as
		// 32 characters.
		System.out.println("Random:      " + Forms.byteToHexString(lib.generateRandom(16)));
	}
}
