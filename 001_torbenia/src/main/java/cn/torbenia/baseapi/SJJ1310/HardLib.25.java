package cn.torbenia.baseapi.SJJ1310;
import cn.torbenia.duty.ErrorCodes;
import cn.torbenia.duty.drivers.SJJ1310;
import cn.torbenia.exceptions.TAException;
import cn.torbenia.structures.Bytes;

import java.util.ArrayList;

/**
 * Hardware Security Modules Library interface
 */
public class HardLib extends cn.torbenia.baseapi.HardLib {

    /**
     * Decrypts data with an ECC private key. The key is given either as a stored key index
     * (Integer) or as key bytes (byte[]); any other type is rejected. Both paths return the
     * plaintext only after its length matches the length the device reports.
     */
    @Override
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
            // With inline key bytes the header prefix is fixed at "070", so keyFactorFlag is not
            // sent on this path.
            Bytes message = SJJ1310.Commands.CommandE4.packageBuffer("070"); //$NON-NLS-1$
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
    @Override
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
            throw new TAException(ErrorCodes.getInstance(state), desc.toString());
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
    @Override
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
    @Override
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

}
