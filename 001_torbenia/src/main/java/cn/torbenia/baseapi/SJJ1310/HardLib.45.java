package cn.torbenia.baseapi.SJJ1310;
import cn.torbenia.duty.ErrorCodes;
import cn.torbenia.duty.Session;
import cn.torbenia.duty.drivers.SJJ1310;
import cn.torbenia.exceptions.TAException;
import cn.torbenia.structures.Bytes;

import java.util.ArrayList;

/**
 * SJJ1310 HardLib 实现。
 *
 */
public class HardLib extends cn.torbenia.baseapi.HardLib {
	
	// PE command: sends the print data, then reads the follow-up PY response on the same session.
	public String[] PE_printPINDate(String documentsType, String id, String data, String... fields) throws TAException 
	{

		// 1. MessageType Value.
		if (!"A".equals(documentsType) 
		&&  !"B".equals(documentsType) 
		&&  !"C".equals(documentsType)) 
		{
			String info = "Value of parameter DocumentsType <%d> Invalid.";
			log.error(info, documentsType);
			throw new TAException(info, documentsType);
		}
				
		//3.ID Length
		if (id.length() != 12) 
		{
			// The PE command takes the id with no length prefix, so exactly 12 characters are
			// required.
			String info = "Length of parameter id <%d> Invalid.";
			log.error(info, id.length());
			throw new TAException(info, id.length());
		}
		Bytes request = SJJ1310.Commands.CommandPE.packageBuffer("%s%s%s",
		    		 documentsType,id,data);
		 
		// Fields are separated by ';', the last one has no separator.
		int stringCount = fields.length;
		// With one field the loop is skipped and only the final write runs. With no fields,
		// fields[stringCount-1] indexes -1 and throws ArrayIndexOutOfBoundsException.
		if(stringCount > 1)
		{
			for(int i=0;i<fields.length-1;i++)
				request.writeString("%s;",fields[i]);
		}											 
		request.writeString("%s", fields[stringCount-1]);
		
		// Build request.
		byte[] byteRequest = request.getBytes();
		// The session stays open across both reads because the follow-up response arrives on the
		// same connection. Any exception thrown before closeSession leaves the session open.
		Session session = comm.openSession();
		session.bufferWrite(byteRequest);
		byte[] byteResponse = session.bufferRead();
		
		// Check response message common parts: Header, Cmd, ErrCode.
		String[] strResponse = new String[4];
		// This check runs before the option status is read, so a response with a nonzero code
		// never reaches the offset reads.
		int fmtRetCode = SJJ1310.Commands.CommandPE.checkResponse(byteResponse);
		if (fmtRetCode != 0) 
		{
			log.error(SJJ1310.ErrorCodes.getInstance(fmtRetCode), "Failed.");
			log.debug("Message %s", byteRequest);
			log.debug("Response %s", byteResponse);
			throw new TAException(SJJ1310.ErrorCodes.getInstance(fmtRetCode), "Failed.");
		}
		//get option status the next 2 bytes
		Bytes read  = new Bytes(byteResponse);
		// The 2-character option status starts at offset 2. The status text after it runs to the
		// end of the buffer.
		read.setOffset(2);
		strResponse[0] = read.ReadString(2);
		if ( strResponse[0] == null
		 || strResponse[0].length() !=2) 
		{
			String error = "Response Buffer abnormal.";
			log.error(error);
			log.debug("Message %s", byteRequest);
			log.debug("Response %s", byteResponse);
			throw new TAException(error);
		}
		//get status information
		strResponse[1] = read.ReadString();
		if ( strResponse[1] == null)
		{
			String error = "Response Buffer abnormal.";
			log.error(error);
			log.debug("Message %s", byteRequest);
			log.debug("Response %s", byteResponse);
			throw new TAException(error);
		}
		//get a second PY
		if(strResponse[0].equals("00")){
			// When the first status is "00" a second packet follows on the same session, and it
			// replaces the first response. Any other status leaves byteResponse holding the PE
			// reply, which is then checked as a PY reply.
			byteResponse = session.bufferRead();
		}
		
		//关闭当前的Session
		comm.closeSession(session);
		
		//检查PY指令
		byte[] TwoByteResponse = byteResponse;
		int checkPY = SJJ1310.Commands.CommandPY.checkResponse(TwoByteResponse);
		if (checkPY != 0) 
		{
			log.error(SJJ1310.ErrorCodes.getInstance(checkPY), "Failed.");
			log.debug("Message %s", byteRequest);
			log.debug("Response %s", TwoByteResponse);
			throw new TAException(SJJ1310.ErrorCodes.getInstance(checkPY), "Failed.");
		}
		
		//获取option status
		Bytes read1  = new Bytes(TwoByteResponse);
		// The second response is read from offset 2 as well, and its 2-character status goes into
		// slot 2. Slot 3 of the result is never filled.
		read1.setOffset(2);
		strResponse[2] = read1.ReadString(2);
		if ( strResponse[0] == null
		 || strResponse[0].length() !=2) 
		{
			String error = "Response Buffer abnormal.";
			log.error(error);
			log.debug("Message %s", byteRequest);
			log.debug("Response %s", TwoByteResponse);
			throw new TAException(error);
		}
		return strResponse;
		
	}
	
	
	public String P0_generateLengthPIN(int pinLength,Object rsaKey, int pinblockAlg,String id) throws TAException 
	{
		// 1. Len Value.
		if (pinLength > 16 || pinLength < 4) 
		{
			String error = "Value of parameter pinLength <%d> Invalid,4~16.";
			log.error(error, pinLength);
			throw new TAException(error, pinLength);
		}

		// 2. rsaKey
		String sKey = null;
		Integer iKey = null;
		if(rsaKey instanceof Integer)
		{
			iKey = (Integer) rsaKey;
			// The index is accepted from 1 to 2048. Every value in that range fits into the four
			// digits of K%04d.
			if(iKey > 2048 || iKey < 1)
			{
				String error = "Value of parameter rsaKey Invalid, between '1' and '64'";
				log.error(ErrorCodes.FRMERR_PARAMETER_VALUE, 
						error);
				throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE, 
						error);
			}
				
			// An integer index is sent as "K" plus four digits, so 5 becomes K0005. A String is
			// sent as it stands, without any check.
			sKey = String.format("K%04d", iKey);
		}
		else if(rsaKey instanceof String)
				sKey = (String)rsaKey;
		else
		{
			log.error("Type of parameter srcKey Invalid, 'int' or 'String'.");
			throw new TAException("Type of parameter rsaKey Invalid, 'int' or 'String'.");
		}
		
		// 3. pinblock_algorithm
		if ( pinblockAlg != 0 
		&&   pinblockAlg != 1 
		&&   pinblockAlg != 2) 
		{
			String error = "Value of parameter pinblockAlg <%d> Invalid.";
			log.error(error, pinblockAlg);
			throw new TAException(error, pinblockAlg);
		}
		// For algorithm 2 the id may be up to 16 characters, and an empty id is accepted.
		// Algorithms 0 and 1 need 1 to 24 characters.
		if(pinblockAlg == 2){
			if(id.length() >16){
				String error = "Length of parameter id <%d> Invalid.";
				log.error(error, id.length());
				throw new TAException(error, id.length());
			}
		}else{
			if(id.length() < 1 || id.length() >24){
				String error = "Length of parameter id <%d> Invalid.";
				log.error(error, id.length());
				throw new TAException(error, id.length());
			}
		}
		
		// Build request.
		byte[] byteRequest = SJJ1310.Commands.CommandP0.packageBuffer("%02d%s%02d%02d%s", 
		           pinLength,sKey,pinblockAlg,id.length(),id).getBytes();
		byte[] byteResponse = comm.buffSwap(byteRequest);

		// Check response message common parts: Header, Cmd, ErrCode.
		int hsmErrorCode = SJJ1310.Commands.CommandP0.checkResponse(byteResponse);
		if (hsmErrorCode != 0) {
			log.error(SJJ1310.ErrorCodes.getInstance(hsmErrorCode), "Failed.");
			log.debug("Message %s", byteRequest);
			log.debug("Response %s", byteResponse);
			throw new TAException(SJJ1310.ErrorCodes.getInstance(hsmErrorCode), "Failed.");
		}
		Bytes ReadData = new Bytes(byteResponse);
		ReadData.setOffset(4);
		// The 2-digit count after the 4-byte prefix is multiplied by two, so a count of 08 reads
		// 16 characters.
		return ReadData.ReadString(ReadData.ReadInteger(2)*2);
	}

	public String JI_transferLmkToZpk(Object rsaKey, int pinBlockAlg,
			String rscId,String pinCipher) throws TAException 
	{
		// 1. rsaKey
		String sKey = null;
		Integer iKey = null;
		if(rsaKey instanceof Integer)
		{
			iKey = (Integer) rsaKey;
			if(iKey > 2048 || iKey < 1)
			{
				String error = "Value of parameter rsaKey Invalid, between '1' and '64'";
				log.error(ErrorCodes.FRMERR_PARAMETER_VALUE, 
						error);
				throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE, 
						error);
			}
				
			// An integer index is sent as "K" plus four digits, so 12 becomes K0012. A String is
			// passed through unchanged.
			sKey = String.format("K%04d", iKey);
		}
		else if(rsaKey instanceof String)
				sKey = (String)rsaKey;
		else
		{
			log.error("Type of parameter srcKey Invalid, 'int' or 'String'.");
			throw new TAException("Type of parameter rsaKey Invalid, 'int' or 'String'.");
		}
		// 2. pinblock_algorithm
			if ( pinBlockAlg != 0 
			&&   pinBlockAlg != 2 
			&&   pinBlockAlg != 3) 
			{
				String error = "Value of parameter pinBlockAlg <%d> Invalid.";
				log.error(error, pinBlockAlg);
				throw new TAException(error, pinBlockAlg);
			}
	
		// 3. rscId length
			if(pinBlockAlg == 2 || pinBlockAlg == 3){
				if(rscId.length() >16){
					String error = "Length of parameter rscId <%d> Invalid.";
					log.error(error, rscId.length());
					throw new TAException(error, rscId.length());
				}
			}else{
				if(rscId.length() < 1 || rscId.length() >24){
					String error = "Length of parameter rscId <%d> Invalid.";
					log.error(error, rscId.length());
					throw new TAException(error, rscId.length());
				}
			}
	
		// 4. pinCipher.
		if (pinCipher == null) 
		{
			String info = "Value of parameter pinCipher <%d> Invalid.";
			log.error(info, pinCipher);
			throw new TAException(info, pinCipher);
		}
		
		// Build request (String to Byte).
		byte[] byteRequest = SJJ1310.Commands.CommandJI.packageBuffer("%s%02d%02d%s%s", 
				 sKey,pinBlockAlg,rscId.length(),rscId,pinCipher).getBytes();
	
		byte[] byteResponse = comm.buffSwap(byteRequest);

		int hsmErrorCode = SJJ1310.Commands.CommandJI.checkResponse(byteResponse);
		if (hsmErrorCode != 0) {
			log.error(SJJ1310.ErrorCodes.getInstance(hsmErrorCode), "Failed.");
			log.debug("Message %s", byteRequest);
			log.debug("Response %s", byteResponse);
			throw new TAException(SJJ1310.ErrorCodes.getInstance(hsmErrorCode), "Failed.");
		}
		
		Bytes ReadData = new Bytes(byteResponse);
		// The response is read from offset 4, and a 4-digit length is consumed before the rest is
		// returned as the result.
		ReadData.setOffset(4);
		// Skip the 4-digit length field.
		ReadData.ReadInteger(4);
		return ReadData.ReadString();
	}
	
	public String JJ_transferZpkToLmk(Object rsaKey, String pinCipher,
			int pinBlockAlg,
			String rscId) throws TAException 
	{
		// 1. rsaKey
		String sKey = null;
		Integer iKey = null;
		if(rsaKey instanceof Integer)
		{
			iKey = (Integer) rsaKey;
			if(iKey > 2048 || iKey < 1)
			{
				String error = "Value of parameter rsaKey Invalid, between '1' and '64'";
				log.error(ErrorCodes.FRMERR_PARAMETER_VALUE, 
						error);
				throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE, 
						error);
			}
				
			// An integer index is sent as "K" plus four digits, so 2048 becomes K2048. A String is
			// passed through unchanged.
			sKey = String.format("K%04d", iKey);
		}
		else if(rsaKey instanceof String)
				sKey = (String)rsaKey;
		else
		{
			log.error("Type of parameter srcKey Invalid, 'int' or 'String'.");
			throw new TAException("Type of parameter rsaKey Invalid, 'int' or 'String'.");
		}
	
		// 2. pinCipher.
		if (pinCipher == null) 
		{
			String info = "Value of parameter pinCipher <%d> Invalid.";
			log.error(info, pinCipher);
			throw new TAException(info, pinCipher);
		}
		
		// 3. pinblock_algorithm
		if ( pinBlockAlg != 0 
		&&   pinBlockAlg != 2 
		&&   pinBlockAlg != 3) 
		{
			String error = "Value of parameter pinBlockAlg <%d> Invalid.";
			log.error(error, pinBlockAlg);
			throw new TAException(error, pinBlockAlg);
		}
	
		// 4. rscId length
		if(pinBlockAlg == 2 || pinBlockAlg == 3){
			if(rscId.length() >16){
				String error = "Length of parameter rscId <%d> Invalid.";
				log.error(error, rscId.length());
				throw new TAException(error, rscId.length());
			}
		}else{
			if(rscId.length() < 1 || rscId.length() >24){
				String error = "Length of parameter rscId <%d> Invalid.";
				log.error(error, rscId.length());
				throw new TAException(error, rscId.length());
			}
		}
		
		// The length field carries pinCipher.length()/2, so a 32-character cipher is sent as 0016,
		// followed by the cipher itself.
		byte[] byteRequest = SJJ1310.Commands.CommandJJ.packageBuffer("%s%04d%s%02d%02d%s",
				sKey,pinCipher.length()/2,pinCipher,
				pinBlockAlg, rscId.length(), rscId).getBytes();
	
	
		byte[] byteResponse = comm.buffSwap(byteRequest);
		
		int hsmErrorCode = SJJ1310.Commands.CommandJJ.checkResponse(byteResponse);
		if (hsmErrorCode != 0) {
			log.error(SJJ1310.ErrorCodes.getInstance(hsmErrorCode), "Failed.");
			log.debug("Message %s", byteRequest);
			log.debug("Response %s", byteResponse);
			throw new TAException(SJJ1310.ErrorCodes.getInstance(hsmErrorCode), "Failed.");
		}
		
		Bytes ReadData = new Bytes(byteResponse);
		// Everything after the 4-byte prefix is returned as the result.
		ReadData.setOffset(4);
		return ReadData.ReadString();

	}

	// JK command: sends the print data, then reads the follow-up JY response on the same session.
	public String[] JK_printPINDate(String documentsType, String id, String data, String... fields) throws TAException 
	{

		// 1. MessageType Value.
		if (!"A".equals(documentsType) 
		&&  !"B".equals(documentsType) 
		&&  !"C".equals(documentsType)) 
		{
			String info = "Value of parameter DocumentsType <%d> Invalid.";
			log.error(info, documentsType);
			throw new TAException(info, documentsType);
		}
		
		// The id length is sent as two digits ahead of the id, so 1 to 24 always fits into %02d.
		if (id.length() < 1 || id.length() > 24) 
		{
			String info = "Length of parameter id <%d> Invalid,Between 1 and 24.";
			log.error(info, id.length());
			throw new TAException(info, id.length());
		}
		
		Bytes request = SJJ1310.Commands.CommandJK.packageBuffer("%s%02d%s%s",
		    		 documentsType,id.length(),id,data);
		 
		 // Fields are separated by ';', the last one has no separator.
		 int stringCount = fields.length;
			// With a single field only the final write runs. An empty fields array makes
			// fields[-1] throw ArrayIndexOutOfBoundsException.
			if(stringCount > 1)
			{
				for(int i=0;i<fields.length-1;i++)
					request.writeString("%s;",fields[i]);
			}											 
			request.writeString("%s", fields[stringCount-1]);
			
		// Build request.
		byte[] byteRequest = request.getBytes();
		// The session is held for both reads, and an exception thrown before closeSession leaves
		// it open.
		Session session = comm.openSession();
		session.bufferWrite(byteRequest);
		byte[] byteResponse = session.bufferRead();
		
		// Check response message common parts: Header, Cmd, ErrCode.
		String[] strResponse = new String[4];
		int fmtRetCode = SJJ1310.Commands.CommandJK.checkResponse(byteResponse);
		if (fmtRetCode != 0) 
		{
			log.error(SJJ1310.ErrorCodes.getInstance(fmtRetCode), "Failed.");
			log.debug("Message %s", byteRequest);
			log.debug("Response %s", byteResponse);
			throw new TAException(SJJ1310.ErrorCodes.getInstance(fmtRetCode), "Failed.");
		}
		
		//获取option status
		Bytes read  = new Bytes(byteResponse);
		read.setOffset(2);
		strResponse[0] = read.ReadString(2);
		if ( strResponse[0] == null
		 || strResponse[0].length() !=2) 
		{
			String error = "Response Buffer abnormal.";
			log.error(error);
			log.debug("Message %s", byteRequest);
			log.debug("Response %s", byteResponse);
			throw new TAException(error);
		}
		
		//get status information
		strResponse[1] = read.ReadString();
		if ( strResponse[1] == null)
		{
			String error = "Response Buffer abnormal.";
			log.error(error);
			log.debug("Message %s", byteRequest);
			log.debug("Response %s", byteResponse);
			throw new TAException(error);
		}
		
		//获取第二个包 JY
		if(strResponse[0].equals("00")){
			// A status of "00" means a second JY packet follows on the same session, and it
			// replaces the first response. Any other status leaves byteResponse holding the JK
			// reply, which is then checked as a JY reply.
			byteResponse = session.bufferRead();
		}
		
		//关闭当前的Session
		comm.closeSession(session);

		//检查JY指令
		byte[] TwoByteResponse = byteResponse;
		int checkPY = SJJ1310.Commands.CommandJY.checkResponse(TwoByteResponse);
		if (checkPY != 0) 
		{
			log.error(SJJ1310.ErrorCodes.getInstance(checkPY), "Failed.");
			log.debug("Message %s", byteRequest);
			log.debug("Response %s", TwoByteResponse);
			throw new TAException(SJJ1310.ErrorCodes.getInstance(checkPY), "Failed.");
		}
		Bytes read1  = new Bytes(TwoByteResponse);
		read1.setOffset(2);
		// The second status goes into slot 2, and slot 3 is left null.
		strResponse[2] = read1.ReadString(2);
		if ( strResponse[0] == null
		 || strResponse[0].length() !=2) 
		{
			String error = "Response Buffer abnormal.";
			log.error(error);
			log.debug("Message %s", byteRequest);
			log.debug("Response %s", TwoByteResponse);
			throw new TAException(error);
		}
		
		return strResponse;
		
	}

	// keyFlag 0: public key only; 1: key pair.
	public ArrayList<byte[]> GS_getAsymmKeyPubAndPrv(int keyFlag, int keyIndex) throws TAException 
	{
		
		if(keyFlag != 0 && keyFlag != 1 ){
			String info = "Value of Parameter KeyFlag Faild<%d>";
			log.error(info,keyFlag);
			throw new TAException(info,keyFlag);
		}
		// keyIndex is limited to 1 to 64, and it is sent as four digits with %04d.
		if(keyIndex < 1 || keyIndex > 64){
			String info = "Value of parameter keyIndex <%04d> Invalid.";
			log.error(info, keyIndex);
			throw new TAException(info, keyIndex);
		}

		Bytes request =SJJ1310.Commands.CommandGS.packageBuffer();	
		// The request is one flag digit followed by a four-digit index, so flag 1 and index 7 give
		// "10007".
		request.writeString("%01d%04d",(Object)keyFlag,(Object)keyIndex);
		byte[] byteRequest =request.getBytes();
		byte[] byteResponse = comm.buffSwap(byteRequest);
		int hsmErrorCode = SJJ1310.Commands.CommandGS.checkResponse(byteResponse);
		ArrayList<byte[]> strPublic = new ArrayList<byte[]>();
		if (hsmErrorCode != 0) {
			log.error(SJJ1310.ErrorCodes.getInstance(hsmErrorCode), "Failed.");
			log.debug("Message %s", byteRequest);
			log.debug("Response %s", byteResponse);
			throw new TAException(SJJ1310.ErrorCodes.getInstance(hsmErrorCode), "Failed.");
		}
		Bytes read  = new Bytes(byteResponse);
		read.setOffset(4);
		byte[] strModulus = null;
		byte[] strPublicKey= null;
		byte[] strPrivateKey = null;
		if(keyFlag == 1){
			// For a key pair the first item is a fixed 2 bytes, the public key is read by a
			// 4-digit length, and the private key takes the rest of the buffer.
			strModulus = read.ReadByteArray(2);
			strPublicKey =read.ReadByteArray(read.ReadInteger(4));
			strPrivateKey = read.ReadByteArray();
			strPublic.add(strModulus);
			strPublic.add(strPublicKey);
			strPublic.add(strPrivateKey);
		}else{
			// For public key only, the first item is read by a 4-digit length and the public key
			// takes the rest of the buffer.
			strModulus = read.ReadByteArray(read.ReadInteger(4));
			strPublicKey = read.ReadByteArray();
			strPublic.add(strModulus);
			strPublic.add(strPublicKey);
		}		
	return strPublic;
	}

	protected enum TransformAlg {
		TA_SM3                    (0)       ,
		TA_SHA1                   (1)       ,
		TA_SHA256                 (2)       ,
		TA_HMAC_SM3               (3)       ,
		TA_HMAC_SHA1              (4)       ,
		TA_HMAC_SHA256            (5)       ,
		TA_SM4_CBC_MAC            (6)       ,
		TA_NOTRANSFORM            (9);

		int value;
		TransformAlg(int value)
		{
			this.value = value;
		}
		
		/**
		 * has() matches on the numeric code, not the ordinal. Codes 7 and 8 are not defined here
		 * and return false.
		 */
		static boolean has(int value)
		{
			TransformAlg[] t = TransformAlg.class
					.getEnumConstants();
			
			for(TransformAlg tpl : t)
			{
				if(value == tpl.value)
					return true;
			}
			
			return false;
		}
	}
	
	private enum FCT {
		T (0X00000001)     ,
		C (0X00000002)     ,
		Q (0X00000004);
		
		int value;
		FCT(int value)
		{
			this.value = value;
		}
		
		static boolean suportable(int fct)
		{
			// Only the T and C bits make a value supported. Q on its own gives false, even when
			// combined with other unknown bits.
			if( (T.value & fct) > 0 ||
				(C.value & fct) > 0)
				return true;
			
			return false;
		}
		
		/**
		 * The value must equal one of the listed combinations exactly. Q alone, zero, or any other
		 * set of bits returns 0x00.
		 */
		static int toHsmType(int modumlusBits)
		{
			int rt = 0x00;
			
			if( modumlusBits == T.value)
				rt = 0x01;
			
			else if( modumlusBits == C.value)
				rt = 0x02;
			
			else if( modumlusBits == (T.value|C.value))
				rt = 0x03;
			
			else if( modumlusBits == (T.value|Q.value))
				rt = 0x04;
			
			else if( modumlusBits == (C.value|Q.value))
				rt = 0x05;
			
			else if( modumlusBits == (T.value|C.value|Q.value))
				rt = 0x06;
			
			return rt;
		}
	}
	
	
}
