package cn.torbenia.baseapi.SJJ1310;
import cn.torbenia.duty.ErrorCodes;
import cn.torbenia.duty.drivers.SJJ1310;
import cn.torbenia.exceptions.TAException;
import cn.torbenia.structures.Bytes;

import java.util.ArrayList;

public class HardLib extends cn.torbenia.baseapi.HardLib {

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
        String key = null, OPkey = null;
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
            // Only an Integer opKey is formatted as an index. Any other type leaves OPkey null.
            OPkey = String.format("K%04d", opKey);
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
}
