package cn.torbenia.baseapi.SJJ1310;
import cn.torbenia.duty.drivers.SJJ1310;
import cn.torbenia.exceptions.TAException;
import cn.torbenia.structures.Bytes;

/**
 * Command wrappers for the SJJ1310 device: each method validates its arguments, builds one request
 * buffer, swaps it over comm and checks the response code before parsing the reply.
 */
public class HardLib extends cn.torbenia.baseapi.HardLib {
	
	
	/**
	 * Decrypts data with a symmetric key on the device; the key is a slot number rendered as
	 * "K%04d" or a key string passed through as given, and the plaintext length in the reply must
	 * match the bytes returned.
	 */
	public byte[] symmDecryptData(int encFlag, int keyType, Object srcKey, String deriveFactor, int sessionKeyFlag,
			String sessionKeyFactor, int paddingFlag, String iv, byte[] data) throws TAException {

		switch (encFlag) {
		case 0:
			// With encFlag 0 the iv is replaced by an empty string, so the trailing
			// writeString(iv) still appends nothing and a null iv is tolerated.
			iv = "";
			break;
		case 1:
		case 2:
		case 3:
			if (iv == null) {
				log.error("Value of parameter iv <null> Invalid when encFlag=%d", encFlag);
				throw new TAException("Value of parameter iv <null> Invalid when encFlag=%d", encFlag);
			}
			break;
		default:
			log.error("Value of parameter encFlag <%d> Invalid.", encFlag);
			throw new TAException("Value of parameter encFlag <%d> Invalid.", encFlag);
		};

		if (!SJJ1310.KeyType.hasValue(keyType)) {
			log.error("Value of parameter keyType <%#X> Invalid.", keyType);
			throw new TAException("Value of parameter keyType <%#X> Invalid.", keyType);
		}

		String srcKey_1 = null;

		if (srcKey instanceof Integer) {
			// Only a lower bound is enforced here; any positive slot number is accepted and
			// formatted to at least four digits, e.g. 7 becomes "K0007".
			if ((Integer) srcKey < 1) {
				log.error("Value of parameter rsaKey Invalid, between '1' and '2048'");
				throw new TAException("Value of parameter rsaKey Invalid, between '1' and '2048'");
			}

			srcKey_1 = String.format("K%04d", (Integer) srcKey);
		} else if (srcKey instanceof String) {
			srcKey_1 = (String) srcKey;
		} else {
			log.error("Type of parameter srcKey Invalid, 'int' or 'String'.");
			throw new TAException("Type of parameter rsaKey Invalid, 'int' or 'String'.");
		}

		int deriveInfoCount = 0;
		if (deriveFactor != null) {
			// Each derivation factor is 32 characters, at most eight of them, so 64 characters
			// gives a count of 2 and 40 characters is rejected.
			deriveInfoCount = deriveFactor.length() / 32;
			if ((deriveFactor.length() % 32 != 0) || (deriveInfoCount > 8)) {
				log.error("Length of deriveFactor <%d> Invalid.", deriveFactor.length());
				throw new TAException("Length of deriveFactor <%d> Invalid.", deriveFactor.length());
			}
		} else {
			deriveFactor = "";
		}

		// Flags 0, 3 and 4 send no session key factor; flag 1 needs exactly 16 characters and
		// flags 2 and 5 need exactly 32, and null is rejected for all of these.
		switch (sessionKeyFlag) {
		case 0:
		case 3:
		case 4:
			sessionKeyFactor = "";
			break;
		case 1:
			if (sessionKeyFactor == null) {
				log.error("Value of parameter sessionKeyFactor <null> Invalid when sessionKeyFlag=%d", sessionKeyFlag);
				throw new TAException("Value of parameter sessionKeyFactor <null> Invalid when sessionKeyFlag=%d",
						sessionKeyFlag);
			}
			if (sessionKeyFactor.length() != 16) {
				log.error("Length of parameter sessionKeyFactor <%d> Invalid when sessionKeyFlag=%d",
						sessionKeyFactor.length(), sessionKeyFlag);
				throw new TAException("Length of parameter sessionKeyFactor <%d> Invalid when sessionKeyFlag=%d",
						sessionKeyFactor.length(), sessionKeyFlag);
			}
			break;

		case 2:
		case 5:
			if (sessionKeyFactor == null) {
				log.error("Value of parameter sessionKeyFactor <null> Invalid when sessionKeyFlag=%d", sessionKeyFlag);
				throw new TAException("Value of parameter sessionKeyFactor <null> Invalid when sessionKeyFlag=%d",
						sessionKeyFlag);
			}
			if (sessionKeyFactor.length() != 32) {
				log.error("Length of parameter sessionKeyFactor <%d> Invalid when sessionKeyFlag=%d",
						sessionKeyFactor.length(), sessionKeyFlag);
				throw new TAException("Length of parameter sessionKeyFactor <%d> Invalid when sessionKeyFlag=%d",
						sessionKeyFactor.length(), sessionKeyFlag);
			}

			break;
		default:
			log.error("Value of parameter sessionKeyFlag <%d> Invalid.", sessionKeyFlag);
			throw new TAException("Value of parameter sessionKeyFlag <%d> Invalid.", sessionKeyFlag);
		}

		// Accepted padding values are 0 to 5 and 10 to 11; anything else, including 6 to 9, is
		// rejected.
		if ((paddingFlag < 0 || paddingFlag > 5) && (paddingFlag < 10 || paddingFlag > 11)) {
			log.error("Value of parameter paddingFlag <%d> Invalid.", paddingFlag);
			throw new TAException("Value of parameter paddingFlag <%d> Invalid.", paddingFlag);
		}

		// The header fields go in a fixed order with encFlag as two hex digits, keyType as three,
		// the counts and flags as two, and the data length as four hex digits, so data up to
		// 0xFFFF bytes fits the field.
		Bytes message = SJJ1310.Commands.CommandS4.packageBuffer("%02X%03X%s%02X%s%02X%s%02X%04X", encFlag, keyType,
				srcKey_1, deriveInfoCount, deriveFactor, sessionKeyFlag, sessionKeyFactor, paddingFlag, data.length);
		
		// Data follows the header directly and the iv comes last, so the order of these writes is
		// part of the request layout.
		message.writeBytes(data);
		message.writeString(iv);
		byte[] messageBytes = message.getBytes();

		byte[] responseBytes = comm.buffSwap(messageBytes);

		int errCode = SJJ1310.Commands.CommandS4.checkResponse(responseBytes);
		if (errCode != 0) {
			log.error(SJJ1310.ErrorCodes.getInstance(errCode), "Failed.");
			log.debug("Message %s", messageBytes);
			log.debug("Response %s", responseBytes);
			throw new TAException(SJJ1310.ErrorCodes.getInstance(errCode), "Failed.");
		}

		Bytes reader = new Bytes(responseBytes);
		// The reply is read from offset 4, after the part checkResponse inspects.
		reader.setOffset(4);
		// plainDataLength
		int plainDataLength = reader.ReadInteger(4, 16);
		if (plainDataLength < 0) {
			log.error("Response Buffer abnormal.");
			log.debug("Message %s", messageBytes);
			log.debug("Response %s", responseBytes);
			throw new TAException("Response Buffer abnormal.");
		}
		// plainData
		byte[] plainData = reader.ReadByteArray();

		// A length field that disagrees with the bytes actually returned is treated as a malformed
		// reply rather than trusted.
		if (plainDataLength != plainData.length) {
			log.error("Response Buffer abnormal.");
			log.debug("Message %s", messageBytes);
			log.debug("Response %s", responseBytes);
			throw new TAException("Response Buffer abnormal.");
		}

		return plainData;
	}

	
	
	
	/**
	 * Computes a MAC on the device and returns it as a string; a trailing 16-character value in
	 * the reply is length-checked but not returned.
	 */
	public String symmCalculateMac(int macFlag, int valueFlag, int keyType, Object srcKey, String deriveFactor,
			int sessionKeyFlag, String sessionKeyFactor, int paddingFlag, String iv, byte[] data) throws TAException {

		switch (macFlag) {
		case 1:
		case 3:
		case 11:
			break;
		default:
			log.error("Value of parameter encFlag <%d> Invalid.", macFlag);
			throw new TAException("Value of parameter encFlag <%d> Invalid.", macFlag);
		}
		;

		// valueFlag must lie from 0 to 80; its last decimal digit later sets the MAC length read
		// from the reply.
		if (valueFlag > 80 || valueFlag < 0) {
			log.error("Value of parameter valueFlag <%#X> Invalied.", valueFlag);
			throw new TAException("Value of parameter valueFlag <%#X> Invalied.", valueFlag);
		}

		if (!SJJ1310.KeyType.hasValue(keyType)) {
			log.error("Value of parameter keyType <%#X> Invalid.", keyType);
			throw new TAException("Value of parameter keyType <%#X> Invalid.", keyType);
		}

		String Src_key = null;

		if (srcKey instanceof Integer) {
			// Unlike decryption, an integer key here must be between 1 and 2048.
			if (((Integer) srcKey) > 2048 || ((Integer) srcKey) < 1) {
				log.error("Value of parameter rsaKey Invalid, between '1' and '64'");
				throw new TAException("Value of parameter rsaKey Invalid, between '1' and '64'");
			}

			Src_key = String.format("K%04d", (int) srcKey);
		} else if (srcKey instanceof String) {
			Src_key = (String) srcKey;
		} else {
			log.error("Type of parameter srcKey Invalid, 'int' or 'String'.");
			throw new TAException("Type of parameter rsaKey Invalid, 'int' or 'String'.");
		}

		int deriveNum = 0;
		if (deriveFactor != null) {
			// deriveFactor
			deriveNum = deriveFactor.length() / 32;
			if ((deriveFactor.length() % 32 != 0) || (deriveNum > 8)) {
				log.error("Length of deriveFactor <%d> Invalid.", deriveFactor.length());
				throw new TAException("Length of deriveFactor <%d> Invalid.", deriveFactor.length());
			}
		} else {
			deriveFactor = "";
		}

		switch (sessionKeyFlag) {
		case 0:
		case 3:
		case 4:
			sessionKeyFactor = "";
			break;
		case 1:
			if (sessionKeyFactor == null) {
				log.error("Value of parameter sessionKeyFactor <null> Invalid when sessionKeyFlag=%d", sessionKeyFlag);
				throw new TAException("Value of parameter sessionKeyFactor <null> Invalid when sessionKeyFlag=%d",
						sessionKeyFlag);
			}
			if (sessionKeyFactor.length() != 16) {
				log.error("Length of parameter sessionKeyFactor <%d> Invalid when sessionKeyFlag=%d",
						sessionKeyFactor.length(), sessionKeyFlag);
				throw new TAException("Length of parameter sessionKeyFactor <%d> Invalid when sessionKeyFlag=%d",
						sessionKeyFactor.length(), sessionKeyFlag);
			}
			break;

		case 2:
		case 5:
			if (sessionKeyFactor == null) {
				log.error("Value of parameter sessionKeyFactor <null> Invalid when sessionKeyFlag=%d", sessionKeyFlag);
				throw new TAException("Value of parameter sessionKeyFactor <null> Invalid when sessionKeyFlag=%d",
						sessionKeyFlag);
			}
			if (sessionKeyFactor.length() != 32) {
				log.error("Length of parameter sessionKeyFactor <%d> Invalid when sessionKeyFlag=%d",
						sessionKeyFactor.length(), sessionKeyFlag);
				throw new TAException("Length of parameter sessionKeyFactor <%d> Invalid when sessionKeyFlag=%d",
						sessionKeyFactor.length(), sessionKeyFlag);
			}

			break;
		default:
			log.error("Value of parameter sessionKeyFlag <%d> Invalid.", sessionKeyFlag);
			throw new TAException("Value of parameter sessionKeyFlag <%d> Invalid.", sessionKeyFlag);
		}

		if ((paddingFlag < 0 || paddingFlag > 5) && (paddingFlag < 10 || paddingFlag > 11)) {
			log.error("Value of parameter paddingFlag <%d> Invalid.", paddingFlag);
			throw new TAException("Value of parameter paddingFlag <%d> Invalid.", paddingFlag);
		}

		// MAC modes 1 and 3 require an iv of 16 or 32 characters and a null iv would throw here;
		// mode 11 always sends an empty iv.
		if ((macFlag == 1) || (macFlag == 3)) {
			if ((iv.length() != 16) && (iv.length() != 32)) {
				log.error("Value of parameter IV <%s> Invalid.", iv);
				throw new TAException("Value of parameter IV <%s> Invalid.", iv);
			}
		} else {
			iv = new String();
		}

		// macFlag and valueFlag are written as two decimal digits, while the remaining numeric
		// fields use hex as in the decrypt request.
		Bytes message = SJJ1310.Commands.CommandS0.packageBuffer("%02d%02d%03X%s%02X%s%02X%s%02X%04X", macFlag,
				valueFlag, keyType, Src_key, deriveNum, deriveFactor, sessionKeyFlag, sessionKeyFactor, paddingFlag,
				data.length);
		message.writeBytes(data);
		message.writeString(iv);
		byte[] messageBytes = message.getBytes();

		byte[] responseBytes = comm.buffSwap(messageBytes);

		int errCode = SJJ1310.Commands.CommandS0.checkResponse(responseBytes);
		if (errCode != 0) {
			log.error(SJJ1310.ErrorCodes.getInstance(errCode), "Failed.");
			log.debug("Message %s", messageBytes);
			log.debug("Response %s", responseBytes);
			throw new TAException(SJJ1310.ErrorCodes.getInstance(errCode), "Failed.");
		}

		Bytes reader = new Bytes(responseBytes);
		reader.setOffset(4);
		// mac
		int len = (valueFlag % 10) == 0 ? 16 : (valueFlag % 10);
		len = len == 0 ? 16 : len;
		String mac = reader.ReadString(len * 2);
		
		if (mac==null) {
			log.error("Response Buffer abnormal.");
			log.debug("Message %s", messageBytes);
			log.debug("Response %s", responseBytes);
			throw new TAException("Response Buffer abnormal.");
		}
		String calcText = null;
		// Only when bytes remain after the MAC is the extra value read, and it must then be
		// exactly 16 characters.
		if (reader.remainLength() != 0) {
			calcText = reader.ReadString();
		
			if (calcText.length() != 16) {
				log.error("MAC ciphertext Length Faild.<%d>", calcText.length());
				throw new TAException("MAC ciphertext Length Faild.<%d>", calcText.length());
			}
		}

		return mac;
	}

	
	
	
	/**
	 * RSA-encrypts data with padFlag 0 or 1 using either a stored key in slots 1 to 64 or a key
	 * blob passed as bytes.
	 */
	public byte[] rsaEncryptData(Object rsaKey, int padFlag, byte[] data) throws TAException {

		if ((padFlag != 0) && (padFlag != 1)) {
			log.error("Value of parameter padFlag Invalid, '0' or '1'.");
			throw new TAException("Type of parameter rsaKey Invalid, '0' or '1'.");
		}

		if (data == null) {
			log.error("Value of parameter data Invalid, cannot be null.");
			throw new TAException("Value of parameter data Invalid, cannot be null.");
		}

		// The fixed leading 01 selects the mode and the data length is sent as four decimal
		// digits, so lengths above 9999 overflow that field.
		Bytes message = SJJ1310.Commands.Command3A.packageBuffer(
				String.format("%02d%02d%04d", 1, padFlag, data.length).getBytes(), data);

		byte[] messageBytes;
		if (rsaKey instanceof Integer) {
			if ((Integer) rsaKey > 64 || (Integer) rsaKey < 1) {
				log.error("Value of parameter rsaKey Invalid, between '1' and '64'");
				throw new TAException("Value of parameter rsaKey Invalid, between '1' and '64'");
			}
			message.writeString(String.format(";K%04d", (int) rsaKey));
			messageBytes = message.getBytes();
		} else if (rsaKey instanceof byte[]) {
			// A byte-array key is sent after the marker ";K9999" in place of a slot number.
			message.appendBuffer(String.format(";K9999").getBytes(), (byte[]) rsaKey);
			messageBytes = message.getBytes();
		} else {
			log.error("Type of parameter rsaKey Invalid, 'int' or 'byte[]'.");
			throw new TAException("Type of parameter rsaKey Invalid, 'int' or 'byte[]'.");
		}

		byte[] responseBytes = comm.buffSwap(messageBytes);

		int errCode = SJJ1310.Commands.Command3A.checkResponse(responseBytes);
		if (errCode != 0) {
			log.error(SJJ1310.ErrorCodes.getInstance(errCode), "Failed.");
			log.debug("Message %s", messageBytes);
			log.debug("Response %s", responseBytes);
			throw new TAException(SJJ1310.ErrorCodes.getInstance(errCode), "Failed.");
		}

		Bytes reader = new Bytes(responseBytes);
		reader.setOffset(4);
		// The ciphertext length is a four-character field and must equal the number of bytes that
		// follow it.
		int len = reader.ReadInteger(4);

		byte[] cipherText = reader.ReadByteArray();
		if (cipherText.length != len) {
			log.error("Response Buffer abnormal.");
			log.debug("Message %s", messageBytes);
			log.debug("Response %s", responseBytes);
			throw new TAException("Response Buffer abnormal.");
		}

		return cipherText;
	}

	
	
	
	/**
	 * OAEP variant of RSA encryption: mgfHashAlg must be 1, 2 or 5 to 8 and the OAEP parameter is
	 * limited to 99 bytes so its length fits two decimal digits.
	 */
	public byte[] rsaEncryptData_3A(int mgfHashAlg, byte[] oaepData, byte[] indata, Object rsaKey)
			throws TAException {

		switch (mgfHashAlg) {
		case 1:
		case 2:
		case 5:
		case 6:
		case 7:
		case 8:
			break;

		default:
			log.error("Value of parameter mgfHashAlg <%d> Invalid", mgfHashAlg);
			throw new TAException("Value of parameter mgfHashAlg <%d> Invalid", mgfHashAlg);
		}
		;

		// oaepData is dereferenced here, so a null value fails before any validation message.
		if (oaepData.length > 99) {
			log.error("Value of parameter OAEPData <%d> Invalid ", oaepData.length);
			throw new TAException("Type of parameter OAEPData <%d> Invalid ", oaepData.length);
		}

		// The comparison with "" never matches a byte array, so only null input is rejected; an
		// empty array passes.
		if (indata == null || indata.equals("")) {
			log.error("Value of parameter indata Invalid, cannot be null.");
			throw new TAException("Value of parameter indata Invalid, cannot be null.");
		}

		// The fixed fields 01, 02 and 01 precede the MGF hash choice and the OAEP length, all as
		// two decimal digits.
		Bytes message = SJJ1310.Commands.Command3A.packageBuffer(
				String.format("%02d%02d%02d%02d%02d", 1, 2, 1, mgfHashAlg, oaepData.length).getBytes(), oaepData);
		// The input data follows a ";" separator with its length as four decimal digits, ahead of
		// the key field.
		message.writeString(";");
		message.writeString("%04d", indata.length);
		message.writeBytes(indata);
		byte[] messageBytes;
		if (rsaKey instanceof Integer) {
			if ((Integer) rsaKey > 64 || (Integer) rsaKey < 1) {
				log.error("Value of parameter rsaKey Invalid, between '1' and '64'");
				throw new TAException("Value of parameter rsaKey Invalid, between '1' and '64'");
			}
			message.writeString(String.format(";K%04d", (int) rsaKey));
			messageBytes = message.getBytes();
		} else if (rsaKey instanceof byte[]) {
			message.appendBuffer(String.format(";K9999").getBytes(), (byte[]) rsaKey);
			messageBytes = message.getBytes();
		} else {
			log.error("Type of parameter rsaKey Invalid, 'int' or 'byte[]'.");
			throw new TAException("Type of parameter rsaKey Invalid, 'int' or 'byte[]'.");
		}

		byte[] responseBytes = comm.buffSwap(messageBytes);

		int errCode = SJJ1310.Commands.Command3A.checkResponse(responseBytes);
		if (errCode != 0) {
			log.error(SJJ1310.ErrorCodes.getInstance(errCode), "Failed.");
			log.debug("Message %s", messageBytes);
			log.debug("Response %s", responseBytes);
			throw new TAException(SJJ1310.ErrorCodes.getInstance(errCode), "Failed.");
		}

		Bytes reader = new Bytes(responseBytes);
		reader.setOffset(4);
		int len = reader.ReadInteger(4);

		byte[] cipherText = reader.ReadByteArray();
		if (cipherText.length != len) {
			log.error("Response Buffer abnormal.");
			log.debug("Message %s", messageBytes);
			log.debug("Response %s", responseBytes);
			throw new TAException("Response Buffer abnormal.");
		}

		return cipherText;
	}

	

}
