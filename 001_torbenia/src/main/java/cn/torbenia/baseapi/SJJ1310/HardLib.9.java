package cn.torbenia.baseapi.SJJ1310;
import cn.torbenia.duty.drivers.SJJ1310;
import cn.torbenia.exceptions.TAException;
import cn.torbenia.structures.Bytes;

public class HardLib extends cn.torbenia.baseapi.HardLib {

	/**
	 * GCM解密（XF指令），返回明文
	 */
	public String[] gcmDec_XF(int hashAlgFlag, int keyType, Object AESKey,
			String random, String seed, String IV, String cipher, String sntv)
			throws TAException {
		String[] out = null;

		// 检验参数
		if (hashAlgFlag != 0x06) {
			log.error("Value of parameter hashAlgFlag <%d> Invalid.",
					hashAlgFlag);
			throw new TAException(
					"Value of parameter hashAlgFlag <%d> Invalid.", hashAlgFlag);
		}

		if (keyType != 0x109) {
			log.error("Value of parameter keyType <%d> Invalid.", keyType);
			throw new TAException("Value of parameter keyType <%d> Invalid.",
					keyType);
		}

		// An Integer key is an index from 1 to 2048 and is written as a plain number, while a
		// String key is sent as is; null fails the instanceof checks and is rejected.
		if (AESKey instanceof Integer) {
			if (((Integer) AESKey).intValue() > 2048
					|| ((Integer) AESKey).intValue() < 1) {
				log.error(
						"Value of parameter AESKeyIndex Invalid, between '1' and '2048'");
				throw new TAException(
						"Value of parameter AESKeyIndex Invalid, between '1' and '2048'");
			}
		} else if (!(AESKey instanceof String)) {
			log.error(
					"Value of parameter AESKey Invalid, it must be 'int' or 'string'");
			throw new TAException(
					"Value of parameter AESKey Invalid, it must be 'int' or 'string'");
		}

		// Each hex field must be 1 to 1984 characters; the request sends length()/2 as a 4-digit
		// byte count, so an odd length silently drops half a byte from the count.
		if (random.length() < 1 || random.length() > 1984) {
			log.error("Value of parameter random <%s> Invalid.", random);
			throw new TAException("Value of parameter random <%s> Invalid.",
					random);
		}

		if (seed.length() < 1 || seed.length() > 1984) {
			log.error("Value of parameter seed <%s> Invalid.", seed);
			throw new TAException("Value of parameter seed <%s> Invalid.", seed);
		}
		if (IV.length() < 1 || IV.length() > 1984) {
			log.error("Value of parameter IV <%s> Invalid.", IV);
			throw new TAException("Value of parameter IV <%s> Invalid.", IV);
		}
		if (cipher.length() < 1 || cipher.length() > 1984) {
			log.error("Value of parameter cipher <%s> Invalid.", cipher);
			throw new TAException("Value of parameter cipher <%s> Invalid.",
					cipher);
		}
		if (sntv.length() < 1 || sntv.length() > 1984) {
			log.error("Value of parameter Sntv <%s> Invalid.", sntv);
			throw new TAException("Value of parameter Sntv <%s> Invalid.", sntv);
		}
		// 检验参数完毕

		// 组织报文
		byte[] commandBytes = SJJ1310.Commands.CommandXF
				.packageBuffer("%02d%03X%s%04d%s%04d%s%04d%s%04d%s%04d%s",
						hashAlgFlag, keyType, AESKey, random.length() / 2,
						random, seed.length() / 2, seed, IV.length() / 2, IV,
						cipher.length() / 2, cipher, sntv.length() / 2, sntv)
				.getBytes();

		// 通讯
		byte[] response = comm.buffSwap(commandBytes);

		// 错误返回
		int responseCode = SJJ1310.Commands.CommandXF.checkResponse(response);
		if (responseCode != 0x00) {

			log.error(SJJ1310.ErrorCodes.getInstance(responseCode), "Failed.");
			log.debug("Message %s", commandBytes);
			log.debug("Response %s", response);
			throw new TAException(SJJ1310.ErrorCodes.getInstance(responseCode),
					"Failed.");
		}
		out = new String[1];

		// 打包
		Bytes buff = new Bytes(response);
		// The reply's first 4 bytes are the header already checked by checkResponse; the 4-digit
		// plaintext length follows.
		buff.setOffset(4);

		int plainTextLen = buff.ReadInteger(4);

		// The length field counts bytes while the plaintext is read as hex text, so 16 bytes means
		// 32 characters; a shorter read means a truncated reply.
		out[0] = buff.ReadString(plainTextLen * 2);
		if (out[0] == null || out[0].length() != plainTextLen * 2) {
			log.error("Response Buffer abnormal.");
			log.debug("Message %s", commandBytes);
			log.debug("Response %s", response);
			throw new TAException("Response Buffer abnormal.");
		}
		return out;
	}

	/**
	 * 使用外部密钥计算HMAC（LR指令）
	 */
	public byte[] LR_calcHMAC(int hashAlg, byte[] key, byte[] data)
			throws TAException {
		byte[] out = null;

		// 检验参数
		if (hashAlg < 0x00) {
			log.error("Value of parameter hashAlg <%d> Invalid.", hashAlg);
			throw new TAException("Value of parameter hashAlg <%d> Invalid.",
					hashAlg);
		}

		if (key.length < 1 || key.length > 256) {
			log.error("Length of parameter key <%d> Invalid.", key.length);
			throw new TAException("Length of parameter key <%d> Invalid.",
					key.length);
		}

		if (data.length < 1 || data.length > 1984) {
			log.error("Length of parameter data <%d> Invalid.", data.length);
			throw new TAException("Length of parameter data <%d> Invalid.",
					data.length);
		}

		// 检验参数完毕
		Bytes request = null;

		// 组织报文
		request = SJJ1310.Commands.CommandLR
				.packageBuffer("%02d%04d", hashAlg, key.length);

		// The key bytes go in raw right after their 4-digit length, and ';' separates them from
		// the data length field, so the order of these writes is fixed.
		request.appendBuffer(key);
		request.writeString(";%04d", data.length);
		request.appendBuffer(data);

		byte[] commandBytes = request.getBytes();

		// 通讯
		byte[] response = comm.buffSwap(commandBytes);

		// 错误返回
		int responseCode = SJJ1310.Commands.CommandLR
				.checkResponse(response);
		if (responseCode != 0x00) {
			log.error(SJJ1310.ErrorCodes.getInstance(responseCode), "Failed.");
			log.debug("Message %s", commandBytes);
			log.debug("Response %s", response);
			throw new TAException(SJJ1310.ErrorCodes.getInstance(responseCode),
					"Failed.");
		}

		// 打包

		Bytes buff = new Bytes(response);
		// The MAC is read as raw bytes from offset 8, after the header and the 4 characters that
		// follow it.
		buff.setOffset(8);

		out = buff.ReadByteArray();
		return out;
	}

	/**
	 * 使用机内密钥（索引或密钥值）计算HMAC（HX指令）
	 */
	public byte[] HX_calcHMAC(int hashAlg, int keyType, Object key, byte[] seed)
			throws TAException {
		byte[] out = null;
		// 检验参数
		if (hashAlg < 0x00) {
			log.error("Value of parameter hashAlg <%d> Invalid.", hashAlg);
			throw new TAException("Value of parameter hashAlg <%d> Invalid.",
					hashAlg);
		}

		if (!SJJ1310.KeyType.hasValue(keyType)) {
			log.error("Value of parameter keyType <%d> Invalid.", keyType);
			throw new TAException("Value of parameter keyType <%d> Invalid.",
					keyType);
		}

		String keyValue = null;
		if (key == null) {
			log.error("Value of parameter key <null> Invalid.");
			throw new TAException("Value of parameter key <null> Invalid.");
		}
		// A non-negative Integer becomes "K" plus four digits, e.g. 7 becomes "K0007"; values
		// above 9999 produce more digits and so a longer field.
		if (key instanceof Integer) {
			if (((Integer) key).intValue() < 0) {
				log.error("Value of parameter key <%d> Invalid.",
						(Integer) key);
				throw new TAException("Value of parameter key <%d> Invalid.",
						(Integer) key);
			}
			keyValue = String.format("K%04d", (int) key);
		} else if (key instanceof String) {
			keyValue = (String) key;
		} else {
			log.error("Type of parameter key Invalid, 'int' or 'String'.");
			throw new TAException(
					"Type of parameter key Invalid, 'int' or 'String'.");
		}

		if (seed.length < 1 || seed.length > 1984) {
			log.error("Length of parameter seed <%d> Invalid.", seed.length);
			throw new TAException("Length of parameter seed <%d> Invalid.",
					seed.length);
		}

		Bytes request = null;
		// 组织报文
		request = SJJ1310.Commands.CommandHX
				.packageBuffer("%02d%03X", hashAlg, keyType);
		// keyValue is written without a length prefix, so a String key must already be in the form
		// the device expects.
		request.writeString("%s%04d", keyValue, seed.length);
		request.appendBuffer(seed);

		byte[] commandBytes = request.getBytes();

		// 通讯
		byte[] response = comm.buffSwap(commandBytes);

		// 错误返回
		int responseCode = SJJ1310.Commands.CommandHX
				.checkResponse(response);
		if (responseCode != 0x00) {
			log.error(SJJ1310.ErrorCodes.getInstance(responseCode), "Failed.");
			log.debug("Message %s", commandBytes);
			log.debug("Response %s", response);
			throw new TAException(SJJ1310.ErrorCodes.getInstance(responseCode),
					"Failed.");
		}

		Bytes buff = new Bytes(response);
		buff.setOffset(8);

		out = buff.ReadByteArray();
		return out;
	}

	/**
	 * Starts a stepwise hash. Only flag 0x14 also sends the user ID and key, each with a 4-digit
	 * length, and the user ID may be at most 32 bytes. For other flags userId is still
	 * dereferenced, so it must not be null. Returns the context bytes that are passed on to H2 and
	 * H3.
	 */
	public byte[] H1_hashInit(int hashAlgFlag, byte[] userId, byte[] key)
			throws TAException {
		byte[] out = null;
		switch (hashAlgFlag) {
		case 0x01:
		case 0x02:
		case 0x03:
		case 0x05:
		case 0x06:
		case 0x07:
		case 0x08:
		case 0x14:

			break;

		default:
			log.error("Value of parameter hashAlgFlag <%d> Invalid.",
					hashAlgFlag);
			throw new TAException(
					"Value of parameter hashAlgFlag <%d> Invalid.", hashAlgFlag);

		}
		if (userId.length > 0x20) {
			log.error("Length of parameter userId <%d> Invalid.",
					userId.length);
			throw new TAException("Length of parameter userId <%d> Invalid.",
					userId.length);
		}

		Bytes request = null;
		// 组织报文
		request = SJJ1310.Commands.CommandH1
				.packageBuffer("%02d", hashAlgFlag);
		if (hashAlgFlag == 0x14) {
			request.writeString("%04d", userId.length);
			request.writeBytes(userId);
			request.writeString("%04d", key.length);
			request.writeBytes(key);
		}
		byte[] commandBytes = request.getBytes();

		// 通讯
		byte[] response = comm.buffSwap(commandBytes);

		// 错误返回
		int responseCode = SJJ1310.Commands.CommandH1
				.checkResponse(response);
		if (responseCode != 0x00) {
			log.error(SJJ1310.ErrorCodes.getInstance(responseCode), "Failed.");
			log.debug("Message %s", commandBytes);
			log.debug("Response %s", response);
			throw new TAException(SJJ1310.ErrorCodes.getInstance(responseCode),
					"Failed.");
		}

		// 组织数据
		Bytes buff = new Bytes(response);
		// The context length is 4 decimal digits after the header and must match the bytes that
		// follow exactly; a negative value is taken as a parse failure.
		buff.setOffset(4);
		int length = buff.ReadInteger(4, 10);
		if (length < 0) {
			log.error("Response Buffer abnormal.");
			log.debug("Message %s", commandBytes);
			log.debug("Response %s", response);
			throw new TAException("Response Buffer abnormal.");
		}
		out = buff.ReadByteArray();
		if (length != out.length) {
			log.error("Response Buffer abnormal.");
			log.debug("Message %s", commandBytes);
			log.debug("Response %s", response);
			throw new TAException("Response Buffer abnormal.");
		}
		
		return out;
	}

	/**
	 * 数据更新函数
	 */
	public byte[] H2_hashUpdate(byte[] key, byte[] handled) throws TAException {
		byte[] out = null;
		// 检验参数
		if (key == null) {
			log.error("Parameter hashContext=<null> Invalid.");
			throw new TAException("Parameter hashContext=<null> Invalid.");
		}

		if (handled == null) {
			log.error("Parameter hashContext=<null> Invalid.");
			throw new TAException("Parameter hashContext=<null> Invalid.");
		}

		if (handled.length > 4096) {
			log.error("Length of parameter data <%d> Invalid.", handled.length);
			throw new TAException("Length of parameter data <%d> Invalid.",
					handled.length);
		}

		Bytes request = null;
		// 组织报文
		request = SJJ1310.Commands.CommandH2
				.packageBuffer();
		// Both fields are length-prefixed with 4 decimal digits, so the context is limited to 9999
		// bytes by the format.
		request.appendBuffer(String.format("%04d", key.length).getBytes(), key,
				String.format("%04d", handled.length).getBytes(), handled);
		byte[] commandBytes = request.getBytes();

		// 通讯
		byte[] response = comm.buffSwap(commandBytes);

		// 错误返回
		int responseCode = SJJ1310.Commands.CommandH2
				.checkResponse(response);
		if (responseCode != 0x00) {
			log.error(SJJ1310.ErrorCodes.getInstance(responseCode), "Failed.");
			log.debug("Message %s", commandBytes);
			log.debug("Response %s", response);
			throw new TAException(SJJ1310.ErrorCodes.getInstance(responseCode),
					"Failed.");
		}

		// 组织数据
		Bytes buff = new Bytes(response);
		buff.setOffset(4);
		int length = buff.ReadInteger(4, 10);
		if (length < 0) {
			log.error("Response Buffer abnormal.");
			log.debug("Message %s", commandBytes);
			log.debug("Response %s", response);
			throw new TAException("Response Buffer abnormal.");
		}
		out = buff.ReadByteArray();
		if (length != out.length) {
			log.error("Response Buffer abnormal.");
			log.debug("Message %s", commandBytes);
			log.debug("Response %s", response);
			throw new TAException("Response Buffer abnormal.");
		}

		return out;
	}

	/**
	 * 最终计算函数
	 */
	public byte[] H3_hashFinal(byte[] key) throws TAException {
		byte[] out = null;
		Bytes request = null;
		// 组织报文
		request = SJJ1310.Commands.CommandH3
				.packageBuffer();
		request.appendBuffer(String.format("%04d", key.length).getBytes(), key);
		byte[] commandBytes = request.getBytes();

		// 通讯
		byte[] response = comm.buffSwap(commandBytes);

		// 错误返回
		int responseCode = SJJ1310.Commands.CommandH3
				.checkResponse(response);
		if (responseCode != 0x00) {
			log.error(SJJ1310.ErrorCodes.getInstance(responseCode), "Failed.");
			log.debug("Message %s", commandBytes);
			log.debug("Response %s", response);
			throw new TAException(SJJ1310.ErrorCodes.getInstance(responseCode),
					"Failed.");
		}

		// 组织数据
		Bytes buff = new Bytes(response);
		buff.setOffset(4);
		// Unlike H1 and H2, the digest length here is only 2 decimal digits, so at most 99 bytes
		// can be described.
		int length = buff.ReadInteger(2,10);
		if (length < 0) {
			log.error("Response Buffer abnormal.");
			log.debug("Message %s", commandBytes);
			log.debug("Response %s", response);
			throw new TAException("Response Buffer abnormal.");
		}
		out = buff.ReadByteArray();
		if (length != out.length) {
			log.error("Response Buffer abnormal.");
			log.debug("Message %s", commandBytes);
			log.debug("Response %s", response);
			throw new TAException("Response Buffer abnormal.");
		}

		return out;
	}

	// / <summary>
	// / 分散生成密钥
	// / </summary>
	// / <param name="srcKeyType">机内密钥类型</param>
	// / <param name="srcKey">机内密钥索引值或KEY值</param>
	// / <param name="subKeyType">分散密钥类型</param>
	// / <param name="subKeyFlag">分散密钥算法类型标识</param>
	// / <param name="disAlgModel">分散算法模式</param>
	// / <param name="IV">IV值</param>
	// / <param name="disperSeries">分散系数</param>
	// / <param name="disperFactorHex">分散因子信息，可传送一个分散因子或多个连续分散因子</param>
	// / <param name="keyFlag">分散密钥索引标识</param>
	// / <param name="keyIndex">密钥索引值。</param>
	// / <param name="keyLabel">密钥标签</param>
	// / <returns>[0] 返回密钥密文值，[1] 返回密钥保存索引值或KCV</returns>
	public String[] KJ_disGenNewKey(int srcKeyType, Object srcKey,
			int subKeyType, char subKeyFlag, int disAlgModel, String IV,
			int disperSeries, String disperFactorHex, char keyFlag,
			int keyIndex, String keyLabel) throws TAException {
		// 检验参数
		if (!SJJ1310.KeyType.hasValue(srcKeyType)) {
			log.error("Value of parameter srcKeyType <%d> Invalid.",
					srcKeyType);
			throw new TAException(
					"Value of parameter srcKeyType <%d> Invalid.", srcKeyType);
		}

		String srcKeyValue = null;
		// Here an Integer index is limited to 1 to 2048 and formatted as "K" plus four digits,
		// e.g. "K0012".
		if (srcKey instanceof Integer) {
			if (((Integer) srcKey).intValue() > 2048
					|| ((Integer) srcKey).intValue() < 1) {
				log.error(
						"Value of parameter srcKey Invalid, between '1' and '2048'");
				throw new TAException(
						"Value of parameter srcKey Invalid, between '1' and '2048'");
			}
			srcKeyValue = String.format("K%04d", (Integer) srcKey);
		} else if (srcKey instanceof String) {
			srcKeyValue = (String) srcKey;
		} else {
			log.error("Type of parameter srcKey Invalid, 'int' or 'String'.");
			throw new TAException(
					"Type of parameter srcKey Invalid, 'int' or 'String'.");
		}

		if (!SJJ1310.KeyType.hasValue(subKeyType)) {
			log.error("Value of parameter subKeyType <%d> Invalid.",
					subKeyType);
			throw new TAException(
					"Value of parameter subKeyType <%d> Invalid.", subKeyType);
		}

		switch (subKeyFlag) {
		case 'L':
		case 'R':
		case 'U':
		case 'N':
		case 'P':
		case 'X':

			break;

		default:
			log.error("Value of parameter subKeyFlag <%c> Invalid.",
					subKeyFlag);
			throw new TAException(
					"Value of parameter subKeyFlag <%c> Invalid.", subKeyFlag);

		}

		if (disAlgModel > 5) {
			log.error("Value of parameter disAlgModel <%d> Invalid.",
					disAlgModel);
			throw new TAException(
					"Value of parameter disAlgModel <%d> Invalid.",
					disAlgModel);
		}

		// A 32-character IV is only checked for mode 5, yet IV is written into every request as
		// given.
		if (disAlgModel == 5) {
			if (IV.length() != 32) {
				log.error("Value of parameter IV <%s> Invalid.", IV);
				throw new TAException("Value of parameter IV <%s> Invalid.", IV);
			}
		}

		// Mode 4 needs at least two dispersion levels, the other modes at least one; all modes
		// allow at most eight.
		if (disAlgModel == 4) {
			if (disperSeries < 2 || disperSeries > 8) {
				log.error("Value of parameter disperSeries <%d> Invalid.",
						disperSeries);
				throw new TAException(
						"Value of parameter disperSeries <%d> Invalid.",
						disperSeries);
			}
		} else {
			if (disperSeries < 1 || disperSeries > 8) {
				log.error("Value of parameter disperSeries <%d> Invalid.",
						disperSeries);
				throw new TAException(
						"Value of parameter disperSeries <%d> Invalid.",
						disperSeries);
			}
		}

		// Dispersion factors must come in whole 16-character hex groups; an empty string passes
		// this check.
		if (disperFactorHex.length() % 16 != 0) {
			log.error("Value of parameter disperFactor <%s> Invalid.",
					disperFactorHex);
			throw new TAException(
					"Value of parameter disperFactor <%s> Invalid.",
					disperFactorHex);
		}

		if (keyFlag == 'K') {
			// A target index from 1 to 2048 and a label of at most 16 characters are required only
			// for 'K'.
			if (Integer.valueOf(keyIndex).intValue() > 2048
					|| Integer.valueOf(keyIndex).intValue() < 1) {
				log.error("Value of parameter keyIndex <%d> Invalid.", keyIndex);
				throw new TAException(
						"Value of parameter keyIndex<%d> Invalid.", keyIndex);
			}
			if (keyLabel.length() > 16) {
				log.error("Value of parameter keyLabel <%s> Invalid.", keyLabel);
				throw new TAException(
						"Value of parameter keyLabel <%s> Invalid.", keyLabel);
			}
		}

		Bytes kjInputBuffer = null;
		if (keyFlag == 'K') {
			// Only when keyFlag is 'K' does the request carry the target index and label, with the
			// label length as two decimals; e.g. label "ABC" adds "K0012" then "03ABC" for index
			// 12.
			kjInputBuffer = SJJ1310.Commands.CommandKJ.packageBuffer(
					"%03X%s%03X%c%1d%s%02X%s%c%04d%02d%s", srcKeyType,
					srcKeyValue, subKeyType, subKeyFlag, disAlgModel, IV,
					disperSeries, disperFactorHex, keyFlag, keyIndex,
					keyLabel.length(), keyLabel);
		} else {
			// Without 'K' the request ends after the dispersion factors, so keyIndex and keyLabel
			// are ignored and never checked.
			kjInputBuffer = SJJ1310.Commands.CommandKJ.packageBuffer(
					"%03X%s%03X%c%1d%s%02X%s", srcKeyType, srcKeyValue,
					subKeyType, subKeyFlag, disAlgModel, IV, disperSeries,
					disperFactorHex);
		}
		byte[] commandBytes = kjInputBuffer.getBytes();
		// 通讯
		byte[] response = comm.buffSwap(commandBytes);
		// 错误返回
		int responseCode = SJJ1310.Commands.CommandKJ
				.checkResponse(response);
		if (responseCode != 0x00) {
			log.error(SJJ1310.ErrorCodes.getInstance(responseCode), "Failed.");
			log.debug("Message %s", commandBytes);
			log.debug("Response %s", response);
			throw new TAException(SJJ1310.ErrorCodes.getInstance(responseCode),
					"Failed.");
		}

		String[] key = new String[2];
		Bytes kjOutputBuffer = new Bytes(response);
		kjOutputBuffer.setOffset(4);
		String keyBundle = kjOutputBuffer.ReadString(
				kjOutputBuffer.remainLength() - 16);
		if (keyBundle != null && (keyBundle.length() == 65 || keyBundle.length() == 33)) {
			key[0] = keyBundle;
		} else {
			// keyBundle takes everything after the 4-byte header except the last 16 characters,
			// which are left for subKeyIndex; only a 33- or 65-character bundle is accepted.
			log.error("Response Buffer abnormal.");
			log.debug("Message %s", commandBytes);
			log.debug("Response %s", response);
			throw new TAException("Response Buffer abnormal.");
		}

		// The remaining 16 characters become the second result, the stored index or check value,
		// so any other length is treated as a malformed reply.
		String subKeyIndex = kjOutputBuffer.ReadString();
		if (subKeyIndex != null && subKeyIndex.length() == 16) {
			key[1] = subKeyIndex;
		} else {
			log.error("Response Buffer abnormal.");
			log.debug("Message %s", commandBytes);
			log.debug("Response %s", response);
			throw new TAException("Response Buffer abnormal.");
		}

		return key;
	}

}
