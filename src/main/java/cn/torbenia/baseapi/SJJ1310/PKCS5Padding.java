package cn.torbenia.baseapi.SJJ1310;

/**
 * PKCS#5 (PKCS#7) padding.
 */
public class PKCS5Padding {

	/**
	 * Takes off the padding of data padded to blockSize; data whose last byte is no valid padding
	 * comes back as it is.
	 */
	public static byte[] decode(byte[] data, int blockSize) {
		// Empty data comes back unchanged; the pad length is read as unsigned, e.g. a last byte
		// 0x04 with blockSize 16 drops 4 bytes, provided all four are 0x04.
		int pad = data.length == 0 ? 0 : data[data.length - 1] & 0xff;
		if (pad < 1 || pad > blockSize || pad > data.length) {
			return data;
		}
		for (int i = data.length - pad; i < data.length; i++) {
			if ((data[i] & 0xff) != pad) {
				return data;
			}
		}
		byte[] out = new byte[data.length - pad];
		System.arraycopy(data, 0, out, 0, out.length);
		return out;
	}
}
