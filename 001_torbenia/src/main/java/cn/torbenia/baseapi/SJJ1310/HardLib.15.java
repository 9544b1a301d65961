package cn.torbenia.baseapi.SJJ1310;
import cn.torbenia.duty.drivers.SJJ1310;
import cn.torbenia.exceptions.TAException;
import cn.torbenia.kits.Forms;
import cn.torbenia.structures.Bytes;

import java.util.ArrayList;

public class HardLib extends cn.torbenia.baseapi.HardLib {

	/**
	 * 生成对称秘钥
	 * 
	 * @param keyType
	 *            01#(int) 类型
	 * @param keyGen
	 *            02#(char) 密钥标识, 取值 L、M、N、P、R、T、U、X、Y、Z
	 * @param keyFlag
	 *            03#(char) 密钥索引标志, K:带密钥索引和标号
	 * @param keyIndex
	 *            04#(int) 密钥索引, 范围[1-2048]
	 * @param keyString
	 *            05#(String) 密钥标号, 长度不超过16
	 * @return 响应的两个字段, 第二个长度为16
	 */
	public String[] KR_genRandomKey(int keyType, char keyGen, char keyFlag,
			int keyIndex, String keyString) throws TAException {
		if (!SJJ1310.KeyType.hasValue(keyType)) {
			log.error("Value of parameter keyType <%d> Invalid.",
					new Object[] { keyType });
			throw new TAException("Value of parameter keyType <%d> Invalid.",
					new Object[] { keyType });
		}
		switch (keyGen) {
		case 'L':
		case 'M':
		case 'N':
		case 'P':
		case 'R':
		case 'T':
		case 'U':
		case 'X':
		case 'Y':
		case 'Z':
			break;
		default:
			log.error("Value of parameter keyFlag <%c> Invalid.",
					new Object[] { keyGen });
			throw new TAException("Value of parameter keyFlag <%c> Invalid.",
					new Object[] { keyGen });

		}
		// Index and label are checked only when the flag is 'K', since only then are they packed
		// into the request.
		if (keyFlag == 'K') {
			if (keyIndex < 1 || keyIndex > 2048) {
				log.error("Value of parameter keyIndex Invalid.<%d>",
						new Object[] { keyIndex });
				throw new TAException("Value of parameter keyIndex Invalid.<%d>",
						new Object[] { keyIndex });
			}
			if (keyString.length() > 16) {
				log.error("Length of parameter keyTag Invalid.<%d>",
						new Object[] { keyString.length() });
				throw new TAException("Length of parameter keyTag Invalid.<>%d",
						new Object[] { keyString.length() });
			}
		}
		Bytes byte1;
		// Without 'K' only type and identifier are sent, and keyIndex and keyString are ignored,
		// so keyString may then be null.
		if (keyFlag != 'K') {
			byte1 = SJJ1310.Commands.CommandKR.packageBuffer("%03X%c", keyType,
					keyGen);
		} else {
			// The index is sent as 4 decimal digits and the label with a 2-digit length prefix,
			// e.g. index 5, label "AB" gives "000502AB".
			byte1 = SJJ1310.Commands.CommandKR.packageBuffer(
					"%03X%c%c%04d%02d%s", keyType, keyGen, keyFlag, keyIndex,
					keyString.length(), keyString);
		}
		byte[] buff = byte1.getBytes();
		byte[] resp = comm.buffSwap(buff);
		int code = SJJ1310.Commands.CommandKR.checkResponse(resp);
		if (code != 0) {
			log.error(SJJ1310.ErrorCodes.getInstance(code), "Failed.", new Object[0]);
			log.debug("Message %s", new Object[] { buff });
			log.debug("Response %s", new Object[] { resp });
			throw new TAException(SJJ1310.ErrorCodes.getInstance(code), "Failed.");
		}
		String[] aa = new String[2];
		Bytes rb = new Bytes(resp);
		// The first 4 characters of the response are the header already checked by checkResponse,
		// so field parsing starts after them.
		rb.setOffset(4);
		// The last 16 characters of the body are held back for the second field; everything
		// between the 4-character header and those 16 is the first field, so a body shorter than
		// 16 fails here or reads null.
		aa[0] = rb.ReadString(rb.remainLength() - 16);
		if (aa[0] == null) {
			log.error("Response Buffer abnormal.", new Object[0]);
			log.debug("Message %s", new Object[] { buff });
			log.debug("Response %s", new Object[] { resp });
			throw new TAException("Response Buffer abnormal.");
		}
		aa[1] = rb.ReadString();
		// The trailing field must be exactly 16 characters or the response is rejected.
		if (aa[1] == null || aa[1].length() != 16) {
			log.error("Response Buffer abnormal.", new Object[0]);
			log.debug("Message %s", new Object[] { buff });
			log.debug("Response %s", new Object[] { resp });
			throw new TAException("Response Buffer abnormal.");
		}
		return aa;
	}

	/**
	 * 生成工作密钥 (A0)
	 * 
	 * @param genType
	 *            (int) 操作模式, 只支持 1
	 * @param keyType
	 *            (int) 密钥类型
	 * @param lmkProFlag
	 *            (char) LMK密钥标识, 取值 L、P、R、T、U、X、Y、Z
	 * @param ZMK_ZPK_Flag
	 *            (Object) ZMK/ZPK, Integer 为密钥索引[1-2048], String 为密钥
	 * @param encFlag
	 *            (char) ZMK/ZPK密钥标识, 取值 L、P、R、X、Y、Z
	 * @param keyIndexFlag
	 *            (char) 保存密钥标识, K：保存
	 * @param keyIndex
	 *            (int) 密钥索引区号，范围[1-2048]
	 * @param keyLabel
	 *            (String) 密钥标号, 长度不超过16
	 * @return 响应的三个字段, 第二个长度为16、33或49, 第三个长度为16
	 */
	public String[] genWorkKeyEnc_A0(int genType, int keyType, char lmkProFlag,
			Object ZMK_ZPK_Flag, char encFlag, char keyIndexFlag, int keyIndex,
			String keyLabel) throws TAException {
		if (genType != 1) {
			log.error("Value of parameter genType <%d> Invalid.",
					new Object[] { genType });
			throw new TAException("Value of parameter genType <%d> Invalid.",
					new Object[] { genType });
		}
		if (!SJJ1310.KeyType.hasValue(keyType)) {
			log.error("Value of parameter keyType <%#X> Invalid.",
					new Object[] { keyType });
			throw new TAException("Value of parameter keyType <%#X> Invalid.",
					new Object[] { keyType });
		}
		switch (lmkProFlag) {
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
			log.error("Value of parameter lmkKeyFlag <%c> Invalid",
					new Object[] { lmkProFlag });
			throw new TAException("Value of parameter lmkKeyFlag <%c> Invalid",
					new Object[] { lmkProFlag });
		}
		String str;
		// An Integer is a stored-key index sent as 'K' plus 4 digits, e.g. 7 becomes "K0007"; a
		// String is sent as given.
		if (ZMK_ZPK_Flag instanceof Integer) {
			// Casting the Object to int unboxes the Integer; this branch runs only after the
			// instanceof check.
			if ((int) ZMK_ZPK_Flag > 2048 || (int) ZMK_ZPK_Flag < 1) {
				log.error(
						"Value of parameter zmkIndex <%d> Invalid, between '1' and '2048'",
						new Object[0]);
				throw new TAException(
						"Value of parameter zmkIndex <%d> Invalid, between '1' and '2048'");
			}
			str = String.format("K%04d", (int) ZMK_ZPK_Flag);
		} else if (ZMK_ZPK_Flag instanceof String) {
			str = (String) ZMK_ZPK_Flag;
		} else {
			log.error(
					"Value of parameter zmk Invalid, it must be 'int' or 'string'",
					new Object[0]);
			throw new TAException(
					"Value of parameter zmk Invalid, it must be 'int' or 'string'");
		}
		switch (encFlag) {
		case 'L':
		case 'P':
		case 'R':
		case 'X':
		case 'Y':
		case 'Z':
			break;
		default:
			log.error("Value of parameter zmkKeyFlag <%c> Invalid",
					new Object[] { encFlag });
			throw new TAException(
					"Value of parameter zmkKeyFlag <%c> Invalid",
					new Object[] { encFlag });
		}
		if (keyIndexFlag == 'K') {
			if (Integer.valueOf(keyIndex) > 2048
					|| Integer.valueOf(keyIndex) < 1) {
				log.error("Value of parameter keyIndex <%d> Invalid.",
						new Object[] { keyIndex });
				throw new TAException(
						"Value of parameter keyIndex <%d> Invalid.",
						new Object[] { keyIndex });
			}
			if (keyLabel.length() > 16) {
				log.error("Length of parameter keyLable <%s> Invalid.",
						new Object[] { keyLabel.length() });
				throw new TAException(
						"Length of parameter keyLable <%s> Invalid.",
						new Object[] { keyLabel.length() });
			}
		}
		Bytes bb;
		// Type 1 is always written as the mode digit, since any other genType was rejected above.
		if (keyIndexFlag == 'K') {
			bb = SJJ1310.Commands.CommandA0.packageBuffer(
					"%1d%03X%c%s%c%c%04d%02d%s", 1, keyType, lmkProFlag, str,
					encFlag, keyIndexFlag, keyIndex, keyLabel.length(),
					keyLabel);
		} else {
			bb = SJJ1310.Commands.CommandA0.packageBuffer("%1d%03X%c%s%c", 1,
					keyType, lmkProFlag, str, encFlag);
		}
		byte[] buff = bb.getBytes();
		byte[] resp = comm.buffSwap(buff);
		int code = SJJ1310.Commands.CommandA0.checkResponse(resp);
		if (code != 0) {
			log.error(SJJ1310.ErrorCodes.getInstance(code), "Failed.", new Object[0]);
			log.debug("Message %s", new Object[] { buff });
			log.debug("Response %s", new Object[] { resp });
			throw new TAException(SJJ1310.ErrorCodes.getInstance(code), "Failed.");
		}
		String[] aa = new String[3];
		Bytes rb = new Bytes(resp);
		rb.setOffset(4);
		// The body after the header is 16 trailing characters plus two equal-length fields, so
		// each takes half of the rest; e.g. 82 remaining gives (82 - 16) / 2 = 33 per field.
		int lenth = (rb.remainLength() - 16) / 2;
		aa[0] = rb.ReadString(lenth);
		if (aa[0] == null) {
			log.error("Response Buffer abnormal.", new Object[0]);
			log.debug("Message %s", new Object[] { buff });
			log.debug("Response %s", new Object[] { resp });
			throw new TAException("Response Buffer abnormal.");
		}
		aa[1] = rb.ReadString(lenth);
		// The second field must be 16, 33 or 49 characters; since both fields share one length,
		// the first is implicitly held to the same size.
		if (aa[1] == null
				|| (aa[1].length() != 16 && aa[1].length() != 33 && aa[1]
						.length() != 49)) {
			log.error("Response Buffer abnormal.", new Object[0]);
			log.debug("Message %s", new Object[] { buff });
			log.debug("Response %s", new Object[] { resp });
			throw new TAException("Response Buffer abnormal.");
		}
		aa[2] = rb.ReadString();
		if (aa[2] == null || aa[2].length() != 16) {
			log.error("Response Buffer abnormal.", new Object[0]);
			log.debug("Message %s", new Object[] { buff });
			log.debug("Response %s", new Object[] { resp });
			throw new TAException("Response Buffer abnormal.");
		}
		return aa;
	}

	/**
	 * generate the RSA key
	 * 
	 * @param keyUsage
	 *            (int) Key Usage, at most 2
	 * @param keyLen
	 *            (int) Key Length, 1024 to 2048, a multiple of 8
	 * @param kz
	 *            (int) Key Model
	 * @param exp
	 *            (int) Exp value, sent as bytes
	 * @param sharedZone
	 *            (int) shared zone index, 0 to 64; index and label are sent
	 *            only when it is not 0
	 * @param keyLabel
	 *            (String) key label, cut to 16 characters
	 * @return the DER public key and the private key
	 */
	public ArrayList<byte[]> EI_genRSAKeyPair(int keyUsage, int keyLen, int kz,
			int exp, int sharedZone, String keyLabel) throws TAException {
		// Only an upper bound is checked; a negative usage passes and is formatted as is.
		if (keyUsage > 2) {
			log.error("Value of parameter keyUsage <%d> Invalid.",
					new Object[] { keyUsage });
			throw new TAException("Value of parameter keyUsage <%d> Invalid.",
					new Object[] { keyUsage });
		}
		// The length must lie in 1024..2048 and be divisible by 8, e.g. 1032 passes but 1030
		// fails.
		if (keyLen < 1024 || keyLen > 2048 || keyLen % 8 != 0) {
			log.error("Value of parameter keyLen <%d> Invalid.",
					new Object[] { keyLen });
			throw new TAException("Value of parameter keyLen <%d> Invalid.",
					new Object[] { keyLen });
		}
		if (sharedZone > 64 || sharedZone < 0) {
			log.error("Value of parameter storeIndex<%d> Invalid.",
					new Object[] { sharedZone });
			throw new TAException("Value of parameter storeIndex<%d> Invalid.",
					new Object[] { sharedZone });
		}
		// The exponent is sent as raw bytes after its byte count, so the count written here must
		// come from the same conversion that is appended next.
		Bytes bb = SJJ1310.Commands.CommandEI.packageBuffer("%1d%04d%02d%04d",
				keyUsage, keyLen, kz, Forms.int2bytes(exp).length);
		bb.appendBuffer(new byte[][] { Forms.int2bytes(exp) });

		// With zone 0 no index or label is sent at all; keyLabel is then ignored and may be null.
		if (sharedZone != 0) {
			// A null label is sent as empty and a longer one is cut to 16 characters, so the
			// 2-digit length field never exceeds 16.
			keyLabel = keyLabel == null ? new String() : (keyLabel
					.length() > 16) ? keyLabel.substring(0, 16) : keyLabel;
			bb.writeString("K%04d%02d%s", new Object[] { sharedZone,
					keyLabel.length(), keyLabel });
		}
		byte[] buff = bb.getBytes();
		byte[] resp = comm.buffSwap(buff);

		int code = SJJ1310.Commands.CommandEI.checkResponse(resp);
		if (code != 0) {
			log.error(SJJ1310.ErrorCodes.getInstance(code), "Failed.", new Object[0]);
			log.debug("Message %s", new Object[] { buff });
			log.debug("Response %s", new Object[] { resp });
			throw new TAException(SJJ1310.ErrorCodes.getInstance(code), "Failed.");
		}
		ArrayList<byte[]> makKs = new ArrayList<byte[]>();
		Bytes sb = new Bytes(resp);
		sb.setOffset(4);
		// The public key's length is not prefixed; it is taken from the DER header at the current
		// offset, and the private key follows with a 4-character length prefix.
		byte[] pkEnc = sb.ReadByteArray(sb.calcDerBuffLength());
		byte[] skEnc = sb.ReadByteArray(sb.ReadInteger(4));
		makKs.add(pkEnc);
		makKs.add(skEnc);
		return makKs;
	}
	/**
	 * 获取rsa公钥
	 * 
	 * @param SKKeyIndex
	 *            密钥索引区号
	 * @return RSA公钥DER格式
	 */
	public byte[] ER_getRsaPublicKey(int SKKeyIndex) throws TAException {
		// Zero passes this check and is sent as "K0000".
		if (SKKeyIndex > 64 || SKKeyIndex < 0) {
			log.error("Value of parameter keyIndex<%d> Invalid.",
					new Object[] { SKKeyIndex });
			throw new TAException("Value of parameter keyIndex<%d> Invalid.",
					new Object[] { SKKeyIndex });
		}
		Bytes bb = SJJ1310.Commands.CommandER.packageBuffer("K%04d", SKKeyIndex);
		byte[] buff = bb.getBytes();
		byte[] resp = comm.buffSwap(buff);

		int code = SJJ1310.Commands.CommandER.checkResponse(resp);
		if (code != 0) {
			log.error(SJJ1310.ErrorCodes.getInstance(code), "Failed.", new Object[0]);
			log.debug("Message %s", new Object[] { buff });
			log.debug("Response %s", new Object[] { resp });
			throw new TAException(SJJ1310.ErrorCodes.getInstance(code), "Failed.");
		}
		Bytes sb = new Bytes(resp);
		sb.setOffset(4);
		byte[] pkEnc = sb.ReadByteArray(sb.calcDerBuffLength());
		return pkEnc;
	}

	/**
	 * Export the RSA key
	 * 
	 * @param encMode
	 *            (int) 00:ECB 01:CBC
	 * @param perKeyType
	 *            (int) 0 or 265, profiled key type
	 * @param perKeyObj
	 *            (Objcet) profiled key <br/>
	 *            Integer object: index of the profiled key, 1 to 2048 <br/>
	 *            String object: profiled key is the protected LMK key <br/>
	 * @param perKeyDiscFactor
	 *            (String) key DF, its length a multiple of 32
	 * @param cmOrMkFlag
	 *            (char) 'K' or ' '
	 * @param rsaKeyObj
	 *            (Objcet) - RSA private key <br/>
	 *            Integer object: index of the RSA key, 1 to 64<br/>
	 *            byte[] object: RSA key ciphertext<br/>
	 * @param ks2
	 *            (byte[]) unused
	 * @param rsaKeyFlag
	 *            (char) 'P' or ' '; 'P' sends keyAttr, outPutType and, in CBC
	 *            mode, iv
	 * @param keyAttr
	 *            (int) TR31 key attribute
	 * @param outPutType
	 *            (int) Return value selection, 0 to 2
	 * @param iv
	 *            (String) IV, 16 or 32 characters
	 * @return the fields of the response; their number depends on rsaKeyFlag
	 *         and outPutType
	 */
	public ArrayList<byte[]> TR_encExportRSAKey(int encMode, int perKeyType,
			Object perKeyObj, String perKeyDiscFactor, char cmOrMkFlag,
			Object rsaKeyObj, byte[] ks2, char rsaKeyFlag,
			int keyAttr, int outPutType,
			String iv) throws TAException {
		Bytes bb;
		if (encMode > 1) {
			log.error("Value of parameter encAlgModel <%d> Invalid.",
					new Object[] { encMode });
			throw new TAException(
					"Value of parameter encAlgModel <%d> Invalid.",
					new Object[] { encMode });
		}
		// 0x109 is 265 decimal, the only non-zero value allowed; it is sent as three hex digits,
		// "109".
		if (perKeyType != 0 && perKeyType != 0x109) {
			log.error("Value of parameter proKeyType <%d> Invalid.",
					new Object[] { perKeyType });
			throw new TAException(
					"Value of parameter proKeyType <%d> Invalid.",
					new Object[] { perKeyType });
		}

		String proKeyTag;
		if (perKeyObj instanceof Integer) {
			if ((int) perKeyObj > 2048 || (int) perKeyObj < 1) {
				log.error(
						"Value of parameter proKey Invalid, between '1' and '2048'",
						new Object[0]);
				throw new TAException(
						"Value of parameter proKey Invalid, between '1' and '2048'");
			}
			proKeyTag = String.format("K%04d", (int) perKeyObj);
		} else if (perKeyObj instanceof String) {
			proKeyTag = (String) perKeyObj;
		} else {
			log.error(
					"Type of parameter proKey Invalid, 'int' or 'String'.",
					new Object[0]);
			throw new TAException(
					"Type of parameter proKey Invalid, 'int' or 'String'.");
		}
		// The discrete factor is sent as a count of 32-character blocks, so a length that is not a
		// multiple of 32 would lose its tail; an empty factor passes and is sent with count 00.
		if (perKeyDiscFactor.length() % 32 != 0) {
			log.error("Length of parameter proKeyDisperFactor <%d> Invalid.",
					new Object[] { perKeyDiscFactor.length() });
			throw new TAException(
					"Length of parameter proKeyDisperFactor <%d> Invalid.",
					new Object[] { perKeyDiscFactor.length() });
		}
		if (cmOrMkFlag != 'K' && cmOrMkFlag != 0x20) {
			log.error("Value of parameter keyIndexFlag <%c> Invalid.",
					new Object[] { cmOrMkFlag });
			throw new TAException(
					"Value of parameter keyIndexFlag <%c> Invalid.",
					new Object[] { cmOrMkFlag });
		}
		if (rsaKeyFlag != 'P' && rsaKeyFlag != 0x20) {
			log.error("Value of parameter extendFlag <%c> Invalid.",
					new Object[] { rsaKeyFlag });
			throw new TAException(
					"Value of parameter extendFlag <%c> Invalid.",
					new Object[] { rsaKeyFlag });
		}
		// Only the upper bound is checked; a negative type passes, and when the flag is 'P' none
		// of the parse branches below match, so an empty list is returned.
		if (outPutType > 2) {
			log.error("Value of parameter outputFormat <%d> Invalid.",
					new Object[] { outPutType });
			throw new TAException(
					"Value of parameter outputFormat <%d> Invalid.",
					new Object[] { outPutType });
		}
		if (rsaKeyFlag == 'P') {
			// The IV is checked and sent only in CBC mode with the 'P' flag; otherwise it is never
			// read and may be null.
			if (encMode == 1 && iv.length() != 16 && iv.length() != 32) {
				log.error("Length of parameter IV <%s> Invalid.",
						new Object[] { iv.length() });
				throw new TAException("Length of parameter IV <%s> Invalid.",
						new Object[] { iv.length() });
			}
		}

		// An Integer is a stored RSA key index of 1 to 64; a byte[] is the key ciphertext sent
		// inline.
		if (rsaKeyObj instanceof Integer) {
			if ((int) rsaKeyObj > 64 || (int) rsaKeyObj < 1) {
				log.error(
						"Value of parameter keyIndex Invalid, between '1' and '64'",
						new Object[0]);
				throw new TAException(
						"Value of parameter keyIndex Invalid, between '1' and '64'");
			}
			if (rsaKeyFlag == 'P') {
				bb = SJJ1310.Commands.CommandTR.packageBuffer(
						"%02d%03X%s%02d%s", encMode, perKeyType, proKeyTag,
						perKeyDiscFactor.length() / 32, perKeyDiscFactor);
				bb.writeString(String.format("K%04d", (int) rsaKeyObj));
				bb.writeString("%c", new Object[] { rsaKeyFlag });
				bb.writeString("%02X", new Object[] { keyAttr });
				bb.writeString("%d", new Object[] { outPutType });
				if (encMode == 1) {
					bb.writeString(iv);
				}
			} else {
				bb = SJJ1310.Commands.CommandTR.packageBuffer(
						"%02d%03X%s%02d%s", encMode, perKeyType, proKeyTag,
						perKeyDiscFactor.length() / 32, perKeyDiscFactor);
				bb.writeString(String.format("K%04d", (int) rsaKeyObj));
			}
		} else if (rsaKeyObj instanceof byte[]) {
			if (rsaKeyFlag == 'P') {
				bb = SJJ1310.Commands.CommandTR.packageBuffer(
						"%02d%03X%s%02d%s", encMode, perKeyType, proKeyTag,
						perKeyDiscFactor.length() / 32, perKeyDiscFactor);
				// Index 9999 marks that the key follows inline as ciphertext, preceded by its
				// 4-digit byte length.
				bb.writeString("K9999%04d",
						new Object[] { ((byte[]) rsaKeyObj).length });
				bb.writeBytes((byte[]) rsaKeyObj);

				bb.writeString("%c", new Object[] { rsaKeyFlag });
				bb.writeString("%02X", new Object[] { keyAttr });
				bb.writeString("%d", new Object[] { outPutType });
				if (encMode == 1) {
					bb.writeString(iv);
				}
			} else {
				bb = SJJ1310.Commands.CommandTR.packageBuffer(
						"%02d%03X%s%02d%s", encMode, perKeyType, proKeyTag,
						perKeyDiscFactor.length() / 32, perKeyDiscFactor);
				bb.writeString("K9999%04d",
						new Object[] { ((byte[]) rsaKeyObj).length });
				bb.writeBytes((byte[]) rsaKeyObj);
			}

		} else {
			log.error(
					"Type of parameter rsaKey Invalid, 'int' or 'byte[]'.",
					new Object[0]);
			throw new TAException(
					"Type of parameter rsaKey Invalid, 'int' or 'byte[]'.");
		}

		byte[] buff = bb.getBytes();
		byte[] resp = comm.buffSwap(buff);

		int code = SJJ1310.Commands.CommandTR.checkResponse(resp);
		if (code != 0) {
			log.error(SJJ1310.ErrorCodes.getInstance(code), "Failed.", new Object[0]);
			log.debug("Message %s", new Object[] { buff });
			log.debug("Response %s", new Object[] { resp });
			throw new TAException(SJJ1310.ErrorCodes.getInstance(code), "Failed.");
		}
		Bytes sb = new Bytes(resp);
		sb.setOffset(4);
		ArrayList<byte[]> keys = new ArrayList<byte[]>();
		// The response layout depends on the same flag and output type that were sent, so both
		// must match the request for the parse to line up.
		if (rsaKeyFlag == 'P') {

			// Type 0 returns the DER public key followed by six length-prefixed blocks, the same
			// layout as when the flag is not 'P'.
			if (outPutType == 0) {
				byte[] pk = sb.ReadByteArray(sb.calcDerBuffLength());
				byte[] sk = sb.ReadByteArray(sb.ReadInteger(4));
				byte[] sk1 = sb.ReadByteArray(sb.ReadInteger(4));
				byte[] skTR31 = sb.ReadByteArray(sb.ReadInteger(4));
				byte[] skDK = sb.ReadByteArray(sb.ReadInteger(4));
				byte[] skDK_LMK = sb.ReadByteArray(sb.ReadInteger(4));
				byte[] sk2_LMK = sb.ReadByteArray(sb.ReadInteger(4));

				keys.add(pk);
				keys.add(sk);
				keys.add(sk1);
				keys.add(skTR31);
				keys.add(skDK);
				keys.add(skDK_LMK);
				keys.add(sk2_LMK);
			}
			if (outPutType == 1) {
				byte[] sk1 = sb.ReadByteArray(sb.ReadInteger(4));
				byte[] sk1_TR31 = sb.ReadByteArray(sb.ReadInteger(4));
				keys.add(sk1);
				keys.add(sk1_TR31);
			}
			if (outPutType == 2) {
				// Type 2 returns its first field as a DER structure sized from its own header
				// instead of a 4-character length prefix.
				byte[] sk1 = sb.ReadByteArray(sb.calcDerBuffLength());
				byte[] sk1_TR31 = sb.ReadByteArray(sb.ReadInteger(4));
				keys.add(sk1);
				keys.add(sk1_TR31);
			}

		} else {
			byte[] pk = sb.ReadByteArray(sb.calcDerBuffLength());
			byte[] sk = sb.ReadByteArray(sb.ReadInteger(4));
			byte[] sk1 = sb.ReadByteArray(sb.ReadInteger(4));
			byte[] skTR31 = sb.ReadByteArray(sb.ReadInteger(4));
			byte[] skDK = sb.ReadByteArray(sb.ReadInteger(4));
			byte[] skDK_LMK = sb.ReadByteArray(sb.ReadInteger(4));
			byte[] sk2_LMK = sb.ReadByteArray(sb.ReadInteger(4));

			keys.add(pk);
			keys.add(sk);
			keys.add(sk1);
			keys.add(skTR31);
			keys.add(skDK);
			keys.add(skDK_LMK);
			keys.add(sk2_LMK);
		}

		return keys;
	}

}
