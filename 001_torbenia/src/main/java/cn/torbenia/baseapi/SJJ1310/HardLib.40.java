package cn.torbenia.baseapi.SJJ1310;
import cn.torbenia.duty.ErrorCodes;
import cn.torbenia.duty.drivers.SJJ1310;
import cn.torbenia.exceptions.TAException;
import cn.torbenia.kits.Forms;
import cn.torbenia.structures.Bytes;

public class HardLib extends cn.torbenia.baseapi.HardLib {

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
        byte[] cmd = SJJ1310.Commands.CommandMI.packageBuffer("%s%s%s%s%c%c%d",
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




}
