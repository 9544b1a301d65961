package cn.torbenia.baseapi.SJJ1310;
import cn.torbenia.duty.drivers.SJJ1310;
import cn.torbenia.exceptions.TAException;
import cn.torbenia.structures.Bytes;

public class HardLib extends cn.torbenia.baseapi.HardLib {

	/**
	 * Sends command G3 and returns the hex string the device gives back. A null keyData,
	 * cardCounter or confData throws NullPointerException at its length check, before any request
	 * is sent.
	 */
	public String G3_encConfidentialData(int encAlgModel, Object srcKey, String keyData, String cardCounter,
			String confData, int paddingFlag) throws TAException {
		// Only values above 1 are rejected. The value is formatted with %02d, so 0 goes out as
		// "00".
		if (encAlgModel > 1) {
			log.error("Value of parameter encAlgModel <%d> Invalid.", encAlgModel);
			throw new TAException("Value of parameter encAlgModel <%d> Invalid.", encAlgModel);
		}
		String strSrcKey = null;
		if (srcKey instanceof Integer) {
			// Integer indexes must be 1..2048, which maps to key names K0001..K2048. A String
			// srcKey is passed on unchanged, with no check.
			if (((Integer) srcKey) > 2048 || ((Integer) srcKey) < 1) {
				log.error("Value of parameter srcKey Invalid, between '1' and '2048'");
				throw new TAException("Value of parameter srcKey Invalid, between '1' and '2048'");
			}
			// a key index is sent as its key name "Knnnn"
			strSrcKey = String.format("K%04d", (Integer) srcKey);
		} else if (srcKey instanceof String) {
			strSrcKey = (String) srcKey;
		} else {
			log.error("Type of parameter srcKey Invalid, 'int' or 'String'.");
			throw new TAException("Type of parameter srcKey Invalid, 'int' or 'String'.");

		}
		// The command has no length fields for keyData or cardCounter. Their fixed widths of 12
		// and 4 characters are what let the parts be told apart.
		if (keyData.length() != 12) {
			log.error("Length of parameter keyData <%d> Invalid.", keyData.length());
			throw new TAException("Length of parameter keyData <%d> Invalid.", keyData.length());
		}

		if (cardCounter.length() != 4) {
			log.error("Length of parameter cardCounter <%d> Invalid.", cardCounter.length());
			throw new TAException("Length of parameter cardCounter <%d> Invalid.", cardCounter.length());
		}

		// This limit counts characters, not bytes. A 984-character hex string is 492 bytes, and an
		// odd length also passes.
		if (confData.length() > 984) {
			log.error("Value of parameter confDataLength Invalid, between '0' and '984' byte");
			throw new TAException("Value of parameter confDataLength Invalid, between '0' and '984' byte");
		}
		if (paddingFlag > 5) {
			log.error("Length of parameter paddingFlag <%d> Invalid.", paddingFlag);
			throw new TAException("Length of parameter paddingFlag <%d> Invalid.", paddingFlag);
		}

		// The length field is the byte count in four decimal digits. For example, confData
		// "0011223344" (10 chars) is sent as "0005". With an odd length, the last character is
		// left out of the count but still sent.
		String strSend = SJJ1310.Commands.CommandG3.packageBuffer("%02d%s%s%s%04d%s%02d", encAlgModel, strSrcKey,
				keyData, cardCounter, confData.length() / 2, confData, paddingFlag);

		// getBytes uses the platform default charset. The request is built only from format output
		// and the caller's strings.
		byte[] buffer = strSend.getBytes();
		byte[] bufferReceive = comm.buffSwap(buffer);
		int errorCode = SJJ1310.Commands.CommandG3.checkResponse(bufferReceive);
		String cipherData = null;
		// Any nonzero response code throws. The raw request and response are logged only at debug
		// level.
		if (errorCode != 0) {
			log.error(SJJ1310.ErrorCodes.getInstance(errorCode), "Failed.");
			log.debug("Message %s", buffer);
			log.debug("Response %s", bufferReceive);
			throw new TAException(SJJ1310.ErrorCodes.getInstance(errorCode), "Failed.");
		} else {
			Bytes bReceive = new Bytes(bufferReceive);
			// The first 4 characters of the response are skipped. The next 4 give the result
			// length in bytes.
			bReceive.setOffset(4);
			
			int len1 = bReceive.ReadInteger(4);
			// Twice the byte count in hex characters is read. For example, len1 = 8 returns 16
			// characters.
			cipherData = bReceive.ReadString(2*len1);
			if(cipherData == null  ){
				log.error("Length of result Faild.<%d>",cipherData);
				throw new TAException("Length of result Faild.<%d>",cipherData);
			}
		}

		return cipherData;
	}

	/**
	 * Same checks, request layout and response parsing as G3, but sent as command G4.
	 */
	public String G4_encData(int encAlgModel, Object srcKey, String keyData, String cardCounter, String confData,
			int paddingFlag) throws TAException {
		if (encAlgModel > 1) {
			log.error("Value of parameter encAlgModel <%d> Invalid.", encAlgModel);
			throw new TAException("Value of parameter encAlgModel <%d> Invalid.", encAlgModel);
		}
		String strSrcKey = null;
		if (srcKey instanceof Integer) {
			if (((Integer) srcKey) > 2048 || ((Integer) srcKey) < 1) {
				log.error("Value of parameter srcKey Invalid, between '1' and '2048'");
				throw new TAException("Value of parameter srcKey Invalid, between '1' and '2048'");
			}
			strSrcKey = String.format("K%04d", (Integer) srcKey);
		} else if (srcKey instanceof String) {
			strSrcKey = (String) srcKey;
		} else {
			log.error("Type of parameter srcKey Invalid, 'int' or 'String'.");
			throw new TAException("Type of parameter srcKey Invalid, 'int' or 'String'.");

		}
		if (keyData.length() != 12) {
			log.error("Length of parameter keyData <%d> Invalid.", keyData.length());
			throw new TAException("Length of parameter keyData <%d> Invalid.", keyData.length());
		}

		if (cardCounter.length() != 4) {
			log.error("Length of parameter cardCounter <%d> Invalid.", cardCounter.length());
			throw new TAException("Length of parameter cardCounter <%d> Invalid.", cardCounter.length());
		}

		if (confData.length() > 984) {
			log.error("Value of parameter confDataLength Invalid, between '0' and '984' byte");
			throw new TAException("Value of parameter confDataLength Invalid, between '0' and '984' byte");
		}
		if (paddingFlag > 5) {
			log.error("Length of parameter paddingFlag <%d> Invalid.", paddingFlag);
			throw new TAException("Length of parameter paddingFlag <%d> Invalid.", paddingFlag);
		}

		// The byte count is sent as decimal, just as in G3. For example, 20 hex chars becomes
		// "0010".
		String strSend = SJJ1310.Commands.CommandG4.packageBuffer("%02d%s%s%s%04d%s%02d", encAlgModel, strSrcKey,
				keyData, cardCounter, confData.length() / 2, confData, paddingFlag);

		byte[] buffer = strSend.getBytes();
		byte[] bufferReceive = comm.buffSwap(buffer);
		int errorCode = SJJ1310.Commands.CommandG4.checkResponse(bufferReceive);
		String cipherData = null;
		if (errorCode != 0) {
			log.error(SJJ1310.ErrorCodes.getInstance(errorCode), "Failed.");
			log.debug("Message %s", buffer);
			log.debug("Response %s", bufferReceive);
			throw new TAException(SJJ1310.ErrorCodes.getInstance(errorCode), "Failed.");
		} else {
			Bytes bReceive = new Bytes(bufferReceive);
			bReceive.setOffset(4);
			
			int len1 = bReceive.ReadInteger(4);
			cipherData = bReceive.ReadString(2*len1);
			if(cipherData == null  ){
				log.error("Length of result Faild.<%d>",cipherData);
				throw new TAException("Length of result Faild.<%d>",cipherData);
			}
		}

		return cipherData;
	}

	/**
	 * Sends command G5 and returns everything after the 4-character response prefix as the MAC.
	 */
	public String G5_encDataMAC(int macAlgModel, Object srcKey, String keyData, String cardCounter, String confData,
			int paddingFlag, int icvFlag, String icv) throws TAException {
		// Only MAC algorithm modes 1 and 3 are accepted.
		if (macAlgModel != 1 && macAlgModel != 3) {
			log.error("Value of parameter macAlgModel <%d> Invalid.", macAlgModel);
			throw new TAException("Value of parameter macAlgModel <%d> Invalid.", macAlgModel);
		}
		String strSrcKey = null;
		if (srcKey instanceof Integer) {
			if (((Integer) srcKey) > 2048 || ((Integer) srcKey) < 1) {
				log.error("Value of parameter srcKey Invalid, between '1' and '2048'");
				throw new TAException("Value of parameter srcKey Invalid, between '1' and '2048'");
			}
			strSrcKey = String.format("K%04d", (Integer) srcKey);
		} else if (srcKey instanceof String) {
			strSrcKey = (String) srcKey;
		} else {
			log.error("Type of parameter srcKey Invalid, 'int' or 'String'.");
			throw new TAException("Type of parameter srcKey Invalid, 'int' or 'String'.");

		}
		if (keyData.length() != 12) {
			log.error("Length of parameter keyData <%d> Invalid.", keyData.length());
			throw new TAException("Length of parameter keyData <%d> Invalid.", keyData.length());
		}

		if (cardCounter.length() != 4) {
			log.error("Length of parameter cardCounter <%d> Invalid.", cardCounter.length());
			throw new TAException("Length of parameter cardCounter <%d> Invalid.", cardCounter.length());
		}

		// This limit counts bytes (length / 2), so up to 1969 characters pass, unlike the
		// character limit in G3 and G4.
		if (confData.length() / 2 > 984) {
			log.error("Value of parameter confDataLength Invalid, between '0' and '984' byte");
			throw new TAException("Value of parameter confDataLength Invalid, between '0' and '984' byte");
		}
		if (paddingFlag > 5) {
			log.error("Value of parameter paddingFlag <%d> Invalid", paddingFlag);
			throw new TAException("Value of parameter paddingFlag <%d> Invalid", paddingFlag);
		}
		if (icvFlag > 1) {
			log.error("Value of parameter ICVFlag Invalid", icvFlag);
			throw new TAException("Value of parameter ICVFlag Invalid", icvFlag);
		}
		// Integer division means both 16 and 17 characters pass as an 8-byte ICV.
		if (icv.length() / 2 != 8) {
			log.error("Length of parameter ICV <%d> Invalid.", icv);
			throw new TAException("Length of parameter ICV <%d> Invalid.", icv);
		}
		// Here the byte count uses %04X, so it is hexadecimal. For example, 20 bytes is sent as
		// "0014", while G3 would send "0020". The ICV flag is a single digit.
		String strSend = SJJ1310.Commands.CommandG5.packageBuffer("%02d%s%s%s%04X%s%02d%d%s", (int) macAlgModel,
				strSrcKey, keyData, cardCounter, confData.length() / 2, confData, paddingFlag, icvFlag, icv);
		byte[] buffer = strSend.getBytes();
		byte[] bufferReceive = comm.buffSwap(buffer);
		int errorCode = SJJ1310.Commands.CommandG5.checkResponse(bufferReceive);
		String macData = null;
		if (errorCode != 0) {
			log.error(SJJ1310.ErrorCodes.getInstance(errorCode), "Failed.");
			log.debug("Message %s", buffer);
			log.debug("Response %s", bufferReceive);
			throw new TAException(SJJ1310.ErrorCodes.getInstance(errorCode), "Failed.");
		} else {
			Bytes bReceive = new Bytes(bufferReceive);
			bReceive.setOffset(4);
			// The response carries no length field. The whole remainder is taken as the MAC.
			macData = bReceive.ReadString();
			if(macData == null  ){
				log.error("Length of result Faild.<%d>",macData);
				throw new TAException("Length of result Faild.<%d>",macData);
			}
		}
		return macData;
	}

	/**
	 * Sends command G6 to check testMac. Returns the 2-character response code in element 0 and
	 * the rest of the response in element 1.
	 */
	public String[] G6_testDataMAC(int macAlgModel, Object srcKey, String keyData, String cardCounter, String confData,
			int paddingFlag, int icvFlag, String icv, String testMac) throws TAException {
		if (macAlgModel != 1 && macAlgModel != 3) {
			log.error("Value of parameter macAlgModel <%d> Invalid.", macAlgModel);
			throw new TAException("Value of parameter macAlgModel <%d> Invalid.", macAlgModel);
		}
		String strSrcKey = null;
		if (srcKey instanceof Integer) {
			if (((Integer) srcKey) > 2048 || ((Integer) srcKey) < 1) {
				log.error("Value of parameter srcKey Invalid, between '1' and '2048'");
				throw new TAException("Value of parameter srcKey Invalid, between '1' and '2048'");
			}
			strSrcKey = String.format("K%04d", (Integer) srcKey);
		} else if (srcKey instanceof String) {
			strSrcKey = (String) srcKey;
		} else {
			log.error("Type of parameter srcKey Invalid, 'int' or 'String'.");
			throw new TAException("Type of parameter srcKey Invalid, 'int' or 'String'.");

		}
		if (keyData.length() != 12) {
			log.error("Length of parameter keyData <%d> Invalid.", keyData.length());
			throw new TAException("Length of parameter keyData <%d> Invalid.", keyData.length());
		}

		if (cardCounter.length() != 4) {
			log.error("Length of parameter cardCounter <%d> Invalid.", cardCounter.length());
			throw new TAException("Length of parameter cardCounter <%d> Invalid.", cardCounter.length());
		}

		if (confData.length() / 2 > 984) {
			log.error("Value of parameter confDataLength Invalid, between '0' and '984' byte");
			throw new TAException("Value of parameter confDataLength Invalid, between '0' and '984' byte");
		}
		if (paddingFlag > 5) {
			log.error("Value of parameter paddingFlag <%d> Invalid", paddingFlag);
			throw new TAException("Value of parameter paddingFlag <%d> Invalid", paddingFlag);
		}
		if (icvFlag > 1) {
			log.error("Value of parameter ICVFlag  <%d> Invalid", icvFlag);
			throw new TAException("Value of parameter  <%d> ICVFlag Invalid", icvFlag);
		}
		if (icv.length() / 2 != 8) {
			log.error("Length of parameter ICV <%d> Invalid.", icv);
			throw new TAException("Length of parameter ICV <%d> Invalid.", icv);
		}
		// testMac is only checked for null. Its length is not checked, and it is appended last,
		// after the ICV.
		if (testMac == null) {
			log.error("Value of parameter testMAC  <%d> Invalid", testMac);
			throw new TAException("Value of parameter testMAC  <%d> Invalid", testMac);
		}
		String strSend = SJJ1310.Commands.CommandG6.packageBuffer("%02d%s%s%s%04X%s%02d%d%s%s", (int) macAlgModel,
				strSrcKey, keyData, cardCounter, confData.length() / 2, confData, paddingFlag, icvFlag, icv, testMac);
		byte[] buffer = strSend.getBytes();
		byte[] bufferReceive = comm.buffSwap(buffer);
		int errorCode = SJJ1310.Commands.CommandG6.checkResponse(bufferReceive);
		String[] result = new String[2];
		// a response code of 1 is also answered with a result
		if (errorCode != 0 && errorCode != 1) {
			log.error(SJJ1310.ErrorCodes.getInstance(errorCode), "Failed.");
			log.debug("Message %s", buffer);
			log.debug("Response %s", bufferReceive);
			throw new TAException(SJJ1310.ErrorCodes.getInstance(errorCode), "Failed.");
		} else {
			Bytes bReceive = new Bytes(bufferReceive);
			// The offset is 2, not 4 as in the other commands, so the response code itself ends up
			// in result[0].
			bReceive.setOffset(2);
			result[0] = bReceive.ReadString(2);
			result[1] = bReceive.ReadString();
		}
		return result;
	}

	/**
	 * Sends command G7 and returns the response after its 4-character prefix. There is no mode or
	 * length field, so the request is only the five strings joined.
	 */
	public String G7_externalAuthentication(Object srcKey, String keyData, String hostChallenge, String cardChallenge,
			String cardCipher) throws TAException {
		String strSrcKey = null;
		if (srcKey instanceof Integer) {
			if (((Integer) srcKey) > 2048 || ((Integer) srcKey) < 1) {
				log.error("Value of parameter srcKey Invalid, between '1' and '2048'");
				throw new TAException("Value of parameter srcKey Invalid, between '1' and '2048'");
			}
			strSrcKey = String.format("K%04d", (Integer) srcKey);
		} else if (srcKey instanceof String) {
			strSrcKey = (String) srcKey;
		} else {
			log.error("Type of parameter srcKey Invalid, 'int' or 'String'.");
			throw new TAException("Type of parameter srcKey Invalid, 'int' or 'String'.");
		}
		if (keyData.length() != 12) {
			log.error("Length of parameter keyData <%d> Invalid.", keyData.length());
			throw new TAException("Length of parameter keyData <%d> Invalid.", keyData.length());
		}
		// Each challenge and the card cipher must be 8 bytes (16 hex chars). As with the ICV, 17
		// characters also pass.
		if (hostChallenge.length() / 2 != 8) {
			log.error("Length of parameter hostChallenge <%d> Invalid.", hostChallenge.length());
			throw new TAException("Length of parameter hostChallenge <%d> Invalid.", hostChallenge.length());
		}
		if (cardChallenge.length() / 2 != 8) {
			log.error("Length of parameter cardChallenge <%d> Invalid.", cardChallenge.length());
			throw new TAException("Length of parameter cardChallenge <%d> Invalid.", cardChallenge.length());
		}
		if (cardCipher.length() / 2 != 8) {
			log.error("Length of parameter cardCipher <%d> Invalid.", cardCipher.length());
			throw new TAException("Length of parameter cardCipher <%d> Invalid.", cardCipher.length());
		}
		String strSend = SJJ1310.Commands.CommandG7.packageBuffer("%s%s%s%s%s", strSrcKey, keyData, hostChallenge,
				cardChallenge, cardCipher);
		byte[] buffer = strSend.getBytes();
		byte[] bufferReceive = comm.buffSwap(buffer);
		int errorCode = SJJ1310.Commands.CommandG7.checkResponse(bufferReceive);
		String result = null;
		if (errorCode != 0) {
			log.error(SJJ1310.ErrorCodes.getInstance(errorCode), "Failed.");
			log.debug("Message %s", buffer);
			log.debug("Response %s", bufferReceive);
			throw new TAException(SJJ1310.ErrorCodes.getInstance(errorCode), "Failed.");
		} else {
			Bytes bReceive = new Bytes(bufferReceive);
			bReceive.setOffset(4);
			result = bReceive.ReadString();
		}
		return result;
	}

}
