package cn.torbenia.baseapi.SJJ1310;
import cn.torbenia.duty.ErrorCodes;
import cn.torbenia.duty.drivers.SJJ1310;
import cn.torbenia.exceptions.TAException;
import cn.torbenia.kits.Forms;
import cn.torbenia.structures.Bytes;

/**
 * 封装具体业务，用以调用命令包装类接口，提供加密机指令集的使用
 */
public class HardLib extends cn.torbenia.baseapi.HardLib
{
	/**
	 * 使用卡片密钥，生成MAC
	 *
	 * @param algType  算法类型
	 * @param padFlag  Padding方式
	 * @param srcKeyType  源卡片密钥类型。KT_SC813 / KT_RG813 /
	 * KT_ESP / KT_FT4435 / KT_SC838
	 * @param srcKey 源卡片密钥
	 * @param disperFactor 分散因子。其值为null或”长度为byte的 N倍即（8N）”的16进制字符串
	 * @param sessionType  会话密钥产生方式。KST_NULL / KST_RAN / KST_15RAN / KST_EXOR / KST_192 /
	 *                     KST_FACTOR;
	 * @param sessionFactor 会话因子。其值为null或”长度为byte的 2倍即（8 * 2）”或”长度为byte的 4倍即（8 * 4）”的16进制字符串
	 * @param keyLength 密钥长度。KL_SINLE  /KL_DOUBLE/ KL_THREE / KL_FORTE
	 *                  / KL_SIX
	 * @param inData 生成MAC的数据 建议使用16进制的String类型，长度在1K内
	 * @param IV    初始向量 使用CBC,CBCMAC,X919算法填值,长度为16或32。否则值为空字符串
	 * @return MAC信息由MAC校验值和新会话密钥组成，类型为字符串数组。当使用sessionType==KST_NULL时，返回的新会话密钥为null。
	 * @throws TAException
	 */
	public String[] GenMAC_S0
	(
		int algType, int keyLength, int srcKeyType, Object srcKey, String disperFactor, int sessionType,
		String sessionFactor, int padFlag, String inData, String IV
	) throws Exception
	{
		// 验证输入参数
		if (algType != 1 && algType != 3 && algType != 11) {
			log.error("Value of parameter algType <%d> Invalid.", algType);
			throw new TAException("Value of parameter algType <%d> Invalid.", algType);
		}

		// Null factors become empty strings so the length checks below and the %s fields in the
		// request do not fail on null.
		if (null == disperFactor) {
			disperFactor = "";
		}
		if (null == sessionFactor) {
			sessionFactor = "";
		}

		if (false == SJJ1310.KeyType.hasValue(srcKeyType)) {
			log.error("Value of parameter srcKeyType <%#X> Invalid.", srcKeyType);
			throw new TAException("Value of parameter srcKeyType <%#X> Invalid.", srcKeyType);
		}
		String srcKeyIndex = null;
		if (srcKey instanceof Integer) {
			if ((Integer)srcKey > 2048 || (Integer)srcKey < 1) {
				log.error("Value of parameter srcKeyIndex Invalid, between '1' and '2048'");
				throw new TAException("Value of parameter srcKeyIndex Invalid, between '1' and '2048'");
			}
			// A numeric index becomes a K prefix plus four digits. For example, 7 is sent as
			// "K0007" and 2048 as "K2048". A String is sent as given.
			srcKeyIndex = String.format("K%04d", (Integer)srcKey);
		} else if (srcKey instanceof String) {
			srcKeyIndex = (String)srcKey;
		} else {
			log.error("Type of parameter srcKey Invalid, 'int' or 'String'.");
			throw new TAException("Type of parameter srcKey Invalid, 'int' or 'String'.");
		}

		// The dispersal factor is either empty or made of whole 8-byte blocks, which is 16 hex
		// characters each. For example, 32 characters carry two blocks.
		if (disperFactor.length() != 0 && (disperFactor.length() % 16 != 0)) {
			log.error("Value of parameter disperFactor <null> Invalid.", disperFactor);
			throw new TAException("Value of parameter disperFactor <null> Invalid.", disperFactor);
		}

		if (sessionType < 0 || sessionType > 5) {
			log.error("Value of parameter sessionType <%d> Invalid.", sessionType);
			throw new TAException("Value of parameter sessionType <%d> Invalid.", sessionType);
		}
		// Session types 1, 2 and 5 need a session factor of 8 or 16 bytes (16 or 32 hex
		// characters). The same three types choose the request layout below that carries the
		// factor.
		if (sessionType == 1 || sessionType == 2 || sessionType == 5) {
			if (sessionFactor.length() != 16 && sessionFactor.length() != 32) {
				log.error("Value of parameter sessionFactor <%s> Invalid.", sessionFactor);
				throw new TAException("Value of parameter sessionFactor <%s> Invalid.", sessionFactor);
			}
		}

		if (padFlag > 5 && padFlag < 10 && padFlag > 11) {
			log.error("Value of parameter padFlag <%d> Invalid.", padFlag);
			throw new TAException("Value of parameter padFlag <%d> Invalid.", padFlag);
		}

		if (inData.length() == 0) {
			log.error("Value of parameter inData <null> Invalid.", inData);
			throw new TAException("Value of parameter inData <null> Invalid.", inData);
		}

		// 根据算法类型设置IV的值
		if (algType == 1 || algType == 3) {
			// Algorithm types 1 and 3 need an IV of 16 or 32 hex characters. Type 11 always sends
			// an empty IV, whatever the caller passed.
			if (IV.length() != 16 && IV.length() != 32) {
				log.error("Value of parameter IV <%s> Invalid.", IV);
				throw new TAException("Value of parameter IV <%s> Invalid.", IV);
			}
		} else {
			IV = new String();
		}

		Bytes buff = null;
		// The hex text becomes raw bytes, and the %04X length field counts those bytes, not hex
		// characters. For example, "A1B2C3" is 3 bytes and is sent as "0003".
		byte inBuff[] = Forms.hexStringToByte(inData);
		// 构造请求
		if (sessionType == 1 ||  sessionType == 2 || sessionType == 5) {
			// The field order must match the command layout: algorithm, key length, key type as 3
			// hex digits, key, factor count, factor, session type, session factor, pad flag, data
			// length. The raw data and then the IV follow.
			buff = SJJ1310.Commands.CommandS0.packageBuffer("%02d%02d%03X%s%02d%s%02d%s%02d%04X",
				algType, keyLength, srcKeyType, srcKeyIndex, disperFactor.length() / 32,
				disperFactor, sessionType, sessionFactor, padFlag, inBuff.length
			);
			// The data bytes must come before the IV, directly after the length field that counts
			// them.
			buff.writeBytes(inBuff);
			buff.writeString(IV);
		} else {
			// This layout is the same as the one above but without the session factor field, for
			// session types that take no factor.
			buff = SJJ1310.Commands.CommandS0.packageBuffer("%02d%02d%03X%s%02d%s%02d%02d%04X",
				algType, keyLength, srcKeyType, srcKeyIndex, disperFactor.length() / 32,
				disperFactor, sessionType, padFlag, inBuff.length
			);
			buff.writeBytes(inBuff);
			buff.writeString(IV);
		}

		// 发送接收
		byte[] sendBuff = buff.getBytes();
		// This sends the request and blocks for the device reply. A nonzero result from
		// checkResponse means the device refused the command.
		byte[] respBuff = comm.buffSwap(sendBuff);
		int	ret = SJJ1310.Commands.CommandS0.checkResponse(respBuff);
		if (ret != 0)
		{
			// The device code is mapped to an error. The full request and reply are logged only at
			// debug level before the exception is thrown.
			log.error(SJJ1310.ErrorCodes.getInstance(ret), "Failed.");
			log.debug("Message %s", sendBuff);
			log.debug("Response %s", respBuff);
			throw new TAException(SJJ1310.ErrorCodes.getInstance(ret), "Failed.");
		}

		// 解析响应
		String param[] = new String[2];
		buff  = new Bytes(respBuff);
		// The reply payload starts after the first 4 characters, which checkResponse has already
		// examined.
		buff.setOffset(4);

		// MAC长度：keyLength个位为0时取16，否则取个位数
		int macLen = (keyLength % 10 == 0) ? 16 : (keyLength % 10);
		param[0] = buff.ReadString(macLen * 2);
		if (param[0] == null) {
			log.error("Response Buffer abnormal.");
			log.debug("Message %s", sendBuff);
			log.debug("Response %s", respBuff);
			throw new TAException("Response Buffer abnormal.");
		}

		// The new session key is present only when bytes remain after the MAC. Otherwise param[1]
		// stays null, as with session type 0.
		if (buff.remainLength() > 0) {
			param[1] = buff.ReadString();
			if (param[0] == null) {
				log.error("Response Buffer abnormal.");
				log.debug("Message %s", sendBuff);
				log.debug("Response %s", respBuff);
				throw new TAException("Response Buffer abnormal.");
			}
		}

		return param;
	}

	/**
	 * 使用卡片密钥，生成MAC
	 *
	 * @param algType  算法类型
	 * @param padFlag  Padding方式
	 * @param srcKeyType  源卡片密钥类型。KT_SC813 / KT_RG813 /
	 * KT_ESP / KT_FT4435 / KT_SC838
	 * @param srcKey 源卡片密钥
	 * @param disperFactor 分散因子。其值为空字符串或”长度为byte的 N倍即（8N）”的16进制字符串
	 * @param sessionType  会话密钥产生方式。KST_NULL / KST_RAN / KST_15RAN / KST_EXOR / KST_192 /
	 *                     KST_FACTOR;
	 * @param sessionFactor 会话因子。其值为null或”长度为byte的 2倍即（8 * 2）”或”长度为byte的 4倍即（8 * 4）”的16进制字符串
	 * @param keyLength 密钥长度。KL_SINLE  /KL_DOUBLE/ KL_THREE / KL_FORTE
	 *                  / KL_SIX
	 * @param inData 生成MAC的数据
	 * @param IV    初始向量 使用CBC,CBCMAC,X919算法填值,长度为16或32。否则值为空字符串
	 * @return MAC信息由MAC校验值和新会话密钥组成，类型为字符串数组。当使用sessionType==KST_NULL时，返回的新会话密钥为null。
	 * @throws TAException
	 */
	public String[] GenMAC_S0
	(
			int algType, int keyLength, int srcKeyType, Object srcKey, String disperFactor, int sessionType,
			String sessionFactor, int padFlag, byte[] inData, String IV
	) throws TAException
	{
		// 验证输入参数
		if (algType != 1 && algType != 3 && algType != 11) {
			log.error("Value of parameter algType <%d> Invalid.", algType);
			throw new TAException("Value of parameter algType <%d> Invalid.", algType);
		}

		if (false == SJJ1310.KeyType.hasValue(srcKeyType)) {
			log.error("Value of parameter srcKeyType <%#X> Invalid.", srcKeyType);
			throw new TAException("Value of parameter srcKeyType <%#X> Invalid.", srcKeyType);
		}
		String srcKeyIndex = null;
		if (srcKey instanceof Integer) {
			if ((Integer)srcKey > 2048 || (Integer)srcKey < 1) {
				log.error("Value of parameter srcKeyIndex Invalid, between '1' and '2048'");
				throw new TAException("Value of parameter srcKeyIndex Invalid, between '1' and '2048'");
			}
			srcKeyIndex = String.format("K%04d", (Integer)srcKey);
		} else if (srcKey instanceof String) {
			srcKeyIndex = (String)srcKey;
		} else {
			log.error("Type of parameter srcKey Invalid, 'int' or 'String'.");
			throw new TAException("Type of parameter srcKey Invalid, 'int' or 'String'.");
		}

		if (disperFactor.length() != 0 && (disperFactor.length() % 16 != 0)) {
			log.error("Value of parameter disperFactor <null> Invalid.", disperFactor);
			throw new TAException("Value of parameter disperFactor <null> Invalid.", disperFactor);
		}

		if (sessionType < 0 || sessionType > 5) {
			log.error("Value of parameter sessionType <%d> Invalid.", sessionType);
			throw new TAException("Value of parameter sessionType <%d> Invalid.", sessionType);
		}
		if (sessionType == 1 || sessionType == 2 || sessionType == 5) {
			if (sessionFactor.length() != 16 && sessionFactor.length() != 32) {
				log.error("Value of parameter sessionFactor <%s> Invalid.", sessionFactor);
				throw new TAException("Value of parameter sessionFactor <%s> Invalid.", sessionFactor);
			}
		}

		if (padFlag > 5 && padFlag < 10 && padFlag > 11) {
			log.error("Value of parameter padFlag <%d> Invalid.", padFlag);
			throw new TAException("Value of parameter padFlag <%d> Invalid.", padFlag);
		}

		// Unlike the hex overload, this one takes raw bytes directly, so null is rejected here and
		// no hex conversion is done.
		if (inData == null || inData.length == 0) {
			log.error("Value of parameter inData <null> Invalid.", inData);
			throw new TAException("Value of parameter inData <null> Invalid.", inData);
		}

		// 根据算法类型设置IV的值
		if (algType == 1 || algType == 3) {
			if (IV.length() != 16 && IV.length() != 32) {
				log.error("Value of parameter IV <%s> Invalid.", IV);
				throw new TAException("Value of parameter IV <%s> Invalid.", IV);
			}
		} else {
			IV = new String();
		}

		Bytes buff = null;
		// 构造请求
		if (sessionType == 1 ||  sessionType == 2 || sessionType == 5) {
			buff = SJJ1310.Commands.CommandS0.packageBuffer("%02d%02d%03X%s%02d%s%02d%s%02d%04X",
					algType, keyLength, srcKeyType, srcKeyIndex, disperFactor.length() / 32,
					disperFactor, sessionType, sessionFactor, padFlag, inData.length
			);
			buff.writeBytes(inData);
			buff.writeString(IV);
		} else {
			buff = SJJ1310.Commands.CommandS0.packageBuffer("%02d%02d%03X%s%02d%s%02d%02d%04X",
					algType, keyLength, srcKeyType, srcKeyIndex, disperFactor.length() / 32,
					disperFactor, sessionType, padFlag, inData.length
			);
			buff.writeBytes(inData);
			buff.writeString(IV);
		}

		// 发送接收
		byte[] sendBuff = buff.getBytes();
		byte[] respBuff = comm.buffSwap(sendBuff);
		int	ret = SJJ1310.Commands.CommandS0.checkResponse(respBuff);
		if (ret != 0)
		{
			log.error(SJJ1310.ErrorCodes.getInstance(ret), "Failed.");
			log.debug("Message %s", sendBuff);
			log.debug("Response %s", respBuff);
			throw new TAException(SJJ1310.ErrorCodes.getInstance(ret), "Failed.");
		}

		// 解析响应
		String param[] = new String[2];
		buff  = new Bytes(respBuff);
		// Same offset as the hex overload: the MAC starts 4 characters into the reply.
		buff.setOffset(4);

		// MAC长度：keyLength个位为0时取16，否则取个位数
		int macLen = (keyLength % 10 == 0) ? 16 : (keyLength % 10);
		param[0] = buff.ReadString(macLen * 2);
		if (param[0] == null) {
			log.error("Response Buffer abnormal.");
			log.debug("Message %s", sendBuff);
			log.debug("Response %s", respBuff);
			throw new TAException("Response Buffer abnormal.");
		}

		if (buff.remainLength() > 0) {
			// The session key is optional and is read only if data remains, so param[1] may be
			// null.
			param[1] = buff.ReadString();
		}

		return param;
	}

	/**
	 * 将密钥服务中心，发送工作密钥到密码机中，将使用密钥加密上级密钥
	 * ( A8 )
	 *
	 * @param keyType   密钥种类 ZINI/ ZPK / ZTMK / ZMK / ZMK(VISA3) / ZAK ……
	 * @param zmkKey   加密密钥(使用ZPK或ZAK 密钥加密母密钥)
	 * @param encKeyByLmk  密钥密文(32字节密钥密文)
	 * @param keyFlag 颁发密钥标志
	 * @return [密钥密文(8/16/32 hex string),检验值(hex string)]（类型为字符串数组）
	 * @throws TAException     	密钥标志错误/密钥索引号错误
	 */
	public String[] exportWorkKey_A8
	(
		int keyType, Object zmkKey, Object encKeyByLmk, char keyFlag
	) throws TAException
	{
		if (false == SJJ1310.KeyType.hasValue(keyType)) {
			log.error("Value of parameter keyType <%#X> Invalid.", keyType);
			throw new TAException("Value of parameter keyType <%#X> Invalid.", keyType);
		}

		String zmkKeyStr = null;
		if (zmkKey instanceof Integer) {
			if ((Integer)zmkKey > 2048 || (Integer)zmkKey < 1) {
				log.error("Value of parameter zmkKeyIndex Invalid, between '1' and '2048'");
				throw new TAException("Value of parameter zmkKeyIndex Invalid, between '1' and '2048'");
			}
			zmkKeyStr = String.format("K%04d", (Integer)zmkKey);
		} else if (zmkKey instanceof String) {
			zmkKeyStr = (String)zmkKey;
		} else {
			log.error("Type of parameter srcKey Invalid, 'int' or 'String'.");
			throw new TAException("Type of parameter srcKey Invalid, 'int' or 'String'.");
		}

		String encKeyIndexByLmk = null;
		if (encKeyByLmk instanceof Integer) {
			if ((Integer)encKeyByLmk > 2048 || (Integer)encKeyByLmk < 1) {
				log.error("Value of parameter encKeyByLmkIndex Invalid, between '1' and '2048'");
				throw new TAException("Value of parameter encKeyByLmkIndex Invalid, between '1' and '2048'");
			}
			encKeyIndexByLmk = String.format("K%04d", (Integer)encKeyByLmk);
		} else if (encKeyByLmk instanceof String) {
			encKeyIndexByLmk = (String)encKeyByLmk;
		} else {
			log.error("Type of parameter srcKey Invalid, 'int' or 'String'.");
			throw new TAException("Type of parameter srcKey Invalid, 'int' or 'String'.");
		}
		// A8 accepts only the flags R, L, X, Y, Z and P. T, U and K fall through to the rejection,
		// the same as any unknown flag.
		switch (keyFlag)
		{
			case 'R':
			case 'L':
			case 'X':
			case 'Y':
			case 'Z':
			case 'P':
				break;
			case 'T':
			case 'U':
			case 'K':
			default:
				log.error("Value of parameter keyFlag <%c> Invalid.", keyFlag);
				throw new TAException("Value of parameter keyFlag <%c> Invalid.", keyFlag);
		}

		// The key type is sent as 3 hex digits, so 0x1 becomes "001". The key references follow
		// with no separator, so their lengths are fixed by their own formats.
		byte[] sendBuff = SJJ1310.Commands.CommandA8.packageBuffer("%03X%s%s%c",
			keyType, zmkKeyStr, encKeyIndexByLmk, keyFlag
		).getBytes();

		// 发送接收
		byte[] respBuff = comm.buffSwap(sendBuff);// 发送将生效的命令
		int	ret = SJJ1310.Commands.CommandA8.checkResponse(respBuff);
		if (ret != 0)
		{
			log.error(SJJ1310.ErrorCodes.getInstance(ret), "Failed.");
			log.debug("Message %s", sendBuff);
			log.debug("Response %s", respBuff);
			throw new TAException(SJJ1310.ErrorCodes.getInstance(ret), "Failed.");
		}

		// 解析响应
		String param[] = new String[2];
		Bytes buff  = new Bytes(respBuff);
		buff.setOffset(4);

		// 读取密钥密文（末尾16位为校验值）
		param[0] = buff.ReadString(buff.remainLength() - 16);// 密钥（密钥密文）
		if (param[0] == null) {
			log.error("Response Buffer abnormal.");
			log.debug("Message %s", sendBuff);
			log.debug("Response %s", respBuff);
			throw new TAException("Response Buffer abnormal.");
		}

		// 读取密钥校验值
		param[1] = buff.ReadString();// 校验值(KCV)
		if (param[0] == null || param[1].length() != 16) {
			log.error("Response Buffer abnormal.");
			log.debug("Message %s", sendBuff);
			log.debug("Response %s", respBuff);
			throw new TAException("Response Buffer abnormal.");
		}

		return param;
	}

	/**
	 * 将密钥服务中心，发送工作密钥到密码机中，由ZPK/ZAK加密工作密钥 ( A6 )
	 *
	 * @param keyType   密钥种类 ZINI/ ZPK / ZTMK / ZMK / ZMK(VISA3) / ZAK ……
	 * @param zmkKey   加密密钥(使用ZPK或ZAK 密钥加密母密钥)
	 * @param encKeyByZmk  密钥密文(32字节密钥密文)
	 * @param keyFlag 颁发密钥标志
	 * @param keyKind 密钥种类 S:发卡行与终端间存储器K:发卡行与终端间通信
	 * @param keyIndex MST 终端密钥索引 ( 'K' 种类时 ),密钥指定位置，'S'种类时为0
	 * @param keyLabel  密钥标签 ( 'K' 种类时 ) 'S'种类时为""
	 * @return [密钥密文(32 hex string),检验值(16 hex string)]（类型为字符串数组）
	 * @throws TAException     	密钥标志错误/密钥索引号错误
	 */
	public String[] importWorkKey_A6
	(
		int keyType, Object zmkKey, Object encKeyByZmk, char keyFlag, char keyKind,
		int keyIndex, String keyLabel
	) throws TAException
	{
		if (false == SJJ1310.KeyType.hasValue(keyType)) {
			log.error("Value of parameter keyType <%#X> Invalid.", keyType);
			throw new TAException("Value of parameter keyType <%#X> Invalid.", keyType);
		}

		String zmkKeyStr = null;
		if (zmkKey instanceof Integer) {
			if ((Integer)zmkKey > 2048 || (Integer)zmkKey < 1) {
				log.error("Value of parameter zmkKeyIndex Invalid, between '1' and '2048'");
				throw new TAException("Value of parameter zmkKeyIndex Invalid, between '1' and '2048'");
			}
			zmkKeyStr = String.format("K%04d", (Integer)zmkKey);
		} else if (zmkKey instanceof String) {
			zmkKeyStr = (String)zmkKey;
		} else {
			log.error("Type of parameter srcKey Invalid, 'int' or 'String'.");
			throw new TAException("Type of parameter srcKey Invalid, 'int' or 'String'.");
		}

		String encKeyIndexByZmk = null;
		if (encKeyByZmk instanceof Integer) {
			if ((Integer)encKeyByZmk > 2048 || (Integer)encKeyByZmk < 1) {
				log.error("Value of parameter encKeyByZmkIndex Invalid, between '1' and '2048'");
				throw new TAException("Value of parameter encKeyByZmkIndex Invalid, between '1' and '2048'");
			}
			encKeyIndexByZmk = String.format("K%04d", (Integer)encKeyByZmk);
		} else if (encKeyByZmk instanceof String) {
			encKeyIndexByZmk = (String)encKeyByZmk;
		} else {
			log.error("Type of parameter srcKey Invalid, 'int' or 'String'.");
			throw new TAException("Type of parameter srcKey Invalid, 'int' or 'String'.");
		}

		// A6 also accepts T and U, which A8 rejects, while K is still refused.
		switch (keyFlag)
		{
			case 'R':
			case 'L':
			case 'X':
			case 'Y':
			case 'Z':
			case 'P':
				break;
			case 'T':
			case 'U':
				break;
			case 'K':
			default:
				log.error("Value of parameter keyFlag <%c> Invalid.", keyFlag);
				throw new TAException("Value of parameter keyFlag <%c> Invalid.", keyFlag);
		}

		// Only key kind 'K' stores the key on the device, so only it needs an index from 1 to 2048
		// and a label of at most 16 characters. Other kinds ignore keyIndex and keyLabel.
		if (keyKind == 'K')
		{
			if (keyIndex > 2048 || keyIndex < 1)
			{
				log.error("Value of parameter keyIndex <%d> Invalid.", keyIndex);
				throw new TAException("Value of parameter keyIndex <%d> Invalid.", keyIndex);
			}
			if (keyLabel.length() > 16)
			{
				log.error("Value of parameter keyLabel <%s> Invalid.", keyLabel);
				throw new TAException("Value of parameter keyLabel <%s> Invalid.", keyLabel);
			}
		}

		Bytes buff = null;
		if (keyKind == 'K')
		{    // 存储密钥
			// The stored form appends the kind, the index as 4 digits, and the label length as 2
			// digits before the label. For example, index 5 with label "ABC" is sent as "0005"
			// then "03ABC".
			buff =  SJJ1310.Commands.CommandA6.packageBuffer("%03X%s%s%c%c%04d%02d%s", keyType,
				zmkKeyStr, encKeyIndexByZmk, keyFlag, keyKind,
				keyIndex, keyLabel.length(), keyLabel
			);
		}
		else
		{    //  加载
			// The load form ends right after keyFlag, so keyKind itself is not sent.
			buff =  SJJ1310.Commands.CommandA6.packageBuffer("%03X%s%s%c", keyType, zmkKeyStr, encKeyIndexByZmk, keyFlag);
		}

		// 发送接收
		byte[] sendBuff = buff.getBytes();
		byte[] respBuff = comm.buffSwap(sendBuff);// 发送将生效的命令
		int	ret = SJJ1310.Commands.CommandA6.checkResponse(respBuff);
		if (ret != 0)
		{
			log.error(SJJ1310.ErrorCodes.getInstance(ret), "Failed.");
			log.debug("Message %s", sendBuff);
			log.debug("Response %s", respBuff);
			throw new TAException(SJJ1310.ErrorCodes.getInstance(ret), "Failed.");
		}

		// 解析响应
		String param[] = new String[2];
		buff  = new Bytes(respBuff);
		buff.setOffset(4);

		// 读取密钥密文（末尾16位为校验值）
		param[0] = buff.ReadString(buff.remainLength() - 16);// 密钥（密钥密文）
		if (param[0] == null) {
			log.error("Response Buffer abnormal.");
			log.debug("Message %s", sendBuff);
			log.debug("Response %s", respBuff);
			throw new TAException("Response Buffer abnormal.");
		}

		// 读取密钥校验值
		param[1] = buff.ReadString();// 校验值(KCV)
		if (param[1] == null || param[1].length() != 16) {
			log.error("Response Buffer abnormal.");
			log.debug("Message %s", sendBuff);
			log.debug("Response %s", respBuff);
			throw new TAException("Response Buffer abnormal.");
		}

		return param;
	}

	/**
	 * 加载打印格式( PA )
	 *
	 */
	public String[] loadPrintFormat_PA(String data) throws TAException
	{
		// Empty print data is rejected before any request is built.
		if (data.length() == 0)
		{
			log.error("Value of parameter data <%s> Invalid.", data);
			throw new TAException("Value of parameter data <%s> Invalid.", data);
		}

		// The print format text is sent as given, with no length prefix.
		Bytes buff =  SJJ1310.Commands.CommandPA.packageBuffer("%s", data);

		// 发送接收
		byte[] sendBuff = buff.getBytes();
		byte[] respBuff = comm.buffSwap(sendBuff);// 发送将生效的命令
		int	ret = SJJ1310.Commands.CommandPA.checkResponse(respBuff);
		if (ret != 0)
		{
			log.error(SJJ1310.ErrorCodes.getInstance(ret), "Failed.");
			log.debug("Message %s", sendBuff);
			log.debug("Response %s", respBuff);
			throw new TAException(SJJ1310.ErrorCodes.getInstance(ret), "Failed.");
		}

		// 解析响应数据
		buff  = new Bytes(respBuff);
		// The PA reply is read from offset 2, not 4 like the other commands, and the remaining
		// text must be exactly 2 characters long.
		buff.setOffset(2);

		// 读取响应结果
		String param[] = new String[1];
		param[0] = buff.ReadString();
		if (param[0] == null || param[0].length() != 2)
		{
			log.error("Response Buffer abnormal.");
			log.debug("Message %s", sendBuff);
			log.debug("Response %s", respBuff);
			throw new TAException("Response Buffer abnormal.");
		}

		return param;
	}

}
