package cn.torbenia.baseapi.SJJ1310;
import cn.torbenia.duty.ErrorCodes;
import cn.torbenia.duty.drivers.SJJ1310;
import cn.torbenia.exceptions.TAException;
import cn.torbenia.structures.Bytes;

public class HardLib extends cn.torbenia.baseapi.HardLib {

    public byte[] 
    rsaDecryptData(Object rsaKey, int padFlag, byte[] data) throws TAException {
    	if (padFlag != 0 && padFlag != 1) {
      	  log.error("Value of parameter padFlag Invalid, '0' or '1'.");
      	  throw new TAException("Type of parameter rsaKey Invalid, '0' or '1'.");
        }
    	if (data == null) {
      	  log.error("Value of parameter data Invalid, cannot be null.");
      	  throw new TAException("Value of parameter data Invalid, cannot be null.");
        }
    
    	// The header is "01", then padFlag in two digits, then the data length in four decimal
    	// digits. For example, padFlag 1 with 128 bytes of data gives "01010128". The RSA key
    	// reference is appended after the data.
    	Bytes body = SJJ1310.Commands.Command3B.packageBuffer(String.format("01%02d%04d", padFlag, data.length).getBytes(), data);
      
        if (rsaKey instanceof Integer) {
          if (((Integer)rsaKey).intValue() > 64 || ((Integer)rsaKey).intValue() < 1) {
        	  log.error("Value of parameter rsaKey Invalid, between '1' and '64'");
        	  throw new TAException("Value of parameter rsaKey Invalid, between '1' and '64'");
          } 
          // A stored key is referenced by its index in four digits; index 5 becomes ";K0005". Only
          // indexes 1 to 64 are accepted here.
          body.writeString(String.format(";K%04d", (Integer)rsaKey));
        } else if (rsaKey instanceof byte[]) {
          // A key passed as bytes is marked with the index 9999, followed by its decimal length in
          // four digits. For example, a 300-byte key is prefixed with ";K99990300". Keys longer
          // than 9999 bytes no longer fit in the four-digit field.
          body.appendBuffer(new byte[][] { (";K9999" + String.format("%04d",  ((byte[])rsaKey).length)).getBytes(), (byte[])rsaKey });
        } else {
          log.error("Type of parameter rsaKey Invalid, 'int' or 'byte[]'.");
          throw new TAException("Type of parameter rsaKey Invalid, 'int' or 'byte[]'.");
        }
        
    	byte[] message = body.getBytes();
  	    byte[] response = comm.buffSwap(message);
  	    
	    int errorcode = SJJ1310.Commands.Command3B.checkResponse(response);
	    
	    if (errorcode != 0) {
	    	log.error(SJJ1310.ErrorCodes.getInstance(errorcode),  "Failed.");

	    	log.debug( "Message %s", message);
	      	log.debug( "Response %s", response);
   	      	throw new TAException(SJJ1310.ErrorCodes.getInstance(errorcode),  "Failed.");
	    }
	    
	    Bytes bbuff = new Bytes(response);
	    byte[] result = null;
	    // The first four response bytes are skipped before the length field is read. The same
	    // offset is used by every method in this class.
	    bbuff.setOffset(4);
	    
	    int nlen = bbuff.ReadInteger(4);
	    result = bbuff.ReadByteArray();
	    
	    // A mismatch between the declared length and the bytes actually read means the response
	    // was cut short or has extra data, so it is rejected rather than returned.
	    if (result.length != nlen) {
	    	log.error("Response Buffer abnormal.");
	    	log.debug("Message %s", message);
	    	log.debug("Response %s", response);
   	      	throw new TAException("Response Buffer abnormal.");
	    }
	    
	    return result;
    }
    
    
    public byte[] 
            rsaDecryptData_3B(int mgfHashAlg, byte[] mgfHash, Object rsaKey, byte[] inData) throws TAException {
        // Only hash algorithm codes 1, 2, 5, 6, 7 and 8 reach the packing code below; every other
        // code falls through to the default branch and throws.
        switch (mgfHashAlg) { case 1:
          case 2:
          case 5:
          case 6:
          case 7:
          case 8:
            if (mgfHash.length > 99) {
              log.error("Value of parameter OAEPdata <%d> Invalid ", new Object[] { Integer.valueOf(mgfHash.length) });
              throw new TAException("Type of parameter OAEPdata <%d> Invalid ", new Object[] { Integer.valueOf(mgfHash.length) });
            }
          
            if (inData != null && !inData.equals("")) {
              break;
            }
            log.error("Value of parameter inData Invalid, cannot be null.");
            throw new TAException("Value of parameter inData Invalid, cannot be null.");
          default:
            log.error("Value of parameter MgfHashAlg <%d> Invalid", new Object[] { Integer.valueOf(mgfHashAlg) });
            throw new TAException("Value of parameter MgfHashAlg <%d> Invalid", new Object[] { Integer.valueOf(mgfHashAlg) });
        } 
    
        // The MGF hash data length is written in two digits, which is why anything over 99 bytes
        // is rejected above. The input data length then follows in four decimal digits.
        Bytes buffer = SJJ1310.Commands.Command3B.packageBuffer(String.format("010201%02d%02d", new Object[] { Integer.valueOf(mgfHashAlg), Integer.valueOf(mgfHash.length) }).getBytes(), mgfHash);
        buffer.writeString(";");
        buffer.writeString("%04d", new Object[] { Integer.valueOf(inData.length) });
        buffer.writeBytes(inData);
    
        if (rsaKey instanceof Integer) {
          if (((Integer)rsaKey).intValue() > 64 || ((Integer)rsaKey).intValue() < 1) {
            log.error("Value of parameter rsaKey Invalid, between '1' and '64'");
            throw new TAException("Value of parameter rsaKey Invalid, between '1' and '64'");
          } 
          // Same key reference rule as in rsaDecryptData: an index from 1 to 64, or bytes marked
          // with 9999 and a four-digit length.
          buffer.writeString(String.format(";K%04d", new Object[] { (Integer)rsaKey }));
        } else if (rsaKey instanceof byte[]) {
          buffer.appendBuffer(new byte[][] { (";K9999" + String.format("%04d", new Object[] { Integer.valueOf(((byte[])rsaKey).length) })).getBytes(), (byte[])rsaKey });
        } else {
          log.error("Type of parameter rsaKey Invalid, 'int' or 'byte[]'.");
          throw new TAException("Type of parameter rsaKey Invalid, 'int' or 'byte[]'.");
        } 
        byte[] sendBuffer = buffer.getBytes();
        byte[] response = this.comm.buffSwap(sendBuffer);
        int errcode = SJJ1310.Commands.Command3B.checkResponse(response);
    
        if (errcode != 0) {
          log.error(SJJ1310.ErrorCodes.getInstance(errcode), "Failed.", new Object[0]);
          log.debug("Message %s", new Object[] { sendBuffer });
          log.debug("Response %s", new Object[] { response });
          throw new TAException(SJJ1310.ErrorCodes.getInstance(errcode), "Failed.");
        } 
    
        Bytes bbuff = new Bytes(response);
        bbuff.setOffset(4);
    
        int nlen = bbuff.ReadInteger(4);
        byte[] dec = bbuff.ReadByteArray();
    
        if (dec.length != nlen) {
          log.error("Response Buffer abnormal.", new Object[0]);
          log.debug("Message %s", new Object[] { sendBuffer });
          log.debug("Response %s", new Object[] { response });
          throw new TAException("Response Buffer abnormal.");
        } 
    
        return dec;
      }
    
    public Object[] 
            rsaExportSymmKey(Object impKey, byte[] impKeyHeader, byte[] impKeyTail, int padtype, int keyType, Object expKey, String weakKey) throws TAException {

      // Padding mode 1 is the only mode accepted, and it is sent as "01".
      if (padtype != 1) {
        log.error("Value of parameter paddingMode <%02d> Invalid.", new Object[] { Integer.valueOf(padtype) });
        throw new TAException("Value of parameter paddingMode <%02d> Invalid.", new Object[] { Integer.valueOf(padtype) });
      } 
      
      // Only KEK, DEK and MDK key types can be exported under RSA; every other type is rejected
      // before anything is sent.
      if (keyType != SJJ1310.KeyType.KEK.getValue() && keyType != SJJ1310.KeyType.DEK.getValue() && keyType != SJJ1310.KeyType.MDK.getValue()) {
        log.error("Value of parameter tarKeyType <%03X> Invalid.", new Object[] { Integer.valueOf(keyType) });
        throw new TAException("Value of parameter tarKeyType <%03X> Invalid.", new Object[] { Integer.valueOf(keyType) });
      } 
      
      String expKeyString = null;
      // An integer key is formatted as "K" followed by four digits; a String is passed through
      // exactly as given, so the caller must supply it already in the device's form.
      if (expKey instanceof Integer) {
        expKeyString = String.format("K%04d", new Object[] { (Integer)expKey });
      } else if (expKey instanceof String) {
        expKeyString = (String)expKey;
      } else {
        log.error("Type of parameter tarKey Invalid.", new Object[0]);
        throw new TAException("Type of parameter tarKey Invalid.");
      } 
      
      if (weakKey == null) {
        weakKey = "";
      }
      if (weakKey.length() % 32 != 0) {
        log.error("Value(length) of parameter tarKeyDeriveFactor Invalid.", new Object[0]);
      }
      
      // The derive-factor count is the factor length divided by 32, written as two hex digits. A
      // 64-character factor gives "02", and an empty factor gives "00". With a length that is not
      // a multiple of 32, the remainder is still sent in the factor but is not counted.
      Bytes sendBuffer = SJJ1310.Commands.CommandTV.packageBuffer("%02d%03X%s%02X%s", new Object[] { Integer.valueOf(padtype), Integer.valueOf(keyType), expKeyString, Integer.valueOf(weakKey.length() / 32), weakKey });
  
      if (impKey instanceof Integer) {
        sendBuffer.writeString("K%04d", new Object[] { (Integer)impKey });
      } else if (impKey instanceof byte[]) {
        sendBuffer.writeString("K9999");
        // For a key given as bytes, the layout is "K9999" followed by the key, the header, a ';'
        // and the tail, with no length prefix. This differs from the import command below, which
        // writes a four-digit length after "K9999".
        sendBuffer.appendBuffer(new byte[][] { (byte[])impKey, impKeyHeader, ";".getBytes(), impKeyTail });
      } else {
        log.error("Type of parameter srcKey Invalid, 'int' or 'byte[]'.", new Object[0]);
        throw new TAException("Type of parameter rsaKey Invalid, 'int' or 'byte[]'.");
      } 
  
      byte[] sendBuff = sendBuffer.getBytes();
      
      byte[] response = this.comm.buffSwap(sendBuff);
      int errorcode = SJJ1310.Commands.CommandTV.checkResponse(response);
  
      if (errorcode != 0) {
        log.error(SJJ1310.ErrorCodes.getInstance(errorcode), "Failed.", new Object[0]);
        log.debug("Message %s", new Object[] { sendBuff });
        log.debug("Response %s", new Object[] { response });
        throw new TAException(SJJ1310.ErrorCodes.getInstance(errorcode), "Failed.");
      } 
      Object[] object = new Object[2];
      Bytes bbuff = new Bytes(response);
      bbuff.setOffset(4);
      
      // The first field is prefixed by a four-character length, and it is read with the 16
      // argument, which matches the hex length fields used by this command family. The second
      // field must then be exactly 16 characters long, or the response is rejected.
      object[0] = bbuff.ReadByteArray(bbuff.ReadInteger(4, 16));
      if (object[0] == null) {
        log.error("Response Buffer abnormal.", new Object[0]);
        log.debug("Response %s", new Object[] { response });
        throw new TAException("Response Buffer abnormal.");
      } 
      
      object[1] = bbuff.ReadString();
      if (object[1] == null || ((String)object[1]).length() != 16) {
        log.error("Response Buffer abnormal.", new Object[0]);
        log.debug("Message %s", new Object[] { sendBuff });
        log.debug("Response %s", new Object[] { response });
        throw new TAException("Response Buffer abnormal.");
      } 
  
      return object;
    }



    public String[] 
            rsaImportSymmKey(Object impKey, int paddtype, int keyType, char keyAtrr, int wKeyIndex, String wKeyLabel, String wKeyCV, byte[] wKeyCipher) throws TAException {

      if (paddtype != 1) {
        log.error("Value of parameter paddingMode <%02d> Invalid.", new Object[] { Integer.valueOf(paddtype) });
        throw new TAException("Value of parameter paddingMode <%02d> Invalid.", new Object[] { Integer.valueOf(paddtype) });
      } 
      
      if (keyType != SJJ1310.KeyType.KEK.getValue() && keyType != SJJ1310.KeyType.DEK.getValue() && keyType != SJJ1310.KeyType.MDK.getValue()) {
        log.error("Value of parameter tarKeyType <%03X> Invalid.", new Object[] { Integer.valueOf(keyType) });
        throw new TAException("Value of parameter tarKeyType <%03X> Invalid.", new Object[] { Integer.valueOf(keyType) });
      } 
      
      // These eight letters are the only algorithm flags accepted. Any other character fails
      // before a request is built.
      switch (keyAtrr) {
        case 'L':
        case 'P':
        case 'R':
        case 'T':
        case 'U':
        case 'X':
        case 'Y':
        case 'Z':
          break;
        default:
          log.error("Value of parameter tarKeyALg <%c> Invalid", new Object[] { Character.valueOf(keyAtrr) });
          throw new TAException("Value of parameter tarKeyALg <%c> Invalid", new Object[] { Character.valueOf(keyAtrr) });
      } 
  
      if (wKeyLabel == null) {
        wKeyLabel = "";
      }
      if (wKeyCV == null) {
        wKeyCV = "";
      } else if (wKeyCV.length() > 16) {
        log.error("Length of parameter tarKeyCV <%d> Invalid.", new Object[] { Integer.valueOf(wKeyCV.length()) });
        throw new TAException("Length of parameter tarKeyCV <%d> Invalid.", new Object[] { Integer.valueOf(wKeyCV.length()) });
      } 
      if (wKeyCipher == null) {
        log.error("Value of parameter tarKeyCipher <null> Invalid.", new Object[0]);
        throw new TAException("Value of parameter tarKeyCipher <null> Invalid.");
      } 
  
      Bytes sendBuffer = SJJ1310.Commands.CommandTW.packageBuffer("%02d%03X%c", new Object[] { Integer.valueOf(paddtype), Integer.valueOf(keyType), Character.valueOf(keyAtrr) });
  
      // The index and label block is written only for indexes 1 to 2048. For any other index the
      // request goes from the check value straight on, with no 'K' block.
      if (wKeyIndex >= 1 && wKeyIndex <= 2048) {
        sendBuffer.writeString("K%04d%02d%s", new Object[] { Integer.valueOf(wKeyIndex), Integer.valueOf(wKeyLabel.length()), wKeyLabel });
      }
      // The check value is always sent as exactly 16 characters: a shorter value is right-padded
      // with '0', so "ABC" becomes "ABC0000000000000", and an empty or null value becomes sixteen
      // '0' characters. Values longer than 16 were rejected above.
      wKeyCV = (wKeyCV + "00000000000000000000000000000000").substring(0, 16);
      // The ciphertext length goes out as four hex digits, not decimal. A 16-byte cipher is
      // written as "0010" and a 256-byte cipher as "0100". Anything over 0xFFFF no longer fits in
      // four digits.
      sendBuffer.writeString("%s%04X", new Object[] { wKeyCV, Integer.valueOf(wKeyCipher.length) });
      sendBuffer.writeBytes(wKeyCipher);
      
      if (impKey instanceof Integer) {
        sendBuffer.writeString("K%04d", new Object[] { (Integer)impKey });
      } else if (impKey instanceof byte[]) {
        // The key length here is written in four decimal digits after "K9999", for example
        // "K99990270" for a 270-byte key.
        sendBuffer.writeString("K9999%04d", new Object[] { Integer.valueOf(((byte[])impKey).length) });
        sendBuffer.writeBytes((byte[])impKey);
      } else {
        log.error("Type of parameter srcKey Invalid, 'int' or 'byte[]'.", new Object[0]);
        throw new TAException("Type of parameter rsaKey Invalid, 'int' or 'byte[]'.");
      } 
  
      byte[] sendBuff = sendBuffer.getBytes();
      
      byte[] response = this.comm.buffSwap(sendBuff);
      int errorcode = SJJ1310.Commands.CommandTW.checkResponse(response);
  
      if (errorcode != 0) {
        log.error(SJJ1310.ErrorCodes.getInstance(errorcode), "Failed.", new Object[0]);
        log.debug("Message %s", new Object[] { sendBuff });
        log.debug("Response %s", new Object[] { response });
        throw new TAException(SJJ1310.ErrorCodes.getInstance(errorcode), "Failed.");
      } 
      
      String[] result = new String[2];
      Bytes bbuff = new Bytes(response);
      bbuff.setOffset(4);
      
      // Everything after the 4-byte header except the last 16 characters is taken as the first
      // result. The last 16 characters are read next as the second result, so this split depends
      // on that trailing field being exactly 16 characters long.
      result[0] = bbuff.ReadString(bbuff.remainLength() - 16);
      if (result[0] == null) {
        log.error("Response Buffer abnormal.", new Object[0]);
        log.debug("Message %s", new Object[] { sendBuff });
        log.debug("Response %s", new Object[] { response });
        throw new TAException("Response Buffer abnormal.");
      } 
      
      result[1] = bbuff.ReadString();
      if (result[1] == null) {
        log.error("Response Buffer abnormal.", new Object[0]);
        log.debug("Message %s", new Object[] { sendBuff });
        log.debug("Response %s", new Object[] { response });
        throw new TAException("Response Buffer abnormal.");
      } 
  
      return result;
    }



    public String[] 
            genWorkKey_A0(int genType, int keyType, char keyAtrr, char keyKind, int keyIndex, String keyLabel) throws TAException {

      if (!(genType == 0 || genType == 1)) {
        log.error("Value of parameter genType <%d> Invalid.", new Object[] { Integer.valueOf(genType) });
        throw new TAException("Value of parameter genType <%d> Invalid.", new Object[] { Integer.valueOf(genType) });
      } 
      if (!SJJ1310.KeyType.hasValue(keyType)) {
        log.error("Value of parameter keyType <%#X> Invalid.", new Object[] { Integer.valueOf(keyType) });
        throw new TAException("Value of parameter keyType <%#X> Invalid.", new Object[] { Integer.valueOf(keyType) });
      } 
      switch (keyAtrr) {
        case 'L':
        case 'P':
        case 'R':
        case 'T':
        case 'U':
        case 'X':
        case 'Y':
        case 'Z':
          break;
        default:
          log.error("Value of parameter lmkKeyFlag <%c> Invalid", new Object[] { Character.valueOf(keyAtrr) });
          throw new TAException("Value of parameter lmkKeyFlag <%c> Invalid", new Object[] { Character.valueOf(keyAtrr) });
      } 

      // The index and label rules apply only when keyKind is 'K'. For other kinds the request
      // carries just the type and the flag.
      if (keyKind == 'K') {
        if (Integer.valueOf(keyIndex).intValue() > 2048 || Integer.valueOf(keyIndex).intValue() < 1) {
          log.error("Value of parameter keyIndex <%d> Invalid.", new Object[] { Integer.valueOf(keyIndex) });
          throw new TAException("Value of parameter keyIndex<%d> Invalid.", new Object[] { Integer.valueOf(keyIndex) });
        } 
        if (keyLabel == null) {
          keyLabel = "";
        }
        if (keyLabel.length() > 16) {
          log.error("Value of parameter keyLable <%s> Invalid.", new Object[] { keyLabel });
          throw new TAException("Value of parameter keyLable <%s> Invalid.", new Object[] { keyLabel });
        } 
      } 

      Bytes sendBuffer = null;
      if (keyKind == 'K') {
        // The leading digit is always sent as 0, whatever genType was given; genType is only
        // range-checked.
        sendBuffer = SJJ1310.Commands.CommandA0.packageBuffer("%1d%03X%c%c%04d%02d%s", new Object[] { Integer.valueOf(0), Integer.valueOf(keyType), Character.valueOf(keyAtrr), Character.valueOf(keyKind), Integer.valueOf(keyIndex), Integer.valueOf(keyLabel.length()), keyLabel });
      } else {
        sendBuffer = SJJ1310.Commands.CommandA0.packageBuffer("%1d%03X%c", new Object[] { Integer.valueOf(0), Integer.valueOf(keyType), Character.valueOf(keyAtrr) });
      } 

      byte[] sendBuff = sendBuffer.getBytes();
      byte[] response = this.comm.buffSwap(sendBuff);
      int errorcode = SJJ1310.Commands.CommandA0.checkResponse(response);

      if (errorcode != 0) {
        log.error(SJJ1310.ErrorCodes.getInstance(errorcode), "Failed.", new Object[0]);
        log.debug("Message %s", new Object[] { sendBuff });
        log.debug("Response %s", new Object[] { response });
        throw new TAException(SJJ1310.ErrorCodes.getInstance(errorcode), "Failed.");
      } 
      
      String[] result = new String[2];
      Bytes bbuff = new Bytes(response);
      bbuff.setOffset(4);
      result[0] = bbuff.ReadString(bbuff.remainLength() - 16);
      
      if (result[0] == null) {
        log.error("Response Buffer abnormal.", new Object[0]);
        log.debug("Message %s", new Object[] { sendBuff });
        log.debug("Response %s", new Object[] { response });
        throw new TAException("Response Buffer abnormal.");
      } 
      result[1] = bbuff.ReadString();
      // The second result must be exactly 16 characters long, the same split as in
      // rsaImportSymmKey.
      if(result[1] == null || result[1].length() != 16){
          log.error("Response Buffer abnormal.");
      	    log.debug("Message %s", sendBuff);
      	    log.debug("Response %s", response);
      	    throw new TAException( "Response Buffer abnormal.");    	    
      }
      return result;
    }

    public String[] A0_GenWorkKey(int keyType, char keyAtrr, int wKeyIndex, String wKeyLabel) throws TAException {
      if (!SJJ1310.KeyType.hasValue(keyType)) {
        log.error(ErrorCodes.FRMERR_PARAMETER_VALUE, "Value of parameter keyType <%#X> Invalid.", new Object[] { Integer.valueOf(keyType) });
        throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE, "Value of parameter keyType <%#X> Invalid.", new Object[] { Integer.valueOf(keyType) });
      } 
      Bytes sendBuffer = null;
      // In this method the index and label are sent only for indexes 1 to 2047, and labels longer
      // than 16 characters are cut to 16 with a warning rather than rejected.
      if (wKeyIndex > 0 && wKeyIndex < 2048) {
        if (wKeyLabel == null) {
          wKeyLabel = "";
        }
        if (wKeyLabel.length() > 16) {
          log.warn("Length of keyLable <%d> too large.", new Object[] { Integer.valueOf(wKeyLabel.length()) });
          wKeyLabel = wKeyLabel.substring(0, 16);
        } 
        sendBuffer = SJJ1310.Commands.CommandA0.packageBuffer("0%03X%cK%04d%02d%s", new Object[] { Integer.valueOf(keyType), Character.valueOf(keyAtrr), Integer.valueOf(wKeyIndex), Integer.valueOf(wKeyLabel.length()), wKeyLabel });
      } else {
        sendBuffer = SJJ1310.Commands.CommandA0.packageBuffer("0%03X%c", new Object[] { Integer.valueOf(keyType), Character.valueOf(keyAtrr) });
      } 
  
      byte[] sendBuff = sendBuffer.getBytes();
      
      byte[] response = this.comm.buffSwap(sendBuff);
      int errorcode = SJJ1310.Commands.CommandA0.checkResponse(response);
  
      if (errorcode != 0) {
        log.error(SJJ1310.ErrorCodes.getInstance(errorcode), "Failed.", new Object[0]);
        log.debug("Message %s", new Object[] { sendBuff });
        log.debug("Response %s", new Object[] { response });
        throw new TAException(SJJ1310.ErrorCodes.getInstance(errorcode), "Failed.");
      } 
      
      String[] result = new String[2];
      Bytes bbuff = new Bytes(response);
      bbuff.setOffset(4);
      
      // Same split as above: the last 16 characters of the response become the second result.
      result[0] = bbuff.ReadString(bbuff.remainLength() - 16);
      if (result[0] == null) {
        log.error(ErrorCodes.FRMERR_SOCKET, "Response Buffer abnormal.", new Object[0]);
        log.debug("Message %s", new Object[] { sendBuff });
        log.debug("Response %s", new Object[] { response });
        throw new TAException(ErrorCodes.FRMERR_SOCKET, "Response Buffer abnormal.");
      } 
      
      result[1] = bbuff.ReadString();
      if (result[1] == null) {
        log.error(ErrorCodes.FRMERR_SOCKET, "Response Buffer abnormal.", new Object[0]);
        log.debug("Message %s", new Object[] { sendBuff });
        log.debug("Response %s", new Object[] { response });
        throw new TAException(ErrorCodes.FRMERR_SOCKET, "Response Buffer abnormal.");
      } 
  
      return result;
    }

    
}
