package cn.torbenia.baseapi.SJJ1310;
import cn.torbenia.duty.ErrorCodes;
import cn.torbenia.duty.drivers.SJJ1310;
import cn.torbenia.exceptions.TAException;
import cn.torbenia.kits.Forms;
import cn.torbenia.structures.Bytes;

import java.util.ArrayList;

/**
 * SJJ1310 variant of the base HardLib: each method checks its arguments, packs one device command,
 * swaps it over comm and parses the reply after the 4-byte response header.
 */
public class HardLib extends cn.torbenia.baseapi.HardLib {
    @Override
    public ArrayList<byte[]> E7_generateSm2KeyPair(int mode, int index, String KEKLabel) throws TAException {
        if (index > 64 || index < 0) {
            log.error("Value of parameter storeIndex<%d> Invalid.", index);
            throw new TAException("Value of parameter storeIndex<%d> Invalid.", index);
        }

        byte[] response = null;
        Bytes message = SJJ1310.Commands.CommandE7.packageBuffer("%02d", mode);

        // Index 0 leaves the key pair off the device, so the K block is sent only for a store
        // index of 1 to 64.
        if (index != 0) {
            if (KEKLabel == null) {
                // A null label becomes empty, so the block is still sent with a label length of
                // "00".
                KEKLabel = new String();
            } else if (KEKLabel.length() > 16) {
                // The label is cut to 16 characters because its length goes out as two digits; a
                // 20-character label is sent as its first 16.
                KEKLabel = KEKLabel.substring(0, 16);
            }
            message.writeString("K%04d%02d%s", index, KEKLabel.length(), KEKLabel);
        }

        byte[] command = message.getBytes();
        response = comm.buffSwap(command);
        int errorcode = SJJ1310.Commands.CommandE7.checkResponse(response);
        // Any nonzero code from checkResponse is a device failure; the command and reply are
        // logged at debug level before throwing.
        if (errorcode != 0) {
            log.error(SJJ1310.ErrorCodes.getInstance(errorcode), "Failed.", new Object[0]);
            log.debug("Message %s", new Object[]{command});
            log.debug("Response %s", new Object[]{response});
            throw new TAException(SJJ1310.ErrorCodes.getInstance(errorcode), "Failed.");
        }

        ArrayList<byte[]> arrayList = new ArrayList<>();
        Bytes analyze = new Bytes(response);
        // Skip the 4-byte response header; the first field is a DER structure whose length comes
        // from its own header, then a 4-digit length prefixes the second field.
        analyze.setOffset(4);
        int length = analyze.calcDerBuffLength();
        arrayList.add(analyze.ReadByteArray(length));
        length = analyze.ReadInteger(4);
        arrayList.add(analyze.ReadByteArray(length));
        return arrayList;
    }

    @Override
    public ArrayList<byte[]> TT_encExportSM2Key(int encAlgModel, int proKeyType, Object proKey, String proKeyDisperFactor,
                                             int SM2KeyIndex, byte[] publicKey, byte[] privateKey) throws TAException {

        // Only 0x00 and 0x01 pass; negative values are not rejected here.
        if (encAlgModel > 0x01) {
            log.error("Value of parameter encAlgModel <%d> Invalid.", encAlgModel);
            throw new TAException("Value of parameter encAlgModel <%d> Invalid.", encAlgModel);
        }

        // proKeyType is limited to 0 or 0x109.
        if (proKeyType != 0 && proKeyType != 0x109) {
            log.error("Value of parameter proKeyType <%d> Invalid.", proKeyType);
            throw new TAException("Value of parameter proKeyType <%d> Invalid.", proKeyType);
        }

        String lable = null;
        // An integer proKey names a stored key and must be 1 to 2048; it is sent as "K" plus four
        // digits, so 7 becomes "K0007". A string is sent as given.
        if (proKey instanceof Integer) {
            if ((int) proKey > 2048 || (int) proKey < 1) {
                log.error("Value of parameter proKey Invalid, between '1' and '2048'");
                throw new TAException("Value of parameter proKey Invalid, between '1' and '2048'");
            }
            lable = String.format("K%04d", proKey);
        } else if (proKey instanceof String) {
            lable = (String) proKey;
        } else {
            log.error("Type of parameter proKey Invalid, 'int' or 'String'.");
            throw new TAException("Type of parameter proKey Invalid, 'int' or 'String'.");
        }

        // The dispersion factor is sent as a count of 32-character groups followed by the text; 64
        // characters give a count of "02". An empty factor gives "00". A null factor throws
        // NullPointerException.
        if (proKeyDisperFactor.length() % 32 != 0) {
            log.error("Length of parameter proKeyDisperFactor <%s> Invalid.", proKeyDisperFactor.length());
            throw new TAException("Length of parameter proKeyDisperFactor <%s> Invalid.", proKeyDisperFactor.length());
        }

        // Index 9999 means the key pair comes with the call; otherwise the index must be a stored
        // slot from 1 to 64.
        if (SM2KeyIndex < 1 || (SM2KeyIndex > 0x40 && SM2KeyIndex != 9999)) {
            log.error("Value of parameter SM2KeyIndex <%d> Invalid.", SM2KeyIndex);
            throw new TAException("Value of parameter SM2KeyIndex <%d> Invalid.", SM2KeyIndex);
        }

        // With 9999 both key arrays must be non-empty, since they are written into the command.
        if (SM2KeyIndex == 9999) {
            if (publicKey == null || publicKey.length == 0) {
                int publicKeyLength = publicKey == null ? 0 : publicKey.length;
                log.error("Value of parameter publicKey <%d> Invalid.", publicKeyLength);
                throw new TAException("Value of parameter publicKey <%d> Invalid.", publicKeyLength);
            }
            if (privateKey == null || privateKey.length == 0) {
                int privateKeyLength = privateKey == null ? 0 : privateKey.length;
                log.error("Value of parameter privateKey <%d> Invalid.", privateKeyLength);
                throw new TAException("Value of parameter privateKey <%d> Invalid.", privateKeyLength);
            }
        }

        byte[] response = null;

        String pukHex = "", prkHex = "";
        // The keys go to hex and straight back to bytes, so the bytes written equal the inputs.
        if (SM2KeyIndex == 9999) {
            pukHex = Forms.byteToHexString(publicKey);
            prkHex = Forms.byteToHexString(privateKey);
        }

        Bytes message =null;
        if (SM2KeyIndex == 9999) {
            message = SJJ1310.Commands.CommandTT.packageBuffer(
                    "%02X%03X%s%02d%s%02d%04d",
                    encAlgModel, proKeyType, lable,
                    proKeyDisperFactor.length() / 32, proKeyDisperFactor,
                    7, SM2KeyIndex
            );
            message.writeBytes(Forms.hexStringToByte(pukHex));
            // The private key gets a 4-digit decimal length and the public key none, so the public
            // key must have the size the device expects.
            message.writeString("%04d", Forms.hexStringToByte(prkHex).length);
            message.writeBytes(Forms.hexStringToByte(prkHex));

        } else {
            message = SJJ1310.Commands.CommandTT.packageBuffer(
                    "%02X%03X%s%02d%s%02d%04d",
                    encAlgModel, proKeyType, lable,
                    proKeyDisperFactor.length() / 32, proKeyDisperFactor,
                    7, SM2KeyIndex
            );
        }
        byte[] command = message.getBytes();

        response = comm.buffSwap(command);
        int errorcode = SJJ1310.Commands.CommandTT.checkResponse(response);
        if (errorcode != 0) {
            log.error(SJJ1310.ErrorCodes.getInstance(errorcode), "Failed.");
            log.debug("Message %s", (Object) command);
            log.debug("Response %s", (Object) response);
            throw new TAException(SJJ1310.ErrorCodes.getInstance(errorcode), "Failed.");
        }

        Bytes analyze = new Bytes(response);
        analyze.setOffset(4);
        ArrayList<byte[]> arrayList = new ArrayList<>();
        // The reply has the same layout as E7: a DER element, then a 4-digit-length field.
        int length = analyze.calcDerBuffLength();
        arrayList.add(analyze.ReadByteArray(length));
        length = analyze.ReadInteger(4);
        arrayList.add(analyze.ReadByteArray(length));
        return arrayList;
    }

    @Override
    public byte[] TU_imortSm2KeyPair(
            int encAlgModel, int proKeyType, Object proKey,
            String proKeyDisperFactor, int keyIndex, String keyLabel, byte[] publicKey, byte[] privateKey
            ) throws TAException {

        // The "%02X" field holds two hex digits, so values up to 0x99 fit.
        if (encAlgModel < 0 || encAlgModel > 0x99) {
            log.error(ErrorCodes.FRMERR_PARAMETER_VALUE, "encAlgModel<%#X> Invliad", encAlgModel);
            throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE, "encAlgModel<%#X> Invliad", encAlgModel);
        }
        // The "%03X" field holds three hex digits, so values up to 0x999 fit.
        if (proKeyType < 0 || proKeyType > 0x999) {
            log.error(ErrorCodes.FRMERR_PARAMETER_VALUE, "proKeyType<%#X> Invliad", proKeyType);
            throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE, "proKeyType<%#X> Invliad", proKeyType);
        }
        String proKeyLabel = null;
        if (proKey instanceof Integer) {
            if ((int) proKey > 2048 || (int) proKey < 1) {
                log.error("Value of parameter proKey Invalid, between '1' and '2048'");
                throw new TAException("Value of parameter proKey Invalid, between '1' and '2048'");
            }
            proKeyLabel = String.format("K%04d", proKey);
        } else if (proKey instanceof String) {
            proKeyLabel = (String) proKey;
        } else {
            log.error("Type of parameter proKey Invalid, 'int' or 'String'.");
            throw new TAException("Type of parameter proKey Invalid, 'int' or 'String'.");
        }

        if (proKeyDisperFactor.length() % 32 != 0) {
            log.error("Length of parameter proKeyDisperFactor <%s> Invalid.", proKeyDisperFactor.length());
            throw new TAException("Length of parameter proKeyDisperFactor <%s> Invalid.", proKeyDisperFactor.length());
        }

        Bytes message = null;
        // An index outside 1 to 64 sends no label block. Here the dispersion count uses "%02x"
        // where TT uses "%02d"; for counts of 10 or more the two differ.
        if (keyIndex < 1 || keyIndex > 0x40) {
            message = SJJ1310.Commands.CommandTU.packageBuffer(
                    "%02X%03X%s%02x%s%02d%04d",
                    encAlgModel, proKeyType, proKeyLabel,
                    proKeyDisperFactor.length() / 32, proKeyDisperFactor,
                    7, keyIndex
            );
        } else {
            // A null label is sent as length "00".
            if (keyLabel == null) {
                keyLabel = "";
            }
            message = SJJ1310.Commands.CommandTU.packageBuffer(
                    "%02X%03X%s%02x%s%02d%04d%02d%s",
                    encAlgModel, proKeyType, proKeyLabel,
                    proKeyDisperFactor.length() / 32, proKeyDisperFactor,
                    7, keyIndex, keyLabel.length(), keyLabel
            );
        }
        // The public key is written with no length, and the private key with a 4-digit decimal
        // length. A null key throws NullPointerException.
        message.writeBytes(publicKey);
        message.writeString("%04d", privateKey.length);
        message.writeBytes(privateKey);
        byte[] command = message.getBytes();

        byte[] response = comm.buffSwap(command);
        int errorcode = SJJ1310.Commands.CommandTU.checkResponse(response);
        if (errorcode != 0) {
            log.error(SJJ1310.ErrorCodes.getInstance(errorcode), "Failed.");
            log.debug("Message %s", (Object) command);
            log.debug("Response %s", (Object) response);
            throw new TAException(SJJ1310.ErrorCodes.getInstance(errorcode), "Failed.");
        }
        Bytes bytes = new Bytes(response);
        bytes.setOffset(4);
        // After the header, a 4-digit length gives the size of the returned field.
        int length = bytes.ReadInteger(4);
        return bytes.ReadByteArray(length);
    }

    @Override
    public String[] TY_EccImportSymmKey(Object sourceKey, int curveFlag, int tarKeyType, char tarKeyAlg, int proKeyIndex,
                                        String proKeyName, String tarKeyCv, byte[] tarKeyCipher
    ) throws TAException {
        if (curveFlag < 0 || curveFlag > 99) {
            log.error("Value of parameter curveFlag <%02d> Invalid.", curveFlag);
            throw new TAException("Value of parameter curveFlag <%02d> Invalid.", curveFlag);
        }
        if (tarKeyType != SJJ1310.KeyType.KEK.getValue()
                && tarKeyType != SJJ1310.KeyType.DEK.getValue()
                && tarKeyType != SJJ1310.KeyType.MDK.getValue()) {
            log.error("Value of parameter tarKeyType <%03X> Invalid.", tarKeyType);
            throw new TAException("Value of parameter tarKeyType <%03X> Invalid.", tarKeyType);
        }
        // The target algorithm must be one uppercase ASCII letter.
        if (tarKeyAlg > 'Z' || tarKeyAlg < 'A') {
            log.error("Value of parameter tarKeyALg <%c> Invalid", tarKeyAlg);
            throw new TAException("Value of parameter tarKeyALg <%c> Invalid", tarKeyAlg);
        }
        if (proKeyName == null) {
            proKeyName = "";
        }
        if (tarKeyCv == null) {
            tarKeyCv = "";
        } else if (tarKeyCv.length() > 16) {
            log.error("Length of parameter tarKeyCV <%d> Invalid.", tarKeyCv.length());
            throw new TAException("Length of parameter tarKeyCV <%d> Invalid.", tarKeyCv.length());
        }
        if (tarKeyCipher == null) {
            log.error("Value of parameter tarKeyCipher <null> Invalid.");
            throw new TAException("Value of parameter tarKeyCipher <null> Invalid.");
        }

        byte[] response = null;

        Bytes message = SJJ1310.Commands.CommandTY.packageBuffer(
                "%02d%03X%c", curveFlag, tarKeyType, tarKeyAlg
        );
        // The protecting-key block is sent only for index 1 to 2048; other values leave it out.
        if (proKeyIndex >= 1 && proKeyIndex <= 2048) {
            message.writeString("K%04d%02d%s", proKeyIndex, proKeyName.length(), proKeyName);
        }

        // Pad the check value with zeros to 16 characters
        tarKeyCv = (tarKeyCv + "00000000000000000000000000000000").substring(0, 16);
        // The cipher length is four hex digits, unlike the decimal lengths elsewhere; 300 bytes
        // gives "012C".
        message.writeString("%s%04X", tarKeyCv, tarKeyCipher.length);
        message.writeBytes(tarKeyCipher);
        // An Integer source key goes as a 4-digit index, and a byte array goes as index 9999 with
        // a 4-digit decimal length. Any other type adds nothing.
        if (sourceKey instanceof Integer) {
            message.writeString("%04d", (int) sourceKey);
        } else if (sourceKey instanceof byte[]) {
            message.writeString("9999%04d", ((byte[]) sourceKey).length);
            message.writeBytes((byte[]) sourceKey);
        }

        byte[] command = message.getBytes();
        response = comm.buffSwap(command);
        int errorcode = SJJ1310.Commands.CommandTY.checkResponse(response);
        if (errorcode != 0) {
            log.error(SJJ1310.ErrorCodes.getInstance(errorcode), "Failed.");
            log.debug("Message %s", (Object) command);
            log.debug("Response %s", (Object) response);
            throw new TAException(SJJ1310.ErrorCodes.getInstance(errorcode), "Failed.");
        }
        String[] result = new String[2];
        message = new Bytes(response);
        message.setOffset(4);

        // The last 16 characters of the response are the check value
        result[0] = message.ReadString(message.remainLength() - 16);
        if (result[0] == null) {
            log.error("Response Buffer abnormal.");
            log.debug("Message %s", (Object) command);
            log.debug("Response %s", (Object) response);
            throw new TAException("Response Buffer abnormal.");
        }
        result[1] = message.ReadString();
        if (result[1] == null) {
            log.error("Response Buffer abnormal.");
            log.debug("Message %s", (Object) command);
            log.debug("Response %s", (Object) response);
            throw new TAException("Response Buffer abnormal.");
        }

        return result;
    }

    @Override
    public String[] genRandom_CR(int length) throws TAException {
        // The count must be 1 to 2048 and is sent as four decimal digits.
        if (length > 2048 || length < 1) {
            log.error("Value of parameter length <%04d> Invalid.", length);
            throw new TAException("Value of parameter length <%04d> Invalid.", length);
        }
        byte[] response = null;

        byte[] command = SJJ1310.Commands.CommandCR.packageBuffer(
                "%04d", length
        ).getBytes();

        response = comm.buffSwap(command);
        int errorcode = SJJ1310.Commands.CommandCR.checkResponse(response);
        if (errorcode != 0) {
            log.error(SJJ1310.ErrorCodes.getInstance(errorcode), "Failed.");
            log.debug("Message %s", (Object) command);
            log.debug("Response %s", (Object) response);
            throw new TAException(SJJ1310.ErrorCodes.getInstance(errorcode), "Failed.");
        }

        String[] response1 = new String[1];
        Bytes analyze = new Bytes(response);
        analyze.setOffset(4);
        // Everything after the header is the random data, returned as one hex string.
        response1[0] = Forms.byteToHexString(analyze.ReadByteArray());
        if (response1[0] == null) {
            log.error("Response Buffer abnormal.");
            log.debug("Message %s", (Object) command);
            log.debug("Response %s", (Object) response);
            throw new TAException("Response Buffer abnormal.");
        }
        return response1;
    }

}
