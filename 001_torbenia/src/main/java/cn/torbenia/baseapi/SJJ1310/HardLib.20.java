package cn.torbenia.baseapi.SJJ1310;
import java.util.ArrayList;

import cn.torbenia.duty.ErrorCodes;
import cn.torbenia.duty.drivers.SJJ1310;
import cn.torbenia.exceptions.TAException;
import cn.torbenia.kits.Forms;
import cn.torbenia.structures.Bytes;

/**
 * Each method here follows the same pattern. It checks the arguments, builds the command text,
 * exchanges it through comm, checks the status, and parses fixed-width fields out of the response.
 * Any failure is logged together with the request and response, then thrown as a TAException.
 */
public class HardLib extends cn.torbenia.baseapi.HardLib {

	/**
	 * 描述     SH命令：用保护密钥导出密钥
	 * @return [0]导出的密钥密文, [1]校验值
	 */
	public String[] SH_protectExportKeyByProKey(int encAlgModel,int keyType,Object proKey,String deriveFactor,
			int sessionKeyType,String sessionKeyFactor,int exportKeyType,Object exportKey,String exportKeyDisperFactor,
			String keyHead,char keyFlag,int ivFlag,String iv)throws TAException
	{
		if(encAlgModel != 1 && encAlgModel != 0)
		{
			log.error("Value of parameter encAlgModel <%02d> Invalid.",encAlgModel);
			throw new TAException("Value of parameter encAlgModel <%02d> Invalid.",encAlgModel);
		}
		
		// Both key types are checked against the same SJJ1310.KeyType set before anything is sent.
		if(!SJJ1310.KeyType.hasValue(keyType))
		{
			log.error("Value of parameter keyType <%#X> Invalid.", keyType);
			throw new TAException("Value of parameter keyType <%#X> Invalid.", keyType);
		}
		
		if(!SJJ1310.KeyType.hasValue(exportKeyType))
		{
			log.error("Value of parameter keyType <%#X> Invalid.", exportKeyType);
			throw new TAException("Value of parameter keyType <%#X> Invalid.", exportKeyType);
		}
		
		Object proKeyName = null;
		if(proKey instanceof Integer){
			if((Integer)proKey > 2048 || (Integer)proKey < 1 )
			{
				log.error("Value of parameter proKey Invalid, between '1' and '2048'");
				throw new TAException("Value of parameter proKey Invalid, between '1' and '2048'");
			}
			// An integer index becomes a key name of the form K plus four digits, so 7 becomes
			// "K0007". Only 1 to 2048 is accepted. A string is passed through as a name and is not
			// checked here.
			proKeyName = String.format("K%04d", (Integer)proKey);
		}
		else if(proKey instanceof String)
		{
			proKeyName = (String)proKey;
		}
		else
		{
			log.error("Type of parameter proKey Invalid, 'int' or 'String'.");
			throw new TAException("Type of parameter proKey Invalid, 'int' or 'String'.");
		}
		
		Object exportKeyName = null;
		if(exportKey instanceof Integer){
			if((Integer)exportKey > 2048 || (Integer)exportKey < 1)
			{
				log.error("Value of parameter exportKey Invalid, between '1' and '2048'");
				throw new TAException("Value of parameter exportKey Invalid, between '1' and '2048'");
			}
			exportKeyName = String.format("K%04d", (Integer)exportKey);
		}
		else if(exportKey instanceof String)
		{
			exportKeyName = (String)exportKey;
		}
		else
		{
			log.error("Type of parameter exportKey Invalid, 'int' or 'String'.");
			throw new TAException("Type of parameter exportKey Invalid, 'int' or 'String'.");
		}
		
		int nDeriveFactorNum = 0;
		if(deriveFactor != null)
		{
			// Each derivation factor is 32 hex characters, and at most 8 are allowed. A
			// 64-character string gives a count of 2, and anything over 256 characters or not a
			// multiple of 32 is rejected. A null factor is sent as an empty string with a count of
			// 0.
			nDeriveFactorNum = deriveFactor.length()/32;
			if(deriveFactor.length() % 32 != 0 || nDeriveFactorNum > 8)
			{
				log.error(ErrorCodes.FRMERR_PARAMETER_LENGTH,String.format("Length of deriveFactor <%d> Invalid.", deriveFactor.length()));
				throw new TAException(ErrorCodes.FRMERR_PARAMETER_LENGTH,String.format("Length of deriveFactor <%d> Invalid.", deriveFactor.length()));
			}
		}
		else
		{
			deriveFactor = "";
		}
		
		// The session key type decides whether a factor is sent. Types 0, 3 and 4 send none, type
		// 1 needs 16 characters, and types 2 and 5 need 32. Any other value is rejected.
		switch(sessionKeyType)
		{
		case 0:
			sessionKeyFactor = "";
			break;
		case 1:
			if(sessionKeyFactor == null)
			{
				log.error(ErrorCodes.FRMERR_PARAMETER_NULL,String.format("Value of parameter sessionKeyFactor <null> Invalid when sessionKeyType=%d", sessionKeyType));
				throw new TAException(ErrorCodes.FRMERR_PARAMETER_NULL,String.format("Value of parameter sessionKeyFactor <null> Invalid when sessionKeyType=%d", sessionKeyType));
			}
			if(sessionKeyFactor.length() != 16)
			{
				log.error(ErrorCodes.FRMERR_PARAMETER_LENGTH,String.format("Length of parameter sessionKeyFactor <%d> Invalid when sessionKeyType=%d", sessionKeyFactor.length(), sessionKeyType));
				throw new TAException(ErrorCodes.FRMERR_PARAMETER_LENGTH,String.format("Length of parameter sessionKeyFactor <%d> Invalid when sessionKeyType=%d", sessionKeyFactor.length(), sessionKeyType));
			}
			break;
		case 2:
			if(sessionKeyFactor == null)
			{
				log.error(ErrorCodes.FRMERR_PARAMETER_NULL,String.format("Value of parameter sessionKeyFactor <null> Invalid when sessionKeyType=%d", sessionKeyType));
				throw new TAException(ErrorCodes.FRMERR_PARAMETER_NULL,String.format("Value of parameter sessionKeyFactor <null> Invalid when sessionKeyType=%d", sessionKeyType));
			}
			if(sessionKeyFactor.length() != 32)
			{
				log.error(ErrorCodes.FRMERR_PARAMETER_LENGTH,String.format("Length of parameter sessionKeyFactor <%d> Invalid when sessionKeyType=%d", sessionKeyFactor.length(), sessionKeyType));
				throw new TAException(ErrorCodes.FRMERR_PARAMETER_LENGTH,String.format("Length of parameter sessionKeyFactor <%d> Invalid when sessionKeyType=%d", sessionKeyFactor.length(), sessionKeyType));
			}
			break;
		case 3:
			sessionKeyFactor = "";
			break;
		case 4:
			sessionKeyFactor = "";
			break;
		case 5:
			if(sessionKeyFactor == null)
			{
				log.error(ErrorCodes.FRMERR_PARAMETER_NULL,String.format("Value of parameter sessionKeyFactor <null> Invalid when sessionKeyType=%d", sessionKeyType));
				throw new TAException(ErrorCodes.FRMERR_PARAMETER_NULL,String.format("Value of parameter sessionKeyFactor <null> Invalid when sessionKeyType=%d", sessionKeyType));
			}
			if(sessionKeyFactor.length() != 32)
			{
				log.error(ErrorCodes.FRMERR_PARAMETER_LENGTH,String.format("Length of parameter sessionKeyFactor <%d> Invalid when sessionKeyType=%d", sessionKeyFactor.length(), sessionKeyType));
				throw new TAException(ErrorCodes.FRMERR_PARAMETER_LENGTH,String.format("Length of parameter sessionKeyFactor <%d> Invalid when sessionKeyType=%d", sessionKeyFactor.length(), sessionKeyType));
			}
			break;
		default:
			log.error(ErrorCodes.FRMERR_PARAMETER_VALUE,String.format("Value of parameter sessionKeyType <%d> Invalid.", sessionKeyType));
			throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE,String.format("Value of parameter sessionKeyType <%d> Invalid.", sessionKeyType));
		}
		
		int nExporNum = 0;
		if(exportKeyDisperFactor != null)
		{
			// This follows the same rule as deriveFactor: 32 characters per factor, at most 8, and
			// null becomes an empty string with a count of 0.
			nExporNum = exportKeyDisperFactor.length()/32;
			if(exportKeyDisperFactor.length() % 32 != 0 || nExporNum > 8)
			{
				log.error(ErrorCodes.FRMERR_PARAMETER_LENGTH,String.format("Length of exporKeyDisperFactor <%d> Invalid.", exportKeyDisperFactor.length()));
				throw new TAException(ErrorCodes.FRMERR_PARAMETER_LENGTH,String.format("Length of exporKeyDisperFactor <%d> Invalid.", exportKeyDisperFactor.length()));
			}
		}
		else
		{
			exportKeyDisperFactor = "";
		}
		
		// keyHead is converted from hex to bytes for its length field, so it needs an even number
		// of characters. A null keyHead fails here with a NullPointerException.
		if((keyHead.length() % 2) != 0)
		{
			log.error("Length of parameter keyHead <%s> Invalid.", keyHead.length());
			throw new TAException("Length of parameter keyHead <%s> Invalid.", keyHead.length());
		}
		
		//check keyIv
		if(keyFlag != 'P')
		{
			// The IV is only appended when keyFlag is 'P', so it is cleared for every other flag
			// and never reaches the request.
			iv = "";
		}
		Bytes buff = null;
		
		// The SH request is built in this field order, so the order of the arguments must match
		// the format exactly. The key-head length is sent as a byte count: keyHead "0102AB" gives
		// 3 bytes, written as "03".
		buff = SJJ1310.Commands.CommandSH.packageBuffer("%02X%03X%s%02d%s%02X%s%03X%s%02X%s%02X%s",
				encAlgModel, keyType, proKeyName, nDeriveFactorNum, deriveFactor, sessionKeyType, sessionKeyFactor,
				exportKeyType, exportKeyName, nExporNum, exportKeyDisperFactor, Forms.hexStringToByte(keyHead).length , keyHead);
		
		if(keyFlag == 'P')
		{
			buff.writeString("P");
			buff.writeString("%02X", ivFlag);
			if(encAlgModel == 1 && iv.length()%16 == 0)
			{
				buff.writeString("%s", iv);
			}
			else
			{
				log.error("Length of Parameter IV Faild.<%d> When encAlgModel ==1",iv.length());
				throw new TAException("Length of Parameter IV Faild.<%d> When encAlgModel ==1",iv.length());
			}
		}
		byte[] sender = buff.getBytes();
		// This is the only exchange with the device. Every check above runs before it, so a bad
		// argument never produces a request.
		byte[] recvData = comm.buffSwap(sender);
		int nRet = SJJ1310.Commands.CommandSH.checkResponse(recvData);
		if(nRet != 0)
		{
			log.error(SJJ1310.ErrorCodes.getInstance(nRet),"Failed.");
			log.debug("Message %s",sender);
			log.debug("Response %s",recvData);
			throw new TAException(SJJ1310.ErrorCodes.getInstance(nRet),"Failed.");
		}
		
		// decode the response.
		String[] retVal = new String[2];
		Bytes recvBuff = new Bytes(recvData);
		// Decoding starts four characters into the response. The key-length field is read from
		// that position.
		recvBuff.setOffset(4);
		// The first four characters after the offset hold the key length in bytes, read as base
		// 16. "0010" means 16 bytes, so 32 hex characters of ciphertext follow.
		int nKeyLen = recvBuff.ReadInteger(4 , 16);
		retVal[0] = recvBuff.ReadString(nKeyLen*2);
		// A short or missing ciphertext is rejected here rather than returned as a truncated key.
		if(retVal[0] == null || retVal[0].length() != nKeyLen*2)
		{
			log.error("Response Buffer abnormal.");
			log.debug("Message %s",sender);
			log.debug("Response %s",recvData);
			throw new TAException("Response Buffer abnormal.");
		}
		
		// The check value is the rest of the response, and it must be exactly 16 characters long.
		retVal[1] = recvBuff.ReadString();
		if(retVal[1] == null || retVal[1].length() != 16)
		{
			log.error("Response Buffer abnormal.");
			log.debug("Message %s",sender);
			log.debug("Response %s",recvData);
			throw new TAException("Response Buffer abnormal.");
		}
		
		return retVal;
	}


	 /**
	  * 描述     国密K6验证密文
	  * @return 安全认证成功时返回true,错误码返回false     
	  */
	public boolean checkARQC_K6(int type,Object mdkSrcKey,String pan,String atc,String transactionData,String authData,String arqc) throws Exception {
		boolean result=false;
		Object mdkKeyValue = null;
		if (type != 0) {
			log.error("Value of parameter type <%d> Invalid.", type);
			throw new TAException("Value of parameter type <%d> Invalid.", type);
		}
		if (mdkSrcKey instanceof Integer) {
			if ((Integer) mdkSrcKey > 2048 || (Integer) mdkSrcKey < 1) {
				log.error("Value of parameter MDKSrcKeyIndex Invalid, between '1' and '2048'");
				throw new TAException("Value of parameter MDKSrcKeyIndex Invalid, between '1' and '2048'");
			}
			mdkKeyValue = String.format("K%04d", (Integer) mdkSrcKey);
		} else if (mdkSrcKey instanceof String) {
			mdkKeyValue = (String) mdkSrcKey;
		} else {
			log.error("Value of parameter MDKSrcKey Invalid, between '1' and '2048'");
			throw new TAException("Value of parameter MDKSrcKey Invalid, between '1' and '2048'");
		}
		
		// The PAN must be 16 characters and the ATC 4, and the ARQC must be 16. Null values for
		// these fail with a NullPointerException.
		if (pan.length() != 16) {
		log.error("Length of parameter PAN <%s> Invalid.", pan.length());
		throw new TAException("Length of parameter PAN <%s> Invalid.", pan.length());
	    }
		if (atc.length() != 4) {
		log.error("Length of parameter ATC <%d> Invalid.", atc.length());
		throw new TAException("Length of parameter ATC <%d> Invalid.", atc.length());
	    }
		if(transactionData.length() == 0) {
		log.error("Length of parameter transactionData <null> Invalid.", transactionData.length());
		throw new TAException("Length of parameter transactionData <null> Invalid.", transactionData.length());
	    }
	    if (arqc.length() != 16) {
		log.error("Length of parameter ARQC <%d> Invalid.", arqc.length());
		throw new TAException("Length of parameter ARQC <%d> Invalid.", arqc.length());
	    }
	    // The mode digit is fixed at 0, which matches the only accepted value of type.
	    Bytes cmd = SJJ1310.Commands.CommandK6.packageBuffer("%1d%s%s%s%02X%s%s%s", 
				0, mdkKeyValue, pan, atc, transactionData.length()/2, transactionData, authData, arqc);
	    byte[] sender = cmd.getBytes();
		byte[] recvData = comm.buffSwap(sender);
		int nRet = SJJ1310.Commands.CommandK6.checkResponse(recvData);
		// A status of 0 from checkResponse is the only case that returns true.
		if (nRet == 0) {
			result=true;
		}
		else if (nRet == 0 |nRet == 1) {
			String[] retval = new String[2];
			Bytes buff = new Bytes(recvData);
			buff.setOffset(2);
			retval[0] = buff.ReadString(2);
			if (retval[0] == null ) {
			log.error("Response Buffer abnormal.");
			log.debug("Message %s", sender);
			log.debug("Response %s", recvData);
			throw new TAException("Response Buffer abnormal.");
			}
		}
		else {
		// Any status that is not handled above is raised as an exception rather than returned as
		// false.
		log.error(SJJ1310.ErrorCodes.getInstance(nRet), "Failed.");
		log.debug("Message %s", sender);
		log.debug("Response %s", recvData);
		throw new TAException(SJJ1310.ErrorCodes.getInstance(nRet), "Failed.");
	   }
		return result;
		
	}

	/**
	  * 描述     国密K6产生ARPC
	  */
	public String[] genARPC_K6(int type,Object mdkSrcKey,String serialNum,String atc,String arqc,String arc) throws Exception {
		Object mdkKeyValue = null;
		char keyFlag = '\0';
		if (type != 2) {
			log.error("Value of parameter type <%d> Invalid.", type);
			throw new TAException("Value of parameter type <%d> Invalid.", type);
		}
	    if (mdkSrcKey instanceof Integer) {
			if ((Integer) mdkSrcKey > 2048 || (Integer) mdkSrcKey < 1) {
				log.error("Value of parameter MDKSrcKeyIndex Invalid, between '1' and '2048'");
		        throw new TAException("Value of parameter MDKSrcKeyIndex Invalid, between '1' and '2048'");
		    }
			mdkKeyValue = String.format("K%04d", (Integer) mdkSrcKey);
			ArrayList <String> keyInfo = KG_readKeyInfo((Integer)mdkSrcKey);
			// For an index, the key flag is the first character of the second item in the key
			// information read from the device. For a name, the flag is the first character of the
			// name itself. The flag later decides how long the returned ARPC must be.
			keyFlag = keyInfo.get(1).charAt(0);
		} else if (mdkSrcKey instanceof String) {
			mdkKeyValue = (String) mdkSrcKey;
			keyFlag = ((String) mdkKeyValue).charAt(0);
		} else {
			log.error("DataType of parameter MDKSrcKey Invalid, Should be int or String");
			throw new TAException("DataType of parameter MDKSrcKey Invalid, Should be int or String");
		}
        // The serial number must be 16 characters, the ATC 4, the ARQC 16 and the ARC 4.
        if (serialNum.length() != 16) {
			log.error("Length of parameter serialNum <%d> Invalid.", serialNum.length());
			throw new TAException("Length of parameter serialNum <%d> Invalid.", serialNum.length());
	    }
	    if (atc.length() != 4) {
			log.error("Length of parameter ATC <%d> Invalid.", atc.length());
			throw new TAException("Length of parameter ATC <%d> Invalid.", atc.length());
		}
		if (arqc.length() != 16) {
			log.error("Length of parameter ARQC <%d> Invalid.", arqc.length());
			throw new TAException("Length of parameter ARQC <%d> Invalid.", arqc.length());
		}
		if (arc.length() != 4) {
			log.error("Length of parameter ARC <%d> Invalid.", arc.length());
			throw new TAException("Length of parameter ARC <%d> Invalid.", arc.length());
		}	
		
		// The mode digit is fixed at 2, matching the only accepted value of type.
		Bytes cmd = SJJ1310.Commands.CommandK6.packageBuffer("%1d%s%s%s%s%s", 
				2, mdkKeyValue, serialNum, atc, arqc, arc);
	    byte[] sender = cmd.getBytes();
		byte[] recvData = comm.buffSwap(sender);
		int nRet = SJJ1310.Commands.CommandK6.checkResponse(recvData);
		if (nRet != 0) {
			log.error(SJJ1310.ErrorCodes.getInstance(nRet), "Failed.");
			log.debug("Message %s", sender);
			log.debug("Response %s", recvData);
			throw new TAException(SJJ1310.ErrorCodes.getInstance(nRet), "Failed.");
		}
		
		// decode the response.
		String[] retval = new String[2];
		Bytes buff = new Bytes(recvData);
		// The two-character response code is read from offset 2.
		buff.setOffset(2);
		retval[0] = buff.ReadString(2);
		if (retval[0] == null || retval[0].length() != 2) {
			log.error("Response Buffer abnormal.");
			log.debug("Message %s", sender);
			log.debug("Response %s", recvData);
			throw new TAException("Response Buffer abnormal.");
		}
		// The second value is read only when the response code is "00". For any other code,
		// retval[1] stays null and only the code is returned.
		if(retval[0].equals("00"))
		{
		switch (keyFlag) {
		case 'Z':
			// A 'Z' key returns a 16-character value.
			retval[1] = buff.ReadString();
			if (retval[1] == null || retval[1].length() != 16) {
				log.error("Response Buffer abnormal.");
				log.debug("Message %s", sender);
                log.debug("Response %s", recvData);
   				throw new TAException("Response Buffer abnormal.");
			}
			break;
		case 'X':
		case 'R':
        case 'U':
        case 'P':
        case 'L':
			// 'X', 'R', 'U', 'P' and 'L' keys return a 32-character value. Any other flag is
			// rejected after the command has already been sent.
			retval[1] = buff.ReadString();
			if (retval[1] == null || retval[1].length() != 32) {
				log.error("Response Buffer abnormal.");
				log.debug("Message %s", sender);
				log.debug("Response %s", recvData);
				throw new TAException("Response Buffer abnormal.");
			}
			break;			
			default:
				log.error("Value of parameter keyFlag <%c> Invalid.", keyFlag);
				throw new TAException("Value of parameter keyFlag <%c> Invalid.", keyFlag);
			}
		}
		return retval;
		
	}

}
