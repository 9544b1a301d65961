package cn.torbenia;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import cn.torbenia.duty.Configuration;
import cn.torbenia.exceptions.TAException;
import standin.Device;

/**
 * Starts the stand-in device once for all tests, on the README's configuration.
 */
public class StandIn {
	public static final String CONF = "src/main/resources/hsm.properties";
	private static Device device;

	/**
	 * This is synchronized so that tests running at the same time start the device only once per
	 * JVM. Each call still gives a fresh Configuration.
	 */
	public static synchronized Configuration configuration() throws Exception {
		if (device == null) {
			device = Device.fromConfiguration(CONF, "SJJ1310").start();
		}
		return new Configuration(CONF);
	}

	/** A call of the library. */
	public interface Call {
		void run() throws Exception;
	}

	/** The call is refused with a TAException whose message holds the text. */
	public static void refused(String message, Call call) throws Exception {
		try {
			call.run();
			// fail throws AssertionError rather than TAException, so a call that succeeds is not
			// swallowed by the catch below.
			fail(message);
		} catch (TAException e) {
			assertTrue(e.getMessage(), e.getMessage().contains(message));
		}
	}
}
