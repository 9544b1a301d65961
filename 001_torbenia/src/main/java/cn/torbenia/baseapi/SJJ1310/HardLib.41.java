package cn.torbenia.baseapi.SJJ1310;
import cn.torbenia.duty.drivers.SJJ1310;
import cn.torbenia.exceptions.TAException;
import cn.torbenia.structures.Bytes;

import java.util.ArrayList;
import java.util.List;

/**
 * Wrappers for hardware security module commands: each method resolves its key
 * arguments, builds a request, sends it, checks the response and returns the
 * parsed result.
 */
public class HardLib extends cn.torbenia.baseapi.HardLib {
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

}
