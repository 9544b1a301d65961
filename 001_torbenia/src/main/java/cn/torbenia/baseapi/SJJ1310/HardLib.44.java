package cn.torbenia.baseapi.SJJ1310;
import cn.torbenia.duty.drivers.SJJ1310;
import cn.torbenia.exceptions.TAException;
import cn.torbenia.kits.Forms;
import cn.torbenia.structures.Bytes;

import java.util.ArrayList;

/**
 * Wraps SJJ1310 device commands. Each method builds a request, sends it with comm.buffSwap, turns
 * any nonzero status into a TAException, and reads the reply after a 4-byte header.
 */
public class HardLib extends cn.torbenia.baseapi.HardLib {

    // #region Implementation

    // #region Ecc
    //////////////////// <sm2 ECC >/////////////////////////////
    
	public byte[] EccPrivateSign_FS(int hashFlag, int curveFlag, byte[] data, int keyIndex, byte[] privateKey, int signFlag) throws TAException {
//		private key length
        int privateKeyLen;
		if (hashFlag > 99) {
			log.error("Value of parameter hashFlag <%d> Invalid.", hashFlag);
			throw new TAException("Value of parameter hashFlag <%d> Invalid.", hashFlag);
		}
		if (curveFlag > 99) {
			log.error("Value of parameter curveFlag <%d> Invalid.", curveFlag);
			throw new TAException("Value of parameter curveFlag <%d> Invalid.", curveFlag);
		}
		// Data may be empty but no longer than 1984 bytes, which fits the 4-digit length field.
		if (data.length > 1984) {
			log.error("Length of parameter data <%d> Invalid.", data.length);
			throw new TAException("Length of parameter data <%d> Invalid.", data.length);
		}
		// The fields are fixed-width decimal, so hashFlag 3 becomes "03". The range checks above
		// keep each value within its field width.
		Bytes bytes = SJJ1310.Commands.CommandFS.packageBuffer("%02d%02d%04d", hashFlag, curveFlag, data.length);
		bytes.writeBytes(data);
		bytes.writeString(";K%04d", keyIndex);
		// 9999 is tested before the range check, so it is accepted and means the private key
		// travels inline after a 4-digit length. Any other index must be 1 to 64.
		if (keyIndex == 9999) {
			privateKeyLen = privateKey.length;
			if (privateKeyLen == 0) {
				log.error("Length of parameter privateKey <%d> Invalid.", privateKey.length);
				throw new TAException("Length of parameter privateKey <%d> Invalid.", privateKey.length);
			}
			bytes.writeString("%04d", privateKey.length);
			bytes.writeBytes(privateKey);					
		} else if (keyIndex < 1 || keyIndex > 64) {
			log.error("Value of parameter keyIndex <%d> Invalid.", keyIndex);
			throw new TAException("Value of parameter keyIndex <%d> Invalid.", keyIndex);
		}
		if (signFlag > 9) {
			log.error("Value of parameter signFlag <%d> Invalid.", signFlag);
			throw new TAException("Value of parameter signFlag <%d> Invalid.", signFlag);
		}
		// signFlag is checked against 9 above, so "%d" writes a single digit.
		bytes.writeString("%d", signFlag);
		byte[] message = bytes.getBytes();
		byte[] swap = comm.buffSwap(message);
		int code = SJJ1310.Commands.CommandFS.checkResponse(swap);
		if (code != 0) {
			log.error(SJJ1310.ErrorCodes.getInstance(code), "Failed.");
			log.debug("Message %s", message);
			log.debug("Response %s", swap);
			throw new TAException(SJJ1310.ErrorCodes.getInstance(code), "Failed.");
		}
		Bytes subData = new Bytes(swap);
		// This skips the 4-byte reply header. What follows is a 4-digit decimal length and then
		// that many bytes.
		subData.setOffset(4);
		int respLen = subData.ReadInteger(4);
		return subData.ReadByteArray(respLen);
	}
	
	public boolean EccVerify_FV(int hashFlag, int curveFlag, int signFlag, byte[] signature, byte[] data, int k, byte[] eccPublic) throws TAException {
		int eccPublicLen;
		if (hashFlag > 99) {
			log.error("Value of parameter hashFlag <%d> Invalid.", hashFlag);
			throw new TAException("Value of parameter hashFlag <%d> Invalid.", hashFlag);
		}
		if (curveFlag > 99) {
			log.error("Value of parameter curveFlag <%d> Invalid.", curveFlag);
			throw new TAException("Value of parameter curveFlag <%d> Invalid.", curveFlag);
		}
		if (signFlag > 1) {
			log.error("Value of parameter signFlag <%d> Invalid.", signFlag);
			throw new TAException("Value of parameter signFlag <%d> Invalid.", signFlag);
		}
		// The signature must be 64 to 80 bytes. Its length goes into a 4-digit field.
		if (signature.length < 64 || signature.length > 80) {
			log.error("Length of parameter signature <%d> Invalid.", signature.length);
			throw new TAException("Length of parameter signature <%d> Invalid.", signature.length);
		}
		if (data.length == 0) {
			log.error("Length of parameter data <%d> Invalid.", data.length);
			throw new TAException("Length of parameter data <%d> Invalid.", data.length);
		}
		// signFlag is written as one digit, and the check above allows at most 1.
		Bytes bytes = SJJ1310.Commands.CommandFV.packageBuffer("%02d%02d%d%04d", hashFlag, curveFlag, signFlag, signature.length);
		bytes.writeBytes(signature);
		bytes.writeString(";%04d", data.length);
		bytes.writeBytes(data);
		bytes.writeString(";K%04d", k);
		if (k == 9999) {
			eccPublicLen = eccPublic.length;
			if (eccPublicLen == 0) {
				log.error("Length of parameter EccPublic <%d> Invalid.", eccPublic.length);
				throw new TAException("Length of parameter EccPublic <%d> Invalid.", eccPublic.length);
			}
			// Unlike the inline private key in FS, the inline public key is written with no length
			// prefix, so the device must know its size.
			bytes.writeBytes(eccPublic);
		}
		byte[] message = bytes.getBytes();
		byte[] response = comm.buffSwap(message);
		int responseCode = SJJ1310.Commands.CommandFV.checkResponse(response);
		// The FV status 1 means the signature did not verify. It returns false, and only the other
		// nonzero codes throw.
		if (responseCode == 0) {
			return true;
		} 
		if (responseCode == 1) {
			return false;
		} 
		log.error(SJJ1310.ErrorCodes.getInstance(responseCode), "Failed.");
		log.debug("Message %s", message);
		log.debug("Response %s", response);
		throw new TAException(SJJ1310.ErrorCodes.getInstance(responseCode), "Failed.");
	}
	    
    //////////////////// <pkcs7 / cms >/////////////////////////////
    public byte[] Pkcs7Envelope_C7(int algId, int symAlgId, byte[] inData, byte[] x509Cert) throws TAException {
    	if (algId != 1 && algId != 2) {
    		log.error("Value of parameter AlgId <%d> Invalid.", algId);
    		throw new TAException("Value of parameter AlgId <%d> Invalid.", algId);    		
    	}
    	if (symAlgId != 1 && symAlgId != 2) {
    		log.error("Value of parameter symAlgId <%d> Invalid.", symAlgId);
    		throw new TAException("Value of parameter symAlgId <%d> Invalid.", symAlgId);    		
    	}
    	// The input must be 1 to 4096 bytes.
    	if (inData.length < 1 || inData.length > (4 * 1024)) {
    		log.error("Length of parameter inData <%d> Invalid.", inData.length);
    		throw new TAException("Length of parameter inData <%d> Invalid.", inData.length);        		
    	}
    	// Only null is rejected here. An empty certificate is sent with length "0000".
    	if (x509Cert == null) {
    		log.error("Value of parameter x509Cert <%d> Invalid.", x509Cert);
    		throw new TAException("Value of parameter x509Cert <%d> Invalid.", x509Cert);    		
    	}
		Bytes bytes = SJJ1310.Commands.CommandC7.packageBuffer("%02d%02d", algId, symAlgId);
		bytes.writeString("%04d", inData.length);
		bytes.writeBytes(inData);
		bytes.writeString(";%04d", x509Cert.length);
		bytes.writeBytes(x509Cert);
		byte[] message = bytes.getBytes();
		byte[] swap = comm.buffSwap(message);
		int code = SJJ1310.Commands.CommandC7.checkResponse(swap);	
		if (code != 0) {
			log.error(SJJ1310.ErrorCodes.getInstance(code), "Failed.");
			log.debug("Message %s", message);
			log.debug("Response %s", swap);
			throw new TAException(SJJ1310.ErrorCodes.getInstance(code), "Failed.");
		}
		Bytes subData = new Bytes(swap);
		subData.setOffset(4);
		int outDataLen = subData.ReadInteger(4);
		return subData.ReadByteArray(outDataLen);
    }  
    
    /**
     * <b>Description:</b><br>
     *     ECIES encryption (EL command). <br>
     * @return the 64-byte ephemeral public key, the cipher text, then the S2 data
     *         when s2Flag is 1 and the remaining data when symmFlag is 5 or 6
     */
     public ArrayList<byte[]> EL_ecies_ENC(
    	        int curveFlag,
    			Object eccPublicKey,
    	        int keyFlag,
    	        int kdfHash,
    	        int symmFlag,
    	        byte[] aData,
    	        String iv,
    	        byte[] sharedInfoS1,
    	        int s2Flag,
    	        int s2Id,
    	        byte[] sharedInfoS2,        
    	        int tag,
    	        byte[] indata
    			) throws TAException
    	    {
    	    	if (indata==null)
    	    	{
    	    		log.error("Value of Parameter indata must not null");
    				throw new TAException("Value of Parameter indata must not null");
    	    	}
    	    			
    	    	// Only curve 30 is accepted by both ECIES methods.
    	    	if (curveFlag!=30)
    	    	{
    	    		log.error("Value of Parameter curveFlag Faild.<%d>",curveFlag);
    				throw new TAException("Value of Parameter curveFlag Faild.<%d>",curveFlag);
    	    	}
    	    	
    	    	// The KDF hash must be one of 1, 5, 6, 7 or 8.
    	    	if (kdfHash!=1&&kdfHash!=5&&kdfHash!=6&&kdfHash!=7&&kdfHash!=8)
    	    	{
    	    		log.error("Value of Parameter KDFHash Faild.<%d>",kdfHash);
    				throw new TAException("Value of Parameter KDFHash Faild.<%d>",kdfHash);
    	    	}
    	    	if (symmFlag>10)
    	    	{
    	    		log.error("Value of Parameter symmFlag Faild.<%d>",symmFlag);
    				throw new TAException("Value of Parameter symmFlag Faild.<%d>",symmFlag);
    	    	}
    	
    	    	
    	    	// A null shared info is sent as length "0000" with no bytes.
    	    	if(sharedInfoS1==null)
    	    	{
    	    		sharedInfoS1=new byte[0];
    	    	}
    	    	
    	    	// A null S2 info is treated as empty. It is only written when s2Flag is 1.
    	    	if(sharedInfoS2==null)
    	    	{
    	    		sharedInfoS2=new byte[0];
    	    	}
    	    	
    	    	// "%2d" pads with a space, not a zero. Since curveFlag must be 30, this always
    	    	// writes "30".
    	    	Bytes bytes=SJJ1310.Commands.CommandEL.packageBuffer("%2d",curveFlag);
    	    	// If eccPublicKey is neither an Integer nor a byte[], no key field is written at
    	    	// all.
    	    	if (eccPublicKey instanceof Integer)
    			{
    	    		if( Integer.valueOf((int)eccPublicKey)>64|| Integer.valueOf((int)eccPublicKey)<1)
    	    		{
    	    			log.error("Value of parameter EccPublicKey Invalid, between '1' and '64'");
    	    			throw new TAException("Value of parameter EccPublicKey Invalid, between '1' and '64'");
    	    		}
    	    		// A key index is sent as K plus 4 digits, so index 7 becomes "K0007". Inline
    	    		// key bytes instead follow "K9999".
    	    		bytes.writeString(String.format("K%04d", (int)eccPublicKey));
    			}
    			else if (eccPublicKey instanceof byte[])
    			{
    				byte[] eccPublicKeyBytes=(byte[])eccPublicKey;
    				bytes.writeString("K9999");
    				bytes.writeBytes(eccPublicKeyBytes);
    			}
    	    	
    	    	// Only keyFlag 0 adds this one-digit field. Any other value writes nothing here.
    	    	if(keyFlag==0)
    	    	{
    	    		bytes.writeString("%1d", 0);
    	    	}
    	    	bytes.writeString("%02d%02d",kdfHash,symmFlag);
    			// For symmFlag values not listed, no IV field is written.
    			switch(symmFlag)
    			{
    			case 2:
    			case 4:
    				if (iv==null)
    				{
    					// The default IV is 16 zero bytes, which is 32 hex characters and matches
    					// the check below.
    					iv = Forms.byteToHexString(new byte[16]);		
    				}
    				if(iv.length()!=32)
    				{
    					log.error("Length of Parameter IV Faild.<%d>",iv.length());
    					throw new TAException("Length of Parameter IV Faild.<%d>",iv.length());
    				}
    				bytes.writeString("%s", iv);
    				break;

    			case 5:
    			case 6:		
    				if(Forms.hexStringToByte(iv).length>128)
    				{
    					log.error("Length of IV Faild<%d>,When symmFlag=GCM",iv.length());
    					throw new TAException("Length of IV Faild<%d>,When symmFlag=GCM",iv.length());
    				}
    				if(aData==null)
    				{
    					aData=new byte[0];
    				}
    				// The length fields count bytes, but aData and iv are written as hex text. A
    				// 12-byte IV gives "0012" followed by 24 hex characters.
    				bytes.writeString("%04d%s%04d%s",aData.length,Forms.byteToHexString(aData),Forms.hexStringToByte(iv).length,iv);
    				break;

    			case 8:
    			case 10:
    				if (iv==null)
    				{
    					// The default IV here is 8 zero bytes, which is 16 hex characters.
    					iv = Forms.byteToHexString(new byte[8]);		
    				}
    				if(iv.length()!=16)
    				{
    					log.error("Length of Parameter IV Faild.<%d>",iv.length());
    					throw new TAException("Length of Parameter IV Faild.<%d>",iv.length());
    				}
    				bytes.writeString("%s", iv);
    				break;
    			}
    			bytes.writeString("%04d",sharedInfoS1.length);		
    			bytes.writeBytes(sharedInfoS1);
    			
    			
    			
    			bytes.writeString("%01d",s2Flag);
    			if(s2Flag==1)
    			{
    				// S2 info is capped at 128 bytes and is written only when s2Flag is 1.
    				if(sharedInfoS2.length>128)
    				{
    					log.error("Length of SharedinfoS2 Gaild.<%d>",sharedInfoS2.length);
    					throw new TAException("Length of SharedinfoS2 Gaild.<%d>",sharedInfoS2.length);
    				}
    				bytes.writeString("%02d%04d",s2Id,sharedInfoS2.length);
    				bytes.writeBytes(sharedInfoS2);
    			}
    			// The tag is written as two uppercase hex digits, so 16 becomes "10". The input
    			// length that follows is decimal.
    			bytes.writeString("%02X%04d",tag,indata.length);
    			bytes.writeBytes(indata);
    			byte[] message=bytes.getBytes();
    			byte[] swap;
    			ArrayList<byte[]> arrayList=new ArrayList<byte[]>();
    			swap=comm.buffSwap(message);	
    			int code=SJJ1310.Commands.CommandEL.checkResponse(swap);
    			if (code!=0) 
    			{
    				log.error(SJJ1310.ErrorCodes.getInstance(code),"Failed.");
    				log.debug("Message %s",message);
    				log.debug("Response %s",swap);
    				throw new TAException(SJJ1310.ErrorCodes.getInstance(code), "Failed.");
        		}
    			Bytes subData=new Bytes(swap);
    			subData.setOffset(4);
    			// The EL reply is laid out as a 64-byte ephemeral public key, a 4-digit length and
    			// the cipher text. When s2Flag is 1, an S2 block follows. When symmFlag is 5 or 6,
    			// the remaining bytes follow. The reads must keep this order.
    			arrayList.add(subData.ReadByteArray(64));
    			int len=subData.ReadInteger(4);
    			arrayList.add(subData.ReadByteArray(len));
    			if (s2Flag==1)
    			{
    				// The 2-digit count is doubled to get the byte length, so "16" reads 32 bytes.
    				arrayList.add(subData.ReadByteArray(subData.ReadInteger(2)*2));
    			}
    			if (symmFlag==5||symmFlag==6)
    			{
    				arrayList.add(subData.ReadByteArray());
    			}
    			return arrayList;
    	    }


    	public byte[] EM_ECIES_DEC(int curveFlag,      
    			Object eccPublicKey,
    			Object oneselfEccPrivateKey,
    	        int kdfHash,
    	        int symmFlag,
    	        byte[] aData,
    	        String iv,
    	        byte[] aux,
    	        byte[] sharedInfoS1,
    	        int s2Flag,
    	        int s2Id,
    	        byte[] sharedInfoS2,
    	        byte[] s2Data,
    	        int tag,
    	        byte[] cipher
    			) throws TAException
    	    {
    			
    		if (cipher==null)
	    	{
	    		log.error("Value of Parameter cipher must not null");
				throw new TAException("Value of Parameter cipher must not null");
	    	}
    	
    		
	    	if (curveFlag!=30)
	    	{
	    		log.error("Value of Parameter curveFlag Faild.<%d>",curveFlag);
				throw new TAException("Value of Parameter curveFlag Faild.<%d>",curveFlag);
	    	}
	    	
	    	if (kdfHash!=1&&kdfHash!=5&&kdfHash!=6&&kdfHash!=7&&kdfHash!=8)
	    	{
	    		log.error("Value of Parameter KDFHash Faild.<%d>",kdfHash);
				throw new TAException("Value of Parameter KDFHash Faild.<%d>",kdfHash);
	    	}
	    	if (symmFlag>10)
	    	{
	    		log.error("Value of Parameter Faild.<%d>",symmFlag);
				throw new TAException("Value of Parameter Faild.<%d>",symmFlag);
	    	}
	    	
	    	
	    	if(sharedInfoS1==null)
	    	{
	    		sharedInfoS1=new byte[0];
	    	}
	    	
	    	if(sharedInfoS2==null)
	    	{
	    		sharedInfoS2=new byte[0];
	    	}
	    	Bytes bytes=SJJ1310.Commands.CommandEM.packageBuffer("%2d",curveFlag);
			if (eccPublicKey instanceof Integer)
			{
				if(Integer.valueOf((int)eccPublicKey)>64||Integer.valueOf((int)eccPublicKey)<1)
				{
					log.error("Value of parameter EccPublicKey Invalid, between '1' and '64'");
					throw new TAException("Value of parameter EccPublicKey Invalid, between '1' and '64'");
				}
				bytes.writeString("K%04d",(int)eccPublicKey);
			}
			else if (eccPublicKey instanceof byte[])
			{
				byte[] eccPublicKeyBytes=(byte[])eccPublicKey;
				// An inline public key for decryption must be exactly 64 bytes. Encryption does
				// not check this length.
				if (eccPublicKeyBytes.length!=64)
				{
					log.error("Lengrh of EccPublicKey Faild.<%d>!=64",eccPublicKeyBytes.length);
					throw new TAException("Lengrh of EccPublicKey Faild.<%d>!=64",eccPublicKeyBytes.length);
				}
				bytes.writeString("K9999");
				bytes.writeBytes(eccPublicKeyBytes);
			}
			if (oneselfEccPrivateKey instanceof Integer)
			{
				if (Integer.valueOf((int)oneselfEccPrivateKey)>64||Integer.valueOf((int)oneselfEccPrivateKey)<1)
				{
					log.error("Value of parameter oneselfEccPrivateKey Invalid, between '1' and '64'");
					throw new TAException("Value of parameter oneselfEccPrivateKey Invalid, between '1' and '64'");
				}
				// The private key index carries no "K" prefix, unlike the public key field.
				bytes.writeString("%04d", (int)oneselfEccPrivateKey);
			}
			else if (oneselfEccPrivateKey instanceof byte[])
			{
				byte[] oneselfEccPrivateKeyBytes=(byte[])oneselfEccPrivateKey;
				// An inline private key is sent as 9999 followed by a 4-digit byte length and the
				// key bytes.
				bytes.writeString("9999%04d", oneselfEccPrivateKeyBytes.length);
				bytes.writeBytes(oneselfEccPrivateKeyBytes);
			}
	    	bytes.writeString("%02d%02d",kdfHash,symmFlag);
			switch(symmFlag)
			{
			case 2:
			case 4:
				if (iv==null)
				{
					iv = Forms.byteToHexString(new byte[16]);
				}
				if(iv.length()!=32)
				{
					log.error("Length of Parameter IV Faild.<%d>",iv.length());
					throw new TAException("Length of Parameter IV Faild.<%d>",iv.length());
				}
				bytes.writeString("%s", iv);
				break;
			case 5:
			case 6:
				if(Forms.hexStringToByte(iv).length>128)
				{
					log.error("Length of IV Faild<%d>,When symmFlag=GCM",Forms.hexStringToByte(iv).length);
					throw new TAException("Length of IV Faild<%d>,When symmFlag=GCM",Forms.hexStringToByte(iv).length);
				}
				if(aData==null)
				{
					aData=new byte[0];
				}
				else if (aData.length>128)
				{
					log.error("Length of Adata Faild<&d> When symmFlag==GCM",aData.length);
					throw new TAException("Length of Adata Faild<&d> When symmFlag==GCM",aData.length);
				}
				// This uses the same layout as EL: the byte count and then the hex text for aData
				// and iv.
				bytes.writeString("%04d%s%04d%s",aData.length,Forms.byteToHexString(aData),Forms.hexStringToByte(iv).length,iv);
				// In GCM modes, aux is written raw right after the IV with no length prefix.
				bytes.writeBytes(aux);
				
				break;
			
			case 8:
			case 10:
				if (iv==null)
				{
					iv = Forms.byteToHexString(new byte[8]);		
				}
				if(iv.length()!=16)
				{
					log.error("Length of Parameter IV Faild.<%d>",iv.length());
					throw new TAException("Length of Parameter IV Faild.<%d>",iv.length());
				}
				bytes.writeString("%s", iv);
				break;
			}
			// Decryption caps SharedInfoS1 at 128 bytes before writing its length.
			if (sharedInfoS1.length>128)
			{
				log.error("DEC , Length of SharedinfoS1 Faild<%d>",sharedInfoS1.length);
				throw new TAException("DEC , Length of SharedinfoS1 Faild<%d>",sharedInfoS1.length);
			}
			bytes.writeString("%04d",sharedInfoS1.length);		
			bytes.writeBytes(sharedInfoS1);
			bytes.writeString("%01d",s2Flag);
			if(s2Flag==1)
			{
				if(sharedInfoS2.length>128)
				{
					log.error("Length of SharedinfoS2 Gaild.<%d>",sharedInfoS2.length);
					throw new TAException("Length of SharedinfoS2 Gaild.<%d>",sharedInfoS2.length);
				}
				bytes.writeString("%02d%04d",s2Id,sharedInfoS2.length);
				bytes.writeBytes(sharedInfoS2);
				// This mirrors the doubling in EL, so 32 bytes of s2Data are sent as "16". s2Data
				// must be non-null when s2Flag is 1.
				bytes.writeString("%02d",s2Data.length/2);
				bytes.writeBytes(s2Data);
		
			}
			bytes.writeString("%02X%04d",tag,cipher.length);
			bytes.writeBytes(cipher);
			byte[] message=bytes.getBytes();
			byte[] swap=null;
			swap=comm.buffSwap(message);
	
			int code=SJJ1310.Commands.CommandEM.checkResponse(swap);
			if (code!=0) 
			{
				log.error(SJJ1310.ErrorCodes.getInstance(code),"Failed.");
				log.debug("Message %s",message);
				log.debug("Response %s",swap);
				throw new TAException(SJJ1310.ErrorCodes.getInstance(code), "Failed.");
    		}
			Bytes subData=new Bytes(swap);
			subData.setOffset(4);
			int len=subData.ReadInteger(4);
			return subData.ReadByteArray(len);
	    }

    // #endregion

}
