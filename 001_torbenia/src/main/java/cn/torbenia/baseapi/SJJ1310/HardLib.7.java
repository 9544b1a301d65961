package cn.torbenia.baseapi.SJJ1310;
import cn.torbenia.duty.drivers.SJJ1310;
import cn.torbenia.exceptions.TAException;
import cn.torbenia.structures.Bytes;

import java.util.ArrayList;

/**
 * Wrap the Commands of SJJ1310.
 */
public class HardLib extends cn.torbenia.baseapi.HardLib {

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
}
