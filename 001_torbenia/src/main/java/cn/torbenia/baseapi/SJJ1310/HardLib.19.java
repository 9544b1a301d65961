package cn.torbenia.baseapi.SJJ1310;
import cn.torbenia.duty.drivers.SJJ1310;
import cn.torbenia.exceptions.TAException;
import cn.torbenia.structures.Bytes;

/**
 * 加解密板卡使用类
 * 
 */

public class HardLib extends cn.torbenia.baseapi.HardLib {
	/**
	 * 计算MAC
	 * 
	 * @param algType
	 *            算法标识:<br />
	 *            1 - MAC算法1<br />
	 *            3 - MAC算法3
	 * @param mode
	 *            模式标识:<br />
	 *            1 - 产生MAC<br />
	 *            2 - 验证MAC
	 * @param srcKeyType
	 *            密钥类型
	 * @param srcKey
	 *            产生/验证MAC的密钥(加密后)，范围为K0001到K2048的密钥字符串/密钥槽位integer类型表示
	 * @param disperFactor
	 *            产生/验证MAC的密钥的分散因子，为空表示不分散，否则长度为16的倍数(HEX)
	 * @param sessionType
	 *            会话密钥类型，取值0到4<br />
	 *            0 - 不产生会话密钥<br />
	 *            1 - 产生单倍长密钥会话密钥<br />
	 *            2 - 产生双倍长密钥会话密钥<br />
	 *            4 - 产生三倍长密钥会话密钥
	 * @param sessionFactor
	 *            会话密钥生成因子，会话密钥类型为1或2时长度须为4
	 * @param padFlag
	 *            填充标识
	 * @param inData
	 *            待处理数据hex
	 * @param iv
	 *            初始向量
	 * @return [响应数据String]
	 * @throws TAException
	 *             加解密板卡操作异常
	 */
	public String[] GenMAC_D0(int algType, int mode, int srcKeyType,
			Object srcKey, String disperFactor, int sessionType,
			String sessionFactor, int padFlag, String inData, String iv)
			throws TAException {
		// Only MAC algorithms 1 and 3 are accepted.
		if ((algType != 1) && (algType != 3)) {
			log.error("Value of parameter algType <%d> Invalid.", algType);
			throw new TAException("Value of parameter algType <%d> Invalid.",
					algType);
		}

		// The key type must be one of the values known to the driver's key type table.
		if (!SJJ1310.KeyType.hasValue(srcKeyType)) {
			log.error("Value of parameter srcKeyType <%#X> Invalid.",
					srcKeyType);
			throw new TAException(
					"Value of parameter srcKeyType <%#X> Invalid.", srcKeyType);
		}

		String sSrcKey = null;
		if (srcKey instanceof Integer) {
			if (((Integer) srcKey) > 2048 || ((Integer) srcKey) < 1) {
				log.error(
						"Value of parameter srcKey Invalid, between '1' and '2048'");
				throw new TAException(
						"Value of parameter srcKey Invalid, between '1' and '2048'");
			}
			// An integer slot becomes a key name of "K" plus four zero-padded digits: 7 becomes
			// "K0007" and 2048 becomes "K2048". A string key is passed through unchanged and is
			// not range-checked.
			sSrcKey = String.format("K%04d", (Integer) srcKey);
		} else if (srcKey instanceof String) {
			sSrcKey = (String) srcKey;
		} else {
			log.error(
					"Type of parameter srcKey Invalid, 'int' or 'String'.");
			throw new TAException(
					"Type of parameter srcKey Invalid, 'int' or 'String'.");
		}

		// An empty dispersion factor means no dispersion and is sent as a count of "00". Otherwise
		// the count is the number of 16-character blocks, so 32 hex characters are sent as "02".
		if (disperFactor.length() != 0 && disperFactor.length() % 16 != 0) {
			log.error("Length of parameter disperFactor <%s> Invalid.",
					disperFactor.length());
			throw new TAException(
					"Length of parameter disperFactor <%s> Invalid.",
					disperFactor.length());
		}

		// Session type 3 passes this range check and is then handled like 0, with no factor field.
		if ((sessionType < 0) || (sessionType > 4)) {
			log.error("Value of parameter sessionType <%d> Invalid.",
					sessionType);
			throw new TAException(
					"Value of parameter sessionType <%d> Invalid.",
					sessionType);
		}

		// For session types 1 and 2 the factor must be exactly 4 characters. The other types do
		// not read sessionFactor here.
		if (((sessionType == 1) || (sessionType == 2))
				&& (sessionFactor.length() != 4)) {
			log.error("Value of parameter sessionFactor <%s> Invalid.",
					sessionFactor);
			throw new TAException(
					"Value of parameter sessionFactor <%s> Invalid.",
					sessionFactor);
		}

		if (padFlag > 5 && padFlag < 10 && padFlag > 11) {
			log.error("Value of parameter padFlag <%d> Invalid.", padFlag);
			throw new TAException("Value of parameter padFlag <%d> Invalid.",
					padFlag);
		}

		// Empty data is rejected before any frame is built.
		if (inData.length() == 0) {
			log.error("Length of parameter inData <null> Invalid.",
					inData.length());
			throw new TAException(
					"Length of parameter inData <null> Invalid.",
					inData.length());
		}

		// The IV must be 16 or 32 hex characters long.
		if (iv.length() != 16 && iv.length() != 32) {
			log.error("Length of parameter IV <%s> Invalid.", iv.length());
			throw new TAException("Length of parameter IV <%s> Invalid.",
					iv.length());
		}

		Bytes msgBuf = null;
		// The session factor goes into the frame only for session types 1 and 2. For types 0, 3
		// and 4 that field is left out entirely, so the two format strings must keep their other
		// fields in the same order.
		if (sessionType == 1 || sessionType == 2)
			msgBuf = SJJ1310.Commands.CommandD0
					.packageBuffer("%02d%02d%03X%s%02d%s%02d%s%02d%04X%s%s",
							algType, mode, srcKeyType, sSrcKey,
							disperFactor.length() / 16, disperFactor,
							sessionType, sessionFactor, padFlag,
							inData.length() / 2, inData, iv);
		else
			msgBuf = SJJ1310.Commands.CommandD0.packageBuffer("%02d%02d%03X%s%02d%s%02d%02d%04X%s%s",
					algType, mode, srcKeyType, sSrcKey,
					disperFactor.length() / 16, disperFactor, sessionType,
					padFlag, inData.length() / 2, inData, iv);

		// The data length is sent as four hex digits counting bytes, not characters. For example,
		// inData of 20 hex characters is sent as "000A".
		byte[] msg = msgBuf.getBytes();
		// This sends the packed frame and returns the raw response from the board.
		byte[] resBuf = comm.buffSwap(msg);
		// A nonzero code is turned into the board's error code. Both buffers are logged only at
		// debug level.
		int rc = SJJ1310.Commands.CommandD0.checkResponse(resBuf);
		if (rc != 0) {
			log.error(SJJ1310.ErrorCodes.getInstance(rc), "Failed.");
			log.debug("Message %s", msg);
			log.debug("Response %s", resBuf);
			throw new TAException(SJJ1310.ErrorCodes.getInstance(rc), "Failed.");
		}

		String[] values = new String[1];

		Bytes tmp = new Bytes(resBuf);
		// The payload starts at offset 4. Everything after it is returned as the single response
		// string.
		tmp.setOffset(4);
		values[0] = tmp.ReadString();

		if (values[0] == null) {
			log.error("Response Buffer abnormal.");
			log.debug("Message %s", msg);
			log.debug("Response %s", resBuf);
			throw new TAException("Response Buffer abnormal.");
		}

		return values;
	}

	/**
	 * 将密钥字写入IC卡
	 * 
	 * @param encAlgModel
	 *            加密方案标识<br />
	 *            0 -对称算法<br />
	 *            1 -非对称算法，即RSA算法
	 * @param macAlgModel
	 *            MAC算法标识<br />
	 *            1 - MAC算法1<br />
	 *            3 - MAC算法3
	 * @param keyAlgModel
	 *            密钥类型
	 * @param proKeyType
	 *            用于数据传输的密钥的类型<br />
	 *            0000H - 加解密板中DES加密的密钥字<br />
	 *            0109H - 加解密板中双倍长DES加密的密钥字
	 * @param proKey
	 *            用于数据传输的密钥，密钥字符串/密钥槽位integer类型表示
	 * @param proDisperFactor
	 *            用于数据传输的密钥的分散因子字符串，长度为16的倍数(HEX)
	 * @param exportKeyType
	 *            待写入IC卡的密钥字类型
	 * @param exportKey
	 *            待写入IC卡的密钥，密钥字符串/密钥槽位integer类型表示
	 * @param exporKeyDisperFactor
	 *            待写入IC卡的密钥的分散因子字符串，长度为16的倍数(HEX)
	 * @param macKeyType
	 *            用于计算MAC的密钥的类型<br />
	 *            0000H - 加解密板中DES加密的密钥字<br />
	 *            0109H - 加解密板中双倍长DES加密的密钥字<br />
	 *            0999H - 不计算MAC
	 * @param macKey
	 *            用于计算MAC的密钥，密钥字符串/密钥槽位integer类型表示
	 * @param macKeyDisperFactor
	 *            用于计算MAC的密钥的分散因子字符串
	 * @param keyHead
	 *            待写入IC卡的密钥的头信息字符串
	 * @param commandHead
	 *            待写入IC卡的密钥的命令头字符串
	 * @param random
	 *            随机数
	 * @param iv
	 *            初始向量
	 * @return [写入密钥的IC信息String][写入密钥后的IC信息String][16位校验数据String]
	 * @throws TAException
	 *             加解密板卡操作异常
	 */
	public String[] KH_exportKeyByTranserKey(int encAlgModel, int macAlgModel,
			int keyAlgModel, int proKeyType, Object proKey,
			String proDisperFactor, int exportKeyType, Object exportKey,
			String exporKeyDisperFactor, int macKeyType, Object macKey,
			String macKeyDisperFactor, String keyHead, String commandHead,
			String random, String iv) throws TAException {
		// Only the scheme values 0 (symmetric) and 1 (RSA) are valid.
		if ((encAlgModel != 0) && (encAlgModel != 1)) {
			log.error("Value of parameter encAlgModel <%d> Invalid.",
					encAlgModel);
			throw new TAException(
					"Value of parameter encAlgModel <%d> Invalid.",
					encAlgModel);
		}

		if ((macAlgModel != 1) && (macAlgModel != 3)) {
			log.error("Value of parameter macAlgModel <%d> Invalid.",
					macAlgModel);
			throw new TAException(
					"Value of parameter macAlgModel <%d> Invalid.",
					macAlgModel);
		}

		// Only the single-length type 0 and the double-length type 0x109 are accepted for the
		// transport key.
		if ((proKeyType != 0) && (proKeyType != 0x109)) {
			log.error("Value of parameter proKeyType <%d> Invalid.",
					proKeyType);
			throw new TAException(
					"Value of parameter proKeyType <%d> Invalid.",
					proKeyType);
		}

		String sProKey = null;
		if (proKey instanceof Integer) {
			// Integer slots are checked only against the lower bound here.
			if (((Integer) proKey) < 1) {
				log.error(
						"Value of parameter proKey Invalid, between '1' and '2048'");
				throw new TAException(
						"Value of parameter proKey Invalid, between '1' and '2048'");
			}
			sProKey = String.format("K%04d", (Integer) proKey);
		} else if (proKey instanceof String) {
			sProKey = (String) proKey;
		} else {
			log.error(
					"Type of parameter proKey Invalid, 'int' or 'String'.");
			throw new TAException(
					"Type of parameter proKey Invalid, 'int' or 'String'.");
		}

		if (proDisperFactor.length() % 16 != 0) {
			log.error(
					"Length of parameter proDisperFactor <%s> Invalid.",
					proDisperFactor.length());
			throw new TAException(
					"Length of parameter proDisperFactor <%s> Invalid.",
					proDisperFactor.length());
		}

		if (!SJJ1310.KeyType.hasValue(exportKeyType)) {
			log.error(
					"Value of parameter exportKeyType <%03X> Invalid.",
					exportKeyType);
			throw new TAException(
					"Value of parameter exportKeyType <%03X> Invalid.",
					exportKeyType);
		}

		String sExportKey = null;
		if (exportKey instanceof Integer) {
			if (((Integer) exportKey) < 1) {
				log.error(
						"Value of parameter exportKey Invalid, between '1' and '2048'");
				throw new TAException(
						"Value of parameter exportKey Invalid, between '1' and '2048'");
			}
			sExportKey = String.format("K%04d", (Integer) exportKey);

		} else if (exportKey instanceof String) {
			sExportKey = (String) exportKey;
		} else {
			log.error(
					"Type of parameter exportKey Invalid, 'int' or 'String'.");
			throw new TAException(
					"Type of parameter exportKey Invalid, 'int' or 'String'.");
		}

		if (exporKeyDisperFactor.length() % 16 != 0) {
			log.error(
					"Length of parameter exporKeyDisperFactor <%s> Invalid.",
					exporKeyDisperFactor.length());
			throw new TAException(
					"Length of parameter exporKeyDisperFactor <%s> Invalid.",
					exporKeyDisperFactor.length());
		}

		// Type 0x999 means no MAC is computed, so the MAC key's dispersion factor is not checked
		// in that case.
		if ((macKeyType != 0) && (macKeyType != 0x109) && (macKeyType != 0x999)) {
			log.error(
					"Value of parameter exporKeyDisperFactor <%s> Invalid.",
					exporKeyDisperFactor);
			throw new TAException(
					"Value of parameter exporKeyDisperFactor <%s> Invalid.",
					exporKeyDisperFactor);
		}

		if ((macKeyType != 0x999) && (macKeyDisperFactor.length() % 16 != 0)) {
			log
					.error(
							"Length of parameter macKeyDisperFactor <%s> Invalid.",
							macKeyDisperFactor.length());
			throw new TAException(
					"Length of parameter macKeyDisperFactor <%s> Invalid.",
					macKeyDisperFactor.length());
		}

		// The head, command and random fields are capped at 64 hex characters, so their byte
		// counts fit in the two hex digits of the frame.
		if (keyHead.length() > 64) {
			log.error("Length of parameter keyHead <%s> Invalid.", keyHead
					.length());
			throw new TAException(
					"Length of parameter keyHead <%s> Invalid.", keyHead
							.length());
		}

		if (commandHead.length() > 64) {
			log
					.error(
							"Length of parameter commandHead <%s> Invalid.",
							commandHead.length());
			throw new TAException(
					"Length of parameter commandHead <%s> Invalid.",
					commandHead.length());
		}

		if (random.length() > 64) {
			log.error("Length of parameter random <%s> Invalid.", random
					.length());
			throw new TAException(
					"Length of parameter random <%s> Invalid.", random
							.length());
		}

		// The IV must be 16 or 32 hex characters. A null IV is reported with a length of 0.
		if (iv == null || (iv.length() != 16 && iv.length() != 32)) {
			log
					.error(
							"Length of parameter IV <%d> Invlvalid.",
							iv == null ? 0 : iv.length());
			throw new TAException("Length of parameter IV <%d> Invlvalid.",
					iv == null ? 0 : iv.length());
		}

		// Dispersion counts are written as two decimal digits of 16-character blocks. The head,
		// command and random lengths are written as two hex digits of bytes, so a 64-character
		// keyHead is sent as "20". keyAlgModel is written as given.
		byte[] msgBuf = SJJ1310.Commands.CommandKH.packageBuffer(
				"%02X%02X%02X%03X%s%02d%s%03X%s%02d%s%03X%02X%s%02X%s%02X%s%s",
				encAlgModel, macAlgModel, keyAlgModel, proKeyType, sProKey,
				proDisperFactor.length() / 16, proDisperFactor, exportKeyType,
				sExportKey, exporKeyDisperFactor.length() / 16,
				exporKeyDisperFactor, macKeyType, keyHead.length() / 2,
				keyHead, commandHead.length() / 2, commandHead, random.length() / 2, random, iv).getBytes();
		byte[] resBuf = comm.buffSwap(msgBuf);

		int rc = SJJ1310.Commands.CommandKH.checkResponse(resBuf);
		if (rc != 0) {
			log.error(SJJ1310.ErrorCodes.getInstance(rc), "Failed.");
			log.debug("Message %s", msgBuf);
			log.debug("Response %s", resBuf);
			throw new TAException(SJJ1310.ErrorCodes.getInstance(rc), "Failed.");
		}

		String[] values = new String[3];

		Bytes tmp = new Bytes(resBuf);
		tmp.setOffset(4);

		// The IC-info length is a 4-character hex field counting bytes. For example, "0010" means
		// 16 bytes, which are read as 32 hex characters.
		int icInfoLen = tmp.ReadInteger(4, 16);
		values[0] = tmp.ReadString(icInfoLen * 2);
		if (values[0] == null || values[0].length() != icInfoLen * 2) {
			log.error("Response Buffer abnormal.");
			log.debug("Message %s", msgBuf);
			log.debug("Response %s", resBuf);
			throw new TAException("Response Buffer abnormal.");
		}
		// The second value is whatever lies between the IC info and the last 16 characters. Its
		// length therefore depends on the total response size.
		values[1] = tmp.ReadString(tmp.remainLength() - 16);
		if (values[1] == null || values[1].length() < 0) {
			log.error("Response Buffer abnormal.");
			log.debug("Message %s", msgBuf);
			log.debug("Response %s", resBuf);
			throw new TAException("Response Buffer abnormal.");
		}
		// The final 16 characters are the check value. Any other length is rejected.
		values[2] = tmp.ReadString();
		if (values[2] == null || values[2].length() != 16) {
			log.error("Response Buffer abnormal.");
			log.debug("Message %s", msgBuf);
			log.debug("Response %s", resBuf);
			throw new TAException("Response Buffer abnormal.");
		}

		return values;
	}

	/**
	 * 把转加密数据机中的密钥传到IC卡中(SH)
	 * 
	 * @param encAlgModel
	 *            加密方案标识<br />
	 *            0 -对称算法<br />
	 *            1 -非对称算法，即RSA算法<br />
	 * @param proKeyType
	 *            用于数据传输的密钥的类型<br />
	 *            0000H - DES加密的密钥字<br />
	 *            0109H - 双倍长DES加密的密钥字<br />
	 *            0011H - RSA的密钥<br />
	 * @param proKey
	 *            用于数据传输的密钥，范围为K0001到K2048的密钥字符串/密钥槽位integer类型表示
	 * @param proKeyDisperFactor
	 *            用于数据传输的密钥的分散因子字符串，长度为32的倍数(HEX)
	 * @param sessionKeyType
	 *            会话密钥标识<br />
	 *            0 ,不使用会话密钥<br />
	 *            1 , 单倍长会话密钥<br />
	 *            2 ,双倍长会话密钥<br />
	 *            3 ,使用默认会话密钥<br />
	 *            4 ,使用默认三倍长会话密钥<br />
	 *            5 - 三倍长会话密钥
	 * @param sessionKeyFactor
	 *            会话密钥生成因子<br />
	 *            1 -长度为16的倍数(HEX)<br />
	 *            2 -长度为32的倍数(HEX)<br />
	 *            5 -长度为32的倍数(HEX)<br />
	 *            其他任取值空字符串
	 * @param exportKeyType
	 *            待写入IC卡的密钥字类型
	 * @param exportKey
	 *            待写入IC卡的密钥，范围为K0001到K2048的密钥字符串/密钥槽位integer类型表示
	 * @param exporKeyDisperFactor
	 *            待写入IC卡的密钥的分散因子字符串，长度为32的倍数(HEX)
	 * @param keyHead
	 *            待写入IC卡的密钥的头信息字符串
	 * @param extendFlag
	 *            扩展标识，仅P时附带扩展数据
	 * @param extendValue
	 *            扩展标识值，仅在扩展标识为P时使用
	 * @param iv
	 *            初始向量
	 * @return [写入密钥的IC信息String][16位校验数据String]
	 * @throws TAException
	 *             加解密板卡操作异常
	 */
	public String[] SH_encExportKeyByProKey(int encAlgModel, int proKeyType,
			Object proKey, String proKeyDisperFactor, int sessionKeyType,
			String sessionKeyFactor, int exportKeyType, Object exportKey,
			String exporKeyDisperFactor, String keyHead, char extendFlag,
			int extendValue, String iv) throws TAException {
		String sProKey = null;
		String sExtendFlag = null;
		String sExtendValue = null;
		String sIV = null;
		
		if (encAlgModel > 1) {
			log.error("Value of parameter encAlgModel <%02d> Invalid.",
					encAlgModel);
			throw new TAException(
					"Value of parameter encAlgModel <%02d> Invalid.",
					encAlgModel);
		}

		// The transport key may be single DES (0), double-length DES (0x109) or RSA (0x11).
		if ((proKeyType != 0) && (proKeyType != 0x109) && (proKeyType != 0x11)) {
			log.error("Value of parameter proKeyType <%03X> Invalid.",
					proKeyType);
			throw new TAException(
					"Value of parameter proKeyType <%03X> Invalid.",
					proKeyType);
		}

		if (proKey instanceof Integer) {
			if (((Integer) proKey) > 2048 || ((Integer) proKey) < 1) {
				log.error(
						"Value of parameter proKey Invalid, between '1' and '2048'");
				throw new TAException(
						"Value of parameter proKey Invalid, between '1' and '2048'");
			}
			sProKey = String.format("K%04d", (Integer) proKey);
		} else if (proKey instanceof String) {
			sProKey = (String) proKey;
		} else {
			log.error(
					"Type of parameter proKey Invalid, 'int' or 'String'.");
			throw new TAException(
					"Type of parameter proKey Invalid, 'int' or 'String'.");
		}

		// In this command the dispersion factors are counted in 32-character blocks rather than
		// 16. For example, 64 characters are sent as "02", and an empty factor is sent as "00".
		if (proKeyDisperFactor.length() % 32 != 0) {
			log
					.error(
							"Length of parameter proKeyDisperFactor <%s> Invalid.",
							proKeyDisperFactor.length());
			throw new TAException(
					"Length of parameter proKeyDisperFactor <%s> Invalid.",
					proKeyDisperFactor.length());
		}

		if (sessionKeyType > 5) {
			log.error(
					"Value of parameter sessionKeyType <%02X> Invalid.",
					sessionKeyType);
			throw new TAException(
					"Value of parameter sessionKeyType <%02X> Invalid.",
					sessionKeyType);
		}

		// Types 0, 3 and 4 accept any factor, and that factor is still written raw into the frame.
		// Callers should therefore pass an empty string for these types.
		switch (sessionKeyType) {
		case 0:
		case 3:
		case 4:
			break;
		case 1:
			if (sessionKeyFactor.length() % 16 != 0) {
				log
						.error(
								"Length of parameter sessionKeyFactor <%s> Invalid.  When sessionKeyType=1",
								sessionKeyFactor.length());
				throw new TAException(
						"Length of parameter sessionKeyFactor <%s> Invalid.  When sessionKeyType=1",
						sessionKeyFactor.length());
			}
			break;
		case 2:
		case 5:
			if (sessionKeyFactor.length() % 32 != 0) {
				log
						.error(
								"Length of parameter sessionKeyFactor <%s> Invalid. When sessionKeyType=5 ",
								sessionKeyFactor.length());
				throw new TAException(
						"Length of parameter sessionKeyFactor <%s> Invalid.  When sessionKeyType=5",
						sessionKeyFactor.length());
			}
			break;
		// Negative session types pass the earlier upper-bound check and are rejected here.
		default:
			log.error(
					"Value of parameter sessionKeyType <%02X> Invalid.",
					sessionKeyType);
			throw new TAException(
					"Value of parameter sessionKeyType <%02X> Invalid.",
					sessionKeyType);
		}

		if (!SJJ1310.KeyType.hasValue(exportKeyType)) {
			log.error(
					"Value of parameter exportKeyType <%03X> Invalid.",
					exportKeyType);
			throw new TAException(
					"Value of parameter exportKeyType <%03X> Invalid.",
					exportKeyType);
		}

		String sExportKey = null;
		if (exportKey instanceof Integer) {
			if (((Integer) exportKey) > 2048 || ((Integer) exportKey) < 1) {
				log.error("Value of parameter exportKey Invalid, between '1' and '2048'");
				throw new TAException(
						"Value of parameter exportKey Invalid, between '1' and '2048'");
			}
			sExportKey = String.format("K%04d", (Integer) exportKey);
		} else if (exportKey instanceof String) {
			sExportKey = (String) exportKey;
		} else {
			log
					.error("Type of parameter exportKey Invalid, 'int' or 'String'.");
			throw new TAException(
					"Type of parameter exportKey Invalid, 'int' or 'String'.");
		}

		if (exporKeyDisperFactor.length() % 32 != 0) {
			log.error(
					"Length of parameter exporKeyDisperFactor <%s> Invalid.",
					exporKeyDisperFactor.length());
			throw new TAException(
					"Length of parameter exporKeyDisperFactor <%s> Invalid.",
					exporKeyDisperFactor.length());
		}

		// keyHead must be whole bytes, because its length is sent as a byte count.
		if (keyHead.length() % 2 != 0) {
			log.error("Length of parameter keyHead <%s> Invalid.", keyHead
					.length());
			throw new TAException(
					"Length of parameter keyHead <%s> Invalid.", keyHead
							.length());
		}
		
		if (String.valueOf(extendFlag).length() > 1) {
			log.error("Value of parameter extendFlag <%c> Invalid.", extendFlag);
			throw new TAException(
					"Value of parameter extendFlag <%c> Invalid.", extendFlag);
		}

		// The IV is required only when extended data is sent with the asymmetric scheme. In every
		// other case it is not checked.
		if (extendFlag == 'P' && encAlgModel == 1 && (iv == null || (iv.length() != 16 && iv.length() != 32))) {
			log
					.error("Length of parameter IV <%d> Invlvalid.",
							iv == null ? 0 : iv.length());
			throw new TAException("Length of parameter IV <%d> Invlvalid.",
					iv == null ? 0 : iv.length());
		}
		
		
		// All extension fields default to empty, so without 'P' the frame ends right after
		// keyHead.
		sExtendFlag = sExtendValue = sIV = "";

		if (extendFlag == 'P') {
			sExtendFlag = String.valueOf(extendFlag);
			sExtendValue = String.valueOf(extendValue);
			// The IV is appended only together with the 'P' extension.
			sIV = iv;
		}
		
		if (proKeyDisperFactor == null || proKeyDisperFactor.equals("")) {
			proKeyDisperFactor = "";
		}
		
		if (sExtendFlag.equals("")) {
			sExtendFlag = "";
		} else {
			sExtendFlag = String.valueOf(sExtendFlag.charAt(0));
		}

		if (sExtendValue.equals("")) {
			sExtendValue = "";
		} else {
			// The extension value is sent as two hex digits. For example, 10 becomes "0A".
			sExtendValue = String.format("%02X", extendValue);
		}

		byte[] msgBuf = SJJ1310.Commands.CommandSH.packageBuffer(
				"%02X%03X%s%02d%s%02d%s%03X%s%02d%s%02X%s%s%s%s", 
				encAlgModel, proKeyType,
				sProKey, 
				proKeyDisperFactor.length() / 32,
				proKeyDisperFactor, 
				sessionKeyType, 
				sessionKeyFactor,
				exportKeyType, 
				sExportKey, 
				exporKeyDisperFactor.length() / 32,
				exporKeyDisperFactor, 
				keyHead.length() / 2, 
				keyHead, 
				sExtendFlag,
				sExtendValue, 
				sIV).getBytes();
		
		byte[] resBuf = comm.buffSwap(msgBuf);
		int rc = SJJ1310.Commands.CommandSH.checkResponse(resBuf);
		if (rc != 0) {
			log.error(SJJ1310.ErrorCodes.getInstance(rc), "Failed.");
			log.debug("Message %s", msgBuf);
			log.debug("Response %s", resBuf);
			throw new TAException(SJJ1310.ErrorCodes.getInstance(rc), "Failed.");
		}

		String[] values = new String[2];

		Bytes tmp = new Bytes(resBuf);
		tmp.setOffset(4);

		// The response layout matches KH: a 4-character hex byte count followed by the IC info.
		int icInfoLen = tmp.ReadInteger(4, 0x10);
		values[0] = tmp.ReadString(icInfoLen * 2);
		if (values[0] == null || values[0].length() != icInfoLen * 2) {
			log.error("Response Buffer abnormal.");
			log.debug("Message %s", msgBuf);
			log.debug("Response %s", resBuf);
			throw new TAException("Response Buffer abnormal.");
		}

		// The rest of the response must be exactly the 16-character check value.
		values[1] = tmp.ReadString();
		if (values[1] == null || values[1].length() != 16) {
			log.error("Response Buffer abnormal.");
			log.debug("Message %s", msgBuf);
			log.debug("Response %s", resBuf);
			throw new TAException("Response Buffer abnormal.");
		}

		return values;
	}

}
