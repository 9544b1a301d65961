package cn.torbenia.baseapi.SJJ1310;

import org.bouncycastle.crypto.params.KeyParameter;

/**
 * SM4 in ECB mode with a 16-byte key, on BouncyCastle's block cipher: encrypt pads with PKCS#5,
 * decrypt leaves the padding (PKCS5Padding.decode takes it off).
 */
public class SM4Engine {

	public byte[] encrypt(byte[] data, byte[] key) {
		// Data already on a block boundary gets one full block of padding, e.g. 32 bytes become
		// 48, each new byte 0x10.
		int pad = 16 - data.length % 16;
		byte[] padded = new byte[data.length + pad];
		System.arraycopy(data, 0, padded, 0, data.length);
		for (int i = data.length; i < padded.length; i++) {
			padded[i] = (byte) pad;
		}
		return process(true, padded, key);
	}

	public byte[] decrypt(byte[] data, byte[] key) {
		return process(false, data, key);
	}

	private static byte[] process(boolean encrypt, byte[] data, byte[] key) {
		org.bouncycastle.crypto.engines.SM4Engine engine = new org.bouncycastle.crypto.engines.SM4Engine();
		engine.init(encrypt, new KeyParameter(key));
		byte[] out = new byte[data.length];
		// Only whole 16-byte blocks are processed; the bytes of a trailing partial block stay zero
		// in the output.
		for (int i = 0; i + 16 <= data.length; i += 16) {
			engine.processBlock(data, i, out, i);
		}
		return out;
	}
}
