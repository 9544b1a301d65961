package cn.torbenia.keys;

import javax.crypto.SecretKey;

/**
 * A symmetric key held by the device: the key as the device gives it (in the format named, e.g.
 * "CIPHERbyLMK", the key under the device's LMK) and its check value.
 */
public class TaSecretKey implements SecretKey {
	private static final long serialVersionUID = 1L;
	private final String format;
	private final String algorithm;
	private final byte[] keyCipher;
	private final byte[] checkValue;

	/**
	 * keyCipher is the key in the named format, not the clear key. Both arrays are kept as given.
	 */
	public TaSecretKey(String format, String algorithm, byte[] keyCipher, byte[] checkValue) {
		this.format = format;
		this.algorithm = algorithm;
		this.keyCipher = keyCipher;
		this.checkValue = checkValue;
	}

	public String getAlgorithm() {
		return algorithm;
	}

	/**
	 * This returns the enciphered key held here, neither the clear key nor a copy.
	 */
	public byte[] getEncoded() {
		return keyCipher;
	}

	public String getFormat() {
		return format;
	}
}
