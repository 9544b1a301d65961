package cn.torbenia.baseapi.SJJ1310;
import cn.torbenia.duty.ErrorCodes;
import cn.torbenia.duty.drivers.SJJ1310;
import cn.torbenia.exceptions.TAException;
import cn.torbenia.structures.Bytes;

import java.util.ArrayList;
import java.util.List;

public class HardLib extends cn.torbenia.baseapi.HardLib {
	/**
	 * 产生ECC签名
	 *
	 * @param keyIndex
	 *            两位数字参数，写入报文头
	 * @param data
	 *            待签名数据，长度必须为32字节
	 * @param eccPrivateKey
	 *            私钥：int 型索引(1-64) 或 byte[] 型密钥密文
	 * @param codeFormat
	 *            签名编码格式 = 0 | = 1
	 * @return 签名数据
	 * @throws TAException
	 */
	public byte[] ED_genEccSignature(int keyIndex, byte[] data, Object eccPrivateKey,
			int codeFormat) throws TAException {
		if (data.length != 32) {
			this.log.error(ErrorCodes.FRMERR_PARAMETER_LENGTH, "Length of data.length<%d> Faild.",
					new Object[] { Integer.valueOf(data.length) });
			throw new TAException(ErrorCodes.FRMERR_PARAMETER_LENGTH, "Length of data.length <%d> Faild.",
					new Object[] { Integer.valueOf(data.length) });
		}
		if ((codeFormat != 0) && (codeFormat != 1)) {
			this.log.error("Value of parameter codeFormat <%d> Invalid.",
					new Object[] { Integer.valueOf(codeFormat) });
			throw new TAException("Value of parameter codeFormat <%d> Invalid.",
					new Object[] { Integer.valueOf(codeFormat) });
		}
		Bytes writer = null;
		writer = SJJ1310.Commands.CommandED.packageBuffer("%02d", keyIndex);
		writer.writeBytes(data);
		if (eccPrivateKey instanceof Integer) {
			if ((((Integer) eccPrivateKey).intValue() < 1)
					|| (((Integer) eccPrivateKey).intValue() > 64)) {
				this.log.error(
						"Value of parameter eccPrivateKey <%d> Invalid.",
						new Object[] { (Integer) eccPrivateKey });
				throw new TAException(
						"Value of parameter eccPrivateKey <%d> Invalid.",
						new Object[] { (Integer) eccPrivateKey });
			}
			// An int index is sent as K plus 4 digits, e.g. 7 becomes "K0007". K9999 is the marker
			// for a key given as cipher bytes instead.
			writer.writeString(String.format("K%04d",
					new Object[] { eccPrivateKey }));
		} else if (eccPrivateKey instanceof byte[]) {
			// 密钥密文标识
			writer.writeString("K9999");
			// 密钥密文长度
			writer.writeString("%04d",
					new Object[] { Integer.valueOf(((byte[]) (byte[]) eccPrivateKey).length) });
			// 密钥密文
			writer.writeBytes((byte[]) (byte[]) eccPrivateKey);
		} else {
			this.log.error(
					"Value of parameter eccPrivateKey Invalid, it must be 'int' or 'byte[]'",
					new Object[0]);
			throw new TAException(
					"Value of parameter eccPrivateKey Invalid, it must be 'int' or 'byte[]'");
		}
		writer.writeString("%1d", new Object[] { Integer.valueOf(codeFormat) });
		byte[] request = writer.getBytes();
		byte[] response = this.comm.buffSwap(request);
		int error = SJJ1310.Commands.CommandED.checkResponse(response);
		if (error != 0) {
			TAException exception = new TAException(
					SJJ1310.ErrorCodes.getInstance(error), "Failed.");
			this.log.error(SJJ1310.ErrorCodes.getInstance(error), "Failed.", new Object[0]);
			this.log.debug("Message %s", new Object[] { request });
			this.log.debug("Response %s", new Object[] { response });
			throw exception;
		}
		byte[] _tmp = null;
		Bytes reader = new Bytes(response);
		// The reply starts with a 4-byte header, checked by checkResponse, before a 4-digit
		// decimal length and then the signature bytes. A reply whose byte count differs from that
		// length is rejected.
		reader.setOffset(4);
		int size = reader.ReadInteger(4, 10);
		_tmp = reader.ReadByteArray();
		if ((_tmp != null) && (_tmp.length == size)) {
			return _tmp;
		}
		this.log.error("Response Buffer abnormal.", new Object[0]);
		this.log.debug("Message %s", new Object[] { request });
		this.log.debug("Response %s", new Object[] { response });
		throw new TAException("Response Buffer abnormal.");
	}

	/**
	 * 验证ECC签名
	 *
	 * @param keyIndex
	 *            两位数字参数，写入报文头
	 * @param signCodeFormat
	 *            签名编码格式 = 0 | = 1
	 * @param signature
	 *            签名数据，长度64-80字节
	 * @param srcData
	 *            原始数据，长度必须为32字节
	 * @param publicKey
	 *            公钥：int 型索引(1-64) 或 byte[] 型公钥数据
	 * @return 验签通过-true, 不通过-false
	 * @throws TAException
	 */
	public boolean EF_verifyEccSignature(int keyIndex, int signCodeFormat,
			byte[] signature, byte[] srcData, Object publicKey)
			throws TAException {
		if ((signCodeFormat != 0) && (signCodeFormat != 1)) {
			this.log.error(
					"Value of parameter signCodeFormat <%d> Invalid.",
					new Object[] { Integer.valueOf(signCodeFormat) });

			throw new TAException(
					"Value of parameter signCodeFormat <%d> Invalid.",
					new Object[] { Integer.valueOf(signCodeFormat) });
		}
		if (srcData.length != 32) {
			this.log.error(
					"Length of parameter srcData.length <%d> Invalid.",
					new Object[] { Integer.valueOf(srcData.length) });

			throw new TAException(
					"Length of parameter srcData.length <%d> Invalid.",
					new Object[] { Integer.valueOf(srcData.length) });
		}
		if ((signature.length < 64) || (signature.length > 80)) {
			this.log.error(
					"Length of parameter signature.length <%d> Invalid.",
					new Object[] { Integer.valueOf(signature.length) });

			throw new TAException(
					"Length of parameter signature.length <%d> Invalid.",
					new Object[] { Integer.valueOf(signature.length) });
		}
		Bytes writer = null;
		// The header holds keyIndex in 2 digits, the format in 1 digit and the signature length in
		// 4 digits; e.g. index 5, format 1 and 72 bytes give "05" "1" "0072".
		writer = SJJ1310.Commands.CommandEF.packageBuffer("%02d%01d%04d", new Object[] {
				Integer.valueOf(keyIndex), Integer.valueOf(signCodeFormat),
				Integer.valueOf(signature.length) });
		writer.writeBytes(signature);
		// A ';' separates the signature from the source data. The key that follows has no length
		// field when it is given as raw bytes, unlike in ED.
		writer.writeString(";");
		writer.writeBytes(srcData);
		if ((publicKey instanceof Integer)) {
			if ((((Integer) publicKey).intValue() < 1)
					|| (((Integer) publicKey).intValue() > 64)) {
				this.log.error(
						"Value of parameter eccPublicKey <%d> Invalid.",
						new Object[] { (Integer) publicKey });

				throw new TAException(
						"Value of parameter eccPublicKey <%d> Invalid.",
						new Object[] { (Integer) publicKey });
			}
			writer.writeString(String.format("K%04d",
					new Object[] { publicKey }));
		} else if ((publicKey instanceof byte[])) {
			writer.writeString("K9999");
			writer.writeBytes((byte[]) (byte[]) publicKey);
		} else {
			this.log
					.error(
							"Value of parameter eccPrivateKey Invalid, it must be 'int' or 'byte[]'",
							new Object[0]);

			throw new TAException(
					"Value of parameter eccPrivateKey Invalid, it must be 'int' or 'byte[]'");
		}
		byte[] request = writer.getBytes();
		byte[] response = this.comm.buffSwap(request);

		int error = SJJ1310.Commands.CommandEF.checkResponse(response);
		// A reply code of 1 means the signature did not verify, so it returns false instead of
		// throwing. Every other nonzero code is a device error.
		if ((error != 0) && (error != 1)) {
			TAException exception = new TAException(
					SJJ1310.ErrorCodes.getInstance(error), "Failed.");

			this.log.error(SJJ1310.ErrorCodes.getInstance(error), "Failed.", new Object[0]);
			this.log.debug("Message %s", new Object[] { request });
			this.log.debug("Response %s", new Object[] { response });
			throw exception;
		}
		return error == 0;
	}

	/**
	 * Returns a two-element list: [0] is the DER-framed key cipher, [1] is the block read after a
	 * 4-digit decimal length. moduleLen must be 1024 to 2048 and a multiple of 8.
	 */
	public List<byte[]> AQ_getrsaprivateKeyCipher(int moduleLen, byte[] mod,
			byte[] pubKey, byte[] priKey, byte[] priKeyPrime1,
			byte[] priKeyPrime2, byte[] priKeyExponent1,
			byte[] priKeyExponent2, byte[] priKeyCoefficient)
			throws TAException {
		List ret = new ArrayList();
		if (moduleLen < 1024 || moduleLen > 2048 || moduleLen % 8 != 0) {
			throw new TAException(
					"the parameter of moudleLen <%d> is Invalid",
					new Object[] { Integer.valueOf(moduleLen) });
		}

		if (mod == null || pubKey == null || priKey == null || priKeyPrime1 == null || priKeyPrime2 == null || priKeyExponent1 == null || priKeyExponent2 == null || priKeyCoefficient == null) {
			throw new TAException("the parameter is Invalid");
		}

		// 去掉多余的前导0字节
		byte[] pubKeyExponentTemp = mod;
		int len = moduleLen / 8;
		// A leading zero is stripped only when the length differs from moduleLen / 8; for 2048
		// bits a 257-byte modulus starting with 0 becomes 256 bytes. A longer array copies only
		// its first len bytes after the zero.
		if (mod.length != len && mod[0] == 0) {
			pubKeyExponentTemp = new byte[len];
			System.arraycopy(mod, 1, pubKeyExponentTemp, 0,
					pubKeyExponentTemp.length);
		}

		byte[] privateKeyExponentTemp = priKey;
		if (priKey.length != len && priKey[0] == 0) {
			privateKeyExponentTemp = new byte[len];
			System.arraycopy(priKey, 1, privateKeyExponentTemp, 0,
					privateKeyExponentTemp.length);
		}

		// Prime-sized parts are half the modulus byte length, rounded up; for moduleLen 2048 that
		// is (256 + 1) / 2 = 128 bytes, and for 1032 it is (129 + 1) / 2 = 65.
		len = (moduleLen / 8 + 1) / 2;
		byte[] primePTemp = priKeyPrime1;
		// The prime parts are trimmed only when their length is odd and the first byte is zero; an
		// even-length value, or an odd one with a nonzero first byte, is sent as given.
		if (priKeyPrime1.length % 2 != 0 && priKeyPrime1[0] == 0) {
			primePTemp = new byte[len];
			System.arraycopy(priKeyPrime1, 1, primePTemp, 0,
					primePTemp.length);
		}

		byte[] primeQTemp = priKeyPrime2;
		if (priKeyPrime2.length % 2 != 0 && priKeyPrime2[0] == 0) {
			primeQTemp = new byte[len];
			System.arraycopy(priKeyPrime2, 1, primeQTemp, 0, primeQTemp.length);
		}

		byte[] primeExponentPTemp = priKeyExponent1;
		if (priKeyExponent1.length % 2 != 0 && priKeyExponent1[0] == 0) {
			primeExponentPTemp = new byte[len];
			System.arraycopy(priKeyExponent1, 1, primeExponentPTemp, 0,
					primeExponentPTemp.length);
		}

		byte[] primeExponentQTemp = priKeyExponent2;
		if (priKeyExponent2.length % 2 != 0 && priKeyExponent2[0] == 0) {
			primeExponentQTemp = new byte[len];
			System.arraycopy(priKeyExponent2, 1, primeExponentQTemp, 0,
					primeExponentQTemp.length);
		}

		byte[] coefficentTemp = priKeyCoefficient;
		// Unlike the other CRT parts, an odd-length coefficient shorter than the target is copied
		// to the front of a zero-filled array, so it is right-padded, not left-padded; e.g. 127
		// bytes for len 128 gains one trailing zero byte.
		if (priKeyCoefficient.length % 2 != 0) {
			coefficentTemp = new byte[len];
			if (priKeyCoefficient.length < coefficentTemp.length) {
				System.arraycopy(priKeyCoefficient, 0, coefficentTemp, 0,
						priKeyCoefficient.length);
			} else if (priKeyCoefficient[0] == 0) {
				System.arraycopy(priKeyCoefficient, 1, coefficentTemp, 0,
						coefficentTemp.length);
			}
		}

		// 公钥指数左补0至4字节
		byte[] pubKeyExponentTemp2 = pubKey;
		// The public exponent is always sent as 4 bytes, right-aligned; e.g. the 3 bytes 01 00 01
		// become 00 01 00 01. A value longer than 4 bytes makes arraycopy throw.
		if (pubKey.length != 4) {
			pubKeyExponentTemp2 = new byte[4];
			System.arraycopy(pubKey, 0, pubKeyExponentTemp2, 4 - pubKey.length, pubKey.length);
		}
		// The order of the fields is fixed: modulus, public exponent, private exponent, P, Q, dP,
		// dQ, coefficient. Each is written raw, with no length prefix, so every size must match
		// what moduleLen implies.
		Bytes writer = SJJ1310.Commands.CommandAQ.packageBuffer("%04d", moduleLen);
		writer.writeBytes(pubKeyExponentTemp);
		writer.writeBytes(pubKeyExponentTemp2);
		writer.writeBytes(privateKeyExponentTemp);
		writer.writeBytes(primePTemp);
		writer.writeBytes(primeQTemp);
		writer.writeBytes(primeExponentPTemp);
		writer.writeBytes(primeExponentQTemp);
		writer.writeBytes(coefficentTemp);

		byte[] buffer = writer.getBytes();
		byte[] response = this.comm.buffSwap(buffer);

		int error = SJJ1310.Commands.CommandAQ.checkResponse(response);
		if (error != 0) {
			TAException exception = new TAException(
					SJJ1310.ErrorCodes.getInstance(error), "Failed.");

			this.log.error(SJJ1310.ErrorCodes.getInstance(error), "Failed.", new Object[0]);
			this.log.debug("Message %s", new Object[] { buffer });
			this.log.debug("Response %s", new Object[] { response });
			throw exception;
		}
		Bytes reader = new Bytes(response);
		reader.setOffset(4);
		// The first reply field carries no length prefix. Its size comes from its own DER header,
		// and it must be read before the 4-digit length of the second field.
		int privatekeycipherLen = reader.calcDerBuffLength();
		byte[] privatekeycipher = reader.ReadByteArray(privatekeycipherLen);

		int pubAndPriLen = reader.ReadInteger(4, 10);
		byte[] pubAndPri = reader.ReadByteArray(pubAndPriLen);

		if ((privatekeycipher == null)
				|| (privatekeycipher.length != privatekeycipherLen)) {
			this.log.error("Response Buffer abnormal.", new Object[0]);

			this.log.debug("Message %s", new Object[] { buffer });
			this.log.debug("Response %s", new Object[] { response });
			throw new TAException("Response Buffer abnormal.");
		}
		if ((pubAndPri == null) || (pubAndPri.length != pubAndPriLen)) {
			this.log.error("Response Buffer abnormal.", new Object[0]);

			this.log.debug("Message %s", new Object[] { buffer });
			this.log.debug("Response %s", new Object[] { response });
			throw new TAException("Response Buffer abnormal.");
		}
		ret.add(privatekeycipher);
		ret.add(pubAndPri);
		return ret;
	}

	/**
	 * 密钥派生
	 *
	 * @return 每个目标密钥对应一组字符串：[0]-密钥数据, [1]-16字符的附加数据
	 * @throws TAException
	 */
	public ArrayList<String[]> FX_kdf(int arrangeHash, int curveFlag,
			byte[] eccPublicKey, Object privateKey, int kdfHash,
			byte[] shareInfo, ArrayList<Integer> dstTypes,
			ArrayList<Character> dstAlgs) throws TAException {
		int ret = 0;
		if (dstTypes.size() != dstAlgs.size()) {
			this.log.error(ErrorCodes.FRMERR_PARAMETER_VALUE,
					"Size of parameter dstTypes & dstAlgs not equal",
					new Object[0]);

			throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE,
					"Size of parameter dstTypes & dstAlgs not equal");
		}
		int _sz = dstTypes.size();
		// A null shareInfo passes this check but throws NullPointerException while the log message
		// is being built, so it never reaches TAException.
		if (shareInfo == null || shareInfo.length > 4096) {
			this.log.error(ErrorCodes.FRMERR_PARAMETER,
					"Value of parameter shareInfo <%d> Invalid.",
					new Object[] { Integer.valueOf(shareInfo.length) });

			throw new TAException(ErrorCodes.FRMERR_PARAMETER,
					"Value of parameter shareInfo <%d> Invalid.",
					new Object[] { Integer.valueOf(shareInfo.length) });
		}
		if (arrangeHash < 0 || arrangeHash > 99) {
			this.log
					.error(ErrorCodes.FRMERR_PARAMETER_VALUE,
							"Value of parameter ArrangeHASH=<%X>.",
							new Object[] { Integer.valueOf(arrangeHash) });

			throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE,
					"Value of parameter ArrangeHASH=<%X>.",
					new Object[] { Integer.valueOf(arrangeHash) });
		}
		if (kdfHash < 0 || kdfHash > 99) {
			this.log.error(ErrorCodes.FRMERR_PARAMETER_VALUE,
					"Value of parameter KDFhash=<%X>.",
					new Object[] { Integer.valueOf(kdfHash) });

			throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE,
					"Value of parameter KDFhash=<%X>.",
					new Object[] { Integer.valueOf(kdfHash) });
		}
		if (eccPublicKey == null) {
			this.log.error("Parameter ECCpublicKey=<null> Invalid.",
					new Object[0]);

			throw new TAException("Parameter ECCpublicKey=<null> Invalid.");
		}

		if (curveFlag < 0 || curveFlag > 99) {
			this.log.error(
					"Value of parameter curveFlag <%d> Invalid.",
					new Object[] { Integer.valueOf(curveFlag) });

			throw new TAException(
					"Value of parameter curveFlag <%d> Invalid.",
					new Object[] { Integer.valueOf(curveFlag) });
		}

		Bytes writer = null;
		writer = SJJ1310.Commands.CommandFX.packageBuffer("%02d%02d", new Object[] {
				Integer.valueOf(arrangeHash), Integer.valueOf(curveFlag) });
		writer.writeBytes(eccPublicKey);
		if ((privateKey instanceof Integer)) {
			if (((Integer) privateKey).intValue() > 64
					|| ((Integer) privateKey).intValue() < 1) {
				this.log.error(
						"Value of parameter PrivateKey Invalid, between '1' and '64'",
						new Object[0]);

				throw new TAException(
						"Value of parameter PrivateKey Invalid, between '1' and '64'");
			}

			writer.writeString(String.format("%04d",
					new Object[] { privateKey }));
		} else if ((privateKey instanceof byte[])) {
			// A byte[] private key is sent as "9999", then its length in 4 decimal digits, then
			// the key bytes. An int index is sent as 4 digits with no K prefix, unlike in ED and
			// EF.
			writer.appendBuffer(new byte[][] {
					String.format("9999%04d",
							new Object[] { Integer
									.valueOf(((byte[]) (byte[]) privateKey).length) })
							.getBytes(), (byte[]) (byte[]) privateKey });
		} else {
			this.log.error(
					"Type of parameter PrivateKey Invalid, 'int' or 'String'.",
					new Object[0]);

			throw new TAException(
					"Type of parameter PrivateKey Invalid, 'int' or 'String'.");
		}

		writer.writeString("%02d%04d", new Object[] { Integer.valueOf(kdfHash),
				Integer.valueOf(shareInfo.length) });
		writer.appendBuffer(new byte[][] { shareInfo });
		// The target count is written with "%02d", and each target as a 3-digit hex type plus one
		// algorithm character; e.g. type 10 with 'Z' gives "00AZ".
		writer.writeString("%02d", new Object[] { Integer.valueOf(_sz) });
		for (int i = 0; i < _sz; i++) {
			writer.writeString(
					"%03X%c",
					new Object[] { Integer.valueOf(dstTypes.get(i).intValue()),
							Character.valueOf(dstAlgs.get(i).charValue()) });
		}

		byte[] response = null;
		byte[] request = writer.getBytes();
		response = this.comm.buffSwap(request);
		int error = SJJ1310.Commands.CommandFX.checkResponse(response);
		if (error != 0) {
			TAException exception = new TAException(
					SJJ1310.ErrorCodes.getInstance(error), "Failed.");
			this.log.error(SJJ1310.ErrorCodes.getInstance(error), "Failed.", new Object[0]);
			this.log.debug("Message %s", new Object[] { request });
			this.log.debug("Response %s", new Object[] { response });
			throw exception;

		}

		ArrayList<String[]> keySet = null;
		Bytes _ret = new Bytes(response);
		_ret.skipBytes(4);
		keySet = new ArrayList<String[]>();
		// The reply entries have no length fields. Each key is read as 2 * keyLength + 1
		// characters for its algorithm and is followed by 16 characters, so dstAlgs must match
		// what the device returns, in the same order.
		for (int i = 0; i < _sz; i++) {
			char algId = dstAlgs.get(i).charValue();
			ret = KeyUtil.keyAlg.getKeyLength(algId);
			String[] key = new String[2];
			key[0] = _ret.ReadString(ret * 2 + 1);
			key[1] = _ret.ReadString(16);
			keySet.add(key);
		}
		return keySet;
	}

	/**
	 * 产生RSAMAC
	 *
	 * @param keyIndex
	 *            RSA密钥索引
	 * @param data
	 *            原始数据
	 * @param authenticationData
	 *            认证数据
	 * @return 运算结果
	 * @throws TAException
	 *             当发生错误时抛出异常.
	 */
	public byte[] EO_produceRSAMAC(int keyIndex, byte[] data,
			byte[] authenticationData) throws TAException {
		// A null authenticationData becomes empty, which makes the later null check always true.
		// Only the 128-byte upper limit is enforced.
		if (authenticationData == null)
			authenticationData = new byte[0];
		if (authenticationData.length > 128) {
			this.log.error(ErrorCodes.FRMERR_PARAMETER_LENGTH,
					"Length of Parameter AuthenticationData.length <%d> Faild. ",
					new Object[] { Integer.valueOf(authenticationData.length) });
			throw new TAException(ErrorCodes.FRMERR_PARAMETER_LENGTH,
					"Length of Parameter AuthenticationData.length <%d> Faild. ",
					new Object[] { Integer.valueOf(authenticationData.length) });
		}
		byte[] response = null;
		Bytes writer = null;
		writer = SJJ1310.Commands.CommandEO.packageBuffer("%02d", keyIndex);
		writer.writeBytes(data);
		if (authenticationData != null)
			writer.writeBytes(authenticationData);
		byte[] request = writer.getBytes();
		response = this.comm.buffSwap(request);
		int error = SJJ1310.Commands.CommandEO.checkResponse(response);
		if (error != 0) {
			TAException exception = new TAException(
					SJJ1310.ErrorCodes.getInstance(error), "Failed.");
			this.log.error(SJJ1310.ErrorCodes.getInstance(error), "Failed.", new Object[0]);
			this.log.debug("Message %s", new Object[] { request });
			this.log.debug("Response %s", new Object[] { response });
			throw exception;
		}
		byte[] _tmp = null;
		Bytes reader = new Bytes(response);
		reader.setOffset(4);
		// The result is always the 4 bytes that follow the 4-byte reply header.
		_tmp = reader.ReadByteArray(4);
		return _tmp;
	}

	/**
	 * SM2密钥对处理
	 *
	 * @param encAlgModel
	 *            密钥对加密的算法模式，仅支持 0
	 * @param curveFlag
	 *            椭圆曲线标识，仅支持 7
	 * @param sm2KeyIndex
	 *            SM2密钥索引，范围 1-64，或 9999
	 * @param name
	 *            可选参数：密钥名称，仅在 sm2KeyIndex 为 1-64 时写入
	 * @param importFlag
	 *            导入标识 = 0 | = 1
	 * @param leadingData
	 *            前导数据
	 * @param keyBlob
	 *            keyBlob数据
	 * @param keyFlag
	 *            密钥标识，取值 L、P、R、T、U、X、Y、Z
	 * @param keyMaterial
	 *            密钥数据
	 * @param protSM2Index
	 *            保护密钥索引，范围 1-64，或 9999
	 * @param protectionData
	 *            protSM2Index 不在 1-64 时写入的保护数据
	 * @return return.get(0)-DER编码数据;return.get(1)-带长度前缀的数据
	 * @throws TAException
	 */
	public ArrayList<byte[]> DS_compSM2Keypair(int encAlgModel, int curveFlag,
			int sm2KeyIndex, String name, int importFlag, byte[] leadingData,
			byte[] keyBlob, char keyFlag, byte[] keyMaterial, int protSM2Index,
			byte[] protectionData) throws TAException {
		if (encAlgModel != 0) {
			this.log.error(
					"Value of parameter encAlgModel <%d> Invalid.",
					new Object[] { Integer.valueOf(encAlgModel) });

			throw new TAException(
					"Value of parameter encAlgModel <%d> Invalid.",
					new Object[] { Integer.valueOf(encAlgModel) });
		}
		if (curveFlag != 7) {
			this.log.error(
					"Value of parameter curveFlag <%d> Invalid.",
					new Object[] { Integer.valueOf(curveFlag) });

			throw new TAException(
					"Value of parameter curveFlag <%d> Invalid.",
					new Object[] { Integer.valueOf(curveFlag) });
		}
		if ((sm2KeyIndex < 1) || (sm2KeyIndex > 64 && sm2KeyIndex != 9999)) {
			this.log.error(
					"Value of parameter SM2KeyIndex <%d> Invalid.",
					new Object[] { Integer.valueOf(sm2KeyIndex) });

			throw new TAException(
					"Value of parameter SM2KeyIndex <%d> Invalid.",
					new Object[] { Integer.valueOf(sm2KeyIndex) });
		}
		if (protSM2Index < 1 || (protSM2Index > 64 && protSM2Index != 9999)) {
			this.log.error(
					"Value of parameter protSM2Index <%d> Invalid.",
					new Object[] { Integer.valueOf(protSM2Index) });

			throw new TAException(
					"Value of parameter protSM2Index <%d> Invalid.",
					new Object[] { Integer.valueOf(protSM2Index) });
		}
		if (name == null) {
			name = "";
		}
		if ((importFlag != 0) && (importFlag != 1)) {
			this.log.error(
					"Value of parameter importSm2KeypairFlag <%d> Invalid.",
					new Object[] { Integer.valueOf(importFlag) });

			throw new TAException(
					"Value of parameter importSm2KeypairFlag <%d> Invalid.",
					new Object[] { Integer.valueOf(importFlag) });
		}
		Bytes writer = null;
		writer = SJJ1310.Commands.CommandDS.packageBuffer("%02d%02d", new Object[] {
				Integer.valueOf(encAlgModel), Integer.valueOf(curveFlag) });
		// An index outside 1-64 can only be 9999 after the check above, and in that case name is
		// not sent at all.
		if ((sm2KeyIndex < 1) || (sm2KeyIndex > 64)) {
			writer.writeString("%04d", new Object[] { Integer.valueOf(9999) });
		} else {
			writer.writeString("%04d%02d%s", new Object[] {
					Integer.valueOf(sm2KeyIndex), Integer.valueOf(name.length()),
					name });
		}
		writer.writeString("%01d",new Object[] { Integer.valueOf(importFlag) });
		writer.writeBytes(leadingData);
		writer.writeString("%04d", new Object[] { Integer.valueOf(keyBlob.length) });
		writer.writeBytes(keyBlob);
		// Any keyFlag outside the eight listed letters throws, but only after the request has been
		// partly built; nothing is sent in that case.
		switch (keyFlag) {
		case 'X':
		case 'Y':
		case 'Z':
		case 'L':
		case 'P':
		case 'R':
		case 'T':
		case 'U':
			writer.writeString("%c", new Object[] { Character.valueOf(keyFlag) });
			// The key material length is written as 4 hex digits, while keyBlob and the protection
			// data use 4 decimal digits; e.g. 32 bytes gives "0020" here but "0032" for keyBlob.
			writer.writeString("%04X", new Object[] { Integer.valueOf(keyMaterial.length) });
			writer.writeBytes(keyMaterial);
			// The protection data is sent only for index 9999, so it may be null when a 1-64 index
			// is used.
			if ((protSM2Index >= 1) && (protSM2Index <= 64)) {
				writer.writeString("%04d",
						new Object[] { Integer.valueOf(protSM2Index) });
			} else {
				writer.writeString("%04d",
						new Object[] { Integer.valueOf(9999) });
				writer.writeString("%04d", new Object[] { Integer.valueOf(protectionData.length) });
				writer.writeBytes(protectionData);
			}
			
			byte[] response = null;
			byte[] request = writer.getBytes();
			response = this.comm.buffSwap(request);
			int error = SJJ1310.Commands.CommandDS.checkResponse(response);
			if (error != 0) {
				TAException exception = new TAException(
						SJJ1310.ErrorCodes.getInstance(error), "Failed.");
				this.log.error(SJJ1310.ErrorCodes.getInstance(error), "Failed.", new Object[0]);
				this.log.debug("Message %s", new Object[] { request });
				this.log.debug("Response %s", new Object[] { response });
				throw exception;
			}
			ArrayList<byte[]> list = new ArrayList<byte[]>();
			Bytes reader = new Bytes(response);
			reader.setOffset(4);
			// The first reply field is sized by its DER header, and the second field follows it
			// with a 4-digit length prefix.
			list.add(reader.ReadByteArray(reader.calcDerBuffLength()));
			list.add(reader.ReadByteArray(reader.ReadInteger(4)));
			return list;
		default:
			this.log
					.error(ErrorCodes.FRMERR_PARAMETER_VALUE,
							"Value of parameter keyFlag <%c> Invalid",
							new Object[] { Character.valueOf(keyFlag) });

			throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE,
					"Value of parameter keyFlag <%c> Invalid",
					new Object[] { Character.valueOf(keyFlag) });
		}
	}
}
