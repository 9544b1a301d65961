package cn.torbenia.baseapi.SJJ1310;
import cn.torbenia.duty.ErrorCodes;
import cn.torbenia.duty.drivers.SJJ1310;
import cn.torbenia.exceptions.TAException;
import cn.torbenia.kits.Forms;
import cn.torbenia.structures.Bytes;

import java.util.ArrayList;

public class HardLib extends cn.torbenia.baseapi.HardLib
{

	/**
	 * Sends a ZW request built from a file name and two password strings, and returns true only
	 * when the device reports no error. Any device error is raised as a TAException instead.
	 */
	public boolean ZW_updateFile(String key,final String pwd,final String pwd2)  throws TAException{
		// The 128 and 64 limits keep each length inside its 4-digit decimal prefix in the ZW
		// request.
		if(key.length()>128){
			this.log.error("Length of fileName Faile.<%d>",key.length());
			throw new TAException("Length of fileName Faile.<%d>",key.length());
		}
		if(pwd.length()>64){
			this.log.error("Length of pwd Faile.<%d>",pwd.length());
			throw new TAException("Length of pwd Faile.<%d>",pwd.length());
		}
		if(pwd2.length()>64){
			this.log.error("Length of newPwd Faile.<%d>",pwd2.length());
			throw new TAException("Length of newPwd Faile.<%d>",pwd2.length());
		}
		byte[] requestBuffer = null,responseBuffer = null;
		int errorCode = 0;

		// Each string follows its own 4-digit decimal length. For example, key "ab" is written as
		// "0002ab".
		Bytes message = SJJ1310.Commands.CommandZW.packageBuffer(
				"%04d%s%04d%s%04d%s",key.length(),key,pwd.length(),pwd,pwd2.length(),pwd2
						);
		requestBuffer = message.getBytes();
		responseBuffer = this.comm.buffSwap(requestBuffer);
		errorCode = SJJ1310.Commands.CommandZW.checkResponse(responseBuffer);
		if(errorCode!=0){
			// The raw request and response are logged at debug level only on failure, before the
			// exception carries the device code.
			this.log.error(SJJ1310.ErrorCodes.getInstance(errorCode),"Failed.",new Object[0]);
			this.log.debug("Message %s", requestBuffer);
			this.log.debug("Response %s", responseBuffer);
			throw new TAException(SJJ1310.ErrorCodes.getInstance(errorCode),"Failed.");
		}
		return true;
	}
	/**
	 * Lists the files stored on the device; each entry is read as a length-prefixed byte array.
	 * **/
	public ArrayList<byte[]> ZX_enumerateFile()  throws TAException {
		byte[] requestBuffer = null,responseBuffer = null;
		int errorCode = 0;
		ArrayList<byte[]> result = null;
		Bytes response = null;
		int count = 0;
		Bytes message = SJJ1310.Commands.CommandZX.packageBuffer();
		requestBuffer = message.getBytes();

		responseBuffer = this.comm.buffSwap(requestBuffer);
		errorCode = SJJ1310.Commands.CommandZX.checkResponse(responseBuffer);
		if(errorCode!=0){
			this.log.error(SJJ1310.ErrorCodes.getInstance(errorCode),"Failed.",new Object[0]);
			this.log.debug("Message %s", requestBuffer);
			this.log.debug("Response %s", responseBuffer);
			throw new TAException(SJJ1310.ErrorCodes.getInstance(errorCode),"Failed.");
		}
		result = new ArrayList<byte[]>();
		response = new Bytes(responseBuffer);
		// Reading starts after the first 4 bytes of the response. The next 4 characters hold the
		// entry count.
		response.setOffset(4);
		count = response.ReadInteger(4);
		for(int i = 0;i<count;i++){
			// Each entry is a 4-character length followed by that many bytes, so the length must
			// be read before the array. A count of zero gives an empty list, not null.
			result.add(response.ReadByteArray(response.ReadInteger(4)));
		}
		return result;
	}

	/**
	 * Builds an S6 request from hex input data and returns two strings. The first is the response
	 * body without its last 16 characters; the second is those last 16 characters.
	 */
	public String []S6_generateAESMAC(
			int inBlockNum, int outBlockNum,
			int snkType, Object snkey,
            String disperFactor, int gType,
            String sessionKey, int macLen,
            String inData, String IV,
            char lmkKeyId, int lmkVer)
            throws TAException {
    	byte[] requestBuffer = null,responseBuffer = null;
		int errorCode = 0;
	    Bytes request = null,response = null;
	    String[] result = null;
		// A null dispersion factor or session key becomes empty, so the length checks below do not
		// throw NullPointerException. An empty dispersion factor skips its check entirely.
		if(disperFactor==null)disperFactor = "";
		if(sessionKey==null)sessionKey = "";
		if(!SJJ1310.KeyType.hasValue(snkType)){
			this.log.error("Value of parameter srcKeyType <%#X> Invalid.",
					snkType
					);
			throw new TAException("Value of parameter srcKeyType <%#X> Invalid.",
					snkType
					);
		}
		if(!SJJ1310.KeyType.hasValue(lmkVer)){
			this.log.error("Value of parameter keyType <%#X> Invalid.",lmkVer);
			throw new TAException("Value of parameter keyType <%#X> Invalid.",lmkVer);
		}
    	String keyIndex = null;
    	switch(lmkKeyId){
		case 'L':
		case 'P':
		case 'R':
		case 'X':
			break;
		default:
			this.log.error(ErrorCodes.FRMERR_PARAMETER_VALUE,
					"Value of parameter lmkKeyFlag <%c> Invalid",lmkKeyId);
			throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE,
					"Value of parameter lmkKeyFlag <%c> Invalid",lmkKeyId);
    	}
		// The source key is either a slot number from 1 to 2048 or a key string sent unchanged.
		// Any other type is rejected.
		if(snkey instanceof Integer){
			if(((Integer)snkey).intValue()>2048||((Integer)snkey).intValue()<1){
				this.log.error(
						"Value of parameter srcKeyIndex Invalid, between '1' and '2048'"
					);
				throw new TAException("Value of parameter srcKeyIndex Invalid, between '1' and '2048'");
			}
			// The slot becomes "K" plus four digits. For example, 7 gives "K0007".
			keyIndex = String.format("K%04d", (Integer)snkey);
		}else if(snkey instanceof String){
			keyIndex = (String)snkey;
			
		}else{
			this.log.error("Type of parameter srcKey Invalid, 'int' or 'String'.");
			throw new TAException("Type of parameter srcKey Invalid, 'int' or 'String'.");
		}
		if(disperFactor.length()!=0){
			if(disperFactor.length()%16!=0){
				this.log.error("Value of parameter disperFactor <null> Invalid.",disperFactor);
				throw new TAException("Value of parameter disperFactor <null> Invalid.",disperFactor);
			}
		}
		if(gType<0||gType>5){
			this.log.error("Value of parameter sessionType <%d> Invalid.",gType);
			throw new TAException("Value of parameter sessionType <%d> Invalid.",gType);
		}
		// Only session types 1, 2 and 5 carry a session key, which must be 16 or 32 characters.
		// The other types leave that field out of the request.
		if(gType==1||gType==2||gType==5){
			if(!(sessionKey.length()==16||sessionKey.length()==32)){
				this.log.error("Value of parameter sessionFactor <%s> Invalid.",sessionKey);
				throw new TAException("Value of parameter sessionFactor <%s> Invalid.",sessionKey);
			}
		}
		if(macLen>5&&macLen<10&&macLen>11){
			this.log.error("Value of parameter padFlag <%d> Invalid.",macLen);
			throw new TAException("Value of parameter padFlag <%d> Invalid.",macLen);
		}
		if(inData.length()==0){
			this.log.error("Value of parameter inData <null> Invalid.",inData);
			throw new TAException("Value of parameter inData <null> Invalid.",inData);
		}
		// Only the IV length parity is checked here. The IV is written as text, not converted to
		// bytes.
		if((IV.length()%2)!=0){
			this.log.error("Value of parameter IV <%s> Invalid.",IV);
			throw new TAException("Value of parameter IV <%s> Invalid.",IV);
		}
		// The input data is converted from hex, and its byte count is written as 4 hex digits. For
		// example, "00112233" is 4 bytes and is sent as "0004".
		byte[] inBuffer = Forms.hexStringToByte(inData);
		// The two formats differ only by the session key field, which must match the gType check
		// above.
		if(gType==1||gType==2||gType==5)
			request = SJJ1310.Commands.CommandS6.packageBuffer(
					"%02d%02d%03X%s%02d%s%02d%s%02d%04X",
					inBlockNum,outBlockNum,snkType,keyIndex,
					disperFactor.length()/32,disperFactor,
					gType,sessionKey,macLen,inBuffer.length);
		else 
			request = SJJ1310.Commands.CommandS6.packageBuffer(
					"%02d%02d%03X%s%02d%s%02d%02d%04X",
					inBlockNum,outBlockNum,snkType,keyIndex,
					disperFactor.length()/32,disperFactor,
					gType,macLen,inBuffer.length);
		// The order must be kept: data bytes, then IV, then the LMK fields.
		request.writeBytes(inBuffer);
		request.writeString(IV);
		// The LMK flag is one character followed by the version as 3 hex digits. For example, 'L'
		// with version 1 gives "L001".
		request.writeString("%c%03X",lmkKeyId,lmkVer);
		requestBuffer = request.getBytes();
		responseBuffer = this.comm.buffSwap(requestBuffer);
		errorCode = SJJ1310.Commands.CommandS6.checkResponse(responseBuffer);
		if(errorCode!=0){
			this.log.error(SJJ1310.ErrorCodes.getInstance(errorCode),"Failed.",new Object[0]);
			this.log.debug("Message %s", requestBuffer);
			this.log.debug("Response %s", responseBuffer);
			throw new TAException(SJJ1310.ErrorCodes.getInstance(errorCode),"Failed.");
		}
		result = new String[2];
		response = new Bytes(responseBuffer);
		response.setOffset(4);
		// All but the last 16 remaining characters form the first result. For example, 48
		// remaining characters split into 32 and 16.
		result[0] = response.ReadString(response.remainLength()-16);
		if(result[0]==null){
			this.log.error("Response Buffer abnormal.");
			this.log.debug("Message %s", requestBuffer);
			this.log.debug("Response %s", responseBuffer);
			throw new TAException("Response Buffer abnormal.");
		}
		// The second result takes the rest of the response, which should be the trailing 16
		// characters.
		result[1] = response.ReadString();
		if(result[1].length()>16){
			this.log.error("response of key check Value Faild.<%s>",result[1]);
			throw new TAException("response of key check Value Faild.<%s>",result[1]);
		}
		return result;
	}

	/**
	 * Same as the hex-string overload, except the input data is raw bytes and the IV must be
	 * exactly 32 characters.
	 */
	public String []S6_generateAESMAC(
			int inBlockNum, int outBlockNum,
			int snkType, Object snkey,
            String disperFactor, int gType,
            String sessionKey, int macLen,
            byte[] inData, String IV,
            char lmkKeyId, int lmkVer)
            throws TAException {
    	byte[] requestBuffer = null,responseBuffer = null;
		int errorCode = 0;
	    Bytes request = null,response = null;
	    String[] result = null;
		if(disperFactor==null)disperFactor = "";
		if(sessionKey==null)sessionKey = "";
		if(!SJJ1310.KeyType.hasValue(snkType)){
			this.log.error("Value of parameter srcKeyType <%#X> Invalid.",
					snkType
					);
			throw new TAException("Value of parameter srcKeyType <%#X> Invalid.",
					snkType
					);
		}
		if(!SJJ1310.KeyType.hasValue(lmkVer)){
			this.log.error("Value of parameter keyType <%#X> Invalid.",lmkVer);
			throw new TAException("Value of parameter keyType <%#X> Invalid.",lmkVer);
		}
    	String keyIndex = null;
    	switch(lmkKeyId){
		case 'L':
		case 'P':
		case 'R':
		case 'X':
			break;
		default:
			this.log.error(ErrorCodes.FRMERR_PARAMETER_VALUE,
					"Value of parameter lmkKeyFlag <%c> Invalid",lmkKeyId);
			throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE,
					"Value of parameter lmkKeyFlag <%c> Invalid",lmkKeyId);
    	}
		if(snkey instanceof Integer){
			if(((Integer)snkey).intValue()>2048||((Integer)snkey).intValue()<1){
				this.log.error(
						"Value of parameter srcKeyIndex Invalid, between '1' and '2048'"
					);
				throw new TAException("Value of parameter srcKeyIndex Invalid, between '1' and '2048'");
			}
			keyIndex = String.format("K%04d", (Integer)snkey);
		}else if(snkey instanceof String){
			keyIndex = (String)snkey;
			
		}else{
			this.log.error("Type of parameter srcKey Invalid, 'int' or 'String'.");
			throw new TAException("Type of parameter srcKey Invalid, 'int' or 'String'.");
		}
		if(disperFactor.length()!=0){
			if(disperFactor.length()%16!=0){
				this.log.error("Value of parameter disperFactor <null> Invalid.",disperFactor);
				throw new TAException("Value of parameter disperFactor <null> Invalid.",disperFactor);
			}
		}
		if(gType<0||gType>5){
			this.log.error("Value of parameter sessionType <%d> Invalid.",gType);
			throw new TAException("Value of parameter sessionType <%d> Invalid.",gType);
		}
		if(gType==1||gType==2||gType==5){
			if(!(sessionKey.length()==16||sessionKey.length()==32)){
				this.log.error("Value of parameter sessionFactor <%s> Invalid.",sessionKey);
				throw new TAException("Value of parameter sessionFactor <%s> Invalid.",sessionKey);
			}
		}
		if(macLen>5&&macLen<10&&macLen>11){
			this.log.error("Value of parameter padFlag <%d> Invalid.",macLen);
			throw new TAException("Value of parameter padFlag <%d> Invalid.",macLen);
		}
		if(inData.length==0){
			this.log.error("Value of parameter inData <null> Invalid.",inData);
			throw new TAException("Value of parameter inData <null> Invalid.",inData);
		}
		// This overload requires an IV of exactly 32 characters, stricter than the even-length
		// rule of the hex overload.
		if((IV.length()!=32)){
			this.log.error("Value of parameter IV <%s> Invalid.",IV);
			throw new TAException("Value of parameter IV <%s> Invalid.",IV);
		}
		// The data length is the raw byte count, written as 4 hex digits.
		if(gType==1||gType==2||gType==5)
			request = SJJ1310.Commands.CommandS6.packageBuffer(
					"%02d%02d%03X%s%02d%s%02d%s%02d%04X",
					inBlockNum,outBlockNum,snkType,keyIndex,
					disperFactor.length()/32,disperFactor,
					gType,sessionKey,macLen,inData.length);
		else 
			request = SJJ1310.Commands.CommandS6.packageBuffer(
					"%02d%02d%03X%s%02d%s%02d%02d%04X",
					inBlockNum,outBlockNum,snkType,keyIndex,
					disperFactor.length()/32,disperFactor,
					gType,macLen,inData.length);
		request.writeBytes(inData);
		request.writeString(IV);
		request.writeString("%c%03X",lmkKeyId,lmkVer);
		requestBuffer = request.getBytes();
		responseBuffer = this.comm.buffSwap(requestBuffer);
		errorCode = SJJ1310.Commands.CommandS6.checkResponse(responseBuffer);
		if(errorCode!=0){
			this.log.error(SJJ1310.ErrorCodes.getInstance(errorCode),"Failed.",new Object[0]);
			this.log.debug("Message %s", requestBuffer);
			this.log.debug("Response %s", responseBuffer);
			throw new TAException(SJJ1310.ErrorCodes.getInstance(errorCode),"Failed.");
		}
		result = new String[2];
		response = new Bytes(responseBuffer);
		response.setOffset(4);
		result[0] = response.ReadString(response.remainLength()-16);
		if(result[0]==null){
			this.log.error("Response Buffer abnormal.");
			this.log.debug("Message %s", requestBuffer);
			this.log.debug("Response %s", responseBuffer);
			throw new TAException("Response Buffer abnormal.");
		}
		result[1] = response.ReadString();
		if(result[1].length()>16){
			this.log.error("response of key check Value Faild.<%s>",result[1]);
			throw new TAException("response of key check Value Faild.<%s>",result[1]);
		}
		return result;
	}
	/**
	 * Sends a PH request over the input bytes with a source key and a PHASH type. Returns the
	 * response body split into a value and a trailing 16-character field.
	 */
	public String []PH_generatePhash(
			int disperse_len,int s_type,
            Object sKeyIndex, byte[] inBuffer,
            int p_type, char lmk_type )
            throws TAException {
    	byte[] requestBuffer = null,responseBuffer = null;
		int errorCode = 0;
	    Bytes request = null,response = null;
	    String[] result = null;
		if(!SJJ1310.KeyType.hasValue(s_type)){
			this.log.error("Value of parameter keyType <%#X> Invalid.",s_type);
			throw new TAException("Value of parameter keyType <%#X> Invalid.",s_type);
		}
		if(!SJJ1310.KeyType.hasValue(p_type)){
			this.log.error("Value of parameter PHASHtype <%#X> Invalid.",p_type);
			throw new TAException("Value of parameter PHASHtype <%#X> Invalid.",p_type);
		}
		String keyIndex = null;
		// The key is either a slot from 1 to 2048, formatted as "K" plus four digits, or a key
		// string used as given.
		if(sKeyIndex instanceof Integer){
			if(((Integer)sKeyIndex).intValue()>2048||((Integer)sKeyIndex).intValue()<1){
				this.log.error(
						"Value of parameter key Invalid, between '1' and '2048'"
					);
				throw new TAException("Value of parameter key Invalid, between '1' and '2048'");
			}
			keyIndex = String.format("K%04d", (Integer)sKeyIndex);
		}else if(sKeyIndex instanceof String){
			keyIndex = (String)sKeyIndex;
		}else{
			this.log.error("Type of parameter key Invalid, 'int' or 'String'.");
			throw new TAException("Type of parameter key Invalid, 'int' or 'String'.");
		}
		// Here the input length is written as 4 decimal digits, not hex as in S6. For example, 20
		// bytes is sent as "0020".
		request = SJJ1310.Commands.CommandPH.packageBuffer("%02d%03X%s%04d",disperse_len,
				s_type,keyIndex,inBuffer.length);
		request.writeBytes(inBuffer);
		// The PHASH type goes as 3 hex digits, followed by the LMK type character.
		request.writeString("%03X%c",p_type,lmk_type);
		requestBuffer = request.getBytes();
		result = new String[2];
		responseBuffer = this.comm.buffSwap(requestBuffer);
		errorCode = SJJ1310.Commands.CommandPH.checkResponse(responseBuffer);
		if(errorCode!=0){
			this.log.error(SJJ1310.ErrorCodes.getInstance(errorCode),"Failed.",new Object[0]);
			this.log.debug("Message %s", requestBuffer);
			this.log.debug("Response %s", responseBuffer);
			throw new TAException(SJJ1310.ErrorCodes.getInstance(errorCode),"Failed.");
		}
		response = new Bytes(responseBuffer);
		response.setOffset(4);
		// The first field must be 16, 33 or 49 characters long. Any other length is treated as a
		// malformed response.
		result[0] = response.ReadString(response.remainLength()-16);
		if(result[0]==null||!(result[0].length()==16||
				result[0].length()==33||result[0].length()==49)){
			this.log.error(ErrorCodes.FRMERR_SOCKET,"Response Buffer abnormal.");
			this.log.debug("Message %s", requestBuffer);
			this.log.debug("Response %s", responseBuffer);
			throw new TAException(ErrorCodes.FRMERR_SOCKET,"Response Buffer abnormal.");
		}
		result[1] = response.ReadString();
		// The trailing field must be exactly 16 characters.
		if(result[1]==null||!(result[1].length()==16)){
			this.log.error(ErrorCodes.FRMERR_SOCKET,"Response Buffer abnormal.");
			this.log.debug("Message %s", requestBuffer);
			this.log.debug("Response %s", responseBuffer);
			throw new TAException(ErrorCodes.FRMERR_SOCKET,"Response Buffer abnormal.");
		}
		return result;
	}
}
