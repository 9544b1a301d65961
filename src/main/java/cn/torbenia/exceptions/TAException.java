package cn.torbenia.exceptions;

import cn.torbenia.duty.HsmDriver;
import cn.torbenia.duty.Logger;

/**
 * The one checked exception of the library: a bad argument, a refused or malformed reply, or a
 * failed exchange with the device. The message is formatted like the log's, so a format that
 * does not match its arguments still gives this exception.
 */
public class TAException extends Exception {
	private static final long serialVersionUID = 1L;

	public TAException(String message) {
		super(message);
	}

	public TAException(String format, Object... args) {
		// A lone String argument selects TAException(String), and a Throwable selects the cause
		// constructor, so only the calls with arguments are formatted.
		super(Logger.format(format, args));
	}

	public TAException(String message, Throwable cause) {
		super(message, cause);
	}

	/**
	 * @param code the device's or the framework's error code; null when the code is not listed
	 */
	public TAException(HsmDriver.ErrorCodes code, String format, Object... args) {
		// A null code gives the formatted message with no prefix.
		super(Logger.format(code, format, args));
	}
}
