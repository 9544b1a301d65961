package cn.torbenia.baseapi.SJJ1310;

import cn.torbenia.duty.Configuration;
import cn.torbenia.duty.drivers.SJJ1310;
import cn.torbenia.exceptions.TAException;
import cn.torbenia.kits.Forms;
import cn.torbenia.structures.Bytes;
import cn.torbenia.duty.ErrorCodes;
import cn.torbenia.duty.Session;
import java.util.ArrayList;
import java.util.List;
import cn.torbenia.duty.Communication;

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

	
	
	/**
	 * Decrypts data with a symmetric key on the device; the key is a slot number rendered as
	 * "K%04d" or a key string passed through as given, and the plaintext length in the reply must
	 * match the bytes returned.
	 */
	public byte[] symmDecryptData(int encFlag, int keyType, Object srcKey, String deriveFactor, int sessionKeyFlag,
			String sessionKeyFactor, int paddingFlag, String iv, byte[] data) throws TAException {

		switch (encFlag) {
		case 0:
			// With encFlag 0 the iv is replaced by an empty string, so the trailing
			// writeString(iv) still appends nothing and a null iv is tolerated.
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
		};

		if (!SJJ1310.KeyType.hasValue(keyType)) {
			log.error("Value of parameter keyType <%#X> Invalid.", keyType);
			throw new TAException("Value of parameter keyType <%#X> Invalid.", keyType);
		}

		String srcKey_1 = null;

		if (srcKey instanceof Integer) {
			// Only a lower bound is enforced here; any positive slot number is accepted and
			// formatted to at least four digits, e.g. 7 becomes "K0007".
			if ((Integer) srcKey < 1) {
				log.error("Value of parameter rsaKey Invalid, between '1' and '2048'");
				throw new TAException("Value of parameter rsaKey Invalid, between '1' and '2048'");
			}

			srcKey_1 = String.format("K%04d", (Integer) srcKey);
		} else if (srcKey instanceof String) {
			srcKey_1 = (String) srcKey;
		} else {
			log.error("Type of parameter srcKey Invalid, 'int' or 'String'.");
			throw new TAException("Type of parameter rsaKey Invalid, 'int' or 'String'.");
		}

		int deriveInfoCount = 0;
		if (deriveFactor != null) {
			// Each derivation factor is 32 characters, at most eight of them, so 64 characters
			// gives a count of 2 and 40 characters is rejected.
			deriveInfoCount = deriveFactor.length() / 32;
			if ((deriveFactor.length() % 32 != 0) || (deriveInfoCount > 8)) {
				log.error("Length of deriveFactor <%d> Invalid.", deriveFactor.length());
				throw new TAException("Length of deriveFactor <%d> Invalid.", deriveFactor.length());
			}
		} else {
			deriveFactor = "";
		}

		// Flags 0, 3 and 4 send no session key factor; flag 1 needs exactly 16 characters and
		// flags 2 and 5 need exactly 32, and null is rejected for all of these.
		switch (sessionKeyFlag) {
		case 0:
		case 3:
		case 4:
			sessionKeyFactor = "";
			break;
		case 1:
			if (sessionKeyFactor == null) {
				log.error("Value of parameter sessionKeyFactor <null> Invalid when sessionKeyFlag=%d", sessionKeyFlag);
				throw new TAException("Value of parameter sessionKeyFactor <null> Invalid when sessionKeyFlag=%d",
						sessionKeyFlag);
			}
			if (sessionKeyFactor.length() != 16) {
				log.error("Length of parameter sessionKeyFactor <%d> Invalid when sessionKeyFlag=%d",
						sessionKeyFactor.length(), sessionKeyFlag);
				throw new TAException("Length of parameter sessionKeyFactor <%d> Invalid when sessionKeyFlag=%d",
						sessionKeyFactor.length(), sessionKeyFlag);
			}
			break;

		case 2:
		case 5:
			if (sessionKeyFactor == null) {
				log.error("Value of parameter sessionKeyFactor <null> Invalid when sessionKeyFlag=%d", sessionKeyFlag);
				throw new TAException("Value of parameter sessionKeyFactor <null> Invalid when sessionKeyFlag=%d",
						sessionKeyFlag);
			}
			if (sessionKeyFactor.length() != 32) {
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

		// Accepted padding values are 0 to 5 and 0x10 to 0x11; anything else, including 6 to 9, is
		// rejected.
		if ((paddingFlag < 0 || paddingFlag > 5) && (paddingFlag < 0x10 || paddingFlag > 0x11)) {
			log.error("Value of parameter paddingFlag <%d> Invalid.", paddingFlag);
			throw new TAException("Value of parameter paddingFlag <%d> Invalid.", paddingFlag);
		}

		// The header fields go in a fixed order with encFlag as two hex digits, keyType as three,
		// the counts and flags as two, and the data length as four hex digits, so data up to
		// 0xFFFF bytes fits the field.
		Bytes message = SJJ1310.Commands.CommandS4.packageBuffer("%02X%03X%s%02X%s%02X%s%02X%04X", encFlag, keyType,
				srcKey_1, deriveInfoCount, deriveFactor, sessionKeyFlag, sessionKeyFactor, paddingFlag, data.length);
		
		// Data follows the header directly and the iv comes last, so the order of these writes is
		// part of the request layout.
		message.writeBytes(data);
		message.writeString(iv);
		byte[] messageBytes = message.getBytes();

		byte[] responseBytes = comm.buffSwap(messageBytes);

		int errCode = SJJ1310.Commands.CommandS4.checkResponse(responseBytes);
		if (errCode != 0) {
			log.error(SJJ1310.ErrorCodes.getInstance(errCode), "Failed.");
			log.debug("Message %s", messageBytes);
			log.debug("Response %s", responseBytes);
			throw new TAException(SJJ1310.ErrorCodes.getInstance(errCode), "Failed.");
		}

		Bytes reader = new Bytes(responseBytes);
		// The reply is read from offset 4, after the part checkResponse inspects.
		reader.setOffset(4);
		// plainDataLength
		int plainDataLength = reader.ReadInteger(4, 16);
		if (plainDataLength < 0) {
			log.error("Response Buffer abnormal.");
			log.debug("Message %s", messageBytes);
			log.debug("Response %s", responseBytes);
			throw new TAException("Response Buffer abnormal.");
		}
		// plainData
		byte[] plainData = reader.ReadByteArray();

		// A length field that disagrees with the bytes actually returned is treated as a malformed
		// reply rather than trusted.
		if (plainDataLength != plainData.length) {
			log.error("Response Buffer abnormal.");
			log.debug("Message %s", messageBytes);
			log.debug("Response %s", responseBytes);
			throw new TAException("Response Buffer abnormal.");
		}

		return plainData;
	}

	
	
	
	/**
	 * Computes a MAC on the device and returns it as a string; a trailing 16-character value in
	 * the reply is length-checked but not returned.
	 */
	public String symmCalculateMac(int macFlag, int valueFlag, int keyType, Object srcKey, String deriveFactor,
			int sessionKeyFlag, String sessionKeyFactor, int paddingFlag, String iv, byte[] data) throws TAException {

		switch (macFlag) {
		case 1:
		case 3:
		case 11:
			break;
		default:
			log.error("Value of parameter encFlag <%d> Invalid.", macFlag);
			throw new TAException("Value of parameter encFlag <%d> Invalid.", macFlag);
		}
		;

		// valueFlag must lie from 0 to 80; its last decimal digit later sets the MAC length read
		// from the reply.
		if (valueFlag > 80 || valueFlag < 0) {
			log.error("Value of parameter valueFlag <%#X> Invalied.", valueFlag);
			throw new TAException("Value of parameter valueFlag <%#X> Invalied.", valueFlag);
		}

		if (!SJJ1310.KeyType.hasValue(keyType)) {
			log.error("Value of parameter keyType <%#X> Invalid.", keyType);
			throw new TAException("Value of parameter keyType <%#X> Invalid.", keyType);
		}

		String Src_key = null;

		if (srcKey instanceof Integer) {
			// Unlike decryption, an integer key here must be between 1 and 2048.
			if (((Integer) srcKey) > 2048 || ((Integer) srcKey) < 1) {
				log.error("Value of parameter rsaKey Invalid, between '1' and '64'");
				throw new TAException("Value of parameter rsaKey Invalid, between '1' and '64'");
			}

			Src_key = String.format("K%04d", (int) srcKey);
		} else if (srcKey instanceof String) {
			Src_key = (String) srcKey;
		} else {
			log.error("Type of parameter srcKey Invalid, 'int' or 'String'.");
			throw new TAException("Type of parameter rsaKey Invalid, 'int' or 'String'.");
		}

		int deriveNum = 0;
		if (deriveFactor != null) {
			// deriveFactor
			deriveNum = deriveFactor.length() / 32;
			if ((deriveFactor.length() % 32 != 0) || (deriveNum > 8)) {
				log.error("Length of deriveFactor <%d> Invalid.", deriveFactor.length());
				throw new TAException("Length of deriveFactor <%d> Invalid.", deriveFactor.length());
			}
		} else {
			deriveFactor = "";
		}

		switch (sessionKeyFlag) {
		case 0:
		case 3:
		case 4:
			sessionKeyFactor = "";
			break;
		case 1:
			if (sessionKeyFactor == null) {
				log.error("Value of parameter sessionKeyFactor <null> Invalid when sessionKeyFlag=%d", sessionKeyFlag);
				throw new TAException("Value of parameter sessionKeyFactor <null> Invalid when sessionKeyFlag=%d",
						sessionKeyFlag);
			}
			if (sessionKeyFactor.length() != 16) {
				log.error("Length of parameter sessionKeyFactor <%d> Invalid when sessionKeyFlag=%d",
						sessionKeyFactor.length(), sessionKeyFlag);
				throw new TAException("Length of parameter sessionKeyFactor <%d> Invalid when sessionKeyFlag=%d",
						sessionKeyFactor.length(), sessionKeyFlag);
			}
			break;

		case 2:
		case 5:
			if (sessionKeyFactor == null) {
				log.error("Value of parameter sessionKeyFactor <null> Invalid when sessionKeyFlag=%d", sessionKeyFlag);
				throw new TAException("Value of parameter sessionKeyFactor <null> Invalid when sessionKeyFlag=%d",
						sessionKeyFlag);
			}
			if (sessionKeyFactor.length() != 32) {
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

		if ((paddingFlag < 0 || paddingFlag > 5) && (paddingFlag < 0x10 || paddingFlag > 0x11)) {
			log.error("Value of parameter paddingFlag <%d> Invalid.", paddingFlag);
			throw new TAException("Value of parameter paddingFlag <%d> Invalid.", paddingFlag);
		}

		// MAC modes 1 and 3 require an iv of 16 or 32 characters and a null iv would throw here;
		// mode 11 always sends an empty iv.
		if ((macFlag == 1) || (macFlag == 3)) {
			if ((iv.length() != 16) && (iv.length() != 32)) {
				log.error("Value of parameter IV <%s> Invalid.", iv);
				throw new TAException("Value of parameter IV <%s> Invalid.", iv);
			}
		} else {
			iv = new String();
		}

		// macFlag and valueFlag are written as two decimal digits, while the remaining numeric
		// fields use hex as in the decrypt request.
		Bytes message = SJJ1310.Commands.CommandS0.packageBuffer("%02d%02d%03X%s%02X%s%02X%s%02X%04X", macFlag,
				valueFlag, keyType, Src_key, deriveNum, deriveFactor, sessionKeyFlag, sessionKeyFactor, paddingFlag,
				data.length);
		message.writeBytes(data);
		message.writeString(iv);
		byte[] messageBytes = message.getBytes();

		byte[] responseBytes = comm.buffSwap(messageBytes);

		int errCode = SJJ1310.Commands.CommandS0.checkResponse(responseBytes);
		if (errCode != 0) {
			log.error(SJJ1310.ErrorCodes.getInstance(errCode), "Failed.");
			log.debug("Message %s", messageBytes);
			log.debug("Response %s", responseBytes);
			throw new TAException(SJJ1310.ErrorCodes.getInstance(errCode), "Failed.");
		}

		Bytes reader = new Bytes(responseBytes);
		reader.setOffset(4);
		// mac
		int len = (valueFlag % 10) == 0 ? 16 : (valueFlag % 10);
		len = len == 0 ? 16 : len;
		String mac = reader.ReadString(len * 2);
		
		if (mac==null) {
			log.error("Response Buffer abnormal.");
			log.debug("Message %s", messageBytes);
			log.debug("Response %s", responseBytes);
			throw new TAException("Response Buffer abnormal.");
		}
		String calcText = null;
		// Only when bytes remain after the MAC is the extra value read, and it must then be
		// exactly 16 characters.
		if (reader.remainLength() != 0) {
			calcText = reader.ReadString();
		
			if (calcText.length() != 16) {
				log.error("MAC ciphertext Length Faild.<%d>", calcText.length());
				throw new TAException("MAC ciphertext Length Faild.<%d>", calcText.length());
			}
		}

		return mac;
	}

	
	
	
	/**
	 * RSA-encrypts data with padFlag 0 or 1 using either a stored key in slots 1 to 64 or a key
	 * blob passed as bytes.
	 */
	public byte[] rsaEncryptData(Object rsaKey, int padFlag, byte[] data) throws TAException {

		if ((padFlag != 0) && (padFlag != 1)) {
			log.error("Value of parameter padFlag Invalid, '0' or '1'.");
			throw new TAException("Type of parameter rsaKey Invalid, '0' or '1'.");
		}

		if (data == null) {
			log.error("Value of parameter data Invalid, cannot be null.");
			throw new TAException("Value of parameter data Invalid, cannot be null.");
		}

		// The fixed leading 01 selects the mode and the data length is sent as four decimal
		// digits, so lengths above 9999 overflow that field.
		Bytes message = SJJ1310.Commands.Command3A.packageBuffer(
				String.format("%02d%02d%04d", 1, padFlag, data.length).getBytes(), data);

		byte[] messageBytes;
		if (rsaKey instanceof Integer) {
			if ((Integer) rsaKey > 64 || (Integer) rsaKey < 1) {
				log.error("Value of parameter rsaKey Invalid, between '1' and '64'");
				throw new TAException("Value of parameter rsaKey Invalid, between '1' and '64'");
			}
			message.writeString(String.format(";K%04d", (int) rsaKey));
			messageBytes = message.getBytes();
		} else if (rsaKey instanceof byte[]) {
			// A byte-array key is sent after the marker ";K9999" in place of a slot number.
			message.appendBuffer(String.format(";K9999").getBytes(), (byte[]) rsaKey);
			messageBytes = message.getBytes();
		} else {
			log.error("Type of parameter rsaKey Invalid, 'int' or 'byte[]'.");
			throw new TAException("Type of parameter rsaKey Invalid, 'int' or 'byte[]'.");
		}

		byte[] responseBytes = comm.buffSwap(messageBytes);

		int errCode = SJJ1310.Commands.Command3A.checkResponse(responseBytes);
		if (errCode != 0) {
			log.error(SJJ1310.ErrorCodes.getInstance(errCode), "Failed.");
			log.debug("Message %s", messageBytes);
			log.debug("Response %s", responseBytes);
			throw new TAException(SJJ1310.ErrorCodes.getInstance(errCode), "Failed.");
		}

		Bytes reader = new Bytes(responseBytes);
		reader.setOffset(4);
		// The ciphertext length is a four-character field and must equal the number of bytes that
		// follow it.
		int len = reader.ReadInteger(4);

		byte[] cipherText = reader.ReadByteArray();
		if (cipherText.length != len) {
			log.error("Response Buffer abnormal.");
			log.debug("Message %s", messageBytes);
			log.debug("Response %s", responseBytes);
			throw new TAException("Response Buffer abnormal.");
		}

		return cipherText;
	}

	
	
	
	/**
	 * OAEP variant of RSA encryption: mgfHashAlg must be 1, 2 or 5 to 8 and the OAEP parameter is
	 * limited to 99 bytes so its length fits two decimal digits.
	 */
	public byte[] rsaEncryptData_3A(int mgfHashAlg, byte[] oaepData, byte[] indata, Object rsaKey)
			throws TAException {

		switch (mgfHashAlg) {
		case 1:
		case 2:
		case 5:
		case 6:
		case 7:
		case 8:
			break;

		default:
			log.error("Value of parameter mgfHashAlg <%d> Invalid", mgfHashAlg);
			throw new TAException("Value of parameter mgfHashAlg <%d> Invalid", mgfHashAlg);
		}
		;

		// oaepData is dereferenced here, so a null value fails before any validation message.
		if (oaepData.length > 99) {
			log.error("Value of parameter OAEPData <%d> Invalid ", oaepData.length);
			throw new TAException("Type of parameter OAEPData <%d> Invalid ", oaepData.length);
		}

		// The comparison with "" never matches a byte array, so only null input is rejected; an
		// empty array passes.
		if (indata == null || indata.equals("")) {
			log.error("Value of parameter indata Invalid, cannot be null.");
			throw new TAException("Value of parameter indata Invalid, cannot be null.");
		}

		// The fixed fields 01, 02 and 01 precede the MGF hash choice and the OAEP length, all as
		// two decimal digits.
		Bytes message = SJJ1310.Commands.Command3A.packageBuffer(
				String.format("%02d%02d%02d%02d%02d", 1, 2, 1, mgfHashAlg, oaepData.length).getBytes(), oaepData);
		// The input data follows a ";" separator with its length as four decimal digits, ahead of
		// the key field.
		message.writeString(";");
		message.writeString("%04d", indata.length);
		message.writeBytes(indata);
		byte[] messageBytes;
		if (rsaKey instanceof Integer) {
			if ((Integer) rsaKey > 64 || (Integer) rsaKey < 1) {
				log.error("Value of parameter rsaKey Invalid, between '1' and '64'");
				throw new TAException("Value of parameter rsaKey Invalid, between '1' and '64'");
			}
			message.writeString(String.format(";K%04d", (int) rsaKey));
			messageBytes = message.getBytes();
		} else if (rsaKey instanceof byte[]) {
			message.appendBuffer(String.format(";K9999").getBytes(), (byte[]) rsaKey);
			messageBytes = message.getBytes();
		} else {
			log.error("Type of parameter rsaKey Invalid, 'int' or 'byte[]'.");
			throw new TAException("Type of parameter rsaKey Invalid, 'int' or 'byte[]'.");
		}

		byte[] responseBytes = comm.buffSwap(messageBytes);

		int errCode = SJJ1310.Commands.Command3A.checkResponse(responseBytes);
		if (errCode != 0) {
			log.error(SJJ1310.ErrorCodes.getInstance(errCode), "Failed.");
			log.debug("Message %s", messageBytes);
			log.debug("Response %s", responseBytes);
			throw new TAException(SJJ1310.ErrorCodes.getInstance(errCode), "Failed.");
		}

		Bytes reader = new Bytes(responseBytes);
		reader.setOffset(4);
		int len = reader.ReadInteger(4);

		byte[] cipherText = reader.ReadByteArray();
		if (cipherText.length != len) {
			log.error("Response Buffer abnormal.");
			log.debug("Message %s", messageBytes);
			log.debug("Response %s", responseBytes);
			throw new TAException("Response Buffer abnormal.");
		}

		return cipherText;
	}

	

    public byte[] 
    rsaDecryptData(Object rsaKey, int padFlag, byte[] data) throws TAException {
    	if (padFlag != 0 && padFlag != 1) {
      	  log.error("Value of parameter padFlag Invalid, '0' or '1'.");
      	  throw new TAException("Type of parameter rsaKey Invalid, '0' or '1'.");
        }
    	if (data == null) {
      	  log.error("Value of parameter data Invalid, cannot be null.");
      	  throw new TAException("Value of parameter data Invalid, cannot be null.");
        }
    
    	// The header is "01", then padFlag in two digits, then the data length in four decimal
    	// digits. For example, padFlag 1 with 128 bytes of data gives "01010128". The RSA key
    	// reference is appended after the data.
    	Bytes body = SJJ1310.Commands.Command3B.packageBuffer(String.format("01%02d%04d", padFlag, data.length).getBytes(), data);
      
        if (rsaKey instanceof Integer) {
          if (((Integer)rsaKey).intValue() > 64 || ((Integer)rsaKey).intValue() < 1) {
        	  log.error("Value of parameter rsaKey Invalid, between '1' and '64'");
        	  throw new TAException("Value of parameter rsaKey Invalid, between '1' and '64'");
          } 
          // A stored key is referenced by its index in four digits; index 5 becomes ";K0005". Only
          // indexes 1 to 64 are accepted here.
          body.writeString(String.format(";K%04d", (Integer)rsaKey));
        } else if (rsaKey instanceof byte[]) {
          // A key passed as bytes is marked with the index 9999, followed by its decimal length in
          // four digits. For example, a 300-byte key is prefixed with ";K99990300". Keys longer
          // than 9999 bytes no longer fit in the four-digit field.
          body.appendBuffer(new byte[][] { (";K9999" + String.format("%04d",  ((byte[])rsaKey).length)).getBytes(), (byte[])rsaKey });
        } else {
          log.error("Type of parameter rsaKey Invalid, 'int' or 'byte[]'.");
          throw new TAException("Type of parameter rsaKey Invalid, 'int' or 'byte[]'.");
        }
        
    	byte[] message = body.getBytes();
  	    byte[] response = comm.buffSwap(message);
  	    
	    int errorcode = SJJ1310.Commands.Command3B.checkResponse(response);
	    
	    if (errorcode != 0) {
	    	log.error(SJJ1310.ErrorCodes.getInstance(errorcode),  "Failed.");

	    	log.debug( "Message %s", message);
	      	log.debug( "Response %s", response);
   	      	throw new TAException(SJJ1310.ErrorCodes.getInstance(errorcode),  "Failed.");
	    }
	    
	    Bytes bbuff = new Bytes(response);
	    byte[] result = null;
	    // The first four response bytes are skipped before the length field is read. The same
	    // offset is used by every method in this class.
	    bbuff.setOffset(4);
	    
	    int nlen = bbuff.ReadInteger(4);
	    result = bbuff.ReadByteArray();
	    
	    // A mismatch between the declared length and the bytes actually read means the response
	    // was cut short or has extra data, so it is rejected rather than returned.
	    if (result.length != nlen) {
	    	log.error("Response Buffer abnormal.");
	    	log.debug("Message %s", message);
	    	log.debug("Response %s", response);
   	      	throw new TAException("Response Buffer abnormal.");
	    }
	    
	    return result;
    }
    
    
    public byte[] 
            rsaDecryptData_3B(int mgfHashAlg, byte[] mgfHash, Object rsaKey, byte[] inData) throws TAException {
        // Only hash algorithm codes 1, 2, 5, 6, 7 and 8 reach the packing code below; every other
        // code falls through to the default branch and throws.
        switch (mgfHashAlg) { case 1:
          case 2:
          case 5:
          case 6:
          case 7:
          case 8:
            if (mgfHash.length > 99) {
              log.error("Value of parameter OAEPdata <%d> Invalid ", new Object[] { Integer.valueOf(mgfHash.length) });
              throw new TAException("Type of parameter OAEPdata <%d> Invalid ", new Object[] { Integer.valueOf(mgfHash.length) });
            }
          
            if (inData != null && !inData.equals("")) {
              break;
            }
            log.error("Value of parameter inData Invalid, cannot be null.");
            throw new TAException("Value of parameter inData Invalid, cannot be null.");
          default:
            log.error("Value of parameter MgfHashAlg <%d> Invalid", new Object[] { Integer.valueOf(mgfHashAlg) });
            throw new TAException("Value of parameter MgfHashAlg <%d> Invalid", new Object[] { Integer.valueOf(mgfHashAlg) });
        } 
    
        // The MGF hash data length is written in two digits, which is why anything over 99 bytes
        // is rejected above. The input data length then follows in four decimal digits.
        Bytes buffer = SJJ1310.Commands.Command3B.packageBuffer(String.format("010201%02d%02d", new Object[] { Integer.valueOf(mgfHashAlg), Integer.valueOf(mgfHash.length) }).getBytes(), mgfHash);
        buffer.writeString(";");
        buffer.writeString("%04d", new Object[] { Integer.valueOf(inData.length) });
        buffer.writeBytes(inData);
    
        if (rsaKey instanceof Integer) {
          if (((Integer)rsaKey).intValue() > 64 || ((Integer)rsaKey).intValue() < 1) {
            log.error("Value of parameter rsaKey Invalid, between '1' and '64'");
            throw new TAException("Value of parameter rsaKey Invalid, between '1' and '64'");
          } 
          // Same key reference rule as in rsaDecryptData: an index from 1 to 64, or bytes marked
          // with 9999 and a four-digit length.
          buffer.writeString(String.format(";K%04d", new Object[] { (Integer)rsaKey }));
        } else if (rsaKey instanceof byte[]) {
          buffer.appendBuffer(new byte[][] { (";K9999" + String.format("%04d", new Object[] { Integer.valueOf(((byte[])rsaKey).length) })).getBytes(), (byte[])rsaKey });
        } else {
          log.error("Type of parameter rsaKey Invalid, 'int' or 'byte[]'.");
          throw new TAException("Type of parameter rsaKey Invalid, 'int' or 'byte[]'.");
        } 
        byte[] sendBuffer = buffer.getBytes();
        byte[] response = this.comm.buffSwap(sendBuffer);
        int errcode = SJJ1310.Commands.Command3B.checkResponse(response);
    
        if (errcode != 0) {
          log.error(SJJ1310.ErrorCodes.getInstance(errcode), "Failed.", new Object[0]);
          log.debug("Message %s", new Object[] { sendBuffer });
          log.debug("Response %s", new Object[] { response });
          throw new TAException(SJJ1310.ErrorCodes.getInstance(errcode), "Failed.");
        } 
    
        Bytes bbuff = new Bytes(response);
        bbuff.setOffset(4);
    
        int nlen = bbuff.ReadInteger(4);
        byte[] dec = bbuff.ReadByteArray();
    
        if (dec.length != nlen) {
          log.error("Response Buffer abnormal.", new Object[0]);
          log.debug("Message %s", new Object[] { sendBuffer });
          log.debug("Response %s", new Object[] { response });
          throw new TAException("Response Buffer abnormal.");
        } 
    
        return dec;
      }
    
    public Object[] 
            rsaExportSymmKey(Object impKey, byte[] impKeyHeader, byte[] impKeyTail, int padtype, int keyType, Object expKey, String weakKey) throws TAException {

      // Padding mode 1 is the only mode accepted, and it is sent as "01".
      if (padtype != 1) {
        log.error("Value of parameter paddingMode <%02d> Invalid.", new Object[] { Integer.valueOf(padtype) });
        throw new TAException("Value of parameter paddingMode <%02d> Invalid.", new Object[] { Integer.valueOf(padtype) });
      } 
      
      // Only KEK, DEK and MDK key types can be exported under RSA; every other type is rejected
      // before anything is sent.
      if (keyType != SJJ1310.KeyType.KEK.getValue() && keyType != SJJ1310.KeyType.DEK.getValue() && keyType != SJJ1310.KeyType.MDK.getValue()) {
        log.error("Value of parameter tarKeyType <%03X> Invalid.", new Object[] { Integer.valueOf(keyType) });
        throw new TAException("Value of parameter tarKeyType <%03X> Invalid.", new Object[] { Integer.valueOf(keyType) });
      } 
      
      String expKeyString = null;
      // An integer key is formatted as "K" followed by four digits; a String is passed through
      // exactly as given, so the caller must supply it already in the device's form.
      if (expKey instanceof Integer) {
        expKeyString = String.format("K%04d", new Object[] { (Integer)expKey });
      } else if (expKey instanceof String) {
        expKeyString = (String)expKey;
      } else {
        log.error("Type of parameter tarKey Invalid.", new Object[0]);
        throw new TAException("Type of parameter tarKey Invalid.");
      } 
      
      if (weakKey == null) {
        weakKey = "";
      }
      if (weakKey.length() % 32 != 0) {
        log.error("Value(length) of parameter tarKeyDeriveFactor Invalid.", new Object[0]);
      }
      
      // The derive-factor count is the factor length divided by 32, written as two hex digits. A
      // 64-character factor gives "02", and an empty factor gives "00". With a length that is not
      // a multiple of 32, the remainder is still sent in the factor but is not counted.
      Bytes sendBuffer = SJJ1310.Commands.CommandTV.packageBuffer("%02d%03X%s%02X%s", new Object[] { Integer.valueOf(padtype), Integer.valueOf(keyType), expKeyString, Integer.valueOf(weakKey.length() / 32), weakKey });
  
      if (impKey instanceof Integer) {
        sendBuffer.writeString("K%04d", new Object[] { (Integer)impKey });
      } else if (impKey instanceof byte[]) {
        sendBuffer.writeString("K9999");
        // For a key given as bytes, the layout is "K9999" followed by the key, the header, a ';'
        // and the tail, with no length prefix. This differs from the import command below, which
        // writes a four-digit length after "K9999".
        sendBuffer.appendBuffer(new byte[][] { (byte[])impKey, impKeyHeader, ";".getBytes(), impKeyTail });
      } else {
        log.error("Type of parameter srcKey Invalid, 'int' or 'byte[]'.", new Object[0]);
        throw new TAException("Type of parameter rsaKey Invalid, 'int' or 'byte[]'.");
      } 
  
      byte[] sendBuff = sendBuffer.getBytes();
      
      byte[] response = this.comm.buffSwap(sendBuff);
      int errorcode = SJJ1310.Commands.CommandTV.checkResponse(response);
  
      if (errorcode != 0) {
        log.error(SJJ1310.ErrorCodes.getInstance(errorcode), "Failed.", new Object[0]);
        log.debug("Message %s", new Object[] { sendBuff });
        log.debug("Response %s", new Object[] { response });
        throw new TAException(SJJ1310.ErrorCodes.getInstance(errorcode), "Failed.");
      } 
      Object[] object = new Object[2];
      Bytes bbuff = new Bytes(response);
      bbuff.setOffset(4);
      
      // The first field is prefixed by a four-character length, and it is read with the 16
      // argument, which matches the hex length fields used by this command family. The second
      // field must then be exactly 16 characters long, or the response is rejected.
      object[0] = bbuff.ReadByteArray(bbuff.ReadInteger(4, 16));
      if (object[0] == null) {
        log.error("Response Buffer abnormal.", new Object[0]);
        log.debug("Response %s", new Object[] { response });
        throw new TAException("Response Buffer abnormal.");
      } 
      
      object[1] = bbuff.ReadString();
      if (object[1] == null || ((String)object[1]).length() != 16) {
        log.error("Response Buffer abnormal.", new Object[0]);
        log.debug("Message %s", new Object[] { sendBuff });
        log.debug("Response %s", new Object[] { response });
        throw new TAException("Response Buffer abnormal.");
      } 
  
      return object;
    }



    public String[] 
            rsaImportSymmKey(Object impKey, int paddtype, int keyType, char keyAtrr, int wKeyIndex, String wKeyLabel, String wKeyCV, byte[] wKeyCipher) throws TAException {

      if (paddtype != 1) {
        log.error("Value of parameter paddingMode <%02d> Invalid.", new Object[] { Integer.valueOf(paddtype) });
        throw new TAException("Value of parameter paddingMode <%02d> Invalid.", new Object[] { Integer.valueOf(paddtype) });
      } 
      
      if (keyType != SJJ1310.KeyType.KEK.getValue() && keyType != SJJ1310.KeyType.DEK.getValue() && keyType != SJJ1310.KeyType.MDK.getValue()) {
        log.error("Value of parameter tarKeyType <%03X> Invalid.", new Object[] { Integer.valueOf(keyType) });
        throw new TAException("Value of parameter tarKeyType <%03X> Invalid.", new Object[] { Integer.valueOf(keyType) });
      } 
      
      // These eight letters are the only algorithm flags accepted. Any other character fails
      // before a request is built.
      switch (keyAtrr) {
        case 'L':
        case 'P':
        case 'R':
        case 'T':
        case 'U':
        case 'X':
        case 'Y':
        case 'Z':
          break;
        default:
          log.error("Value of parameter tarKeyALg <%c> Invalid", new Object[] { Character.valueOf(keyAtrr) });
          throw new TAException("Value of parameter tarKeyALg <%c> Invalid", new Object[] { Character.valueOf(keyAtrr) });
      } 
  
      if (wKeyLabel == null) {
        wKeyLabel = "";
      }
      if (wKeyCV == null) {
        wKeyCV = "";
      } else if (wKeyCV.length() > 16) {
        log.error("Length of parameter tarKeyCV <%d> Invalid.", new Object[] { Integer.valueOf(wKeyCV.length()) });
        throw new TAException("Length of parameter tarKeyCV <%d> Invalid.", new Object[] { Integer.valueOf(wKeyCV.length()) });
      } 
      if (wKeyCipher == null) {
        log.error("Value of parameter tarKeyCipher <null> Invalid.", new Object[0]);
        throw new TAException("Value of parameter tarKeyCipher <null> Invalid.");
      } 
  
      Bytes sendBuffer = SJJ1310.Commands.CommandTW.packageBuffer("%02d%03X%c", new Object[] { Integer.valueOf(paddtype), Integer.valueOf(keyType), Character.valueOf(keyAtrr) });
  
      // The index and label block is written only for indexes 1 to 2048. For any other index the
      // request goes from the check value straight on, with no 'K' block.
      if (wKeyIndex >= 1 && wKeyIndex <= 2048) {
        sendBuffer.writeString("K%04d%02d%s", new Object[] { Integer.valueOf(wKeyIndex), Integer.valueOf(wKeyLabel.length()), wKeyLabel });
      }
      // The check value is always sent as exactly 16 characters: a shorter value is right-padded
      // with '0', so "ABC" becomes "ABC0000000000000", and an empty or null value becomes sixteen
      // '0' characters. Values longer than 16 were rejected above.
      wKeyCV = (wKeyCV + "00000000000000000000000000000000").substring(0, 16);
      // The ciphertext length goes out as four hex digits, not decimal. A 16-byte cipher is
      // written as "0010" and a 256-byte cipher as "0100". Anything over 0xFFFF no longer fits in
      // four digits.
      sendBuffer.writeString("%s%04X", new Object[] { wKeyCV, Integer.valueOf(wKeyCipher.length) });
      sendBuffer.writeBytes(wKeyCipher);
      
      if (impKey instanceof Integer) {
        sendBuffer.writeString("K%04d", new Object[] { (Integer)impKey });
      } else if (impKey instanceof byte[]) {
        // The key length here is written in four decimal digits after "K9999", for example
        // "K99990270" for a 270-byte key.
        sendBuffer.writeString("K9999%04d", new Object[] { Integer.valueOf(((byte[])impKey).length) });
        sendBuffer.writeBytes((byte[])impKey);
      } else {
        log.error("Type of parameter srcKey Invalid, 'int' or 'byte[]'.", new Object[0]);
        throw new TAException("Type of parameter rsaKey Invalid, 'int' or 'byte[]'.");
      } 
  
      byte[] sendBuff = sendBuffer.getBytes();
      
      byte[] response = this.comm.buffSwap(sendBuff);
      int errorcode = SJJ1310.Commands.CommandTW.checkResponse(response);
  
      if (errorcode != 0) {
        log.error(SJJ1310.ErrorCodes.getInstance(errorcode), "Failed.", new Object[0]);
        log.debug("Message %s", new Object[] { sendBuff });
        log.debug("Response %s", new Object[] { response });
        throw new TAException(SJJ1310.ErrorCodes.getInstance(errorcode), "Failed.");
      } 
      
      String[] result = new String[2];
      Bytes bbuff = new Bytes(response);
      bbuff.setOffset(4);
      
      // Everything after the 4-byte header except the last 16 characters is taken as the first
      // result. The last 16 characters are read next as the second result, so this split depends
      // on that trailing field being exactly 16 characters long.
      result[0] = bbuff.ReadString(bbuff.remainLength() - 16);
      if (result[0] == null) {
        log.error("Response Buffer abnormal.", new Object[0]);
        log.debug("Message %s", new Object[] { sendBuff });
        log.debug("Response %s", new Object[] { response });
        throw new TAException("Response Buffer abnormal.");
      } 
      
      result[1] = bbuff.ReadString();
      if (result[1] == null) {
        log.error("Response Buffer abnormal.", new Object[0]);
        log.debug("Message %s", new Object[] { sendBuff });
        log.debug("Response %s", new Object[] { response });
        throw new TAException("Response Buffer abnormal.");
      } 
  
      return result;
    }



    public String[] 
            genWorkKey_A0(int genType, int keyType, char keyAtrr, char keyKind, int keyIndex, String keyLabel) throws TAException {

      if (!(genType == 0 || genType == 1)) {
        log.error("Value of parameter genType <%d> Invalid.", new Object[] { Integer.valueOf(genType) });
        throw new TAException("Value of parameter genType <%d> Invalid.", new Object[] { Integer.valueOf(genType) });
      } 
      if (!SJJ1310.KeyType.hasValue(keyType)) {
        log.error("Value of parameter keyType <%#X> Invalid.", new Object[] { Integer.valueOf(keyType) });
        throw new TAException("Value of parameter keyType <%#X> Invalid.", new Object[] { Integer.valueOf(keyType) });
      } 
      switch (keyAtrr) {
        case 'L':
        case 'P':
        case 'R':
        case 'T':
        case 'U':
        case 'X':
        case 'Y':
        case 'Z':
          break;
        default:
          log.error("Value of parameter lmkKeyFlag <%c> Invalid", new Object[] { Character.valueOf(keyAtrr) });
          throw new TAException("Value of parameter lmkKeyFlag <%c> Invalid", new Object[] { Character.valueOf(keyAtrr) });
      } 

      // The index and label rules apply only when keyKind is 'K'. For other kinds the request
      // carries just the type and the flag.
      if (keyKind == 'K') {
        if (Integer.valueOf(keyIndex).intValue() > 2048 || Integer.valueOf(keyIndex).intValue() < 1) {
          log.error("Value of parameter keyIndex <%d> Invalid.", new Object[] { Integer.valueOf(keyIndex) });
          throw new TAException("Value of parameter keyIndex<%d> Invalid.", new Object[] { Integer.valueOf(keyIndex) });
        } 
        if (keyLabel == null) {
          keyLabel = "";
        }
        if (keyLabel.length() > 16) {
          log.error("Value of parameter keyLable <%s> Invalid.", new Object[] { keyLabel });
          throw new TAException("Value of parameter keyLable <%s> Invalid.", new Object[] { keyLabel });
        } 
      } 

      Bytes sendBuffer = null;
      if (keyKind == 'K') {
        // The leading digit is always sent as 0, whatever genType was given; genType is only
        // range-checked.
        sendBuffer = SJJ1310.Commands.CommandA0.packageBuffer("%1d%03X%c%c%04d%02d%s", new Object[] { Integer.valueOf(0), Integer.valueOf(keyType), Character.valueOf(keyAtrr), Character.valueOf(keyKind), Integer.valueOf(keyIndex), Integer.valueOf(keyLabel.length()), keyLabel });
      } else {
        sendBuffer = SJJ1310.Commands.CommandA0.packageBuffer("%1d%03X%c", new Object[] { Integer.valueOf(0), Integer.valueOf(keyType), Character.valueOf(keyAtrr) });
      } 

      byte[] sendBuff = sendBuffer.getBytes();
      byte[] response = this.comm.buffSwap(sendBuff);
      int errorcode = SJJ1310.Commands.CommandA0.checkResponse(response);

      if (errorcode != 0) {
        log.error(SJJ1310.ErrorCodes.getInstance(errorcode), "Failed.", new Object[0]);
        log.debug("Message %s", new Object[] { sendBuff });
        log.debug("Response %s", new Object[] { response });
        throw new TAException(SJJ1310.ErrorCodes.getInstance(errorcode), "Failed.");
      } 
      
      String[] result = new String[2];
      Bytes bbuff = new Bytes(response);
      bbuff.setOffset(4);
      result[0] = bbuff.ReadString(bbuff.remainLength() - 16);
      
      if (result[0] == null) {
        log.error("Response Buffer abnormal.", new Object[0]);
        log.debug("Message %s", new Object[] { sendBuff });
        log.debug("Response %s", new Object[] { response });
        throw new TAException("Response Buffer abnormal.");
      } 
      result[1] = bbuff.ReadString();
      // The second result must be exactly 16 characters long, the same split as in
      // rsaImportSymmKey.
      if(result[1] == null || result[1].length() != 16){
          log.error("Response Buffer abnormal.");
      	    log.debug("Message %s", sendBuff);
      	    log.debug("Response %s", response);
      	    throw new TAException( "Response Buffer abnormal.");    	    
      }
      return result;
    }

    public String[] A0_GenWorkKey(int keyType, char keyAtrr, int wKeyIndex, String wKeyLabel) throws TAException {
      if (!SJJ1310.KeyType.hasValue(keyType)) {
        log.error(ErrorCodes.FRMERR_PARAMETER_VALUE, "Value of parameter keyType <%#X> Invalid.", new Object[] { Integer.valueOf(keyType) });
        throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE, "Value of parameter keyType <%#X> Invalid.", new Object[] { Integer.valueOf(keyType) });
      } 
      Bytes sendBuffer = null;
      // In this method the index and label are sent only for indexes 1 to 2047, and labels longer
      // than 16 characters are cut to 16 with a warning rather than rejected.
      if (wKeyIndex > 0 && wKeyIndex < 2048) {
        if (wKeyLabel == null) {
          wKeyLabel = "";
        }
        if (wKeyLabel.length() > 16) {
          log.warn("Length of keyLable <%d> too large.", new Object[] { Integer.valueOf(wKeyLabel.length()) });
          wKeyLabel = wKeyLabel.substring(0, 16);
        } 
        sendBuffer = SJJ1310.Commands.CommandA0.packageBuffer("0%03X%cK%04d%02d%s", new Object[] { Integer.valueOf(keyType), Character.valueOf(keyAtrr), Integer.valueOf(wKeyIndex), Integer.valueOf(wKeyLabel.length()), wKeyLabel });
      } else {
        sendBuffer = SJJ1310.Commands.CommandA0.packageBuffer("0%03X%c", new Object[] { Integer.valueOf(keyType), Character.valueOf(keyAtrr) });
      } 
  
      byte[] sendBuff = sendBuffer.getBytes();
      
      byte[] response = this.comm.buffSwap(sendBuff);
      int errorcode = SJJ1310.Commands.CommandA0.checkResponse(response);
  
      if (errorcode != 0) {
        log.error(SJJ1310.ErrorCodes.getInstance(errorcode), "Failed.", new Object[0]);
        log.debug("Message %s", new Object[] { sendBuff });
        log.debug("Response %s", new Object[] { response });
        throw new TAException(SJJ1310.ErrorCodes.getInstance(errorcode), "Failed.");
      } 
      
      String[] result = new String[2];
      Bytes bbuff = new Bytes(response);
      bbuff.setOffset(4);
      
      // Same split as above: the last 16 characters of the response become the second result.
      result[0] = bbuff.ReadString(bbuff.remainLength() - 16);
      if (result[0] == null) {
        log.error(ErrorCodes.FRMERR_SOCKET, "Response Buffer abnormal.", new Object[0]);
        log.debug("Message %s", new Object[] { sendBuff });
        log.debug("Response %s", new Object[] { response });
        throw new TAException(ErrorCodes.FRMERR_SOCKET, "Response Buffer abnormal.");
      } 
      
      result[1] = bbuff.ReadString();
      if (result[1] == null) {
        log.error(ErrorCodes.FRMERR_SOCKET, "Response Buffer abnormal.", new Object[0]);
        log.debug("Message %s", new Object[] { sendBuff });
        log.debug("Response %s", new Object[] { response });
        throw new TAException(ErrorCodes.FRMERR_SOCKET, "Response Buffer abnormal.");
      } 
  
      return result;
    }

    

    
	/**
	 * 
	 * 生成密钥（A0 指令）
	 * 
	 * @param algFlag
	 *            密钥类型，须为 {@link SJJ1310.KeyType} 中的取值
	 * @param lmkKeyFlag
	 *            密钥，经 KeyUtil.getKey 转换后送入指令
	 * @param lmkKeyType
	 *            LMK 密钥标识，取值为 'L'、'P'、'R'、'T'、'U'、'X'、'Y'、'Z'
	 * @param pairLen
	 *            大于 0 且小于 2048 时，以 K%04d 格式与密钥标签一同送入指令；否则不送
	 * @param lbl
	 *            密钥标签，最长16字节，超出部分被截掉
	 * @return 如下格式的字符串数组：
	 *         <ol>
	 *         <li><code>String</code> 第一段输出数据</li>
	 *         <li><code>String</code> 第二段输出数据</li>
	 *         <li><code>String</code> 16个字符的校验值</li>
	 *         </ol>
	 * @throws TAException
	 */
	public String[] A0_GenWorkKey(int algFlag, Object lmkKeyFlag, char lmkKeyType,
			int pairLen, String lbl) throws TAException {
		// The key type goes into the command as three hex digits (%03X), so only values listed in
		// the key type set are accepted.
		if(!SJJ1310.KeyType.hasValue(algFlag))
		{
			log.error(ErrorCodes.FRMERR_PARAMETER_VALUE, 
					"Value of parameter keyType <%#X> Invalid.", algFlag);
			throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE, 
					"Value of parameter keyType <%#X> Invalid.", algFlag);
		}
		byte[] send, rcv;
		String fmt;
		switch (lmkKeyType)
		{
		case 'R':
		case 'X': case 'Y':
		case 'T':case 'L':
		case 'Z':case 'U':
		case 'P':
			break;
		default:
			log.error(ErrorCodes.FRMERR_PARAMETER_VALUE, 
					"Value of parameter lmkKeyFlag <%c> Invalid", lmkKeyType);
			throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE, 
					"Value of parameter lmkKeyFlag <%c> Invalid", lmkKeyType);
		}
		Bytes bData;
		// Only a pairLen strictly between 0 and 2048 adds the K field with a label; 0, negative
		// values and 2048 or more all send the shorter command with no label.
		if (pairLen <= 0 || pairLen >= 2048) {
			// The LMK identifier is put into the command twice, on either side of the converted
			// key.
			fmt = "1%03X%c%s%c"; // fmt是指令格式
			bData = SJJ1310.Commands.CommandA0.packageBuffer(fmt, algFlag, lmkKeyType, 
					KeyUtil.getKey(lmkKeyFlag), lmkKeyType);
		} else {
			// A null label is sent as an empty label with a two-digit length of 00, so the K field
			// is always complete.
			if (lbl == null ) lbl = "";
			if (lbl.length() > 16) {
				log.warn("Length of keyLable <%d> too large.", lbl.length());
				// The label is cut to 16 characters so its length always fits the two-digit %02d
				// field.
				lbl = lbl.substring(0, 16);
			}
			fmt = "1%03X%c%s%cK%04d%02d%s";
			bData = SJJ1310.Commands.CommandA0.packageBuffer(fmt, algFlag, lmkKeyType,
					KeyUtil.getKey(lmkKeyFlag), lmkKeyType, pairLen,
					lbl.length(), lbl);
		}

		send = bData.getBytes();
		rcv = comm.buffSwap(send);
		int iErr = SJJ1310.Commands.CommandA0.checkResponse(rcv);
		if (iErr != 0) {
			log.error(SJJ1310.ErrorCodes.getInstance(iErr), "Failed.");
			log.debug("Message %s", (Object) send);
			log.debug("Response %s", (Object) rcv);
			throw new TAException(SJJ1310.ErrorCodes.getInstance(iErr), "Failed.");
		}

		String[] keyBlock = new String[3];
		// 获取密钥
		Bytes bRet = new Bytes(rcv);
		bRet.setOffset(4);
		// The response after the 4-character header ends in a 16-character check value; half of
		// what comes before it is read here as the first block. Example: 52 characters remaining
		// gives (52 - 16) / 2 = 18 characters.
		keyBlock[0] = bRet.ReadString((bRet.remainLength() - 16) / 2);
		if(keyBlock[0] == null)
		{
			log.error(ErrorCodes.FRMERR_SOCKET, "Response Buffer abnormal.");
			log.debug("Message %s", (Object) send);
			log.debug("Response %s", (Object) rcv);
			throw new TAException(ErrorCodes.FRMERR_SOCKET,
					"Response Buffer abnormal.");
		}
		// Whatever lies between the first block and the last 16 characters becomes the second
		// block, so an odd-length middle part makes this block one character longer than the
		// first.
		keyBlock[1] = bRet.ReadString(bRet.remainLength()-16);
		// This tests keyBlock[0] again, which already passed above, so a null second block is not
		// caught here.
		if(keyBlock[0] == null)
		{
			log.error(ErrorCodes.FRMERR_SOCKET, "Response Buffer abnormal.");
			log.debug("Message %s", (Object) send);
			log.debug("Response %s", (Object) rcv);
			throw new TAException(ErrorCodes.FRMERR_SOCKET,
					"Response Buffer abnormal.");
		}
		keyBlock[2] = bRet.ReadString();
		// The check value must be exactly the 16 characters left; any other count means the length
		// split above did not match the response.
		if(keyBlock[2] == null || keyBlock[2].length()!=16)
		{
			log.error(ErrorCodes.FRMERR_SOCKET, "Response Buffer abnormal.");
			log.debug("Message %s", (Object) send);
			log.debug("Response %s", (Object) rcv);
			throw new TAException(ErrorCodes.FRMERR_SOCKET,
					"Response Buffer abnormal.");
		}
		return keyBlock;
	}
	
	/**
	 * 
	 * 数据加密（D3 指令）
	 * 
	 * @param type
	 *            算法类型，0-3；为 1、2、3 时须给出 IV
	 * @param srcKeyType
	 *            源密钥类型，须为 {@link SJJ1310.KeyType} 中的取值
	 * @param keyIndex
	 *            int 时为密钥索引（1-2048，以 K%04d 格式送出）；String 时原样送出
	 * @param disperFactor
	 *            分散因子，每16个字符为一级
	 * @param algID
	 *            会话类型，0-4；为 1、2 时须给出4个字符的会话因子
	 * @param sessionFactor
	 *            会话因子
	 * @param padFlag
	 *            填充标识
	 * @param inData
	 *            数据，不可为空
	 * @param iv
	 *            初始化变量IV，16或32个字符；type 为 0 时不用
	 * @return 加密后的密文。
	 * @throws TAException
	 */
	public String[] DataEnc_D3(int type, int srcKeyType,Object keyIndex , String disperFactor, int algID,String sessionFactor,
    		int padFlag,String inData,String iv) throws TAException
	{
		if(type <0 || type>3)
		{
			log.error("Value of parameter algType <%d> Invalid.", type);
			throw new TAException("Value of parameter algType <%d> Invalid.", type);
		}
		if(!SJJ1310.KeyType.hasValue(srcKeyType))
		{
			log.error("Value of parameter srcKeyType <%#X> Invalid.", srcKeyType);
			throw new TAException("Value of parameter srcKeyType <%#X> Invalid.", srcKeyType);
		}
		String mkIdx = null;
		// Integer indexes are formatted as K plus four digits, for example 7 becomes K0007. String
		// indexes are sent unchecked.
		if(keyIndex instanceof Integer)
		{
			if(((Integer)keyIndex).intValue()>2048 || ((Integer)keyIndex).intValue()<1)
			{
				log.error("Value of parameter srcKeyIndex Invalid, between '1' and '2048'");
				throw new TAException("Value of parameter keyIndex Invalid, between '1' and '2048'");
			}
			mkIdx = String.format("K%04d", (Integer)keyIndex);
		}else if(keyIndex instanceof String)
		{
			mkIdx = (String)keyIndex;
		}else{
			log.error("Type of parameter srcKey Invalid,it must be 'int' or 'String'.");
			throw new TAException("Type of parameter srcKey Invalid, it must be 'int' or 'String'.");
		}
		if(algID < 0 || algID > 4)
		{
			log.error("Value of parameter sessionType <%d> Invalid.", algID);
			throw new TAException("Value of parameter sessionType <%d> Invalid.", algID);
		}
		if(algID == 1 || algID == 2)
		{
			// The session factor is checked only for session types 1 and 2, so it may be null for
			// the others.
			if(sessionFactor.length()!= 4)
			{
				log.error("Value of parameter sessionFactor <%s> Invalid.", sessionFactor);
				throw new TAException("Value of parameter sessionFactor <%s> Invalid.", sessionFactor);
			}
		}
		// Accepted padFlag values are 0 through 5, 10 and 11 (negatives are not rejected); it is
		// sent as two decimal digits.
		if((padFlag>5 && padFlag<10) || padFlag>11)
		{
			log.error("Value of parameter padFlag <%d> Invalid.", padFlag);
			throw new TAException("Value of parameter padFlag <%d> Invalid.", padFlag);
		}
		if(inData.length() == 0)
		{
			log.error("Value of parameter inData <%s> Invalid.", inData);
			throw new TAException("Value of parameter inData <%s> Invalid.", inData);
		}
		if(type ==1 || type ==2 || type ==3 )
		{
			if(iv.length()!=16 && iv.length()!=32)
			{
				log.error("Value of parameter IV <%s> Invalid.", iv);
				throw new TAException("Value of parameter IV <%s> Invalid.", iv);
			}
		}else{
			// With type 0 the IV is cleared, so a caller's IV is ignored and the final %s adds
			// nothing.
			iv = "";
		}
		Bytes bData;
		String fmt;
		if(algID != 1 && algID != 2)
		{
			// When the session type is not 1 or 2, the session factor field is left out of the
			// command completely.
			fmt = "%02d%03X%s%02d%s%02d%02d%04X%s%s";
			// The data length goes out as four hex digits of byte count, so inData is taken as a
			// hex string with two characters per byte. Example: 32 characters are sent as 0010.
			bData = SJJ1310.Commands.CommandD3.packageBuffer(fmt,type,srcKeyType,mkIdx,
					disperFactor.length()/16, disperFactor,algID,padFlag,inData.length()/2,inData, iv);
		}else{
			fmt = "%02d%03X%s%02d%s%02d%s%02d%04X%s%s";
			bData = SJJ1310.Commands.CommandD3.packageBuffer(fmt,type,srcKeyType,mkIdx,
					disperFactor.length()/16, disperFactor,algID,sessionFactor,padFlag,inData.length()/2,inData, iv);
		}
		
		byte[] send = bData.getBytes();
		byte[] rcv = comm.buffSwap(send);
		int iErr = SJJ1310.Commands.CommandD3.checkResponse(rcv);
		if (iErr != 0) {
			log.error(SJJ1310.ErrorCodes.getInstance(iErr), "Failed.");
			log.debug("Message %s",(Object)send);
			log.debug("Response %s",(Object)rcv);
			throw new TAException(SJJ1310.ErrorCodes.getInstance(iErr), "Failed.");
		}

		String[] retVal = new String[1];
		// 获取输出数据Cipher
		Bytes bRet = new Bytes(rcv);
		bRet.setOffset(4);
		// Four hex characters after the 4-character header give the output length in bytes; it is
		// doubled because the data is read as two characters per byte. Example: "0010" means 16
		// bytes, so 32 characters are read.
		retVal[0] = bRet.ReadString(bRet.ReadInteger(4, 16) * 2);
		if(retVal[0]==null)
		{
			log.error("Response Buffer abnormal.");
			log.debug("Message %s",(Object)send);
			log.debug("Response %s",(Object)rcv);
			throw new TAException("Response Buffer abnormal.");
		}
		return retVal;				
	}
	
	/**
	 * 
	 * 数据解密（D4 指令）
	 * 
	 * @param type
	 *            算法类型，0-3；为 1、2、3 时须给出 IV
	 * @param srcKeyType
	 *            源密钥类型，须为 {@link SJJ1310.KeyType} 中的取值
	 * @param keyIndex
	 *            int 时为密钥索引（1-2048，以 K%04d 格式送出）；String 时原样送出
	 * @param disperFactor
	 *            分散因子，长度为0或16的倍数
	 * @param sessionType
	 *            会话类型，0-4；为 1、2 时须给出4个字符的会话因子
	 * @param sessionFactor
	 *            会话因子
	 * @param padFlag
	 *            填充标识
	 * @param cipher
	 *            密文，不可为空
	 * @param iv
	 *            初始化变量IV，16或32个字符；type 为 0 时不用
	 * @return 解密后的明文
	 * @throws TAException
	 */
	public String[] DataDec_D4(int type, int srcKeyType,
			Object keyIndex, String disperFactor, int sessionType,
			String sessionFactor, int padFlag, String cipher, String iv)
			throws TAException {
		if (type < 0 || type > 3) {
			log.error("Value of parameter algType <%d> Invalid.", type);
			throw new TAException("Value of parameter algType <%d> Invalid.",
					type);
		}
		if (!SJJ1310.KeyType.hasValue(srcKeyType)) {
			log.error("Value of parameter srcKeyType <%#X> Invalid.",
					srcKeyType);
			throw new TAException("Value of parameter srcKeyType <%#X> Invalid.",
					srcKeyType);
		}
		String mkIdx = null;
		if (keyIndex instanceof Integer) {
			if (((Integer) keyIndex).intValue() > 2048
					|| ((Integer) keyIndex).intValue() < 1) {
				log
						.error("Value of parameter srcKeyIndex Invalid, between '1' and '2048'");
				throw new TAException(
						"Value of parameter srcKeyIndex Invalid, between '1' and '2048'");
			}
			mkIdx = String.format("K%04d", (Integer) keyIndex);
		} else if (keyIndex instanceof String) {
			mkIdx = (String) keyIndex;
		} else {
			log.error(
					"Type of parameter srcKey Invalid, 'int' or 'String'.");
			throw new TAException(
					"Type of parameter srcKey Invalid, 'int' or 'String'.");
		}
		// Dispersion data must be empty or made of whole 16-character levels, since the level
		// count is sent as length / 16.
		if (disperFactor.length() != 0 && disperFactor.length() % 16 != 0) {
			log.error("Value of parameter disperFactor <null> Invalid.",
					disperFactor);
			throw new TAException(
					"Value of parameter disperFactor <null> Invalid.",
					disperFactor);
		}
		if (sessionType < 0 || sessionType > 4) {
			log
					.error("Value of parameter sessionType <%d> Invalid.",
							sessionType);
			throw new TAException(
					"Value of parameter sessionType <%d> Invalid.", sessionType);
		}
		if (sessionType == 1 || sessionType == 2) {
			if ( sessionFactor.length() != 4) {
				log.error(
						"Value of parameter sessionFactor <%s> Invalid.",
						sessionFactor);
				throw new TAException(
						"Value of parameter sessionFactor <%s> Invalid.",
						sessionFactor);
			}
		}
		if ((padFlag > 5 && padFlag < 10) || padFlag > 11) {
			log.error("Value of parameter padFlag <%d> Invalid.", padFlag);
			throw new TAException("Value of parameter padFlag <%d> Invalid.",
					padFlag);
		}
		if (cipher.length() == 0) {
			log.error("Value of parameter cipher <null> Invalid.", cipher);
			throw new TAException(
					"Value of parameter cipher <null> Invalid.", cipher);
		}
		if (type == 1 || type == 2 || type == 3) {
			if (iv.length() != 16 && iv.length() != 32) {
				log.error("Value of parameter IV <%s> Invalid.", iv);
				throw new TAException("Value of parameter IV <%s> Invalid.", iv);
			}
		} else {
			iv = "";
		}
		Bytes bData;
		String fmt;
		if (sessionType != 1 && sessionType != 2) {
			fmt = "%02d%03X%s%02d%s%02d%02d%04X%s%s";
			bData = SJJ1310.Commands.CommandD4.packageBuffer(fmt, type,
					srcKeyType, mkIdx, disperFactor.length() / 16,
					disperFactor, sessionType, padFlag, cipher
							.length() / 2, cipher, iv);
		} else {
			fmt = "%02d%03X%s%02d%s%02d%s%02d%04X%s%s";
			bData = SJJ1310.Commands.CommandD4.packageBuffer(fmt, type,
					srcKeyType, mkIdx, disperFactor.length() / 16,
					disperFactor, sessionType, sessionFactor, padFlag,
					cipher.length() / 2, cipher, iv);
		}

		byte[] send = bData.getBytes();
		byte[] rcv = comm.buffSwap(send);
		int iErr = SJJ1310.Commands.CommandD4.checkResponse(rcv);
		if (iErr != 0) {
			log.error(SJJ1310.ErrorCodes.getInstance(iErr), "Failed.");
			log.debug("Message %s",(Object)send);
			log.debug("Response %s",(Object)rcv);
			throw new TAException(SJJ1310.ErrorCodes.getInstance(iErr), "Failed.");
		}

		String[] retVal = new String[1];
		// 获取输出数据
		Bytes bRet = new Bytes(rcv);
		bRet.setOffset(4);
		// The length field is parsed here as four hex characters and doubled into a character
		// count, in the same way as for encryption.
		retVal[0] = bRet.ReadString(Integer.parseInt(bRet.ReadString(4), 16) * 2);
		if (retVal[0] == null) {
			log.error("Response Buffer abnormal.");
			log.debug("Message %s", (Object) send);
			log.debug("Response %s", (Object) rcv);
			throw new TAException("Response Buffer abnormal.");
		}
		return retVal;
	}

	/**
	 * 
	 * MAC的检验（D1 指令）
	 * 
	 * @param type
	 *            算法类型，1 或 3
	 * @param macType
	 *            MAC类型
	 * @param srcKeyType
	 *            源密钥类型，须为 {@link SJJ1310.KeyType} 中的取值
	 * @param keyIndex
	 *            int 时为密钥索引（1-2048，以 K%04d 格式送出）；String 时原样送出
	 * @param disperFactor
	 *            分散因子，长度为0或16的倍数
	 * @param sessionType
	 *            会话类型，0-4；为 1、2 时须给出4个字符的会话因子
	 * @param sessionFactor
	 *            会话因子
	 * @param padFlag
	 *            填充标识
	 * @param inData
	 *            计算MAC的数据，不可为空
	 * @param iv
	 *            初始化变量IV，16或32个字符
	 * @param MAC
	 *            待检验的MAC，不可为空
	 * @return 响应码为 "00" 时为 true，否则为 false
	 * 
	 * @throws TAException
	 */
	public boolean CheckMAC_D1(int type, int macType, int srcKeyType,Object keyIndex,
			String disperFactor, int sessionType, String sessionFactor, int padFlag,
			String inData, String iv, String MAC) throws TAException {

		if (type != 1 && type != 3) {
			log.error("Value of parameter algType <%d> Invalid.", type);
			throw new TAException("Value of parameter algType <%d> Invalid.", type);
		}
		if (!SJJ1310.KeyType.hasValue(srcKeyType)) {
			log.error("Value of parameter srcKeyType <%#X> Invalid.",
					srcKeyType);
			throw new TAException("Value of parameter srcKeyType <%#X> Invalid.",
					srcKeyType);
		}
		String mkIdx = null;
		if (keyIndex instanceof Integer) {
			if (((Integer) keyIndex).intValue() > 2048
					|| ((Integer) keyIndex).intValue() < 1) {
				log
						.error("Value of parameter srcKeyIndex Invalid, between '1' and '2048'");
				throw new TAException(
						"Value of parameter srcKeyIndex Invalid, between '1' and '2048'");
			}
			mkIdx = String.format("K%04d", (Integer) keyIndex);
		} else if (keyIndex instanceof String) {
			mkIdx = (String) keyIndex;
		} else {
			log.error(
					"Type of parameter srcKey Invalid, 'int' or 'String'.");
			throw new TAException(
					"Type of parameter srcKey Invalid, 'int' or 'String'.");
		}
		if (disperFactor.length() != 0
				&& disperFactor.length() % 16 != 0) {
			log.error(
					"Value of parameter disperFactor <null> Invalid.",
					disperFactor);
			throw new TAException(
					"Value of parameter disperFactor <null> Invalid.",
					disperFactor);
		}
		if (sessionType < 0 || sessionType > 4) {
			log
					.error("Value of parameter sessionType <%d> Invalid.",
							sessionType);
			throw new TAException(
					"Value of parameter sessionType <%d> Invalid.", sessionType);
		}
		if ((sessionType == 1 || sessionType == 2)) {
			if ( sessionFactor.length() != 4) {
				log.error(
						"Value of parameter sessionFactor <%s> Invalid.",
						sessionFactor);
				throw new TAException(
						"Value of parameter sessionFactor <%s> Invalid.",
						sessionFactor);
			}
		}
		if ((padFlag > 5 && padFlag < 10) || padFlag > 11) {
			log.error("Value of parameter padFlag <%d> Invalid.", padFlag);
			throw new TAException("Value of parameter padFlag <%d> Invalid.",
					padFlag);
		}
		if (inData.length() == 0) {
			log.error("Value of parameter inData <null> Invalid.", inData);
			throw new TAException(
					"Value of parameter inData <null> Invalid.", inData);
		}
		// D1 always needs an IV, because both of its types (1 and 3) use one.
		if (iv.length() != 16 && iv.length() != 32) {
			log.error("Value of parameter IV <%s> Invalid.", iv);
			throw new TAException("Value of parameter IV <%s> Invalid.", iv);
		}
		if (MAC.length() == 0) {
			log.error("Value of parameter MAC <null> Invalid.", MAC);
			throw new TAException("Value of parameter MAC <null> Invalid.", MAC);
		}
		Bytes bData;
		String fmt;
		if (sessionType != 1 && sessionType != 2) {
			// The MAC follows the IV at the end of the command, and macType is sent as two decimal
			// digits right after the algorithm type.
			fmt = "%02d%02d%03X%s%02d%s%02d%02d%04X%s%s%s";
			bData = SJJ1310.Commands.CommandD1.packageBuffer(fmt, type,
					macType, srcKeyType, mkIdx, disperFactor.length() / 16,
					disperFactor, sessionType, padFlag, inData.length() / 2,
					inData, iv, MAC);
		} else {
			fmt = "%02d%02d%03X%s%02d%s%02d%s%02d%04X%s%s%s";
			bData = SJJ1310.Commands.CommandD1.packageBuffer(fmt, type,
					macType, srcKeyType, mkIdx, disperFactor.length() / 16,
					disperFactor, sessionType, sessionFactor, padFlag,
					inData.length() / 2, inData, iv, MAC);
		}
		byte[] send = bData.getBytes();
		byte[] rcv = comm.buffSwap(send);

		// 00: the MAC verifies (true); 01: it does not (false); any other code throws.
		int rc = SJJ1310.Commands.CommandD1.checkResponse(rcv);
		if (rc != 0 && rc != 1) {
			log.error(SJJ1310.ErrorCodes.getInstance(rc), "Failed.");
			log.debug("Message %s", (Object) send);
			log.debug("Response %s", (Object) rcv);
			throw new TAException(SJJ1310.ErrorCodes.getInstance(rc), "Failed.");
		}
		return rc == 0; // 返回验证结果
	}
      
    

	/**
	 * 使用卡片密钥，生成MAC
	 *
	 * @param algType  算法类型
	 * @param padFlag  Padding方式
	 * @param srcKeyType  源卡片密钥类型。KT_SC813 / KT_RG813 /
	 * KT_ESP / KT_FT4435 / KT_SC838
	 * @param srcKey 源卡片密钥
	 * @param disperFactor 分散因子。其值为null或”长度为byte的 N倍即（8N）”的16进制字符串
	 * @param sessionType  会话密钥产生方式。KST_NULL / KST_RAN / KST_15RAN / KST_EXOR / KST_192 /
	 *                     KST_FACTOR;
	 * @param sessionFactor 会话因子。其值为null或”长度为byte的 2倍即（8 * 2）”或”长度为byte的 4倍即（8 * 4）”的16进制字符串
	 * @param keyLength 密钥长度。KL_SINLE  /KL_DOUBLE/ KL_THREE / KL_FORTE
	 *                  / KL_SIX
	 * @param inData 生成MAC的数据 建议使用16进制的String类型，长度在1K内
	 * @param IV    初始向量 使用CBC,CBCMAC,X919算法填值,长度为16或32。否则值为空字符串
	 * @return MAC信息由MAC校验值和新会话密钥组成，类型为字符串数组。当使用sessionType==KST_NULL时，返回的新会话密钥为null。
	 * @throws TAException
	 */
	public String[] GenMAC_S0
	(
		int algType, int keyLength, int srcKeyType, Object srcKey, String disperFactor, int sessionType,
		String sessionFactor, int padFlag, String inData, String IV
	) throws Exception
	{
		// 验证输入参数
		if (algType != 1 && algType != 3 && algType != 11) {
			log.error("Value of parameter algType <%d> Invalid.", algType);
			throw new TAException("Value of parameter algType <%d> Invalid.", algType);
		}

		// Null factors become empty strings so the length checks below and the %s fields in the
		// request do not fail on null.
		if (null == disperFactor) {
			disperFactor = "";
		}
		if (null == sessionFactor) {
			sessionFactor = "";
		}

		if (false == SJJ1310.KeyType.hasValue(srcKeyType)) {
			log.error("Value of parameter srcKeyType <%#X> Invalid.", srcKeyType);
			throw new TAException("Value of parameter srcKeyType <%#X> Invalid.", srcKeyType);
		}
		String srcKeyIndex = null;
		if (srcKey instanceof Integer) {
			if ((Integer)srcKey > 2048 || (Integer)srcKey < 1) {
				log.error("Value of parameter srcKeyIndex Invalid, between '1' and '2048'");
				throw new TAException("Value of parameter srcKeyIndex Invalid, between '1' and '2048'");
			}
			// A numeric index becomes a K prefix plus four digits. For example, 7 is sent as
			// "K0007" and 2048 as "K2048". A String is sent as given.
			srcKeyIndex = String.format("K%04d", (Integer)srcKey);
		} else if (srcKey instanceof String) {
			srcKeyIndex = (String)srcKey;
		} else {
			log.error("Type of parameter srcKey Invalid, 'int' or 'String'.");
			throw new TAException("Type of parameter srcKey Invalid, 'int' or 'String'.");
		}

		// The dispersal factor is either empty or made of whole 8-byte blocks, which is 16 hex
		// characters each. For example, 32 characters carry two blocks.
		if (disperFactor.length() != 0 && (disperFactor.length() % 16 != 0)) {
			log.error("Value of parameter disperFactor <null> Invalid.", disperFactor);
			throw new TAException("Value of parameter disperFactor <null> Invalid.", disperFactor);
		}

		if (sessionType < 0 || sessionType > 5) {
			log.error("Value of parameter sessionType <%d> Invalid.", sessionType);
			throw new TAException("Value of parameter sessionType <%d> Invalid.", sessionType);
		}
		// Session types 1, 2 and 5 need a session factor of 8 or 16 bytes (16 or 32 hex
		// characters). The same three types choose the request layout below that carries the
		// factor.
		if (sessionType == 1 || sessionType == 2 || sessionType == 5) {
			if (sessionFactor.length() != 16 && sessionFactor.length() != 32) {
				log.error("Value of parameter sessionFactor <%s> Invalid.", sessionFactor);
				throw new TAException("Value of parameter sessionFactor <%s> Invalid.", sessionFactor);
			}
		}

		if (padFlag > 5 && padFlag < 10 && padFlag > 11) {
			log.error("Value of parameter padFlag <%d> Invalid.", padFlag);
			throw new TAException("Value of parameter padFlag <%d> Invalid.", padFlag);
		}

		if (inData.length() == 0) {
			log.error("Value of parameter inData <null> Invalid.", inData);
			throw new TAException("Value of parameter inData <null> Invalid.", inData);
		}

		// 根据算法类型设置IV的值
		if (algType == 1 || algType == 3) {
			// Algorithm types 1 and 3 need an IV of 16 or 32 hex characters. Type 11 always sends
			// an empty IV, whatever the caller passed.
			if (IV.length() != 16 && IV.length() != 32) {
				log.error("Value of parameter IV <%s> Invalid.", IV);
				throw new TAException("Value of parameter IV <%s> Invalid.", IV);
			}
		} else {
			IV = new String();
		}

		Bytes buff = null;
		// The hex text becomes raw bytes, and the %04X length field counts those bytes, not hex
		// characters. For example, "A1B2C3" is 3 bytes and is sent as "0003".
		byte inBuff[] = Forms.hexStringToByte(inData);
		// 构造请求
		if (sessionType == 1 ||  sessionType == 2 || sessionType == 5) {
			// The field order must match the command layout: algorithm, key length, key type as 3
			// hex digits, key, factor count, factor, session type, session factor, pad flag, data
			// length. The raw data and then the IV follow.
			buff = SJJ1310.Commands.CommandS0.packageBuffer("%02d%02d%03X%s%02d%s%02d%s%02d%04X",
				algType, keyLength, srcKeyType, srcKeyIndex, disperFactor.length() / 16,
				disperFactor, sessionType, sessionFactor, padFlag, inBuff.length
			);
			// The data bytes must come before the IV, directly after the length field that counts
			// them.
			buff.writeBytes(inBuff);
			buff.writeString(IV);
		} else {
			// This layout is the same as the one above but without the session factor field, for
			// session types that take no factor.
			buff = SJJ1310.Commands.CommandS0.packageBuffer("%02d%02d%03X%s%02d%s%02d%02d%04X",
				algType, keyLength, srcKeyType, srcKeyIndex, disperFactor.length() / 16,
				disperFactor, sessionType, padFlag, inBuff.length
			);
			buff.writeBytes(inBuff);
			buff.writeString(IV);
		}

		// 发送接收
		byte[] sendBuff = buff.getBytes();
		// This sends the request and blocks for the device reply. A nonzero result from
		// checkResponse means the device refused the command.
		byte[] respBuff = comm.buffSwap(sendBuff);
		int	ret = SJJ1310.Commands.CommandS0.checkResponse(respBuff);
		if (ret != 0)
		{
			// The device code is mapped to an error. The full request and reply are logged only at
			// debug level before the exception is thrown.
			log.error(SJJ1310.ErrorCodes.getInstance(ret), "Failed.");
			log.debug("Message %s", sendBuff);
			log.debug("Response %s", respBuff);
			throw new TAException(SJJ1310.ErrorCodes.getInstance(ret), "Failed.");
		}

		// 解析响应
		String param[] = new String[2];
		buff  = new Bytes(respBuff);
		// The reply payload starts after the first 4 characters, which checkResponse has already
		// examined.
		buff.setOffset(4);

		// MAC长度：keyLength个位为0时取16，否则取个位数
		int macLen = (keyLength % 10 == 0) ? 16 : (keyLength % 10);
		param[0] = buff.ReadString(macLen * 2);
		if (param[0] == null) {
			log.error("Response Buffer abnormal.");
			log.debug("Message %s", sendBuff);
			log.debug("Response %s", respBuff);
			throw new TAException("Response Buffer abnormal.");
		}

		// The new session key is present only when bytes remain after the MAC. Otherwise param[1]
		// stays null, as with session type 0.
		if (buff.remainLength() > 0) {
			param[1] = buff.ReadString();
			if (param[0] == null) {
				log.error("Response Buffer abnormal.");
				log.debug("Message %s", sendBuff);
				log.debug("Response %s", respBuff);
				throw new TAException("Response Buffer abnormal.");
			}
		}

		return param;
	}

	/**
	 * 使用卡片密钥，生成MAC
	 *
	 * @param algType  算法类型
	 * @param padFlag  Padding方式
	 * @param srcKeyType  源卡片密钥类型。KT_SC813 / KT_RG813 /
	 * KT_ESP / KT_FT4435 / KT_SC838
	 * @param srcKey 源卡片密钥
	 * @param disperFactor 分散因子。其值为空字符串或”长度为byte的 N倍即（8N）”的16进制字符串
	 * @param sessionType  会话密钥产生方式。KST_NULL / KST_RAN / KST_15RAN / KST_EXOR / KST_192 /
	 *                     KST_FACTOR;
	 * @param sessionFactor 会话因子。其值为null或”长度为byte的 2倍即（8 * 2）”或”长度为byte的 4倍即（8 * 4）”的16进制字符串
	 * @param keyLength 密钥长度。KL_SINLE  /KL_DOUBLE/ KL_THREE / KL_FORTE
	 *                  / KL_SIX
	 * @param inData 生成MAC的数据
	 * @param IV    初始向量 使用CBC,CBCMAC,X919算法填值,长度为16或32。否则值为空字符串
	 * @return MAC信息由MAC校验值和新会话密钥组成，类型为字符串数组。当使用sessionType==KST_NULL时，返回的新会话密钥为null。
	 * @throws TAException
	 */
	public String[] GenMAC_S0
	(
			int algType, int keyLength, int srcKeyType, Object srcKey, String disperFactor, int sessionType,
			String sessionFactor, int padFlag, byte[] inData, String IV
	) throws TAException
	{
		// 验证输入参数
		if (algType != 1 && algType != 3 && algType != 11) {
			log.error("Value of parameter algType <%d> Invalid.", algType);
			throw new TAException("Value of parameter algType <%d> Invalid.", algType);
		}

		if (false == SJJ1310.KeyType.hasValue(srcKeyType)) {
			log.error("Value of parameter srcKeyType <%#X> Invalid.", srcKeyType);
			throw new TAException("Value of parameter srcKeyType <%#X> Invalid.", srcKeyType);
		}
		String srcKeyIndex = null;
		if (srcKey instanceof Integer) {
			if ((Integer)srcKey > 2048 || (Integer)srcKey < 1) {
				log.error("Value of parameter srcKeyIndex Invalid, between '1' and '2048'");
				throw new TAException("Value of parameter srcKeyIndex Invalid, between '1' and '2048'");
			}
			srcKeyIndex = String.format("K%04d", (Integer)srcKey);
		} else if (srcKey instanceof String) {
			srcKeyIndex = (String)srcKey;
		} else {
			log.error("Type of parameter srcKey Invalid, 'int' or 'String'.");
			throw new TAException("Type of parameter srcKey Invalid, 'int' or 'String'.");
		}

		if (disperFactor.length() != 0 && (disperFactor.length() % 16 != 0)) {
			log.error("Value of parameter disperFactor <null> Invalid.", disperFactor);
			throw new TAException("Value of parameter disperFactor <null> Invalid.", disperFactor);
		}

		if (sessionType < 0 || sessionType > 5) {
			log.error("Value of parameter sessionType <%d> Invalid.", sessionType);
			throw new TAException("Value of parameter sessionType <%d> Invalid.", sessionType);
		}
		if (sessionType == 1 || sessionType == 2 || sessionType == 5) {
			if (sessionFactor.length() != 16 && sessionFactor.length() != 32) {
				log.error("Value of parameter sessionFactor <%s> Invalid.", sessionFactor);
				throw new TAException("Value of parameter sessionFactor <%s> Invalid.", sessionFactor);
			}
		}

		if (padFlag > 5 && padFlag < 10 && padFlag > 11) {
			log.error("Value of parameter padFlag <%d> Invalid.", padFlag);
			throw new TAException("Value of parameter padFlag <%d> Invalid.", padFlag);
		}

		// Unlike the hex overload, this one takes raw bytes directly, so null is rejected here and
		// no hex conversion is done.
		if (inData == null || inData.length == 0) {
			log.error("Value of parameter inData <null> Invalid.", inData);
			throw new TAException("Value of parameter inData <null> Invalid.", inData);
		}

		// 根据算法类型设置IV的值
		if (algType == 1 || algType == 3) {
			if (IV.length() != 16 && IV.length() != 32) {
				log.error("Value of parameter IV <%s> Invalid.", IV);
				throw new TAException("Value of parameter IV <%s> Invalid.", IV);
			}
		} else {
			IV = new String();
		}

		Bytes buff = null;
		// 构造请求
		if (sessionType == 1 ||  sessionType == 2 || sessionType == 5) {
			buff = SJJ1310.Commands.CommandS0.packageBuffer("%02d%02d%03X%s%02d%s%02d%s%02d%04X",
					algType, keyLength, srcKeyType, srcKeyIndex, disperFactor.length() / 16,
					disperFactor, sessionType, sessionFactor, padFlag, inData.length
			);
			buff.writeBytes(inData);
			buff.writeString(IV);
		} else {
			buff = SJJ1310.Commands.CommandS0.packageBuffer("%02d%02d%03X%s%02d%s%02d%02d%04X",
					algType, keyLength, srcKeyType, srcKeyIndex, disperFactor.length() / 16,
					disperFactor, sessionType, padFlag, inData.length
			);
			buff.writeBytes(inData);
			buff.writeString(IV);
		}

		// 发送接收
		byte[] sendBuff = buff.getBytes();
		byte[] respBuff = comm.buffSwap(sendBuff);
		int	ret = SJJ1310.Commands.CommandS0.checkResponse(respBuff);
		if (ret != 0)
		{
			log.error(SJJ1310.ErrorCodes.getInstance(ret), "Failed.");
			log.debug("Message %s", sendBuff);
			log.debug("Response %s", respBuff);
			throw new TAException(SJJ1310.ErrorCodes.getInstance(ret), "Failed.");
		}

		// 解析响应
		String param[] = new String[2];
		buff  = new Bytes(respBuff);
		// Same offset as the hex overload: the MAC starts 4 characters into the reply.
		buff.setOffset(4);

		// MAC长度：keyLength个位为0时取16，否则取个位数
		int macLen = (keyLength % 10 == 0) ? 16 : (keyLength % 10);
		param[0] = buff.ReadString(macLen * 2);
		if (param[0] == null) {
			log.error("Response Buffer abnormal.");
			log.debug("Message %s", sendBuff);
			log.debug("Response %s", respBuff);
			throw new TAException("Response Buffer abnormal.");
		}

		if (buff.remainLength() > 0) {
			// The session key is optional and is read only if data remains, so param[1] may be
			// null.
			param[1] = buff.ReadString();
		}

		return param;
	}

	/**
	 * 将密钥服务中心，发送工作密钥到密码机中，将使用密钥加密上级密钥
	 * ( A8 )
	 *
	 * @param keyType   密钥种类 ZINI/ ZPK / ZTMK / ZMK / ZMK(VISA3) / ZAK ……
	 * @param zmkKey   加密密钥(使用ZPK或ZAK 密钥加密母密钥)
	 * @param encKeyByLmk  密钥密文(32字节密钥密文)
	 * @param keyFlag 颁发密钥标志
	 * @return [密钥密文(8/16/32 hex string),检验值(hex string)]（类型为字符串数组）
	 * @throws TAException     	密钥标志错误/密钥索引号错误
	 */
	public String[] exportWorkKey_A8
	(
		int keyType, Object zmkKey, Object encKeyByLmk, char keyFlag
	) throws TAException
	{
		if (false == SJJ1310.KeyType.hasValue(keyType)) {
			log.error("Value of parameter keyType <%#X> Invalid.", keyType);
			throw new TAException("Value of parameter keyType <%#X> Invalid.", keyType);
		}

		String zmkKeyStr = null;
		if (zmkKey instanceof Integer) {
			if ((Integer)zmkKey > 2048 || (Integer)zmkKey < 1) {
				log.error("Value of parameter zmkKeyIndex Invalid, between '1' and '2048'");
				throw new TAException("Value of parameter zmkKeyIndex Invalid, between '1' and '2048'");
			}
			zmkKeyStr = String.format("K%04d", (Integer)zmkKey);
		} else if (zmkKey instanceof String) {
			zmkKeyStr = (String)zmkKey;
		} else {
			log.error("Type of parameter srcKey Invalid, 'int' or 'String'.");
			throw new TAException("Type of parameter srcKey Invalid, 'int' or 'String'.");
		}

		String encKeyIndexByLmk = null;
		if (encKeyByLmk instanceof Integer) {
			if ((Integer)encKeyByLmk > 2048 || (Integer)encKeyByLmk < 1) {
				log.error("Value of parameter encKeyByLmkIndex Invalid, between '1' and '2048'");
				throw new TAException("Value of parameter encKeyByLmkIndex Invalid, between '1' and '2048'");
			}
			encKeyIndexByLmk = String.format("K%04d", (Integer)encKeyByLmk);
		} else if (encKeyByLmk instanceof String) {
			encKeyIndexByLmk = (String)encKeyByLmk;
		} else {
			log.error("Type of parameter srcKey Invalid, 'int' or 'String'.");
			throw new TAException("Type of parameter srcKey Invalid, 'int' or 'String'.");
		}
		// A8 accepts only the flags R, L, X, Y, Z and P. T, U and K fall through to the rejection,
		// the same as any unknown flag.
		switch (keyFlag)
		{
			case 'R':
			case 'L':
			case 'X':
			case 'Y':
			case 'Z':
			case 'P':
				break;
			case 'T':
			case 'U':
			case 'K':
			default:
				log.error("Value of parameter keyFlag <%c> Invalid.", keyFlag);
				throw new TAException("Value of parameter keyFlag <%c> Invalid.", keyFlag);
		}

		// The key type is sent as 3 hex digits, so 0x1 becomes "001". The key references follow
		// with no separator, so their lengths are fixed by their own formats.
		byte[] sendBuff = SJJ1310.Commands.CommandA8.packageBuffer("%03X%s%s%c",
			keyType, zmkKeyStr, encKeyIndexByLmk, keyFlag
		).getBytes();

		// 发送接收
		byte[] respBuff = comm.buffSwap(sendBuff);// 发送将生效的命令
		int	ret = SJJ1310.Commands.CommandA8.checkResponse(respBuff);
		if (ret != 0)
		{
			log.error(SJJ1310.ErrorCodes.getInstance(ret), "Failed.");
			log.debug("Message %s", sendBuff);
			log.debug("Response %s", respBuff);
			throw new TAException(SJJ1310.ErrorCodes.getInstance(ret), "Failed.");
		}

		// 解析响应
		String param[] = new String[2];
		Bytes buff  = new Bytes(respBuff);
		buff.setOffset(4);

		// 读取密钥密文（末尾16位为校验值）
		param[0] = buff.ReadString(buff.remainLength() - 16);// 密钥（密钥密文）
		if (param[0] == null) {
			log.error("Response Buffer abnormal.");
			log.debug("Message %s", sendBuff);
			log.debug("Response %s", respBuff);
			throw new TAException("Response Buffer abnormal.");
		}

		// 读取密钥校验值
		param[1] = buff.ReadString();// 校验值(KCV)
		if (param[0] == null || param[1].length() != 16) {
			log.error("Response Buffer abnormal.");
			log.debug("Message %s", sendBuff);
			log.debug("Response %s", respBuff);
			throw new TAException("Response Buffer abnormal.");
		}

		return param;
	}

	/**
	 * 将密钥服务中心，发送工作密钥到密码机中，由ZPK/ZAK加密工作密钥 ( A6 )
	 *
	 * @param keyType   密钥种类 ZINI/ ZPK / ZTMK / ZMK / ZMK(VISA3) / ZAK ……
	 * @param zmkKey   加密密钥(使用ZPK或ZAK 密钥加密母密钥)
	 * @param encKeyByZmk  密钥密文(32字节密钥密文)
	 * @param keyFlag 颁发密钥标志
	 * @param keyKind 密钥种类 S:发卡行与终端间存储器K:发卡行与终端间通信
	 * @param keyIndex MST 终端密钥索引 ( 'K' 种类时 ),密钥指定位置，'S'种类时为0
	 * @param keyLabel  密钥标签 ( 'K' 种类时 ) 'S'种类时为""
	 * @return [密钥密文(32 hex string),检验值(16 hex string)]（类型为字符串数组）
	 * @throws TAException     	密钥标志错误/密钥索引号错误
	 */
	public String[] importWorkKey_A6
	(
		int keyType, Object zmkKey, Object encKeyByZmk, char keyFlag, char keyKind,
		int keyIndex, String keyLabel
	) throws TAException
	{
		if (false == SJJ1310.KeyType.hasValue(keyType)) {
			log.error("Value of parameter keyType <%#X> Invalid.", keyType);
			throw new TAException("Value of parameter keyType <%#X> Invalid.", keyType);
		}

		String zmkKeyStr = null;
		if (zmkKey instanceof Integer) {
			if ((Integer)zmkKey > 2048 || (Integer)zmkKey < 1) {
				log.error("Value of parameter zmkKeyIndex Invalid, between '1' and '2048'");
				throw new TAException("Value of parameter zmkKeyIndex Invalid, between '1' and '2048'");
			}
			zmkKeyStr = String.format("K%04d", (Integer)zmkKey);
		} else if (zmkKey instanceof String) {
			zmkKeyStr = (String)zmkKey;
		} else {
			log.error("Type of parameter srcKey Invalid, 'int' or 'String'.");
			throw new TAException("Type of parameter srcKey Invalid, 'int' or 'String'.");
		}

		String encKeyIndexByZmk = null;
		if (encKeyByZmk instanceof Integer) {
			if ((Integer)encKeyByZmk > 2048 || (Integer)encKeyByZmk < 1) {
				log.error("Value of parameter encKeyByZmkIndex Invalid, between '1' and '2048'");
				throw new TAException("Value of parameter encKeyByZmkIndex Invalid, between '1' and '2048'");
			}
			encKeyIndexByZmk = String.format("K%04d", (Integer)encKeyByZmk);
		} else if (encKeyByZmk instanceof String) {
			encKeyIndexByZmk = (String)encKeyByZmk;
		} else {
			log.error("Type of parameter srcKey Invalid, 'int' or 'String'.");
			throw new TAException("Type of parameter srcKey Invalid, 'int' or 'String'.");
		}

		// A6 also accepts T and U, which A8 rejects, while K is still refused.
		switch (keyFlag)
		{
			case 'R':
			case 'L':
			case 'X':
			case 'Y':
			case 'Z':
			case 'P':
				break;
			case 'T':
			case 'U':
				break;
			case 'K':
			default:
				log.error("Value of parameter keyFlag <%c> Invalid.", keyFlag);
				throw new TAException("Value of parameter keyFlag <%c> Invalid.", keyFlag);
		}

		// Only key kind 'K' stores the key on the device, so only it needs an index from 1 to 2048
		// and a label of at most 16 characters. Other kinds ignore keyIndex and keyLabel.
		if (keyKind == 'K')
		{
			if (keyIndex > 2048 || keyIndex < 1)
			{
				log.error("Value of parameter keyIndex <%d> Invalid.", keyIndex);
				throw new TAException("Value of parameter keyIndex <%d> Invalid.", keyIndex);
			}
			if (keyLabel.length() > 16)
			{
				log.error("Value of parameter keyLabel <%s> Invalid.", keyLabel);
				throw new TAException("Value of parameter keyLabel <%s> Invalid.", keyLabel);
			}
		}

		Bytes buff = null;
		if (keyKind == 'K')
		{    // 存储密钥
			// The stored form appends the kind, the index as 4 digits, and the label length as 2
			// digits before the label. For example, index 5 with label "ABC" is sent as "0005"
			// then "03ABC".
			buff =  SJJ1310.Commands.CommandA6.packageBuffer("%03X%s%s%c%c%04d%02d%s", keyType,
				zmkKeyStr, encKeyIndexByZmk, keyFlag, keyKind,
				keyIndex, keyLabel.length(), keyLabel
			);
		}
		else
		{    //  加载
			// The load form ends right after keyFlag, so keyKind itself is not sent.
			buff =  SJJ1310.Commands.CommandA6.packageBuffer("%03X%s%s%c", keyType, zmkKeyStr, encKeyIndexByZmk, keyFlag);
		}

		// 发送接收
		byte[] sendBuff = buff.getBytes();
		byte[] respBuff = comm.buffSwap(sendBuff);// 发送将生效的命令
		int	ret = SJJ1310.Commands.CommandA6.checkResponse(respBuff);
		if (ret != 0)
		{
			log.error(SJJ1310.ErrorCodes.getInstance(ret), "Failed.");
			log.debug("Message %s", sendBuff);
			log.debug("Response %s", respBuff);
			throw new TAException(SJJ1310.ErrorCodes.getInstance(ret), "Failed.");
		}

		// 解析响应
		String param[] = new String[2];
		buff  = new Bytes(respBuff);
		buff.setOffset(4);

		// 读取密钥密文（末尾16位为校验值）
		param[0] = buff.ReadString(buff.remainLength() - 16);// 密钥（密钥密文）
		if (param[0] == null) {
			log.error("Response Buffer abnormal.");
			log.debug("Message %s", sendBuff);
			log.debug("Response %s", respBuff);
			throw new TAException("Response Buffer abnormal.");
		}

		// 读取密钥校验值
		param[1] = buff.ReadString();// 校验值(KCV)
		if (param[1] == null || param[1].length() != 16) {
			log.error("Response Buffer abnormal.");
			log.debug("Message %s", sendBuff);
			log.debug("Response %s", respBuff);
			throw new TAException("Response Buffer abnormal.");
		}

		return param;
	}

	/**
	 * 加载打印格式( PA )
	 *
	 */
	public String[] loadPrintFormat_PA(String data) throws TAException
	{
		// Empty print data is rejected before any request is built.
		if (data.length() == 0)
		{
			log.error("Value of parameter data <%s> Invalid.", data);
			throw new TAException("Value of parameter data <%s> Invalid.", data);
		}

		// The print format text is sent as given, with no length prefix.
		Bytes buff =  SJJ1310.Commands.CommandPA.packageBuffer("%s", data);

		// 发送接收
		byte[] sendBuff = buff.getBytes();
		byte[] respBuff = comm.buffSwap(sendBuff);// 发送将生效的命令
		int	ret = SJJ1310.Commands.CommandPA.checkResponse(respBuff);
		if (ret != 0)
		{
			log.error(SJJ1310.ErrorCodes.getInstance(ret), "Failed.");
			log.debug("Message %s", sendBuff);
			log.debug("Response %s", respBuff);
			throw new TAException(SJJ1310.ErrorCodes.getInstance(ret), "Failed.");
		}

		// 解析响应数据
		buff  = new Bytes(respBuff);
		// The PA reply is read from offset 2, not 4 like the other commands, and the remaining
		// text must be exactly 2 characters long.
		buff.setOffset(2);

		// 读取响应结果
		String param[] = new String[1];
		param[0] = buff.ReadString();
		if (param[0] == null || param[0].length() != 2)
		{
			log.error("Response Buffer abnormal.");
			log.debug("Message %s", sendBuff);
			log.debug("Response %s", respBuff);
			throw new TAException("Response Buffer abnormal.");
		}

		return param;
	}

    /**
     * 界面输出密钥：输出为可识别的变量名，密钥必须在密码机内存在
     *
     * @param keyType       密钥类型
     * @param cipherByLmk　　需要输出名称的密钥密文
     * @param keyName       密钥名称
     * @return 密钥名称
     * @throws TAException
     */
    public String NF_printKeyLetter(int keyType, String cipherByLmk, String... keyName) throws TAException {
        // 参数校验
        if (!SJJ1310.KeyType.hasValue(keyType)) {
            // 密钥类型非法
            log.error("Value of parameter keyType <%#X> Invalid.", keyType);
            throw new TAException("Value of parameter keyType <%#X> Invalid.", keyType);
        }

        if (cipherByLmk == null) {
            // 密文错误
            log.error("Value of parameter cipherByLmk <null> Invalid.");
            throw new TAException("Value of parameter cipherByLmk <null> Invalid.");
        }

        // 生成请求报文
        Bytes buffer = SJJ1310.Commands.CommandNF.packageBuffer("%03X%s", keyType, cipherByLmk);
        // Names are joined with ';' between them and none after the last, e.g. {"A","B"} gives
        // "A;B". With no names, nothing is appended after the ciphertext.
        for (int i = 0; i < keyName.length; i++) {
            if (i + 1 == keyName.length) {
                buffer.writeString("%s", keyName[i]);
            } else {
                buffer.writeString("%s", keyName[i]);
                buffer.writeString("%c", ';');
            }
        }
        byte[] NF = buffer.getBytes();

        // Write and read share one session, so the responses belong to this request.
        Session session = comm.openSession();

        // 发送请求报文
        session.bufferWrite(NF);

        // 接收响应报文
        byte[] NFr = session.bufferRead();
        byte[] NFr2 = null;

        int errCode;
        // 应答码错误
        if ((errCode = SJJ1310.Commands.CommandNF.checkResponse(NFr)) != 0) {
            log.error(SJJ1310.ErrorCodes.getInstance(errCode), "Failed.");
            log.debug("Message %s", NF);
            log.debug("Response %s", NFr);
            throw new TAException(SJJ1310.ErrorCodes.getInstance(errCode), "Failed.");
        }

        // 解析响应报文
        Bytes recv = new Bytes(NFr);
        // Skips the first 4 bytes of the response before reading, as the other parsers here do
        // with offset 4; the key name must then come back as exactly 8 characters.
        recv.setOffset(4);
        String keyNameRes = recv.ReadString();

        // 响应报文异常，返回的字符串不是8个字节
        if (keyNameRes == null || keyNameRes.length() != 8) {
            log.error("Response Buffer abnormal.");
            log.debug("Message %s", NF);
            log.debug("Response %s", NFr);
            throw new TAException("Response Buffer abnormal.");
        }

        // 接收第二条响应报文
        NFr2 = session.bufferRead();
        comm.closeSession(session);

        if ((errCode = SJJ1310.Commands.CommandNFr.checkResponse(NFr2)) != 0) {
            log.error(SJJ1310.ErrorCodes.getInstance(errCode), "Failed.");
            log.debug("Message %s", NF);
            log.debug("Response %s", NFr2);
            throw new TAException(SJJ1310.ErrorCodes.getInstance(errCode), "Failed.");
        }

        return keyNameRes;
    }

    /**
     * 本地导入、打印密钥
     *
     * @param keyType  密钥类型
     * @param keyFlag  密钥标志
     * @param keyArray 密钥
     * @return CV， 密钥密文， 密钥校验值， 输出CV
     * @throws Exception
     */
    public String[] printKey_A2(int keyType, char keyFlag, String... keyArray) throws Exception {
        // 参数校验
        if (!SJJ1310.KeyType.hasValue(keyType)) {
            // 密钥类型非法
            log.error("Value of parameter keyType <%#X> Invalid.", keyType);
            throw new TAException("Value of parameter keyType <%#X> Invalid.", keyType);
        }
        // T and U fall through to the same break as X, Y and Z, so all five are accepted alike.
        // Any other flag is rejected before the device is contacted.
        switch (keyFlag) {
            case 'T':
            case 'U':
                break;
            case 'X':
            case 'Y':
            case 'Z':
                break;
            default:
                // 密钥标志非法，终止
                log.error("Value of parameter keyFlag <%c> Invalid.", keyFlag);
                throw new TAException("Value of parameter keyFlag <%c> Invalid.", keyFlag);
        }

        StringBuilder split = new StringBuilder();
        for (String str : keyArray) {
            split.append(str + ";");
        }
        // Drops the trailing ';' so the elements are joined as "a;b;c". keyArray must hold at
        // least one element: with none, the builder is empty and deleteCharAt(-1) throws before
        // any request is sent.
        split.deleteCharAt(split.length() - 1);

        // 生成请求报文
        Bytes buffer = SJJ1310.Commands.CommandA2.packageBuffer("%03X%c%s", keyType, keyFlag, split);
        byte[] A2 = buffer.getBytes();

        byte[] A2r;

        Session session = comm.openSession();

        // 发送请求报文
        session.bufferWrite(A2);

        // 接收响应报文
        A2r = session.bufferRead();
        int errCode;
        String[] result = new String[4];

        // 应答码错误
        if ((errCode = SJJ1310.Commands.CommandA2.checkResponse(A2r)) != 0) {
            log.error(SJJ1310.ErrorCodes.getInstance(errCode), "Failed.");
            log.debug("Message %s", A2);
            log.debug("Response %s", A2r);
            throw new TAException(SJJ1310.ErrorCodes.getInstance(errCode), "Failed.");
        }

        // 解析响应报文
        Bytes recv = new Bytes(A2r);
        recv.setOffset(2);

        // 解析CV
        result[0] = recv.ReadString(2);
        if (result[0] == null || result[0].length() != 2) {  // 响应报文异常
            log.error("Response Buffer abnormal.");
            log.debug("Message %s", A2);
            log.debug("Response %s", A2r);
            throw new TAException("Response Buffer abnormal.");
        }

        // 解析密钥密文
        result[1] = recv.ReadString(recv.remainLength() - 8);
        if (result[1] == null || (result[1].length() != 16 && result[1].length() != 33 && result[1].length() != 49)) {
            // 响应报文异常
            log.error("Response Buffer abnormal.");
            log.debug("Message %s", A2);
            // The ciphertext length read above can be 16, 33 or 49 characters. Anything else means
            // the response layout did not match and is rejected before the check value is read.
            log.debug("Response %s", A2r);
            throw new TAException("Response Buffer abnormal.");
        }

        // 解析校验值密文
        result[2] = recv.ReadString();
        if (result[2] == null || result[2].length() != 8) {
            // 响应报文异常
            log.error("Response Buffer abnormal.");
            log.debug("Message %s", A2);
            log.debug("Response %s", A2r);
            throw new TAException("Response Buffer abnormal.");
        }

        // CV为"00"时，密码机会再返回一条响应报文
        if (result[0].equals("00")) {
            A2r = session.bufferRead();
        }

        // The session is closed only after the optional second read, because that read must use
        // the same session as the request.
        comm.closeSession(session);

        if ((errCode = SJJ1310.Commands.CommandAY.checkResponse(A2r)) != 0) {
            log.error(SJJ1310.ErrorCodes.getInstance(errCode), "Failed.");
            log.debug("Message %s", A2);
            log.debug("Response %s", A2r);
            throw new TAException(SJJ1310.ErrorCodes.getInstance(errCode), "Failed.");
        }

        Bytes recv2 = new Bytes(A2r);
        recv2.setOffset(2);

        // 解析输出CV
        result[3] = recv2.ReadString(2);
        if (result[3] == null || result[3].length() != 2) {  // 响应报文异常
            log.error("Response Buffer abnormal.");
            log.debug("Message %s", A2);
            log.debug("Response %s", A2r);
            throw new TAException("Response Buffer abnormal.");
        }

        return result;
    }

    /**
     * 多级分散生成密钥
     *
     * @param srcKeyType    源密钥类型
     * @param srcKey        源密钥密文或索引
     * @param tarKeyType    目标密钥类型
     * @param tarKeyAlg     目标密钥算法
     * @param deriveFlag    分散级数标识
     * @param iv            IV值
     * @param deriveFactor  分散因子
     * @param tarKeyIndex   存储密钥索引
     * @param tarKeyTag     存储密钥标签
     * @return 目标密钥密文/索引，密钥校验值
     * @throws TAException
     */
    public String[] disperGenKey_KD(int srcKeyType, Object srcKey,
                                    int tarKeyType, char tarKeyAlg,
                                    int deriveFlag, String iv, String deriveFactor,
                                    int tarKeyIndex, String tarKeyTag)
            throws TAException {

        // 参数校验
        if (!SJJ1310.KeyType.hasValue(srcKeyType)) {
            // 密钥类型非法
            log.error("Value of parameter srcKeyType <%#X> Invalid.", srcKeyType);
            throw new TAException("Value of parameter srcKeyType <%#X> Invalid.", srcKeyType);
        }
        if (!SJJ1310.KeyType.hasValue(tarKeyType)) {
            // 密钥类型非法
            log.error("Value of parameter tarKeyType <%#X> Invalid.", tarKeyType);
            throw new TAException("Value of parameter tarKeyType <%#X> Invalid.", tarKeyType);
        }

        String keyIndex = null;
        if (srcKey instanceof Integer) {
            if ((Integer) srcKey > 2048 || (Integer) srcKey < 1) {
                // 密钥索引非法
                log.error("Value of parameter rsaKey Invalid, between '1' and '64'");
                throw new TAException("Value of parameter rsaKey Invalid, between '1' and '64'");
            }
            // An integer index is sent as "K" plus four zero-padded digits, e.g. 5 becomes
            // "K0005". A string is passed through unchanged as the source key field.
            keyIndex = String.format("K%04d", (Integer) srcKey);
        } else if (srcKey instanceof String) {
            keyIndex = (String) srcKey;
        } else {
            // 类型非法
            log.error("Type of parameter srcKey Invalid, 'int' or 'String'.");
            throw new TAException("Type of parameter rsaKey Invalid, 'int' or 'String'.");
        }

        if (deriveFactor == null) {
            log.error("Value of parameter deriveFactor <null> Invalid.");
            throw new TAException("Value of parameter deriveFactor <null> Invalid.");
        }
        int factorNum = 0;
        switch (deriveFlag) {
            case 0:
                // 级数*16，最多8级
                factorNum = deriveFactor.length() / 16;
                // Each level takes 16 characters of factor data: 48 characters gives 3 levels. The
                // length must be an exact multiple, with between 1 and 8 levels.
                if (deriveFactor.length() % 16 != 0 || factorNum > 8 || factorNum == 0) {
                    log.error("Legnth of parameter deriveFactor <%d> Invalid.", deriveFactor.length());
                    throw new TAException("Legnth of parameter deriveFactor <%d> Invalid.", deriveFactor.length());
                }
                break;
            case 1:
            case 3:
                // 级数*32，最多8级
                factorNum = deriveFactor.length() / 32;
                if (deriveFactor.length() % 32 != 0 || factorNum > 8 || factorNum == 0) {
                    log.error("Legnth of parameter deriveFactor <%d> Invalid when deriveFlag=%d.", deriveFactor.length(), deriveFlag);
                    throw new TAException("Legnth of parameter deriveFactor <%d> Invalid when deriveFlag=%d.", deriveFactor.length(), deriveFlag);
                }
                break;
            case 2:
                // tarKeyAlg='N'
                if (tarKeyAlg != 'N') {
                    log.error("Value of parameter deriveFlag <%d> when tarKeyAlg=%c.", deriveFlag, tarKeyAlg);
                    throw new TAException("Value of parameter deriveFlag <%d> when tarKeyAlg=%c.", deriveFlag, tarKeyAlg);
                }
                // 级数*32，最多8级
                factorNum = deriveFactor.length() / 32;
                if (deriveFactor.length() % 32 != 0 || factorNum > 8 || factorNum == 0) {
                    log.error("Legnth of parameter deriveFactor <%d> Invalid when deriveFlag=%d.", deriveFactor.length(), deriveFlag);
                    throw new TAException("Legnth of parameter deriveFactor <%d> Invalid when deriveFlag=%d.", deriveFactor.length(), deriveFlag);
                }
                break;
            // Flag 4 requires at least 2 levels of 16 characters, i.e. 32 to 128 characters, and
            // tarKeyAlg X or U.
            case 4:
                // 至少2级, 级数*16，最多8级
                factorNum = deriveFactor.length() / 16;
                // tarKeyAlg='X'||'U'
                if (tarKeyAlg != 'X' && tarKeyAlg != 'U') {
                    log.error("Value of parameter deriveFlag <%d> when tarKeyAlg=%c.", deriveFlag, tarKeyAlg);
                    throw new TAException("Value of parameter deriveFlag <%d> when tarKeyAlg=%c.", deriveFlag, tarKeyAlg);
                }
                if (deriveFactor.length() % 16 != 0 || factorNum > 8 || factorNum < 2) {
                    log.error("Legnth of parameter deriveFactor <%d> Invalid when deriveFlag=%d.", deriveFactor.length(), deriveFlag);
                    throw new TAException("Legnth of parameter deriveFactor <%d> Invalid when deriveFlag=%d.", deriveFactor.length(), deriveFlag);
                }
                break;
            // Flag 5 is the only mode that carries an IV, which must be 32 characters. It also
            // needs tarKeyAlg L and 2 to 8 levels of 32 characters.
            case 5:
                // tarKeyAlg='L'
                if (tarKeyAlg != 'L') {
                    log.error("Value of parameter deriveFlag <%d> when tarKeyAlg=%c.", deriveFlag, tarKeyAlg);
                    throw new TAException("Value of parameter deriveFlag <%d> when tarKeyAlg=%c.", deriveFlag, tarKeyAlg);
                }
                if (iv == null || iv.length() != 32) {
                    log.error("Value of Parameter iv <%s> Invalid when deriveFlag=%d", iv, deriveFlag);
                    throw new TAException("Value of Parameter iv <%s> Invalid when deriveFlag=%d", iv, deriveFlag);
                }
                // 至少2级, 级数*32，最多8级
                factorNum = deriveFactor.length() / 32;
                if (deriveFactor.length() % 32 != 0 || factorNum > 8 || factorNum < 2) {
                    log.error("Legnth of parameter deriveFactor <%d> Invalid when deriveFlag=%d.", deriveFactor.length(), deriveFlag);
                    throw new TAException("Legnth of parameter deriveFactor <%d> Invalid when deriveFlag=%d.", deriveFactor.length(), deriveFlag);
                }
                break;
            default:
                log.error("Value of parameter deriveFlag <%d> Invalid.", deriveFlag);
                throw new TAException("Value of parameter deriveFlag <%d> Invalid.", deriveFlag);
        }

        // 构造请求报文
        Bytes buffer = SJJ1310.Commands.CommandKD.packageBuffer(
                "%03X%s%03X%c%01X", srcKeyType, keyIndex, tarKeyType, tarKeyAlg, deriveFlag);
        // Field order matters: the IV, present only for flag 5, comes before the level count and
        // factors.
        if (deriveFlag == 5) {
            buffer.writeString(iv);
        }
        // The level count is two hex digits, e.g. 3 levels gives "03".
        buffer.writeString("%02X%s", factorNum, deriveFactor);
        // Storage fields are appended only for an index from 1 to 2048. Any other value sends no
        // storage field, and tarKeyTag is then ignored.
        if (tarKeyIndex >= 1 && tarKeyIndex <= 2048) {
            int tarKeyTagLen = 0;
            if (tarKeyTag != null) tarKeyTagLen = tarKeyTag.length();

            if (tarKeyTagLen > 16) {
                log.error("Length of parameter tarKeyTag <%d> Invalid", tarKeyTag.length());
                throw new TAException("Length of parameter tarKeyTag <%d> Invalid", tarKeyTag.length());
            }
            // The tag length is two decimal digits, e.g. "ABC" gives "K0007" + "03" + "ABC". A
            // null tag is sent with length "00" and no text.
            buffer.writeString("K%04d%02d%s", tarKeyIndex, tarKeyTagLen, tarKeyTag == null ? "" : tarKeyTag);
        }
        byte[] KA = buffer.getBytes();

        // 发送请求报文
        byte[] KAr = comm.buffSwap(KA);

        // 检查响应结果
        int errCode;
        if ((errCode = SJJ1310.Commands.CommandKD.checkResponse(KAr)) != 0) {
            log.error(SJJ1310.ErrorCodes.getInstance(errCode), "Failed.");
            log.debug("Message %s", KA);
            log.debug("Response %s", KAr);
            throw new TAException(SJJ1310.ErrorCodes.getInstance(errCode), "Failed.");
        }

        // 解析密钥密文
        Bytes recv = new Bytes(KAr);
        recv.setOffset(4);
        String[] keyResult = new String[2];
        int keyLenth = 0;
        // L, R, P, X and U expect 32 ciphertext characters and N expects 64. Any other algorithm
        // leaves 0, so a single character is read as the ciphertext.
        switch (tarKeyAlg) {
            case 'L':
                keyLenth = 32;
                break;
            case 'R':
            case 'P':
            case 'X':
            case 'U':
                keyLenth = 32;
                break;
            case 'N':
                keyLenth = 64;
                break;
            default:
                break;
        }

        // 密钥密文
        keyResult[0] = recv.ReadString(keyLenth + 1);
        if (keyResult[0] == null) {
            log.error("Response Buffer abnormal.");
            log.debug("Message %s", KA);
            log.debug("Response %s", KAr);
            throw new TAException("Response Buffer abnormal.");
        }
        // 密钥校验值
        keyResult[1] = recv.ReadString();
        if (keyResult[1].length() != 16 && keyResult[1] == null) {
            log.error("Response Buffer abnormal.");
            log.debug("Message %s", KA);
            log.debug("Response %s", KAr);
            throw new TAException("Response Buffer abnormal.");
        }

        return keyResult;
    }

    /**
     * 计算PBOC安全报文的MAC
     *
     * @param mdkSrcKey             MDK源密钥
     * @param serialNum             卡片序列号
     * @param atc                   ATC
     * @param data                  需计算/加密的安全报文（明文）
     * @return MAC结果
     * @throws TAException
     */
    public String[] calScriptMAC_K4(Object mdkSrcKey, String serialNum, String atc, String data)
            throws TAException {

        String keyIndex = null;
        if (mdkSrcKey instanceof Integer) {
            if ((Integer) mdkSrcKey > 2048 || (Integer) mdkSrcKey < 1) {
                // 密钥索引非法
                log.error("Value of parameter MDKSrcKeyIndex Invalid, between '1' and '2048'");
                throw new TAException("Value of parameter MDKSrcKeyIndex Invalid, between '1' and '2048'");
            }
            keyIndex = String.format("K%04d", (Integer) mdkSrcKey);
        } else if (mdkSrcKey instanceof String) {
            keyIndex = (String) mdkSrcKey;
        } else {
            // 密钥非法
            log.error("Value of parameter MDKSrcKey Invalid, between '1' and '2048'");
            throw new TAException("Value of parameter MDKSrcKey Invalid, between '1' and '2048'");
        }

        // serialNum, atc and data are dereferenced without null checks, so null inputs end with a
        // NullPointerException, not a TAException.
        if (serialNum.length() != 16) {
            log.error("Value of parameter serialNum <%d> Invalid.", serialNum.length());
            throw new TAException("Value of parameter serialNum <%d> Invalid.", serialNum.length());
        }

        if (atc.length() != 4) {
            log.error("Value of parameter ATC <%d> Invalid.", atc.length());
            throw new TAException("Value of parameter ATC <%d> Invalid.", atc.length());
        }

        if (data.length() == 0) {
            log.error("Value of parameter data <null> Invalid.", data);
            throw new TAException("Value of parameter data <null> Invalid.", data);
        }

        // 构造请求报文
        Bytes buffer = SJJ1310.Commands.CommandK4.packageBuffer(
                "%s%s%s%03X%s", keyIndex, serialNum, atc, data.length() / 2, data);
        byte[] K4 = buffer.getBytes();

        // 发送请求报文
        byte[] K4r = comm.buffSwap(K4);

        int errCode;
        // 检查响应结果
        if ((errCode = SJJ1310.Commands.CommandK4.checkResponse(K4r)) != 0) {
            log.error(SJJ1310.ErrorCodes.getInstance(errCode), "Failed.");
            log.debug("Message %s", K4);
            log.debug("Response %s", K4r);
            throw new TAException(SJJ1310.ErrorCodes.getInstance(errCode), "Failed.");
        }

        String[] MACResult = new String[1];
        Bytes recv = new Bytes(K4r);
        // The MAC is the rest of the response after 4 bytes; only null is rejected, so any length
        // is returned.
        recv.setOffset(4);

        MACResult[0] = recv.ReadString();
        if (MACResult[0] == null) {
            log.error("Response Buffer abnormal.");
            log.debug("Message %s", K4);
            log.debug("Response %s", K4r);
            throw new TAException("Response Buffer abnormal.");
        }

        return MACResult;
    }

    /**
     * 计算PBOC安全报文的密文
     *
     * @param mdkSrcKey             MDK源密钥
     * @param serialNum             卡片序列号
     * @param atc                   ATC
     * @param data                  需计算/加密的安全报文（明文）
     * @return 加密结果
     * @throws TAException
     */
    public String[] scriptEnc_K2(Object mdkSrcKey, String serialNum, String atc, String data)
            throws TAException {

        String keyIndex = null;
        if (mdkSrcKey instanceof Integer) {
            if ((Integer) mdkSrcKey > 2048 || (Integer) mdkSrcKey < 1) {
                // 密钥索引非法
                log.error("Value of parameter MDKSrcKeyIndex Invalid, between '1' and '2048'");
                throw new TAException("Value of parameter MDKSrcKeyIndex Invalid, between '1' and '2048'");
            }
            keyIndex = String.format("K%04d", (Integer) mdkSrcKey);
        } else if (mdkSrcKey instanceof String) {
            keyIndex = (String) mdkSrcKey;
        } else {
            // 密钥非法
            log.error("Value of parameter MDKSrcKey Invalid, between '1' and '2048'");
            throw new TAException("Value of parameter MDKSrcKey Invalid, between '1' and '2048'");
        }

        // serialNum, atc and data are dereferenced without null checks, so null inputs end with a
        // NullPointerException, not a TAException.
        if (serialNum.length() != 16) {
            log.error("Value of parameter serialNum <%d> Invalid.", serialNum.length());
            throw new TAException("Value of parameter serialNum <%d> Invalid.", serialNum.length());
        }

        if (atc.length() != 4) {
            log.error("Value of parameter ATC <%d> Invalid.", atc.length());
            throw new TAException("Value of parameter ATC <%d> Invalid.", atc.length());
        }

        if (data.length() == 0) {
            log.error("Value of parameter data <null> Invalid.", data);
            throw new TAException("Value of parameter data <null> Invalid.", data);
        }

        // 构造请求报文
        Bytes buffer = SJJ1310.Commands.CommandK2.packageBuffer(
                "%s%s%s%03X%s", keyIndex, serialNum, atc, data.length() / 2, data);
        byte[] K2 = buffer.getBytes();

        // 发送请求报文
        byte[] K2r = comm.buffSwap(K2);

        int errCode;
        // 检查响应结果
        if ((errCode = SJJ1310.Commands.CommandK2.checkResponse(K2r)) != 0) {
            log.error(SJJ1310.ErrorCodes.getInstance(errCode), "Failed.");
            log.debug("Message %s", K2);
            log.debug("Response %s", K2r);
            throw new TAException(SJJ1310.ErrorCodes.getInstance(errCode), "Failed.");
        }

        String[] EncResult = new String[1];
        Bytes recv = new Bytes(K2r);
        // The result is the rest of the response after 4 bytes; only null is rejected, so any
        // length is returned.
        recv.setOffset(4);

        EncResult[0] = recv.ReadString();
        if (EncResult[0] == null) {
            log.error("Response Buffer abnormal.");
            log.debug("Message %s", K2);
            log.debug("Response %s", K2r);
            throw new TAException("Response Buffer abnormal.");
        }

        return EncResult;
    }

    /*
     * <b>CY</b> Check CVV
     * &nbsp;&nbsp;&nbsp;Synchronize
     * <hr>
     * <table>
     *   <tr align="center"><th>Index</th><th>ParamType</th><th>ParamName</th><th>Format</th><th>Remark</th></tr>
     *   <tr align="center"><td> 1 </td><td>    IN  </td><td>srcKeyIndex</td><td>int or String</td>
     *        <td align="left">Integer[0001-2048] or String</td></tr>
     *   <tr align="center"><td> 2 </td><td>    IN  </td><td>cvv</td><td>String</td><td align="left">3Char</td></tr>
     *   <tr align="center"><td> 3 </td><td>    IN  </td><td>pan</td><td>String</td><td align="left"></td></tr>
     *   <tr align="center"><td> 4 </td><td>    IN  </td><td>cardSeqNo</td><td>String</td><td align="left"></td></tr>
     *   <tr align="center"><td> 5 </td><td>    IN  </td><td>validity</td><td>String</td><td align="left">4Char</td></tr>
     *   <tr align="center"><td> 6 </td><td>    IN  </td><td>serviceCode</td><td>String</td><td align="left">3Char</td></tr>
     * </table>
     * @param srcKey int or String
     * @param cvv String
     * @param pan String
     * @param cardSeqNo String
     * @param validity String
     * @param serviceCode String
     * @throws TAException
     */
    public String[] checkCVV_CY(Object srcKey, String cvv, String pan,
                                          String cardSeqNo, String validity, String serviceCode) throws TAException {
        String keyStr = null;
        // An Integer key index must be in 1..2048 and is sent as "K" plus four digits, so 7
        // becomes "K0007". A String is sent as given.
        if (srcKey instanceof Integer) {
            if (((int)srcKey) > 2048 || ((int)srcKey) < 1) {
                log.error("Value of parameter ZPKKeyIndex Invalid, between '1' and '2048'");
                throw new TAException("Value of parameter ZPKKeyIndex Invalid, between '1' and '2048'");
            }
            keyStr = String.format("K%04d", (int)srcKey);
        } else if (srcKey instanceof String) {
            keyStr = (String)srcKey;
        } else {
            log.error("Type of parameter srcKey Invalid, 'int' or 'String'.");
            throw new TAException("Type of parameter rsaKey Invalid, 'int' or 'String'.");
        }

        // The CVV, validity and service code are fixed-width fields of 3, 4 and 3 characters,
        // because they are concatenated without separators.
        if (cvv.length() != 3) {
            log.error("Value of parameter CVV Invalid.", cvv);
            throw new TAException("Value of parameter CVV Invalid.", cvv);
        }

        if (validity.length() != 4) {
            log.error("Value of parameter validity Invalid.", validity);
            throw new TAException("Value of parameter validity Invalid.", validity);
        }

        if (serviceCode.length() != 3) {
            log.error("Value of parameter serviceCode Invalid.", serviceCode);
            throw new TAException("Value of parameter serviceCode Invalid.", serviceCode);
        }


        // The PAN and card sequence number are sent unchecked and without length prefixes, in this
        // order.
        byte[] message = SJJ1310.Commands.CommandCY.packageBuffer("%s%s%s%s%s%s", keyStr, cvv, pan, cardSeqNo, validity, serviceCode).getBytes();
        byte[] response = comm.buffSwap(message);

        int errCode = SJJ1310.Commands.CommandCY.checkResponse(response);
        // Any nonzero result code is logged and thrown, along with the message and reply for
        // debugging.
        if (errCode != 0) {
            log.error(SJJ1310.ErrorCodes.getInstance(errCode),"Failed.");
            log.debug("Message %s", message);
            log.debug("Response %s", response);
            throw new TAException(SJJ1310.ErrorCodes.getInstance(errCode),"Failed.");
        }


        String[] lmk = new String[1];
        Bytes resp = new Bytes(response);

        // The CY result is read from offset 2 and must be exactly two characters. Anything else is
        // treated as a malformed reply.
        resp.setOffset(2);
        lmk[0] = resp.ReadString();

        if (lmk[0] == null || lmk[0].length() != 2) {
            log.error("Response Buffer abnormal.");
            log.debug("Message %s", message);
            log.debug("Response %s", response);
            throw new TAException("Response Buffer abnormal.");
        }

        return lmk;
    }

    /**
     * <b>JA</b> Generate a PIN
     * &nbsp;&nbsp;&nbsp;Synchronize
     * <hr>
     * <table>
     *   <tr align="center"><th>Index</th><th>ParamType</th><th>ParamName</th><th>Format</th><th>Remark</th></tr>
     *   <tr align="center"><td> 1 </td><td>    IN  </td><td>account</td><td>String</td>
     *        <td align="left">12Char</td></tr>
     *   <tr align="center"><td> 2 </td><td>    IN  </td><td>pinLen</td><td>Integer</td><td align="left">[4-12]</td></tr>
     * </table>
     * @param account String
     * @param pinLen int
     * @throws TAException
     */
    public String[] genPIN_JA(String account, int pinLen) throws TAException {
        // The account must be exactly 12 characters because it is sent with no length prefix.
        if (account.length() != 12) {
            log.error("Value of parameter account Invalid.", account);
            throw new TAException("Value of parameter account Invalid.", account);
        }

        // Only PIN lengths 4 through 12 are accepted, so the two-digit field always fits.
        if (pinLen < 4 || pinLen > 12) {
            log.error("Value of parameter pinLen Invalid.", pinLen);
            throw new TAException("Value of parameter pinLen Invalid.", pinLen);
        }

        // The PIN length is sent as two digits, so 6 becomes "06".
        byte[] message = SJJ1310.Commands.CommandJA.packageBuffer("%s%02d", account, pinLen).getBytes();
        byte[] response = comm.buffSwap(message);

        int errCode = SJJ1310.Commands.CommandJA.checkResponse(response);
        if (errCode != 0) {
            log.error(SJJ1310.ErrorCodes.getInstance(errCode),"Failed.");
            log.debug("Message %s", message);
            log.debug("Response %s", response);
            throw new TAException(SJJ1310.ErrorCodes.getInstance(errCode),"Failed.");
        }


        String[] pin = new String[1];
        Bytes resp = new Bytes(response);
        // The PIN is read from offset 4. Only a null result is rejected, because the length can
        // vary with pinLen.
        resp.setOffset(4);
        pin[0] = resp.ReadString();

        if (pin[0] == null) {
            log.error("Response Buffer abnormal.");
            log.debug("Message %s", message);
            log.debug("Response %s", response);
            throw new TAException("Response Buffer abnormal.");
        }

        return pin;
    }


    /**
     * <b>SP</b> Save weak pins to every HSM.
     * &nbsp;&nbsp;&nbsp;Synchronize
     * <hr>
     * <table>
     *   <tr align="center"><th>Index</th><th>ParamType</th><th>ParamName</th><th>Format</th><th>Remark</th></tr>
     *   <tr align="center"><td> 1 </td><td>    IN  </td><td>weakPwdSet</td><td>ArrayList&lt;String&gt;</td><td align="left">all entries of the same length</td></tr>
     * </table>
     * @param weakPwdSet ArrayList String
     * @throws TAException
     */
    public boolean SP_setWeakPin(ArrayList<String> weakPwdSet) throws TAException {
        if (weakPwdSet == null) {
            log.error("Parameter weakPwdSet <null> Invalid.");
            throw new TAException("Parameter weakPwdSet <null> Invalid.");
        }

        // The first entry sets the length that every later entry must match.
        int len = weakPwdSet.get(0).length();
        // The count is written in two hex digits and the entry length in two decimal digits. For
        // example, 20 entries of 6 characters give "1406".
        Bytes pwdBuff = SJJ1310.Commands.CommandSP.packageBuffer("%02X%02d", weakPwdSet.size(), len);
        for (String pwd : weakPwdSet) {
            // Each entry is checked while it is appended, so a bad entry stops the call before the
            // buffer is sent.
            if (pwd == null || pwd.length() != len) {
                log.error("Parameter SET Invalid, length not same");
                throw new TAException("Parameter SET Invalid, length not same");
            }
            pwdBuff.writeString(pwd);

        }

        byte[] msgBuff = pwdBuff.getBytes();
        // The same message goes to every HSM, and one reply is checked per HSM.
        ArrayList<byte[]> responseBuff = comm.bufferSwap2All(msgBuff);

        // Any null reply or nonzero code makes the whole call return false instead of throwing.
        // Success means every HSM accepted the list.
        for (byte[] response : responseBuff) {
            if (response == null) {
                log.error("Response null From one HSm.");
                return false;
            }
            int errCode = SJJ1310.Commands.CommandSP.checkResponse(response);
            if (errCode != 0) {
                log.error("Get ErrorCode <%d> From One HSM.", errCode);
                return false;
            }
        }

        return true;
    }

    /**
     * <b>CP</b> Verify Offset and weak-pin(vsm)
     * &nbsp;&nbsp;&nbsp;Synchronize
     * <hr>
     * <table>
     *   <tr align="center"><th>Index</th><th>ParamType</th><th>ParamName</th><th>Format</th><th>Remark</th></tr>
     *   <tr align="center"><td> 1 </td><td>    IN  </td><td>keyType</td><td>Integer</td><td align="left">[1-2]</td></tr>
     *   <tr align="center"><td> 2 </td><td>    IN  </td><td>srcKey</td><td>Integer or String</td>
     *        <td align="left">Integer[0001-2048] or String</td></tr>
     *   <tr align="center"><td> 3 </td><td>    IN  </td><td>pinLen</td><td>int</td><td align="left"></td></tr>
     *   <tr align="center"><td> 4 </td><td>    IN  </td><td>pinCipher</td><td>String</td><td align="left"></td></tr>
     *   <tr align="center"><td> 5 </td><td>    IN  </td><td>pan</td><td>String</td><td align="left"></td></tr>
     *   <tr align="center"><td> 6 </td><td>    IN  </td><td>weakPwdSet</td><td>String SET</td><td align="left">Allow to be null</td></tr>
     *   <tr align="center"><td> x </td><td>   RET  </td><td colspan="3">boolean</td></tr>
     * </table>
     * @param keyType int
     * @param srcKey Integer or String
     * @param pinLen int
     * @param pinCipher String
     * @param pan String
     * @param weakPwdSet ArrayList, may be null; all entries of the same length
     * @throws TAException
     */
    public boolean CP_checkWeakPin(int keyType, Object srcKey, int pinLen, String pinCipher,
                             String pan, ArrayList<String> weakPwdSet) throws TAException {
        if (keyType < 1 || keyType > 2) {
            log.error("Parameter keyType <%d> Invalid.", keyType);
            throw new TAException("Parameter keyType <%d> Invalid.", keyType);
        }

        String keyStr = null;
        // An Integer index in 1..2048 becomes "K" plus four digits. A String key is sent as given,
        // and other types are rejected.
        if (srcKey instanceof Integer) {
            if (((int)srcKey) > 2048 || ((int)srcKey) < 1) {
                log.error("Value of parameter MDKSrcKeyIndex Invalid, between '1' and '2048'");
                throw new TAException("Value of parameter MDKSrcKeyIndex Invalid, between '1' and '2048'");
            }
            keyStr = String.format("K%04d", (int)srcKey);
        } else if (srcKey instanceof String) {
            keyStr = (String)srcKey;
        } else {
            log.error("Value of parameter MDKSrcKey Invalid, between '1' and '2048'");
            throw new TAException("Value of parameter MDKSrcKey Invalid, between '1' and '2048'");
        }

        // The PIN cipher and PAN must be non-null because both go into the message as "%s" fields.
        if (pinCipher == null) {
            log.error("Prameter pinCipher=<null>", pinCipher);
            throw new TAException("Prameter pinCipher=<null>", pinCipher);
        }

        if (pan == null) {
            log.error("Prameter pan=<null>", pan);
            throw new TAException("Prameter pan=<null>", pan);
        }

        // A null list is treated as empty, which leaves out the weak-PIN block entirely.
        if (weakPwdSet == null) {
            weakPwdSet = new ArrayList<>();
        }

        // The key type is sent as three hex digits before the key, so type 2 with index 7 gives
        // "002K0007".
        String srcGrp = String.format("%03X%s", keyType, keyStr);
        // A literal '0' is followed by the two-digit PIN length, so pinLen 6 gives "006".
        String dstFmt = String.format("0%02d", pinLen);

        Bytes msgBuff = SJJ1310.Commands.CommandCP.packageBuffer("%s%s%s%s", srcGrp, dstFmt, pinCipher, pan);

        // The weak-PIN block is sent only when the list is non-empty. It is 'Y', then the count in
        // two hex digits, then the entry length in two decimal digits. For example, 3 entries of 6
        // characters give "Y0306".
        if (weakPwdSet.size() > 0) {
            msgBuff.writeString("Y%02X%02d", weakPwdSet.size(), weakPwdSet.get(0).length());
        }

        // Every entry must be non-null and as long as the first one, since the header announces
        // one length for all of them. A mismatch stops the call before anything is sent.
        for (String pwd : weakPwdSet) {
            if (pwd == null || pwd.length() != weakPwdSet.get(0).length()) {
                log.error("Parameter SET Invalid, length not same");
                throw new TAException("Parameter SET Invalid, length not same");
            }
            msgBuff.writeString(pwd);
        }

        byte[] message = msgBuff.getBytes();
        byte[] response = comm.buffSwap(message);


        int errCode = SJJ1310.Commands.CommandCP.checkResponse(response);
        // For CP, result code 99 is reported as false rather than thrown. Every other nonzero code
        // raises TAException.
        if (errCode == 0) {
            return true;
        } else if (errCode == 99) {
            return false;
        } else {
            log.error(SJJ1310.ErrorCodes.getInstance(errCode),"Failed.");
            log.debug("Message %s", message);
            log.debug("Response %s", response);
            throw new TAException(SJJ1310.ErrorCodes.getInstance(errCode),"Failed.");
        }
    }

    /**
     * <b>CP</b> Verify Offset and weak-pin(vsm)
     * &nbsp;&nbsp;&nbsp;Synchronize
     * <hr>
     * <table>
     *   <tr align="center"><th>Index</th><th>ParamType</th><th>ParamName</th><th>Format</th><th>Remark</th></tr>
     *   <tr align="center"><td> 1 </td><td>    IN  </td><td>keyType</td><td>Integer</td><td align="left">[1-2]</td></tr>
     *   <tr align="center"><td> 2 </td><td>    IN  </td><td>srcKey</td><td>Integer or String</td>
     *        <td align="left">Integer[0001-2048] or String</td></tr>
     *   <tr align="center"><td> 3 </td><td>    IN  </td><td>pinLen</td><td>int</td><td align="left"></td></tr>
     *   <tr align="center"><td> 4 </td><td>    IN  </td><td>pinCipher</td><td>byte[]</td><td align="left"></td></tr>
     *   <tr align="center"><td> 5 </td><td>    IN  </td><td>weakPwdSet</td><td>String SET</td><td align="left">Allow to be null</td></tr>
     *   <tr align="center"><td> x </td><td>   RET  </td><td colspan="3">boolean</td></tr>
     * </table>
     * @param keyType int
     * @param srcKey Integer or String
     * @param pinLen int
     * @param pinCipher byte[]
     * @param weakPwdSet String[], may be null; all entries of the same length
     * @throws TAException
     */
    public boolean CP_checkWeakPin(int keyType, Object srcKey, int pinLen, byte[] pinCipher,
                                   String[] weakPwdSet) throws TAException {
        if (keyType < 1 || keyType > 2) {
            log.error("Parameter keyType <%d> Invalid.", keyType);
            throw new TAException("Parameter keyType <%d> Invalid.", keyType);
        }

        String keyStr = null;
        if (srcKey instanceof Integer) {
            if (((int)srcKey) > 2048 || ((int)srcKey) < 1) {
                log.error("Value of parameter MDKSrcKeyIndex Invalid, between '1' and '2048'");
                throw new TAException("Value of parameter MDKSrcKeyIndex Invalid, between '1' and '2048'");
            }
            keyStr = String.format("K%04d", (int)srcKey);
        } else if (srcKey instanceof String) {
            keyStr = (String)srcKey;
        } else {
            log.error("Value of parameter MDKSrcKey Invalid, between '1' and '2048'");
            throw new TAException("Value of parameter MDKSrcKey Invalid, between '1' and '2048'");
        }

        if (pinCipher == null) {
            log.error("Prameter pinCipher=<null>", pinCipher);
            throw new TAException("Prameter pinCipher=<null>", pinCipher);
        }

        // A null array is treated as empty, so no weak-PIN block is sent.
        if (weakPwdSet == null) {
            weakPwdSet = new String[0];
        }

        // This builds the same key group as the String overload: three hex digits of the key type,
        // then the key.
        String srcGrp = String.format("%03X%s", keyType, keyStr);
        // The format digit is followed by the PIN length and the cipher byte count, each as two
        // decimal digits. For example, pinLen 6 with 8 cipher bytes gives "00608".
        String dstFmt = String.format("0%02d%02d", pinLen, pinCipher.length);

        Bytes msgBuff = SJJ1310.Commands.CommandCP.packageBuffer("%s%s", srcGrp, dstFmt);
        // The cipher is appended as raw bytes after the header, not as a string, and its length
        // was already stated in dstFmt.
        msgBuff.appendBuffer(pinCipher);

        // The weak-PIN header is sent only for a non-empty array. Without it, the message ends
        // right after the cipher bytes.
        if (weakPwdSet.length > 0) {
            msgBuff.writeString("Y%02X%02d", weakPwdSet.length, weakPwdSet[0].length());
        }

        // The length of the first entry is the length announced in the header, so every entry must
        // match it.
        for (String pwd : weakPwdSet) {
            if (pwd == null || pwd.length() != weakPwdSet[0].length()) {
                log.error("Parameter SET Invalid, length not same");
                throw new TAException("Parameter SET Invalid, length not same");
            }
            msgBuff.writeString(pwd);
        }

        byte[] message = msgBuff.getBytes();
        byte[] response = comm.buffSwap(message);


        int errCode = SJJ1310.Commands.CommandCP.checkResponse(response);
        // Code 0 means the check passed, and 99 is returned as false. Any other code is an error
        // and is thrown.
        if (errCode == 0) {
            return true;
        } else if (errCode == 99) {
            return false;
        } else {
            log.error(SJJ1310.ErrorCodes.getInstance(errCode),"Failed.");
            log.debug("Message %s", message);
            log.debug("Response %s", response);
            throw new TAException(SJJ1310.ErrorCodes.getInstance(errCode),"Failed.");
        }
    }

    /** <b>JG</b> Transfers a PIN BLOCK from an LMK to a ZPK.
     * &nbsp;&nbsp;&nbsp;Synchronize
     * <hr>
     * <table>
     *   <tr align="center"><th>Index</th><th>ParamType</th><th>ParamName</th><th>Format</th><th>Remark</th></tr>
     *   <tr align="center"><td> 1 </td><td>    IN  </td><td>srcKeyIndex</td><td>int or String</td>
     *        <td align="left">[0001-2048] or String</td></tr>
     *   <tr align="center"><td> 2 </td><td>    IN  </td><td>pinFormat</td><td>Integer</td><td align="left"></td></tr>
     *   <tr align="center"><td> 3 </td><td>    IN  </td><td>account</td><td>String</td>
     *        <td align="left">12Char or 18Char</td></tr>
     *   <tr align="center"><td> 4 </td><td>    IN  </td><td>PINCipher</td><td>String</td><td align="left">not empty</td></tr>
     *   <tr align="center"><td> x </td><td>   RET  </td><td colspan="3">String[16|32]</td></tr>
     * </table>
     * @param srcKey int or String
     * @param pinFormat int
     * @param account String
     * @param pinCipher String
     * @throws TAException
     */
    public String[] LmkToZpkTransferEncPIN_JG(Object srcKey, int pinFormat, String account, String pinCipher) throws TAException {
        String keyStr = null;
        if (srcKey instanceof Integer) {
            if (((int)srcKey) > 2048 || ((int)srcKey) < 1) {
                log.error("Value of parameter ZPKKeyIndex Invalid, between '1' and '2048'");
                throw new TAException("Value of parameter ZPKKeyIndex Invalid, between '1' and '2048'");
            }
            keyStr = String.format("K%04d", (int)srcKey);
        } else if (srcKey instanceof String) {
            keyStr = (String)srcKey;
        } else {
            log.error("Type of parameter srcKey Invalid, 'int' or 'String'.");
            throw new TAException("Type of parameter rsaKey Invalid, 'int' or 'String'.");
        }

        // The account must be 12 or 18 characters. The field is sent unpadded, so its length
        // shapes the message.
        if (account.length() != 12 && account.length() != 18) {
            log.error("Value of parameter account Invalid.", account);
            throw new TAException("Value of parameter account Invalid.", account);
        }

        if (pinCipher.length() == 0) {
            log.error("Value of parameter PINCipher Invalid.", pinCipher);
            throw new TAException("Value of parameter PINCipher Invalid.", pinCipher);
        }

        // The format is written as two digits, so format 1 becomes "01".
        byte[] message = SJJ1310.Commands.CommandJG.packageBuffer("%s%02d%s%s", keyStr, pinFormat, account, pinCipher).getBytes();
        byte[] response = comm.buffSwap(message);

        int errCode = SJJ1310.Commands.CommandJG.checkResponse(response);
        if (errCode != 0) {
            log.error(SJJ1310.ErrorCodes.getInstance(errCode),"Failed.");
            log.debug("Message %s", message);
            log.debug("Response %s", response);
            throw new TAException(SJJ1310.ErrorCodes.getInstance(errCode),"Failed.");
        }


        String[] lmk = new String[1];
        Bytes resp = new Bytes(response);

        // The result is read from offset 4 and must be 16 or 32 characters long.
        resp.setOffset(4);
        lmk[0] = resp.ReadString();

        if (lmk[0] == null || (lmk[0].length() != 16 && lmk[0].length() != 32)) {
            log.error("Response Buffer abnormal.");
            log.debug("Message %s", message);
            log.debug("Response %s", response);
            throw new TAException("Response Buffer abnormal.");
        }

        return lmk;
    }

    /**
     * <b>TI</b> Translate PIN Block from ZPK to ZPK
     * &nbsp;&nbsp;&nbsp;Synchronize
     * <hr>
     * <table>
     *   <tr align="center"><th>Index</th><th>ParamType</th><th>ParamName</th><th>Format</th><th>Remark</th></tr>
     *   <tr align="center"><td> 1 </td><td>    IN  </td><td>srcKeyType</td><td>Integer</td>
     *        <td align="left">[1-2]</td></tr>
     *   <tr align="center"><td> 2 </td><td>    IN  </td><td>srcKeyIndex</td><td>int or String</td>
     *        <td align="left">[0001-2048] or String</td></tr>
     *   <tr align="center"><td> 3 </td><td>    IN  </td><td>dstKeyType</td><td>Integer</td>
     *        <td align="left">[1-2]</td></tr>
     *   <tr align="center"><td> 4 </td><td>    IN  </td><td>dstKeyIndex</td><td>int or String</td>
     *        <td align="left">[0001-2048] or String</td></tr>
     *   <tr align="center"><td> 5 </td><td>    IN  </td><td>pinLen</td><td>int</td>
     *        <td align="left">12</td></tr>
     *   <tr align="center"><td> 6 </td><td>    IN  </td><td>srcPinBlockCipher</td><td>String</td>
     *        <td align="left">16|32 Char</td></tr>
     *   <tr align="center"><td> 7 </td><td>    IN  </td><td>srcAcctFlag</td><td>int</td>
     *        <td align="left"></td></tr>
     *   <tr align="center"><td> 8 </td><td>    IN  </td><td>srcAcctNo</td><td>String</td>
     *        <td align="left">12Char or 18Char</td></tr>
     *   <tr align="center"><td> 9 </td><td>    IN  </td><td>dstAcctFlag</td><td>int</td>
     *        <td align="left"></td></tr>
     *   <tr align="center"><td> a </td><td>    IN  </td><td>dstAcctNo</td><td>String</td>
     *        <td align="left">12Char or 18Char</td></tr>
     *   <tr align="center"><td> x </td><td>   RET  </td><td colspan="3">String[16|32]</td></tr>
     * </table>
     * @param srcKeyType int
     * @param srcKeyIndex int or String
     * @param dstKeyType int
     * @param dstKeyIndex int or String
     * @param pinLen int
     * @param srcPINBLOCKCipher String
     * @param srcAcctFlag int
     * @param srcAccount String
     * @param dstAcctFlag int
     * @param dstAccount String
     * @throws TAException
     */
    public String[] ZTToZTTransferEncPIN_TI(int srcKeyType, Object srcKeyIndex, int dstKeyType, Object dstKeyIndex, int pinLen,
                                            String srcPINBLOCKCipher, int srcAcctFlag, String srcAccount,
                                            int dstAcctFlag, String dstAccount) throws TAException {
        if (srcKeyType < 1 || srcKeyType > 2) {
            log.error("Value of parameter srcKeyType Invalid.", srcKeyType);
            throw new TAException("Value of parameter srcKeyType Invalid.", srcKeyType);
        }

        String srcKeyStr = null;
        if (srcKeyIndex instanceof Integer) {
            if (((int)srcKeyIndex) > 2048 || ((int)srcKeyIndex) < 1) {
                log.error("Value of parameter srcKeyIndex Invalid, between '1' and '2048'");
                throw new TAException("Value of parameter srcKeyIndex Invalid, between '1' and '2048'");
            }
            srcKeyStr = String.format("K%04d", (int)srcKeyIndex);
        } else if (srcKeyIndex instanceof String) {
            srcKeyStr = (String)srcKeyIndex;
        } else {
            log.error("Type of parameter srcKey Invalid, 'int' or 'String'.");
            throw new TAException("Type of parameter rsaKey Invalid, 'int' or 'String'.");
        }

        if (dstKeyType < 1 || dstKeyType > 2) {
            log.error("Value of parameter dstKeyType Invalid.", dstKeyType);
            throw new TAException("Value of parameter dstKeyType Invalid.", dstKeyType);
        }

        String dstKeyStr = null;
        if (dstKeyIndex instanceof Integer) {
            if (((int)dstKeyIndex) > 2048 || ((int)dstKeyIndex) < 1) {
                log.error("Value of parameter dstKeyIndex Invalid, between '1' and '2048'");
                throw new TAException("Value of parameter dstKeyIndex Invalid, between '1' and '2048'");
            }
            dstKeyStr = String.format("K%04d", (int)dstKeyIndex);
        } else if (dstKeyIndex instanceof String) {
            dstKeyStr = (String)dstKeyIndex;
        }

        // Only a PIN length of 12 is accepted here.
        if (pinLen != 12) {
            log.error("Value of parameter PINLen Invalid.", pinLen);
            throw new TAException("Value of parameter PINLen Invalid.", pinLen);
        }

        // The incoming PIN block must be 16 or 32 characters.
        if (srcPINBLOCKCipher.length() != 16 && srcPINBLOCKCipher.length() != 32) {
            log.error("Value of parameter srcPINBLOCKCipher Invalid.", srcPINBLOCKCipher);
            throw new TAException("Value of parameter srcPINBLOCKCipher Invalid.", srcPINBLOCKCipher);
        }

        if (srcAccount.length() != 12 && srcAccount.length() != 18) {
            log.error("Value of parameter srcAccount Invalid.", srcAccount);
            throw new TAException("Value of parameter srcAccount Invalid.", srcAccount);
        }

        if (dstAccount.length() != 12 && dstAccount.length() != 18) {
            log.error("Value of parameter dstAccount Invalid.", dstAccount);
            throw new TAException("Value of parameter dstAccount Invalid.", dstAccount);
        }

        // The key types are written as single digits and the PIN length as two characters. The
        // account flags are written as two digits, each placed before its account.
        byte[] message = SJJ1310.Commands.CommandTI.packageBuffer("%1d%s%1d%s%2d%s%02d%s%02d%s", srcKeyType, srcKeyStr,
                dstKeyType, dstKeyStr, pinLen, srcPINBLOCKCipher, srcAcctFlag, srcAccount, dstAcctFlag, dstAccount).getBytes();
        byte[] response = comm.buffSwap(message);

        int errCode = SJJ1310.Commands.CommandTI.checkResponse(response);
        if (errCode != 0) {
            log.error(SJJ1310.ErrorCodes.getInstance(errCode),"Failed.");
            log.debug("Message %s", message);
            log.debug("Response %s", response);
            throw new TAException(SJJ1310.ErrorCodes.getInstance(errCode),"Failed.");
        }


        String[] lmk = new String[1];
        Bytes resp = new Bytes(response);

        // The returned PIN block starts at offset 4 and must be 16 or 32 characters.
        resp.setOffset(4);
        lmk[0] = resp.ReadString();

        if (lmk[0] == null || (lmk[0].length() != 16 && lmk[0].length() != 32)) {
            log.error("Response Buffer abnormal.");
            log.debug("Message %s", message);
            log.debug("Response %s", response);
            throw new TAException("Response Buffer abnormal.");
        }

        return lmk;
    }

    /**
     * <b>N8</b> Transfer a PIN cipher from an asymmetric key to a ZPK
     * &nbsp;&nbsp;&nbsp;Synchronize
     * <hr>
     * <table>
     *   <tr align="center"><th>Index</th><th>ParamType</th><th>ParamName</th><th>Format</th><th>Remark</th></tr>
     *   <tr align="center"><td> 1 </td><td>    IN  </td><td>asymmAlg</td><td>int</td>
     *        <td align="left">1 --> RSA | 7 --> SM2</td></tr>
     *   <tr align="center"><td> 2 </td><td>    IN  </td><td>privateKey</td><td>int or byte[]</td>
     *        <td align="left">Integer[1-64] or byte[]</td></tr>
     *   <tr align="center"><td> 3 </td><td>    IN  </td><td>pinCipherType</td><td>int</td>
     *        <td align="left">0 | 1</td></tr>
     *   <tr align="center"><td> 4 </td><td>    IN  </td><td>pinCipherParam</td><td>int</td>
     *        <td align="left">RSA only</td></tr>
     *   <tr align="center"><td> 5 </td><td>    IN  </td><td>srcKeyIdx</td><td>int or String</td>
     *        <td align="left">ZPKIdx(0001-2048)/ZPK</td></tr>
     *   <tr align="center"><td> 6 </td><td>    IN  </td><td>dstFlag</td><td>int</td>
     *        <td align="left"></td></tr>
     *   <tr align="center"><td> 7 </td><td>    IN  </td><td>dstAccount</td><td>String</td>
     *        <td align="left">Allow to be null</td></tr>
     *   <tr align="center"><td> 8 </td><td>    IN  </td><td>srcPinCipher</td><td>byte[]</td>
     *        <td align="left">sent after a 4-digit length</td></tr>
     *   <tr align="center"><td> 9 </td><td>   RET  </td><td colspan="5">String[2] if pinCipherType is 0, else String[1]</td></tr>
     * </table>
     * @param asymmAlg asymmetric Algorithm
     * @param privateKey Primary private Key
     * @param pinCipherType pinCipher Type
     * @param pinCipherParam PinCipher Parameter
     * @param srcKeyIdx Source Key Index
     * @param dstFlag Target Account Flag
     * @param dstAccount Target Account
     * @param srcPinCipher Source PinCipherStream
     * @throws TAException
     */
    public String[] N8_TransferPinCipherAsymm2Zpk(int asymmAlg, Object privateKey, int pinCipherType,
                                    int pinCipherParam, Object srcKeyIdx, int dstFlag, String dstAccount,
                                    byte[] srcPinCipher) throws TAException {


        // 1 --> RSA, 7 --> SM2
        if (asymmAlg != 1 && asymmAlg != 7) {
            log.error("Value of parameter asymmAlg<%d> Invalid.", asymmAlg);
            throw new TAException("Value of parameter asymmAlg<%d> Invalid.", asymmAlg);
        }


        if (privateKey == null) {
            log.error("Value of parameter privateKey<" + privateKey + "> Invalid.");
            throw new TAException("Value of parameter privateKey<" + privateKey + "> Invalid.");
        }

        String keyIdx = null;
        if (privateKey instanceof Integer) {
            // A stored private key index must be in 1..64.
            if (((int)privateKey) > 64 || ((int)privateKey) < 1) {
                log.error("Value of parameter privateKey Invalid, between 64 and 1");
                throw new TAException("Value of parameter privateKey Invalid, between 64 and 1");
            }
            // Stored key indexes are written as four digits with no "K" prefix, so index 5 becomes
            // "0005", unlike the "K%04d" form used for ZPK indexes.
            keyIdx = String.format("%04d", (int)privateKey);
        } else if (privateKey instanceof byte[]) {
            // "9999" is the index written for a key passed as bytes. The key itself is appended
            // after the header.
            keyIdx = "9999";
        } else {
            log.error("DataType of parameter privateKey Invalid, " + privateKey.getClass().getName());
            throw new TAException("DataType of parameter privateKey Invalid, " + privateKey.getClass().getName());
        }

        // Only cipher types 0 and 1 are accepted, because the type decides how many fields the
        // reply has.
        if (pinCipherType != 0x01 && pinCipherType != 0x00) {
            log.error("Value of parameter pinCipherType<%d> Invalid.", pinCipherType);
            throw new TAException("Value of parameter pinCipherType<%d> Invalid.", pinCipherType);
        }


        String srcKeyIdxStr = null;
        if (srcKeyIdx instanceof Integer) {
            // The ZPK index uses the "K%04d" form and must be in 1..2048.
            if (((int)srcKeyIdx) > 2048 || ((int)srcKeyIdx) < 1) {
                log.error("Value of parameter srcKeyIndex Invalid, between '1' and '2048'");
                throw new TAException("Value of parameter srcKeyIndex Invalid, between '1' and '2048'");
            }
            srcKeyIdxStr = String.format("K%04d", (int)srcKeyIdx);
        } else if (srcKeyIdx instanceof String) {
            srcKeyIdxStr = (String)srcKeyIdx;
        }

        if (dstAccount == null) {
            // A null account is replaced by an empty string, so the "%s" field adds no characters
            // and the length field follows dstFlag directly.
            dstAccount = new String();
        }

        if (srcPinCipher == null) {
            log.error("Value of parameter srcPinCipher<" + srcPinCipher + "> Invalid.");
            throw new TAException("Value of parameter srcPinCipher<" + srcPinCipher + "> Invalid.");
        }


        // The algorithm is sent as two digits, so 1 becomes "01" and 7 becomes "07".
        Bytes msgBuff = SJJ1310.Commands.CommandN8.packageBuffer("%02d%s", asymmAlg, keyIdx);

        // A byte[] key is sent inline after the index "9999", as a four-digit decimal length and
        // then the raw bytes. For example, a 1200-byte key is sent as "1200" followed by the key.
        if (!(privateKey instanceof Integer)) {
            msgBuff.writeString("%04d", ((byte[])privateKey).length);
            msgBuff.writeBytes((byte[])privateKey);
        }

        // The RSA layout has a two-digit pinCipherParam field after pinCipherType. The SM2 layout
        // leaves that field out, so pinCipherParam is ignored when asymmAlg is 7.
        switch (asymmAlg) {
            case 1:
                msgBuff.writeString("%02d%02d%s%02d%s%04d", pinCipherType, pinCipherParam, srcKeyIdxStr,
                                        dstFlag, dstAccount, srcPinCipher.length);
                break;
            case 7:
                msgBuff.writeString("%02d%s%02d%s%04d", pinCipherType, srcKeyIdxStr,
                                dstFlag, dstAccount, srcPinCipher.length);
                break;
            // asymmAlg was already limited to 1 or 7 at the start, so this branch is reached only
            // if that check changes.
            default:
                log.error("Value of parameter asymmAlg<%d> Invalid.", asymmAlg);
                throw new TAException("Value of parameter asymmAlg<%d> Invalid.", asymmAlg);
        }

        // The PIN cipher bytes go last, right after their four-digit length, so the length must
        // count exactly these bytes.
        msgBuff.writeBytes(srcPinCipher);

        byte[] message = msgBuff.getBytes();
        byte[] response = comm.buffSwap(message);

        // The array size is fixed before the reply is parsed. Type 0 yields two strings and type 1
        // yields one, which matches the second read below.
        String[] dstKey = new String[pinCipherType == 0x00 ? 2 : 1];
        int errCode = SJJ1310.Commands.CommandN8.checkResponse(response);
        if (errCode != 0) {
            log.error(SJJ1310.ErrorCodes.getInstance(errCode),"Failed.");
            log.debug("Message %s", message);
            log.debug("Response %s", response);
            throw new TAException(SJJ1310.ErrorCodes.getInstance(errCode),"Failed.");
        }

        Bytes resp = new Bytes(response);
        resp.setOffset(6);
        // The response is read from offset 6. Each field starts with a two-digit count that is
        // doubled to give the character count, so a count of 08 reads 16 characters.
        dstKey[0] = resp.ReadString(resp.ReadInteger(2) * 2);

        // The second length-prefixed field is read only when pinCipherType is 0, because only then
        // was a two-slot array allocated.
        if (dstKey.length == 2) {
            dstKey[1] = resp.ReadString(resp.ReadInteger(2) * 2);
        }

        return dstKey;
    }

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
        Bytes message = SJJ1310.Commands.CommandXA.packageBuffer("%02d%03X%s%04d%s%04d%s", 
                hashAlgFlag, keyType, aesKey instanceof Integer ? String.format("K%04d", aesKey) : aesKey,
                random.length()/2, random, inData.length()/2, inData);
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
        Bytes message = SJJ1310.Commands.CommandXB.packageBuffer("%02d%03X%s%04d%s%04d%s%s%04d%s%04d%s", 
                hashAlgFlag, keyType, aesKey instanceof Integer ? String.format("K%04d", aesKey) : aesKey, random.length()/2, random, seed.length()/2, seed, 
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
       Bytes message = SJJ1310.Commands.CommandXC.packageBuffer("%02d%03X%s%04d%s%04d%s%04d%s%04d%s%04d%s", 
               hashAlgFlag, keyType, aesKey instanceof Integer ? String.format("K%04d", aesKey) : aesKey, random.length()/2, random, seed.length()/2, seed, 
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
        Bytes message = SJJ1310.Commands.CommandXD.packageBuffer("%02d%03X%s%04d%s%04d%s%04d%s", 
                hashAlgFlag, keyType, aesKey instanceof Integer ? String.format("K%04d", aesKey) : aesKey,
                random.length()/2, random, inData.length()/2, inData,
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
        Bytes message = SJJ1310.Commands.CommandXE.packageBuffer("%02d%03X%s%04d%s%04d%s%s%04d%s%04d%s", 
                hashAlgFlag, keyType, aesKey instanceof Integer ? String.format("K%04d", aesKey) : aesKey, random.length()/2, random, seed.length()/2, seed, 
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

	/**
	 * GCM解密（XF指令），返回明文
	 */
	public String[] gcmDec_XF(int hashAlgFlag, int keyType, Object AESKey,
			String random, String seed, String IV, String cipher, String sntv)
			throws TAException {
		String[] out = null;

		// 检验参数
		if (hashAlgFlag != 0x06) {
			log.error("Value of parameter hashAlgFlag <%d> Invalid.",
					hashAlgFlag);
			throw new TAException(
					"Value of parameter hashAlgFlag <%d> Invalid.", hashAlgFlag);
		}

		if (keyType != 0x109) {
			log.error("Value of parameter keyType <%d> Invalid.", keyType);
			throw new TAException("Value of parameter keyType <%d> Invalid.",
					keyType);
		}

		// An Integer key is an index from 1 to 2048 and is written as K and four digits, while a
		// String key is sent as is; null fails the instanceof checks and is rejected.
		if (AESKey instanceof Integer) {
			if (((Integer) AESKey).intValue() > 2048
					|| ((Integer) AESKey).intValue() < 1) {
				log.error(
						"Value of parameter AESKeyIndex Invalid, between '1' and '2048'");
				throw new TAException(
						"Value of parameter AESKeyIndex Invalid, between '1' and '2048'");
			}
		} else if (!(AESKey instanceof String)) {
			log.error(
					"Value of parameter AESKey Invalid, it must be 'int' or 'string'");
			throw new TAException(
					"Value of parameter AESKey Invalid, it must be 'int' or 'string'");
		}

		// Each hex field must be 1 to 1984 characters; the request sends length()/2 as a 4-digit
		// byte count, so an odd length silently drops half a byte from the count.
		if (random.length() < 1 || random.length() > 1984) {
			log.error("Value of parameter random <%s> Invalid.", random);
			throw new TAException("Value of parameter random <%s> Invalid.",
					random);
		}

		if (seed.length() < 1 || seed.length() > 1984) {
			log.error("Value of parameter seed <%s> Invalid.", seed);
			throw new TAException("Value of parameter seed <%s> Invalid.", seed);
		}
		if (IV.length() < 1 || IV.length() > 1984) {
			log.error("Value of parameter IV <%s> Invalid.", IV);
			throw new TAException("Value of parameter IV <%s> Invalid.", IV);
		}
		if (cipher.length() < 1 || cipher.length() > 1984) {
			log.error("Value of parameter cipher <%s> Invalid.", cipher);
			throw new TAException("Value of parameter cipher <%s> Invalid.",
					cipher);
		}
		if (sntv.length() < 1 || sntv.length() > 1984) {
			log.error("Value of parameter Sntv <%s> Invalid.", sntv);
			throw new TAException("Value of parameter Sntv <%s> Invalid.", sntv);
		}
		// 检验参数完毕

		// 组织报文
		byte[] commandBytes = SJJ1310.Commands.CommandXF
				.packageBuffer("%02d%03X%s%04d%s%04d%s%04d%s%04d%s%04d%s",
						hashAlgFlag, keyType, AESKey instanceof Integer ? String.format("K%04d", AESKey) : AESKey, random.length() / 2,
						random, seed.length() / 2, seed, IV.length() / 2, IV,
						cipher.length() / 2, cipher, sntv.length() / 2, sntv)
				.getBytes();

		// 通讯
		byte[] response = comm.buffSwap(commandBytes);

		// 错误返回
		int responseCode = SJJ1310.Commands.CommandXF.checkResponse(response);
		if (responseCode != 0x00) {

			log.error(SJJ1310.ErrorCodes.getInstance(responseCode), "Failed.");
			log.debug("Message %s", commandBytes);
			log.debug("Response %s", response);
			throw new TAException(SJJ1310.ErrorCodes.getInstance(responseCode),
					"Failed.");
		}
		out = new String[1];

		// 打包
		Bytes buff = new Bytes(response);
		// The reply's first 4 bytes are the header already checked by checkResponse; the 4-digit
		// plaintext length follows.
		buff.setOffset(4);

		int plainTextLen = buff.ReadInteger(4);

		// The length field counts bytes while the plaintext is read as hex text, so 16 bytes means
		// 32 characters; a shorter read means a truncated reply.
		out[0] = buff.ReadString(plainTextLen * 2);
		if (out[0] == null || out[0].length() != plainTextLen * 2) {
			log.error("Response Buffer abnormal.");
			log.debug("Message %s", commandBytes);
			log.debug("Response %s", response);
			throw new TAException("Response Buffer abnormal.");
		}
		return out;
	}

	/**
	 * 使用外部密钥计算HMAC（LR指令）
	 */
	public byte[] LR_calcHMAC(int hashAlg, byte[] key, byte[] data)
			throws TAException {
		byte[] out = null;

		// 检验参数
		if (hashAlg < 0x00) {
			log.error("Value of parameter hashAlg <%d> Invalid.", hashAlg);
			throw new TAException("Value of parameter hashAlg <%d> Invalid.",
					hashAlg);
		}

		if (key.length < 1 || key.length > 256) {
			log.error("Length of parameter key <%d> Invalid.", key.length);
			throw new TAException("Length of parameter key <%d> Invalid.",
					key.length);
		}

		if (data.length < 1 || data.length > 1984) {
			log.error("Length of parameter data <%d> Invalid.", data.length);
			throw new TAException("Length of parameter data <%d> Invalid.",
					data.length);
		}

		// 检验参数完毕
		Bytes request = null;

		// 组织报文
		request = SJJ1310.Commands.CommandLR
				.packageBuffer("%02d%04d", hashAlg, key.length);

		// The key bytes go in raw right after their 4-digit length, and ';' separates them from
		// the data length field, so the order of these writes is fixed.
		request.appendBuffer(key);
		request.writeString(";%04d", data.length);
		request.appendBuffer(data);

		byte[] commandBytes = request.getBytes();

		// 通讯
		byte[] response = comm.buffSwap(commandBytes);

		// 错误返回
		int responseCode = SJJ1310.Commands.CommandLR
				.checkResponse(response);
		if (responseCode != 0x00) {
			log.error(SJJ1310.ErrorCodes.getInstance(responseCode), "Failed.");
			log.debug("Message %s", commandBytes);
			log.debug("Response %s", response);
			throw new TAException(SJJ1310.ErrorCodes.getInstance(responseCode),
					"Failed.");
		}

		// 打包

		Bytes buff = new Bytes(response);
		// The MAC is read as raw bytes from offset 8, after the header and the 4 characters that
		// follow it.
		buff.setOffset(8);

		out = buff.ReadByteArray();
		return out;
	}

	/**
	 * 使用机内密钥（索引或密钥值）计算HMAC（HX指令）
	 */
	public byte[] HX_calcHMAC(int hashAlg, int keyType, Object key, byte[] seed)
			throws TAException {
		byte[] out = null;
		// 检验参数
		if (hashAlg < 0x00) {
			log.error("Value of parameter hashAlg <%d> Invalid.", hashAlg);
			throw new TAException("Value of parameter hashAlg <%d> Invalid.",
					hashAlg);
		}

		if (!SJJ1310.KeyType.hasValue(keyType)) {
			log.error("Value of parameter keyType <%d> Invalid.", keyType);
			throw new TAException("Value of parameter keyType <%d> Invalid.",
					keyType);
		}

		String keyValue = null;
		if (key == null) {
			log.error("Value of parameter key <null> Invalid.");
			throw new TAException("Value of parameter key <null> Invalid.");
		}
		// A non-negative Integer becomes "K" plus four digits, e.g. 7 becomes "K0007"; values
		// above 9999 produce more digits and so a longer field.
		if (key instanceof Integer) {
			if (((Integer) key).intValue() < 0) {
				log.error("Value of parameter key <%d> Invalid.",
						(Integer) key);
				throw new TAException("Value of parameter key <%d> Invalid.",
						(Integer) key);
			}
			keyValue = String.format("K%04d", (int) key);
		} else if (key instanceof String) {
			keyValue = (String) key;
		} else {
			log.error("Type of parameter key Invalid, 'int' or 'String'.");
			throw new TAException(
					"Type of parameter key Invalid, 'int' or 'String'.");
		}

		if (seed.length < 1 || seed.length > 1984) {
			log.error("Length of parameter seed <%d> Invalid.", seed.length);
			throw new TAException("Length of parameter seed <%d> Invalid.",
					seed.length);
		}

		Bytes request = null;
		// 组织报文
		request = SJJ1310.Commands.CommandHX
				.packageBuffer("%02d%03X", hashAlg, keyType);
		// keyValue is written without a length prefix, so a String key must already be in the form
		// the device expects.
		request.writeString("%s%04d", keyValue, seed.length);
		request.appendBuffer(seed);

		byte[] commandBytes = request.getBytes();

		// 通讯
		byte[] response = comm.buffSwap(commandBytes);

		// 错误返回
		int responseCode = SJJ1310.Commands.CommandHX
				.checkResponse(response);
		if (responseCode != 0x00) {
			log.error(SJJ1310.ErrorCodes.getInstance(responseCode), "Failed.");
			log.debug("Message %s", commandBytes);
			log.debug("Response %s", response);
			throw new TAException(SJJ1310.ErrorCodes.getInstance(responseCode),
					"Failed.");
		}

		Bytes buff = new Bytes(response);
		buff.setOffset(8);

		out = buff.ReadByteArray();
		return out;
	}

	/**
	 * Starts a stepwise hash. Only flag 0x14 also sends the user ID and key, each with a 4-digit
	 * length, and the user ID may be at most 32 bytes. For other flags userId is still
	 * dereferenced, so it must not be null. Returns the context bytes that are passed on to H2 and
	 * H3.
	 */
	public byte[] H1_hashInit(int hashAlgFlag, byte[] userId, byte[] key)
			throws TAException {
		byte[] out = null;
		switch (hashAlgFlag) {
		case 0x01:
		case 0x02:
		case 0x03:
		case 0x05:
		case 0x06:
		case 0x07:
		case 0x08:
		case 0x14:

			break;

		default:
			log.error("Value of parameter hashAlgFlag <%d> Invalid.",
					hashAlgFlag);
			throw new TAException(
					"Value of parameter hashAlgFlag <%d> Invalid.", hashAlgFlag);

		}
		if (userId.length > 0x20) {
			log.error("Length of parameter userId <%d> Invalid.",
					userId.length);
			throw new TAException("Length of parameter userId <%d> Invalid.",
					userId.length);
		}

		Bytes request = null;
		// 组织报文
		request = SJJ1310.Commands.CommandH1
				.packageBuffer("%02d", hashAlgFlag);
		if (hashAlgFlag == 0x14) {
			request.writeString("%04d", userId.length);
			request.writeBytes(userId);
			request.writeString("%04d", key.length);
			request.writeBytes(key);
		}
		byte[] commandBytes = request.getBytes();

		// 通讯
		byte[] response = comm.buffSwap(commandBytes);

		// 错误返回
		int responseCode = SJJ1310.Commands.CommandH1
				.checkResponse(response);
		if (responseCode != 0x00) {
			log.error(SJJ1310.ErrorCodes.getInstance(responseCode), "Failed.");
			log.debug("Message %s", commandBytes);
			log.debug("Response %s", response);
			throw new TAException(SJJ1310.ErrorCodes.getInstance(responseCode),
					"Failed.");
		}

		// 组织数据
		Bytes buff = new Bytes(response);
		// The context length is 4 decimal digits after the header and must match the bytes that
		// follow exactly; a negative value is taken as a parse failure.
		buff.setOffset(4);
		int length = buff.ReadInteger(4, 10);
		if (length < 0) {
			log.error("Response Buffer abnormal.");
			log.debug("Message %s", commandBytes);
			log.debug("Response %s", response);
			throw new TAException("Response Buffer abnormal.");
		}
		out = buff.ReadByteArray();
		if (length != out.length) {
			log.error("Response Buffer abnormal.");
			log.debug("Message %s", commandBytes);
			log.debug("Response %s", response);
			throw new TAException("Response Buffer abnormal.");
		}
		
		return out;
	}

	/**
	 * 数据更新函数
	 */
	public byte[] H2_hashUpdate(byte[] key, byte[] handled) throws TAException {
		byte[] out = null;
		// 检验参数
		if (key == null) {
			log.error("Parameter hashContext=<null> Invalid.");
			throw new TAException("Parameter hashContext=<null> Invalid.");
		}

		if (handled == null) {
			log.error("Parameter hashContext=<null> Invalid.");
			throw new TAException("Parameter hashContext=<null> Invalid.");
		}

		if (handled.length > 4096) {
			log.error("Length of parameter data <%d> Invalid.", handled.length);
			throw new TAException("Length of parameter data <%d> Invalid.",
					handled.length);
		}

		Bytes request = null;
		// 组织报文
		request = SJJ1310.Commands.CommandH2
				.packageBuffer();
		// Both fields are length-prefixed with 4 decimal digits, so the context is limited to 9999
		// bytes by the format.
		request.appendBuffer(String.format("%04d", key.length).getBytes(), key,
				String.format("%04d", handled.length).getBytes(), handled);
		byte[] commandBytes = request.getBytes();

		// 通讯
		byte[] response = comm.buffSwap(commandBytes);

		// 错误返回
		int responseCode = SJJ1310.Commands.CommandH2
				.checkResponse(response);
		if (responseCode != 0x00) {
			log.error(SJJ1310.ErrorCodes.getInstance(responseCode), "Failed.");
			log.debug("Message %s", commandBytes);
			log.debug("Response %s", response);
			throw new TAException(SJJ1310.ErrorCodes.getInstance(responseCode),
					"Failed.");
		}

		// 组织数据
		Bytes buff = new Bytes(response);
		buff.setOffset(4);
		int length = buff.ReadInteger(4, 10);
		if (length < 0) {
			log.error("Response Buffer abnormal.");
			log.debug("Message %s", commandBytes);
			log.debug("Response %s", response);
			throw new TAException("Response Buffer abnormal.");
		}
		out = buff.ReadByteArray();
		if (length != out.length) {
			log.error("Response Buffer abnormal.");
			log.debug("Message %s", commandBytes);
			log.debug("Response %s", response);
			throw new TAException("Response Buffer abnormal.");
		}

		return out;
	}

	/**
	 * 最终计算函数
	 */
	public byte[] H3_hashFinal(byte[] key) throws TAException {
		byte[] out = null;
		Bytes request = null;
		// 组织报文
		request = SJJ1310.Commands.CommandH3
				.packageBuffer();
		request.appendBuffer(String.format("%04d", key.length).getBytes(), key);
		byte[] commandBytes = request.getBytes();

		// 通讯
		byte[] response = comm.buffSwap(commandBytes);

		// 错误返回
		int responseCode = SJJ1310.Commands.CommandH3
				.checkResponse(response);
		if (responseCode != 0x00) {
			log.error(SJJ1310.ErrorCodes.getInstance(responseCode), "Failed.");
			log.debug("Message %s", commandBytes);
			log.debug("Response %s", response);
			throw new TAException(SJJ1310.ErrorCodes.getInstance(responseCode),
					"Failed.");
		}

		// 组织数据
		Bytes buff = new Bytes(response);
		buff.setOffset(4);
		// Unlike H1 and H2, the digest length here is only 2 decimal digits, so at most 99 bytes
		// can be described.
		int length = buff.ReadInteger(2,10);
		if (length < 0) {
			log.error("Response Buffer abnormal.");
			log.debug("Message %s", commandBytes);
			log.debug("Response %s", response);
			throw new TAException("Response Buffer abnormal.");
		}
		out = buff.ReadByteArray();
		if (length != out.length) {
			log.error("Response Buffer abnormal.");
			log.debug("Message %s", commandBytes);
			log.debug("Response %s", response);
			throw new TAException("Response Buffer abnormal.");
		}

		return out;
	}

	// / <summary>
	// / 分散生成密钥
	// / </summary>
	// / <param name="srcKeyType">机内密钥类型</param>
	// / <param name="srcKey">机内密钥索引值或KEY值</param>
	// / <param name="subKeyType">分散密钥类型</param>
	// / <param name="subKeyFlag">分散密钥算法类型标识</param>
	// / <param name="disAlgModel">分散算法模式</param>
	// / <param name="IV">IV值</param>
	// / <param name="disperSeries">分散系数</param>
	// / <param name="disperFactorHex">分散因子信息，可传送一个分散因子或多个连续分散因子</param>
	// / <param name="keyFlag">分散密钥索引标识</param>
	// / <param name="keyIndex">密钥索引值。</param>
	// / <param name="keyLabel">密钥标签</param>
	// / <returns>[0] 返回密钥密文值，[1] 返回密钥保存索引值或KCV</returns>
	public String[] KJ_disGenNewKey(int srcKeyType, Object srcKey,
			int subKeyType, char subKeyFlag, int disAlgModel, String IV,
			int disperSeries, String disperFactorHex, char keyFlag,
			int keyIndex, String keyLabel) throws TAException {
		// 检验参数
		if (!SJJ1310.KeyType.hasValue(srcKeyType)) {
			log.error("Value of parameter srcKeyType <%d> Invalid.",
					srcKeyType);
			throw new TAException(
					"Value of parameter srcKeyType <%d> Invalid.", srcKeyType);
		}

		String srcKeyValue = null;
		// Here an Integer index is limited to 1 to 2048 and formatted as "K" plus four digits,
		// e.g. "K0012".
		if (srcKey instanceof Integer) {
			if (((Integer) srcKey).intValue() > 2048
					|| ((Integer) srcKey).intValue() < 1) {
				log.error(
						"Value of parameter srcKey Invalid, between '1' and '2048'");
				throw new TAException(
						"Value of parameter srcKey Invalid, between '1' and '2048'");
			}
			srcKeyValue = String.format("K%04d", (Integer) srcKey);
		} else if (srcKey instanceof String) {
			srcKeyValue = (String) srcKey;
		} else {
			log.error("Type of parameter srcKey Invalid, 'int' or 'String'.");
			throw new TAException(
					"Type of parameter srcKey Invalid, 'int' or 'String'.");
		}

		if (!SJJ1310.KeyType.hasValue(subKeyType)) {
			log.error("Value of parameter subKeyType <%d> Invalid.",
					subKeyType);
			throw new TAException(
					"Value of parameter subKeyType <%d> Invalid.", subKeyType);
		}

		switch (subKeyFlag) {
		case 'L':
		case 'R':
		case 'U':
		case 'N':
		case 'P':
		case 'X':

			break;

		default:
			log.error("Value of parameter subKeyFlag <%c> Invalid.",
					subKeyFlag);
			throw new TAException(
					"Value of parameter subKeyFlag <%c> Invalid.", subKeyFlag);

		}

		if (disAlgModel > 5) {
			log.error("Value of parameter disAlgModel <%d> Invalid.",
					disAlgModel);
			throw new TAException(
					"Value of parameter disAlgModel <%d> Invalid.",
					disAlgModel);
		}

		// A 32-character IV is checked for mode 5 and written into the request only then.
		if (disAlgModel == 5) {
			if (IV.length() != 32) {
				log.error("Value of parameter IV <%s> Invalid.", IV);
				throw new TAException("Value of parameter IV <%s> Invalid.", IV);
			}
		}

		// Mode 4 needs at least two dispersion levels, the other modes at least one; all modes
		// allow at most eight.
		if (disAlgModel == 4) {
			if (disperSeries < 2 || disperSeries > 8) {
				log.error("Value of parameter disperSeries <%d> Invalid.",
						disperSeries);
				throw new TAException(
						"Value of parameter disperSeries <%d> Invalid.",
						disperSeries);
			}
		} else {
			if (disperSeries < 1 || disperSeries > 8) {
				log.error("Value of parameter disperSeries <%d> Invalid.",
						disperSeries);
				throw new TAException(
						"Value of parameter disperSeries <%d> Invalid.",
						disperSeries);
			}
		}

		// Dispersion factors must come in whole 16-character hex groups; an empty string passes
		// this check.
		if (disperFactorHex.length() % 16 != 0) {
			log.error("Value of parameter disperFactor <%s> Invalid.",
					disperFactorHex);
			throw new TAException(
					"Value of parameter disperFactor <%s> Invalid.",
					disperFactorHex);
		}

		if (keyFlag == 'K') {
			// A target index from 1 to 2048 and a label of at most 16 characters are required only
			// for 'K'.
			if (Integer.valueOf(keyIndex).intValue() > 2048
					|| Integer.valueOf(keyIndex).intValue() < 1) {
				log.error("Value of parameter keyIndex <%d> Invalid.", keyIndex);
				throw new TAException(
						"Value of parameter keyIndex<%d> Invalid.", keyIndex);
			}
			if (keyLabel.length() > 16) {
				log.error("Value of parameter keyLabel <%s> Invalid.", keyLabel);
				throw new TAException(
						"Value of parameter keyLabel <%s> Invalid.", keyLabel);
			}
		}

		Bytes kjInputBuffer = null;
		if (keyFlag == 'K') {
			// Only when keyFlag is 'K' does the request carry the target index and label, with the
			// label length as two decimals; e.g. label "ABC" adds "K0012" then "03ABC" for index
			// 12.
			kjInputBuffer = SJJ1310.Commands.CommandKJ.packageBuffer(
					"%03X%s%03X%c%1d%s%02X%s%c%04d%02d%s", srcKeyType,
					srcKeyValue, subKeyType, subKeyFlag, disAlgModel, disAlgModel == 5 ? IV : "",
					disperSeries, disperFactorHex, keyFlag, keyIndex,
					keyLabel.length(), keyLabel);
		} else {
			// Without 'K' the request ends after the dispersion factors, so keyIndex and keyLabel
			// are ignored and never checked.
			kjInputBuffer = SJJ1310.Commands.CommandKJ.packageBuffer(
					"%03X%s%03X%c%1d%s%02X%s", srcKeyType, srcKeyValue,
					subKeyType, subKeyFlag, disAlgModel, disAlgModel == 5 ? IV : "", disperSeries,
					disperFactorHex);
		}
		byte[] commandBytes = kjInputBuffer.getBytes();
		// 通讯
		byte[] response = comm.buffSwap(commandBytes);
		// 错误返回
		int responseCode = SJJ1310.Commands.CommandKJ
				.checkResponse(response);
		if (responseCode != 0x00) {
			log.error(SJJ1310.ErrorCodes.getInstance(responseCode), "Failed.");
			log.debug("Message %s", commandBytes);
			log.debug("Response %s", response);
			throw new TAException(SJJ1310.ErrorCodes.getInstance(responseCode),
					"Failed.");
		}

		String[] key = new String[2];
		Bytes kjOutputBuffer = new Bytes(response);
		kjOutputBuffer.setOffset(4);
		String keyBundle = kjOutputBuffer.ReadString(
				kjOutputBuffer.remainLength() - 16);
		if (keyBundle != null && (keyBundle.length() == 65 || keyBundle.length() == 33)) {
			key[0] = keyBundle;
		} else {
			// keyBundle takes everything after the 4-byte header except the last 16 characters,
			// which are left for subKeyIndex; only a 33- or 65-character bundle is accepted.
			log.error("Response Buffer abnormal.");
			log.debug("Message %s", commandBytes);
			log.debug("Response %s", response);
			throw new TAException("Response Buffer abnormal.");
		}

		// The remaining 16 characters become the second result, the stored index or check value,
		// so any other length is treated as a malformed reply.
		String subKeyIndex = kjOutputBuffer.ReadString();
		if (subKeyIndex != null && subKeyIndex.length() == 16) {
			key[1] = subKeyIndex;
		} else {
			log.error("Response Buffer abnormal.");
			log.debug("Message %s", commandBytes);
			log.debug("Response %s", response);
			throw new TAException("Response Buffer abnormal.");
		}

		return key;
	}

	/**
	 * 通过传输密钥导入密钥
	 * 
	 * @param inputType
	 *            输入类型
	 * @param encAlgModel
	 *            算法模式
	 * @param macAlgModel
	 *            MAC 算法模式,设置为 1 或 3
	 * @param macValueType
	 *            MAC 值的类型
	 * @param proKeyType
	 *            保护密钥类型
	 * @param proKey
	 *            保护密钥
	 * @param proKeyDisperFactor
	 *            保护密钥分散因子
	 * @param imporKeyType
	 *            导入密钥类型
	 * @param imporKeyFlag
	 *            导入密钥标识
	 * @param imporKeyStoreFlag
	 *            导入密钥的存储标识
	 * @param exporKeyDisperSeries
	 *            保存密钥的分散系数,K 时有效
	 * @param imporKeyLabel
	 *            导入密钥的别名,K 时有效,2 字节补偿长度+0-16 字节标号内容
	 * @param macKeyType
	 *            MAC 验证密钥类型
	 * @param macKey
	 *            MAC 验证密钥
	 * @param macKeyDisperFactor
	 *            MAC 验证密钥分散因子
	 * @param keyHead
	 *            密钥头
	 * @param commandHead
	 *            命令头
	 * @param commandTail
	 *            命令尾
	 * @param iv
	 *            向量
	 * @param keyData
	 *            密钥密文
	 * @param cipherMac
	 *            密文 MAC
	 * @return String[0]: 密钥校验值, String[1]: 导入密钥密文反算的密钥校验值
	 * @throws TAException
	 *            参数无效或设备返回错误时
	 */
	public String[] KI_importKeyByTranserKey(int inputType,
			int encAlgModel, int macAlgModel, int macValueType, int proKeyType,
			Object proKey, String proKeyDisperFactor, int imporKeyType,
			char imporKeyFlag, char imporKeyStoreFlag,
			int exporKeyDisperSeries, String imporKeyLabel, int macKeyType,
			Object macKey, String macKeyDisperFactor, String keyHead,
			String commandHead, String commandTail, String iv, String keyData,
			String cipherMac) throws TAException {

		// inputType is written with a bare %X, so values up to 15 produce one hex digit. Only
		// inputType 1 adds the MAC, MAC key and command sections.
		if (inputType > 16) {
			log.error("Value of parameter inputType <%d> Invalid.", inputType);
			throw new TAException(
					"Value of parameter inputType <%d> Invalid.", inputType);
		}
		
		if (encAlgModel > 0xFF) {
			log.error("Value of parameter encAlgModel <%d> Invalid.", encAlgModel);
			throw new TAException(
					"Value of parameter encAlgModel <%d> Invalid.", encAlgModel);
		}
		
		String strMACInfo = "";

		// 输入类型为 1 时需要 MAC 相关信息
		if (inputType == 1) {
			// Only MAC algorithm modes 1 and 3 are accepted, each written as two hex digits. The
			// MAC value type follows as two decimal digits.
			if (macAlgModel == 1 || macAlgModel == 3) {
				strMACInfo += String.format("%02X", macAlgModel);
			} else {
				log.error("Value of parameter macAlgModel <%d> Invalid.", macAlgModel);
				throw new TAException(
						"Value of parameter macAlgModel <%d> Invalid.", macAlgModel);
			}
			
			if (macValueType > 0xFF) {
				log.error("Value of parameter macValueType <%d> Invalid.", macValueType);
				throw new TAException(
						"Value of parameter macValueType <%d> Invalid.", macValueType);
			} else {
				strMACInfo += String.format("%02d", macValueType);
			}
		}

		if (proKeyType != 0 && proKeyType != 265) {
			log.error("Value of parameter proKeyType <%d> Invalid.", proKeyType);
			throw new TAException(
					"Value of parameter proKeyType <%d> Invalid.", proKeyType);
		}
		
		String strProKey = null;
		if (proKey instanceof Integer) {
			if (((Integer) proKey) >= 1) {
				// A positive integer index is sent as "K" plus four decimal digits, so 12 becomes
				// "K0012". There is no upper bound here, so values above 9999 widen the field.
				strProKey = String.format("K%04d", (Integer) proKey);
			} else {
				log.error("Value of parameter proKey Invalid, between '1' and '2048'");
				throw new TAException(
						"Value of parameter proKey Invalid, between '1' and '2048'");
			}
		} else if (proKey instanceof String) {
			strProKey = (String) proKey;
		} else {
			log.error("Type of parameter proKey Invalid, 'int' or 'String'.");
			throw new TAException(
					"Type of parameter proKey Invalid, 'int' or 'String'.");
		}
		
        String strProKeyDisperParam = "";
        if (proKeyDisperFactor.length() % 16 != 0) {
            log.error("Value of parameter proKeyDisperFactor <%s> Invalid.", proKeyDisperFactor);
            throw new TAException("Value of parameter proKeyDisperFactor <%s> Invalid.", proKeyDisperFactor);
        }
        strProKeyDisperParam =  String.format("%02X%s", proKeyDisperFactor.length() / 16, proKeyDisperFactor);
		if (imporKeyType != 17 && imporKeyType != 265 && imporKeyType != 10) {
            log.error("Value of parameter imporKeyType <%c> Invalid.", imporKeyType);
            throw new TAException("Value of parameter imporKeyType <%c> Invalid.", imporKeyType);
        }

        switch (imporKeyFlag) {
            case 'L':
            case 'M':
            case 'N':
            case 'P':
            case 'R':
            case 'T':
            case 'U':
            case 'X':
            case 'Y':
            case 'Z':
                break;
            default:
                log.error("Value of parameter imporKeyFlag <%c> Invalid.", imporKeyFlag);
                throw new TAException("Value of parameter imporKeyFlag <%c> Invalid.", imporKeyFlag);
        }

        String strImporKeyStoreFlag = "";
        if (String.valueOf(imporKeyStoreFlag).length() > 1) {
            log.error("Value of parameter imporKeyStoreFlag <%c> Invalid.", imporKeyStoreFlag);
            throw new TAException("Value of parameter imporKeyStoreFlag <%c> Invalid.", imporKeyStoreFlag);
        }
        
        String strExpDisParam = "";
        // The series must be at least 1 only when the store flag is 'K'. For any other flag,
        // exporKeyDisperSeries and imporKeyLabel are ignored.
        if (imporKeyStoreFlag == 'K') {
            if (exporKeyDisperSeries < 1) {
                log.error("Value of parameter exporKeyDisperSeries <%04d> Invalid.", exporKeyDisperSeries);
                throw new TAException("Value of parameter exporKeyDisperSeries <%04d> Invalid.", exporKeyDisperSeries);
            }
            strImporKeyStoreFlag  =  String.format("K%04d", exporKeyDisperSeries);
        }
		
		if (imporKeyStoreFlag == 'K') {
            if (imporKeyLabel.length() > 16) {
                log.error("Value of parameter imporKeyLabel <%s> Invalid.", imporKeyLabel);
                throw new TAException("Value of parameter imporKeyLabel <%s> Invalid.", imporKeyLabel);
            }
            // Store flag 'K' appends "K" plus a four-digit series, then a two-digit decimal label
            // length and the label. For example, series 5 and label "AB" give "K000502AB".
            strExpDisParam += strImporKeyStoreFlag + String.format("%02d%s", imporKeyLabel.length(), imporKeyLabel);
        }
        
        String strMACKeyInfo = "";
        if (inputType == 1) {
            if (macKeyType != 2457
                    && macKeyType != 0
                    && macKeyType != 265) {
                log.error("Value of parameter macKeyType <%d> Invalid.", macKeyType);
                throw new TAException("Value of parameter macKeyType <%d> Invalid.", macKeyType);
            }
            // macKeyType is written as three hex digits. The three accepted values all fit, so the
            // field width stays fixed.
            strMACKeyInfo += String.format("%03X", macKeyType);
        }
        
        if (inputType == 1) {
            // With macKeyType 2457, no MAC key reference or disperse factor is appended, and
            // macKey may be of any type.
            if (macKeyType != 2457) {
                if (macKey instanceof Integer) {
                    if ((Integer)macKey > 2048
                            || (Integer)macKey < 1) {
                        log.error("Value of parameter macKey Invalid, between '1' and '2048'");
                        throw new TAException("Value of parameter macKey Invalid, between '1' and '2048'");
                    }
                    // A numeric key index in the range 1 to 2048 is sent as "K" plus four digits,
                    // so 7 becomes "K0007". A String is passed through unchanged.
                    strMACKeyInfo += String.format("K%04d", (Integer)macKey);
                } else if (macKey instanceof String) {
                    strMACKeyInfo += (String)macKey;
                } else {
                    log.error("Type of parameter macKey Invalid, 'int' or 'String'.");
                    throw new TAException("Type of parameter macKey Invalid, 'int' or 'String'.");
                }
                
                if (macKeyDisperFactor.length() % 16 != 0 ) {
                    log.error("Value of parameter macKeyDisperFactor <%s> Invalid.", macKeyDisperFactor);
                    throw new TAException("Value of parameter macKeyDisperFactor <%s> Invalid.", macKeyDisperFactor);
                }
                strMACKeyInfo += String.format("%02X%s", macKeyDisperFactor.length() / 16, macKeyDisperFactor);
            }
        }
        
        if (keyHead.length() > 64) {
            log.error("Value of parameter keyHead <%s> Invalid.", keyHead);
            throw new TAException("Value of parameter keyHead <%s> Invalid.", keyHead);
        }
        
        String strCommandInfo = "";
        if (inputType == 1) {
            if (commandHead.length() > 64) {
                log.error("Value of parameter commandHead <%s> Invalid.", commandHead);
                throw new TAException("Value of parameter commandHead <%s> Invalid.", commandHead);
            }
            // Each command part is prefixed with its character count as two hex digits. For
            // example, a 10-character head becomes "0A" followed by the head. The limit of 64
            // keeps the count within two digits.
            strCommandInfo += String.format("%02X%s", commandHead.length(), commandHead);
            
            if (commandTail.length() > 64) {
                log.error("Value of parameter commandHead <%s> Invalid.", commandHead);
                throw new TAException("Value of parameter commandHead <%s> Invalid.", commandHead);
            }
            strCommandInfo += String.format("%02X%s", commandTail.length(), commandTail);
            
            // The IV is required only for inputType 1 and must be 16 or 32 hex characters. A null
            // IV is reported with length 0.
            if (iv == null || (iv.length() != 16 && iv.length() != 32)) {
                log.error("Length of parameter IV <%d> Invlvalid.", iv == null ? 0 : iv.length());
                throw new TAException("Length of parameter IV <%d> Invlvalid.", iv == null ? 0 : iv.length());
            }
            strCommandInfo += String.format("%s", iv);
        }
        
        // 密文 MAC 右补 '0' 到 16 的整数倍
        String strKvDiff = "";
        String strCipherMAC;
        String strKvRand = "0000000000000000";
        // This pads cipherMac on the right with '0' up to the next multiple of 16. A length of 10
        // gives len 6 and "000000", making 16 characters. A length of 16 gives len 16, so nothing
        // is added. Empty input also stays empty.
        int len = 16 - cipherMac.length() % 16;
        if (len != 16) {
            strKvDiff = strKvRand.substring(0, len);
        }
        strCipherMAC = cipherMac + strKvDiff;
        // For inputType 1 the padded MAC must be exactly 16 characters. A 20-character cipherMac
        // pads to 32 and is rejected. For other input types the padded value is still sent but its
        // length is not checked.
        if (inputType == 1
                && (strCipherMAC == null || strCipherMAC.length() != 16)) {
            log.error("Value of parameter cipherMAC <%s> Invalid.", strCipherMAC);
            throw new TAException("Value of parameter cipherMAC <%s> Invalid.", strCipherMAC);
        }
        
        //发送报文
        byte[] buff = SJJ1310.Commands.CommandKI.packageBuffer("%X%02X%s%03X%s%s%03X%c%s%s%02X%s%s%04X%s%s", 
                inputType, 
                encAlgModel, 
                strMACInfo, 
                proKeyType, 
                strProKey, 
                strProKeyDisperParam, 
                imporKeyType,  
                imporKeyFlag, 
                strExpDisParam, 
                strMACKeyInfo, 
                keyHead.length(), 
                keyHead, 
                strCommandInfo, 
                keyData.length() / 2, 
                keyData, 
                strCipherMAC).getBytes();
        
        byte[] resp = comm.buffSwap(buff);
        
        // Any non-zero device return code is mapped to a device error and thrown, and no reply
        // data is parsed.
        int returnCode = SJJ1310.Commands.CommandKI.checkResponse(resp);
        if (returnCode != 0) {
            log.error(SJJ1310.ErrorCodes.getInstance(returnCode), "Failed.");
            log.debug("Message %s", buff);
            log.debug("Response %s", resp);
            throw new TAException(SJJ1310.ErrorCodes.getInstance(returnCode), "Failed.");
        }
        
		String[] retStr = new String[2];
		Bytes hands = new Bytes(resp);
		hands.setOffset(4);
		// The reply carries a 4-byte header, which setOffset(4) skips. The last 16 characters are
		// read separately, so the first value takes everything before them. For example, 37
		// characters after the header split into 21 and 16.
		retStr[0] = hands.ReadString(hands.remainLength() - 0x10);
		// The first value must be 17, 33, 49 or 65 (an AES-256 'N' key) characters long. Any other
		// length, or a null read, is treated as a malformed reply, and both the request and the
		// reply are logged at debug level.
		if (retStr[0] == null || (retStr[0].length() != 0x11 && retStr[0].length() != 0x21 && retStr[0].length() != 0x31
				&& retStr[0].length() != 0x41)) {
			log.error("Response Buffer abnormal.");
			log.debug("Message %s", buff);
			log.debug("Response %s", resp);
			throw new TAException("Response Buffer abnormal.");
		} else {
			retStr[1] = hands.ReadString();
			if (retStr[1] == null || retStr[1].length() != 0x10) {
				log.error("Response Buffer abnormal.");
				log.debug("Message %s", buff);
				log.debug("Response %s", resp);
				throw new TAException("Response Buffer abnormal.");
			}
		}
		return retStr;
	}   

	
	
	/**
	 * 用保护密钥导入密钥密文
	 * 
	 * @param encAlgModel
	 *            算法模式
	 * @param proKeyType
	 *            密钥类型
	 * @param proKey
	 *            密钥
	 * @param proKeyDisperFactor
	 *            密钥分散因子
	 * @param sessionKeyType
	 *            会话密钥材料获取类型
	 * @param sessionKeyFactor
	 *            会话密钥分散因子或加密随机数
	 * @param imporKeyType
	 *            导入密钥类型
	 * @param imporKeyFlag
	 *            导入密钥标识
	 * @param imporKeyCipher
	 *            导入密钥密文
	 * @param imporKeyStoreFlag
	 *            导入密钥的存储标识
	 * @param exporKeyDisperSeries
	 *            保存密钥的分散系数
	 * @param imporKeyLabel
	 *            导入密钥的别名
	 * @param keyHead
	 *            密钥头中的内容
	 * @param extendFlag
	 *            扩展标识
	 * @param ivType
	 *            IV 类型
	 * @param iv
	 *            IV
	 * @param keyCv
	 *            明文密钥的密钥校验值
	 * @return String[0]: 密钥校验值, String[1]: 导入密钥密文反算的密钥校验值
	 * @throws TAException
	 *            参数无效或设备返回错误时
	 */
	public String[] SI_encImportKeyByProKey(int encAlgModel, int proKeyType,
			Object proKey, String proKeyDisperFactor, int sessionKeyType,
			String sessionKeyFactor, int imporKeyType, char imporKeyFlag,
			String imporKeyCipher, char imporKeyStoreFlag,
			int exporKeyDisperSeries, String imporKeyLabel, String keyHead,
			char extendFlag, int ivType, String iv, String keyCv)
			throws TAException {
	
		if (encAlgModel > 1) {
			log.error("Value of parameter encAlgModel <%02d> Invalid.", encAlgModel);
			throw new TAException("Value of parameter encAlgModel <%02d> Invalid.", encAlgModel);
		}
		
		if (proKeyType != 0
				&& proKeyType != 265
				&& proKeyType != 17) {
			log.error("Value of parameter proKeyType <%03X> Invalid.", proKeyType);
			throw new TAException("Value of parameter proKeyType <%03X> Invalid.", proKeyType);
		}
		
		String strProKey = null;
		if (proKey instanceof Integer) {
			if ((Integer) proKey <= 2048
					&& (Integer) proKey >= 1) {
				strProKey = String.format("K%04d", (Integer) proKey);
			} else {
				log.error("Value of parameter proKey Invalid, between '1' and '2048'");
				throw new TAException("Value of parameter proKey Invalid, between '1' and '2048'");
			}
		} else if (proKey instanceof String) {
			strProKey = (String) proKey;
		} else {
			log.error("Type of parameter proKey Invalid, 'int' or 'String'.");
			throw new TAException("Type of parameter proKey Invalid, 'int' or 'String'.");
		}
		
		// 保护密钥分散因子长度必须是 32 的整数倍
		if (proKeyDisperFactor.length() % 32 != 0) {
			log.error("Value of parameter proKeyDisperFactor <%s> Invalid.", proKeyDisperFactor);
			throw new TAException("Value of parameter proKeyDisperFactor <%s> Invalid.", proKeyDisperFactor);
		}

		if (sessionKeyType > 5) {
			log.error("Value of parameter sessionKeyType <%02X> Invalid.", sessionKeyType);
			throw new TAException("Value of parameter sessionKeyType <%02X> Invalid.", sessionKeyType);
		}
		// Types 2 and 5 need the factor in 32-character multiples and type 1 in 16-character
		// multiples. An empty factor passes both checks.
		switch (sessionKeyType) {
		case 1:
			if (sessionKeyFactor.length() % 16 != 0) {
				log.error("Value of parameter sessionKeyFactor <%s> Invalid.", sessionKeyFactor);
				throw new TAException("Value of parameter sessionKeyFactor <%s> Invalid.", sessionKeyFactor);
			}
			break;
		case 2:
		case 5:
			if (sessionKeyFactor.length() % 32 != 0) {
				log.error("Value of parameter sessionKeyFactor <%s> Invalid.", sessionKeyFactor);
				throw new TAException("Value of parameter sessionKeyFactor <%s> Invalid.", sessionKeyFactor);
			}
			break;
		case 0:
		case 3:
		case 4:
			break;
		default:
			log.error("Value of parameter sessionKeyType <%02X> Invalid.", sessionKeyType);
			throw new TAException("Value of parameter sessionKeyType <%02X> Invalid.", sessionKeyType);
		}
		
		// The accepted import key types come from the driver's key type table rather than a fixed
		// list.
		if (!SJJ1310.KeyType.hasValue(imporKeyType)) {
			log.error("Value of parameter imporKeyType <%03X> Invalid.", imporKeyType);
			throw new TAException("Value of parameter imporKeyType <%03X> Invalid.", imporKeyType);
		}

		switch (imporKeyFlag) {
		case 'L':
		case 'P':
		case 'R':
		case 'T':
		case 'U':
		case 'X':
		case 'Y':
		case 'Z':
			break;
		default:
			log.error("Value of parameter imporKeyFlag <%c> Invalid.", imporKeyFlag);
			throw new TAException("Value of parameter imporKeyFlag <%c> Invalid.", imporKeyFlag);
		}
		
		// The key cipher must be non-empty, because its byte length is a required field in the
		// message.
		if (imporKeyCipher == null || imporKeyCipher.length() == 0) {
			log.error("Value of parameter imporKeyCipher <%s> Invalid.", imporKeyCipher);
			throw new TAException("Value of parameter imporKeyCipher <%s> Invalid.", imporKeyCipher);
		}

		if (String.valueOf(imporKeyStoreFlag).length() > 1) {
			log.error("Value of parameter imporKeyStoreFlag <%c> Invalid.", imporKeyStoreFlag);
			throw new TAException("Value of parameter imporKeyStoreFlag <%c> Invalid.", imporKeyStoreFlag);
		}
		
		if (imporKeyFlag == 'K') {
			if (exporKeyDisperSeries < 1 || exporKeyDisperSeries > 2048) {
				log.error("Value of parameter exporKeyDisperSeries <%04d> Invalid.", exporKeyDisperSeries);
				throw new TAException("Value of parameter exporKeyDisperSeries <%04d> Invalid.", exporKeyDisperSeries);
			}
			if (imporKeyLabel.length() > 16) {
				log.error("Value of parameter imporKeyLabel <%s> Invalid.", imporKeyLabel);
				throw new TAException("Value of parameter imporKeyLabel <%s> Invalid.", imporKeyLabel);
			}
		}

		if (keyHead.length() > 64) {
			log.error("Length of parameter keyHead <%c> Invalid.", keyHead.length());
			throw new TAException("Length of parameter keyHead <%c> Invalid.", keyHead.length());
		}

		if (String.valueOf(extendFlag).length() > 1) {
			log.error("Value of parameter extendFlag <%c> Invalid.", extendFlag);
			throw new TAException("Value of parameter extendFlag <%c> Invalid.", extendFlag);
		}
		
		// The IV and check-value rules are enforced only when extendFlag is 'P' and encAlgModel is
		// 1. In every other case both values are sent unchecked.
		if (extendFlag == 'P') {
			if (encAlgModel == 1) {
				if (iv == null || (iv.length() != 16 && iv.length() != 32)) {
					log.error("Length of parameter IV <%d> Invlvalid.", iv == null ? 0 : iv.length());
					throw new TAException("Length of parameter IV <%d> Invlvalid.", iv == null ? 0 : iv.length());
				}
				
				// 密钥校验值右补 '0' 到 16 的整数倍
				String strKvDiff = "";
				String strKvRand = "0000000000000000";
				// The check value is padded on the right with '0' to a multiple of 16 and must end
				// up exactly 16 characters long. For example, "ABCDEF" becomes "ABCDEF0000000000".
				int len = 16 - keyCv.length() % 16;
				if (len != 16) {
					strKvDiff = strKvRand.substring(0, len);
				}
				keyCv = keyCv + strKvDiff;
				if (keyCv == null || keyCv.length() != 16) {
					log.error("Value of parameter KEYCV <%s> Invalid.", keyCv);
					throw new TAException("Value of parameter KEYCV <%s> Invalid.", keyCv);
				}
			}
		}
		
        Bytes writeBuff = null;
        byte[] buff = null;
        byte[] resp = null;

        // 会话密钥分散因子或加密随机数  --> sessionKey
        String sessionKey;
        // Only session key types 1, 2 and 5 carry factor data on the wire. Types 0, 3 and 4 send
        // an empty field even if sessionKeyFactor is given.
        switch (sessionKeyType) {
        case 1:
        case 2:
        case 5:
            sessionKey = sessionKeyFactor;
            break;
        default:
            sessionKey = "";
            break;
        }

        /*
         * 导入密钥的存储标识为 'K' 时附加分散系数、别名长度和别名
         */
        String strImporKeyStoreFlag = "";
        String strExpDisParam = "";
        String strLabelAndLenParam = "";
        String strImporKeyStoreFlagTail = "";
        // For store flag 'K', the flag, a four-digit series, a two-digit decimal label length and
        // then the label are appended in that order. For any other flag, all four pieces stay
        // empty.
        switch (imporKeyStoreFlag) {
        case 'K':
            strImporKeyStoreFlag  =  String.valueOf(imporKeyStoreFlag);
            strExpDisParam = String.format("%04d", exporKeyDisperSeries);
            strLabelAndLenParam = imporKeyLabel;
            strImporKeyStoreFlagTail =  String.format("%02d", imporKeyLabel.length());
            break;
            
        default:
            break;
        }
        
        // Extend flag 'P' appends the flag, a two-hex-digit IV type, the IV and the check value to
        // the basic message. Without 'P', the message ends at the key head.
        if (extendFlag == 'P') {
            /*
             * 扩展标志为 'P' 时附加 IV 类型、IV 和密钥校验值
             */
            writeBuff = SJJ1310.Commands.CommandSI.packageBuffer(
                    "%02d%03X%s%02d%s%02d%s%03X%c%04X%s%s%s%s%s%02X%s%c%02X%s%s",
                    encAlgModel,
                    proKeyType,
                    strProKey,
                    proKeyDisperFactor.length() / 32,
                    proKeyDisperFactor,
                    sessionKeyType,
                    sessionKey,
                    imporKeyType,
                    imporKeyFlag,
                    imporKeyCipher.length() / 2, 
                    imporKeyCipher,
                    strImporKeyStoreFlag,
                    strExpDisParam,
                    strImporKeyStoreFlagTail,
                    strLabelAndLenParam,
                    keyHead.length() / 2,
                    keyHead,
                    extendFlag,
                    ivType,
                    iv,
                    keyCv);
        } else {
            writeBuff = SJJ1310.Commands.CommandSI.packageBuffer("%02d%03X%s%02d%s%02d%s%03X%c%04X%s%s%s%s%s%02X%s",
                    encAlgModel,
                    proKeyType,
                    strProKey,
                    proKeyDisperFactor.length() / 32,
                    proKeyDisperFactor,
                    sessionKeyType,
                    sessionKey,
                    imporKeyType,
                    imporKeyFlag,
                    imporKeyCipher.length() / 2,
                    imporKeyCipher,
                    strImporKeyStoreFlag,
                    strExpDisParam,
                    strImporKeyStoreFlagTail,
                    strLabelAndLenParam,
                    keyHead.length() / 2,
                    keyHead);
        }
        
        buff = writeBuff.getBytes();
        resp = comm.buffSwap(buff);
        
        int returnCode = SJJ1310.Commands.CommandSI.checkResponse(resp);
        if (returnCode != 0) {
            log.error(SJJ1310.ErrorCodes.getInstance(returnCode), "Failed.");
            log.debug("Message %s", buff);
            log.debug("Response %s", resp);
            throw new TAException(SJJ1310.ErrorCodes.getInstance(returnCode), "Failed.");
        }
        
        String[] strResult = new String[2];

        Bytes hands = new Bytes(resp);
        hands.setOffset(4);
        // As in the transfer-key import, the final 16 characters form the second value and
        // everything between the header and them forms the first. Here the first value is only
        // checked for null, not for length.
        strResult[0] = hands.ReadString(hands.remainLength() - 0x10);
        if (strResult[0] == null) {
            log.error("Response Buffer abnormal.");
            log.debug("Message %s", buff);
            log.debug("Response %s", resp);
            throw new TAException("Response Buffer abnormal.");
        } else {
            strResult[1] = hands.ReadString();
            if (strResult[1] == null || strResult[1].length() != 0x10) {
                log.error("Response Buffer abnormal.");
                log.debug("Message %s", buff);
                log.debug("Response %s", resp);
                throw new TAException("Response Buffer abnormal.");
            }
        }
        return strResult;
	}

    /**
     * 密钥保护接口
     * @param encAlgModel 加密算法模式, 0 或 1
     * @param proKeyType 保护密钥类型
     * @param proKey 保护密钥, 密钥序号(int)或密钥(String)
     * @param keyFactor 密钥衍生因子
     * @param sessionKeyType 会话密钥类型
     * @param sessionKeyFactor 会话密钥因子
     * @param importKeyType 导入密钥类型
     * @param importKeyFormat 导入密钥格式
     * @param importKey 导入密钥内容
     * @param keyIndex 存入密钥序号
     * @param keyName 存入密钥名称
     * @param keyHeader 导入密钥头信息
     * @param protectFlag 导入密钥是否使用密钥保护
     * @param paddingMode 填充模式
     * @param encIV 加密向量
     * @param encData 待加密的验证数据
     * @return String[]{0:导入密钥密文, 1:加密数据密文},
     * @throws TAException
     */
    public String[] SI_protectImportKeyByProKey(int encAlgModel, int proKeyType, Object proKey, String keyFactor, int sessionKeyType, String sessionKeyFactor, int importKeyType, char importKeyFormat, String importKey, int keyIndex, String keyName, String keyHeader, char protectFlag, int paddingMode, String encIV, String encData) throws TAException {
        if ((encAlgModel != 1) && (encAlgModel != 0)) {
            log.error("Value of parameter encAlgModel <%02d> Invalid.", encAlgModel);
            throw new TAException("Value of parameter encAlgModel <%02d> Invalid.", encAlgModel);
        }

        if (!SJJ1310.KeyType.hasValue(proKeyType)) {
            log.error("Value of parameter proKeyType <%#X> Invalid.", proKeyType);
            throw new TAException("Value of parameter proKeyType <%#X> Invalid.", proKeyType);
        }

        if (!SJJ1310.KeyType.hasValue(importKeyType)) {
            log.error("Value of parameter importKeyType <%#X> Invalid.", importKeyType);
            throw new TAException("Value of parameter importKeyType <%#X> Invalid.", importKeyType);
        }

        String strProKey = null;
        if (proKey instanceof Integer) {
            int intProKey = (Integer)proKey;
            if ((intProKey > 2048) || (intProKey < 1)) {
                log.error("Value of parameter proKey Invalid, between '1' and '2048'");
                throw new TAException("Value of parameter proKey Invalid, between '1' and '2048'");
            }
            // An integer key index is sent as "K" plus 4 digits, so 7 becomes "K0007". A String is
            // sent as given, with no format check.
            strProKey = String.format("K%04d", intProKey);
        } else if (proKey instanceof String) {
            strProKey = (String)proKey;
        } else {
            log.error("Type of parameter proKey Invalid, 'int' or 'String'.");
            throw new TAException("Type of parameter proKey Invalid, 'int' or 'String'.");
        }

        int keyFactorCount = 0;
        if (keyFactor != null) {
            // Each derive factor is exactly 32 characters, and at most 8 are allowed. For example,
            // 96 characters give a count of 3, and 288 characters are rejected. A null factor
            // sends a count of 0 and an empty string.
            keyFactorCount = keyFactor.length() / 32;
            if (((keyFactor.length() % 32) != 0) || (keyFactorCount > 8)) {
                log.error(ErrorCodes.FRMERR_PARAMETER_LENGTH, String.format("Length of deriveFactor <%d> Invalid.", keyFactor.length()));
                throw new TAException(ErrorCodes.FRMERR_PARAMETER_LENGTH, String.format("Length of deriveFactor <%d> Invalid.", keyFactor.length()));
            }
        } else {
            keyFactor = "";
        }

        switch (sessionKeyType) {
            // these session key types take no session key factor
            case 0:
            case 3:
            case 4:
                sessionKeyFactor = "";
                break;
            // type 1 needs a 16 character factor, types 2 and 5 a 32 character one
            case 1:
            case 2:
            case 5:
                if (sessionKeyFactor == null) {
                    log.error(ErrorCodes.FRMERR_PARAMETER_NULL, String.format("Value of parameter sessionKeyFactor <null> Invalid when sessionKeyType=%d", sessionKeyType));
                    throw new TAException(ErrorCodes.FRMERR_PARAMETER_NULL, String.format("Value of parameter sessionKeyFactor <null> Invalid when sessionKeyType=%d", sessionKeyType));
                }
                if (sessionKeyFactor.length() != ((sessionKeyType == 1) ? 16 : 32)) {
                    log.error(ErrorCodes.FRMERR_PARAMETER_LENGTH, String.format("Length of parameter sessionKeyFactor <%d> Invalid when sessionKeyType=%d", sessionKeyFactor.length(), sessionKeyType));
                    throw new TAException(ErrorCodes.FRMERR_PARAMETER_LENGTH, String.format("Length of parameter sessionKeyFactor <%d> Invalid when sessionKeyType=%d", sessionKeyFactor.length(), sessionKeyType));
                }
                break;
            default:
                log.error(ErrorCodes.FRMERR_PARAMETER_VALUE, String.format("Value of parameter sessionKeyType <%d> Invalid.", sessionKeyType));
                throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE, String.format("Value of parameter sessionKeyType <%d> Invalid.", sessionKeyType));
        }

        // importKey is hex text, so it must have an even length. Its byte count, half the
        // character count, goes into the command header.
        if (importKey.length() % 2 != 0) {
            log.error("Length of parameter importKey <%s> Invalid.", importKey.length());
            throw new TAException("Length of parameter importKey <%s> Invalid.", importKey.length());
        }
        // keyHeader is hex text as well. It is sent after a 2-hex-digit byte count, so a
        // 20-character header becomes "0A" followed by the header.
        if (keyHeader.length() % 2 != 0) {
            log.error("Length of parameter keyHead <%s> Invalid.", keyHeader.length());
            throw new TAException("Length of parameter keyHead <%s> Invalid.", keyHeader.length());
        }

        // The IV is only sent when protection is on. Clearing it keeps the later length check from
        // rejecting an IV that would never be sent.
        if (protectFlag != 'P') {
            encIV = "";
        }

        byte[] buf = null;
        // The command is packed in this order: encAlgModel (2 hex digits), proKeyType (3 hex
        // digits), the protect key reference, the factor count (2 decimal digits), the factors,
        // sessionKeyType (2 hex digits), the session factor, importKeyType (3 hex digits), the
        // format character, the byte length of importKey (4 hex digits), then importKey itself.
        // For example, a 32-character hex importKey is 16 bytes, so it is sent as "0010".
        Bytes sendData = SJJ1310.Commands.CommandSI.packageBuffer("%02X%03X%s%02d%s%02X%s%03X%c%04X%s"
            , encAlgModel
            , proKeyType
            , strProKey
            , keyFactorCount
            , keyFactor
            , sessionKeyType
            , sessionKeyFactor
            , importKeyType
            , importKeyFormat
            , Forms.hexStringToByte(importKey).length
            , importKey);
        // the imported key is also stored on the device when the index is in range
        if ((keyIndex >= 0x1) && (keyIndex <= 0x800)) {
            // The device slot and name are only added for indexes inside this range. The name
            // length is written as 2 decimal digits, so names are limited to 99 characters.
            sendData.writeString("%c%04d%02d%s", 'K', keyIndex, keyName.length(), keyName);
        }
        sendData.writeString("%02X%s", Forms.hexStringToByte(keyHeader).length, keyHeader);
        if (protectFlag == 'P') {
            sendData.writeString("P");
            sendData.writeString("%02X", paddingMode);
            // The check data is padded on the right with '0' up to 16 characters. Longer data is
            // sent unchanged.
            while (encData.length() < 0x10) {
                encData += "0";
            }
            // In mode 1 the IV length must be a multiple of 16 characters, and an empty IV also
            // passes. Mode 0 sends any IV as it is. Throwing here means the partly written buffer
            // is never sent.
            if ((encAlgModel != 1) || ((encIV.length() % 16) == 0)) {
                sendData.writeString("%s", encIV);
                sendData.writeString("%s", encData);
            } else {
                log.error("Length of Parameter IV Faild.<%d> When encAlgModel ==1", encIV.length());
                throw new TAException("Length of Parameter IV Faild.<%d> When encAlgModel ==1", encIV.length());
            }
        }
        buf = sendData.getBytes();

        String keyCipher = null, verifyData = null;
        byte[] recvBuf = comm.buffSwap(buf);
        int retCode = SJJ1310.Commands.CommandSI.checkResponse(recvBuf);
        if (retCode == 0) {
            Bytes bytes = new Bytes(recvBuf);
            bytes.setOffset(4);
            // After the 4-character response header, everything except the last 16 characters is
            // the key cipher. The last 16 characters are the encrypted check data.
            keyCipher = bytes.ReadString(bytes.remainLength() - 0x10);
            if (keyCipher == null) {
                log.error("Response Buffer abnormal.");
                log.debug("Message %s", buf);
                log.debug("Response %s", recvBuf);
                throw new TAException("Response Buffer abnormal.");
            }
            verifyData = bytes.ReadString();
            // The check data must be exactly 16 characters long. A shorter response is treated as
            // malformed.
            if ((verifyData == null) || (verifyData.length() != 0x10)) {
                log.error("Response Buffer abnormal.");
                log.debug("Message %s", buf);
                log.debug("Response %s", recvBuf);
                throw new TAException("Response Buffer abnormal.");
            }
        } else {
            log.error(SJJ1310.ErrorCodes.getInstance(retCode), "Failed.");
            log.debug("Message %s", buf);
            log.debug("Response %s", recvBuf);
            throw new TAException(SJJ1310.ErrorCodes.getInstance(retCode), "Failed.");
        }

        return new String[] {keyCipher, verifyData};
    }

    /**
     * 读密钥信息
     * @param keyIndex 密钥序号
     * @return ArrayList<String>{0:密钥类型, 1:密钥属性, 2:密钥校验值, 3:标签信息, 4:密钥密文头信息},
     * @throws TAException
     */
    public ArrayList<String> KG_readKeyInfo(int keyIndex) throws TAException {
        // Key indexes run from 1 to 2048 inclusive and are sent as 4 decimal digits.
        if ((keyIndex < 0x1) || (keyIndex > 0x800)) {
            log.error("Value of parameter keyIndex <%04d> Invalid.", keyIndex);
            throw new TAException("Value of parameter keyIndex <%04d> Invalid.", keyIndex);
        }

        byte[] buf = SJJ1310.Commands.CommandKG.packageBuffer("%04d", keyIndex).getBytes();

        ArrayList<String> recvData = new ArrayList<String>();
        byte[] recvBuf = comm.buffSwap(buf);
        int retCode = SJJ1310.Commands.CommandKG.checkResponse(recvBuf);
        if (retCode == 0) {
            Bytes bytes = new Bytes(recvBuf);
            bytes.setOffset(4);
            // Each field's length is checked before it is read, so a short response throws an
            // exception instead of returning partial data.
            if (bytes.remainLength() < 0x3) {
                log.error("Response Buffer abnormal.");
                log.debug("Message %s", buf);
                log.debug("Response %s", recvBuf);
                throw new TAException("Response Buffer abnormal.");
            }
            recvData.add(bytes.ReadString(0x3)); //密钥类型
            if (bytes.remainLength() < 0x1) {
                log.error("Response Buffer abnormal.");
                log.debug("Message %s", buf);
                log.debug("Response %s", recvBuf);
                throw new TAException("Response Buffer abnormal.");
            }
            recvData.add(bytes.ReadString(0x1)); //密钥属性
            if (bytes.remainLength() < 0x10) {
                log.error("Response Buffer abnormal.");
                log.debug("Message %s", buf);
                log.debug("Response %s", recvBuf);
                throw new TAException("Response Buffer abnormal.");
            }
            recvData.add(bytes.ReadString(0x10)); //密钥校验值

            // The name is preceded by a 2-character length field. That length must not go past the
            // end of the buffer.
            int Length = bytes.ReadInteger(0x2);
            if ((Length < 0x0) || (bytes.remainLength() < Length)) {
                log.error("Response Buffer abnormal.");
                log.debug("Message %s", buf);
                log.debug("Response %s", recvBuf);
                throw new TAException("Response Buffer abnormal.");
            }
            recvData.add(bytes.ReadString(Length)); //密钥名称
            Length = bytes.ReadInteger(0x2);
            if ((Length < 0x0) || (bytes.remainLength() < Length)) {
                log.error("Response Buffer abnormal.");
                log.debug("Message %s", buf);
                log.debug("Response %s", recvBuf);
                throw new TAException("Response Buffer abnormal.");
            }
            // The header takes everything that is left in the response.
            recvData.add(bytes.ReadString()); //密钥头信息
        } else {
            log.error(SJJ1310.ErrorCodes.getInstance(retCode), "Failed.");
            log.debug("Message %s", buf);
            log.debug("Response %s", recvBuf);
            throw new TAException(SJJ1310.ErrorCodes.getInstance(retCode), "Failed.");
        }

        return recvData;
    }

    /**
     * 获取密钥信息
     * @param keyIndex 密钥序号
     * @return ArrayList<String>{0:密钥类型, 1:密钥属性, 2:密钥校验值, 3:标签信息, 4:密钥密文头信息}, 设备返回错误时为 null
     * @throws TAException
     */
    public ArrayList<String> KG_getKeyInfo(int keyIndex) throws TAException {
        // This sends the same request and parses the same layout as KG_readKeyInfo. The difference
        // is that a device error code returns null instead of throwing. Bad parameters and
        // malformed responses still throw.
        if ((keyIndex < 0x1) || (keyIndex > 0x800)) {
            log.error("Value of parameter keyIndex <%04d> Invalid.", keyIndex);
            throw new TAException("Value of parameter keyIndex <%04d> Invalid.", keyIndex);
        }

        byte[] buf = SJJ1310.Commands.CommandKG.packageBuffer("%04d", keyIndex).getBytes();

        ArrayList<String> recvData = new ArrayList<String>();
        byte[] recvBuf = comm.buffSwap(buf);
        int retCode = SJJ1310.Commands.CommandKG.checkResponse(recvBuf);
        if (retCode == 0) {
            Bytes bytes = new Bytes(recvBuf);
            bytes.setOffset(4);
            if (bytes.remainLength() < 0x3) {
                log.error("Response Buffer abnormal.");
                log.debug("Message %s", buf);
                log.debug("Response %s", recvBuf);
                throw new TAException("Response Buffer abnormal.");
            }
            recvData.add(bytes.ReadString(0x3)); //密钥类型
            if (bytes.remainLength() < 0x1) {
                log.error("Response Buffer abnormal.");
                log.debug("Message %s", buf);
                log.debug("Response %s", recvBuf);
                throw new TAException("Response Buffer abnormal.");
            }
            recvData.add(bytes.ReadString(0x1)); //密钥属性
            if (bytes.remainLength() < 0x10) {
                log.error("Response Buffer abnormal.");
                log.debug("Message %s", buf);
                log.debug("Response %s", recvBuf);
                throw new TAException("Response Buffer abnormal.");
            }
            recvData.add(bytes.ReadString(0x10)); //密钥校验值

            int Length = bytes.ReadInteger(0x2);
            if ((Length < 0x0) || (bytes.remainLength() < Length)) {
                log.error("Response Buffer abnormal.");
                log.debug("Message %s", buf);
                log.debug("Response %s", recvBuf);
                throw new TAException("Response Buffer abnormal.");
            }
            recvData.add(bytes.ReadString(Length)); //密钥名称
            Length = bytes.ReadInteger(0x2);
            if ((Length < 0x0) || (bytes.remainLength() < Length)) {
                log.error("Response Buffer abnormal.");
                log.debug("Message %s", buf);
                log.debug("Response %s", recvBuf);
                throw new TAException("Response Buffer abnormal.");
            }
            recvData.add(bytes.ReadString()); //密钥头信息
        } else {
            log.error(SJJ1310.ErrorCodes.getInstance(retCode), "Failed.");
            log.debug("Message %s", buf);
            log.debug("Response %s", recvBuf);
            return null;
        }

        return recvData;
    }

    /**
     * 删除密钥
     * @param keyCatalog 密钥类别
     * @param keyIndex 密钥序号
     * @return String[]{0:状态}
     * @throws TAException
     */
    public String[] KF_deleteKey(int keyCatalog, int keyIndex) throws TAException {
        // The catalog is sent as 2 decimal digits, followed by "K" and the index as 4 digits. For
        // example, catalog 1 with index 5 is sent as "01K0005".
        if (keyCatalog > 0x2) {
            log.error("Value of parameter keyType <%d> Invalid.", keyCatalog);
            throw new TAException("Value of parameter keyType <%d> Invalid.", keyCatalog);
        }

        if ((keyIndex < 0x1) || (keyIndex > 0x800)) {
            log.error("Value of parameter keyIndex <%d> Invalid.", keyIndex);
            throw new TAException("Value of parameter keyIndex <%d> Invalid.", keyIndex);
        }

        byte[] buf = null;

        Bytes sendData = SJJ1310.Commands.CommandKF.packageBuffer("%02dK%04d"
            , keyCatalog
            , keyIndex);
        buf = sendData.getBytes();

        byte[] recvBuf = comm.buffSwap(buf);
        int retCode = SJJ1310.Commands.CommandKF.checkResponse(recvBuf);
        String status = null;
        if (retCode == 0) {
            Bytes bytes = new Bytes(recvBuf);
            // The delete response is read from offset 2, not 4 as in the other commands. The
            // status must then be exactly 2 characters.
            bytes.setOffset(2);
            status = bytes.ReadString();
            if (status.length() != 0x2) {
                log.error("Response Buffer abnormal.");
                log.debug("Message %s", buf);
                log.debug("Response %s", recvBuf);
                throw new TAException("Response Buffer abnormal.");
            }
        } else {
            log.error(SJJ1310.ErrorCodes.getInstance(retCode), "Failed.");
            log.debug("Message %s", buf);
            log.debug("Response %s", recvBuf);
            throw new TAException(SJJ1310.ErrorCodes.getInstance(retCode), "Failed.");
        }

        return new String[] {status};
    }

    /**
     * 导入对称密钥
     * @param keyType 密钥类型
     * @param keyCipher 密钥密文
     * @param keyCheckValue 密钥校验值
     * @param keyIndex 密钥序号
     * @param keyExplain 密钥说明
     * @return String[]{0:status},
     * @throws TAException
     */
    public String[] KA_importSymKey(int keyType, String keyCipher, String keyCheckValue, int keyIndex, String keyExplain) throws TAException {
        if (!SJJ1310.KeyType.hasValue(keyType)) {
            log.error("Value of parameter keyType <%d> Invalid.", keyType);
            throw new TAException("Value of parameter keyType <%d> Invalid.", keyType);
        }

        // Only key ciphers of 16, 33, 49 or 65 characters are accepted.
        if ((keyCipher.length() != 16) && (keyCipher.length() != 33) && (keyCipher.length() != 49) && (keyCipher.length() != 65)) {
            log.error("Length of parameter keyCipher <%s> Invalid.", keyCipher.length());
            throw new TAException("Length of parameter keyCipher <%s> Invalid.", keyCipher.length());
        }

        if (keyCheckValue.length() != 16) {
            log.error("Length of parameter keyCV <%s> Invalid.", keyCheckValue.length());
            throw new TAException("Length of parameter keyCV <%s> Invalid.", keyCheckValue.length());
        }

        if ((keyIndex < 0x1) || (keyIndex > 0x800)) {
            log.error("Value of parameter keyIndex <%d> Invalid.", keyIndex);
            throw new TAException("Value of parameter keyIndex <%d> Invalid.", keyIndex);
        }

        // The explanation may be at most 16 characters. Its length is sent as 2 decimal digits.
        if (keyExplain.length() > 16) {
            log.error("Length of parameter keyLabel <%s> Invalid.", keyExplain.length());
            throw new TAException("Length of parameter keyLabel <%s> Invalid.", keyExplain.length());
        }

        byte[] buf = null;

        // The index is sent as "K" and four digits, so index 7 is sent as "K0007".
        Bytes sendData = SJJ1310.Commands.CommandKA.packageBuffer("%03X%s%s%s%02d%s"
            , keyType
            , keyCipher
            , keyCheckValue
            , String.format("K%04d", keyIndex)
            , keyExplain.length()
            , keyExplain);
        buf = sendData.getBytes();

        byte[] recvBuf = comm.buffSwap(buf);
        int retCode = SJJ1310.Commands.CommandKA.checkResponse(recvBuf);
        String status = null;
        if (retCode == 0) {
            Bytes bytes = new Bytes(recvBuf);
            bytes.setOffset(4);
            status = bytes.ReadString();
            // A successful import must return exactly 16 characters after the 4-character header.
            if (status.length() != 0x10) {
                log.error("Response Buffer abnormal.");
                log.debug("Message %s", buf);
                log.debug("Response %s", recvBuf);
                throw new TAException("Response Buffer abnormal.");
            }
        } else {
            log.error(SJJ1310.ErrorCodes.getInstance(retCode), "Failed.");
            log.debug("Message %s", buf);
            log.debug("Response %s", recvBuf);
            throw new TAException(SJJ1310.ErrorCodes.getInstance(retCode), "Failed.");
        }

        // The second element of the returned array is always null.
        return new String[] {status, null};
    }

    /**
     * 将源对称密钥按规定算法进行分散，并以密文返回各个密钥分量。 <br>
     * 可传入位于地址1~2048的对称密钥，也可直接传入对称密钥的密文。<br>
     * 返回值为二维数组，第一个元素为一个16字符的值；其后每个元素对应一个分量，依次为该分量的密文和8字符的校验值。<br>
     *
     * @param keyType        当使用统加密模块中的源密钥时，此参数指定源密钥的类型。当直接传入源密钥密文时，应预先指定密钥类型。参考
     *                       {@link drivers.SJJ1310.KeyType KeyType}。
     * @param srcKey         源密钥密文的值。可传入密钥库中密钥的下标(int类型)，密钥的范围是1-2048，或直接传入密钥的密文值(String类型)。
     * @param kekType        密钥保护密钥的类型
     * @param kekScheme      密钥保护密钥的机制
     * @param disperAlgModel 使用单倍、双倍、三倍长度、AES密钥算法
     * @param disperSeries   密钥分散次数
     * @param disperFactor   密钥分散因子
     * @param keyCompNum     密钥分量的个数
     * @return 密钥分量
     * @throws TAException 函数执行失败
     */
    public String[][] KE_disperKeyOutputComponentCipher(int keyType, Object srcKey, int kekType, char kekScheme,
                                                        int disperAlgModel, int disperSeries, String disperFactor,
                                                        int keyCompNum) throws TAException {
        //参数检查
        if (!SJJ1310.KeyType.hasValue(keyType)) {
            log.error("Value of parameter srcKeyType <%d> Invalid.", keyType);
            throw new TAException("Value of parameter srcKeyType <%d> Invalid.", keyType);
        }
        String srcKeyCipher = null;
        if (srcKey instanceof Integer) {
            if ((Integer) srcKey > 2048 || (Integer) srcKey < 1) {
                log.error("Value of parameter srcKey Invalid, between '1' and '2048'");
                throw new TAException("Value of parameter srcKey Invalid, between '1' and '2048'");
            }
            // An index becomes a storage reference such as 7 -> "K0007", which always has four
            // digits in the 1 to 2048 range.
            srcKeyCipher = String.format("K%04d", (Integer) srcKey);
        } else if (srcKey instanceof String) {
            srcKeyCipher = (String) srcKey;
        } else {
            log.error("Type of parameter srcKey Invalid, 'int' or 'String'.");
            throw new TAException("Type of parameter srcKey Invalid, 'int' or 'String'.");
        }
        if (!SJJ1310.KeyType.hasValue(kekType)) {
            log.error("Value of parameter subKeyType <%d> Invalid.", kekType);
            throw new TAException("Value of parameter subKeyType <%d> Invalid.", kekType);
        }
        switch (kekScheme) {
            case 'L':
            case 'N':
            case 'P':
            case 'R':
            case 'U':
            case 'X':
                break;
            default:
                log.error("Value of parameter subKeyFlag <%c> Invalid.", kekScheme);
                throw new TAException("Value of parameter subKeyFlag <%c> Invalid.", kekScheme);
        }
        if (disperAlgModel > 3) {
            log.error("Value of parameter disperAlgModel <%d> Invalid.", disperAlgModel);
            throw new TAException("Value of parameter disperAlgModel <%d> Invalid.", disperAlgModel);
        }
        if (disperSeries < 1 || disperSeries > 8) {
            log.error("Value of parameter disperSeries <%d> Invalid.", disperSeries);
            throw new TAException("Value of parameter disperSeries <%d> Invalid.", disperSeries);
        }
        // Only the length is checked: 32 characters pass, 20 fail, and an empty factor passes. A
        // null factor throws here before any request is sent.
        if (disperFactor.length() % 16 != 0) {
            log.error("Length of parameter disperFactor <%s> Invalid.", disperFactor.length());
            throw new TAException("Length of parameter disperFactor <%s> Invalid.", disperFactor.length());
        }
        if (keyCompNum < 2 || keyCompNum > 8) {
            log.error("Value of parameter keyComponentNum <%d> Invalid.", keyCompNum);
            throw new TAException("Value of parameter keyComponentNum <%d> Invalid.", keyCompNum);
        }

        //打包
        byte[] message = SJJ1310.Commands.CommandKE.packageBuffer("%03X%s%03X%c%1d%02d%s%1d", keyType, srcKeyCipher, kekType, kekScheme, disperAlgModel, disperSeries, disperFactor, keyCompNum).getBytes();

        //通信
        byte[] response = comm.buffSwap(message);

        //检查响应
        int errorCode = SJJ1310.Commands.CommandKE.checkResponse(response);
        if (errorCode != 0) {
            log.error(SJJ1310.ErrorCodes.getInstance(errorCode), "Failed.");
            log.debug("Message %s", message);
            log.debug("Response %s", response);
            throw new TAException(SJJ1310.ErrorCodes.getInstance(errorCode), "Failed.");
        }

        //解包
        String[][] result = new String[keyCompNum + 1][2];
        Bytes buff = new Bytes(response);
        // The payload starts after the first four bytes of the response.
        buff.setOffset(4);
        // Each length check turns a short or truncated response into an exception instead of a
        // partly filled result.
        result[0][0] = buff.ReadString(16);
        if (result[0][0].length() != 16) {
            log.error("Response Buffer abnormal.");
            log.debug("Message %s", message);
            log.debug("Response %s", response);
            throw new TAException("Response Buffer abnormal.");
        }

        int i;
        // Row 0 already holds the 16-character value, so rows 1 to keyCompNum take the components,
        // each as a cipher and an 8-character check value.
        for (i = 1; i <= keyCompNum; i++) {
            switch (kekScheme) {
                case 'N':
                    // Under scheme 'N' each component cipher is 65 characters; every other scheme
                    // gives 33, and the same scheme chooses the width for every component.
                    result[i][0] = buff.ReadString(65);
                    if (result[i][0].length() != 65) {
                        log.error("Response Buffer abnormal.");
                        log.debug("Message %s", message);
                        log.debug("Response %s", response);
                        throw new TAException("Response Buffer abnormal.");
                    }
                    result[i][1] = buff.ReadString(8);
                    if (result[i][1].length() != 8) {
                        log.error("Response Buffer abnormal.");
                        log.debug("Message %s", message);
                        log.debug("Response %s", response);
                        throw new TAException("Response Buffer abnormal.");
                    }
                    break;

                default:
                    result[i][0] = buff.ReadString(33);
                    if (result[i][0].length() != 33) {
                        log.error("Response Buffer abnormal.");
                        log.debug("Message %s", message);
                        log.debug("Response %s", response);
                        throw new TAException("Response Buffer abnormal.");
                    }
                    result[i][1] = buff.ReadString(8);
                    if (result[i][1].length() != 8) {
                        log.error("Response Buffer abnormal.");
                        log.debug("Message %s", message);
                        log.debug("Response %s", response);
                        throw new TAException("Response Buffer abnormal.");
                    }
                    break;
            }
        }

        return result;
    }


    /**
     * 根据传入的hash算法，对数据进行单包hash；算法标识为20时可附带ID和公钥。
     *
     * @param hashAlg hash算法
     * @param data    数据
     * @param id      身份标识
     * @param pubKey  公钥
     * @return hash值
     * @throws TAException 执行失败
     */

    public byte[] singlePackageHash_3C(int hashAlg, byte[] data, byte[] id, byte[] pubKey) throws TAException {
        //参数检查
        switch (hashAlg) {
            case 1:
            case 2:
            case 3:
            case 5:
            case 6:
            case 7:
            case 8:
            case 20:
                // Every accepted algorithm shares the 4096-byte limit, which also keeps the
                // four-digit length field below written after the algorithm code valid.
                if (data.length > 4096) {
                    log.error("Length of parameter data <%d> Invalid.", data.length);
                    throw new TAException("Length of parameter data <%d> Invalid.", data.length);
                }
                break;
            default:
                log.error("Value of parameter hashAlgFlag <%d> Invalid.", hashAlg);
                throw new TAException("Value of parameter hashAlgFlag <%d> Invalid.", hashAlg);
        }
        switch (hashAlg) {
            case 20:
                //ID和公钥都为空，单包Hash时，可直接传入空值。
                if ((id == null || id.length == 0) && (pubKey == null || pubKey.length == 0)) {
                    id = new byte[0];
                    pubKey = new byte[0];
                    break;
                }
                if (id.length > 32) {
                    log.error("Length of parameter ID <%d> Invalid.", id.length);
                    throw new TAException("Length of parameter ID <%d> Invalid.", id.length);
                }
                // A null ID with a non-empty key fails on the ID length check before this point.
                // Only the key can reach here as null.
                if (pubKey == null) {
                    log.error("Value of parameter pubKey =<null> Invalid.");
                    throw new TAException("Value of parameter pubKey =<null> Invalid.");
                }
                break;
        }

        Bytes buff = SJJ1310.Commands.Command3C.packageBuffer("%02d", hashAlg);
        buff.writeString("%04d", data.length);
        buff.writeBytes(data);
        // The ';' separates the data from the optional ID and key fields.
        buff.writeString(";");
        // ID and public key fields are sent only for algorithm 20, each preceded by its length as
        // four decimal digits.
        if (hashAlg == 20) {
            buff.writeString("%04d", id.length);
            buff.writeBytes(id);
            buff.writeString("%04d", pubKey.length);
            buff.writeBytes(pubKey);
        }

        byte[] message = buff.getBytes();

        byte[] response = comm.buffSwap(message);

        //检查响应
        int errorCode = SJJ1310.Commands.Command3C.checkResponse(response);
        if (errorCode != 0) {
            log.error(SJJ1310.ErrorCodes.getInstance(errorCode), "Failed.");
            log.debug("Message %s", message);
            log.debug("Response %s", response);
            throw new TAException(SJJ1310.ErrorCodes.getInstance(errorCode), "Failed.");
        }

        //解包
        Bytes readBuff = new Bytes(response);
        readBuff.setOffset(4);
        // The hash length is two decimal digits, so at most 99 bytes, and a negative value is
        // rejected.
        int hashLen = readBuff.ReadInteger(2, 10);
        if (hashLen < 0) {
            log.error("Response Buffer abnormal.");
            log.debug("Message %s", message);
            log.debug("Response %s", response);
            throw new TAException("Response Buffer abnormal.");
        }
        // The rest of the response must be exactly the declared length, so any trailing bytes also
        // count as abnormal.
        byte[] hash = readBuff.ReadByteArray();
        if (hash.length != hashLen) {
            log.error("Response Buffer abnormal.");
            log.debug("Message %s", message);
            log.debug("Response %s", response);
            throw new TAException("Response Buffer abnormal.");
        }
        return hash;
    }

    /**
     * Asks the device to generate an OTP seed under a seed key, given as a storage index or as a
     * key cipher string. The result always has five entries in fixed order: a value, the first
     * seed, a value for factor 1, the second seed and a value for factor 2. Entries that were not
     * produced are empty strings.
     */
    public ArrayList<String> F3_generateOtpSeed(int seedKeyTypeId, Object seedKeyId, String factor1, int securityMechFlag1, String factor2, int securityMechFlag2, String iv, int seedLen, int seedType) throws TAException {
        String seedKey = null;
        char seedKeyFlag = '\0';
        if (!SJJ1310.KeyType.hasValue(seedKeyTypeId)) {
            log.error("Value of parameter keyType <%#X> Invalid.", seedKeyTypeId);
            throw new TAException("Value of parameter keyType <%#X> Invalid.", seedKeyTypeId);
        }
        if (seedKeyId instanceof Integer) {
            if ((Integer) seedKeyId > 2048 || (Integer) seedKeyId < 1) {
                log.error("Value of parameter key Invalid, between '1' and '2048'");
                throw new TAException("Value of parameter key Invalid, between '1' and '2048'");
            }
            seedKey = String.format("K%04d", (Integer) seedKeyId);

            ArrayList<String> keyInfo = KG_readKeyInfo((Integer) seedKeyId);
            // For a stored key the flag comes from the first character of the second entry of its
            // key info. This costs one extra device exchange before the main request.
            seedKeyFlag = keyInfo.get(1).charAt(0);
        } else if (seedKeyId instanceof String) {
            seedKey = (String) seedKeyId;
            // For a cipher string the flag is its first character. An empty string fails here.
            seedKeyFlag = seedKey.charAt(0);
        } else {
            log.error("Type of parameter srcKey Invalid, 'int' or 'String'.");
            throw new TAException("Type of parameter rsaKey Invalid, 'int' or 'String'.");
        }

        int keyDerLen = 0;
        if (factor1 != null) {
            // Each factor takes 32 characters per derivation step, with at most 8 steps. For
            // example, 64 characters gives a count of 2 and 256 is the maximum.
            keyDerLen = factor1.length() / 32;
            if (factor1.length() % 32 != 0 || keyDerLen > 8) {
                log.error("Length of deriveFactor1 <%d> Invalid.", factor1.length());
                throw new TAException("Length of deriveFactor1 <%d> Invalid.", factor1.length());
            }
        } else {
            // A null factor is sent as count 0 with no factor text.
            factor1 = "";
        }
        int keyDerLen2 = 0;
        if (factor2 != null) {
            keyDerLen2 = factor2.length() / 32;
            if (factor2.length() % 32 != 0 || keyDerLen2 > 8) {
                log.error("Length of deriveFactor2 <%d> Invalid.", factor2.length());
                throw new TAException("Length of deriveFactor2 <%d> Invalid.", factor2.length());
            }
        } else {
            factor2 = "";
        }
        if (securityMechFlag1 != 0 && securityMechFlag1 != 1) {
            log.error("Value of parameter macFlag1  <%d> Invalid.", securityMechFlag1);
            throw new TAException("Value of parameter macFlag1  <%d> Invalid.", securityMechFlag1);
        }
        if (securityMechFlag2 != 0 && securityMechFlag2 != 1) {
            log.error("Value of parameter macFlag2  <%d> Invalid.", securityMechFlag2);
            throw new TAException("Value of parameter macFlag2  <%d> Invalid.", securityMechFlag2);
        }
        if (iv == null) {
            iv = "";
        }
        int iv_len_flag;
        if (iv.length() == 0) {
            // Flag 1 tells the device that no IV follows. Any IV that is supplied must be exactly
            // 32 characters.
            iv_len_flag = 1;
        } else {
            iv_len_flag = 0;
            if (iv.length() != 32) {
                log.error("Length of parameter macIv <%d> Invalid.", iv.length());
                throw new TAException("Length of parameter macIv <%d> Invalid.", iv.length());
            }
        }
        if (seedLen < 12) {
            log.error("Value of parameter seedLength <%d> Invalid.", seedLen);
            throw new TAException("Value of parameter seedLength <%d> Invalid.", seedLen);
        }
        if (seedType >= 0 || seedType <= 5 || seedType >= 10 || seedType <= 11) {

        } else {
            log.error("Value of parameter padFlag <%d> Invalid.", seedType);
            throw new TAException("Value of parameter padFlag <%d> Invalid.", seedType);
        }
        Bytes buff = SJJ1310.Commands.CommandF3.packageBuffer("%03X%s%02X%s%02X%02X%s%02X%01d", seedKeyTypeId, seedKey, keyDerLen, factor1, securityMechFlag1, keyDerLen2, factor2, securityMechFlag2, iv_len_flag);
        // The IV is written only when it is present and at least one mechanism flag is set.
        // Otherwise the device receives no IV field at all.
        if ((securityMechFlag1 != 0 || securityMechFlag2 != 0) && iv_len_flag == 0) {
            buff.writeString(iv);
        }
        // seedLen is packed as three decimal digits and seedType as two hex digits, so a seedLen
        // above 999 no longer fits the field.
        buff.writeString("%03d%02X", seedLen, seedType);
        byte[] message = buff.getBytes();
        log.info("Message %s", message);

        byte[] response = comm.buffSwap(message);
        log.info("Response %s", response);
        //检查响应
        int errorCode = SJJ1310.Commands.CommandF3.checkResponse(response);
        if (errorCode != 0) {
            log.error(SJJ1310.ErrorCodes.getInstance(errorCode), "Failed.");
            log.debug("Message %s", message);
            log.debug("Response %s", response);
            throw new TAException(SJJ1310.ErrorCodes.getInstance(errorCode), "Failed.");
        }
        ArrayList<String> result = new ArrayList<>();
        Bytes readBuff = new Bytes(response);
        readBuff.setOffset(4);
        int itemLen;
        // Field width follows the seed key flag: 32 characters for these flags and 16 for all
        // others.
        switch (seedKeyFlag) {
            case 'P':
            case 'L':
            case 'M':
            case 'T':
            case 'N':
            case 'R':
                itemLen = 32;
                break;
            default:
                itemLen = 16;
                break;
        }
        // When a field is absent, an empty entry is added and the width is still skipped. This
        // keeps the later fields at their fixed offsets and the list at five entries.
        if ((securityMechFlag1 != 0 || securityMechFlag2 != 0) && readBuff.remainLength() >= itemLen) {
            result.add(readBuff.ReadString(itemLen));
        } else {
            result.add(new String());
            readBuff.skipBytes(itemLen);
        }
        int seedLen1 = readBuff.ReadInteger(3, 10);
        // The length is in bytes and the seed is sent as hex, so the string is twice as long: a
        // length of 16 reads 32 characters. A length that runs past the buffer is rejected.
        if (seedLen1 < 0 || seedLen1 * 2 > readBuff.remainLength()) {
            log.error("Parse response failed.");
            log.debug("Response %s", response);
            throw new TAException("Parse response failed.");
        }
        result.add(readBuff.ReadString(seedLen1 * 2));
        // This value is present only when mechanism 1 is on.
        if (securityMechFlag1 != 0 && readBuff.remainLength() >= itemLen) {
            result.add(readBuff.ReadString(itemLen));
        } else {
            result.add(new String());
            readBuff.skipBytes(itemLen);
        }
        int seedLen2 = readBuff.ReadInteger(3, 10);
        if (seedLen2 < 0 || seedLen2 * 2 > readBuff.remainLength()) {
            log.error("Parse response failed.");
            log.debug("Response %s", response);
            throw new TAException("Parse response failed.");
        }
        result.add(readBuff.ReadString(seedLen2 * 2));
        // This value is present only when mechanism 2 is on.
        if (securityMechFlag2 != 0 && readBuff.remainLength() >= itemLen) {
            result.add(readBuff.ReadString(itemLen));
        } else {
            result.add(new String());
            readBuff.skipBytes(itemLen);
        }
        return result;
    }

    

    
    /**
     * <pre>ＯＴＰ种子解密</pre>
     * @param keyType 加密密钥类型
     * @param key 加密密钥 
     * @param deriveFactor1 衍生因素
     * @param hasMACCipher MAC开关[0|1]
     * @param ivCipher 密文MAC校验初始向量  ＳＭ４－ＣＢＣ－ＭＡＣ 密码分组链 初始密钥 分组长度16字节 长度32
     * @param seedCiphertext OTP种子密文
     * @param MACCiphertext 密文MAC校验值
     * @param hasMACPlain 明文MAC开关[0|1]
     * @param ivPlain 明文MAC校验初始向量   ＳＭ４－ＣＢＣ－ＭＡＣ 密码分组链 初始密钥 分组长度16字节 长度32
     * @param padFlag 随机数填充标志
     * @return 第一个元素为OTP种子明文，第二个元素为其后的响应数据
     * @throws TAException 参数无效或加密机返回错误
     */
    public ArrayList<String> F4_decryptOtpSeed(int keyType, Object key,String deriveFactor1, int hasMACCipher, 
        String ivCipher, String seedCiphertext,String MACCiphertext, int hasMACPlain, String ivPlain,int padFlag)throws TAException{
        // local variable definition
        Object o;
        
        // parameter check
        if(!SJJ1310.KeyType.hasValue(keyType)){
          log.error(ErrorCodes.FRMERR_PARAMETER_VALUE, String.format("Value of parameter keyType <%#X> Invalid.", keyType));
          throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE, String.format("Value of parameter keyType <%#X> Invalid.", keyType));
        }
        
        String kn = null;
        if (key instanceof Integer) {
            // A numeric key index must be 1 to 2048 and is sent as "K" plus four digits. Example:
            // 7 becomes "K0007". A String key is passed through unchecked.
            if((Integer)key > 2048 || (Integer)key<1) {
                log.error(ErrorCodes.FRMERR_PARAMETER_VALUE, String.format("Value of parameter key Invalid, between '+SJJ1310.MININDEX_SYMMKEY+' and '2048'"));
                throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE, String.format("Value of parameter key Invalid, between '+SJJ1310.MININDEX_SYMMKEY+' and '2048'"));
            }
            kn = String.format("K%04d",(Integer) key);
        } else if (key instanceof String) {
            kn = (String) key;
        } else {
          log.error("Type of parameter srcKey Invalid, 'int' or 'String'.");
          throw new TAException("Type of parameter rsaKey Invalid, 'int' or 'String'.");
        }
        
        int lengthDF = 0;
        if(deriveFactor1 != null) {
            // The derive factor is counted in units of 32 characters, at most 8 units (256
            // characters). The count goes out as two hex digits, so 64 characters are sent as
            // "02". Null is sent as count 0 with an empty factor.
            lengthDF = deriveFactor1.length()/32;
            if(deriveFactor1.length()%32!=0 || lengthDF>8) {
                log.error(ErrorCodes.FRMERR_PARAMETER_LENGTH, String.format("Length of deriveFactor1 <%d> Invalid.", deriveFactor1.length()));
                throw new TAException(ErrorCodes.FRMERR_PARAMETER_LENGTH, String.format("Length of deriveFactor1 <%d> Invalid.", deriveFactor1.length()));
            }
        }else {
            deriveFactor1="";
        }
        
        if(hasMACCipher!=0 && hasMACCipher !=1) {
            log.error(ErrorCodes.FRMERR_PARAMETER_VALUE, String.format("Value of parameter macFlagCipher  <%d> Invalid.", hasMACCipher));
            throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE, String.format("Value of parameter macFlagCipher  <%d> Invalid.", hasMACCipher));
        }
        
        if(hasMACPlain!=0 && hasMACPlain!=1) {
            log.error(ErrorCodes.FRMERR_PARAMETER_VALUE, String.format("Value of parameter macFlagPlain  <%d> Invalid.", hasMACPlain));
            throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE, String.format("Value of parameter macFlagPlain  <%d> Invalid.", hasMACPlain));
        }
        
        if(hasMACCipher!=0 && (ivCipher==null||ivCipher.length()!=32)) {
            log.error(ErrorCodes.FRMERR_PARAMETER_LENGTH, String.format("Length of parameter macIvCipher  <%d> Invalid.", ivCipher == null ? 0 : ivCipher.length()));
            throw new TAException(ErrorCodes.FRMERR_PARAMETER_LENGTH, String.format("Length of parameter macIvCipher  <%d> Invalid.", ivCipher == null ? 0 : ivCipher.length()));
        }
        
        if(hasMACPlain!=0 && (ivPlain==null||ivPlain.length()!=32)) {
            log.error(ErrorCodes.FRMERR_PARAMETER_LENGTH, String.format("Length of parameter macIvPlain  <%d> Invalid.", ivPlain == null ? 0 : ivPlain.length()));
            throw new TAException(ErrorCodes.FRMERR_PARAMETER_LENGTH, String.format("Length of parameter macIvPlain  <%d> Invalid.", ivPlain == null ? 0 : ivPlain.length()));
        }
        
        // A null seedCiphertext throws NullPointerException here rather than TAException. The only
        // length rule is at least 16 characters.
        int seedLength = seedCiphertext.length();
        if(seedLength<16) {
            log.error(ErrorCodes.FRMERR_PARAMETER_LENGTH, String.format("Length of parameter seedLength <%d> Invalid.", seedCiphertext.length()));
            throw new TAException(ErrorCodes.FRMERR_PARAMETER_LENGTH, String.format("Length of parameter seedLength <%d> Invalid.", seedCiphertext.length()));
        }
        
        // valid pad flags are 0-5 and 10-11
        if((padFlag <0 || padFlag>5) && (padFlag<10 || padFlag>11)) {
            log.error(ErrorCodes.FRMERR_PARAMETER_VALUE, String.format("Value of parameter padFlag <%d> Invalid.", padFlag));
            throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE, String.format("Value of parameter padFlag <%d> Invalid.", padFlag));
        }

        // package data
        Bytes packet = SJJ1310.Commands.CommandF4.packageBuffer("%03X%s%02X%s%02X",keyType, kn, lengthDF, deriveFactor1,hasMACCipher);
		if(hasMACCipher != 0) {
		    packet.writeString(ivCipher);
		    if(MACCiphertext==null)
		        MACCiphertext=new String();
		}else {
		    MACCiphertext = new String();
		}
		// The MAC field is always exactly 32 characters: an absent or short value is right-padded
		// with '0', a longer one is cut. Example: "ABCD" becomes "ABCD" plus 28 zeros. With
		// hasMACCipher 0 the field is all zeros but is still sent.
		MACCiphertext = ((MACCiphertext+"00000000000000000000000000000000").substring(0, 32));
		// The length field counts bytes, so the character count is halved and printed as three
		// decimal digits. Example: 64 hex characters give "032". An odd length is not rejected
		// here, so the last character is not counted.
		packet.writeString("%03d%s%s", seedLength/2,seedCiphertext,MACCiphertext);
		packet.writeString("%02X%02X",padFlag,hasMACPlain);
		
		if(hasMACPlain != 0)
		    packet.writeString(ivPlain);
		
        // make comm
        byte[] in = packet.getBytes();
        log.info("Message %s",(Object)in);
        byte[] out = comm.buffSwap(in);
        log.info("Response %s",(Object)out);

        // check response
        int commRet = SJJ1310.Commands.CommandF4.checkResponse(out);
		if (commRet != 0){
		  log.error(SJJ1310.ErrorCodes.getInstance(commRet), "Failed.");
		  log.debug("Message %s", in);
		  log.debug("Response %s", out);
		  throw new TAException(SJJ1310.ErrorCodes.getInstance(commRet), "Failed.");
		}
		
		ArrayList<String> result=new ArrayList<String>();
        Bytes resList = new Bytes(out);
        // The response body starts after a 4-byte header. The plaintext length is three decimal
        // digits in bytes, so twice that many characters are read. Any remaining bytes become the
        // second list element, or "" if there are none.
        resList.setOffset(4);
		o = resList.ReadInteger(3);
        // This rejects a negative or oversized length before reading, so a short response throws
        // TAException instead of reading past the end.
        if(((Integer)o)<0||((Integer)o)*2>resList.remainLength()) {
            log.error(ErrorCodes.FRMERR_FAILED, "Parse response failed.");
            log.debug("Response %s", (Object)out);
            
          throw new TAException(ErrorCodes.FRMERR_FAILED, "Parse response failed.");
        }
        result.add(resList.ReadString(((Integer)o)*2));
		if(resList.remainLength()>0)
		    result.add(resList.ReadString());
		else
		    result.add(new String());
		return result;
    }

    /**
     * 一次性口令信息(OTP证书)应用, 产生OTP码
     * 
     * @param keyType 密钥类型
     * @param key 密钥,值为Int类型时表示密钥索引 值为String类型时表示密钥名称
     * @param deriveFactor 转组因素1
     * @param transformAlg 运算因素变换算法
     * @param transformFactor 变换因素
     * @param transformIV 变换因素SM4-CBC-MAC加密IV
     * @param seedFlag OTP种子输入标志
     * @param factorCombinationType 因素组合类型 TCQ
     * @param timePlusFlag 时间偏移量标志 
     * @param timePlusFactor 时间偏移量 
     * @param timePlusCircle 时间偏移量周期 
     * @param challengeFactor 挑战因素
     * @param eventFactor 事件因素
     * @param macFlagCi MAC校验在OTP种子密文标志 
     * @param macIvCipher 密文MAC校验初始向量
     * @param macCiphertext 密文MAC校验值
     * @param seedCiphertext OTP种子密文
     * @param padFlag 随机数填充标志 
     * @param numOfOTPDigits OTP码的数字位个数[4-10]
     * @return 数组list 第一个字符串为OTP码;第二个字符串为其后的响应数据
     */
    public ArrayList<String> F7_generateOtp(int keyType, Object key, String deriveFactor,
        int transformAlg, byte[] transformFactor,String transformIV,int seedFlag,int factorCombinationType,
        int timePlusFlag, String timePlusFactor,int timePlusCircle,String challengeFactor,
        String eventFactor, int macFlagCi,
        String macIvCipher,String macCiphertext, String seedCiphertext, int padFlag, int numOfOTPDigits)throws TAException{

        Object o;
        
        // parameter check
        if(!SJJ1310.KeyType.hasValue(keyType)){
            log.error(ErrorCodes.FRMERR_PARAMETER_VALUE, String.format("Value of parameter keyType <%#X> Invalid.", keyType));
          throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE, String.format("Value of parameter keyType <%#X> Invalid.", keyType));
        }
        
        String kn = null;
        if (key instanceof Integer) {
            if((Integer)key > 2048 || (Integer)key<1) {
                log.error(ErrorCodes.FRMERR_PARAMETER_VALUE, String.format("Value of parameter key Invalid, between '+SJJ1310.MININDEX_SYMMKEY+' and '2048'"));
                throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE, String.format("Value of parameter key Invalid, between '+SJJ1310.MININDEX_SYMMKEY+' and '2048'"));
            }
            kn = String.format("K%04d",(Integer) key);
        } else if (key instanceof String) {
            kn = (String) key;
        } else {
          log.error("Type of parameter srcKey Invalid, 'int' or 'String'.");
          throw new TAException("Type of parameter rsaKey Invalid, 'int' or 'String'.");
        }
        
        int lengthDF = 0;
        if(deriveFactor != null) {
            lengthDF = deriveFactor.length()/32;
            if(deriveFactor.length()%32!=0 || lengthDF>8) {
                log.error(ErrorCodes.FRMERR_PARAMETER_LENGTH, String.format("Length of deriveFactor <%d> Invalid.", deriveFactor.length()));
                throw new TAException(ErrorCodes.FRMERR_PARAMETER_LENGTH, String.format("Length of deriveFactor <%d> Invalid.", deriveFactor.length()));
            }
        }else {
            deriveFactor="";
        }
        
        if(!TransformAlg.has(transformAlg)) {
            log.error(ErrorCodes.FRMERR_PARAMETER_VALUE, String.format("Value of transformAlg <%d> Invalid.", transformAlg));
            throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE, String.format("Value of transformAlg <%d> Invalid.", transformAlg));
        }
        
        // With any transform other than TA_NOTRANSFORM, 1 to 1024 raw factor bytes are required.
        // SM4-CBC-MAC additionally requires a 32-character IV. With no transform, both are ignored
        // and are not sent.
        if(transformAlg!=TransformAlg.TA_NOTRANSFORM.value) {
            if(transformFactor==null||transformFactor.length<1||transformFactor.length>1024) {
                log.error(ErrorCodes.FRMERR_PARAMETER_VALUE, "Parameter transformFactor <"+transformFactor+"> Invalid.");
                throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE, "Parameter transformFactor <"+transformFactor+"> Invalid.");
            }
            
            if(transformAlg==TransformAlg.TA_SM4_CBC_MAC.value) {
                if(transformIV==null||transformIV.length()!=32) {
                    log.error(ErrorCodes.FRMERR_PARAMETER_VALUE, "Parameter transformIV <"+transformIV+"> Invalid.");
                    throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE, "Parameter transformIV <"+transformIV+"> Invalid.");
                }
            }
        }
        
        if(!FCT.suportable(factorCombinationType)) {
            log.error(ErrorCodes.FRMERR_PARAMETER_VALUE, String.format("Value of factorCombinationType <%#02X> Invalid.", factorCombinationType));
            throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE, String.format("Value of factorCombinationType <%#02X> Invalid.", factorCombinationType));
        }
        
        // Each factor bit selects its own required input: T needs a 16-character time value, plus
        // a cycle of 1 to 60 when timePlusFlag is 1. C needs an 8-character event value. Q needs a
        // challenge of 4 to 255 characters.
        if((factorCombinationType & FCT.T.value) > 0) {
            if(timePlusFactor==null||timePlusFactor.length()!=16) {
                log.error(ErrorCodes.FRMERR_PARAMETER_VALUE, "Value of timeFactor <"+timePlusFactor+"> Invalid.");
                throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE, "Value of timeFactor <"+timePlusFactor+"> Invalid.");
            }
            if(timePlusFlag==1&&(timePlusCircle<1||timePlusCircle>60)) {
                log.error(ErrorCodes.FRMERR_PARAMETER_VALUE, "Value of timeCycle <"+timePlusCircle+"> Invalid.");
                throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE, "Value of timeCycle <"+timePlusCircle+"> Invalid.");
            }
        }
        
        if((factorCombinationType & FCT.C.value) > 0) {
            if(eventFactor==null||eventFactor.length()!=8) {
                log.error(ErrorCodes.FRMERR_PARAMETER_VALUE, "Value of eventFactor <"+eventFactor+"> Invalid.");
                throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE, "Value of eventFactor <"+eventFactor+"> Invalid.");
            }
        }
        
        if((factorCombinationType &  FCT.Q.value) == FCT.Q.value) {
            if(challengeFactor==null||challengeFactor.length()<4||challengeFactor.length()>255) {
                log.error(ErrorCodes.FRMERR_PARAMETER_VALUE, "Value of challengeFactor <"+challengeFactor+"> Invalid.");
                throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE, "Value of challengeFactor <"+challengeFactor+"> Invalid.");
            }
        }
        
        // Flag 0 sends both MAC fields as empty, so the packet has no IV or MAC. Flag 1 requires a
        // 32-character IV and a MAC of at least 4 characters, which is padded or cut to 32 like in
        // F4_decryptOtpSeed.
        switch(macFlagCi) {
            case 0:
                macIvCipher = new String();
                macCiphertext = new String();
                break;
            case 1:
                if(macIvCipher == null || macIvCipher.length()!=32) {
                    log.error(ErrorCodes.FRMERR_PARAMETER_VALUE, String.format("Value of parameter macIvCipher  <%s> Invalid.", macIvCipher));
                    throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE, String.format("Value of parameter macIvCipher  <%s> Invalid.", macIvCipher));
                }else if(macCiphertext == null ||macCiphertext.length()<4){
                    log.error(ErrorCodes.FRMERR_PARAMETER_VALUE, String.format("Value of parameter macCipher  <%s> Invalid.", macCiphertext));
                    throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE, String.format("Value of parameter macCipher  <%s> Invalid.", macCiphertext));
                }else {
                    macCiphertext = ((macCiphertext+"00000000000000000000000000000000").substring(0, 32));
                }
                break;
            default:
                log.error(ErrorCodes.FRMERR_PARAMETER_VALUE, String.format("Value of parameter macFlagCipher  <%d> Invalid.", macFlagCi));
                throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE, String.format("Value of parameter macFlagCipher  <%d> Invalid.", macFlagCi));
        }
        
        // The seed must have even length because its byte count is sent as length/2 in three
        // decimal digits.
        if(seedCiphertext==null||seedCiphertext.length()%2!=0) {
            log.error(ErrorCodes.FRMERR_PARAMETER_VALUE, "Value of seedCipher <"+seedCiphertext+"> Invalid.");
            throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE, "Value of seedCipher <"+seedCiphertext+"> Invalid.");
        }
        
        // valid pad flags are 0-5 and 10-11
        if((padFlag <0 || padFlag>5) && (padFlag<10 || padFlag>11)) {
            log.error(ErrorCodes.FRMERR_PARAMETER_VALUE, String.format("Value of parameter padFlag <%d> Invalid.", padFlag));
            throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE, String.format("Value of parameter padFlag <%d> Invalid.", padFlag));
        }
        
        if(numOfOTPDigits>10 || numOfOTPDigits<4) {
            // The OTP must have 4 to 10 digits, which keeps the two-digit decimal field valid.
            log.error(ErrorCodes.FRMERR_PARAMETER_VALUE, String.format("Value of parameter otpLength <%d> Invalid.", numOfOTPDigits));
            throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE, String.format("Value of parameter otpLength <%d> Invalid.", numOfOTPDigits));
        }
        
        // package data
        Bytes packet = SJJ1310.Commands.CommandF7.packageBuffer("%03X%s%02X%s%01X",keyType, kn, lengthDF, deriveFactor,transformAlg);
        if(transformAlg != TransformAlg.TA_NOTRANSFORM.value) {
		    // The transform factor is sent as a four-digit decimal byte count followed by the raw
		    // bytes, not as hex text.
		    packet.writeString("%04d",transformFactor.length);
		    packet.appendBuffer(transformFactor);
		    if(transformAlg==TransformAlg.TA_SM4_CBC_MAC.value)
                packet.writeString(transformIV);
		}
		// seedFlag is written as one hex digit without a range check, so values above 15 widen the
		// field.
		packet.writeString("%01X%01X", seedFlag,FCT.toHsmType(factorCombinationType));
		
		// The optional factor blocks follow in the order T, C, Q, matching the combination type
		// just written. The time cycle appears only when timePlusFlag is 1.
		if((factorCombinationType&FCT.T.value) == FCT.T.value) {
		    packet.writeString("%01d%s", timePlusFlag,timePlusFactor);
		    if(timePlusFlag==1)
		        packet.writeString("%02d", timePlusCircle);
		}
		
		if((factorCombinationType&FCT.C.value) == FCT.C.value) {
		    packet.writeString(eventFactor);
		}
		
		if((factorCombinationType&FCT.Q.value) == FCT.Q.value) {
		    packet.writeString("%04d%s",challengeFactor.length(),challengeFactor);
		}
		
		// The trailer holds the MAC flag, IV, MAC, seed byte count with the seed, pad flag as two
		// hex digits, and the OTP digit count as two decimal digits. Example: 6 digits give "06".
		packet.writeString("%02X%s%s%03d%s%02X%02d",macFlagCi, macIvCipher,macCiphertext,(seedCiphertext.length()/2),seedCiphertext,padFlag,numOfOTPDigits);
		
        // make comm
        byte[] in = packet.getBytes();
        byte[] out = comm.buffSwap(in);

        // check response
        int commRet = SJJ1310.Commands.CommandF7.checkResponse(out);
		if (commRet != 0){
		  log.error(SJJ1310.ErrorCodes.getInstance(commRet), "Failed.");
		  log.debug("Message %s", in);
		  log.debug("Response %s", out);
		  throw new TAException(SJJ1310.ErrorCodes.getInstance(commRet), "Failed.");
		}
		
		ArrayList<String> result=new ArrayList<String>();
        Bytes resList = new Bytes(out);
        resList.setOffset(4);
		// The OTP length here is two decimal digits in characters, not in bytes, unlike the length
		// read in F4_decryptOtpSeed. It is checked against the remaining data before reading.
		o = resList.ReadInteger(2);
        if(((Integer)o)<0) {
            log.error(ErrorCodes.FRMERR_FAILED, "Parse response failed.");
            log.debug("Response %s", (Object)out);
            
          throw new TAException(ErrorCodes.FRMERR_FAILED, "Parse response failed.");
        }
        if(((Integer)o)>resList.remainLength()) {
            log.error(ErrorCodes.FRMERR_FAILED, "Parse response failed.");
            log.debug("Response %s", (Object)out);
            
          throw new TAException(ErrorCodes.FRMERR_FAILED, "Parse response failed.");
        }
        result.add(resList.ReadString((Integer)o));
        
		if(resList.remainLength()>0)
		    result.add(resList.ReadString());
		else
		    result.add(new String());
		return result;
    }

    
	/**
	 算法代码<br>
	*/
	protected enum TransformAlg {
		TA_SM3(0x00), TA_SHA1(0x01), TA_SHA256(0x02), 
		TA_HMAC_SM3(0x03), TA_HMAC_SHA1(0x04), TA_HMAC_SHA256(0x05), 
		TA_SM4_CBC_MAC(0x06), TA_NOTRANSFORM(0x09);
	
		int value;
		TransformAlg(int value) {
			this.value = value;
		}
		
		/**
		 * 判断代码是否存在枚举类型中
		 * @param c 代码
		 * @return 存在:true 不存在:false
		 */
		static boolean has(int c) {
			TransformAlg[] arr = values();
    	for(TransformAlg obj : arr){
        if (c == obj.value) return true;  
    	}
    	return false;
		}
	}
	
  /**
	 因子类型组合<br>
	*/
	private enum FCT {
		T(0x01), C(0x02), Q(0x04);
	
		int value;
		
		FCT(int value) {
			this.value = value;
		}

		/**
		 * 判断值组合是否存在枚举类型中
		 * @param combination 值组合
		 * @return 存在:true 不存在:false
		 */
		static boolean suportable(int combination) {
			// A combination passes only if it includes T or C; Q alone (0x04) is rejected, while
			// higher bits outside T, C and Q are not checked here.
			if ((T.value & combination) <= 0 && (C.value & combination) <= 0) return false;
			return true;
		}
		
		/**
		 * 将值组合转化为HSM类型
		 * @param combination 值组合
		 * @return HSM类型[1..6]，不支持的组合为0
		 */
		static int toHsmType(int combination) {
			// Returns 0 for any combination not listed, including ones carrying bits beyond T, C
			// and Q, and that 0 is still written into the request.
			int r = 0;
			
			if (combination == T.value) { //T
				r = 0x01;
			} else if (combination == C.value) { //C 
				r = 0x02;
			} else if (combination == (T.value | C.value)) {  //T + C 
				r= 0x03;
			} else if (combination == (T.value | Q.value)) { //T + Q
				r = 0x04;
			} else if (combination == (C.value | Q.value)) { //C + Q 
				r = 0x05;
			} else if (combination == (T.value | C.value | Q.value)) { //T + C + Q 
				r = 0x06;
			}
			
			return r;
		}
		
	}
	
	/**
	 F8 - 口令验证<br>
	 @param keyType  密钥类型
	 @param key      密钥
	 @param deriveFactor 密钥分散因子
	 @param transformAlg 变换算法标识
	 @param transformFactor 变换因子
	 @param transformIV 变换IV
	 @param keyUsage 密钥使用类型
	 @param factorCombinationType 动态口令因子类型组合
	 @param timeWindow 时间同步窗口
	 @param timeCycleFlag 时间因子标识
	 @param timeFactor 时间因子
	 @param timeCycle 时间因子周期
	 @param timeOffset 时间偏移量
	 @param eventWindow 事件同步窗口
	 @param eventFactor 事件因子
	 @param challengeFactor 挑战因子
	 @param macFlagCipher MAC标识
	 @param macIvCipher MAC的IV
	 @param macCipher MAC因子
	 @param seedCipher 种子密码
	 @param padFlag 种子补位标识
	 @param otp OTP值
	 
	 @return [返回值数组]<br>
         	[0]：时间同步偏移值<br>
         	[1]：事件同步偏移值<br>
	 */
	public ArrayList<Integer> F8_verifyOtp(int keyType, Object key, String deriveFactor, 
		int transformAlg, byte[] transformFactor, String transformIV, 
		int keyUsage, int factorCombinationType, int timeWindow, int timeCycleFlag,
		String timeFactor, int timeCycle, int timeOffset, int eventWindow, String eventFactor, 
		String challengeFactor, int macFlagCipher, String macIvCipher, String macCipher, 
		String seedCipher, int padFlag, String otp) throws TAException {
		Bytes buff;
		byte[] send, recv;
		int ret = 0;
		String strKey = null;
		String macIv = null;
		int deriveFactorNum = 0;

		// KeyType valid check
		if (!SJJ1310.KeyType.hasValue(keyType)) {
			log.error(ErrorCodes.FRMERR_PARAMETER_VALUE, 
				String.format("Value of parameter keyType <%#X> Invalid.", keyType));
			throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE, 
				String.format("Value of parameter keyType <%#X> Invalid.", keyType));
		}
		
		// Key valid check
		if (key instanceof Integer) {
			if (((Integer) key) > 2048 || ((Integer) key) < 1) {
				log.error(ErrorCodes.FRMERR_PARAMETER_VALUE, 
					"Value of parameter key Invalid, between '+SJJ1310.MININDEX_SYMMKEY+' and '2048'");
				throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE,
					"Value of parameter key Invalid, between '+SJJ1310.MININDEX_SYMMKEY+' and '2048'");
			}
			// An integer key is turned into an index label of the form K plus four digits, so 7
			// becomes K0007.
			strKey = String.format("K%04d", (Integer) key);
		} else if (key instanceof String) {
			strKey = (String) key;
		} else {
			log.error("Type of parameter srcKey Invalid, 'int' or 'String'.");
			throw new TAException(
				"Type of parameter rsaKey Invalid, 'int' or 'String'."); 
		}
	
		// 密钥分散因子校验
		if (deriveFactor != null) {
			// Each derive factor is 32 hex characters, so the count is length/32, from 0 to 8; 96
			// characters give 3 factors.
			deriveFactorNum = deriveFactor.length()/32;
			if (deriveFactor.length()%32 != 0 || deriveFactorNum > 8) {
				log.error(ErrorCodes.FRMERR_PARAMETER_VALUE, 
					String.format("Length of deriveFactor <%d> Invalid.", 
						deriveFactor.length())); 
				throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE, 
					String.format("Length of deriveFactor <%d> Invalid.", 
						deriveFactor.length())); 
			}
		} else {
			// A null deriveFactor becomes an empty string so the %s field in the request writes
			// nothing while the count field writes 00.
			deriveFactor = ""; 
		}
	  
		// 变换算法标识校验
		if (!TransformAlg.has(transformAlg)) {
			log.error(ErrorCodes.FRMERR_PARAMETER_VALUE, 
				String.format("Value of transformAlg <%d> Invalid.", 
					transformAlg)); 
			throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE,
				String.format("Value of transformAlg <%d> Invalid.", 
					transformAlg)); 
		}
		
		// The transform factor and IV are only checked and sent when a transform is requested;
		// with TA_NOTRANSFORM they are ignored.
		if (transformAlg != TransformAlg.TA_NOTRANSFORM.value) {
			if (transformFactor == null || 
				transformFactor.length < 1 || transformFactor.length > 1024) { 
				log.error(ErrorCodes.FRMERR_PARAMETER_VALUE, "Parameter transformFactor <" + 
	    		transformFactor + "> Invalid.");
				throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE, "Parameter transformFactor <" +
      		transformFactor + "> Invalid."); 
      }
  	
			//SM4-CBC-MAC算法 则变化因子IV必须存在
			if (transformAlg == TransformAlg.TA_SM4_CBC_MAC.value && 
				(transformIV == null || transformIV.length() != 32)) { 
		    log.error(ErrorCodes.FRMERR_PARAMETER_VALUE, "Parameter transformIV <" + 
		    	transformIV + "> Invalid.");
				throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE, "Parameter transformIV <" + 
		      transformIV + "> Invalid."); 
	  	}
		}
	
		// 动态口令因子类型组合校验
		if (!FCT.suportable(factorCombinationType)) {
			log.error(ErrorCodes.FRMERR_PARAMETER_VALUE, 
				String.format("Value of factorCombinationType <%#02X> Invalid.",
					factorCombinationType)); 
			throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE, 
				String.format("Value of factorCombinationType <%#02X> Invalid.", 	
					factorCombinationType)); 
    }
  	
		// 时间因子校验
		if ((factorCombinationType & FCT.T.value) > 0) {	
			// Window limits fit the request fields: the time window is written in three decimal
			// digits and the time cycle in two.
			if (timeWindow < 0 || timeWindow > 127) { 
				log.error(ErrorCodes.FRMERR_PARAMETER_VALUE, 
					String.format("Value of timeWindow <%d> Invalid.", 
						timeWindow)); 
				throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE, 
					String.format("Value of timeWindow <%d> Invalid.", 
						timeWindow)); 
	  	}
			
			if (timeFactor == null || timeFactor.length() != 16) { 
		    log.error(ErrorCodes.FRMERR_PARAMETER_VALUE, 
		    	"Value of timeFactor <"+ timeFactor + "> Invalid.");
				throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE,
					"Value of timeFactor <"+ timeFactor + "> Invalid."); 
			}
		
			// The time cycle is only checked and sent when timeCycleFlag is 1; other flag values
			// skip the cycle field entirely.
			if (timeCycleFlag == 1 && (timeCycle < 1 || timeCycle > 60)) { 
		    log.error(ErrorCodes.FRMERR_PARAMETER_VALUE, 
		    	"Value of timeCycle <"+ timeCycle + "> Invalid.");
				throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE,
					"Value of timeCycle <"+ timeCycle + "> Invalid."); 
			}
		}
		
		// 事件数因子校验
		if ((factorCombinationType & FCT.C.value) > 0) {
			// The event window is written in three decimal digits and the event factor must be
			// exactly 8 characters.
			if (eventWindow < 0 || eventWindow > 10) { 
				log.error(ErrorCodes.FRMERR_PARAMETER_VALUE, 
					String.format("Value of timeWindow <%d> Invalid.", 
						eventWindow)); 
				throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE, 
					String.format("Value of timeWindow <%d> Invalid.", 
						eventWindow)); 
	  	}
	  	
			if (eventFactor == null || eventFactor.length() != 8) { 
		    log.error(ErrorCodes.FRMERR_PARAMETER_VALUE, 
		    	"Value of eventFactor <"+ eventFactor + "> Invalid.");
				throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE,
					"Value of eventFactor <"+ eventFactor + "> Invalid."); 
			}	
		}
	
		// 挑战因子校验
		if ((factorCombinationType & FCT.Q.value) == FCT.Q.value) {
			// The challenge length goes into a four-digit field ahead of the challenge itself.
			if (challengeFactor == null || challengeFactor.length() < 4 || challengeFactor.length() > 255) { 
		    log.error(ErrorCodes.FRMERR_PARAMETER_VALUE, 
		    	"Value of challengeFactor <"+ challengeFactor + "> Invalid.");
				throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE,
					"Value of challengeFactor <"+ challengeFactor + "> Invalid."); 
			}	
		}
		
		//22-鉴别数据-MAC标识
		switch(macFlagCipher) {		
			// With no MAC both MAC fields are sent as empty strings, so the request carries only
			// the flag.
			case 0:
				macIvCipher = new String();
				macIv = new String();
			break;
			
			case 1:
				if (macIvCipher != null && macIvCipher.length() == 32) {
					if (macCipher != null && macCipher.length() >= 4) {
						// The IV is the first 32 hex characters of macCipher, padded on the right
						// with '0' when shorter; a 20-character macCipher gives its 20 characters
						// plus twelve zeros.
						macIv = (macCipher + "00000000000000000000000000000000").substring(0, 32);	
						//取文件MAC密钥密文前16字节作为IV
					} else {
						log.error(ErrorCodes.FRMERR_PARAMETER_VALUE, 
							String.format("Value of parameter macCipher  <%s> Invalid.", macCipher));
						throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE, 
							String.format("Value of parameter macCipher  <%s> Invalid.", macCipher));
					}
				} else {
					log.error(ErrorCodes.FRMERR_PARAMETER_VALUE, 
						String.format("Value of parameter macIvCipher  <%s> Invalid.", macIvCipher));
					throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE, 
						String.format("Value of parameter macIvCipher  <%s> Invalid.", macIvCipher));
				}
			break;
			
			default:
				log.error(ErrorCodes.FRMERR_PARAMETER_VALUE, 
					String.format("Value of parameter macFlagCipher  <%d> Invalid.", macFlagCipher));
				throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE, 
					String.format("Value of parameter macFlagCipher  <%d> Invalid.", macFlagCipher));	
		} //22-鉴别数据-MAC标识
	
		// The seed is sent as hex with a byte count of length/2 in three decimal digits, so its
		// length must be even.
		if (seedCipher == null || seedCipher.length()%2 != 0) {
			log.error(ErrorCodes.FRMERR_PARAMETER_VALUE, 
				"Value of seedCipher <" + seedCipher + "> Invalid.");
			throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE, 
				"Value of seedCipher <" + seedCipher + "> Invalid.");
		} 
	
		// Only the shown condition applies: a value is rejected only when it satisfies every
		// clause at once.
		if (padFlag < 0 && padFlag > 5 && padFlag < 10 && padFlag > 11) { 
    	log.error(ErrorCodes.FRMERR_PARAMETER_VALUE, 
    		String.format("Value of parameter padFlag <%d> Invalid.", padFlag));
			throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE,
				String.format("Value of parameter padFlag <%d> Invalid.", padFlag)); 
		}
		
		//OTP长度限制为4到10位
		if (otp.length() > 10 || otp.length() < 4) {
			log.error(ErrorCodes.FRMERR_PARAMETER_LENGTH, 
				String.format("Length of parameter otp <%d> Invalid.", otp.length()));
			throw new TAException(ErrorCodes.FRMERR_PARAMETER_LENGTH, 
				String.format("Length of parameter otp <%d> Invalid.", otp.length()));
		}
		
		// Build message buffer	
		buff = SJJ1310.Commands.CommandF8.packageBuffer("%03X%s%02X%s%01X", keyType, strKey, deriveFactorNum, deriveFactor, transformAlg);
		// Field order here must match the order of the checks above: transform data, usage and
		// combination type, then time, event and challenge sections, then MAC, seed and OTP.
		if (transformAlg != TransformAlg.TA_NOTRANSFORM.value) {
			buff.writeString("%04d", transformFactor.length);
			buff.appendBuffer(transformFactor);
			if (transformAlg == TransformAlg.TA_SM4_CBC_MAC.value) {
		  		buff.writeString(transformIV);
      }
		}
		buff.writeString("%01X%01X", keyUsage, FCT.toHsmType(factorCombinationType));
		if ((factorCombinationType & FCT.T.value) == FCT.T.value) {
			buff.writeString("%03d%01d%s", timeWindow, timeCycleFlag, timeFactor);
			if(timeCycleFlag == 1) {
				buff.writeString("%02d",timeCycle);
			}
			
			//SJJ1310规范  3-特征数据-[时间偏移量]
			if(timeOffset < 0){
				// A negative offset is sent as its magnitude plus 1000 and a positive one as
				// itself plus 2000, so sign travels in the thousands digit of a four-digit field:
				// -15 becomes 1015, 15 becomes 2015, and zero stays 0000.
				timeOffset = timeOffset*-1+1000;
			}else if(timeOffset > 0){
				timeOffset += 2000;
			}

			buff.writeString("%04d", timeOffset);
		}
		if ((factorCombinationType & FCT.C.value) == FCT.C.value) {
			buff.writeString("%03d%s", eventWindow, eventFactor);
		}
		if ((factorCombinationType & FCT.Q.value) == FCT.Q.value) {
			buff.writeString("%04d%s", challengeFactor.length(), challengeFactor);
		}
		buff.writeString("%02X%s%s%03d%s%02X%02d%s", macFlagCipher, 
			macIvCipher, macIv, seedCipher.length()/2, seedCipher, padFlag, otp.length(), otp);

		//Send command
		send = buff.getBytes();
		recv = comm.buffSwap(send);
			
		//Parse response
		ret = SJJ1310.Commands.CommandF8.checkResponse(recv);
  	if (ret != 0) {
  		log.error(SJJ1310.ErrorCodes.getInstance(ret), "Failed.");
			log.debug("Message %s", send);
			log.debug("Response %s", recv);
			throw new TAException(SJJ1310.ErrorCodes.getInstance(ret), "Failed.");
		}
		
		ArrayList<Integer> timeOffsetArray = new ArrayList<>();
	
		Bytes buff2 = new Bytes(recv);

		//跳过响应头4字节
		buff2.setOffset(4);	
		
		//读取时间同步偏移值
		switch(buff2.ReadInteger(1)) {
			case 0:
				timeOffsetArray.add(0);
			break;
			case 1:
				int timeOffsetPosit = buff2.ReadInteger(3);
				// A negative magnitude means the three digits could not be read; ret is 0 at this
				// point, so the error code passed on is the success code.
				if(timeOffsetPosit < 0) {
					log.error(SJJ1310.ErrorCodes.getInstance(ret), "Failed.");
					log.debug("Message %s", send);
					log.debug("Response %s", recv);
					throw new TAException(SJJ1310.ErrorCodes.getInstance(ret), "Failed.");
				}
				timeOffsetArray.add(timeOffsetPosit);
			break;
			case 2:
				int timeOffsetNegativ = buff2.ReadInteger(3);
				if(timeOffsetNegativ < 0) {
					log.error(SJJ1310.ErrorCodes.getInstance(ret), "Failed.");
					log.debug("Message %s", send);
					log.debug("Response %s", recv);
					throw new TAException(SJJ1310.ErrorCodes.getInstance(ret), "Failed.");
				}
				// The magnitude is negated for flag 2, so the caller receives a signed offset.
				timeOffsetArray.add(timeOffsetNegativ*-1);	
			break;
			default:
				// Parse response failed
				log.error(ErrorCodes.FRMERR_FAILED, "Parse response failed.");
				log.debug("Response %s", recv);
				throw new TAException(ErrorCodes.FRMERR_FAILED, "Parse response failed.");
		} //读取时间同步偏移值
		
		//读取事件同步偏移值
		switch(buff2.ReadInteger(1)) {
			case 0:
				// The event offset is added to the same list, making it always index 1 after the
				// time offset at index 0.
				timeOffsetArray.add(0);
			break;
			case 1:
				int timeOffsetPosit = buff2.ReadInteger(3);
				if(timeOffsetPosit < 0) {
					log.error(SJJ1310.ErrorCodes.getInstance(ret), "Failed.");
					log.debug("Message %s", send);
					log.debug("Response %s", recv);
					throw new TAException(SJJ1310.ErrorCodes.getInstance(ret), "Failed.");
				}
				timeOffsetArray.add(timeOffsetPosit);
			break;
			case 2:
				int timeOffsetNegativ = buff2.ReadInteger(3);
				if(timeOffsetNegativ < 0) {
					log.error(SJJ1310.ErrorCodes.getInstance(ret), "Failed.");
					log.debug("Message %s", send);
					log.debug("Response %s", recv);
					throw new TAException(SJJ1310.ErrorCodes.getInstance(ret), "Failed.");
				}
				timeOffsetArray.add(timeOffsetNegativ*-1);	
			break;
			default:
				// Parse response failed
				log.error(ErrorCodes.FRMERR_FAILED, "Parse response failed.");
				log.debug("Response %s", recv);
				throw new TAException(ErrorCodes.FRMERR_FAILED, "Parse response failed.");
		} //读取事件同步偏移值

		return timeOffsetArray;
	}
		
  /**
	 G1 - 导出3个密钥密文及校验值<br>
	 @param encAlgModel 加密算法模式
	 @param proKey 代理密钥索引或密钥标签
	 @param exportKey 待导出密钥
	 @param keyData 密钥数据
	 @param cardCounter 计数器
	
	 @return [返回值数组]<br>
	 	[i][0]：密钥密文<br>
	 	[i][1]：校验值<br>
	*/
	public String[][] G1_exportThreeKey(int encAlgModel, Object proKey, Object exportKey, 
		String keyData, String cardCounter) throws TAException {
		Bytes buff;
		byte[] send, recv;
		int ret = 0;
		String strProKey = null;
		String strExportKey = null;
  	
  	// encAlgModel valid check
  	if (encAlgModel > 2) {
			log.error("Value of parameter encAlgModel <%d> Invalid.", 
				encAlgModel);
			throw new TAException("Value of parameter encAlgModel <%d> Invalid.", 
				encAlgModel);
  	}

  	// proKey valid check  	
  	if (proKey instanceof Integer) {
			if (((Integer) proKey) > 2048 || ((Integer) proKey) < 1) {
				log.error("Value of parameter proKey Invalid, between '1' and '2048'");
				throw new TAException("Value of parameter proKey Invalid, between '1' and '2048'");
			}
			strProKey = String.format("K%04d", (Integer) proKey);
  	} else if (proKey instanceof String) {
			strProKey = (String) proKey;
  	} else {
			log.error("Type of parameter proKey Invalid, 'int' or 'String'.");
	  	throw new TAException("Type of parameter proKey Invalid, 'int' or 'String'."); 
  	}
  
  	// exportKey valid check
  	if (exportKey instanceof Integer) {
			if (((Integer) exportKey) > 2048 || ((Integer) exportKey) < 1) {
				log.error("Value of parameter exportKey Invalid, between '1' and '2048'");
				throw new TAException("Value of parameter exportKey Invalid, between '1' and '2048'");
			}
			strExportKey = String.format("K%04d", (Integer) exportKey);
  	} else if (exportKey instanceof String) {
			strExportKey = (String) exportKey; 
  	} else {
			log.error("Type of parameter exportKey Invalid, 'int' or 'String'.");
	  	throw new TAException("Type of parameter exportKey Invalid, 'int' or 'String'."); 
  	}
  	
  	// keyData and cardCounter are dereferenced without a null check, so a null argument throws
  	// NullPointerException.
  	if (keyData.length() != 12) {
	    log.error("Length of parameter keyData <%d> Invalid.", 
	    	keyData.length());
			throw new TAException("Length of parameter keyData <%d> Invalid.", 
				keyData.length()); 
  	}
  	
  	if (cardCounter.length() != 4) {
	    log.error("Kength of parameter cardCounter <%d> Invalid.", 
	    	cardCounter.length());
			throw new TAException("Length of parameter cardCounter <%d> Invalid.", 
				cardCounter.length()); 
  	}

  	// Build message buffer
		buff = SJJ1310.Commands.CommandG1.packageBuffer("%02d%s%s%s%s",
			encAlgModel, strProKey, strExportKey, 
				keyData, cardCounter);

		//Send command
		send = buff.getBytes();
		recv = comm.buffSwap(send);
			
		//Parse response
		ret = SJJ1310.Commands.CommandG1.checkResponse(recv);
  	if (ret != 0) {
  		log.error(SJJ1310.ErrorCodes.getInstance(ret), "Failed.");
			log.debug("Message %s", send);
			log.debug("Response %s", recv);
			throw new TAException(SJJ1310.ErrorCodes.getInstance(ret), "Failed.");
		}
		
		// Three keys are always read, each as a 32-character ciphertext followed by a 16-character
		// check value, for 144 characters after the 4-byte header.
		String[][] key_kcv = new String[3][2];

		//Build response buffer
		buff = new Bytes(recv);

		//跳过响应头4字节
		buff.setOffset(4);	
		for (int i = 0; i <= 2; i++) {
		  key_kcv[i][0] = buff.ReadString(32);
		  // A short read returns fewer characters, which marks a truncated response and is
		  // rejected instead of returning partial keys.
		  if (key_kcv[i][0].length() != 32) {
		  	log.error("Response Buffer abnormal.");
				log.debug("Message %s", send);
				log.debug("Response %s", recv);
				throw new TAException("Response Buffer abnormal.");
		  }
		  key_kcv[i][1] = buff.ReadString(16);
		  if (key_kcv[i][1].length() != 16) {
		  	log.error("Response Buffer abnormal.");
				log.debug("Message %s", send);
				log.debug("Response %s", recv);
				throw new TAException("Response Buffer abnormal.");
		  }
  	}
  	
		return key_kcv;
	}
  

	/**
	 * 生成对称秘钥
	 * 
	 * @param keyType
	 *            01#(int) 类型
	 * @param keyGen
	 *            02#(char) 密钥标识, 取值 L、M、N、P、R、T、U、X、Y、Z
	 * @param keyFlag
	 *            03#(char) 密钥索引标志, K:带密钥索引和标号
	 * @param keyIndex
	 *            04#(int) 密钥索引, 范围[1-2048]
	 * @param keyString
	 *            05#(String) 密钥标号, 长度不超过16
	 * @return 响应的两个字段, 第二个长度为16
	 */
	public String[] KR_genRandomKey(int keyType, char keyGen, char keyFlag,
			int keyIndex, String keyString) throws TAException {
		if (!SJJ1310.KeyType.hasValue(keyType)) {
			log.error("Value of parameter keyType <%d> Invalid.",
					new Object[] { keyType });
			throw new TAException("Value of parameter keyType <%d> Invalid.",
					new Object[] { keyType });
		}
		switch (keyGen) {
		case 'L':
		case 'M':
		case 'N':
		case 'P':
		case 'R':
		case 'T':
		case 'U':
		case 'X':
		case 'Y':
		case 'Z':
			break;
		default:
			log.error("Value of parameter keyFlag <%c> Invalid.",
					new Object[] { keyGen });
			throw new TAException("Value of parameter keyFlag <%c> Invalid.",
					new Object[] { keyGen });

		}
		// Index and label are checked only when the flag is 'K', since only then are they packed
		// into the request.
		if (keyFlag == 'K') {
			if (keyIndex < 1 || keyIndex > 2048) {
				log.error("Value of parameter keyIndex Invalid.<%d>",
						new Object[] { keyIndex });
				throw new TAException("Value of parameter keyIndex Invalid.<%d>",
						new Object[] { keyIndex });
			}
			if (keyString.length() > 16) {
				log.error("Length of parameter keyTag Invalid.<%d>",
						new Object[] { keyString.length() });
				throw new TAException("Length of parameter keyTag Invalid.<>%d",
						new Object[] { keyString.length() });
			}
		}
		Bytes byte1;
		// Without 'K' only type and identifier are sent, and keyIndex and keyString are ignored,
		// so keyString may then be null.
		if (keyFlag != 'K') {
			byte1 = SJJ1310.Commands.CommandKR.packageBuffer("%03X%c", keyType,
					keyGen);
		} else {
			// The index is sent as 4 decimal digits and the label with a 2-digit length prefix,
			// e.g. index 5, label "AB" gives "000502AB".
			byte1 = SJJ1310.Commands.CommandKR.packageBuffer(
					"%03X%c%c%04d%02d%s", keyType, keyGen, keyFlag, keyIndex,
					keyString.length(), keyString);
		}
		byte[] buff = byte1.getBytes();
		byte[] resp = comm.buffSwap(buff);
		int code = SJJ1310.Commands.CommandKR.checkResponse(resp);
		if (code != 0) {
			log.error(SJJ1310.ErrorCodes.getInstance(code), "Failed.", new Object[0]);
			log.debug("Message %s", new Object[] { buff });
			log.debug("Response %s", new Object[] { resp });
			throw new TAException(SJJ1310.ErrorCodes.getInstance(code), "Failed.");
		}
		String[] aa = new String[2];
		Bytes rb = new Bytes(resp);
		// The first 4 characters of the response are the header already checked by checkResponse,
		// so field parsing starts after them.
		rb.setOffset(4);
		// The last 16 characters of the body are held back for the second field; everything
		// between the 4-character header and those 16 is the first field, so a body shorter than
		// 16 fails here or reads null.
		aa[0] = rb.ReadString(rb.remainLength() - 16);
		if (aa[0] == null) {
			log.error("Response Buffer abnormal.", new Object[0]);
			log.debug("Message %s", new Object[] { buff });
			log.debug("Response %s", new Object[] { resp });
			throw new TAException("Response Buffer abnormal.");
		}
		aa[1] = rb.ReadString();
		// The trailing field must be exactly 16 characters or the response is rejected.
		if (aa[1] == null || aa[1].length() != 16) {
			log.error("Response Buffer abnormal.", new Object[0]);
			log.debug("Message %s", new Object[] { buff });
			log.debug("Response %s", new Object[] { resp });
			throw new TAException("Response Buffer abnormal.");
		}
		return aa;
	}

	/**
	 * 生成工作密钥 (A0)
	 * 
	 * @param genType
	 *            (int) 操作模式, 只支持 1
	 * @param keyType
	 *            (int) 密钥类型
	 * @param lmkProFlag
	 *            (char) LMK密钥标识, 取值 L、P、R、T、U、X、Y、Z
	 * @param ZMK_ZPK_Flag
	 *            (Object) ZMK/ZPK, Integer 为密钥索引[1-2048], String 为密钥
	 * @param encFlag
	 *            (char) ZMK/ZPK密钥标识, 取值 L、P、R、X、Y、Z
	 * @param keyIndexFlag
	 *            (char) 保存密钥标识, K：保存
	 * @param keyIndex
	 *            (int) 密钥索引区号，范围[1-2048]
	 * @param keyLabel
	 *            (String) 密钥标号, 长度不超过16
	 * @return 响应的三个字段, 第二个长度为16、33或49, 第三个长度为16
	 */
	public String[] genWorkKeyEnc_A0(int genType, int keyType, char lmkProFlag,
			Object ZMK_ZPK_Flag, char encFlag, char keyIndexFlag, int keyIndex,
			String keyLabel) throws TAException {
		if (genType != 1) {
			log.error("Value of parameter genType <%d> Invalid.",
					new Object[] { genType });
			throw new TAException("Value of parameter genType <%d> Invalid.",
					new Object[] { genType });
		}
		if (!SJJ1310.KeyType.hasValue(keyType)) {
			log.error("Value of parameter keyType <%#X> Invalid.",
					new Object[] { keyType });
			throw new TAException("Value of parameter keyType <%#X> Invalid.",
					new Object[] { keyType });
		}
		switch (lmkProFlag) {
		case 'L':
		case 'P':
		case 'R':
		case 'T':
		case 'U':
		case 'X':
		case 'Y':
		case 'Z':
			break;
		default:
			log.error("Value of parameter lmkKeyFlag <%c> Invalid",
					new Object[] { lmkProFlag });
			throw new TAException("Value of parameter lmkKeyFlag <%c> Invalid",
					new Object[] { lmkProFlag });
		}
		String str;
		// An Integer is a stored-key index sent as 'K' plus 4 digits, e.g. 7 becomes "K0007"; a
		// String is sent as given.
		if (ZMK_ZPK_Flag instanceof Integer) {
			// Casting the Object to int unboxes the Integer; this branch runs only after the
			// instanceof check.
			if ((int) ZMK_ZPK_Flag > 2048 || (int) ZMK_ZPK_Flag < 1) {
				log.error(
						"Value of parameter zmkIndex <%d> Invalid, between '1' and '2048'",
						new Object[0]);
				throw new TAException(
						"Value of parameter zmkIndex <%d> Invalid, between '1' and '2048'");
			}
			str = String.format("K%04d", (int) ZMK_ZPK_Flag);
		} else if (ZMK_ZPK_Flag instanceof String) {
			str = (String) ZMK_ZPK_Flag;
		} else {
			log.error(
					"Value of parameter zmk Invalid, it must be 'int' or 'string'",
					new Object[0]);
			throw new TAException(
					"Value of parameter zmk Invalid, it must be 'int' or 'string'");
		}
		switch (encFlag) {
		case 'L':
		case 'P':
		case 'R':
		case 'X':
		case 'Y':
		case 'Z':
			break;
		default:
			log.error("Value of parameter zmkKeyFlag <%c> Invalid",
					new Object[] { encFlag });
			throw new TAException(
					"Value of parameter zmkKeyFlag <%c> Invalid",
					new Object[] { encFlag });
		}
		if (keyIndexFlag == 'K') {
			if (Integer.valueOf(keyIndex) > 2048
					|| Integer.valueOf(keyIndex) < 1) {
				log.error("Value of parameter keyIndex <%d> Invalid.",
						new Object[] { keyIndex });
				throw new TAException(
						"Value of parameter keyIndex <%d> Invalid.",
						new Object[] { keyIndex });
			}
			if (keyLabel.length() > 16) {
				log.error("Length of parameter keyLable <%s> Invalid.",
						new Object[] { keyLabel.length() });
				throw new TAException(
						"Length of parameter keyLable <%s> Invalid.",
						new Object[] { keyLabel.length() });
			}
		}
		Bytes bb;
		// Type 1 is always written as the mode digit, since any other genType was rejected above.
		if (keyIndexFlag == 'K') {
			bb = SJJ1310.Commands.CommandA0.packageBuffer(
					"%1d%03X%c%s%c%c%04d%02d%s", 1, keyType, lmkProFlag, str,
					encFlag, keyIndexFlag, keyIndex, keyLabel.length(),
					keyLabel);
		} else {
			bb = SJJ1310.Commands.CommandA0.packageBuffer("%1d%03X%c%s%c", 1,
					keyType, lmkProFlag, str, encFlag);
		}
		byte[] buff = bb.getBytes();
		byte[] resp = comm.buffSwap(buff);
		int code = SJJ1310.Commands.CommandA0.checkResponse(resp);
		if (code != 0) {
			log.error(SJJ1310.ErrorCodes.getInstance(code), "Failed.", new Object[0]);
			log.debug("Message %s", new Object[] { buff });
			log.debug("Response %s", new Object[] { resp });
			throw new TAException(SJJ1310.ErrorCodes.getInstance(code), "Failed.");
		}
		String[] aa = new String[3];
		Bytes rb = new Bytes(resp);
		rb.setOffset(4);
		// The body after the header is 16 trailing characters plus two equal-length fields, so
		// each takes half of the rest; e.g. 82 remaining gives (82 - 16) / 2 = 33 per field.
		int lenth = (rb.remainLength() - 16) / 2;
		aa[0] = rb.ReadString(lenth);
		if (aa[0] == null) {
			log.error("Response Buffer abnormal.", new Object[0]);
			log.debug("Message %s", new Object[] { buff });
			log.debug("Response %s", new Object[] { resp });
			throw new TAException("Response Buffer abnormal.");
		}
		aa[1] = rb.ReadString(lenth);
		// The second field must be 16, 33 or 49 characters; since both fields share one length,
		// the first is implicitly held to the same size.
		if (aa[1] == null
				|| (aa[1].length() != 16 && aa[1].length() != 33 && aa[1]
						.length() != 49)) {
			log.error("Response Buffer abnormal.", new Object[0]);
			log.debug("Message %s", new Object[] { buff });
			log.debug("Response %s", new Object[] { resp });
			throw new TAException("Response Buffer abnormal.");
		}
		aa[2] = rb.ReadString();
		if (aa[2] == null || aa[2].length() != 16) {
			log.error("Response Buffer abnormal.", new Object[0]);
			log.debug("Message %s", new Object[] { buff });
			log.debug("Response %s", new Object[] { resp });
			throw new TAException("Response Buffer abnormal.");
		}
		return aa;
	}

	/**
	 * generate the RSA key
	 * 
	 * @param keyUsage
	 *            (int) Key Usage, at most 2
	 * @param keyLen
	 *            (int) Key Length, 1024 to 2048, a multiple of 8
	 * @param kz
	 *            (int) Key Model
	 * @param exp
	 *            (int) Exp value, sent as bytes
	 * @param sharedZone
	 *            (int) shared zone index, 0 to 64; index and label are sent
	 *            only when it is not 0
	 * @param keyLabel
	 *            (String) key label, cut to 16 characters
	 * @return the DER public key and the private key
	 */
	public ArrayList<byte[]> EI_genRSAKeyPair(int keyUsage, int keyLen, int kz,
			int exp, int sharedZone, String keyLabel) throws TAException {
		// Only an upper bound is checked; a negative usage passes and is formatted as is.
		if (keyUsage > 2) {
			log.error("Value of parameter keyUsage <%d> Invalid.",
					new Object[] { keyUsage });
			throw new TAException("Value of parameter keyUsage <%d> Invalid.",
					new Object[] { keyUsage });
		}
		// The length must lie in 1024..2048 and be divisible by 8, e.g. 1032 passes but 1030
		// fails.
		if (keyLen < 1024 || keyLen > 2048 || keyLen % 8 != 0) {
			log.error("Value of parameter keyLen <%d> Invalid.",
					new Object[] { keyLen });
			throw new TAException("Value of parameter keyLen <%d> Invalid.",
					new Object[] { keyLen });
		}
		if (sharedZone > 64 || sharedZone < 0) {
			log.error("Value of parameter storeIndex<%d> Invalid.",
					new Object[] { sharedZone });
			throw new TAException("Value of parameter storeIndex<%d> Invalid.",
					new Object[] { sharedZone });
		}
		// The exponent is sent as raw bytes after its byte count, so the count written here must
		// come from the same conversion that is appended next.
		Bytes bb = SJJ1310.Commands.CommandEI.packageBuffer("%1d%04d%02d%04d",
				keyUsage, keyLen, kz, Forms.int2bytes(exp).length);
		bb.appendBuffer(new byte[][] { Forms.int2bytes(exp) });

		// With zone 0 no index or label is sent at all; keyLabel is then ignored and may be null.
		if (sharedZone != 0) {
			// A null label is sent as empty and a longer one is cut to 16 characters, so the
			// 2-digit length field never exceeds 16.
			keyLabel = keyLabel == null ? new String() : (keyLabel
					.length() > 16) ? keyLabel.substring(0, 16) : keyLabel;
			bb.writeString("K%04d%02d%s", new Object[] { sharedZone,
					keyLabel.length(), keyLabel });
		}
		byte[] buff = bb.getBytes();
		byte[] resp = comm.buffSwap(buff);

		int code = SJJ1310.Commands.CommandEI.checkResponse(resp);
		if (code != 0) {
			log.error(SJJ1310.ErrorCodes.getInstance(code), "Failed.", new Object[0]);
			log.debug("Message %s", new Object[] { buff });
			log.debug("Response %s", new Object[] { resp });
			throw new TAException(SJJ1310.ErrorCodes.getInstance(code), "Failed.");
		}
		ArrayList<byte[]> makKs = new ArrayList<byte[]>();
		Bytes sb = new Bytes(resp);
		sb.setOffset(4);
		// The public key's length is not prefixed; it is taken from the DER header at the current
		// offset, and the private key follows with a 4-character length prefix.
		byte[] pkEnc = sb.ReadByteArray(sb.calcDerBuffLength());
		byte[] skEnc = sb.ReadByteArray(sb.ReadInteger(4));
		makKs.add(pkEnc);
		makKs.add(skEnc);
		return makKs;
	}
	/**
	 * 获取rsa公钥
	 * 
	 * @param SKKeyIndex
	 *            密钥索引区号
	 * @return RSA公钥DER格式
	 */
	public byte[] ER_getRsaPublicKey(int SKKeyIndex) throws TAException {
		// Zero passes this check and is sent as "K0000".
		if (SKKeyIndex > 64 || SKKeyIndex < 0) {
			log.error("Value of parameter keyIndex<%d> Invalid.",
					new Object[] { SKKeyIndex });
			throw new TAException("Value of parameter keyIndex<%d> Invalid.",
					new Object[] { SKKeyIndex });
		}
		Bytes bb = SJJ1310.Commands.CommandER.packageBuffer("K%04d", SKKeyIndex);
		byte[] buff = bb.getBytes();
		byte[] resp = comm.buffSwap(buff);

		int code = SJJ1310.Commands.CommandER.checkResponse(resp);
		if (code != 0) {
			log.error(SJJ1310.ErrorCodes.getInstance(code), "Failed.", new Object[0]);
			log.debug("Message %s", new Object[] { buff });
			log.debug("Response %s", new Object[] { resp });
			throw new TAException(SJJ1310.ErrorCodes.getInstance(code), "Failed.");
		}
		Bytes sb = new Bytes(resp);
		sb.setOffset(4);
		byte[] pkEnc = sb.ReadByteArray(sb.calcDerBuffLength());
		return pkEnc;
	}

	/**
	 * Export the RSA key
	 * 
	 * @param encMode
	 *            (int) 00:ECB 01:CBC
	 * @param perKeyType
	 *            (int) 0 or 265, profiled key type
	 * @param perKeyObj
	 *            (Objcet) profiled key <br/>
	 *            Integer object: index of the profiled key, 1 to 2048 <br/>
	 *            String object: profiled key is the protected LMK key <br/>
	 * @param perKeyDiscFactor
	 *            (String) key DF, its length a multiple of 32
	 * @param cmOrMkFlag
	 *            (char) 'K' or ' '
	 * @param rsaKeyObj
	 *            (Objcet) - RSA private key <br/>
	 *            Integer object: index of the RSA key, 1 to 64<br/>
	 *            byte[] object: RSA key ciphertext<br/>
	 * @param ks2
	 *            (byte[]) unused
	 * @param rsaKeyFlag
	 *            (char) 'P' or ' '; 'P' sends keyAttr, outPutType and, in CBC
	 *            mode, iv
	 * @param keyAttr
	 *            (int) TR31 key attribute
	 * @param outPutType
	 *            (int) Return value selection, 0 to 2
	 * @param iv
	 *            (String) IV, 16 or 32 characters
	 * @return the fields of the response; their number depends on rsaKeyFlag
	 *         and outPutType
	 */
	public ArrayList<byte[]> TR_encExportRSAKey(int encMode, int perKeyType,
			Object perKeyObj, String perKeyDiscFactor, char cmOrMkFlag,
			Object rsaKeyObj, byte[] ks2, char rsaKeyFlag,
			int keyAttr, int outPutType,
			String iv) throws TAException {
		Bytes bb;
		if (encMode > 1) {
			log.error("Value of parameter encAlgModel <%d> Invalid.",
					new Object[] { encMode });
			throw new TAException(
					"Value of parameter encAlgModel <%d> Invalid.",
					new Object[] { encMode });
		}
		// 0x109 is 265 decimal, the only non-zero value allowed; it is sent as three hex digits,
		// "109".
		if (perKeyType != 0 && perKeyType != 0x109) {
			log.error("Value of parameter proKeyType <%d> Invalid.",
					new Object[] { perKeyType });
			throw new TAException(
					"Value of parameter proKeyType <%d> Invalid.",
					new Object[] { perKeyType });
		}

		String proKeyTag;
		if (perKeyObj instanceof Integer) {
			if ((int) perKeyObj > 2048 || (int) perKeyObj < 1) {
				log.error(
						"Value of parameter proKey Invalid, between '1' and '2048'",
						new Object[0]);
				throw new TAException(
						"Value of parameter proKey Invalid, between '1' and '2048'");
			}
			proKeyTag = String.format("K%04d", (int) perKeyObj);
		} else if (perKeyObj instanceof String) {
			proKeyTag = (String) perKeyObj;
		} else {
			log.error(
					"Type of parameter proKey Invalid, 'int' or 'String'.",
					new Object[0]);
			throw new TAException(
					"Type of parameter proKey Invalid, 'int' or 'String'.");
		}
		// The discrete factor is sent as a count of 32-character blocks, so a length that is not a
		// multiple of 32 would lose its tail; an empty factor passes and is sent with count 00.
		if (perKeyDiscFactor.length() % 32 != 0) {
			log.error("Length of parameter proKeyDisperFactor <%d> Invalid.",
					new Object[] { perKeyDiscFactor.length() });
			throw new TAException(
					"Length of parameter proKeyDisperFactor <%d> Invalid.",
					new Object[] { perKeyDiscFactor.length() });
		}
		if (cmOrMkFlag != 'K' && cmOrMkFlag != 0x20) {
			log.error("Value of parameter keyIndexFlag <%c> Invalid.",
					new Object[] { cmOrMkFlag });
			throw new TAException(
					"Value of parameter keyIndexFlag <%c> Invalid.",
					new Object[] { cmOrMkFlag });
		}
		if (rsaKeyFlag != 'P' && rsaKeyFlag != 0x20) {
			log.error("Value of parameter extendFlag <%c> Invalid.",
					new Object[] { rsaKeyFlag });
			throw new TAException(
					"Value of parameter extendFlag <%c> Invalid.",
					new Object[] { rsaKeyFlag });
		}
		// Only the upper bound is checked; a negative type passes, and when the flag is 'P' none
		// of the parse branches below match, so an empty list is returned.
		if (outPutType > 2) {
			log.error("Value of parameter outputFormat <%d> Invalid.",
					new Object[] { outPutType });
			throw new TAException(
					"Value of parameter outputFormat <%d> Invalid.",
					new Object[] { outPutType });
		}
		if (rsaKeyFlag == 'P') {
			// The IV is checked and sent only in CBC mode with the 'P' flag; otherwise it is never
			// read and may be null.
			if (encMode == 1 && iv.length() != 16 && iv.length() != 32) {
				log.error("Length of parameter IV <%s> Invalid.",
						new Object[] { iv.length() });
				throw new TAException("Length of parameter IV <%s> Invalid.",
						new Object[] { iv.length() });
			}
		}

		// An Integer is a stored RSA key index of 1 to 64; a byte[] is the key ciphertext sent
		// inline.
		if (rsaKeyObj instanceof Integer) {
			if ((int) rsaKeyObj > 64 || (int) rsaKeyObj < 1) {
				log.error(
						"Value of parameter keyIndex Invalid, between '1' and '64'",
						new Object[0]);
				throw new TAException(
						"Value of parameter keyIndex Invalid, between '1' and '64'");
			}
			if (rsaKeyFlag == 'P') {
				bb = SJJ1310.Commands.CommandTR.packageBuffer(
						"%02d%03X%s%02d%s", encMode, perKeyType, proKeyTag,
						perKeyDiscFactor.length() / 32, perKeyDiscFactor);
				bb.writeString(String.format("K%04d", (int) rsaKeyObj));
				bb.writeString("%c", new Object[] { rsaKeyFlag });
				bb.writeString("%02X", new Object[] { keyAttr });
				bb.writeString("%d", new Object[] { outPutType });
				if (encMode == 1) {
					bb.writeString(iv);
				}
			} else {
				bb = SJJ1310.Commands.CommandTR.packageBuffer(
						"%02d%03X%s%02d%s", encMode, perKeyType, proKeyTag,
						perKeyDiscFactor.length() / 32, perKeyDiscFactor);
				bb.writeString(String.format("K%04d", (int) rsaKeyObj));
			}
		} else if (rsaKeyObj instanceof byte[]) {
			if (rsaKeyFlag == 'P') {
				bb = SJJ1310.Commands.CommandTR.packageBuffer(
						"%02d%03X%s%02d%s", encMode, perKeyType, proKeyTag,
						perKeyDiscFactor.length() / 32, perKeyDiscFactor);
				// Index 9999 marks that the key follows inline as ciphertext, preceded by its
				// 4-digit byte length.
				bb.writeString("K9999%04d",
						new Object[] { ((byte[]) rsaKeyObj).length });
				bb.writeBytes((byte[]) rsaKeyObj);

				bb.writeString("%c", new Object[] { rsaKeyFlag });
				bb.writeString("%02X", new Object[] { keyAttr });
				bb.writeString("%d", new Object[] { outPutType });
				if (encMode == 1) {
					bb.writeString(iv);
				}
			} else {
				bb = SJJ1310.Commands.CommandTR.packageBuffer(
						"%02d%03X%s%02d%s", encMode, perKeyType, proKeyTag,
						perKeyDiscFactor.length() / 32, perKeyDiscFactor);
				bb.writeString("K9999%04d",
						new Object[] { ((byte[]) rsaKeyObj).length });
				bb.writeBytes((byte[]) rsaKeyObj);
			}

		} else {
			log.error(
					"Type of parameter rsaKey Invalid, 'int' or 'byte[]'.",
					new Object[0]);
			throw new TAException(
					"Type of parameter rsaKey Invalid, 'int' or 'byte[]'.");
		}

		byte[] buff = bb.getBytes();
		byte[] resp = comm.buffSwap(buff);

		int code = SJJ1310.Commands.CommandTR.checkResponse(resp);
		if (code != 0) {
			log.error(SJJ1310.ErrorCodes.getInstance(code), "Failed.", new Object[0]);
			log.debug("Message %s", new Object[] { buff });
			log.debug("Response %s", new Object[] { resp });
			throw new TAException(SJJ1310.ErrorCodes.getInstance(code), "Failed.");
		}
		Bytes sb = new Bytes(resp);
		sb.setOffset(4);
		ArrayList<byte[]> keys = new ArrayList<byte[]>();
		// The response layout depends on the same flag and output type that were sent, so both
		// must match the request for the parse to line up.
		if (rsaKeyFlag == 'P') {

			// Type 0 returns the DER public key followed by six length-prefixed blocks, the same
			// layout as when the flag is not 'P'.
			if (outPutType == 0) {
				byte[] pk = sb.ReadByteArray(sb.calcDerBuffLength());
				byte[] sk = sb.ReadByteArray(sb.ReadInteger(4));
				byte[] sk1 = sb.ReadByteArray(sb.ReadInteger(4));
				byte[] skTR31 = sb.ReadByteArray(sb.ReadInteger(4));
				byte[] skDK = sb.ReadByteArray(sb.ReadInteger(4));
				byte[] skDK_LMK = sb.ReadByteArray(sb.ReadInteger(4));
				byte[] sk2_LMK = sb.ReadByteArray(sb.ReadInteger(4));

				keys.add(pk);
				keys.add(sk);
				keys.add(sk1);
				keys.add(skTR31);
				keys.add(skDK);
				keys.add(skDK_LMK);
				keys.add(sk2_LMK);
			}
			if (outPutType == 1) {
				byte[] sk1 = sb.ReadByteArray(sb.ReadInteger(4));
				byte[] sk1_TR31 = sb.ReadByteArray(sb.ReadInteger(4));
				keys.add(sk1);
				keys.add(sk1_TR31);
			}
			if (outPutType == 2) {
				// Type 2 returns its first field as a DER structure sized from its own header
				// instead of a 4-character length prefix.
				byte[] sk1 = sb.ReadByteArray(sb.calcDerBuffLength());
				byte[] sk1_TR31 = sb.ReadByteArray(sb.ReadInteger(4));
				keys.add(sk1);
				keys.add(sk1_TR31);
			}

		} else {
			byte[] pk = sb.ReadByteArray(sb.calcDerBuffLength());
			byte[] sk = sb.ReadByteArray(sb.ReadInteger(4));
			byte[] sk1 = sb.ReadByteArray(sb.ReadInteger(4));
			byte[] skTR31 = sb.ReadByteArray(sb.ReadInteger(4));
			byte[] skDK = sb.ReadByteArray(sb.ReadInteger(4));
			byte[] skDK_LMK = sb.ReadByteArray(sb.ReadInteger(4));
			byte[] sk2_LMK = sb.ReadByteArray(sb.ReadInteger(4));

			keys.add(pk);
			keys.add(sk);
			keys.add(sk1);
			keys.add(skTR31);
			keys.add(skDK);
			keys.add(skDK_LMK);
			keys.add(sk2_LMK);
		}

		return keys;
	}

    public ArrayList<byte[]> E7_generateSm2KeyPair(int mode, int index, String KEKLabel) throws TAException {
        if (index > 64 || index < 0) {
            log.error("Value of parameter storeIndex<%d> Invalid.", index);
            throw new TAException("Value of parameter storeIndex<%d> Invalid.", index);
        }

        byte[] response = null;
        Bytes message = SJJ1310.Commands.CommandE7.packageBuffer("%02d", mode);

        // Index 0 leaves the key pair off the device, so the K block is sent only for a store
        // index of 1 to 64.
        if (index != 0) {
            if (KEKLabel == null) {
                // A null label becomes empty, so the block is still sent with a label length of
                // "00".
                KEKLabel = new String();
            } else if (KEKLabel.length() > 16) {
                // The label is cut to 16 characters because its length goes out as two digits; a
                // 20-character label is sent as its first 16.
                KEKLabel = KEKLabel.substring(0, 16);
            }
            message.writeString("K%04d%02d%s", index, KEKLabel.length(), KEKLabel);
        }

        byte[] command = message.getBytes();
        response = comm.buffSwap(command);
        int errorcode = SJJ1310.Commands.CommandE7.checkResponse(response);
        // Any nonzero code from checkResponse is a device failure; the command and reply are
        // logged at debug level before throwing.
        if (errorcode != 0) {
            log.error(SJJ1310.ErrorCodes.getInstance(errorcode), "Failed.", new Object[0]);
            log.debug("Message %s", new Object[]{command});
            log.debug("Response %s", new Object[]{response});
            throw new TAException(SJJ1310.ErrorCodes.getInstance(errorcode), "Failed.");
        }

        ArrayList<byte[]> arrayList = new ArrayList<>();
        Bytes analyze = new Bytes(response);
        // Skip the 4-byte response header; the first field is a DER structure whose length comes
        // from its own header, then a 4-digit length prefixes the second field.
        analyze.setOffset(4);
        int length = analyze.calcDerBuffLength();
        arrayList.add(analyze.ReadByteArray(length));
        length = analyze.ReadInteger(4);
        arrayList.add(analyze.ReadByteArray(length));
        return arrayList;
    }

    public ArrayList<byte[]> TT_encExportSM2Key(int encAlgModel, int proKeyType, Object proKey, String proKeyDisperFactor,
                                             int SM2KeyIndex, byte[] publicKey, byte[] privateKey) throws TAException {

        // Only 0x00 and 0x01 pass; negative values are not rejected here.
        if (encAlgModel > 0x01) {
            log.error("Value of parameter encAlgModel <%d> Invalid.", encAlgModel);
            throw new TAException("Value of parameter encAlgModel <%d> Invalid.", encAlgModel);
        }

        // proKeyType is limited to 0 or 0x109.
        if (proKeyType != 0 && proKeyType != 0x109) {
            log.error("Value of parameter proKeyType <%d> Invalid.", proKeyType);
            throw new TAException("Value of parameter proKeyType <%d> Invalid.", proKeyType);
        }

        String lable = null;
        // An integer proKey names a stored key and must be 1 to 2048; it is sent as "K" plus four
        // digits, so 7 becomes "K0007". A string is sent as given.
        if (proKey instanceof Integer) {
            if ((int) proKey > 2048 || (int) proKey < 1) {
                log.error("Value of parameter proKey Invalid, between '1' and '2048'");
                throw new TAException("Value of parameter proKey Invalid, between '1' and '2048'");
            }
            lable = String.format("K%04d", proKey);
        } else if (proKey instanceof String) {
            lable = (String) proKey;
        } else {
            log.error("Type of parameter proKey Invalid, 'int' or 'String'.");
            throw new TAException("Type of parameter proKey Invalid, 'int' or 'String'.");
        }

        // The dispersion factor is sent as a count of 32-character groups followed by the text; 64
        // characters give a count of "02". An empty factor gives "00". A null factor throws
        // NullPointerException.
        if (proKeyDisperFactor.length() % 32 != 0) {
            log.error("Length of parameter proKeyDisperFactor <%s> Invalid.", proKeyDisperFactor.length());
            throw new TAException("Length of parameter proKeyDisperFactor <%s> Invalid.", proKeyDisperFactor.length());
        }

        // Index 9999 means the key pair comes with the call; otherwise the index must be a stored
        // slot from 1 to 64.
        if (SM2KeyIndex < 1 || (SM2KeyIndex > 0x40 && SM2KeyIndex != 9999)) {
            log.error("Value of parameter SM2KeyIndex <%d> Invalid.", SM2KeyIndex);
            throw new TAException("Value of parameter SM2KeyIndex <%d> Invalid.", SM2KeyIndex);
        }

        // With 9999 both key arrays must be non-empty, since they are written into the command.
        if (SM2KeyIndex == 9999) {
            if (publicKey == null || publicKey.length == 0) {
                int publicKeyLength = publicKey == null ? 0 : publicKey.length;
                log.error("Value of parameter publicKey <%d> Invalid.", publicKeyLength);
                throw new TAException("Value of parameter publicKey <%d> Invalid.", publicKeyLength);
            }
            if (privateKey == null || privateKey.length == 0) {
                int privateKeyLength = privateKey == null ? 0 : privateKey.length;
                log.error("Value of parameter privateKey <%d> Invalid.", privateKeyLength);
                throw new TAException("Value of parameter privateKey <%d> Invalid.", privateKeyLength);
            }
        }

        byte[] response = null;

        String pukHex = "", prkHex = "";
        // The keys go to hex and straight back to bytes, so the bytes written equal the inputs.
        if (SM2KeyIndex == 9999) {
            pukHex = Forms.byteToHexString(publicKey);
            prkHex = Forms.byteToHexString(privateKey);
        }

        Bytes message =null;
        if (SM2KeyIndex == 9999) {
            message = SJJ1310.Commands.CommandTT.packageBuffer(
                    "%02X%03X%s%02d%s%02d%04d",
                    encAlgModel, proKeyType, lable,
                    proKeyDisperFactor.length() / 32, proKeyDisperFactor,
                    7, SM2KeyIndex
            );
            message.writeBytes(Forms.hexStringToByte(pukHex));
            // The private key gets a 4-digit decimal length and the public key none, so the public
            // key must have the size the device expects.
            message.writeString("%04d", Forms.hexStringToByte(prkHex).length);
            message.writeBytes(Forms.hexStringToByte(prkHex));

        } else {
            message = SJJ1310.Commands.CommandTT.packageBuffer(
                    "%02X%03X%s%02d%s%02d%04d",
                    encAlgModel, proKeyType, lable,
                    proKeyDisperFactor.length() / 32, proKeyDisperFactor,
                    7, SM2KeyIndex
            );
        }
        byte[] command = message.getBytes();

        response = comm.buffSwap(command);
        int errorcode = SJJ1310.Commands.CommandTT.checkResponse(response);
        if (errorcode != 0) {
            log.error(SJJ1310.ErrorCodes.getInstance(errorcode), "Failed.");
            log.debug("Message %s", (Object) command);
            log.debug("Response %s", (Object) response);
            throw new TAException(SJJ1310.ErrorCodes.getInstance(errorcode), "Failed.");
        }

        Bytes analyze = new Bytes(response);
        analyze.setOffset(4);
        ArrayList<byte[]> arrayList = new ArrayList<>();
        // The reply has the same layout as E7: a DER element, then a 4-digit-length field.
        int length = analyze.calcDerBuffLength();
        arrayList.add(analyze.ReadByteArray(length));
        length = analyze.ReadInteger(4);
        arrayList.add(analyze.ReadByteArray(length));
        return arrayList;
    }

    public byte[] TU_imortSm2KeyPair(
            int encAlgModel, int proKeyType, Object proKey,
            String proKeyDisperFactor, int keyIndex, String keyLabel, byte[] publicKey, byte[] privateKey
            ) throws TAException {

        // The "%02X" field holds two hex digits, so values up to 0x99 fit.
        if (encAlgModel < 0 || encAlgModel > 0x99) {
            log.error(ErrorCodes.FRMERR_PARAMETER_VALUE, "encAlgModel<%#X> Invliad", encAlgModel);
            throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE, "encAlgModel<%#X> Invliad", encAlgModel);
        }
        // The "%03X" field holds three hex digits, so values up to 0x999 fit.
        if (proKeyType < 0 || proKeyType > 0x999) {
            log.error(ErrorCodes.FRMERR_PARAMETER_VALUE, "proKeyType<%#X> Invliad", proKeyType);
            throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE, "proKeyType<%#X> Invliad", proKeyType);
        }
        String proKeyLabel = null;
        if (proKey instanceof Integer) {
            if ((int) proKey > 2048 || (int) proKey < 1) {
                log.error("Value of parameter proKey Invalid, between '1' and '2048'");
                throw new TAException("Value of parameter proKey Invalid, between '1' and '2048'");
            }
            proKeyLabel = String.format("K%04d", proKey);
        } else if (proKey instanceof String) {
            proKeyLabel = (String) proKey;
        } else {
            log.error("Type of parameter proKey Invalid, 'int' or 'String'.");
            throw new TAException("Type of parameter proKey Invalid, 'int' or 'String'.");
        }

        if (proKeyDisperFactor.length() % 32 != 0) {
            log.error("Length of parameter proKeyDisperFactor <%s> Invalid.", proKeyDisperFactor.length());
            throw new TAException("Length of parameter proKeyDisperFactor <%s> Invalid.", proKeyDisperFactor.length());
        }

        Bytes message = null;
        // An index outside 1 to 64 sends no label block. Here the dispersion count uses "%02x"
        // where TT uses "%02d"; for counts of 10 or more the two differ.
        if (keyIndex < 1 || keyIndex > 0x40) {
            message = SJJ1310.Commands.CommandTU.packageBuffer(
                    "%02X%03X%s%02x%s%02d%04d",
                    encAlgModel, proKeyType, proKeyLabel,
                    proKeyDisperFactor.length() / 32, proKeyDisperFactor,
                    7, keyIndex
            );
        } else {
            // A null label is sent as length "00".
            if (keyLabel == null) {
                keyLabel = "";
            }
            message = SJJ1310.Commands.CommandTU.packageBuffer(
                    "%02X%03X%s%02x%s%02d%04d%02d%s",
                    encAlgModel, proKeyType, proKeyLabel,
                    proKeyDisperFactor.length() / 32, proKeyDisperFactor,
                    7, keyIndex, keyLabel.length(), keyLabel
            );
        }
        // The public key is written with no length, and the private key with a 4-digit decimal
        // length. A null key throws NullPointerException.
        message.writeBytes(publicKey);
        message.writeString("%04d", privateKey.length);
        message.writeBytes(privateKey);
        byte[] command = message.getBytes();

        byte[] response = comm.buffSwap(command);
        int errorcode = SJJ1310.Commands.CommandTU.checkResponse(response);
        if (errorcode != 0) {
            log.error(SJJ1310.ErrorCodes.getInstance(errorcode), "Failed.");
            log.debug("Message %s", (Object) command);
            log.debug("Response %s", (Object) response);
            throw new TAException(SJJ1310.ErrorCodes.getInstance(errorcode), "Failed.");
        }
        Bytes bytes = new Bytes(response);
        bytes.setOffset(4);
        // After the header, a 4-digit length gives the size of the returned field.
        int length = bytes.ReadInteger(4);
        return bytes.ReadByteArray(length);
    }

    public String[] TY_EccImportSymmKey(Object sourceKey, int curveFlag, int tarKeyType, char tarKeyAlg, int proKeyIndex,
                                        String proKeyName, String tarKeyCv, byte[] tarKeyCipher
    ) throws TAException {
        if (curveFlag < 0 || curveFlag > 99) {
            log.error("Value of parameter curveFlag <%02d> Invalid.", curveFlag);
            throw new TAException("Value of parameter curveFlag <%02d> Invalid.", curveFlag);
        }
        if (tarKeyType != SJJ1310.KeyType.KEK.getValue()
                && tarKeyType != SJJ1310.KeyType.DEK.getValue()
                && tarKeyType != SJJ1310.KeyType.MDK.getValue()) {
            log.error("Value of parameter tarKeyType <%03X> Invalid.", tarKeyType);
            throw new TAException("Value of parameter tarKeyType <%03X> Invalid.", tarKeyType);
        }
        // The target algorithm must be one uppercase ASCII letter.
        if (tarKeyAlg > 'Z' || tarKeyAlg < 'A') {
            log.error("Value of parameter tarKeyALg <%c> Invalid", tarKeyAlg);
            throw new TAException("Value of parameter tarKeyALg <%c> Invalid", tarKeyAlg);
        }
        if (proKeyName == null) {
            proKeyName = "";
        }
        if (tarKeyCv == null) {
            tarKeyCv = "";
        } else if (tarKeyCv.length() > 16) {
            log.error("Length of parameter tarKeyCV <%d> Invalid.", tarKeyCv.length());
            throw new TAException("Length of parameter tarKeyCV <%d> Invalid.", tarKeyCv.length());
        }
        if (tarKeyCipher == null) {
            log.error("Value of parameter tarKeyCipher <null> Invalid.");
            throw new TAException("Value of parameter tarKeyCipher <null> Invalid.");
        }

        byte[] response = null;

        Bytes message = SJJ1310.Commands.CommandTY.packageBuffer(
                "%02d%03X%c", curveFlag, tarKeyType, tarKeyAlg
        );
        // The protecting-key block is sent only for index 1 to 2048; other values leave it out.
        if (proKeyIndex >= 1 && proKeyIndex <= 2048) {
            message.writeString("K%04d%02d%s", proKeyIndex, proKeyName.length(), proKeyName);
        }

        // Pad the check value with zeros to 16 characters
        tarKeyCv = (tarKeyCv + "00000000000000000000000000000000").substring(0, 16);
        // The cipher length is four hex digits, unlike the decimal lengths elsewhere; 300 bytes
        // gives "012C".
        message.writeString("%s%04X", tarKeyCv, tarKeyCipher.length);
        message.writeBytes(tarKeyCipher);
        // An Integer source key goes as a 4-digit index, and a byte array goes as index 9999 with
        // a 4-digit decimal length. Any other type adds nothing.
        if (sourceKey instanceof Integer) {
            message.writeString("%04d", (int) sourceKey);
        } else if (sourceKey instanceof byte[]) {
            message.writeString("9999%04d", ((byte[]) sourceKey).length);
            message.writeBytes((byte[]) sourceKey);
        }

        byte[] command = message.getBytes();
        response = comm.buffSwap(command);
        int errorcode = SJJ1310.Commands.CommandTY.checkResponse(response);
        if (errorcode != 0) {
            log.error(SJJ1310.ErrorCodes.getInstance(errorcode), "Failed.");
            log.debug("Message %s", (Object) command);
            log.debug("Response %s", (Object) response);
            throw new TAException(SJJ1310.ErrorCodes.getInstance(errorcode), "Failed.");
        }
        String[] result = new String[2];
        message = new Bytes(response);
        message.setOffset(4);

        // The last 16 characters of the response are the check value
        result[0] = message.ReadString(message.remainLength() - 16);
        if (result[0] == null) {
            log.error("Response Buffer abnormal.");
            log.debug("Message %s", (Object) command);
            log.debug("Response %s", (Object) response);
            throw new TAException("Response Buffer abnormal.");
        }
        result[1] = message.ReadString();
        if (result[1] == null) {
            log.error("Response Buffer abnormal.");
            log.debug("Message %s", (Object) command);
            log.debug("Response %s", (Object) response);
            throw new TAException("Response Buffer abnormal.");
        }

        return result;
    }

    public String[] genRandom_CR(int length) throws TAException {
        // The count must be 1 to 2048 and is sent as four decimal digits.
        if (length > 2048 || length < 1) {
            log.error("Value of parameter length <%04d> Invalid.", length);
            throw new TAException("Value of parameter length <%04d> Invalid.", length);
        }
        byte[] response = null;

        byte[] command = SJJ1310.Commands.CommandCR.packageBuffer(
                "%04d", length
        ).getBytes();

        response = comm.buffSwap(command);
        int errorcode = SJJ1310.Commands.CommandCR.checkResponse(response);
        if (errorcode != 0) {
            log.error(SJJ1310.ErrorCodes.getInstance(errorcode), "Failed.");
            log.debug("Message %s", (Object) command);
            log.debug("Response %s", (Object) response);
            throw new TAException(SJJ1310.ErrorCodes.getInstance(errorcode), "Failed.");
        }

        String[] response1 = new String[1];
        Bytes analyze = new Bytes(response);
        analyze.setOffset(4);
        // Everything after the header is the random data, returned as one hex string.
        response1[0] = Forms.byteToHexString(analyze.ReadByteArray());
        if (response1[0] == null) {
            log.error("Response Buffer abnormal.");
            log.debug("Message %s", (Object) command);
            log.debug("Response %s", (Object) response);
            throw new TAException("Response Buffer abnormal.");
        }
        return response1;
    }

	
	/**
	 * S3: 对称密钥加密.
	 * @return 响应数据
	 * @throws TAException
	 */
	public byte[] S3_symmEncryptData(int encFlag, int keyType, Object encKey, String deriveFactor, 
			int sessionKeyFlag, String sessionKeyFactor, int paddingFlag, String iv, byte[] data) throws TAException {
		//参数检查
		switch (encFlag) {
		// Mode 0 needs no IV. Modes 1 to 3 require one, and any other value is rejected before any
		// other parameter is checked.
		case 0:
			break;
		case 1:
		case 2:
		case 3:
			if (iv == null) {
				log.error(ErrorCodes.FRMERR_PARAMETER_NULL, String.format("Value of parameter iv <null> Invalid when encFlag=%d", encFlag));
				throw new TAException(ErrorCodes.FRMERR_PARAMETER_NULL, String.format("Value of parameter iv <null> Invalid when encFlag=%d", encFlag));
			}
			break;
		default:
			log.error(ErrorCodes.FRMERR_PARAMETER_VALUE, String.format("Value of parameter encFlag <%d> Invalid.", encFlag));
			throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE, String.format("Value of parameter encFlag <%d> Invalid.", encFlag));
		}
		//密钥类型
		if(!SJJ1310.KeyType.hasValue(keyType)){
			log.error(ErrorCodes.FRMERR_PARAMETER_VALUE, String.format("Value of parameter keyType <%#X> Invalid.", keyType));
			throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE, String.format("Value of parameter keyType <%#X> Invalid.", keyType));
		}

		String encKeyStr = null;
		if(encKey instanceof Integer){
			if((int) encKey > 2048 || (int) encKey < 1){
				log.error(ErrorCodes.FRMERR_PARAMETER_VALUE, "Value of parameter encKey Invalid, between '1' and '64'");
				throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE, "Value of parameter encKey Invalid, between '1' and '64'");
			}
			// A numeric key index must be in 1 to 2048 and is sent as "K" plus 4 digits, so 7
			// becomes "K0007". A String is passed through as the key reference without checks.
			encKeyStr = String.format("K%04d", encKey);
		}else if(encKey instanceof String){
			encKeyStr = (String) encKey;
		}else{
			log.error("Type of parameter encKey Invalid, 'int' or 'String'.");
			throw new TAException("Type of parameter encKey Invalid, 'int' or 'String'.");
		}

		//密钥衍生因子数量(每个因子32个字符)
		int deriveFactorNum = 0;
		if ((deriveFactor != null)) {
			// Each factor is exactly 32 characters, with at most 8 factors. So 64 characters give
			// 2 factors, while 40 characters or 288 characters are rejected.
			deriveFactorNum = deriveFactor.length()/32;
			if((deriveFactor.length() % 32 != 0) || (deriveFactorNum > 8)){
				log.error(ErrorCodes.FRMERR_PARAMETER_LENGTH, String.format("Length of deriveFactor <%d> Invalid.", deriveFactor.length()));
				throw new TAException(ErrorCodes.FRMERR_PARAMETER_LENGTH, String.format("Length of deriveFactor <%d> Invalid.", deriveFactor.length()));
			}
		} else {
			// With no factors, the count is 0 and an empty string keeps the format call from
			// writing "null".
			deriveFactor = "";
		}
		
		//IC卡会话密钥衍生因子
		switch (sessionKeyFlag){
		case 0:
		case 3:
		case 4:
			// These flags take no session factor. Any value passed in is dropped, so nothing extra
			// is written into the command.
			sessionKeyFactor = "";
			break;
		case 1:
			// Flag 1 needs a 16-character factor; flags 2 and 5 need 32 characters. A null factor
			// is reported separately from a wrong length.
			if (sessionKeyFactor == null) {
				log.error(ErrorCodes.FRMERR_PARAMETER_NULL, String.format("Value of parameter sessionKeyFactor <null> Invalid when sessionKeyFlag=%d", sessionKeyFlag));
				throw new TAException(ErrorCodes.FRMERR_PARAMETER_NULL, String.format("Value of parameter sessionKeyFactor <null> Invalid when sessionKeyFlag=%d", sessionKeyFlag));
			}
			if(sessionKeyFactor.length() != 16){
				log.error(ErrorCodes.FRMERR_PARAMETER_LENGTH, String.format("Length of parameter sessionKeyFactor <%d> Invalid when sessionKeyFlag=%d", sessionKeyFactor.length(), sessionKeyFlag));
				throw new TAException(ErrorCodes.FRMERR_PARAMETER_LENGTH, String.format("Length of parameter sessionKeyFactor <%d> Invalid when sessionKeyFlag=%d", sessionKeyFactor.length(), sessionKeyFlag));
			}
			break;
		case 2:
		case 5:
			if (sessionKeyFactor == null) {
				log.error(ErrorCodes.FRMERR_PARAMETER_NULL, String.format("Value of parameter sessionKeyFactor <null> Invalid when sessionKeyFlag=%d", sessionKeyFlag));
				throw new TAException(ErrorCodes.FRMERR_PARAMETER_NULL, String.format("Value of parameter sessionKeyFactor <null> Invalid when sessionKeyFlag=%d", sessionKeyFlag));
			}
			if(sessionKeyFactor.length() != 32){
				log.error(ErrorCodes.FRMERR_PARAMETER_LENGTH, String.format("Length of parameter sessionKeyFactor <%d> Invalid when sessionKeyFlag=%d", sessionKeyFactor.length(), sessionKeyFlag));
				throw new TAException(ErrorCodes.FRMERR_PARAMETER_LENGTH, String.format("Length of parameter sessionKeyFactor <%d> Invalid when sessionKeyFlag=%d", sessionKeyFactor.length(), sessionKeyFlag));
			}
			break;
		default:
			log.error(ErrorCodes.FRMERR_PARAMETER_VALUE, String.format("Value of parameter sessionKeyFlag <%d> Invalid.", sessionKeyFlag));
			throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE, String.format("Value of parameter sessionKeyFlag <%d> Invalid.", sessionKeyFlag));
		}

		//数据填充方式
		if(paddingFlag < 0 && paddingFlag > 5 && paddingFlag < 10 && paddingFlag > 11){
			log.error(ErrorCodes.FRMERR_PARAMETER_VALUE, String.format("Value of parameter paddingFlag <%d> Invalid.", paddingFlag));
			throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE, String.format("Value of parameter paddingFlag <%d> Invalid.", paddingFlag));
		}
		
		//组包：参数头 + 数据 + IV
		Bytes cmdBuff = SJJ1310.Commands.CommandS3.packageBuffer("%02X%03X%s%02X%s%02X%s%02X%04X", 
				encFlag, keyType, encKeyStr, deriveFactorNum, deriveFactor, sessionKeyFlag, sessionKeyFactor, paddingFlag, data.length);
		cmdBuff.writeBytes(data);
		
		// The IV is appended after the data only for chained modes (1 to 3). With encFlag 0
		// nothing is sent, even if the caller passed an IV.
		if(encFlag != 0){
			cmdBuff.writeString(iv);
		}
		byte[] sendBuffer = cmdBuff.getBytes();
		// One request/response exchange with the device. A nonzero status is mapped to a device
		// error code, and both buffers are logged at debug level before throwing.
		byte[] receBuffer = comm.buffSwap(sendBuffer);
		int sw = SJJ1310.Commands.CommandS3.checkResponse(receBuffer);
		if (sw != 0){
			log.error(SJJ1310.ErrorCodes.getInstance(sw), "Failed.");
			log.debug("Message %s", sendBuffer);
			log.debug("Response %s", receBuffer);
			throw new TAException(SJJ1310.ErrorCodes.getInstance(sw), "Failed.");
		}
		
		//响应：4字节十六进制长度 + 数据
		Bytes buffer = new Bytes(receBuffer);
		// Skips the first 4 bytes of the response, which checkResponse has already judged, so
		// reading starts at the length field.
		buffer.setOffset(4);
		// The length field is 4 ASCII hex digits, so "0010" means 16 data bytes follow. A negative
		// result is treated as a malformed response.
		int datLen = buffer.ReadInteger(4, 16);
		if(datLen < 0){
			log.error(ErrorCodes.FRMERR_FAILED, "Response Buffer abnormal.");
			log.debug("Message %s", sendBuffer);
			log.debug("Response %s", receBuffer);
			throw new TAException(ErrorCodes.FRMERR_FAILED, "Response Buffer abnormal.");
		}
		byte[] result = buffer.ReadByteArray();
		// The result must match the declared length exactly; a shorter or longer tail means the
		// response was cut or padded and is rejected.
		if (datLen != result.length) {
			log.error(ErrorCodes.FRMERR_FAILED, "Response Buffer abnormal.");
			log.debug("Message %s", sendBuffer);
			log.debug("Response %s", receBuffer);
			throw new TAException(ErrorCodes.FRMERR_FAILED, "Response Buffer abnormal.");
		}
		return result;
	}
	
	/**
	 * S4: 对称密钥解密.
	 * @return 响应数据
	 * @throws TAException
	 */
	public byte[] S4_symmDecryptData(int encFlag, int keyType, Object encKey, String deriveFactor, int sessionKeyFlag, 
			String sessionKeyFactor, int paddingFlag, String iv, byte[] data) throws TAException {
		switch (encFlag) {
		case 0:
			// Mode 0 clears any IV passed in, so it is ignored here as well as when sending.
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
		//密钥类型
		if(!SJJ1310.KeyType.hasValue(keyType)){
			log.error("Value of parameter keyType <%#X> Invalid.", keyType);
			throw new TAException("Value of parameter keyType <%#X> Invalid.", keyType);
		}

		String encKeyStr = null;
		if(encKey instanceof Integer){
			// Same index range and "K%04d" form as in S3, so 12 becomes "K0012".
			if((int) encKey > 2048 || (int) encKey < 1){
				log.error("Value of parameter rsaKey Invalid, between '1' and '64'");
				throw new TAException("Value of parameter rsaKey Invalid, between '1' and '64'");
			}
			encKeyStr = String.format("K%04d", encKey);
		}else if(encKey instanceof String){
			encKeyStr = (String) encKey;
		}else{
			log.error("Type of parameter srcKey Invalid, 'int' or 'String'.");
			throw new TAException("Type of parameter rsaKey Invalid, 'int' or 'String'.");
		}

		//密钥衍生因子数量(每个因子32个字符)
		int deriveFactorNum = 0;
		// Same factor rules as encryption: a multiple of 32 characters, at most 8 factors.
		if ((deriveFactor != null)) {
			deriveFactorNum = deriveFactor.length()/32;
			if((deriveFactor.length() % 32 != 0) || (deriveFactorNum > 8)){
				log.error("Length of deriveFactor <%d> Invalid.", deriveFactor.length());
				throw new TAException("Length of deriveFactor <%d> Invalid.", deriveFactor.length());
			}
		} else {
			deriveFactor = "";
		}
		
		//IC卡会话密钥衍生因子
		switch (sessionKeyFlag){
		case 0:
		case 3:
		case 4:
			sessionKeyFactor = "";
			break;
		case 1:
			if (sessionKeyFactor == null) {
				log.error("Value of parameter sessionKeyFactor <null> Invalid when sessionKeyFlag=%d", sessionKeyFlag);
				throw new TAException("Value of parameter sessionKeyFactor <null> Invalid when sessionKeyFlag=%d", sessionKeyFlag);
			}
			if(sessionKeyFactor.length() != 16){
				log.error("Length of parameter sessionKeyFactor <%d> Invalid when sessionKeyFlag=%d", sessionKeyFactor.length(), sessionKeyFlag);
				throw new TAException("Length of parameter sessionKeyFactor <%d> Invalid when sessionKeyFlag=%d", sessionKeyFactor.length(), sessionKeyFlag);
			}
			break;
		case 2:
		case 5:
			if (sessionKeyFactor == null) {
				log.error("Value of parameter sessionKeyFactor <null> Invalid when sessionKeyFlag=%d", sessionKeyFlag);
				throw new TAException("Value of parameter sessionKeyFactor <null> Invalid when sessionKeyFlag=%d", sessionKeyFlag);
			}
			if(sessionKeyFactor.length() != 32){
				log.error("Length of parameter sessionKeyFactor <%d> Invalid when sessionKeyFlag=%d", sessionKeyFactor.length(), sessionKeyFlag);
				throw new TAException("Length of parameter sessionKeyFactor <%d> Invalid when sessionKeyFlag=%d", sessionKeyFactor.length(), sessionKeyFlag);
			}
			break;
		default:
			log.error("Value of parameter sessionKeyFlag <%d> Invalid.", sessionKeyFlag);
			throw new TAException("Value of parameter sessionKeyFlag <%d> Invalid.", sessionKeyFlag);
		}

		//数据填充方式
		if(paddingFlag < 0 && paddingFlag > 5 && paddingFlag < 10 && paddingFlag > 11){
			log.error("Value of parameter paddingFlag <%d> Invalid.", paddingFlag);
			throw new TAException("Value of parameter paddingFlag <%d> Invalid.", paddingFlag);
		}
		
		//组包：参数头 + 数据 + IV
		Bytes cmdBuff = SJJ1310.Commands.CommandS4.packageBuffer("%02X%03X%s%02X%s%02X%s%02X%04X", 
				encFlag, keyType, encKeyStr, deriveFactorNum, deriveFactor, sessionKeyFlag, sessionKeyFactor, paddingFlag, data.length);
		cmdBuff.writeBytes(data);
		
		// The IV follows the data only for modes 1 to 3, matching the order used by S3.
		if(encFlag != 0){
			cmdBuff.writeString(iv);
		}
		byte[] sendBuffer = cmdBuff.getBytes();
		byte[] receBuffer = comm.buffSwap(sendBuffer);
		int sw = SJJ1310.Commands.CommandS4.checkResponse(receBuffer);
		if (sw != 0){
			log.error(SJJ1310.ErrorCodes.getInstance(sw), "Failed.");
			log.debug("Message %s", sendBuffer);
			log.debug("Response %s", receBuffer);
			throw new TAException(SJJ1310.ErrorCodes.getInstance(sw), "Failed.");
		}
		
		//响应：4字节十六进制长度 + 数据
		Bytes buffer = new Bytes(receBuffer);
		buffer.setOffset(4);
		// The response layout is the same as for S3: 4 hex digits of length, then the plaintext
		// bytes.
		int datLen = buffer.ReadInteger(4, 16);
		if(datLen < 0){
			log.error("Response Buffer abnormal.");
			log.debug("Message %s", sendBuffer);
			log.debug("Response %s", receBuffer);
			throw new TAException("Response Buffer abnormal.");
		}
		byte[] result = buffer.ReadByteArray();
		// Unlike S3, a declared length of 0 is accepted whatever bytes follow it, so the whole
		// remainder is returned unchecked in that case.
		if (datLen != 0 && datLen != result.length) {
			log.error("Response Buffer abnormal.");
			log.debug("Message %s", sendBuffer);
			log.debug("Response %s", receBuffer);
			throw new TAException("Response Buffer abnormal.");
		}
		return result;
	}
	

    /**
     * 对称密钥转加密：将源密钥加密的数据转为目的密钥加密.
     * 
     * @param srcEncFlag
     *            源加密模式，0 时不使用 srcIV，1~3 时 srcIV 不能为NULL
     * @param srcKeyType
     *            源密钥类型
     * @param srcKey
     *            源密钥，int 为密钥索引号（1~2048），String 为密钥串
     * @param srcDeriveFactor
     *            源密钥分散因子，长度为32的倍数且最多8组，若无分散则NULL
     * @param srcSessionKeyFlag
     *            源会话密钥模式（0~5）
     * @param srcSessionKeyFactor
     *            源会话密钥因子，模式1时长度为16，模式2、5时长度为32
     * @param srcPaddingFlag
     *            源填充方式
     * @param srcIV
     *            源初始向量，若无则NULL
     * @param dstEncFlag
     *            目的加密模式，0 时不使用 dstIV，1~3 时 dstIV 不能为NULL
     * @param dstKeyType
     *            目的密钥类型
     * @param dstKey
     *            目的密钥，int 为密钥索引号（1~2048），String 为密钥串
     * @param dstDeriveFactor
     *            目的密钥分散因子，长度为32的倍数且最多8组，若无分散则NULL
     * @param dstSessionKeyFlag
     *            目的会话密钥模式（0~5）
     * @param dstSessionKeyFactor
     *            目的会话密钥因子，模式1时长度为16，模式2、5时长度为32
     * @param dstPaddingFlag
     *            目的填充方式
     * @param dstIV
     *            目的初始向量，若无则NULL
     * @param data
     *            要转加密的数据
     * @return 设备返回的数据
     * @throws TAException 参数无效或设备返回错误时
     */
    public byte[] S5_symmTransformCipher(int srcEncFlag, int srcKeyType, Object srcKey, String srcDeriveFactor,
            int srcSessionKeyFlag, String srcSessionKeyFactor, int srcPaddingFlag, String srcIV, int dstEncFlag,
            int dstKeyType, Object dstKey, String dstDeriveFactor, int dstSessionKeyFlag, String dstSessionKeyFactor,
            int dstPaddingFlag, String dstIV, byte[] data) throws TAException {

        // 判断输入参数
        switch (srcEncFlag) {
            case 0:
                // With mode 0 the IV is replaced by an empty string so that the %s in the command
                // adds nothing, even if the caller passed an IV.
                srcIV = new String();
                break;
            case 1:
            case 2:
            case 3:
                // Modes 1 to 3 need an IV. Its length is not checked here, and it is sent as
                // given.
                if( srcIV==null ) {
                    log.error(ErrorCodes.FRMERR_PARAMETER_NULL,String.format("Value of parameter srcIV <null> Invalid when srcEncFlag=%d", srcEncFlag));
                    throw new TAException(ErrorCodes.FRMERR_PARAMETER_NULL,String.format("Value of parameter srcIV <null> Invalid when srcEncFlag=%d",srcEncFlag));
                }
                break;
            default:
                log.error(ErrorCodes.FRMERR_PARAMETER_VALUE,String.format("Value of parameter srcEncFlag <%d> Invalid.",srcEncFlag));
                throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE,String.format("Value of parameter srcEncFlag <%d> Invalid.",srcEncFlag));
        }
        switch (dstEncFlag) {
            case 0:
                // Same rule as srcIV: mode 0 sends no IV bytes at all.
                dstIV = new String();
                break;
            case 1:
            case 2:
            case 3:
                if( dstIV==null ) {
                    log.error(ErrorCodes.FRMERR_PARAMETER_NULL,String.format("Value of parameter dstIV <null> Invalid when dstEncFlag=%d", dstEncFlag));
                    throw new TAException(ErrorCodes.FRMERR_PARAMETER_NULL,String.format("Value of parameter dstIV <null> Invalid when dstEncFlag=%d",dstEncFlag));
                }
                break;
            default:
                log.error(ErrorCodes.FRMERR_PARAMETER_VALUE,String.format("Value of parameter dstEncFlag <%d> Invalid.",dstEncFlag));
                throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE,String.format("Value of parameter dstEncFlag <%d> Invalid.",dstEncFlag));
        }

        // Key types are checked against the driver's list before packing, and each one is written
        // as three hex digits.
        if( !SJJ1310.KeyType.hasValue(srcKeyType) )
        {
            log.error(ErrorCodes.FRMERR_PARAMETER_VALUE,String.format("Value of parameter srcKeyType <%#X> Invalid.",srcKeyType));
            throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE,String.format("Value of parameter srcKeyType <%#X> Invalid.",srcKeyType));
        }
        if( !SJJ1310.KeyType.hasValue(dstKeyType) )
        {
            log.error(ErrorCodes.FRMERR_PARAMETER_VALUE,String.format("Value of parameter dstKeyType <%#X> Invalid.",dstKeyType));
            throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE,String.format("Value of parameter dstKeyType <%#X> Invalid.",dstKeyType));
        }

        // These names, not the raw index or Object, are what go into the command string.
        String srcKeyName=null;
        String dstKeyName=null;
        if( srcKey instanceof Integer ) {
            if( ((Integer)srcKey)>2048 || ((Integer)srcKey)<1 ) {
                log.error(ErrorCodes.FRMERR_PARAMETER_VALUE,String.format("Value of parameter srcKey Invalid, between '1' and '2048'"));
                throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE,String.format("Value of parameter srcKey Invalid, between '1' and '2048'"));
            }
            // An index key is sent as a fixed-width name, so index 7 becomes "K0007" and index
            // 2048 becomes "K2048". A String key is passed through exactly as given.
            srcKeyName = String.format("K%04d", ((Integer)srcKey));
        } else if( srcKey instanceof String ) {
            srcKeyName = (String) srcKey;
        } else {
            log.error("Type of parameter srcKey Invalid, 'int' or 'String'.");
            throw new TAException("Type of parameter srcKey Invalid, 'int' or 'String'.");
        }
        if( dstKey instanceof Integer ) {
            if( ((Integer)dstKey)>2048 || ((Integer)dstKey)<1 ) {
                log.error(ErrorCodes.FRMERR_PARAMETER_VALUE,String.format("Value of parameter dstKey Invalid, between '1' and '2048'"));
                throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE,String.format("Value of parameter dstKey Invalid, between '1' and '2048'"));
            }
            dstKeyName = String.format("K%04d", ((Integer)dstKey));
        } else if( dstKey instanceof String ) {
            dstKeyName = (String) dstKey;
        }


        int srcFactorCount=0;
        int dstFactorCount=0;

        if( srcDeriveFactor!=null) {
            // Each derivation factor is 32 characters long, so a 64-character string gives a count
            // of 2. The count goes into the command as two hex digits ahead of the factor string.
            srcFactorCount = srcDeriveFactor.length()/32;
            // The length must be an exact multiple of 32 with at most 8 groups, so up to 256
            // characters. A remainder would shift every field packed after it.
            if( srcDeriveFactor.length()%32!=0 || srcFactorCount>8 ) {
                log.error(ErrorCodes.FRMERR_PARAMETER_LENGTH, String.format("Length of srcDeriveFactor <%d> Invalid.", srcDeriveFactor.length()));
                throw new TAException(ErrorCodes.FRMERR_PARAMETER_LENGTH, String.format("Length of srcDeriveFactor <%d> Invalid.", srcDeriveFactor.length()));
            }
        } else {
            // With no derivation, the count stays 0 and an empty string is formatted, so the
            // command carries "00" and nothing else for this field.
            srcDeriveFactor = "";
        }

        if( dstDeriveFactor!=null) {
            dstFactorCount = dstDeriveFactor.length()/32;
            if( dstDeriveFactor.length()%32!=0 || dstFactorCount>8 ) {
                log.error(ErrorCodes.FRMERR_PARAMETER_LENGTH, String.format("Length of dstDeriveFactor <%d> Invalid.", dstDeriveFactor.length()));
                throw new TAException(ErrorCodes.FRMERR_PARAMETER_LENGTH, String.format("Length of dstDeriveFactor <%d> Invalid.", dstDeriveFactor.length()));
            }
        } else {
            dstDeriveFactor = "";
        }

        switch (srcSessionKeyFlag) {
            case 0:
                // Modes 0, 3 and 4 take no session key factor. Any value the caller passed is
                // dropped so the command holds nothing for it.
                srcSessionKeyFactor="";
                break;
            case 1:
                if( srcSessionKeyFactor==null) {
                    log.error(ErrorCodes.FRMERR_PARAMETER_NULL, String.format("Value of parameter srcSessionKeyFactor <null> Invalid when srcSessionKeyFlag=%d", srcSessionKeyFlag));
                    throw new TAException(ErrorCodes.FRMERR_PARAMETER_NULL, String.format("Value of parameter srcSessionKeyFactor <null> Invalid when srcSessionKeyFlag=%d", srcSessionKeyFlag));
                }
                // Mode 1 needs exactly 16 characters, while modes 2 and 5 need exactly 32. A wrong
                // length would shift the fields that follow.
                if( srcSessionKeyFactor.length()!=16 ) {
                    log.error(ErrorCodes.FRMERR_PARAMETER_LENGTH, String.format("Length of parameter srcSessionKeyFactor <%d> Invalid when srcSessionKeyFlag=%d", srcSessionKeyFactor.length(), srcSessionKeyFlag));
                    throw new TAException(ErrorCodes.FRMERR_PARAMETER_LENGTH, String.format("Length of parameter srcSessionKeyFactor <%d> Invalid when srcSessionKeyFlag=%d", srcSessionKeyFactor.length(), srcSessionKeyFlag));
                }
                break;
            case 2:
                if( srcSessionKeyFactor==null) {
                    log.error(ErrorCodes.FRMERR_PARAMETER_NULL, String.format("Value of parameter srcSessionKeyFactor <null> Invalid when srcSessionKeyFlag=%d", srcSessionKeyFlag));
                    throw new TAException(ErrorCodes.FRMERR_PARAMETER_NULL, String.format("Value of parameter srcSessionKeyFactor <null> Invalid when srcSessionKeyFlag=%d", srcSessionKeyFlag));
                }
                if( srcSessionKeyFactor.length()!=32 ) {
                    log.error(ErrorCodes.FRMERR_PARAMETER_LENGTH, String.format("Length of parameter srcSessionKeyFactor <%d> Invalid when srcSessionKeyFlag=%d", srcSessionKeyFactor.length(), srcSessionKeyFlag));
                    throw new TAException(ErrorCodes.FRMERR_PARAMETER_LENGTH, String.format("Length of parameter srcSessionKeyFactor <%d> Invalid when srcSessionKeyFlag=%d", srcSessionKeyFactor.length(), srcSessionKeyFlag));
                }
                break;
            case 3:
                srcSessionKeyFactor="";
                break;
            case 4:
                srcSessionKeyFactor="";
                break;
            case 5:
                if( srcSessionKeyFactor==null) {
                    log.error(ErrorCodes.FRMERR_PARAMETER_NULL, String.format("Value of parameter srcSessionKeyFactor <null> Invalid when srcSessionKeyFlag=%d", srcSessionKeyFlag));
                    throw new TAException(ErrorCodes.FRMERR_PARAMETER_NULL, String.format("Value of parameter srcSessionKeyFactor <null> Invalid when srcSessionKeyFlag=%d", srcSessionKeyFlag));
                }
                if( srcSessionKeyFactor.length()!=32 ) {
                    log.error(ErrorCodes.FRMERR_PARAMETER_LENGTH, String.format("Length of parameter srcSessionKeyFactor <%d> Invalid when srcSessionKeyFlag=%d", srcSessionKeyFactor.length(), srcSessionKeyFlag));
                    throw new TAException(ErrorCodes.FRMERR_PARAMETER_LENGTH, String.format("Length of parameter srcSessionKeyFactor <%d> Invalid when srcSessionKeyFlag=%d", srcSessionKeyFactor.length(), srcSessionKeyFlag));
                }
                break;
            default:
                log.error(ErrorCodes.FRMERR_PARAMETER_VALUE,String.format("Value of parameter srcSessionKeyFlag <%d> Invalid.",srcSessionKeyFlag));
                throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE,String.format("Value of parameter srcSessionKeyFlag <%d> Invalid.",srcSessionKeyFlag));
        }
        switch (dstSessionKeyFlag) {
            case 0:
                // The target side follows the same rules as the source: modes 0, 3 and 4 send no
                // factor, mode 1 needs 16 characters, and modes 2 and 5 need 32.
                dstSessionKeyFactor="";
                break;
            case 1:
                if( dstSessionKeyFactor==null) {
                    log.error(ErrorCodes.FRMERR_PARAMETER_NULL, String.format("Value of parameter dstSessionKeyFactor <null> Invalid when dstSessionKeyFlag=%d", dstSessionKeyFlag));
                    throw new TAException(ErrorCodes.FRMERR_PARAMETER_NULL, String.format("Value of parameter dstSessionKeyFactor <null> Invalid when dstSessionKeyFlag=%d", dstSessionKeyFlag));
                }
                if( dstSessionKeyFactor.length()!=16 ) {
                    log.error(ErrorCodes.FRMERR_PARAMETER_LENGTH, String.format("Length of parameter dstSessionKeyFactor <%d> Invalid when dstSessionKeyFlag=%d", dstSessionKeyFactor.length(), dstSessionKeyFlag));
                    throw new TAException(ErrorCodes.FRMERR_PARAMETER_LENGTH, String.format("Length of parameter dstSessionKeyFactor <%d> Invalid when dstSessionKeyFlag=%d", dstSessionKeyFactor.length(), dstSessionKeyFlag));
                }
                break;
            case 2:
                if( dstSessionKeyFactor==null) {
                    log.error(ErrorCodes.FRMERR_PARAMETER_NULL, String.format("Value of parameter dstSessionKeyFactor <null> Invalid when dstSessionKeyFlag=%d", dstSessionKeyFlag));
                    throw new TAException(ErrorCodes.FRMERR_PARAMETER_NULL, String.format("Value of parameter dstSessionKeyFactor <null> Invalid when dstSessionKeyFlag=%d", dstSessionKeyFlag));
                }
                if( dstSessionKeyFactor.length()!=32 ) {
                    log.error(ErrorCodes.FRMERR_PARAMETER_LENGTH, String.format("Length of parameter dstSessionKeyFactor <%d> Invalid when dstSessionKeyFlag=%d", dstSessionKeyFactor.length(), dstSessionKeyFlag));
                    throw new TAException(ErrorCodes.FRMERR_PARAMETER_LENGTH, String.format("Length of parameter dstSessionKeyFactor <%d> Invalid when dstSessionKeyFlag=%d", dstSessionKeyFactor.length(), dstSessionKeyFlag));
                }
                break;
            case 3:
                dstSessionKeyFactor="";
                break;
            case 4:
                dstSessionKeyFactor="";
                break;
            case 5:
                if( dstSessionKeyFactor==null) {
                    log.error(ErrorCodes.FRMERR_PARAMETER_NULL, String.format("Value of parameter dstSessionKeyFactor <null> Invalid when dstSessionKeyFlag=%d", dstSessionKeyFlag));
                    throw new TAException(ErrorCodes.FRMERR_PARAMETER_NULL, String.format("Value of parameter dstSessionKeyFactor <null> Invalid when dstSessionKeyFlag=%d", dstSessionKeyFlag));
                }
                if( dstSessionKeyFactor.length()!=32 ) {
                    log.error(ErrorCodes.FRMERR_PARAMETER_LENGTH, String.format("Length of parameter dstSessionKeyFactor <%d> Invalid when dstSessionKeyFlag=%d", dstSessionKeyFactor.length(), dstSessionKeyFlag));
                    throw new TAException(ErrorCodes.FRMERR_PARAMETER_LENGTH, String.format("Length of parameter dstSessionKeyFactor <%d> Invalid when dstSessionKeyFlag=%d", dstSessionKeyFactor.length(), dstSessionKeyFlag));
                }
                break;
            default:
                log.error(ErrorCodes.FRMERR_PARAMETER_VALUE,String.format("Value of parameter dstSessionKeyFlag <%d> Invalid.",dstSessionKeyFlag));
                throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE,String.format("Value of parameter dstSessionKeyFlag <%d> Invalid.",dstSessionKeyFlag));
        }

        if (srcPaddingFlag < 0 && srcPaddingFlag > 5 && srcPaddingFlag < 10 && srcPaddingFlag > 11) {
            log.error(ErrorCodes.FRMERR_PARAMETER_VALUE,String.format("Value of parameter srcPaddingFlag <%d> Invalid.",srcPaddingFlag));
            throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE,String.format("Value of parameter srcPaddingFlag <%d> Invalid.",srcPaddingFlag));
        }
        if (dstPaddingFlag < 0 && dstPaddingFlag > 5 && dstPaddingFlag < 10 && dstPaddingFlag > 11) {
            log.error(ErrorCodes.FRMERR_PARAMETER_VALUE,String.format("Value of parameter dstPaddingFlag <%d> Invalid.",dstPaddingFlag));
            throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE,String.format("Value of parameter dstPaddingFlag <%d> Invalid.",dstPaddingFlag));
        }

        // 组织数据
        Bytes cmd = SJJ1310.Commands.CommandS5.packageBuffer(
                "%02X%03X%s%02X%s%02X%s%02X%s%02X%03X%s%02X%s%02X%s%02X%s%04X",
                srcEncFlag,
                srcKeyType,
                srcKeyName,
                srcFactorCount,
                srcDeriveFactor,
                srcSessionKeyFlag,
                srcSessionKeyFactor,
                srcPaddingFlag,
                srcIV,
                dstEncFlag,
                dstKeyType,
                dstKeyName,
                dstFactorCount,
                dstDeriveFactor,
                dstSessionKeyFlag,
                dstSessionKeyFactor,
                dstPaddingFlag,
                dstIV,
                data.length
        );

        // The data follows the text header as raw bytes. The header ends with data.length in four
        // hex digits, so 300 bytes become "012C", and the device relies on that count to find
        // where the data ends.
        cmd.writeBytes(data);
        byte[] buff = cmd.getBytes();

        // 通信
        byte[] rtn = this.comm.buffSwap(buff);

        // 校验返回值
        int errno = SJJ1310.Commands.CommandS5.checkResponse(rtn);
        // A nonzero code from the device is turned into a TAException carrying the driver's error
        // code. The sent and received buffers are logged only at debug level.
        if (errno != 0) {
            log.error(SJJ1310.ErrorCodes.getInstance(errno), "Failed.");
            log.debug("Message %s", buff);
            log.debug("Response %s", rtn);
            throw new TAException(SJJ1310.ErrorCodes.getInstance(errno), "Failed.");
        }

        // 解析数据
        Bytes bs = new Bytes(rtn);
        // The first four bytes of the response are skipped before the length field is read;
        // whatever they hold has already been accepted by checkResponse above.
        bs.setOffset(4);
        // The length is read as four characters in base 16. For example, "0010" gives 16, so
        // sixteen bytes of result should follow.
        int length = bs.ReadInteger(4, 16);
        // A negative length means the length field could not be used as a count, so the response
        // is rejected before any data is read.
        if( length < 0 ) {
            log.error(ErrorCodes.FRMERR_FAILED, "Response Buffer abnormal.");
            log.debug("Message %s", buff);
            log.debug("Response %s", rtn);
            throw new TAException(ErrorCodes.FRMERR_FAILED, "Response Buffer abnormal.");
        }
        // Everything after the length field is taken as the result, so the declared length must
        // match the bytes actually left over.
        byte result[] = bs.ReadByteArray();
        // A mismatch in either direction means the response was cut short or has extra bytes, and
        // it is rejected as a whole.
        if( length != result.length ) {
            log.error(ErrorCodes.FRMERR_FAILED, "Response Buffer abnormal.");
            log.debug("Message %s", buff);
            log.debug("Response %s", rtn);
            throw new TAException(ErrorCodes.FRMERR_FAILED, "Response Buffer abnormal.");
        }

        // 返回
        return result;
    }

	/**
	 * 计算MAC
	 * 
	 * @param algType
	 *            算法标识:<br />
	 *            1 - MAC算法1<br />
	 *            3 - MAC算法3
	 * @param mode
	 *            模式标识:<br />
	 *            1 - 产生MAC<br />
	 *            2 - 验证MAC
	 * @param srcKeyType
	 *            密钥类型
	 * @param srcKey
	 *            产生/验证MAC的密钥(加密后)，范围为K0001到K2048的密钥字符串/密钥槽位integer类型表示
	 * @param disperFactor
	 *            产生/验证MAC的密钥的分散因子，为空表示不分散，否则长度为16的倍数(HEX)
	 * @param sessionType
	 *            会话密钥类型，取值0到4<br />
	 *            0 - 不产生会话密钥<br />
	 *            1 - 产生单倍长密钥会话密钥<br />
	 *            2 - 产生双倍长密钥会话密钥<br />
	 *            4 - 产生三倍长密钥会话密钥
	 * @param sessionFactor
	 *            会话密钥生成因子，会话密钥类型为1或2时长度须为4
	 * @param padFlag
	 *            填充标识
	 * @param inData
	 *            待处理数据hex
	 * @param iv
	 *            初始向量
	 * @return [响应数据String]
	 * @throws TAException
	 *             加解密板卡操作异常
	 */
	public String[] GenMAC_D0(int algType, int mode, int srcKeyType,
			Object srcKey, String disperFactor, int sessionType,
			String sessionFactor, int padFlag, String inData, String iv)
			throws TAException {
		// Only MAC algorithms 1 and 3 are accepted.
		if ((algType != 1) && (algType != 3)) {
			log.error("Value of parameter algType <%d> Invalid.", algType);
			throw new TAException("Value of parameter algType <%d> Invalid.",
					algType);
		}

		// The key type must be one of the values known to the driver's key type table.
		if (!SJJ1310.KeyType.hasValue(srcKeyType)) {
			log.error("Value of parameter srcKeyType <%#X> Invalid.",
					srcKeyType);
			throw new TAException(
					"Value of parameter srcKeyType <%#X> Invalid.", srcKeyType);
		}

		String sSrcKey = null;
		if (srcKey instanceof Integer) {
			if (((Integer) srcKey) > 2048 || ((Integer) srcKey) < 1) {
				log.error(
						"Value of parameter srcKey Invalid, between '1' and '2048'");
				throw new TAException(
						"Value of parameter srcKey Invalid, between '1' and '2048'");
			}
			// An integer slot becomes a key name of "K" plus four zero-padded digits: 7 becomes
			// "K0007" and 2048 becomes "K2048". A string key is passed through unchanged and is
			// not range-checked.
			sSrcKey = String.format("K%04d", (Integer) srcKey);
		} else if (srcKey instanceof String) {
			sSrcKey = (String) srcKey;
		} else {
			log.error(
					"Type of parameter srcKey Invalid, 'int' or 'String'.");
			throw new TAException(
					"Type of parameter srcKey Invalid, 'int' or 'String'.");
		}

		// An empty dispersion factor means no dispersion and is sent as a count of "00". Otherwise
		// the count is the number of 16-character blocks, so 32 hex characters are sent as "02".
		if (disperFactor.length() != 0 && disperFactor.length() % 16 != 0) {
			log.error("Length of parameter disperFactor <%s> Invalid.",
					disperFactor.length());
			throw new TAException(
					"Length of parameter disperFactor <%s> Invalid.",
					disperFactor.length());
		}

		// Session type 3 passes this range check and is then handled like 0, with no factor field.
		if ((sessionType < 0) || (sessionType > 4)) {
			log.error("Value of parameter sessionType <%d> Invalid.",
					sessionType);
			throw new TAException(
					"Value of parameter sessionType <%d> Invalid.",
					sessionType);
		}

		// For session types 1 and 2 the factor must be exactly 4 characters. The other types do
		// not read sessionFactor here.
		if (((sessionType == 1) || (sessionType == 2))
				&& (sessionFactor.length() != 4)) {
			log.error("Value of parameter sessionFactor <%s> Invalid.",
					sessionFactor);
			throw new TAException(
					"Value of parameter sessionFactor <%s> Invalid.",
					sessionFactor);
		}

		if (padFlag > 5 && padFlag < 10 && padFlag > 11) {
			log.error("Value of parameter padFlag <%d> Invalid.", padFlag);
			throw new TAException("Value of parameter padFlag <%d> Invalid.",
					padFlag);
		}

		// Empty data is rejected before any frame is built.
		if (inData.length() == 0) {
			log.error("Length of parameter inData <null> Invalid.",
					inData.length());
			throw new TAException(
					"Length of parameter inData <null> Invalid.",
					inData.length());
		}

		// The IV must be 16 or 32 hex characters long.
		if (iv.length() != 16 && iv.length() != 32) {
			log.error("Length of parameter IV <%s> Invalid.", iv.length());
			throw new TAException("Length of parameter IV <%s> Invalid.",
					iv.length());
		}

		Bytes msgBuf = null;
		// The session factor goes into the frame only for session types 1 and 2. For types 0, 3
		// and 4 that field is left out entirely, so the two format strings must keep their other
		// fields in the same order.
		if (sessionType == 1 || sessionType == 2)
			msgBuf = SJJ1310.Commands.CommandD0
					.packageBuffer("%02d%02d%03X%s%02d%s%02d%s%02d%04X%s%s",
							algType, mode, srcKeyType, sSrcKey,
							disperFactor.length() / 16, disperFactor,
							sessionType, sessionFactor, padFlag,
							inData.length() / 2, inData, iv);
		else
			msgBuf = SJJ1310.Commands.CommandD0.packageBuffer("%02d%02d%03X%s%02d%s%02d%02d%04X%s%s",
					algType, mode, srcKeyType, sSrcKey,
					disperFactor.length() / 16, disperFactor, sessionType,
					padFlag, inData.length() / 2, inData, iv);

		// The data length is sent as four hex digits counting bytes, not characters. For example,
		// inData of 20 hex characters is sent as "000A".
		byte[] msg = msgBuf.getBytes();
		// This sends the packed frame and returns the raw response from the board.
		byte[] resBuf = comm.buffSwap(msg);
		// A nonzero code is turned into the board's error code. Both buffers are logged only at
		// debug level.
		int rc = SJJ1310.Commands.CommandD0.checkResponse(resBuf);
		if (rc != 0) {
			log.error(SJJ1310.ErrorCodes.getInstance(rc), "Failed.");
			log.debug("Message %s", msg);
			log.debug("Response %s", resBuf);
			throw new TAException(SJJ1310.ErrorCodes.getInstance(rc), "Failed.");
		}

		String[] values = new String[1];

		Bytes tmp = new Bytes(resBuf);
		// The payload starts at offset 4. Everything after it is returned as the single response
		// string.
		tmp.setOffset(4);
		values[0] = tmp.ReadString();

		if (values[0] == null) {
			log.error("Response Buffer abnormal.");
			log.debug("Message %s", msg);
			log.debug("Response %s", resBuf);
			throw new TAException("Response Buffer abnormal.");
		}

		return values;
	}

	/**
	 * 将密钥字写入IC卡
	 * 
	 * @param encAlgModel
	 *            加密方案标识<br />
	 *            0 -对称算法<br />
	 *            1 -非对称算法，即RSA算法
	 * @param macAlgModel
	 *            MAC算法标识<br />
	 *            1 - MAC算法1<br />
	 *            3 - MAC算法3
	 * @param keyAlgModel
	 *            密钥类型
	 * @param proKeyType
	 *            用于数据传输的密钥的类型<br />
	 *            0000H - 加解密板中DES加密的密钥字<br />
	 *            0109H - 加解密板中双倍长DES加密的密钥字
	 * @param proKey
	 *            用于数据传输的密钥，密钥字符串/密钥槽位integer类型表示
	 * @param proDisperFactor
	 *            用于数据传输的密钥的分散因子字符串，长度为16的倍数(HEX)
	 * @param exportKeyType
	 *            待写入IC卡的密钥字类型
	 * @param exportKey
	 *            待写入IC卡的密钥，密钥字符串/密钥槽位integer类型表示
	 * @param exporKeyDisperFactor
	 *            待写入IC卡的密钥的分散因子字符串，长度为16的倍数(HEX)
	 * @param macKeyType
	 *            用于计算MAC的密钥的类型<br />
	 *            0000H - 加解密板中DES加密的密钥字<br />
	 *            0109H - 加解密板中双倍长DES加密的密钥字<br />
	 *            0999H - 不计算MAC
	 * @param macKey
	 *            用于计算MAC的密钥，密钥字符串/密钥槽位integer类型表示
	 * @param macKeyDisperFactor
	 *            用于计算MAC的密钥的分散因子字符串
	 * @param keyHead
	 *            待写入IC卡的密钥的头信息字符串
	 * @param commandHead
	 *            待写入IC卡的密钥的命令头字符串
	 * @param random
	 *            随机数
	 * @param iv
	 *            初始向量
	 * @return [写入密钥的IC信息String][写入密钥后的IC信息String][16位校验数据String]
	 * @throws TAException
	 *             加解密板卡操作异常
	 */
	public String[] KH_exportKeyByTranserKey(int encAlgModel, int macAlgModel,
			int keyAlgModel, int proKeyType, Object proKey,
			String proDisperFactor, int exportKeyType, Object exportKey,
			String exporKeyDisperFactor, int macKeyType, Object macKey,
			String macKeyDisperFactor, String keyHead, String commandHead,
			String random, String iv) throws TAException {
		// Only the scheme values 0 (symmetric) and 1 (RSA) are valid.
		if ((encAlgModel != 0) && (encAlgModel != 1)) {
			log.error("Value of parameter encAlgModel <%d> Invalid.",
					encAlgModel);
			throw new TAException(
					"Value of parameter encAlgModel <%d> Invalid.",
					encAlgModel);
		}

		if ((macAlgModel != 1) && (macAlgModel != 3)) {
			log.error("Value of parameter macAlgModel <%d> Invalid.",
					macAlgModel);
			throw new TAException(
					"Value of parameter macAlgModel <%d> Invalid.",
					macAlgModel);
		}

		// Only the single-length type 0 and the double-length type 0x109 are accepted for the
		// transport key.
		if ((proKeyType != 0) && (proKeyType != 0x109)) {
			log.error("Value of parameter proKeyType <%d> Invalid.",
					proKeyType);
			throw new TAException(
					"Value of parameter proKeyType <%d> Invalid.",
					proKeyType);
		}

		String sProKey = null;
		if (proKey instanceof Integer) {
			// Integer slots are checked only against the lower bound here.
			if (((Integer) proKey) < 1) {
				log.error(
						"Value of parameter proKey Invalid, between '1' and '2048'");
				throw new TAException(
						"Value of parameter proKey Invalid, between '1' and '2048'");
			}
			sProKey = String.format("K%04d", (Integer) proKey);
		} else if (proKey instanceof String) {
			sProKey = (String) proKey;
		} else {
			log.error(
					"Type of parameter proKey Invalid, 'int' or 'String'.");
			throw new TAException(
					"Type of parameter proKey Invalid, 'int' or 'String'.");
		}

		if (proDisperFactor.length() % 16 != 0) {
			log.error(
					"Length of parameter proDisperFactor <%s> Invalid.",
					proDisperFactor.length());
			throw new TAException(
					"Length of parameter proDisperFactor <%s> Invalid.",
					proDisperFactor.length());
		}

		if (!SJJ1310.KeyType.hasValue(exportKeyType)) {
			log.error(
					"Value of parameter exportKeyType <%03X> Invalid.",
					exportKeyType);
			throw new TAException(
					"Value of parameter exportKeyType <%03X> Invalid.",
					exportKeyType);
		}

		String sExportKey = null;
		if (exportKey instanceof Integer) {
			if (((Integer) exportKey) < 1) {
				log.error(
						"Value of parameter exportKey Invalid, between '1' and '2048'");
				throw new TAException(
						"Value of parameter exportKey Invalid, between '1' and '2048'");
			}
			sExportKey = String.format("K%04d", (Integer) exportKey);

		} else if (exportKey instanceof String) {
			sExportKey = (String) exportKey;
		} else {
			log.error(
					"Type of parameter exportKey Invalid, 'int' or 'String'.");
			throw new TAException(
					"Type of parameter exportKey Invalid, 'int' or 'String'.");
		}

		if (exporKeyDisperFactor.length() % 16 != 0) {
			log.error(
					"Length of parameter exporKeyDisperFactor <%s> Invalid.",
					exporKeyDisperFactor.length());
			throw new TAException(
					"Length of parameter exporKeyDisperFactor <%s> Invalid.",
					exporKeyDisperFactor.length());
		}

		// Type 0x999 means no MAC is computed, so the MAC key's dispersion factor is not checked
		// in that case.
		if ((macKeyType != 0) && (macKeyType != 0x109) && (macKeyType != 0x999)) {
			log.error(
					"Value of parameter exporKeyDisperFactor <%s> Invalid.",
					exporKeyDisperFactor);
			throw new TAException(
					"Value of parameter exporKeyDisperFactor <%s> Invalid.",
					exporKeyDisperFactor);
		}

		if ((macKeyType != 0x999) && (macKeyDisperFactor.length() % 16 != 0)) {
			log
					.error(
							"Length of parameter macKeyDisperFactor <%s> Invalid.",
							macKeyDisperFactor.length());
			throw new TAException(
					"Length of parameter macKeyDisperFactor <%s> Invalid.",
					macKeyDisperFactor.length());
		}

		// The head, command and random fields are capped at 64 hex characters, so their byte
		// counts fit in the two hex digits of the frame.
		if (keyHead.length() > 64) {
			log.error("Length of parameter keyHead <%s> Invalid.", keyHead
					.length());
			throw new TAException(
					"Length of parameter keyHead <%s> Invalid.", keyHead
							.length());
		}

		if (commandHead.length() > 64) {
			log
					.error(
							"Length of parameter commandHead <%s> Invalid.",
							commandHead.length());
			throw new TAException(
					"Length of parameter commandHead <%s> Invalid.",
					commandHead.length());
		}

		if (random.length() > 64) {
			log.error("Length of parameter random <%s> Invalid.", random
					.length());
			throw new TAException(
					"Length of parameter random <%s> Invalid.", random
							.length());
		}

		// The IV must be 16 or 32 hex characters. A null IV is reported with a length of 0.
		if (iv == null || (iv.length() != 16 && iv.length() != 32)) {
			log
					.error(
							"Length of parameter IV <%d> Invlvalid.",
							iv == null ? 0 : iv.length());
			throw new TAException("Length of parameter IV <%d> Invlvalid.",
					iv == null ? 0 : iv.length());
		}

		// Unless macKeyType is 0x999, the MAC key and its dispersion count and factor follow the
		// MAC key type, as for the other two keys.
		String sMacKey = (macKeyType == 0x999) ? "" : String.format("%s%02d%s",
				(macKey instanceof Integer) ? String.format("K%04d", (Integer) macKey) : macKey,
				macKeyDisperFactor.length() / 16, macKeyDisperFactor);
		// Dispersion counts are written as two decimal digits of 16-character blocks. The head,
		// command and random lengths are written as two hex digits of bytes, so a 64-character
		// keyHead is sent as "20". keyAlgModel is written as given.
		byte[] msgBuf = SJJ1310.Commands.CommandKH.packageBuffer(
				"%02X%02X%02X%03X%s%02d%s%03X%s%02d%s%03X%s%02X%s%02X%s%02X%s%s",
				encAlgModel, macAlgModel, keyAlgModel, proKeyType, sProKey,
				proDisperFactor.length() / 16, proDisperFactor, exportKeyType,
				sExportKey, exporKeyDisperFactor.length() / 16,
				exporKeyDisperFactor, macKeyType, sMacKey, keyHead.length() / 2,
				keyHead, commandHead.length() / 2, commandHead, random.length() / 2, random, iv).getBytes();
		byte[] resBuf = comm.buffSwap(msgBuf);

		int rc = SJJ1310.Commands.CommandKH.checkResponse(resBuf);
		if (rc != 0) {
			log.error(SJJ1310.ErrorCodes.getInstance(rc), "Failed.");
			log.debug("Message %s", msgBuf);
			log.debug("Response %s", resBuf);
			throw new TAException(SJJ1310.ErrorCodes.getInstance(rc), "Failed.");
		}

		String[] values = new String[3];

		Bytes tmp = new Bytes(resBuf);
		tmp.setOffset(4);

		// The IC-info length is a 4-character hex field counting bytes. For example, "0010" means
		// 16 bytes, which are read as 32 hex characters.
		int icInfoLen = tmp.ReadInteger(4, 16);
		values[0] = tmp.ReadString(icInfoLen * 2);
		if (values[0] == null || values[0].length() != icInfoLen * 2) {
			log.error("Response Buffer abnormal.");
			log.debug("Message %s", msgBuf);
			log.debug("Response %s", resBuf);
			throw new TAException("Response Buffer abnormal.");
		}
		// The second value is whatever lies between the IC info and the last 16 characters. Its
		// length therefore depends on the total response size.
		values[1] = tmp.ReadString(tmp.remainLength() - 16);
		if (values[1] == null || values[1].length() < 0) {
			log.error("Response Buffer abnormal.");
			log.debug("Message %s", msgBuf);
			log.debug("Response %s", resBuf);
			throw new TAException("Response Buffer abnormal.");
		}
		// The final 16 characters are the check value. Any other length is rejected.
		values[2] = tmp.ReadString();
		if (values[2] == null || values[2].length() != 16) {
			log.error("Response Buffer abnormal.");
			log.debug("Message %s", msgBuf);
			log.debug("Response %s", resBuf);
			throw new TAException("Response Buffer abnormal.");
		}

		return values;
	}

	/**
	 * 把转加密数据机中的密钥传到IC卡中(SH)
	 * 
	 * @param encAlgModel
	 *            加密方案标识<br />
	 *            0 -对称算法<br />
	 *            1 -非对称算法，即RSA算法<br />
	 * @param proKeyType
	 *            用于数据传输的密钥的类型<br />
	 *            0000H - DES加密的密钥字<br />
	 *            0109H - 双倍长DES加密的密钥字<br />
	 *            0011H - RSA的密钥<br />
	 * @param proKey
	 *            用于数据传输的密钥，范围为K0001到K2048的密钥字符串/密钥槽位integer类型表示
	 * @param proKeyDisperFactor
	 *            用于数据传输的密钥的分散因子字符串，长度为32的倍数(HEX)
	 * @param sessionKeyType
	 *            会话密钥标识<br />
	 *            0 ,不使用会话密钥<br />
	 *            1 , 单倍长会话密钥<br />
	 *            2 ,双倍长会话密钥<br />
	 *            3 ,使用默认会话密钥<br />
	 *            4 ,使用默认三倍长会话密钥<br />
	 *            5 - 三倍长会话密钥
	 * @param sessionKeyFactor
	 *            会话密钥生成因子<br />
	 *            1 -长度为16的倍数(HEX)<br />
	 *            2 -长度为32的倍数(HEX)<br />
	 *            5 -长度为32的倍数(HEX)<br />
	 *            其他任取值空字符串
	 * @param exportKeyType
	 *            待写入IC卡的密钥字类型
	 * @param exportKey
	 *            待写入IC卡的密钥，范围为K0001到K2048的密钥字符串/密钥槽位integer类型表示
	 * @param exporKeyDisperFactor
	 *            待写入IC卡的密钥的分散因子字符串，长度为32的倍数(HEX)
	 * @param keyHead
	 *            待写入IC卡的密钥的头信息字符串
	 * @param extendFlag
	 *            扩展标识，仅P时附带扩展数据
	 * @param extendValue
	 *            扩展标识值，仅在扩展标识为P时使用
	 * @param iv
	 *            初始向量
	 * @return [写入密钥的IC信息String][16位校验数据String]
	 * @throws TAException
	 *             加解密板卡操作异常
	 */
	public String[] SH_encExportKeyByProKey(int encAlgModel, int proKeyType,
			Object proKey, String proKeyDisperFactor, int sessionKeyType,
			String sessionKeyFactor, int exportKeyType, Object exportKey,
			String exporKeyDisperFactor, String keyHead, char extendFlag,
			int extendValue, String iv) throws TAException {
		String sProKey = null;
		String sExtendFlag = null;
		String sExtendValue = null;
		String sIV = null;
		
		if (encAlgModel > 1) {
			log.error("Value of parameter encAlgModel <%02d> Invalid.",
					encAlgModel);
			throw new TAException(
					"Value of parameter encAlgModel <%02d> Invalid.",
					encAlgModel);
		}

		// The transport key may be single DES (0), double-length DES (0x109) or RSA (0x11).
		if ((proKeyType != 0) && (proKeyType != 0x109) && (proKeyType != 0x11)) {
			log.error("Value of parameter proKeyType <%03X> Invalid.",
					proKeyType);
			throw new TAException(
					"Value of parameter proKeyType <%03X> Invalid.",
					proKeyType);
		}

		if (proKey instanceof Integer) {
			if (((Integer) proKey) > 2048 || ((Integer) proKey) < 1) {
				log.error(
						"Value of parameter proKey Invalid, between '1' and '2048'");
				throw new TAException(
						"Value of parameter proKey Invalid, between '1' and '2048'");
			}
			sProKey = String.format("K%04d", (Integer) proKey);
		} else if (proKey instanceof String) {
			sProKey = (String) proKey;
		} else {
			log.error(
					"Type of parameter proKey Invalid, 'int' or 'String'.");
			throw new TAException(
					"Type of parameter proKey Invalid, 'int' or 'String'.");
		}

		// In this command the dispersion factors are counted in 32-character blocks rather than
		// 16. For example, 64 characters are sent as "02", and an empty factor is sent as "00".
		if (proKeyDisperFactor.length() % 32 != 0) {
			log
					.error(
							"Length of parameter proKeyDisperFactor <%s> Invalid.",
							proKeyDisperFactor.length());
			throw new TAException(
					"Length of parameter proKeyDisperFactor <%s> Invalid.",
					proKeyDisperFactor.length());
		}

		if (sessionKeyType > 5) {
			log.error(
					"Value of parameter sessionKeyType <%02X> Invalid.",
					sessionKeyType);
			throw new TAException(
					"Value of parameter sessionKeyType <%02X> Invalid.",
					sessionKeyType);
		}

		// Types 0, 3 and 4 accept any factor, and that factor is still written raw into the frame.
		// Callers should therefore pass an empty string for these types.
		switch (sessionKeyType) {
		case 0:
		case 3:
		case 4:
			break;
		case 1:
			if (sessionKeyFactor.length() % 16 != 0) {
				log
						.error(
								"Length of parameter sessionKeyFactor <%s> Invalid.  When sessionKeyType=1",
								sessionKeyFactor.length());
				throw new TAException(
						"Length of parameter sessionKeyFactor <%s> Invalid.  When sessionKeyType=1",
						sessionKeyFactor.length());
			}
			break;
		case 2:
		case 5:
			if (sessionKeyFactor.length() % 32 != 0) {
				log
						.error(
								"Length of parameter sessionKeyFactor <%s> Invalid. When sessionKeyType=5 ",
								sessionKeyFactor.length());
				throw new TAException(
						"Length of parameter sessionKeyFactor <%s> Invalid.  When sessionKeyType=5",
						sessionKeyFactor.length());
			}
			break;
		// Negative session types pass the earlier upper-bound check and are rejected here.
		default:
			log.error(
					"Value of parameter sessionKeyType <%02X> Invalid.",
					sessionKeyType);
			throw new TAException(
					"Value of parameter sessionKeyType <%02X> Invalid.",
					sessionKeyType);
		}

		if (!SJJ1310.KeyType.hasValue(exportKeyType)) {
			log.error(
					"Value of parameter exportKeyType <%03X> Invalid.",
					exportKeyType);
			throw new TAException(
					"Value of parameter exportKeyType <%03X> Invalid.",
					exportKeyType);
		}

		String sExportKey = null;
		if (exportKey instanceof Integer) {
			if (((Integer) exportKey) > 2048 || ((Integer) exportKey) < 1) {
				log.error("Value of parameter exportKey Invalid, between '1' and '2048'");
				throw new TAException(
						"Value of parameter exportKey Invalid, between '1' and '2048'");
			}
			sExportKey = String.format("K%04d", (Integer) exportKey);
		} else if (exportKey instanceof String) {
			sExportKey = (String) exportKey;
		} else {
			log
					.error("Type of parameter exportKey Invalid, 'int' or 'String'.");
			throw new TAException(
					"Type of parameter exportKey Invalid, 'int' or 'String'.");
		}

		if (exporKeyDisperFactor.length() % 32 != 0) {
			log.error(
					"Length of parameter exporKeyDisperFactor <%s> Invalid.",
					exporKeyDisperFactor.length());
			throw new TAException(
					"Length of parameter exporKeyDisperFactor <%s> Invalid.",
					exporKeyDisperFactor.length());
		}

		// keyHead must be whole bytes, because its length is sent as a byte count.
		if (keyHead.length() % 2 != 0) {
			log.error("Length of parameter keyHead <%s> Invalid.", keyHead
					.length());
			throw new TAException(
					"Length of parameter keyHead <%s> Invalid.", keyHead
							.length());
		}
		
		if (String.valueOf(extendFlag).length() > 1) {
			log.error("Value of parameter extendFlag <%c> Invalid.", extendFlag);
			throw new TAException(
					"Value of parameter extendFlag <%c> Invalid.", extendFlag);
		}

		// The IV is required only when extended data is sent with the asymmetric scheme. In every
		// other case it is not checked.
		if (extendFlag == 'P' && encAlgModel == 1 && (iv == null || (iv.length() != 16 && iv.length() != 32))) {
			log
					.error("Length of parameter IV <%d> Invlvalid.",
							iv == null ? 0 : iv.length());
			throw new TAException("Length of parameter IV <%d> Invlvalid.",
					iv == null ? 0 : iv.length());
		}
		
		
		// All extension fields default to empty, so without 'P' the frame ends right after
		// keyHead.
		sExtendFlag = sExtendValue = sIV = "";

		if (extendFlag == 'P') {
			sExtendFlag = String.valueOf(extendFlag);
			sExtendValue = String.valueOf(extendValue);
			// The IV is appended only together with the 'P' extension.
			sIV = iv;
		}
		
		if (proKeyDisperFactor == null || proKeyDisperFactor.equals("")) {
			proKeyDisperFactor = "";
		}
		
		if (sExtendFlag.equals("")) {
			sExtendFlag = "";
		} else {
			sExtendFlag = String.valueOf(sExtendFlag.charAt(0));
		}

		if (sExtendValue.equals("")) {
			sExtendValue = "";
		} else {
			// The extension value is sent as two hex digits. For example, 10 becomes "0A".
			sExtendValue = String.format("%02X", extendValue);
		}

		byte[] msgBuf = SJJ1310.Commands.CommandSH.packageBuffer(
				"%02X%03X%s%02d%s%02d%s%03X%s%02d%s%02X%s%s%s%s", 
				encAlgModel, proKeyType,
				sProKey, 
				proKeyDisperFactor.length() / 32,
				proKeyDisperFactor, 
				sessionKeyType, 
				sessionKeyFactor,
				exportKeyType, 
				sExportKey, 
				exporKeyDisperFactor.length() / 32,
				exporKeyDisperFactor, 
				keyHead.length() / 2, 
				keyHead, 
				sExtendFlag,
				sExtendValue, 
				sIV).getBytes();
		
		byte[] resBuf = comm.buffSwap(msgBuf);
		int rc = SJJ1310.Commands.CommandSH.checkResponse(resBuf);
		if (rc != 0) {
			log.error(SJJ1310.ErrorCodes.getInstance(rc), "Failed.");
			log.debug("Message %s", msgBuf);
			log.debug("Response %s", resBuf);
			throw new TAException(SJJ1310.ErrorCodes.getInstance(rc), "Failed.");
		}

		String[] values = new String[2];

		Bytes tmp = new Bytes(resBuf);
		tmp.setOffset(4);

		// The response layout matches KH: a 4-character hex byte count followed by the IC info.
		int icInfoLen = tmp.ReadInteger(4, 0x10);
		values[0] = tmp.ReadString(icInfoLen * 2);
		if (values[0] == null || values[0].length() != icInfoLen * 2) {
			log.error("Response Buffer abnormal.");
			log.debug("Message %s", msgBuf);
			log.debug("Response %s", resBuf);
			throw new TAException("Response Buffer abnormal.");
		}

		// The rest of the response must be exactly the 16-character check value.
		values[1] = tmp.ReadString();
		if (values[1] == null || values[1].length() != 16) {
			log.error("Response Buffer abnormal.");
			log.debug("Message %s", msgBuf);
			log.debug("Response %s", resBuf);
			throw new TAException("Response Buffer abnormal.");
		}

		return values;
	}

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
			if(encAlgModel != 1 || iv.length()%16 == 0)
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

    /**
     * 校验 ARQC 并产生 ARPC（K6 指令），keyFlag 只能为 1
     */
    public String[] checkCipherAndGenARPC_K6(int keyFlag, Object mkdSrc, String serialNum, String AppTypeID, String arqcData, String unPreNum, String arqc, String arc) throws Exception {
        // Only keyFlag 1 is supported. It is sent as a single digit at the start of the K6
        // message.
        if (keyFlag != 1) {
            this.log.error("Value of parameter type <%d> Invalid.", new Object[]{Integer.valueOf(keyFlag)});
            throw new TAException("Value of parameter type <%d> Invalid.", new Object[]{Integer.valueOf(keyFlag)});
        }

        String maderkey = null;

        char keytype = 0;
        if ((mkdSrc instanceof Integer)) {
            // Integer key indexes must fall between 1 and 2048. They are sent as "K" plus four
            // digits, so 7 becomes "K0007".
            if ((((Integer) mkdSrc).intValue() > 2048) || (((Integer) mkdSrc).intValue() < 1)) {
                this.log.error("Value of parameter MDKSrcKeyIndex Invalid, between '1' and '2048'", new Object[0]);
                throw new TAException("Value of parameter MDKSrcKeyIndex Invalid, between '1' and '2048'");
            }
            maderkey = String.format("K%04d", new Object[]{mkdSrc});
            // The key type is the first character of the second field returned by KG_readKeyInfo
            // for the stored key. It decides how the "00" branch below reads the response.
            keytype = KG_readKeyInfo(((Integer) mkdSrc).intValue()).get(1).charAt(0);
        } else if ((mkdSrc instanceof String)) {
            maderkey = (String) mkdSrc;
            // For a key passed as a string, its first character is taken as the key type. An empty
            // string throws StringIndexOutOfBoundsException here, before any other check runs.
            keytype = maderkey.charAt(0);
        } else {
            this.log.error("Value of parameter MDKSrcKey Invalid, between '1' and '2048'", new Object[0]);
            throw new TAException("Value of parameter MDKSrcKey Invalid, between '1' and '2048'");
        }

        // serialNum must be 16 characters, AppTypeID 4, ARQC 16 and ARC 4. arqcData must be
        // non-empty. unPreNum is sent as given with no check, and a null is formatted as "null".
        if (serialNum.length() != 16) {
            this.log.error("Value of parameter serialNum <%d> Invalid.", new Object[]{Integer.valueOf(serialNum.length())});
            throw new TAException("Value of parameter serialNum <%d> Invalid.", new Object[]{Integer.valueOf(serialNum.length())});
        }

        if (AppTypeID.length() != 4) {
            this.log.error("Length of parameter type <%d> Invalid.", new Object[]{Integer.valueOf(AppTypeID.length())});
            throw new TAException("Length of parameter type <%d> Invalid.", new Object[]{Integer.valueOf(AppTypeID.length())});
        }

        if (arqcData.length() == 0) {
            this.log.error("Value of parameter transactionData <null> Invalid.", new Object[]{arqcData});
            throw new TAException("Value of parameter transactionData <null> Invalid.", new Object[]{arqcData});
        }

        if (arqc.length() != 16) {
            this.log.error("Length of parameter ARQC <%d> Invalid.", new Object[]{Integer.valueOf(arqc.length())});
            throw new TAException("Length of parameter ARQC <%d> Invalid.", new Object[]{Integer.valueOf(arqc.length())});
        }

        if (arc.length() != 4) {
            this.log.error("Length of parameter ARC <%d> Invalid.", new Object[]{Integer.valueOf(arc.length())});
            throw new TAException("Length of parameter ARC <%d> Invalid.", new Object[]{Integer.valueOf(arc.length())});
        }
        // The data-length field is two uppercase hex digits for half the character count, so
        // arqcData is taken as hex text. For example, 64 characters give "20". An odd length drops
        // the last half byte from the count, and lengths of 512 or more give three digits.
        byte[] bytemsg = SJJ1310.Commands.CommandK6.packageBuffer("%1d%s%s%s%02X%s%s%s%s",
                new Object[]{Integer.valueOf(keyFlag), maderkey, serialNum, AppTypeID, Integer.valueOf(arqcData.length() / 2),
                        arqcData, unPreNum, arqc, arc}).getBytes();

        byte[] byteresponse = this.comm.buffSwap(bytemsg);

        int errorCode = SJJ1310.Commands.CommandK6.checkResponse(byteresponse);
        // Status 1 is accepted alongside 0. The response code read at offset 2 below tells the two
        // outcomes apart.
        if ((errorCode != 0) && (errorCode != 1)) {
            this.log.error(SJJ1310.ErrorCodes.getInstance(errorCode), "Failed.", new Object[0]);
            this.log.debug("Message %s", new Object[]{bytemsg});
            this.log.debug("Response %s", new Object[]{byteresponse});
            throw new TAException(SJJ1310.ErrorCodes.getInstance(errorCode), "Failed.");
        }
        // Slot 0 holds the result code and slot 1 the "00" value. Slot 2 holds the "01" value;
        // whichever slot is not filled stays null.
        String[] strres = new String[3];

        Bytes ptr = new Bytes(byteresponse);
        // The two-character result code starts at offset 2. The other commands in this class start
        // reading at offset 4.
        ptr.setOffset(2);

        strres[0] = ptr.ReadString(2);
        if ((strres[0] == null) || (strres[0].length() != 2)) {
            this.log.error("Response Buffer abnormal.", new Object[0]);
            this.log.debug("Message %s", new Object[]{bytemsg});
            this.log.debug("Response %s", new Object[]{byteresponse});
            throw new TAException("Response Buffer abnormal.");
        }

        // With result "00", only key types L, X, U, P, R and Z are accepted, and each reads a
        // 16-character value into slot 1. Any other type throws even though the device reported
        // success.
        if (strres[0].equals("00")) {
            switch (keytype) {
                case 'L':
                case 'X':
                case 'U':
                case 'P':
                case 'R':
                    strres[1] = ptr.ReadString(16);
                    if ((strres[1] == null) || (strres[1].length() != 16)) {
                        this.log.error("Response Buffer abnormal.", new Object[0]);
                        this.log.debug("Message %s", new Object[]{bytemsg});
                        this.log.debug("Response %s", new Object[]{byteresponse});
                        throw new TAException("Response Buffer abnormal.");
                    }
                    break;
                case 'Z':
                    strres[1] = ptr.ReadString(16);
                    if ((strres[1] == null) || (strres[1].length() != 16)) {
                        this.log.error("Response Buffer abnormal.", new Object[0]);
                        this.log.debug("Message %s", new Object[]{bytemsg});
                        this.log.debug("Response %s", new Object[]{byteresponse});
                        throw new TAException("Response Buffer abnormal.");
                    }

                    break;
                case 'S':
                case 'T':
                case 'V':
                case 'W':
                default:
                    this.log.error("Value of parameter keyFlag <%c> Invalid.", new Object[]{Character.valueOf(keytype)});
                    throw new TAException("Value of parameter keyFlag <%c> Invalid.", new Object[]{Character.valueOf(keytype)});
            }

        }

        // With result "01", the rest of the response must be exactly 16 characters and goes into
        // slot 2. For any other result code, slots 1 and 2 stay null.
        if (strres[0].equals("01")) {
            strres[2] = ptr.ReadString();
            if ((strres[2] == null) || (strres[2].length() != 16)) {
                this.log.error("Response Buffer abnormal.", new Object[0]);
                this.log.debug("Message %s", new Object[]{bytemsg});
                this.log.debug("Response %s", new Object[]{byteresponse});
                throw new TAException("Response Buffer abnormal.");
            }
        }

        return strres;
    }

    public String[] genCVV_CW(Object cvk, String cardNum, String effectDate, String deadTime, String serviceCode)
            throws Exception {
        String keyStr1;
        if ((cvk instanceof Integer)) {
            if ((((Integer) cvk).intValue() > 2048) || (((Integer) cvk).intValue() < 1)) {
                this.log.error("Value of parameter CVK Invalid, between '1' and '2048'", new Object[0]);
                throw new TAException("Value of parameter CVK Invalid, between '1' and '2048'");
            }
            // An integer CVK index between 1 and 2048 becomes "K" plus four digits. A string is
            // sent as given. cardNum and effectDate are not checked.
            keyStr1 = String.format("K%04d", new Object[]{cvk});
        } else {
            if ((cvk instanceof String)) {
                keyStr1 = (String) cvk;
            } else {
                this.log.error("Value of parameter CVK Invalid, it must be 'int' or 'string'", new Object[0]);
                throw new TAException("Value of parameter CVK Invalid, it must be 'int' or 'string'");
            }
        }

        if (deadTime.length() != 4) {
            this.log.error("Length of parameter deadTime <%d> Invalid.", new Object[]{Integer.valueOf(deadTime.length())});
            throw new TAException("Length of parameter deadTime <%d> Invalid.", new Object[]{Integer.valueOf(deadTime.length())});
        }

        if (serviceCode.length() != 3) {
            this.log.error("Length of parameter serviceCode <%d> Invalid.", new Object[]{Integer.valueOf(serviceCode.length())});
            throw new TAException("Length of parameter serviceCode <%d> Invalid.",
                    new Object[]{Integer.valueOf(serviceCode.length())});
        }

        byte[] bytemessage = SJJ1310.Commands.CommandCW.packageBuffer("%s%s%s%s%s",
                new Object[]{keyStr1, cardNum, effectDate, deadTime, serviceCode}).getBytes();

        byte[] byteresponse = this.comm.buffSwap(bytemessage);

        int errorCode = SJJ1310.Commands.CommandCW.checkResponse(byteresponse);
        if (errorCode != 0) {
            this.log.error(SJJ1310.ErrorCodes.getInstance(errorCode), "Failed.", new Object[0]);
            this.log.debug("Message %s", new Object[]{bytemessage});
            this.log.debug("Response %s", new Object[]{byteresponse});
            throw new TAException(SJJ1310.ErrorCodes.getInstance(errorCode), "Failed.");
        }
        // Only slot 0 is filled. Slot 1 is always returned null.
        String[] strres = new String[2];

        Bytes ptr = new Bytes(byteresponse);
        // Everything after offset 4 must be exactly three characters, which is the CVV.
        ptr.setOffset(4);
        strres[0] = ptr.ReadString();
        if ((strres[0] == null) || (strres[0].length() != 3)) {
            this.log.error("Response Buffer abnormal.", new Object[0]);
            this.log.debug("Message %s", new Object[]{bytemessage});
            this.log.debug("Response %s", new Object[]{byteresponse});
            throw new TAException("Response Buffer abnormal.");
        }
        return strres;
    }

    public String[] encPIN_BA(String keyCipher, String accNo) throws TAException {
        // The account must be exactly 12 characters. A null accNo throws NullPointerException
        // here.
        if (accNo.length() != 12) {
            this.log.error("Length of parameter account <%d> Invalid.", new Object[]{Integer.valueOf(accNo.length())});
            throw new TAException("Length of parameter account <%d> Invalid.",
                    new Object[]{Integer.valueOf(accNo.length())});
        }

        // The message is the key cipher, a literal 'F', then the 12-character account number.
        byte[] bytemessage = SJJ1310.Commands.CommandBA.packageBuffer("%sF%s", new Object[]{keyCipher, accNo}).getBytes();
        byte[] byteresponse = this.comm.buffSwap(bytemessage);

        int errorCode = SJJ1310.Commands.CommandBA.checkResponse(byteresponse);
        if (errorCode != 0) {
            this.log.error(SJJ1310.ErrorCodes.getInstance(errorCode), "Failed.", new Object[0]);
            this.log.debug("Message %s", new Object[]{bytemessage});
            this.log.debug("Response %s", new Object[]{byteresponse});
            throw new TAException(SJJ1310.ErrorCodes.getInstance(errorCode), "Failed.");
        }
        String[] strres = new String[1];

        Bytes ptr = new Bytes(byteresponse);
        ptr.setOffset(4);
        strres[0] = ptr.ReadString();
        if (strres[0] == null) {
            this.log.error("Response Buffer abnormal.", new Object[0]);
            this.log.debug("Message %s", new Object[]{bytemessage});
            this.log.debug("Response %s", new Object[]{byteresponse});
            throw new TAException("Response Buffer abnormal.");
        }
        return strres;
    }

    public String decPin_NG(String pinCipher, String accNo) throws TAException {
        // The account is checked for null and for a length of 12 before pinCipher. The account
        // goes first in the NG message.
        if ((accNo == null) || (accNo.length() != 12)) {
            this.log.error("Value of parameter account<%s> Invalid.", new Object[]{accNo});
            throw new TAException("Value of parameter account<%s> Invalid.", new Object[]{accNo});
        }
        if (pinCipher == null) {
            this.log.error("Value of parameter pinCipher<%s> Invalid.", new Object[]{pinCipher});
            throw new TAException("Value of parameter pinCipher<%s> Invalid.", new Object[]{pinCipher});
        }

        byte[] bytemessage = SJJ1310.Commands.CommandNG.packageBuffer("%s%s", new Object[]{accNo, pinCipher}).getBytes();

        byte[] byteresponse = this.comm.buffSwap(bytemessage);

        int errorCode = SJJ1310.Commands.CommandNG.checkResponse(byteresponse);
        if (errorCode != 0) {
            this.log.error(SJJ1310.ErrorCodes.getInstance(errorCode), "Failed.", new Object[0]);
            this.log.debug("Message %s", new Object[]{bytemessage});
            this.log.debug("Response %s", new Object[]{byteresponse});
            throw new TAException(SJJ1310.ErrorCodes.getInstance(errorCode), "Failed.");
        }
        Bytes ptr = new Bytes(byteresponse);
        ptr.setOffset(4);
        String strres = ptr.ReadString();
        if (strres == null) {
            this.log.error("Response Buffer abnormal.", new Object[0]);
            this.log.debug("Message %s", new Object[]{bytemessage});
            this.log.debug("Response %s", new Object[]{byteresponse});
            throw new TAException("Response Buffer abnormal.");
        }
        // Returns all text after offset 4, which may be empty. Only a null read is rejected.
        return strres;
    }

    public String[] ZpkToLmkTransferEncPIN_JE(Object pinKeyIndex, String pinBlock, int pinLen, String pan)
            throws TAException {
        String keyStr1 = null;
        if ((pinKeyIndex instanceof Integer)) {
            if ((((Integer) pinKeyIndex).intValue() > 2048) || (((Integer) pinKeyIndex).intValue() < 1)) {
                this.log.error("Value of parameter srcZPKKeyIndex Invalid, between '1' and '2048'", new Object[0]);
                throw new TAException("Value of parameter srcZPKKeyIndex Invalid, between '1' and '2048'");
            }
            keyStr1 = String.format("K%04d", new Object[]{pinKeyIndex});
        } else if ((pinKeyIndex instanceof String)) {
            keyStr1 = (String) pinKeyIndex;
        } else {
            this.log.error("Type of parameter srcKey Invalid, 'int' or 'String'.", new Object[0]);
            throw new TAException("Type of parameter rsaKey Invalid, 'int' or 'String'.");
        }
        // The PIN block must be 16 or 32 characters and the PAN 12 or 18. pinLen is not
        // range-checked. It is formatted as "%02d", so values of 100 or more widen the field.
        if (((pinBlock.length() != 16)) && (pinBlock.length() != 32)) {
            this.log.error("Length of parameter srcPINBLOCKCipher <%d> Invalid.", new Object[]{pinBlock});
            throw new TAException("Length of parameter srcPINBLOCKCipher <%d> Invalid.", new Object[]{pinBlock});
        }

        if ((pan.length() != 12) && (pan.length() != 18)) {
            this.log.error("Length of parameter account <%d> Invalid.", new Object[]{Integer.valueOf(pan.length())});
            this.log.error("Length of parameter account <%d> Invalid.", new Object[]{pan});
            throw new TAException("Length of parameter account <%d> Invalid.",
                    new Object[]{Integer.valueOf(pan.length())});
        }

        byte[] bytemsg = SJJ1310.Commands.CommandJE
                .packageBuffer("%s%s%02d%s", new Object[]{keyStr1, pinBlock, Integer.valueOf(pinLen), pan}).getBytes();
        byte[] byteresponse = this.comm.buffSwap(bytemsg);

        int errorCode = SJJ1310.Commands.CommandJE.checkResponse(byteresponse);
        if (errorCode != 0) {
            this.log.error(SJJ1310.ErrorCodes.getInstance(errorCode), "Failed.", new Object[0]);
            this.log.debug("Message %s", new Object[]{bytemsg});
            this.log.debug("Response %s", new Object[]{byteresponse});
            throw new TAException(SJJ1310.ErrorCodes.getInstance(errorCode), "Failed.");
        }
        String[] strres = new String[1];

        Bytes ptr = new Bytes(byteresponse);
        ptr.setOffset(4);
        strres[0] = ptr.ReadString();
        // An empty result is rejected, as well as a null one.
        if ((strres[0] == null) || (strres[0].equals(""))) {
            this.log.error("Response Buffer abnormal.", new Object[0]);
            this.log.debug("Message %s", new Object[]{bytemsg});
            this.log.debug("Response %s", new Object[]{byteresponse});
            throw new TAException("Response Buffer abnormal.");
        }
        return strres;
    }

    public String[] Zpk1ToZpk2TransferEncPIN_CC(Object pinKeyIndex, Object zpkIndex, int inLen, String inBlock,
                                                int inFormat, int outFormat, String pan) throws TAException {
        String keyPin = null;
        if ((pinKeyIndex instanceof Integer)) {
            if ((((Integer) pinKeyIndex).intValue() > 2048) || (((Integer) pinKeyIndex).intValue() < 1)) {
                this.log.error("Value of parameter srcZPKKeyIndex Invalid, between '1' and '2048'", new Object[0]);
                throw new TAException("Value of parameter srcZPKKeyIndex Invalid, between '1' and '2048'");
            }
            keyPin = String.format("K%04d", new Object[]{pinKeyIndex});
        } else if ((pinKeyIndex instanceof String)) {
            keyPin = (String) pinKeyIndex;
        } else {
            this.log.error("Type of parameter srcKey Invalid, 'int' or 'String'.", new Object[0]);
            throw new TAException("Type of parameter rsaKey Invalid, 'int' or 'String'.");
        }

        String zpk = null;
        if ((zpkIndex instanceof Integer)) {
            if ((((Integer) zpkIndex).intValue() > 2048) || (((Integer) zpkIndex).intValue() < 1)) {
                this.log.error("Value of parameter dstZPKKey Invalid, between '1' and '2048'", new Object[0]);
                throw new TAException("Value of parameter dstZPKKey Invalid, between '1' and '2048'");
            }
            zpk = String.format("K%04d", new Object[]{zpkIndex});
        } else if ((zpkIndex instanceof String)) {
            // A zpkIndex that is neither Integer nor String leaves zpk null. "null" is then
            // written into the message, with no type error here.
            zpk = (String) zpkIndex;
        }

        // inLen must be exactly 12. It is written with "%2d", which pads with a space, not a zero.
        // That is the same as zero padding only because 12 already has two digits.
        if (inLen != 12) {
            this.log.error("Value of parameter PINLen Invalid.", new Object[]{Integer.valueOf(inLen)});
            throw new TAException("Value of parameter PINLen Invalid.", new Object[]{Integer.valueOf(inLen)});
        }
        if ((inBlock.length() != 16) && (inBlock.length() != 32)) {
            this.log.error("Length of parameter srcPINBLOCKCipher <%d> Invalid.",
                    new Object[]{Integer.valueOf(inBlock.length())});
            throw new TAException("Length of parameter srcPINBLOCKCipher <%d> Invalid.",
                    new Object[]{Integer.valueOf(inBlock.length())});
        }
        if ((pan.length() != 12) && (pan.length() != 18)) {
            this.log.error("Value of parameter account Invalid.", new Object[]{pan});
            throw new TAException("Value of parameter account Invalid.", new Object[]{pan});
        }

        byte[] bytemsg = SJJ1310.Commands.CommandCC
                .packageBuffer("%s%s%2d%s%02d%02d%s", new Object[]{keyPin, zpk, Integer.valueOf(inLen), inBlock,
                        Integer.valueOf(inFormat), Integer.valueOf(outFormat), pan})
                .getBytes();
        byte[] byteresponse = this.comm.buffSwap(bytemsg);

        int errorCode = SJJ1310.Commands.CommandCC.checkResponse(byteresponse);
        if (errorCode != 0) {
            this.log.error(SJJ1310.ErrorCodes.getInstance(errorCode), "Failed.", new Object[0]);
            this.log.debug("Message %s", new Object[]{bytemsg});
            this.log.debug("Response %s", new Object[]{byteresponse});
            throw new TAException(SJJ1310.ErrorCodes.getInstance(errorCode), "Failed.");
        }
        // Slot 0 holds the two-character code and slot 1 the PIN block. Slot 2 holds the trailing
        // two-character field.
        String[] strres = new String[3];

        Bytes ptr = new Bytes(byteresponse);
        ptr.setOffset(4);

        strres[0] = ptr.ReadString(2);
        if ((strres[0] == null) || (strres[0].length() != 2)) {
            this.log.error("Response Buffer abnormal.", new Object[0]);
            this.log.debug("Message %s", new Object[]{bytemsg});
            this.log.debug("Response %s", new Object[]{byteresponse});
            throw new TAException("Response Buffer abnormal.");
        }

        // Takes everything except the last two characters as the PIN block, leaving exactly two
        // for the trailing field. It assumes the response ends in a fixed two-character field. The
        // block must then be 16 or 32 characters long.
        strres[1] = ptr.ReadString(ptr.remainLength() - 2);
        if ((strres[1] == null) || ((strres[1].length() != 16) && (strres[1].length() != 32))) {
            this.log.error("Response Buffer abnormal.", new Object[0]);
            this.log.debug("Message %s", new Object[]{bytemsg});
            this.log.debug("Response %s", new Object[]{byteresponse});
            throw new TAException("Response Buffer abnormal.");
        }

        strres[2] = ptr.ReadString();
        if ((strres[2] == null) || (strres[2].length() != 2)) {
            this.log.error("Response Buffer abnormal.", new Object[0]);
            this.log.debug("Message %s", new Object[]{bytemsg});
            this.log.debug("Response %s", new Object[]{byteresponse});
            throw new TAException("Response Buffer abnormal.");
        }
        return strres;
    }

    public byte[] rsaGenerateSignature(Object rsaKey, int paddingID, int hashID, byte[] rawData) throws TAException {
        // hashID must be between 1 and 8 and paddingID 0 or 1. They are sent as two-digit fields
        // around a fixed "01", followed by the four-digit data length. For example, hash 2,
        // padding 1 and 20 bytes give "02010120".
        if ((hashID < 1) || (hashID > 8)) {
            this.log.error("Value of parameter hashFlag Invalid, between '1' and '8'.", new Object[]{Integer.valueOf(hashID)});
            throw new TAException("Value of parameter hashFlag Invalid, between '1' and '8'.",
                    new Object[]{Integer.valueOf(hashID)});
        }
        if ((paddingID != 0) && (paddingID != 1)) {
            this.log.error("Value of parameter padFlag Invalid, '0' or '1'.",
                    new Object[]{Integer.valueOf(paddingID)});
            throw new TAException("Type of parameter rsaKey Invalid, '0' or '1'.",
                    new Object[]{Integer.valueOf(paddingID)});
        }
        if (rawData == null) {
            this.log.error("Value of parameter data Invalid, cannot be null.", new Object[0]);
            throw new TAException("Value of parameter data Invalid, cannot be null.");
        }

        // The data is followed by ";" before the key is appended. The key field must come after
        // this separator.
        Bytes cmd = SJJ1310.Commands.CommandEW
                .packageBuffer(String.format("%02d01%02d%04d", new Object[]{Integer.valueOf(hashID),
                        Integer.valueOf(paddingID), Integer.valueOf(rawData.length)}).getBytes(), rawData, ";".getBytes());

        String keyStr = null;
        byte[] bcmd;
        if ((rsaKey instanceof Integer)) {
            // Internal RSA key indexes are limited to 1 to 64. This range is narrower than the
            // 2048 used for symmetric keys.
            if ((((Integer) rsaKey).intValue() > 64) || (((Integer) rsaKey).intValue() < 1)) {
                this.log.error("Value of parameter rsaKey Invalid, between '1' and '64'", new Object[0]);
                throw new TAException("Value of parameter rsaKey Invalid, between '1' and '64'");
            }
            keyStr = String.format("K%04d", new Object[]{rsaKey});
            cmd.writeString(keyStr);
            bcmd = cmd.getBytes();
        } else {
            if ((rsaKey instanceof byte[])) {
                // An external key is sent as "K9999" plus its four-digit byte length, then the raw
                // key bytes. For example, a 1200-byte key gives "K99991200" and then the key.
                byte[] extRSAKey = (byte[]) rsaKey;
                // 外部密钥：K9999 + 密钥长度 + 密钥数据
                cmd.appendBuffer(
                        new byte[][]{String.format("K9999%04d", new Object[]{Integer.valueOf(extRSAKey.length)}).getBytes(),
                                extRSAKey});
                bcmd = cmd.getBytes();
            } else {
                this.log.error("Type of parameter rsaKey Invalid, 'int' or 'byte[]'.", new Object[0]);
                throw new TAException("Type of parameter rsaKey Invalid, 'int' or 'byte[]'.");
            }
        }
        byte[] bres = this.comm.buffSwap(bcmd);

        int errorCode = SJJ1310.Commands.CommandEW.checkResponse(bres);
        if (errorCode != 0) {
            // The log and exception text reads "Generate random Failed." even though this command
            // produces a signature.
            this.log.error(SJJ1310.ErrorCodes.getInstance(errorCode), "Generate random Failed.", new Object[0]);
            this.log.debug("Message %s", new Object[]{bcmd});
            this.log.debug("Response %s", new Object[]{bres});
            throw new TAException(SJJ1310.ErrorCodes.getInstance(errorCode), "Generate random Failed.");
        }
        Bytes ptr = new Bytes(bres);
        ptr.setOffset(4);
        // The signature length is a four-digit field at offset 4. The remaining bytes must match
        // it exactly, or the response is rejected.
        int signlen = ptr.ReadInteger(4);
        byte[] signBytes = ptr.ReadByteArray();
        if (signBytes.length != signlen) {
            this.log.error("Response Buffer abnormal.", new Object[0]);
            this.log.debug("Message %s", new Object[]{bcmd});
            this.log.debug("Response %s", new Object[]{bres});
            throw new TAException("Response Buffer abnormal.");
        }
        return signBytes;
    }

    // 产生RSA签名
    public byte[] EW_rsaGenerateSignature(int rsaLeng, int paddingMode, int mgfHashFlag, byte[] OAEPdata, byte[] data, char hashFlag, Object key) throws TAException
    {
        if (rsaLeng < 1 || rsaLeng > 8)
        {
            String info = "Value of parameter hashFlag Invalid, between '1' and '8'.";
            log.error(info);
            throw new TAException(info);
        }

        if ((paddingMode != 0) && (paddingMode != 1) && (paddingMode != 2))
        {
            log.error("Value of parameter padFlag Invalid, '0' or '1' or '2'.");
            throw new TAException("Value of parameter rsaKey Invalid, '0' or '1' or '2'.");
        } else if (paddingMode == 2)  // OAEP 模式 检验参数
        {
            switch (mgfHashFlag) {
                case 1: case 2: case 5: case 6: case 7: case 8:
                    if(OAEPdata.length > 99)
                    {
                        log.error("Length of parameter OAEPdata <%d> Invalid ", OAEPdata.length);
                        throw new TAException("Length of parameter OAEPdata <%d> Invalid ", OAEPdata.length);
                    }
                    break;
                default:
                    log.error("Value of parameter MGFHashFlag Invalid, '1' or '2' or '5'or '6'or '7'or '8'.",mgfHashFlag);
                    throw new TAException("Type of parameter MGFHashFlag Invalid, '1' or '2' or '5'or '6'or '7'or '8'.", mgfHashFlag);
            }
        }

        if(data == null)
        {
            log.error("Value of parameter data Invalid, cannot be null.");
            throw new TAException("Value of parameter data Invalid, cannot be null.");
        }

        if ('K' != hashFlag && ' ' != hashFlag)
        {
            log.error("Value of parameter keyIndexFlag Invalid, 'K' or ' '.");
            throw new TAException("Value of parameter keyIndexFlag Invalid, 'K' or ' '.");
        }

        byte[] message = null;
        Bytes buffer = null;

        if (key instanceof Integer)
        {
            if (paddingMode == 2) {
                // In OAEP mode the MGF hash flag and OAEP data length sit in the header. The
                // length uses %02d, and the earlier check caps OAEPdata at 99 bytes so it fits
                // those two digits. For example, rsaLeng 3, mode 2, MGF 1 and 20 bytes of OAEP
                // data give "0301020120".
                buffer = SJJ1310.Commands.CommandEW.packageBuffer(String.format("%02d01%02d01%02d%02d", rsaLeng, paddingMode, mgfHashFlag, OAEPdata.length).getBytes());  // 杂凑算法 填充方式 MGF杂凑算法 OAEP数据长度
                buffer.writeBytes(OAEPdata);          //OAEP数据
                buffer.writeString(";");       //分隔符
                buffer.writeString("%04d", data.length);      //待签名数据长度
                buffer.writeBytes(data);             //待签名数据
                buffer.writeString(";");           //分隔符
                // An integer key is sent as a key index, 'K' followed by four digits. Unlike the
                // verify methods, this path applies no 1..64 range check.
                buffer.writeString(String.format("K%04d", (int) key));  // 密钥索引号
            } else {
                // The non-OAEP header carries the data length directly after the padding mode,
                // with no MGF field.
                buffer = SJJ1310.Commands.CommandEW.packageBuffer(String.format("%02d01%02d%04d", rsaLeng, paddingMode, data.length).getBytes(),
                        data, ";".getBytes());
                buffer.writeString(String.format("K%04d", (int) key));
            }
        } else if (key instanceof byte[]) {
            if (paddingMode == 2) {
                buffer = SJJ1310.Commands.CommandEW.packageBuffer(String.format("%02d01%02d01%02d%02d", rsaLeng, paddingMode, mgfHashFlag, OAEPdata.length).getBytes());  // 杂凑算法 填充方式 MGF杂凑算法 OAEP数据长度
                buffer.writeBytes(OAEPdata);          //OAEP数据
                buffer.writeString(";");       //分隔符
                buffer.writeString("%04d", data.length);      //待签名数据长度
                buffer.writeBytes(data);                //待签名数据
                buffer.writeString(";");              //分隔符

                // A byte[] key is sent inline. It uses the reserved index 9999 followed by its own
                // four-digit length and then the key bytes, e.g. a 300-byte key gives "K99990300".
                buffer.appendBuffer(String.format("K9999%04d", ((byte[]) key).length).getBytes(), (byte[]) key);
            } else {
                buffer = SJJ1310.Commands.CommandEW.packageBuffer(String.format("%02d01%02d%04d", rsaLeng, paddingMode, data.length).getBytes(),
                        data, ";".getBytes());
                buffer.appendBuffer(String.format("K9999%04d", ((byte[]) key).length).getBytes(), (byte[]) key);
            }
        } else {
            log.error("Type of parameter rsaKey Invalid, 'int' or 'byte[]'.");
            throw new TAException("Type of parameter rsaKey Invalid, 'int' or 'byte[]'.");
        }

        message = buffer.getBytes();
        int code;
        byte[] response = comm.buffSwap(message);
        if ((code = SJJ1310.Commands.CommandEW.checkResponse(response)) != 0)
        {
            log.error(SJJ1310.ErrorCodes.getInstance(code), "Generate random Failed.");
            log.debug("Message %s", message);
            log.debug("Response %s", response);
            throw new TAException(SJJ1310.ErrorCodes.getInstance(code), "Generate random Failed.");
        } else {
            buffer = new Bytes(response);
            // The first four response bytes come before the signature length field and are
            // skipped. The length itself is four characters, parsed by ReadInteger(4).
            buffer.setOffset(4);
            int signatureLength = buffer.ReadInteger(4);
            byte[] signatureData = buffer.ReadByteArray();

            // A signature whose size does not match the declared length is rejected instead of
            // being returned truncated or padded.
            if(signatureData.length != signatureLength)
            {
                log.error("Response Buffer abnormal.");
                log.debug("Message %s", message);
                log.debug("Response %s", response);
                throw new TAException("Response Buffer abnormal.");
            }

            return signatureData;
        }
    }


    // RSA验证签名
    public boolean rsaVerifySignature(Object key, int paddingMode, int rsaLeng, byte[] data, byte[] signatureData) throws TAException {
        if (rsaLeng < 1 || rsaLeng > 8) {
            String info = "Value of parameter hashFlag Invalid, between '1' and '8'.";
            log.error(info);
            throw new TAException(info);
        }

        if ((paddingMode != 0) && (paddingMode != 1))
        {
            log.error("Value of parameter paddingMode <%d> Invalid, '0' or '1'.");
            throw new TAException("Type of parameter paddingMode <%d> Invalid, '0' or '1'.");
        }

        if(data == null)
        {
            log.error("Value of parameter data Invalid, cannot be null.");
            throw new TAException("Value of parameter data Invalid, cannot be null.");
        }

        if(signatureData == null)
        {
            log.error("Value of parameter signature Invalid, cannot be null.");
            throw new TAException("Value of parameter signature Invalid, cannot be null.");
        }

        // The signature comes first and the data follows after ';'. The header holds only the
        // hash, padding mode and signature length, and the data length is its own four-digit
        // field.
        Bytes buffer = SJJ1310.Commands.CommandEY.packageBuffer(
                String.format("%02d01%02d%04d", rsaLeng, paddingMode, signatureData.length).getBytes(),
                signatureData,
                ";".getBytes(),
                String.format("%04d", data.length).getBytes(),
                data);

        byte[] message = null;
        if (key instanceof Integer) {
            // Integer key indexes are limited to 1..64 here. A byte[] key uses the reserved index
            // 9999 instead, and in this method its length is not written.
            if ((int) key > 64 || (int) key < 1) {
                String info = "Value of parameter rsaKey Invalid, between '1' and '64'";
                log.error(info);
                throw new TAException(info);
            }

            buffer.writeString(String.format(";K%04d", (int) key));
            message = buffer.getBytes();
        } else if (key instanceof byte[]) {
            // The inline key bytes follow ";K9999" directly, with no length prefix in this method.
            buffer.appendBuffer(";K9999".getBytes(), (byte[]) key);
            message = buffer.getBytes();
        }else{
            log.error("Type of parameter rsaKey Invalid, 'int' or 'byte[]'.");
            throw new TAException("Type of parameter rsaKey Invalid, 'int' or 'byte[]'.");
        }

        byte[] response = comm.buffSwap(message);
        int code;
        // Code 0 means the signature verified and code 1 means it did not match, which returns
        // false without throwing. Any other code is a device or command error and is thrown.
        if((code = SJJ1310.Commands.CommandEY.checkResponse(response)) == 0)
        {
            return true;
        }else if(code == 1){
            log.error(SJJ1310.ErrorCodes.getInstance(code), "Failed.");
            log.debug("Message %s", message);
            log.debug("Response %s", response);
            return false;
        }else{
            log.error(SJJ1310.ErrorCodes.getInstance(code), "Failed.");
            log.debug("Message %s", message);
            log.debug("Response %s", response);
            throw new TAException(SJJ1310.ErrorCodes.getInstance(code), "Failed.");
        }
    }

    // RSA验证签名
    public boolean EY_rsaVerifySignature(int rsaLeng, int paddingMode, int mgfHashFlag, byte[] OAEPdata, byte[] signatureData, byte[] data, char hashFlag, Object key) throws TAException {
        if (rsaLeng < 1 || rsaLeng > 8) {
            String info = "Value of parameter hashFlag <%d> Invalid, between '1' and '8'.";
            log.error(info, rsaLeng);
            throw new TAException(info, rsaLeng);
        }

        if ((paddingMode != 0) && (paddingMode != 1) && (paddingMode != 2))
        {
            log.error("Value of parameter padFlag Invalid, '0' or '1'.");
            throw new TAException("Type of parameter rsaKey Invalid, '0' or '1'.");
        }

        // The MGF hash flag and OAEPdata are checked only for padding mode 2, as in
        // EW_rsaGenerateSignature; the other modes send neither.
        switch (paddingMode == 2 ? mgfHashFlag : 1) {
            case 1: case 2: case 5: case 6: case 7: case 8:
                if(paddingMode == 2 && OAEPdata.length > 99)
                {
                    log.error("Length of parameter OAEPdata <%d> Invalid", OAEPdata.length);
                    throw new TAException("Length of parameter OAEPdata <%d> Invalid", OAEPdata.length);
                }
                break;
            default:
                log.error("Value of parameter MGFHashFlag <%d> Invalid", mgfHashFlag);
                throw new TAException("Type of parameter MGFHashFlag <%d> Invalid", mgfHashFlag);
        }

        if(data == null)
        {
            log.error("Value of parameter data Invalid, cannot be null.");
            throw new TAException("Value of parameter data Invalid, cannot be null.");
        }

        if(signatureData == null)
        {
            log.error("Value of parameter signature Invalid, cannot be null.");
            throw new TAException("Value of parameter signature Invalid, cannot be null.");
        }

         byte[] message = null;
        Bytes buffer = null;
        if (key instanceof Integer) {
            if ((int) key > 64 || (int) key < 1) {
                String info = "Value of parameter rsaKey Invalid, between '1' and '64'";
                log.error(info);
                throw new TAException(info);
            }

            if (paddingMode == 2) {
                buffer = SJJ1310.Commands.CommandEY.packageBuffer(String.format("%02d01%02d01%02d%02d", rsaLeng, paddingMode, mgfHashFlag, OAEPdata.length).getBytes(),
                        OAEPdata, ";".getBytes(), String.format("%04d", signatureData.length).getBytes(), signatureData,
                        ";".getBytes(),
                        String.format("%04d", data.length).getBytes(),
                        data);
                buffer.writeString(String.format(";K%04d", (int) key));
                message = buffer.getBytes();
            } else {
                // Without OAEP, the MGF and OAEP fields are left out and the signature length
                // follows straight after the padding mode.
                buffer = SJJ1310.Commands.CommandEY.packageBuffer(String.format("%02d01%02d", rsaLeng, paddingMode).getBytes(),
                        String.format("%04d", signatureData.length).getBytes(), signatureData,
                        ";".getBytes(),
                        String.format("%04d", data.length).getBytes(),
                        data);
                buffer.writeString(String.format(";K%04d", (int) key));
                message = buffer.getBytes();
            }
        } else if (key instanceof byte[]) {
            if (paddingMode == 2) {
                buffer = SJJ1310.Commands.CommandEY.packageBuffer(String.format("%02d01%02d01%02d%02d", rsaLeng, paddingMode, mgfHashFlag, OAEPdata.length).getBytes(),
                        OAEPdata, ";".getBytes(), String.format("%04d", signatureData.length).getBytes(), signatureData,
                        ";".getBytes(),
                        String.format("%04d", data.length).getBytes(),
                        data);
                buffer.appendBuffer(";K9999".getBytes(), (byte[]) key);
                message = buffer.getBytes();
            } else {
                buffer = SJJ1310.Commands.CommandEY.packageBuffer(String.format("%02d01%02d", rsaLeng, paddingMode).getBytes(),
                        String.format("%04d", signatureData.length).getBytes(), signatureData,
                        ";".getBytes(),
                        String.format("%04d", data.length).getBytes(),
                        data);
                buffer.appendBuffer(";K9999".getBytes(), (byte[]) key);
                message = buffer.getBytes();
            }
        }else{
            log.error("Type of parameter rsaKey Invalid, 'int' or 'byte[]'.");
            throw new TAException("Type of parameter rsaKey Invalid, 'int' or 'byte[]'.");
        }

        byte[] response = comm.buffSwap(message);
        int code;
        if((code = SJJ1310.Commands.CommandEY.checkResponse(response)) == 0)
        {
            return true;
        }else if(code == 1){
            // A code of 1 means the signature was not valid. This method returns false without
            // logging, unlike rsaVerifySignature.
            return false;
        }else{
            log.error(SJJ1310.ErrorCodes.getInstance(code), "Failed.");
            log.debug("Message %s", message);
            log.debug("Response %s", response);
            throw new TAException(SJJ1310.ErrorCodes.getInstance(code), "Failed.");
        }
    }

    // 产生SM2签名
    public byte[] E5_genSM2Signature_1(byte[] userId, byte[] data, int index, byte[] key, byte[] rootKey, int type) throws TAException
    {
        // A null user ID is treated as empty, so the frame carries a user ID length of "0000".
        if(userId == null){
            userId = new byte[] {};
        }

        if(userId.length > 32)
        {
            log.error("Length of parameter userId <%d> Invalid.", userId.length);
            throw new TAException("Length of parameter userId <%d> Invalid.", userId.length);
        }

        // Data is capped at 1984 bytes. Data must not be null, because its length is read with no
        // check first.
        if(data.length > 1984)
        {
            log.error("Length of parameter data <%d> Invalid.", data.length);
            throw new TAException("Length of parameter data <%d> Invalid.", data.length);
        }

        // && binds tighter than ||, so this accepts 1..64 or exactly 9999. Every other index is
        // rejected.
        if(index < 1 || index > 64 && index != 9999)
        {
            log.error("Value of parameter SM2Index <%d> Invalid.", index);
            throw new TAException("Value of parameter SM2Index <%d> Invalid.", index);
        }


        if(index == 9999)
        {
        // A byte[] never equals a String, so the equals("") check never matches. Only null is
        // caught here, and an empty array passes.
        if(key == null || key.equals(""))
        {
            int keyLength = key == null ? 0 : key.length;
            log.error("Value of parameter SM2PublicKey <%d> Invalid.", keyLength);
            throw new TAException("Value of parameter SM2PublicKey <%d> Invalid.", keyLength);
        }


        if(rootKey == null || rootKey.equals(""))
        {
            int rootKeyLength = rootKey == null ? 0 : rootKey.length;
            log.error("Value of parameter privateKey <%d> Invalid.", rootKeyLength);
            throw new TAException("Value of parameter privateKey <%d> Invalid.", rootKeyLength);
        }
    }

   if(type !=0 && type !=1){
            log.error("Value of parameter codeFormat <%d> Invalid.", type);
            throw new TAException("Value of parameter codeFormat <%d> Invalid.", type);
        }

        byte[] message = null;
        Bytes buffer = null;

        if(index == 9999)
        {

            // The header is "20", then "07", then the four-digit user ID length. The two fixed
            // values are sent as given.
            buffer = SJJ1310.Commands.CommandE5.packageBuffer("%s%s%04d", String.valueOf(20), String.format("%02d", 7),
                    userId.length);// 用户ID长度
            buffer.writeBytes(userId);      //ID
            buffer.writeString(";");//分隔符
            buffer.writeString("%04d", data.length); //数据长度
            buffer.writeBytes(data);             //数据
            buffer.writeString(";");//分隔符
            buffer.writeString("K");//索引类型
            buffer.writeString(String.format("%04d", index));
            // With index 9999 the public key bytes follow "K9999" with no length prefix. The
            // private key after it does carry a four-digit length.
            buffer.writeBytes(key);
            buffer.writeString("%04d",rootKey.length);     //私钥长度
            buffer.writeBytes(rootKey);
            // The one-digit type flag (0 or 1) ends the frame in both branches.
            buffer.writeString("%1d", type);
        }else{

            buffer = SJJ1310.Commands.CommandE5.packageBuffer("%s%s%04d", String.valueOf(20), String.format("%02d", 7), userId.length);// 用户ID长度
            buffer.writeBytes(userId);      //ID
            buffer.writeString(";");
            buffer.writeString("%04d", data.length);
            buffer.writeBytes(data);
            buffer.writeString(";");//分隔符
            buffer.writeString("K");//索引类型
            buffer.writeString(String.format("%04d", index));
            buffer.writeString("%1d", type);
        }

        message = buffer.getBytes();
        int code;
        byte[] response = comm.buffSwap(message);
        if ((code = SJJ1310.Commands.CommandE5.checkResponse(response)) != 0)
        {
            log.error(SJJ1310.ErrorCodes.getInstance(code), "Failed.");
            log.debug("Message %s", message);
            log.debug("Response %s", response);
            throw new TAException(SJJ1310.ErrorCodes.getInstance(code), "Failed.");
        } else {
            buffer = new Bytes(response);
            buffer.setOffset(4);
            // This parses the four-character length as text with Integer.parseInt. A non-digit
            // field throws NumberFormatException rather than TAException.
            int signatureLength = Integer.parseInt(buffer.ReadString(4));

            byte[] signatureData = buffer.ReadByteArray();
            // A null or mismatched signature body is treated as a malformed response.
            if(signatureData == null || signatureData.length != signatureLength)
            {
                log.error("Response Buffer abnormal.");
                log.debug("Message %s", message);
                log.debug("Response %s", response);
                throw new TAException("Response Buffer abnormal.");
            }

            return signatureData;
        }
    }

	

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
		
		// Status 01 (not verified) is returned as 1, like 00 as 0.
		if (retVal != 0 && retVal != 1) {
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

	/**
	 * 根据用户的椭圆曲线类型随机产生临时的密钥对。并用对方用户证书或由CA颁发的证书保护密钥对拷贝，产生ASK和ANS数据，第一步产生ASK.
	 * @param hashAlg 摘要算法
	 * @param curveFlag 曲线标识 SM2:3
	 * @param publicKeyANS 接收端的用户证书
	 * @param keyTypeCode 保护密钥的密钥类型代码
	 * @param keyTypeChar 保护密钥的密钥索引标识
	 * @return 00:Data Data
	 * <ul>
	 * 		<li>Data1:ASK</li>
	 * 		<li>Data2:保护密钥组，中间是加密密钥，后面是校验密钥</li>
	 * 		<li>Data3:加密保护密钥的IV</li>
	 * </ul>
	 * @throws TAException 
	 */
	public ArrayList<Object> F1_EckaEgConsultASK(int hashAlg,int curveFlag,byte[] publicKeyANS,int keyTypeCode,char keyTypeChar) throws TAException{
		// Two-digit fields: hashAlg and curveFlag are written with %02d, so only 0 to 99 fit.
		if(hashAlg < 0 || hashAlg > 99){
			log.error("Value of parameter hashAlg <%d> Invalid.",hashAlg);
			throw new TAException("Value of parameter hashAlg <%d> Invalid.",hashAlg);
		}
		
		if(curveFlag < 0 || curveFlag > 99){
			log.error("Value of parameter curveFlag <%d> Invalid.",curveFlag);
			throw new TAException("Value of parameter curveFlag <%d> Invalid.",curveFlag);
		}

		if(publicKeyANS == null){
			log.error("Parameter publicKeyANS=<null> Invalid.");
			throw new TAException("Parameter publicKeyANS=<null> Invalid.");
		}

		// keyTypeCode is written as three hex digits, so the range is 0 to 0xFFF.
		if(keyTypeCode < 0 || keyTypeCode > 4095){
			log.error("Parameter keyType=<0x%3X> Invalid.",keyTypeCode);
			throw new TAException("Parameter keyType=<0x%3X> Invalid.",keyTypeCode);
		}
		
		// The key type letter is a single uppercase character appended right after the hex code.
		if(keyTypeChar < 'A' || keyTypeChar > 'Z'){
			log.error("Parameter keyType=<%c> Invalid.",keyTypeChar);
			throw new TAException("Parameter keyType=<%c> Invalid.",keyTypeChar);
		}

		Bytes request = SJJ1310.Commands.CommandF1.packageBuffer("%02d%02d",hashAlg,curveFlag);
		request.writeBytes(publicKeyANS);
		request.writeString("%03X%c", keyTypeCode,keyTypeChar);
		
		byte[] buff = request.getBytes();
		byte[] response = comm.buffSwap(buff);

		int checkResponse = SJJ1310.Commands.CommandF1.checkResponse(response);
		// A nonzero code means the device rejected the command; the raw request and reply go only
		// to debug logging.
		if(checkResponse != 0){
			log.error(SJJ1310.ErrorCodes.getInstance(checkResponse),"Failed.");
			log.debug("Message %s",buff);
			log.debug("Response %s",response);
			throw new TAException(SJJ1310.ErrorCodes.getInstance(checkResponse),"Failed.");
		}

		Bytes ret = new Bytes(response);
		// Skips the 4-byte reply header before the payload.
		ret.setOffset(4);
		ArrayList<Object> result = new ArrayList<Object>();
		// ASK is DER-encoded, so its length comes from its own header; the rest is the key group
		// followed by a fixed 16-character IV.
		result.add(ret.ReadByteArray(ret.calcDerBuffLength()));
		result.add(ret.ReadString(ret.remainLength()-16));
		result.add(ret.ReadString(16));
		
		return result;
	}

	
	/**
	 * 根据用户的椭圆曲线类型随机产生临时的密钥对。并用对方用户证书或由CA颁发的证书保护密钥对拷贝，产生ASK和ANS数据，第二步产生ANS.
	 * @param hashAlg 摘要算法
	 * @param curveFlag 曲线标识 SM2:3
	 * @param publicKeyASK 发起端的用户证书
	 * @param privateKey 内部椭圆曲线密钥索引(1-64)/或私钥值(byte[])
	 * @param keyTypeCode 保护密钥的密钥类型代码
	 * @param keyTypeChar 保护密钥的密钥索引标识
	 * @return 00:Data Data
	 * <ul>
	 * 		<li>Data1:保护密钥组，中间是加密密钥，后面是校验密钥</li>
	 * 		<li>Data2:加密保护密钥的IV</li>
	 * </ul>
	 * @throws TAException 
	 */
	public ArrayList<String> F2_EckaEgConsultANS(int hashAlg,int curveFlag,byte[] publicKeyASK,Object privateKey,int keyTypeCode,char keyTypeChar) throws TAException{
		if(hashAlg < 0 || hashAlg > 99){
			log.error("Value of parameter hashAlg <%d> Invalid.",hashAlg);
			throw new TAException("Value of parameter hashAlg <%d> Invalid.",hashAlg);
		}
		
		if(curveFlag < 0 || curveFlag > 99){
			log.error("Value of parameter curveFlag <%d> Invalid.",curveFlag);
			throw new TAException("Value of parameter curveFlag <%d> Invalid.",curveFlag);
		}

		if(publicKeyASK == null){
			log.error("Parameter publicKeyASK=<null> Invalid.");
			throw new TAException("Parameter publicKeyASK=<null> Invalid.");
		}


		
		if(keyTypeCode < 0 || keyTypeCode > 4095){
			log.error("Parameter keyType=<0x%3X> Invalid.",keyTypeCode);
			throw new TAException("Parameter keyType=<0x%3X> Invalid.",keyTypeCode);
		}
		
		if(keyTypeChar < 'A' || keyTypeChar > 'Z'){
			log.error("Parameter keyType=<%c> Invalid.",keyTypeChar);
			throw new TAException("Parameter keyType=<%c> Invalid.",keyTypeChar);
		}

		Bytes request = SJJ1310.Commands.CommandF2.packageBuffer("%02d%02d",hashAlg,curveFlag);
		request.writeBytes(publicKeyASK);
		
		if(privateKey instanceof Integer){
			if(((Integer)privateKey) > 64 || ((Integer)privateKey) < 1){
				log.error("Value of parameter privateKey Invalid, between '1' and '64'");
				throw new TAException("Value of parameter privateKey Invalid, between '1' and '64'");
			}
			// An index is sent as four digits, e.g. 5 becomes "0005".
			request.writeString(String.format("%04d",(Integer)privateKey));
		}else if(privateKey instanceof byte[]){
			// A key value is sent as index 9999 followed by a 4-digit length and the raw bytes,
			// e.g. a 32-byte key becomes "99990032" plus the key.
			request.appendBuffer(String.format("9999%04d",((byte[])privateKey).length).getBytes(),((byte[])privateKey));
		}else{
			// Any type other than Integer or byte[], including null, is rejected.
			log.error("Type of parameter privateKey Invalid, 'int' or 'String'.");
			throw new TAException("Type of parameter privateKey Invalid, 'int' or 'String'.");
		}
		
		request.writeString("%03X%c", keyTypeCode,keyTypeChar);
		
		byte[] buff = request.getBytes();
		byte[] response = comm.buffSwap(buff);

		int checkResponse = SJJ1310.Commands.CommandF2.checkResponse(response);
		if(checkResponse != 0){
			log.error(SJJ1310.ErrorCodes.getInstance(checkResponse),"Failed.");
			log.debug("Message %s",buff);
			log.debug("Response %s",response);
			throw new TAException(SJJ1310.ErrorCodes.getInstance(checkResponse),"Failed.");
		}

		Bytes ret = new Bytes(response);
		ret.setOffset(4);
		ArrayList<String> result = new ArrayList<String>();
		// No ASK here: after the 4-byte header the reply is only the key group followed by a fixed
		// 16-character IV.
		result.add(ret.ReadString(ret.remainLength()-16));
		result.add(ret.ReadString(16));
		
		return result;
	}
	
	
	/**
	 * 产生SM2密钥对.
	 * @return 返回公钥私钥数据
	 * @throws TAException 
	 */
	public ArrayList<byte[]> E8_genSM2KeyPair() throws TAException{
		byte[] buff = SJJ1310.Commands.CommandE8.packageBuffer("07").getBytes();
		byte[] response = comm.buffSwap(buff);
		
		int checkResponse = SJJ1310.Commands.CommandE8.checkResponse(response);
		if(checkResponse != 0){
			log.error(SJJ1310.ErrorCodes.getInstance(checkResponse),"Failed.");
			log.debug("Message %s",buff);
			log.debug("Response %s",response);
			throw new TAException(SJJ1310.ErrorCodes.getInstance(checkResponse),"Failed.");
		}
		Bytes ret = new Bytes(response);
		ret.setOffset(4);
		ArrayList<byte[]> result = new ArrayList<byte[]>();
		result.add(ret.ReadByteArray(32));
		result.add(ret.ReadByteArray(32));
		result.add(ret.ReadByteArray(32));
		// Exactly three 32-byte fields are expected after the header; extra bytes mean an
		// unexpected layout and are rejected.
		if(ret.remainLength() != 0){
			log.error(ErrorCodes.FRMERR_PARAMETER_VALUE, "read result <%d> Faild.",ret.remainLength());
			throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE, "read result <%d> Faild.",ret.remainLength());
		}		
		return result;
	}

	
	/**
	 * 产生rsa密钥对.
	 * @param Bits 模长
	 * @param exponent 公钥指数 只能是3或65537 
	 * @return byte[][0]:Bits/8字节的数据
	 * 		<ul>
	 * 			<li>byte[][1]:4字节的数据 </li>
	 * 			<li>byte[][2]:Bits/8字节的数据 </li>
	 *  		<li>byte[][3]-byte[][7]:其余数据平分的5段 </li>
	 *  	</ul>
	 * @throws TAException 
	 */
	public ArrayList<byte[]> EH_genRSAKeyPair(int Bits,int exponent) throws TAException{
		if(exponent != 3  && exponent != 65537) {
			log.error(ErrorCodes.FRMERR_PARAMETER_LENGTH,"Length of exponent<%d> Invalid.",exponent);
			throw new TAException(ErrorCodes.FRMERR_PARAMETER_LENGTH,"Length of exponent<%d> Invalid.",exponent);
		}
		Bytes buff = SJJ1310.Commands.CommandEH.packageBuffer("%04d", Bits);
		switch (exponent) {
		case 3:
			// Exponent is sent as a 4-digit byte count followed by the raw big-endian bytes: 3
			// goes as 2 bytes, 65537 as 3 bytes.
			buff.writeString("%04d", 2);
			buff.writeBytes(Forms.hexStringToByte("0003"));
			break;
		case 65537:
			buff.writeString("%04d", 3);
			buff.writeBytes(Forms.hexStringToByte("010001"));
			break;
		// Unreachable, since the check above only lets 3 and 65537 through.
		default:
			break;
		}
		
		byte[] request = buff.getBytes();
		byte[] response = comm.buffSwap(request);
		
		int checkResponse = SJJ1310.Commands.CommandEH.checkResponse(response);
		if(checkResponse != 0){
			log.error(SJJ1310.ErrorCodes.getInstance(checkResponse),"Failed.");
			log.debug("Message %s",request);
			log.debug("Response %s",response);
			throw new TAException(SJJ1310.ErrorCodes.getInstance(checkResponse),"Failed.");
		}
		Bytes ret = new Bytes(response);
		ret.setOffset(4);
		ArrayList<byte[]> result = new ArrayList<byte[]>();
		// Field widths follow the modulus: with Bits 2048, fields 0 and 2 take 256 bytes each and
		// field 1 takes 4.
		result.add(ret.ReadByteArray(Bits/8));
		result.add(ret.ReadByteArray(4));
		result.add(ret.ReadByteArray(Bits/8));
		
		// The remaining bytes are split into five equal parts; a remainder not divisible by 5 is
		// left unread and fails the length check below.
		int otherLen = ret.remainLength();  //其他的数据长度
		result.add(ret.ReadByteArray(otherLen/5));
		result.add(ret.ReadByteArray(otherLen/5));
		result.add(ret.ReadByteArray(otherLen/5));
		result.add(ret.ReadByteArray(otherLen/5));
		result.add(ret.ReadByteArray(otherLen/5));

		// Any leftover byte means the reply did not match the expected layout, so it is rejected
		// rather than truncated.
		if(ret.remainLength() != 0){
			log.error(ErrorCodes.FRMERR_PARAMETER_VALUE, "result of Response  <%d>Faild.",ret.remainLength());
			throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE, "result of Response  <%d>Faild.",ret.remainLength());
		}	
		return result;
	}
	 
	/**
	 * 导入SM2秘钥对，存储到指定的索引位置，并可增加关键字，便于密钥搜索.
	 * @param publicKey  SM2公钥
	 * @param privateKey SM2私钥
	 * @param keyIndex 秘钥索引 1-64
	 * @param keyTag 关键字
	 * @return 秘钥索引值
	 * @throws TAException 
	 */
	public int  E1_loadSM2KeyPair(byte[] publicKey,byte[] privateKey,int keyIndex,String keyTag) throws TAException{
		
		if(keyIndex < 1 || keyIndex > 64){
			log.error("Value of parameter keyIndex <%04d> Invalid.",keyIndex);
			throw new TAException("Value of parameter keyIndex <%04d> Invalid.",keyIndex);
		}
		// The tag length is written as two digits, so the limit of 16 keeps it within that field.
		if(keyTag != null && keyTag.length() > 16){
			log.error("Value of parameter keyTag <%s> Invalid.",keyTag);
			throw new TAException("Value of parameter keyTag <%s> Invalid.",keyTag);
		}
		// A null or empty tag is sent as length "00" with no tag bytes.
		String kt = "";
		if(keyTag == null || keyTag.length() == 0){
			kt = "";
		}else{
			kt = keyTag;
		}
		Bytes bb = SJJ1310.Commands.CommandE1.packageBuffer("07");
		bb.writeBytes(publicKey);
		// Unlike the public key, the private key is length-prefixed with four digits; a null
		// privateKey throws NullPointerException here.
		bb.writeString("%04d", privateKey.length);
		bb.writeBytes(privateKey);
		bb.writeString("%04d",keyIndex);
		bb.writeString("%02d", kt.length());
		bb.writeString(kt);
		byte[] buff = bb.getBytes();
		byte[] response = comm.buffSwap(buff);
		
		int checkResponse = SJJ1310.Commands.CommandE1.checkResponse(response);
		if(checkResponse != 0){
			log.error(SJJ1310.ErrorCodes.getInstance(checkResponse),"Failed.");
			log.debug("Message %s",buff);
			log.debug("Response %s",response);
			throw new TAException(SJJ1310.ErrorCodes.getInstance(checkResponse),"Failed.");
		}	
		return keyIndex;
	}
	
	/**
	 * 获取指定索引的SM2公钥.
	 * @param keyIndex 秘钥索引值
	 * @return 公钥数据
	 * @throws TAException 
	 */
	public byte[] E2_getSM2PublicKey(int keyIndex) throws TAException{
		// Only stored key slots 1 to 64 exist; the index is sent as four digits after "K".
		if(keyIndex < 1 || keyIndex > 64){
			log.error("Value of parameter keyIndex <%04d> Invalid.",keyIndex);
			throw new TAException("Value of parameter keyIndex <%04d> Invalid.",keyIndex);
		}
		
		Bytes buff = SJJ1310.Commands.CommandE2.packageBuffer("K");
		buff.writeString("%04d", keyIndex);
		byte[] request = buff.getBytes();
		byte[] response = comm.buffSwap(request);
		
		int checkResponse = SJJ1310.Commands.CommandE2.checkResponse(response);
		if(checkResponse != 0){
			log.error(SJJ1310.ErrorCodes.getInstance(checkResponse),"Failed.");
			log.debug("Message %s",request);
			log.debug("Response %s",response);
			throw new TAException(SJJ1310.ErrorCodes.getInstance(checkResponse),"Failed.");
		}	
		Bytes ret = new Bytes(response);
		ret.setOffset(4);
		// Everything after the 4-byte header is returned as the public key, without a length
		// check.
		return ret.ReadByteArray();
	}
	
	/**
	 * 使用SM2公钥加密数据并 返回pkcs7数字信封数据.
	 * @param Input 输入数据 长度1-1900个字节 
	 * @param key 秘钥索引(1-64)/或公钥值(byte[])
	 * @return 数字信封数据
	 * @throws TAException 
	 */
	public byte[] E3_encDataBySM2PublicKey(byte[] Input,Object key) throws TAException{
		
		// The data length is sent as four digits; 1 to 1900 keeps it within that field. A null
		// Input throws NullPointerException.
		if(Input.length < 1 || Input.length > 1900){
			log.error("Value of parameter data <%04d> Invalid.",Input.length);
			throw new TAException("Value of parameter data <%04d> Invalid.",Input.length);
		}
		Bytes bb = null;
		byte [] buff = null;
		if(key instanceof Integer){
			if(((Integer)key) > 64 || ((Integer)key) < 1){
				log.error("Value of parameter key Invalid, between '1' and '64'");
				throw new TAException("Value of parameter key Invalid, between '1' and '64'");
			}
			bb = SJJ1310.Commands.CommandE3.packageBuffer("07");
			bb.writeString("%04d",Input.length);
			bb.writeBytes(Input);
			// The index form ends in ";K", four digits and a trailing "0", e.g. index 7 gives
			// ";K00070".
			bb.writeString(String.format(";K%04d0",((Integer)key)));
			buff = bb.getBytes();
		}else if(key instanceof byte[]){
			bb = SJJ1310.Commands.CommandE3.packageBuffer("07");
			bb.writeString("%04d",Input.length);
			bb.writeBytes(Input);
			// A public key value uses index 9999 and is written raw with no length prefix,
			// followed by the same trailing "0".
			bb.appendBuffer(";K9999".getBytes(),((byte[])key),"0".getBytes());
			buff = bb.getBytes();
		}else{
			log.error("Type of parameter key Invalid, 'int' or 'byte[]'.");
			throw new TAException("Type of parameter key Invalid, 'int' or 'byte[]'.");
		}
			
		byte[] response = comm.buffSwap(buff);
		
		int checkResponse = SJJ1310.Commands.CommandE3.checkResponse(response);
		if(checkResponse != 0){
			log.error(SJJ1310.ErrorCodes.getInstance(checkResponse),"Failed.");
			log.debug("Message %s",buff);
			log.debug("Response %s",response);
			throw new TAException(SJJ1310.ErrorCodes.getInstance(checkResponse),"Failed.");
		}	
		Bytes ret = new Bytes(response);
		ret.setOffset(4);
		// The reply carries a 4-digit declared length; the rest of the buffer must match it
		// exactly or the reply is rejected.
		int len = ret.ReadInteger(4);
		byte[] result = ret.ReadByteArray();
		if(result.length != len){
			log.error("Response Buffer abnormal.");
			log.debug("Message %s",buff);
			log.debug("Response %s",response);
			throw new TAException("Response Buffer abnormal.");
		}
			
		return result;
	}
	
	/**
	 * 使用ECC公钥加密数据并 返回pkcs7数字信封数据.
	 * @param Input 需要加密的数据，长度最多可到1900个字节
	 * @param curveFlag 椭圆曲线标志 01 ：中兴微 02 ：ANSI9.62 03 ：SM2
	 * @param key 秘钥索引1-64/或公钥字节数组
	 * @return 输出pkcs7数字信封数据
	 * @throws TAException 
	 */
	public byte[] E3_encDataByECCPublicKey(byte[] Input,int curveFlag,Object key) throws TAException{
		
		if(Input.length < 1 || Input.length > 1900){
			log.error("Value of parameter data <%04d> Invalid.",Input.length);
			throw new TAException("Value of parameter data <%04d> Invalid.",Input.length);
		}
		Bytes bb = null;
		byte [] buff = null;
		if(key instanceof Integer){
			if(((Integer)key) > 64 || ((Integer)key) < 1){
				log.error("Value of parameter key Invalid, between '1' and '64'");
				throw new TAException("Value of parameter key Invalid, between '1' and '64'");
			}
			bb = SJJ1310.Commands.CommandE3.packageBuffer("%02d", curveFlag);
			bb.writeString("%04d",Input.length);
			bb.writeBytes(Input);
			bb.writeString(String.format(";K%04d0",((Integer)key)));
			buff = bb.getBytes();
		}else if(key instanceof byte[]){
			bb = SJJ1310.Commands.CommandE3.packageBuffer();
			// curveFlag is written as two digits, so values above 99 would widen the field; it is
			// not range-checked here.
			bb.writeString("%02d%04d",curveFlag,Input.length);
			bb.writeBytes(Input);
			bb.appendBuffer(";K9999".getBytes(),((byte[])key),"0".getBytes());
			buff = bb.getBytes();
		}else{
			log.error("Type of parameter key Invalid, 'int' or 'byte[]'.");
			throw new TAException("Type of parameter key Invalid, 'int' or 'byte[]'.");
		}
			
		byte[] response = comm.buffSwap(buff);
		
		int checkResponse = SJJ1310.Commands.CommandE3.checkResponse(response);
		if(checkResponse != 0){
			log.error(SJJ1310.ErrorCodes.getInstance(checkResponse),"Failed.");
			log.debug("Message %s",buff);
			log.debug("Response %s",response);
			throw new TAException(SJJ1310.ErrorCodes.getInstance(checkResponse),"Failed.");
		}	
		Bytes ret = new Bytes(response);
		ret.setOffset(4);
		int len = ret.ReadInteger(4);
		byte[] result = ret.ReadByteArray();
		if(result.length != len){
			log.error("Response Buffer abnormal.");
			log.debug("Message %s",buff);
			log.debug("Response %s",response);
			throw new TAException("Response Buffer abnormal.");
		}
			
		return result;
	}
	
	/**
	 * 使用SM2私钥解密pkcs7数字信封数据.
	 * @param Input data长度97-1906个字节
	 * @param key 秘钥索引(1-64)/或私钥值(byte[])
	 * @return 解密后的数据
	 * @throws TAException 
	 */
	public byte[] E4_decDataBySM2privateKey(byte[] Input,Object key) throws TAException{
		
		// The lower bound of 97 bytes comes from the envelope format; shorter input cannot hold a
		// whole envelope.
		if(Input.length < 97 || Input.length > 1906){
			log.error("Length of parameter data <%04d> Invalid.",Input.length);
			throw new TAException("Length of parameter data <%04d> Invalid.",Input.length);
		}
		Bytes bb = null;
		byte [] buff = null;
		if(key instanceof Integer){
			if(((Integer)key) > 64 || ((Integer)key) < 1){
				log.error("Value of parameter key Invalid, between '1' and '64'");
				throw new TAException("Value of parameter key Invalid, between '1' and '64'");
			}
			// The prefix differs from encryption: "070" here versus "07" there.
			bb = SJJ1310.Commands.CommandE4.packageBuffer("070");
			bb.writeString("%04d",Input.length);
			bb.writeBytes(Input);
			// Unlike encryption, the index form has no trailing "0".
			bb.writeString(String.format(";K%04d",((Integer)key)));
			buff = bb.getBytes();
		}else if(key instanceof byte[]){
			bb = SJJ1310.Commands.CommandE4.packageBuffer("070");
			bb.writeString("%04d",Input.length);
			bb.writeBytes(Input);
			// A private key value is length-prefixed after 9999, unlike the raw public key in
			// encryption.
			bb.appendBuffer(";K9999".getBytes(), String.format("%04d",((byte[])key).length).getBytes(),((byte[])key));
			buff = bb.getBytes();
		}else{
			log.error("Type of parameter key Invalid, 'int' or 'byte[]'.");
			throw new TAException("Type of parameter key Invalid, 'int' or 'byte[]'.");
		}
			
		byte[] response = comm.buffSwap(buff);
		
		int checkResponse = SJJ1310.Commands.CommandE4.checkResponse(response);
		if(checkResponse != 0){
			log.error(SJJ1310.ErrorCodes.getInstance(checkResponse),"Failed.");
			log.debug("Message %s",buff);
			log.debug("Response %s",response);
			throw new TAException(SJJ1310.ErrorCodes.getInstance(checkResponse),"Failed.");
		}	
		Bytes ret = new Bytes(response);
		ret.setOffset(4);
		int len = ret.ReadInteger(4);
		byte[] result = ret.ReadByteArray();
		if(result.length != len){
			log.error("Response Buffer abnormal.");
			log.debug("Message %s",buff);
			log.debug("Response %s",response);
			throw new TAException("Response Buffer abnormal.");
		}
			
		return result;
	}

    /**
     * Decrypts data with an ECC private key. The key is given either as a stored key index
     * (Integer) or as key bytes (byte[]); any other type is rejected. Both paths return the
     * plaintext only after its length matches the length the device reports.
     */
    public byte[] E4_decDataByECCprivateKey(byte[] data, int keyFactorFlag, Object privateKey)
            throws TAException {
        // Check argument
        if (data.length < 97 || data.length > 1906) {
            log.error("Length of parameter data <%04d> Invalid.", data.length); //$NON-NLS-1$
            throw new TAException("Length of parameter data <%04d> Invalid.", data.length); //$NON-NLS-1$
        }

        Object obejct = null;
        if (privateKey instanceof Integer) {
            // A stored key index must be 1 to 64. It is sent as "K" plus four digits, for example
            // 7 becomes ";K0007".
            if ((Integer) privateKey > 64 || (Integer) privateKey < 1) {
                log.error("Value of parameter key Invalid, between '1' and '64'"); //$NON-NLS-1$
                throw new TAException("Value of parameter key Invalid, between '1' and '64'"); //$NON-NLS-1$
            }

            Bytes message = SJJ1310.Commands.CommandE4.packageBuffer();
            // The request header is keyFactorFlag as two digits, a literal "0", then the data
            // length as four digits. For example, flag 1 with 97 bytes gives "010" followed by
            // "0097".
            message.writeString("%02d0%04d", keyFactorFlag, data.length);
            message.writeBytes(data);
            message.writeString(String.format(";K%04d", (Integer) privateKey));
            byte[] buffer = message.getBytes();

            byte[] response = comm.buffSwap(buffer);
            int state = SJJ1310.Commands.CommandE4.checkResponse(response);
            if (state != 0) {
                log.error(SJJ1310.ErrorCodes.getInstance(state), "Failed."); //$NON-NLS-1$
                log.debug("Message %s", buffer); //$NON-NLS-1$
                log.debug("Response %s", response); //$NON-NLS-1$
                throw new TAException(SJJ1310.ErrorCodes.getInstance(state), "Failed."); //$NON-NLS-1$
            }

            Bytes resBuffer = new Bytes(response);
            // Skip the 4-byte response header. What follows is a 4-digit length and then the
            // plaintext, which must be exactly that long.
            resBuffer.setOffset(4);
            int sLen = resBuffer.ReadInteger(4);
            byte[] output = resBuffer.ReadByteArray();
            if (output.length != sLen) {
                log.error("Response Buffer abnormal."); //$NON-NLS-1$
                log.debug("Message %s", buffer); //$NON-NLS-1$
                log.debug("Response %s", response); //$NON-NLS-1$
                throw new TAException("Response Buffer abnormal."); //$NON-NLS-1$
            }

            return output;
        } else if (privateKey instanceof byte[]) {
            Bytes message = SJJ1310.Commands.CommandE4.packageBuffer("%02d0", keyFactorFlag); //$NON-NLS-1$
            message.writeString("%04d", data.length); //$NON-NLS-1$
            message.writeBytes(data);
            // "K9999" in place of an index marks an inline key. It is followed by the key length
            // as four digits and then the raw key bytes, for example a 32-byte key gives
            // ";K99990032" plus the key.
            message.appendBuffer((";K9999").getBytes(), (String.format("%04d", ((byte[]) privateKey).length)).getBytes(), //$NON-NLS-1$ //$NON-NLS-2$
                    ((byte[]) privateKey));
            byte[] buffer = message.getBytes();

            byte[] response = comm.buffSwap(buffer);
            int state = SJJ1310.Commands.CommandE4.checkResponse(response);
            if (state != 0) {
                log.error(SJJ1310.ErrorCodes.getInstance(state), "Failed."); //$NON-NLS-1$
                log.debug("Message %s", buffer); //$NON-NLS-1$
                log.debug("Response %s", response); //$NON-NLS-1$
                throw new TAException(SJJ1310.ErrorCodes.getInstance(state), "Failed."); //$NON-NLS-1$
            }

            Bytes resBuffer = new Bytes(response);
            resBuffer.setOffset(4);
            int sLen = resBuffer.ReadInteger(4);
            byte[] output = resBuffer.ReadByteArray();
            if (output.length != sLen) {
                log.error("Response Buffer abnormal."); //$NON-NLS-1$
                log.debug("Message %s", buffer); //$NON-NLS-1$
                log.debug("Response %s", response); //$NON-NLS-1$
                throw new TAException("Response Buffer abnormal."); //$NON-NLS-1$
            }

            return output;
        } else {
            log.error("Type of parameter key Invalid, 'int' or 'byte[]'."); //$NON-NLS-1$
            throw new TAException("Type of parameter key Invalid, 'int' or 'byte[]'."); //$NON-NLS-1$
        }
    }

    /**
     * Builds a key from 2 to 8 components under the given key. Returns the key text and a trailing
     * 16-character value.
     */
    public String[] AM_SessionKey(int pinKeyID, char wkType, String[] keyComps) throws TAException {
        // Out-of-range input returns null instead of throwing, so callers must check for null.
        // 4095 is the largest value that fits the three hex digits used for pinKeyID.
        if (pinKeyID < 0 || pinKeyID > 4095 ||
                keyComps.length < 2 || keyComps.length > 8) {
            return null;
        }

        // The component count is written as two digits, for example 3 becomes "03". Each component
        // then follows in order with no separator.
        Bytes message = SJJ1310.Commands.CommandAM.packageBuffer("%03X%c00%02d", pinKeyID, wkType, keyComps.length); //$NON-NLS-1$
        for (String comp : keyComps) {
            message.writeString(comp);
        }
        byte[] buffer = message.getBytes();
        message = null;

        byte[] response;
        int state = 0;
        response = comm.buffSwap(buffer);

        state = SJJ1310.Commands.CommandAM.checkResponse(response);
        if (state != 0) {
            StringBuilder desc = new StringBuilder();
            // On failure the exception text lists the parameters sent, to help tie the error code
            // to the request.
            desc.append(String.format("Parameters: keyType=%03X, keyAlg=%c, comps=<", pinKeyID, wkType)); //$NON-NLS-1$
            for (String comp : keyComps) {
                desc.append(" " + comp);
            } desc.append(">");
            throw new TAException(SJJ1310.ErrorCodes.getInstance(state), desc.toString());
        }

        String[] output = new String[2];
        Bytes resBuffer = new Bytes(response);
        resBuffer.setOffset(4);
        // Everything after the header except the last 16 characters is the key. The last 16
        // characters go into output[1].
        output[0] = resBuffer.ReadString(resBuffer.remainLength() - 16);
        output[1] = resBuffer.ReadString();

        return output;
    }

    /**
     * Re-wraps a key from srcKeyType to dstKeyType. srcKey is either a stored index (Integer) or
     * key text (String).
     */
    public String[] AN_keyTypeTransfer(int srcKeyType, Object srcKey, int dstKeyType, char wkType)
            throws TAException {
        Bytes message = null;
        Object obejct = null;
        if (srcKey instanceof Integer) {
            // An index is sent as "K" plus four digits after the source type, for example type
            // 0x001 with index 12 gives "001K0012".
            message = SJJ1310.Commands.CommandAN.packageBuffer("%03XK", srcKeyType); //$NON-NLS-1$
            message.writeString("%04d", srcKey); //$NON-NLS-1$
            message.writeString("%03X", dstKeyType); //$NON-NLS-1$
            message.writeString(String.valueOf(wkType));
        } else if (srcKey instanceof String) {
            // Key text is written exactly as given, directly after the type, with no "K" marker.
            message = SJJ1310.Commands.CommandAN.packageBuffer("%03X", srcKeyType); //$NON-NLS-1$
            message.writeString((String) srcKey);
            message.writeString("%03X", dstKeyType); //$NON-NLS-1$
            message.writeString(String.valueOf(wkType));
        } else {
            log.error("Type of parameter srcKey Invalid, 'int' or 'String'."); //$NON-NLS-1$
            throw new TAException("Type of parameter srcKey Invalid, 'int' or 'String'."); //$NON-NLS-1$
        }
        byte[] buffer = message.getBytes();
        message = null;

        byte[] response = comm.buffSwap(buffer);
        int state = SJJ1310.Commands.CommandAN.checkResponse(response);
        if (state != 0) {
            log.error(SJJ1310.ErrorCodes.getInstance(state), "Failed."); //$NON-NLS-1$
            log.debug("Message %s", buffer); //$NON-NLS-1$
            log.debug("Response %s", response); //$NON-NLS-1$
            throw new TAException(SJJ1310.ErrorCodes.getInstance(state), "Failed."); //$NON-NLS-1$
        }

        Bytes resBuffer = new Bytes(response);
        resBuffer.setOffset(4);
        String[] output = new String[2];
        // As in AM, the final 16 characters are split off into output[1].
        output[0] = resBuffer.ReadString(resBuffer.remainLength() - 16);
        // The accepted lengths are one leading character followed by 16, 32, 48 or 64 characters.
        // Any other length is treated as a malformed response.
        if (output[0] == null || (output[0].length() != 17 && output[0].length() != 33 && output[0].length() != 49 && output[0].length() != 65)) {
            log.error("Response Buffer abnormal."); //$NON-NLS-1$
            log.debug("Message %s", buffer); //$NON-NLS-1$
            log.debug("Response %s", response); //$NON-NLS-1$
            throw new TAException("Response Buffer abnormal."); //$NON-NLS-1$
        }

        output[1] = resBuffer.ReadString();
        if (output[1] == null || output[1].length() != 16) {
            log.error("Response Buffer abnormal."); //$NON-NLS-1$
            log.debug("Message %s", buffer); //$NON-NLS-1$
            log.debug("Response %s", response); //$NON-NLS-1$
            throw new TAException("Response Buffer abnormal."); //$NON-NLS-1$
        }

        return output;
    }

    /**
     * Encrypts or decrypts up to 99 data blocks in one request. The result list holds one array
     * per input block, in the same order.
     */
    public ArrayList<byte[]> SW_blocksEncrypt(int encFlag, int keyType, Object key, String deriveFactor,
            int sessionKeyFlag, String sessionKeyFactor, int paddingFlag, String iv, ArrayList<byte[]> dataList)
            throws TAException {
        ArrayList<byte[]> output = new ArrayList<>(dataList.size());

        // Check argument
        switch (encFlag) {
            case 0:
                break;
            case 1:
            case 2:
            case 3:
                // Modes 1 to 3 need an IV, because it is appended to the request. Mode 0 sends
                // none.
                if (iv == null) {
                    log.error("Value of parameter iv <null> Invalid when encFlag=%d", encFlag); //$NON-NLS-1$
                    throw new TAException("Value of parameter iv <null> Invalid when encFlag=%d", encFlag); //$NON-NLS-1$
                }
                break;
            default:
                log.error("Value of parameter encFlag <%d> Invalid.", encFlag); //$NON-NLS-1$
                throw new TAException("Value of parameter encFlag <%d> Invalid.", encFlag); //$NON-NLS-1$
        }
        if (!SJJ1310.KeyType.hasValue(keyType)) {
            log.error("Value of parameter keyType <%#X> Invalid.", keyType); //$NON-NLS-1$
            throw new TAException("Value of parameter keyType <%#X> Invalid.", keyType); //$NON-NLS-1$
        }
        String rsaKey = null;
        Object obejct = null;
        if (key instanceof Integer) {
            // A stored key index must be 1 to 2048 and is sent as "K" plus four digits. A String
            // key is sent as is.
            if ((Integer) key > 2048 || (Integer) key < 1) {
                log.error("Value of parameter key Invalid, between '1' and '2048'"); //$NON-NLS-1$
                throw new TAException("Value of parameter key Invalid, between '1' and '2048'"); //$NON-NLS-1$
            }

            rsaKey = String.format("K%04d", (Integer) key); //$NON-NLS-1$
        } else if (key instanceof String) {
            rsaKey = (String) key;
        } else {
            log.error("Type of parameter srcKey Invalid, 'int' or 'String'."); //$NON-NLS-1$
            throw new TAException("Type of parameter rsaKey Invalid, 'int' or 'String'."); //$NON-NLS-1$
        }
        int factorCount = 0;
        if (deriveFactor != null) {
            // The derivation factors are 32-character pieces. For example, 96 characters give 3
            // factors, and the maximum is 8, which is 256 characters. The length must be an exact
            // multiple of 32.
            factorCount = deriveFactor.length() / 32;
            if ((deriveFactor.length() % 32) != 0 || factorCount > 8) {
                log.error("Length of deriveFactor <%d> Invalid.", deriveFactor.length()); //$NON-NLS-1$
                throw new TAException("Length of deriveFactor <%d> Invalid.", deriveFactor.length()); //$NON-NLS-1$
            }
        } else {
            // Null means zero factors. Using the empty string keeps the %s field in the request
            // empty rather than printing "null".
            deriveFactor = ""; //$NON-NLS-1$
        }
        // Flags 0, 3 and 4 send no session factor. Flag 1 needs exactly 16 characters, and flags 2
        // and 5 need exactly 32.
        switch (sessionKeyFlag) {
            case 0:
                sessionKeyFactor = ""; //$NON-NLS-1$
                break;
            case 1:
                if (sessionKeyFactor == null) {
                    log.error("Value of parameter sessionKeyFactor <null> Invalid when sessionKeyFlag=%d", //$NON-NLS-1$
                            sessionKeyFlag);
                    throw new TAException("Value of parameter sessionKeyFactor <null> Invalid when sessionKeyFlag=%d", //$NON-NLS-1$
                            sessionKeyFlag);
                }
                if (sessionKeyFactor.length() != 16) {
                    log.error("Length of parameter sessionKeyFactor <%d> Invalid when sessionKeyFlag=%d", //$NON-NLS-1$
                            sessionKeyFactor.length(), sessionKeyFlag);
                    throw new TAException("Length of parameter sessionKeyFactor <%d> Invalid when sessionKeyFlag=%d", //$NON-NLS-1$
                            sessionKeyFactor.length(), sessionKeyFlag);
                }
                break;
            case 2:
                if (sessionKeyFactor == null) {
                    log.error("Value of parameter sessionKeyFactor <null> Invalid when sessionKeyFlag=%d", //$NON-NLS-1$
                            sessionKeyFlag);
                    throw new TAException("Value of parameter sessionKeyFactor <null> Invalid when sessionKeyFlag=%d", //$NON-NLS-1$
                            sessionKeyFlag);
                }
                if (sessionKeyFactor.length() != 32) {
                    log.error("Length of parameter sessionKeyFactor <%d> Invalid when sessionKeyFlag=%d", //$NON-NLS-1$
                            sessionKeyFactor.length(), sessionKeyFlag);
                    throw new TAException("Length of parameter sessionKeyFactor <%d> Invalid when sessionKeyFlag=%d", //$NON-NLS-1$
                            sessionKeyFactor.length(), sessionKeyFlag);
                }
                break;
            case 3:
                sessionKeyFactor = ""; //$NON-NLS-1$
                break;
            case 4:
                sessionKeyFactor = ""; //$NON-NLS-1$
                break;
            case 5:
                if (sessionKeyFactor == null) {
                    log.error("Value of parameter sessionKeyFactor <null> Invalid when sessionKeyFlag=%d", //$NON-NLS-1$
                            sessionKeyFlag);
                    throw new TAException("Value of parameter sessionKeyFactor <null> Invalid when sessionKeyFlag=%d", //$NON-NLS-1$
                            sessionKeyFlag);
                }
                if (sessionKeyFactor.length() != 32) {
                    log.error("Length of parameter sessionKeyFactor <%d> Invalid when sessionKeyFlag=%d", //$NON-NLS-1$
                            sessionKeyFactor.length(), sessionKeyFlag);
                    throw new TAException("Length of parameter sessionKeyFactor <%d> Invalid when sessionKeyFlag=%d", //$NON-NLS-1$
                            sessionKeyFactor.length(), sessionKeyFlag);
                }
                break;
            default:
                log.error("Value of parameter sessionKeyFlag <%d> Invalid.", sessionKeyFlag); //$NON-NLS-1$
                throw new TAException("Value of parameter sessionKeyFlag <%d> Invalid.", sessionKeyFlag); //$NON-NLS-1$
        }
        if ((paddingFlag < 0 && paddingFlag > 5) &&
                (paddingFlag < 10 && paddingFlag > 11)) {
            log.error("Value of parameter paddingFlag <%d> Faild.", paddingFlag); //$NON-NLS-1$
            throw new TAException("Value of parameter paddingFlag <%d> Faild.", paddingFlag); //$NON-NLS-1$
        }
        if (dataList.size() < 0 || dataList.size() > 99) {
            log.error("Length of parameter data <%2d> Invalid.", dataList.size()); //$NON-NLS-1$
            throw new TAException("Length of parameter data <%2d> Invalid.", dataList.size()); //$NON-NLS-1$
        }

        // The field order is fixed: "0", then mode as 2 hex digits, key type as 3 hex digits, the
        // key, the factor count as 2 hex digits, the factors, the session flag as 2 hex digits,
        // the session factor, padding as 2 hex digits, and the block count as 2 decimal digits.
        // For example, 12 blocks gives "12", not "0C".
        Bytes message = SJJ1310.Commands.CommandSW.packageBuffer("0%02X%03X%s%02X%s%02X%s%02X%02d", encFlag, keyType, rsaKey, factorCount, deriveFactor, sessionKeyFlag, sessionKeyFactor, paddingFlag, dataList.size()); //$NON-NLS-1$
        for (byte[] data : dataList) {
            // Each block is prefixed with its length as four hex digits, for example 300 bytes
            // gives "012C".
            message.writeString(String.format("%04X", data.length)); //$NON-NLS-1$
            message.writeBytes(data);
        }
        // The IV comes after all the blocks, and only for modes that required one above.
        if (encFlag != 0) {
            message.writeString(iv);
        }
        byte[] buffer = message.getBytes();
        message = null;

        byte[] response = comm.buffSwap(buffer);
        int state = SJJ1310.Commands.CommandSW.checkResponse(response);
        if (state != 0) {
            log.error(SJJ1310.ErrorCodes.getInstance(state), "Failed."); //$NON-NLS-1$
            log.debug("Message %s", buffer); //$NON-NLS-1$
            log.debug("Response %s", response); //$NON-NLS-1$
            throw new TAException(SJJ1310.ErrorCodes.getInstance(state), "Failed."); //$NON-NLS-1$
        }

        Bytes resBuffer = new Bytes(response);
        // Skip the 4-byte response header. The blocks then come back in request order.
        resBuffer.skipBytes(4);
        for (int i = 0; i < dataList.size(); i++) {
            // Each result length is read as four hex digits (radix 16), matching the request
            // encoding.
            int dataLen = resBuffer.ReadInteger(4, 16);
            if (dataLen < 0) {
                log.error("Response Buffer abnormal."); //$NON-NLS-1$
                log.debug("Message %s", buffer); //$NON-NLS-1$
                log.debug("Response %s", response); //$NON-NLS-1$
                throw new TAException("Response Buffer abnormal."); //$NON-NLS-1$
            }

            byte[] data = resBuffer.ReadByteArray(dataLen);
            if (data.length < 0) {
                log.error("Response Buffer abnormal."); //$NON-NLS-1$
                log.debug("Message %s", buffer); //$NON-NLS-1$
                log.debug("Response %s", response); //$NON-NLS-1$
                throw new TAException("Response Buffer abnormal."); //$NON-NLS-1$
            }

            output.add(data);
        }

        return output;
    }

    /**
     * Decrypts up to 99 data blocks in one device exchange and returns the plaintexts in the same
     * order as srcData. srcKey is either a key index from 1 to 2048 or a key string that is passed
     * through unchanged.
     */
    public ArrayList<byte[]> SW_blocksDecrypt(int encFlag, int keyType, Object srcKey, String derivFac,
                                              int sessionKeyFlag, String sessionKeyFactor, int paddingFlag, String iV,
                                              ArrayList<byte[]> srcData) throws TAException {
        //--Data Container
        ArrayList<byte[]> dstDatas = new ArrayList<byte[]>(srcData.size());

        //--Parameter Check
        int result;
        switch (encFlag) {
            case 0: //iv is not needed
                break;
            case 1: //iv is required
            case 2:
            case 3:
                if (iV == null) {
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

        String key = null;
        if (srcKey instanceof Integer) {
            if (((Integer) srcKey) > 2048 || ((Integer) srcKey) < 1) {
                log.error("Value of parameter key Invalid, between '1' and '2048'");
                throw new TAException("Value of parameter key Invalid, between '1' and '2048'");
            }
            // An index is sent as K followed by four decimal digits, so 7 becomes K0007.
            key = String.format("K%04d", (int) srcKey);
        } else if (srcKey instanceof String) {
            key = (String) srcKey;
        } else {
            log.error("Type of parameter srcKey Invalid, 'int' or 'String'.");
            throw new TAException("Type of parameter rsaKey Invalid, 'int' or 'String'.");
        }

        int deriveKeyNum = 0;
        String deriveKeyString = null;
        if (derivFac != null) {
            // Each derivation factor is 32 characters long. For example, 64 characters gives 2
            // factors. Eight factors (256 characters) is the most allowed.
            deriveKeyNum = derivFac.length() / 32;
            deriveKeyString = derivFac;
            //--Validate number/length of derivation factor
            if (derivFac.length() % 32 != 0 || deriveKeyNum > 8) {
                log.error("Length of deriveFactor <%d> Invalid.", derivFac.length());
                throw new TAException("Length of deriveFactor <%d> Invalid.", derivFac.length());
            }
        } else {
            // An empty string makes the %s field in the template write nothing, and the factor
            // count is then sent as 00.
            deriveKeyString = "";
        }

        switch (sessionKeyFlag) {
            case 1://length of sessionKeyFactor is 16
                if (sessionKeyFactor == null) {
                    log.error("Value of parameter sessionKeyFactor <null> Invalid when sessionKeyFlag=%d", sessionKeyFlag);
                    throw new TAException("Value of parameter sessionKeyFactor <null> Invalid when sessionKeyFlag=%d", sessionKeyFlag);
                }
                if (sessionKeyFactor.length() != 16) {
                    log.error("Length of parameter sessionKeyFactor <%d> Invalid when sessionKeyFlag=%d", sessionKeyFactor.length(), sessionKeyFlag);
                    throw new TAException("Length of parameter sessionKeyFactor <%d> Invalid when sessionKeyFlag=%d", sessionKeyFactor.length(), sessionKeyFlag);
                }
                break;
            case 2://length of sessionKeyFactor is 32
                if (sessionKeyFactor == null) {
                    log.error("Value of parameter sessionKeyFactor <null> Invalid when sessionKeyFlag=%d", sessionKeyFlag);
                    throw new TAException("Value of parameter sessionKeyFactor <null> Invalid when sessionKeyFlag=%d", sessionKeyFlag);
                }
                if (sessionKeyFactor.length() != 32) {
                    log.error("Length of parameter sessionKeyFactor <%d> Invalid when sessionKeyFlag=%d", sessionKeyFactor.length(), sessionKeyFlag);
                    throw new TAException("Length of parameter sessionKeyFactor <%d> Invalid when sessionKeyFlag=%d", sessionKeyFactor.length(), sessionKeyFlag);
                }
                break;
            case 5://length of sessionKeyFactor is 32
                if (sessionKeyFactor == null) {
                    log.error("Value of parameter sessionKeyFactor <null> Invalid when sessionKeyFlag=%d", sessionKeyFlag);
                    throw new TAException("Value of parameter sessionKeyFactor <null> Invalid when sessionKeyFlag=%d", sessionKeyFlag);
                }
                if (sessionKeyFactor.length() != 32) {
                    log.error("Length of parameter sessionKeyFactor.length() <%d> Invalid when sessionKeyFlag=%d", sessionKeyFactor.length(), sessionKeyFlag);
                    throw new TAException("Length of parameter sessionKeyFactor.length() <%d> Invalid when sessionKeyFlag=%d", sessionKeyFactor.length(), sessionKeyFlag);
                }
                break;
            case 0://sessionKeyFactor is not needed
            case 3:
            case 4:
                // Flags 0, 3 and 4 take no factor, so any value passed in is replaced by an empty
                // string and the %s field adds nothing.
                sessionKeyFactor = "";
                break;
            default:
                log.error("Value of parameter sessionKeyFlag <%d> Invalid.", sessionKeyFlag);
                throw new TAException("Value of parameter sessionKeyFlag <%d> Invalid.", sessionKeyFlag);
        }

        if (paddingFlag < 0 && paddingFlag > 5 && paddingFlag < 10 && paddingFlag > 11) {
            log.error("Value of parameter paddingFlag <%d> Invalid.", paddingFlag);
            throw new TAException("Value of parameter paddingFlag <%d> Invalid.", paddingFlag);
        }

        // The block count is written with %02d, so more than 99 blocks would not fit the two-digit
        // field.
        if (srcData.size() < 0 || srcData.size() > 99) {
            log.error("Value of parameter data.size() <%d> Invalid.", srcData.size());
            throw new TAException("Value of parameter data.size() <%d> Invalid.", srcData.size());
        }

        //--Message Package
        String template = "1%02X%03X%s%02X%s%02X%s%02X%02d";
        // The fields go out in this order: mode, key type (3 hex digits), key, factor count,
        // factors, session flag, session factor, padding flag and block count.
        Bytes sndBuffer = SJJ1310.Commands.CommandSW.packageBuffer(template, encFlag, keyType, key, deriveKeyNum, deriveKeyString, sessionKeyFlag, sessionKeyFactor, paddingFlag, srcData.size());

        for (byte[] item : srcData) {
            // Each block is preceded by its length in hex, so 300 bytes is written as 012C. The
            // field holds four digits only up to 0xFFFF.
            sndBuffer.writeString(String.format("%04X", item.length));
            sndBuffer.writeBytes(item);
        }
        // The iv follows all the blocks and is sent only for the modes that were required to
        // supply it above.
        if (encFlag != 0) {
            sndBuffer.writeString(iV);
        }

        byte[] sndBytes = sndBuffer.getBytes();

        //--Message Interactive
        byte[] rcvBuffer = comm.buffSwap(sndBytes);

        //--Response Result
        result = SJJ1310.Commands.CommandSW.checkResponse(rcvBuffer);
        if (result != 0) {
            log.error(SJJ1310.ErrorCodes.getInstance(result), "Failed.");
            log.debug("Message %s", sndBytes);
            log.debug("Response %s", rcvBuffer);
            throw new TAException(SJJ1310.ErrorCodes.getInstance(result), "Failed.");
        }

        //--Response Parser
        Bytes rcvBytes = new Bytes(rcvBuffer);
        // Skips the 4-byte response header that checkResponse has already checked.
        rcvBytes.skipBytes(4);

        for (int i = 0; i < srcData.size(); i++) {
            // Each result block is read back as a 4-hex-digit length followed by that many bytes,
            // in request order.
            int length = rcvBytes.ReadInteger(4, 16);
            if (length < 0) {
                log.error("Response Buffer abnormal.");
                log.debug("Message %s", sndBytes);
                log.debug("Response %s", rcvBuffer);
                throw new TAException("Response Buffer abnormal.");
            }

            byte[] dstData = rcvBytes.ReadByteArray(length);
            if (dstData.length < 0) {
                log.error("Response Buffer abnormal.");
                log.debug("Message %s", sndBytes);
                log.debug("Response %s", rcvBuffer);
                throw new TAException("Response Buffer abnormal.");
            }

            dstDatas.add(dstData);
        }
        return dstDatas;
    }

    /**
     * Derives one key per dstTypes/dstAlgs pair from the source key and shareInfo. Each pair
     * returns a two-element array: the key string and a 16-character string read after it.
     */
    public ArrayList<String[]> F9_kdf(int srcKeyType, Object srcKey, int hashAlg, byte[] shareInfo, ArrayList<Integer> dstTypes,
                                      ArrayList<Character> dstAlgs) throws TAException {
        //--Data Container
        int k;
        ArrayList<String[]> arrayList = new ArrayList<String[]>();

        //--Parameter Check
        if (dstTypes.size() != dstAlgs.size()) {
            log.error(ErrorCodes.FRMERR_PARAMETER_VALUE, "Size of parameter dstTypes & dstAlgs not equal");
            throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE, "Size of parameter dstTypes & dstAlgs not equal");
        }
        // Types and algorithms are paired by index, so both lists must be the same size.
        int dstNum = dstTypes.size();

        // The key type is written as three hex digits, which allows at most 0xFFF (4095).
        if (srcKeyType < 0 || srcKeyType > 4095) {
            log.error(ErrorCodes.FRMERR_PARAMETER_VALUE, "Value of parameter srcKeyType=<%X>.", srcKeyType);
            throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE, "Value of parameter srcKeyType=<%X>.", srcKeyType);
        }

        String keyIndexOrKey = null;
        if (srcKey instanceof Integer) {
            if (((Integer) srcKey) > 2048 || ((Integer) srcKey) < 1) {
                log.error("Value of parameter srcKey <%d> Invalid, between '1' and '2048'", srcKey);
                throw new TAException("Value of parameter srcKey <%d> Invalid, between '1' and '2048'", srcKey);
            }
            keyIndexOrKey = String.format("K%04d", (int) srcKey);
        } else if (srcKey instanceof String) {
            keyIndexOrKey = (String) srcKey;
        } else {
            log.error("Type of parameter srcKey Invalid, 'int' or 'String'.");
            throw new TAException("Type of parameter rsaKey Invalid, 'int' or 'String'.");
        }

        // hashAlg is written with %02d, so it must stay within 0 to 99.
        if (hashAlg < 0 || hashAlg > 99) {
            log.error(ErrorCodes.FRMERR_PARAMETER_VALUE, "Value of parameter hashAlg=<%X>.", hashAlg);
            throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE, "Value of parameter hashAlg=<%X>.", hashAlg);
        }

        if (shareInfo == null) {
            log.error(ErrorCodes.FRMERR_PARAMETER_NULL, "Parameter shareInfo=<null> Invalid.");
            throw new TAException(ErrorCodes.FRMERR_PARAMETER_NULL, "Parameter shareInfo=<null> Invalid.");
        }
        // The shareInfo length is written as four decimal digits (%04d), so 4096 is the cap.
        if (shareInfo == null || shareInfo.length > 4096) {
            log.error(ErrorCodes.FRMERR_PARAMETER, "Value of parameter shareInfo <%d> Invalid.", shareInfo.length);
            throw new TAException(ErrorCodes.FRMERR_PARAMETER, "Value of parameter shareInfo <%d> Invalid.", shareInfo.length);
        }

        //--Message Package
        Bytes sndBuffer = SJJ1310.Commands.CommandF9.packageBuffer("%03X%s%02d%04d", srcKeyType, keyIndexOrKey, hashAlg, shareInfo.length);
        sndBuffer.appendBuffer(shareInfo);
        // The target count is written as two decimal digits.
        sndBuffer.writeString("%02d", dstNum);
        for (k = 0; k < dstNum; k++) {
            // Each target is a 3-hex-digit type followed by a single algorithm character.
            sndBuffer.writeString("%03X%c", dstTypes.get(k), dstAlgs.get(k));
        }
        byte[] sndBytes = sndBuffer.getBytes();

        //--Message Interactive
        byte[] rcvBuffer = comm.buffSwap(sndBytes);

        //--Response Result
        int result = SJJ1310.Commands.CommandF9.checkResponse(rcvBuffer);
        if (result != 0) {
            log.error(SJJ1310.ErrorCodes.getInstance(result), "Failed.");
            log.debug("Message %s", sndBytes);
            log.debug("Response %s", rcvBuffer);
            throw new TAException(SJJ1310.ErrorCodes.getInstance(result), "Failed.");
        }

        //--Response Parser
        Bytes rcvBytes = new Bytes(rcvBuffer);
        rcvBytes.skipBytes(4);
        for (k = 0; k < dstNum; k++) {
            // The width of each returned key depends on its algorithm, so the parse needs the same
            // dstAlgs order that was sent.
            int kLen = KeyUtil.keyAlg.getKeyLength((char) dstAlgs.get(k));
            String[] strings = new String[2];
            // This reads the key as hex, two characters per byte, plus one extra character. A
            // 16-byte key takes 33 characters, and the 16-character field follows it.
            strings[0] = rcvBytes.ReadString(kLen * 2 + 1);
            strings[1] = rcvBytes.ReadString(16);
            arrayList.add(strings);
        }

        return arrayList;
    }

    /**
     * Sends the key type, a 32-character cipher and an optional opKey index to command SG, and
     * returns the bytes that follow the response header.
     */
    public byte[] SG_generateOPc(int keyType, Object TKey, String cipher, Object opKey) throws TAException {
        //--Parameter Check
        String key = null, OPkey = "";
        if (TKey instanceof Integer) {
            // An index must be between 1 and 2048. It is sent as K plus four digits.
            if ((int) TKey < 1 || (int) TKey > 2048) {
                log.error(ErrorCodes.FRMERR_PARAMETER_VALUE, "Value of parameter TKKey <%d> Invalid, between '1' and '2048'", TKey);
                throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE, "Value of parameter TKKey <%d> Invalid, between '1' and '2048'", TKey);
            }
            key = String.format("K%04d", TKey);
        } else if (TKey instanceof String) {
            key = (String) TKey;
        } else {
            log.error("Type of parameter srcKey Invalid, 'int' or 'String'.");
            throw new TAException("Type of parameter rsaKey Invalid, 'int' or 'String'.");
        }

        // cipher must be exactly 32 characters.
        if (cipher.length() != 32) {
            log.error(ErrorCodes.FRMERR_PARAMETER_LENGTH, "Length of Parameter cipher.length() <%d> Invalid", cipher.length());
            throw new TAException(ErrorCodes.FRMERR_PARAMETER_LENGTH, "Length of Parameter cipher.length() <%d> Invalid", cipher.length());
        }

        if (opKey instanceof Integer) {
            // An Integer opKey is sent as an index and a String as given; without one (null)
            // nothing is sent.
            OPkey = String.format("K%04d", opKey);
        } else if (opKey instanceof String) {
            OPkey = (String) opKey;
        }

        //--Message Package
        Bytes sndBuffer = SJJ1310.Commands.CommandSG.packageBuffer("%03X%s%s%s", keyType, key, cipher, OPkey);
        byte[] sndBytes = sndBuffer.getBytes();

        //--Message Interactive
        byte[] rcvBuffer = comm.buffSwap(sndBytes);

        //--Response Result
        int result = SJJ1310.Commands.CommandSG.checkResponse(rcvBuffer);
        if (result != 0) {
            log.error(SJJ1310.ErrorCodes.getInstance(result), "Failed.");
            log.debug("Message %s", sndBytes);
            log.debug("Response %s", rcvBuffer);
            throw new TAException(SJJ1310.ErrorCodes.getInstance(result), "Failed.");
        }

        //--Response Parser
        Bytes rcvBytes = new Bytes(rcvBuffer);
        // Moves past the 4-byte header and reads the remainder of the response as the result.
        rcvBytes.setOffset(4);
        byte[] OPc = rcvBytes.ReadByteArray();
        if (OPc.length < 0) {
            log.error("Response Buffer abnormal.");
            log.debug("Message %s", sndBytes);
            log.debug("Response %s", rcvBuffer);
            throw new TAException("Response Buffer abnormal.");
        }

        return OPc;
    }

	
	/***** 对称密钥运算接口 *****/
	
	/**
	 * @param flag
	 *            int 加密模式 (0 - 3)
	 * @param mode
	 *            int 加密或者解密
	 * 
	 * @param countFlag
	 *            int iv获取类型
	 *            <li> 1 : 不传入iv 
	 *            <li> 2/3/4 : 传入iv (16/32个字符) 
	 *            <li> 2 : flag为1/2时额外返回下一个iv
	 * 
	 * @param key
	 *            Object 密钥 <li> String
	 *            密钥值 <li> int
	 *            索引 (1-2048)
	 * @param writeIn
	 *            int : 源数据传输数据构成<br>
	 *            <li> 0 : ASCII 
	 *            <li> 1 : HEX
	 * @param writeOut
	 *            int : 结果数据传输数据构成<br> 
	 *            <li> 0 : ASCII 
	 *            <li> 1 : HEX
	 * @param padFlag
	 *            int : 填充方式标记<br>
	 *            <li> 1 : 填充 (长度8) 
	 *            <li> 2 : 不填充 
	 *            <li> 3 : 填充 (类型1)
	 * 
	 * @param iv
	 *            String : 初始向量
	 *
	 * @param data
	 *            byte[] : 待运算数据<br> writeIn == 1 时,
	 *            长度按数据长度的一半计算
	 * 
	 * @return java.util.ArrayList<byte[]> : 运算结果<br>
	 *         运算结果 : 长度按writeOut读取, writeOut == 1 时*2.<br>
	 *         下一iv : 当countFlag == 2 且 flag 为 1/2 时返回.
	 * @throws TAException
	 *             OpratorError
	 */
	public ArrayList<byte[]> E0_generalData(int flag, int mode, int countFlag, Object key,
			int writeIn, int writeOut, int padFlag, String iv,
			byte[] data) throws TAException {

		/* 变量定义声明 */
		ArrayList<byte[]> result = new ArrayList<byte[]>();

		int deChar = 0;
		String keyChar;
		boolean iPadOn = false;
		int iPadLen = 0;
		int iPadType = 0;

		byte[] receiveBuff;
		byte[] sendBuff;
		Bytes sendData;
		Bytes recvData;

		switch (flag) {
		case 0:
		case 1:
		case 2:
		case 3:
			break;
		default:
			log.error(ErrorCodes.FRMERR_PARAMETER,
					"Value Of Parameter Flag <%1d> Falid.", flag);
			throw new TAException(ErrorCodes.FRMERR_PARAMETER,
					"Value Of Parameter Flag <%1d> Falid.", flag);
		}
		switch (countFlag) {
		case 1:
			break;
		case 2:
		case 3:
		case 4:
			if (iv.length() != 16 && iv.length() != 32) {
				log.error(ErrorCodes.FRMERR_PARAMETER_LENGTH,
						"Length of IV.length <%d> Falid.", iv.length());
				throw new TAException(ErrorCodes.FRMERR_PARAMETER_LENGTH,
						"Length of IV.length <%d> Falid.", iv.length());
			}
			break;
		default:
			log.error(ErrorCodes.FRMERR_PARAMETER,
					"Value Of Parameter countFlag <%1d> Falid.", countFlag);
			throw new TAException(ErrorCodes.FRMERR_PARAMETER,
					"Value Of Parameter countFlag <%1d> Falid.", countFlag);
		}
		switch (padFlag) {
		case 1:
			iPadOn = true;
			iPadLen = 8;
			iPadType = 0;
			break;
		case 2:
			iPadOn = false;
			iPadLen = 0;
			iPadType = 0;
			break;
		// Unlike case 1, iPadLen is left at 0 here, so the padding field sends a length digit of 0
		// with type 1.
		case 3:
			iPadOn = true;
			iPadType = 1;
			break;
		default:
			log.error(ErrorCodes.FRMERR_PARAMETER,
					"Value of Parameter PadFlag <%d> Faild.", padFlag);
			throw new TAException(ErrorCodes.FRMERR_PARAMETER,
					"Value of Parameter <%d> PadFlag Faild.", padFlag);

		}

		if (key instanceof Integer) {
			if (((Integer) key > 2048) || ((Integer) key) < 1) {
				log.error(ErrorCodes.FRMERR_PARAMETER_VALUE,
						"Value of parameter Key <%d> Invalid, between '1' and '2048'");
				throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE,
						"Value of parameter Key <%d> Invalid, between '1' and '2048'");
			}
			// An integer key in the range 1 to 2048 is sent as an index such as "K0007"; a String
			// key is passed through unchanged.
			keyChar = String.format("K%04d", ((Integer) key).intValue());
		} else if (key instanceof String) {
			keyChar = (String) key;
		} else {
			log.error("Type of parameter Key Invalid, 'int' or 'String'.");
			throw new TAException("Type of parameter Key Invalid, 'int' or 'String'.");
		}

		if ((writeIn != 0) && (writeIn != 1)) {
			log.error("Type of parameter writeIn <%d> Invalid, '0' or '1'.",
					writeIn);
			throw new TAException("Type of parameter writeIn <%d> Invalid, '0' or '1'.",
					writeIn);
		}

		if ((writeOut != 0) && (writeOut != 1)) {
			log.error("Type of parameter writeOunt <%d> Invalid, '0' or '1'.",
					writeOut);
			throw new TAException("Type of parameter writeOunt <%d> Invalid, '0' or '1'.",
					writeOut);
		}

		/* 获取发送数据并发送 */
		sendData = cn.torbenia.duty.drivers.SJJ1310.Commands.CommandE0
				.packageBuffer("%1d%1d%1d%1d%s%1d%1d", flag, mode, countFlag,
						deChar, keyChar, writeIn, writeOut);

		// The padding block is sent only for flag 0 and 3, as one padding-on digit, one hex length
		// digit, "000" and one type digit; for example, padFlag 1 gives "18000" followed by "0".
		switch (flag) {
		case 0:
		case 3:
			sendData.writeString("%01d%1X000%01d", iPadOn ? 1 : 0, iPadLen,
					iPadType);
			break;
		default:
			break;
		}

		// The IV goes after the padding block and before the data length; countFlag 1 sends no IV.
		switch (countFlag) {
		case 2:
		case 3:
		case 4:
			sendData.writeString(iv);
			break;
		default:
			break;
		}

		switch (writeIn) {
		case 0:
			// The data length field is three hex digits, so lengths above 0xFFF (4095) no longer
			// fit the three-digit width.
			sendData.writeString("%03X", data.length);
			break;
		case 1:
			// Hex input must have an even number of characters because the length sent is the byte
			// count, which is half the character count.
			if (data.length % 2 != 0) {
				log.error(ErrorCodes.FRMERR_PARAMETER_LENGTH,
						"Length of Parameter data.length <%d> Faild when writeIn=1",
						data.length / 2);
				throw new TAException(ErrorCodes.FRMERR_PARAMETER_LENGTH,
						"Length of Parameter data.length <%d> Faild when writeIn=1",
						data.length / 2);
			}
			sendData.writeString("%03X", data.length / 2);
			break;
		default:
			break;
		}

		sendData.writeBytes(data);
		sendBuff = sendData.getBytes();

		/* 发送指令并收取结果 */
		receiveBuff = comm.buffSwap(sendBuff);

		/* 检查响应包是否正确,不正确则直接返回 */
		iPadLen = cn.torbenia.duty.drivers.SJJ1310.Commands.CommandE0
				.checkResponse(receiveBuff);
		// iPadLen is reused here to hold the response check code; from this point it no longer
		// means the padding length sent in the request.
		if (iPadLen != 0) {
			log.error(cn.torbenia.duty.drivers.SJJ1310.ErrorCodes
					.getInstance(iPadLen), "Failed.");
			log.debug("Message %s", sendBuff);
			log.debug("Response %s", receiveBuff);
			throw new TAException(
					cn.torbenia.duty.drivers.SJJ1310.ErrorCodes
							.getInstance(iPadLen), "Failed.");
		}

		/* 读取返回数据并输出 */
		recvData = new Bytes(receiveBuff);
		// The E0 reply is read from offset 5, while the MQ, TQ and TX replies are read from offset
		// 4; the first field after it is a three-hex-digit length.
		recvData.setOffset(5);

		/* 长度转化 */
		iPadLen = recvData.ReadInteger(3, 16);
		// The length is read as three hex characters, so it ranges from 0 to 0xFFF (4095); a
		// negative value is treated as a malformed reply.
		if (iPadLen < 0) {
			log.error(ErrorCodes.FRMERR_FAILED,
					"Response Buffer abnormal.");
			log.debug("Message %s", sendBuff);
			log.debug("Response %s", receiveBuff);
			throw new TAException(ErrorCodes.FRMERR_FAILED,
					"Response Buffer abnormal.");
		}

		byte[] bSpare = null;
		switch (writeOut) {
		case 0:
			bSpare = recvData.ReadByteArray(iPadLen);
			break;
		case 1:
			// With writeOut == 1 the result is hex text, so the byte count is twice the reported
			// length; for example, a length of 0x010 reads 32 bytes.
			bSpare = recvData.ReadByteArray(iPadLen * 2);
			break;
		default:
			log.error(ErrorCodes.FRMERR_PARAMETER,
					"Type of Paramater writeOunt <%d> Faild.", writeOut);
			throw new TAException(ErrorCodes.FRMERR_PARAMETER,
					"Type of Paramater writeOunt <%d> Faild.", writeOut);
		}

		result.add(bSpare);

		/* 检测下一 IV 返回 */
		if (countFlag == 2) {
			switch (flag) {
			case 1:
			case 2:
				// The next IV is whatever follows the result in the reply, so it is only accepted
				// when it is exactly 16 or 32 characters.
				byte[] nextIV = recvData.ReadByteArray();
				if (nextIV.length != 16 && nextIV.length != 32) {
					log.error(ErrorCodes.FRMERR_PARAMETER_LENGTH,
							"Length of next_IV.length <%d> Faild when countFlag=2",
							nextIV.length);
					throw new TAException(ErrorCodes.FRMERR_PARAMETER_LENGTH,
							"Length of next_IV.length <%d> Faild when countFlag=2",
							nextIV.length);
				}
				result.add(nextIV);
				break;
			default:
				break;
			}
		}
		return result;
	}

	/** MAC */
	/**
	 * @param flag
	 *            int : 计算模式 (flag 为 2/3 时需要iv)
	 * @param key
	 *            Object : 密钥<br>
	 *            <li> int : 密钥索引 (1-2048) 
	 *            <li> String : 密钥值
	 * @param iv
	 *            String : 初始向量 (16/32个字符), 仅 flag 为 2/3 时使用
	 * @param data
	 *            byte[] : 运算数据
	 * @return String : 运算结果 (16进制字符串)
	 * @throws TAException
	 *             OpratorError
	 */
	public String MQ_calculateMAC(int flag, Object key, String iv, byte[] data)
			throws TAException {

		/* 变量定义与声明 */
		String keyChar;
		byte[] sendBuff;
		byte[] receiveBuff;
		Bytes sendData;
		Bytes recvData;

		// Cases 3 and 2 run the same check; flags other than 2 and 3 accept any iv, including
		// null, because the iv is neither checked nor sent for them.
		switch (flag) {
		case 3:
			if (iv.length() != 16 && iv.length() != 32) {
				log.error(
						ErrorCodes.FRMERR_PARAMETER_LENGTH,
						"Value of Parameter IV.length <%d> when Flag=2/3 Faild.",
						iv.length());
				throw new TAException(
						ErrorCodes.FRMERR_PARAMETER_LENGTH,
						"Value of Parameter IV.length <%d> when Flag=2/3 Faild.",
						iv.length());
			}
			break;
		case 2:
			if (iv.length() != 16 && iv.length() != 32) {
				log.error(
						ErrorCodes.FRMERR_PARAMETER_LENGTH,
						"Value of Parameter IV.length <%d> when Flag=2/3 Faild.",
						iv.length());
				throw new TAException(
						ErrorCodes.FRMERR_PARAMETER_LENGTH,
						"Value of Parameter IV.length <%d> when Flag=2/3 Faild.",
						iv.length());
			}
			break;
		default:
			break;
		}

		if (key instanceof Integer) {
			switch (((Integer) key).intValue()) {
			default:
				if ((((Integer) key)) > 2048 || (((Integer) key)) < 1) {
					log.error(
							ErrorCodes.FRMERR_PARAMETER_VALUE,
							"Value of parameter Key <%d> Invalid, between '1' and '2048'",
							key);
					throw new TAException(
							ErrorCodes.FRMERR_PARAMETER_VALUE,
							"Value of parameter Key <%d> Invalid, between '1' and '2048'",
							key);
				}
				keyChar = String.format("K%04d", (Integer) key);
				break;
			}
		} else if (key instanceof String) {
			keyChar = (String) key;
		} else {
			log.error("Type of parameter Key Invalid, 'int' or 'String'.");
			throw new TAException(
					"Type of parameter Key Invalid, 'int' or 'String'.");
		}

		sendData = cn.torbenia.duty.drivers.SJJ1310.Commands.CommandMQ
				.packageBuffer("%1d%s", flag, keyChar);

		switch (flag) {
		case 2:
		case 3:
			sendData.writeString(iv);
			break;
		default:
			break;
		}

		sendData.writeString("%03X", data.length);
		sendData.writeBytes(data);
		sendBuff = sendData.getBytes();
		receiveBuff = comm.buffSwap(sendBuff);

		/* 检查响应包是否正确,不正确则直接返回 */
		int response = cn.torbenia.duty.drivers.SJJ1310.Commands.CommandMQ
				.checkResponse(receiveBuff);
		if (response != 0) {
			log.error(cn.torbenia.duty.drivers.SJJ1310.ErrorCodes
					.getInstance(response), "Failed.");
			log.debug("Message %s", sendBuff);
			log.debug("Response %s", receiveBuff);
			throw new TAException(
					cn.torbenia.duty.drivers.SJJ1310.ErrorCodes
							.getInstance(response), "Failed.");
		}

		/* 读取返回数据并输出 */
		String result = null;
		recvData = new Bytes(receiveBuff);
		// The MAC result is everything after the four-byte header, converted to a hex string.
		recvData.setOffset(4);

		switch (flag) {
		case 0:
		case 3:
			result = Forms.byteToHexString(recvData.ReadByteArray());
			break;
		case 1:
		case 2:
			result = Forms.byteToHexString(recvData.ReadByteArray());
			// For flag 1 and 2 the result is the next IV, so like the iv argument it must be 16 or
			// 32 hex characters.
			if ((result.length() != 32)
					&& (result.length() != 16)) {
				log.error(ErrorCodes.FRMERR_FAILED,
						"Response recive_IV.length() abnormal.");
				log.debug("Message %s", sendBuff);
				log.debug("Response %s", receiveBuff);
				throw new TAException(ErrorCodes.FRMERR_FAILED,
						"Response recive_IV.length() abnormal.");
			}
			break;
		default:
			break;
		}
		return result;
	}

	/***** 其他密钥操作接口 *****/

	/** TQ */
	/**
	 * @param flag
	 *            int : 运算标记 (两位十进制)
	 * @param data
	 *            byte[] : 运算数据
	 * @param authData
	 *            String : 认证数据(可为空, 最长128字节)
	 * @return byte[] : 返回数据 (4 byte)
	 * @throws TAException
	 *             OpratorError
	 */
	public byte[] TQ_produceSM2MAC(int flag, byte[] data, String authData)
			throws TAException {

		/* 变量定义与声明 */
		byte[] sendBuff;
		byte[] receiveBuff;
		Bytes sendData;
		Bytes recvData;

		// A null authData is replaced with an empty string so the length check and the write below
		// always see a String.
		if (authData == null) {
			authData = new String();
		}
		// The 128 limit counts bytes in the platform default charset, not characters.
		if (authData.getBytes().length > 128) {
			log.error(ErrorCodes.FRMERR_PARAMETER_LENGTH,
					"Length of Parameter AuthenticationData.length <%d> Faild. ",
					authData.getBytes().length);
			throw new TAException(ErrorCodes.FRMERR_PARAMETER_LENGTH,
					"Length of Parameter AuthenticationData.length <%d> Faild. ",
					authData.getBytes().length);
		}

		sendData = cn.torbenia.duty.drivers.SJJ1310.Commands.CommandTQ
				.packageBuffer("%02d", flag);
		sendData.writeBytes(data);
		if (authData != null) {
			sendData.writeBytes(authData.getBytes());
		}
		sendBuff = sendData.getBytes();
		receiveBuff = comm.buffSwap(sendBuff);
		int response = cn.torbenia.duty.drivers.SJJ1310.Commands.CommandTQ
				.checkResponse(receiveBuff);
		if (response != 0) {
			log.error(cn.torbenia.duty.drivers.SJJ1310.ErrorCodes
					.getInstance(response), "Failed.");
			log.debug("Message %s", sendBuff);
			log.debug("Response %s", receiveBuff);
			throw new TAException(
					cn.torbenia.duty.drivers.SJJ1310.ErrorCodes
							.getInstance(response), "Failed.");
		}

		/* 读取返回数据 */
		recvData = new Bytes(receiveBuff);
		recvData.setOffset(4);
		// The reply is expected to carry exactly four bytes after the four-byte header.
		return recvData.ReadByteArray(4);
	}

	/** TX */
	/**
	 * sm2导出对称密钥
	 * 
	 * @param mode
	 *            int : 导出模式 (两位十进制)
	 *            
	 * @param keyType
	 *            int : 密钥类型 (SJJ1310.KeyType)
	 * @param symmKey
	 *            Object : (源密钥) <br>
	 *            String : 对称密钥值 <br> int :
	 *            对称密钥索引 (1-2048)<br>
	 * @param deriveFactor
	 *            String : <br>
	 *            长度为32个字符的倍数,最多8组因子, 可为空
	 * @param sm2Key
	 *            Object : <br>
	 *            byte[] : sm2公钥<br> int : 密钥索引 (1-64)<br>
	 * @param authData
	 *            String : 认证数据 (可为空, 最长128字节)
	 * @param userID
	 *            byte[] : 用户标识, 仅 sm2Key 为 byte[] 时发送
	 * @return String[2] : result[0]=密钥密文 (16进制字符串)<br> result[1]=16个字符的返回值<br>
	 * @throws TAException
	 *             OpratorError
	 */
	public String[] TX_sm2ExportSymmKey(int mode, int keyType, Object symmKey,
			String deriveFactor, Object sm2Key, String authData, byte[] userID)
			throws TAException {

		/* 变量定义与声明 */
		int i = 0;
		String key;
		int levelCount = 0;
		byte[] sendBuff;
		byte[] receiveBuff;
		Bytes sendData;
		Bytes recvData;

		// keyType must be one of the SJJ1310.KeyType values; it is sent as three hex digits.
		if (SJJ1310.KeyType.hasValue(keyType) == false) {
			log.error(ErrorCodes.FRMERR_PARAMETER_VALUE,
					"Value of parameter keyType <%#X> Invalid.", keyType);
			throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE,
					"Value of parameter keyType <%#X> Invalid.", keyType);
		}

		if (authData == null) {
			authData = new String();
		}
		if (authData.getBytes().length > 128) {
			log.error(ErrorCodes.FRMERR_PARAMETER_LENGTH,
					"Length of Parameter AuthenticationData.length <%d> Faild. ",
					authData.getBytes().length);
			throw new TAException(ErrorCodes.FRMERR_PARAMETER_LENGTH,
					"Length of Parameter AuthenticationData.length <%d> Faild. ",
					authData.getBytes().length);
		}

		if (symmKey instanceof Integer) {
			switch (((Integer) symmKey).intValue()) {
			default:
				if ((((Integer) symmKey)) > 2048 || (((Integer) symmKey)) < 1) {
					log.error(
							"Value of parameter symmKey <%d> Invalid, between '1' and '2048'",
							symmKey);
					throw new TAException(
							"Value of parameter symmKey <%d> Invalid, between '1' and '2048'",
							symmKey);
				}
				key = String.format("K%04d", (Integer) symmKey);
				break;
			}
		} else if (symmKey instanceof String) {
			key = (String) symmKey;
		} else {
			log.error("Type of parameter srcKey Invalid, 'int' or 'String'.");
			throw new TAException(
					"Type of parameter rsaKey Invalid, 'int' or 'String'.");
		}

		// Each derivation factor is 32 characters, and at most 8 are allowed; for example, 96
		// characters gives a levelCount of 3, sent as "03". A null factor is sent as an empty
		// string with a count of 0.
		if (deriveFactor != null) {
			levelCount = deriveFactor.length() / 32;
			if ((deriveFactor.length() % 32 != 0) || (levelCount > 8)) {
				log.error("Length of deriveFactor.length() <%d> Invalid.",
						deriveFactor.length());
				throw new TAException(
						"Length of deriveFactor.length() <%d> Invalid.",
						deriveFactor.length());
			}
		} else {
			deriveFactor = "";
		}

		// The field order is mode, keyType, source key, factor count and then the factors, and it
		// must match the command layout.
		sendData = cn.torbenia.duty.drivers.SJJ1310.Commands.CommandTX
				.packageBuffer("%02d%03X%s%02X", mode, keyType, key,
						levelCount);
		sendData.writeString(deriveFactor);

		if (sm2Key instanceof Integer) {
			if (((Integer) sm2Key).intValue() < 1
					|| ((Integer) sm2Key).intValue() > 64) {
				log.error("Value of parameter sm2Key <%d> Invalid.",
						(Integer) sm2Key);
				throw new TAException(
						"Value of parameter sm2Key <%d> Invalid.",
						(Integer) sm2Key);
			}
			// An index sm2Key in the range 1 to 64 is sent as four decimal digits, for example
			// "0005".
			key = String.format("%04d", (Integer) sm2Key);
			sendData.writeString(key);
		} else if (sm2Key instanceof byte[]) {
			// "9999" marks that an explicit public key follows, and it is followed by authData, a
			// ";" separator and userID; authData and userID are written only on this branch.
			key = "9999";
			sendData.writeString(key);
			sendData.writeBytes((byte[]) sm2Key);
			sendData.writeBytes(authData.getBytes());
			sendData.writeString(";");
			sendData.writeBytes(userID);
		} else {
			log.error("Value of parameter eccPrivateKey Invalid, it must be 'int' or 'byte[]'");
			throw new TAException(
					"Value of parameter eccPrivateKey Invalid, it must be 'int' or 'byte[]'");
		}

		sendBuff = sendData.getBytes();

		/* 发送指令并收取结果 */
		receiveBuff = comm.buffSwap(sendBuff);

		/* 检查响应包是否正确,不正确则直接返回 */
		i = cn.torbenia.duty.drivers.SJJ1310.Commands.CommandTX
				.checkResponse(receiveBuff);
		if (i != 0) {
			log.error(cn.torbenia.duty.drivers.SJJ1310.ErrorCodes
					.getInstance(i), "Failed.");
			log.debug("Message %s", sendBuff);
			log.debug("Response %s", receiveBuff);
			throw new TAException(
					cn.torbenia.duty.drivers.SJJ1310.ErrorCodes.getInstance(i),
					"Failed.");
		}

		/* 读取返回数据并输出 */
		String[] result = new String[2];
		recvData = new Bytes(receiveBuff);
		recvData.setOffset(4);

		/* 长度转化并检查 */
		i = recvData.ReadInteger(4, 16);
		result[0] = Forms.byteToHexString(recvData.ReadByteArray(i));
		if (result[0].length() != i * 2) {
			log.error("Length of Pesponse result[0] Faild.", result[0].length());
			throw new TAException("Length of Pesponse result[0] Faild.",
					result[0].length());
		}
		// The rest of the reply must be exactly 16 characters.
		result[1] = recvData.ReadString();
		if (result[1].length() != 16) {
			log.error("Length of Pesponse result[1] Faild.", result[1].length());
			throw new TAException("Length of Pesponse result[1] Faild.",
					result[1].length());
		}
		return result;
	}
	

	
	/**
	 * @Description:   实现导入密钥
	 * @Param: keyGroup:密钥组号
	 * @Param: keyType:密钥类型:指定导入密钥的密钥类型
	 * @Param: keyFlag:密钥属性:取值为 'L' 'P' 'R' 'T' 'U' 'X' 'Y' 'Z'
	 * @Param: keyInterIndex:导入密钥索引值:取值在1到2048之间（不含两端）时写入索引及密钥名称
	 * @Param: keyName:密钥名称:导入密钥的密钥名称，可设置密钥名称。
	 * @Param: tmkIndex_tpkIndex:TMK索引值或TPK索引值，不足16位时补0
	 * @Param: keyData:导入的密钥密文
	 * @Param: keyValue:SM2密钥索引（1-64）或SM2私钥数据
	 * @Return: String[]，[0]为响应数据中末16位之前的部分，[1]为末16位
	 * @Throw: TAException
	 */
	public String[] TY_sm2ImportSymmKey(int keyGroup, int keyType, char keyFlag, int keyInterIndex, String keyName, String tmkIndex_tpkIndex, byte[] keyData, Object keyValue) throws TAException{
		// keyType is checked against the values SJJ1310.KeyType accepts before any framing, so an
		// unknown type never reaches the device.
		if (!SJJ1310.KeyType.hasValue(keyType)){
			log.error(ErrorCodes.FRMERR_PARAMETER_VALUE,
					"Value of parameter keyType <%#X> Invalid.", keyType);
			throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE,
					"Value of parameter keyType <%#X> Invalid.", keyType);
		}
		
		// Only these eight attribute letters are accepted. Any other character is rejected before
		// a frame is built.
		switch (keyFlag) {
		case 'L':
		case 'P':
		case 'R':
		case 'T':
		case 'U':
		case 'X':
		case 'Y':
		case 'Z':
			break;
		default:
			log.error(ErrorCodes.FRMERR_PARAMETER_VALUE,
					"Value of parameter keyFlag <%c> Invalid", keyFlag);
			throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE,
					"Value of parameter keyFlag <%c> Invalid", keyFlag);			
		}
		// A null name is replaced with an empty string so that keyName.length() below is safe.
		// With an empty name, the length field is written as "00".
		if(keyName == null)
			keyName = "";
		
		//组帧
		Bytes message = null;
		message = SJJ1310.Commands.CommandTY.packageBuffer("%02d%03X%c", keyGroup, keyType, keyFlag);
		// The index and name block is written only for indexes 2 through 2047. Outside that range
		// the key is not stored under an index and keyName is ignored. The name length is written
		// with "%02d", so names of 100 or more characters take more than two digits.
		if(keyInterIndex > 1 && keyInterIndex < 2048)
			message.writeString("K%04d%02d%s",keyInterIndex, keyName.length(),keyName);
		// Pad with zeros and then cut to exactly 16 characters, so a short index such as "12" is
		// sent as "1200000000000000" and a longer one is truncated to its first 16 characters. A
		// null index becomes "null" followed by zeros, because string concatenation turns null
		// into that text.
		tmkIndex_tpkIndex += "00000000000000000000000000000000";
		tmkIndex_tpkIndex = tmkIndex_tpkIndex.substring(0, 16);
		message.writeString("%s%04X", tmkIndex_tpkIndex, keyData.length);
		message.writeBytes(keyData);
	
		// An Integer selects a stored SM2 key in 1..64 and is sent as four digits, so 5 becomes
		// "0005". A byte[] is sent as the literal index "9999", a 4-digit length and the raw key
		// bytes. Any other type, including null, is rejected.
		if (keyValue instanceof Integer) {
			if ((Integer) keyValue < 1 || (Integer) keyValue > 64) {
				log.error("Value of parameter Key <%d> Invalid.", (Integer) keyValue);
				throw new TAException("Value of parameter Key <%d> Invalid.", (Integer) keyValue);
			}
			message.writeString(String.format("%04d", (Integer) keyValue));
		} else {
			if (!(keyValue instanceof byte[])) {
				log.error("Value of parameter eccPrivateKey Invalid, it must be 'int' or 'byte[]'");
				throw new TAException("Value of parameter eccPrivateKey Invalid, it must be 'int' or 'byte[]'");
			}
			message.writeString("9999");
			message.writeString("%04d", ((byte[]) keyValue).length);
			message.writeBytes((byte[]) keyValue);
		}		
		
		//发送通讯，获取响应
		byte[] request = message.getBytes();
		byte[] response = comm.buffSwap(request);
		
		//检错
		int code = SJJ1310.Commands.CommandTY.checkResponse(response);
		// A nonzero code is mapped to a device error code. The request and response are logged
		// only at debug level, since they may contain key material.
		if (code != 0) {
			log.error(SJJ1310.ErrorCodes.getInstance(code),	"Failed.");
			log.debug("Message %s", request);
			log.debug("Response %s", response);
			throw new TAException(SJJ1310.ErrorCodes.getInstance(code), "Failed.");
		}
		
		//解析响应
		String[] ret = new String[2];
		Bytes buffer = new Bytes(response);
		buffer.setOffset(4);
		// Everything after the 4-byte header except the last 16 characters goes into ret[0]. For a
		// 4-byte header followed by a 48-character body, ret[0] gets 32 characters and ret[1] the
		// final 16.
		ret[0] = buffer.ReadString(buffer.remainLength() - 16);
		if (ret[0] == null) {
			log.error("Response Buffer abnormal.");
			log.debug("Message %s", request);
			log.debug("Response %s", response);
			throw new TAException("Response Buffer abnormal.");			
		}	
		ret[1] = buffer.ReadString();
		// The tail must be exactly 16 characters. Any other length means the response does not
		// match the layout split above.
		if ((ret[1] == null) || (ret[1].length() != 16)) {
			log.error("Response Buffer abnormal.");
			log.debug("Message %s", request);
			log.debug("Response %s", response);
			throw new TAException("Response Buffer abnormal.");			
		}
		
		return ret;
	}
	
    /**
    * @Description: 实现SM2数字签名
    * @Param: userId:用户标识,最大长度为32个字节
    * @Param: data:原文,最大长度为1984个字节
    * @Param: sm2Index:SM2密钥索引值,1-64，或9999表示使用外部密钥
    * @Param: smPublicKey:SM2公钥,索引为9999时使用
    * @Param: smprivateKey:SM2私钥,索引为9999时使用
    * @Param: codeFormat:编码格式:选择签名数据的编码格式 0：0x 格式 1：BASE64
    * @Return: 签名结果数据
    * @Throw: TAException
    */
    public byte[] E5_genSM2Signature(byte[] userId, byte[] data, int sm2Index, byte[] smPublicKey, byte[] smprivateKey, int codeFormat) throws TAException{
    	// A null user ID is treated as empty, so the frame carries a length of "0000" followed by
    	// the ";" separator.
    	if(userId == null)
    		userId = new byte[0];
    	
    	if (userId.length > 32) {
			log.error("Length of parameter userId.length <%d> Invalid.",userId.length);
			throw new TAException("Length of parameter userId.length <%d> Invalid.",userId.length);			
		}    	
    	if (data.length > 1984) {
			log.error("Value of parameter data.length <%d> Invalid.", data.length);
			throw new TAException("Value of parameter data.length <%d> Invalid.", data.length);			
		}
    	// Indexes 1..64 name a key held by the device. 9999 is the only other value accepted, and
    	// it means the key material is sent in the frame.
    	if (sm2Index < 1 || (sm2Index > 64 && sm2Index != 9999)) {
			log.error("Value of parameter SM2Index <%d> Invalid.", sm2Index);
			throw new TAException("Value of parameter SM2Index <%d> Invalid.", sm2Index);
		} 	
		if(sm2Index == 9999 && (smPublicKey == null || smPublicKey.equals(""))) {
			int publicKeyLength = smPublicKey == null ? 0 : smPublicKey.length;
			log.error("Value of parameter SM2PublicKey.length <%d> Invalid.", publicKeyLength);
			throw new TAException("Value of parameter SM2PublicKey.length <%d> Invalid.", publicKeyLength);
		}
		if(sm2Index == 9999 && (smprivateKey == null || smprivateKey.equals(""))) { 
			int privateKeyLength = smprivateKey == null ? 0 : smprivateKey.length;
			log.error("Value of parameter privateKey.length <%d> Invalid.", privateKeyLength);
			throw new TAException("Value of parameter privateKey.length <%d> Invalid.", privateKeyLength);
		}
		if (codeFormat != 0 && codeFormat != 1) {
			log.error("Value of parameter codeFormat <%d> Invalid.", codeFormat);
			throw new TAException("Value of parameter codeFormat <%d> Invalid.", codeFormat);
		}
		
		Bytes message = null;
		// Both branches write the same fields up to "K" and the four-digit index. Only the 9999
		// branch then appends the public key with no length prefix, followed by the private key
		// with a 4-digit length.
		if (sm2Index == 9999) {
			// The frame begins with algorithm "20" and curve "07", then the user ID length in 4
			// digits. For a 16-byte ID this gives "20070016".
			message = SJJ1310.Commands.CommandE5.packageBuffer("%s%s%04d",  String.valueOf(20), String.format("%02d", 7), userId.length);
			message.writeBytes(userId);
			message.writeString(";");
			message.writeString("%04d", data.length);
			message.writeBytes(data);
			message.writeString(";");
			message.writeString("K");
			message.writeString(String.format("%04d", sm2Index));
			message.writeBytes(smPublicKey);
			message.writeString("%04d", smprivateKey.length);
			message.writeBytes(smprivateKey);
			message.writeString("%1d", codeFormat);
		}
		else {
			message = SJJ1310.Commands.CommandE5.packageBuffer("%s%s%04d",  String.valueOf(20), String.format("%02d", 7), userId.length);
			message.writeBytes(userId);
			message.writeString(";");
			message.writeString("%04d", data.length);
			message.writeBytes(data);
			message.writeString(";");
			message.writeString("K");
			message.writeString(String.format("%04d", sm2Index));
			message.writeString("%1d", codeFormat);
		}

		//发送通讯，获取响应
		byte[] request = message.getBytes();
		byte[] response = comm.buffSwap(request);
		
		//检错
		int code = SJJ1310.Commands.CommandE5.checkResponse(response);
		if (code != 0) {
			log.error(SJJ1310.ErrorCodes.getInstance(code),	"Failed.");
			log.debug("Message %s", request);
			log.debug("Response %s", response);
			throw new TAException(SJJ1310.ErrorCodes.getInstance(code), "Failed.");
		}
		
		//解析响应
		byte[] ret = null;
		Bytes buffer = new Bytes(response);
		buffer.setOffset(4);
		// The 4 bytes after the header carry the signature length in decimal. The remaining bytes
		// must be exactly that long, or the response is rejected.
		int slen = Integer.parseInt(buffer.ReadString(4));
		ret = buffer.ReadByteArray();		
		if ((ret == null) || (ret.length != slen)) {
			log.error("Response Buffer abnormal.");
			log.debug("Message %s", request);
			log.debug("Response %s", response);
			throw new TAException("Response Buffer abnormal.");			
		}
		
		return ret;
    }
	
    /**
    * @Description: 实现ECC数字签名
    * @Param: algorithmType:算法标识，为20时携带用户标识
    * @Param: keyCurve:曲线标识
    * @Param: userId:用户标识,最大长度为32个字节
    * @Param: data:原文,最大长度为1984个字节
    * @Param: eccPrivateKey:ECC私钥索引（int）或ECC私钥数据（byte[]）
    * @Param: eccPublicKey:ECC公钥,私钥为byte[]时使用
    * @Param: codeFormat:编码格式:选择签名数据的编码格式 0：0x 格式 1：BASE64
    * @Return: 签名结果数据
    * @Throw: TAException
    */
  public byte[] E5_genEccSignature(int algorithmType, int keyCurve, byte[] userId, byte[] data, Object eccPrivateKey, byte[] eccPublicKey, int codeFormat) throws TAException{
  	if(userId == null)
  		userId = new byte[0];
  	
  	if (userId.length > 32) {
		log.error("Length of parameter userId.length <%d> Invalid.", userId.length);
		throw new TAException("Length of parameter userId.length <%d> Invalid.", userId.length);			
	}    	
  	if (data.length > 1984) {
		log.error("Length of parameter data.length <%d> Invalid.", data.length);
		throw new TAException("Length of parameter data.length <%d> Invalid.", data.length);			
	}
	if (codeFormat != 0 && codeFormat != 1) {
		log.error("Value of parameter codeFormat <%d> Invalid.", codeFormat);
		throw new TAException("Value of parameter codeFormat <%d> Invalid.", codeFormat);
	}
	
	Bytes message = null;
	message = SJJ1310.Commands.CommandE5.packageBuffer("%02d%02d", algorithmType, keyCurve);
	// The user ID is sent only for algorithm 20. For any other algorithm, an empty length "0000;"
	// is written in its place, and userId is still checked against the 32-byte limit above.
	if(algorithmType == 20) {
		message.writeString("%04d", userId.length);
		message.writeBytes(userId);
		message.writeString(";");		
	}
	else
		message.writeString("0000;");
	message.writeString("%04d", data.length);
	message.writeBytes(data);
	
	// An Integer private key is sent as ";K" followed by 4 digits, so 0..9999 fits the field. Note
	// that 9999 here is sent as a plain index with no key bytes after it.
	if (eccPrivateKey instanceof Integer) {
		if ((Integer) eccPrivateKey < 0 || (Integer) eccPrivateKey > 9999) {
			log.error("Value of parameter eccPrivateKey <%d> Invalid.", (Integer) eccPrivateKey);
			throw new TAException("Value of parameter eccPrivateKey <%d> Invalid.", (Integer) eccPrivateKey);
		}
		message.writeString(String.format(";K%04d", (Integer) eccPrivateKey));
	} 
	else if (eccPrivateKey instanceof byte[]) {
		message.writeString(";");
		message.writeString("K9999");
		// When key bytes are given, the public key must follow "K9999". It is written with no
		// length prefix, so its length has to be the one the device expects for the curve.
		if (eccPublicKey == null) {				
			log.error("Value of parameter eccPublicKey <null> Faild.");
			throw new TAException("Value of parameter eccPublicKey <null> Faild.");
		}
		message.writeBytes(eccPublicKey);
		message.writeString("%04d", ((byte[]) eccPrivateKey).length);
		message.writeBytes((byte[]) eccPrivateKey);
	} 
	else {
		log.error("Value of parameter eccPrivateKey Invalid, it must be 'int' or 'byte[]'");
		throw new TAException("Value of parameter eccPrivateKey Invalid, it must be 'int' or 'byte[]'");
	}
	
	// The encoding flag is always the last byte of the frame and is exactly one digit, which the
	// 0/1 check above guarantees.
	message.writeString("%1d", codeFormat);
	
	//发送通讯，获取响应
	byte[] request = message.getBytes();
	byte[] response = comm.buffSwap(request);
	
	//检错
	int code = SJJ1310.Commands.CommandE5.checkResponse(response);
	if (code != 0) {
		log.error(SJJ1310.ErrorCodes.getInstance(code),	"Failed.");
		log.debug("Message %s", request);
		log.debug("Response %s", response);
		throw new TAException(SJJ1310.ErrorCodes.getInstance(code), "Failed.");
	}
	
	//解析响应
	byte[] ret = null;
	Bytes buffer = new Bytes(response);
	buffer.setOffset(4);
	int slen = Integer.parseInt(buffer.ReadString(4));
	ret = buffer.ReadByteArray();		
	if ((ret == null) || (ret.length != slen)) {
		log.error("Response Buffer abnormal.");
		log.debug("Message %s", request);
		log.debug("Response %s", response);
		throw new TAException("Response Buffer abnormal.");			
	}
	
	return ret;
  }

    /**
    * @Description: 实现SM2数字验签
    * @Param: user:用户标识,最大长度为32个字节
    * @Param: CodeFormat:签名编码格式:选择传送到密码机的签名数据是0x上送还是base64上送 0：0x 格式 1：BASE64
    * @Param: SM2Sign:签名数据
    * @Param: Message:原文,最大长度为1984个字节
    * @Param: SM2Index:SM2密钥索引值,1-64，或9999表示使用外部公钥
    * @Param: SM2PublicKey:SM2公钥,索引为9999时使用
    * @Return: 验签结果
    * @Throw: TAException
    */
  public int E6_verifySM2Signature(byte [] user,int CodeFormat,byte[] SM2Sign,byte[] Message,int SM2Index,byte[] SM2PublicKey) throws TAException{
  	// Unlike the signing methods, a null user ID here is not replaced and throws
  	// NullPointerException on this length check.
  	if (user.length > 32) {
		log.error("Length of parameter userId.length <%d> Invalid.", user.length);
		throw new TAException("Length of parameter userId.length <%d> Invalid.", user.length);			
	}    	
  	if (CodeFormat != 0 && CodeFormat != 1) {
		log.error("Value of parameter signCodeFormat <%d> Invalid.", CodeFormat);
		throw new TAException("Value of parameter signCodeFormat <%d> Invalid.", CodeFormat);
	}
  	if (Message.length > 1984) {
		log.error("Length of parameter srcData.length <%d> Invalid.", Message.length);
		throw new TAException("Length of parameter srcData.length <%d> Invalid.", Message.length);			
	}
  	if (SM2Index < 1 || (SM2Index > 64 && SM2Index != 9999)) {
		log.error("Value of parameter SM2Index <%d> Invalid.", SM2Index);
		throw new TAException("Value of parameter SM2Index <%d> Invalid.", SM2Index);
	} 	
	if(SM2Index == 9999 && (SM2PublicKey == null || SM2PublicKey.equals(""))) {
		int publicKeyLength = SM2PublicKey == null ? 0 : SM2PublicKey.length;
		log.error("Value of parameter SM2PublicKey.length <%d> Invalid.", publicKeyLength);
		throw new TAException("Value of parameter SM2PublicKey.length <%d> Invalid.", publicKeyLength);
	}

	Bytes message = null;
	// In the verify frame, the encoding flag comes before the signature length, not at the end as
	// in signing. The two branches differ only in the trailing public key after "K9999".
	if (SM2Index == 9999) {
		message = SJJ1310.Commands.CommandE6.packageBuffer("%s%s%04d",  String.valueOf(20), String.format("%02d", 7), user.length);
		message.writeBytes(user);
		message.writeString(";");
		message.writeString("%1d", CodeFormat);
		message.writeString("%04d", SM2Sign.length);
		message.writeBytes(SM2Sign);
		message.writeString(";");
		message.writeString("%04d", Message.length);
		message.writeBytes(Message);
		message.writeString(";");
		message.writeString("K%04d", SM2Index);
		message.writeBytes(SM2PublicKey);
	}
	else {
		message = SJJ1310.Commands.CommandE6.packageBuffer("%s%s%04d",  String.valueOf(20), String.format("%02d", 7), user.length);
		message.writeBytes(user);
		message.writeString(";");
		message.writeString("%1d", CodeFormat);
		message.writeString("%04d", SM2Sign.length);
		message.writeBytes(SM2Sign);
		message.writeString(";");
		message.writeString("%04d", Message.length);
		message.writeBytes(Message);
		message.writeString(";");
		message.writeString("K%04d", SM2Index);
	}

	//发送通讯，获取响应
	byte[] request = message.getBytes();
	byte[] response = comm.buffSwap(request);
	
	//检错
	int code = SJJ1310.Commands.CommandE6.checkResponse(response);
	// Status 01 (not verified) is returned as 1, like 00 as 0.
	if (code != 0 && code != 1) {
		log.error(SJJ1310.ErrorCodes.getInstance(code),	"Failed.");
		log.debug("Message %s", request);
		log.debug("Response %s", response);
		throw new TAException(SJJ1310.ErrorCodes.getInstance(code), "Failed.");
	}
	
	//解析响应
	int verifyResult = 0;
	Bytes buffer = new Bytes(response);
	buffer.setOffset(2);
	// The body after the first 2 bytes is parsed as a number. Formatting it with "%02d" and
	// parsing it back returns the same integer, so a body of "0" gives 0. A non-numeric body
	// throws NumberFormatException instead of TAException.
	verifyResult = Integer.valueOf(String.format("%02d", Integer.valueOf(buffer.ReadString())));
	
	return verifyResult;
  }
 
    /**
    * @Description: 实现ECC数字验签
    * @Param: algorithmType:算法标识，为20时携带用户标识
    * @Param: keyCurve:曲线标识
    * @Param: userId:用户标识,最大长度为32个字节
    * @Param: signCodeFormat:签名编码格式:选择传送到密码机的签名数据是0x上送还是base64上送 0：0x 格式 1：BASE64
    * @Param: signature:签名数据
    * @Param: srcData:原文,最大长度为1984个字节
    * @Param: eccPublicKey:ECC公钥索引（int）或ECC公钥数据（byte[]）
    * @Return: t: 验证通过  f: 验证不通过
    * @Throw: TAException
    */ 
  public boolean E6_verifyEccSignature(int algorithmType, int keyCurve, byte[] userId, int signCodeFormat, byte[] signature, byte[] srcData, Object eccPublicKey) throws TAException{
		// userId must be non-null even when algorithmType is not 20, because its length is checked
		// before that branch.
		if (userId.length > 32) {
			log.error("Value of parameter userId.length <%d> Invalid.", userId.length);
			throw new TAException("Value of parameter userId.length <%d> Invalid.", userId.length);
		}
		if (signCodeFormat != 0 && signCodeFormat != 1) {
			log.error("Value of parameter signCodeFormat <%d> Invalid.", signCodeFormat);
			throw new TAException("Value of parameter signCodeFormat <%d> Invalid.", signCodeFormat);
		}
		if (srcData.length > 1984) {
			log.error("Value of parameter srcData.length <%d> Invalid.", srcData.length);
			throw new TAException("Value of parameter srcData.length <%d> Invalid.", srcData.length);
		}

	Bytes message = null;
	message = SJJ1310.Commands.CommandE6.packageBuffer("%02d%02d", algorithmType, keyCurve);
	if(algorithmType == 20) {
		message.writeString("%04d", userId.length);
		message.writeBytes(userId);
		message.writeString(";");
	}
	else
		message.writeString("0000;");
	
	message.writeString("%1d", signCodeFormat);
	message.writeString("%04d", signature.length);
	message.writeBytes(signature);
	message.writeString(";");
	message.writeString("%04d", srcData.length);
	message.writeBytes(srcData);
	message.writeString(";");

	// An Integer public key is written as "K" followed by 4 digits. A byte[] key is sent as
	// "K9999" and then its raw bytes with no length prefix.
	if (eccPublicKey instanceof Integer) {
		if ((Integer) eccPublicKey < 0 || (Integer) eccPublicKey > 9999) {
			log.error("Value of parameter eccPublicKey <%d> Invalid.", (Integer) eccPublicKey);
			throw new TAException("Value of parameter eccPublicKey <%d> Invalid.", (Integer) eccPublicKey);
		}
		message.writeString(String.format("K%04d", (Integer) eccPublicKey));
	} else if (eccPublicKey instanceof byte[]) {			
		message.writeString("K9999");
		message.writeBytes((byte[]) eccPublicKey);
	} 
	else {
		log.error("Value of parameter eccPrivateKey Invalid, it must be 'int' or 'byte[]'");
		throw new TAException("Value of parameter eccPrivateKey Invalid, it must be 'int' or 'byte[]'");
	}
	
	//发送通讯，获取响应
	byte[] request = message.getBytes();
	byte[] response = comm.buffSwap(request);
	
	//检错，响应码1表示验证不通过
	int code = SJJ1310.Commands.CommandE6.checkResponse(response);
	// Response code 1 is an ordinary "signature does not verify" result, not an error, so it maps
	// to false. Any other nonzero code raises TAException.
	if (code != 0 && code != 1) {
		log.error(SJJ1310.ErrorCodes.getInstance(code),	"Failed.");
		log.debug("Message %s", request);
		log.debug("Response %s", response);
		throw new TAException(SJJ1310.ErrorCodes.getInstance(code), "Failed.");
	}	

	return code == 0 ? true : false;	
    }

	/**
	 * 产生ECC签名
	 *
	 * @param keyIndex
	 *            两位数字参数，写入报文头
	 * @param data
	 *            待签名数据，长度必须为32字节
	 * @param eccPrivateKey
	 *            私钥：int 型索引(1-64) 或 byte[] 型密钥密文
	 * @param codeFormat
	 *            签名编码格式 = 0 | = 1
	 * @return 签名数据
	 * @throws TAException
	 */
	public byte[] ED_genEccSignature(int keyIndex, byte[] data, Object eccPrivateKey,
			int codeFormat) throws TAException {
		if (data.length != 32) {
			this.log.error(ErrorCodes.FRMERR_PARAMETER_LENGTH, "Length of data.length<%d> Faild.",
					new Object[] { Integer.valueOf(data.length) });
			throw new TAException(ErrorCodes.FRMERR_PARAMETER_LENGTH, "Length of data.length <%d> Faild.",
					new Object[] { Integer.valueOf(data.length) });
		}
		if ((codeFormat != 0) && (codeFormat != 1)) {
			this.log.error("Value of parameter codeFormat <%d> Invalid.",
					new Object[] { Integer.valueOf(codeFormat) });
			throw new TAException("Value of parameter codeFormat <%d> Invalid.",
					new Object[] { Integer.valueOf(codeFormat) });
		}
		Bytes writer = null;
		writer = SJJ1310.Commands.CommandED.packageBuffer("%02d", keyIndex);
		writer.writeBytes(data);
		if (eccPrivateKey instanceof Integer) {
			if ((((Integer) eccPrivateKey).intValue() < 1)
					|| (((Integer) eccPrivateKey).intValue() > 64)) {
				this.log.error(
						"Value of parameter eccPrivateKey <%d> Invalid.",
						new Object[] { (Integer) eccPrivateKey });
				throw new TAException(
						"Value of parameter eccPrivateKey <%d> Invalid.",
						new Object[] { (Integer) eccPrivateKey });
			}
			// An int index is sent as K plus 4 digits, e.g. 7 becomes "K0007". K9999 is the marker
			// for a key given as cipher bytes instead.
			writer.writeString(String.format("K%04d",
					new Object[] { eccPrivateKey }));
		} else if (eccPrivateKey instanceof byte[]) {
			// 密钥密文标识
			writer.writeString("K9999");
			// 密钥密文长度
			writer.writeString("%04d",
					new Object[] { Integer.valueOf(((byte[]) eccPrivateKey).length) });
			// 密钥密文
			writer.writeBytes((byte[]) eccPrivateKey);
		} else {
			this.log.error(
					"Value of parameter eccPrivateKey Invalid, it must be 'int' or 'byte[]'",
					new Object[0]);
			throw new TAException(
					"Value of parameter eccPrivateKey Invalid, it must be 'int' or 'byte[]'");
		}
		writer.writeString("%1d", new Object[] { Integer.valueOf(codeFormat) });
		byte[] request = writer.getBytes();
		byte[] response = this.comm.buffSwap(request);
		int error = SJJ1310.Commands.CommandED.checkResponse(response);
		if (error != 0) {
			TAException exception = new TAException(
					SJJ1310.ErrorCodes.getInstance(error), "Failed.");
			this.log.error(SJJ1310.ErrorCodes.getInstance(error), "Failed.", new Object[0]);
			this.log.debug("Message %s", new Object[] { request });
			this.log.debug("Response %s", new Object[] { response });
			throw exception;
		}
		byte[] _tmp = null;
		Bytes reader = new Bytes(response);
		// The reply starts with a 4-byte header, checked by checkResponse, before a 4-digit
		// decimal length and then the signature bytes. A reply whose byte count differs from that
		// length is rejected.
		reader.setOffset(4);
		int size = reader.ReadInteger(4, 10);
		_tmp = reader.ReadByteArray();
		if ((_tmp != null) && (_tmp.length == size)) {
			return _tmp;
		}
		this.log.error("Response Buffer abnormal.", new Object[0]);
		this.log.debug("Message %s", new Object[] { request });
		this.log.debug("Response %s", new Object[] { response });
		throw new TAException("Response Buffer abnormal.");
	}

	/**
	 * 验证ECC签名
	 *
	 * @param keyIndex
	 *            两位数字参数，写入报文头
	 * @param signCodeFormat
	 *            签名编码格式 = 0 | = 1
	 * @param signature
	 *            签名数据，长度64-80字节
	 * @param srcData
	 *            原始数据，长度必须为32字节
	 * @param publicKey
	 *            公钥：int 型索引(1-64) 或 byte[] 型公钥数据
	 * @return 验签通过-true, 不通过-false
	 * @throws TAException
	 */
	public boolean EF_verifyEccSignature(int keyIndex, int signCodeFormat,
			byte[] signature, byte[] srcData, Object publicKey)
			throws TAException {
		if ((signCodeFormat != 0) && (signCodeFormat != 1)) {
			this.log.error(
					"Value of parameter signCodeFormat <%d> Invalid.",
					new Object[] { Integer.valueOf(signCodeFormat) });

			throw new TAException(
					"Value of parameter signCodeFormat <%d> Invalid.",
					new Object[] { Integer.valueOf(signCodeFormat) });
		}
		if (srcData.length != 32) {
			this.log.error(
					"Length of parameter srcData.length <%d> Invalid.",
					new Object[] { Integer.valueOf(srcData.length) });

			throw new TAException(
					"Length of parameter srcData.length <%d> Invalid.",
					new Object[] { Integer.valueOf(srcData.length) });
		}
		if ((signature.length < 64) || (signature.length > 80)) {
			this.log.error(
					"Length of parameter signature.length <%d> Invalid.",
					new Object[] { Integer.valueOf(signature.length) });

			throw new TAException(
					"Length of parameter signature.length <%d> Invalid.",
					new Object[] { Integer.valueOf(signature.length) });
		}
		Bytes writer = null;
		// The header holds keyIndex in 2 digits, the format in 1 digit and the signature length in
		// 4 digits; e.g. index 5, format 1 and 72 bytes give "05" "1" "0072".
		writer = SJJ1310.Commands.CommandEF.packageBuffer("%02d%01d%04d", new Object[] {
				Integer.valueOf(keyIndex), Integer.valueOf(signCodeFormat),
				Integer.valueOf(signature.length) });
		writer.writeBytes(signature);
		// A ';' separates the signature from the source data. The key that follows has no length
		// field when it is given as raw bytes, unlike in ED.
		writer.writeString(";");
		writer.writeBytes(srcData);
		if ((publicKey instanceof Integer)) {
			if ((((Integer) publicKey).intValue() < 1)
					|| (((Integer) publicKey).intValue() > 64)) {
				this.log.error(
						"Value of parameter eccPublicKey <%d> Invalid.",
						new Object[] { (Integer) publicKey });

				throw new TAException(
						"Value of parameter eccPublicKey <%d> Invalid.",
						new Object[] { (Integer) publicKey });
			}
			writer.writeString(String.format("K%04d",
					new Object[] { publicKey }));
		} else if ((publicKey instanceof byte[])) {
			writer.writeString("K9999");
			writer.writeBytes((byte[]) publicKey);
		} else {
			this.log
					.error(
							"Value of parameter eccPrivateKey Invalid, it must be 'int' or 'byte[]'",
							new Object[0]);

			throw new TAException(
					"Value of parameter eccPrivateKey Invalid, it must be 'int' or 'byte[]'");
		}
		byte[] request = writer.getBytes();
		byte[] response = this.comm.buffSwap(request);

		int error = SJJ1310.Commands.CommandEF.checkResponse(response);
		// A reply code of 1 means the signature did not verify, so it returns false instead of
		// throwing. Every other nonzero code is a device error.
		if ((error != 0) && (error != 1)) {
			TAException exception = new TAException(
					SJJ1310.ErrorCodes.getInstance(error), "Failed.");

			this.log.error(SJJ1310.ErrorCodes.getInstance(error), "Failed.", new Object[0]);
			this.log.debug("Message %s", new Object[] { request });
			this.log.debug("Response %s", new Object[] { response });
			throw exception;
		}
		return error == 0;
	}

	/**
	 * Returns a two-element list: [0] is the DER-framed key cipher, [1] is the block read after a
	 * 4-digit decimal length. moduleLen must be 1024 to 2048 and a multiple of 8.
	 */
	public List<byte[]> AQ_getrsaprivateKeyCipher(int moduleLen, byte[] mod,
			byte[] pubKey, byte[] priKey, byte[] priKeyPrime1,
			byte[] priKeyPrime2, byte[] priKeyExponent1,
			byte[] priKeyExponent2, byte[] priKeyCoefficient)
			throws TAException {
		List ret = new ArrayList();
		if (moduleLen < 1024 || moduleLen > 2048 || moduleLen % 8 != 0) {
			throw new TAException(
					"the parameter of moudleLen <%d> is Invalid",
					new Object[] { Integer.valueOf(moduleLen) });
		}

		if (mod == null || pubKey == null || priKey == null || priKeyPrime1 == null || priKeyPrime2 == null || priKeyExponent1 == null || priKeyExponent2 == null || priKeyCoefficient == null) {
			throw new TAException("the parameter is Invalid");
		}

		// 去掉多余的前导0字节
		byte[] pubKeyExponentTemp = mod;
		int len = moduleLen / 8;
		// A leading zero is stripped only when the length differs from moduleLen / 8; for 2048
		// bits a 257-byte modulus starting with 0 becomes 256 bytes. A longer array copies only
		// its first len bytes after the zero.
		if (mod.length != len && mod[0] == 0) {
			pubKeyExponentTemp = new byte[len];
			System.arraycopy(mod, 1, pubKeyExponentTemp, 0,
					pubKeyExponentTemp.length);
		}

		byte[] privateKeyExponentTemp = priKey;
		if (priKey.length != len && priKey[0] == 0) {
			privateKeyExponentTemp = new byte[len];
			System.arraycopy(priKey, 1, privateKeyExponentTemp, 0,
					privateKeyExponentTemp.length);
		}

		// Prime-sized parts are half the modulus byte length, rounded up; for moduleLen 2048 that
		// is (256 + 1) / 2 = 128 bytes, and for 1032 it is (129 + 1) / 2 = 65.
		len = (moduleLen / 8 + 1) / 2;
		byte[] primePTemp = priKeyPrime1;
		// The prime parts are trimmed only when their length is odd and the first byte is zero; an
		// even-length value, or an odd one with a nonzero first byte, is sent as given.
		if (priKeyPrime1.length % 2 != 0 && priKeyPrime1[0] == 0) {
			primePTemp = new byte[len];
			System.arraycopy(priKeyPrime1, 1, primePTemp, 0,
					primePTemp.length);
		}

		byte[] primeQTemp = priKeyPrime2;
		if (priKeyPrime2.length % 2 != 0 && priKeyPrime2[0] == 0) {
			primeQTemp = new byte[len];
			System.arraycopy(priKeyPrime2, 1, primeQTemp, 0, primeQTemp.length);
		}

		byte[] primeExponentPTemp = priKeyExponent1;
		if (priKeyExponent1.length % 2 != 0 && priKeyExponent1[0] == 0) {
			primeExponentPTemp = new byte[len];
			System.arraycopy(priKeyExponent1, 1, primeExponentPTemp, 0,
					primeExponentPTemp.length);
		}

		byte[] primeExponentQTemp = priKeyExponent2;
		if (priKeyExponent2.length % 2 != 0 && priKeyExponent2[0] == 0) {
			primeExponentQTemp = new byte[len];
			System.arraycopy(priKeyExponent2, 1, primeExponentQTemp, 0,
					primeExponentQTemp.length);
		}

		byte[] coefficentTemp = priKeyCoefficient;
		// Unlike the other CRT parts, an odd-length coefficient shorter than the target is
		// left-padded with zeros; e.g. 127 bytes for len 128 gains one leading zero byte.
		if (priKeyCoefficient.length % 2 != 0) {
			coefficentTemp = new byte[len];
			if (priKeyCoefficient.length < coefficentTemp.length) {
				System.arraycopy(priKeyCoefficient, 0, coefficentTemp, len - priKeyCoefficient.length,
						priKeyCoefficient.length);
			} else if (priKeyCoefficient[0] == 0) {
				System.arraycopy(priKeyCoefficient, 1, coefficentTemp, 0,
						coefficentTemp.length);
			}
		}

		// 公钥指数左补0至4字节
		byte[] pubKeyExponentTemp2 = pubKey;
		// The public exponent is always sent as 4 bytes, right-aligned; e.g. the 3 bytes 01 00 01
		// become 00 01 00 01. A value longer than 4 bytes makes arraycopy throw.
		if (pubKey.length != 4) {
			pubKeyExponentTemp2 = new byte[4];
			System.arraycopy(pubKey, 0, pubKeyExponentTemp2, 4 - pubKey.length, pubKey.length);
		}
		// A part shorter than its width (a 127-byte d for a 1024-bit key, a 63-byte dP) is
		// left-padded with zeros as well.
		pubKeyExponentTemp = leftPad(pubKeyExponentTemp, moduleLen / 8);
		privateKeyExponentTemp = leftPad(privateKeyExponentTemp, moduleLen / 8);
		primePTemp = leftPad(primePTemp, len);
		primeQTemp = leftPad(primeQTemp, len);
		primeExponentPTemp = leftPad(primeExponentPTemp, len);
		primeExponentQTemp = leftPad(primeExponentQTemp, len);
		coefficentTemp = leftPad(coefficentTemp, len);
		// The order of the fields is fixed: modulus, public exponent, private exponent, P, Q, dP,
		// dQ, coefficient. Each is written raw, with no length prefix, so every size must match
		// what moduleLen implies.
		Bytes writer = SJJ1310.Commands.CommandAQ.packageBuffer("%04d", moduleLen);
		writer.writeBytes(pubKeyExponentTemp);
		writer.writeBytes(pubKeyExponentTemp2);
		writer.writeBytes(privateKeyExponentTemp);
		writer.writeBytes(primePTemp);
		writer.writeBytes(primeQTemp);
		writer.writeBytes(primeExponentPTemp);
		writer.writeBytes(primeExponentQTemp);
		writer.writeBytes(coefficentTemp);

		byte[] buffer = writer.getBytes();
		byte[] response = this.comm.buffSwap(buffer);

		int error = SJJ1310.Commands.CommandAQ.checkResponse(response);
		if (error != 0) {
			TAException exception = new TAException(
					SJJ1310.ErrorCodes.getInstance(error), "Failed.");

			this.log.error(SJJ1310.ErrorCodes.getInstance(error), "Failed.", new Object[0]);
			this.log.debug("Message %s", new Object[] { buffer });
			this.log.debug("Response %s", new Object[] { response });
			throw exception;
		}
		Bytes reader = new Bytes(response);
		reader.setOffset(4);
		// The first reply field carries no length prefix. Its size comes from its own DER header,
		// and it must be read before the 4-digit length of the second field.
		int privatekeycipherLen = reader.calcDerBuffLength();
		byte[] privatekeycipher = reader.ReadByteArray(privatekeycipherLen);

		int pubAndPriLen = reader.ReadInteger(4, 10);
		byte[] pubAndPri = reader.ReadByteArray(pubAndPriLen);

		if ((privatekeycipher == null)
				|| (privatekeycipher.length != privatekeycipherLen)) {
			this.log.error("Response Buffer abnormal.", new Object[0]);

			this.log.debug("Message %s", new Object[] { buffer });
			this.log.debug("Response %s", new Object[] { response });
			throw new TAException("Response Buffer abnormal.");
		}
		if ((pubAndPri == null) || (pubAndPri.length != pubAndPriLen)) {
			this.log.error("Response Buffer abnormal.", new Object[0]);

			this.log.debug("Message %s", new Object[] { buffer });
			this.log.debug("Response %s", new Object[] { response });
			throw new TAException("Response Buffer abnormal.");
		}
		ret.add(privatekeycipher);
		ret.add(pubAndPri);
		return ret;
	}

	/** The part left-padded with zeros to the width; a part not shorter is returned as it is. */
	private static byte[] leftPad(byte[] part, int width) {
		if (part.length >= width) {
			return part;
		}
		byte[] padded = new byte[width];
		System.arraycopy(part, 0, padded, width - part.length, part.length);
		return padded;
	}

	/**
	 * 密钥派生
	 *
	 * @return 每个目标密钥对应一组字符串：[0]-密钥数据, [1]-16字符的附加数据
	 * @throws TAException
	 */
	public ArrayList<String[]> FX_kdf(int arrangeHash, int curveFlag,
			byte[] eccPublicKey, Object privateKey, int kdfHash,
			byte[] shareInfo, ArrayList<Integer> dstTypes,
			ArrayList<Character> dstAlgs) throws TAException {
		int ret = 0;
		if (dstTypes.size() != dstAlgs.size()) {
			this.log.error(ErrorCodes.FRMERR_PARAMETER_VALUE,
					"Size of parameter dstTypes & dstAlgs not equal",
					new Object[0]);

			throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE,
					"Size of parameter dstTypes & dstAlgs not equal");
		}
		int _sz = dstTypes.size();
		// A null shareInfo passes this check but throws NullPointerException while the log message
		// is being built, so it never reaches TAException.
		if (shareInfo == null || shareInfo.length > 4096) {
			this.log.error(ErrorCodes.FRMERR_PARAMETER,
					"Value of parameter shareInfo <%d> Invalid.",
					new Object[] { Integer.valueOf(shareInfo.length) });

			throw new TAException(ErrorCodes.FRMERR_PARAMETER,
					"Value of parameter shareInfo <%d> Invalid.",
					new Object[] { Integer.valueOf(shareInfo.length) });
		}
		if (arrangeHash < 0 || arrangeHash > 99) {
			this.log
					.error(ErrorCodes.FRMERR_PARAMETER_VALUE,
							"Value of parameter ArrangeHASH=<%X>.",
							new Object[] { Integer.valueOf(arrangeHash) });

			throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE,
					"Value of parameter ArrangeHASH=<%X>.",
					new Object[] { Integer.valueOf(arrangeHash) });
		}
		if (kdfHash < 0 || kdfHash > 99) {
			this.log.error(ErrorCodes.FRMERR_PARAMETER_VALUE,
					"Value of parameter KDFhash=<%X>.",
					new Object[] { Integer.valueOf(kdfHash) });

			throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE,
					"Value of parameter KDFhash=<%X>.",
					new Object[] { Integer.valueOf(kdfHash) });
		}
		if (eccPublicKey == null) {
			this.log.error("Parameter ECCpublicKey=<null> Invalid.",
					new Object[0]);

			throw new TAException("Parameter ECCpublicKey=<null> Invalid.");
		}

		if (curveFlag < 0 || curveFlag > 99) {
			this.log.error(
					"Value of parameter curveFlag <%d> Invalid.",
					new Object[] { Integer.valueOf(curveFlag) });

			throw new TAException(
					"Value of parameter curveFlag <%d> Invalid.",
					new Object[] { Integer.valueOf(curveFlag) });
		}

		Bytes writer = null;
		writer = SJJ1310.Commands.CommandFX.packageBuffer("%02d%02d", new Object[] {
				Integer.valueOf(arrangeHash), Integer.valueOf(curveFlag) });
		writer.writeBytes(eccPublicKey);
		if ((privateKey instanceof Integer)) {
			if (((Integer) privateKey).intValue() > 64
					|| ((Integer) privateKey).intValue() < 1) {
				this.log.error(
						"Value of parameter PrivateKey Invalid, between '1' and '64'",
						new Object[0]);

				throw new TAException(
						"Value of parameter PrivateKey Invalid, between '1' and '64'");
			}

			writer.writeString(String.format("%04d",
					new Object[] { privateKey }));
		} else if ((privateKey instanceof byte[])) {
			// A byte[] private key is sent as "9999", then its length in 4 decimal digits, then
			// the key bytes. An int index is sent as 4 digits with no K prefix, unlike in ED and
			// EF.
			writer.appendBuffer(new byte[][] {
					String.format("9999%04d",
							new Object[] { Integer
									.valueOf(((byte[]) privateKey).length) })
							.getBytes(), (byte[]) privateKey });
		} else {
			this.log.error(
					"Type of parameter PrivateKey Invalid, 'int' or 'String'.",
					new Object[0]);

			throw new TAException(
					"Type of parameter PrivateKey Invalid, 'int' or 'String'.");
		}

		writer.writeString("%02d%04d", new Object[] { Integer.valueOf(kdfHash),
				Integer.valueOf(shareInfo.length) });
		writer.appendBuffer(new byte[][] { shareInfo });
		// The target count is written with "%02d", and each target as a 3-digit hex type plus one
		// algorithm character; e.g. type 10 with 'Z' gives "00AZ".
		writer.writeString("%02d", new Object[] { Integer.valueOf(_sz) });
		for (int i = 0; i < _sz; i++) {
			writer.writeString(
					"%03X%c",
					new Object[] { Integer.valueOf(dstTypes.get(i).intValue()),
							Character.valueOf(dstAlgs.get(i).charValue()) });
		}

		byte[] response = null;
		byte[] request = writer.getBytes();
		response = this.comm.buffSwap(request);
		int error = SJJ1310.Commands.CommandFX.checkResponse(response);
		if (error != 0) {
			TAException exception = new TAException(
					SJJ1310.ErrorCodes.getInstance(error), "Failed.");
			this.log.error(SJJ1310.ErrorCodes.getInstance(error), "Failed.", new Object[0]);
			this.log.debug("Message %s", new Object[] { request });
			this.log.debug("Response %s", new Object[] { response });
			throw exception;

		}

		ArrayList<String[]> keySet = null;
		Bytes _ret = new Bytes(response);
		_ret.skipBytes(4);
		keySet = new ArrayList<String[]>();
		// The reply entries have no length fields. Each key is read as 2 * keyLength + 1
		// characters for its algorithm and is followed by 16 characters, so dstAlgs must match
		// what the device returns, in the same order.
		for (int i = 0; i < _sz; i++) {
			char algId = dstAlgs.get(i).charValue();
			ret = KeyUtil.keyAlg.getKeyLength(algId);
			String[] key = new String[2];
			key[0] = _ret.ReadString(ret * 2 + 1);
			key[1] = _ret.ReadString(16);
			keySet.add(key);
		}
		return keySet;
	}

	/**
	 * 产生RSAMAC
	 *
	 * @param keyIndex
	 *            RSA密钥索引
	 * @param data
	 *            原始数据
	 * @param authenticationData
	 *            认证数据
	 * @return 运算结果
	 * @throws TAException
	 *             当发生错误时抛出异常.
	 */
	public byte[] EO_produceRSAMAC(int keyIndex, byte[] data,
			byte[] authenticationData) throws TAException {
		// A null authenticationData becomes empty, which makes the later null check always true.
		// Only the 128-byte upper limit is enforced.
		if (authenticationData == null)
			authenticationData = new byte[0];
		if (authenticationData.length > 128) {
			this.log.error(ErrorCodes.FRMERR_PARAMETER_LENGTH,
					"Length of Parameter AuthenticationData.length <%d> Faild. ",
					new Object[] { Integer.valueOf(authenticationData.length) });
			throw new TAException(ErrorCodes.FRMERR_PARAMETER_LENGTH,
					"Length of Parameter AuthenticationData.length <%d> Faild. ",
					new Object[] { Integer.valueOf(authenticationData.length) });
		}
		byte[] response = null;
		Bytes writer = null;
		writer = SJJ1310.Commands.CommandEO.packageBuffer("%02d", keyIndex);
		writer.writeBytes(data);
		if (authenticationData != null)
			writer.writeBytes(authenticationData);
		byte[] request = writer.getBytes();
		response = this.comm.buffSwap(request);
		int error = SJJ1310.Commands.CommandEO.checkResponse(response);
		if (error != 0) {
			TAException exception = new TAException(
					SJJ1310.ErrorCodes.getInstance(error), "Failed.");
			this.log.error(SJJ1310.ErrorCodes.getInstance(error), "Failed.", new Object[0]);
			this.log.debug("Message %s", new Object[] { request });
			this.log.debug("Response %s", new Object[] { response });
			throw exception;
		}
		byte[] _tmp = null;
		Bytes reader = new Bytes(response);
		reader.setOffset(4);
		// The result is always the 4 bytes that follow the 4-byte reply header.
		_tmp = reader.ReadByteArray(4);
		return _tmp;
	}

	/**
	 * SM2密钥对处理
	 *
	 * @param encAlgModel
	 *            密钥对加密的算法模式，仅支持 0
	 * @param curveFlag
	 *            椭圆曲线标识，仅支持 7
	 * @param sm2KeyIndex
	 *            SM2密钥索引，范围 1-64，或 9999
	 * @param name
	 *            可选参数：密钥名称，仅在 sm2KeyIndex 为 1-64 时写入
	 * @param importFlag
	 *            导入标识 = 0 | = 1
	 * @param leadingData
	 *            前导数据
	 * @param keyBlob
	 *            keyBlob数据
	 * @param keyFlag
	 *            密钥标识，取值 L、P、R、T、U、X、Y、Z
	 * @param keyMaterial
	 *            密钥数据
	 * @param protSM2Index
	 *            保护密钥索引，范围 1-64，或 9999
	 * @param protectionData
	 *            protSM2Index 不在 1-64 时写入的保护数据
	 * @return return.get(0)-DER编码数据;return.get(1)-带长度前缀的数据
	 * @throws TAException
	 */
	public ArrayList<byte[]> DS_compSM2Keypair(int encAlgModel, int curveFlag,
			int sm2KeyIndex, String name, int importFlag, byte[] leadingData,
			byte[] keyBlob, char keyFlag, byte[] keyMaterial, int protSM2Index,
			byte[] protectionData) throws TAException {
		if (encAlgModel != 0) {
			this.log.error(
					"Value of parameter encAlgModel <%d> Invalid.",
					new Object[] { Integer.valueOf(encAlgModel) });

			throw new TAException(
					"Value of parameter encAlgModel <%d> Invalid.",
					new Object[] { Integer.valueOf(encAlgModel) });
		}
		if (curveFlag != 7) {
			this.log.error(
					"Value of parameter curveFlag <%d> Invalid.",
					new Object[] { Integer.valueOf(curveFlag) });

			throw new TAException(
					"Value of parameter curveFlag <%d> Invalid.",
					new Object[] { Integer.valueOf(curveFlag) });
		}
		if ((sm2KeyIndex < 1) || (sm2KeyIndex > 64 && sm2KeyIndex != 9999)) {
			this.log.error(
					"Value of parameter SM2KeyIndex <%d> Invalid.",
					new Object[] { Integer.valueOf(sm2KeyIndex) });

			throw new TAException(
					"Value of parameter SM2KeyIndex <%d> Invalid.",
					new Object[] { Integer.valueOf(sm2KeyIndex) });
		}
		if (protSM2Index < 1 || (protSM2Index > 64 && protSM2Index != 9999)) {
			this.log.error(
					"Value of parameter protSM2Index <%d> Invalid.",
					new Object[] { Integer.valueOf(protSM2Index) });

			throw new TAException(
					"Value of parameter protSM2Index <%d> Invalid.",
					new Object[] { Integer.valueOf(protSM2Index) });
		}
		if (name == null) {
			name = "";
		}
		if ((importFlag != 0) && (importFlag != 1)) {
			this.log.error(
					"Value of parameter importSm2KeypairFlag <%d> Invalid.",
					new Object[] { Integer.valueOf(importFlag) });

			throw new TAException(
					"Value of parameter importSm2KeypairFlag <%d> Invalid.",
					new Object[] { Integer.valueOf(importFlag) });
		}
		Bytes writer = null;
		writer = SJJ1310.Commands.CommandDS.packageBuffer("%02d%02d", new Object[] {
				Integer.valueOf(encAlgModel), Integer.valueOf(curveFlag) });
		// An index outside 1-64 can only be 9999 after the check above, and in that case name is
		// not sent at all.
		if ((sm2KeyIndex < 1) || (sm2KeyIndex > 64)) {
			writer.writeString("%04d", new Object[] { Integer.valueOf(9999) });
		} else {
			writer.writeString("%04d%02d%s", new Object[] {
					Integer.valueOf(sm2KeyIndex), Integer.valueOf(name.length()),
					name });
		}
		writer.writeString("%01d",new Object[] { Integer.valueOf(importFlag) });
		writer.writeBytes(leadingData);
		writer.writeString("%04d", new Object[] { Integer.valueOf(keyBlob.length) });
		writer.writeBytes(keyBlob);
		// Any keyFlag outside the eight listed letters throws, but only after the request has been
		// partly built; nothing is sent in that case.
		switch (keyFlag) {
		case 'X':
		case 'Y':
		case 'Z':
		case 'L':
		case 'P':
		case 'R':
		case 'T':
		case 'U':
			writer.writeString("%c", new Object[] { Character.valueOf(keyFlag) });
			// The key material length is written as 4 hex digits, while keyBlob and the protection
			// data use 4 decimal digits; e.g. 32 bytes gives "0020" here but "0032" for keyBlob.
			writer.writeString("%04X", new Object[] { Integer.valueOf(keyMaterial.length) });
			writer.writeBytes(keyMaterial);
			// The protection data is sent only for index 9999, so it may be null when a 1-64 index
			// is used.
			if ((protSM2Index >= 1) && (protSM2Index <= 64)) {
				writer.writeString("%04d",
						new Object[] { Integer.valueOf(protSM2Index) });
			} else {
				writer.writeString("%04d",
						new Object[] { Integer.valueOf(9999) });
				writer.writeString("%04d", new Object[] { Integer.valueOf(protectionData.length) });
				writer.writeBytes(protectionData);
			}
			
			byte[] response = null;
			byte[] request = writer.getBytes();
			response = this.comm.buffSwap(request);
			int error = SJJ1310.Commands.CommandDS.checkResponse(response);
			if (error != 0) {
				TAException exception = new TAException(
						SJJ1310.ErrorCodes.getInstance(error), "Failed.");
				this.log.error(SJJ1310.ErrorCodes.getInstance(error), "Failed.", new Object[0]);
				this.log.debug("Message %s", new Object[] { request });
				this.log.debug("Response %s", new Object[] { response });
				throw exception;
			}
			ArrayList<byte[]> list = new ArrayList<byte[]>();
			Bytes reader = new Bytes(response);
			reader.setOffset(4);
			// The first reply field is sized by its DER header, and the second field follows it
			// with a 4-digit length prefix.
			list.add(reader.ReadByteArray(reader.calcDerBuffLength()));
			list.add(reader.ReadByteArray(reader.ReadInteger(4)));
			return list;
		default:
			this.log
					.error(ErrorCodes.FRMERR_PARAMETER_VALUE,
							"Value of parameter keyFlag <%c> Invalid",
							new Object[] { Character.valueOf(keyFlag) });

			throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE,
					"Value of parameter keyFlag <%c> Invalid",
					new Object[] { Character.valueOf(keyFlag) });
		}
	}

	
	
	/**
	 * 根据SD指令传输ppk。
	 * 
	 * @param encFlag 数据加密标志，取值0~3；取1、2、3时必须提供iv。
	 * @param keyType 密钥类型。
	 * @param srcKey 密钥，int为密钥索引（1~2048），String为密钥值。
	 * @param deriveFactor 分散因子，长度为32的整数倍，最多8个；为null时不分散。
	 * @param sessionKeyFlag 会话密钥因子来源，取值0~5。
	 * @param sessionKeyFactor 会话密钥因子。sessionKeyFlag取1时为16位，取2、5时为32位，取其它值时不使用。
	 * @param paddingFlag 填充标志。
	 * @param iv 数据加密向量。encFlag取值为0时不使用。
	 * @param ppkData 交易密钥数据。
	 * @param ppkEnc 交易密钥加密密钥数据。
	 * @param ppkMac 交易密钥MAC密钥数据。
	 * @return 加密机返回的数据
	 * @throws TAException
	 */
	public byte[] SD_transferPPK(int encFlag, int keyType, Object srcKey, String deriveFactor, int sessionKeyFlag, String sessionKeyFactor, int paddingFlag, String iv, String ppkData, String ppkEnc, String ppkMac) throws TAException {
		final String fkey;
		final String fderiveFactor;
		final String fsessionKeyFactor;
		final int fderiveCount;

		// encFlag
		switch (encFlag) {
			// When encFlag is 0, iv becomes the empty string, so the trailing iv write adds
			// nothing to the command and a null iv is accepted.
			case 0:
				iv = "";
				break;
			case 1:
			case 2:
			case 3:
				// Modes 1 to 3 need a vector because it is appended last to the command. Its
				// length and content are not checked here.
				if (null == iv) {
					log.error("Value of parameter iv <null> Invalid when encFlag=%d", encFlag);
					throw new TAException("Value of parameter iv <null> Invalid when encFlag=%d", encFlag);
				}
				break;
			default:
				log.error("Value of parameter encFlag <%d> Invalid.", encFlag);
				throw new TAException("Value of parameter encFlag <%d> Invalid.", encFlag);
		}
		// keyType
		if (!SJJ1310.KeyType.hasValue(keyType)) {
			log.error("Value of parameter keyType <%#X> Invalid.", keyType);
			throw new TAException("Value of parameter keyType <%#X> Invalid.", keyType);
		}
		// srcKey
		if (srcKey instanceof Integer) {
			// A numeric key must be an index from 1 to 2048. For example, 7 becomes "K0007".
			if ((Integer) srcKey > 2048 || (Integer) srcKey < 1) {
				log.error("Value of parameter rsaKey Invalid, between '1' and '2048'");
				throw new TAException("Value of parameter rsaKey Invalid, between '1' and '2048'");
			}
			fkey = String.format("K%04d", (Integer) srcKey);
		} else if (srcKey instanceof String) {
			fkey = (String) srcKey;
		} else {
			log.error("Type of parameter srcKey Invalid, 'int' or 'String'.");
			throw new TAException("Type of parameter rsaKey Invalid, 'int' or 'String'.");
		}
		// deriveFactor
		if (null != deriveFactor) {
			fderiveFactor = deriveFactor;
			// Each derivation factor is 32 characters, so 64 characters gives a count of 2. The
			// longest allowed input is 8 factors, or 256 characters. Any length that is not a
			// multiple of 32 is rejected, and an empty string gives a count of 0 with no factor
			// text.
			fderiveCount = deriveFactor.length() / 32;
			if (deriveFactor.length() % 32 != 0 || fderiveCount > 8) {
				log.error("Length of deriveFactor <%d> Invalid.", deriveFactor.length());
				throw new TAException("Length of deriveFactor <%d> Invalid.", deriveFactor.length());
			}
		} else {
			fderiveFactor = "";
			fderiveCount = 0;
		}
		// sessionKeyFactor
		switch (sessionKeyFlag) {
			case 0:
				fsessionKeyFactor = "";
				break;
			// Flag 1 takes exactly 16 characters, and flags 2 and 5 take exactly 32. Flags 0, 3
			// and 4 send no factor even if one was passed in.
			case 1:
				fsessionKeyFactor = sessionKeyFactor;
				if (null == sessionKeyFactor) {
					log.error("Value of parameter sessionKeyFactor <null> Invalid when sessionKeyFlag=%d", sessionKeyFlag);
					throw new TAException("Value of parameter sessionKeyFactor <null> Invalid when sessionKeyFlag=%d", sessionKeyFlag);
				} else if (sessionKeyFactor.length() != 16) {
					log.error("Length of parameter sessionKeyFactor <%d> Invalid when sessionKeyFlag=%d", sessionKeyFactor.length(), sessionKeyFlag);
					throw new TAException("Length of parameter sessionKeyFactor <%d> Invalid when sessionKeyFlag=%d", sessionKeyFactor.length(), sessionKeyFlag);
				}
				break;
			case 2:
			case 5:
				fsessionKeyFactor = sessionKeyFactor;
				if (null == sessionKeyFactor) {
					log.error("Value of parameter sessionKeyFactor <null> Invalid when sessionKeyFlag=%d", sessionKeyFlag);
					throw new TAException("Value of parameter sessionKeyFactor <null> Invalid when sessionKeyFlag=%d", sessionKeyFlag);
				} else if (sessionKeyFactor.length() != 32) {
					log.error("Length of parameter sessionKeyFactor <%d> Invalid when sessionKeyFlag=%d", sessionKeyFactor.length(), sessionKeyFlag);
					throw new TAException("Length of parameter sessionKeyFactor <%d> Invalid when sessionKeyFlag=%d", sessionKeyFactor.length(), sessionKeyFlag);
				}
				break;
			case 3:
			case 4:
				fsessionKeyFactor = "";
				break;
			default:
				log.error("Value of parameter sessionKeyFlag <%d> Invalid.", sessionKeyFlag);
				throw new TAException("Value of parameter sessionKeyFlag <%d> Invalid.", sessionKeyFlag);
		}
		// paddingFlag
		if (paddingFlag < 0 && paddingFlag > 5 && paddingFlag < 10 && paddingFlag > 11) {
			log.error("Value of parameter paddingFlag <%d> Invalid.", paddingFlag);
			throw new TAException("Value of parameter paddingFlag <%d> Invalid.", paddingFlag);
		}
		// ppkEnc
		if (ppkEnc == null) {
			throw new TAException("Value 0f Parameter ppkenc must not null<%s>", ppkEnc);
		}
		// ppkMac
		if (ppkMac == null) {
			throw new TAException("Value 0f Parameter ppkmac must not null<%s>", ppkMac);
		}

		String special = "02BF26018001810182";

		// The header fields are written in a fixed order: encFlag as 2 hex digits, keyType as 3
		// hex digits, the key, the factor count as 2 hex digits, the factors, sessionKeyFlag as 2
		// hex digits, the session factor, then paddingFlag as 2 hex digits. For example, encFlag 1
		// is written as "01" and keyType 0x10 as "010".
		Bytes sdCommand = SJJ1310.Commands.CommandSD.packageBuffer("%02X%03X%s%02X%s%02X%s%02X", encFlag, keyType, fkey, fderiveCount, fderiveFactor, sessionKeyFlag, fsessionKeyFactor, paddingFlag);

		// This constant goes directly after the header and before the length field. The order of
		// the writes below matches the command layout, so they must not be reordered.
		sdCommand.writeString(special);

		// 交易密钥数据长度
		int ppklen = Forms.hexStringToByte(ppkData).length;

		sdCommand.writeString("%02X", ppklen);

		// 交易密钥数据
		sdCommand.writeString(ppkData);

		// These fixed markers come before ppkEnc and ppkMac and are written as they stand.
		sdCommand.writeString("00A");

		// 交易密钥加密密钥数据
		sdCommand.writeString(ppkEnc);

		sdCommand.writeString("008");

		// 交易密钥MAC密钥数据
		sdCommand.writeString(ppkMac);

		// 数据加密向量
		sdCommand.writeString(iv);

		byte[] message = sdCommand.getBytes();
		byte[] recv = comm.buffSwap(message);

		// 解析返回
		int result = SJJ1310.Commands.CommandSD.checkResponse(recv);
		switch (result) {
			case 0:
				break;
			default:
				log.error(SJJ1310.ErrorCodes.getInstance(result), "Failed.", new Object[0]);
				log.debug("Message %s", message);
				log.debug("Response %s", recv);
				throw new TAException(SJJ1310.ErrorCodes.getInstance(result), "Failed.");
		}
		Bytes s = new Bytes(recv);
		// The first four bytes are skipped so that reading starts at the length field of the
		// response.
		s.setOffset(4);
		// The length is read as a four-character field in base 16. A negative value means the
		// field could not be read.
		int len = s.ReadInteger(4, 16);
		if (len < 0) {
			log.error("Response Buffer abnormal.", new Object[0]);
			log.debug("Message %s", message);
			log.debug("Response %s", recv);
			throw new TAException("Response Buffer abnormal.");
		}
		byte[] ppk = s.ReadByteArray();
		// The payload must be exactly the declared length. A short or long response is rejected
		// and not truncated.
		if (len != ppk.length) {
			log.error("Response Buffer abnormal.", new Object[0]);
			log.debug("Message %s", message);
			log.debug("Response %s", recv);
			throw new TAException("Response Buffer abnormal.");
		}
		return ppk;
	}
	
	
	/**
	 * 通过Q4指令解密数据。
	 * 
	 * @param encFlag 数据加密标志，取值0~3；取1、2、3时必须提供iv。
	 * @param keyIdentifier 密钥标识。
	 * @param keyLabel 密钥，int为密钥索引（1~2048），String为密钥值。
	 * @param deriveFactor 分散因子，长度为32的整数倍，最多8个；为null时不分散。
	 * @param sessionKeyFlag 会话密钥因子来源，取值0~5。
	 * @param sessionKeyFactor 会话密钥因子。sessionKeyFlag取1时为16位，取2、5时为32位，取其它值时不使用。
	 * @param paddingFlag 填充标志。
	 * @param iv 数据加解密向量。encFlag取值为0时不使用。
	 * @param data 待解密数据。
	 * @return 解密结果。
	 * @throws TAException
	 */
	public byte[] Q4_symmDecryptData(int encFlag, String keyIdentifier, Object keyLabel, String deriveFactor, int sessionKeyFlag, String sessionKeyFactor, int paddingFlag, String iv, byte[] data) throws TAException {
		final String fkey;
		final String fderiveFactor;
		final String fsessionKeyFactor;
		final int fderiveCount;

		// encFlag
		switch (encFlag) {
			case 0:
				iv = "";
				break;
			case 1:
			case 2:
			case 3:
				// This follows the same encFlag rules as SD_transferPPK: mode 0 clears iv, and
				// modes 1 to 3 require it.
				if (null == iv) {
					log.error("Value of parameter iv <null> Invalid when encFlag=%d", encFlag);
					throw new TAException("Value of parameter iv <null> Invalid when encFlag=%d", encFlag);
				}
				break;
			default:
				log.error("Value of parameter encFlag <%d> Invalid.", encFlag);
				throw new TAException("Value of parameter encFlag <%d> Invalid.", encFlag);
		}
		// keyLabel
		if (keyLabel instanceof Integer) {
			if ((Integer) keyLabel > 2048 || (Integer) keyLabel < 1) {
				log.error("Value of parameter rsaKey Invalid, between '1' and '2048'");
				throw new TAException("Value of parameter rsaKey Invalid, between '1' and '2048'");
			}
			fkey = String.format("K%04d", (Integer) keyLabel);
		} else if (keyLabel instanceof String) {
			fkey = (String) keyLabel;
		} else {
			log.error("Type of parameter srcKey Invalid, 'int' or 'String'.");
			throw new TAException("Type of parameter rsaKey Invalid, 'int' or 'String'.");
		}
		// deriveFactor
		if (null != deriveFactor) {
			fderiveFactor = deriveFactor;
			fderiveCount = deriveFactor.length() / 32;
			if (deriveFactor.length() % 32 != 0 || fderiveCount > 8) {
				log.error("Length of deriveFactor <%d> Invalid.", deriveFactor.length());
				throw new TAException("Length of deriveFactor <%d> Invalid.", deriveFactor.length());
			}
		} else {
			fderiveFactor = "";
			fderiveCount = 0;
		}
		// sessionKeyFactor
		switch (sessionKeyFlag) {
			case 0:
				fsessionKeyFactor = "";
				break;
			case 1:
				fsessionKeyFactor = sessionKeyFactor;
				if (null == sessionKeyFactor) {
					log.error("Value of parameter sessionKeyFactor <null> Invalid when sessionKeyFlag=%d", sessionKeyFlag);
					throw new TAException("Value of parameter sessionKeyFactor <null> Invalid when sessionKeyFlag=%d", sessionKeyFlag);
				} else if (sessionKeyFactor.length() != 16) {
					log.error("Length of parameter sessionKeyFactor <%d> Invalid when sessionKeyFlag=%d", sessionKeyFactor.length(), sessionKeyFlag);
					throw new TAException("Length of parameter sessionKeyFactor <%d> Invalid when sessionKeyFlag=%d", sessionKeyFactor.length(), sessionKeyFlag);
				}
				break;
			case 2:
			case 5:
				fsessionKeyFactor = sessionKeyFactor;
				if (null == sessionKeyFactor) {
					log.error("Value of parameter sessionKeyFactor <null> Invalid when sessionKeyFlag=%d", sessionKeyFlag);
					throw new TAException("Value of parameter sessionKeyFactor <null> Invalid when sessionKeyFlag=%d", sessionKeyFlag);
				} else if (sessionKeyFactor.length() != 32) {
					log.error("Length of parameter sessionKeyFactor <%d> Invalid when sessionKeyFlag=%d", sessionKeyFactor.length(), sessionKeyFlag);
					throw new TAException("Length of parameter sessionKeyFactor <%d> Invalid when sessionKeyFlag=%d", sessionKeyFactor.length(), sessionKeyFlag);
				}
				break;
			case 3:
				fsessionKeyFactor = "";
				break;
			case 4:
				fsessionKeyFactor = "";
				break;
			default:
				log.error("Value of parameter sessionKeyFlag <%d> Invalid.", sessionKeyFlag);
				throw new TAException("Value of parameter sessionKeyFlag <%d> Invalid.", sessionKeyFlag);
		}
		// paddingFlag
		if (paddingFlag < 0 && paddingFlag > 5 && paddingFlag < 10 && paddingFlag > 11) {
			log.error("Value of parameter paddingFlag <%d> Invalid.", paddingFlag);
			throw new TAException("Value of parameter paddingFlag <%d> Invalid.", paddingFlag);
		}
		// data
		if (null == data) {
			throw new TAException("Value of Parameter data Faild.<null>");
		}

		// The data length goes in as four hex digits. For example, 300 bytes becomes "012C". The
		// raw bytes follow it, and iv comes last.
		Bytes q4Command = SJJ1310.Commands.CommandQ4.packageBuffer("%02X%s%s%02X%s%02X%s%02X%04X", encFlag, keyIdentifier, fkey, fderiveCount, fderiveFactor, sessionKeyFlag, fsessionKeyFactor, paddingFlag, data.length);
		q4Command.writeBytes(data);
		q4Command.writeString(iv);

		byte[] message = q4Command.getBytes();
		byte[] recv = comm.buffSwap(message);
		// 解析返回
		int result = SJJ1310.Commands.CommandQ4.checkResponse(recv);
		switch (result) {
			case 0:
				break;
			default:
				log.error(SJJ1310.ErrorCodes.getInstance(result), "Failed.", new Object[0]);
				log.debug("Message %s", message);
				log.debug("Response %s", recv);
				throw new TAException(SJJ1310.ErrorCodes.getInstance(result), "Failed.");
		}
		Bytes s = new Bytes(recv);
		s.setOffset(4);
		int len = s.ReadInteger(4, 16);
		if (len < 0) {
			log.error("Response Buffer abnormal.", new Object[0]);
			log.debug("Message %s", message);
			log.debug("Response %s", recv);
			throw new TAException("Response Buffer abnormal.");
		}
		byte[] out = s.ReadByteArray();
		if (len != out.length) {
			log.error("Response Buffer abnormal.", new Object[0]);
			log.debug("Message %s", message);
			log.debug("Response %s", recv);
			throw new TAException("Response Buffer abnormal.");
		}
		return out;
	}
	
	
	/**
	 * 通过MU指令计算MAC。
	 * 
	 * @param flag 名称标识。取2或3时需要IV。
	 * @param keyType 密钥种类，取值0或1。
	 * @param keyLength 密钥长度，取值0或1。
	 * @param dataType 数据类型，取值0或1。
	 * @param key 密钥，int为密钥索引（1~2048），String为密钥值。
	 * @param iv 初始化向量。当flag取值为2或者3时有效，16字节或者32字节。
	 * @param data 待处理数据
	 * @return MAC
	 * @throws TAException
	 */
	public String calculateMAC_MU(int flag, int keyType, int keyLength, int dataType, Object key, String iv, byte[] data) throws TAException {

		// For flags 2 and 3 the IV must be 16 or 32 characters. Other flag values skip this check
		// and never send an IV.
		switch (flag) {
			case 2:
				if (iv.length() != 16 && iv.length() != 32) {
					log.error(ErrorCodes.FRMERR_PARAMETER_LENGTH, "Value of Parameter IV.length <%d> when Flag=2/3 Faild.", iv.length());
					throw new TAException(ErrorCodes.FRMERR_PARAMETER_LENGTH, "Value of Parameter IV.length <%d> when Flag=2/3 Faild.", iv.length());
				}
				break;
			case 3:
				if (iv.length() != 16 && iv.length() != 32) {
					log.error(ErrorCodes.FRMERR_PARAMETER_LENGTH, "Value of Parameter IV.length <%d> when Flag=2/3 Faild.", iv.length());
					throw new TAException(ErrorCodes.FRMERR_PARAMETER_LENGTH, "Value of Parameter IV.length <%d> when Flag=2/3 Faild.", iv.length());
				}
				break;
			default:
				break;
		}
		
		if (keyType != 0 && keyType != 1) {
			log.error(ErrorCodes.FRMERR_PARAMETER,"Value of Parameter keyType <%d> Faild. must be 0/1",keyType);
			throw new TAException(ErrorCodes.FRMERR_PARAMETER,"Value of Parameter keyType <%d> Faild. must be 0/1",keyType);
		}
		
		if (keyLength != 0 && keyLength != 1) {
			log.error(ErrorCodes.FRMERR_PARAMETER,"Value of Parameter keyLength <%d> Faild. must be 0/1",keyLength);
			throw new TAException(ErrorCodes.FRMERR_PARAMETER,"Value of Parameter keyLength <%d> Faild. must be 0/1",keyLength);
		}
		
		if (dataType != 0 && dataType != 1) {
			log.error(ErrorCodes.FRMERR_PARAMETER,"Value of Parameter dataType <%d> Faild. must be 0/1",dataType);
			throw new TAException(ErrorCodes.FRMERR_PARAMETER,"Value of Parameter dataType <%d> Faild. must be 0/1",dataType);
		}

		final String fkey;
		if (key instanceof Integer) {
			if ((Integer) key > 2048 || (Integer) key < 1) {
				log.error(ErrorCodes.FRMERR_PARAMETER_VALUE, "Value of parameter Key <%d> Invalid, between '1' and '2048'", key);
				throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE, "Value of parameter Key <%d> Invalid, between '1' and '2048'", key);
			}
			fkey = String.format("K%04d", (Integer) key);
		} else if (key instanceof String) {
			fkey = (String) key;
		} else {
			log.error("Type of parameter Key Invalid, 'int' or 'String'.");
			throw new TAException("Type of parameter Key Invalid, 'int' or 'String'.");
		}
		
		// Each of the four flags is written as a single decimal digit, immediately followed by the
		// key.
		Bytes cMUCommand = SJJ1310.Commands.CommandMU.packageBuffer("%1d%1d%1d%1d%s",flag,keyType,keyLength,dataType,fkey);
		
		// The IV is placed between the key and the data length, and only for flags 2 and 3.
		switch (flag) {
			case 2:
			case 3:
				cMUCommand.writeString(iv);
				break;
			default:
				break;
		}
		// The length is written as four hex digits, followed by the raw data. data must not be
		// null.
		cMUCommand.writeString("%04X",data.length);
		cMUCommand.writeBytes(data);

		byte[] message = cMUCommand.getBytes();
		byte[] recv = comm.buffSwap(message);
		// 解析返回
		int result = SJJ1310.Commands.CommandMU.checkResponse(recv);
		switch (result) {
			case 0:
				break;
			default:
				log.error(SJJ1310.ErrorCodes.getInstance(result), "Failed.", new Object[0]);
				log.debug("Message %s", message);
				log.debug("Response %s", recv);
				throw new TAException(SJJ1310.ErrorCodes.getInstance(result), "Failed.");
		}
		
		String RIV_IV = null;
		Bytes s = new Bytes(recv);
		s.setOffset(4);
		// Flags 1 and 2 require a returned value of 16 or 32 characters. Flags 0 and 3 return
		// whatever string follows the header. Any other flag returns null.
		switch (flag) {
			case 0:	
			case 3:
				RIV_IV = s.ReadString();
				break;
			case 1:
			case 2:
				RIV_IV = s.ReadString();
				if (RIV_IV.length()!=32 && RIV_IV.length()!=16) {
					log.error(ErrorCodes.FRMERR_FAILED, "Response recive_IV.length() abnormal.");
					log.debug("Message %s", message);
					log.debug("Response %s", recv);
					throw new TAException(ErrorCodes.FRMERR_FAILED, "Response recive_IV.length() abnormal.");
				}
				break;
			default:
				break;
		}
		
		return RIV_IV;
	}
	
	
	/**
	 * 发送NP指令，查询各HSM的功能状态。
	 * 
	 * @return 每个HSM依次添加其名称及各状态字段。
	 * @throws TAException
	 */
	public ArrayList<String> getHsmFunctionState() throws TAException {
		// The result is a flat list with eight entries per device: the name followed by seven
		// status fields.
		ArrayList<String> arra = new ArrayList<String>();

		byte[] message = SJJ1310.Commands.CommandNP.packageBuffer().getBytes();
		// The command goes to every device. The first failed response throws, and entries already
		// collected are discarded.
		ArrayList<Communication.Ret> rets = comm.bufferSwapAll(message);

		for (int i = 0; i < rets.size(); i++) {
			int askResult = SJJ1310.Commands.CommandNP.checkResponse(rets.get(i).getHsmReturn());
			// 判断结果
			switch (askResult) {
				case 0:
					break;
				default:
					log.error(SJJ1310.ErrorCodes.getInstance(askResult), "Failed.", new Object[0]);
					log.debug("Message %s", message);
					log.debug("Response %s", rets);
					throw new TAException(SJJ1310.ErrorCodes.getInstance(askResult), "Failed.");
			}
			// The fields are read at fixed widths of 1 and 1, then 6 skipped characters, then 4,
			// 4, 6, 6 and 16. Any change to these widths shifts every field that follows it.
			Bytes b = new Bytes(rets.get(i).getHsmReturn());
			b.setOffset(4);
			arra.add(rets.get(i).getName());
			arra.add(b.ReadString(1));
			arra.add(b.ReadString(1));
			b.skipBytes(6);
			arra.add(b.ReadString(4));
			arra.add(b.ReadString(4));
			arra.add(b.ReadString(6));
			arra.add(b.ReadString(6));
			arra.add(b.ReadString(16));
		}
		return arra;
	}

	
	/**
	 * Size in bytes of each piece used to split reads and writes into several requests. Being
	 * public and static, changing it affects every instance.
	 */


	/**
	 * Checks every argument before the request is built, so an invalid call sends nothing to the
	 * device.
	 */
	public byte[] N7_TransferPinCipherTpk2PublicKey(Object tpkKey, String tpkPIN, int pinScheme, String PAN,
			int PKCSScheme , byte[] PK_len, byte[] PK, byte[] PK_MAC, int PINflag, String PIN, int PINlen, int publicKeyPadding) throws TAException {
		// The PIN ciphertext is hex, 16 or 32 characters, which is 8 or 16 bytes.
		if ((tpkPIN.length() != 16) && (tpkPIN.length() != 32)) {
			log.error("Length of tpkPIN Faild.<%d> must be 16H/32H", tpkPIN.length());
			throw new TAException("Length of tpkPIN Faild.<%d> must be 16H/32H", tpkPIN.length());
		}
		if (!((PAN.length() == 12) || (PAN.length() == 18))) {
			log.error("Length of pan Faild.<%s> must be 12N/18N", PAN);
			throw new TAException("Length of pan Faild.<%s> must be 12N/18N", PAN);
		}
		if ((PKCSScheme != 1) && (PKCSScheme != 7)) {
			log.error("Value of Parameter publicKeyFlag Faild. <%d>", PKCSScheme);
			throw new TAException("Value of Parameter publicKeyFlag Faild. <%d>", PKCSScheme);
		}
		if ((PK_MAC.length != 4)) {
			log.error("Length of  publicKeyMAC Faild. <%d>", PK_MAC.length);
			throw new TAException("Length of  publicKeyMAC Faild. <%d>", PK_MAC.length);
		}
		if ((PINflag != 0) && (PINflag != 1) && (PINflag != 10)) {
			log.error("Value of Parameter PINflag Faild.<%d>", PINflag);
			throw new TAException("Value of Parameter PINflag Faild.<%d>", PINflag);
		}
		if ((publicKeyPadding != 1) && (publicKeyPadding != 7)) {
			log.error("Value of Parameter publicKeyPadding Faild.<%d>", publicKeyPadding);
			throw new TAException("Value of Parameter publicKeyPadding Faild.<%d>", publicKeyPadding);
		}

		Bytes message = SJJ1310.Commands.CommandN7.packageBuffer();
		// A key index in 1..2048 is sent as K plus four digits, for example 5 becomes "K0005". A
		// string is sent unchanged.
		if (tpkKey instanceof Integer) {
			if ((int)tpkKey > 2048 || (int)tpkKey < 1) {
				log.error("Value of parameter tpkKey Invalid, between '1' and '2048'");
				throw new TAException("Value of parameter tpkKey Invalid, between '1' and '2048'");
			}

			message.writeString(String.format("K%04d", (int)tpkKey));
		}
		else if (tpkKey instanceof String) {
			message.writeString((String)tpkKey);
		}
		else {
			log.error("Type of parameter tpkKey Invalid, 'int' or 'String'.");
			throw new TAException("Type of parameter tpkKey Invalid, 'int' or 'String'.");
		}

		// The length prefix is the byte count of the hex ciphertext, 8 or 16, not its character
		// count.
		message.writeString("%02d" +
				"%s" +
				"%02d" +
				"%s" +
				"%02d",
				Forms.hexStringToByte(tpkPIN).length, tpkPIN,
				pinScheme,
				PAN,
				PKCSScheme);

		message.writeString("9999");
		message.writeBytes(PK_len);
		message.writeBytes(PK);
		message.writeString(";");
		message.writeBytes(PK_MAC);
		message.writeString("%02d", PINflag);

		// Flag 0 adds the PIN with half its character length as a prefix, and flag 10 adds only
		// PINlen. Flag 1 adds nothing after the flag.
		switch (PINflag) {
		case 0:
			message.writeString("%02d" + 
					"%s",
					PIN.length() / 2, PIN);
			break;
		case 10:
			message.writeString("%02d", PINlen);
			break;
		}

		// The padding field is sent only when PKCSScheme is 1.
		if (PKCSScheme == 1)
			message.writeString("%02d", publicKeyPadding);

		byte[] messageBuffer = message.getBytes();

		byte[] responseBuffer = comm.buffSwap(messageBuffer);

		int retcode = SJJ1310.Commands.CommandN7.checkResponse(responseBuffer);
		if (retcode != 0) {
			log.error(SJJ1310.ErrorCodes.getInstance(retcode), "Failed.");
			log.debug("Message %s", (Object) messageBuffer);
			log.debug( "Response %s", (Object) responseBuffer);
			throw new TAException(SJJ1310.ErrorCodes.getInstance(retcode), "Failed.");
		}

		Bytes bytes = new Bytes(responseBuffer);
		// Skips the 4-byte reply header. The data length follows as four decimal digits and must
		// match the bytes that come after it.
		bytes.setOffset(4);

		int datalen = bytes.ReadInteger(4, 10);
		byte[] data = bytes.ReadByteArray();
		if (data != null && data.length == datalen)
			return data;
		log.error("Response Buffer abnormal.");
		log.debug("Message %s", (Object) messageBuffer);
		log.debug( "Response %s", (Object) responseBuffer);

		throw new TAException("Response Buffer abnormal.");
	}

	/**
	 * TS_encImportRSAKey 安全环境下导入RSA密钥到加密机指定索引
	 * @param encAlgModel
	 * @param proKeyType
	 * @param proKey
	 * @param proKeyDisperFactor
	 * @param keyIndexFlag
	 * @param keyIndex
	 * @param RSAkeyLable
	 * @param RSAkeyModulusLen
	 * @param RSAkeyModulus
	 * @param RSAkeyPublicExp
	 * @param RSAkey2Primes
	 * @param RNMprivateKey
	 * @param RSAkeyPrivateKey
	 * @param RSAkeyCoefficient
	 * @return
	 * @throws TAException
	 */
	public byte[] TS_encImportRSAKey(int encAlgModel, int proKeyType, Object proKey, String proKeyDisperFactor, char keyIndexFlag, int  keyIndex, String RSAkeyLable,
			byte[] RSAkeyModulusLen, byte[] RSAkeyModulus, byte[] RSAkeyPublicExp, byte[] RSAkey2Primes, byte[] RNMprivateKey,
			byte[] RSAkeyPrivateKey, byte[] RSAkeyCoefficient) throws TAException {
		// Only an upper bound is checked, so negative values are accepted.
		if(encAlgModel>1) {
			log.error("Value of parameter encAlgModel <%d> Invalid.", encAlgModel);
			throw new TAException("Value of parameter encAlgModel <%d> Invalid.", encAlgModel);
		}
		if(proKeyType != 0x00 &&proKeyType != 0x109) {
			log.error("Value of parameter proKeyType <%d> Invalid.", proKeyType);
			throw new TAException("Value of parameter proKeyType <%d> Invalid.", proKeyType);
		}
		String key="";
		if (proKey instanceof Integer) {
			if ((int)proKey > 2048 || (int)proKey < 1) {
				log.error("Value of parameter proKey Invalid, between '1' and '2048'");
				throw new TAException("Value of parameter proKey Invalid, between '1' and '2048'");
			}

			key=String.format("K%04d", (int)proKey);
		}
		else if (proKey instanceof String) {
			key=(String)proKey;
		}
		else {
			log.error("Type of parameter proKey Invalid, 'int' or 'String'.");
			throw new TAException("Type of parameter proKey Invalid, 'int' or 'String'.");
		}
		// The dispersion factor is a whole number of 32-character blocks. The count of blocks is
		// sent as two hex digits, so 64 characters gives "02".
		if(proKeyDisperFactor.length()%32!=0) {
			log.error("Length of parameter proKeyDisperFactor <%d> Invalid.", proKeyDisperFactor.length());
			throw new TAException("Length of parameter proKeyDisperFactor <%d> Invalid.", proKeyDisperFactor.length());
		}
		if(keyIndexFlag !='K'&& keyIndexFlag!=' ') {
			log.error("Value of parameter keyIndexFlag <%c> Invalid.", keyIndexFlag);
			throw new TAException("Value of parameter keyIndexFlag <%c> Invalid.", keyIndexFlag);
		}
		if(RSAkeyLable.length()>16) {
			log.error("Length of RSAkeyLable Invalid.<%d>", RSAkeyLable.length());
			throw new TAException("Length of RSAkeyLable Invalid.<%d>", RSAkeyLable.length());
		}
		byte[] responseBuffer = null;
		byte[] messageBuffer=null;
		Bytes data = SJJ1310.Commands.CommandTS.packageBuffer("%02d"+
				"%03X"+
				"%s"+
				"%02X"+
				"%s",
				encAlgModel,
				proKeyType,
				key,
				proKeyDisperFactor.length()/32,
				proKeyDisperFactor);
		// The 'K' flag sends the index as four digits, and a blank sends it as two.
		if(keyIndexFlag =='K') {
			data.writeString(String.format("%04d", keyIndex));
		}else {
			data.writeString(String.format("%02d", keyIndex));
		}
		data.writeString("%02d"+
				"%s",
				RSAkeyLable.length(),
				RSAkeyLable);
		data.writeBytes(RSAkeyModulusLen);
		// Each RSA component is sent with a four-digit decimal byte-length prefix, which limits
		// each one to 9999 bytes.
		data.writeString("%04d", RSAkeyModulus.length);
		data.writeBytes(RSAkeyModulus);
		data.writeString("%04d", RSAkeyPublicExp.length);
		data.writeBytes(RSAkeyPublicExp);
		data.writeString("%04d", RSAkey2Primes.length);
		data.writeBytes(RSAkey2Primes);
		data.writeString("%04d", RNMprivateKey.length);
		data.writeBytes(RNMprivateKey);
		data.writeString("%04d", RSAkeyPrivateKey.length);
		data.writeBytes(RSAkeyPrivateKey);
		data.writeString("%04d", RSAkeyCoefficient.length);
		data.writeBytes(RSAkeyCoefficient);
		messageBuffer = data.getBytes();

		responseBuffer = comm.buffSwap(messageBuffer);

		int retcode = SJJ1310.Commands.CommandTS.checkResponse(responseBuffer);
		if (retcode != 0) {
			log.error(SJJ1310.ErrorCodes.getInstance(retcode), "Failed.");
			log.debug("Message %s", (Object) messageBuffer);
			log.debug( "Response %s", (Object) responseBuffer);
			throw new TAException(SJJ1310.ErrorCodes.getInstance(retcode), "Failed.");
		}

		Bytes bytes = new Bytes(responseBuffer);
		bytes.setOffset(4);

		int datalen = bytes.ReadInteger(4, 10);
		byte[] result = bytes.ReadByteArray();
		if (result != null && result.length == datalen)
			return result;
		log.error("Response Buffer abnormal.");
		log.debug("Message %s", (Object) messageBuffer);
		log.debug( "Response %s", (Object) responseBuffer);

		throw new TAException("Response Buffer abnormal.");
	}
	/**
	 * ZS_createFile 创建文件
	 * @param fileName
	 * @param password
	 * @return
	 * @throws TAException
	 */
	public boolean ZS_createFile(String fileName, String password) throws TAException {
		if (fileName.length() > 128) {
			log.error("Length of fileName Faile.<%d>",fileName.length());
			throw new TAException("Length of fileName Faile.<%d>",fileName.length());
		}

		if (password.length() > 64) {
			log.error("Length of pwd Faile.<%d>", password.length());
			throw new TAException("Length of pwd Faile.<%d>", password.length());
		}

		byte[] responseBuffer = null;
		byte[] messageBuffer;

		// The name and password are each sent with a four-digit decimal length prefix. The limits
		// checked above keep those lengths within range.
		Bytes message = SJJ1310.Commands.CommandZS.packageBuffer("%04d%s%04d%s", fileName.length(), fileName, password.length(), password);
		messageBuffer = message.getBytes();

		responseBuffer = comm.buffSwap(messageBuffer);

		int retcode = SJJ1310.Commands.CommandZS.checkResponse(responseBuffer);
		if (retcode != 0) {
			log.error(SJJ1310.ErrorCodes.getInstance(retcode), "Failed.");
			log.debug("Message %s", (Object) messageBuffer);
			log.debug( "Response %s", (Object) responseBuffer);
			throw new TAException(SJJ1310.ErrorCodes.getInstance(retcode), "Failed.");
		}

		return true;
	}

	/**
	 * ZT_readFile 读取本地文件
	 * @param fileName
	 * @param password
	 * @return
	 * @throws TAException
	 */
	public synchronized int ZT_readFile(String fileName, String password, int filePosition, byte[] fileData) throws TAException {
		if (fileName.length() > 128) {
			log.error("the Length of fileName Faile.<%d>",fileName.length());
			throw new TAException("the Length of fileName Faile.<%d>",fileName.length());
		}
		if (password.length() > 64) {
			log.error("the Length of pwd Faile.<%d>", password.length());
			throw new TAException("the Length of pwd Faile.<%d>", password.length());
		}

		byte[] buffer;
		int max;
		// Number of requests needed to fill fileData in fileLength-sized pieces, rounded up. With
		// the default 4096, a 10000-byte array takes 3 requests: 4096, 4096 and 1808 bytes. An
		// empty array sends no request and returns 0.
		if(fileData.length%fileLength==0) {
			max = fileData.length / fileLength;
		}else {
			max = fileData.length / fileLength + 1;
		}
		int dataLen = 0;
		for(int i=0;i<max;i++) {

			int filelth;
			if (fileData.length-i*fileLength > fileLength) {
				filelth = fileLength;
			} else {
				filelth = fileData.length-i*fileLength;
			}
			byte[] responseBuffer = null;
			byte[] messageBuffer;

			// The file offset is sent as four hex digits and the piece length as four decimal
			// digits. Offsets above 0xFFFF therefore produce a wider field than four characters.
			Bytes data = SJJ1310.Commands.CommandZT.packageBuffer("%04d%s%04d%s%04X%04d", fileName.length(), fileName, password.length(), password, filePosition+i*fileLength, filelth);
			messageBuffer = data.getBytes();

			responseBuffer = comm.buffSwap(messageBuffer);

			int retcode = SJJ1310.Commands.CommandZT.checkResponse(responseBuffer);
			if (retcode != 0) {
				log.error(SJJ1310.ErrorCodes.getInstance(retcode), "Failed.");
				log.debug("Message %s", (Object) messageBuffer);
				log.debug( "Response %s", (Object) responseBuffer);
				throw new TAException(SJJ1310.ErrorCodes.getInstance(retcode), "Failed.");
			}

			Bytes bytes = new Bytes(responseBuffer);
			bytes.setOffset(4);

			// The first field is parsed as hex and the second as decimal. Only the value from the
			// last request is returned by this method.
			dataLen = bytes.ReadInteger(4, 16);
			int datalen = bytes.ReadInteger(4, 10);
			buffer = bytes.ReadByteArray(datalen);
			// A reply longer than the space left in fileData is rejected before the copy, so
			// arraycopy cannot run past the end of the caller's array. A shorter reply is accepted
			// and leaves the rest of that piece unchanged.
			if (buffer == null || buffer.length > fileData.length - i*fileLength) {
				log.error("Response Buffer abnormal.");
				log.debug("Message %s", (Object) messageBuffer);
				log.debug( "Response %s", (Object) responseBuffer);
				throw new TAException("Response Buffer abnormal.");
			}
			System.arraycopy(buffer, 0, fileData, i*fileLength, buffer.length);
		}
		return dataLen;

	}

	/**
	 * ZT_readFile 读取本地文件
	 * @param fileName
	 * @param password
	 * @return
	 * @throws TAException
	 */
	public synchronized byte[] ZT_readFile(String fileName, String password) throws TAException {
		if (fileName.length() > 128) {
			log.error("the Length of fileName Faile.<%d>",fileName.length());
			throw new TAException("the Length of fileName Faile.<%d>",fileName.length());
		}
		if (password.length() > 64) {
			log.error("the Length of pwd Faile.<%d>", password.length());
			throw new TAException("the Length of pwd Faile.<%d>", password.length());
		}

		byte[] result = null;
		byte[] buffer;

		byte[] responseBuffer = null;
		byte[] messageBuffer;

		Bytes data = SJJ1310.Commands.CommandZT.packageBuffer("%04d%s%04d%s%04X%04d", fileName.length(), fileName, password.length(), password, 0x0000, fileLength);
		messageBuffer = data.getBytes();

		responseBuffer = comm.buffSwap(messageBuffer);

		int retcode = SJJ1310.Commands.CommandZT.checkResponse(responseBuffer);
		if (retcode != 0) {
			log.error(SJJ1310.ErrorCodes.getInstance(retcode), "Failed.");
			log.debug("Message %s", (Object) messageBuffer);
			log.debug( "Response %s", (Object) responseBuffer);
			throw new TAException(SJJ1310.ErrorCodes.getInstance(retcode), "Failed.");
		}

		Bytes bytes = new Bytes(responseBuffer);
		bytes.setOffset(4);

		// The first reply's hex field sets the size of the whole result array. The decimal field
		// gives the byte count of the data that follows.
		int dataLen = bytes.ReadInteger(4, 16);
		int datalen = bytes.ReadInteger(4, 10);

		byte[] fileData = new byte[dataLen];
		int max;
		// When the reported size fits in one request, the first reply's data is returned as is,
		// without copying into fileData.
		if(dataLen>fileLength) {
			if(dataLen%fileLength==0) {
				max = dataLen / fileLength;
			}else {
				max = dataLen / fileLength + 1;
			}
			// This first piece is read as a full fileLength bytes and not as datalen, because
			// dataLen above fileLength means the first request asked for a full piece.
			buffer = bytes.ReadByteArray(fileLength);
			if (buffer == null || buffer.length > fileData.length) {
				log.error("Response Buffer abnormal.");
				log.debug("Message %s", (Object) messageBuffer);
				log.debug( "Response %s", (Object) responseBuffer);
				throw new TAException("Response Buffer abnormal.");
			}
			System.arraycopy(buffer, 0, fileData, 0, buffer.length);
			// The first piece came from offset 0 above, so further requests start at i = 1. With
			// dataLen 9000 and fileLength 4096, max is 3 and the offsets requested are 4096 and
			// 8192.
			for(int i=1;i<max;i++) {
				int filePosition = i*fileLength;

				responseBuffer = null;

				// Each later request asks for a full fileLength, even for the last piece. The size
				// check below keeps the reply inside fileData.
				data = SJJ1310.Commands.CommandZT.packageBuffer("%04d%s%04d%s%04X%04d", fileName.length(), fileName, password.length(), password, filePosition, fileLength);

				messageBuffer = data.getBytes();

				responseBuffer = comm.buffSwap(messageBuffer);

				retcode = SJJ1310.Commands.CommandZT.checkResponse(responseBuffer);
				if (retcode != 0) {
					log.error(SJJ1310.ErrorCodes.getInstance(retcode), "Failed.");
					log.debug("Message %s", (Object) messageBuffer);
					log.debug( "Response %s", (Object) responseBuffer);
					throw new TAException(SJJ1310.ErrorCodes.getInstance(retcode), "Failed.");
				}

				bytes = new Bytes(responseBuffer);
				bytes.setOffset(4);

				dataLen = bytes.ReadInteger(4, 16);
				datalen = bytes.ReadInteger(4, 10);
				byte[] chunk = bytes.ReadByteArray(datalen);
				// A reply that would overrun the remaining space in fileData is rejected. Compare
				// with 9000 - 8192 = 808 bytes left for the last piece.
				if (chunk == null || chunk.length > fileData.length - filePosition) {
					log.error("Response Buffer abnormal.");
					log.debug("Message %s", (Object) messageBuffer);
					log.debug( "Response %s", (Object) responseBuffer);
					throw new TAException("Response Buffer abnormal.");
				}
				System.arraycopy(chunk, 0, fileData, filePosition, chunk.length);
			}
		}else {
			buffer = bytes.ReadByteArray(datalen);
			fileData = buffer;
		}

		result = fileData;
		return result;
	}
	/**
	 * ZU_writeFile 文件写入加密机
	 * @param fileName
	 * @param password
	 * @param fileData
	 * @return
	 * @throws TAException
	 */
	public synchronized int ZU_writeFile(String fileName, String password, int filePosition, byte[] fileData) throws TAException {
		if (fileName.length() > 128) {
			log.error("the Length of fileName Faile.<%d>",fileName.length());
			throw new TAException("the Length of fileName Faile.<%d>",fileName.length());
		}
		if (password.length() > 64) {
			log.error("the Length of pwd Faile.<%d>", password.length());
			throw new TAException("the Length of pwd Faile.<%d>", password.length());
		}
		byte[] data;
		byte[] messageBuffer = null;
		byte[] responseBuffer = null;
		Bytes message;
		int len = 0;
		// Piece count rounded up, the same as in the read method. An empty fileData sends nothing
		// and returns 0.
		int max = fileData.length % fileLength == 0 ? fileData.length / fileLength : fileData.length / fileLength + 1;
		for(int i=0;i<max;i++) {
			// This is true only for a final partial piece, which is sent with its real length.
			// Every other piece is exactly fileLength bytes.
			if(fileData.length / fileLength < (i+1)) {
				data = new byte[fileData.length - i * fileLength];
				System.arraycopy(fileData, i*fileLength, data, 0, data.length);
				message = SJJ1310.Commands.CommandZU.packageBuffer("%04d%s%04d%s%04X%04d", fileName.length(), fileName, password.length(), password ,filePosition+i*fileLength,data.length);
				message.writeBytes(data);
				messageBuffer = message.getBytes();

				responseBuffer = comm.buffSwap(messageBuffer);

				int retcode = SJJ1310.Commands.CommandZU.checkResponse(responseBuffer);
				if (retcode != 0) {
					log.error(SJJ1310.ErrorCodes.getInstance(retcode), "Failed.");
					log.debug("Message %s", (Object) messageBuffer);
					log.debug( "Response %s", (Object) responseBuffer);
					throw new TAException(SJJ1310.ErrorCodes.getInstance(retcode), "Failed.");
				}

				Bytes bytes = new Bytes(responseBuffer);
				bytes.setOffset(4);

				// The hex field of each reply overwrites len, so the caller gets the value from
				// the last piece only. The decimal field is read and not used.
				len = bytes.ReadInteger(4, 16);
				bytes.ReadInteger(4, 10);
			} else {
				data = new byte[fileLength];
				System.arraycopy(fileData, i*fileLength, data, 0, data.length);
				message = SJJ1310.Commands.CommandZU.packageBuffer("%04d%s%04d%s%04X%04d", fileName.length(), fileName, password.length(), password ,filePosition+i*fileLength,data.length);
				message.writeBytes(data);
				messageBuffer = message.getBytes();

				responseBuffer = comm.buffSwap(messageBuffer);

				int retcode = SJJ1310.Commands.CommandZU.checkResponse(responseBuffer);
				if (retcode != 0) {
					log.error(SJJ1310.ErrorCodes.getInstance(retcode), "Failed.");
					log.debug("Message %s", (Object) messageBuffer);
					log.debug( "Response %s", (Object) responseBuffer);
					throw new TAException(SJJ1310.ErrorCodes.getInstance(retcode), "Failed.");
				}

				Bytes bytes = new Bytes(responseBuffer);
				bytes.setOffset(4);

				len = bytes.ReadInteger(4, 16);
				bytes.ReadInteger(4, 10);
			}
		}

		return len;
	}
	/**
	 * ZV_deleteFile 删除文件
	 * @param fileName
	 * @param password
	 * @return
	 * @throws TAException
	 */
	public boolean ZV_deleteFile(String fileName, String password) throws TAException {
		if (fileName.length() > 128) {
			log.error("Length of fileName Faile.<%d>",fileName.length());
			throw new TAException("Length of fileName Faile.<%d>",fileName.length());
		}

		if (password.length() > 64) {
			log.error("Length of pwd Faile.<%d>", password.length());
			throw new TAException("Length of pwd Faile.<%d>", password.length());
		}

		byte[] responseBuffer = null;
		byte[] messageBuffer;

		Bytes message = SJJ1310.Commands.CommandZV.packageBuffer("%04d%s%04d%s", fileName.length(), fileName, password.length(), password);
		messageBuffer = message.getBytes();

		responseBuffer = comm.buffSwap(messageBuffer);

		int retcode = SJJ1310.Commands.CommandZV.checkResponse(responseBuffer);
		if (retcode != 0) {
			log.error(SJJ1310.ErrorCodes.getInstance(retcode), "Failed.");
			log.debug("Message %s", (Object) messageBuffer);
			log.debug( "Response %s", (Object) responseBuffer);
			throw new TAException(SJJ1310.ErrorCodes.getInstance(retcode), "Failed.");
		}

		return true;
	}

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
		// lmkVer is the LMK version, sent as 3 hex digits.
		if(lmkVer<0||lmkVer>0xFFF){
			this.log.error("Value of parameter lmkVer <%#X> Invalid.",lmkVer);
			throw new TAException("Value of parameter lmkVer <%#X> Invalid.",lmkVer);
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
					disperFactor.length()/16,disperFactor,
					gType,sessionKey,macLen,inBuffer.length);
		else 
			request = SJJ1310.Commands.CommandS6.packageBuffer(
					"%02d%02d%03X%s%02d%s%02d%02d%04X",
					inBlockNum,outBlockNum,snkType,keyIndex,
					disperFactor.length()/16,disperFactor,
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
		// lmkVer is the LMK version, sent as 3 hex digits.
		if(lmkVer<0||lmkVer>0xFFF){
			this.log.error("Value of parameter lmkVer <%#X> Invalid.",lmkVer);
			throw new TAException("Value of parameter lmkVer <%#X> Invalid.",lmkVer);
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
					disperFactor.length()/16,disperFactor,
					gType,sessionKey,macLen,inData.length);
		else 
			request = SJJ1310.Commands.CommandS6.packageBuffer(
					"%02d%02d%03X%s%02d%s%02d%02d%04X",
					inBlockNum,outBlockNum,snkType,keyIndex,
					disperFactor.length()/16,disperFactor,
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
	

	/**
	 * Sends command G3 and returns the hex string the device gives back. A null keyData,
	 * cardCounter or confData throws NullPointerException at its length check, before any request
	 * is sent.
	 */
	public String G3_encConfidentialData(int encAlgModel, Object srcKey, String keyData, String cardCounter,
			String confData, int paddingFlag) throws TAException {
		// Only values above 1 are rejected. The value is formatted with %02d, so 0 goes out as
		// "00".
		if (encAlgModel > 1) {
			log.error("Value of parameter encAlgModel <%d> Invalid.", encAlgModel);
			throw new TAException("Value of parameter encAlgModel <%d> Invalid.", encAlgModel);
		}
		String strSrcKey = null;
		if (srcKey instanceof Integer) {
			// Integer indexes must be 1..2048, which maps to key names K0001..K2048. A String
			// srcKey is passed on unchanged, with no check.
			if (((Integer) srcKey) > 2048 || ((Integer) srcKey) < 1) {
				log.error("Value of parameter srcKey Invalid, between '1' and '2048'");
				throw new TAException("Value of parameter srcKey Invalid, between '1' and '2048'");
			}
			// a key index is sent as its key name "Knnnn"
			strSrcKey = String.format("K%04d", (Integer) srcKey);
		} else if (srcKey instanceof String) {
			strSrcKey = (String) srcKey;
		} else {
			log.error("Type of parameter srcKey Invalid, 'int' or 'String'.");
			throw new TAException("Type of parameter srcKey Invalid, 'int' or 'String'.");

		}
		// The command has no length fields for keyData or cardCounter. Their fixed widths of 12
		// and 4 characters are what let the parts be told apart.
		if (keyData.length() != 12) {
			log.error("Length of parameter keyData <%d> Invalid.", keyData.length());
			throw new TAException("Length of parameter keyData <%d> Invalid.", keyData.length());
		}

		if (cardCounter.length() != 4) {
			log.error("Length of parameter cardCounter <%d> Invalid.", cardCounter.length());
			throw new TAException("Length of parameter cardCounter <%d> Invalid.", cardCounter.length());
		}

		// This limit counts characters, not bytes. A 984-character hex string is 492 bytes, and an
		// odd length also passes.
		if (confData.length() > 984) {
			log.error("Value of parameter confDataLength Invalid, between '0' and '984' byte");
			throw new TAException("Value of parameter confDataLength Invalid, between '0' and '984' byte");
		}
		if (paddingFlag > 5) {
			log.error("Length of parameter paddingFlag <%d> Invalid.", paddingFlag);
			throw new TAException("Length of parameter paddingFlag <%d> Invalid.", paddingFlag);
		}

		// The length field is the byte count in four decimal digits. For example, confData
		// "0011223344" (10 chars) is sent as "0005". With an odd length, the last character is
		// left out of the count but still sent.
		Bytes strSend = SJJ1310.Commands.CommandG3.packageBuffer("%02d%s%s%s%04d%s%02d", encAlgModel, strSrcKey,
				keyData, cardCounter, confData.length() / 2, confData, paddingFlag);

		byte[] buffer = strSend.getBytes();
		byte[] bufferReceive = comm.buffSwap(buffer);
		int errorCode = SJJ1310.Commands.CommandG3.checkResponse(bufferReceive);
		String cipherData = null;
		// Any nonzero response code throws. The raw request and response are logged only at debug
		// level.
		if (errorCode != 0) {
			log.error(SJJ1310.ErrorCodes.getInstance(errorCode), "Failed.");
			log.debug("Message %s", buffer);
			log.debug("Response %s", bufferReceive);
			throw new TAException(SJJ1310.ErrorCodes.getInstance(errorCode), "Failed.");
		} else {
			Bytes bReceive = new Bytes(bufferReceive);
			// The first 4 characters of the response are skipped. The next 4 give the result
			// length in bytes.
			bReceive.setOffset(4);
			
			int len1 = bReceive.ReadInteger(4);
			// Twice the byte count in hex characters is read. For example, len1 = 8 returns 16
			// characters.
			cipherData = bReceive.ReadString(2*len1);
			if(cipherData == null  ){
				log.error("Length of result Faild.<%d>",cipherData);
				throw new TAException("Length of result Faild.<%d>",cipherData);
			}
		}

		return cipherData;
	}

	/**
	 * Same checks, request layout and response parsing as G3, but sent as command G4.
	 */
	public String G4_encData(int encAlgModel, Object srcKey, String keyData, String cardCounter, String confData,
			int paddingFlag) throws TAException {
		if (encAlgModel > 1) {
			log.error("Value of parameter encAlgModel <%d> Invalid.", encAlgModel);
			throw new TAException("Value of parameter encAlgModel <%d> Invalid.", encAlgModel);
		}
		String strSrcKey = null;
		if (srcKey instanceof Integer) {
			if (((Integer) srcKey) > 2048 || ((Integer) srcKey) < 1) {
				log.error("Value of parameter srcKey Invalid, between '1' and '2048'");
				throw new TAException("Value of parameter srcKey Invalid, between '1' and '2048'");
			}
			strSrcKey = String.format("K%04d", (Integer) srcKey);
		} else if (srcKey instanceof String) {
			strSrcKey = (String) srcKey;
		} else {
			log.error("Type of parameter srcKey Invalid, 'int' or 'String'.");
			throw new TAException("Type of parameter srcKey Invalid, 'int' or 'String'.");

		}
		if (keyData.length() != 12) {
			log.error("Length of parameter keyData <%d> Invalid.", keyData.length());
			throw new TAException("Length of parameter keyData <%d> Invalid.", keyData.length());
		}

		if (cardCounter.length() != 4) {
			log.error("Length of parameter cardCounter <%d> Invalid.", cardCounter.length());
			throw new TAException("Length of parameter cardCounter <%d> Invalid.", cardCounter.length());
		}

		if (confData.length() > 984) {
			log.error("Value of parameter confDataLength Invalid, between '0' and '984' byte");
			throw new TAException("Value of parameter confDataLength Invalid, between '0' and '984' byte");
		}
		if (paddingFlag > 5) {
			log.error("Length of parameter paddingFlag <%d> Invalid.", paddingFlag);
			throw new TAException("Length of parameter paddingFlag <%d> Invalid.", paddingFlag);
		}

		// The byte count is sent as decimal, just as in G3. For example, 20 hex chars becomes
		// "0010".
		Bytes strSend = SJJ1310.Commands.CommandG4.packageBuffer("%02d%s%s%s%04d%s%02d", encAlgModel, strSrcKey,
				keyData, cardCounter, confData.length() / 2, confData, paddingFlag);

		byte[] buffer = strSend.getBytes();
		byte[] bufferReceive = comm.buffSwap(buffer);
		int errorCode = SJJ1310.Commands.CommandG4.checkResponse(bufferReceive);
		String cipherData = null;
		if (errorCode != 0) {
			log.error(SJJ1310.ErrorCodes.getInstance(errorCode), "Failed.");
			log.debug("Message %s", buffer);
			log.debug("Response %s", bufferReceive);
			throw new TAException(SJJ1310.ErrorCodes.getInstance(errorCode), "Failed.");
		} else {
			Bytes bReceive = new Bytes(bufferReceive);
			bReceive.setOffset(4);
			
			int len1 = bReceive.ReadInteger(4);
			cipherData = bReceive.ReadString(2*len1);
			if(cipherData == null  ){
				log.error("Length of result Faild.<%d>",cipherData);
				throw new TAException("Length of result Faild.<%d>",cipherData);
			}
		}

		return cipherData;
	}

	/**
	 * Sends command G5 and returns everything after the 4-character response prefix as the MAC.
	 */
	public String G5_encDataMAC(int macAlgModel, Object srcKey, String keyData, String cardCounter, String confData,
			int paddingFlag, int icvFlag, String icv) throws TAException {
		// Only MAC algorithm modes 1 and 3 are accepted.
		if (macAlgModel != 1 && macAlgModel != 3) {
			log.error("Value of parameter macAlgModel <%d> Invalid.", macAlgModel);
			throw new TAException("Value of parameter macAlgModel <%d> Invalid.", macAlgModel);
		}
		String strSrcKey = null;
		if (srcKey instanceof Integer) {
			if (((Integer) srcKey) > 2048 || ((Integer) srcKey) < 1) {
				log.error("Value of parameter srcKey Invalid, between '1' and '2048'");
				throw new TAException("Value of parameter srcKey Invalid, between '1' and '2048'");
			}
			strSrcKey = String.format("K%04d", (Integer) srcKey);
		} else if (srcKey instanceof String) {
			strSrcKey = (String) srcKey;
		} else {
			log.error("Type of parameter srcKey Invalid, 'int' or 'String'.");
			throw new TAException("Type of parameter srcKey Invalid, 'int' or 'String'.");

		}
		if (keyData.length() != 12) {
			log.error("Length of parameter keyData <%d> Invalid.", keyData.length());
			throw new TAException("Length of parameter keyData <%d> Invalid.", keyData.length());
		}

		if (cardCounter.length() != 4) {
			log.error("Length of parameter cardCounter <%d> Invalid.", cardCounter.length());
			throw new TAException("Length of parameter cardCounter <%d> Invalid.", cardCounter.length());
		}

		// This limit counts bytes (length / 2), so up to 1969 characters pass, unlike the
		// character limit in G3 and G4.
		if (confData.length() / 2 > 984) {
			log.error("Value of parameter confDataLength Invalid, between '0' and '984' byte");
			throw new TAException("Value of parameter confDataLength Invalid, between '0' and '984' byte");
		}
		if (paddingFlag > 5) {
			log.error("Value of parameter paddingFlag <%d> Invalid", paddingFlag);
			throw new TAException("Value of parameter paddingFlag <%d> Invalid", paddingFlag);
		}
		if (icvFlag > 1) {
			log.error("Value of parameter ICVFlag Invalid", icvFlag);
			throw new TAException("Value of parameter ICVFlag Invalid", icvFlag);
		}
		// Integer division means both 16 and 17 characters pass as an 8-byte ICV.
		if (icv.length() / 2 != 8) {
			log.error("Length of parameter ICV <%d> Invalid.", icv);
			throw new TAException("Length of parameter ICV <%d> Invalid.", icv);
		}
		// Here the byte count uses %04X, so it is hexadecimal. For example, 20 bytes is sent as
		// "0014", while G3 would send "0020". The ICV flag is a single digit.
		Bytes strSend = SJJ1310.Commands.CommandG5.packageBuffer("%02d%s%s%s%04X%s%02d%d%s", macAlgModel,
				strSrcKey, keyData, cardCounter, confData.length() / 2, confData, paddingFlag, icvFlag, icv);
		byte[] buffer = strSend.getBytes();
		byte[] bufferReceive = comm.buffSwap(buffer);
		int errorCode = SJJ1310.Commands.CommandG5.checkResponse(bufferReceive);
		String macData = null;
		if (errorCode != 0) {
			log.error(SJJ1310.ErrorCodes.getInstance(errorCode), "Failed.");
			log.debug("Message %s", buffer);
			log.debug("Response %s", bufferReceive);
			throw new TAException(SJJ1310.ErrorCodes.getInstance(errorCode), "Failed.");
		} else {
			Bytes bReceive = new Bytes(bufferReceive);
			bReceive.setOffset(4);
			// The response carries no length field. The whole remainder is taken as the MAC.
			macData = bReceive.ReadString();
			if(macData == null  ){
				log.error("Length of result Faild.<%d>",macData);
				throw new TAException("Length of result Faild.<%d>",macData);
			}
		}
		return macData;
	}

	/**
	 * Sends command G6 to check testMac. Returns the 2-character response code in element 0 and
	 * the rest of the response in element 1.
	 */
	public String[] G6_testDataMAC(int macAlgModel, Object srcKey, String keyData, String cardCounter, String confData,
			int paddingFlag, int icvFlag, String icv, String testMac) throws TAException {
		if (macAlgModel != 1 && macAlgModel != 3) {
			log.error("Value of parameter macAlgModel <%d> Invalid.", macAlgModel);
			throw new TAException("Value of parameter macAlgModel <%d> Invalid.", macAlgModel);
		}
		String strSrcKey = null;
		if (srcKey instanceof Integer) {
			if (((Integer) srcKey) > 2048 || ((Integer) srcKey) < 1) {
				log.error("Value of parameter srcKey Invalid, between '1' and '2048'");
				throw new TAException("Value of parameter srcKey Invalid, between '1' and '2048'");
			}
			strSrcKey = String.format("K%04d", (Integer) srcKey);
		} else if (srcKey instanceof String) {
			strSrcKey = (String) srcKey;
		} else {
			log.error("Type of parameter srcKey Invalid, 'int' or 'String'.");
			throw new TAException("Type of parameter srcKey Invalid, 'int' or 'String'.");

		}
		if (keyData.length() != 12) {
			log.error("Length of parameter keyData <%d> Invalid.", keyData.length());
			throw new TAException("Length of parameter keyData <%d> Invalid.", keyData.length());
		}

		if (cardCounter.length() != 4) {
			log.error("Length of parameter cardCounter <%d> Invalid.", cardCounter.length());
			throw new TAException("Length of parameter cardCounter <%d> Invalid.", cardCounter.length());
		}

		if (confData.length() / 2 > 984) {
			log.error("Value of parameter confDataLength Invalid, between '0' and '984' byte");
			throw new TAException("Value of parameter confDataLength Invalid, between '0' and '984' byte");
		}
		if (paddingFlag > 5) {
			log.error("Value of parameter paddingFlag <%d> Invalid", paddingFlag);
			throw new TAException("Value of parameter paddingFlag <%d> Invalid", paddingFlag);
		}
		if (icvFlag > 1) {
			log.error("Value of parameter ICVFlag  <%d> Invalid", icvFlag);
			throw new TAException("Value of parameter  <%d> ICVFlag Invalid", icvFlag);
		}
		if (icv.length() / 2 != 8) {
			log.error("Length of parameter ICV <%d> Invalid.", icv);
			throw new TAException("Length of parameter ICV <%d> Invalid.", icv);
		}
		// testMac is only checked for null. Its length is not checked, and it is appended last,
		// after the ICV.
		if (testMac == null) {
			log.error("Value of parameter testMAC  <%d> Invalid", testMac);
			throw new TAException("Value of parameter testMAC  <%d> Invalid", testMac);
		}
		Bytes strSend = SJJ1310.Commands.CommandG6.packageBuffer("%02d%s%s%s%04X%s%02d%d%s%s", macAlgModel,
				strSrcKey, keyData, cardCounter, confData.length() / 2, confData, paddingFlag, icvFlag, icv, testMac);
		byte[] buffer = strSend.getBytes();
		byte[] bufferReceive = comm.buffSwap(buffer);
		int errorCode = SJJ1310.Commands.CommandG6.checkResponse(bufferReceive);
		String[] result = new String[2];
		// a response code of 1 is also answered with a result
		if (errorCode != 0 && errorCode != 1) {
			log.error(SJJ1310.ErrorCodes.getInstance(errorCode), "Failed.");
			log.debug("Message %s", buffer);
			log.debug("Response %s", bufferReceive);
			throw new TAException(SJJ1310.ErrorCodes.getInstance(errorCode), "Failed.");
		} else {
			Bytes bReceive = new Bytes(bufferReceive);
			// The offset is 2, not 4 as in the other commands, so the response code itself ends up
			// in result[0].
			bReceive.setOffset(2);
			result[0] = bReceive.ReadString(2);
			result[1] = bReceive.ReadString();
		}
		return result;
	}

	/**
	 * Sends command G7 and returns the response after its 4-character prefix. There is no mode or
	 * length field, so the request is only the five strings joined.
	 */
	public String G7_externalAuthentication(Object srcKey, String keyData, String hostChallenge, String cardChallenge,
			String cardCipher) throws TAException {
		String strSrcKey = null;
		if (srcKey instanceof Integer) {
			if (((Integer) srcKey) > 2048 || ((Integer) srcKey) < 1) {
				log.error("Value of parameter srcKey Invalid, between '1' and '2048'");
				throw new TAException("Value of parameter srcKey Invalid, between '1' and '2048'");
			}
			strSrcKey = String.format("K%04d", (Integer) srcKey);
		} else if (srcKey instanceof String) {
			strSrcKey = (String) srcKey;
		} else {
			log.error("Type of parameter srcKey Invalid, 'int' or 'String'.");
			throw new TAException("Type of parameter srcKey Invalid, 'int' or 'String'.");
		}
		if (keyData.length() != 12) {
			log.error("Length of parameter keyData <%d> Invalid.", keyData.length());
			throw new TAException("Length of parameter keyData <%d> Invalid.", keyData.length());
		}
		// Each challenge and the card cipher must be 8 bytes (16 hex chars). As with the ICV, 17
		// characters also pass.
		if (hostChallenge.length() / 2 != 8) {
			log.error("Length of parameter hostChallenge <%d> Invalid.", hostChallenge.length());
			throw new TAException("Length of parameter hostChallenge <%d> Invalid.", hostChallenge.length());
		}
		if (cardChallenge.length() / 2 != 8) {
			log.error("Length of parameter cardChallenge <%d> Invalid.", cardChallenge.length());
			throw new TAException("Length of parameter cardChallenge <%d> Invalid.", cardChallenge.length());
		}
		if (cardCipher.length() / 2 != 8) {
			log.error("Length of parameter cardCipher <%d> Invalid.", cardCipher.length());
			throw new TAException("Length of parameter cardCipher <%d> Invalid.", cardCipher.length());
		}
		Bytes strSend = SJJ1310.Commands.CommandG7.packageBuffer("%s%s%s%s%s", strSrcKey, keyData, hostChallenge,
				cardChallenge, cardCipher);
		byte[] buffer = strSend.getBytes();
		byte[] bufferReceive = comm.buffSwap(buffer);
		int errorCode = SJJ1310.Commands.CommandG7.checkResponse(bufferReceive);
		String result = null;
		if (errorCode != 0) {
			log.error(SJJ1310.ErrorCodes.getInstance(errorCode), "Failed.");
			log.debug("Message %s", buffer);
			log.debug("Response %s", bufferReceive);
			throw new TAException(SJJ1310.ErrorCodes.getInstance(errorCode), "Failed.");
		} else {
			Bytes bReceive = new Bytes(bufferReceive);
			bReceive.setOffset(4);
			result = bReceive.ReadString();
		}
		return result;
	}

	
	// ==========================================================//
	//                               G                           //
	// ==========================================================//	

	/**
	 * 功能：创建KMC会话密钥，若传入明文密钥，则需要用默认KEK进行加密保护后
	 * 	           再送入加密机
	 * @param encAlgModel 加密算法、密钥长度及加密模式：
	 * 					0：单倍长密钥，DES/TDES，ECB模式
	 * 					1：双倍长密钥，TDES，ECB模式
	 * @param proKeyType 保护密钥值类型标记，以下标记可多值累加：
	 * 					0x0000		保护密钥明文，默认KEK
	 * 					0x0100		保护密钥为LMK加密值，8B
	 * 	@param proKey	保护密钥值或索引
	 *					1) proKeyType的bit8为0时，proKey为索引[K0001～K2048]；
	 *					2) proKeyType的bit8为1时，proKey为保护密钥密文值LMK加密[LMK03-04]；
	 * @param prodisperFactor 保护密钥分散因子长度、值：
	 * 		   			0x0000：无分散因子；
	 * 					0x0020-0x0060：分散因子长度，长度为N*16进制长度，N为1-3之间的整数；						
	 * @param proKeysessionType 会话密钥生成方式
	 * 					0x0：随机生成会话密钥；
	 * 					0x0001：随机生成会话密钥，16H分量与传入值做异或得到最终会话密钥；
	 * 					0x0002：将传入值作为会话密钥；
	 * 					0x0005：由保护密钥经TDES算法生成后得到的会话密钥作为保护密钥，使用该保护密钥再经指定的加密算法模式生成最终会话密钥；
	 * @param proKeysessionFactor 保护密钥会话密钥长度、值：
	 * 					当proKeysessionType=0x0001时，该部分16H长度的会话密钥种子分量与随机生成的种子分量进行异或后做为会话密钥种子值；
	 * 					当proKeysessionType=0x0002时，该部分显示传入的32H会话密钥种子值；
	 * 					当proKeysessionType=0x0005时，该部分32H用于生成保护密钥的密钥值；
	 * @param keyderivationKey 生成终端通信密钥的根密钥（密钥或索引）：
	 * 					1) keyderivationKey的bit0为0时，keyderivationKey为索引[K0001～K2048]；
	 * 					2) keyderivationKey的bit0为1时，keyderivationKey为密文值，16H，用LMK第6组密钥进行了加密；
	 * @param keydata 生成终端通信密钥分散数据
	 * @param cardCounter 命令计数-明文传输，由于计数器与返回的计数器一致，说明，用户后台使用的为同一台加密机
	 * @return 6个字段，按32H、16H交替从响应中读取
	 * @throws TAException
	 */
	public String[] G8_proEncKMCSessionKey(int encAlgModel, int proKeyType,
			Object proKey,
			String prodisperFactor, int proKeysessionType,
			String proKeysessionFactor, Object keyderivationKey,
			String keydata, String cardCounter) throws TAException {

		// check encAlgModel
		if (encAlgModel > 0x0001) {
			log.error("Value of parameter encAlgModel <%d> Invalid.", encAlgModel);
			throw new TAException("Value of parameter encAlgModel <%d> Invalid.", encAlgModel);
		}
		// check proKeyType
		if (proKeyType != 0x0000 && proKeyType != 0x0109) {
			log.error("Value of parameter proKeyType <%d> Invalid.", proKeyType);
			throw new TAException("Value of parameter proKeyType <%d> Invalid.", proKeyType);
		}
		// check proKey
		String proKey_ = null;
		// The key can be given as an index number or as a String. A String is passed through
		// exactly as given, with no format check, so the caller must supply a value the device
		// accepts.
		if (proKey instanceof Integer) {
			if (((Integer) proKey).intValue() > 2048 || 
				((Integer) proKey).intValue() < 1)
			{
				log.error("Value of parameter proKey Invalid, between '1' and '2048'");
				throw new TAException("Value of parameter proKey Invalid, between '1' and '2048'");
			}
			// The index is turned into the device's key-slot name, padded to four digits. For
			// example, 5 becomes "K0005" and 2048 becomes "K2048".
			proKey_ = String.format("K%04d", ((Integer) proKey).intValue());
		} else if (proKey instanceof String) {
			proKey_ = (String)proKey;
		} else {
			log.error("Type of parameter proKey Invalid, 'int' or 'String'.");
			throw new TAException("Type of parameter proKey Invalid, 'int' or 'String'.");
		}
		// check prodisperFactor
		if (prodisperFactor.length() / 32 > 3) {
			log.error("Length of parameter prodisperFactor <%d> Invalid.", prodisperFactor.length());
			throw new TAException("Length of parameter prodisperFactor <%d> Invalid.", prodisperFactor.length());
		}
		// check proKeysessionType
		if (proKeysessionType < 0x0000 || proKeysessionType > 0x0005) {
			log.error("Value of parameter proKeysessionType <%d> Invalid.", proKeysessionType);
			throw new TAException("Value of parameter proKeysessionType <%d> Invalid.", proKeysessionType);
		}
		// check proKeysessionFactor
		if (proKeysessionType == 0x0001 &&
			proKeysessionFactor.length() != 16)
		{
			log.error("Value of parameter proKeysessionFactor <%s> Invalid.", proKeysessionFactor);
			throw new TAException("Value of parameter proKeysessionFactor <%s> Invalid.", proKeysessionFactor);
		}
		if ((proKeysessionType == 0x0002 || proKeysessionType == 0x0005) && 
			proKeysessionFactor.length() != 32)
		{
			log.error("Value of parameter proKeysessionFactor <%s> Invalid.", proKeysessionFactor);
			throw new TAException("Value of parameter proKeysessionFactor <%s> Invalid.", proKeysessionFactor);
		}
		// check keyderivationKey
		String keyderivationKey_ = null;
		if (keyderivationKey instanceof Integer) {
			if (((Integer) keyderivationKey).intValue() > 2048 || 
				((Integer) keyderivationKey).intValue() < 1)
			{
				log.error("Value of parameter keyderivationKey Invalid, between '1' and '2048'");
				throw new TAException("Value of parameter keyderivationKey Invalid, between '1' and '2048'");
			}
			keyderivationKey_ = String.format("K%04d", ((Integer) keyderivationKey).intValue());
		} else if (keyderivationKey instanceof String) {
			keyderivationKey_ = (String)keyderivationKey;
		} else {
			log.error("Type of parameter keyderivationKey Invalid, 'int' or 'String'.");
			throw new TAException("Type of parameter keyderivationKey Invalid, 'int' or 'String'.");
		}
		// check keydata
		if (keydata.length() != 12) {
			log.error("Length of parameter keydata <%d> Invalid.", keydata.length());
			throw new TAException("Length of parameter keydata <%d> Invalid.", keydata.length());
		}
		// check cardCounter
		if (cardCounter.length() != 4) {
			log.error("Length of parameter cardCounter <%d> Invalid.", cardCounter.length());
			throw new TAException("Length of parameter cardCounter <%d> Invalid.", cardCounter.length());
		}
		// package buffer
		Bytes bytes = SJJ1310.Commands.CommandG8.packageBuffer("%02d%03X%s%02d%s%02d", 
				encAlgModel, proKeyType, proKey_, prodisperFactor.length() / 32, prodisperFactor, proKeysessionType);
		// The header uses %03X for proKeyType, so 0x0000 is sent as "000" and 0x0109 as "109". The
		// session factor follows it only for the types that carry one. If it were written for the
		// other types, every later field would shift.
		if (proKeysessionType == 0x0001 || 
			proKeysessionType == 0x0002 || 
			proKeysessionType == 0x0005)
		{
			bytes.writeString("%s", proKeysessionFactor);
		}
		// The derivation key, the dispersion data and the counter must come last, in this order.
		bytes.writeString("%s%s%s", keyderivationKey_, keydata, cardCounter);
		// swap buffer 
		byte[] bytes_ = bytes.getBytes() ;
		byte[] response = comm.buffSwap(bytes_);
		// check response
		int errorCode = SJJ1310.Commands.CommandG8.checkResponse(response);
		// The array is filled only on success. A failure always throws, so callers never receive a
		// partly filled array.
		String arr[] = new String[6];
		// A non-zero code is logged together with the request and response at debug level, then
		// raised with the device's error code.
		if (errorCode != 0) {
			log.error(SJJ1310.ErrorCodes.getInstance(errorCode), "Failed.");
			log.debug("Message %s", bytes_);
			log.debug("Response %s", response);
			throw new TAException(SJJ1310.ErrorCodes.getInstance(errorCode), "Failed.");
		} else {
			Bytes bytes1 = new Bytes(response);
			// The first 4 bytes of the response come before the data fields and are skipped.
			bytes1.setOffset(4);
			// There are three pairs, each a 32-character field followed by a 16-character field,
			// 144 characters in total. They are read in fixed order with no length prefixes.
			arr[0] = bytes1.ReadString(32);
			arr[1] = bytes1.ReadString(16);
			arr[2] = bytes1.ReadString(32);
			arr[3] = bytes1.ReadString(16);
			arr[4] = bytes1.ReadString(32);
			arr[5] = bytes1.ReadString(16);

			return arr;
		}
	}
	
	/**
	 * 功能：产生RSA密钥。
	 * @param encAlgModel 加密算法及密钥长度：
	 * 					0x0000：RSA密钥长度1024，公钥指数65537
	 * 					0x0001：RSA密钥长度2048，公钥指数65537	
	 * @param proKey 保护密钥索引值： [K0001～K2048]；	 
	 * @param keydata 产生密钥分散数据，12位HEX字符串，分散方法为DESECB；
	 * @param cardCounter 命令计数-加密传输，由于计数器与返回的计数器一致，说明用户后台使用的是同一台加密机。
	 * @param keyType 密钥类型 P/K
	 * 				     'P' 		保护密钥，保存在PK；
	 * 					 'K'		保存在K池
	 * @param keyIndex	密钥索引值： 
	 * 					keyType='P'时，PINT为： [PIN1～PIN10]；
	 * 					keyType='K'时，PINT为： [K0001～K2048]；	
	 * @param extData	扩展数据，keyIndex为99或9999时写入
	 * @return byte数组列表，共7项：首项为DER编码数据，其后6项各按4位长度前缀读取
	 * @throws TAException
	 */
	public List<byte[]> GF_proRSAKey(
			int encAlgModel, Object proKey, String keyData, String cardCounter, char keyType,
			int keyIndex, String extData) throws TAException 
	{
		// check encAlgModel
		if (encAlgModel > 0x0001) {
			log.error("Value of parameter encAlgModel <%d> Invalid.", encAlgModel);
			throw new TAException("Value of parameter encAlgModel <%d> Invalid.", encAlgModel);
		}
		// check proKey
		String proKey_ = null;
		if (proKey instanceof Integer) {
			if (((Integer) proKey).intValue() > 2048 || 
				((Integer) proKey).intValue() < 1)
			{
				log.error("Value of parameter proKey Invalid, between '1' and '2048'");
				throw new TAException("Value of parameter proKey Invalid, between '1' and '2048'");
			}
			proKey_ = String.format("K%04d", ((Integer) proKey).intValue());
		} else if (proKey instanceof String) {
			proKey_ = (String)proKey;
		} else {
			log.error("Type of parameter proKey Invalid, 'int' or 'String'.");
			throw new TAException("Type of parameter proKey Invalid, 'int' or 'String'.");
		}
		// check keyData
		if (keyData.length() != 12) {
			log.error("Length of parameter keyData <%d> Invalid.", keyData.length());
			throw new TAException("Length of parameter keyData <%d> Invalid.", keyData.length());
		}
		// check cardCounter
		if (cardCounter.length() != 4) {
			log.error("Length of parameter cardCounter <%d> Invalid.", cardCounter.length());
			throw new TAException("Length of parameter cardCounter <%d> Invalid.", cardCounter.length());
		}
		
		// The key-type request starts with a two-digit model. For example, 1 is sent as "01".
		Bytes bytes = SJJ1310.Commands.CommandGF.packageBuffer("%02d%s%s%s", encAlgModel, proKey_, keyData, cardCounter);
		// For 'K', the index is sent as a slot name, so 12 becomes "K0012". Any other key type
		// sends two digits, so 3 becomes "03".
		if (keyType == 'K') {
			bytes.writeString("K%04d", keyIndex);
		} else {
			bytes.writeString("%02d", keyIndex);
		}
		// Extended data is appended only for the index values 99 and 9999. Its length prefix
		// counts bytes, meaning hex characters divided by 2. For example, "A1B2C3" is sent as
		// "0003A1B2C3".
		if (keyIndex == 99 || keyIndex == 9999) {
			bytes.writeString("%04d%s", extData.length() / 2, extData);
		}
		
		// swap buffer 
		byte[] bytes_ = bytes.getBytes() ;
		System.out.println("cmd = "+new String(bytes_));
		byte[] response = comm.buffSwap(bytes_);
		// check response
		int errorCode = SJJ1310.Commands.CommandGF.checkResponse(response);
		// The list holds seven entries, and only on success.
		List<byte[]> arr = new ArrayList<byte[]>();
		if (errorCode != 0)
		{
			log.error(SJJ1310.ErrorCodes.getInstance(errorCode), "Failed.");
			log.debug("Message %s", bytes_);
			log.debug("Response %s", response);
			throw new TAException(SJJ1310.ErrorCodes.getInstance(errorCode), "Failed.");
		} else {
			Bytes bytes1 = new Bytes(response);
			bytes1.setOffset(4);
			// The first item has no length prefix, so its size is taken from its DER header. Each
			// of the remaining six items is preceded by a 4-digit length. All of them must be read
			// in order, because each read advances the offset.
			arr.add(bytes1.ReadByteArray(bytes1.calcDerBuffLength()));
			arr.add(bytes1.ReadByteArray(bytes1.ReadInteger(4)));
			arr.add(bytes1.ReadByteArray(bytes1.ReadInteger(4)));
			arr.add(bytes1.ReadByteArray(bytes1.ReadInteger(4)));
			arr.add(bytes1.ReadByteArray(bytes1.ReadInteger(4)));
			arr.add(bytes1.ReadByteArray(bytes1.ReadInteger(4)));
			arr.add(bytes1.ReadByteArray(bytes1.ReadInteger(4)));
			return arr;
		}
	}
	
	/**
	 * 功能：产生SM2密钥，并对密钥进行保护。
	 * @param encAlgModel 加密算法及密钥长度：
	 * 					0x0000：密钥长度256
	 * 					0x0001：密钥长度512 
	 * @param proKey	保护密钥索引值： [K0001～K2048]；
	 * @param keydata	产生密钥分散数据，12位HEX字符串，分散方法为DESECB；
	 * @param cardCounter 命令计数-加密传输，由于计数器与返回的计数器一致，说明用户后台使用的是同一台加密机。
	 * @param tarKeyAlg 密钥用途和长度
	 * 					0x0007：签名密钥，长度为256
	 * 					0x0100：加密密钥，长度为256
	 * @param tag 扩展数据标签，含扩展数据或预留
	 * 					9999:			表示采用扩展数据
	 * @param tagData 扩展数据标签，在tag=9999时有效
	 * @param tagValue 扩展数据内容，在tag=9999时有效，其长度（单位字节）随之写入
	 * @return 产生并受保护的SM2密钥。
	 * @throws TAException
	 */
	public List<byte[]> G0_proSM2Key(int encAlgModel, Object proKey, String keyData, String cardCounter,
			int tarKeyAlg, int tag, String tagData, String tagValue) throws TAException {
		
		// check encAlgModel
		if (encAlgModel > 0x0001) {
			log.error("Value of parameter encAlgModel <%d> Invalid.", encAlgModel);
			throw new TAException("Value of parameter encAlgModel <%d> Invalid.", encAlgModel);
		}
		// check proKey
		String proKey_ = null;
		if (proKey instanceof Integer) {
			if (((Integer) proKey).intValue() > 2048 || 
				((Integer) proKey).intValue() < 1)
			{
				log.error("Value of parameter proKey Invalid, between '1' and '2048'");
				throw new TAException("Value of parameter proKey Invalid, between '1' and '2048'");
			}
			proKey_ = String.format("K%04d", ((Integer) proKey).intValue());
		} else if (proKey instanceof String) {
			proKey_ = (String)proKey;
		} else {
			log.error("Type of parameter proKey Invalid, 'int' or 'String'.");
			throw new TAException("Type of parameter proKey Invalid, 'int' or 'String'.");
		}
		// check keyData
		if (keyData.length() != 12) {
			log.error("Length of parameter keyData <%d> Invalid.", keyData.length());
			throw new TAException("Length of parameter keyData <%d> Invalid.", keyData.length());
		}
		// check cardCounter
		if (cardCounter.length() != 4) {
			log.error("Length of parameter cardCounter <%d> Invalid.", cardCounter.length());
			throw new TAException("Length of parameter cardCounter <%d> Invalid.", cardCounter.length());
		}
		// check tarKeyAlg
		if (tarKeyAlg != 0x0007 && tarKeyAlg != 0x0100) {
			log.error("Value of parameter tarKeyAlg <%d> Invalid.", tarKeyAlg);
			throw new TAException("Value of parameter tarKeyAlg <%d> Invalid.", tarKeyAlg);
		}
		
		// %02X writes tarKeyAlg in hex, so 0x0007 is sent as "07" and 0x0100 as "100".
		Bytes bytes = SJJ1310.Commands.CommandG0.packageBuffer("%02d%s%s%s%02X", encAlgModel, proKey_, keyData, cardCounter, tarKeyAlg);
		// With tag 9999, the request carries the tag, then tagData, then a 4-digit byte count of
		// tagValue (hex length divided by 2), then tagValue itself. Any other tag is sent as four
		// digits only, and tagData and tagValue are not used in that case.
		if (tag == 9999) {
			bytes.writeString("%04d%s%04d%s", tag, tagData, tagValue.length() / 2, tagValue);
		} else {
			bytes.writeString("%04d", tag);
		}
		
		// swap buffer 
		byte[] bytes_ = bytes.getBytes() ;
		System.out.println("cmd = "+new String(bytes_));
		byte[] response = comm.buffSwap(bytes_);
		// check response
		int errorCode = SJJ1310.Commands.CommandG0.checkResponse(response);
		List<byte[]> arr = new ArrayList<byte[]>();
		if (errorCode != 0)
		{
			log.error(SJJ1310.ErrorCodes.getInstance(errorCode), "Failed.");
			log.debug("Message %s", bytes_);
			log.debug("Response %s", response);
			throw new TAException(SJJ1310.ErrorCodes.getInstance(errorCode), "Failed.");
		} else {
			Bytes bytes1 = new Bytes(response);
			bytes1.setOffset(4);
			// The first item is sized from its DER header, and the second is preceded by a 4-digit
			// length.
			arr.add(bytes1.ReadByteArray(bytes1.calcDerBuffLength()));
			arr.add(bytes1.ReadByteArray(bytes1.ReadInteger(4)));
			return arr;
		}
	}
	
	// ==========================================================//
	//                               GD                          //
	// ==========================================================//
    /**
     * 密钥保护方式： 变形密文加密
     * @param srcKeyType	源保护密钥值：
					'0000'：CPK,PK保护密钥LMK对保护，16或32H
					'0001'：CPK,PK保护密钥KMC对保护，32H
					'0002'：CPK,PK保护密钥索引K(0001-2048)
					'0009'：CPK,PK保护密钥索引PK(01-09)
					'0100'：FPIK公钥，DER编码
					'0101'：FPIK私钥，加密机内部变形密文
					'0102'：FPIK公钥索引MK(01-02)
					'0103'：FPIK私钥索引MK(01-02)
					‘0104’:公钥使用LMK加密16字节 ；
					‘0105’：私钥使用LMK加密64字节；
     * @param srcKey 源保护密钥值及索引
     * @param srcKMCKey 源KMC密钥值及索引
     * @param keydata 分散数据，12位
     * @param cardCounter 命令计数，4位
     * @param srcPINBLOCKCipher 源PIN密文,当前长度为自适应
     * @param srcPINBLOCKFormat 源PIN格式：
     *              00：ISO09564格式 PIN分块格式0，即ANSI X.9-8 格式，odd格式
     *              01：ISO09564格式 PIN分块格式1，空格为A～F中的随机数
     *              02：IBMxxxx格式 即IBM3624格式
     *              04：ISO09564格式 PIN分块格式4
     *              05：ISO2768 格式 ISO格式2，即ANSI X.9-8 格式，even格式
     *              07： ECI 或简单二进制码转换
     *              10：PIN密文明文值
     * @param srcPINBLOCKId 源PIN账号。IBM3624模式时，PINBLOCKId为PIN偏移量；
     * @param tarPINBLOCKFormat 目标PIN格式：
     *              00：ISO09564格式 PIN分块格式0，即ANSI X.9-8 格式，odd格式 ；
     *              01：ISO09564格式 PIN分块格式1，空格为A～F中的随机数 ；
     *              02：IBMxxxx格式  即IBM3624格式
     *              04：ISO09564格式 PIN分块格式4 ；
     *              05：ISO2768 格式 ISO格式2，即ANSI X.9-8 格式，even格式；
     *              07： ECI 或简单二进制码转换 ；
     *              08： AP转加30号密钥加密；
     *              10：PIN密文明文值
     * @param tarPINBLOCKId 目标PIN账号。IBM3624模式时，PINBLOCKId为PIN偏移量；
     *  @return 返回目标PIN密文
     * @throws TAException
     */
    public String GD_TKEncPINChangeKMC(int srcKeyType, Object srcKey, Object srcKMCKey, String keyData, String cardCounter,
    		 String srcPINBLOCKCipher, int srcPINBLOCKFormat, String srcPINBLOCKId,
    		 int tarPINBLOCKFormat, String tarPINBLOCKId) throws TAException {
    	Bytes bytes;

        // srcKeyType
        if ( !SJJ1310.KeyType.hasValue(srcKeyType)) {
            log.error("Value of parameter srcKeyType <%#X> Invalid.", srcKeyType);
            throw new TAException("Value of parameter srcKeyType <%#X> Invalid.", srcKeyType);
        }
        // srcKey
        String srcKey_ = null;
        // The source key and the KMC key are each converted the same way as proKey: an index from
        // 1 to 2048 becomes a "K" slot name, and a String is passed through unchanged.
        if (srcKey instanceof Integer) {
            if (((Integer) srcKey).intValue() > 2048 || 
            	((Integer) srcKey).intValue() < 1)
            {
                log.error("Value of parameter srcKey Invalid, between '1' and '2048'");
                throw new TAException("Value of parameter srcKey Invalid, between '1' and '2048'");
            }
            srcKey_ = String.format("K%04d", ((Integer) srcKey).intValue());
        } else if (srcKey instanceof String) {
        	srcKey_ = (String) srcKey;
        } else {
        	log.error("Type of parameter srcKey Invalid, 'int' or 'String'.");
            throw new TAException("Type of parameter srcKey Invalid, 'int' or 'String'.");
        }
        
        // srcKMCKey
        String srcKMCKey_ = null;
        if (srcKMCKey instanceof Integer) {
            if (((Integer) srcKMCKey).intValue() > 2048 || 
            	((Integer) srcKMCKey).intValue() < 1)
            {
                log.error("Value of parameter srcKMCKey Invalid, between '1' and '2048'");
                throw new TAException("Value of parameter srcKMCKey Invalid, between '1' and '2048'");
            }
            srcKMCKey_ = String.format("K%04d", ((Integer) srcKMCKey).intValue());
        } else if (srcKMCKey instanceof String) {
        	srcKMCKey_ = (String) srcKMCKey;
        } else {
        	log.error("Type of parameter srcKMCKey Invalid, 'int' or 'String'.");
            throw new TAException("Type of parameter srcKMCKey Invalid, 'int' or 'String'.");
        }
        // keydata
        if (keyData.length() != 12) {
            log.error("Length of parameter keyData <%d> Invalid.", keyData.length());
            throw new TAException("Length of parameter keyData <%d> Invalid.", keyData.length());
        }
        // cardCounter
        if (cardCounter.length() != 4) {
            log.error("Length of parameter cardCounter <%d> Invalid.", cardCounter.length());
            throw new TAException("Length of parameter cardCounter <%d> Invalid.", cardCounter.length());
        }
        // srcPINBLOCKCipher
        if ((srcPINBLOCKCipher.length() % 16) != 0) {
            log.error("Length of parameter srcPINBLOCKCipher <%d> Invalid.", srcPINBLOCKCipher.length());
            throw new TAException("Length of parameter srcPINBLOCKCipher <%d> Invalid.", srcPINBLOCKCipher.length());
        }
        // srcPINBLOCKFormat
        if (srcPINBLOCKFormat > 99) {
            log.error("Value of parameter srcPINBLOCKFormat <%d> Invalid.", srcPINBLOCKFormat);
            throw new TAException("Value of parameter srcPINBLOCKFormat <%d> Invalid.", srcPINBLOCKFormat);
        }
        String srcPINBLOCKId_ = null;
        // Format 4 takes an 18-character account field, and shorter input is padded on the right
        // with 'F'. For example, a 16-character value is sent with "FF" appended. Every other
        // format requires exactly 12 characters.
        if (srcPINBLOCKFormat == 4) {
            if (srcPINBLOCKId.length() == 18) {
                srcPINBLOCKId_ = srcPINBLOCKId;            	
            } else if (srcPINBLOCKId.length() < 18) {
                // pad with 'F' up to 18 characters
                String padString = "";
                for (int i = 0; i < (18 - srcPINBLOCKId.length()); i++) {
                	padString += 'F';
                	srcPINBLOCKId_ = srcPINBLOCKId + padString;
                }
            } else {
                log.error("Length of parameter srcPINBLOCKId <%d> Invalid.", srcPINBLOCKId.length());
                throw new TAException("Length of parameter srcPINBLOCKId <%d> Invalid.", srcPINBLOCKId.length());
            }
        } else {
            if (srcPINBLOCKId.length() == 12) {
            	srcPINBLOCKId_ = srcPINBLOCKId;            	
            } else {
            	log.error("Length of parameter srcPINBLOCKId <%d> Invalid.", srcPINBLOCKId.length());
                throw new TAException("Length of parameter srcPINBLOCKId <%d> Invalid.", srcPINBLOCKId.length());
            }
        }
        // tarPINBLOCKFormat
        if (tarPINBLOCKFormat > 99) {
            log.error("Value of parameter tarPINBLOCKFormat <%d> Invalid.", tarPINBLOCKFormat);
            throw new TAException("Value of parameter tarPINBLOCKFormat <%d> Invalid.", tarPINBLOCKFormat);
        }
        String tarPINBLOCKId_ = null;
        // The same rule applies to the target: 18 characters with 'F' padding for format 4, and
        // exactly 12 characters otherwise.
        if (tarPINBLOCKFormat == 4) {
            if (tarPINBLOCKId.length() == 18) {
            	tarPINBLOCKId_ = tarPINBLOCKId;            	
            } else if (tarPINBLOCKId.length() < 18) {
                // pad with 'F' up to 18 characters
                String padString = "";
                for (int i = 0; i < (18 - tarPINBLOCKId.length()); i++) {
                	padString += 'F';
                    tarPINBLOCKId_ = tarPINBLOCKId + padString;
                }
            } else {
            	log.error("Length of parameter tarPINBLOCKId <%d> Invalid.", tarPINBLOCKId.length());
                throw new TAException("Length of parameter tarPINBLOCKId <%d> Invalid.", tarPINBLOCKId.length());
            }
        } else {
            if (tarPINBLOCKId.length() == 12) {
            	tarPINBLOCKId_ = tarPINBLOCKId;            	
            } else {
            	log.error("Length of parameter tarPINBLOCKId <%d> Invalid.", tarPINBLOCKId.length());
                throw new TAException("Length of parameter tarPINBLOCKId <%d> Invalid.", tarPINBLOCKId.length());
            }
        }
        
        // package buffer
        bytes = SJJ1310.Commands.CommandGD.packageBuffer("%03X%s%s%s%s%s%02d%s%02d%s", srcKeyType, srcKey_, srcKMCKey_, keyData, cardCounter, srcPINBLOCKCipher,
        		srcPINBLOCKFormat, srcPINBLOCKId_, tarPINBLOCKFormat, tarPINBLOCKId_);
        
        // swap buffer 
        byte[] bytes_ = bytes.getBytes() ;
        // The request is sent and the reply is awaited on the same connection. Any error code is
        // checked only after the reply arrives.
        byte[] response = comm.buffSwap(bytes_);

        int errorCode = SJJ1310.Commands.CommandGD.checkResponse(response);
        new String();
        if (errorCode != 0) {
            log.error(SJJ1310.ErrorCodes.getInstance(errorCode), "Failed.");
            log.debug("Message %s", bytes_);
            log.debug("Response %s", response);
            throw new TAException(SJJ1310.ErrorCodes.getInstance(errorCode), "Failed.");
        } else {
        	Bytes bytes1 = new Bytes(response);
        	bytes1.setOffset(4);
        	// Everything after the 4-byte header is returned as the target PIN field.
        	return bytes1.ReadString();
        }
    }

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
			data1.writeString("%d", Forms.hexStringToByte(data).length);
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

	public String KX_PBOCchackingPIN(int planId,int appKeyType,Object applicationMainKey,String panOrder,String atc,int pinblockFormat1,int  pinInputAlg,
			String proPINNew,String proPINOld,Object srcPINEncKey,int pinblockFormat2,String newPinCipher,String oldPinCipher,String srcPINBLOCKId) throws TAException
	{
		if (planId!=9)
		{
			log.error("Value of parameter planId <%d> Invalid.", planId);
			throw new TAException("Value of parameter planId <%d> Invalid.", planId);
		}
		if (!SJJ1310.KeyType.hasValue(appKeyType)) 
		{
			log.error("Value of parameter appKeyType <%#X> Invalid.", appKeyType);
			throw new TAException("Value of parameter appKeyType <%#X> Invalid.", appKeyType);
		}
		String applicationMainKeyStr = null;
		if (applicationMainKey instanceof Integer)
		{
			int t = ((Integer)applicationMainKey).intValue();
			if (t>2048||t<1)
			{
				log.error("Value of parameter applicationMainKey Invalid, between '1' and '2048'"); 
				throw new TAException("Value of parameter applicationMainKey Invalid, between '1' and '2048'");
			}
			// A numeric key index becomes a "K" reference with four zero-padded digits. For
			// example, 7 becomes "K0007". Strings are passed on unchanged.
			applicationMainKeyStr = String.format("K%04d", (Integer)applicationMainKey);
		}else if(applicationMainKey instanceof String)
		{
			applicationMainKeyStr = (String)applicationMainKey;
		}else
		{
			log.error("Type of parameter applicationMainKey Invalid, 'int' or 'String'.");
			throw new TAException("Type of parameter applicationMainKey Invalid, 'int' or 'String'.");
		}
		// Only emptiness is checked here. A null panOrder throws NullPointerException rather than
		// TAException, and the same holds for the other String parameters.
		if (panOrder.length()==0)
		{
			int t = panOrder.length();
			log.error("Length of parameter panOrder <%d> Invalid.", t);
			throw new TAException("Length of parameter panOrder <%d> Invalid.", t);
		}
		// Integer division means lengths 4 and 5 both pass this check.
		if (atc.length()/2!=2)
		{
			int t = atc.length();
			log.error("Length of parameter atc <%d> Invalid.", t);
			throw new TAException("Length of parameter atc <%d> Invalid.", t);
		}
		if (!(pinblockFormat1 == 34||pinblockFormat1 == 35||pinblockFormat1 == 41||pinblockFormat1 == 42))
		{
			log.error("Value of parameter pinblockFormat1 <%d> Invalid.", pinblockFormat1);
			throw new TAException("Value of parameter pinblockFormat1 <%d> Invalid.", pinblockFormat1);
		}
		if (!(pinInputAlg <= 3||pinInputAlg >= 1))
		{
			log.error("Value of parameter pinInputAlg <%d> Invalid.", pinInputAlg);
			throw new TAException("Value of parameter pinInputAlg <%d> Invalid.", pinInputAlg);
		}
		// The field order here is fixed. The plan id, the key type as three hex digits, the key,
		// the PAN, the ATC, the format as two decimal digits and the algorithm digit must go
		// first, because the branch fields below are appended after them.
		Bytes message = SJJ1310.Commands.CommandKX.packageBuffer("%d%03x%s%s%s%02d%d", 
														new Object[]{planId,
																appKeyType,
																applicationMainKeyStr,
																panOrder,
																atc,
																pinblockFormat1,
																pinInputAlg});
		
		// With algorithm 1 the plaintext PINs are sent, each ended by ';'. Otherwise the PINs are
		// sent as ciphertext under the source key, with no separator.
		if (pinInputAlg == 1)
		{
			if(proPINNew.length()==0)
			{
				log.error("Value of parameter proPINNew <%s> Invalid.",proPINNew);
				throw new TAException("Value of parameter proPINNew <%s> Invalid.",proPINNew);
			}
			message.writeString(proPINNew);
			message.writeString(";");
			// Format 42 carries a second, old PIN after the new one. The other accepted formats
			// send only the new PIN.
			if ((pinblockFormat1 == 42))
			{
				if(proPINOld.length()==0)
				{
					log.error("Value of parameter proPINOld <%s> Invalid.",proPINOld);
					throw new TAException("Value of parameter proPINOld <%s> Invalid.",proPINOld);
				}
				message.writeString(proPINOld);
				message.writeString(";");
			}
		}else
		{
			String srcPINEncKeyStr = null;
			if (srcPINEncKey instanceof Integer)
			{
				int t = ((Integer)srcPINEncKey).intValue();
				if (t>2048||t<1)
				{
					log.error("Value of parameter srcPINEncKey Invalid, between '1' and '2048'"); 
					throw new TAException("Value of parameter srcPINEncKey Invalid, between '1' and '2048'");	
				}
				srcPINEncKeyStr = String.format("K%04d", (Integer)srcPINEncKey);
			}else if(srcPINEncKey instanceof String)
			{
				srcPINEncKeyStr = (String)srcPINEncKey;
			}else
			{
				log.error("Type of parameter srcPINEncKey Invalid, 'int' or 'String'.");
				throw new TAException("Type of parameter srcPINEncKey Invalid, 'int' or 'String'.");	
			}
			message.writeString("%s", srcPINEncKeyStr);
			// Values up to 99 fit the two-digit field. Negative values are not rejected here.
			if (pinblockFormat2>99)
			{
				log.error("Value of parameter pinblockFormat2 <%d> Invalid.", pinblockFormat2);
				throw new TAException("Value of parameter pinblockFormat2 <%d> Invalid.", pinblockFormat2);
			}
			message.writeString("%02d", pinblockFormat2);	
			if(newPinCipher.length()==0)
			{
				log.error("Value of parameter newPinCipher <%s> Invalid.",newPinCipher);
				throw new TAException("Value of parameter newPinCipher <%s> Invalid.",newPinCipher);
			}
			message.writeString(newPinCipher);	
			
			if ((pinblockFormat1 == 42))
			{
				if(oldPinCipher.length()==0)
				{
					log.error("Value of parameter oldPinCipher <%s> Invalid.",oldPinCipher);
					throw new TAException("Value of parameter oldPinCipher <%s> Invalid.",oldPinCipher);
				}
				message.writeString(oldPinCipher);	
			}
		}
		
		String srcPINBLOCKIdStr = null;
		// The id length is decided by pinblockFormat2, even on the pinInputAlg 1 path, where
		// pinblockFormat2 is not written to the message.
		if(pinblockFormat2==4)
		{
			// format 4 takes an 18-char id, right-padded with 'F'
			if (srcPINBLOCKId.length()==18)srcPINBLOCKIdStr = srcPINBLOCKId;
			else
			{
				// The padding brings a short id up to exactly 18 characters. For example, a
				// 15-character id gets "FFF" appended. An empty id becomes eighteen 'F's.
				if (srcPINBLOCKId.length()<18)
				{
					String t = "";
					for(int i = 0;i < 18 - srcPINBLOCKId.length();i++)
					{
						t +='F';
						srcPINBLOCKIdStr = srcPINBLOCKId+t;
					}
				}else 
				{
					int t = srcPINBLOCKId.length();
					log.error("Length of parameter srcPINBLOCKId <%d> Invalid.", t);
					throw new TAException("Length of parameter srcPINBLOCKId <%d> Invalid.", t);
				}
			}
		}else 
		{
			if (srcPINBLOCKId.length()!=12)
			{
				int t = srcPINBLOCKId.length();
				log.error("Length of parameter srcPINBLOCKId <%d> Invalid.", t);
				throw new TAException("Length of parameter srcPINBLOCKId <%d> Invalid.", t);
			}else srcPINBLOCKIdStr = srcPINBLOCKId;
		}
		message.writeString(srcPINBLOCKIdStr);
		byte msg[] = message.getBytes();
		byte res[] = comm.buffSwap(msg);
		
		int error = SJJ1310.Commands.CommandKX.checkResponse(res);
		
		// A nonzero code is logged with the raw request and response at debug level, then raised
		// as a TAException.
		if(error != 0)
		{
			log.error(SJJ1310.ErrorCodes.getInstance(error), "Failed.");
			log.debug("Message %s", (Object) msg);
			log.debug("Response %s", (Object) res);
			throw new TAException(SJJ1310.ErrorCodes.getInstance(error), "Failed.");
		}
		Bytes ans = new Bytes(res);
		// The payload starts after the first four characters of the response, which checkResponse
		// has already examined.
		ans.setOffset(4);
		// 4 hex chars give the result length in bytes
		int i = Integer.parseInt( ans.ReadString(4), 16);
		// Each byte is two hex characters, so a length field of "0008" reads 16 characters.
		String encPin = ans.ReadString(i*2);
		return encPin;	
	}
	
	/**
	 * This method builds a D7 request that takes a PIN block encrypted under the source key and
	 * returns it under the target key in the target format. The fields are appended strictly in
	 * parameter order.
	 */
	public String D7_numberPINBLOCKEnc(Object srcKey,int srcKeyDisperSeries,String srcKeyDisperFactor,int srcKeySessionAlg,String srcKeySessionFactor,
			Object tarKey,int tarKeyDisperSeries,String tarKeyDisperFactor,int tarKeySessionAlg,String tarKeySessionFactor,int maxPINLength,String srcPINBLOCKCipher,
			int srcPINBLOCKFormat,String srcId,int tarPINBLOCKFormat,String tarId) throws TAException 
	{
		String srcKeyStr = null;
		if (srcKey instanceof Integer)
		{
			int t = ((Integer)srcKey).intValue();
			if (t>2048||t<1)
			{
				log.error("Value of parameter srcKey Invalid, between '1' and '2048'"); 
				throw new TAException("Value of parameter srcKey Invalid, between '1' and '2048'");
			}
			srcKeyStr = String.format("K%04d", (Integer)srcKey);
		}else if(srcKey instanceof String)
		{
			srcKeyStr = (String)srcKey;
		}else
		{
			log.error("Type of parameter srcKey Invalid, 'int' or 'String'.");
			throw new TAException("Type of parameter srcKey Invalid, 'int' or 'String'.");
		}
		
		// The dispersal series is written as two hex digits. Source keys allow up to 8, while
		// target keys below allow only up to 3.
		if (srcKeyDisperSeries>8)
		{
			log.error("Value of parameter srcKeyDisperSeries <%d> Invalid.", srcKeyDisperSeries);
			throw new TAException("Value of parameter srcKeyDisperSeries <%d> Invalid.", srcKeyDisperSeries);
		}
		// The dispersal factor is either empty or exactly 16 characters. An empty factor adds
		// nothing to the message.
		if (srcKeyDisperFactor.length()!=16&&
			srcKeyDisperFactor.length()!=0)
		{
			int t = srcKeyDisperFactor.length();
			log.error("Length of parameter srcKeyDisperFactor <%d> Invalid.", t);
			throw new TAException("Length of parameter srcKeyDisperFactor <%d> Invalid.", t);
		}
		if (srcKeySessionAlg>4)
		{
			log.error("Value of parameter srcKeySessionAlg <%d> Invalid.", srcKeySessionAlg);
			throw new TAException("Value of parameter srcKeySessionAlg <%d> Invalid.", srcKeySessionAlg);
		}
		
		// The source dispersal factor goes straight after the series, so its length must already
		// have been checked above.
		Bytes message = SJJ1310.Commands.CommandD7.packageBuffer("%s%02x%s%02x", 
				new Object[]{srcKeyStr,
				srcKeyDisperSeries,
				srcKeyDisperFactor,
				srcKeySessionAlg});
		// Only session algorithms 1 and 2 append a session factor. For other values the factor
		// argument is ignored and may be anything, including null.
		if (srcKeySessionAlg==0x01||srcKeySessionAlg==0x02) 
		{
			// Integer division means session factor lengths of 4 and 5 both pass.
			if (srcKeySessionFactor.length()/2!=2)
			{
				int t = srcKeySessionFactor.length();
				log.error("Length of parameter srcKeySessionFactor <%d> Invalid.", t);
				throw new TAException("Length of parameter srcKeySessionFactor <%d> Invalid.", t);
			}
			message.writeString(srcKeySessionFactor);
		}
		
		String tarKeyStr = null;
		if (tarKey instanceof Integer)
		{
				int t = ((Integer)tarKey).intValue();
				if (t>2048||t<1)
				{
					log.error("Value of parameter tarKey Invalid, between '1' and '2048'"); 
					throw new TAException("Value of parameter tarKey Invalid, between '1' and '2048'");
				}
				tarKeyStr = String.format("K%04d", (Integer)tarKey);
			}else if(tarKey instanceof String)
			{
				tarKeyStr = (String)tarKey;
			}else
			{
				log.error("Type of parameter tarKey Invalid, 'int' or 'String'.");
				throw new TAException("Type of parameter tarKey Invalid, 'int' or 'String'.");
			}
		// The target key is written before its series is range-checked. A later check failure
		// still throws before anything is sent, so no partial message goes out.
		message.writeString(tarKeyStr);
		if (tarKeyDisperSeries>3)
		{
			log.error("Value of parameter tarKeyDisperSeries <%d> Invalid.", tarKeyDisperSeries);
			throw new TAException("Value of parameter tarKeyDisperSeries <%d> Invalid.", tarKeyDisperSeries);
		}
		message.writeString("%02x", tarKeyDisperSeries);
		if (tarKeyDisperFactor.length()!=16&&
			tarKeyDisperFactor.length()!=0)
		{
			int t = tarKeyDisperFactor.length();
			log.error("Length of parameter tarKeyDisperFactor <%d> Invalid.", t);
			throw new TAException("Length of parameter tarKeyDisperFactor <%d> Invalid.", t);
		}
		message.writeString(tarKeyDisperFactor);
		if (tarKeySessionAlg>4)
		{
			log.error("Value of parameter tarKeySessionAlg <%d> Invalid.", tarKeySessionAlg);
			throw new TAException("Value of parameter tarKeySessionAlg <%d> Invalid.", tarKeySessionAlg);
		}
		message.writeString("%02x", tarKeySessionAlg);
		
		if (tarKeySessionAlg==0x01||tarKeySessionAlg==0x02)
		{
			if (tarKeySessionFactor.length()/2!=2)
			{
				int t = tarKeySessionFactor.length();
				log.error("Length of parameter tarKeySessionFactor <%d> Invalid.", t);
				throw new TAException("Length of parameter tarKeySessionFactor <%d> Invalid.", t);
			}
			message.writeString(tarKeySessionFactor);
		}
		
		// 12 is the only accepted maximum, and it is always sent as "12".
		if(!(maxPINLength==12))
		{
			log.error("Value of parameter maxPINLength <%d> Invalid.", maxPINLength);
			throw new TAException("Value of parameter maxPINLength <%d> Invalid.", maxPINLength);
		}
		message.writeString("%02d",maxPINLength);			
		// The ciphertext must be a whole number of 16-character blocks. An empty string has length
		// 0 and passes.
		if (srcPINBLOCKCipher.length()%16!=0)
		{
			int t = srcPINBLOCKCipher.length();
			log.error("Length of parameter srcPINBLOCKCipher <%d> Invalid.", t);
			throw new TAException("Length of parameter srcPINBLOCKCipher <%d> Invalid.", t);
		}
		message.writeString(srcPINBLOCKCipher);
		if (srcPINBLOCKFormat>99)
		{
			log.error("Value of parameter srcPINBLOCKFormat <%d> Invalid.", srcPINBLOCKFormat);
			throw new TAException("Value of parameter srcPINBLOCKFormat <%d> Invalid.", srcPINBLOCKFormat);
		}
		message.writeString("%02d",srcPINBLOCKFormat);
		String srcIdStr = null;
		// Format 4 ids are padded with 'F' to 18 characters. Every other format needs exactly 12
		// characters.
		if(srcPINBLOCKFormat == 4)
		{
			// format 4 takes an 18-char id, right-padded with 'F'
			if(srcId.length()==18 ) srcIdStr = srcId; 
			else if (srcId.length()<18)
			{
				String t = "";
				for(int i = 0;i < 18 - srcId.length();i++)
				{
					t +='F';
					srcIdStr = srcId+t;
				}
			}else 
			{	
				int t = srcId.length();
				log.error("Length of parameter srcId <%d> Invalid.", t);
				throw new TAException("Length of parameter srcId <%d> Invalid.", t);
			}
		}else 
		{
			if (srcId.length()!=12)
			{
				int t = srcId.length();
				log.error("Length of parameter srcId <%d> Invalid.", t);
				throw new TAException("Length of parameter srcId <%d> Invalid.", t);		
			}else srcIdStr = srcId;
		}
		message.writeString(srcIdStr);
		if(tarPINBLOCKFormat>99)
		{
			log.error("Value of parameter tarPINBLOCKFormat <%d> Invalid.", tarPINBLOCKFormat);
			throw new TAException("Value of parameter tarPINBLOCKFormat <%d> Invalid.", tarPINBLOCKFormat);
		}
		message.writeString("%02d",tarPINBLOCKFormat);
		String tarIdStr = null;
		// The target id follows the same 18-or-12 rule as the source id, keyed on the target
		// format.
		if(tarPINBLOCKFormat == 4)
		{
			if(tarId.length()==18 ) 
				tarIdStr = tarId; 
			else if (tarId.length()<18)
			{
				String t = "";
				for(int i = 0;i < 18 - tarId.length();i++)
				{
					t +='F';
					tarIdStr = tarId+t;
				}
			}else 
			{	
				int t = tarId.length();
				log.error("Length of parameter tarId <%d> Invalid.", t);
				throw new TAException("Length of parameter tarId <%d> Invalid.", t);
			}
		}else 
		{
			if (tarId.length()!=12)
			{
				int t = tarId.length();
				log.error("Length of parameter tarId <%d> Invalid.", t);
				throw new TAException("Length of parameter tarId <%d> Invalid.", t);		
			}else tarIdStr = tarId;
		}
		message.writeString(tarIdStr);
		byte msg[] = message.getBytes();
		
		
		byte res[] = comm.buffSwap(msg);
		int error = SJJ1310.Commands.CommandD7.checkResponse(res);
		
		if(error != 0)
		{
			log.error(SJJ1310.ErrorCodes.getInstance(error), "Failed.");
			log.debug("Message %s", (Object) msg);
			log.debug("Response %s", (Object) res);
			throw new TAException(SJJ1310.ErrorCodes.getInstance(error), "Failed.");
		}
		Bytes ans = new Bytes(res);
		// Unlike KX, this response has no length prefix, so everything after the first four
		// characters is returned as the target PIN block.
		ans.setOffset(4);
		String tarPINBLOCK = ans.ReadString();
		return tarPINBLOCK;		
	}

	/*
	 * 根据ISO9564标准给定的PIN块加密算法， 将PIN块由源密钥加密变换为目的密钥加密。参看SJJ1310标准。
	 */

	public String S7_numberPINBLOCKEnc(int srcKeyType, Object srcKey,
			int srcKeyDisperSeries, String srcKeyDisperFactor,
			int srcKeySessionAlg, String srcKeySessionFactor, int tarKeyType,
			Object tarKey, int tarKeyDisperSeries, String tarKeyDisperFactor,
			int tarKeySessionAlg, String tarKeySessionFactor, int maxPinLength,
			String srcPinBlockCipher, int srcPinBlockFormat, String srcId,
			int tarPinBlockFormat, String tarId) throws TAException {

		if (!SJJ1310.KeyType.hasValue(srcKeyType)) {
			log.error("Value of parameter srcKeyType <%#X> Invalid.",
					srcKeyType);
			throw new TAException(
					"Value of parameter srcKeyType <%#X> Invalid.", srcKeyType);
		}

		String srcKeySample = null;

		if (srcKey instanceof Integer) {
			if (((Integer) srcKey) > 2048 || ((Integer) srcKey) < 1) {
				log.error(
						"Value of parameter srcKey Invalid, between '1' and '2048'",
						new Object[] {});
				throw new TAException(
						"Value of parameter srcKey Invalid, between '1' and '2048'");
			}
			// An index key is written as 'K' plus four digits, for example 7 becomes "K0007". A
			// String key is passed through unchanged.
			srcKeySample = String.format("K%04d", (Integer) srcKey);
		} else if (srcKey instanceof String) {
			srcKeySample = (String) srcKey;
		} else {
			log.error("Type of parameter srcKey Invalid, 'int' or 'String'.",
					new Object[] {});
			throw new TAException(
					"Type of parameter srcKey Invalid, 'int' or 'String'.");
		}

		// Only the upper bound is checked, so a negative series still passes and is formatted as
		// hex.
		if (srcKeyDisperSeries > 8) {
			log.error("Value of parameter srcKeyDisperSeries <%d> Invalid.",
					srcKeyDisperSeries);
			throw new TAException(
					"Value of parameter srcKeyDisperSeries <%d> Invalid.",
					srcKeyDisperSeries);
		}

		// A disperse factor must be empty or exactly 16 characters. An empty factor adds nothing
		// to the message.
		if (srcKeyDisperFactor.length() != 16
				&& srcKeyDisperFactor.length() != 0) {
			log.error(
					"Length of parameter srcKeyDisperFactor <%d> Invalid.",
					srcKeyDisperFactor.length());
			throw new TAException(
					"Length of parameter srcKeyDisperFactor <%d> Invalid.",
					srcKeyDisperFactor.length());
		}

		if (srcKeySessionAlg > 4) {
			log.error("Value of parameter srcKeySessionAlg <%d> Invalid.",
					srcKeySessionAlg);
			throw new TAException(
					"Value of parameter srcKeySessionAlg <%d> Invalid.",
					srcKeySessionAlg);
		}

		// The command fields are written in a fixed order: key type as three hex digits, key,
		// disperse series as two hex digits, disperse factor, then session algorithm. The session
		// factor is appended only for algorithms 1 and 2, so the field order must match the device
		// layout.
		Bytes message = SJJ1310.Commands.CommandS7.packageBuffer("%03x%s%02x%s%02x", srcKeyType,
				srcKeySample, srcKeyDisperSeries, srcKeyDisperFactor,
				srcKeySessionAlg);
		if (srcKeySessionAlg == 1 || srcKeySessionAlg == 2) {
			// The check uses integer division, so a factor of length 4 or 5 passes, since both
			// give 2 when halved.
			if ((srcKeySessionFactor.length() / 2) != 2) {
				log.error(
						"Length of parameter srcKeySessionFactor <%d> Invalid.",
						srcKeySessionFactor.length());
				throw new TAException(
						"Length of parameter srcKeySessionFactor <%d> Invalid.",
						srcKeySessionFactor.length());
			}
			message.writeString(srcKeySessionFactor);
		}

		if (!SJJ1310.KeyType.hasValue(tarKeyType)) {
			log.error("Value of parameter tarKeyType <%#X> Invalid.", tarKeyType);
			throw new TAException(
					"Value of parameter tarKeyType <%#X> Invalid.", tarKeyType);
		}

		String tarKeySample = null;

		if (tarKey instanceof Integer) {
			if (((Integer) tarKey) > 2048 || ((Integer) tarKey) < 1) {
				log.error(
						"Value of parameter tarKey Invalid, between '1' and '2048'",
						new Object[] {});
				throw new TAException(
						"Value of parameter tarKey Invalid, between '1' and '2048'");
			}
			tarKeySample = String.format("K%04d", (Integer) tarKey);
		} else if (tarKey instanceof String) {
			tarKeySample = (String) tarKey;
		} else {
			log.error("Type of parameter tarKey Invalid, 'int' or 'String'.",
					new Object[] {});
			throw new TAException(
					"Type of parameter tarKey Invalid, 'int' or 'String'.");
		}

		// The target key fields start only after the source session factor, if any, so this write
		// must stay after the source block.
		message.writeString("%03x%s", tarKeyType, tarKeySample);

		// The target series is capped at 3, while the source series may go up to 8.
		if (tarKeyDisperSeries > 3) {
			log.error("Value of parameter tarKeyDisperSeries <%d> Invalid.",
					tarKeyDisperSeries);
			throw new TAException(
					"Value of parameter tarKeyDisperSeries <%d> Invalid.",
					tarKeyDisperSeries);
		}
		message.writeString("%02x", tarKeyDisperSeries);

		if (tarKeyDisperFactor.length() != 16
				&& tarKeyDisperFactor.length() != 0) {
			log.error(
					"Length of parameter tarKeyDisperFactor <%d> Invalid.",
					tarKeyDisperFactor.length());
			throw new TAException(
					"Length of parameter tarKeyDisperFactor <%d> Invalid.",
					tarKeyDisperFactor.length());
		}
		message.writeString(tarKeyDisperFactor);

		if (tarKeySessionAlg > 4) {
			log.error("Value of parameter tarKeySessionAlg <%d> Invalid.",
					tarKeySessionAlg);
			throw new TAException(
					"Value of parameter tarKeySessionAlg <%d> Invalid.",
					tarKeySessionAlg);
		}

		message.writeString("%02x", tarKeySessionAlg);

		if (tarKeySessionAlg == 1 || tarKeySessionAlg == 2) {
			if ((tarKeySessionFactor.length() / 2) != 2) {
				log.error(
						"Length of parameter tarKeySessionFactor <%d> Invalid.",
						tarKeySessionFactor.length());
				throw new TAException(
						"Length of parameter tarKeySessionFactor <%d> Invalid.",
						tarKeySessionFactor.length());
			}
			message.writeString(tarKeySessionFactor);
		}

		// Only 12 is accepted; it is written as the two-digit field "12".
		if (maxPinLength != 12) {
			log.error("Value of parameter maxPINLength <%d> Invalid.",
					maxPinLength);
			throw new TAException(
					"Value of parameter maxPINLength <%d> Invalid.",
					maxPinLength);
		}
		message.writeString("%02d", maxPinLength);
		// The ciphertext length must be a multiple of 16 characters. An empty string passes this
		// check.
		if (srcPinBlockCipher.length() % 16 != 0) {
			log.error(
					"Length of parameter srcPINBLOCKCipher <%d> Invalid.",
					srcPinBlockCipher.length());
			throw new TAException(
					"Length of parameter srcPINBLOCKCipher <%d> Invalid.",
					srcPinBlockCipher.length());
		}
		message.writeString(srcPinBlockCipher);

		if (srcPinBlockFormat > 99) {
			log.error(
					"Value of parameter srcPINBLOCKFormat <%d> Invalid.",
					srcPinBlockFormat);
			throw new TAException(
					"Value of parameter srcPINBLOCKFormat <%d> Invalid.",
					srcPinBlockFormat);
		}
		message.writeString("%02d", srcPinBlockFormat);

		String tempSrcId = null;
		// Format 4 takes an 18-character id; a shorter one is right-padded with 'F' to 18, e.g. a
		// 15-character id gets "FFF" appended. An 18-character id is passed through as is, and a
		// longer one is rejected.
		if (srcPinBlockFormat == 4) {
			if (srcId.length() == 18) {
				tempSrcId = srcId;
			} else if (srcId.length() < 18) {
				String tempString = "";
				for (int i = 0; i < 18 - srcId.length(); ++i) {
					tempString += 'F';
					tempSrcId = srcId + tempString;
				}
			} else {
				log.error("Length of parameter srcId <%d> Invalid.",
						srcId.length());
				throw new TAException(
						"Length of parameter srcId <%d> Invalid.",
						srcId.length());
			}
		} else {
			// Every format other than 4 needs an id of exactly 12 characters, with no padding.
			if (srcId.length() != 12) {
				log.error("Length of parameter srcId <%d> Invalid.", srcId.length());
				throw new TAException("Length of parameter srcId <%d> Invalid.", srcId.length());
			}
			tempSrcId = srcId;
		}
		message.writeString(tempSrcId);

		if (tarPinBlockFormat > 99) {
			log.error("Value of parameter tarPINBLOCKFormat <%d> Invalid.", tarPinBlockFormat);
		
			throw new TAException("Value of parameter tarPINBLOCKFormat <%d> Invalid.", tarPinBlockFormat);
		}
		message.writeString("%02d", tarPinBlockFormat);
		
		String tempTarId = null;
		// The target id follows the same rule as the source id: 18 characters, right-padded with
		// 'F', for format 4, and exactly 12 otherwise.
		if (tarPinBlockFormat == 4) {
			if (tarId.length() == 18) {
				tempTarId = tarId;
			} else if (tarId.length() < 18) {
				String tempString = "";
				for (int i = 0; i < 18 - tarId.length(); ++i) {
					tempString += 'F';
					tempTarId = tarId + tempString;
				}
			} else {
				log.error("Length of parameter tarId <%d> Invalid.", tarId.length());
				throw new TAException(
						"Length of parameter tarId <%d> Invalid.", tarId.length());
			}
		} else {
			if (tarId.length() != 12) {
				log.error(
						"Length of parameter tarId <%d> Invalid.", tarId.length());
				throw new TAException(
						"Length of parameter tarId <%d> Invalid.", tarId.length());
			}
			tempTarId = tarId;
		}
		message.writeString(tempTarId);
		byte[] cmd = message.getBytes();
		// The exchange is synchronous, and a non-zero response code is mapped to a device error
		// and thrown.
		byte[] response = this.comm.buffSwap(cmd);
		int responseCode = SJJ1310.Commands.CommandS7.checkResponse(response);
		if (responseCode != 0) {
			log.error(SJJ1310.ErrorCodes.getInstance(responseCode), "Failed.", new Object[] {});
			log.debug("Message %s", new Object[]{cmd});
			log.debug("Response %s", new Object[] {response});
			throw new TAException(SJJ1310.ErrorCodes.getInstance(responseCode), "Failed.");
		}
		
		// The reply text begins after a 4-byte header, and everything after it is returned as the
		// converted PIN block.
		Bytes buffer = new Bytes(response);
		buffer.setOffset(4);
		return buffer.ReadString();
	}
/*----------------------N5 译码公钥传送---------------------------*/
	public byte[] N5_TransferPinCipherTpk2PublicKey(Object tpkKey,String tpkPin ,int PINFormat,String PAN, int publicKeyFlag, 
			int publicKeyIndex,byte[] publicKeyCipher, byte[] publicKeyHash,byte[] publicKeyMac, int PINflag, String ID, 
			int PAddedLen, int keyUsage) throws TAException {
			
			if(tpkPin.length()==0)
			{
				log.error("Length of tpkPIN Faild.<%d>",tpkPin.length());
				throw new TAException("Length of tpkPIN Faild.<%d>",tpkPin.length());
			}

			// The PAN must be 12 or 18 characters. Its length is written ahead of it as a
			// two-digit decimal.
			if(!(PAN.length()==12||PAN.length()==18))
			{
				log.error("Length of pan Faild.<%s> must be 12N/18N",PAN);
				throw new TAException("Length of pan Faild.<%s> must be 12N/18N",PAN);
			}
		
			if(!((publicKeyFlag==1)||(publicKeyFlag==7)))
			{
				log.error("Value of Parameter publicKeyFlag Faild. <%d>",publicKeyFlag);
				throw new TAException("Value of Parameter publicKeyFlag Faild. <%d>",publicKeyFlag);
			}
			
				if(publicKeyMac.length!=4)
			{
				log.error("Length of  publicKeyMAC Faild. <%d>",publicKeyMac.length);
				throw new TAException("Length of  publicKeyMAC Faild. <%d>",publicKeyMac.length);
			}
			
			if(!((PINflag==0)||(PINflag==1)||(PINflag==10)))
			{
				log.error("Value of Parameter PINflag Faild.<%d>",PINflag);
				throw new TAException("Value of Parameter PINflag Faild.<%d>",PINflag);
			}
			
			// PINflag is already limited to 0, 1 or 10 at this point, so this length check runs
			// only for flag 0.
			if(((PINflag==0)||(PINflag==2))&&(!((ID.length()<=20)&&(ID.length()>=1))))
			{
				log.error("Length of  ID Faild. <%d>",ID.length());
				throw new TAException("Length of  ID Faild. <%d>",ID.length());
			}
			
			Bytes bytes = SJJ1310.Commands.CommandN5.packageBuffer();

			if (tpkKey instanceof Integer) {
				if (((Integer) tpkKey) > 2048 || ((Integer) tpkKey) < 1) {
					log.error("Value of parameter tpkKey Invalid, between '1' and '2048'",
							new Object[] {});
					throw new TAException(
							"Value of parameter tpkKey Invalid, between '1' and '2048'");
				}
				bytes.writeString(String.format("K%04d", (Integer) tpkKey));
				} else if (tpkKey instanceof String) {
					bytes.writeString((String) tpkKey);
					} else {
						log.error("Type of parameter tpkKey Invalid, 'int' or 'String'.",new Object[] {});
					throw new TAException("Type of parameter tpkKey Invalid, 'int' or 'String'.");
					}
			
			 // The PIN length is written as half the string length, e.g. a 16-character PIN gives
			 // "08".
			 bytes.writeString("%02d%s%02d%02d%s%02d", tpkPin.length()/2,tpkPin
					,PINFormat, PAN.length(),PAN, publicKeyFlag);
			// The public key block is sent only when the index is 9999; any other index is
			// written as its four digits. The PIN flag and the ID follow either.
			if(publicKeyIndex==9999)
			 { 
				
				 bytes.writeString("9999");
				 // The cipher and the hash are written back to back with no separator; the ";"
				 // comes only before the MAC.
				 bytes.writeBytes(publicKeyCipher);
					 bytes.writeBytes(publicKeyHash);
				bytes.writeString(";");
				 bytes.writeBytes(publicKeyMac);
			 } else {
				bytes.writeString("%04d", publicKeyIndex);
			 }
				 
				bytes.writeString("%02d", PINflag);
				if((PINflag==0)||(PINflag==2))
				{bytes.writeString("%02d%s",ID.length()/2, ID);}
				
			// The key usage field is appended only for public key flag 1, whatever the index.
			if(publicKeyFlag==1)
			{bytes.writeString("%02d", keyUsage);}
		
	
		
		byte[]cmd = bytes.getBytes();
		byte [] response = this.comm.buffSwap(cmd);
		int responseCode = SJJ1310.Commands.CommandN5.checkResponse(response);
		if(responseCode != 0)
		{
				log.error(SJJ1310.ErrorCodes.getInstance(responseCode), "Failed.", new Object[] {});
				log.debug("Message %s", new Object[]{cmd});
				log.debug("Response %s", new Object[] {response});
				throw new TAException(SJJ1310.ErrorCodes.getInstance(responseCode), "Failed.");

		}
		
		Bytes buffer = new Bytes(response);
		buffer.setOffset(4);
		// The result length is read as a 4-digit decimal after the 4-byte header. The returned
		// bytes must match it exactly, or the reply is treated as malformed.
		int length = buffer.ReadInteger(4,10);
		byte[] mac = buffer.ReadByteArray();
		if(mac != null && (mac.length == length))
		{
			return mac;
		}
		
		log.error("Response Buffer abnormal.", new Object[] {});
		log.debug("Message %s", new Object[]{cmd});
		log.debug("Response %s", new Object[] {response});
		throw new TAException("Response Buffer abnormal.");	
	}
	/*----------------------CB PIN转换---------------------------*/
	public byte[] CB_numberPINPriEnc(Object srcKey,int tarKeyType,Object tarKey, int maxPINLength, 
			String srcPINBLOCKCipher, int srcPinBlockFormat, 
			String srcId, int priPINEncAlg, String dateString)throws TAException{ 
	
		
		String srcKeySample = null;

		if (srcKey instanceof Integer) {
			if (((Integer) srcKey) > 2048 || ((Integer) srcKey) < 1) {
				log.error(
						"Value of parameter srcKey Invalid, between '1' and '2048'",
						new Object[] {});
				throw new TAException(
						"Value of parameter srcKey Invalid, between '1' and '2048'");
			}
			srcKeySample = String.format("K%04d", (Integer) srcKey);
		} else if (srcKey instanceof String) {
			srcKeySample = (String) srcKey;
		} else {
			log.error("Type of parameter srcKey Invalid, 'int' or 'String'.",
					new Object[] {});
			throw new TAException(
					"Type of parameter srcKey Invalid, 'int' or 'String'.");
		}
		
		if (!SJJ1310.KeyType.hasValue(tarKeyType)) {
			log.error("Value of parameter tarKeyType <%#X> Invalid.", tarKeyType);
			throw new TAException(
					"Value of parameter tarKeyType <%#X> Invalid.", tarKeyType);
		}

		String tarKeySample = null;

		if (tarKey instanceof Integer) {
			if (((Integer) tarKey) > 2048 || ((Integer) tarKey) < 1) {
				log.error(
						"Value of parameter tarKey Invalid, between '1' and '2048'",
						new Object[] {});
				throw new TAException(
						"Value of parameter tarKey Invalid, between '1' and '2048'");
			}
			tarKeySample = String.format("K%04d", (Integer) tarKey);
		} else if (tarKey instanceof String) {
			tarKeySample = (String) tarKey;
		} else {
			log.error("Type of parameter tarKey Invalid, 'int' or 'String'.",
					new Object[] {});
			throw new TAException(
					"Type of parameter tarKey Invalid, 'int' or 'String'.");
		}
		 // Unlike S7, the source key here has no type, disperse or session fields; the target key
		 // type follows it directly.
		 Bytes message = SJJ1310.Commands.CommandCB.packageBuffer("%s%03x%s",srcKeySample,tarKeyType,tarKeySample);
		 
		 if (maxPINLength != 12) {
			 log.error("Value of parameter maxPINLength <%d> Invalid.",
					 maxPINLength);
			 throw new TAException(
					 "Value of parameter maxPINLength <%d> Invalid.",
					 maxPINLength);
		 }


		 message.writeString("%02d", maxPINLength);
		 if (srcPINBLOCKCipher.length() % 16 != 0) {
			 log.error(
					 "Length of parameter srcPINBLOCKCipher <%d> Invalid.",
					 srcPINBLOCKCipher.length());
			 throw new TAException(
					 "Length of parameter srcPINBLOCKCipher <%d> Invalid.",
					 srcPINBLOCKCipher.length());
		 }
		 message.writeString(srcPINBLOCKCipher);

		 if (srcPinBlockFormat > 99) {
			 log.error(
					 "Value of parameter srcPINBLOCKFormat <%d> Invalid.",
					 srcPinBlockFormat);
			 throw new TAException(
					 "Value of parameter srcPINBLOCKFormat <%d> Invalid.",
					 srcPinBlockFormat);
		 }
		 message.writeString("%02d", srcPinBlockFormat);

		 String tempSrcId = null;
		 // This applies the same id rule as S7: pad to 18 characters with 'F' for format 4, and
		 // require exactly 12 otherwise.
		 if (srcPinBlockFormat == 4) {
			 if (srcId.length() == 18) {
				 tempSrcId = srcId;
			 } else if (srcId.length() < 18) {
				 String tempString = "";
				 for (int i = 0; i < 18 - srcId.length(); ++i) {
					 tempString += 'F';
					 tempSrcId = srcId + tempString;
				 }
			 } else {
				 log.error("Length of parameter srcId <%d> Invalid.",
						 srcId.length());
				 throw new TAException(
						 "Length of parameter srcId <%d> Invalid.",
						 srcId.length());
			 }
		 } else {
			 if (srcId.length() != 12) {
				 log.error("Length of parameter srcId <%d> Invalid.", srcId.length());
				 throw new TAException("Length of parameter srcId <%d> Invalid.", srcId.length());
			 }
			 tempSrcId = srcId;
		 }
		 message.writeString(tempSrcId);
	
		 
		 // Only the upper bound is checked here; the value is written as two decimal digits.
		 if (priPINEncAlg > 99) {
			 log.error("Value of parameter priPINEncAlg <%d> Invalid.", priPINEncAlg);
		
			 throw new TAException("Value of parameter priPINEncAlg <%d> Invalid.", priPINEncAlg);
		 }
		 message.writeString("%02d", priPINEncAlg);
		 
		 // A date of exactly 8 characters is required and sent only for algorithm 1. Its content
		 // is not checked.
		 if(priPINEncAlg == 1)
		 {
			 if(dateString.length() != 8)
			 {
				 log.error("Date of format date <%d> Invalid.", dateString);
				
					 throw new TAException("Date of format date <%d> Invalid.", dateString);
				 }
			 message.writeString(dateString);
			 }
		
		 byte[] cmd = message.getBytes();
		byte[] response = this.comm.buffSwap(cmd);
		int responseCode = SJJ1310.Commands.CommandCB.checkResponse(response);
		if (responseCode != 0) {
			log.error(SJJ1310.ErrorCodes.getInstance(responseCode), "Failed.", new Object[] {});
			log.debug("Message %s", new Object[]{cmd});
			log.debug("Response %s", new Object[] {response});
			throw new TAException(SJJ1310.ErrorCodes.getInstance(responseCode), "Failed.");
		}
		
		Bytes buffer = new Bytes(response);
		buffer.setOffset(4);
		// In the CB reply the length prefix is 2 digits, not the 4 used by N5. The data must match
		// that length.
		int length = buffer.ReadInteger(2);
		byte[] mac = buffer.ReadByteArray();
		if(mac != null && (mac.length == length))
		{
			return mac;
		}
		
		log.error("Response Buffer abnormal.", new Object[] {});
		log.debug("Message %s", new Object[]{cmd});
		log.debug("Response %s", new Object[] {response});
		throw new TAException("Response Buffer abnormal.");	
	}
	

	/**
	 * Sends command A4 with keyCompositionNumber key components and returns two strings read from
	 * the response: the first is authDataLen characters long, the second is the rest.
	 */
	public String[] A4_cipherCompositionSynKey(int keyCompositionNumber,int keyType,char keyAlg,String[] keyComposition) throws TAException {
		
		
		//局部变量区
		byte[] msg;
		String[] dataElement = new String[2];
		int authDataLen = 0;
		
		
		//检查参数区
		if(keyCompositionNumber != keyComposition.length)
		{
			log.error("Length of parameter keyComposition <%d> or parameter keyCompositionNumbenr <%d> Invalid.",keyComposition.length,keyCompositionNumber);
			throw new TAException("Length of parameter keyComposition <%d> or parameter keyCompositionNumbenr <%d> Invalid.",keyComposition.length,keyCompositionNumber);
		}
		
		if(SJJ1310.KeyType.hasValue(keyType) == false)
		{
			log.error("Value of parameter keyType <%#X> Invalid.",keyType);
			throw new TAException("Value of parameter keyType <%#X> Invalid.",keyType);
		}
		
		// Only the listed algorithm codes are accepted. All of them fall through to the same
		// break, so they share one path.
		switch(keyAlg)
		{
		case 'T':
			
		case 'U':
				
		case 'X':
			
		case 'Y':
				
		case 'Z':
			
			break;
		default:
			log.error("Value of parameter keyAlg <%c> Invalid.",keyAlg);
			throw new TAException("Value of parameter keyAlg <%c> Invalid.",keyAlg);
		}
		
		//步骤1：按指令数据要求打包数据
		Bytes buffer = SJJ1310.Commands.CommandA4.packageBuffer("%d%03x%c", keyCompositionNumber, keyType, keyAlg);
		for(String str:keyComposition)
		{
			// authDataLen keeps only the length of the last component, and line 74 reads exactly
			// that many characters as the first result. Components of different lengths therefore
			// split the response at the last one's length.
			authDataLen = str.length();
			buffer.writeString(str);
		}
		msg = buffer.getBytes();
		
		//步骤2：发送指令
		byte[] resp = comm.buffSwap(msg);
		
		//步骤3：检查错误码
		int errorNo = SJJ1310.Commands.CommandA4.checkResponse(resp);
		if (errorNo != 0)
		{
			log.error(SJJ1310.ErrorCodes.getInstance(errorNo), "Failed.");
			log.debug("Message %s",msg);
			log.debug("Response %s",resp);
			throw new TAException(SJJ1310.ErrorCodes.getInstance(errorNo), "Failed.");
		}
		
		//步骤4：分解返回数据
		buffer = new Bytes(resp);
		// The first 4 bytes of the response are skipped before reading; the result fields start
		// after them. The other commands skip the same 4 bytes.
		buffer.setOffset(4);
		dataElement[0] = buffer.ReadString(authDataLen);
		dataElement[1] = buffer.ReadString();
		// A new String[2] always has length 2, so this branch is never taken.
		if(dataElement.length ==0)
		{
			log.error("Response Buffer abnormal.");
			log.debug("Message %s",msg);
			log.debug("Response %s",resp);
			throw new TAException("Response Buffer abnormal.");
		}
		
		return dataElement;
	}

	/**IA命令
	 * zmkCipher: zmk密钥存放位置索引,字符串格式为"K00xx"或者整数[1-2048],整数格式时内部转换成字符串格式
	 */
	public String[] IA_makeOneZPK(
			Object zmkCipher,
			char typeA,
			char typeB,
			int keySynTept
			) throws TAException
	{
		//局部变量区
		String str = null;
		byte[] msg;
		String[] dataElement = new String[3];
		
		//检查参数区
		if (zmkCipher instanceof Integer)
		{
			if ((int)zmkCipher > 2048 || (int)zmkCipher <1)
			{
				log.error("Value of parameter zmkCipher Invalid, between '1' and '2048'");
				throw new TAException("Value of parameter zmkCipher Invalid, between '1' and '2048'");
			}
			// An integer index is turned into the string form, zero-padded to four digits; for
			// example 5 becomes "K0005". String arguments are passed through unchanged and are not
			// checked for format or range.
			str = String.format("K%04d", (int)zmkCipher);
		}
		else if (zmkCipher instanceof String)
		{
			str = (String)zmkCipher;
		}
		else
		{
			log.error("Type of parameter zmkCipher Invalid, 'int' or 'String'.");
			throw new TAException("Type of parameter zmkCipher Invalid, 'int' or 'String'.");
		}
		
		// keySynTept must be 0 or 1. It selects how long the check value at the end of the
		// response is, 16 or 6 characters.
		if(keySynTept != 1 && keySynTept != 0 )
		{
			log.error("Value of parameter keySynTept <%d> Invalid.",keySynTept);
			throw new TAException("Value of parameter keySynTept <%d> Invalid.",keySynTept);
		}
		
		//步骤1：按指令数据要求打包数据
		msg = SJJ1310.Commands.CommandIA.packageBuffer("%s%s%c%c%d", str,";",typeA, typeB, keySynTept).getBytes();
		
		//步骤2：发送指令
		byte[] resp = comm.buffSwap(msg);
			
		//步骤3：检查错误码
		int errorNo = SJJ1310.Commands.CommandIA.checkResponse(resp);
		if (errorNo != 0)
		{
			log.error(SJJ1310.ErrorCodes.getInstance(errorNo), "Failed.");
			log.debug("Message %s",msg);
			log.debug("Response %s",resp);
			throw new TAException(SJJ1310.ErrorCodes.getInstance(errorNo), "Failed.");
		}
			
		//步骤4：分解返回数据
		Bytes buffer = new Bytes(resp); 
		buffer.setOffset(4);
		str = buffer.ReadString();
		
		if(keySynTept == 0)
		{
			int zpkLength = str.length();
			// With keySynTept 0 the 16-character check value is split off the end and the
			// remainder is cut into two halves. Example: a 48-character string gives [0,16),
			// [16,32) and [32,48). With 1 the same is done with a 6-character tail, e.g. 38
			// characters give [0,16), [16,32) and [32,38).
			dataElement[0] = str.substring(0,(zpkLength-16)/2);//zpk密钥密文
			dataElement[1] = str.substring((zpkLength-16)/2,(zpkLength-16));
			dataElement[2] = str.substring((zpkLength-16));//zpk密钥检验值
		}
		else if(keySynTept == 1)
		{
			int zpkLength = str.length();
			dataElement[0] = str.substring(0,(zpkLength-6)/2);//zpk密钥密文
			dataElement[1] = str.substring((zpkLength-6)/2,(zpkLength-6));
			dataElement[2] = str.substring((zpkLength-6));//zpk密钥检验值
		}
		
		if(dataElement.length ==0)
		{
			log.error("Response Buffer abnormal.");
			log.debug("Message %s",msg);
			log.debug("Response %s",resp);
			throw new TAException("Response Buffer abnormal.");
		}
		
		return dataElement;
	}
	
	
	/**
	 * Sends command FA with the zmk and zpk references. Returns the ciphertext and the check
	 * value.
	 */
	public String[] FA_zpkSynZMKToLMK(
			Object zmkCipher,
			Object zpkCipherZMK,
			char typeA,
			char typeB,
			int keySynTept
			) throws TAException
	{
		//局部变量区
		String str = null;
		String keyStr = null;
		byte[] msg;
		String[] dataElement = new String[2];
		
		//检查参数区
		if (zmkCipher instanceof Integer)
		{
			if ((int)zmkCipher > 2048 || (int)zmkCipher <1)
			{
				log.error("Value of parameter zmkCipher Invalid, between '1' and '2048'");
				throw new TAException("Value of parameter zmkCipher Invalid, between '1' and '2048'");
			}
			str = String.format("K%04d", (int)zmkCipher);
		}
		else if (zmkCipher instanceof String)
		{
			str = (String)zmkCipher;
		}
		else
		{
			log.error("Type of parameter zmkCipher Invalid, 'int' or 'String'.");
			throw new TAException("Type of parameter zmkCipher Invalid, 'int' or 'String'.");
		}
		
		if (zpkCipherZMK instanceof Integer)
		{
			if ((int)zpkCipherZMK > 2048 || (int)zpkCipherZMK <1)
			{
				log.error("Value of parameter zpkCipherZMK Invalid, between '1' and '2048'");
				throw new TAException("Value of parameter zpkCipherZMK Invalid, between '1' and '2048'");
			}
			keyStr = String.format("K%04d", (int)zpkCipherZMK);
		}
		else if (zpkCipherZMK instanceof String)
		{
			keyStr = (String)zpkCipherZMK;
		}
		else
		{
			log.error("Type of parameter zpkCipherZMK Invalid, 'int' or 'String'.");
			throw new TAException("Type of parameter zpkCipherZMK Invalid, 'int' or 'String'.");
		}
		
		if(keySynTept != 1 && keySynTept != 0 )
		{
			log.error("Value of parameter keySynTept <%d> Invalid.",keySynTept);
			throw new TAException("Value of parameter keySynTept <%d> Invalid.",keySynTept);
		}
		
		//步骤1：按指令数据要求打包数据
		msg = SJJ1310.Commands.CommandFA.packageBuffer("%s%s%s%c%c%d", str,keyStr,";",typeA, typeB, keySynTept).getBytes();
		
		//步骤2：发送指令
		byte[] resp = comm.buffSwap(msg);
			
		//步骤3：检查错误码
		int errorNo = SJJ1310.Commands.CommandFA.checkResponse(resp);
		if (errorNo != 0)
		{
			log.error(SJJ1310.ErrorCodes.getInstance(errorNo), "Failed.");
			log.debug("Message %s",msg);
			log.debug("Response %s",resp);
			throw new TAException(SJJ1310.ErrorCodes.getInstance(errorNo), "Failed.");
		}
			
		//步骤4：分解返回数据
		Bytes buffer = new Bytes(resp); 
		buffer.setOffset(4);
		str = buffer.ReadString();
		
		if(keySynTept == 0)
		{
			int zpkLength = str.length();
			// With keySynTept 0 the last 16 characters of the response string are the check value
			// and everything before them is the ciphertext; with 1 it is the last 6. A response
			// shorter than that throws StringIndexOutOfBoundsException.
			dataElement[0] = str.substring(0,(zpkLength-16));//zpk密钥密文
			dataElement[1] = str.substring((zpkLength-16));//zpk密钥检验值
		}
		else if(keySynTept == 1)
		{
			int zpkLength = str.length();
			dataElement[0] = str.substring(0,(zpkLength-6));//zpk密钥密文
			dataElement[1] = str.substring((zpkLength-6));//zpk密钥检验值
		}
		
		if(dataElement.length ==0)
		{
			log.error("Response Buffer abnormal.");
			log.debug("Message %s",msg);
			log.debug("Response %s",resp);
			throw new TAException("Response Buffer abnormal.");
		}
		
		return dataElement;
	}


	/**
	 * Sends command GC. The zmk and zpk references use the same int-or-String rules as IA.
	 */
	public String[] GC_zpkSynLMKToZMK(
			Object zmkCipher,
			Object zpkCipherLMK,
			char typeA,
			char typeB,
			int keySynTept) throws TAException {
		
		//局部变量区
		String str = null;
		String keyStr = null;
		byte[] msg;
		String[] dataElement = new String[2];
		
		//检查参数区
		if (zmkCipher instanceof Integer)
		{
			if ((int)zmkCipher > 2048 || (int)zmkCipher <1)
			{
				log.error("Value of parameter zmkCipher Invalid, between '1' and '2048'");
				throw new TAException("Value of parameter zmkCipher Invalid, between '1' and '2048'");
			}
			str = String.format("K%04d", (int)zmkCipher);
		}
		else if (zmkCipher instanceof String)
		{
			str = (String)zmkCipher;
		}
		else
		{
			log.error("Type of parameter zmkCipher Invalid, 'int' or 'String'.");
			throw new TAException("Type of parameter zmkCipher Invalid, 'int' or 'String'.");
		}
		
		if (zpkCipherLMK instanceof Integer)
		{
			if ((int)zpkCipherLMK > 2048 || (int)zpkCipherLMK <1)
			{
				log.error("Value of parameter zpkcipherLMK Invalid, between '1' and '2048'");
				throw new TAException("Value of parameter zpkcipherLMK Invalid, between '1' and '2048'");
			}
			keyStr = String.format("K%04d", (int)zpkCipherLMK);
		}
		else if (zpkCipherLMK instanceof String)
		{
			keyStr = (String)zpkCipherLMK;
		}
		else
		{
			log.error("Type of parameter zpkcipherLMK Invalid, 'int' or 'String'.");
			throw new TAException("Type of parameter zpkcipherLMK Invalid, 'int' or 'String'.");
		}
		
		if(keySynTept != 1 && keySynTept != 0 )
		{
			log.error("Value of parameter keySynTept <%d> Invalid.",keySynTept);
			throw new TAException("Value of parameter keySynTept <%d> Invalid.",keySynTept);
		}
		
		//步骤1：按指令数据要求打包数据
		msg = SJJ1310.Commands.CommandGC.packageBuffer("%s%s%s%c%c%d", str,keyStr,";",typeA, typeB, keySynTept).getBytes();
		
		//步骤2：发送指令
		byte[] resp = comm.buffSwap(msg);
		
		//步骤3：检查错误码
		int errorNo = SJJ1310.Commands.CommandGC.checkResponse(resp);
		if (errorNo != 0)
		{
			log.error(SJJ1310.ErrorCodes.getInstance(errorNo), "Failed.");
			log.debug("Message %s",msg);
			log.debug("Response %s",resp);
			throw new TAException(SJJ1310.ErrorCodes.getInstance(errorNo), "Failed.");
		}
		
		//步骤4：分解返回数据
		Bytes buffer = new Bytes(resp); 
		buffer.setOffset(4);
		str = buffer.ReadString();
		
		if(keySynTept == 0)
		{
			int zpkLength = str.length();
			// With keySynTept 0 the last 16 characters of the response string are the check value
			// and the rest is the ciphertext; with 1 it is the last 6.
			dataElement[0] = str.substring(0,(zpkLength-16));//zpk密钥密文
			dataElement[1] = str.substring((zpkLength-16));//zpk密钥检验值
		}
		else if(keySynTept == 1)
		{
			int zpkLength = str.length();
			dataElement[0] = str.substring(0,(zpkLength-6));//zpk密钥密文
			dataElement[1] = str.substring((zpkLength-6));//zpk密钥检验值
		}
		
		if(dataElement.length ==0)
		{
			log.error("Response Buffer abnormal.");
			log.debug("Message %s",msg);
			log.debug("Response %s",resp);
			throw new TAException("Response Buffer abnormal.");
		}
		
		return dataElement;
	}

	/**
	 * Sends command FI with the algorithm flag first. Returns two ciphertext halves and the check
	 * value, split the same way as IA.
	 */
	public String[] FI_makeOneZEK(
			int keyTypeAlg,
			Object zmkCipher,
			char typeA,
			char typeB,
			int keySynTept
			) throws TAException
	{
		//局部变量区
		String str = null;
		byte[] msg;
		String[] dataElement = new String[3];
		
		//检查参数区
		if( keyTypeAlg>1)
		{
			log.error("Value of parameter keyTypeAlg <%d> Invalid.",keyTypeAlg);
			throw new TAException("Value of parameter keyTypeAlg <%d> Invalid.",keyTypeAlg);
		}
		if (zmkCipher instanceof Integer)
		{
			if ((int)zmkCipher > 2048 || (int)zmkCipher <1)
			{
				log.error("Value of parameter zmkCipher Invalid, between '1' and '2048'");
				throw new TAException("Value of parameter zmkCipher Invalid, between '1' and '2048'");
			}
			str = String.format("K%04d", (int)zmkCipher);
		}
		else if (zmkCipher instanceof String)
		{
			str = (String)zmkCipher;
		}
		else
		{
			log.error("Type of parameter zmkCipher Invalid, 'int' or 'String'.");
			throw new TAException("Type of parameter zmkCipher Invalid, 'int' or 'String'.");
		}
		
		if(keySynTept != 1 && keySynTept != 0 )
		{
			log.error("Value of parameter keySynTept <%d> Invalid.",keySynTept);
			throw new TAException("Value of parameter keySynTept <%d> Invalid.",keySynTept);
		}
		
		//步骤1：按指令数据要求打包数据
		msg = SJJ1310.Commands.CommandFI.packageBuffer("%d%s%s%c%c%d", keyTypeAlg,str,";",typeA, typeB, keySynTept).getBytes();
		
		//步骤2：发送指令
		byte[] resp = comm.buffSwap(msg);
			
		//步骤3：检查错误码
		int errorNo = SJJ1310.Commands.CommandFI.checkResponse(resp);
		if (errorNo != 0)
		{
			log.error(SJJ1310.ErrorCodes.getInstance(errorNo), "Failed.");
			log.debug("Message %s",msg);
			log.debug("Response %s",resp);
			throw new TAException(SJJ1310.ErrorCodes.getInstance(errorNo), "Failed.");
		}
			
		//步骤4：分解返回数据
		Bytes buffer = new Bytes(resp); 
		buffer.setOffset(4);
		str = buffer.ReadString();
		
		if(keySynTept == 0)
		{
			int zpkLength = str.length();
			// With keySynTept 0 the 16-character check value is split off the end and the
			// remainder is cut into two halves. Example: a 48-character string gives [0,16),
			// [16,32) and [32,48). An odd remainder puts the extra character in the second half.
			dataElement[0] = str.substring(0,(zpkLength-16)/2);//zek密钥密文
			dataElement[1] = str.substring((zpkLength-16)/2,(zpkLength-16));
			dataElement[2] = str.substring((zpkLength-16));//zek密钥检验值
		}
		else if(keySynTept == 1)
		{
			int zpkLength = str.length();
			dataElement[0] = str.substring(0,(zpkLength-6)/2);//zek密钥密文
			dataElement[1] = str.substring((zpkLength-6)/2,(zpkLength-6));
			dataElement[2] = str.substring((zpkLength-6));//zek密钥检验值
		}
		
		if(dataElement.length ==0)
		{
			log.error("Response Buffer abnormal.");
			log.debug("Message %s",msg);
			log.debug("Response %s",resp);
			throw new TAException("Response Buffer abnormal.");
		}
		
		return dataElement;
	}

	/**
	 * Sends command FK with the algorithm flag first, and returns the ciphertext and the check
	 * value.
	 */
	public String[] FK_zekSynZMKToLMK(
			int keyTypeAlg,
			Object zmkCipher,
			Object zekCipherZMK,
			char typeA,
			char typeB,
			int keySynTept
			) throws TAException
	{
		//局部变量区
		String str = null;
		String keyStr = null;
		byte[] msg;
		String[] dataElement = new String[2];
		
		//检查参数区
		if( keyTypeAlg>1)
		{
			log.error("Value of parameter keyTypeAlg <%d> Invalid.",keyTypeAlg);
			throw new TAException("Value of parameter keyTypeAlg <%d> Invalid.",keyTypeAlg);
		}
		if (zmkCipher instanceof Integer)
		{
			if ((int)zmkCipher > 2048 || (int)zmkCipher <1)
			{
				log.error("Value of parameter zmkCipher Invalid, between '1' and '2048'");
				throw new TAException("Value of parameter zmkCipher Invalid, between '1' and '2048'");
			}
			str = String.format("K%04d", (int)zmkCipher);
		}
		else if (zmkCipher instanceof String)
		{
			str = (String)zmkCipher;
		}
		else
		{
			log.error("Type of parameter zmkCipher Invalid, 'int' or 'String'.");
			throw new TAException("Type of parameter zmkCipher Invalid, 'int' or 'String'.");
		}
		
		if (zekCipherZMK instanceof Integer)
		{
			if ((int)zekCipherZMK > 2048 || (int)zekCipherZMK <1)
			{
				log.error("Value of parameter zekCipherZMK Invalid, between '1' and '2048'");
				throw new TAException("Value of parameter zekCipherZMK Invalid, between '1' and '2048'");
			}
			keyStr = String.format("K%04d", (int)zekCipherZMK);
		}
		else if (zekCipherZMK instanceof String)
		{
			keyStr = (String)zekCipherZMK;
		}
		else
		{
			log.error("Type of parameter zekCipherZMK Invalid, 'int' or 'String'.");
			throw new TAException("Type of parameter zekCipherZMK Invalid, 'int' or 'String'.");
		}
		
		if(keySynTept != 1 && keySynTept != 0 )
		{
			log.error("Value of parameter keySynTept <%d> Invalid.",keySynTept);
			throw new TAException("Value of parameter keySynTept <%d> Invalid.",keySynTept);
		}
		
		//步骤1：按指令数据要求打包数据
		msg = SJJ1310.Commands.CommandFK.packageBuffer("%s%s%s%s%c%c%d", keyTypeAlg,str,keyStr,";",typeA, typeB, keySynTept).getBytes();
		
		//步骤2：发送指令
		byte[] resp = comm.buffSwap(msg);
			
		//步骤3：检查错误码
		int errorNo = SJJ1310.Commands.CommandFK.checkResponse(resp);
		if (errorNo != 0)
		{
			log.error(SJJ1310.ErrorCodes.getInstance(errorNo), "Failed.");
			log.debug("Message %s",msg);
			log.debug("Response %s",resp);
			throw new TAException(SJJ1310.ErrorCodes.getInstance(errorNo), "Failed.");
		}
			
		//步骤4：分解返回数据
		Bytes buffer = new Bytes(resp); 
		buffer.setOffset(4);
		str = buffer.ReadString();
		
		if(keySynTept == 0)
		{
			// With keySynTept 0 the last 16 characters of the response string are returned as the
			// check value and everything before them as the ciphertext; with 1 it is the last 6. A
			// response shorter than that throws StringIndexOutOfBoundsException.
			int zpkLength = str.length();
			dataElement[0] = str.substring(0,(zpkLength-16));//zek密钥密文
			dataElement[1] = str.substring((zpkLength-16));//zek密钥检验值
		}
		else if(keySynTept == 1)
		{
			int zpkLength = str.length();
			dataElement[0] = str.substring(0,(zpkLength-6));//zek密钥密文
			dataElement[1] = str.substring((zpkLength-6));//zek密钥检验值
		}
		
		if(dataElement.length ==0)
		{
			log.error("Response Buffer abnormal.");
			log.debug("Message %s",msg);
			log.debug("Response %s",resp);
			throw new TAException("Response Buffer abnormal.");
		}
		
		return dataElement;
	}

	

    /**
     * Synchronises a key under a zone key to the local master key. Returns two strings cut from
     * the response, split by keySpecific as described below.
     */
    public String[] FM_zekSynLMKToZMK(int keyTypeAlg, Object zmkCipher, Object zekCipherLMK, char updateKeyFlag,
            char verifyMethod, int keySpecific) throws TAException {
        // Only values above 1 are rejected, so 0, 1 and negative values all reach the command.
        if (keyTypeAlg > 1) {
            log.error("Value of parameter keyTypeAlg <%d> Invalid.", keyTypeAlg);
            throw new TAException("Value of parameter keyTypeAlg <%d> Invalid.", keyTypeAlg);
        }
        String requestZMK = null;
        // A key is given either as a stored index (Integer 1..2048) or as a key string passed
        // through unchanged.
        if (zmkCipher instanceof Integer) {
            if ((Integer) zmkCipher > 2048 || (Integer) zmkCipher < 1) {
                log.error("Value of parameter zmkCipher Invalid, between '1' and '2048'");
                throw new TAException("Value of parameter zmkCipher Invalid, between '1' and '2048'");
            }
            // An index becomes "K" plus four zero-padded digits, e.g. 7 -> "K0007" and 2048 ->
            // "K2048". The range check keeps it at four digits.
            requestZMK = String.format("K%04d", (Integer) zmkCipher);
        } else if ((zmkCipher instanceof String)) {
            requestZMK = (String) zmkCipher;
        } else {
            log.error("Type of parameter zmkCipher Invalid, 'int' or 'String'.");
            throw new TAException("Type of parameter zmkCipher Invalid, 'int' or 'String'.");
        }
        String requestZEK = null;
        if (zekCipherLMK instanceof Integer) {
            if ((Integer) zekCipherLMK > 2048 || (Integer) zekCipherLMK < 1) {
                log.error("Value of parameter zekcipherLMK Invalid, between '1' and '2048'");
                throw new TAException("Value of parameter zekcipherLMK Invalid, between '1' and '2048'");
            }
            requestZEK = String.format("K%04d", (Integer) zekCipherLMK);
        } else if (zekCipherLMK instanceof String) {
            requestZEK = (String) zekCipherLMK;
        } else {
            log.error("Type of parameter zekcipherLMK Invalid, 'int' or 'String'.");
            throw new TAException("Type of parameter zekcipherLMK Invalid, 'int' or 'String'.");
        }

        // keySpecific picks how many trailing characters of the response form the last field: 16
        // for 0, 6 for 1. Any other value is rejected here, so the split below always runs.
        if (keySpecific != 1 && keySpecific != 0) {
            log.error("Value of parameter keySynTept <%d> Invalid.", keySpecific);
            throw new TAException("Value of parameter keySynTept <%d> Invalid.", keySpecific);
        }
        // The ";" literal sits between the key fields and the two flag characters. Field order
        // must match the command layout.
        byte[] cmd = SJJ1310.Commands.CommandFM.packageBuffer("%d%s%s%s%c%c%d",
                keyTypeAlg, requestZMK, requestZEK, ";",
                updateKeyFlag, verifyMethod,
                keySpecific).getBytes();
        System.out.println("cmd = " + new String(cmd));
        byte[] res = comm.buffSwap(cmd);

        int response = SJJ1310.Commands.CommandFM.checkResponse(res);
        String keyArr[] = new String[2];

        if (response != 0) {
            log.error(SJJ1310.ErrorCodes.getInstance(response), "Failed.");
            log.debug("Message %s", cmd);
            log.debug("Response %s", res);
            throw new TAException(SJJ1310.ErrorCodes.getInstance(response), "Failed.");
        }

        Bytes bytes = new Bytes(res);
        // The response string is read from byte offset 4 onward.
        bytes.setOffset(4);
        String s = bytes.ReadString();
        if (keySpecific == 0) {
            // The last 16 characters form keyArr[1] and the rest form keyArr[0]. For example, a
            // 40-char string gives 24 + 16. A string shorter than 16 makes substring throw
            // StringIndexOutOfBoundsException.
            int split = s.length() - 16;
            keyArr[0] = s.substring(0, split);
            keyArr[1] = s.substring(split);

        } else if (keySpecific == 1) {
            // With keySpecific 1, the tail is 6 characters. For example, a 38-char string gives 32
            // + 6.
            int split = s.length() - 6;
            keyArr[0] = s.substring(0, split);
            keyArr[1] = s.substring(split);
        }
        // keyArr is created with a fixed length of 2.
        if (keyArr.length == 0) {

            log.error("Response Buffer abnormal.");
            log.debug("Message %s", cmd);
            log.debug("Response %s", res);
            throw new TAException("Response Buffer abnormal.");
        }
        return keyArr;
    }

    /**
     * Generates a key under the given key. Returns three strings: two equal halves of the leading
     * part, then the trailing field.
     */
    public String[] HA_makeOneTAK(Object lmkCipher, char madeKeyFlag, char verifyMethod, int keySpecific)
            throws TAException {
        String requestTAK = null;
        if (lmkCipher instanceof Integer) {
            if ((Integer) lmkCipher > 2048 || (Integer) lmkCipher < 1) {
                log.error("Value of parameter tmkCipher Invalid, between '1' and '2048'");
                throw new TAException("Value of parameter tmkCipher Invalid, between '1' and '2048'");
            }
            requestTAK = String.format("K%04d", (Integer) lmkCipher);
        } else if ((lmkCipher instanceof String)) {
            requestTAK = (String) lmkCipher;
        } else {
            log.error("Type of parameter zmkCipher Invalid, 'int' or 'String'.");
            throw new TAException("Type of parameter zmkCipher Invalid, 'int' or 'String'.");
        }
        // keySpecific again selects a 16-char (0) or 6-char (1) trailing field for the split
        // below.
        if (keySpecific != 1 && keySpecific != 0) {
            log.error("Value of parameter keySynTept <%d> Invalid.", keySpecific);
            throw new TAException("Value of parameter keySynTept <%d> Invalid.", keySpecific);
        }

        // This request has no algorithm prefix. It starts with the key reference, then ";", the
        // two flags and keySpecific.
        byte[] cmd = SJJ1310.Commands.CommandHA.packageBuffer("%s%s%c%c%d",
                requestTAK, ";",
                madeKeyFlag, verifyMethod,
                keySpecific).getBytes();
        System.out.println("cmd = " + new String(cmd));
        byte[] res = comm.buffSwap(cmd);
        String keyArr[] = new String[3];

        int response = SJJ1310.Commands.CommandHA.checkResponse(res);

        if (response != 0) {
            log.error(SJJ1310.ErrorCodes.getInstance(response), "Failed.");
            log.debug("Message %s", cmd);
            log.debug("Response %s", res);
            throw new TAException(SJJ1310.ErrorCodes.getInstance(response), "Failed.");
        }

        Bytes bytes = new Bytes(res);
        bytes.setOffset(4);
        String s = bytes.ReadString();
        if (keySpecific == 0) {
            // The leading part is halved. For example, a 48-char string with keySpecific 0 gives
            // split 32, so the parts are 16, 16 and 16. If the leading part has odd length, the
            // first half is one character shorter.
            int split = s.length() - 16;
            keyArr[0] = s.substring(0, split / 2);
            keyArr[1] = s.substring(split / 2, split);
            keyArr[2] = s.substring(split);

        } else if (keySpecific == 1) {
            // With keySpecific 1, a 38-char string gives split 32, so the parts are 16, 16 and 6.
            int split = s.length() - 6;
            keyArr[0] = s.substring(0, split / 2);
            keyArr[1] = s.substring(split / 2, split);
            keyArr[2] = s.substring(split);

        }
        if (keyArr.length == 0) {

            log.error("Response Buffer abnormal.");
            log.debug("Message %s", cmd);
            log.debug("Response %s", res);
            throw new TAException("Response Buffer abnormal.");
        }
        return keyArr;
    }

    /**
     * Has the same request and response layout as HA_makeOneTAK but is sent as command HC.
     */
    public String[] HC_makeOneTMK(Object lmkCipher, char madeKeyFlag, char verifyMethod, int keySpecific)
            throws TAException {
        String requestTMK = null;
        if (lmkCipher instanceof Integer) {
            if ((Integer) lmkCipher > 2048 || (Integer) lmkCipher < 1) {
                log.error("Value of parameter tmkCipher Invalid, between '1' and '2048'");
                throw new TAException("Value of parameter tmkCipher Invalid, between '1' and '2048'");
            }
            requestTMK = String.format("K%04d", (Integer) lmkCipher);
        } else if ((lmkCipher instanceof String)) {
            requestTMK = (String) lmkCipher;
        } else {
            log.error("Type of parameter zmkCipher Invalid, 'int' or 'String'.");
            throw new TAException("Type of parameter zmkCipher Invalid, 'int' or 'String'.");
        }

        if (keySpecific != 1 && keySpecific != 0) {
            log.error("Value of parameter keySynTept <%d> Invalid.", keySpecific);
            throw new TAException("Value of parameter keySynTept <%d> Invalid.", keySpecific);
        }

        byte[] cmd = SJJ1310.Commands.CommandHC.packageBuffer("%s%s%c%c%d",
                requestTMK, ";",
                madeKeyFlag, verifyMethod,
                keySpecific).getBytes();
        System.out.println("cmd = " + new String(cmd));
        byte[] res = comm.buffSwap(cmd);
        String keyArr[] = new String[3];

        int response = SJJ1310.Commands.CommandHC.checkResponse(res);

        if (response != 0) {
            log.error(SJJ1310.ErrorCodes.getInstance(response), "Failed.");
            log.debug("Message %s", cmd);
            log.debug("Response %s", res);
            throw new TAException(SJJ1310.ErrorCodes.getInstance(response), "Failed.");
        }

        Bytes bytes = new Bytes(res);
        bytes.setOffset(4);
        String s = bytes.ReadString();
        if (keySpecific == 0) {
            // This is the same three-way split as in HA: two halves of the leading part plus a 16-
            // or 6-char tail.
            int split = s.length() - 16;
            keyArr[0] = s.substring(0, split / 2);
            keyArr[1] = s.substring(split / 2, split);
            keyArr[2] = s.substring(split);

        } else if (keySpecific == 1) {
            int split = s.length() - 6;
            keyArr[0] = s.substring(0, split / 2);
            keyArr[1] = s.substring(split / 2, split);
            keyArr[2] = s.substring(split);
        }
        if (keyArr.length == 0) {
            log.error("Response Buffer abnormal.");
            log.debug("Message %s", cmd);
            log.debug("Response %s", res);
            throw new TAException("Response Buffer abnormal.");
        }
        return keyArr;
    }

    /**
     * Converts a key under the key given first into a key under the local master key. Returns two
     * strings split like FM_zekSynLMKToZMK.
     */
    public String[] MI_takSynZMKToLMK(Object Key, Object tak, char rreupdatekey, char verifyMethod, int keySpecific)
            throws TAException {

        String requestZMK = null;
        if (Key instanceof Integer) {
            if ((Integer) Key > 2048 || (Integer) Key < 1) {
                log.error("Value of parameter zmkCipher Invalid, between '1' and '2048'");
                throw new TAException("Value of parameter zmkCipher Invalid, between '1' and '2048'");
            }
            requestZMK = String.format("K%04d", (Integer) Key);
        } else if ((Key instanceof String)) {
            requestZMK = (String) Key;
        } else {
            log.error("Type of parameter zmkCipher Invalid, 'int' or 'String'.");
            throw new TAException("Type of parameter zmkCipher Invalid, 'int' or 'String'.");
        }
        String requestTAK = null;
        if (tak instanceof Integer) {
            if ((Integer) tak > 2048 || (Integer) tak < 1) {
                log.error("Value of parameter takCipherZMK Invalid, between '1' and '2048'");
                throw new TAException("Value of parameter takCipherZMK Invalid, between '1' and '2048'");
            }
            requestTAK = String.format("K%04d", (Integer) tak);
        } else if (tak instanceof String) {
            requestTAK = (String) tak;
        } else {
            log.error("Type of parameter takCipherZMK Invalid, 'int' or 'String'.");
            throw new TAException("Type of parameter takCipherZMK Invalid, 'int' or 'String'.");
        }

        if (keySpecific != 1 && keySpecific != 0) {
            log.error("Value of parameter keySynTept <%d> Invalid.", keySpecific);
            throw new TAException("Value of parameter keySynTept <%d> Invalid.", keySpecific);
        }
        // The two key references come first, then ";", the two flags and keySpecific. Unlike FM,
        // no algorithm digit leads the request.
        byte[] cmd = SJJ1310.Commands.CommandMI.packageBuffer("%s%s%s%c%c%d",
                requestZMK, requestTAK, ";",
                rreupdatekey, verifyMethod,
                keySpecific).getBytes();
        System.out.println("cmd = " + new String(cmd));
        byte[] res = comm.buffSwap(cmd);
        String keyArr[] = new String[2];

        int response = SJJ1310.Commands.CommandMI.checkResponse(res);

        if (response != 0) {
            log.error(SJJ1310.ErrorCodes.getInstance(response), "Failed.");
            log.debug("Message %s", cmd);
            log.debug("Response %s", res);
            throw new TAException(SJJ1310.ErrorCodes.getInstance(response), "Failed.");
        }

        Bytes bytes = new Bytes(res);
        bytes.setOffset(4);
        String s = bytes.ReadString();
        if (keySpecific == 0) {
            // The tail is 16 characters for keySpecific 0 and 6 for keySpecific 1. The rest goes
            // to keyArr[0].
            int split = s.length() - 16;
            keyArr[0] = s.substring(0, split);
            keyArr[1] = s.substring(split);

        } else if (keySpecific == 1) {
            int split = s.length() - 6;
            keyArr[0] = s.substring(0, split);
            keyArr[1] = s.substring(split);
        }
        if (keyArr.length == 0) {

            log.error("Response Buffer abnormal.");
            log.debug("Message %s", cmd);
            log.debug("Response %s", res);
            throw new TAException("Response Buffer abnormal.");
        }
        return keyArr;
    }

    /**
     * Computes a MAC over hex-encoded data with the given key. Returns the string that follows
     * offset 4 of the response.
     */
    public String MA_takCountDataMAC(Object lmkKey, String datahex)
            throws TAException {
        String requestLMK = null;
        if (lmkKey instanceof Integer) {
            if ((Integer) lmkKey > 2048 || (Integer) lmkKey < 1) {
                log.error("Value of parameter takKey Invalid, between '1' and '2048'");
                throw new TAException("Value of parameter takKey Invalid, between '1' and '2048'");
            }
            requestLMK = String.format("K%04d", (Integer) lmkKey);
        } else if ((lmkKey instanceof String)) {
            requestLMK = (String) lmkKey;
        } else {
            log.error("Type of parameter takKey Invalid, 'int' or 'String'.");
            throw new TAException("Type of parameter takKey Invalid, 'int' or 'String'.");
        }
        // The limit is on decoded bytes, using integer division. For example, 8192 hex chars is
        // 4096 bytes and passes, and 8193 also gives 4096 and passes. A null datahex throws
        // NullPointerException here.
        if (datahex.length() / 2 > 4096) {
            log.error("Length of parameter data <%d> Invalid.", datahex.length());
            throw new TAException("Length of parameter data <%d> Invalid.", datahex.length());
        }
        // The key reference is formatted into the header. The data is appended as raw bytes
        // decoded from hex, not as text.
        Bytes bytes = SJJ1310.Commands.CommandMA.packageBuffer("%s", requestLMK);
        bytes.writeBytes(Forms.hexStringToByte(datahex));

        byte[] cmd = bytes.getBytes();
        System.out.println("cmd = " + new String(cmd));
        byte[] res = comm.buffSwap(cmd);
        String messageAuthenticationCode = null;

        int response = SJJ1310.Commands.CommandMA.checkResponse(res);

        if (response != 0) {
            log.error(SJJ1310.ErrorCodes.getInstance(response), "Failed.");
            log.debug("Message %s", cmd);
            log.debug("Response %s", res);
            throw new TAException(SJJ1310.ErrorCodes.getInstance(response), "Failed.");
        }

        Bytes reBytes = new Bytes(res);
        reBytes.setOffset(4);
        messageAuthenticationCode = reBytes.ReadString();

        // An empty string after offset 4 is treated as a malformed response.
        if (messageAuthenticationCode.length() == 0) {
            log.error("Response Buffer abnormal.");
            log.debug("Message %s", cmd);
            log.debug("Response %s", res);
            throw new TAException("Response Buffer abnormal.");
        }
        return messageAuthenticationCode;
    }

    /**
     * Checks an 8-character MAC against hex-encoded data. Returns "true" when the string read from
     * offset 2 equals "00", and null otherwise.
     */
    public String MC_checkDataMAC(Object lmkKey, String MACreceive, String datahex)
            throws TAException {

        String requestMAK = null;
        if (lmkKey instanceof Integer) {
            if ((Integer) lmkKey > 2048 || (Integer) lmkKey < 1) {
                log.error("Value of parameter takKey Invalid, between '1' and '2048'");
                throw new TAException("Value of parameter takKey Invalid, between '1' and '2048'");
            }
            requestMAK = String.format("K%04d", (Integer) lmkKey);
        } else if ((lmkKey instanceof String)) {
            requestMAK = (String) lmkKey;
        } else {
            log.error("Type of parameter takKey Invalid, 'int' or 'String'.");
            throw new TAException("Type of parameter takKey Invalid, 'int' or 'String'.");
        }
        // The received MAC must be exactly 8 characters. It is written into the request as given,
        // right after the key reference.
        if (MACreceive.length() != 8) {
            log.error("Length of parameter AMC <%d> Invalid.", MACreceive.length());
            throw new TAException("Length of parameter AMC <%d> Invalid.", MACreceive.length());
        }
        if (datahex.length() / 2 > 4096) {
            log.error("Length of parameter data <%d> Invalid.", datahex.length());
            throw new TAException("Length of parameter data <%d> Invalid.", datahex.length());
        }
        Bytes bytes = SJJ1310.Commands.CommandMC.packageBuffer("%s%s", requestMAK, MACreceive);
        bytes.writeBytes(Forms.hexStringToByte(datahex));

        byte[] cmd = bytes.getBytes();
        System.out.println("cmd = " + new String(cmd));
        byte[] res = comm.buffSwap(cmd);
        String zmkCipher = null;

        int response = SJJ1310.Commands.CommandMC.checkResponse(res);

        if (response != 0) {
            log.error(SJJ1310.ErrorCodes.getInstance(response), "Failed.");
            log.debug("Message %s", cmd);
            log.debug("Response %s", res);
            throw new TAException(SJJ1310.ErrorCodes.getInstance(response), "Failed.");
        }

        Bytes bytes2 = new Bytes(res);
        // This response is read from offset 2, unlike the offset 4 used by the other methods, so
        // that the two characters there can be compared with "00".
        bytes2.setOffset(2);
        String safetyModule = bytes2.ReadString();
        if (safetyModule.equals("00")) {
            zmkCipher = "true";
        }
        return zmkCipher;
    }


    /**
     * Computes a MAC in one of several modes. Only modes 2 and 3 carry an IV, and only modes 0 to
     * 3 produce a return value.
     */
    public String calculateMAC_UQ(int modemark, Object keyCT, String iv, byte[] data, int datacomplement) throws TAException {


        // Modes 2 and 3 require an IV of 16 or 32 characters. Other modes ignore iv, so it may be
        // null for them.
        switch (modemark) {

            case 2:
                if (iv.length() != 16 && iv.length() != 32) {
                    log.error("Length of parameter IV <%d> Invalid.", iv.length());
                    throw new TAException("Length of parameter IV <%d> Invalid.", iv.length());
                }
                break;
            case 3:
                if (iv.length() != 16 && iv.length() != 32) {
                    log.error("Length of parameter IV <%d> Invalid.", iv.length());
                    throw new TAException("Length of parameter IV <%d> Invalid.", iv.length());
                }
                break;
        }

        String keyCTkey = null;
        if (keyCT instanceof Integer) {
            if ((Integer) keyCT > 2048 || (Integer) keyCT < 1) {
                log.error("Value of parameter Key Invalid, between '1' and '2048'");
                throw new TAException("Value of parameter Key Invalid, between '1' and '2048'");
            }
            keyCTkey = String.format("K%04d", (Integer) keyCT);
        } else if ((keyCT instanceof String)) {
            keyCTkey = (String) keyCT;
        } else {
            log.error("Type of parameter Key Invalid, 'int' or 'String'.");
            throw new TAException("Type of parameter Key Invalid, 'int' or 'String'.");
        }

        // The mode is written as a single digit ahead of the key reference.
        Bytes bytes = SJJ1310.Commands.CommandUQ.packageBuffer("%1d%s", modemark, keyCTkey);
        // The IV goes after the key and before the length field, and only for the modes that
        // validated it above.
        switch (modemark) {
            case 2:
                bytes.writeString(iv);
                break;
            case 3:
                bytes.writeString(iv);
                break;
        }
        // The data length is three uppercase hex digits. For example, 300 bytes is written as
        // "12C". Lengths up to 4095 fit that width.
        bytes.writeString("%03X", data.length);
        bytes.writeBytes(data);


        // The padding selector is two uppercase hex digits after the data, e.g. 1 -> "01".
        bytes.writeString("%02X", datacomplement);
        byte[] cmd = bytes.getBytes();
        System.out.println("msg = " + new String(cmd));
        byte[] res = comm.buffSwap(cmd);
        int response = SJJ1310.Commands.CommandUQ.checkResponse(res);
        if (response != 0) {
            log.error(SJJ1310.ErrorCodes.getInstance(response), "Failed.");
            log.debug("Message %s", cmd);
            log.debug("Response %s", res);
            throw new TAException(SJJ1310.ErrorCodes.getInstance(response), "Failed.");
        }
        String recive_metrics, recive_GeneratedMAC = null;
        Bytes bytes2 = new Bytes(res);
        bytes2.setOffset(4);
        // Modes 0 and 3 return the response string unchecked. Modes 1 and 2 must yield 16 or 32
        // characters or a FRMERR_FAILED exception is thrown.
        switch (modemark) {
            case 0:
            case 3:
                recive_metrics = bytes2.ReadString();
                return recive_metrics;
            case 1:
            case 2:
                recive_GeneratedMAC = bytes2.ReadString();
                if (recive_GeneratedMAC.length() != 32 && recive_GeneratedMAC.length() != 16) {
                    log.error(ErrorCodes.FRMERR_FAILED, "Response recive_IV.length() abnormal.");
                    log.debug("Message %s", cmd);
                    log.debug("Response %s", res);
                    throw new TAException(ErrorCodes.FRMERR_FAILED, "Response recive_IV.length() abnormal.");
                }

                return recive_GeneratedMAC;

        }
 // This is reached only for a mode outside 0 to 3, after the request has already been sent.
 return null;
    }

    /**
     * Computes a MAC with seed, padding and MAC length options. Returns the response string from
     * offset 4 without a length check.
     */
    public String calculateMAC_MS(int modemark, int seednumber, int datacomplement, int MAC_N, Object keyCT, String IV, byte[] data) throws TAException {


        String keyCTkey = null;
        if (keyCT instanceof Integer) {
            if ((Integer) keyCT > 2048 || (Integer) keyCT < 1) {
                log.error("Value of parameter Key Invalid, between '1' and '2048'");
                throw new TAException("Value of parameter Key Invalid, between '1' and '2048'");
            }
            keyCTkey = String.format("K%04d", (Integer) keyCT);
        } else if ((keyCT instanceof String)) {
            keyCTkey = (String) keyCT;
        } else {
            log.error("Type of parameter Key Invalid, 'int' or 'String'.");
            throw new TAException("Type of parameter Key Invalid, 'int' or 'String'.");
        }
        // The four ints are written with %d in order: mode, seed number, padding, then MAC_N. Each
        // takes one character only while it is between 0 and 9.
        Bytes bytes = SJJ1310.Commands.CommandMS.packageBuffer("%d%d%d%d%s", modemark, seednumber, datacomplement, MAC_N, keyCTkey);
        // The IV is appended for modes 2 and 3 with no length check, unlike calculateMAC_UQ.
        switch (modemark) {
            case 2:
                bytes.writeString(IV);
                break;
            case 3:
                bytes.writeString(IV);
                break;
        }
        // This length field is four uppercase hex digits, wider than UQ's three. For example, 300
        // bytes is written as "012C".
        bytes.writeString("%04X", data.length);
        bytes.writeBytes(data);
        byte[] cmd = bytes.getBytes();
        System.out.println("msg = " + new String(cmd));
        byte[] res = comm.buffSwap(cmd);
        int response = SJJ1310.Commands.CommandMS.checkResponse(res);
        if (response != 0) {
            log.error(SJJ1310.ErrorCodes.getInstance(response), "Failed.");
            log.debug("Message %s", cmd);
            log.debug("Response %s", res);
            throw new TAException(SJJ1310.ErrorCodes.getInstance(response), "Failed.");
        }
        String recive_metrics;
        Bytes bytes2 = new Bytes(res);
        bytes2.setOffset(4);
        recive_metrics = bytes2.ReadString();
        return recive_metrics;
    }

	/**
	 * Sends a T2 request and returns a two-element list of the output bytes and the trailing text.
	 * An int key must be at least 1 and becomes a "K" slot reference, so 7 becomes "K0007". A
	 * String key is sent as given, and any other type, including null, is rejected before anything
	 * is sent.
	 */
	public List<Object> T2_encAESGCM256(int key1, int key2, Object k, String key3, int key4, String key5, byte[] key6, String key7, String key8, int key9)
            throws TAException {

        List<Object> list = null;
        String keyK = null;
        if (k instanceof Integer) {
            // Only the lower bound is checked here, and the int is zero-padded to four digits
            // after the "K".
            if (((Integer) k).intValue() < 1) {
                log.error("Value of parameter key Invalid, between '1' and '2048'");
                throw new TAException("Value of parameter key Invalid, between '1' and '2048'");
            }
            keyK = String.format("K%04d", (Integer) k);
        } else {
            if (!(k instanceof String)) {
                log.error("Type of parameter Key Invalid, 'int' or 'String'.");
                throw new TAException("Type of parameter Key Invalid, 'int' or 'String'.");
            }
            keyK = (String) k;
        }
        
        
        // The last header field is how many whole 32-character blocks key3 holds, not its length.
        // A 64-character key3 gives "02". A 31-character key3 gives "00", and then key3 is not
        // sent at all. key2 goes out as three upper-case hex digits, so 255 becomes "0FF".
        Bytes paramet = SJJ1310.Commands.CommandT2.packageBuffer("%02d%03X%s%02d",
        		key1, key2, keyK, key3.length() / 32);
        
        // This uses the same integer division as the header count, so key3 is sent exactly when
        // the count written above is non-zero. The two must stay in step or the device will read
        // the fields out of place.
        if (key3.length() / 32 != 0) {
            paramet.writeString(key3);
        }
        
        paramet.writeString("%02d", key4);
        
        // key5 is appended only for these two values of key4. For every other key4 the field is
        // left out of the message, so key5 is never read and may then be null.
        if (key4 == 2 || key4 == 5) {
            paramet.writeString(key5);
        }
        
        // The length of key6 is its byte count, written as four decimal digits ahead of the raw
        // bytes, so 16 bytes go out as "0016". Because key6 is written raw and not as text, it is
        // the only field counted in bytes.
        paramet.writeString("%04d", key6.length);
        paramet.writeBytes(key6);
        // key7 and key8 are counted in bytes as half their character length, which assumes each is
        // an even-length hex string. A 24-character key7 is written as "0012" followed by its 24
        // characters. key9 closes the message as two decimal digits.
        paramet.writeString("%04d%s%04d%s%02d",
                key7.length() / 2, key7, key8.length() / 2, key8, key9);
        
        byte[] sendbuff = paramet.getBytes();
        byte[] recaBuff = comm.buffSwap(sendbuff);
        int ret = SJJ1310.Commands.CommandT2.checkResponse(recaBuff);
        
        // The list is created before the status check, but it is only returned when the device
        // reports code 0. Any other code throws.
        list = new ArrayList<Object>();
        // Non-zero codes are logged together with the full request and response before the method
        // throws, so the debug log holds the exact bytes that were exchanged.
        if (0 != ret) {
            log.error(SJJ1310.ErrorCodes.getInstance(ret), "Failed.");
            log.debug("Message %s", sendbuff);
            log.debug("Response %s", recaBuff);
            throw new TAException(SJJ1310.ErrorCodes.getInstance(ret), "Failed.");
        }
        
        // Skips the four characters at the start of the response, then reads a four-digit length
        // and that many bytes. The remaining text is returned as the second list element, after
        // the byte array.
        Bytes result = new Bytes(recaBuff);
        result.setOffset(4);
        int offset = result.ReadInteger(4);
        byte[] tbuff = result.ReadByteArray(offset);
        String key11 = result.ReadString();
        
        list.add(tbuff);
        list.add(key11);
        
        return list;
        
    }

    /**
     * Sends a T3 request and returns only the output bytes. The request is laid out like T2 except
     * that key9 is sent as a hex string with a four-digit byte count in front, where T2 sends an
     * int.
     */
    public byte[] T3_decAESGCM256(int key1, int key2, Object key, String key3, int key4, String key5, byte[] key6,
            String key7, String key8, String key9) throws TAException {

        String keyK = null;
        byte[] privateKey = null;
        if (key instanceof Integer) {
            if (((Integer) key).intValue() < 1) {
                log.error("Value of parameter key Invalid, between '1' and '2048'");
                throw new TAException("Value of parameter key Invalid, between '1' and '2048'");
            }
            keyK = String.format("K%04d", (Integer) key);
        } else {
            if (!(key instanceof String)) {
                log.error("Type of parameter Key Invalid, 'int' or 'String'.");
                throw new TAException("Type of parameter Key Invalid, 'int' or 'String'.");
            }
            keyK = (String) key;
        }
        
        Bytes parameter = SJJ1310.Commands.CommandT3.packageBuffer("%02d%03X%s%02d", key1, key2, keyK,
                key3.length() / 32);
        if (key3.length() / 32 != 0) {
            parameter.writeString(key3);
        }
        
        parameter.writeString("%02d", key4);
        if (key4 == 2 || key4 == 5) {
            parameter.writeString(key5);
            
        }
        
        parameter.writeString("%04d", key6.length);
        
        parameter.writeBytes(key6);
        // key9 is counted as half its character length here, the same way as key7 and key8, so
        // each of the three must be an even-length hex string.
        parameter.writeString("%04d%s%04d%s%02d%s", key7.length() / 2, key7, key8.length() / 2, key8,
                key9.length() / 2, key9);
        
        byte[] sendbuff = parameter.getBytes();
        byte[] recvbuff = comm.buffSwap(sendbuff);
        int ret = SJJ1310.Commands.CommandT3.checkResponse(recvbuff);
        privateKey = null;
        if (0 != ret) {
            log.error(SJJ1310.ErrorCodes.getInstance(ret), "Failed.");
            log.debug("Message %s", sendbuff);
            log.debug("Response %s", recvbuff);
            throw new TAException(SJJ1310.ErrorCodes.getInstance(ret), "Failed.");
        }
        // Skips the four leading characters, reads a four-digit length and then exactly that many
        // bytes. Anything after those bytes is ignored.
        Bytes sx = new Bytes(recvbuff);
        sx.setOffset(4);
        int pl = sx.ReadInteger(4);
        privateKey = sx.ReadByteArray(pl);
        return privateKey;
    }

    /**
     * Sends a JC request and returns the response text after the four leading characters. An int
     * key must lie in 1..2048, and a String key is passed through unchanged. key2 is zero-padded
     * to two digits, so 3 is sent as "03".
     */
    public String transferPinTpkToLmk_JC(Object k, String key1, int key2, String key3) throws TAException {
        String keyK = null;
        String privateKey = null;
        if (k instanceof Integer) {
            // Both bounds are checked, so 0 and 2049 are rejected before anything is sent.
            if (((Integer) k).intValue() < 1 || ((Integer) k).intValue() > 2048) {
                log.error("Value of parameter srcTPKKey Invalid, between '1' and '2048'");
                throw new TAException("Value of parameter srcTPKKey Invalid, between '1' and '2048'");
            }
            keyK = String.format("K%04d", (Integer) k);
        } else {
            if (!(k instanceof String)) {
                log.error("Type of parameter srcTPKKey Invalid, 'int' or 'String'.");
                throw new TAException("Type of parameter srcTPKKey Invalid, 'int' or 'String'.");
            }
            keyK = (String) k;
        }
        
        Bytes parameter = SJJ1310.Commands.CommandJC.packageBuffer("%s%s%02d%s", keyK, key1, key2, key3);
        
        byte[] sendbuff = parameter.getBytes();
        byte[] recvbuff = comm.buffSwap(sendbuff);
        int ret = SJJ1310.Commands.CommandJC.checkResponse(recvbuff);
        privateKey = null;
        if (0 != ret) {
            log.error(SJJ1310.ErrorCodes.getInstance(ret), "Failed.");
            log.debug("Message %s", sendbuff);
            log.debug("Response %s", recvbuff);
            throw new TAException(SJJ1310.ErrorCodes.getInstance(ret), "Failed.");
        }
        Bytes sx = new Bytes(recvbuff);
        sx.setOffset(4);
        privateKey = sx.ReadString();
        return privateKey;
    }

    /**
     * Sends a CA request that names two keys. The first key must be an int in 1..2048 or a String.
     * The second key also accepts null, which skips the type check and is passed on as a null
     * reference.
     */
    public String[] transferPinTpkToZpk_CA(Object k, Object key1, int key2, String key3, int key4, int key5,
            String key6) throws TAException {
        
        String keyK = null;
        String privateKey = null;
        if (k instanceof Integer) {
            if (((Integer) k).intValue() < 1 || ((Integer) k).intValue() > 2048) {
                log.error("Value of parameter srcTPKKey Invalid, between '1' and '2048'");
                throw new TAException("Value of parameter srcTPKKey Invalid, between '1' and '2048'");
            }
            keyK = String.format("K%04d", (Integer) k);
        } else {
            if (!(k instanceof String)) {
                log.error("Type of parameter srcTPKKey Invalid, 'int' or 'String'.");
                throw new TAException("Type of parameter srcTPKKey Invalid, 'int' or 'String'.");
            }
            keyK = (String) k;
        }
        String keyK1 = null;
        
        if (key1 instanceof Integer) {
            if (((Integer) key1).intValue() < 1 || ((Integer) key1).intValue() > 2048) {
                log.error("Value of parameter tarZPKKey Invalid, between '1' and '2048'");
                throw new TAException("Value of parameter tarZPKKey Invalid, between '1' and '2048'");
            }
            keyK1 = String.format("K%04d", (Integer) key1);
        } else {
            // With null, neither instanceof test matches, so the cast below yields null instead of
            // throwing.
            if (key1 != null && !(key1 instanceof String)) {
                log.error("Type of parameter tarZPKKey Invalid, 'int' or 'String'.");
                throw new TAException("Type of parameter tarZPKKey Invalid, 'int' or 'String'.");
            }
            keyK1 = (String) key1;
        }
        
        Bytes parameter = SJJ1310.Commands.CommandCA.packageBuffer("%s%s%02d%s%02d%02d%s", keyK, keyK1, key2, key3, key4,
                key5, key6);
        
        // The result holds three parts: the first two characters after the four leading ones, then
        // the rest of the response split so that its last two characters stand alone. For example,
        // a remainder of "ABCDEF12" gives "ABCDEF" and "12". A remainder shorter than two
        // characters makes substring throw.
        String[] expRet = new String[3];
        byte[] sendbuff = parameter.getBytes();
        byte[] recvbuff = comm.buffSwap(sendbuff);
        int ret = SJJ1310.Commands.CommandCA.checkResponse(recvbuff);
        if (0 != ret) {
            log.error(SJJ1310.ErrorCodes.getInstance(ret), "Failed.");
            log.debug("Message %s", sendbuff);
            log.debug("Response %s", recvbuff);
            throw new TAException(SJJ1310.ErrorCodes.getInstance(ret), "Failed.");
        }
        Bytes sx = new Bytes(recvbuff);
        sx.setOffset(4);
        expRet[0] = sx.ReadString(2);
        
        privateKey = sx.ReadString();
        
        expRet[1] = privateKey.substring(0, privateKey.length() - 2);
        expRet[2] = privateKey.substring(privateKey.length() - 2, privateKey.length());
        return expRet;
    }

    /**
     * Builds a DE request from the key reference and the five caller fields and returns the
     * response text after the four leading characters. The key reference follows the same 1..2048
     * slot rule as the PIN methods above it.
     */
    public String produceIbmPinOffset_DE(Object sk, String key1, int key2, String key3, String key4, String key5)
            throws TAException {
        String keyK = null;
        String privateKey = null;
        if (sk instanceof Integer) {
            if (((Integer) sk).intValue() < 1 || ((Integer) sk).intValue() > 2048) {
                log.error("Value of parameter pvkKey Invalid, between '1' and '2048'");
                throw new TAException("Value of parameter pvkKey Invalid, between '1' and '2048'");
            }
            keyK = String.format("K%04d", (Integer) sk);
        } else {
            if (!(sk instanceof String)) {
                log.error("Type of parameter pvkKey Invalid, 'int' or 'String'.");
                throw new TAException("Type of parameter pvkKey Invalid, 'int' or 'String'.");
            }
            keyK = (String) sk;
        }
        Bytes parameter = SJJ1310.Commands.CommandDE.packageBuffer("%s%s%02d%s%s%s", keyK, key1, key2, key3, key4, key5);
        
        byte[] sendbuff = parameter.getBytes();
        byte[] recvbuff = comm.buffSwap(sendbuff);
        int ret = SJJ1310.Commands.CommandDE.checkResponse(recvbuff);
        privateKey = null;
        if (0 != ret) {
            log.error(SJJ1310.ErrorCodes.getInstance(ret), "Failed.");
            log.debug("Message %s", sendbuff);
            log.debug("Response %s", recvbuff);
            throw new TAException(SJJ1310.ErrorCodes.getInstance(ret), "Failed.");
        }
        Bytes sx = new Bytes(recvbuff);
        sx.setOffset(4);
        
        privateKey = sx.ReadString();
        return privateKey;
    }

    /**
     * Same request layout and key rule as produceIbmPinOffset_DE, sent as command EE.
     */
    public String ibmGetPin_EE(Object sk, String key1, int key2, String key3, String key4, String key5)
            throws TAException {
        String keyK = null;
        String privateKey = null;
        if (sk instanceof Integer) {
            if (((Integer) sk).intValue() < 1 || ((Integer) sk).intValue() > 2048) {
                log.error("Value of parameter pvkKey Invalid, between '1' and '2048'");
                throw new TAException("Value of parameter pvkKey Invalid, between '1' and '2048'");
            }
            keyK = String.format("K%04d", (Integer) sk);
        } else {
            if (!(sk instanceof String)) {
                log.error("Type of parameter pvkKey Invalid, 'int' or 'String'.");
                throw new TAException("Type of parameter pvkKey Invalid, 'int' or 'String'.");
            }
            keyK = (String) sk;
        }
        Bytes parameter = SJJ1310.Commands.CommandEE.packageBuffer("%s%s%02d%s%s%s", keyK, key1, key2, key3, key4, key5);
        
        byte[] sendbuff = parameter.getBytes();
        byte[] recvbuff = comm.buffSwap(sendbuff);
        int ret = SJJ1310.Commands.CommandEE.checkResponse(recvbuff);
        privateKey = null;
        if (0 != ret) {
            log.error(SJJ1310.ErrorCodes.getInstance(ret), "Failed.");
            log.debug("Message %s", sendbuff);
            log.debug("Response %s", recvbuff);
            throw new TAException(SJJ1310.ErrorCodes.getInstance(ret), "Failed.");
        }
        Bytes sx = new Bytes(recvbuff);
        sx.setOffset(4);
        
        privateKey = sx.ReadString();
        return privateKey;
    }

    /**
     * Sends a DA request. Unlike the other methods, the first key accepts null here, while the
     * second key must still be an int in 1..2048 or a String. The reply is read from offset 2
     * rather than 4, so the text returned starts two characters earlier than in the four-offset
     * methods.
     */
    public String checkIbmTerminalPin_DA(Object k, Object k_, int key2, String key3, int key4, int key5, String key6,
            String key7, String key8, String key9) throws TAException {
        String keyK = null;
        String privateKey = null;
        if (k instanceof Integer) {
            if (((Integer) k).intValue() < 1 || ((Integer) k).intValue() > 2048) {
                log.error("Value of parameter tpkKey Invalid, between '1' and '2048'");
                throw new TAException("Value of parameter tpkKey Invalid, between '1' and '2048'");
            }
            keyK = String.format("K%04d", (Integer) k);
        } else {
            // A null first key gets through this test and becomes a null keyK.
            if (k != null && !(k instanceof String)) {
                log.error("Type of parameter tpkKey Invalid, 'int' or 'String'.");
                throw new TAException("Type of parameter tpkKey Invalid, 'int' or 'String'.");
            }
            keyK = (String) k;
        }
        String keyK1 = null;
        
        if (k_ instanceof Integer) {
            if (((Integer) k_).intValue() < 1 || ((Integer) k_).intValue() > 2048) {
                log.error("Value of parameter pvkKey Invalid, between '1' and '2048'");
                throw new TAException("Value of parameter pvkKey Invalid, between '1' and '2048'");
            }
            keyK1 = String.format("K%04d", (Integer) k_);
        } else {
            if (!(k_ instanceof String)) {
                log.error("Type of parameter pvkKey Invalid, 'int' or 'String'.");
                throw new TAException("Type of parameter pvkKey Invalid, 'int' or 'String'.");
            }
            keyK1 = (String) k_;
        }
        
        Bytes parameter = SJJ1310.Commands.CommandDA.packageBuffer("%s%s%02d%s%02d%02d%s%s%s%s", keyK, keyK1, key2, key3, key4,
                key5, key6, key7, key8, key9);
        
        byte[] sendbuff = parameter.getBytes();
        byte[] recvbuff = comm.buffSwap(sendbuff);
        int ret = SJJ1310.Commands.CommandDA.checkResponse(recvbuff);
        privateKey = null;
        if (0 != ret) {
            log.error(SJJ1310.ErrorCodes.getInstance(ret), "Failed.");
            log.debug("Message %s", sendbuff);
            log.debug("Response %s", recvbuff);
            throw new TAException(SJJ1310.ErrorCodes.getInstance(ret), "Failed.");
        }
        Bytes sx = new Bytes(recvbuff);
        // The offset of 2 sets where the returned text begins, and changing it moves the start of
        // the result.
        sx.setOffset(2);
        
        privateKey = sx.ReadString();
        return privateKey;
    }

    /**
     * Same request layout, key rules and offset-2 reply handling as checkIbmTerminalPin_DA, sent
     * as command EA.
     */
    public String checkIbmExchangePin_EA(Object k, Object k_, int key2, String key3, int key4, int key5, String key6,
            String key7, String key8, String key9) throws TAException {
        String keyK = null;
        String privateKey = null;
        if (k instanceof Integer) {
            if (((Integer) k).intValue() < 1 || ((Integer) k).intValue() > 2048) {
                log.error("Value of parameter zpkKey Invalid, between '1' and '2048'");
                throw new TAException("Value of parameter zpkKey Invalid, between '1' and '2048'");
            }
            keyK = String.format("K%04d", (Integer) k);
        } else {
            if (k != null && !(k instanceof String)) {
                log.error("Type of parameter zpkKey Invalid, 'int' or 'String'.");
                throw new TAException("Type of parameter zpkKey Invalid, 'int' or 'String'.");
            }
            keyK = (String) k;
        }
        String keyK1 = null;
        
        if (k_ instanceof Integer) {
            if (((Integer) k_).intValue() < 1 || ((Integer) k_).intValue() > 2048) {
                log.error("Value of parameter pvkKey Invalid, between '1' and '2048'");
                throw new TAException("Value of parameter pvkKey Invalid, between '1' and '2048'");
            }
            keyK1 = String.format("K%04d", (Integer) k_);
        } else {
            if (!(k_ instanceof String)) {
                log.error("Type of parameter pvkKey Invalid, 'int' or 'String'.");
                throw new TAException("Type of parameter pvkKey Invalid, 'int' or 'String'.");
            }
            keyK1 = (String) k_;
        }
        
        Bytes parameter = SJJ1310.Commands.CommandEA.packageBuffer("%s%s%02d%s%02d%02d%s%s%s%s", keyK, keyK1, key2, key3, key4,
                key5, key6, key7, key8, key9);
        
        byte[] sendbuff = parameter.getBytes();
        byte[] recvbuff = comm.buffSwap(sendbuff);
        int ret = SJJ1310.Commands.CommandEA.checkResponse(recvbuff);
        privateKey = null;
        if (0 != ret) {
            log.error(SJJ1310.ErrorCodes.getInstance(ret), "Failed.");
            log.debug("Message %s", sendbuff);
            log.debug("Response %s", recvbuff);
            throw new TAException(SJJ1310.ErrorCodes.getInstance(ret), "Failed.");
        }
        Bytes sx = new Bytes(recvbuff);
        sx.setOffset(2);
        
        privateKey = sx.ReadString();
        return privateKey;
    }

    /**
     * Sends a DG request. key3 is written in lower-case hex with no padding, so 10 goes out as "a"
     * and 26 as "1a". Its width therefore changes with its value.
     */
    public String produceproduceVisaPvv_DG(Object sk, String key1, String key2, int key3) throws TAException {
        String keyK = null;
        String privateKey = null;
        if (sk instanceof Integer) {
            if (((Integer) sk).intValue() < 1 || ((Integer) sk).intValue() > 2048) {
                log.error("Value of parameter pvkKey Invalid, between '1' and '2048'");
                throw new TAException("Value of parameter pvkKey Invalid, between '1' and '2048'");
            }
            keyK = String.format("K%04d", (Integer) sk);
        } else {
            if (!(sk instanceof String)) {
                log.error("Type of parameter pvkKey Invalid, 'int' or 'String'.");
                throw new TAException("Type of parameter pvkKey Invalid, 'int' or 'String'.");
            }
            keyK = (String) sk;
        }
        Bytes parameter = SJJ1310.Commands.CommandDG.packageBuffer("%s%s%s%x", keyK, key1, key2, key3);
        
        byte[] sendbuff = parameter.getBytes();
        byte[] recvbuff = comm.buffSwap(sendbuff);
        int ret = SJJ1310.Commands.CommandDG.checkResponse(recvbuff);
        privateKey = null;
        if (0 != ret) {
            log.error(SJJ1310.ErrorCodes.getInstance(ret), "Failed.");
            log.debug("Message %s", sendbuff);
            log.debug("Response %s", recvbuff);
            throw new TAException(SJJ1310.ErrorCodes.getInstance(ret), "Failed.");
        }
        Bytes sx = new Bytes(recvbuff);
        sx.setOffset(4);
        
        privateKey = sx.ReadString();
        return privateKey;
    }

    /**
     * Sends an EC request. The first key accepts null, and the second key must be an int in
     * 1..2048 or a String. key5 is unpadded lower-case hex and key6 is four decimal digits, so 5
     * and 12 are sent as "5" and "0012". The reply is read from offset 2.
     */
    public String pvvCheckZpkPinBlock_EC(Object k, Object k1, String key2, int key3, String key4, int key5, int key6)
            throws TAException {
        String keyK = null;
        String privateKey = null;
        if (k instanceof Integer) {
            if (((Integer) k).intValue() < 1 || ((Integer) k).intValue() > 2048) {
                log.error("Value of parameter zpkKey Invalid, between '1' and '2048'");
                throw new TAException("Value of parameter zpkKey Invalid, between '1' and '2048'");
            }
            keyK = String.format("K%04d", (Integer) k);
        } else {
            if (k != null && !(k instanceof String)) {
                log.error("Type of parameter zpkKey Invalid, 'int' or 'String'.");
                throw new TAException("Type of parameter zpkKey Invalid, 'int' or 'String'.");
            }
            keyK = (String) k;
        }
        String keyK1 = null;
        
        if (k1 instanceof Integer) {
            if (((Integer) k1).intValue() < 1 || ((Integer) k1).intValue() > 2048) {
                log.error("Value of parameter pvkKey Invalid, between '1' and '2048'");
                throw new TAException("Value of parameter pvkKey Invalid, between '1' and '2048'");
            }
            keyK1 = String.format("K%04d", (Integer) k1);
        } else {
            if (!(k1 instanceof String)) {
                log.error("Type of parameter pvkKey Invalid, 'int' or 'String'.");
                throw new TAException("Type of parameter pvkKey Invalid, 'int' or 'String'.");
            }
            keyK1 = (String) k1;
        }
        
        Bytes parameter = SJJ1310.Commands.CommandEC.packageBuffer("%s%s%s%02d%s%x%04d", keyK, keyK1, key2, key3, key4, key5,
                key6);
        
        byte[] sendbuff = parameter.getBytes();
        byte[] recvbuff = comm.buffSwap(sendbuff);
        int ret = SJJ1310.Commands.CommandEC.checkResponse(recvbuff);
        privateKey = null;
        if (0 != ret) {
            log.error(SJJ1310.ErrorCodes.getInstance(ret), "Failed.");
            log.debug("Message %s", sendbuff);
            log.debug("Response %s", recvbuff);
            throw new TAException(SJJ1310.ErrorCodes.getInstance(ret), "Failed.");
        }
        Bytes sx = new Bytes(recvbuff);
        sx.setOffset(2);
        
        privateKey = sx.ReadString();
        return privateKey;
    }

	// ///////////////////////////////////////////RY//////////////////////////////////////////////////////////

	/**
	 * 产生或校验CVK/CVK对<br>
	 * <br>
	 * 用KEK加密密钥，本设备一般不使用
	 * 
	 * @param mode
	 *            0-使用随机密钥产生2DES方式CVK对 <br>
	 *            03-从明文分量产生3DES方式CVK对<br>
	 *            04-分量产生密钥时比较已存在的密钥校验值
	 * @param length
	 *            与密钥无关，应给出正确的密钥长度，常用16或24
	 * @param cvkKey
	 *            CVK对密钥索引号，1至2048
	 * @param cvkA
	 *            A对明文密钥分量，length*2
	 * @param cvkB
	 *            B对明文密钥分量，length*2
	 * @param kvc
	 *            KVC校验值
	 * @param cvkANew
	 *            A对密文分量，length*3,mode=3&4时有效
	 * @param cvkBNew
	 *            B对密文分量，length*3,mode=3&4时有效
	 * @throws TAException
	 */
	public int[] produceOrCheckCsc_RY(int mode, int length, Object cvkKey, String cvkA, String cvkB, String kvc,
			String cvkANew, String cvkBNew) throws TAException {
		String _cvkIndex = null;
		if (cvkKey instanceof Integer) {
			if (((Integer) cvkKey) < 1 || ((Integer) cvkKey) > 2048) {
				log.error("Value of parameter cvkKey Invalid, between '1' and '2048'");
				throw new TAException("Value of parameter cvkKey Invalid, between '1' and '2048'");
			}
			// An integer index is encoded as 'K' plus four zero-padded digits, so 12 becomes
			// "K0012"; a String is passed through as written.
			_cvkIndex = String.format("K%04d", (Integer) cvkKey);
		} else if (cvkKey instanceof String) {
			_cvkIndex = (String) cvkKey;
		} else {
			log.error("Type of parameter cvkKey Invalid, 'int' or 'String'.");
			throw new TAException("Type of parameter cvkKey Invalid, 'int' or 'String'.");
		}
		Bytes _Buff = SJJ1310.Commands.CommandRY.packageBuffer("%d%d%s%s%s", mode, length, _cvkIndex, cvkA, cvkB);
		// The check value and the two new components are appended only for mode 4, the compare
		// mode.
		if (mode == 4) {
			_Buff.writeString("%s%s%s", kvc, cvkANew, cvkBNew);
		}
		byte[] _cmd = _Buff.getBytes();
		byte[] _buff = _cmd;
		_buff = comm.buffSwap(_buff);
		int _ResponseCode = SJJ1310.Commands.CommandRY.checkResponse(_buff);
		// The result has four slots: the echoed mode followed by three mode-specific values.
		int[] response = new int[4];
		if (_ResponseCode != 0) {
			log.error(SJJ1310.ErrorCodes.getInstance(_ResponseCode), "Failed.");
			log.debug("Message %s", _cmd);
			log.debug("Response %s", _buff);
			throw new TAException(SJJ1310.ErrorCodes.getInstance(_ResponseCode), "Failed.");
		}

		_Buff = new Bytes(_buff);
		// Successful responses carry a four-byte header before the payload, which is skipped here.
		_Buff.setOffset(4); // 头部4(3+1)个字节

		response[0] = _Buff.ReadInteger(1);
		// The first response digit must echo the requested mode; a mismatch or a mode other than 3
		// or 4 is treated as a malformed response.
		if (response[0] == mode) {
			if (mode == 3) {
				// For mode 3 the three values are read as 5, 4 and 3 digit integers in that order;
				// for mode 4 each is a single digit.
				response[1] = _Buff.ReadInteger(5);
				response[2] = _Buff.ReadInteger(4);
				response[3] = _Buff.ReadInteger(3);
			} else if (mode == 4) {
				response[1] = _Buff.ReadInteger(1);
				response[2] = _Buff.ReadInteger(1);
				response[3] = _Buff.ReadInteger(1);
			} else {
				// 响应的模式无法解析, 错误
				log.error("Response Buffer abnormal.");
				log.debug("Message %s", _cmd);
				log.debug("Response %s", _buff);
				throw new TAException("Response Buffer abnormal.");
			}
		} else {
			// 响应的模式不是请求的模式, 错误
			log.error("Response Buffer abnormal.");
			log.debug("Message %s", _cmd);
			log.debug("Response %s", _buff);
			throw new TAException("Response Buffer abnormal.");
		}
		return response;

	}

	/**
	 * 获取数据HASH
	 * 
	 * @param flag
	 *            01:SHA1；02:MD5；20:RSASSA-PSS产生签名；21:RSASSA-PSS验证签名
	 * @param data
	 *            输入的数据
	 * @param signKey
	 *            签名密钥,flag=20，有效
	 * @param verifyKey
	 *            校验密钥,flag=20，有效
	 * @throws TAException
	 */
	public byte[] inDataHash_GM(int flag, byte[] data, byte[] signKey, byte[] verifyKey) throws TAException {
		// Data length is sent as five decimal digits, so the data must stay below 100000 bytes to
		// keep the field width.
		Bytes _Buff = SJJ1310.Commands.CommandGM.packageBuffer("%02d%05d", flag, data.length);
		_Buff.writeBytes(data);
		// Both signing and verifying keys are appended only for flag 20, each prefixed by a
		// four-digit length; they must be non-null in that case.
		if (flag == 20) {
			_Buff.writeString("%04d", signKey.length);
			_Buff.writeBytes(signKey);
			_Buff.writeString("%04d", verifyKey.length);
			_Buff.writeBytes(verifyKey);
		}
		byte[] _buff = _Buff.getBytes();
		_buff = comm.buffSwap(_buff);
		int _ResponseCode = SJJ1310.Commands.CommandGM.checkResponse(_buff);
		byte[] RsaPublicKey = null;
		if (_ResponseCode != 0) {
			log.error(SJJ1310.ErrorCodes.getInstance(_ResponseCode), "Failed.");
			log.debug("Message %s", _Buff.getBytes());
			log.debug("Response %s", _buff);
			throw new TAException(SJJ1310.ErrorCodes.getInstance(_ResponseCode), "Failed.");
		} else {

			_Buff = new Bytes(_buff);
			_Buff.setOffset(4); // 头部4(3+1)个字节

			// The whole remainder of the response after the header is returned as the result.
			RsaPublicKey = _Buff.ReadByteArray();
		}
		return RsaPublicKey;
	}

	// //////////////////////////////////////////////EK/////////////////////////////////////////////////////
	/**
	 * 装载RSA密钥
	 * 
	 * @param type
	 *            00 公钥,01 私钥
	 * @param publicKey
	 *            公钥数据（Public Key= Public ModuleLen ||Public Modulus || Public
	 *            ExponentLen || Public Exponent）
	 * @throws TAException
	 */
	public String lodingRsaKeyOld_EK(int type, byte[] publicKey) throws TAException {
		// The key length is sent as four decimal digits ahead of the key bytes.
		Bytes _Buff = SJJ1310.Commands.CommandEK.packageBuffer("%02d%04d", type, publicKey.length);
		_Buff.writeBytes(publicKey);
		byte[] _buff = _Buff.getBytes();
		_buff = comm.buffSwap(_buff);
		int _ResponseCode = SJJ1310.Commands.CommandEK.checkResponse(_buff);
		String rsaIndex = null;
		if (_ResponseCode != 0) {
			log.error(SJJ1310.ErrorCodes.getInstance(_ResponseCode), "Failed.");
			log.debug("Message %s", _Buff.getBytes());
			log.debug("Response %s", _buff);
			throw new TAException(SJJ1310.ErrorCodes.getInstance(_ResponseCode), "Failed.");
		} else {

			_Buff = new Bytes(_buff);
			_Buff.setOffset(4); // 头部4(2+2)个字节

			// Everything after the header is returned as the key index string.
			rsaIndex = _Buff.ReadString();
		}
		return rsaIndex;
	}

	// ////////////////////////////////////////////////EJ////////////////////////////////////////////////////
	/**
	 * 新的装载RSA密钥指令
	 * 
	 * @param type
	 *            00 公钥,P 私钥
	 * @param block
	 *            00 公钥; 01 公钥+其他
	 * @param name
	 *            密钥名称
	 * @param publicKey
	 *            公钥数据（Public Key= Public ModuleLen ||Public Modulus || Public
	 *            ExponentLen || Public Exponent）
	 * @param keyVer
	 *            密钥有效期
	 * @param keyInfo
	 *            密钥参考信息
	 * @throws TAException
	 */
	public String lodingRsaKey_EJ(char type, int block, String name, byte[] publicKey, int keyVer, String keyInfo)
			throws TAException {
		// The key length comes first, before the optional type and block fields.
		Bytes _Buff = SJJ1310.Commands.CommandEJ.packageBuffer("%04d", publicKey.length);
		// Type and block are written only for 'P'; block is written as two hex digits and the
		// name, with a two-digit length, only when block is 1.
		if (type == 'P') {
			_Buff.writeString("%c%02x", type, block);
			if (block == 1) {
				_Buff.writeString("%02d%s", name.length(), name);
			}
		}
		_Buff.writeBytes(publicKey);
		// The validity and reference information always close the message; keyInfo must be under
		// 100 characters to fit its two-digit length.
		_Buff.writeString("%04d%02d%s", keyVer, keyInfo.length(), keyInfo);
		byte[] _buff = _Buff.getBytes();
		_buff = comm.buffSwap(_buff);
		int _ResponseCode = SJJ1310.Commands.CommandEJ.checkResponse(_buff);
		String rsaIndex = null;
		if (_ResponseCode != 0) {
			log.error(SJJ1310.ErrorCodes.getInstance(_ResponseCode), "Failed.");
			log.debug("Message %s", _Buff.getBytes());
			log.debug("Response %s", _buff);
			throw new TAException(SJJ1310.ErrorCodes.getInstance(_ResponseCode), "Failed.");
		} else {

			_Buff = new Bytes(_buff);
			// After the code and the status, the rest is read as the key index.
			_Buff.setOffset(4); // 头部4(2+2)个字节

			rsaIndex = _Buff.ReadString();
		}
		return rsaIndex;
	}

	// ////////////////////////////////////////////////GK////////////////////////////////////////////////////
	/**
	 * RSA公钥加密对称密钥
	 * 
	 * @param type
	 *            00-生产随机对称密钥 <br>
	 *            01-直接对输入的密钥明文分量进行加密 <br>
	 *            02-用ANSIX9.8或者ANSIX9.9生成的IV加密输入的密钥明文分量<br>
	 *            注意，本设备一般使用00-生产随机对称密钥
	 * @param flag
	 *            00-使用指定指数1-使用本机缺省指数
	 * @param encIv
	 *            加密对称密钥的RSA密钥索引,2x32Hex
	 * @param encFlag
	 *            钥索引标志0-_MK_SYM_KEY_ 1-_ZMK_ 2-_ZPK_ 3-_TAK_
	 * @param encIndex
	 *            钥索引标号,04XHex
	 * @param label1
	 *            密钥参考信息,长度 02d |加密参考信息
	 * @param label2
	 *            密钥参考信息,长度 02d |解密参考信息
	 * @param para1
	 *            /exponent,flag=00指定指数，有效
	 * @param para2
	 *            verify Data 验证信息,type=02，若encIndex不为空，为加密密钥值
	 * @param encKey
	 *            密钥数据
	 * @param verifyData
	 *            验证数据
	 * @param keyUse
	 *            索引标号’128 <br>
	 *            1–ZPK,2–PVK,3–TAK <br>
	 *            2-Z，‘[采用分段注入控制]’ <br>
	 *            4-M/Session <br>
	 *            5-M/Session <br>
	 *            6-MK/SMC <br>
	 *            8-BDK <br>
	 *            9-TMK <br>
	 *            E-TR31_B <br>
	 *            F-TR31_P <br>
	 *            M0-MK/ECB <br>
	 *            M1-MK/CBC <br>
	 *            M2-MK/OFB <br>
	 *            M3-MK/CFB <br>
	 *            M4-MK/CMAC <br>
	 *            M5-KK/ECB <br>
	 *            M6-KK/CBC <br>
	 *            M7-KK/OFB <br>
	 *            M8-KK/CFB <br>
	 *            M9-KK/CMAC
	 * @return 0-密文私钥(16进制)<br>
	 *         1-密文公钥(16进制)
	 * @throws TAException
	 */
	public String[] rsaExportSymKey_GK(int type, int flag, int encIv, int encFlag, byte[] encIndex, int label1,
			int label2, String para1, String para2, byte[] encKey, byte[] verifyData, String keyUse)
			throws TAException {
		// 构造访问指令
		Bytes _Buff = SJJ1310.Commands.CommandGK.packageBuffer("%02d%02d", type, flag);
		// The IV key, index flag and encrypted index block, ending in ';', are sent only when flag
		// is 2.
		if (flag == 2) {
			_Buff.writeString("%02d%02d%02d", encIv, encFlag, encIndex.length);
			_Buff.writeBytes(encIndex);
			_Buff.writeString(";");
		}
		// label1 is sent as four hex digits, while label2 is written in plain decimal with no
		// fixed width.
		_Buff.writeString("%04X%d%s%s", label1, label2, para1, para2);
		_Buff.writeBytes(encKey);
		_Buff.writeBytes(verifyData);
		_Buff.writeString(keyUse);
		byte[] _cmd = _Buff.getBytes();
		byte[] _buff = _cmd;
		_buff = comm.buffSwap(_buff); // 执行指令
		int _ResponseCode = SJJ1310.Commands.CommandGK.checkResponse(_buff); // 检查返回值
		String[] response = new String[2];
		if (_ResponseCode != 0) {
			log.error(SJJ1310.ErrorCodes.getInstance(_ResponseCode), "Failed.");
			log.debug("Message %s", _Buff.getBytes());
			log.debug("Response %s", _buff);
			throw new TAException(SJJ1310.ErrorCodes.getInstance(_ResponseCode), "Failed.");
		} else {

			_Buff = new Bytes(_buff);
			_Buff.setOffset(4); // 头部4(3+1)个字节

			// The first 16 characters of the payload form the first result; the second is read
			// using a four-digit length prefix and returned as hex.
			response[0] = _Buff.ReadString(16);
			response[1] = Forms.byteToHexString(_Buff.ReadByteArray(_Buff.ReadInteger(4)));
		}
		return response;

	}

	// //////////////////////////////////////////////////GI//////////////////////////////////////////////
	/**
	 * RSA私钥解密对称密钥
	 * 
	 * @param flag
	 *            03-RSAES_PKCS1_V1_5算法 04-RSAES_OAEP算法
	 * @param flag1
	 *            02-使用ANSI X9.8或者ANSI X9.9解密，产生IV向量返回 <br>
	 *            01-对全部内容解密 <br>
	 *            00-对后一半内容解密<br>
	 *            注意，本设备flag1一般使用00
	 * @param encIv
	 *            加密对称密钥的RSA密钥索引
	 * @param dataType
	 *            被解密内容标志<br>
	 *            00-密文密钥<br>
	 *            1-ZMK-ZEK <br>
	 *            2-ZEK/128指定密钥索引 <br>
	 *            3-ZEK-ZEK <br>
	 *            4-ZEK/192不指定密钥索引 <br>
	 *            5-ZEK/192指定密钥索引<br>
	 *            02-KEK密钥(256) <br>
	 *            03-KEK密钥(128) <br>
	 *            04-MK/SMK密钥索引 <br>
	 *            07-ZEK/192 <br>
	 *            08-ZEK/128<br>
	 *            注意，本设备dataType一般使用00-密文密钥
	 * @param exportIndex
	 *            导出密钥产生时密钥参考信息,长度 02d <br>
	 *            -_ZPK_/_ZAK_ <br>
	 *            -_ZMK_/_TK_
	 * @param encIndex
	 *            密文密钥,08H-密钥索引号
	 * @param label
	 *            密钥参考信息,长度 02d <br>
	 *            _ZEK_块中密钥参考信息长度为48
	 * @param keyLen
	 *            密钥长度 03-密钥长度2DES/192 05-密钥长度单DES/64
	 * @param cmp
	 *            _ZEK_标签内容比较标志 0-比较标签中的密钥参考信息 1-不比较标签中的密钥参考信息
	 */
	public String[] rsaImportSymKey_GI(int flag, int flag1, Integer encIv, Integer dataType, byte[] encKey,
			int exportIndex, byte[] encIndex, int label, byte[] verifyData, Character keyLen, Character cmp,
			Character algid) throws TAException {
		// 构造访问指令
		Bytes _Buff = SJJ1310.Commands.CommandGI.packageBuffer("%02d%02d", flag, flag1);
		// The IV block, ending in ';', is included only when flag1 is 2.
		if (flag1 == 2) {
			_Buff.writeString("%02d%02d%02d", encIv, dataType, encKey.length);
			_Buff.writeBytes(encKey);
			_Buff.writeString(";");
		}
		// exportIndex is four hex digits and the encrypted index length four decimal digits.
		_Buff.writeString("%04X%04d", exportIndex, encIndex.length);
		_Buff.writeBytes(encIndex);
		// Label 99 and label 9999 each add a four-digit verify-data length and the verify data
		// after the label; other labels send only the two-digit label.
		if (label == 99) {
			_Buff.writeString("%s%02d%04d", ";", label, verifyData.length);
			_Buff.writeBytes(verifyData);
		} else if (label == 9999) {
			_Buff.writeString("%sK%04d%04d", ";", label, verifyData.length);
			_Buff.writeBytes(verifyData);
		} else {
			_Buff.writeString("%s%02d", ";", label);
		}
		// The trailing key length, compare flag and algorithm characters are sent only when all
		// three are given.
		if (keyLen != null && cmp != null && algid != null) {
			_Buff.writeString("%s%c%c%c", ";", keyLen, cmp, algid);
		}
		byte[] _cmd = _Buff.getBytes();
		byte[] _buff = _cmd;
		_buff = comm.buffSwap(_buff); // 执行指令
		int _ResponseCode = SJJ1310.Commands.CommandGI.checkResponse(_buff); // 检查返回值
		String[] response = new String[3];
		if (_ResponseCode != 0) {
			log.error(SJJ1310.ErrorCodes.getInstance(_ResponseCode), "Failed.");
			log.debug("Message %s", _Buff.getBytes());
			log.debug("Response %s", _buff);
			throw new TAException(SJJ1310.ErrorCodes.getInstance(_ResponseCode), "Failed.");
		} else {

			_Buff = new Bytes(_buff);
			_Buff.setOffset(4); // 头部4(3+1)个字节

			// The first 16 characters are returned as the first result; the remainder is split
			// below.
			response[0] = _Buff.ReadString(16);
			if (algid != null) {
				if (algid == 0x30) {
					String tmp = _Buff.ReadString();
					// When algid is the character '0' (0x30) the last 16 characters of the
					// remaining response are split off into the second element, otherwise the last
					// 6; a remaining string shorter than that makes substring throw.
					response[1] = tmp.substring(0, (tmp.length() - 16));
					response[2] = tmp.substring(tmp.length() - 16);
				} else {
					String tmp = _Buff.ReadString();
					response[1] = tmp.substring(0, (tmp.length() - 6));
					response[2] = tmp.substring(tmp.length() - 6);
				}
			} else {
				String tmp = _Buff.ReadString();
				response[1] = tmp.substring(0, (tmp.length() - 6));
				response[2] = tmp.substring(tmp.length() - 6);
			}
		}
		return response;

	}

	// //////////////////////////////////////////////国密
	// I3//////////////////////////////////////////////////////

	/**
	 * 对称密钥加密或解密数据
	 * 
	 * @param encFlag
	 *            加密或解密标志 0-解密 1-3DES_ECB加密 3-3DES_ECB解密
	 *            2-3DES_CBC加密
	 * @param keyType
	 *            0x001-ZPK 0x002-ZEK 0x003-TPK 0x4-ZPK ZEK TPK
	 *            0x005-PVK_Visa_WU-ATM 0x006-PVK_Visa_ACQ 0x007-PVK_VISA_ISS
	 *            0x008-PVK_Visa_Discover0x0FF-LMK-02~03 0x100-TMK 0x101-TPK
	 *            0x102-TAK 0x103-ZPK 0x104-ZAK 0x105-ZMK0x106-??? 0x107-???
	 *            0x108-TEK 0x109-ZEK 0x10A-PVK_IBM_EurocardMaster 0x10B-???
	 *            0x10C-ZISA 0x10D-CMC 0x197-???0x198-???
	 *            0x255-非定长密钥PP0x300-ISO_16609_TAK_MAC
	 *            0x301-ISO_16609_TDK_DATA0x302-ISO_16609_TGK_Contol 0x303-???
	 *            0x304-ISO_9797_1_TAK0x401-ISO_16609_TKEK-1
	 *            0x402-ISO_16609_TKEK-2 0x403-???0x404-???
	 *            0x405-TR-31_TR_K2
	 * @param encoding
	 *            密钥索引号(int，1至2048)或密钥(String)
	 * @param deriveData
	 *            分散因子，长度为32的倍数，最多8组
	 * @param deriveFlag
	 *            会话密钥标志，0至5
	 * @param KsnOrIV
	 *            会话密钥因子
	 * @param paddingFlag
	 *            填充标志 0-不填充 1-填充80000000填充法 2-81填充法：填充8100000000 3-分量填充法
	 *            4-hsm_PaddingDLHash
	 *            5-hsm_PaddingPANHash国际数据交换填充法(即EMV标准填充法)
	 * @param IV
	 *            初始化向量，encFlag不为0时必须给出
	 * @param encData
	 *            待处理数据
	 * @return 0-加密或解密后的数据<br>
	 *         1-KV
	 * @throws TAException
	 */
	public ArrayList<byte[]> I3_SymmEncryptData(int encFlag, int keyType, Object encoding, String deriveData,
			int deriveFlag, String KsnOrIV, int paddingFlag, String IV, byte[] encData) throws TAException {

		// 验证加解密标志的有效性
		switch (encFlag) {
		// Decryption with flag 0 sends no IV, so a null IV is accepted only here.
		case 0:// 不需要检查IV
			break;
		case 1:
		case 2:
		case 3:// 需要检查IV
			if (IV == null) {
				String errmsg = String.format("Value of parameter iv <null> Invalid when encFlag=%d", encFlag);
				log.error(ErrorCodes.FRMERR_PARAMETER_NULL, errmsg);
				throw new TAException(ErrorCodes.FRMERR_PARAMETER_NULL, errmsg);
			}
			break;
		default:
			String errmsg = String.format("Value of parameter encFlag <%d> Invalid.", encFlag);
			log.error(ErrorCodes.FRMERR_PARAMETER_VALUE, errmsg);
			throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE, errmsg);
		}

		// 验证密钥类型的有效性
		if (!SJJ1310.KeyType.hasValue(keyType)) {
			String errmsg = String.format("Value of parameter keyType <%#X> Invalid.", keyType);
			log.error(ErrorCodes.FRMERR_PARAMETER_VALUE, errmsg);
			throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE, errmsg);
		}
		String _rsaIndex = null;
		if (encoding instanceof Integer) {
			if (((Integer) encoding) > 2048 || ((Integer) encoding) < 1) {
				log.error(ErrorCodes.FRMERR_PARAMETER_VALUE,
						"Value of parameter rsaKey Invalid, between '1' and '64'");
				throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE,
						"Value of parameter rsaKey Invalid, between '1' and '64'");
			}
			// An integer index is sent as 'K' plus four digits, e.g. 7 becomes "K0007"; a String
			// is sent unchanged as the key or index.
			_rsaIndex = String.format("K%04d", (Integer) encoding);
		} else if (encoding instanceof String) {
			_rsaIndex = (String) encoding;
		} else {
			log.error("Type of parameter srcKey Invalid, 'int' or 'String'.");
			throw new TAException("Type of parameter rsaKey Invalid, 'int' or 'String'.");
		}
		// 验证分散因子长度有效性 Derivedata
		int derivedataLen = 0;
		if (deriveData != null) {
			// Derive data is counted in 32-character groups, so 64 characters give a count of 2;
			// the length must divide evenly and give at most 8 groups, i.e. at most 256
			// characters.
			derivedataLen = deriveData.length() / 32;// 看有几组32d长度的数据
			if (deriveData.length() % 32 != 0 || derivedataLen > 8) {
				String errmsg = String.format("Length of deriveFactor <%d> Invalid.", deriveData.length());
				log.error(ErrorCodes.FRMERR_PARAMETER_LENGTH, errmsg);
				throw new TAException(ErrorCodes.FRMERR_PARAMETER_LENGTH, errmsg);
			}
		} else {
			// A null derive factor is sent as an empty field with a group count of 0.
			deriveData = "";
		}

		// 检查工作密钥信息
		switch (deriveFlag) {
		// Flags 0, 3 and 4 ignore the caller's session factor and send an empty field, so a null
		// is accepted for them.
		case 0:
			KsnOrIV = "";// 可为空，输入为null时转换为空
			break;
		case 1:
			if (KsnOrIV == null) {
				String errmsg = String.format("Value of parameter sessionKeyFactor <null> Invalid when sessionKeyFlag=%d",
						deriveFlag);
				log.error(ErrorCodes.FRMERR_PARAMETER_NULL, errmsg);
				throw new TAException(ErrorCodes.FRMERR_PARAMETER_NULL, errmsg);
			}
			// Flag 1 needs a 16-character factor; flags 2 and 5 need 32 characters.
			if (KsnOrIV.length() != 16) {
				String errmsg = String.format("Length of parameter sessionKeyFactor <%d> Invalid when sessionKeyFlag=%d",
						KsnOrIV.length(), deriveFlag);
				log.error(ErrorCodes.FRMERR_PARAMETER_LENGTH, errmsg);
				throw new TAException(ErrorCodes.FRMERR_PARAMETER_LENGTH, errmsg);
			}
			break;
		case 2:
			if (KsnOrIV == null) {
				String errmsg = String.format("Value of parameter sessionKeyFactor <null> Invalid when sessionKeyFlag=%d",
						deriveFlag);
				log.error(ErrorCodes.FRMERR_PARAMETER_NULL, errmsg);
				throw new TAException(ErrorCodes.FRMERR_PARAMETER_NULL, errmsg);
			}
			if (KsnOrIV.length() != 32) {
				String errmsg = String.format("Length of parameter sessionKeyFactor <%d> Invalid when sessionKeyFlag=%d",
						KsnOrIV.length(), deriveFlag);
				log.error(ErrorCodes.FRMERR_PARAMETER_LENGTH, errmsg);
				throw new TAException(ErrorCodes.FRMERR_PARAMETER_LENGTH, errmsg);
			}
			break;
		case 3:// 不需要工作密钥，KSN也为空
			KsnOrIV = "";
			break;
		case 4:// 不需要工作密钥，KSN也为空
			KsnOrIV = "";
			break;
		case 5:
			if (KsnOrIV == null) {
				String errmsg = String.format("Value of parameter sessionKeyFactor <null> Invalid when sessionKeyFlag=%d",
						deriveFlag);
				log.error(ErrorCodes.FRMERR_PARAMETER_NULL, errmsg);
				throw new TAException(ErrorCodes.FRMERR_PARAMETER_NULL, errmsg);
			}
			if (KsnOrIV.length() != 32) {
				String errmsg = String.format("Length of parameter sessionKeyFactor <%d> Invalid when sessionKeyFlag=%d",
						KsnOrIV.length(), deriveFlag);
				log.error(ErrorCodes.FRMERR_PARAMETER_LENGTH, errmsg);
				throw new TAException(ErrorCodes.FRMERR_PARAMETER_LENGTH, errmsg);
			}
			break;
		default:
			String errmsg = String.format("Value of parameter sessionKeyFlag <%d> Invalid.", deriveFlag);
			log.error(ErrorCodes.FRMERR_PARAMETER_VALUE, errmsg);
			throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE, errmsg);
		}

		// 验证填充标志
		if (((paddingFlag < 0) && (paddingFlag > 5)) && ((paddingFlag < 10) && (paddingFlag > 11))) {
			String errmsg = String.format("Value of parameter paddingFlag <%d> Invalid.", paddingFlag);
			log.error(ErrorCodes.FRMERR_PARAMETER_VALUE, errmsg);
			throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE, errmsg);
		}

		// 生成发送报文
		Bytes Buff = SJJ1310.Commands.CommandI3.packageBuffer("%02X%03X%s%02X%s%02X%s%02X%04X", encFlag, keyType,
				_rsaIndex, derivedataLen, deriveData, deriveFlag, KsnOrIV, paddingFlag, encData.length);
		Buff.writeBytes(encData);
		// The IV follows the data only when encFlag is not 0, matching the earlier check that
		// requires it for 1, 2 and 3.
		if (encFlag != 0) {
			Buff.writeString(IV);
		}

		// 发送报文，并接收报文
		byte[] _cmd = Buff.getBytes();
		byte[] _buff = _cmd;
		_buff = comm.buffSwap(_buff);

		// 响应数据检查
		int _ResponseCode = SJJ1310.Commands.CommandI3.checkResponse(_buff);
		String errmsg;
		if (_ResponseCode != 0) {
			log.error(SJJ1310.ErrorCodes.getInstance(_ResponseCode), "Failed.");
			log.debug("Message %s", _cmd);
			log.debug("Response %s", _buff);
			throw new TAException(SJJ1310.ErrorCodes.getInstance(_ResponseCode), "Failed.");
		} else {

			Buff = new Bytes(_buff);
			Buff.setOffset(4); // 头部4(3+1)个字节
			// 读取数据长度(4位16进制)
			int Len = Buff.ReadInteger(4, 16);
			byte[] encData2 = null;
			encData2 = Buff.ReadByteArray(Len);// 加密或者解密数据
			// A short read means the response ended before the stated length, which is treated as
			// a malformed response.
			if (Len != encData2.length) {
				errmsg = "Response Buffer abnormal.";
				log.error(ErrorCodes.FRMERR_FAILED, errmsg);
				log.debug("Message %s", _cmd);
				log.debug("Response %s", _buff);
				throw new TAException(ErrorCodes.FRMERR_FAILED, errmsg);
			} else {
				// 读取KV数据
				byte[] KV = null;
				KV = Buff.ReadByteArray();// KV
				// The trailing KV field must be exactly one byte; any other length is rejected
				// before the result is returned.
				if (KV.length != 1) {
					errmsg = "Response of KV faild.<%d>";
					log.error(errmsg, KV.length);
					throw new TAException(errmsg, KV.length);
				}
				// The list always holds two entries: the processed data first, then the KV byte.
				ArrayList<byte[]> decryptData = new ArrayList<byte[]>();
				decryptData.add(encData2);
				decryptData.add(KV);

				return decryptData;
			}
		}

	}

	/**
	 * 判断是否支持hsm_Symmetric_EncryptData和hsm_Symmetric_DecryptData同类型算法
	 * 
	 * @return true-支持同类型算法 false-不支持同类型算法
	 * 
	 * @throws TAException
	 */
	public boolean isSupportI3I4() throws TAException {
		// 发送空的I3指令，根据返回码判断
		byte[] _cmd = SJJ1310.Commands.CommandI3.packageBuffer((byte[][]) null).getBytes();
		byte[] _buf = comm.buffSwap(_cmd);
		boolean isTrue = false;
		int _ResponseCode = SJJ1310.Commands.CommandI3.checkResponse(_buf);
		// Only response code 15 reports support; code 29 and every other code return false, so an
		// unexpected error is not surfaced as an exception here.
		if (_ResponseCode == 29) {
			isTrue = false;
		} else if (_ResponseCode == 15) {
			isTrue = true;
		}
		return isTrue;
	}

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

        if (keyIndex instanceof String) {
            keyT = (String) keyIndex;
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

	
	
	
}
