package cn.torbenia.baseapi.SJJ1310;
import cn.torbenia.duty.drivers.SJJ1310;
import cn.torbenia.exceptions.TAException;
import cn.torbenia.structures.Bytes;

public class HardLib extends cn.torbenia.baseapi.HardLib {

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
            keytype = ((String) KG_readKeyInfo(((Integer) mkdSrc).intValue()).get(1)).charAt(0);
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
}
