package cn.torbenia.duty;

import java.util.Arrays;
import java.util.IllegalFormatException;
import java.util.logging.Level;

import cn.torbenia.kits.Forms;

/**
 * The library's log, on java.util.logging under the name "cn.torbenia". Messages are
 * String.format patterns; byte[] arguments are written as hex, so the debug log shows the bytes
 * exchanged with the device. Logging never throws.
 */
public class Logger {
	/**
	 * Every Logger instance writes to this one java.util.logging logger, so its level and handlers
	 * apply to the whole library.
	 */
	private final java.util.logging.Logger logger = java.util.logging.Logger.getLogger("cn.torbenia");

	public void error(String format, Object... args) {
		log(Level.SEVERE, null, format, args);
	}

	public void error(HsmDriver.ErrorCodes code, String format, Object... args) {
		// The code and message are formatted here, and no arguments are passed on. A '%' in the
		// finished text is therefore not formatted a second time.
		log(Level.SEVERE, null, format(code, format, args), new Object[0]);
	}

	public void error(Throwable cause, String format, Object... args) {
		log(Level.SEVERE, cause, format, args);
	}

	public void warn(String format, Object... args) {
		log(Level.WARNING, null, format, args);
	}

	public void info(String format, Object... args) {
		log(Level.INFO, null, format, args);
	}

	/**
	 * FINE is below the INFO level that java.util.logging uses by default, so the byte dumps
	 * appear only when "cn.torbenia" is set to FINE or lower.
	 */
	public void debug(String format, Object... args) {
		log(Level.FINE, null, format, args);
	}

	private void log(Level level, Throwable cause, String format, Object[] args) {
		// The check comes first so that disabled levels skip the hex conversion and formatting.
		if (logger.isLoggable(level)) {
			logger.log(level, format(format, args), cause);
		}
	}

	/**
	 * Formats only when there are arguments, so a lone message keeps its '%'. A pattern that does
	 * not fit its arguments gives the pattern followed by the arguments.
	 */
	public static String format(String format, Object... args) {
		if (args == null || args.length == 0) {
			return format;
		}
		// The arguments are cloned, so the caller's array keeps its byte[] values. For example,
		// {0x0A, (byte) 0xFF} is shown as "0AFF".
		Object[] shown = args.clone();
		for (int i = 0; i < shown.length; i++) {
			if (shown[i] instanceof byte[]) {
				shown[i] = Forms.byteToHexString((byte[]) shown[i]);
			}
		}
		try {
			return String.format(format, shown);
		} catch (IllegalFormatException e) {
			// For example, format("%d", "x") gives "%d [x]" and does not throw.
			return format + " " + Arrays.toString(shown);
		}
	}

	public static String format(HsmDriver.ErrorCodes code, String format, Object... args) {
		return (code == null ? "" : code + ": ") + format(format, args);
	}
}
