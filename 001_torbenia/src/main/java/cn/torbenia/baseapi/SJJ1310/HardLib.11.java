package cn.torbenia.baseapi.SJJ1310;
import cn.torbenia.duty.ErrorCodes;
import cn.torbenia.duty.drivers.SJJ1310;
import cn.torbenia.exceptions.TAException;
import cn.torbenia.kits.Forms;
import cn.torbenia.structures.Bytes;

import java.util.ArrayList;

/**
 * These are command wrappers for the SJJ1310 device. Each one checks its parameters, packs a
 * command, exchanges it through comm.buffSwap, and then either parses the response or throws an
 * exception carrying the device error code.
 */
public class HardLib extends cn.torbenia.baseapi.HardLib {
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
        if ((keyIndex > 0x1) && (keyIndex < 0x800)) {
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

        // The index is sent as "K" followed by its plain decimal value with no zero padding, so
        // index 7 is sent as "K7".
        Bytes sendData = SJJ1310.Commands.CommandKA.packageBuffer("%03X%s%s%s%02d%s"
            , keyType
            , keyCipher
            , keyCheckValue
            , "K" + keyIndex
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
}
