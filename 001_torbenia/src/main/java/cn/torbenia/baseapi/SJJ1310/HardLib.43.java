package cn.torbenia.baseapi.SJJ1310;
import cn.torbenia.duty.Session;
import cn.torbenia.duty.drivers.SJJ1310;
import cn.torbenia.exceptions.TAException;
import cn.torbenia.structures.Bytes;

public class HardLib extends cn.torbenia.baseapi.HardLib {

    /**
     * {@code I4}指令 对称密钥解密数据
     * 
     * @return 解密后的数据
     * @throws TAException
     */
    public byte[] I4_SymmDecryptData(int encFlag, int keyType, Object keyIndex, int keyVersion, String deriveFactor,
            int sessionKeyFlag, String sessionKeyFactor, int paddingFlag, String iv, byte[] data, String dataEnd)
            throws TAException {
        String keyT = null;
        // 检查参数
        switch (encFlag) {
        case 0:
            // ECB-style mode 0 takes no IV, so any value the caller passed is discarded.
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

        if (!SJJ1310.KeyType.hasValue(keyType)) {
            log.error("Value of parameter keyType <%#X> Invalid.", keyType);
            throw new TAException("Value of parameter keyType <%#X> Invalid.", keyType);
        }

        if ((Integer) keyIndex > 32) {
            log.error("Value of Parameter KT Faild<%d>", keyIndex);
            throw new TAException("Value of Parameter KT Faild<%d>", keyIndex);
        } else if (keyIndex instanceof Integer) {
            if ((Integer) keyIndex > 2048 || (Integer) keyIndex < 1) {
                log.error("Value of parameter keyT Invalid, between '1' and '32'");
                throw new TAException("Value of parameter keyT Invalid, between '1' and '32'");
            } 
            keyT = String.format("K%04d", (Integer) keyIndex);
        }          

        if (keyVersion > 31) {
            log.error("Value of Parameter KV Faild<%d>", keyVersion);
            throw new TAException("Value of Parameter KV Faild<%d>", keyVersion);
        }
        
        int deriveFactorCount = 0;//分散因子个数
        if (deriveFactor != null) {
            // Each derivation factor is 32 characters. A 64-character string gives a count of 2,
            // and at most 8 factors (256 characters) are accepted. Any remainder is rejected
            // rather than truncated.
            deriveFactorCount = deriveFactor.length() / 32;
            if ((deriveFactor.length() % 32) != 0 || deriveFactorCount > 8) {
                log.error("Length of deriveFactor <%d> Invalid.", deriveFactor.length());
                throw new TAException("Length of deriveFactor <%d> Invalid.", deriveFactor.length());
            }
        } else {
            // 结构体默认值
            deriveFactor = "";
        }
        
        switch (sessionKeyFlag) {
        case 0:
            // Flags 0, 3 and 4 carry no session key factor, so an empty string is sent and the
            // caller's value is ignored.
            sessionKeyFactor = "";
            break;
        // Flag 1 requires exactly 16 characters, while flags 2 and 5 require 32.
        case 1:
            if (sessionKeyFactor == null) {
                log.error("Value of parameter sessionKeyFactor <null> Invalid when sessionKeyFlag=%d", sessionKeyFlag);
                throw new TAException("Value of parameter sessionKeyFactor <null> Invalid when sessionKeyFlag=%d",
                        sessionKeyFlag);
            } else if (sessionKeyFactor.length() != 16) {
                log.error("Length of parameter sessionKeyFactor <%d> Invalid when sessionKeyFlag=%d",
                        sessionKeyFactor.length(), sessionKeyFlag);
                throw new TAException("Length of parameter sessionKeyFactor <%d> Invalid when sessionKeyFlag=%d",
                        sessionKeyFactor.length(), sessionKeyFlag);
            }
            break;
        case 2:
            if (sessionKeyFactor == null) {
                log.error("Value of parameter sessionKeyFactor <null> Invalid when sessionKeyFlag=%d", sessionKeyFlag);
                throw new TAException("Value of parameter sessionKeyFactor <null> Invalid when sessionKeyFlag=%d",
                        sessionKeyFlag);
            } else if (sessionKeyFactor.length() != 32) {
                log.error("Length of parameter sessionKeyFactor <%d> Invalid when sessionKeyFlag=%d",
                        sessionKeyFactor.length(), sessionKeyFlag);
                throw new TAException("Length of parameter sessionKeyFactor <%d> Invalid when sessionKeyFlag=%d",
                        sessionKeyFactor.length(), sessionKeyFlag);
            }
            break;
        case 3:
            sessionKeyFactor = "";
            break;
        case 4:
            sessionKeyFactor = "";
            break;
        case 5:
            if (sessionKeyFactor == null) {
                log.error("Value of parameter sessionKeyFactor <null> Invalid when sessionKeyFlag=%d", sessionKeyFlag);
                throw new TAException("Value of parameter sessionKeyFactor <null> Invalid when sessionKeyFlag=%d",
                        sessionKeyFlag);
            } else if (sessionKeyFactor.length() != 32) {
                log.error("Length of parameter sessionKeyFactor <%d> Invalid when sessionKeyFlag=%d",
                        sessionKeyFactor.length(), sessionKeyFlag);
                throw new TAException("Length of parameter sessionKeyFactor <%d> Invalid when sessionKeyFlag=%d",
                        sessionKeyFactor.length(), sessionKeyFlag);
            }
            break;
        default:
            log.error("Value of parameter sessionKeyFlag <%d> Invalid.", sessionKeyFlag);
            throw new TAException("Value of parameter sessionKeyFlag <%d> Invalid.", sessionKeyFlag);
        }
        
        //12. 填充和数据
        if ((paddingFlag < 0 && paddingFlag > 5) && (paddingFlag < 10 && paddingFlag > 11)) {
        	log.error("Value of parameter paddingFlag <%d> Invalid.", paddingFlag);
        	throw new TAException("Value of parameter paddingFlag <%d> Invalid.", paddingFlag);
		}
        // 13. 开始发送报文  	   
		Bytes socketBuf = SJJ1310.Commands.CommandI4.packageBuffer("%02X%03X%s%02d%02X%s%02X%s%02X%04X", encFlag, keyType, keyT, keyVersion,
		        deriveFactorCount, deriveFactor, sessionKeyFlag, sessionKeyFactor, paddingFlag, data.length);
		// The header is built as hex and decimal text fields: encFlag and deriveFactorCount as two
		// hex digits, keyType as three hex digits, keyVersion as two decimal digits, and
		// data.length as four hex digits. For example, 300 data bytes give "012C". The raw data
		// bytes follow right after that length.
		socketBuf.writeBytes(data);
		// The IV is only sent for modes 1 to 3. Mode 0 cleared iv above, so nothing is written
		// between the data and the ending delimiter.
		if (encFlag != 0) {
			// iv str
			socketBuf.writeString(iv);
		}
		// Ending Delimiter
		socketBuf.writeString("P%04d%s", dataEnd.length(), dataEnd);

		// 14. 获取返回值
        byte[] socketMessage = socketBuf.getBytes();
        byte[] tempSocketMessge = comm.buffSwap(socketMessage);

		// 15. 判断返回值
		int error = SJJ1310.Commands.CommandI4.checkResponse(tempSocketMessge);
		if (error != 0) {
			log.error(SJJ1310.ErrorCodes.getInstance(error), "Failed.");
			log.debug("Message %s", socketMessage);
			log.debug("Response %s", tempSocketMessge);
			throw new TAException(SJJ1310.ErrorCodes.getInstance(error), "Failed.");
		}

		// 16. 解析返回值返回
		byte[] reData = null;
		Bytes tempBuf = new Bytes(tempSocketMessge); 
		// Skips the first four bytes of the reply, which precede the length field.
		tempBuf.setOffset(4);
		if (tempBuf.remainLength() != 0) {
			// The length is four hex characters. For example, "0040" means 64 bytes of plaintext
			// follow.
			int encLength = tempBuf.ReadInteger(4, 16);
			reData = tempBuf.ReadByteArray();
			// The returned data must match the announced length exactly, otherwise the reply is
			// treated as malformed.
			if (reData==null || reData.length!=encLength) {
				log.error("Response Buffer abnormal.");
				log.debug("Message %s", socketMessage);
				log.debug("Response %s", tempSocketMessge);
				throw new TAException("Response Buffer abnormal.");
			}
			return reData;
		} else {
			// A reply with nothing after the header yields an empty array, never null.
			return new byte[0];
		}
    }

    /**
     * 使用LMK加密对称密钥并打印
     * 
     * @throws TAException
     */
    public String NF_printKeyLetterWithInData(int keyType, String charset, String cipherByLmk, String... data)
            throws TAException {

        // 1. 判断密钥类型合法性
        if (!SJJ1310.KeyType.hasValue(keyType)) {
            log.error("Value of parameter keyType <%#X> Invalid.", keyType);
            throw new TAException("Value of parameter keyType <%#X> Invalid.", keyType);
        }

        if (cipherByLmk == null) {
            log.error("Value of parameter cipherByLmk <null> Invalid.");
            throw new TAException("Value of parameter cipherByLmk <null> Invalid.");
        }
        
        if(charset == null){
            // A null charset falls back to UTF-8 for encoding the print fields.
            charset="UTF-8";
        }

        // 2. 开始发送报文
        Bytes socketBuf = SJJ1310.Commands.CommandNF.packageBuffer("%03X%s", keyType, cipherByLmk);
        // Fields are joined with ';' between them but not after the last one, so ["A","B"] is sent
        // as "A;B". With no data arguments, only the header and key are sent.
        for (int i = 0; i < data.length; i++) {
            if (i + 1 == data.length) {
                socketBuf.writeStringBuffer("%s", charset, data[i]);
            } else {
            	socketBuf.writeStringBuffer("%s", charset, data[i]);
                socketBuf.writeString("%c", ';');
            }
        }
        byte[] message = socketBuf.getBytes();
        byte[] reMessage = comm.buffSwap(message);

        // 4. 校验返回值
        int error = SJJ1310.Commands.CommandNF.checkResponse(reMessage);
        if (error != 0) {
            log.error(SJJ1310.ErrorCodes.getInstance(error), "Failed.");
            log.debug("Message %s", message);
            log.debug("Response %s", reMessage);
            throw new TAException(SJJ1310.ErrorCodes.getInstance(error), "Failed.");
        }

        Bytes reBuffer = new Bytes(reMessage);
        reBuffer.setOffset(4);
        String cipherByLmkEx = reBuffer.ReadString();
        // The reply must carry exactly 8 characters after the four-byte header.
        if (cipherByLmkEx == null || cipherByLmkEx.length() != 8) {
            log.error("Response Buffer abnormal.");
            log.debug("Message %s", message);
            log.debug("Response %s", reMessage);
            throw new TAException("Response Buffer abnormal.");
        }

        // 5. 保存返回结果
        return cipherByLmkEx;
    }
    
    public String[] loadPrintFormat_PA(String charset, String data) throws TAException {			
    	// Empty data is rejected before anything is sent. A null data value fails here with a
    	// NullPointerException.
    	if (data.length() == 0){
    		log.error("Value of parameter data <%s> Invalid.", data);
    		throw new TAException("Value of parameter data <%s> Invalid.", data);
    	}
    	
    	 // 1. 开始发送报文
        Bytes socketBuf = SJJ1310.Commands.CommandPA.packageBuffer();
        socketBuf.writeStringBuffer("%s", charset, data);
        byte[] message = socketBuf.getBytes();
        byte[] reMessage = comm.buffSwap(message);
       
        //2. 校验返回值
        int error = SJJ1310.Commands.CommandPA.checkResponse(reMessage);
        if (error != 0) {
            log.error(SJJ1310.ErrorCodes.getInstance(error), "Failed.");
            log.debug("Message %s", message);
            log.debug("Response %s", reMessage);
            throw new TAException(SJJ1310.ErrorCodes.getInstance(error), "Failed.");
        }
        
        Bytes reBuffer = new Bytes(reMessage);
        // This reply is read from offset 2, not 4 as in the other commands, and must yield exactly
        // 2 characters.
        reBuffer.setOffset(2);
        String[] cipherByLmkEx = new String[1];
        cipherByLmkEx[0] = reBuffer.ReadString();
        if (cipherByLmkEx[0] == null || cipherByLmkEx[0].length() != 2) {
            log.error("Response Buffer abnormal.");
            log.debug("Message %s", message);
            log.debug("Response %s", reMessage);
            throw new TAException("Response Buffer abnormal.");
        }

        return cipherByLmkEx;
	}
    /**
     * 打印密钥生成密钥密文和响应码
     * 
     * @throws TAException
     */
    public String NF_printKeyLetter_WithCarset(int keyType, String charset, String cipherByLmk, String... data)
            throws TAException {

        // 1. 判断密钥类型合法性
        if (!SJJ1310.KeyType.hasValue(keyType)) {
            log.error("Value of parameter keyType <%#X> Invalid.", keyType);
            throw new TAException("Value of parameter keyType <%#X> Invalid.", keyType);
        }

        if (cipherByLmk == null) {
            log.error("Value of parameter cipherByLmk <null> Invalid.");
            throw new TAException("Value of parameter cipherByLmk <null> Invalid.");
        }
        Bytes socketBuf;
        // 2. 开始发送报文
        socketBuf = SJJ1310.Commands.CommandNF.packageBuffer("%03X%s", keyType, cipherByLmk);
        for (int i = 0; i < data.length; i++) {
            if (i + 1 == data.length) {
                socketBuf.writeStringBuffer("%s", charset, data[i]);
            } else {
                socketBuf.writeStringBuffer("%s", charset, data[i]);
                socketBuf.writeString("%c", ';');
            }
        }

        byte[] message = socketBuf.getBytes();

        // A dedicated session is used because this command produces two replies on the same
        // connection. The first carries the result and the second ends the key-letter process.
        Session session = comm.openSession();
        session.bufferWrite(message);

        // 3. 判断返回值
        byte[] buffer = session.bufferRead();
        byte[] reMessage = buffer;

        // 4. 校验返回值
        int error = SJJ1310.Commands.CommandNF.checkResponse(reMessage);
        if (error != 0) {
            log.error(SJJ1310.ErrorCodes.getInstance(error), "Failed.");
            log.debug("Message %s", message);
            log.debug("Response %s", reMessage);
            throw new TAException(SJJ1310.ErrorCodes.getInstance(error), "Failed.");
        }

        Bytes reBuffer = new Bytes(reMessage);
        reBuffer.setOffset(4);
        String cipherByLmkEx = reBuffer.ReadString();
        if (cipherByLmkEx == null || cipherByLmkEx.length() != 8) {
            log.error("Response Buffer abnormal.");
            log.debug("Message %s", message);
            log.debug("Response %s", reMessage);
            throw new TAException("Response Buffer abnormal.");
        }

        // 5. 停止生成密钥密文的流程
        buffer = session.bufferRead();
        comm.closeSession(session);

        error = SJJ1310.Commands.CommandNFr.checkResponse(buffer);
        if (error != 0) {
            log.error(SJJ1310.ErrorCodes.getInstance(error), "Failed.");
            log.debug("Message %s", message);
            log.debug("Response %s", buffer);
            throw new TAException(SJJ1310.ErrorCodes.getInstance(error), "Failed.");
        }

        // 6. 保存返回结果
        return cipherByLmkEx;
    }

    /**
     * 生成签名数据
     * 
     * @return signature
     * @throws TAException
     */
    public byte[] FS_genEccSignature(int majorIdentifier, int minorIdentifier, byte[] data, Object eccPrivateKey,
            int codeFormat) throws TAException {

        // 1. 检查输入参数
        if (data.length > 1984) {
            log.error("Length of parameter data.length <%d> Invalid.", data.length);
            throw new TAException("Length of parameter data.length <%d> Invalid.", data.length);
        }
        if (codeFormat != 0 && codeFormat != 1) {
            log.error("Value of parameter codeFormat <%d> Invalid.", codeFormat);
            throw new TAException("Value of parameter codeFormat <%d> Invalid.", codeFormat);
        }

        byte[] eccPrivKey = null;
        int manageType = 0;
        // manageType 1 means a stored key index is used, and 2 means the key bytes are supplied by
        // the caller. Any other type is rejected.
        if (eccPrivateKey instanceof Integer) {
            manageType = 1;
            int keyIndex = (Integer) eccPrivateKey;
            // 2. 判别密钥是TMK还是用LMK加密的临时密钥
            if (keyIndex < 0 || keyIndex > 9999) {			
                log.error("Value of parameter eccPrivateKey <%d> Invalid.", eccPrivateKey);
                throw new TAException("Value of parameter eccPrivateKey <%d> Invalid.", eccPrivateKey);
            }
        } else if (eccPrivateKey instanceof byte[]) {
            manageType = 2;
            eccPrivKey = (byte[]) eccPrivateKey;
        } else {
            log.error("Value of parameter eccPrivateKey Invalid, it must be 'int' or 'byte[]'");
            throw new TAException("Value of parameter eccPrivateKey Invalid, it must be 'int' or 'byte[]'");
        }

        // 3. 开始发送报文
        Bytes socketBuf = SJJ1310.Commands.CommandFS.packageBuffer("%02d%02d%04d", majorIdentifier, minorIdentifier, data.length);
        socketBuf.writeBytes(data);

        // 根据密钥类型封装数据包
        if (manageType == 1) {
            // A stored key is sent as its index, for example 12 becomes ";K0012".
            socketBuf.writeString(String.format(";K%04d", (Integer) eccPrivateKey));
        } else {
            // An external key uses the K9999 marker, then a four-digit decimal key length, then
            // the key bytes.
            socketBuf.writeString(";K9999");
            socketBuf.writeString("%04d", eccPrivKey.length);
            socketBuf.writeBytes(eccPrivKey);
        }

        // The code format is a single digit, 0 or 1, placed last in the request.
        socketBuf.writeString("%1d", codeFormat);

        byte[] socketMessage = socketBuf.getBytes();
        byte[] tempSocketMessge = comm.buffSwap(socketMessage);

        // 5. 判断返回值
        int error = SJJ1310.Commands.CommandFS.checkResponse(tempSocketMessge);
        if (error != 0) {
            log.error(SJJ1310.ErrorCodes.getInstance(error), "Failed.");
            log.debug("Message %s", socketMessage);
            log.debug("Response %s", tempSocketMessge);
            throw new TAException(SJJ1310.ErrorCodes.getInstance(error), "Failed.");
        }

        // 6. 返回结果
        Bytes tempBuf = new Bytes(tempSocketMessge);
        tempBuf.setOffset(4);
        // The signature length is four decimal characters, and the signature bytes that follow
        // must match it exactly.
        int validLen = Integer.parseInt(tempBuf.ReadString(4));
        byte[] signature = tempBuf.ReadByteArray();
        if (signature == null || signature.length != validLen) {
            log.error("Response Buffer abnormal.");
            log.debug("Message %s", socketMessage);
            log.debug("Response %s", tempSocketMessge);
            throw new TAException("Response Buffer abnormal.");
        }
        return signature;

    }

    /**
     * 验证签名
     * 
     * @return boolean
     * @throws TAException
     */
    public boolean FV_verifyEccSignature(int majorIdentifier, int minorIdentifier, int signCodeFormat, byte[] signature,
            byte[] srcData, Object eccPublicKey) throws TAException {

        // 1. 检查输入参数
        if (signCodeFormat != 0 && signCodeFormat != 1) {
            log.error("Value of parameter signCodeFormat <%d> Invalid.", signCodeFormat);
            throw new TAException("Value of parameter signCodeFormat <%d> Invalid.", signCodeFormat);
        }
        if (srcData.length > 1984) {
            log.error("Value of parameter srcData.length <%d> Invalid.", srcData.length);
            throw new TAException("Value of parameter srcData.length <%d> Invalid.", srcData.length);
        }
        // 判断密钥类型
        byte[] eccPublKey = null;
        int manageType = 0;
        if (eccPublicKey instanceof Integer) {
            // 注意 检查返回的类型 整型 byte
            manageType = 1;
            int keyIndex = (Integer) eccPublicKey;
            // 2. 判别密钥是TMK还是用LMK加密的临时密钥
            if (keyIndex < 0 || keyIndex > 9999) {
                log.error("Value of parameter eccPublicKey <%d> Invalid.", eccPublicKey);
                throw new TAException("Value of parameter eccPublicKey <%d> Invalid.", eccPublicKey);
            }
        } else if (eccPublicKey instanceof byte[]) {
            manageType = 2;
            eccPublKey = (byte[]) eccPublicKey;
        } else {
            log.error("Value of parameter eccPrivateKey Invalid, it must be 'int' or 'byte[]'");
            throw new TAException("Value of parameter eccPrivateKey Invalid, it must be 'int' or 'byte[]'");
        }

        // 3. 开始发送报文
        Bytes socketBuf = SJJ1310.Commands.CommandFV.packageBuffer("%02d%02d%1d%04d", majorIdentifier, minorIdentifier, signCodeFormat,
                signature.length);
        // Fields are laid out as signature, then ';' and a four-digit length with the source data,
        // then ';' and the key field.
        socketBuf.writeBytes(signature);
        socketBuf.writeString(";%04d", srcData.length);
        socketBuf.writeBytes(srcData);
        socketBuf.writeString(";");

        if (manageType == 1) {

            socketBuf.writeString(String.format("K%04d", (Integer) eccPublicKey));
        } else {
            // Unlike FS, the external public key follows K9999 with no length prefix.
            socketBuf.writeString("K9999");
            socketBuf.writeBytes(eccPublKey);
        }

        byte[] socketMessage = socketBuf.getBytes();
        byte[] tempSocketMessge = comm.buffSwap(socketMessage);

        // 5. 判断返回值
        int error = SJJ1310.Commands.CommandFV.checkResponse(tempSocketMessge);
        // Code 1 is a normal "signature does not verify" result and returns false. Only other
        // non-zero codes raise an exception.
        if (error != 0 && error != 1) {
            log.error(SJJ1310.ErrorCodes.getInstance(error), "Failed.");
            log.debug("Message %s", socketMessage);
            log.debug("Response %s", tempSocketMessge);
            throw new TAException(SJJ1310.ErrorCodes.getInstance(error), "Failed.");
        }

        return (error == 0);
    }

    /**
     * 密钥换算和导入
     * 
     * @return
     * @throws TAException
     */
    public String KeyAgreement_T4(int majorIdentifier, int identifier2, int identifier3, byte[] myPrivateKey,
            byte[] objectPublicKey, char keypartFlag) throws TAException {

        // 单纯的重新打包数据，并进行解析

        // 1. 检查输入参数
        if (identifier2 > 5) {
            log.error("Value of parameter keyAlg <%d> Invalid.", identifier2);
            throw new TAException("Value of parameter keyAlg <%d> Invalid.", identifier2);
        }


        // 2 开始发送报文
        Bytes socketBuf = SJJ1310.Commands.CommandT4.packageBuffer("%02d%02dK%04d", majorIdentifier, identifier2, identifier3);

        // 根据密钥类型进行处理 并打包报文
        if (identifier3 != 9999) {
            // Only stored indexes 1 to 64 are accepted when no inline key is given.
            if (identifier3 > 64 || identifier3 < 1) {
                log.error("Value of parameter keyIndex <%d> Invalid.", identifier3);
                throw new TAException("Value of parameter keyIndex <%d> Invalid.", identifier3);
            }
        } else {
            // 非空检查
            if (myPrivateKey.length != 0) {
                socketBuf.writeString("%04d", myPrivateKey.length);
                socketBuf.writeBytes(myPrivateKey);
            } else {
                log.error("Length of parameter myPrivateKey <%d> Invalid.", myPrivateKey.length);
                throw new TAException("Length of parameter myPrivateKey <%d> Invalid.", myPrivateKey.length);
            }

        }

        // The peer public key is appended without a length prefix and must not be empty.
        if (objectPublicKey.length != 0) {
            socketBuf.writeBytes(objectPublicKey);
        } else {
            log.error("Length of parameter objectPublicKey <%d> Invalid.", objectPublicKey.length);
            throw new TAException("Length of parameter objectPublicKey <%d> Invalid.", objectPublicKey.length);
        }

        // The key part flag must be one uppercase letter from A to Z.
        if (keypartFlag > 'Z' || keypartFlag < 'A') {
            log.error("Value of parameter keyFlag <%c> Invalid", keypartFlag);
            throw new TAException("Value of parameter keyFlag <%c> Invalid", keypartFlag);
        }

        // Lowercase hex formatting of 10 gives "00a", which is followed by the flag letter.
        socketBuf.writeString("%03x%c", 10, keypartFlag);
        byte[] message = socketBuf.getBytes();
        byte[] reMessage = comm.buffSwap(message);

        // 4. 校验返回值
        int error = SJJ1310.Commands.CommandT4.checkResponse(reMessage);
        if (error != 0) {
            log.error(SJJ1310.ErrorCodes.getInstance(error), "Failed.");
            log.debug("Message %s", message);
            log.debug("Response %s", reMessage);
            throw new TAException(SJJ1310.ErrorCodes.getInstance(error), "Failed.");
        }

        // 5. 处理出参
        Bytes rebuff = new Bytes(reMessage);
        rebuff.setOffset(4);
        // The key cipher length is read from the four characters after the header, and exactly
        // that many characters are returned.
        int len = rebuff.ReadInteger(4);
        String keyCipher = rebuff.ReadString(len);

        return keyCipher;
    }

}
