package cn.torbenia.baseapi.SJJ1310;
import cn.torbenia.duty.ErrorCodes;
import cn.torbenia.duty.drivers.SJJ1310;
import cn.torbenia.exceptions.TAException;
import cn.torbenia.structures.Bytes;

public class HardLib extends cn.torbenia.baseapi.HardLib {
	
	/**
	 * @Description:   实现导入密钥
	 * @Param: keyGroup:密钥组号
	 * @Param: keyType:密钥类型:指定导入密钥的密钥类型
	 * @Param: keyFlag:密钥属性:取值为 'L' 'P' 'R' 'T' 'U' 'X' 'Y' 'Z'
	 * @Param: keyInterIndex:导入密钥索引值:取值在1到2048之间（不含两端）时写入索引及密钥名称
	 * @Param: keyName:密钥名称:导入密钥的密钥名称，可设置密钥名称。
	 * @Param: tmkIndex_tpkIndex:TMK索引值或TPK索引值，不足16位时补0
	 * @Param: keyData:导入的密钥密文
	 * @Param: keyValue:SM2密钥索引（1-64）或SM2私钥数据
	 * @Return: String[]，[0]为响应数据中末16位之前的部分，[1]为末16位
	 * @Throw: TAException
	 */
	public String[] TY_sm2ImportSymmKey(int keyGroup, int keyType, char keyFlag, int keyInterIndex, String keyName, String tmkIndex_tpkIndex, byte[] keyData, Object keyValue) throws TAException{
		// keyType is checked against the values SJJ1310.KeyType accepts before any framing, so an
		// unknown type never reaches the device.
		if (!SJJ1310.KeyType.hasValue(keyType)){
			log.error(ErrorCodes.FRMERR_PARAMETER_VALUE,
					"Value of parameter keyType <%#X> Invalid.", keyType);
			throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE,
					"Value of parameter keyType <%#X> Invalid.", keyType);
		}
		
		// Only these eight attribute letters are accepted. Any other character is rejected before
		// a frame is built.
		switch (keyFlag) {
		case 'L':
		case 'P':
		case 'R':
		case 'T':
		case 'U':
		case 'X':
		case 'Y':
		case 'Z':
			break;
		default:
			log.error(ErrorCodes.FRMERR_PARAMETER_VALUE,
					"Value of parameter keyFlag <%c> Invalid", keyFlag);
			throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE,
					"Value of parameter keyFlag <%c> Invalid", keyFlag);			
		}
		// A null name is replaced with an empty string so that keyName.length() below is safe.
		// With an empty name, the length field is written as "00".
		if(keyName == null)
			keyName = "";
		
		//组帧
		Bytes message = null;
		message = SJJ1310.Commands.CommandTY.packageBuffer("%02d%03X%c", keyGroup, keyType, keyFlag);
		// The index and name block is written only for indexes 2 through 2047. Outside that range
		// the key is not stored under an index and keyName is ignored. The name length is written
		// with "%02d", so names of 100 or more characters take more than two digits.
		if(keyInterIndex > 1 && keyInterIndex < 2048)
			message.writeString("K%04d%02d%s",keyInterIndex, keyName.length(),keyName);
		// Pad with zeros and then cut to exactly 16 characters, so a short index such as "12" is
		// sent as "1200000000000000" and a longer one is truncated to its first 16 characters. A
		// null index becomes "null" followed by zeros, because string concatenation turns null
		// into that text.
		tmkIndex_tpkIndex += "00000000000000000000000000000000";
		tmkIndex_tpkIndex = tmkIndex_tpkIndex.substring(0, 16);
		message.writeString("%s%04X", tmkIndex_tpkIndex, keyData.length);
		message.writeBytes(keyData);
	
		// An Integer selects a stored SM2 key in 1..64 and is sent as four digits, so 5 becomes
		// "0005". A byte[] is sent as the literal index "9999", a 4-digit length and the raw key
		// bytes. Any other type, including null, is rejected.
		if (keyValue instanceof Integer) {
			if ((Integer) keyValue < 1 || (Integer) keyValue > 64) {
				log.error("Value of parameter Key <%d> Invalid.", (Integer) keyValue);
				throw new TAException("Value of parameter Key <%d> Invalid.", (Integer) keyValue);
			}
			message.writeString(String.format("%04d", (Integer) keyValue));
		} else {
			if (!(keyValue instanceof byte[])) {
				log.error("Value of parameter eccPrivateKey Invalid, it must be 'int' or 'byte[]'");
				throw new TAException("Value of parameter eccPrivateKey Invalid, it must be 'int' or 'byte[]'");
			}
			message.writeString("9999");
			message.writeString("%04d", ((byte[]) keyValue).length);
			message.writeBytes((byte[]) keyValue);
		}		
		
		//发送通讯，获取响应
		byte[] request = message.getBytes();
		byte[] response = comm.buffSwap(request);
		
		//检错
		int code = SJJ1310.Commands.CommandTY.checkResponse(response);
		// A nonzero code is mapped to a device error code. The request and response are logged
		// only at debug level, since they may contain key material.
		if (code != 0) {
			log.error(SJJ1310.ErrorCodes.getInstance(code),	"Failed.");
			log.debug("Message %s", request);
			log.debug("Response %s", response);
			throw new TAException(SJJ1310.ErrorCodes.getInstance(code), "Failed.");
		}
		
		//解析响应
		String[] ret = new String[2];
		Bytes buffer = new Bytes(response);
		buffer.setOffset(4);
		// Everything after the 4-byte header except the last 16 characters goes into ret[0]. For a
		// 4-byte header followed by a 48-character body, ret[0] gets 32 characters and ret[1] the
		// final 16.
		ret[0] = buffer.ReadString(buffer.remainLength() - 16);
		if (ret[0] == null) {
			log.error("Response Buffer abnormal.");
			log.debug("Message %s", request);
			log.debug("Response %s", response);
			throw new TAException("Response Buffer abnormal.");			
		}	
		ret[1] = buffer.ReadString();
		// The tail must be exactly 16 characters. Any other length means the response does not
		// match the layout split above.
		if ((ret[1] == null) || (ret[1].length() != 16)) {
			log.error("Response Buffer abnormal.");
			log.debug("Message %s", request);
			log.debug("Response %s", response);
			throw new TAException("Response Buffer abnormal.");			
		}
		
		return ret;
	}
	
    /**
    * @Description: 实现SM2数字签名
    * @Param: userId:用户标识,最大长度为32个字节
    * @Param: data:原文,最大长度为1984个字节
    * @Param: sm2Index:SM2密钥索引值,1-64，或9999表示使用外部密钥
    * @Param: smPublicKey:SM2公钥,索引为9999时使用
    * @Param: smprivateKey:SM2私钥,索引为9999时使用
    * @Param: codeFormat:编码格式:选择签名数据的编码格式 0：0x 格式 1：BASE64
    * @Return: 签名结果数据
    * @Throw: TAException
    */
    public byte[] E5_genSM2Signature(byte[] userId, byte[] data, int sm2Index, byte[] smPublicKey, byte[] smprivateKey, int codeFormat) throws TAException{
    	// A null user ID is treated as empty, so the frame carries a length of "0000" followed by
    	// the ";" separator.
    	if(userId == null)
    		userId = new byte[0];
    	
    	if (userId.length > 32) {
			log.error("Length of parameter userId.length <%d> Invalid.",userId.length);
			throw new TAException("Length of parameter userId.length <%d> Invalid.",userId.length);			
		}    	
    	if (data.length > 1984) {
			log.error("Value of parameter data.length <%d> Invalid.", data.length);
			throw new TAException("Value of parameter data.length <%d> Invalid.", data.length);			
		}
    	// Indexes 1..64 name a key held by the device. 9999 is the only other value accepted, and
    	// it means the key material is sent in the frame.
    	if (sm2Index < 1 || (sm2Index > 64 && sm2Index != 9999)) {
			log.error("Value of parameter SM2Index <%d> Invalid.", sm2Index);
			throw new TAException("Value of parameter SM2Index <%d> Invalid.", sm2Index);
		} 	
		if(sm2Index == 9999 && (smPublicKey == null || smPublicKey.equals(""))) {
			int publicKeyLength = smPublicKey == null ? 0 : smPublicKey.length;
			log.error("Value of parameter SM2PublicKey.length <%d> Invalid.", publicKeyLength);
			throw new TAException("Value of parameter SM2PublicKey.length <%d> Invalid.", publicKeyLength);
		}
		if(sm2Index == 9999 && (smprivateKey == null || smprivateKey.equals(""))) { 
			int privateKeyLength = smprivateKey == null ? 0 : smprivateKey.length;
			log.error("Value of parameter privateKey.length <%d> Invalid.", privateKeyLength);
			throw new TAException("Value of parameter privateKey.length <%d> Invalid.", privateKeyLength);
		}
		if (codeFormat != 0 && codeFormat != 1) {
			log.error("Value of parameter codeFormat <%d> Invalid.", codeFormat);
			throw new TAException("Value of parameter codeFormat <%d> Invalid.", codeFormat);
		}
		
		Bytes message = null;
		// Both branches write the same fields up to "K" and the four-digit index. Only the 9999
		// branch then appends the public key with no length prefix, followed by the private key
		// with a 4-digit length.
		if (sm2Index == 9999) {
			// The frame begins with algorithm "20" and curve "07", then the user ID length in 4
			// digits. For a 16-byte ID this gives "20070016".
			message = SJJ1310.Commands.CommandE5.packageBuffer("%s%s%04d",  String.valueOf(20), String.format("%02d", 7), userId.length);
			message.writeBytes(userId);
			message.writeString(";");
			message.writeString("%04d", data.length);
			message.writeBytes(data);
			message.writeString(";");
			message.writeString("K");
			message.writeString(String.format("%04d", sm2Index));
			message.writeBytes(smPublicKey);
			message.writeString("%04d", smprivateKey.length);
			message.writeBytes(smprivateKey);
			message.writeString("%1d", codeFormat);
		}
		else {
			message = SJJ1310.Commands.CommandE5.packageBuffer("%s%s%04d",  String.valueOf(20), String.format("%02d", 7), userId.length);
			message.writeBytes(userId);
			message.writeString(";");
			message.writeString("%04d", data.length);
			message.writeBytes(data);
			message.writeString(";");
			message.writeString("K");
			message.writeString(String.format("%04d", sm2Index));
			message.writeString("%1d", codeFormat);
		}

		//发送通讯，获取响应
		byte[] request = message.getBytes();
		byte[] response = comm.buffSwap(request);
		
		//检错
		int code = SJJ1310.Commands.CommandE5.checkResponse(response);
		if (code != 0) {
			log.error(SJJ1310.ErrorCodes.getInstance(code),	"Failed.");
			log.debug("Message %s", request);
			log.debug("Response %s", response);
			throw new TAException(SJJ1310.ErrorCodes.getInstance(code), "Failed.");
		}
		
		//解析响应
		byte[] ret = null;
		Bytes buffer = new Bytes(response);
		buffer.setOffset(4);
		// The 4 bytes after the header carry the signature length in decimal. The remaining bytes
		// must be exactly that long, or the response is rejected.
		int slen = Integer.parseInt(buffer.ReadString(4));
		ret = buffer.ReadByteArray();		
		if ((ret == null) || (ret.length != slen)) {
			log.error("Response Buffer abnormal.");
			log.debug("Message %s", request);
			log.debug("Response %s", response);
			throw new TAException("Response Buffer abnormal.");			
		}
		
		return ret;
    }
	
    /**
    * @Description: 实现ECC数字签名
    * @Param: algorithmType:算法标识，为20时携带用户标识
    * @Param: keyCurve:曲线标识
    * @Param: userId:用户标识,最大长度为32个字节
    * @Param: data:原文,最大长度为1984个字节
    * @Param: eccPrivateKey:ECC私钥索引（int）或ECC私钥数据（byte[]）
    * @Param: eccPublicKey:ECC公钥,私钥为byte[]时使用
    * @Param: codeFormat:编码格式:选择签名数据的编码格式 0：0x 格式 1：BASE64
    * @Return: 签名结果数据
    * @Throw: TAException
    */
  public byte[] E5_genEccSignature(int algorithmType, int keyCurve, byte[] userId, byte[] data, Object eccPrivateKey, byte[] eccPublicKey, int codeFormat) throws TAException{
  	if(userId == null)
  		userId = new byte[0];
  	
  	if (userId.length > 32) {
		log.error("Length of parameter userId.length <%d> Invalid.", userId.length);
		throw new TAException("Length of parameter userId.length <%d> Invalid.", userId.length);			
	}    	
  	if (data.length > 1984) {
		log.error("Length of parameter data.length <%d> Invalid.", data.length);
		throw new TAException("Length of parameter data.length <%d> Invalid.", data.length);			
	}
	if (codeFormat != 0 && codeFormat != 1) {
		log.error("Value of parameter codeFormat <%d> Invalid.", codeFormat);
		throw new TAException("Value of parameter codeFormat <%d> Invalid.", codeFormat);
	}
	
	Bytes message = null;
	message = SJJ1310.Commands.CommandE5.packageBuffer("%02d%02d", algorithmType, keyCurve);
	// The user ID is sent only for algorithm 20. For any other algorithm, an empty length "0000;"
	// is written in its place, and userId is still checked against the 32-byte limit above.
	if(algorithmType == 20) {
		message.writeString("%04d", userId.length);
		message.writeBytes(userId);
		message.writeString(";");		
	}
	else
		message.writeString("0000;");
	message.writeString("%04d", data.length);
	message.writeBytes(data);
	
	// An Integer private key is sent as ";K" followed by 4 digits, so 0..9999 fits the field. Note
	// that 9999 here is sent as a plain index with no key bytes after it.
	if (eccPrivateKey instanceof Integer) {
		if ((Integer) eccPrivateKey < 0 || (Integer) eccPrivateKey > 9999) {
			log.error("Value of parameter eccPrivateKey <%d> Invalid.", (Integer) eccPrivateKey);
			throw new TAException("Value of parameter eccPrivateKey <%d> Invalid.", (Integer) eccPrivateKey);
		}
		message.writeString(String.format(";K%04d", (Integer) eccPrivateKey));
	} 
	else if (eccPrivateKey instanceof byte[]) {
		message.writeString(";");
		message.writeString("K9999");
		// When key bytes are given, the public key must follow "K9999". It is written with no
		// length prefix, so its length has to be the one the device expects for the curve.
		if (eccPublicKey == null) {				
			log.error("Value of parameter eccPublicKey <null> Faild.");
			throw new TAException("Value of parameter eccPublicKey <null> Faild.");
		}
		message.writeBytes(eccPublicKey);
		message.writeString("%04d", ((byte[]) eccPrivateKey).length);
		message.writeBytes((byte[]) eccPrivateKey);
	} 
	else {
		log.error("Value of parameter eccPrivateKey Invalid, it must be 'int' or 'byte[]'");
		throw new TAException("Value of parameter eccPrivateKey Invalid, it must be 'int' or 'byte[]'");
	}
	
	// The encoding flag is always the last byte of the frame and is exactly one digit, which the
	// 0/1 check above guarantees.
	message.writeString("%1d", codeFormat);
	
	//发送通讯，获取响应
	byte[] request = message.getBytes();
	byte[] response = comm.buffSwap(request);
	
	//检错
	int code = SJJ1310.Commands.CommandE5.checkResponse(response);
	if (code != 0) {
		log.error(SJJ1310.ErrorCodes.getInstance(code),	"Failed.");
		log.debug("Message %s", request);
		log.debug("Response %s", response);
		throw new TAException(SJJ1310.ErrorCodes.getInstance(code), "Failed.");
	}
	
	//解析响应
	byte[] ret = null;
	Bytes buffer = new Bytes(response);
	buffer.setOffset(4);
	int slen = Integer.parseInt(buffer.ReadString(4));
	ret = buffer.ReadByteArray();		
	if ((ret == null) || (ret.length != slen)) {
		log.error("Response Buffer abnormal.");
		log.debug("Message %s", request);
		log.debug("Response %s", response);
		throw new TAException("Response Buffer abnormal.");			
	}
	
	return ret;
  }

    /**
    * @Description: 实现SM2数字验签
    * @Param: user:用户标识,最大长度为32个字节
    * @Param: CodeFormat:签名编码格式:选择传送到密码机的签名数据是0x上送还是base64上送 0：0x 格式 1：BASE64
    * @Param: SM2Sign:签名数据
    * @Param: Message:原文,最大长度为1984个字节
    * @Param: SM2Index:SM2密钥索引值,1-64，或9999表示使用外部公钥
    * @Param: SM2PublicKey:SM2公钥,索引为9999时使用
    * @Return: 验签结果
    * @Throw: TAException
    */
  public int E6_verifySM2Signature(byte [] user,int CodeFormat,byte[] SM2Sign,byte[] Message,int SM2Index,byte[] SM2PublicKey) throws TAException{
  	// Unlike the signing methods, a null user ID here is not replaced and throws
  	// NullPointerException on this length check.
  	if (user.length > 32) {
		log.error("Length of parameter userId.length <%d> Invalid.", user.length);
		throw new TAException("Length of parameter userId.length <%d> Invalid.", user.length);			
	}    	
  	if (CodeFormat != 0 && CodeFormat != 1) {
		log.error("Value of parameter signCodeFormat <%d> Invalid.", CodeFormat);
		throw new TAException("Value of parameter signCodeFormat <%d> Invalid.", CodeFormat);
	}
  	if (Message.length > 1984) {
		log.error("Length of parameter srcData.length <%d> Invalid.", Message.length);
		throw new TAException("Length of parameter srcData.length <%d> Invalid.", Message.length);			
	}
  	if (SM2Index < 1 || (SM2Index > 64 && SM2Index != 9999)) {
		log.error("Value of parameter SM2Index <%d> Invalid.", SM2Index);
		throw new TAException("Value of parameter SM2Index <%d> Invalid.", SM2Index);
	} 	
	if(SM2Index == 9999 && (SM2PublicKey == null || SM2PublicKey.equals(""))) {
		int publicKeyLength = SM2PublicKey == null ? 0 : SM2PublicKey.length;
		log.error("Value of parameter SM2PublicKey.length <%d> Invalid.", publicKeyLength);
		throw new TAException("Value of parameter SM2PublicKey.length <%d> Invalid.", publicKeyLength);
	}

	Bytes message = null;
	// In the verify frame, the encoding flag comes before the signature length, not at the end as
	// in signing. The two branches differ only in the trailing public key after "K9999".
	if (SM2Index == 9999) {
		message = SJJ1310.Commands.CommandE6.packageBuffer("%s%s%04d",  String.valueOf(20), String.format("%02d", 7), user.length);
		message.writeBytes(user);
		message.writeString(";");
		message.writeString("%1d", CodeFormat);
		message.writeString("%04d", SM2Sign.length);
		message.writeBytes(SM2Sign);
		message.writeString(";");
		message.writeString("%04d", Message.length);
		message.writeBytes(Message);
		message.writeString(";");
		message.writeString("K%04d", SM2Index);
		message.writeBytes(SM2PublicKey);
	}
	else {
		message = SJJ1310.Commands.CommandE6.packageBuffer("%s%s%04d",  String.valueOf(20), String.format("%02d", 7), user.length);
		message.writeBytes(user);
		message.writeString(";");
		message.writeString("%1d", CodeFormat);
		message.writeString("%04d", SM2Sign.length);
		message.writeBytes(SM2Sign);
		message.writeString(";");
		message.writeString("%04d", Message.length);
		message.writeBytes(Message);
		message.writeString(";");
		message.writeString("K%04d", SM2Index);
	}

	//发送通讯，获取响应
	byte[] request = message.getBytes();
	byte[] response = comm.buffSwap(request);
	
	//检错
	int code = SJJ1310.Commands.CommandE6.checkResponse(response);
	if (code != 0) {
		log.error(SJJ1310.ErrorCodes.getInstance(code),	"Failed.");
		log.debug("Message %s", request);
		log.debug("Response %s", response);
		throw new TAException(SJJ1310.ErrorCodes.getInstance(code), "Failed.");
	}
	
	//解析响应
	int verifyResult = 0;
	Bytes buffer = new Bytes(response);
	buffer.setOffset(2);
	// The body after the first 2 bytes is parsed as a number. Formatting it with "%02d" and
	// parsing it back returns the same integer, so a body of "0" gives 0. A non-numeric body
	// throws NumberFormatException instead of TAException.
	verifyResult = Integer.valueOf(String.format("%02d", Integer.valueOf(buffer.ReadString())));
	
	return verifyResult;
  }
 
    /**
    * @Description: 实现ECC数字验签
    * @Param: algorithmType:算法标识，为20时携带用户标识
    * @Param: keyCurve:曲线标识
    * @Param: userId:用户标识,最大长度为32个字节
    * @Param: signCodeFormat:签名编码格式:选择传送到密码机的签名数据是0x上送还是base64上送 0：0x 格式 1：BASE64
    * @Param: signature:签名数据
    * @Param: srcData:原文,最大长度为1984个字节
    * @Param: eccPublicKey:ECC公钥索引（int）或ECC公钥数据（byte[]）
    * @Return: t: 验证通过  f: 验证不通过
    * @Throw: TAException
    */ 
  public boolean E6_verifyEccSignature(int algorithmType, int keyCurve, byte[] userId, int signCodeFormat, byte[] signature, byte[] srcData, Object eccPublicKey) throws TAException{
		// userId must be non-null even when algorithmType is not 20, because its length is checked
		// before that branch.
		if (userId.length > 32) {
			log.error("Value of parameter userId.length <%d> Invalid.", userId.length);
			throw new TAException("Value of parameter userId.length <%d> Invalid.", userId.length);
		}
		if (signCodeFormat != 0 && signCodeFormat != 1) {
			log.error("Value of parameter signCodeFormat <%d> Invalid.", signCodeFormat);
			throw new TAException("Value of parameter signCodeFormat <%d> Invalid.", signCodeFormat);
		}
		if (srcData.length > 1984) {
			log.error("Value of parameter srcData.length <%d> Invalid.", srcData.length);
			throw new TAException("Value of parameter srcData.length <%d> Invalid.", srcData.length);
		}

	Bytes message = null;
	message = SJJ1310.Commands.CommandE6.packageBuffer("%02d%02d", algorithmType, keyCurve);
	if(algorithmType == 20) {
		message.writeString("%04d", userId.length);
		message.writeBytes(userId);
		message.writeString(";");
	}
	else
		message.writeString("0000;");
	
	message.writeString("%1d", signCodeFormat);
	message.writeString("%04d", signature.length);
	message.writeBytes(signature);
	message.writeString(";");
	message.writeString("%04d", srcData.length);
	message.writeBytes(srcData);
	message.writeString(";");

	// An Integer public key is written as "K" followed by 4 digits. A byte[] key is sent as
	// "K9999" and then its raw bytes with no length prefix.
	if (eccPublicKey instanceof Integer) {
		if ((Integer) eccPublicKey < 0 || (Integer) eccPublicKey > 9999) {
			log.error("Value of parameter eccPublicKey <%d> Invalid.", (Integer) eccPublicKey);
			throw new TAException("Value of parameter eccPublicKey <%d> Invalid.", (Integer) eccPublicKey);
		}
		message.writeString(String.format("K%04d", (Integer) eccPublicKey));
	} else if (eccPublicKey instanceof byte[]) {			
		message.writeString("K9999");
		message.writeBytes((byte[]) eccPublicKey);
	} 
	else {
		log.error("Value of parameter eccPrivateKey Invalid, it must be 'int' or 'byte[]'");
		throw new TAException("Value of parameter eccPrivateKey Invalid, it must be 'int' or 'byte[]'");
	}
	
	//发送通讯，获取响应
	byte[] request = message.getBytes();
	byte[] response = comm.buffSwap(request);
	
	//检错，响应码1表示验证不通过
	int code = SJJ1310.Commands.CommandE6.checkResponse(response);
	// Response code 1 is an ordinary "signature does not verify" result, not an error, so it maps
	// to false. Any other nonzero code raises TAException.
	if (code != 0 && code != 1) {
		log.error(SJJ1310.ErrorCodes.getInstance(code),	"Failed.");
		log.debug("Message %s", request);
		log.debug("Response %s", response);
		throw new TAException(SJJ1310.ErrorCodes.getInstance(code), "Failed.");
	}	

	return code == 0 ? true : false;	
    }

}
