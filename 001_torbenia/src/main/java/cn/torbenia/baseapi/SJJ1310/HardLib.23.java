package cn.torbenia.baseapi.SJJ1310;
import cn.torbenia.duty.ErrorCodes;
import cn.torbenia.duty.drivers.SJJ1310;
import cn.torbenia.exceptions.TAException;
import cn.torbenia.structures.Bytes;

/**
 * ECC and SM2 signature generation and verification entry points, which build
 * a request buffer, send it through the device link, and parse the reply.
 */
public class HardLib extends cn.torbenia.baseapi.HardLib {
	

	/**
	 * 使用内部ECC私钥存储区中的密钥对明文做ECC签名计算.<br>
	 * Generates an ECC signature using secret key corresponding to the public key whose index is specified by a parameter.
	 * @param hashAlg 		<B>REF:</B>{@link #ALG}
	 * @param curveFlag		<B>REF:</B>{@link #SM2_CURVE}
	 * @param paramData		ECC algorithm parameter data providing all parameters and their values, except the public key,
	 * of any ECC algorithm.
	 * @param data			Data to be signed. Its length cannot exceed 1984.
	 * @param eccPrivateKey ECC private key store index(int) (0&lt;=index&lt;=9999) or ECC key data(byte[])
	 * @param extraData		Data written after "K9999" when eccPrivateKey is byte[]
	 * @param codeFormat 	签名结果编码格式<br>
	 * <B>REF:</B>{@link #CODE_TYPE}
	 * @return 将经过ECC_Algorithm签名计算得到的签名结果采用指定的编码方式编码.<br>
	 * Code data results of ECC/SM2 signature.
	 * @throws TAException
	 */
	public byte[] E5_genEccSignature_1(int hashAlg,int curveFlag,byte[] paramData,byte[] data,Object eccPrivateKey,byte[] extraData, int codeFormat) throws TAException {
		
		switch(hashAlg){
	        case 1:
	        case 5:
	        case 6:
	        case 7:
	        case 8:
	        case 20:
	                break;
	        default:
                log.error(ErrorCodes.FRMERR_PARAMETER, "Value of Parameter hashAlg<%d> Invalid. ", hashAlg);
                throw new TAException(ErrorCodes.FRMERR_PARAMETER,"Value of Parameter hashAlg<%d> Invalid. ", hashAlg);		
        }

		switch(curveFlag){
    		case 7:
    		case 30:
    		case 31:
    		case 32:
    			break;
	        default:
                log.error(ErrorCodes.FRMERR_PARAMETER, "Value of Parameter curveFlag<%d> Invalid. ", curveFlag);
                throw new TAException(ErrorCodes.FRMERR_PARAMETER,"Value of Parameter curveFlag<%d> Invalid. ", curveFlag);	
        }
		
		// The limit of 1984 keeps the four-digit length prefix and the request within the size
		// this method accepts; longer data is rejected before any bytes are built.
		if(data.length > 1984) {
			log.error("Length of parameter data <%d> Invalid.", data.length);
			throw new TAException("Length of parameter data <%d> Invalid.", data.length);
		}
		
		if (!(codeFormat == 0 || codeFormat == 1)) {
			log.error("Value of parameter codeFormat <%d> Invalid.", codeFormat);
			throw new TAException("Value of parameter codeFormat <%d> Invalid.", codeFormat);
		}
		
		// This repeats the hashAlg check above and so can never fail here; both copies accept the
		// same six values.
		switch(hashAlg){
        case 1:
        case 5:
        case 6:
        case 7:
        case 8:
        case 20:
                break;
        default:
	                log.error(ErrorCodes.FRMERR_PARAMETER, "Value of Parameter hashAlg<%d> Invalid. ", hashAlg);
	                throw new TAException(ErrorCodes.FRMERR_PARAMETER,"Value of Parameter hashAlg<%d> Invalid. ", hashAlg);	
		}
		
		switch(curveFlag){
    		case 7:
    		case 30:
    		case 31:
    		case 32:
    			break;
	        default:
	                log.error(ErrorCodes.FRMERR_PARAMETER, "Value of Parameter curveFlag<%d> Invalid. ", curveFlag);
	                throw new TAException(ErrorCodes.FRMERR_PARAMETER,"Value of Parameter curveFlag<%d> Invalid. ", curveFlag);	
	    }
		
		Bytes bytes = null;	
		// Request layout: two-digit hash id and two-digit curve id, then a four-digit decimal
		// length before each variable field, with ';' separating fields. For example hashAlg 20
		// and curveFlag 7 begin the payload as "2007".
		bytes = SJJ1310.Commands.CommandE5.packageBuffer("%02d%02d", hashAlg,curveFlag);
		bytes.writeString("%04d", paramData.length);
		bytes.writeBytes(paramData);
		bytes.writeString(";");
		bytes.writeString("%04d", data.length);
		bytes.writeBytes(data);
		
		// Index and key-data forms are mutually exclusive. An index is written as "K" plus four
		// digits, so 0..9999 fits the field exactly. For example index 12 becomes ";K0012".
		if (eccPrivateKey instanceof Integer) {
			if ((Integer)eccPrivateKey < 0 || ((Integer) eccPrivateKey) > 9999) {
				log.error("Value of parameter eccPrivateKey <%d> Invalid.", (Integer)eccPrivateKey);
				throw new TAException("Value of parameter eccPrivateKey <%d> Invalid.", (Integer)eccPrivateKey);
			}
			bytes.writeString(String.format(";K%04d",(Integer)eccPrivateKey));
		} else if (eccPrivateKey instanceof byte[]) {
			// Key data is sent under the index 9999. extraData goes between the marker and the key
			// length with no length prefix of its own, so its size must already be what the
			// receiver expects; a null extraData reaches writeBytes unchecked.
			bytes.writeString(";K9999");
			bytes.writeBytes(extraData);
			bytes.writeString("%04d", ((byte[])eccPrivateKey).length);
			bytes.writeBytes((byte[])eccPrivateKey);
		} else {
			log.error("Value of parameter eccPrivateKey Invalid, it must be 'int' or 'byte[]'");
			throw new TAException("Value of parameter eccPrivateKey Invalid, it must be 'int' or 'byte[]'");
		}
		// The code format is a single digit, which is why only 0 and 1 are accepted above.
		bytes.writeString("%1d",codeFormat);
		
		byte[] message = bytes.getBytes();
		byte[] response = comm.buffSwap(message);
		
		int retVal = SJJ1310.Commands.CommandE5.checkResponse(response);
		if (retVal != 0) {
			log.error(SJJ1310.ErrorCodes.getInstance(retVal), "Failed.");
			log.debug("Message %s", message);
			log.debug("Response %s", response);
			throw new TAException(SJJ1310.ErrorCodes.getInstance(retVal), "Failed.");
		} else {
			Bytes responseBytes = new Bytes(response);
			// Skip the four leading bytes of the reply, read a four-digit decimal length, and take
			// the rest as the signature. A reply whose tail does not match that length is treated
			// as malformed, so no partial signature is ever returned.
			responseBytes.setOffset(4);//4B validate-flag+4B len+...
			int length = Integer.parseInt(responseBytes.ReadString(4));
			byte[] signbuff = responseBytes.ReadByteArray();
			if (signbuff == null || signbuff.length != length) {
				log.error("Response Buffer abnormal.");
				log.debug("Message %s", message);
				log.debug("Response %s", response);
				throw new TAException("Response Buffer abnormal.");
			} else {
				return signbuff;
			}
		}
		
	
	
	}

	/**
	 * 使用内部ECC私钥存储区中的密钥对明文做ECC签名计算.<br>
	 * Generates an ECC signature using secret key corresponding to the public
	 * key whose index is specified by a parameter.
	 * 
	 * @param flag
	 *            Command flag.
	 * @param hashAlg
	 *            <B>REF:</B>{@link #ALG}
	 * @param curveFlag
	 *            <B>REF:</B>{@link #SM2_CURVE}
	 * @param data
	 *            Data to be  signed.
	 * @param eccPrivateKey
	 *            ECC private key store index(int) or ECC public key data(byte[])
	 * @param codeFormat
	 *            <B>REF:</B>{@link #CODE_TYPE}
	 * @return Code data results of ECC/SM2 signature.
	 * @throws TAException
	 */
	public byte[] ED_genEccSignature_1(char flag,int hashAlg,int curveFlag,byte[] data,Object eccPrivateKey,int codeFormat) throws TAException {
		
		switch(hashAlg){
	        case 1:
	        case 5:
	        case 6:
	        case 7:
	        case 8:
	        case 20:
	                break;
	        default:
                log.error(ErrorCodes.FRMERR_PARAMETER, "Value of Parameter hashAlg<%d> Invalid. ", hashAlg);
                throw new TAException(ErrorCodes.FRMERR_PARAMETER,"Value of Parameter hashAlg<%d> Invalid. ", hashAlg);		
        }
		
		switch(curveFlag){
	    		case 7:
	    		case 30:
	    		case 31:
	    		case 32:
	    			break;
		        default:
	                log.error(ErrorCodes.FRMERR_PARAMETER, "Value of Parameter curveFlag<%d> Invalid. ", curveFlag);
	                throw new TAException(ErrorCodes.FRMERR_PARAMETER,"Value of Parameter curveFlag<%d> Invalid. ", curveFlag);	
		}
		
		if (!(codeFormat == 0 || codeFormat == 1)) {
			log.error("Value of parameter codeFormat <%d> Invalid.", codeFormat);
			throw new TAException("Value of parameter codeFormat <%d> Invalid.", codeFormat);
		}
		
		
		
		Bytes bytes = null;
		
		// Unlike the E5 request, this one writes data with no length prefix and no ';' separators.
		// The flag goes first as a single character, so its value must be one character wide.
		bytes = SJJ1310.Commands.CommandED.packageBuffer("%1c%02d%02d", flag,hashAlg,curveFlag);
		bytes.writeBytes(data);
		
		if (eccPrivateKey instanceof Integer) {
			// Stored keys are addressed as 1..64 here, so index 0 is rejected even though the E5
			// path accepts it.
			if ((Integer)eccPrivateKey < 1 || (Integer)eccPrivateKey > 64) {
				log.error("Value of parameter eccPrivateKey <%d> Invalid.", (Integer)eccPrivateKey);
				throw new TAException("Value of parameter eccPrivateKey <%d> Invalid.", (Integer)eccPrivateKey);
			}
			bytes.writeString(String.format("K%04d",(Integer)eccPrivateKey));
		} else if (eccPrivateKey instanceof byte[]) {
			// Key data is written under "K9999" with a four-digit length, but no extraData field
			// follows the marker here.
			bytes.writeString("K9999");
			bytes.writeString("%04d", ((byte[])eccPrivateKey).length);
			bytes.writeBytes((byte[])eccPrivateKey);
		} else {
			log.error("Value of parameter eccPrivateKey Invalid, it must be 'int' or 'byte[]'");
			throw new TAException("Value of parameter eccPrivateKey Invalid, it must be 'int' or 'byte[]'");
		}
		bytes.writeString("%1d",codeFormat);
		
		byte[] message = bytes.getBytes();
		byte[] response = comm.buffSwap(message);
		
		int retVal = SJJ1310.Commands.CommandED.checkResponse(response);
		if (retVal != 0) {
			log.error(SJJ1310.ErrorCodes.getInstance(retVal), "Failed.");
			log.debug("Message %s", message);
			log.debug("Response %s", response);
			throw new TAException(SJJ1310.ErrorCodes.getInstance(retVal), "Failed.");
		} else {
			Bytes responseBytes = new Bytes(response);
			responseBytes.setOffset(4);//4B validate-flag+4B len+...
			int length = Integer.parseInt(responseBytes.ReadString(4));
			byte[] signbuff = responseBytes.ReadByteArray();
			if (signbuff == null || signbuff.length != length) {
				log.error("Response Buffer abnormal.");
				log.debug("Message %s", message);
				log.debug("Response %s", response);
				throw new TAException("Response Buffer abnormal.");
			} else {
				return signbuff;
			}
		}
		

	
	}
	
	/**
	 * Function:SM2签名验证.<br>
	 * Verifies signatures generated using SM2.
	 * 
	 * @param userId
	 *            The length of identification data id only can be within
	 *            0x0000~0x0020
	 * @param signCodeFormat
	 *            <B>REF:</B>{@link #CODE_TYPE}
	 * @param signature
	 *            Waiting to verify signature - plain text.
	 * @param srcData
	 *            The source data for signature.
	 * @param sm2Index
	 *            The offset of SM2 public key store area (1~64), or 9999 to use sm2PublicKey.
	 * @param sm2PublicKey
	 *            Public Key required for verification when sm2Index is 9999.
	 * @return Result value read from the response.
	 * @throws TAException
	 */
	public int E6_verifySM2Signature_1(byte[] userId,int signCodeFormat,byte[] signature,byte[] srcData,int sm2Index,byte[] sm2PublicKey) throws TAException {
		
		
		// A null userId is treated as an empty ID, so its length field is sent as "0000". The
		// 32-byte cap matches the documented range 0x0000..0x0020.
		if (userId == null) {
			userId = new byte[0];
		}
		if (userId.length > 32) {
			log.error("Value of parameter userId <%d> Invalid.", userId.length);
			throw new TAException("Value of parameter userId <%d> Invalid.", userId.length);
		}
		if (!(signCodeFormat == 0 || signCodeFormat == 1)) {
			log.error("Value of parameter signCodeFormat <%d> Invalid.", signCodeFormat);
			throw new TAException("Value of parameter signCodeFormat <%d> Invalid.", signCodeFormat);
		}
		
		
		if(srcData.length > 1984) {
			log.error("Length of parameter srcData <%d> Invalid.", srcData.length);
			throw new TAException("Length of parameter srcData <%d> Invalid.", srcData.length);
		}
		
		
		// Only 1..64 or the literal 9999 are accepted. 9999 means the key bytes follow in the
		// request, so it needs a non-empty sm2PublicKey; for any other index sm2PublicKey is
		// ignored.
		if ((sm2Index < 1) || ((sm2Index > 64) && sm2Index !=9999)) {
			log.error("Value of parameter SM2Index <%d> Invalid.", sm2Index);
			throw new TAException("Value of parameter SM2Index <%d> Invalid.", sm2Index);
		} else if (sm2Index == 9999) {
			if(sm2PublicKey == null || sm2PublicKey.length == 0){
				int keyLength = sm2PublicKey == null ? 0 : sm2PublicKey.length;
				log.error("Value of parameter SM2PublicKey <%d> Invalid.",keyLength);
				throw new TAException("Value of parameter SM2PublicKey <%d> Invalid.",keyLength);
			}
		}	
		
		
		Bytes bytes = null;
		
		// The hash and curve fields are fixed at "20" and "07" whatever the caller passes. The two
		// branches differ only in the trailing public-key bytes added for 9999.
		if(sm2Index ==9999){
			bytes = SJJ1310.Commands.CommandE6.packageBuffer("%s%s%04d",String.valueOf(20),String.format("%02d", 7), userId.length);
			bytes.writeBytes(userId);
			bytes.writeString(";");
			bytes.writeString("%1d", signCodeFormat);
			// signature is not null-checked or length-checked here; its length is written as four
			// digits.
			bytes.writeString("%04d", signature.length);
			bytes.writeBytes(signature);
			bytes.writeString(";");
			bytes.writeString("%04d", srcData.length);
			bytes.writeBytes(srcData);
			bytes.writeString(";");
			bytes.writeString("K%04d", sm2Index);
			bytes.writeBytes(sm2PublicKey);
		}else{
			bytes = SJJ1310.Commands.CommandE6.packageBuffer("%s%s%04d",String.valueOf(20),String.format("%02d", 7), userId.length);
			bytes.writeBytes(userId);
			bytes.writeString(";");
			bytes.writeString("%1d", signCodeFormat);
			bytes.writeString("%04d", signature.length);
			bytes.writeBytes(signature);
			bytes.writeString(";");
			bytes.writeString("%04d", srcData.length);
			bytes.writeBytes(srcData);
			bytes.writeString(";");
			bytes.writeString("K%04d", sm2Index);	
		}	
			
		byte[] message = bytes.getBytes();
		byte[] response = comm.buffSwap(message);
		
		int retVal = SJJ1310.Commands.CommandE6.checkResponse(response);
		
		if (retVal != 0) {
			log.error(SJJ1310.ErrorCodes.getInstance(retVal), "Failed.");
			log.debug("Message %s", message);
			log.debug("Response %s", response);
			throw new TAException(SJJ1310.ErrorCodes.getInstance(retVal), "Failed.");
		}
		
		
		Bytes responseBytes = new Bytes(response);
		
		responseBytes.setOffset(2);
		// Skip two bytes of the reply, then parse the remainder as a decimal integer. Reformatting
		// it with %02d and parsing it again gives back the same value, so the result is that
		// integer. A non-numeric tail throws NumberFormatException, not TAException.
		return Integer.valueOf(String.format("%02d",Integer.valueOf(responseBytes.ReadString())));	
	

	}
	
	/**
	 * Function:E6.ECC签名验证. <br>
	 * Verifies signatures generated using ECC.
	 * 
	 * @param hashAlg
	 *            <B>REF:</B>{@link #ALG} will be used to generate signature
	 * @param curveFlag
	 *            <B>REF:</B>{@link #SM2_CURVE}
	 * @param userId
	 *            The length of identification data id only can be within
	 *            0x0000~0x0020
	 * @param signCodeFormat
	 *            <B>REF:</B>{@link #CODE_TYPE}
	 * @param signature
	 *            Signature to verify.
	 * @param srcData
	 *            The source data for signature.
	 * @param eccPublicKey
	 *            ECC public key data(byte[]) or ECC public key store index(int)  
	 * @return true: signature matched <br>
	 * false: signature not match .
	 * @throws TAException
	 */
	public boolean  E6_verifyEccSignature_1(int hashAlg,int curveFlag,byte[] userId,int signCodeFormat,byte[] signature,byte[] srcData,Object eccPublicKey) throws TAException {
		
		switch(hashAlg){
	        case 1:
	        case 5:
	        case 6:
	        case 7:
	        case 8:
	        case 20:
	                break;
	        default:
                log.error(ErrorCodes.FRMERR_PARAMETER, "Value of Parameter hashAlg<%d> Invalid. ", hashAlg);
                throw new TAException(ErrorCodes.FRMERR_PARAMETER,"Value of Parameter hashAlg<%d> Invalid. ", hashAlg);		
        }
		switch(curveFlag){
			case 7:
    		case 30:
    		case 31:
    		case 32:
    			break;
	        default:
                log.error(ErrorCodes.FRMERR_PARAMETER, "Value of Parameter curveFlag<%d> Invalid. ", curveFlag);
                throw new TAException(ErrorCodes.FRMERR_PARAMETER,"Value of Parameter curveFlag<%d> Invalid. ", curveFlag);	
        }
		
		if (userId == null) {
			userId = new byte[0];
		}
		if (userId.length > 32) {
			log.error("Value of parameter userId <%d> Invalid.", userId.length);
			throw new TAException("Value of parameter userId <%d> Invalid.", userId.length);
		}
		if (!(signCodeFormat == 0 || signCodeFormat == 1)) {
			log.error("Value of parameter signCodeFormat <%d> Invalid.", signCodeFormat);
			throw new TAException("Value of parameter signCodeFormat <%d> Invalid.", signCodeFormat);
		}
		
		// srcData is capped like the signing data, but signature has no length check in this
		// method.
		if(srcData.length > 1984) {
			log.error("Length of parameter srcData <%d> Invalid.", srcData.length);
			throw new TAException("Length of parameter srcData <%d> Invalid.", srcData.length);
		}
		
		Bytes bytes =null;
		
		bytes = SJJ1310.Commands.CommandE6.packageBuffer("%02d%02d",hashAlg, curveFlag);
		bytes.writeString("%04d", userId.length);
		bytes.writeBytes(userId);
		bytes.writeString(";");
		bytes.writeString("%1d", signCodeFormat);
		bytes.writeString("%04d", signature.length);
		bytes.writeBytes(signature);
		bytes.writeString(";");
		bytes.writeString("%04d", srcData.length);
		bytes.writeBytes(srcData);
		bytes.writeString(";");
		
		if (eccPublicKey instanceof Integer) {
			// This accepts 0..9999. An int of 9999 is sent as "K9999" with no key bytes after it,
			// while the byte[] form sends the same marker followed by the key.
			if ((Integer)eccPublicKey < 0 || (Integer)eccPublicKey > 9999) {
				log.error("Value of parameter eccPublicKey <%d> Invalid.", (Integer)eccPublicKey);
				throw new TAException("Value of parameter eccPublicKey <%d> Invalid.", (Integer)eccPublicKey);
			}
			bytes.writeString(String.format("K%04d",(Integer)eccPublicKey));//公钥准备，公钥第几组
		} else if (eccPublicKey instanceof byte[]) {//手动输入公钥
			// The key bytes follow "K9999" with no length prefix, so their size must be fixed by
			// the curve.
			bytes.writeString("K9999");
			bytes.writeBytes((byte[])eccPublicKey);//公钥数据
		} else {
			log.error("Value of parameter eccPrivateKey Invalid, it must be 'int' or 'byte[]'");
			throw new TAException("Value of parameter eccPrivateKey Invalid, it must be 'int' or 'byte[]'");
		}
			
		byte[] message = bytes.getBytes();
		byte[] response = comm.buffSwap(message);
		
		// 0: signature matched, 1: signature not matched
		int retVal = SJJ1310.Commands.CommandE6.checkResponse(response);
		// Status 1 is a normal "no match" outcome and returns false. Any other non-zero status is
		// a device or command failure and throws.
		if (retVal != 0 && retVal != 1) {
			log.error(SJJ1310.ErrorCodes.getInstance(retVal), "Failed.");
			log.debug("Message %s", message);
			log.debug("Response %s", response);
			throw new TAException(SJJ1310.ErrorCodes.getInstance(retVal), "Failed.");
		}else {
			return retVal == 0;
		}
		
	

	}

	/**
	 * Function:ECC签名验证. <br>
	 * Verifies signatures generated using ECC.
	 * 
	 * @param flag
	 *            Command flag.
	 * @param hashAlg
	 *            <B>REF:</B>{@link #ALG} will be used to generate signature
	 * @param curveFlag
	 *            <B>REF:</B>{@link #SM2_CURVE}
	 * @param signCodeFormat
	 *            <B>REF:</B>{@link #CODE_TYPE}
	 * @param signature
	 *            Waiting to verify signature.
	 * @param srcData
	 *            The src data for signature.
	 * @param pub 
	 *            ECC public key data(byte[]) or ECC public key store index(int)  
	 * @return true: signature matched <br>
     * 		   false: signature not match
	 * @throws TAException
	 */
	public boolean EF_verifyEccSignature_1(char flag,int hashAlg,int curveFlag,int signCodeFormat,byte[] signature,byte[] srcData,Object pub) throws TAException {
		
		switch(hashAlg){
	        case 1:
	        case 5:
	        case 6:
	        case 7:
	        case 8:
	        case 20:
	                break;
	        default:
                log.error(ErrorCodes.FRMERR_PARAMETER, "Value of Parameter hashAlg <%d> Invalid. ", hashAlg);
                throw new TAException(ErrorCodes.FRMERR_PARAMETER,"Value of Parameter hashAlg <%d> Invalid. ", hashAlg);		
        }
		
		switch(curveFlag){
    		case 7:
    		case 30:
    		case 31:
    		case 32:
    			break;
	        default:
                log.error(ErrorCodes.FRMERR_PARAMETER, "Value of Parameter curveFlag <%d> Invalid. ", curveFlag);
                throw new TAException(ErrorCodes.FRMERR_PARAMETER,"Value of Parameter curveFlag <%d> Invalid. ", curveFlag);	
        }
		
		if (!(signCodeFormat == 0 || signCodeFormat == 1)) {
			log.error("Value of parameter signCodeFormat <%d> Invalid.", signCodeFormat);
			throw new TAException("Value of parameter signCodeFormat <%d> Invalid.", signCodeFormat);
		}
		// Only signatures of 64..80 bytes are accepted.
		if (signature.length < 64 || signature.length > 80) {
			log.error("Length of parameter signature.length <%d> Invalid.", signature.length);
			throw new TAException("Length of parameter signature.length <%d> Invalid.", signature.length);
		}
		
		Bytes bytes = null;
		// The code format is packed into the header here rather than placed after the signature as
		// in E6. srcData follows ';' with no length prefix and no size limit in this method.
		bytes = SJJ1310.Commands.CommandEF.packageBuffer("%1c%02d%02d%01d",flag, hashAlg,curveFlag,signCodeFormat);
		bytes.writeString("%04d", signature.length);
		bytes.writeBytes(signature);
		bytes.writeString(";");
		bytes.writeBytes(srcData);

		if (pub instanceof Integer) {
			// Stored public keys are 1..64. Key bytes, when given instead, follow "K9999" without
			// a length prefix.
			if ((Integer)pub < 1 || (Integer)pub > 64) {
				log.error("Value of parameter eccPublicKey <%d> Invalid.", (Integer)pub);
				throw new TAException("Value of parameter eccPublicKey <%d> Invalid.", (Integer)pub);
			}
			bytes.writeString(String.format("K%04d",(Integer)pub));//公钥准备，公钥第几组
		} else if (pub instanceof byte[]) {//手动输入公钥
			bytes.writeString("K9999");
			bytes.writeBytes((byte[])pub);//公钥数据
		} else {
			log.error("Value of parameter eccPrivateKey Invalid, it must be 'int' or 'byte[]'");
			throw new TAException("Value of parameter eccPrivateKey Invalid, it must be 'int' or 'byte[]'");
		}
		

		byte[] message = bytes.getBytes();
		byte[] response = comm.buffSwap(message);
		
		// 0: signature matched, 1: signature not matched
		int retVal = SJJ1310.Commands.CommandEF.checkResponse(response);
		// As in the E6 verify, 0 means the signature matched, 1 means it did not, and anything
		// else throws.
		if (retVal != 0 && retVal != 1) {
			log.error(SJJ1310.ErrorCodes.getInstance(retVal), "Failed.");
			log.debug("Message %s", message);
			log.debug("Response %s", response);
			throw new TAException(SJJ1310.ErrorCodes.getInstance(retVal), "Failed.");
		}

		return retVal == 0;
		

		
	}

}
