/*
 * Wraps the request/response command set of a cryptographic device. Each public method checks its
 * arguments and starts a request buffer from a command definition. It then appends ASCII decimal
 * length fields, raw bytes, ';' separators and a key selector: "K" plus a four-digit stored index,
 * or "K9999" followed by key bytes supplied inline. The request goes through the inherited comm
 * channel, the response code is checked, and result fields are read from byte 4 onward. The hash
 * methods form a chain: the context returned by hashInit goes into hashUpdate, whose returned
 * context goes into the next hashUpdate or into hashFinal.
 */
package cn.torbenia.baseapi.SJJ1310;

import cn.torbenia.duty.Communication;
import cn.torbenia.duty.ErrorCodes;
import cn.torbenia.duty.drivers.SJJ1310;
import cn.torbenia.exceptions.TAException;
import cn.torbenia.kits.Forms;
import cn.torbenia.structures.Bytes;

import java.util.ArrayList;

/**
 * 设备调用方法实现类
 */
public class HardDefine extends cn.torbenia.baseapi.HardDefine {
  /**
   * Lazily created process-wide instance, assigned only by getInstance(String); the public
   * no-argument constructor creates separate objects that never land here.
   */
  public static HardDefine instance = null;
  public static int MQ_group = 0xFFF;
  public static int MU_group = 0xFFF;

  /**
   * Private so that a configuration-based instance is normally obtained through getInstance, which
   * builds it at most once.
   */
  private HardDefine(String configPath) throws TAException {
    super(configPath);
  }

  /**
   * Builds an instance through the base class's no-argument path; such objects are not stored in
   * the shared instance field.
   */
  public HardDefine() {
    super();
  }

  /**
   * Supplies the model string that the base class keeps in driverModel for this device family.
   */
  @Override
  protected void setDriverModel() {
    this.driverModel = "SJJ1310";
  }

  /**
   * Synchronized so that two threads that both find instance null cannot each construct one.
   * configPath only matters on the first successful call; later calls return the existing object
   * and ignore the argument.
   */
  public static synchronized HardDefine getInstance(String configPath) throws TAException {

    if (instance == null) {

      instance = new HardDefine(configPath);
    }
    // Logs on every call, including calls that return the already existing instance.
    instance.log.info("Instance: " + instance.toString());
    return instance;

  }

  /**
   * Sends the parameterless NC request and returns the text that follows the four-byte response
   * header. A nonzero checked code is mapped to a device error and thrown after the request and
   * response bytes are logged at debug level.
   */
  public String getDeviceInfo() throws TAException {

    Bytes sendMsg = SJJ1310.Commands.CommandNC.packageBuffer();
    byte[] message = sendMsg.getBytes();
    // 获取密码卡版本及序列号
    byte[] getLog1 = comm.buffSwap(message);

    int code = SJJ1310.Commands.CommandNC.checkResponse(getLog1);
    if (code != 0) {

      log.error(SJJ1310.ErrorCodes.getInstance(code), "Get Device info Failed.");
      log.debug("Message %s", message);
      log.debug("Response %s", getLog1);
      throw new TAException(SJJ1310.ErrorCodes.getInstance(code), "Get Device info Failed.");
    }

    // Skips the four header bytes and decodes the rest with the platform default charset. A
    // response shorter than four bytes would make the length negative and fail inside the String
    // constructor rather than with a TAException.
    String ret = new String(getLog1, 4, getLog1.length - 4);

    return ret;

  }

  // 功能：初始化hash 初始化hash运算，产生hash运算中间数据

  public byte[] hashInit(int hashFlag, byte[] userID, byte[] publicKey) throws TAException {

    // The user ID and public key are only sent for flag 20. For every other flag they are replaced
    // by empty arrays, so values passed with, say, flag 5 are silently ignored.
    byte[] idd = userID;
    byte[] pubb = publicKey;
    if (hashFlag != 20) {
      idd = new byte[0];
      pubb = new byte[0];
    } else {
      // For flag 20 without a public key, both fields become the four ASCII characters "0000".
      // This later selects the branch that writes two zero lengths.
      if (pubb == null) {
        hashFlag = 20;
        idd = "0000".getBytes();
        pubb = "0000".getBytes();
      }
    }

    // Whitelist of accepted flags: 1, 2, 3, 5, 6, 7, 8 and 20. Anything else, for example 4 or 9,
    // is rejected before any request is built.
    switch (hashFlag) {
      case 1:
      case 2:
      case 3:
      case 5:
      case 6:
      case 7:
      case 8:
      case 20:

        break;

      default:
        log.error("Value of parameter hashAlgFlag <%d> Invalid.", hashFlag);
        throw new TAException("Value of parameter hashAlgFlag <%d> Invalid.", hashFlag);

    }

    // The user ID may be at most 32 bytes; with non-20 flags it is always empty here, so the check
    // only bites for flag 20.
    if (idd.length > 32) {
      log.error("Length of parameter userId <%d> Invalid.", idd.length);
      throw new TAException("Length of parameter userId <%d> Invalid.", idd.length);
    }

    // The flag is sent as two decimal digits, so 5 becomes "05" and 20 stays "20".
    Bytes sendMsg = SJJ1310.Commands.CommandH1.packageBuffer("%02d", hashFlag);

    // With flag 20 and a key longer than four bytes, the request carries a length-prefixed ID and
    // key. A 16-byte ID and 64-byte key give "0016", the ID bytes, "0064" and the key bytes.
    if (hashFlag == 20 && pubb.length > 4) {

      sendMsg.writeString("%04d", idd.length);
      sendMsg.writeBytes(idd);
      sendMsg.writeString("%04d", pubb.length);
      sendMsg.writeBytes(pubb);
    } else {
      // Exactly four bytes (the "0000" placeholder case, or any four-byte key) sends "00000000",
      // that is two zero lengths with no data. Flag 20 with a 0–3 byte key appends nothing.
      if (hashFlag == 20 && pubb.length == 4) {
        sendMsg.writeString("0000");
        sendMsg.writeString("0000");
      }
    }
    byte[] message = sendMsg.getBytes();

    byte[] getLog1 = comm.buffSwap(message);

    int returncode = SJJ1310.Commands.CommandH1.checkResponse(getLog1);
    if (returncode != 0) {

      log.error(SJJ1310.ErrorCodes.getInstance(returncode), "Failed.");
      log.debug("Message %s", message);
      log.debug("Response %s", getLog1);
      throw new TAException(SJJ1310.ErrorCodes.getInstance(returncode), "Failed.");
    }

    // Response body after the header: a four-character decimal length followed by the hash context
    // bytes.
    Bytes serial = new Bytes(getLog1);
    serial.setOffset(4);

    // A negative parsed length is treated as a malformed response.
    int len = serial.ReadInteger(4, 10);
    if (len < 0) {
      log.error("Response Buffer abnormal.");
      log.debug("Message %s", message);
      log.debug("Response %s", getLog1);
      throw new TAException("Response Buffer abnormal.");
    }

    // Reads everything left in the response. Its size must equal the declared length, so both
    // truncated and padded responses are rejected.
    byte[] result = serial.ReadByteArray();
    if (len != result.length) {
      log.error("Response Buffer abnormal.");
      log.debug("Message %s", message);
      log.debug("Response %s", getLog1);
      throw new TAException("Response Buffer abnormal.");
    }

    return result;
  }

  // 功能：更新hash运行中间值

  public byte[] hashUpdate(byte[] hashContext, byte[] message) throws TAException {

    // Both the context from the previous hash step and the data chunk must be non-null.
    if (hashContext == null) {

      log.error("Parameter hashContext=<null> Invalid.");
      throw new TAException("Parameter hashContext=<null> Invalid.");
    }

    if (message == null) {

      log.error("Parameter hashContext=<null> Invalid.");
      throw new TAException("Parameter hashContext=<null> Invalid.");
    }

    // At most 4096 bytes per call. Longer input is fed in slices, each call receiving the context
    // returned by the one before.
    if (message.length > 4096) {
      log.error("Length of parameter data <%d> Invalid.", message.length);
      throw new TAException("Length of parameter data <%d> Invalid.", message.length);
    }

    Bytes sendMsg = SJJ1310.Commands.CommandH2.packageBuffer();

    // Request body is context length, context, data length, data. A 32-byte context and 100 bytes
    // of data give "0032" + context + "0100" + data.
    sendMsg.appendBuffer(String.format("%04d", hashContext.length).getBytes(), hashContext,
        String.format("%04d", message.length).getBytes(), message);

    byte[] message11 = sendMsg.getBytes();

    byte[] getLog1 = comm.buffSwap(message11);

    int code = SJJ1310.Commands.CommandH2.checkResponse(getLog1);
    if (code != 0) {

      log.error(SJJ1310.ErrorCodes.getInstance(code), "Failed.");
      log.debug("Message %s", message11);
      log.debug("Response %s", getLog1);
      throw new TAException(SJJ1310.ErrorCodes.getInstance(code), "Failed.");
    }

    Bytes serial = new Bytes(getLog1);
    serial.setOffset(4);

    // Same response layout as hashInit: the returned array is the new context and replaces the
    // caller's previous one.
    int len = serial.ReadInteger(4, 10);
    if (len < 0) {
      log.error("Response Buffer abnormal.");
      log.debug("Message %s", message11);
      log.debug("Response %s", getLog1);
      throw new TAException("Response Buffer abnormal.");
    }

    byte[] result = serial.ReadByteArray();
    if (len != result.length) {
      log.error("Response Buffer abnormal.");
      log.debug("Message %s", message11);
      log.debug("Response %s", getLog1);
      throw new TAException("Response Buffer abnormal.");
    }

    return result;

  }

  // 功能：结束hash运算，返回hash运算结果

  public byte[] hashFinal(byte[] hashContext) throws TAException {

    // Expects the context from the last hashUpdate or from hashInit. It must be non-null, since
    // its length is read directly when the request is built.
    Bytes sendMsg = SJJ1310.Commands.CommandH3.packageBuffer();

    // Request body is the four-digit context length followed by the context, for example "0032"
    // and then 32 context bytes.
    sendMsg.appendBuffer(String.format("%04d", hashContext.length).getBytes(), hashContext);

    byte[] message = sendMsg.getBytes();

    byte[] getLog1 = comm.buffSwap(message);

    int code = SJJ1310.Commands.CommandH3.checkResponse(getLog1);
    if (code != 0) {

      log.error(SJJ1310.ErrorCodes.getInstance(code), "Failed.");
      log.debug("Message %s", message);
      log.debug("Response %s", getLog1);
      throw new TAException(SJJ1310.ErrorCodes.getInstance(code), "Failed.");
    }
    // 返回结果长度2H
    Bytes serial = new Bytes(getLog1);
    serial.setOffset(4);

    // The digest length is a two-character field here, unlike the four characters used for
    // contexts. A 32-byte digest arrives as "32" followed by 32 bytes, so at most 99 bytes can be
    // described.
    int len = serial.ReadInteger(2, 10);
    if (len < 0) {
      log.error("Response Buffer abnormal.");
      log.debug("Message %s", message);
      log.debug("Response %s", getLog1);
      throw new TAException("Response Buffer abnormal.");
    }

    byte[] result = serial.ReadByteArray();
    if (len != result.length) {
      log.error("Response Buffer abnormal.");
      log.debug("Message %s", message);
      log.debug("Response %s", getLog1);
      throw new TAException("Response Buffer abnormal.");
    }

    return result;

  }



  // 功能：产生RSA的公私钥对

  public ArrayList<byte[]> genRSAKeyPair(int keyGenMode, int keyLength, int eHashFlag, int e,
      int keySoreIndex, String SoreKeyLabel) throws TAException {



    // Only an upper bound is enforced on the mode, so any value up to 2, including negatives, is
    // passed on as one digit.
    if (keyGenMode > 2) {
      log.error("Value of parameter keyUsage <%d> Invalid.", keyGenMode);

      throw new TAException("Value of parameter keyUsage <%d> Invalid.", keyGenMode);
    }

    // Modulus size must be 1024 to 2048 bits in steps of 8; 1030, for instance, fails the modulo
    // test.
    if (keyLength < 1024 || keyLength > 2048 || keyLength % 8 != 0) {

      log.error("Value of parameter keyLen <%d> Invalid.", keyLength);

      throw new TAException("Value of parameter keyLen <%d> Invalid.", keyLength);
    }

    // Only the public exponents 3 and 65537 are accepted.
    if (e != 3 && e != 65537) {

      log.error("Value of parameter exponent <%d> Invalid.", e);

      throw new TAException("Value of parameter exponent <%d> Invalid.", e);
    }

    // Storage index 0..64; 0 means the pair is returned but not stored on the device.
    if (keySoreIndex > 64 || keySoreIndex < 0) {

      log.error("Value of parameter storeIndex<%d> Invalid.", keySoreIndex);

      throw new TAException("Value of parameter storeIndex<%d> Invalid.", keySoreIndex);
    }

    // Fixed-width header: one digit for mode, four for bits, two for eHashFlag, then the byte
    // count of the exponent encoding. Mode 1 with 2048 bits and flag 0 starts "1204800". eHashFlag
    // is not range-checked, and values above 99 widen the field.
    Bytes sendMsg = SJJ1310.Commands.CommandEI.packageBuffer("%1d%04d%02d%04d", keyGenMode, keyLength, eHashFlag,
        Forms.int2bytes(e).length);

    // The exponent bytes produced by Forms.int2bytes follow the count that was written from the
    // same conversion, so the two always agree.
    sendMsg.appendBuffer(Forms.int2bytes(e));
    // 索引为0时不存储密钥对
    if (keySoreIndex != 0) {
      // A null label becomes empty and labels over 16 characters are cut to 16. Index 5 with label
      // "pay" appends "K000503pay".
      if (SoreKeyLabel == null) {
        SoreKeyLabel = new String();
      } else if (SoreKeyLabel.length() > 0x10) {
        SoreKeyLabel = SoreKeyLabel.substring(0, 0x10);
      }
      sendMsg.writeString("K%04d%02d%s", keySoreIndex, SoreKeyLabel.length(), SoreKeyLabel);
    }

    byte[] message = sendMsg.getBytes();
    byte[] getLog1 = comm.buffSwap(message);
    int code = SJJ1310.Commands.CommandEI.checkResponse(getLog1);

    if (code != 0) {

      log.error(SJJ1310.ErrorCodes.getInstance(code), "Failed.");
      log.debug("Message %s", message);
      log.debug("Response %s", getLog1);
      throw new TAException(SJJ1310.ErrorCodes.getInstance(code), "Failed.");
    }

    ArrayList<byte[]> list = new ArrayList<byte[]>();
    Bytes serial = new Bytes(getLog1);
    serial.setOffset(4);

    // The first field's size comes from its DER header via calcDerBuffLength, the same read
    // getRsaPublicKey uses. The second field is a four-character length followed by that many
    // bytes. The list always holds these two entries in that order.
    list.add(serial.ReadByteArray(serial.calcDerBuffLength()));
    list.add(serial.ReadByteArray(serial.ReadInteger(4)));
    return list;

  }



  public byte[] getRsaPublicKey(int keySotreIndex) throws TAException {


    // Accepts 0..64, the same range the key generation methods use for storage indexes.
    if (keySotreIndex > 64 || keySotreIndex < 0) {

      log.error("Value of parameter keyIndex<%d> Invalid.", keySotreIndex);

      throw new TAException("Value of parameter keyIndex<%d> Invalid.", keySotreIndex);
    }


    // The index is sent as "K" plus four digits, so 7 becomes "K0007".
    Bytes sendMsg =
        SJJ1310.Commands.CommandER.packageBuffer("K%04d", keySotreIndex);

    byte[] message = sendMsg.getBytes();

    byte[] getLog1 = comm.buffSwap(message);


    int code = SJJ1310.Commands.CommandER.checkResponse(getLog1);


    if (code != 0) {

      log.error(SJJ1310.ErrorCodes.getInstance(code), "Failed.");
      log.debug("Message %s", message);
      log.debug("Response %s", getLog1);
      throw new TAException(SJJ1310.ErrorCodes.getInstance(code), "Failed.");
    }

    Bytes serial = new Bytes(getLog1);
    serial.setOffset(4);


    // Returns exactly one DER structure measured from its own header; any bytes after it in the
    // response are ignored.
    return serial.ReadByteArray(serial.calcDerBuffLength());

  }

  public ArrayList<byte[]> generateSm2KeyPair(int keyGenMode, int keyStoreIndex,
      String keyStoreLabel) throws TAException {

    // Storage index 0..64; 0 requests a pair that is returned but not stored.
    if (keyStoreIndex > 64 || keyStoreIndex < 0) {

      log.error("Value of parameter storeIndex<%d> Invalid.", keyStoreIndex);

      throw new TAException("Value of parameter storeIndex<%d> Invalid.", keyStoreIndex);

    }

    // keyGenMode is not validated and is written as two digits, for example 7 gives "07".
    Bytes sendMsg =
        SJJ1310.Commands.CommandE7.packageBuffer("%02d", keyGenMode);

    // 索引为0时不存储密钥对
    if (keyStoreIndex != 0) {
      // Same label rule as RSA generation: null becomes empty and the label is capped at 16
      // characters, then "K", the four-digit index, the two-digit label length and the label are
      // appended.
      if (keyStoreLabel == null) {
        keyStoreLabel = new String();
      } else if (keyStoreLabel.length() > 0x10) {
        keyStoreLabel = keyStoreLabel.substring(0, 0x10);
      }
      sendMsg.writeString("K%04d%02d%s", keyStoreIndex, keyStoreLabel.length(), keyStoreLabel);
    }

    byte[] message = sendMsg.getBytes();

    byte[] getLog1 = comm.buffSwap(message);


    int code = SJJ1310.Commands.CommandE7.checkResponse(getLog1);

    if (code != 0) {

      log.error(SJJ1310.ErrorCodes.getInstance(code), "Failed.");
      log.debug("Message %s", message);
      log.debug("Response %s", getLog1);
      throw new TAException(SJJ1310.ErrorCodes.getInstance(code), "Failed.");
    }

    ArrayList<byte[]> list = new ArrayList<byte[]>();
    Bytes serial = new Bytes(getLog1);
    serial.setOffset(4);
    // Parsed exactly like the RSA pair: a DER structure sized from its header, then a field with a
    // four-character length prefix.
    list.add(serial.ReadByteArray(serial.calcDerBuffLength()));
    list.add(serial.ReadByteArray(serial.ReadInteger(4)));
    return list;


  }

  // 功能：使用RSA私钥生成签名，使用内置和外部的私钥

  public byte[] rsaGenerateSignature(Object rsaKey, int paddingMode, int hashType, byte[] data)
      throws TAException {

    // Hash type must be 1..8 and padding 0 or 1; this overload has no OAEP-style mode.
    if (hashType < 1 || hashType > 8) {
      log.error("Value of parameter hashFlag Invalid, between '1' and '8'.",
          hashType);
      throw new TAException("Value of parameter hashFlag Invalid, between '1' and '8'.", hashType);
    }

    if (paddingMode != 0 && paddingMode != 1) {
      log.error("Value of parameter padFlag Invalid, '0' or '1'.", paddingMode);
      throw new TAException("Type of parameter rsaKey Invalid, '0' or '1'.", paddingMode);
    }

    if (data == null) {
      log.error("Value of parameter data Invalid, cannot be null.");
      throw new TAException("Value of parameter data Invalid, cannot be null.");
    }

    // Request prefix: two-digit hash type, a literal "01", two-digit padding, four-digit data
    // length, the data and ';'. Hash 2 with padding 1 over 32 bytes gives "020101" + "0032" + data
    // + ";".
    Bytes sendMsg = SJJ1310.Commands.CommandEW.packageBuffer(
        String.format("%02d01%02d%04d", hashType, paddingMode, data.length).getBytes(), data,
        ";".getBytes());

    byte[] message = null;

    // An Integer selects a stored key and must be 1..64. A byte[] is sent inline after "K9999"
    // with a four-digit length. Any other type, including null, is rejected.
    if (rsaKey instanceof Integer) {
      int d = (Integer) rsaKey;
      if (d > 64 || d < 1) {

        log.error("Value of parameter rsaKey Invalid, between '1' and '64'");

        throw new TAException("Value of parameter rsaKey Invalid, between '1' and '64'");
      }

      sendMsg.writeString(String.format("K%04d", d));


      message = sendMsg.getBytes();

    } else if (rsaKey instanceof byte[]) {
      byte[] key = (byte[]) rsaKey;
      sendMsg.appendBuffer(String.format("K9999%04d", key.length).getBytes(), key);
      message = sendMsg.getBytes();

    } else {
      log.error("Type of parameter rsaKey Invalid, 'int' or 'byte[]'.");
      throw new TAException("Type of parameter rsaKey Invalid, 'int' or 'byte[]'.");
    }

    byte[] getLog1 = comm.buffSwap(message);

    int code = SJJ1310.Commands.CommandEW.checkResponse(getLog1);


    if (code != 0) {

      log.error(SJJ1310.ErrorCodes.getInstance(code), "Generate random Failed.");
      log.debug("Message %s", message);
      log.debug("Response %s", getLog1);
      throw new TAException(SJJ1310.ErrorCodes.getInstance(code), "Generate random Failed.");
    }

    Bytes serial = new Bytes(getLog1);
    serial.setOffset(4);

    // The signature is preceded by a four-character length, which must match the number of
    // remaining bytes exactly.
    int keyRandomLength = serial.ReadInteger(4);
    byte[] result = serial.ReadByteArray();
    if (result.length != keyRandomLength) {
      log.error("Response Buffer abnormal.");
      log.debug("Message %s", message);
      log.debug("Response %s", getLog1);
      throw new TAException("Response Buffer abnormal.");
    }

    return result;

  }

  /**
   * Extends signing with padding mode 2, which also sends an MGF hash flag and the OAEPdata bytes
   * ahead of the data.
   */
  public byte[] rsaGenerateSignature(int hashType, int paddingMode, int mgfHashFlag, byte[] OAEPdata,
      byte[] hashAndOrigindata, char encryptData, Object rsaKey) throws TAException {
    if (hashType < 1 || hashType > 8) {
      log.error("Value of parameter hashFlag Invalid, between '1' and '8'.");
      throw new TAException("Value of parameter hashFlag Invalid, between '1' and '8'.");
    }

    if (paddingMode != 0 && paddingMode != 1 && paddingMode != 2) {
      log.error("Value of parameter padFlag Invalid, '0' or '1' or '2'.");
      throw new TAException("Value of parameter rsaKey Invalid, '0' or '1' or '2'.");
    }


    // In mode 2 the MGF flag must be 1, 2, 5, 6, 7 or 8, and OAEPdata must be non-null and at most
    // 99 bytes because its length travels in two digits. Other modes skip both checks.
    if (paddingMode == 2) {
      switch (mgfHashFlag) {
        case 1:
        case 2:
        case 5:
        case 6:
        case 7:
        case 8:

          if (OAEPdata.length > 99) {
            log.error("Length of parameter OAEPdata <%d> Invalid ",
                OAEPdata.length);
            throw new TAException("Length of parameter OAEPdata <%d> Invalid ", OAEPdata.length);
          }
          break;

        default:

          log.error("Value of parameter MGFHashFlag Invalid, '1' or '2' or '5'or '6'or '7'or '8'.",
              mgfHashFlag);
          throw new TAException(
              "Type of parameter MGFHashFlag Invalid, '1' or '2' or '5'or '6'or '7'or '8'.",
              mgfHashFlag);

      }

    }


    if (hashAndOrigindata == null) {
      log.error("Value of parameter data Invalid, cannot be null.");
      throw new TAException("Value of parameter data Invalid, cannot be null.");
    }

    if (encryptData != 'K' && encryptData != ' ') {
      log.error("Value of parameter keyIndexFlag Invalid, 'K' or ' '.");
      throw new TAException("Value of parameter keyIndexFlag Invalid, 'K' or ' '.");

    }


    byte[] message = null;

    Bytes sendMsg;
    if (rsaKey instanceof Integer) {
      // Mode 2 layout: "hh01pp01mm", the two-digit OAEP length, the OAEP bytes and ';', then the
      // four-digit data length, the data and ';', then the key. Hash 2, MGF 2 and a 10-byte
      // OAEPdata start "020102010210".
      if (paddingMode == 2) {
        sendMsg = SJJ1310.Commands.CommandEW.packageBuffer(String.format("%02d01%02d01%02d%02d", hashType,
            paddingMode, mgfHashFlag, OAEPdata.length).getBytes());
        sendMsg.writeBytes(OAEPdata);
        sendMsg.writeString(";");
        sendMsg.writeString("%04d", hashAndOrigindata.length);
        sendMsg.writeBytes(hashAndOrigindata);
        sendMsg.writeString(";");
        // Stored key: the integer is formatted as "K" plus four digits after the trailing ';'.
        int d = (Integer) rsaKey;
        sendMsg.writeString(String.format("K%04d", d));
        message = sendMsg.getBytes();

      } else {
        // Modes 0 and 1 use the same layout as the four-argument overload: the header, data
        // length, data and ';', followed by the key selector.
        sendMsg = SJJ1310.Commands.CommandEW.packageBuffer(
            String.format("%02d01%02d%04d", hashType, paddingMode, hashAndOrigindata.length)
                .getBytes(),
            hashAndOrigindata, ";".getBytes());
        int d = (Integer) rsaKey;
        sendMsg.writeString(String.format("K%04d", d));
        message = sendMsg.getBytes();

      }
    } else if (rsaKey instanceof byte[]) {
      if (paddingMode == 2) {
        sendMsg = SJJ1310.Commands.CommandEW.packageBuffer(String.format("%02d01%02d01%02d%02d", hashType,
            paddingMode, mgfHashFlag, OAEPdata.length).getBytes());
        sendMsg.writeBytes(OAEPdata);
        sendMsg.writeString(";");
        sendMsg.writeString("%04d", hashAndOrigindata.length);
        sendMsg.writeBytes(hashAndOrigindata);
        sendMsg.writeString(";");
        byte[] key = (byte[]) rsaKey;
        // Inline key: "K9999", a four-digit byte count and the key bytes, identical in both
        // padding branches.
        sendMsg.appendBuffer(String.format("K9999%04d", key.length).getBytes(), key);
        message = sendMsg.getBytes();

      } else {
        sendMsg = SJJ1310.Commands.CommandEW.packageBuffer(
            String.format("%02d01%02d%04d", hashType, paddingMode, hashAndOrigindata.length)
                .getBytes(),
            hashAndOrigindata, ";".getBytes());
        byte[] key = (byte[]) rsaKey;
        sendMsg.appendBuffer(String.format("K9999%04d", key.length).getBytes(), key);
        message = sendMsg.getBytes();

      }
    } else {
      log.error("Type of parameter rsaKey Invalid, 'int' or 'byte[]'.");
      throw new TAException("Type of parameter rsaKey Invalid, 'int' or 'byte[]'.");
    }

    byte[] getLog1 = comm.buffSwap(message);

    int code = SJJ1310.Commands.CommandEW.checkResponse(getLog1);


    if (code != 0) {

      log.error(SJJ1310.ErrorCodes.getInstance(code), "Generate random Failed.");
      log.debug("Message %s", message);
      log.debug("Response %s", getLog1);
      throw new TAException(SJJ1310.ErrorCodes.getInstance(code), "Generate random Failed.");
    }

    Bytes serial = new Bytes(getLog1);
    serial.setOffset(4);

    // Same response parsing as the other signing overload: a four-character length that must equal
    // the remaining byte count.
    int keyRandomLength = serial.ReadInteger(4);
    byte[] result = serial.ReadByteArray();
    if (result.length != keyRandomLength) {
      log.error("Response Buffer abnormal.");
      log.debug("Message %s", message);
      log.debug("Response %s", getLog1);
      throw new TAException("Response Buffer abnormal.");
    }

    return result;

  }

  /**
   * Verifies with padding 0 or 1 only; both the data and the signature must be non-null.
   */
  public boolean rsaVerifySignature(Object rsaKey, int paddingMode, int hashFlag, byte[] data,
      byte[] signdata) throws TAException {

    if (hashFlag < 1 || hashFlag > 8) {
      log.error("Value of parameter hashFlag Invalid, between '1' and '8'.");
      throw new TAException("Value of parameter hashFlag Invalid, between '1' and '8'.");
    }

    if (paddingMode != 0 && paddingMode != 1) {
      log.error("Value of parameter paddingMode <%d> Invalid, '0' or '1'.");
      throw new TAException("Type of parameter paddingMode <%d> Invalid, '0' or '1'.");
    }

    if (data == null) {
      log.error("Value of parameter data Invalid, cannot be null.");
      throw new TAException("Value of parameter data Invalid, cannot be null.");
    }

    if (signdata == null) {
      log.error("Value of parameter signature Invalid, cannot be null.");
      throw new TAException("Value of parameter signature Invalid, cannot be null.");
    }

    // Request body: "hh01pp", the four-digit signature length, the signature and ';', then the
    // four-digit data length and the data. Hash 2, padding 0 and a 256-byte signature start
    // "020100" + "0256".
    Bytes sendMsg = SJJ1310.Commands.CommandEY.packageBuffer(String
        .format("%02d01%02d%04d", hashFlag, paddingMode, signdata.length).getBytes(), signdata,
        ";".getBytes(), String.format("%04d", data.length).getBytes(), data);

    byte[] message = null;

    if (rsaKey instanceof Integer) {
      int o = (Integer) rsaKey;
      if (o > 64 || o < 1) {

        log.error("Value of parameter rsaKey Invalid, between '1' and '64'");

        throw new TAException("Value of parameter rsaKey Invalid, between '1' and '64'");
      }

      // Stored key 1..64 appended as ";K" plus four digits, for example ";K0003".
      sendMsg.writeString(String.format(";K%04d", o));
      message = sendMsg.getBytes();


    } else if (rsaKey instanceof byte[]) {

      byte[] key = (byte[]) rsaKey;
      // An inline key follows ";K9999" with no length field, unlike inline keys for signing. The
      // device must therefore take the key's extent from its own encoding.
      sendMsg.appendBuffer(";K9999".getBytes(), key);
      message = sendMsg.getBytes();



    } else {
      log.error("Type of parameter rsaKey Invalid, 'int' or 'byte[]'.");
      throw new TAException("Type of parameter rsaKey Invalid, 'int' or 'byte[]'.");
    }

    byte[] getLog = comm.buffSwap(message);

    // 返回码1表示验签不通过
    int code = SJJ1310.Commands.CommandEY.checkResponse(getLog);
    // Three outcomes: 0 returns true, 1 returns false after logging, and any other code throws. A
    // false result is thus distinct from a device failure.
    if (code == 0) {
      return true;
    } else if (code == 1) {
      log.error(SJJ1310.ErrorCodes.getInstance(code), "Failed.");
      log.debug("Message %s", message);
      log.debug("Response %s", getLog);
      return false;

    } else {
      log.error(SJJ1310.ErrorCodes.getInstance(code), "Failed.");
      log.debug("Message %s", message);
      log.debug("Response %s", getLog);
      throw new TAException(SJJ1310.ErrorCodes.getInstance(code), "Failed.");
    }

  }

  /**
   * Verification counterpart of the seven-argument signing overload, adding padding mode 2 with
   * MGF flag and OAEPdata.
   */
  public boolean rsaVerifySignature(int hashType, int paddingMode, int mgfHashFlag, byte[] OAEPdata,
      byte[] signdata, byte[] hashAndOrigindata, char encryptData, Object rsaKey)
      throws TAException {


    if (hashType < 1 || hashType > 8) {
      log.error("Value of parameter hashFlag <%d> Invalid, between '1' and '8'.", hashType);
      throw new TAException("Value of parameter hashFlag <%d> Invalid, between '1' and '8'.",
          hashType);
    }

    if (paddingMode != 0 && paddingMode != 1 && paddingMode != 2) {
      log.error("Value of parameter padFlag Invalid, '0' or '1'.");
      throw new TAException("Type of parameter rsaKey Invalid, '0' or '1'.");
    }


    // mgfHashFlag and OAEPdata are checked only for padding mode 2; the other modes take the
    // case 1 path and send neither.
    switch (paddingMode == 2 ? mgfHashFlag : 1) {

      // Every path inside this case block returns or throws, so control never falls through into
      // default.
      case 1:
      case 2:
      case 5:
      case 6:
      case 7:
      case 8:
        // The OAEP length limit of 99 only applies in mode 2, and OAEPdata must then be non-null.
        if (paddingMode == 2 && OAEPdata.length > 99) {
          log.error("Length of parameter OAEPdata <%d> Invalid", OAEPdata.length);
          throw new TAException("Length of parameter OAEPdata <%d> Invalid", OAEPdata.length);
        }

        if (hashAndOrigindata == null) {
          log.error("Value of parameter data Invalid, cannot be null.");
          throw new TAException("Value of parameter data Invalid, cannot be null.");
        }

        if (signdata == null) {
          log.error("Value of parameter signature Invalid, cannot be null.");
          throw new TAException("Value of parameter signature Invalid, cannot be null.");
        }

        byte[] message = null;

        Bytes sendMsg = null;
        // An Integer key is range-checked to 1..64 before either layout is built, unlike the
        // seven-argument signing overload.
        if (rsaKey instanceof Integer) {
          int o = (Integer) rsaKey;
          if (o > 64 || o < 1) {

            log.error("Value of parameter rsaKey Invalid, between '1' and '64'");

            throw new TAException("Value of parameter rsaKey Invalid, between '1' and '64'");
          }
          if (paddingMode == 2) {
            // Mode 2 layout: "hh01pp01mm", the two-digit OAEP length, OAEPdata and ';', then the
            // length-prefixed signature and ';', then the length-prefixed data and ';', then "K"
            // plus four digits.
            sendMsg = SJJ1310.Commands.CommandEY.packageBuffer(String
                .format("%02d01%02d01%02d%02d", hashType, paddingMode, mgfHashFlag, OAEPdata.length)
                .getBytes(), OAEPdata, ";".getBytes());
            sendMsg.writeString("%04d", signdata.length);
            sendMsg.writeBytes(signdata);
            sendMsg.writeString(";");
            sendMsg.writeString("%04d", hashAndOrigindata.length);
            sendMsg.writeBytes(hashAndOrigindata);
            sendMsg.writeString(";");
            sendMsg.writeString(String.format("K%04d", o));
            message = sendMsg.getBytes();
          } else {
            // Modes 0 and 1 produce the same bytes as the five-argument overload: the "hh01pp"
            // header, then the length-prefixed signature and data, each followed by ';'.
            sendMsg = SJJ1310.Commands.CommandEY.packageBuffer(
                String.format("%02d01%02d", hashType, paddingMode).getBytes(),
                String.format("%04d", signdata.length).getBytes(), signdata, ";".getBytes());
            sendMsg.writeString("%04d", hashAndOrigindata.length);
            sendMsg.writeBytes(hashAndOrigindata);
            sendMsg.writeString(";");
            sendMsg.writeString(String.format("K%04d", o));
            message = sendMsg.getBytes();
          }

        } else if (rsaKey instanceof byte[]) {
          if (paddingMode == 2) {
            sendMsg = SJJ1310.Commands.CommandEY.packageBuffer(String
                .format("%02d01%02d01%02d%02d", hashType, paddingMode, mgfHashFlag, OAEPdata.length)
                .getBytes(), OAEPdata, ";".getBytes());
            sendMsg.writeString("%04d", signdata.length);
            sendMsg.writeBytes(signdata);
            sendMsg.writeString(";");
            sendMsg.writeString("%04d", hashAndOrigindata.length);
            sendMsg.writeBytes(hashAndOrigindata);
            byte[] bpublickey = (byte[]) rsaKey;
            // The inline public key follows ";K9999" without a length prefix, matching the
            // five-argument overload.
            sendMsg.appendBuffer(";K9999".getBytes(), bpublickey);
            message = sendMsg.getBytes();
          } else {
            sendMsg = SJJ1310.Commands.CommandEY.packageBuffer(
                String.format("%02d01%02d", hashType, paddingMode).getBytes(),
                String.format("%04d", signdata.length).getBytes(), signdata, ";".getBytes());
            sendMsg.writeString("%04d", hashAndOrigindata.length);
            sendMsg.writeBytes(hashAndOrigindata);
            byte[] bpublickey = (byte[]) rsaKey;
            sendMsg.appendBuffer(";K9999".getBytes(), bpublickey);
            message = sendMsg.getBytes();
          }

        } else {
          log.error("Type of parameter rsaKey Invalid, 'int' or 'byte[]'.");
          throw new TAException("Type of parameter rsaKey Invalid, 'int' or 'byte[]'.");
        }

        byte[] getLog = comm.buffSwap(message);



        int code = SJJ1310.Commands.CommandEY.checkResponse(getLog);
        // Code 1 returns false without logging here, whereas the five-argument overload logs it as
        // an error.
        if (code == 0) {
          return true;
        } else if (code == 1) {
          return false;
        } else {
          log.error(SJJ1310.ErrorCodes.getInstance(code), "Failed.");
          log.debug("Message %s", message);
          log.debug("Response %s", getLog);
          throw new TAException(SJJ1310.ErrorCodes.getInstance(code), "Failed.");
        }

      default:

        log.error("Value of parameter MGFHashFlag <%d> Invalid", mgfHashFlag);
        throw new TAException("Type of parameter MGFHashFlag <%d> Invalid", mgfHashFlag);

    }

  }

  public byte[] getSM2PublicKey(int keySestoreIndex) throws TAException {
    // Only stored keys 1..64 are accepted; there is no inline option for reading a public key.
    if (keySestoreIndex < 1 || keySestoreIndex > 64) {
      log.error("Value of parameter keyIndex <%04d> Invalid.", keySestoreIndex);
      throw new TAException("Value of parameter keyIndex <%04d> Invalid.", keySestoreIndex);
    }

    // Builds "K" followed by the four-digit index, for example "K0012" for index 12.
    Bytes sendMsg = SJJ1310.Commands.CommandE2.packageBuffer("K");
    sendMsg.writeString("%04d", keySestoreIndex);

    byte[] message = sendMsg.getBytes();
    byte[] getLog1 = comm.buffSwap(message);
    int code = SJJ1310.Commands.CommandE2.checkResponse(getLog1);


    if (code != 0) {

      log.error(SJJ1310.ErrorCodes.getInstance(code), "Failed.");
      log.debug("Message %s", message);
      log.debug("Response %s", getLog1);
      throw new TAException(SJJ1310.ErrorCodes.getInstance(code), "Failed.");
    }

    Bytes serial = new Bytes(getLog1);
    serial.setOffset(4);

    // Returns every byte after the header as the key; no length field is checked in this response.
    return serial.ReadByteArray();

  }

  public byte[] genSM2Signature(byte[] userid, byte[] message, int Index, byte[] pubKey,
      byte[] priKey, int signCodeFormat) throws TAException {

    // A null user ID is sent as an empty one (length "0000"); its length is capped at 32 bytes.
    if (userid == null) {
      userid = new byte[0];
    }

    if (userid.length > 32) {

      log.error("Length of parameter userId.length <%d> Invalid.", userid.length);
      throw new TAException("Length of parameter userId.length <%d> Invalid.", userid.length);
    }


    // Data is limited to 0x7c0 bytes, that is 1984.
    if (message.length > 0x7c0) {
      log.error("Value of parameter data.length <%d> Invalid.", message.length);
      throw new TAException("Value of parameter data.length <%d> Invalid.", message.length);
    }

    // 9999表示使用外部密钥
    if (Index < 1 || (Index > 64 && Index != 9999)) {
      // Index 1..64 selects a stored key. 9999 is the only other value allowed and switches to
      // keys passed in the call.
      log.error("Value of parameter SM2Index <%d> Invalid.", Index);
      throw new TAException("Value of parameter SM2Index <%d> Invalid.", Index);
    }


    // External-key mode needs both a public and a private key; the logged length is 0 when the
    // array is null.
    if (Index == 9999 && (pubKey == null || pubKey.equals(""))) {

      int pubKeyLength = pubKey == null ? 0 : pubKey.length;
      log.error("Value of parameter SM2PublicKey.length <%d> Invalid.", pubKeyLength);
      throw new TAException("Value of parameter SM2PublicKey.length <%d> Invalid.", pubKeyLength);

    }

    if (Index == 9999 && (priKey == null || priKey.equals(""))) {
      int priKeyLength = priKey == null ? 0 : priKey.length;
      log.error("Value of parameter privateKey.length <%d> Invalid.", priKeyLength);
      throw new TAException("Value of parameter privateKey.length <%d> Invalid.", priKeyLength);
    }

    // The signature encoding flag must be 0 or 1 and is sent as a single digit at the end of the
    // request.
    if (signCodeFormat != 0 && signCodeFormat != 1) {
      log.error("Value of parameter codeFormat <%d> Invalid.", signCodeFormat);
      throw new TAException("Value of parameter codeFormat <%d> Invalid.", signCodeFormat);
    }

    Bytes sendMsg;
    if (Index == 9999) {
      // Both branches start with the fixed characters "20" and "07" followed by the four-digit
      // user ID length. A 16-byte ID gives "20070016", then the ID, ';', the length-prefixed data
      // and ';'.
      sendMsg = SJJ1310.Commands.CommandE5.packageBuffer("%s%s%04d", String.valueOf(20),
          String.format("%02d", 7), userid.length);
      sendMsg.writeBytes(userid);
      sendMsg.writeString(";");
      sendMsg.writeString("%04d", message.length);
      sendMsg.writeBytes(message);
      sendMsg.writeString(";");
      sendMsg.writeString("K");
      sendMsg.writeString(String.format("%04d", Index));
      // After "K9999" the public key is written raw, with no length, while the private key carries
      // a four-digit length. The format digit closes the request.
      sendMsg.writeBytes(pubKey);
      sendMsg.writeString("%04d", priKey.length);
      sendMsg.writeBytes(priKey);
      sendMsg.writeString("%1d", signCodeFormat);

    } else {

      // Stored-key branch: same prefix, ending in "K" plus the index and the format digit, with no
      // key material.
      sendMsg = SJJ1310.Commands.CommandE5.packageBuffer("%s%s%04d", String.valueOf(20),
          String.format("%02d", 7), userid.length);
      sendMsg.writeBytes(userid);
      sendMsg.writeString(";");
      sendMsg.writeString("%04d", message.length);
      sendMsg.writeBytes(message);
      sendMsg.writeString(";");
      sendMsg.writeString("K");
      sendMsg.writeString(String.format("%04d", Index));



      sendMsg.writeString("%1d", signCodeFormat);

    }

    byte[] message1 = null;

    message1 = sendMsg.getBytes();
    byte[] getLog1 = comm.buffSwap(message1);
    int code = SJJ1310.Commands.CommandE5.checkResponse(getLog1);


    if (code != 0) {

      log.error(SJJ1310.ErrorCodes.getInstance(code), "Failed.");
      log.debug("Message %s", message1);
      log.debug("Response %s", getLog1);
      throw new TAException(SJJ1310.ErrorCodes.getInstance(code), "Failed.");
    }

    Bytes serial = new Bytes(getLog1);
    serial.setOffset(4);


    // The four-character length is parsed with Integer.parseInt. Non-digit characters raise
    // NumberFormatException instead of a TAException.
    int length = Integer.parseInt(serial.ReadString(4));
    byte[] result = serial.ReadByteArray();
    if (result == null || result.length != length) {
      log.error("Response Buffer abnormal.");
      log.debug("Message %s", message1);
      log.debug("Response %s", getLog1);
      throw new TAException("Response Buffer abnormal.");
    }

    return result;

  }

  public int verifySM2Signature(byte[] userId, int signCodeFormat, byte[] signature, byte[] srcData,
      int keyIndex, byte[] pubKey) throws TAException {


    // userId must be non-null here, since its length is read directly; genSM2Signature, by
    // contrast, turns null into an empty ID.
    if (userId.length > 32) {
      log.error("Length of parameter userId.length <%d> Invalid.", userId.length);
      throw new TAException("Length of parameter userId.length <%d> Invalid.", userId.length);
    }

    if (signCodeFormat != 0 && signCodeFormat != 1) {
      log.error("Value of parameter signCodeFormat <%d> Invalid.", signCodeFormat);
      throw new TAException("Value of parameter signCodeFormat <%d> Invalid.", signCodeFormat);
    }


    // Source data is capped at 0x7c0 bytes (1984), the same limit as signing.
    if (srcData.length > 0x7c0) {
      log.error("Length of parameter srcData.length <%d> Invalid.", srcData.length);
      throw new TAException("Length of parameter srcData.length <%d> Invalid.", srcData.length);
    }

    // 9999表示使用外部公钥
    if (keyIndex < 1 || (keyIndex > 64 && keyIndex != 9999)) {
      // Stored index 1..64, or 9999 to use the pubKey argument, which must then be non-null.
      log.error("Value of parameter SM2Index <%d> Invalid.", keyIndex);
      throw new TAException("Value of parameter SM2Index <%d> Invalid.", keyIndex);
    }

    if (keyIndex == 9999 && (pubKey == null || pubKey.equals(""))) {
      int pubKeyLength = pubKey == null ? 0 : pubKey.length;
      log.error("Value of parameter SM2PublicKey.length <%d> Invalid.",
          pubKeyLength);
      throw new TAException("Value of parameter SM2PublicKey.length <%d> Invalid.", pubKeyLength);
    }


    Bytes sendMsg;
    if (keyIndex == 9999) {

      // Layout: "2007", the four-digit ID length, the ID and ';'. Next come the format digit, the
      // four-digit signature length, the signature and ';', then the length-prefixed data and ';',
      // and finally "K" with the four-digit index.
      sendMsg = SJJ1310.Commands.CommandE6.packageBuffer("%s%s%04d", String.valueOf(20),
          String.format("%02d", 7), userId.length);


      sendMsg.writeBytes(userId);
      sendMsg.writeString(";");
      sendMsg.writeString("%1d", signCodeFormat);
      sendMsg.writeString("%04d", signature.length);
      sendMsg.writeBytes(signature);
      sendMsg.writeString(";");
      sendMsg.writeString("%04d", srcData.length);
      sendMsg.writeBytes(srcData);
      sendMsg.writeString(";");
      sendMsg.writeString("K%04d", keyIndex);
      // In external mode the public key follows "K9999" raw, with no length prefix.
      sendMsg.writeBytes(pubKey);
    } else {
      sendMsg = SJJ1310.Commands.CommandE6.packageBuffer("%s%s%04d", String.valueOf(20),
          String.format("%02d", 7), userId.length);


      sendMsg.writeBytes(userId);
      sendMsg.writeString(";");

      sendMsg.writeString("%1d", signCodeFormat);
      sendMsg.writeString("%04d", signature.length);
      sendMsg.writeBytes(signature);
      sendMsg.writeString(";");
      sendMsg.writeString("%04d", srcData.length);
      sendMsg.writeBytes(srcData);
      sendMsg.writeString(";");
      sendMsg.writeString("K%04d", keyIndex);

    }

    byte[] message1 = null;

    message1 = sendMsg.getBytes();

    byte[] getLog1 = comm.buffSwap(message1);

    int code = SJJ1310.Commands.CommandE6.checkResponse(getLog1);

    // Status 01 (not verified) is returned as 1, like 00 as 0.
    if (code != 0 && code != 1) {

      log.error(SJJ1310.ErrorCodes.getInstance(code), "Failed.");
      log.debug("Message %s", message1);
      log.debug("Response %s", getLog1);
      throw new TAException(SJJ1310.ErrorCodes.getInstance(code), "Failed.");
    }

    // Unlike the other parsers, which start at byte 4, this one starts reading at byte 2 and takes
    // the whole remainder as a string.
    Bytes serial = new Bytes(getLog1);
    serial.setOffset(2);
    String ss = serial.ReadString();
    // The remainder is parsed as a decimal number, formatted to two digits and parsed again, which
    // gives back the same value. A remainder of "01" yields 1, and anything non-numeric throws
    // NumberFormatException.
    return Integer.valueOf(String.format("%02d", Integer.valueOf(ss)));

  }

  public byte[] genEccSignature(int eccAlgFlag, byte[] hash, Object privateKey, int codeFormat)
      throws TAException {

    // The input must be exactly 32 bytes; it is sent without a length prefix, so the device relies
    // on that fixed size.
    if (hash.length != 32) {
      log.error(ErrorCodes.FRMERR_PARAMETER_LENGTH,
          "Length of data.length<%d> Faild.", hash.length);

      throw new TAException(ErrorCodes.FRMERR_PARAMETER_LENGTH,
          "Length of data.length <%d> Faild.", hash.length);
    }

    if (codeFormat != 0 && codeFormat != 1) {
      log.error("Value of parameter codeFormat <%d> Invalid.", codeFormat);
      throw new TAException("Value of parameter codeFormat <%d> Invalid.", codeFormat);
    }

    // eccAlgFlag is not range-checked and is written as two digits; the 32 input bytes follow
    // directly.
    Bytes send = SJJ1310.Commands.CommandED.packageBuffer("%02d", eccAlgFlag);
    send.writeBytes(hash);
    if (privateKey instanceof Integer) {
      // A stored key must be 1..64 and becomes "K" plus four digits. An inline private key is
      // "K9999", a four-digit length and the key bytes.
      if (((Integer) privateKey < 1) || ((Integer) privateKey > 64)) {
        log.error("Value of parameter eccPrivateKey <%d> Invalid.",
            (Integer) privateKey);
        throw new TAException("Value of parameter eccPrivateKey <%d> Invalid.",
            (Integer) privateKey);
      }
      send.writeString(String.format("K%04d", (Integer) privateKey));
    } else if (privateKey instanceof byte[]) {
      send.writeString("K9999");
      send.writeString("%04d", ((byte[]) privateKey).length);
      send.writeBytes((byte[]) privateKey);
    } else {
      log.error(
          "Value of parameter eccPrivateKey Invalid, it must be 'int' or 'byte[]'");
      throw new TAException("Value of parameter eccPrivateKey Invalid, it must be 'int' or 'byte[]'");
    }

    // The single-digit encoding format follows the key selector in either case.
    send.writeString("%1d", codeFormat);

    byte[] messageon = send.getBytes();
    byte[] getLog1 = comm.buffSwap(messageon);
    int code = SJJ1310.Commands.CommandED.checkResponse(getLog1);

    if (code != 0) {

      log.error(SJJ1310.ErrorCodes.getInstance(code), "Failed.");
      log.debug("Message %s", messageon);
      log.debug("Response %s", getLog1);
      throw new TAException(SJJ1310.ErrorCodes.getInstance(code), "Failed.");
    }

    Bytes serial = new Bytes(getLog1);
    serial.setOffset(4);
    // Response body: a four-character decimal length, then the signature, whose size must match
    // that length.
    int codesignLength = serial.ReadInteger(4, 10);
    byte[] codeSign = serial.ReadByteArray();
    if (codeSign == null || codeSign.length != codesignLength) {
      log.error("Response Buffer abnormal.");
      log.debug("Message %s", messageon);
      log.debug("Response %s", getLog1);
      throw new TAException("Response Buffer abnormal.");
    }

    return codeSign;

  }

  public boolean verifyEccSignature(int eccAlgFlag, int codeFormat, byte[] codeSign,
      byte[] hash, Object publicKey) throws TAException {

    if (codeFormat != 0 && codeFormat != 1) {
      log.error("Value of parameter signCodeFormat <%d> Invalid.", codeFormat);
      throw new TAException("Value of parameter signCodeFormat <%d> Invalid.", codeFormat);
    }

    if (hash.length != 32) {
      log.error("Length of parameter srcData.length <%d> Invalid.", hash.length);
      throw new TAException("Length of parameter srcData.length <%d> Invalid.", hash.length);
    }


    // Signatures must be 64 to 80 bytes. The lower bound equals two 32-byte halves, and the upper
    // bound leaves room for a longer encoding of the same values.
    if (codeSign.length < 64 || codeSign.length > 80) {
      log.error("Length of parameter signature.length <%d> Invalid.",
          codeSign.length);
      throw new TAException("Length of parameter signature.length <%d> Invalid.", codeSign.length);
    }


    // Header: two-digit flag, one-digit format, four-digit signature length. Flag 7, format 0 and
    // a 64-byte signature give "0700064", then the signature, ';' and the 32 input bytes.
    Bytes send = SJJ1310.Commands.CommandEF.packageBuffer("%02d%01d%04d", eccAlgFlag, codeFormat, codeSign.length);
    send.writeBytes(codeSign);
    send.writeString(";");
    send.writeBytes(hash);

    if (publicKey instanceof Integer) {
      if (((Integer) publicKey < 1) || ((Integer) publicKey > 64)) {
        log.error("Value of parameter eccPublicKey <%d> Invalid.",
            (Integer) publicKey);
        throw new TAException("Value of parameter eccPublicKey <%d> Invalid.", (Integer) publicKey);
      }
      send.writeString(String.format("K%04d", (Integer) publicKey));
    } else if (publicKey instanceof byte[]) {
      send.writeString("K9999");
      // An inline public key follows "K9999" without a length, unlike the inline private key in
      // genEccSignature.
      send.writeBytes((byte[]) publicKey);
    } else {
      log.error("Value of parameter eccPrivateKey Invalid, it must be 'int' or 'byte[]'");
      throw new TAException("Value of parameter eccPrivateKey Invalid, it must be 'int' or 'byte[]'");
    }

    byte[] message = send.getBytes();
    byte[] getLog = comm.buffSwap(message);
    int code = SJJ1310.Commands.CommandEF.checkResponse(getLog);

    // 返回码1表示验签不通过
    if (code == 0 || code == 1) {
      // Code 0 means the signature matched and 1 means it did not; every other code throws.
      boolean status = (code == 0) ? true : false;
      return status;
    } else {
      log.error(SJJ1310.ErrorCodes.getInstance(code), "Failed.");
      log.debug("Message %s", message);
      log.debug("Response %s", getLog);
      throw new TAException(SJJ1310.ErrorCodes.getInstance(code), "Failed.");
    }

  }

  public ArrayList<String> getHsmFunctionState() throws TAException {

    ArrayList<String> ret = new ArrayList<String>();
    Bytes sendMsg = SJJ1310.Commands.CommandNP.packageBuffer();
    byte[] message = sendMsg.getBytes();
    // bufferSwapAll returns one Ret per responding device, each carrying a name and its raw
    // response to the same NP request.
    ArrayList<Communication.Ret> getLog1 = comm.bufferSwapAll(message);

    for (int i = 0; i < getLog1.size(); i++)
    {
      // A failing code from any device aborts the whole call, and results gathered from earlier
      // devices are discarded.
      int code = SJJ1310.Commands.CommandNP.checkResponse(getLog1.get(i).getHsmReturn());

      if (code != 0)
      {
        log.error(SJJ1310.ErrorCodes.getInstance(code), "Failed.");
        log.debug("Message %s", message);
        log.debug("Response %s", getLog1);
        throw new TAException(SJJ1310.ErrorCodes.getInstance(code), "Failed.");
      }

      Bytes serial = new Bytes(getLog1.get(i).getHsmReturn());
      serial.setOffset(4);

      // Each device contributes exactly eight strings to the flat list: its name, two 1-character
      // fields, two 4-character fields (after 6 skipped bytes), two 6-character fields and one
      // 16-character field. The k-th field of device i sits at index i*8+k.
      ret.add(getLog1.get(i).getName());

      ret.add(serial.ReadString(1));
      ret.add(serial.ReadString(1));

      // The six skipped bytes lie between the first two fields and the four-character pair. In
      // all, 44 body bytes are consumed per response.
      serial.skipBytes(6);
      ret.add(serial.ReadString(4));
      ret.add(serial.ReadString(4));

      ret.add(serial.ReadString(6));
      ret.add(serial.ReadString(6));

      ret.add(serial.ReadString(16));
    }

    return ret;
  }

  public ArrayList<byte[]> genOutSM2KeyPair() throws TAException {

    // Generation is requested with the fixed mode string "07"; the keys are returned to the
    // caller, not stored.
    Bytes sendMsg = SJJ1310.Commands.CommandE8.packageBuffer("07");
    byte[] message = sendMsg.getBytes();
    byte[] getSM2KeyPair = comm.buffSwap(message);
    int code = SJJ1310.Commands.CommandE8.checkResponse(getSM2KeyPair);

    if (code != 0) {

      log.error(SJJ1310.ErrorCodes.getInstance(code), "Failed.");

      log.debug("Message %s", message);
      log.debug("Response %s", getSM2KeyPair);
      throw new TAException(SJJ1310.ErrorCodes.getInstance(code), "Failed.");
    }

    Bytes serial = new Bytes(getSM2KeyPair);
    serial.setOffset(4);



    ArrayList<byte[]> ret = new ArrayList<byte[]>();

    // The body is read as three consecutive 32-byte fields in device order.
    ret.add(serial.ReadByteArray(32));


    ret.add(serial.ReadByteArray(32));



    ret.add(serial.ReadByteArray(32));

    // Any leftover byte is an error, so the body after the header must be exactly 96 bytes long.
    if (serial.remainLength() != 0) {
      log.error(ErrorCodes.FRMERR_PARAMETER_VALUE, "read result <%d> Faild.",
          serial.remainLength());
      throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE, "read result <%d> Faild.",
          serial.remainLength());
    }
    return ret;
  }

  public ArrayList<byte[]> genOutRSAKeyPair(int keyLength, int e) throws TAException {

    // Only divisibility by 8 is checked here, with no 1024..2048 range as in genRSAKeyPair; the
    // length goes out as four digits.
    if (keyLength % 8 != 0) {
      log.error(ErrorCodes.FRMERR_PARAMETER_LENGTH,
          "Length of Parameter keyLen<%d> Faild.", keyLength);
      throw new TAException(ErrorCodes.FRMERR_PARAMETER_LENGTH,
          "Length of Parameter keyLen<%d> Faild.", keyLength);
    }

    if (e != 3 && e != 65537) {
      log.error(ErrorCodes.FRMERR_PARAMETER_LENGTH,
          "Length of exponent<%d> Invalid.", e);
      throw new TAException(ErrorCodes.FRMERR_PARAMETER_LENGTH, "Length of exponent<%d> Invalid.",
          e);
    }

    Bytes sendMsg = SJJ1310.Commands.CommandEH.packageBuffer("%04d", keyLength);
    // The exponent is sent as its byte count in four digits, then its bytes decoded from hex. 3
    // becomes "0002" and the bytes 00 03; 65537 becomes "0003" and the bytes 01 00 01.
    switch (e) {
      case 3:
        sendMsg.writeString("%04d", 0x2);
        sendMsg.writeBytes(Forms.hexStringToByte("0003"));
        break;
      case 65537:
        sendMsg.writeString("%04d", 0x3);
        sendMsg.writeBytes(Forms.hexStringToByte("010001"));
        break;
      default:
        break;
    }

    byte[] message = sendMsg.getBytes();
    byte[] getSM2KeyPair = comm.buffSwap(message);
    int code = SJJ1310.Commands.CommandEH.checkResponse(getSM2KeyPair);

    if (code != 0) {

      log.error(SJJ1310.ErrorCodes.getInstance(code), "Failed.");
      log.debug("Message %s", message);
      log.debug("Response %s", getSM2KeyPair);
      throw new TAException(SJJ1310.ErrorCodes.getInstance(code), "Failed.");
    }

    Bytes serial = new Bytes(getSM2KeyPair);
    serial.setOffset(4);



    ArrayList<byte[]> ret = new ArrayList<byte[]>();

    // Field sizes follow from the key length: for 2048 bits, keyLength/8 is 256. The first and
    // third fields are 256 bytes each, with a 4-byte field between them.
    ret.add(serial.ReadByteArray(keyLength / 8));


    ret.add(serial.ReadByteArray(0x04));


    ret.add(serial.ReadByteArray(keyLength / 8));


    // 剩余数据平均分为5段
    int remainLength = serial.remainLength();

    // Integer division. If the remaining bytes are not a multiple of 5, the leftover makes the
    // final check fail. For 640 remaining bytes, each of the five parts is 128 bytes, half the
    // 2048-bit modulus size.
    int p = remainLength / 5;
    ret.add(serial.ReadByteArray(p));


    ret.add(serial.ReadByteArray(p));


    ret.add(serial.ReadByteArray(p));

    ret.add(serial.ReadByteArray(p));

    ret.add(serial.ReadByteArray(p));


    // Requires the response to be consumed exactly, so the returned list always has eight entries
    // when no exception is thrown.
    if (serial.remainLength() != 0) {
      log.error(ErrorCodes.FRMERR_PARAMETER_VALUE,
          "result of Response  <%d>Faild.", serial.remainLength());
      throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE,
          "result of Response  <%d>Faild.", serial.remainLength());
    }

    return ret;

  }


  /**
   * Maps transform names to numeric codes: 0 to 6 for the hash, HMAC and MAC variants and 9 for no
   * transform; codes 7 and 8 have no constant.
   */
  protected enum TransformAlg {
    TA_SM3(0), TA_SHA1(1), TA_SHA256(2), TA_HMAC_SM3(3), TA_HMAC_SHA1(4), TA_HMAC_SHA256(5), TA_SM4_CBC_MAC(
        6), TA_NOTRANSFORM(9);

    int value;

    TransformAlg(int vlu) {
      this.value = vlu;
    }

    /**
     * Linear scan over all constants. It returns true if any constant carries the given code, so
     * has(9) is true and has(7) is false.
     */
    static boolean has(int value) {
      for (TransformAlg tfm : TransformAlg.values()) {
        if (value == tfm.value) {
          return true;
        }
      }

      return false;
    }
  }

}
