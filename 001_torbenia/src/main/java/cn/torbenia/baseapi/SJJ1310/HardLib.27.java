package cn.torbenia.baseapi.SJJ1310;
import cn.torbenia.duty.ErrorCodes;
import cn.torbenia.duty.drivers.SJJ1310;
import cn.torbenia.exceptions.TAException;
import cn.torbenia.kits.Forms;
import cn.torbenia.structures.Bytes;

import java.util.ArrayList;

/**
 * Client-side wrappers for SJJ1310 device commands: each method checks its arguments, packs a
 * command frame, exchanges it through comm.buffSwap and parses the reply, throwing TAException on
 * any bad argument or non-zero response code.
 */
public class HardLib extends cn.torbenia.baseapi.HardLib {
	
	/***** 对称密钥运算接口 *****/
	
	/**
	 * @param flag
	 *            int 加密模式 (0 - 3)
	 * @param mode
	 *            int 加密或者解密
	 * 
	 * @param countFlag
	 *            int iv获取类型
	 *            <li> 1 : 不传入iv 
	 *            <li> 2/3/4 : 传入iv (16/32个字符) 
	 *            <li> 2 : flag为1/2时额外返回下一个iv
	 * 
	 * @param key
	 *            Object 密钥 <li> String
	 *            密钥值 <li> int
	 *            索引 (1-2048)
	 * @param writeIn
	 *            int : 源数据传输数据构成<br>
	 *            <li> 0 : ASCII 
	 *            <li> 1 : HEX
	 * @param writeOut
	 *            int : 结果数据传输数据构成<br> 
	 *            <li> 0 : ASCII 
	 *            <li> 1 : HEX
	 * @param padFlag
	 *            int : 填充方式标记<br>
	 *            <li> 1 : 填充 (长度8) 
	 *            <li> 2 : 不填充 
	 *            <li> 3 : 填充 (类型1)
	 * 
	 * @param iv
	 *            String : 初始向量
	 *
	 * @param data
	 *            byte[] : 待运算数据<br> writeIn == 1 时,
	 *            长度按数据长度的一半计算
	 * 
	 * @return java.util.ArrayList<byte[]> : 运算结果<br>
	 *         运算结果 : 长度按writeOut读取, writeOut == 1 时*2.<br>
	 *         下一iv : 当countFlag == 2 且 flag 为 1/2 时返回.
	 * @throws TAException
	 *             OpratorError
	 */
	public ArrayList<byte[]> E0_generalData(int flag, int mode, int countFlag, Object key,
			int writeIn, int writeOut, int padFlag, String iv,
			byte[] data) throws TAException {

		/* 变量定义声明 */
		ArrayList<byte[]> result = new ArrayList<byte[]>();

		int deChar = 0;
		String keyChar;
		boolean iPadOn = false;
		int iPadLen = 0;
		int iPadType = 0;

		byte[] receiveBuff;
		byte[] sendBuff;
		Bytes sendData;
		Bytes recvData;

		switch (flag) {
		case 0:
		case 1:
		case 2:
		case 3:
			break;
		default:
			log.error(ErrorCodes.FRMERR_PARAMETER,
					"Value Of Parameter Flag <%1d> Falid.", flag);
			throw new TAException(ErrorCodes.FRMERR_PARAMETER,
					"Value Of Parameter Flag <%1d> Falid.", flag);
		}
		switch (countFlag) {
		case 1:
			break;
		case 2:
		case 3:
		case 4:
			if (iv.length() != 16 && iv.length() != 32) {
				log.error(ErrorCodes.FRMERR_PARAMETER_LENGTH,
						"Length of IV.length <%d> Falid.", iv.length());
				throw new TAException(ErrorCodes.FRMERR_PARAMETER_LENGTH,
						"Length of IV.length <%d> Falid.", iv.length());
			}
			break;
		default:
			log.error(ErrorCodes.FRMERR_PARAMETER,
					"Value Of Parameter countFlag <%1d> Falid.", countFlag);
			throw new TAException(ErrorCodes.FRMERR_PARAMETER,
					"Value Of Parameter countFlag <%1d> Falid.", countFlag);
		}
		switch (padFlag) {
		case 1:
			iPadOn = true;
			iPadLen = 8;
			iPadType = 0;
			break;
		case 2:
			iPadOn = false;
			iPadLen = 0;
			iPadType = 0;
			break;
		// Unlike case 1, iPadLen is left at 0 here, so the padding field sends a length digit of 0
		// with type 1.
		case 3:
			iPadOn = true;
			iPadType = 1;
			break;
		default:
			log.error(ErrorCodes.FRMERR_PARAMETER,
					"Value of Parameter PadFlag <%d> Faild.", padFlag);
			throw new TAException(ErrorCodes.FRMERR_PARAMETER,
					"Value of Parameter <%d> PadFlag Faild.", padFlag);

		}

		if (key instanceof Integer) {
			if (((Integer) key > 2048) || ((Integer) key) < 1) {
				log.error(ErrorCodes.FRMERR_PARAMETER_VALUE,
						"Value of parameter Key <%d> Invalid, between '1' and '2048'");
				throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE,
						"Value of parameter Key <%d> Invalid, between '1' and '2048'");
			}
			// An integer key in the range 1 to 2048 is sent as an index such as "K0007"; a String
			// key is passed through unchanged.
			keyChar = String.format("K%04d", ((Integer) key).intValue());
		} else if (key instanceof String) {
			keyChar = (String) key;
		} else {
			log.error("Type of parameter Key Invalid, 'int' or 'String'.");
			throw new TAException("Type of parameter Key Invalid, 'int' or 'String'.");
		}

		if ((writeIn != 0) && (writeIn != 1)) {
			log.error("Type of parameter writeIn <%d> Invalid, '0' or '1'.",
					writeIn);
			throw new TAException("Type of parameter writeIn <%d> Invalid, '0' or '1'.",
					writeIn);
		}

		if ((writeOut != 0) && (writeOut != 1)) {
			log.error("Type of parameter writeOunt <%d> Invalid, '0' or '1'.",
					writeOut);
			throw new TAException("Type of parameter writeOunt <%d> Invalid, '0' or '1'.",
					writeOut);
		}

		/* 获取发送数据并发送 */
		sendData = cn.torbenia.duty.drivers.SJJ1310.Commands.CommandE0
				.packageBuffer("%1d%1d%1d%1d%s%1d%1d", flag, mode, countFlag,
						deChar, keyChar, writeIn, writeOut);

		// The padding block is sent only for flag 0 and 3, as one padding-on digit, one hex length
		// digit, "000" and one type digit; for example, padFlag 1 gives "18000" followed by "0".
		switch (flag) {
		case 0:
		case 3:
			sendData.writeString("%01d%1X000%01d", iPadOn ? 1 : 0, iPadLen,
					iPadType);
			break;
		default:
			break;
		}

		// The IV goes after the padding block and before the data length; countFlag 1 sends no IV.
		switch (countFlag) {
		case 2:
		case 3:
		case 4:
			sendData.writeString(iv);
			break;
		default:
			break;
		}

		switch (writeIn) {
		case 0:
			// The data length field is three hex digits, so lengths above 0xFFF (4095) no longer
			// fit the three-digit width.
			sendData.writeString("%03X", data.length);
			break;
		case 1:
			// Hex input must have an even number of characters because the length sent is the byte
			// count, which is half the character count.
			if (data.length % 2 != 0) {
				log.error(ErrorCodes.FRMERR_PARAMETER_LENGTH,
						"Length of Parameter data.length <%d> Faild when writeIn=1",
						data.length / 2);
				throw new TAException(ErrorCodes.FRMERR_PARAMETER_LENGTH,
						"Length of Parameter data.length <%d> Faild when writeIn=1",
						data.length / 2);
			}
			sendData.writeString("%03X", data.length / 2);
			break;
		default:
			break;
		}

		sendData.writeBytes(data);
		sendBuff = sendData.getBytes();

		/* 发送指令并收取结果 */
		receiveBuff = comm.buffSwap(sendBuff);

		/* 检查响应包是否正确,不正确则直接返回 */
		iPadLen = cn.torbenia.duty.drivers.SJJ1310.Commands.CommandE0
				.checkResponse(receiveBuff);
		// iPadLen is reused here to hold the response check code; from this point it no longer
		// means the padding length sent in the request.
		if (iPadLen != 0) {
			log.error(cn.torbenia.duty.drivers.SJJ1310.ErrorCodes
					.getInstance(iPadLen), "Failed.");
			log.debug("Message %s", sendBuff);
			log.debug("Response %s", receiveBuff);
			throw new TAException(
					cn.torbenia.duty.drivers.SJJ1310.ErrorCodes
							.getInstance(iPadLen), "Failed.");
		}

		/* 读取返回数据并输出 */
		recvData = new Bytes(receiveBuff);
		// The E0 reply is read from offset 5, while the MQ, TQ and TX replies are read from offset
		// 4; the first field after it is a three-hex-digit length.
		recvData.setOffset(5);

		/* 长度转化 */
		iPadLen = recvData.ReadInteger(3, 16);
		// The length is read as three hex characters, so it ranges from 0 to 0xFFF (4095); a
		// negative value is treated as a malformed reply.
		if (iPadLen < 0) {
			log.error(ErrorCodes.FRMERR_FAILED,
					"Response Buffer abnormal.");
			log.debug("Message %s", sendBuff);
			log.debug("Response %s", receiveBuff);
			throw new TAException(ErrorCodes.FRMERR_FAILED,
					"Response Buffer abnormal.");
		}

		byte[] bSpare = null;
		switch (writeOut) {
		case 0:
			bSpare = recvData.ReadByteArray(iPadLen);
			break;
		case 1:
			// With writeOut == 1 the result is hex text, so the byte count is twice the reported
			// length; for example, a length of 0x010 reads 32 bytes.
			bSpare = recvData.ReadByteArray(iPadLen * 2);
			break;
		default:
			log.error(ErrorCodes.FRMERR_PARAMETER,
					"Type of Paramater writeOunt <%d> Faild.", writeOut);
			throw new TAException(ErrorCodes.FRMERR_PARAMETER,
					"Type of Paramater writeOunt <%d> Faild.", writeOut);
		}

		result.add(bSpare);

		/* 检测下一 IV 返回 */
		if (countFlag == 2) {
			switch (flag) {
			case 1:
			case 2:
				// The next IV is whatever follows the result in the reply, so it is only accepted
				// when it is exactly 16 or 32 characters.
				byte[] nextIV = recvData.ReadByteArray();
				if (nextIV.length != 16 && nextIV.length != 32) {
					log.error(ErrorCodes.FRMERR_PARAMETER_LENGTH,
							"Length of next_IV.length <%d> Faild when countFlag=2",
							nextIV.length);
					throw new TAException(ErrorCodes.FRMERR_PARAMETER_LENGTH,
							"Length of next_IV.length <%d> Faild when countFlag=2",
							nextIV.length);
				}
				result.add(nextIV);
				break;
			default:
				break;
			}
		}
		return result;
	}

	/** MAC */
	/**
	 * @param flag
	 *            int : 计算模式 (flag 为 2/3 时需要iv)
	 * @param key
	 *            Object : 密钥<br>
	 *            <li> int : 密钥索引 (1-2048) 
	 *            <li> String : 密钥值
	 * @param iv
	 *            String : 初始向量 (16/32个字符), 仅 flag 为 2/3 时使用
	 * @param data
	 *            byte[] : 运算数据
	 * @return String : 运算结果 (16进制字符串)
	 * @throws TAException
	 *             OpratorError
	 */
	public String MQ_calculateMAC(int flag, Object key, String iv, byte[] data)
			throws TAException {

		/* 变量定义与声明 */
		String keyChar;
		byte[] sendBuff;
		byte[] receiveBuff;
		Bytes sendData;
		Bytes recvData;

		// Cases 3 and 2 run the same check; flags other than 2 and 3 accept any iv, including
		// null, because the iv is neither checked nor sent for them.
		switch (flag) {
		case 3:
			if (iv.length() != 16 && iv.length() != 32) {
				log.error(
						ErrorCodes.FRMERR_PARAMETER_LENGTH,
						"Value of Parameter IV.length <%d> when Flag=2/3 Faild.",
						iv.length());
				throw new TAException(
						ErrorCodes.FRMERR_PARAMETER_LENGTH,
						"Value of Parameter IV.length <%d> when Flag=2/3 Faild.",
						iv.length());
			}
			break;
		case 2:
			if (iv.length() != 16 && iv.length() != 32) {
				log.error(
						ErrorCodes.FRMERR_PARAMETER_LENGTH,
						"Value of Parameter IV.length <%d> when Flag=2/3 Faild.",
						iv.length());
				throw new TAException(
						ErrorCodes.FRMERR_PARAMETER_LENGTH,
						"Value of Parameter IV.length <%d> when Flag=2/3 Faild.",
						iv.length());
			}
			break;
		default:
			break;
		}

		if (key instanceof Integer) {
			switch (((Integer) key).intValue()) {
			default:
				if ((((Integer) key)) > 2048 || (((Integer) key)) < 1) {
					log.error(
							ErrorCodes.FRMERR_PARAMETER_VALUE,
							"Value of parameter Key <%d> Invalid, between '1' and '2048'",
							key);
					throw new TAException(
							ErrorCodes.FRMERR_PARAMETER_VALUE,
							"Value of parameter Key <%d> Invalid, between '1' and '2048'",
							key);
				}
				keyChar = String.format("K%04d", (Integer) key);
				break;
			}
		} else if (key instanceof String) {
			keyChar = (String) key;
		} else {
			log.error("Type of parameter Key Invalid, 'int' or 'String'.");
			throw new TAException(
					"Type of parameter Key Invalid, 'int' or 'String'.");
		}

		sendData = cn.torbenia.duty.drivers.SJJ1310.Commands.CommandMQ
				.packageBuffer("%1d%s", flag, keyChar);

		switch (flag) {
		case 2:
		case 3:
			sendData.writeString(iv);
			break;
		default:
			break;
		}

		sendData.writeString("%03X", data.length);
		sendData.writeBytes(data);
		sendBuff = sendData.getBytes();
		receiveBuff = comm.buffSwap(sendBuff);

		/* 检查响应包是否正确,不正确则直接返回 */
		int response = cn.torbenia.duty.drivers.SJJ1310.Commands.CommandMQ
				.checkResponse(receiveBuff);
		if (response != 0) {
			log.error(cn.torbenia.duty.drivers.SJJ1310.ErrorCodes
					.getInstance(response), "Failed.");
			log.debug("Message %s", sendBuff);
			log.debug("Response %s", receiveBuff);
			throw new TAException(
					cn.torbenia.duty.drivers.SJJ1310.ErrorCodes
							.getInstance(response), "Failed.");
		}

		/* 读取返回数据并输出 */
		String result = null;
		recvData = new Bytes(receiveBuff);
		// The MAC result is everything after the four-byte header, converted to a hex string.
		recvData.setOffset(4);

		switch (flag) {
		case 0:
		case 3:
			result = Forms.byteToHexString(recvData.ReadByteArray());
			break;
		case 1:
		case 2:
			result = Forms.byteToHexString(recvData.ReadByteArray());
			// For flag 1 and 2 the result length is compared in bytes: result.length() / 2 must be
			// 16 or 32.
			if (((result.length() / 2) != 32)
					&& ((result.length() / 2) != 16)) {
				log.error(ErrorCodes.FRMERR_FAILED,
						"Response recive_IV.length() abnormal.");
				log.debug("Message %s", sendBuff);
				log.debug("Response %s", receiveBuff);
				throw new TAException(ErrorCodes.FRMERR_FAILED,
						"Response recive_IV.length() abnormal.");
			}
			break;
		default:
			break;
		}
		return result;
	}

	/***** 其他密钥操作接口 *****/

	/** TQ */
	/**
	 * @param flag
	 *            int : 运算标记 (两位十进制)
	 * @param data
	 *            byte[] : 运算数据
	 * @param authData
	 *            String : 认证数据(可为空, 最长128字节)
	 * @return byte[] : 返回数据 (4 byte)
	 * @throws TAException
	 *             OpratorError
	 */
	public byte[] TQ_produceSM2MAC(int flag, byte[] data, String authData)
			throws TAException {

		/* 变量定义与声明 */
		byte[] sendBuff;
		byte[] receiveBuff;
		Bytes sendData;
		Bytes recvData;

		// A null authData is replaced with an empty string so the length check and the write below
		// always see a String.
		if (authData == null) {
			authData = new String();
		}
		// The 128 limit counts bytes in the platform default charset, not characters.
		if (authData.getBytes().length > 128) {
			log.error(ErrorCodes.FRMERR_PARAMETER_LENGTH,
					"Length of Parameter AuthenticationData.length <%d> Faild. ",
					authData.getBytes().length);
			throw new TAException(ErrorCodes.FRMERR_PARAMETER_LENGTH,
					"Length of Parameter AuthenticationData.length <%d> Faild. ",
					authData.getBytes().length);
		}

		sendData = cn.torbenia.duty.drivers.SJJ1310.Commands.CommandTQ
				.packageBuffer("%02d", flag);
		sendData.writeBytes(data);
		if (authData != null) {
			sendData.writeBytes(authData.getBytes());
		}
		sendBuff = sendData.getBytes();
		receiveBuff = comm.buffSwap(sendBuff);
		int response = cn.torbenia.duty.drivers.SJJ1310.Commands.CommandTQ
				.checkResponse(receiveBuff);
		if (response != 0) {
			log.error(cn.torbenia.duty.drivers.SJJ1310.ErrorCodes
					.getInstance(response), "Failed.");
			log.debug("Message %s", sendBuff);
			log.debug("Response %s", receiveBuff);
			throw new TAException(
					cn.torbenia.duty.drivers.SJJ1310.ErrorCodes
							.getInstance(response), "Failed.");
		}

		/* 读取返回数据 */
		recvData = new Bytes(receiveBuff);
		recvData.setOffset(4);
		// The reply is expected to carry exactly four bytes after the four-byte header.
		return recvData.ReadByteArray(4);
	}

	/** TX */
	/**
	 * sm2导出对称密钥
	 * 
	 * @param mode
	 *            int : 导出模式 (两位十进制)
	 *            
	 * @param keyType
	 *            int : 密钥类型 (SJJ1310.KeyType)
	 * @param symmKey
	 *            Object : (源密钥) <br>
	 *            String : 对称密钥值 <br> int :
	 *            对称密钥索引 (1-2048)<br>
	 * @param deriveFactor
	 *            String : <br>
	 *            长度为32个字符的倍数,最多8组因子, 可为空
	 * @param sm2Key
	 *            Object : <br>
	 *            byte[] : sm2公钥<br> int : 密钥索引 (1-64)<br>
	 * @param authData
	 *            String : 认证数据 (可为空, 最长128字节)
	 * @param userID
	 *            byte[] : 用户标识, 仅 sm2Key 为 byte[] 时发送
	 * @return String[2] : result[0]=密钥密文 (16进制字符串)<br> result[1]=16个字符的返回值<br>
	 * @throws TAException
	 *             OpratorError
	 */
	public String[] TX_sm2ExportSymmKey(int mode, int keyType, Object symmKey,
			String deriveFactor, Object sm2Key, String authData, byte[] userID)
			throws TAException {

		/* 变量定义与声明 */
		int i = 0;
		String key;
		int levelCount = 0;
		byte[] sendBuff;
		byte[] receiveBuff;
		Bytes sendData;
		Bytes recvData;

		// keyType must be one of the SJJ1310.KeyType values; it is sent as three hex digits.
		if (SJJ1310.KeyType.hasValue(keyType) == false) {
			log.error(ErrorCodes.FRMERR_PARAMETER_VALUE,
					"Value of parameter keyType <%#X> Invalid.", keyType);
			throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE,
					"Value of parameter keyType <%#X> Invalid.", keyType);
		}

		if (authData == null) {
			authData = new String();
		}
		if (authData.getBytes().length > 128) {
			log.error(ErrorCodes.FRMERR_PARAMETER_LENGTH,
					"Length of Parameter AuthenticationData.length <%d> Faild. ",
					authData.getBytes().length);
			throw new TAException(ErrorCodes.FRMERR_PARAMETER_LENGTH,
					"Length of Parameter AuthenticationData.length <%d> Faild. ",
					authData.getBytes().length);
		}

		if (symmKey instanceof Integer) {
			switch (((Integer) symmKey).intValue()) {
			default:
				if ((((Integer) symmKey)) > 2048 || (((Integer) symmKey)) < 1) {
					log.error(
							"Value of parameter symmKey <%d> Invalid, between '1' and '2048'",
							symmKey);
					throw new TAException(
							"Value of parameter symmKey <%d> Invalid, between '1' and '2048'",
							symmKey);
				}
				key = String.format("K%04d", (Integer) symmKey);
				break;
			}
		} else if (symmKey instanceof String) {
			key = (String) symmKey;
		} else {
			log.error("Type of parameter srcKey Invalid, 'int' or 'String'.");
			throw new TAException(
					"Type of parameter rsaKey Invalid, 'int' or 'String'.");
		}

		// Each derivation factor is 32 characters, and at most 8 are allowed; for example, 96
		// characters gives a levelCount of 3, sent as "03". A null factor is sent as an empty
		// string with a count of 0.
		if (deriveFactor != null) {
			levelCount = deriveFactor.length() / 32;
			if ((deriveFactor.length() % 32 != 0) || (levelCount > 8)) {
				log.error("Length of deriveFactor.length() <%d> Invalid.",
						deriveFactor.length());
				throw new TAException(
						"Length of deriveFactor.length() <%d> Invalid.",
						deriveFactor.length());
			}
		} else {
			deriveFactor = "";
		}

		// The field order is mode, keyType, source key, factor count and then the factors, and it
		// must match the command layout.
		sendData = cn.torbenia.duty.drivers.SJJ1310.Commands.CommandTX
				.packageBuffer("%02d%03X%s%02X", mode, keyType, key,
						levelCount);
		sendData.writeString(deriveFactor);

		if (sm2Key instanceof Integer) {
			if (((Integer) sm2Key).intValue() < 1
					|| ((Integer) sm2Key).intValue() > 64) {
				log.error("Value of parameter sm2Key <%d> Invalid.",
						(Integer) sm2Key);
				throw new TAException(
						"Value of parameter sm2Key <%d> Invalid.",
						(Integer) sm2Key);
			}
			// An index sm2Key in the range 1 to 64 is sent as four decimal digits, for example
			// "0005".
			key = String.format("%04d", (Integer) sm2Key);
			sendData.writeString(key);
		} else if (sm2Key instanceof byte[]) {
			// "9999" marks that an explicit public key follows, and it is followed by authData, a
			// ";" separator and userID; authData and userID are written only on this branch.
			key = "9999";
			sendData.writeString(key);
			sendData.writeBytes((byte[]) sm2Key);
			sendData.writeBytes(authData.getBytes());
			sendData.writeString(";");
			sendData.writeBytes(userID);
		} else {
			log.error("Value of parameter eccPrivateKey Invalid, it must be 'int' or 'byte[]'");
			throw new TAException(
					"Value of parameter eccPrivateKey Invalid, it must be 'int' or 'byte[]'");
		}

		sendBuff = sendData.getBytes();

		/* 发送指令并收取结果 */
		receiveBuff = comm.buffSwap(sendBuff);

		/* 检查响应包是否正确,不正确则直接返回 */
		i = cn.torbenia.duty.drivers.SJJ1310.Commands.CommandTX
				.checkResponse(receiveBuff);
		if (i != 0) {
			log.error(cn.torbenia.duty.drivers.SJJ1310.ErrorCodes
					.getInstance(i), "Failed.");
			log.debug("Message %s", sendBuff);
			log.debug("Response %s", receiveBuff);
			throw new TAException(
					cn.torbenia.duty.drivers.SJJ1310.ErrorCodes.getInstance(i),
					"Failed.");
		}

		/* 读取返回数据并输出 */
		String[] result = new String[2];
		recvData = new Bytes(receiveBuff);
		recvData.setOffset(4);

		/* 长度转化并检查 */
		i = recvData.ReadInteger(4, 16);
		result[0] = Forms.byteToHexString(recvData.ReadByteArray(i));
		if (result[0].length() != i * 2) {
			log.error("Length of Pesponse result[0] Faild.", result[0].length());
			throw new TAException("Length of Pesponse result[0] Faild.",
					result[0].length());
		}
		// The rest of the reply must be exactly 16 characters.
		result[1] = recvData.ReadString();
		if (result[1].length() != 16) {
			log.error("Length of Pesponse result[1] Faild.", result[1].length());
			throw new TAException("Length of Pesponse result[1] Faild.",
					result[1].length());
		}
		return result;
	}
	
}
