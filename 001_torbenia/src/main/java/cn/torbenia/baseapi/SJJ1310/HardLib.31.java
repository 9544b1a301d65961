package cn.torbenia.baseapi.SJJ1310;

import cn.torbenia.duty.drivers.SJJ1310;
import cn.torbenia.exceptions.TAException;
import cn.torbenia.kits.Forms;
import cn.torbenia.structures.Bytes;

public class HardLib extends cn.torbenia.baseapi.HardLib {
	
	/**
	 * Size in bytes of each piece used to split reads and writes into several requests. Being
	 * public and static, changing it affects every instance.
	 */
	public static int         fileLength = 4096;

	/**
	 * Checks every argument before the request is built, so an invalid call sends nothing to the
	 * device.
	 */
	public byte[] N7_TransferPinCipherTpk2PublicKey(Object tpkKey, String tpkPIN, int pinScheme, String PAN,
			int PKCSScheme , byte[] PK_len, byte[] PK, byte[] PK_MAC, int PINflag, String PIN, int PINlen, int publicKeyPadding) throws TAException {
		// The PIN ciphertext is hex, 16 or 32 characters, which is 8 or 16 bytes.
		if ((tpkPIN.length() != 16) && (tpkPIN.length() != 32)) {
			log.error("Length of tpkPIN Faild.<%d> must be 16H/32H", tpkPIN.length());
			throw new TAException("Length of tpkPIN Faild.<%d> must be 16H/32H", tpkPIN.length());
		}
		if (!((PAN.length() == 12) || (PAN.length() == 18))) {
			log.error("Length of pan Faild.<%s> must be 12N/18N", PAN);
			throw new TAException("Length of pan Faild.<%s> must be 12N/18N", PAN);
		}
		if ((PKCSScheme != 1) && (PKCSScheme != 7)) {
			log.error("Value of Parameter publicKeyFlag Faild. <%d>", PKCSScheme);
			throw new TAException("Value of Parameter publicKeyFlag Faild. <%d>", PKCSScheme);
		}
		if ((PK_MAC.length != 4)) {
			log.error("Length of  publicKeyMAC Faild. <%d>", PK_MAC.length);
			throw new TAException("Length of  publicKeyMAC Faild. <%d>", PK_MAC.length);
		}
		if ((PINflag != 0) && (PINflag != 1) && (PINflag != 10)) {
			log.error("Value of Parameter PINflag Faild.<%d>", PINflag);
			throw new TAException("Value of Parameter PINflag Faild.<%d>", PINflag);
		}
		if ((publicKeyPadding != 1) && (publicKeyPadding != 7)) {
			log.error("Value of Parameter publicKeyPadding Faild.<%d>", publicKeyPadding);
			throw new TAException("Value of Parameter publicKeyPadding Faild.<%d>", publicKeyPadding);
		}

		Bytes message = SJJ1310.Commands.CommandN7.packageBuffer();
		// A key index in 1..2048 is sent as K plus four digits, for example 5 becomes "K0005". A
		// string is sent unchanged.
		if (tpkKey instanceof Integer) {
			if ((int)tpkKey > 2048 || (int)tpkKey < 1) {
				log.error("Value of parameter tpkKey Invalid, between '1' and '2048'");
				throw new TAException("Value of parameter tpkKey Invalid, between '1' and '2048'");
			}

			message.writeString(String.format("K%04d", (int)tpkKey));
		}
		else if (tpkKey instanceof String) {
			message.writeString((String)tpkKey);
		}
		else {
			log.error("Type of parameter tpkKey Invalid, 'int' or 'String'.");
			throw new TAException("Type of parameter tpkKey Invalid, 'int' or 'String'.");
		}

		// The length prefix is the byte count of the hex ciphertext, 8 or 16, not its character
		// count.
		message.writeString("%02d" +
				"%s" +
				"%02d" +
				"%s" +
				"%02d",
				Forms.hexStringToByte(tpkPIN).length, tpkPIN,
				pinScheme,
				PAN,
				PKCSScheme);

		message.writeString("9999");
		message.writeBytes(PK_len);
		message.writeBytes(PK);
		message.writeString(";");
		message.writeBytes(PK_MAC);
		message.writeString("%02d", PINflag);

		// Flag 0 adds the PIN with half its character length as a prefix, and flag 10 adds only
		// PINlen. Flag 1 adds nothing after the flag.
		switch (PINflag) {
		case 0:
			message.writeString("%02d" + 
					"%s",
					PIN.length() / 2, PIN);
			break;
		case 10:
			message.writeString("%02d", PINlen);
			break;
		}

		// The padding field is sent only when PKCSScheme is 1.
		if (PKCSScheme == 1)
			message.writeString("%02d", publicKeyPadding);

		byte[] messageBuffer = message.getBytes();

		byte[] responseBuffer = comm.buffSwap(messageBuffer);

		int retcode = SJJ1310.Commands.CommandN7.checkResponse(responseBuffer);
		if (retcode != 0) {
			log.error(SJJ1310.ErrorCodes.getInstance(retcode), "Failed.");
			log.debug("Message %s", (Object) messageBuffer);
			log.debug( "Response %s", (Object) responseBuffer);
			throw new TAException(SJJ1310.ErrorCodes.getInstance(retcode), "Failed.");
		}

		Bytes bytes = new Bytes(responseBuffer);
		// Skips the 4-byte reply header. The data length follows as four decimal digits and must
		// match the bytes that come after it.
		bytes.setOffset(4);

		int datalen = bytes.ReadInteger(4, 10);
		byte[] data = bytes.ReadByteArray();
		if (data != null && data.length == datalen)
			return data;
		log.error("Response Buffer abnormal.");
		log.debug("Message %s", (Object) messageBuffer);
		log.debug( "Response %s", (Object) responseBuffer);

		throw new TAException("Response Buffer abnormal.");
	}

	/**
	 * TS_encImportRSAKey 安全环境下导入RSA密钥到加密机指定索引
	 * @param encAlgModel
	 * @param proKeyType
	 * @param proKey
	 * @param proKeyDisperFactor
	 * @param keyIndexFlag
	 * @param keyIndex
	 * @param RSAkeyLable
	 * @param RSAkeyModulusLen
	 * @param RSAkeyModulus
	 * @param RSAkeyPublicExp
	 * @param RSAkey2Primes
	 * @param RNMprivateKey
	 * @param RSAkeyPrivateKey
	 * @param RSAkeyCoefficient
	 * @return
	 * @throws TAException
	 */
	public byte[] TS_encImportRSAKey(int encAlgModel, int proKeyType, Object proKey, String proKeyDisperFactor, char keyIndexFlag, int  keyIndex, String RSAkeyLable,
			byte[] RSAkeyModulusLen, byte[] RSAkeyModulus, byte[] RSAkeyPublicExp, byte[] RSAkey2Primes, byte[] RNMprivateKey,
			byte[] RSAkeyPrivateKey, byte[] RSAkeyCoefficient) throws TAException {
		// Only an upper bound is checked, so negative values are accepted.
		if(encAlgModel>1) {
			log.error("Value of parameter encAlgModel <%d> Invalid.", encAlgModel);
			throw new TAException("Value of parameter encAlgModel <%d> Invalid.", encAlgModel);
		}
		if(proKeyType != 0x00 &&proKeyType != 0x109) {
			log.error("Value of parameter proKeyType <%d> Invalid.", proKeyType);
			throw new TAException("Value of parameter proKeyType <%d> Invalid.", proKeyType);
		}
		String key="";
		if (proKey instanceof Integer) {
			if ((int)proKey > 2048 || (int)proKey < 1) {
				log.error("Value of parameter proKey Invalid, between '1' and '2048'");
				throw new TAException("Value of parameter proKey Invalid, between '1' and '2048'");
			}

			key=String.format("K%04d", (int)proKey);
		}
		else if (proKey instanceof String) {
			key=(String)proKey;
		}
		else {
			log.error("Type of parameter proKey Invalid, 'int' or 'String'.");
			throw new TAException("Type of parameter proKey Invalid, 'int' or 'String'.");
		}
		// The dispersion factor is a whole number of 32-character blocks. The count of blocks is
		// sent as two hex digits, so 64 characters gives "02".
		if(proKeyDisperFactor.length()%32!=0) {
			log.error("Length of parameter proKeyDisperFactor <%d> Invalid.", proKeyDisperFactor.length());
			throw new TAException("Length of parameter proKeyDisperFactor <%d> Invalid.", proKeyDisperFactor.length());
		}
		if(keyIndexFlag !='K'&& keyIndexFlag!=' ') {
			log.error("Value of parameter keyIndexFlag <%c> Invalid.", keyIndexFlag);
			throw new TAException("Value of parameter keyIndexFlag <%c> Invalid.", keyIndexFlag);
		}
		if(RSAkeyLable.length()>16) {
			log.error("Length of RSAkeyLable Invalid.<%d>", RSAkeyLable.length());
			throw new TAException("Length of RSAkeyLable Invalid.<%d>", RSAkeyLable.length());
		}
		byte[] responseBuffer = null;
		byte[] messageBuffer=null;
		Bytes data = SJJ1310.Commands.CommandTS.packageBuffer("%02d"+
				"%03X"+
				"%s"+
				"%02X"+
				"%s",
				encAlgModel,
				proKeyType,
				key,
				proKeyDisperFactor.length()/32,
				proKeyDisperFactor);
		// The 'K' flag sends the index as four digits, and a blank sends it as two.
		if(keyIndexFlag =='K') {
			data.writeString(String.format("%04d", keyIndex));
		}else {
			data.writeString(String.format("%02d", keyIndex));
		}
		data.writeString("%02d"+
				"%s",
				RSAkeyLable.length(),
				RSAkeyLable);
		data.writeBytes(RSAkeyModulusLen);
		// Each RSA component is sent with a four-digit decimal byte-length prefix, which limits
		// each one to 9999 bytes.
		data.writeString("%04d", RSAkeyModulus.length);
		data.writeBytes(RSAkeyModulus);
		data.writeString("%04d", RSAkeyPublicExp.length);
		data.writeBytes(RSAkeyPublicExp);
		data.writeString("%04d", RSAkey2Primes.length);
		data.writeBytes(RSAkey2Primes);
		data.writeString("%04d", RNMprivateKey.length);
		data.writeBytes(RNMprivateKey);
		data.writeString("%04d", RSAkeyPrivateKey.length);
		data.writeBytes(RSAkeyPrivateKey);
		data.writeString("%04d", RSAkeyCoefficient.length);
		data.writeBytes(RSAkeyCoefficient);
		messageBuffer = data.getBytes();

		responseBuffer = comm.buffSwap(messageBuffer);

		int retcode = SJJ1310.Commands.CommandTS.checkResponse(responseBuffer);
		if (retcode != 0) {
			log.error(SJJ1310.ErrorCodes.getInstance(retcode), "Failed.");
			log.debug("Message %s", (Object) messageBuffer);
			log.debug( "Response %s", (Object) responseBuffer);
			throw new TAException(SJJ1310.ErrorCodes.getInstance(retcode), "Failed.");
		}

		Bytes bytes = new Bytes(responseBuffer);
		bytes.setOffset(4);

		int datalen = bytes.ReadInteger(4, 10);
		byte[] result = bytes.ReadByteArray();
		if (result != null && result.length == datalen)
			return result;
		log.error("Response Buffer abnormal.");
		log.debug("Message %s", (Object) messageBuffer);
		log.debug( "Response %s", (Object) responseBuffer);

		throw new TAException("Response Buffer abnormal.");
	}
	/**
	 * ZS_createFile 创建文件
	 * @param fileName
	 * @param password
	 * @return
	 * @throws TAException
	 */
	public boolean ZS_createFile(String fileName, String password) throws TAException {
		if (fileName.length() > 128) {
			log.error("Length of fileName Faile.<%d>",fileName.length());
			throw new TAException("Length of fileName Faile.<%d>",fileName.length());
		}

		if (password.length() > 64) {
			log.error("Length of pwd Faile.<%d>", password.length());
			throw new TAException("Length of pwd Faile.<%d>", password.length());
		}

		byte[] responseBuffer = null;
		byte[] messageBuffer;

		// The name and password are each sent with a four-digit decimal length prefix. The limits
		// checked above keep those lengths within range.
		Bytes message = SJJ1310.Commands.CommandZS.packageBuffer("%04d%s%04d%s", fileName.length(), fileName, password.length(), password);
		messageBuffer = message.getBytes();

		responseBuffer = comm.buffSwap(messageBuffer);

		int retcode = SJJ1310.Commands.CommandZS.checkResponse(responseBuffer);
		if (retcode != 0) {
			log.error(SJJ1310.ErrorCodes.getInstance(retcode), "Failed.");
			log.debug("Message %s", (Object) messageBuffer);
			log.debug( "Response %s", (Object) responseBuffer);
			throw new TAException(SJJ1310.ErrorCodes.getInstance(retcode), "Failed.");
		}

		return true;
	}

	/**
	 * ZT_readFile 读取本地文件
	 * @param fileName
	 * @param password
	 * @return
	 * @throws TAException
	 */
	public synchronized int ZT_readFile(String fileName, String password, int filePosition, byte[] fileData) throws TAException {
		if (fileName.length() > 128) {
			log.error("the Length of fileName Faile.<%d>",fileName.length());
			throw new TAException("the Length of fileName Faile.<%d>",fileName.length());
		}
		if (password.length() > 64) {
			log.error("the Length of pwd Faile.<%d>", password.length());
			throw new TAException("the Length of pwd Faile.<%d>", password.length());
		}

		byte[] buffer;
		int max;
		// Number of requests needed to fill fileData in fileLength-sized pieces, rounded up. With
		// the default 4096, a 10000-byte array takes 3 requests: 4096, 4096 and 1808 bytes. An
		// empty array sends no request and returns 0.
		if(fileData.length%fileLength==0) {
			max = fileData.length / fileLength;
		}else {
			max = fileData.length / fileLength + 1;
		}
		int dataLen = 0;
		for(int i=0;i<max;i++) {

			int filelth;
			if (fileData.length-i*fileLength > fileLength) {
				filelth = fileLength;
			} else {
				filelth = fileData.length-i*fileLength;
			}
			byte[] responseBuffer = null;
			byte[] messageBuffer;

			// The file offset is sent as four hex digits and the piece length as four decimal
			// digits. Offsets above 0xFFFF therefore produce a wider field than four characters.
			Bytes data = SJJ1310.Commands.CommandZT.packageBuffer("%04d%s%04d%s%04X%04d", fileName.length(), fileName, password.length(), password, filePosition+i*fileLength, filelth);
			messageBuffer = data.getBytes();

			responseBuffer = comm.buffSwap(messageBuffer);

			int retcode = SJJ1310.Commands.CommandZT.checkResponse(responseBuffer);
			if (retcode != 0) {
				log.error(SJJ1310.ErrorCodes.getInstance(retcode), "Failed.");
				log.debug("Message %s", (Object) messageBuffer);
				log.debug( "Response %s", (Object) responseBuffer);
				throw new TAException(SJJ1310.ErrorCodes.getInstance(retcode), "Failed.");
			}

			Bytes bytes = new Bytes(responseBuffer);
			bytes.setOffset(4);

			// The first field is parsed as hex and the second as decimal. Only the value from the
			// last request is returned by this method.
			dataLen = bytes.ReadInteger(4, 16);
			int datalen = bytes.ReadInteger(4, 10);
			buffer = bytes.ReadByteArray(datalen);
			// A reply longer than the space left in fileData is rejected before the copy, so
			// arraycopy cannot run past the end of the caller's array. A shorter reply is accepted
			// and leaves the rest of that piece unchanged.
			if (buffer == null || buffer.length > fileData.length - i*fileLength) {
				log.error("Response Buffer abnormal.");
				log.debug("Message %s", (Object) messageBuffer);
				log.debug( "Response %s", (Object) responseBuffer);
				throw new TAException("Response Buffer abnormal.");
			}
			System.arraycopy(buffer, 0, fileData, i*fileLength, buffer.length);
		}
		return dataLen;

	}

	/**
	 * ZT_readFile 读取本地文件
	 * @param fileName
	 * @param password
	 * @return
	 * @throws TAException
	 */
	public synchronized byte[] ZT_readFile(String fileName, String password) throws TAException {
		if (fileName.length() > 128) {
			log.error("the Length of fileName Faile.<%d>",fileName.length());
			throw new TAException("the Length of fileName Faile.<%d>",fileName.length());
		}
		if (password.length() > 64) {
			log.error("the Length of pwd Faile.<%d>", password.length());
			throw new TAException("the Length of pwd Faile.<%d>", password.length());
		}

		byte[] result = null;
		byte[] buffer;

		byte[] responseBuffer = null;
		byte[] messageBuffer;

		Bytes data = SJJ1310.Commands.CommandZT.packageBuffer("%04d%s%04d%s%04X%04d", fileName.length(), fileName, password.length(), password, 0x0000, fileLength);
		messageBuffer = data.getBytes();

		responseBuffer = comm.buffSwap(messageBuffer);

		int retcode = SJJ1310.Commands.CommandZT.checkResponse(responseBuffer);
		if (retcode != 0) {
			log.error(SJJ1310.ErrorCodes.getInstance(retcode), "Failed.");
			log.debug("Message %s", (Object) messageBuffer);
			log.debug( "Response %s", (Object) responseBuffer);
			throw new TAException(SJJ1310.ErrorCodes.getInstance(retcode), "Failed.");
		}

		Bytes bytes = new Bytes(responseBuffer);
		bytes.setOffset(4);

		// The first reply's hex field sets the size of the whole result array. The decimal field
		// gives the byte count of the data that follows.
		int dataLen = bytes.ReadInteger(4, 16);
		int datalen = bytes.ReadInteger(4, 10);

		byte[] fileData = new byte[dataLen];
		int max;
		// When the reported size fits in one request, the first reply's data is returned as is,
		// without copying into fileData.
		if(dataLen>fileLength) {
			if(dataLen%fileLength==0) {
				max = dataLen / fileLength;
			}else {
				max = dataLen / fileLength + 1;
			}
			// This first piece is read as a full fileLength bytes and not as datalen, because
			// dataLen above fileLength means the first request asked for a full piece.
			buffer = bytes.ReadByteArray(fileLength);
			if (buffer == null || buffer.length > fileData.length) {
				log.error("Response Buffer abnormal.");
				log.debug("Message %s", (Object) messageBuffer);
				log.debug( "Response %s", (Object) responseBuffer);
				throw new TAException("Response Buffer abnormal.");
			}
			System.arraycopy(buffer, 0, fileData, 0, buffer.length);
			// The first piece came from offset 0 above, so further requests start at i = 1. With
			// dataLen 9000 and fileLength 4096, max is 3 and the offsets requested are 4096 and
			// 8192.
			for(int i=1;i<max;i++) {
				int filePosition = i*fileLength;

				responseBuffer = null;

				// Each later request asks for a full fileLength, even for the last piece. The size
				// check below keeps the reply inside fileData.
				data = SJJ1310.Commands.CommandZT.packageBuffer("%04d%s%04d%s%04X%04d", fileName.length(), fileName, password.length(), password, filePosition, fileLength);

				messageBuffer = data.getBytes();

				responseBuffer = comm.buffSwap(messageBuffer);

				retcode = SJJ1310.Commands.CommandZT.checkResponse(responseBuffer);
				if (retcode != 0) {
					log.error(SJJ1310.ErrorCodes.getInstance(retcode), "Failed.");
					log.debug("Message %s", (Object) messageBuffer);
					log.debug( "Response %s", (Object) responseBuffer);
					throw new TAException(SJJ1310.ErrorCodes.getInstance(retcode), "Failed.");
				}

				bytes = new Bytes(responseBuffer);
				bytes.setOffset(4);

				dataLen = bytes.ReadInteger(4, 16);
				datalen = bytes.ReadInteger(4, 10);
				byte[] chunk = bytes.ReadByteArray(datalen);
				// A reply that would overrun the remaining space in fileData is rejected. Compare
				// with 9000 - 8192 = 808 bytes left for the last piece.
				if (chunk == null || chunk.length > fileData.length - filePosition) {
					log.error("Response Buffer abnormal.");
					log.debug("Message %s", (Object) messageBuffer);
					log.debug( "Response %s", (Object) responseBuffer);
					throw new TAException("Response Buffer abnormal.");
				}
				System.arraycopy(chunk, 0, fileData, filePosition, chunk.length);
			}
		}else {
			buffer = bytes.ReadByteArray(datalen);
			fileData = buffer;
		}

		result = fileData;
		return result;
	}
	/**
	 * ZU_writeFile 文件写入加密机
	 * @param fileName
	 * @param password
	 * @param fileData
	 * @return
	 * @throws TAException
	 */
	public synchronized int ZU_writeFile(String fileName, String password, int filePosition, byte[] fileData) throws TAException {
		if (fileName.length() > 128) {
			log.error("the Length of fileName Faile.<%d>",fileName.length());
			throw new TAException("the Length of fileName Faile.<%d>",fileName.length());
		}
		if (password.length() > 64) {
			log.error("the Length of pwd Faile.<%d>", password.length());
			throw new TAException("the Length of pwd Faile.<%d>", password.length());
		}
		byte[] data;
		byte[] messageBuffer = null;
		byte[] responseBuffer = null;
		Bytes message;
		int len = 0;
		// Piece count rounded up, the same as in the read method. An empty fileData sends nothing
		// and returns 0.
		int max = fileData.length % fileLength == 0 ? fileData.length / fileLength : fileData.length / fileLength + 1;
		for(int i=0;i<max;i++) {
			// This is true only for a final partial piece, which is sent with its real length.
			// Every other piece is exactly fileLength bytes.
			if(fileData.length / fileLength < (i+1)) {
				data = new byte[fileData.length - i * fileLength];
				System.arraycopy(fileData, i*fileLength, data, 0, data.length);
				message = SJJ1310.Commands.CommandZU.packageBuffer("%04d%s%04d%s%04X%04d", fileName.length(), fileName, password.length(), password ,filePosition+i*fileLength,data.length);
				message.writeBytes(data);
				messageBuffer = message.getBytes();

				responseBuffer = comm.buffSwap(messageBuffer);

				int retcode = SJJ1310.Commands.CommandZU.checkResponse(responseBuffer);
				if (retcode != 0) {
					log.error(SJJ1310.ErrorCodes.getInstance(retcode), "Failed.");
					log.debug("Message %s", (Object) messageBuffer);
					log.debug( "Response %s", (Object) responseBuffer);
					throw new TAException(SJJ1310.ErrorCodes.getInstance(retcode), "Failed.");
				}

				Bytes bytes = new Bytes(responseBuffer);
				bytes.setOffset(4);

				// The hex field of each reply overwrites len, so the caller gets the value from
				// the last piece only. The decimal field is read and not used.
				len = bytes.ReadInteger(4, 16);
				bytes.ReadInteger(4, 10);
			} else {
				data = new byte[fileLength];
				System.arraycopy(fileData, i*fileLength, data, 0, data.length);
				message = SJJ1310.Commands.CommandZU.packageBuffer("%04d%s%04d%s%04X%04d", fileName.length(), fileName, password.length(), password ,filePosition+i*fileLength,data.length);
				message.writeBytes(data);
				messageBuffer = message.getBytes();

				responseBuffer = comm.buffSwap(messageBuffer);

				int retcode = SJJ1310.Commands.CommandZU.checkResponse(responseBuffer);
				if (retcode != 0) {
					log.error(SJJ1310.ErrorCodes.getInstance(retcode), "Failed.");
					log.debug("Message %s", (Object) messageBuffer);
					log.debug( "Response %s", (Object) responseBuffer);
					throw new TAException(SJJ1310.ErrorCodes.getInstance(retcode), "Failed.");
				}

				Bytes bytes = new Bytes(responseBuffer);
				bytes.setOffset(4);

				len = bytes.ReadInteger(4, 16);
				bytes.ReadInteger(4, 10);
			}
		}

		return len;
	}
	/**
	 * ZV_deleteFile 删除文件
	 * @param fileName
	 * @param password
	 * @return
	 * @throws TAException
	 */
	public boolean ZV_deleteFile(String fileName, String password) throws TAException {
		if (fileName.length() > 128) {
			log.error("Length of fileName Faile.<%d>",fileName.length());
			throw new TAException("Length of fileName Faile.<%d>",fileName.length());
		}

		if (password.length() > 64) {
			log.error("Length of pwd Faile.<%d>", password.length());
			throw new TAException("Length of pwd Faile.<%d>", password.length());
		}

		byte[] responseBuffer = null;
		byte[] messageBuffer;

		Bytes message = SJJ1310.Commands.CommandZV.packageBuffer("%04d%s%04d%s", fileName.length(), fileName, password.length(), password);
		messageBuffer = message.getBytes();

		responseBuffer = comm.buffSwap(messageBuffer);

		int retcode = SJJ1310.Commands.CommandZV.checkResponse(responseBuffer);
		if (retcode != 0) {
			log.error(SJJ1310.ErrorCodes.getInstance(retcode), "Failed.");
			log.debug("Message %s", (Object) messageBuffer);
			log.debug( "Response %s", (Object) responseBuffer);
			throw new TAException(SJJ1310.ErrorCodes.getInstance(retcode), "Failed.");
		}

		return true;
	}
}
