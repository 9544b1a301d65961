package cn.torbenia.baseapi.SJJ1310;

import cn.torbenia.duty.drivers.SJJ1310;
import cn.torbenia.exceptions.TAException;
import cn.torbenia.kits.Forms;
import cn.torbenia.structures.Bytes;

public class HardLib extends cn.torbenia.baseapi.HardLib {

	/**
	 * Builds and sends a KW command that checks an application cryptogram, and returns the
	 * response fields as hex. Which optional fields are sent depends on modelAlg and planId, and
	 * the order of writes is the wire order, so keep it. For planId 1 both entries of the result
	 * are filled; otherwise only the first is, and the second stays null.
	 */
	public String[] KW_EMVchackingARQC(int modelAlg, int planId, Object MKAC, String IVAC, 
			String PANOrder, String parameterBH, String ATC, String transactionsData, String applicationCipher,
			String ARC, String CSU, String data) throws TAException{

		Bytes data1;
		int Status;
		Bytes response;
		
		if(modelAlg>4){
			log.error("Value of parameter modelAlg <%d> Invalid.", modelAlg);
			throw new TAException("Value of parameter modelAlg <%d> Invalid.", modelAlg);
		}
		// Values above 3 are rejected except for 9.
		if((planId>3)&&(planId!=9)){
			log.error("Value of parameter planId <%d> Invalid.", planId);
			throw new TAException("Value of parameter planId <%d> Invalid.", planId);
		}
		
		//检查检测MK取值范围和类型
		Object MKAC1 = null;
		if(MKAC instanceof Integer){
			if(((int)MKAC>2048)||((int)MKAC<1)){
				log.error("Value of parameter MKAC Invalid, between '1' and '2048'");
				throw new TAException("Value of parameter MKAC Invalid, between '1' and '2048'");
			}
			// An integer key index is sent as "K" plus four zero-padded digits, so 7 becomes
			// "K0007". A String is passed through unchanged.
			MKAC1 = String.format("K%04d", MKAC);
		}else if(MKAC instanceof String){
			MKAC1 = (String)MKAC;
		}else{
			log.error("Type of parameter MKAC Invalid, 'int' or 'String'.");
			throw new TAException("Type of parameter MKAC Invalid, 'int' or 'String'.");
		}		
		data1 = SJJ1310.Commands.CommandKW.packageBuffer("%X%d%s", modelAlg, planId, (String)MKAC1);	
		if((planId==0)||(planId==1)){
			if(IVAC.length()==0){
				log.error("Value of parameter IVAC <%s> Invalid.", IVAC);
				throw new TAException("Value of parameter IVAC <%s> Invalid.", IVAC);
			}
			data1.writeBytes(Forms.hexStringToByte(IVAC));
		}
		if((planId==1)||(planId==3)){
			if((PANOrder.length()>99)||(PANOrder.length()<8)){
				log.error("Length of parameter PANOrder <%d> Invalid.", PANOrder.length());
				throw new TAException("Length of parameter PANOrder <%d> Invalid.", PANOrder.length());
			}
			// The length prefix is the byte count in two decimal digits. With 16 hex characters, 8
			// bytes are written as "08". The 8..99 character check keeps the prefix within two
			// digits.
			data1.writeString("%02d", Forms.hexStringToByte(PANOrder).length);
		}
		// PANOrder bytes are always written, but the length prefix and the ';' terminator go with
		// them only for planId 1 and 3.
		data1.writeBytes(Forms.hexStringToByte(PANOrder));
		if((planId==1)||(planId==3)){
			data1.writeString(";");
		}
		if((planId==0)||(planId==1)){		
			if(parameterBH.length()==0){
				log.error("Value of parameter parameteBH <%s> Invalid.", parameterBH);
				throw new TAException("Value of parameter parameteBH <%s> Invalid.", parameterBH);
			}
			data1.writeString(parameterBH);
		}
		if(ATC.length()==0){
			log.error("Value of parameter ATC <%s> Invalid.", ATC);
			throw new TAException("Value of parameter ATC <%s> Invalid.", ATC);
		}
		data1.writeBytes(Forms.hexStringToByte(ATC));
		if((modelAlg==0)||(modelAlg==1)||(modelAlg==3)){
			if(transactionsData.length()==0){
				log.error("Value of parameter transctionsData <%s> Invalid.", transactionsData);
				throw new TAException("Value of parameter transctionsData <%s> Invalid.", transactionsData);
			}
			// Here the length is written as two uppercase hex digits, not decimal. With 40 bytes,
			// "28" is written.
			data1.writeString("%02X", Forms.hexStringToByte(transactionsData).length);
			data1.writeBytes(Forms.hexStringToByte(transactionsData));
		}
		// This separator is written for every plan, even when no transaction data was sent.
		data1.writeString(";");
		if(applicationCipher.length()==0){
			log.error("Value of parameter applicationCipher <%s> Invalid.", applicationCipher);
			throw new TAException("Value of parameter applicationCipher <%s> Invalid.", applicationCipher);
		}
		data1.writeBytes(Forms.hexStringToByte(applicationCipher));
		if((planId==1)||(planId==2)){
			if(ARC.length()==0){
				log.error("Value of parameter ARC <%s> Invalid.", ARC);
				throw new TAException("Value of parameter ARC <%s> Invalid.", ARC);
			}
			data1.writeBytes(Forms.hexStringToByte(ARC));
		}
		if((planId==3)||(planId==4)){
			if(CSU.length()==0){
				log.error("Value of parameter CSU <%s> Invalid.", CSU);
				throw new TAException("Value of parameter CSU <%s> Invalid.", CSU);
			}
			data1.writeBytes(Forms.hexStringToByte(CSU));
			if(data.length()==0){
				log.error("Value of parameter data <%s> Invalid.", data);
				throw new TAException("Value of parameter data <%s> Invalid.", data);
			}
			data1.writeString("%d", Forms.hexStringToByte(CSU).length);
			data1.writeBytes(Forms.hexStringToByte(data));
		}
		
		byte[] message = data1.getBytes();
		// This sends the packed request and gets back the raw reply. checkResponse must return 0
		// before any field is parsed.
		byte[] buf = comm.buffSwap(message);
		Status = SJJ1310.Commands.CommandKW.checkResponse(buf);
		if(Status!=0){
			log.error(SJJ1310.ErrorCodes.getInstance(Status), "Failed.");
			log.debug("Message %s", message);
			log.debug("Response %s", buf);
			throw new TAException(SJJ1310.ErrorCodes.getInstance(Status), "Failed.");
		}
		response = new Bytes(buf);
		// The first 4 response bytes are skipped before the result fields are read.
		response.setOffset(4);
		String[] all = new String[2];
		// Plan 1 yields two 8-byte values. Other plans return all remaining bytes as one value.
		if(planId==1){
			all[0] = Forms.byteToHexString(response.ReadByteArray(8));
			all[1] = Forms.byteToHexString(response.ReadByteArray(8));
		}else{
			all[0] = Forms.byteToHexString(response.ReadByteArray());
		}
		return all;
	}
	
	/**
	 * Builds and sends a KY command that handles PIN data under several key sets. The command
	 * always returns the first 8 response bytes as hex. For modelAlg 2 and 4 it also returns a
	 * 4-character string and the remaining bytes; otherwise those entries stay null.
	 */
	public String[] KY_EMVchackingPIN(int modelAlg, int planId, Object mksmi, String ivsmi, String panOrder, String parameterBH, 
			String atc, String ac, String cipherData, Object mksmc, String ivsmc, 
			Object tk, int keyLength, String sourceData, int srcPINType, 
			Object srcPINEncKey, int srcPINEncMode, int srcPINKeyIndex, String srcPINBLOCKId, 
			Object mkac) throws TAException{
		
		Bytes data;
		int Status;
		String[] all;
		Bytes response;

		if(modelAlg>5){
			log.error("Value of parameter modelAlg <%d> Invalid.", modelAlg);
			throw new TAException("Value of parameter modelAlg <%d> Invalid.", modelAlg);
		}
		if(planId>9){
			log.error("Value of parameter planId <%d> Invalid.", planId);
			throw new TAException("Value of parameter planId <%d> Invalid.", planId);
		}
		
		//检查检测MK取值范围和类型
		Object mksmi1 = null;
		if(mksmi instanceof Integer){
			if(((int)mksmi>2048)||((int)mksmi<1)){
				log.error("Value of parameter mksmi Invalid, between '1' and '2048'");
				throw new TAException("Value of parameter mksmi Invalid, between '1' and '2048'");
			}
			mksmi1 = String.format("K%04d", mksmi);
		}else if(mksmi instanceof String){
			mksmi1 = (String)mksmi;
		}else{
			log.error("Type of parameter mksmi Invalid, 'int' or 'String'.");
			throw new TAException("Type of parameter mksmi Invalid, 'int' or 'String'.");
		}
		data = SJJ1310.Commands.CommandKY.packageBuffer("%X%d%s", modelAlg, planId, (String)mksmi1);
		// The IV is required whenever modelAlg is 0, regardless of planId, and also for plans 0, 1
		// and 4.
		if((modelAlg==0)||(planId==0)||(planId==1)||(planId==4)){
			if(ivsmi.length()==0){
				log.error("Value of parameter ivsmi <%d> Invalid.", ivsmi);
				throw new TAException("Value of parameter ivsmi <%d> Invalid.", ivsmi);
			}
			data.writeBytes(Forms.hexStringToByte(ivsmi));
		}
		// Only plans 4 and 7 wrap panOrder in a two-digit length prefix and a ';'. The bytes
		// themselves are written for every plan.
		if((planId==7)||(planId==4)){
			if(panOrder.length()==0){
				log.error("Length of parameter panOrder <%d> Invalid.", panOrder.length());
				throw new TAException("Length of parameter panOrder <%d> Invalid.", panOrder.length());
			}
			data.writeString("%02d", Forms.hexStringToByte(panOrder).length);
		}
		data.writeBytes(Forms.hexStringToByte(panOrder));
		if((planId==7)||(planId==4)){
			data.writeString(";");
		}
		if((modelAlg==0)||(planId==0)||(planId==1)||(planId==4)){
			if(parameterBH.length()==0){
				log.error("Length of parameter parameteBH <%d> Invalid.", parameterBH.length());
				throw new TAException("Length of parameter parameteBH <%d> Invalid.", parameterBH.length());
			}
			data.writeBytes(Forms.hexStringToByte(parameterBH));
		}
		if((modelAlg==0)||(planId==0)||(planId==1)||(planId==4)||(planId==9)){
			if(atc.length()==0){
				log.error("Length of parameter atc <%d> Invalid.", atc.length());
				throw new TAException("Length of parameter atc <%d> Invalid.", atc.length());
			}
			data.writeBytes(Forms.hexStringToByte(atc));
		}
		if((planId==5)||(planId==6)||(planId==7)){
			if(ac.length()==0){
				log.error("Length of parameter ac <%d> Invalid.", ac.length());
				throw new TAException("Length of parameter ac <%d> Invalid.", ac.length());
			}
			data.writeBytes(Forms.hexStringToByte(ac));
		}
		// The cipher data length is four lowercase hex digits. With 300 bytes, "012c" is written.
		// The data is always followed by ';'.
		data.writeString("%04x", Forms.hexStringToByte(cipherData).length);
		data.writeBytes(Forms.hexStringToByte(cipherData));
		data.writeString(";");
		
		// The fields from here on are appended only for the model modes that use a second key set.
		// The order is key, IV, tk, length, source data.
		if((modelAlg==2)||(modelAlg==4)){
			Object mksmc1 = null;
			if(mksmc instanceof Integer){
				if(((int)mksmc>2048)||((int)mksmc<1)){
					log.error("Value of parameter mksmc Invalid, between '1' and '2048'");
					throw new TAException("Value of parameter mksmc Invalid, between '1' and '2048'");
				}
				mksmc1 = String.format("K%04d", mksmc);
			}else if(mksmc instanceof String){
				mksmc1 = (String)mksmc;
			}else{
				log.error("Type of parameter mksmc Invalid, 'int' or 'String'.");
				throw new TAException("Type of parameter mksmc Invalid, 'int' or 'String'.");
			}
			data.writeString("%s", (String)mksmc1);	
		}
		if (((modelAlg == 2) || (modelAlg == 4)) && ((planId == 0) || (planId == 1) || (planId == 4))) {
			if(ivsmc.length()==0){
				log.error("Length of parameter ivsmc <%d> Invalid.", ivsmc.length());
				throw new TAException("Length of parameter ivsmc <%d> Invalid.", ivsmc.length());
			}
			data.writeBytes(Forms.hexStringToByte(ivsmc));
		}
		if(modelAlg == 2){
			Object tk1 = null;
			if(tk instanceof Integer){
				if(((int)tk>2048)||((int)tk<1)){
					log.error("Value of parameter tk Invalid, between '1' and '2048'");
					throw new TAException("Value of parameter tk Invalid, between '1' and '2048'");
				}
				tk1 = String.format("K%04d", tk);
			}else if(tk instanceof String){
				tk1 = (String)tk;
			}else{
				log.error("Type of parameter tk Invalid, 'int' or 'String'.");
				throw new TAException("Type of parameter tk Invalid, 'int' or 'String'.");
			}
			data.writeString("%s", (String)tk1);
		}
		if((modelAlg==2)||(modelAlg==4)){
			// The key length is written as four lowercase hex digits, so 16 becomes "0010".
			data.writeString("%04x", keyLength);
		}
		if((modelAlg==2)||(modelAlg==4)){
			// The source data takes the same four-hex-digit length prefix and ';' terminator as
			// the cipher data.
			data.writeString("%04x", Forms.hexStringToByte(sourceData).length);
			data.writeBytes(Forms.hexStringToByte(sourceData));
			data.writeString(";");
		}
		if(modelAlg==4){
			if((srcPINType!=0)&&(srcPINType!=1)){
				log.error("Value of parameter srcPINType <%d> Invalid.", srcPINType);
				throw new TAException("Value of parameter srcPINType <%d> Invalid.", srcPINType);
			}
			data.writeString("%d", srcPINType);
			Object srcPINEncKey1 = null;
			if(srcPINEncKey instanceof Integer){
				if(((int)srcPINEncKey>2048)||((int)srcPINEncKey<1)){
					log.error("Value of parameter srcPINEncKey Invalid, between '1' and '2048'");
					throw new TAException("Value of parameter srcPINEncKey Invalid, between '1' and '2048'");
				}
				srcPINEncKey1 = String.format("K%04d", srcPINEncKey);
			}else if(srcPINEncKey instanceof String){
				srcPINEncKey1 = (String)srcPINEncKey;
			}else{
				log.error("Type of parameter srcPINEncKey Invalid, 'int' or 'String'.");
				throw new TAException("Type of parameter srcPINEncKey Invalid, 'int' or 'String'.");
			}
			// The key is followed by the mode and key index, each as two decimal digits. Mode 4
			// with index 1 gives "0401".
			data.writeString("%s%02d%02d", (String)srcPINEncKey1, srcPINEncMode, srcPINKeyIndex);
			String BLOCK = null;
			if(srcPINEncMode==4){
				// In mode 4 the block id must be 18 characters. A shorter id is right-padded with
				// 'F', so a 14-character id gets "FFFF" appended.
				if(srcPINBLOCKId.length()==18){
					BLOCK =srcPINBLOCKId;
				}else if(srcPINBLOCKId.length()<18){
					// pad the block id with 'F' up to 18 characters
					String iD = "";
					for(int i=0; i<(18-srcPINBLOCKId.length()); i++){
						iD += 'F';
						BLOCK = srcPINBLOCKId + iD;
					}
				}else{
					log.error("Length of parameter srcPINBLOCKId <%d> Invalid.", srcPINBLOCKId.length());
					throw new TAException("Length of parameter srcPINBLOCKId <%d> Invalid.", srcPINBLOCKId.length());
				}
			}else{
				// Every other mode needs exactly 12 characters, with no padding.
				if(srcPINBLOCKId.length()==12){
					BLOCK = srcPINBLOCKId;
				}else{
					log.error("Length of parameter srcPINBLOCKId <%d> Invalid.", srcPINBLOCKId.length());
					throw new TAException("Length of parameter srcPINBLOCKId <%d> Invalid.", srcPINBLOCKId.length());
				}
			}
			data.writeString("%s", BLOCK);
			// The extra key is appended only for modes 41 and 42.
			if((srcPINEncMode==41)||(srcPINEncMode==42)){
				Object mkac1 = null;
				if(mkac instanceof Integer){
					if(((int)mkac>2048)||((int)mkac<1)){
						log.error("Value of parameter mkac Invalid, between '1' and '2048'");
						throw new TAException("Value of parameter mkac Invalid, between '1' and '2048'");
					}
					mkac1 = String.format("K%04d", mkac);
				}else if(mkac instanceof String){
					mkac1 = (String)mkac;
				}else{
					log.error("Type of parameter mkac Invalid, 'int' or 'String'.");
					throw new TAException("Type of parameter mkac Invalid, 'int' or 'String'.");
				}
				data.writeString("%s", (String)mkac1);
			}
			
		}
		
		byte[] message = data.getBytes();
		byte[] buf = comm.buffSwap(message);
		Status = SJJ1310.Commands.CommandKY.checkResponse(buf);
		if(Status!=0){
			log.error(SJJ1310.ErrorCodes.getInstance(Status), "Failed.");
			log.debug("Message %s", message);
			log.debug("Response %s", buf);
			throw new TAException(SJJ1310.ErrorCodes.getInstance(Status), "Failed.");
		}
		response = new Bytes(buf);
		response.setOffset(4);
		all = new String[3];
		// The first 8 bytes after the header are read for every modelAlg.
		all[0] = Forms.byteToHexString(response.ReadByteArray(8));
		if((modelAlg==2)||(modelAlg==4)){
			all[1] = response.ReadString(4);
			all[2] = Forms.byteToHexString(response.ReadByteArray());
		}
		return all;
	}

}
