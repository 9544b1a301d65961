package cn.torbenia.keys;

import java.security.PublicKey;

/**
 * A public key of the device: its value (e.g. DER, "X.509"), the index it is stored at on the
 * device (0 when it is not stored) and its strength in bits.
 */
public class HsmPublicKey implements PublicKey {
	private static final long serialVersionUID = 1L;
	private final String algorithm;
	private final byte[] value;
	private final String format;
	private final int storeIndex;
	private final int strength;

	public HsmPublicKey(String algorithm, byte[] value, String format, int storeIndex, int strength) {
		this.algorithm = algorithm;
		// The array is kept as given, not copied.
		this.value = value;
		this.format = format;
		this.storeIndex = storeIndex;
		this.strength = strength;
	}

	public HsmPublicKey(String algorithm, byte[] value, String format, int strength) {
		this(algorithm, value, format, 0, strength);
	}

	public String getAlgorithm() {
		return algorithm;
	}

	/**
	 * This returns the array held here, so changing it changes the key.
	 */
	public byte[] getEncoded() {
		return value;
	}

	/**
	 * This is the same array as getEncoded returns.
	 */
	public Object getValue() {
		return value;
	}

	public String getFormat() {
		return format;
	}

	/**
	 * 0 means the key was built by the four-argument constructor or is not stored.
	 */
	public int getStoreIndex() {
		return storeIndex;
	}
}
