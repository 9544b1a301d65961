package cn.torbenia;

import cn.torbenia.duty.Configuration;
import standin.Device;

/**
 * Starts the stand-in device once for all tests, on the README's configuration.
 */
public class StandIn {
	public static final String CONF = "001_torbenia/src/main/resources/hsm.properties";
	private static Device device;

	public static synchronized Configuration configuration() throws Exception {
		if (device == null) {
			device = Device.fromConfiguration(CONF, "SJJ1310").start();
		}
		return new Configuration(CONF);
	}
}
