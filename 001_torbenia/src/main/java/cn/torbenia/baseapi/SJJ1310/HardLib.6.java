package cn.torbenia.baseapi.SJJ1310;
import cn.torbenia.duty.Session;
import cn.torbenia.duty.drivers.SJJ1310;
import cn.torbenia.exceptions.TAException;
import cn.torbenia.structures.Bytes;

@SuppressWarnings("Duplicates")
public class HardLib extends cn.torbenia.baseapi.HardLib {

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
}
