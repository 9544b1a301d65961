package cn.torbenia.baseapi.SJJ1310;
import cn.torbenia.duty.ErrorCodes;
import cn.torbenia.duty.drivers.SJJ1310;
import cn.torbenia.exceptions.TAException;
import cn.torbenia.structures.Bytes;

/**
 * SJJ1310 加密机 - 硬件库类。
 */
public class HardLib extends cn.torbenia.baseapi.HardLib {
    
	/**
	 * 
	 * 生成密钥（A0 指令）
	 * 
	 * @param algFlag
	 *            密钥类型，须为 {@link SJJ1310.KeyType} 中的取值
	 * @param lmkKeyFlag
	 *            密钥，经 KeyUtil.getKey 转换后送入指令
	 * @param lmkKeyType
	 *            LMK 密钥标识，取值为 'L'、'P'、'R'、'T'、'U'、'X'、'Y'、'Z'
	 * @param pairLen
	 *            大于 0 且小于 2048 时，以 K%04d 格式与密钥标签一同送入指令；否则不送
	 * @param lbl
	 *            密钥标签，最长16字节，超出部分被截掉
	 * @return 如下格式的字符串数组：
	 *         <ol>
	 *         <li><code>String</code> 第一段输出数据</li>
	 *         <li><code>String</code> 第二段输出数据</li>
	 *         <li><code>String</code> 16个字符的校验值</li>
	 *         </ol>
	 * @throws TAException
	 */
	public String[] A0_GenWorkKey(int algFlag, Object lmkKeyFlag, char lmkKeyType,
			int pairLen, String lbl) throws TAException {
		// The key type goes into the command as three hex digits (%03X), so only values listed in
		// the key type set are accepted.
		if(!SJJ1310.KeyType.hasValue(algFlag))
		{
			log.error(ErrorCodes.FRMERR_PARAMETER_VALUE, 
					"Value of parameter keyType <%#X> Invalid.", algFlag);
			throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE, 
					"Value of parameter keyType <%#X> Invalid.", algFlag);
		}
		byte[] send, rcv;
		String fmt;
		switch (lmkKeyType)
		{
		case 'R':
		case 'X': case 'Y':
		case 'T':case 'L':
		case 'Z':case 'U':
		case 'P':
			break;
		default:
			log.error(ErrorCodes.FRMERR_PARAMETER_VALUE, 
					"Value of parameter lmkKeyFlag <%c> Invalid", lmkKeyType);
			throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE, 
					"Value of parameter lmkKeyFlag <%c> Invalid", lmkKeyType);
		}
		Bytes bData;
		// Only a pairLen strictly between 0 and 2048 adds the K field with a label; 0, negative
		// values and 2048 or more all send the shorter command with no label.
		if (pairLen <= 0 || pairLen >= 2048) {
			// The LMK identifier is put into the command twice, on either side of the converted
			// key.
			fmt = "1%03X%c%s%c"; // fmt是指令格式
			bData = SJJ1310.Commands.CommandA0.packageBuffer(fmt, algFlag, lmkKeyType, 
					KeyUtil.getKey(lmkKeyFlag), lmkKeyType);
		} else {
			// A null label is sent as an empty label with a two-digit length of 00, so the K field
			// is always complete.
			if (lbl == null ) lbl = "";
			if (lbl.length() > 16) {
				log.warn("Length of keyLable <%d> too large.", lbl.length());
				// The label is cut to 16 characters so its length always fits the two-digit %02d
				// field.
				lbl = lbl.substring(0, 16);
			}
			fmt = "1%03X%c%s%cK%04d%02d%s";
			bData = SJJ1310.Commands.CommandA0.packageBuffer(fmt, algFlag, lmkKeyType,
					KeyUtil.getKey(lmkKeyFlag), lmkKeyType, pairLen,
					lbl.length(), lbl);
		}

		send = bData.getBytes();
		rcv = comm.buffSwap(send);
		int iErr = SJJ1310.Commands.CommandA0.checkResponse(rcv);
		if (iErr != 0) {
			log.error(SJJ1310.ErrorCodes.getInstance(iErr), "Failed.");
			log.debug("Message %s", (Object) send);
			log.debug("Response %s", (Object) rcv);
			throw new TAException(SJJ1310.ErrorCodes.getInstance(iErr), "Failed.");
		}

		String[] keyBlock = new String[3];
		// 获取密钥
		Bytes bRet = new Bytes(rcv);
		bRet.setOffset(4);
		// The response after the 4-character header ends in a 16-character check value; half of
		// what comes before it is read here as the first block. Example: 52 characters remaining
		// gives (52 - 16) / 2 = 18 characters.
		keyBlock[0] = bRet.ReadString((bRet.remainLength() - 16) / 2);
		if(keyBlock[0] == null)
		{
			log.error(ErrorCodes.FRMERR_SOCKET, "Response Buffer abnormal.");
			log.debug("Message %s", (Object) send);
			log.debug("Response %s", (Object) rcv);
			throw new TAException(ErrorCodes.FRMERR_SOCKET,
					"Response Buffer abnormal.");
		}
		// Whatever lies between the first block and the last 16 characters becomes the second
		// block, so an odd-length middle part makes this block one character longer than the
		// first.
		keyBlock[1] = bRet.ReadString(bRet.remainLength()-16);
		// This tests keyBlock[0] again, which already passed above, so a null second block is not
		// caught here.
		if(keyBlock[0] == null)
		{
			log.error(ErrorCodes.FRMERR_SOCKET, "Response Buffer abnormal.");
			log.debug("Message %s", (Object) send);
			log.debug("Response %s", (Object) rcv);
			throw new TAException(ErrorCodes.FRMERR_SOCKET,
					"Response Buffer abnormal.");
		}
		keyBlock[2] = bRet.ReadString();
		// The check value must be exactly the 16 characters left; any other count means the length
		// split above did not match the response.
		if(keyBlock[2] == null || keyBlock[2].length()!=16)
		{
			log.error(ErrorCodes.FRMERR_SOCKET, "Response Buffer abnormal.");
			log.debug("Message %s", (Object) send);
			log.debug("Response %s", (Object) rcv);
			throw new TAException(ErrorCodes.FRMERR_SOCKET,
					"Response Buffer abnormal.");
		}
		return keyBlock;
	}
	
	/**
	 * 
	 * 数据加密（D3 指令）
	 * 
	 * @param type
	 *            算法类型，0-3；为 1、2、3 时须给出 IV
	 * @param srcKeyType
	 *            源密钥类型，须为 {@link SJJ1310.KeyType} 中的取值
	 * @param keyIndex
	 *            int 时为密钥索引（1-2048，以 K%04d 格式送出）；String 时原样送出
	 * @param disperFactor
	 *            分散因子，每16个字符为一级
	 * @param algID
	 *            会话类型，0-4；为 1、2 时须给出4个字符的会话因子
	 * @param sessionFactor
	 *            会话因子
	 * @param padFlag
	 *            填充标识
	 * @param inData
	 *            数据，不可为空
	 * @param iv
	 *            初始化变量IV，16或32个字符；type 为 0 时不用
	 * @return 加密后的密文。
	 * @throws TAException
	 */
	public String[] DataEnc_D3(int type, int srcKeyType,Object keyIndex , String disperFactor, int algID,String sessionFactor,
    		int padFlag,String inData,String iv) throws TAException
	{
		if(type <0 || type>3)
		{
			log.error("Value of parameter algType <%d> Invalid.", type);
			throw new TAException("Value of parameter algType <%d> Invalid.", type);
		}
		if(!SJJ1310.KeyType.hasValue(srcKeyType))
		{
			log.error("Value of parameter srcKeyType <%#X> Invalid.", srcKeyType);
			throw new TAException("Value of parameter srcKeyType <%#X> Invalid.", srcKeyType);
		}
		String mkIdx = null;
		// Integer indexes are formatted as K plus four digits, for example 7 becomes K0007. String
		// indexes are sent unchecked.
		if(keyIndex instanceof Integer)
		{
			if(((Integer)keyIndex).intValue()>2048 || ((Integer)keyIndex).intValue()<1)
			{
				log.error("Value of parameter srcKeyIndex Invalid, between '1' and '2048'");
				throw new TAException("Value of parameter keyIndex Invalid, between '1' and '2048'");
			}
			mkIdx = String.format("K%04d", (Integer)keyIndex);
		}else if(keyIndex instanceof String)
		{
			mkIdx = (String)keyIndex;
		}else{
			log.error("Type of parameter srcKey Invalid,it must be 'int' or 'String'.");
			throw new TAException("Type of parameter srcKey Invalid, it must be 'int' or 'String'.");
		}
		if(algID < 0 || algID > 4)
		{
			log.error("Value of parameter sessionType <%d> Invalid.", algID);
			throw new TAException("Value of parameter sessionType <%d> Invalid.", algID);
		}
		if(algID == 1 || algID == 2)
		{
			// The session factor is checked only for session types 1 and 2, so it may be null for
			// the others.
			if(sessionFactor.length()!= 4)
			{
				log.error("Value of parameter sessionFactor <%s> Invalid.", sessionFactor);
				throw new TAException("Value of parameter sessionFactor <%s> Invalid.", sessionFactor);
			}
		}
		// Accepted padFlag values are 0 through 5, 10 and 11 (negatives are not rejected); it is
		// sent as two decimal digits.
		if((padFlag>5 && padFlag<10) || padFlag>11)
		{
			log.error("Value of parameter padFlag <%d> Invalid.", padFlag);
			throw new TAException("Value of parameter padFlag <%d> Invalid.", padFlag);
		}
		if(inData.length() == 0)
		{
			log.error("Value of parameter inData <%s> Invalid.", inData);
			throw new TAException("Value of parameter inData <%s> Invalid.", inData);
		}
		if(type ==1 || type ==2 || type ==3 )
		{
			if(iv.length()!=16 && iv.length()!=32)
			{
				log.error("Value of parameter IV <%s> Invalid.", iv);
				throw new TAException("Value of parameter IV <%s> Invalid.", iv);
			}
		}else{
			// With type 0 the IV is cleared, so a caller's IV is ignored and the final %s adds
			// nothing.
			iv = "";
		}
		Bytes bData;
		String fmt;
		if(algID != 1 && algID != 2)
		{
			// When the session type is not 1 or 2, the session factor field is left out of the
			// command completely.
			fmt = "%02d%03X%s%02d%s%02d%02d%04X%s%s";
			// The data length goes out as four hex digits of byte count, so inData is taken as a
			// hex string with two characters per byte. Example: 32 characters are sent as 0010.
			bData = SJJ1310.Commands.CommandD3.packageBuffer(fmt,type,srcKeyType,mkIdx,
					disperFactor.length()/16, disperFactor,algID,padFlag,inData.length()/2,inData, iv);
		}else{
			fmt = "%02d%03X%s%02d%s%02d%s%02d%04X%s%s";
			bData = SJJ1310.Commands.CommandD3.packageBuffer(fmt,type,srcKeyType,mkIdx,
					disperFactor.length()/16, disperFactor,algID,sessionFactor,padFlag,inData.length()/2,inData, iv);
		}
		
		byte[] send = bData.getBytes();
		byte[] rcv = comm.buffSwap(send);
		int iErr = SJJ1310.Commands.CommandD3.checkResponse(rcv);
		if (iErr != 0) {
			log.error(SJJ1310.ErrorCodes.getInstance(iErr), "Failed.");
			log.debug("Message %s",(Object)send);
			log.debug("Response %s",(Object)rcv);
			throw new TAException(SJJ1310.ErrorCodes.getInstance(iErr), "Failed.");
		}

		String[] retVal = new String[1];
		// 获取输出数据Cipher
		Bytes bRet = new Bytes(rcv);
		bRet.setOffset(4);
		// Four hex characters after the 4-character header give the output length in bytes; it is
		// doubled because the data is read as two characters per byte. Example: "0010" means 16
		// bytes, so 32 characters are read.
		retVal[0] = bRet.ReadString(bRet.ReadInteger(4, 16) * 2);
		if(retVal[0]==null)
		{
			log.error("Response Buffer abnormal.");
			log.debug("Message %s",(Object)send);
			log.debug("Response %s",(Object)rcv);
			throw new TAException("Response Buffer abnormal.");
		}
		return retVal;				
	}
	
	/**
	 * 
	 * 数据解密（D4 指令）
	 * 
	 * @param type
	 *            算法类型，0-3；为 1、2、3 时须给出 IV
	 * @param srcKeyType
	 *            源密钥类型，须为 {@link SJJ1310.KeyType} 中的取值
	 * @param keyIndex
	 *            int 时为密钥索引（1-2048，以 K%04d 格式送出）；String 时原样送出
	 * @param disperFactor
	 *            分散因子，长度为0或16的倍数
	 * @param sessionType
	 *            会话类型，0-4；为 1、2 时须给出4个字符的会话因子
	 * @param sessionFactor
	 *            会话因子
	 * @param padFlag
	 *            填充标识
	 * @param cipher
	 *            密文，不可为空
	 * @param iv
	 *            初始化变量IV，16或32个字符；type 为 0 时不用
	 * @return 解密后的明文
	 * @throws TAException
	 */
	public String[] DataDec_D4(int type, int srcKeyType,
			Object keyIndex, String disperFactor, int sessionType,
			String sessionFactor, int padFlag, String cipher, String iv)
			throws TAException {
		if (type < 0 || type > 3) {
			log.error("Value of parameter algType <%d> Invalid.", type);
			throw new TAException("Value of parameter algType <%d> Invalid.",
					type);
		}
		if (!SJJ1310.KeyType.hasValue(srcKeyType)) {
			log.error("Value of parameter srcKeyType <%#X> Invalid.",
					srcKeyType);
			throw new TAException("Value of parameter srcKeyType <%#X> Invalid.",
					srcKeyType);
		}
		String mkIdx = null;
		if (keyIndex instanceof Integer) {
			if (((Integer) keyIndex).intValue() > 2048
					|| ((Integer) keyIndex).intValue() < 1) {
				log
						.error("Value of parameter srcKeyIndex Invalid, between '1' and '2048'");
				throw new TAException(
						"Value of parameter srcKeyIndex Invalid, between '1' and '2048'");
			}
			mkIdx = String.format("K%04d", (Integer) keyIndex);
		} else if (keyIndex instanceof String) {
			mkIdx = (String) keyIndex;
		} else {
			log.error(
					"Type of parameter srcKey Invalid, 'int' or 'String'.");
			throw new TAException(
					"Type of parameter srcKey Invalid, 'int' or 'String'.");
		}
		// Dispersion data must be empty or made of whole 16-character levels, since the level
		// count is sent as length / 16.
		if (disperFactor.length() != 0 && disperFactor.length() % 16 != 0) {
			log.error("Value of parameter disperFactor <null> Invalid.",
					disperFactor);
			throw new TAException(
					"Value of parameter disperFactor <null> Invalid.",
					disperFactor);
		}
		if (sessionType < 0 || sessionType > 4) {
			log
					.error("Value of parameter sessionType <%d> Invalid.",
							sessionType);
			throw new TAException(
					"Value of parameter sessionType <%d> Invalid.", sessionType);
		}
		if (sessionType == 1 || sessionType == 2) {
			if ( sessionFactor.length() != 4) {
				log.error(
						"Value of parameter sessionFactor <%s> Invalid.",
						sessionFactor);
				throw new TAException(
						"Value of parameter sessionFactor <%s> Invalid.",
						sessionFactor);
			}
		}
		if ((padFlag > 5 && padFlag < 10) || padFlag > 11) {
			log.error("Value of parameter padFlag <%d> Invalid.", padFlag);
			throw new TAException("Value of parameter padFlag <%d> Invalid.",
					padFlag);
		}
		if (cipher.length() == 0) {
			log.error("Value of parameter cipher <null> Invalid.", cipher);
			throw new TAException(
					"Value of parameter cipher <null> Invalid.", cipher);
		}
		if (type == 1 || type == 2 || type == 3) {
			if (iv.length() != 16 && iv.length() != 32) {
				log.error("Value of parameter IV <%s> Invalid.", iv);
				throw new TAException("Value of parameter IV <%s> Invalid.", iv);
			}
		} else {
			iv = "";
		}
		Bytes bData;
		String fmt;
		if (sessionType != 1 && sessionType != 2) {
			fmt = "%02d%03X%s%02d%s%02d%02d%04X%s%s";
			bData = SJJ1310.Commands.CommandD4.packageBuffer(fmt, type,
					srcKeyType, mkIdx, disperFactor.length() / 16,
					disperFactor, sessionType, padFlag, cipher
							.length() / 2, cipher, iv);
		} else {
			fmt = "%02d%03X%s%02d%s%02d%s%02d%04X%s%s";
			bData = SJJ1310.Commands.CommandD4.packageBuffer(fmt, type,
					srcKeyType, mkIdx, disperFactor.length() / 16,
					disperFactor, sessionType, sessionFactor, padFlag,
					cipher.length() / 2, cipher, iv);
		}

		byte[] send = bData.getBytes();
		byte[] rcv = comm.buffSwap(send);
		int iErr = SJJ1310.Commands.CommandD4.checkResponse(rcv);
		if (iErr != 0) {
			log.error(SJJ1310.ErrorCodes.getInstance(iErr), "Failed.");
			log.debug("Message %s",(Object)send);
			log.debug("Response %s",(Object)rcv);
			throw new TAException(SJJ1310.ErrorCodes.getInstance(iErr), "Failed.");
		}

		String[] retVal = new String[1];
		// 获取输出数据
		Bytes bRet = new Bytes(rcv);
		bRet.setOffset(4);
		// The length field is parsed here as four hex characters and doubled into a character
		// count, in the same way as for encryption.
		retVal[0] = bRet.ReadString(Integer.parseInt(bRet.ReadString(4), 16) * 2);
		if (retVal[0] == null) {
			log.error("Response Buffer abnormal.");
			log.debug("Message %s", (Object) send);
			log.debug("Response %s", (Object) rcv);
			throw new TAException("Response Buffer abnormal.");
		}
		return retVal;
	}

	/**
	 * 
	 * MAC的检验（D1 指令）
	 * 
	 * @param type
	 *            算法类型，1 或 3
	 * @param macType
	 *            MAC类型
	 * @param srcKeyType
	 *            源密钥类型，须为 {@link SJJ1310.KeyType} 中的取值
	 * @param keyIndex
	 *            int 时为密钥索引（1-2048，以 K%04d 格式送出）；String 时原样送出
	 * @param disperFactor
	 *            分散因子，长度为0或16的倍数
	 * @param sessionType
	 *            会话类型，0-4；为 1、2 时须给出4个字符的会话因子
	 * @param sessionFactor
	 *            会话因子
	 * @param padFlag
	 *            填充标识
	 * @param inData
	 *            计算MAC的数据，不可为空
	 * @param iv
	 *            初始化变量IV，16或32个字符
	 * @param MAC
	 *            待检验的MAC，不可为空
	 * @return 响应码为 "00" 时为 true，否则为 false
	 * 
	 * @throws TAException
	 */
	public boolean CheckMAC_D1(int type, int macType, int srcKeyType,Object keyIndex,
			String disperFactor, int sessionType, String sessionFactor, int padFlag,
			String inData, String iv, String MAC) throws TAException {

		if (type != 1 && type != 3) {
			log.error("Value of parameter algType <%d> Invalid.", type);
			throw new TAException("Value of parameter algType <%d> Invalid.", type);
		}
		if (!SJJ1310.KeyType.hasValue(srcKeyType)) {
			log.error("Value of parameter srcKeyType <%#X> Invalid.",
					srcKeyType);
			throw new TAException("Value of parameter srcKeyType <%#X> Invalid.",
					srcKeyType);
		}
		String mkIdx = null;
		if (keyIndex instanceof Integer) {
			if (((Integer) keyIndex).intValue() > 2048
					|| ((Integer) keyIndex).intValue() < 1) {
				log
						.error("Value of parameter srcKeyIndex Invalid, between '1' and '2048'");
				throw new TAException(
						"Value of parameter srcKeyIndex Invalid, between '1' and '2048'");
			}
			mkIdx = String.format("K%04d", (Integer) keyIndex);
		} else if (keyIndex instanceof String) {
			mkIdx = (String) keyIndex;
		} else {
			log.error(
					"Type of parameter srcKey Invalid, 'int' or 'String'.");
			throw new TAException(
					"Type of parameter srcKey Invalid, 'int' or 'String'.");
		}
		if (disperFactor.length() != 0
				&& disperFactor.length() % 16 != 0) {
			log.error(
					"Value of parameter disperFactor <null> Invalid.",
					disperFactor);
			throw new TAException(
					"Value of parameter disperFactor <null> Invalid.",
					disperFactor);
		}
		if (sessionType < 0 || sessionType > 4) {
			log
					.error("Value of parameter sessionType <%d> Invalid.",
							sessionType);
			throw new TAException(
					"Value of parameter sessionType <%d> Invalid.", sessionType);
		}
		if ((sessionType == 1 || sessionType == 2)) {
			if ( sessionFactor.length() != 4) {
				log.error(
						"Value of parameter sessionFactor <%s> Invalid.",
						sessionFactor);
				throw new TAException(
						"Value of parameter sessionFactor <%s> Invalid.",
						sessionFactor);
			}
		}
		if ((padFlag > 5 && padFlag < 10) || padFlag > 11) {
			log.error("Value of parameter padFlag <%d> Invalid.", padFlag);
			throw new TAException("Value of parameter padFlag <%d> Invalid.",
					padFlag);
		}
		if (inData.length() == 0) {
			log.error("Value of parameter inData <null> Invalid.", inData);
			throw new TAException(
					"Value of parameter inData <null> Invalid.", inData);
		}
		// D1 always needs an IV, because both of its types (1 and 3) use one.
		if (iv.length() != 16 && iv.length() != 32) {
			log.error("Value of parameter IV <%s> Invalid.", iv);
			throw new TAException("Value of parameter IV <%s> Invalid.", iv);
		}
		if (MAC.length() == 0) {
			log.error("Value of parameter MAC <null> Invalid.", MAC);
			throw new TAException("Value of parameter MAC <null> Invalid.", MAC);
		}
		Bytes bData;
		String fmt;
		if (sessionType != 1 && sessionType != 2) {
			// The MAC follows the IV at the end of the command, and macType is sent as two decimal
			// digits right after the algorithm type.
			fmt = "%02d%02d%03X%s%02d%s%02d%02d%04X%s%s%s";
			bData = SJJ1310.Commands.CommandD1.packageBuffer(fmt, type,
					macType, srcKeyType, mkIdx, disperFactor.length() / 16,
					disperFactor, sessionType, padFlag, inData.length() / 2,
					inData, iv, MAC);
		} else {
			fmt = "%02d%02d%03X%s%02d%s%02d%s%02d%04X%s%s%s";
			bData = SJJ1310.Commands.CommandD1.packageBuffer(fmt, type,
					macType, srcKeyType, mkIdx, disperFactor.length() / 16,
					disperFactor, sessionType, sessionFactor, padFlag,
					inData.length() / 2, inData, iv, MAC);
		}
		byte[] send = bData.getBytes();
		byte[] rcv = comm.buffSwap(send);

		boolean retVal = false; // 返回验证结果
		// 获取返回值
		String[] outp = new String[2];
		Bytes bRet = new Bytes(rcv);
		// The response code is read at offset 2 and checkResponse is never called, so a mismatch
		// reply comes back as false instead of throwing.
		bRet.setOffset(2);
		outp[0] = bRet.ReadString(2);
		if (outp[0] == null || outp[0].length() != 2) {
			log.error("Response Buffer abnormal.");
			log.debug("Message %s", (Object) send);
			log.debug("Response %s", (Object) rcv);
			throw new TAException("Response Buffer abnormal.");
		}
		// A code of 01 throws; any code other than 00 or 01 returns false.
		if (outp[0].equals("01")) {
			log.debug("Message %s", (Object) send);
			log.debug("Response %s", (Object) rcv);
			throw new TAException("Response Buffer abnormal.");
		} else if (outp[0].equals("00")) {
			retVal = true; // 验证通过
		}
		return retVal;
	}
      
    
}
