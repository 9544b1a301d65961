package cn.torbenia.keys;

import java.security.PrivateKey;

/**
 * A private key of the device: its value as the device gives it (e.g. "CIPHERbyLMK", under the
 * device's LMK), the index it is stored at on the device (0 when it is not stored) and its
 * strength in bits.
 */
public class HsmPrivateKey implements PrivateKey {
	private static final long serialVersionUID = 1L;
	private final String algorithm;
	private final byte[] value;
	private final String format;
	private final int storeIndex;
	private final int strength;

	public HsmPrivateKey(String algorithm, byte[] value, String format, int storeIndex, int strength) {
		this.algorithm = algorithm;
		// The array is kept as given, not copied.
		this.value = value;
		this.format = format;
		this.storeIndex = storeIndex;
		this.strength = strength;
	}

	public String getAlgorithm() {
		return algorithm;
	}

	/**
	 * This returns the array held here, so changing it changes the key. The value stays as the
	 * device gave it and is never decoded here.
	 */
	public byte[] getEncoded() {
		return value;
	}

	public String getFormat() {
		return format;
	}

	/**
	 * 0 means the key is not stored on the device.
	 */
	public int getStoreIndex() {
		return storeIndex;
	}
}
