package cn.torbenia.baseapi.SJJ1310;
import cn.torbenia.duty.drivers.SJJ1310;
import cn.torbenia.exceptions.TAException;
import cn.torbenia.structures.Bytes;

/**
 * Builds request frames for the SJJ1310 EW, EY and E5 commands and sends each through
 * comm.buffSwap. Every length field is written as fixed-width zero-padded decimal text, so a value
 * wider than its field makes the frame longer rather than being rejected here.
 */
public class HardLib extends cn.torbenia.baseapi.HardLib
{
    // 产生RSA签名
    public byte[] EW_rsaGenerateSignature(int rsaLeng, int paddingMode, int mgfHashFlag, byte[] OAEPdata, byte[] data, char hashFlag, Object key) throws TAException
    {
        if (rsaLeng < 1 || rsaLeng > 8)
        {
            String info = "Value of parameter hashFlag Invalid, between '1' and '8'.";
            log.error(info);
            throw new TAException(info);
        }

        if ((paddingMode != 0) && (paddingMode != 1) && (paddingMode != 2))
        {
            log.error("Value of parameter padFlag Invalid, '0' or '1' or '2'.");
            throw new TAException("Value of parameter rsaKey Invalid, '0' or '1' or '2'.");
        } else if (paddingMode == 2)  // OAEP 模式 检验参数
        {
            switch (mgfHashFlag) {
                case 1: case 2: case 5: case 6: case 7: case 8:
                    if(OAEPdata.length > 99)
                    {
                        log.error("Length of parameter OAEPdata <%d> Invalid ", OAEPdata.length);
                        throw new TAException("Length of parameter OAEPdata <%d> Invalid ", OAEPdata.length);
                    }
                    break;
                default:
                    log.error("Value of parameter MGFHashFlag Invalid, '1' or '2' or '5'or '6'or '7'or '8'.",mgfHashFlag);
                    throw new TAException("Type of parameter MGFHashFlag Invalid, '1' or '2' or '5'or '6'or '7'or '8'.", mgfHashFlag);
            }
        }

        if(data == null)
        {
            log.error("Value of parameter data Invalid, cannot be null.");
            throw new TAException("Value of parameter data Invalid, cannot be null.");
        }

        if ('K' != hashFlag && ' ' != hashFlag)
        {
            log.error("Value of parameter keyIndexFlag Invalid, 'K' or ' '.");
            throw new TAException("Value of parameter keyIndexFlag Invalid, 'K' or ' '.");
        }

        byte[] message = null;
        Bytes buffer = null;

        if (key instanceof Integer)
        {
            if (paddingMode == 2) {
                // In OAEP mode the MGF hash flag and OAEP data length sit in the header. The
                // length uses %02d, and the earlier check caps OAEPdata at 99 bytes so it fits
                // those two digits. For example, rsaLeng 3, mode 2, MGF 1 and 20 bytes of OAEP
                // data give "0301020120".
                buffer = SJJ1310.Commands.CommandEW.packageBuffer(String.format("%02d01%02d01%02d%02d", rsaLeng, paddingMode, mgfHashFlag, OAEPdata.length).getBytes());  // 杂凑算法 填充方式 MGF杂凑算法 OAEP数据长度
                buffer.writeBytes(OAEPdata);          //OAEP数据
                buffer.writeString(";");       //分隔符
                buffer.writeString("%04d", data.length);      //待签名数据长度
                buffer.writeBytes(data);             //待签名数据
                buffer.writeString(";");           //分隔符
                // An integer key is sent as a key index, 'K' followed by four digits. Unlike the
                // verify methods, this path applies no 1..64 range check.
                buffer.writeString(String.format("K%04d", (int) key));  // 密钥索引号
            } else {
                // The non-OAEP header carries the data length directly after the padding mode,
                // with no MGF field.
                buffer = SJJ1310.Commands.CommandEW.packageBuffer(String.format("%02d01%02d%04d", rsaLeng, paddingMode, data.length).getBytes(),
                        data, ";".getBytes());
                buffer.writeString(String.format("K%04d", (int) key));
            }
        } else if (key instanceof byte[]) {
            if (paddingMode == 2) {
                buffer = SJJ1310.Commands.CommandEW.packageBuffer(String.format("%02d01%02d01%02d%02d", rsaLeng, paddingMode, mgfHashFlag, OAEPdata.length).getBytes());  // 杂凑算法 填充方式 MGF杂凑算法 OAEP数据长度
                buffer.writeBytes(OAEPdata);          //OAEP数据
                buffer.writeString(";");       //分隔符
                buffer.writeString("%04d", data.length);      //待签名数据长度
                buffer.writeBytes(data);                //待签名数据
                buffer.writeString(";");              //分隔符

                // A byte[] key is sent inline. It uses the reserved index 9999 followed by its own
                // four-digit length and then the key bytes, e.g. a 300-byte key gives "K99990300".
                buffer.appendBuffer(String.format("K9999%04d", ((byte[]) key).length).getBytes(), (byte[]) key);
            } else {
                buffer = SJJ1310.Commands.CommandEW.packageBuffer(String.format("%02d01%02d%04d", rsaLeng, paddingMode, data.length).getBytes(),
                        data, ";".getBytes());
                buffer.appendBuffer(String.format("K9999%04d", ((byte[]) key).length).getBytes(), (byte[]) key);
            }
        } else {
            log.error("Type of parameter rsaKey Invalid, 'int' or 'byte[]'.");
            throw new TAException("Type of parameter rsaKey Invalid, 'int' or 'byte[]'.");
        }

        message = buffer.getBytes();
        int code;
        byte[] response = comm.buffSwap(message);
        if ((code = SJJ1310.Commands.CommandEW.checkResponse(response)) != 0)
        {
            log.error(SJJ1310.ErrorCodes.getInstance(code), "Generate random Failed.");
            log.debug("Message %s", message);
            log.debug("Response %s", response);
            throw new TAException(SJJ1310.ErrorCodes.getInstance(code), "Generate random Failed.");
        } else {
            buffer = new Bytes(response);
            // The first four response bytes come before the signature length field and are
            // skipped. The length itself is four characters, parsed by ReadInteger(4).
            buffer.setOffset(4);
            int signatureLength = buffer.ReadInteger(4);
            byte[] signatureData = buffer.ReadByteArray();

            // A signature whose size does not match the declared length is rejected instead of
            // being returned truncated or padded.
            if(signatureData.length != signatureLength)
            {
                log.error("Response Buffer abnormal.");
                log.debug("Message %s", message);
                log.debug("Response %s", response);
                throw new TAException("Response Buffer abnormal.");
            }

            return signatureData;
        }
    }


    // RSA验证签名
    public boolean rsaVerifySignature(Object key, int paddingMode, int rsaLeng, byte[] data, byte[] signatureData) throws TAException {
        if (rsaLeng < 1 || rsaLeng > 8) {
            String info = "Value of parameter hashFlag Invalid, between '1' and '8'.";
            log.error(info);
            throw new TAException(info);
        }

        if ((paddingMode != 0) && (paddingMode != 1))
        {
            log.error("Value of parameter paddingMode <%d> Invalid, '0' or '1'.");
            throw new TAException("Type of parameter paddingMode <%d> Invalid, '0' or '1'.");
        }

        if(data == null)
        {
            log.error("Value of parameter data Invalid, cannot be null.");
            throw new TAException("Value of parameter data Invalid, cannot be null.");
        }

        if(signatureData == null)
        {
            log.error("Value of parameter signature Invalid, cannot be null.");
            throw new TAException("Value of parameter signature Invalid, cannot be null.");
        }

        // The signature comes first and the data follows after ';'. The header holds only the
        // hash, padding mode and signature length, and the data length is its own four-digit
        // field.
        Bytes buffer = SJJ1310.Commands.CommandEY.packageBuffer(
                String.format("%02d01%02d%04d", rsaLeng, paddingMode, signatureData.length).getBytes(),
                signatureData,
                ";".getBytes(),
                String.format("%04d", data.length).getBytes(),
                data);

        byte[] message = null;
        if (key instanceof Integer) {
            // Integer key indexes are limited to 1..64 here. A byte[] key uses the reserved index
            // 9999 instead, and in this method its length is not written.
            if ((int) key > 64 || (int) key < 1) {
                String info = "Value of parameter rsaKey Invalid, between '1' and '64'";
                log.error(info);
                throw new TAException(info);
            }

            buffer.writeString(String.format(";K%04d", (int) key));
            message = buffer.getBytes();
        } else if (key instanceof byte[]) {
            // The inline key bytes follow ";K9999" directly, with no length prefix in this method.
            buffer.appendBuffer(";K9999".getBytes(), (byte[]) key);
            message = buffer.getBytes();
        }else{
            log.error("Type of parameter rsaKey Invalid, 'int' or 'byte[]'.");
            throw new TAException("Type of parameter rsaKey Invalid, 'int' or 'byte[]'.");
        }

        byte[] response = comm.buffSwap(message);
        int code;
        // Code 0 means the signature verified and code 1 means it did not match, which returns
        // false without throwing. Any other code is a device or command error and is thrown.
        if((code = SJJ1310.Commands.CommandEY.checkResponse(response)) == 0)
        {
            return true;
        }else if(code == 1){
            log.error(SJJ1310.ErrorCodes.getInstance(code), "Failed.");
            log.debug("Message %s", message);
            log.debug("Response %s", response);
            return false;
        }else{
            log.error(SJJ1310.ErrorCodes.getInstance(code), "Failed.");
            log.debug("Message %s", message);
            log.debug("Response %s", response);
            throw new TAException(SJJ1310.ErrorCodes.getInstance(code), "Failed.");
        }
    }

    // RSA验证签名
    public boolean EY_rsaVerifySignature(int rsaLeng, int paddingMode, int mgfHashFlag, byte[] OAEPdata, byte[] signatureData, byte[] data, char hashFlag, Object key) throws TAException {
        if (rsaLeng < 1 || rsaLeng > 8) {
            String info = "Value of parameter hashFlag <%d> Invalid, between '1' and '8'.";
            log.error(info, rsaLeng);
            throw new TAException(info, rsaLeng);
        }

        if ((paddingMode != 0) && (paddingMode != 1) && (paddingMode != 2))
        {
            log.error("Value of parameter padFlag Invalid, '0' or '1'.");
            throw new TAException("Type of parameter rsaKey Invalid, '0' or '1'.");
        }

        // The MGF hash flag is validated whatever the padding mode, so even modes 0 and 1 need a
        // listed flag value. OAEPdata must also be non-null whenever the flag is valid, or reading
        // its length fails.
        switch (mgfHashFlag) {
            case 1: case 2: case 5: case 6: case 7: case 8:
                if(OAEPdata.length > 99)
                {
                    log.error("Length of parameter OAEPdata <%d> Invalid", OAEPdata.length);
                    throw new TAException("Length of parameter OAEPdata <%d> Invalid", OAEPdata.length);
                }
                break;
            default:
                log.error("Value of parameter MGFHashFlag <%d> Invalid", mgfHashFlag);
                throw new TAException("Type of parameter MGFHashFlag <%d> Invalid", mgfHashFlag);
        }

        if(data == null)
        {
            log.error("Value of parameter data Invalid, cannot be null.");
            throw new TAException("Value of parameter data Invalid, cannot be null.");
        }

        if(signatureData == null)
        {
            log.error("Value of parameter signature Invalid, cannot be null.");
            throw new TAException("Value of parameter signature Invalid, cannot be null.");
        }

         byte[] message = null;
        Bytes buffer = null;
        if (key instanceof Integer) {
            if ((int) key > 64 || (int) key < 1) {
                String info = "Value of parameter rsaKey Invalid, between '1' and '64'";
                log.error(info);
                throw new TAException(info);
            }

            if (paddingMode == 2) {
                buffer = SJJ1310.Commands.CommandEY.packageBuffer(String.format("%02d01%02d01%02d%02d", rsaLeng, paddingMode, mgfHashFlag, OAEPdata.length).getBytes(),
                        OAEPdata, ";".getBytes(), String.format("%04d", signatureData.length).getBytes(), signatureData,
                        ";".getBytes(),
                        String.format("%04d", data.length).getBytes(),
                        data);
                buffer.writeString(String.format(";K%04d", (int) key));
                message = buffer.getBytes();
            } else {
                // Without OAEP, the MGF and OAEP fields are left out and the signature length
                // follows straight after the padding mode.
                buffer = SJJ1310.Commands.CommandEY.packageBuffer(String.format("%02d01%02d", rsaLeng, paddingMode).getBytes(),
                        String.format("%04d", signatureData.length).getBytes(), signatureData,
                        ";".getBytes(),
                        String.format("%04d", data.length).getBytes(),
                        data);
                buffer.writeString(String.format(";K%04d", (int) key));
                message = buffer.getBytes();
            }
        } else if (key instanceof byte[]) {
            if (paddingMode == 2) {
                buffer = SJJ1310.Commands.CommandEY.packageBuffer(String.format("%02d01%02d01%02d%02d", rsaLeng, paddingMode, mgfHashFlag, OAEPdata.length).getBytes(),
                        OAEPdata, ";".getBytes(), String.format("%04d", signatureData.length).getBytes(), signatureData,
                        ";".getBytes(),
                        String.format("%04d", data.length).getBytes(),
                        data);
                buffer.appendBuffer(";K9999".getBytes(), (byte[]) key);
                message = buffer.getBytes();
            } else {
                buffer = SJJ1310.Commands.CommandEY.packageBuffer(String.format("%02d01%02d", rsaLeng, paddingMode).getBytes(),
                        String.format("%04d", signatureData.length).getBytes(), signatureData,
                        ";".getBytes(),
                        String.format("%04d", data.length).getBytes(),
                        data);
                buffer.appendBuffer(";K9999".getBytes(), (byte[]) key);
                message = buffer.getBytes();
            }
        }else{
            log.error("Type of parameter rsaKey Invalid, 'int' or 'byte[]'.");
            throw new TAException("Type of parameter rsaKey Invalid, 'int' or 'byte[]'.");
        }

        byte[] response = comm.buffSwap(message);
        int code;
        if((code = SJJ1310.Commands.CommandEY.checkResponse(response)) == 0)
        {
            return true;
        }else if(code == 1){
            // A code of 1 means the signature was not valid. This method returns false without
            // logging, unlike rsaVerifySignature.
            return false;
        }else{
            log.error(SJJ1310.ErrorCodes.getInstance(code), "Failed.");
            log.debug("Message %s", message);
            log.debug("Response %s", response);
            throw new TAException(SJJ1310.ErrorCodes.getInstance(code), "Failed.");
        }
    }

    // 产生SM2签名
    public byte[] E5_genSM2Signature_1(byte[] userId, byte[] data, int index, byte[] key, byte[] rootKey, int type) throws TAException
    {
        // A null user ID is treated as empty, so the frame carries a user ID length of "0000".
        if(userId == null){
            userId = new byte[] {};
        }

        if(userId.length > 32)
        {
            log.error("Length of parameter userId <%d> Invalid.", userId.length);
            throw new TAException("Length of parameter userId <%d> Invalid.", userId.length);
        }

        // Data is capped at 1984 bytes. Data must not be null, because its length is read with no
        // check first.
        if(data.length > 1984)
        {
            log.error("Length of parameter data <%d> Invalid.", data.length);
            throw new TAException("Length of parameter data <%d> Invalid.", data.length);
        }

        // && binds tighter than ||, so this accepts 1..64 or exactly 9999. Every other index is
        // rejected.
        if(index < 1 || index > 64 && index != 9999)
        {
            log.error("Value of parameter SM2Index <%d> Invalid.", index);
            throw new TAException("Value of parameter SM2Index <%d> Invalid.", index);
        }


        if(index == 9999)
        {
        // A byte[] never equals a String, so the equals("") check never matches. Only null is
        // caught here, and an empty array passes.
        if(key == null || key.equals(""))
        {
            int keyLength = key == null ? 0 : key.length;
            log.error("Value of parameter SM2PublicKey <%d> Invalid.", keyLength);
            throw new TAException("Value of parameter SM2PublicKey <%d> Invalid.", keyLength);
        }


        if(rootKey == null || rootKey.equals(""))
        {
            int rootKeyLength = rootKey == null ? 0 : rootKey.length;
            log.error("Value of parameter privateKey <%d> Invalid.", rootKeyLength);
            throw new TAException("Value of parameter privateKey <%d> Invalid.", rootKeyLength);
        }
    }

   if(type !=0 && type !=1){
            log.error("Value of parameter codeFormat <%d> Invalid.", type);
            throw new TAException("Value of parameter codeFormat <%d> Invalid.", type);
        }

        byte[] message = null;
        Bytes buffer = null;

        if(index == 9999)
        {

            // The header is "20", then "07", then the four-digit user ID length. The two fixed
            // values are sent as given.
            buffer = SJJ1310.Commands.CommandE5.packageBuffer("%s%s%04d", String.valueOf(20), String.format("%02d", 7),
                    userId.length);// 用户ID长度
            buffer.writeBytes(userId);      //ID
            buffer.writeString(";");//分隔符
            buffer.writeString("%04d", data.length); //数据长度
            buffer.writeBytes(data);             //数据
            buffer.writeString(";");//分隔符
            buffer.writeString("K");//索引类型
            buffer.writeString(String.format("%04d", index));
            // With index 9999 the public key bytes follow "K9999" with no length prefix. The
            // private key after it does carry a four-digit length.
            buffer.writeBytes(key);
            buffer.writeString("%04d",rootKey.length);     //私钥长度
            buffer.writeBytes(rootKey);
            // The one-digit type flag (0 or 1) ends the frame in both branches.
            buffer.writeString("%1d", type);
        }else{

            buffer = SJJ1310.Commands.CommandE5.packageBuffer("%s%s%04d", String.valueOf(20), String.format("%02d", 7), userId.length);// 用户ID长度
            buffer.writeBytes(userId);      //ID
            buffer.writeString(";");
            buffer.writeString("%04d", data.length);
            buffer.writeBytes(data);
            buffer.writeString(";");//分隔符
            buffer.writeString("K");//索引类型
            buffer.writeString(String.format("%04d", index));
            buffer.writeString("%1d", type);
        }

        message = buffer.getBytes();
        int code;
        byte[] response = comm.buffSwap(message);
        if ((code = SJJ1310.Commands.CommandE5.checkResponse(response)) != 0)
        {
            log.error(SJJ1310.ErrorCodes.getInstance(code), "Failed.");
            log.debug("Message %s", message);
            log.debug("Response %s", response);
            throw new TAException(SJJ1310.ErrorCodes.getInstance(code), "Failed.");
        } else {
            buffer = new Bytes(response);
            buffer.setOffset(4);
            // This parses the four-character length as text with Integer.parseInt. A non-digit
            // field throws NumberFormatException rather than TAException.
            int signatureLength = Integer.parseInt(buffer.ReadString(4));

            byte[] signatureData = buffer.ReadByteArray();
            // A null or mismatched signature body is treated as a malformed response.
            if(signatureData == null || signatureData.length != signatureLength)
            {
                log.error("Response Buffer abnormal.");
                log.debug("Message %s", message);
                log.debug("Response %s", response);
                throw new TAException("Response Buffer abnormal.");
            }

            return signatureData;
        }
    }

}
