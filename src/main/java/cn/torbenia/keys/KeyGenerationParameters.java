package cn.torbenia.keys;

/**
 * What a key is generated for: the algorithm name and the strength in bits.
 */
public class KeyGenerationParameters {
	private final String algName;
	private final int strength;

	/**
	 * Nothing is checked here; both values are passed on as given.
	 */
	public KeyGenerationParameters(String algName, int strength) {
		this.algName = algName;
		this.strength = strength;
	}

	public String getAlgName() {
		return algName;
	}

	public int getStrength() {
		return strength;
	}
}
