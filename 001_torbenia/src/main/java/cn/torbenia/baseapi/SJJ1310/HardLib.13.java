package cn.torbenia.baseapi.SJJ1310;
import cn.torbenia.duty.ErrorCodes;
import cn.torbenia.duty.drivers.SJJ1310;
import cn.torbenia.exceptions.TAException;
import cn.torbenia.structures.Bytes;

import java.util.ArrayList;

/**
 * 中国身份证Ｅtoken加密机指令库 
 */
public class HardLib extends cn.torbenia.baseapi.HardLib {


    /**
     * 
     * <pre>算法代码</pre>
     *
     */
    protected enum TransformAlg {
        TA_SM3(0),TA_SHA1(1),TA_SHA256(2),TA_HMAC_SM3(3),TA_HMAC_SHA1(4),TA_HMAC_SHA256(5),TA_SM4_CBC_MAC(6),TA_NOTRANSFORM(9);
        int value;
        
        TransformAlg(int value) {
            this.value = value;
        }
        
        /**
         * This is a linear lookup by device code, so a code appears valid only if some constant
         * carries it.
         */
        static boolean has(int value) {
            TransformAlg[] algs = values();
            for(TransformAlg alg:algs) {
                if(value == alg.value)
                    return true;
            }
            return false;
        }
    }
    
    /**
     * <pre>因素类型</pre>
     *  F7中使用
     */
    private enum FCT{
        T(0x01),C(0x02),Q(0x04); 
        int value;

        FCT(int value) {
            this.value = value;
        }
        
        /**
         * Accepts any mask that contains T or C. A mask of Q alone, or zero, is refused. Bits
         * above Q are not checked here.
         */
        static boolean suportable(int flags) {
            if((flags & T.value) <= 0 && (flags & C.value)<=0) 
                return false; 
            else 
                return true;
        }
        
        /**
         * Maps a T/C/Q bit mask to the device code 1 to 6. A mask with extra bits matches no case
         * and yields 0, even though suportable accepted it.
         */
        static int toHsmType(int combination) {
            int hsmType = 0;
            if(combination == T.value) { hsmType = 1; }
            else if(combination == C.value) { hsmType = 2; }
            else if(combination == (T.value | C.value)) { hsmType = 3; }
            else if(combination == (T.value | Q.value)) { hsmType = 4; }
            else if(combination == (C.value | Q.value)) { hsmType = 5; }
            else if(combination == (T.value | C.value | Q.value)) { hsmType = 6; }
            return hsmType;
        }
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

}
