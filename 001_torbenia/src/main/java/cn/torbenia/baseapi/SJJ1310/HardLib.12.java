package cn.torbenia.baseapi.SJJ1310;
import cn.torbenia.duty.drivers.SJJ1310;
import cn.torbenia.exceptions.TAException;
import cn.torbenia.structures.Bytes;

import java.util.ArrayList;

/**
 * Command wrappers that pack a request string, exchange it through comm.buffSwap, check the
 * returned error code and unpack fixed-width fields from the response.
 */
public class HardLib extends cn.torbenia.baseapi.HardLib {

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

}
