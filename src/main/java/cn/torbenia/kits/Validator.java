package cn.torbenia.kits;

/**
 * Checks of argument text.
 */
public class Validator {

	public static boolean isNullOrEmpty(String text) {
		return text == null || text.isEmpty();
	}

	public static boolean isHexStr(String text) {
		// The pattern must cover the whole text, and at least one digit is required, so "" is not
		// hex.
		return text != null && text.matches("[0-9A-Fa-f]+");
	}

	public static boolean isNumStr(String text) {
		return text != null && text.matches("[0-9]+");
	}

	/** A key under the LMK: an optional algorithm flag letter, then hex in 8-byte blocks. */
	public static boolean isKeyCipher(String text) {
		// Only an upper-case flag letter is accepted. "X" followed by 32 hex digits matches, but
		// 24 hex digits do not.
		return text != null && text.matches("[A-Z]?([0-9A-Fa-f]{16})+");
	}
}
