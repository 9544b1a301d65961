package cn.torbenia.baseapi.SJJ1310;

import cn.torbenia.duty.Configuration;
import cn.torbenia.duty.drivers.SJJ1310;
import cn.torbenia.exceptions.TAException;
import cn.torbenia.kits.Forms;
import cn.torbenia.structures.Bytes;

public class HardLib extends cn.torbenia.baseapi.HardLib {

    public static HardLib instance = null;
    /**
     * DER-encoded public key held as a hex literal; its bytes are not parsed or checked anywhere
     * in this class.
     */
    private static byte[] tmpEccPublicKey = Forms.hexStringToByteArray("3059301306072A8648CE3D020106082A811CCF5501822D0342000449E35C46F4CC8598FAE2DAB85E6B1A53F9E46AB4A3314BDD0029A30E9AC9684FA03C2D37B405BB243C5B524377D77A62891C6428E8FBD1FE17F6EB8AD798E47C");
    public static int MQ_group = 4095;
    public static int MU_group = 4095;
    public static int fileLength = 4096;

    // 构造函数、获得对象等静态方法

    /**
     * 构造私有化的Hardware Library Object对象
     * @param comType
     */
    private HardLib(String comType) throws TAException {
        super(comType);
    }

    /**
     * 构造私有化的Hardware Library Object对象
     * @param driverConf
     */
    private HardLib(Configuration driverConf) throws TAException {
        super(driverConf);
    }

    /**
     * 构造私有化的Hardware Library Object对象
     * @param driverConf
     */
    private HardLib(Configuration driverConf, String comType) throws TAException {
        super(driverConf,comType);
    }
    
    /**
     * 构造私有化的Hardware Library Object对象
     * @param driverConf
     */
    private HardLib(String driverConf,String comType) throws TAException {
        super(driverConf,comType);
    }
    
    /**
     * 驱动型号
     */
    protected void setDriverModel() {
        this.driverModel = "SJJ1310";
    }

    /**
     * 获得密码卡对象实例
     *
     */
    public static synchronized HardLib getInstance(String comType) throws TAException {
        // All getInstance overloads share this one instance. Once it is created, later calls
        // ignore their arguments and return the existing object, whatever configuration was
        // passed.
        if(instance == null){
            instance = new HardLib(comType);
        }
        instance.log.info("Instance: " + instance.toString());
        return instance;
    }

    /**
     * 获得密码卡对象实例
     *
     */
    public static synchronized HardLib getInstance(Configuration driverConf) throws TAException {
        if(instance == null){
            instance = new HardLib(driverConf);
        }
        instance.log.info("Instance: " + instance.toString());
        return instance;
    }

    /**
     * 获得密码卡对象实例
     *
     */
    public static synchronized HardLib getInstance(Configuration driverConf,String comType) throws TAException {
        if(instance == null){
            instance = new HardLib(driverConf,comType);
        }
        instance.log.info("Instance: " + instance.toString());
        return instance;
    }
    
    /**
     * 获得密码卡对象实例
     *
     */
    public static synchronized HardLib getInstance(String driverConf,String comType) throws TAException {
        if(instance == null){
            instance = new HardLib(driverConf,comType);
        }
        instance.log.info("Instance: " + instance.toString());
        return instance;
    }
    
    // 密码模块自带功能

    /**
     * 密码设备信息
     *
     * @return 密码设备信息
     */
    public String getDeviceInfo() throws TAException{
        // 指令信息
        byte[] msgBuffer = SJJ1310.Commands.CommandNC.packageBuffer().getBytes();

        // 返回结果
        byte[] recvBuffer = this.comm.buffSwap(msgBuffer);

        // 检查返回ResultCode，获取结果
        int resultCode = SJJ1310.Commands.CommandNC.checkResponse(recvBuffer);
        if(resultCode != 0){
            this.log.error(SJJ1310.ErrorCodes.getInstance(resultCode), "Get Device info Failed.");
            this.log.debug("Message %s",msgBuffer);
            this.log.debug("Response %s",recvBuffer);
            throw new TAException(SJJ1310.ErrorCodes.getInstance(resultCode),"Get Device info Failed.");
        }else{
            // Skips the 4-byte result header; the rest of the response is decoded as text with the
            // platform default charset.
            return new String(recvBuffer,4,recvBuffer.length-4);
        }
    }

    /**
     * 获取设备序列号
     * @return 设备序列号数组
     */
    public String[] getDeviceSerial() {
        return this.comm.getDeviceSerial();
    }

    /**
     * Asks the device for len random bytes and returns them, taken from after the 4-byte response
     * header.
     */
    public byte[] generateRandom(int len) throws TAException{
        // A len of 0 is allowed and returns an empty array if the device accepts it. len is sent
        // as four decimal digits, so values above 9999 produce a wider field.
        if(len < 0){
            this.log.error("Value of parameter length Invalid, larger than '0'.");
            throw new TAException("Value of parameter length Invalid, larger than '0'.");
        }

        // 指令信息
        byte[] msgBuffer = SJJ1310.Commands.CommandCR.packageBuffer("%04d",len).getBytes();

        // 返回结果
        byte[] recvBuffer = this.comm.buffSwap(msgBuffer);

        // 检查返回ResultCode，获取结果
        int resultCode = SJJ1310.Commands.CommandCR.checkResponse(recvBuffer);
        if(resultCode != 0){
            this.log.error(SJJ1310.ErrorCodes.getInstance(resultCode), "Generate random Failed.");
            this.log.debug("Message %s",msgBuffer);
            this.log.debug("Response %s",recvBuffer);
            throw new TAException(SJJ1310.ErrorCodes.getInstance(resultCode),"Generate random Failed.");
        }else{
            byte[] random = new byte[len];
            // Guards the copy below: a short response would otherwise throw
            // ArrayIndexOutOfBoundsException instead of TAException.
            if(recvBuffer.length < 4 + len){
                this.log.error("Response Buffer abnormal.");
                this.log.debug("Message %s",msgBuffer);
                this.log.debug("Response %s",recvBuffer);
                throw new TAException("Response Buffer abnormal.");
            }

            System.arraycopy(recvBuffer,4,random,0,len);
            return random;
        }
    }
    
    //衍生对称密钥
    public String[] deriveSymmKey(int srcKeyType, Object srcKey,  int tarKeyType, char tarKeyAlg,
                                  int deriveFlag, String iv, String deriveFactor, int tarKeyIndex, String tarKeyTag) throws TAException {
        // check parameter 
        if(!SJJ1310.KeyType.hasValue(srcKeyType)){
            this.log.error("Value of parameter srcKeyType <%#X> Invalid.",srcKeyType);
            throw new TAException("Value of parameter srcKeyType <%#X> Invalid.",srcKeyType);
        }
        
        if(!SJJ1310.KeyType.hasValue(tarKeyType)){
            this.log.error("Value of parameter tarKeyType <%#X> Invalid.",tarKeyType);
            throw new TAException("Value of parameter tarKeyType <%#X> Invalid.",tarKeyType);
        }
        
        // format key
        String keyRef = null;
        
        switch (tarKeyAlg) {
            case 'L':
            case 'N':
            case 'P':
            case 'R':
            case 'U':
            case 'X':
                if(srcKey instanceof Integer){
                    // Index keys are accepted in 1..2048 and sent as 'K' plus four digits, so 7
                    // becomes "K0007". A String srcKey is passed through unchanged as the key
                    // reference.
                    if((int)srcKey > 2048||(int)srcKey < 1){
                        this.log.error("Value of parameter rsaKey Invalid, between '1' and '64'");
                        throw new TAException("Value of parameter rsaKey Invalid, between '1' and '64'");
                    }
                    keyRef = String.format("K%04d",srcKey);
                }else if(srcKey instanceof String){
                    keyRef = (String)srcKey;
                }else{
                    this.log.error("Type of parameter srcKey Invalid, 'int' or 'String'.");
                    throw new TAException("Type of parameter rsaKey Invalid, 'int' or 'String'.");
                }
                
                if(deriveFactor==null){
                    this.log.error("Value of parameter deriveFactor <null> Invalid.");
                    throw new TAException("Value of parameter deriveFactor <null> Invalid.");
                }
                
                int dfSize = 0;
                Bytes msgBytes=null;
                
                // 指令信息
                msgBytes = SJJ1310.Commands.CommandKJ.packageBuffer("%03X%s%03X%c%01X", srcKeyType, keyRef,
                        tarKeyType, tarKeyAlg, deriveFlag);
                // Each derive mode fixes the segment width of deriveFactor in hex characters and
                // allows at most 8 segments. Flag 0 uses 16-character segments, flags 1, 3 and 5
                // use 32, and flag 2 uses 64 and is allowed only for 'N'. Flag 4 uses 16 and is
                // allowed only for 'X' or 'U'. Flags 4 and 5 need at least 2 segments. For
                // example, a 48-character factor under flag 1 is rejected because 48 % 32 != 0. An
                // empty factor gives dfSize 0 and is rejected everywhere.
                switch (deriveFlag) {
                    case 0:
                        dfSize = deriveFactor.length()/16;
                        if(deriveFactor.length()%16 != 0 ||dfSize > 8 |dfSize == 0){
                            this.log.error("Legnth of parameter deriveFactor <%d> Invalid.",deriveFactor.length());
                            throw new TAException("Legnth of parameter deriveFactor <%d> Invalid.",deriveFactor.length());
                        }
                        break;
                    case 1:
                        dfSize = deriveFactor.length()/32;
                        if(deriveFactor.length()%32 != 0 ||dfSize > 8 |dfSize == 0){
                            this.log.error("Legnth of parameter deriveFactor <%d> Invalid when deriveFlag=%d.",deriveFactor.length(),deriveFlag);
                            throw new TAException("Legnth of parameter deriveFactor <%d> Invalid when deriveFlag=%d.",deriveFactor.length(),deriveFlag);
                        }
                        break;
                    case 2:
                        if(tarKeyAlg=='N'){
                            dfSize = deriveFactor.length()/64;
                            if(deriveFactor.length()%64 != 0 ||dfSize > 8 |dfSize == 0){
                                this.log.error("Legnth of parameter deriveFactor <%d> Invalid when deriveFlag=%d.",deriveFactor.length(),deriveFlag);
                                throw new TAException("Legnth of parameter deriveFactor <%d> Invalid when deriveFlag=%d.",deriveFactor.length(),deriveFlag);
                            }
                        }else{
                            this.log.error("Value of parameter deriveFlag <%d> when tarKeyAlg=%c.",deriveFlag,tarKeyAlg);
                            throw new TAException("Value of parameter deriveFlag <%d> when tarKeyAlg=%c.",deriveFlag,tarKeyAlg);
                        }
                        break;
                    case 3:
                        dfSize = deriveFactor.length()/32;
                        if(deriveFactor.length()%32 != 0 ||dfSize > 8 |dfSize == 0){
                            this.log.error("Legnth of parameter deriveFactor <%d> Invalid when deriveFlag=%d.",deriveFactor.length(),deriveFlag);
                            throw new TAException("Legnth of parameter deriveFactor <%d> Invalid when deriveFlag=%d.",deriveFactor.length(),deriveFlag);
                        }
                        break;
                    case 4:
                        dfSize = deriveFactor.length()/16;
                        if(tarKeyAlg=='X' || tarKeyAlg=='U'){
                            if(deriveFactor.length()%16 != 0 ||dfSize > 8 |dfSize < 2){
                                this.log.error("Legnth of parameter deriveFactor <%d> Invalid when deriveFlag=%d.",deriveFactor.length(),deriveFlag);
                                throw new TAException("Legnth of parameter deriveFactor <%d> Invalid when deriveFlag=%d.",deriveFactor.length(),deriveFlag);
                            }
                        }else{
                            this.log.error("Value of parameter deriveFlag <%d> when tarKeyAlg=%c.",deriveFlag,tarKeyAlg);
                            throw new TAException("Value of parameter deriveFlag <%d> when tarKeyAlg=%c.",deriveFlag,tarKeyAlg);
                        }
                        break;
                    case 5:
                        // Flag 5 needs an IV of exactly 32 characters; a null IV is rejected here
                        // rather than failing later in writeString.
                        if(iv==null||iv.length() != 32){
                            this.log.error("Value of Parameter iv <%s> Invalid when deriveFlag=%d",iv,deriveFlag);
                            throw new TAException("Value of Parameter iv <%s> Invalid when deriveFlag=%d",iv,deriveFlag);
                        }
                        dfSize = deriveFactor.length()/32;
                        if(deriveFactor.length()%32 != 0 ||dfSize > 8 |dfSize < 2){
                            this.log.error("Legnth of parameter deriveFactor <%d> Invalid when deriveFlag=%d.",deriveFactor.length(),deriveFlag);
                            throw new TAException("Legnth of parameter deriveFactor <%d> Invalid when deriveFlag=%d.",deriveFactor.length(),deriveFlag);
                        }
                        //写IV密钥初始化向量
                        msgBytes.writeString(iv);
                        break;
                    default:
                        this.log.error("Value of parameter deriveFlag <%d> Invalid.",deriveFlag);
                        throw new TAException("Value of parameter deriveFlag <%d> Invalid.",deriveFlag);
                }
                // Always appended after the mode-specific fields, including the IV for flag 5.
                // dfSize is written as two hex digits, so 8 segments gives "08" and the factor
                // text follows as-is.
                msgBytes.writeString("%02X%s", dfSize,deriveFactor);
                
                // The target index and tag are appended only when tarKeyIndex is 1..2048;
                // otherwise the derived key is returned without being stored. A null tag is sent
                // as length 00 and an empty string. Tags longer than 16 characters are rejected.
                if(tarKeyIndex >= 1 && tarKeyIndex <= 2048){
                    int length = 0;
                    if(tarKeyTag!=null){
                        length = tarKeyTag.length();
                    }
                    if( length > 16){
                        this.log.error("Length of parameter tarKeyTag <%d> Invalid",tarKeyTag);
                        throw new TAException("Length of parameter tarKeyTag <%d> Invalid",tarKeyTag);
                    }else{
                        msgBytes.writeString("K%04d%02d%s", tarKeyIndex,length,tarKeyTag == null ? "" : tarKeyTag);
                    }
                }
                // 指令信息
                byte[] msgBuffer = msgBytes.getBytes();
                // 返回结果
                byte[] recvBuffer = this.comm.buffSwap(msgBuffer);

                // 检查返回ResultCode，获取结果
                int resultCode = SJJ1310.Commands.CommandKJ.checkResponse(recvBuffer);
                if(resultCode != 0){
                    this.log.error(SJJ1310.ErrorCodes.getInstance(resultCode), "Failed.");
                    this.log.debug("Message %s",msgBuffer);
                    this.log.debug("Response %s",recvBuffer);
                    throw new TAException(SJJ1310.ErrorCodes.getInstance(resultCode),"Failed.");
                }else{
                    // The response buffer is re-wrapped and read from offset 4, skipping the
                    // 4-byte header that holds the result code.
                    msgBytes = new Bytes(recvBuffer);
                    msgBytes.setOffset(4);
                    int length = 0;
                    switch (tarKeyAlg) {
                        case 'L':
                        case 'P':
                        case 'R':
                        case 'U':
                        case 'X':
                            length = 32;
                            break;
                        case 'N':
                            length = 64;
                            break;
                    }
                    // For 'L','P','R','U','X' this reads 33 characters and for 'N' it reads 65,
                    // one character more than the key hex length. The key length is 32 or 64, so
                    // the extra character is part of the key field in the response layout.
                    // Changing the per-algorithm length shifts where the following result field
                    // starts.
                    String key = msgBytes.ReadString(length+1);
                    if(key == null){
                        this.log.error("Response Buffer abnormal.");
                        this.log.debug("Message %s",msgBuffer);
                        this.log.debug("Response %s",recvBuffer);
                        throw new TAException("Response Buffer abnormal.");
                    }else{
                        // Reads the rest of the response after the key field as the second
                        // returned value. A null from either read means the response was shorter
                        // than expected.
                        String result = msgBytes.ReadString();
                        if(result == null){
                            this.log.error("Response Buffer abnormal.");
                            this.log.debug("Message %s",msgBuffer);
                            this.log.debug("Response %s",recvBuffer);
                            throw new TAException("Response Buffer abnormal.");
                        }else
                            return new String[]{key,result};
                    }
                }
            // Also reached for any tarKeyAlg outside the listed letters. The case above always
            // returns or throws, so it never falls through to this branch.
            default:
                this.log.error("Value of parameter tarKeyAlg <%c> Invalid.", tarKeyAlg);
                throw new TAException("Value of parameter tarKeyAlg <%c> Invalid.", tarKeyAlg);
        }
    }

    //对称加密
    public byte[] symmEncryptData(int encFlag, int keyType, Object srcKey, String deriveFactor,
                                  int sessionKeyFlag, String sessionKeyFactor, int paddingFlag, String iv, byte[] data)
            throws TAException{
        // check parameter
        //encFlag为0时不使用iv；1-3时iv不能为null，否则报错；
        switch(encFlag){
            // Flag 0 discards any IV passed in, so nothing is appended after the data. Flags 1-3
            // send the IV as given, after the data.
            case 0:
                iv = "";
                break;
            case 1:
            case 2:
            case 3:
                if(iv == null ){
                    this.log.error("Value of parameter iv <null> Invalid when encFlag=%d",encFlag);
                    throw new TAException("Value of parameter iv <null> Invalid when encFlag=%d",encFlag);
                }
                break;
            default:
                this.log.error("Value of parameter encFlag <%d> Invalid.",encFlag);
                throw new TAException("Value of parameter encFlag <%d> Invalid.",encFlag);
        }
        if(!SJJ1310.KeyType.hasValue(keyType)){
            this.log.error("Value of parameter keyType <%#X> Invalid.",keyType);
            throw new TAException("Value of parameter keyType <%#X> Invalid.",keyType);
        }
        String keyRef = null;
        if(srcKey instanceof Integer){
            if((Integer)srcKey < 1){
                this.log.error("Value of parameter rsaKey Invalid, between '1' and '2048'");
                throw new TAException("Value of parameter rsaKey Invalid, between '1' and '2048'");
            }
            keyRef = String.format("K%04d",srcKey);
        }else if(srcKey instanceof String){
            keyRef = (String)srcKey;
        }else{
            this.log.error("Type of parameter srcKey Invalid, 'int' or 'String'.");
            throw new TAException("Type of parameter rsaKey Invalid, 'int' or 'String'.");
        }

        int deriveLen = 0;
        if(deriveFactor != null){
            // Factor length must be a multiple of 32 with at most 8 segments; for example, 64
            // characters sends deriveLen 02. A null factor becomes "" with deriveLen 0, so no
            // derivation factor is sent. Unlike deriveSymmKey, zero segments are allowed here.
            deriveLen = deriveFactor.length() / 32;
            if(deriveFactor.length() % 32 != 0 || deriveLen > 8){
                this.log.error("Length of deriveFactor <%d> Invalid.",deriveFactor.length());
                throw new TAException("Length of deriveFactor <%d> Invalid.",deriveFactor.length());
            }
        }else{
            deriveFactor = "";
        }
        // Flags 0, 3 and 4 send no session factor. Flag 1 requires 16 characters and flags 2 and 5
        // require 32, so the device field width matches the flag.
        switch(sessionKeyFlag){
            case 0:
                sessionKeyFactor = "";
                break;
            case 1:
                if(sessionKeyFactor==null){
                    this.log.error("Value of parameter sessionKeyFactor <null> Invalid when sessionKeyFlag=%d",sessionKeyFlag);
                    throw new TAException("Value of parameter sessionKeyFactor <null> Invalid when sessionKeyFlag=%d",sessionKeyFlag);
                }
                if(sessionKeyFactor.length()!=16){
                    this.log.error("Length of parameter sessionKeyFactor <%d> Invalid when sessionKeyFlag=%d",sessionKeyFactor.length(),sessionKeyFlag);
                    throw new TAException("Length of parameter sessionKeyFactor <%d> Invalid when sessionKeyFlag=%d",sessionKeyFactor.length(),sessionKeyFlag);
                }
                break;
            case 2:
                if(sessionKeyFactor==null){
                    this.log.error("Value of parameter sessionKeyFactor <null> Invalid when sessionKeyFlag=%d",sessionKeyFlag);
                    throw new TAException("Value of parameter sessionKeyFactor <null> Invalid when sessionKeyFlag=%d",sessionKeyFlag);
                }
                if(sessionKeyFactor.length()!=32){
                    this.log.error("Length of parameter sessionKeyFactor <%d> Invalid when sessionKeyFlag=%d",sessionKeyFactor.length(),sessionKeyFlag);
                    throw new TAException("Length of parameter sessionKeyFactor <%d> Invalid when sessionKeyFlag=%d",sessionKeyFactor.length(),sessionKeyFlag);
                }
                break;
            case 3:
                sessionKeyFactor = "";
                break;
           case 4:
                sessionKeyFactor = "";
                break; 
           case 5:
                if(sessionKeyFactor==null){
                    this.log.error("Value of parameter sessionKeyFactor <null> Invalid when sessionKeyFlag=%d",sessionKeyFlag);
                    throw new TAException("Value of parameter sessionKeyFactor <null> Invalid when sessionKeyFlag=%d",sessionKeyFlag);
                }
                if(sessionKeyFactor.length()!=32){
                    this.log.error("Length of parameter sessionKeyFactor <%d> Invalid when sessionKeyFlag=%d",sessionKeyFactor.length(),sessionKeyFlag);
                    throw new TAException("Length of parameter sessionKeyFactor <%d> Invalid when sessionKeyFlag=%d",sessionKeyFactor.length(),sessionKeyFlag);
                }
                break;
            default:
                this.log.error("Value of parameter sessionKeyFlag <%d> Invalid.",sessionKeyFlag);
                throw new TAException("Value of parameter sessionKeyFlag <%d> Invalid.",sessionKeyFlag);
        }
        if(paddingFlag < 0 && paddingFlag > 5 && paddingFlag < 10 && paddingFlag > 11){
            this.log.error("Value of parameter paddingFlag <%d> Invalid.",paddingFlag);
            throw new TAException("Value of parameter paddingFlag <%d> Invalid.",paddingFlag);
        }
        
        // 指令信息
        Bytes msgBuffer = SJJ1310.Commands.CommandS3.packageBuffer(
                "%02X%03X%s%02X%s%02X%s%02X%04X",
                encFlag,
                keyType,
                keyRef,
                deriveLen,
                deriveFactor,
                sessionKeyFlag,
                sessionKeyFactor,
                paddingFlag,
                data.length
        );
        // Order matters: the data bytes follow the header, whose last field is data.length in four
        // hex digits, and the IV comes last. Data longer than 0xFFFF would not fit that field.
        msgBuffer.writeBytes(data);
        msgBuffer.writeString(iv);
        
        // 返回结果
        byte[] msgBytes = msgBuffer.getBytes();
        byte[] recvBuffer = this.comm.buffSwap(msgBytes);
        
        // 检查返回ResultCode，获取结果
        int resultCode = SJJ1310.Commands.CommandS3.checkResponse(recvBuffer);
        if(resultCode != 0){
            this.log.error(SJJ1310.ErrorCodes.getInstance(resultCode), "Failed.");
            this.log.debug("Message %s",msgBytes);
            this.log.debug("Response %s",recvBuffer);
            throw new TAException(SJJ1310.ErrorCodes.getInstance(resultCode),"Failed.");
        }else{
            msgBuffer = new Bytes(recvBuffer);
            msgBuffer.setOffset(4);
            // Reads the four-character output length from the response. A negative result is
            // treated as a malformed response.
            int length = msgBuffer.ReadInteger(4,4*4);
            if(length < 0){
                this.log.error("Response Buffer abnormal.");
                this.log.debug("Message %s",msgBytes);
                this.log.debug("Response %s",recvBuffer);
                throw new TAException("Response Buffer abnormal.");
            }
            // The remaining bytes are taken as the output and must match the declared length
            // exactly, or the response is rejected.
            byte[] result = msgBuffer.ReadByteArray();
            if(length != result.length){
                this.log.error("Response Buffer abnormal.");
                this.log.debug("Message %s",msgBytes);
                this.log.debug("Response %s",recvBuffer);
                throw new TAException("Response Buffer abnormal.");
            }
            return result;
        }
    }

}
