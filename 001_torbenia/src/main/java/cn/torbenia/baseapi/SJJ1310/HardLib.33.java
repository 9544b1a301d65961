package cn.torbenia.baseapi.SJJ1310;
import cn.torbenia.duty.drivers.SJJ1310;
import cn.torbenia.exceptions.TAException;
import cn.torbenia.structures.Bytes;
import java.util.List;

public class HardLib extends cn.torbenia.baseapi.HardLib{
	/**
	 * Builds and sends command N6. The result holds one to three strings depending on
	 * pinCipherType and tag, in response order.
	 */
	public String[] N6_TransferPinCipherAsymm2Zpk(int asymmAlg,Object privateKey,int pinCipherType,int srcPinFormat,Object srcKeyIndex,int dstPinFormat,
			String pan,byte[] srcPinCipher,char tag, int f54a,int f54b)throws TAException{
		// Only 0x01 and 0x07 are accepted. The switch below repeats this check and picks the field
		// layout for each.
		if( asymmAlg != 0x01 && asymmAlg != 0x07){
			//不合法值
			log.error("Value of parameter asymmAlg<%d> Invalid.",asymmAlg);
			throw new TAException("Value of parameter asymmAlg<%d> Invalid.",asymmAlg);
		}
		if( privateKey == null){
			//非法值
			log.error("Value of parameter privateKey<" + privateKey + "> Invalid.");
			throw new TAException("Value of parameter privateKey<" + privateKey + "> Invalid.");
		}
		String privateKeyIdx = null;
		// An Integer names a stored private key in 1..64, sent as four digits (for example 5
		// becomes "0005"). A byte[] is sent inline under index "9999" with a 4-digit length
		// prefix.
		if( privateKey instanceof Integer){
			//密钥存放在加密机
			if( (int )privateKey > 64 || (int )privateKey < 1){
				//密钥索引值非法
				log.error("Value of parameter privateKey Invalid, between 64 and 1");
				throw new TAException("Value of parameter privateKey Invalid, between 64 and 1");
			}
			privateKeyIdx = String.format("%04d", (int )privateKey);
		}else if( privateKey instanceof byte[]){
			//密钥传入查询
			privateKeyIdx = "9999";
		}else{
			//数据类型非法
			log.error("DataType of parameter privateKey Invalid, " + privateKey.getClass().getName());
			throw new TAException("DataType of parameter privateKey Invalid, " + privateKey.getClass().getName());
		}
		if( pinCipherType != 0x01 && pinCipherType != 0x00 
				&& pinCipherType != 0x02){
			//不合法值
			log.error("Value of parameter pinCipherType<%d> Invalid.",pinCipherType);
			throw new TAException("Value of parameter pinCipherType<%d> Invalid.",pinCipherType);
		}
		String keyIdx = null;
		// srcKeyIndex is neither checked for null nor required to be an Integer or String. Any
		// other value leaves keyIdx null when the fields are formatted.
		if( srcKeyIndex instanceof Integer){
			if( (int )srcKeyIndex > 2048 || (int )srcKeyIndex < 1){
				//密钥索引值非法
				log.error("Value of parameter srcKeyIndex Invalid, between '1' and '2048'");
				throw new TAException("Value of parameter srcKeyIndex Invalid, between '1' and '2048'");
			}
			// Integer key indexes become "K" plus four digits, for example 12 becomes "K0012". A
			// String is passed through unchanged.
			keyIdx = String.format("K%04d", (int )srcKeyIndex);
		}else if( srcKeyIndex instanceof String){
			keyIdx = (String )srcKeyIndex;
		}
		// A null PAN is sent as an empty value with length "00".
		if( pan == null){
			pan = new String();
		}
		if( srcPinCipher == null){
			//非法值
			log.error("Value of parameter srcPinCipher<" + srcPinCipher + "> Invalid.");
			throw new TAException("Value of parameter srcPinCipher<" + srcPinCipher + "> Invalid.");
		}
		Bytes bytes = SJJ1310.Commands.CommandN6.packageBuffer("%02d%s",asymmAlg,privateKeyIdx);
		// The inline key follows the index field directly, so it must be written before the
		// algorithm-specific fields.
		if( (privateKey instanceof Integer) == false){
			bytes.writeString("%04d",((byte[] )privateKey).length);
			bytes.writeBytes((byte[] )privateKey);
		}
		switch( asymmAlg){
		case 0x01:
			// For 0x01 the source PIN format is sent. The 0x07 layout below leaves it out.
			bytes.writeString("%02d%02d%s%02d%02d%s%04d",pinCipherType,srcPinFormat,keyIdx,dstPinFormat,pan.length(),pan,srcPinCipher.length);
			break;
		case 0x07:
			bytes.writeString("%02d%s%02d%02d%s%04d",pinCipherType,keyIdx,dstPinFormat,pan.length(),pan,srcPinCipher.length);
			break;
		default:
			//不合法值
			log.error("Value of parameter asymmAlg<%d> Invalid.",asymmAlg);
			throw new TAException("Value of parameter asymmAlg<%d> Invalid.",asymmAlg);
		}
		bytes.writeBytes(srcPinCipher);
		String[] arrRet = null;
		if( pinCipherType == 0x00 || pinCipherType == 0x02){
			arrRet = new String[2];
		}else{
			arrRet = new String[1];
		}
		if( tag == 0x54){
			bytes.writeString("%c%02X%02X",tag,f54a,f54b);
			// Only the array length matters here: a 0x54 tag adds one slot to the result, so the
			// result has 2 slots when pinCipherType is 0x01 and 3 when it is 0x00 or 0x02.
			arrRet = new String[ arrRet.length + 1];
		}
		byte[] msg = bytes.getBytes();
		byte[] res = comm.buffSwap(msg);
		// On any nonzero code, the request and response are logged at debug level before the
		// exception is thrown.
		int ResponseCode = SJJ1310.Commands.CommandN6.checkResponse(res);
		if(ResponseCode!=0){
			//解析错误码
			log.error(SJJ1310.ErrorCodes.getInstance(ResponseCode),"Failed.");
			log.debug("Message %s",msg);
			log.debug("Response %s",res);
			throw new TAException(SJJ1310.ErrorCodes.getInstance(ResponseCode),"Failed.");
		}else{
			bytes = new Bytes(res);
			// The response has a 6-character header before the first field, not the 4 used by the
			// other commands here.
			bytes.setOffset(6);
			int nValueLen = bytes.ReadInteger(2);
			// The 2-digit length counts bytes and the value is read as hex text, so a length of 8
			// reads 16 characters.
			String sValue = bytes.ReadString(nValueLen*2);
			arrRet[0] = sValue;
			// A length of 2 means either two length-prefixed values (pinCipherType 0x00 or 0x02,
			// no tag) or one value plus the trailing MAC (pinCipherType 0x01 with tag 0x54).
			if( arrRet.length == 2){
				if( pinCipherType == 0x00 || pinCipherType == 0x02 ){
					nValueLen = bytes.ReadInteger(2);
					sValue = bytes.ReadString(nValueLen*2);
					arrRet[1] = sValue;
				}else{
					// The MAC is the whole rest of the response, so it is accepted only as 16 or
					// 32 characters.
					sValue = bytes.ReadString();
					arrRet[1] = sValue;
					if( arrRet[1].length() == 16 || arrRet[1].length() == 32){
						//合法
					}else{
						//非法
						log.error("response of MAC.length Faild.<%d>",arrRet[1].length());
						throw new TAException("response of MAC.length Faild.<%d>",arrRet[1].length());
					}
				}
			}
			// A length of 3 only arises for pinCipherType 0x00 or 0x02 with tag 0x54: two
			// length-prefixed values followed by the MAC.
			if( arrRet.length == 3){
				nValueLen = bytes.ReadInteger(2);
				sValue = bytes.ReadString(nValueLen*2);
				arrRet[1] = sValue;
				sValue = bytes.ReadString();
				arrRet[2] = sValue;
				if( arrRet[2].length() == 16 || arrRet[2].length() == 32){
					//合法
				}else{
					//非法
					log.error("response of MAC.length Faild.<%d>",arrRet[2].length());
					throw new TAException("response of MAC.length Faild.<%d>",arrRet[2].length());
				}	
			}
		}
		return arrRet;
	}
	/**
	 * Sends command CL and returns the check value, which must be exactly 16 characters.
	 */
	public String CL_keyCheck(int keyType,Object srcKey,int keyCheckMode)throws TAException{
		if(!SJJ1310.KeyType.hasValue(keyType)){
			log.error("Value of parameter keyType <%#X> Invalid.",keyType);
			throw new TAException("Value of parameter keyType <%#X> Invalid.",keyType);
		}
		String srcKeyIdx = null;
		if( srcKey instanceof Integer){
			if( (int )srcKey > 2048 || (int )srcKey < 1){
				//密钥索引值非法
				log.error("Value of parameter zmkKeyIndex Invalid, between '1' and '2048'");
				throw new TAException("Value of parameter zmkKeyIndex Invalid, between '1' and '2048'");
			}
			srcKeyIdx = String.format("K%04d", (int )srcKey);
		}else if( srcKey instanceof String){
			srcKeyIdx = (String )srcKey;
		}else{
			//数据类型非法
			log.error("Type of parameter srcKey Invalid, 'int' or 'String'.");
			throw new TAException("Type of parameter srcKey Invalid, 'int' or 'String'.");
		}
		// The key type is written as three hex digits, for example 0x00A becomes "00A".
		Bytes bytes = SJJ1310.Commands.CommandCL.packageBuffer("%03X%s%02d",keyType,srcKeyIdx,keyCheckMode);
		byte[] msg = bytes.getBytes();
		byte[] res = comm.buffSwap(msg);
		String sRetData = null;
		int ResponseCode = SJJ1310.Commands.CommandCL.checkResponse(res);
		if(ResponseCode!=0){
			//解析错误码
			log.error(SJJ1310.ErrorCodes.getInstance(ResponseCode),"Failed.");
			log.debug("Message %s",msg);
			log.debug("Response %s",res);
			throw new TAException(SJJ1310.ErrorCodes.getInstance(ResponseCode),"Failed.");
		}else{
			bytes = new Bytes(res);
			bytes.setOffset(4);
			sRetData = bytes.ReadString();
			if( sRetData.length() != 16){
				//非法
				log.error("Length of KeyCheck Faild.<%d>",sRetData.length());
				throw new TAException("Length of KeyCheck Faild.<%d>",sRetData.length());
			}
		}
		return sRetData;
	}
	/**
	 * Sends command P6 and returns the length-prefixed hex value from the response.
	 */
	public String P6_ZPKEncryptPIN( Object zpkKey,String pinBlock,int ePanFormat,String pan)throws TAException{
		String zpkIdx = null;
		if( zpkKey instanceof Integer){
			if( (int )zpkKey > 2048 || (int )zpkKey < 1){
				//密钥索引值非法
				log.error("Value of parameter key Invalid, between '1' and '2048'");
				throw new TAException("Value of parameter key Invalid, between '1' and '2048'");
			}
			zpkIdx = String.format("K%04d", (int )zpkKey);
		}else if( zpkKey instanceof String){
			zpkIdx = (String )zpkKey;
		}else{
			//数据类型非法
			log.error("Type of parameter key Invalid, 'int' or 'String'.");
			throw new TAException("Type of parameter key Invalid, 'int' or 'String'.");
		}
		// PAN format 0x02 limits the PAN to 16 characters. Every other format allows up to 24.
		if( ePanFormat == 0x02 && pan.length() > 16){
			//非法
			log.error("Length of PAN Invalid.<%d>",pan.length());
			throw new TAException("Length of PAN Invalid.<%d>",pan.length());
		}
		if( pan.length() > 24 ){
			//非法
			log.error("Length of PAN Invalid.<%d>",pan.length());
			throw new TAException("Length of PAN Invalid.<%d>",pan.length());
		}
		// The PIN block length is sent as its character count in two digits.
		Bytes bytes = SJJ1310.Commands.CommandP6.packageBuffer("%s%02d%s%02d%02d%s",zpkIdx,pinBlock.length(),pinBlock,ePanFormat,pan.length(),pan);
		byte[] msg = bytes.getBytes();
		byte[] res = comm.buffSwap(msg);
		String sRetData = null;
		int ResponseCode = SJJ1310.Commands.CommandP6.checkResponse(res);
		if(ResponseCode!=0){
			//解析错误码
			log.error(SJJ1310.ErrorCodes.getInstance(ResponseCode),"Failed.");
			log.debug("Message %s",msg);
			log.debug("Response %s",res);
			throw new TAException(SJJ1310.ErrorCodes.getInstance(ResponseCode),"Failed.");
		}else{
			bytes = new Bytes(res);
			bytes.setOffset(4);
			int nValueLen = bytes.ReadInteger(2);
			String sValue = bytes.ReadString(nValueLen*2);
			sRetData = sValue;
		}
		return sRetData;
	}
	/**
	 * Sends command P7. Slot 0 holds the 2-digit number from the response as text, and slot 1
	 * holds the length-prefixed hex value.
	 */
	public String[] P7_TransferZpkPIN(Object srcZpkKey,int ePinFormat,Object dstKey,String srcZpkPin,int srcEPanFormat,String srcPan,int destEPanFormat,String destPan)
					throws TAException{
		String zpkIdx = null;
		if( srcZpkKey instanceof Integer){
			if( (int )srcZpkKey > 2048 || (int )srcZpkKey < 1){
				//密钥索引值非法
				log.error("Value of parameter zpkKey Invalid, between '1' and '2048'");
				throw new TAException("Value of parameter zpkKey Invalid, between '1' and '2048'");
			}
			zpkIdx = String.format("K%04d", (int )srcZpkKey);
		}else if( srcZpkKey instanceof String){
			zpkIdx = (String )srcZpkKey;
		}else{
			//数据类型非法
			log.error("Type of parameter zpkKey Invalid, 'int' or 'String'.");
			throw new TAException("Type of parameter zpkKey Invalid, 'int' or 'String'.");
		}
		
		// ePinFormat is checked against the key-type table and sent as three hex digits.
		if(!SJJ1310.KeyType.hasValue(ePinFormat)){
			log.error("Value of parameter keyType <%#X> Invalid.",ePinFormat);
			throw new TAException("Value of parameter keyType <%#X> Invalid.",ePinFormat);
		}
		String keyIdx = null;
		if( dstKey instanceof Integer){
			if( (int )dstKey > 2048 || (int )dstKey < 1){
				//密钥索引值非法
				log.error("Value of parameter key Invalid, between '1' and '2048'");
				throw new TAException("Value of parameter key Invalid, between '1' and '2048'");
			}
			keyIdx = String.format("K%04d", (int )dstKey);
		}else if( dstKey instanceof String){
			keyIdx = (String )dstKey;
		}else{
			//数据类型非法
			log.error("Type of parameter key Invalid, 'int' or 'String'.");
			throw new TAException("Type of parameter key Invalid, 'int' or 'String'.");
		}
		if( srcEPanFormat == 0x02 && srcPan.length() > 16){
			//非法
			log.error("Length of srcPAN Invalid.<%d>",srcPan.length());
			throw new TAException("Length of srcPAN Invalid.<%d>",srcPan.length());
		}else if( srcPan.length() > 24 ){
			//非法
			log.error("Length of srcPAN Invalid.<%d>",srcPan.length());
			throw new TAException("Length of srcPAN Invalid.<%d>",srcPan.length());
		}
		if( destEPanFormat == 0x02 && destPan.length() > 16){
			//非法
			log.error("Length of PAN Invalid.<%d>",destPan.length());
			throw new TAException("Length of PAN Invalid.<%d>",destPan.length());
		}else if( destPan.length() > 24 ){
			//非法
			log.error("Length of PAN Invalid.<%d>",destPan.length());
			throw new TAException("Length of PAN Invalid.<%d>",destPan.length());
		}
			
		Bytes bytes = SJJ1310.Commands.CommandP7.packageBuffer("%s%03X%s%02d%s%02d%02d%s%02d%02d%s",
				zpkIdx,ePinFormat,keyIdx,srcZpkPin.length()/2,srcZpkPin,srcEPanFormat,srcPan.length(),srcPan,destEPanFormat,destPan.length(),destPan);
		byte[] msg = bytes.getBytes();
		byte[] res = comm.buffSwap(msg);
		String[] arrRet = new String[2];
		int ResponseCode = SJJ1310.Commands.CommandP7.checkResponse(res);
		if(ResponseCode!=0){
			//解析错误码
			log.error(SJJ1310.ErrorCodes.getInstance(ResponseCode),"Failed.");
			log.debug("Message %s",msg);
			log.debug("Response %s",res);
			throw new TAException(SJJ1310.ErrorCodes.getInstance(ResponseCode),"Failed.");
		}else{
			bytes = new Bytes(res);
			bytes.setOffset(4);
			arrRet[0] = String.valueOf(bytes.ReadInteger(2));
			int nValueLen = bytes.ReadInteger(2);
			String sValue = bytes.ReadString(nValueLen*2);
			arrRet[1] = sValue;
		}
		return arrRet;
	}
	/**
	 * Sends command G2 for 1..8 keys. Slot 0 holds the variable-length result, followed by one
	 * 16-character value per exported key.
	 */
	public String[] G2_encExportKey( 
			int encAlgModel,
			Object proKey,
			String akdSerialNumber,
			String cardCounter,
			int keyHeadLength,
			int listLength,
			String AkdFactor,
			List<List<Object>> exportKeyList)
				throws TAException{
		// Only 0x00 and 0x01 pass this check, assuming the value is not negative.
		if( encAlgModel > 0x01){
			//非法
			log.error("Value of parameter encAlgModel <%d> Invalid.",encAlgModel);
			throw new TAException("Value of parameter encAlgModel <%d> Invalid.",encAlgModel);
		}
		String proKeyIdx = null;
		if( proKey instanceof Integer){
			if( (int )proKey > 2048 || (int )proKey < 1){
				//密钥索引值非法
				log.error("Value of parameter proKey Invalid, between '1' and '2048'");
				throw new TAException("Value of parameter proKey Invalid, between '1' and '2048'");
			}
			proKeyIdx = String.format("K%04d", (int )proKey);
		}else if( proKey instanceof String){
			proKeyIdx = (String )proKey;
		}else{
			//数据类型非法
			log.error("Type of parameter proKey Invalid, 'int' or 'String'.");
			throw new TAException("Type of parameter proKey Invalid, 'int' or 'String'.");
		}
		// The serial number must be 12 characters and the counter 4. Both are sent unpadded.
		if( akdSerialNumber.length() != 12){
			//非法
			log.error("Length of parameter keyData <%d> Invalid.",akdSerialNumber.length());
			throw new TAException("Length of parameter keyData <%d> Invalid.",akdSerialNumber.length());
		}
		if( cardCounter.length() != 4){
			//非法
			log.error("Length of parameter cardCounter <%d> Invalid.",cardCounter.length());
			throw new TAException("Length of parameter cardCounter <%d> Invalid.",cardCounter.length());
		}
		if( keyHeadLength > 32 ){
			//非法
			log.error("Value of parameter keyHeadLength <%d> Invalid.",keyHeadLength);
			throw new TAException("Value of parameter keyHeadLength <%d> Invalid.",keyHeadLength);
		}
		if( listLength > 8 || listLength < 1){
			//非法
			log.error("Value of parameter disperSeries <%d> Invalid.",listLength);
			throw new TAException("Value of parameter disperSeries <%d> Invalid.",listLength);
		}
		// The factor must be a multiple of 32 characters; an empty factor passes.
		if( AkdFactor.length()%32 != 0){
			//非法
			log.error("Length of parameter disperFactor <%d> Invalid.",AkdFactor.length());
			throw new TAException("Length of parameter disperFactor <%d> Invalid.",AkdFactor.length());
		}
		if(exportKeyList.size()>8 || exportKeyList.size()<1){
			//非法
			log.error("Length of parameter UDK <%d> Invalid.",exportKeyList.size());
			throw new TAException("Length of parameter UDK <%d> Invalid.",exportKeyList.size());
		}
		Bytes bytes = SJJ1310.Commands.CommandG2.packageBuffer("%02d%s%s%s%02d%02d%s%02d",
				encAlgModel,proKeyIdx,akdSerialNumber,cardCounter,
				keyHeadLength,listLength,AkdFactor,exportKeyList.size());
		// Each entry is [key type as a hex string, key index Integer or key String, key header].
		// The entries are written in list order.
		for (int i = 0; i < exportKeyList.size(); i++) {
			List list = exportKeyList.get(i);
			// A type string that is not valid hex throws NumberFormatException rather than
			// TAException.
			int exportKeyType =Integer.parseInt((String) list.get(0),16);
			if(!SJJ1310.KeyType.hasValue(exportKeyType)){
				log.error("Value of parameter exportkeyType <%d> Invalid.",exportKeyType);
				throw new TAException("Value of parameter exportkeyType <%d> Invalid.",exportKeyType);
			}
			bytes.writeString("%03X",exportKeyType);
			Object exportkey =list.get(1);
			String keyData = null;
			if( exportkey instanceof Integer){
				if( (int )exportkey > 2048 || (int )exportkey < 1){
					//密钥索引值非法
					log.error("Value of parameter exportKeyType Invalid, between '1' and '2048'");
					throw new TAException("Value of parameter exportKeyType Invalid, between '1' and '2048'");
				}
				keyData = String.format("K%04d", (int )exportkey);
				bytes.writeString(keyData);
			}else if( exportkey instanceof String){
				keyData = (String )exportkey;
				bytes.writeString(keyData);
			}else{
				//数据类型非法
				log.error("Type of parameter exportKey Invalid, 'int' or 'String'.");
				throw new TAException("Type of parameter exportKey Invalid, 'int' or 'String'.");
			}
			String KeyHeadLen = (String) list.get(2);
			// The header length in bytes (characters divided by 2) must equal keyHeadLength for
			// every key.
			if( KeyHeadLen.length()/2 != keyHeadLength){
				//非法
				log.error("Length of parameter exportkeyHeadLength <%d> Invalid.",KeyHeadLen);
				throw new TAException("Length of parameter exportkeyHeadLength <%d> Invalid.",KeyHeadLen);
			}
			bytes.writeString("%s",KeyHeadLen);
		}
		// ";" ends the key list in the request.
		bytes.writeString("%s",";");
		byte[] msg = bytes.getBytes();
		byte[] res = comm.buffSwap(msg);
		String[] arrRet = new String[exportKeyList.size()+1];
		int ResponseCode = SJJ1310.Commands.CommandG2.checkResponse(res);
		if(ResponseCode!=0){
			//解析错误码
			log.error(SJJ1310.ErrorCodes.getInstance(ResponseCode),"Failed.");
			log.debug("Message %s",msg);
			log.debug("Response %s",res);
			throw new TAException(SJJ1310.ErrorCodes.getInstance(ResponseCode),"Failed.");
		}else{
			bytes = new Bytes(res);
			bytes.setOffset(4);
			// Unlike the other commands, this length is four hex digits, for example "0010" means
			// 16 bytes, or 32 characters.
			int nValueLen =Integer.parseInt(bytes.ReadString(4),16);
			String sValue = bytes.ReadString(nValueLen*2);
			if(sValue == null){
				//非法
				log.error("Length of result Faild.<%d>",sValue);
				throw new TAException("Length of result Faild.<%d>",sValue);
			}
			arrRet[0] = sValue;
			// The remaining values come in the same order as exportKeyList, each exactly 16
			// characters.
			for (int i=1; i<arrRet.length; i++)
			{
				sValue = bytes.ReadString(16);
				if(sValue == null){
					//非法
					log.error("Length of result Faild.<%d>",sValue);
					throw new TAException("Length of result Faild.<%d>",sValue);
				}
	    		arrRet[i] = sValue;
			}
		}
		return arrRet;
	}
	
}
