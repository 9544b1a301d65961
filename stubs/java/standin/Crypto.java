package standin;

import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.Security;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * Part of the STAND-IN HSM: the cipher, padding and digest helpers the commands share, on the JDK
 * and BouncyCastle.
 */
public class Crypto {
	static {
		Security.addProvider(new BouncyCastleProvider());
	}
	private static final SecureRandom RANDOM = new SecureRandom();
	private static final String[] MODES = { "ECB", "CBC", "CFB", "OFB" };

	public static byte[] random(int n) {
		byte[] b = new byte[n];
		RANDOM.nextBytes(b);
		return b;
	}

	public static String hex(byte[] b) {
		StringBuilder sb = new StringBuilder();
		for (byte x : b) {
			sb.append(String.format("%02X", x));
		}
		return sb.toString();
	}

	public static byte[] unhex(String s) throws Device.Refused {
		if (s.length() % 2 != 0 || !s.matches("[0-9A-Fa-f]*")) {
			throw new Device.Refused("15");
		}
		byte[] b = new byte[s.length() / 2];
		for (int i = 0; i < b.length; i++) {
			b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
		}
		return b;
	}

	/** The block cipher of an algorithm flag; SM1 (P) has none here. */
	static String algorithm(char flag, int keyLength) throws Device.Refused {
		switch (flag) {
			case 'R':
				return "SM4";
			case 'L':
			case 'M':
			case 'N':
				return "AES";
			case 'Z':
				return keyLength == 8 ? "DES" : "DESede";
			case 'X':
			case 'U':
			case 'Y':
			case 'T':
				return "DESede";
			default:
				throw new Device.Refused("26");
		}
	}

	/** The block size of a flag's cipher: 8 for the DES family, else 16. */
	public static int blockSize(char flag) {
		return "ZXUYT".indexOf(flag) >= 0 ? 8 : 16;
	}

	/**
	 * Encrypts or decrypts whole blocks (no padding) with the key of a flag; mode 0 ECB, 1 CBC,
	 * 2 CFB, 3 OFB; a null IV is zeros.
	 */
	public static byte[] cipher(boolean encrypt, char flag, byte[] key, int mode, byte[] iv, byte[] data) throws Exception {
		String alg = algorithm(flag, key.length);
		if (alg.equals("DESede") && key.length == 16) {
			key = Arrays.copyOf(key, 24);
			System.arraycopy(key, 0, key, 16, 8);
		}
		Cipher cipher = Cipher.getInstance(alg + "/" + MODES[mode] + "/NoPadding", "BC");
		SecretKeySpec spec = new SecretKeySpec(key, alg);
		int op = encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE;
		if (mode == 0) {
			cipher.init(op, spec);
		} else {
			cipher.init(op, spec, new IvParameterSpec(iv != null ? iv : new byte[cipher.getBlockSize()]));
		}
		return cipher.doFinal(data);
	}

	/** The check value: hex of the first 8 bytes of the key's encryption of a zero block. */
	public static String kcv(char flag, byte[] key) throws Exception {
		return hex(Arrays.copyOf(cipher(true, flag, key, 0, null, new byte[blockSize(flag)]), 8));
	}

	/**
	 * Pads by the pad flag: 0 and 1 80 00.., 2 zeros, 3 X9.23, 4 PKCS#5, 5 none, 0x10 80 00.. only
	 * where the data is not whole blocks.
	 */
	public static byte[] pad(int padFlag, byte[] data, int block) throws Device.Refused {
		int n = block - data.length % block;
		byte[] out;
		switch (padFlag) {
			case 0x10:
				if (n == block) {
					return data;
				}
			case 0:
			case 1:
				out = Arrays.copyOf(data, data.length + n);
				out[data.length] = (byte) 0x80;
				return out;
			case 2:
				return n == block ? data : Arrays.copyOf(data, data.length + n);
			case 3:
			case 4:
				out = Arrays.copyOf(data, data.length + n);
				for (int i = data.length; i < out.length; i++) {
					out[i] = (byte) (padFlag == 4 || i == out.length - 1 ? n : 0);
				}
				return out;
			case 5:
				return data;
			default:
				throw new Device.Refused("39");
		}
	}

	/** Takes off the padding of a pad flag (zero padding stays). */
	public static byte[] unpad(int padFlag, byte[] data) throws Device.Refused {
		int end = data.length;
		switch (padFlag) {
			case 0:
			case 1:
			case 0x10:
				while (end > 0 && data[end - 1] == 0) {
					end--;
				}
				if (end > 0 && data[end - 1] == (byte) 0x80) {
					end--;
				} else if (padFlag != 0x10) {
					throw new Device.Refused("70");
				} else {
					end = data.length;
				}
				break;
			case 3:
			case 4:
				end = data.length - (end > 0 ? data[end - 1] & 0xff : 0);
				if (end < 0) {
					throw new Device.Refused("70");
				}
				break;
			case 2:
			case 5:
				break;
			default:
				throw new Device.Refused("39");
		}
		return Arrays.copyOf(data, end);
	}

	/** A digest by the device's hash flag: 01 SHA-1, 02 MD5, 06 SHA-256, 07 SHA-384, 08 SHA-512, 20 SM3. */
	public static String hashName(int hashFlag) throws Device.Refused {
		switch (hashFlag) {
			case 1:
				return "SHA-1";
			case 2:
				return "MD5";
			case 6:
				return "SHA-256";
			case 7:
				return "SHA-384";
			case 8:
				return "SHA-512";
			case 20:
				return "SM3";
			default:
				throw new Device.Refused("74");
		}
	}

	public static byte[] digest(String name, byte[] data) {
		try {
			return MessageDigest.getInstance(name, "BC").digest(data);
		} catch (Exception e) {
			throw new IllegalArgumentException(e);
		}
	}
}
