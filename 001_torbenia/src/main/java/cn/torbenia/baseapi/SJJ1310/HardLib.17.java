package cn.torbenia.baseapi.SJJ1310;
import cn.torbenia.duty.ErrorCodes;
import cn.torbenia.duty.drivers.SJJ1310;
import cn.torbenia.exceptions.TAException;
import cn.torbenia.structures.Bytes;

/**
 * Command wrappers for the SJJ1310 device. Each method checks its parameters, packs a command,
 * exchanges it through comm, and unpacks a hex-length-prefixed result.
 */
public class HardLib extends cn.torbenia.baseapi.HardLib {
	
	/**
	 * S3: 对称密钥加密.
	 * @return 响应数据
	 * @throws TAException
	 */
	public byte[] S3_symmEncryptData(int encFlag, int keyType, Object encKey, String deriveFactor, 
			int sessionKeyFlag, String sessionKeyFactor, int paddingFlag, String iv, byte[] data) throws TAException {
		//参数检查
		switch (encFlag) {
		// Mode 0 needs no IV. Modes 1 to 3 require one, and any other value is rejected before any
		// other parameter is checked.
		case 0:
			break;
		case 1:
		case 2:
		case 3:
			if (iv == null) {
				log.error(ErrorCodes.FRMERR_PARAMETER_NULL, String.format("Value of parameter iv <null> Invalid when encFlag=%d", encFlag));
				throw new TAException(ErrorCodes.FRMERR_PARAMETER_NULL, String.format("Value of parameter iv <null> Invalid when encFlag=%d", encFlag));
			}
			break;
		default:
			log.error(ErrorCodes.FRMERR_PARAMETER_VALUE, String.format("Value of parameter encFlag <%d> Invalid.", encFlag));
			throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE, String.format("Value of parameter encFlag <%d> Invalid.", encFlag));
		}
		//密钥类型
		if(!SJJ1310.KeyType.hasValue(keyType)){
			log.error(ErrorCodes.FRMERR_PARAMETER_VALUE, String.format("Value of parameter keyType <%#X> Invalid.", keyType));
			throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE, String.format("Value of parameter keyType <%#X> Invalid.", keyType));
		}

		String encKeyStr = null;
		if(encKey instanceof Integer){
			if((int) encKey > 2048 || (int) encKey < 1){
				log.error(ErrorCodes.FRMERR_PARAMETER_VALUE, "Value of parameter encKey Invalid, between '1' and '64'");
				throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE, "Value of parameter encKey Invalid, between '1' and '64'");
			}
			// A numeric key index must be in 1 to 2048 and is sent as "K" plus 4 digits, so 7
			// becomes "K0007". A String is passed through as the key reference without checks.
			encKeyStr = String.format("K%04d", encKey);
		}else if(encKey instanceof String){
			encKeyStr = (String) encKey;
		}else{
			log.error("Type of parameter encKey Invalid, 'int' or 'String'.");
			throw new TAException("Type of parameter encKey Invalid, 'int' or 'String'.");
		}

		//密钥衍生因子数量(每个因子32个字符)
		int deriveFactorNum = 0;
		if ((deriveFactor != null)) {
			// Each factor is exactly 32 characters, with at most 8 factors. So 64 characters give
			// 2 factors, while 40 characters or 288 characters are rejected.
			deriveFactorNum = deriveFactor.length()/32;
			if((deriveFactor.length() % 32 != 0) || (deriveFactorNum > 8)){
				log.error(ErrorCodes.FRMERR_PARAMETER_LENGTH, String.format("Length of deriveFactor <%d> Invalid.", deriveFactor.length()));
				throw new TAException(ErrorCodes.FRMERR_PARAMETER_LENGTH, String.format("Length of deriveFactor <%d> Invalid.", deriveFactor.length()));
			}
		} else {
			// With no factors, the count is 0 and an empty string keeps the format call from
			// writing "null".
			deriveFactor = "";
		}
		
		//IC卡会话密钥衍生因子
		switch (sessionKeyFlag){
		case 0:
		case 3:
		case 4:
			// These flags take no session factor. Any value passed in is dropped, so nothing extra
			// is written into the command.
			sessionKeyFactor = "";
			break;
		case 1:
			// Flag 1 needs a 16-character factor; flags 2 and 5 need 32 characters. A null factor
			// is reported separately from a wrong length.
			if (sessionKeyFactor == null) {
				log.error(ErrorCodes.FRMERR_PARAMETER_NULL, String.format("Value of parameter sessionKeyFactor <null> Invalid when sessionKeyFlag=%d", sessionKeyFlag));
				throw new TAException(ErrorCodes.FRMERR_PARAMETER_NULL, String.format("Value of parameter sessionKeyFactor <null> Invalid when sessionKeyFlag=%d", sessionKeyFlag));
			}
			if(sessionKeyFactor.length() != 16){
				log.error(ErrorCodes.FRMERR_PARAMETER_LENGTH, String.format("Length of parameter sessionKeyFactor <%d> Invalid when sessionKeyFlag=%d", sessionKeyFactor.length(), sessionKeyFlag));
				throw new TAException(ErrorCodes.FRMERR_PARAMETER_LENGTH, String.format("Length of parameter sessionKeyFactor <%d> Invalid when sessionKeyFlag=%d", sessionKeyFactor.length(), sessionKeyFlag));
			}
			break;
		case 2:
		case 5:
			if (sessionKeyFactor == null) {
				log.error(ErrorCodes.FRMERR_PARAMETER_NULL, String.format("Value of parameter sessionKeyFactor <null> Invalid when sessionKeyFlag=%d", sessionKeyFlag));
				throw new TAException(ErrorCodes.FRMERR_PARAMETER_NULL, String.format("Value of parameter sessionKeyFactor <null> Invalid when sessionKeyFlag=%d", sessionKeyFlag));
			}
			if(sessionKeyFactor.length() != 32){
				log.error(ErrorCodes.FRMERR_PARAMETER_LENGTH, String.format("Length of parameter sessionKeyFactor <%d> Invalid when sessionKeyFlag=%d", sessionKeyFactor.length(), sessionKeyFlag));
				throw new TAException(ErrorCodes.FRMERR_PARAMETER_LENGTH, String.format("Length of parameter sessionKeyFactor <%d> Invalid when sessionKeyFlag=%d", sessionKeyFactor.length(), sessionKeyFlag));
			}
			break;
		default:
			log.error(ErrorCodes.FRMERR_PARAMETER_VALUE, String.format("Value of parameter sessionKeyFlag <%d> Invalid.", sessionKeyFlag));
			throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE, String.format("Value of parameter sessionKeyFlag <%d> Invalid.", sessionKeyFlag));
		}

		//数据填充方式
		if(paddingFlag < 0 && paddingFlag > 5 && paddingFlag < 10 && paddingFlag > 11){
			log.error(ErrorCodes.FRMERR_PARAMETER_VALUE, String.format("Value of parameter paddingFlag <%d> Invalid.", paddingFlag));
			throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE, String.format("Value of parameter paddingFlag <%d> Invalid.", paddingFlag));
		}
		
		//组包：参数头 + 数据 + IV
		Bytes cmdBuff = SJJ1310.Commands.CommandS3.packageBuffer("%02X%03X%s%02X%s%02X%s%02X%04X", 
				encFlag, keyType, encKeyStr, deriveFactorNum, deriveFactor, sessionKeyFlag, sessionKeyFactor, paddingFlag, data.length);
		cmdBuff.writeBytes(data);
		
		// The IV is appended after the data only for chained modes (1 to 3). With encFlag 0
		// nothing is sent, even if the caller passed an IV.
		if(encFlag != 0){
			cmdBuff.writeString(iv);
		}
		byte[] sendBuffer = cmdBuff.getBytes();
		// One request/response exchange with the device. A nonzero status is mapped to a device
		// error code, and both buffers are logged at debug level before throwing.
		byte[] receBuffer = comm.buffSwap(sendBuffer);
		int sw = SJJ1310.Commands.CommandS3.checkResponse(receBuffer);
		if (sw != 0){
			log.error(SJJ1310.ErrorCodes.getInstance(sw), "Failed.");
			log.debug("Message %s", sendBuffer);
			log.debug("Response %s", receBuffer);
			throw new TAException(SJJ1310.ErrorCodes.getInstance(sw), "Failed.");
		}
		
		//响应：4字节十六进制长度 + 数据
		Bytes buffer = new Bytes(receBuffer);
		// Skips the first 4 bytes of the response, which checkResponse has already judged, so
		// reading starts at the length field.
		buffer.setOffset(4);
		// The length field is 4 ASCII hex digits, so "0010" means 16 data bytes follow. A negative
		// result is treated as a malformed response.
		int datLen = buffer.ReadInteger(4, 16);
		if(datLen < 0){
			log.error(ErrorCodes.FRMERR_FAILED, "Response Buffer abnormal.");
			log.debug("Message %s", sendBuffer);
			log.debug("Response %s", receBuffer);
			throw new TAException(ErrorCodes.FRMERR_FAILED, "Response Buffer abnormal.");
		}
		byte[] result = buffer.ReadByteArray();
		// The result must match the declared length exactly; a shorter or longer tail means the
		// response was cut or padded and is rejected.
		if (datLen != result.length) {
			log.error(ErrorCodes.FRMERR_FAILED, "Response Buffer abnormal.");
			log.debug("Message %s", sendBuffer);
			log.debug("Response %s", receBuffer);
			throw new TAException(ErrorCodes.FRMERR_FAILED, "Response Buffer abnormal.");
		}
		return result;
	}
	
	/**
	 * S4: 对称密钥解密.
	 * @return 响应数据
	 * @throws TAException
	 */
	public byte[] S4_symmDecryptData(int encFlag, int keyType, Object encKey, String deriveFactor, int sessionKeyFlag, 
			String sessionKeyFactor, int paddingFlag, String iv, byte[] data) throws TAException {
		switch (encFlag) {
		case 0:
			// Mode 0 clears any IV passed in, so it is ignored here as well as when sending.
			iv = "";
			break;
		case 1:
		case 2:
		case 3:
			if (iv == null) {
				log.error("Value of parameter iv <null> Invalid when encFlag=%d", encFlag);
				throw new TAException("Value of parameter iv <null> Invalid when encFlag=%d", encFlag);
			}
			break;
		default:
			log.error("Value of parameter encFlag <%d> Invalid.", encFlag);
			throw new TAException("Value of parameter encFlag <%d> Invalid.", encFlag);
		}
		//密钥类型
		if(!SJJ1310.KeyType.hasValue(keyType)){
			log.error("Value of parameter keyType <%#X> Invalid.", keyType);
			throw new TAException("Value of parameter keyType <%#X> Invalid.", keyType);
		}

		String encKeyStr = null;
		if(encKey instanceof Integer){
			// Same index range and "K%04d" form as in S3, so 12 becomes "K0012".
			if((int) encKey > 2048 || (int) encKey < 1){
				log.error("Value of parameter rsaKey Invalid, between '1' and '64'");
				throw new TAException("Value of parameter rsaKey Invalid, between '1' and '64'");
			}
			encKeyStr = String.format("K%04d", encKey);
		}else if(encKey instanceof String){
			encKeyStr = (String) encKey;
		}else{
			log.error("Type of parameter srcKey Invalid, 'int' or 'String'.");
			throw new TAException("Type of parameter rsaKey Invalid, 'int' or 'String'.");
		}

		//密钥衍生因子数量(每个因子32个字符)
		int deriveFactorNum = 0;
		// Same factor rules as encryption: a multiple of 32 characters, at most 8 factors.
		if ((deriveFactor != null)) {
			deriveFactorNum = deriveFactor.length()/32;
			if((deriveFactor.length() % 32 != 0) || (deriveFactorNum > 8)){
				log.error("Length of deriveFactor <%d> Invalid.", deriveFactor.length());
				throw new TAException("Length of deriveFactor <%d> Invalid.", deriveFactor.length());
			}
		} else {
			deriveFactor = "";
		}
		
		//IC卡会话密钥衍生因子
		switch (sessionKeyFlag){
		case 0:
		case 3:
		case 4:
			sessionKeyFactor = "";
			break;
		case 1:
			if (sessionKeyFactor == null) {
				log.error("Value of parameter sessionKeyFactor <null> Invalid when sessionKeyFlag=%d", sessionKeyFlag);
				throw new TAException("Value of parameter sessionKeyFactor <null> Invalid when sessionKeyFlag=%d", sessionKeyFlag);
			}
			if(sessionKeyFactor.length() != 16){
				log.error("Length of parameter sessionKeyFactor <%d> Invalid when sessionKeyFlag=%d", sessionKeyFactor.length(), sessionKeyFlag);
				throw new TAException("Length of parameter sessionKeyFactor <%d> Invalid when sessionKeyFlag=%d", sessionKeyFactor.length(), sessionKeyFlag);
			}
			break;
		case 2:
		case 5:
			if (sessionKeyFactor == null) {
				log.error("Value of parameter sessionKeyFactor <null> Invalid when sessionKeyFlag=%d", sessionKeyFlag);
				throw new TAException("Value of parameter sessionKeyFactor <null> Invalid when sessionKeyFlag=%d", sessionKeyFlag);
			}
			if(sessionKeyFactor.length() != 32){
				log.error("Length of parameter sessionKeyFactor <%d> Invalid when sessionKeyFlag=%d", sessionKeyFactor.length(), sessionKeyFlag);
				throw new TAException("Length of parameter sessionKeyFactor <%d> Invalid when sessionKeyFlag=%d", sessionKeyFactor.length(), sessionKeyFlag);
			}
			break;
		default:
			log.error("Value of parameter sessionKeyFlag <%d> Invalid.", sessionKeyFlag);
			throw new TAException("Value of parameter sessionKeyFlag <%d> Invalid.", sessionKeyFlag);
		}

		//数据填充方式
		if(paddingFlag < 0 && paddingFlag > 5 && paddingFlag < 10 && paddingFlag > 11){
			log.error("Value of parameter paddingFlag <%d> Invalid.", paddingFlag);
			throw new TAException("Value of parameter paddingFlag <%d> Invalid.", paddingFlag);
		}
		
		//组包：参数头 + 数据 + IV
		Bytes cmdBuff = SJJ1310.Commands.CommandS4.packageBuffer("%02X%03X%s%02X%s%02X%s%02X%04X", 
				encFlag, keyType, encKeyStr, deriveFactorNum, deriveFactor, sessionKeyFlag, sessionKeyFactor, paddingFlag, data.length);
		cmdBuff.writeBytes(data);
		
		// The IV follows the data only for modes 1 to 3, matching the order used by S3.
		if(encFlag != 0){
			cmdBuff.writeString(iv);
		}
		byte[] sendBuffer = cmdBuff.getBytes();
		byte[] receBuffer = comm.buffSwap(sendBuffer);
		int sw = SJJ1310.Commands.CommandS4.checkResponse(receBuffer);
		if (sw != 0){
			log.error(SJJ1310.ErrorCodes.getInstance(sw), "Failed.");
			log.debug("Message %s", sendBuffer);
			log.debug("Response %s", receBuffer);
			throw new TAException(SJJ1310.ErrorCodes.getInstance(sw), "Failed.");
		}
		
		//响应：4字节十六进制长度 + 数据
		Bytes buffer = new Bytes(receBuffer);
		buffer.setOffset(4);
		// The response layout is the same as for S3: 4 hex digits of length, then the plaintext
		// bytes.
		int datLen = buffer.ReadInteger(4, 16);
		if(datLen < 0){
			log.error("Response Buffer abnormal.");
			log.debug("Message %s", sendBuffer);
			log.debug("Response %s", receBuffer);
			throw new TAException("Response Buffer abnormal.");
		}
		byte[] result = buffer.ReadByteArray();
		// Unlike S3, a declared length of 0 is accepted whatever bytes follow it, so the whole
		// remainder is returned unchecked in that case.
		if (datLen != 0 && datLen != result.length) {
			log.error("Response Buffer abnormal.");
			log.debug("Message %s", sendBuffer);
			log.debug("Response %s", receBuffer);
			throw new TAException("Response Buffer abnormal.");
		}
		return result;
	}
	

}
