package cn.torbenia.baseapi.SJJ1310;
import cn.torbenia.duty.drivers.SJJ1310;
import cn.torbenia.exceptions.TAException;
import cn.torbenia.structures.Bytes;

/**
 * Builds device commands XA through XE for the SJJ1310, sends them over comm.buffSwap and parses
 * the replies. Every method checks its arguments before any bytes are sent.
 */
public class HardLib extends cn.torbenia.baseapi.HardLib {
//--------------------------- AES ------------------------------
    /**
     * XA指令，生成校验值
     * @param hashAlgFlag 哈希算法标识，固定为6
     * @param keyType API对称密钥索引类型，固定为0x109
     * @param aesKey API对称密钥索引值（1~2048）或临时密钥密文
     * @param random 随机数
     * @param inData 明文数据
     * @return VD 校验值，16进制字符串
     * @throws TAException 
     */
    public String[] genVD_XA(int hashAlgFlag, int keyType, Object aesKey, String random, String inData) throws TAException{
        // Only algorithm 6 and key type 0x109 (265) are accepted. Both are written into the
        // command header as fixed-width fields.
        if(hashAlgFlag != 6) {
            log.error("Value of parameter hashAlgFlag <%d> Invalid.",hashAlgFlag);
            throw new TAException("Value of parameter hashAlgFlag <%d> Invalid.",hashAlgFlag);
        }
        if(keyType != 265){
            log.error("Value of parameter keyType <%d> Invalid.",keyType);
            throw new TAException("Value of parameter keyType <%d> Invalid.",keyType);
        }
        // aesKey is either a key index (Integer, 1 to 2048) or temporary key ciphertext (String).
        // Any other type, including null, is rejected. A String is passed to the device unchecked.
        if (aesKey instanceof Integer) {
            if ((Integer) aesKey > 2048 || (Integer) aesKey < 1) {
                log.error("Value of parameter AESKeyIndex Invalid, between '1' and '2048'");
                throw new TAException("Value of parameter AESKeyIndex Invalid, between '1' and '2048'");
            }
        } else if (!(aesKey instanceof String)) {
            log.error("Value of parameter AESKey Invalid, it must be 'int' or 'string'");
            throw new TAException("Value of parameter AESKey Invalid, it must be 'int' or 'string'");
        }
        // Limits are in hex characters. 1984 characters is 992 bytes, which fits the 4-digit
        // length field. Null arguments are not checked here and fail with NullPointerException.
        if(random.length()<1 || random.length()>1984){
            log.error("Value of parameter random <%s> Invalid.",random);
            throw new TAException("Value of parameter random <%s> Invalid.",random);
        }
        if(inData.length()<1 || inData.length()>1984){
            log.error("Value of parameter inData <%s> Invalid.",inData);
            throw new TAException("Value of parameter inData <%s> Invalid.",inData);
        }
        // Every length field counts bytes, so each hex string is halved: a 64-character random
        // goes out as 0032. The keyType 265 is printed with %03X as 109. An odd-length string is
        // not rejected and its last nibble is not counted in the length.
        String message = SJJ1310.Commands.CommandXA.packageBuffer("%02d%03X%s%04d%s%04d%s", 
                hashAlgFlag, keyType, aesKey, random.length()/2, random, inData.length()/2, inData);
        byte[] response = (comm.buffSwap(message.getBytes()));
        int returnStatus = SJJ1310.Commands.CommandXA.checkResponse(response);
        // A non-zero status from checkResponse is mapped to the device error code and thrown. The
        // request and the response are logged only at debug level.
        if (returnStatus != 0) {
            log.error(SJJ1310.ErrorCodes.getInstance(returnStatus), "Failed.");
            log.debug("Message %s", message.getBytes());
            log.debug("Response %s", response);
            throw new TAException(SJJ1310.ErrorCodes.getInstance(returnStatus), "Failed.");
        }
        // Only slot 0 is filled. Slot 1 is returned as null.
        String[] argesOut = new String[2];
        Bytes buff = new Bytes(response);
        // The reply body starts at offset 4. The first field is a 4-digit byte count, and the
        // value that follows is read as twice that many hex characters, e.g. 0008 gives 16
        // characters.
        buff.setOffset(4);
        int vdLen = buff.ReadInteger(4);
        argesOut[0] = buff.ReadString(vdLen*2);
        // A short read means the device reported a longer value than it returned, so the reply is
        // rejected instead of handing back a truncated check value.
        if (argesOut[0] == null || argesOut[0].length() != vdLen*2) {
            log.error("Response Buffer abnormal.");
            log.debug("Message %s", message.getBytes());
            log.debug("Response %s", response);
            throw new TAException("Response Buffer abnormal.");
        }
        return argesOut;
    }

    /**
     * XB指令，独立数据传输：加密分片
     * @param hashAlgFlag 哈希算法标识，固定为6
     * @param keyType API对称密钥索引类型，固定为0x109
     * @param aesKey API对称密钥索引值（1~2048）或临时密钥密文
     * @param random 随机数
     * @param seed 密钥分量
     * @param iv 初始化向量，固定为长度32的字符串
     * @param inData 明文分片
     * @param sntv 序列号 
     * @return data 密文，16进制字符串
     * @throws TAException 
     */
    public String[] serverEncData_XB(int hashAlgFlag, int keyType, Object aesKey,String random,
            String seed, String iv,String inData,String sntv) throws TAException{
        if(hashAlgFlag != 6) {
            log.error("Value of parameter hashAlgFlag <%d> Invalid.",hashAlgFlag);
            throw new TAException("Value of parameter hashAlgFlag <%d> Invalid.",hashAlgFlag);
        }
        if(keyType != 265){
            log.error("Value of parameter keyType <%d> Invalid.",keyType);
            throw new TAException("Value of parameter keyType <%d> Invalid.",keyType);
        }
        if (aesKey instanceof Integer) {
            if ((Integer) aesKey > 2048 || (Integer) aesKey < 1) {
                log.error("Value of parameter AESKeyIndex Invalid, between '1' and '2048'");
                throw new TAException("Value of parameter AESKeyIndex Invalid, between '1' and '2048'");
            }
        } else if (!(aesKey instanceof String)) {
            log.error("Value of parameter AESKey Invalid, it must be 'int' or 'string'");
            throw new TAException("Value of parameter AESKey Invalid, it must be 'int' or 'string'");
        }
        if(random.length()<1 || random.length()>1984){
            log.error("Value of parameter random <%s> Invalid.",random);
            throw new TAException("Value of parameter random <%s> Invalid.",random);
        }
        if(seed.length()<1 || seed.length()>1984){
            log.error("Value of parameter seed <%s> Invalid.",seed);
            throw new TAException("Value of parameter seed <%s> Invalid.",seed);
        }
        // XB needs the IV to be exactly 32 hex characters, because the packed message gives it no
        // length field.
        if(iv.length() != 32){
            log.error("Value of parameter IV <%s> Invalid.",iv);
            throw new TAException("Value of parameter IV <%s> Invalid.",iv);
        }
        if(inData.length()<1 || inData.length()>1984){
            log.error("Value of parameter inData <%s> Invalid.",inData);
            throw new TAException("Value of parameter inData <%s> Invalid.",inData);
        }
        if(sntv.length()<1 || sntv.length()>1984){
            log.error("Value of parameter Sntv <%s> Invalid.",sntv);
            throw new TAException("Value of parameter Sntv <%s> Invalid.",sntv);
        }
        // The IV is written with no length prefix. This relies on the check above fixing it at 32
        // hex characters (16 bytes), so the device can find where the inData length field begins.
        String message = SJJ1310.Commands.CommandXB.packageBuffer("%02d%03X%s%04d%s%04d%s%s%04d%s%04d%s", 
                hashAlgFlag, keyType, aesKey, random.length()/2, random, seed.length()/2, seed, 
                iv,inData.length()/2,inData,sntv.length()/2,sntv);
        byte[] response = (comm.buffSwap(message.getBytes()));
        int returnStatus = SJJ1310.Commands.CommandXB.checkResponse(response);
        // The same failure path is used by every command. The device code goes into the
        // TAException.
        if (returnStatus != 0) {
            log.error(SJJ1310.ErrorCodes.getInstance(returnStatus), "Failed.");
            log.debug("Message %s", message.getBytes());
            log.debug("Response %s", response);
            throw new TAException(SJJ1310.ErrorCodes.getInstance(returnStatus), "Failed.");
        }
        String[] argesOut = new String[1];
        Bytes buff = new Bytes(response);
        buff.setOffset(4);
        // The ciphertext length is read from the reply as a byte count, and twice that many hex
        // characters are then read.
        int dataLen = buff.ReadInteger(4);
        argesOut[0] = buff.ReadString(dataLen*2);
        if (argesOut[0] == null || argesOut[0].length() != dataLen*2) {
            log.error("Response Buffer abnormal.");
            log.debug("Message %s", message.getBytes());
            log.debug("Response %s", response);
            throw new TAException("Response Buffer abnormal.");
        }
        return argesOut;
    }
    
    /**
     * gcm模式加密
     * XC指令，加密
     * @param hashAlgFlag 哈希算法标识，固定为6
     * @param keyType API对称密钥索引类型，固定为0x109
     * @param aesKey API对称密钥索引值（1~2048）或临时密钥密文
     * @param random 随机数
     * @param seed 密钥分量
     * @param iv 初始化向量
     * @param plaintext 明文
     * @param sntv 序列号 
     * @return data 加密后密文，字符串
     * @throws TAException 
     */
    public String[] gcmEnc_XC(int hashAlgFlag, int keyType, Object aesKey,String random,
            String seed, String iv,String plaintext,String sntv) throws TAException{
        if(hashAlgFlag != 6) {
            log.error("Value of parameter hashAlgFlag <%d> Invalid.",hashAlgFlag);
            throw new TAException("Value of parameter hashAlgFlag <%d> Invalid.",hashAlgFlag);
        }
        if(keyType != 265){
            log.error("Value of parameter keyType <%d> Invalid.",keyType);
            throw new TAException("Value of parameter keyType <%d> Invalid.",keyType);
        }
        if (aesKey instanceof Integer) {
            if ((Integer) aesKey > 2048 || (Integer) aesKey < 1) {
                log.error("Value of parameter AESKeyIndex Invalid, between '1' and '2048'");
                throw new TAException("Value of parameter AESKeyIndex Invalid, between '1' and '2048'");
            }
        } else if (!(aesKey instanceof String)) {
            log.error("Value of parameter AESKey Invalid, it must be 'int' or 'string'");
            throw new TAException("Value of parameter AESKey Invalid, it must be 'int' or 'string'");
        }
        if(random.length()<1 || random.length()>1984){
            log.error("Value of parameter random <%s> Invalid.",random);
            throw new TAException("Value of parameter random <%s> Invalid.",random);
        }
        if(seed.length()<1 || seed.length()>1984){
            log.error("Value of parameter seed <%s> Invalid.",seed);
            throw new TAException("Value of parameter seed <%s> Invalid.",seed);
        }
        // The GCM command accepts any IV from 1 to 1984 characters, because the message also sends
        // the IV's length.
        if(iv.length() < 1 || iv.length()>1984){
            log.error("Value of parameter IV <%s> Invalid.",iv);
            throw new TAException("Value of parameter IV <%s> Invalid.",iv);
        }
        if(plaintext.length()<1 || plaintext.length()>1984){
            log.error("Value of parameter Plaintext <%s> Invalid.",plaintext);
            throw new TAException("Value of parameter Plaintext <%s> Invalid.",plaintext);
        }
        if(sntv.length()<1 || sntv.length()>1984){
            log.error("Value of parameter Sntv <%s> Invalid.",sntv);
            throw new TAException("Value of parameter Sntv <%s> Invalid.",sntv);
        }
       // Unlike XB and XE, the IV here carries its own %04d byte-length prefix, because its length
       // may vary from 1 to 1984 characters instead of being fixed at 32.
       String message = SJJ1310.Commands.CommandXC.packageBuffer("%02d%03X%s%04d%s%04d%s%04d%s%04d%s%04d%s", 
               hashAlgFlag, keyType, aesKey, random.length()/2, random, seed.length()/2, seed, 
               iv.length()/2, iv,plaintext.length()/2,plaintext,sntv.length()/2,sntv);
       byte[] response = (comm.buffSwap(message.getBytes()));
       int returnStatus = SJJ1310.Commands.CommandXC.checkResponse(response);
       // A non-zero status aborts before the reply is parsed.
       if (returnStatus != 0) {
           log.error(SJJ1310.ErrorCodes.getInstance(returnStatus), "Failed.");
           log.debug("Message %s", message.getBytes());
           log.debug("Response %s", response);
           throw new TAException(SJJ1310.ErrorCodes.getInstance(returnStatus), "Failed.");
       }
       String[] argesOut = new String[1];
       Bytes buff = new Bytes(response);
       buff.setOffset(4);
       // len is in bytes. The returned ciphertext string is len*2 hex characters long.
       int len = buff.ReadInteger(4);
       argesOut[0] = buff.ReadString(len*2);
       if (argesOut[0] == null || argesOut[0].length() != len*2) {
           log.error("Response Buffer abnormal.");
           log.debug("Message %s", message.getBytes());
           log.debug("Response %s", response);
           throw new TAException("Response Buffer abnormal.");
       }
       return argesOut;
    }

    /**
     * XD指令,AES检验VD
     * @param hashAlgFlag 哈希算法标识，固定为6
     * @param keyType API对称密钥索引类型，固定为0x109
     * @param aesKey API对称密钥索引值（1~2048）或临时密钥密文
     * @param random 随机数
     * @param inData 明文数据
     * @param testVD 待测试校验值
     * @return result 结果，长度为2
     * @throws TAException 
     */
    public String[] testVD_XD(int hashAlgFlag, int keyType, Object aesKey, String random, String inData,
            String testVD) throws TAException{
        // Same header checks as XA. Only the reply layout differs.
        if(hashAlgFlag != 6) {
            log.error("Value of parameter hashAlgFlag <%d> Invalid.",hashAlgFlag);
            throw new TAException("Value of parameter hashAlgFlag <%d> Invalid.",hashAlgFlag);
        }
        if(keyType != 265){
            log.error("Value of parameter keyType <%d> Invalid.",keyType);
            throw new TAException("Value of parameter keyType <%d> Invalid.",keyType);
        }
        if (aesKey instanceof Integer) {
            if ((Integer) aesKey > 2048 || (Integer) aesKey < 1) {
                log.error("Value of parameter AESKeyIndex Invalid, between '1' and '2048'");
                throw new TAException("Value of parameter AESKeyIndex Invalid, between '1' and '2048'");
            }
        } else if (!(aesKey instanceof String)) {
            log.error("Value of parameter AESKey Invalid, it must be 'int' or 'string'");
            throw new TAException("Value of parameter AESKey Invalid, it must be 'int' or 'string'");
        }
        if(random.length()<1 || random.length()>1984){
            log.error("Value of parameter random <%s> Invalid.",random);
            throw new TAException("Value of parameter random <%s> Invalid.",random);
        }
        if(inData.length()<1 || inData.length()>1984){
            log.error("Value of parameter inData <%s> Invalid.",inData);
            throw new TAException("Value of parameter inData <%s> Invalid.",inData);
        }
        // testVD goes through the same hex length rules as the other fields, and its byte length
        // is sent as a %04d field.
        if(testVD.length()<1 || testVD.length()>1984){
            log.error("Value of parameter testVD <%s> Invalid.",testVD);
            throw new TAException("Value of parameter testVD <%s> Invalid.",testVD);
        }
        String message = SJJ1310.Commands.CommandXD.packageBuffer("%02d%03X%s%04d%s%04d%s%04d%s", 
                hashAlgFlag, keyType, aesKey, random.length()/2, random, inData.length()/2, inData,
                testVD.length()/2, testVD);
        byte[] response = (comm.buffSwap(message.getBytes()));
        int returnStatus = SJJ1310.Commands.CommandXD.checkResponse(response);
        if (returnStatus != 0) {
            log.error(SJJ1310.ErrorCodes.getInstance(returnStatus), "Failed.");
            log.debug("Message %s", message.getBytes());
            log.debug("Response %s", response);
            throw new TAException(SJJ1310.ErrorCodes.getInstance(returnStatus), "Failed.");
        }
        String[] argesOut = new String[1];
        Bytes buff = new Bytes(response);
        // XD replies with a different layout: after offset 2 the rest of the buffer is read whole,
        // with no length field, and it must be exactly 2 characters.
        buff.setOffset(2);
        argesOut[0] = buff.ReadString();
        if (argesOut[0] == null || argesOut[0].length() != 2) {
            log.error("Response Buffer abnormal.");
            log.debug("Message %s", message.getBytes());
            log.debug("Response %s", response);
            throw new TAException("Response Buffer abnormal.");
        }
        return argesOut;
    } 
//!--------------------------- AES ------------------------------
    /**
     * XE指令
     * @throws TAException 
     */
    public String[] XE_XE(int hashAlgFlag, int keyType, Object aesKey,String random,
            String seed, String iv,String inData,String sntv) throws TAException{
        // XE takes the same arguments and rules as XB and differs only in the command code it
        // sends.
        if(hashAlgFlag != 6) {
            log.error("Value of parameter hashAlgFlag <%d> Invalid.",hashAlgFlag);
            throw new TAException("Value of parameter hashAlgFlag <%d> Invalid.",hashAlgFlag);
        }
        if(keyType != 265){
            log.error("Value of parameter keyType <%d> Invalid.",keyType);
            throw new TAException("Value of parameter keyType <%d> Invalid.",keyType);
        }
        if (aesKey instanceof Integer) {
            if ((Integer) aesKey > 2048 || (Integer) aesKey < 1) {
                log.error("Value of parameter AESKeyIndex Invalid, between '1' and '2048'");
                throw new TAException("Value of parameter AESKeyIndex Invalid, between '1' and '2048'");
            }
        } else if (!(aesKey instanceof String)) {
            log.error("Value of parameter AESKey Invalid, it must be 'int' or 'string'");
            throw new TAException("Value of parameter AESKey Invalid, it must be 'int' or 'string'");
        }
        if(random.length()<1 || random.length()>1984){
            log.error("Value of parameter random <%s> Invalid.",random);
            throw new TAException("Value of parameter random <%s> Invalid.",random);
        }
        if(seed.length()<1 || seed.length()>1984){
            log.error("Value of parameter seed <%s> Invalid.",seed);
            throw new TAException("Value of parameter seed <%s> Invalid.",seed);
        }
        // Fixed 32-character IV, for the same reason as in XB: the packed message has no length
        // field for it.
        if(iv.length() != 32){
            log.error("Value of parameter IV <%s> Invalid.",iv);
            throw new TAException("Value of parameter IV <%s> Invalid.",iv);
        }
        if(inData.length()<1 || inData.length()>1984){
            log.error("Value of parameter inData <%s> Invalid.",inData);
            throw new TAException("Value of parameter inData <%s> Invalid.",inData);
        }
        if(sntv.length()<1 || sntv.length()>1984){
            log.error("Value of parameter Sntv <%s> Invalid.",sntv);
            throw new TAException("Value of parameter Sntv <%s> Invalid.",sntv);
        }
        // Same layout as XB: the IV goes in raw with no length field, so it must stay exactly 32
        // characters or every later field shifts.
        String message = SJJ1310.Commands.CommandXE.packageBuffer("%02d%03X%s%04d%s%04d%s%s%04d%s%04d%s", 
                hashAlgFlag, keyType, aesKey, random.length()/2, random, seed.length()/2, seed, 
                iv,inData.length()/2,inData,sntv.length()/2,sntv);
        byte[] response = (comm.buffSwap(message.getBytes()));
        int returnStatus = SJJ1310.Commands.CommandXE.checkResponse(response);
        if (returnStatus != 0) {
            log.error(SJJ1310.ErrorCodes.getInstance(returnStatus), "Failed.");
            log.debug("Message %s", message.getBytes());
            log.debug("Response %s", response);
            throw new TAException(SJJ1310.ErrorCodes.getInstance(returnStatus), "Failed.");
        }
        String[] argesOut = new String[1];
        Bytes buff = new Bytes(response);
        buff.setOffset(4);
        // realLen counts bytes. The string is read as realLen*2 characters and checked for exact
        // length.
        int realLen = buff.ReadInteger(4);
        argesOut[0] = buff.ReadString(realLen*2);
        if (argesOut[0] == null || argesOut[0].length() != realLen*2) {
            log.error("Response Buffer abnormal.");
            log.debug("Message %s", message.getBytes());
            log.debug("Response %s", response);
            throw new TAException("Response Buffer abnormal.");
        }
        return argesOut;
    }
}
