/*
 * Driver for the VSM1310 hardware security module: it frames outgoing command bodies and unframes
 * and checks the replies. packageSendMsg puts a two-byte big-endian length from calcLengthHead in
 * front of the inherited msgHead, the body and msgTail. parseRspMsg undoes this: it checks the
 * length, head and tail and returns only the body. Bodies are built by the Commands enum as a
 * two-character command code followed by fields. A reply starts with the response code (the
 * request code with its second byte raised by one) and a two-digit status, which ErrorCodes turns
 * into a description. KeyType and PaddingMode map key and padding names to the numeric codes the
 * device uses.
 */
package cn.torbenia.duty.drivers;

import cn.torbenia.duty.HsmDriver;
import cn.torbenia.exceptions.TAException;
import cn.torbenia.structures.Bytes;

import java.util.Arrays;

/**
 * VSM1310密码机API通用口接口<br>
 */

public class VSM1310 extends HsmDriver {

	/**
	 * key index range, from 0x001 to 0x800
	 */
	static final public int MAXINDEX_SYMMKEY = 2048, MININDEX_SYMMKEY = 1;

	/**
	 * key index range, from 0x001 to 0x040
	 */
	static final public int MAXINDEX_USYMMKEY = 64, MININDEX_USYMMKEY = 1;

	static final public String STR_ZERO = "00000000000000000000000000000000"; // 32

	public VSM1310() throws TAException {
		super("VSM1310", null, (short) 2);
	}

	protected int parseRspLength(byte[] lengthPart) throws TAException {
		if (lengthPart != null && lengthPart.length >= 2) {
			// Reads the first two bytes as an unsigned big-endian value, so 0x01 0x2C gives 300.
			// Any later bytes are ignored; a null or one-byte array throws instead.
			return ((lengthPart[0] & 0xFF) << 8) + (lengthPart[1] & 0xFF);
		}
		throw new TAException("length Head Invalid.");
	}

	// two-byte big-endian length of head + message + tail
	protected byte[] calcLengthHead(int msgLength) {
		byte[] head = new byte[2];
		// The value counts head, body and tail but not the two prefix bytes themselves. For
		// example, a 4-byte head, no tail and a 10-byte body give 14.
		msgLength = msgHeadLength + msgLength + msgTailLength;
		// i runs 1 then 0, so head[0] gets bits 8-15 and head[1] gets bits 0-7. 300 becomes 0x01
		// 0x2C; totals above 65535 keep only their low 16 bits.
		for (int i = 1, j = 0; i >= 0; i--, j++) {
			head[j] = (byte) ((msgLength >> (i * 8)) & 0xFF);
		}
		return head;
	}

	protected byte[] packageGetSerial() {
		return Commands.CommandNC.getCmdCode();
	}

	protected String parseGetSerial(byte[] rspData) {
		// the serial number is the last 12 bytes of the response
		byte[] tmp = new byte[12];
		// Responses of 16 bytes or fewer leave tmp as twelve zero bytes, so the returned string is
		// twelve NUL characters rather than an exception. The bytes are decoded with the platform
		// default charset.
		if (rspData.length > 16) {
			System.arraycopy(rspData, rspData.length - tmp.length, tmp, 0, tmp.length);
		}
		return new String(tmp);
	}

	protected byte[] packageHeartbeat() {
		// The heartbeat body is the CR code followed by whatever Bytes.writeString produces for
		// the format "0016" with no values.
		return Commands.CommandCR.packageBuffer("0016").getBytes();
	}

	protected boolean parseHeartbeat(byte[] rspData) {
		int result = -1;
		try {
			// checkResponse returns the two-digit status. A TAException is logged and leaves
			// result at -1, so a failed heartbeat reports false instead of throwing.
			result = Commands.CommandCR.checkResponse(rspData);
		} catch (TAException te) {
			log.error(te, "PackageCommand of CR Failed");
		}
		return (result == 0) ? true : false;
	}

	protected byte[] packageSendMsg(byte[] message) {
		// A null body yields null rather than an empty frame.
		if (message == null) {
			return null;
		}
		byte[] head = calcLengthHead(message.length);
		// Total size is 2 + head + body + tail. With a 4-byte head, no tail and a 10-byte body
		// that is 16 bytes, and the prefix holds 14.
		byte[] buffer = new byte[head.length + msgHeadLength + message.length + msgTailLength];
		int index = 0;
		System.arraycopy(head, 0, buffer, index, head.length);
		index += head.length;
		System.arraycopy(msgHead, 0, buffer, index, msgHeadLength);
		index += msgHeadLength;
		System.arraycopy(message, 0, buffer, index, message.length);
		index += message.length;
		System.arraycopy(msgTail, 0, buffer, index, msgTailLength);
		index += msgTailLength;
		return buffer;
	}

	protected byte[] parseRspMsg(byte[] response) throws TAException {
		int index = 0;
		// The prefix must equal the bytes that follow it; a frame padded or cut by even one byte
		// is rejected before any other check.
		int length = ((response[index] & 0xFF) << 8) + (response[index + 1] & 0xFF);
		index += 2;
		if (length != response.length - 2) {
			log.warn("Response Length Error: response.length=%d, len=%d, msgHeadLength=%d, msgTailLength=%d.",
					response.length, length, msgHeadLength, msgTailLength);
			throw new TAException("Response Length Error.");
		}
		// What remains after removing head and tail is the body length that the returned array
		// will have.
		length -= msgHeadLength;
		length -= msgTailLength;

		// At least 4 body bytes are needed because Commands.checkResponse reads a two-byte
		// response code and a two-digit status.
		if (length < 4) {
			log.warn("Response Length Error: response.length=%d, len=%d, msgHeadLength=%d, msgTailLength=%d.",
					response.length, length, msgHeadLength, msgTailLength);
			throw new TAException("Response Length Error.");
		}

		byte[] check = new byte[msgHeadLength];
		System.arraycopy(response, index, check, 0, msgHeadLength);
		index += msgHeadLength;
		if (!Arrays.equals(msgHead, check)) {
			log.error("Response msgHead [%s] Error.", new String(check));
			throw new TAException("Response msgHead [" + new String(check) + "] Error.");
		}

		check = new byte[msgTailLength];
		// The tail is taken from the very end of the response, independent of index.
		System.arraycopy(response, response.length - check.length, check, 0, check.length);
		// index is advanced past the tail here and pulled back by the same amount on the copy
		// below, so the body copy starts right after the head. Example: head 4, tail 2, body 6,
		// response 14 bytes. The prefix is 12 and the body length is 12-4-2=6. index is 6 after
		// the head and 8 here, so the copy starts at 8-2=6 and ends at 12, just before the tail.
		index += check.length;
		if (!Arrays.equals(msgTail, check)) {
			log.error("Response msgTail [%s] Error.", new String(check));
			throw new TAException("Response msgTail [" + new String(check) + "] Error.");
		}

		byte[] rspBuf = new byte[length];
		System.arraycopy(response, index - check.length, rspBuf, 0, rspBuf.length);
		return rspBuf;
	}

	/**
	 * Status codes reported in the two digits after the response code, each with its device
	 * description. Not every number is listed (11 and 44, for example), so getInstance returns
	 * null for those.
	 */
	public enum ErrorCodes implements HsmDriver.ErrorCodes {
		Ok("没有错误", 0), //
		VerifyOrOE("验证错误或密钥奇校验错误", 1), //
		AlgKeyLength("算法的密钥长度不符合", 2), //
		AlgType("无效的算法模式", 3), //
		KeyTypeCode("无效的密钥类型代码", 4), //
		KeyLengthFlag("无效的密钥长度标识", 5), //
		KeyComponent("无效的密钥成份个数或非法的偏移量", 6), //
		KcvComparsion("密钥校验值对比失败", 7), //
		DataType("输入数据类型无效", 8), //
		ExpKeyNum("导出的密钥个数无效", 9), //
		SrckeyOddCheck("源密钥奇校验错误", 10), //
		KeyArea("用户存储区内容无效。复位、重启或覆盖", 12), //
		Lmk("LMK 错误", 13), //
		Pin_lmk("LMK组003-005 下加密的PIN无效", 14), //
		DataInvalid("无效的输入数据 (无效的格式，无效的字符，或输入的数据长度不够等)", 15), //
		OutputDevice("控制台或打印机没有准备好/没有连接", 16), //
		Unauthorised("加密机没有在授权状态，或不允许输出明文PIN", 17), //
		FormatNotInit("文档格式定义没有加载", 18), //
		DieboldInvalid("指定的 Diebold 表无效", 19), PinInvalid("PIN数据块没有包含有效的值", 20), //
		IndexInvalid("无效的索引值，或索引/数据长度数溢出", 21), //
		PanInvalid("无效的帐号", 22), //
		PinFormat("无效的PIN数据块格式代码", 23), //
		PinLength("PIN 的长度不到4位或超过12位", 24), //
		TransTable("十进制转换表不正确", 25), //
		KeyFlag("密钥标识错", 26), //
		KeyLength("密钥长度错", 27), //
		KeyType("无效的密钥类型", 28), //
		FunctionInvalid("密码功能不允许", 29), //
		RefNo("无效的用户参考号", 30), //
		OutofPinSpace("PIN申请函批处理空间不足", 31), //
		TypeInput("输入类型无效，RSA算法标识、MAC报文块模式，ICV模式，交易模式等", 32), //
		LmkSpaceError("LMK密钥交换存储区有故障", 33), //
		MacMode("MAC算法模式无效", 34), //
		MacValueMode("MAC取值方式无效", 35), //
		DispLevel("密钥分散级数无效", 36), //
		FactorType("会话密钥类型无效", 37), //
		FactorMode("会话密钥算法类型错误", 38), //
		PaddingMode("非法的数据padding类型", 39), //
		DeviceCV("无效的固件校验值", 40), //
		DeviceError("内在的硬件/软件错误。RAM损坏，无效的错误代码等", 41), //
		OperationError("密码运算失败", 42), //
		DeDERError("DER解码失败", 43), //
		KeyNotExit("密钥不存在", 45), //
		KeyError("密钥错误", 49), //
		MsgHeaderInvalid("无效的消息头", 51), //
		AsymKeyInvalid("非对称密钥密钥用法（签名、加密）错误", 52), //
		AsymKeyLength("非对称密钥长度非法(RSA 512-2048. ECC 256)", 53), //
		DERTypeInvalid("DER编码类型非法", 54), //
		OutofKeyIndex("密钥索引超限", 55), //
		RsaKeyExponent("RSA密钥指数非法", 56), //
		AsymDataInvalid("非对称密钥数据非法", 57), //
		ECCcurveError("ECC密钥曲线标识错误", 58), //
		TransIDsNULL("交易密钥标识设置为NULL", 65), //
		UnauthorisedCMD("命令码没有授权", 67), //
		DisableCMD("命令码禁用", 68), DisablePINBLOCK("PINBLOCK禁用", 69), //
		CipherDataInvalid("无效的密文数据，解密后去PADDING失败，或密钥头验证失败", 70), //
		HashMode("摘要Hash模式不支持", 74), //
		SinggleKeyWrongUse("单长度的密钥用作双长度或三长度", 75), //
		PublicKeyLength("公钥长度错误", 76), //
		PlaintextError("明文数据块错误", 77), //
		KeyCipherLength("密文密钥长度错误", 78), //
		HashIDsError("哈希算法对象标识符错误", 79), //
		BufferLengthError("报文数据长度错误", 80), //
		AuthHeadInvalid("无效的证书头", 81), //
		KCVLength("无效的校验值长度", 82), //
		KeyFormat("密钥格式错误", 83), KcvError("密钥校验值错误", 84), OAEPAlgInvalid("无效的OAEP掩码产生算法", 85), OAEPHashAlgInvalid(
				"无效的OAEP掩码产生算法的摘要算法", 86), OAEPParamError("OAEP参数错", 87), DataCheckError("密码机接受的请求数据校验错误", 90),
		LRCError("纵向冗余校验(LRC) 字符和通过输入数据计算的值不匹配", 91), OperationValueError("命令/数据域中的计数值不正确或不在规定的范围内", 92),
		PKeyFlagVerError("公钥标识验证失败", 93), PKeyAbstractVerError("公钥摘要验证失败", 94), KeyTagLength("密钥标签长度错误", 96), ParamInsideError(
				"内部参数错(如会话密钥模式与源密钥类型冲突)", 97), BufferPackageError("报文封装错", 98), OperationInsideError("内部运算错误", 99);

		private int errorCode;
		private String describe;

		ErrorCodes(String describe, int code) {
			this.describe = describe;
			this.errorCode = code;
		}

		/**
		 * Linear search over all constants; the first constant with a matching code wins,
		 * otherwise null. toString then renders a match as " Error [45] ," followed by the
		 * description.
		 */
		public static HsmDriver.ErrorCodes getInstance(int code) {
			for (ErrorCodes errorCode : values()) {
				if (errorCode.errorCode == code)
					return errorCode;
			}
			return null;
		}

		@Override
		public String toString() {
			return " Error [" + errorCode + "] ," + describe;
		}

		public int getCode() {
			return errorCode;
		}

		public String getDescribe() {
			return describe;
		}
	}

	/**
	 * Several constants share a value: ZMK and KEK are 0x00; PVK, TPK and TMK are 0x02; MK_AC and
	 * MDK are 0x109; ZEK and DEK are 0x0A. Value-based lookups return the first declared, so
	 * getObject(0x02) is PVK and getName(0x00) is "ZMK".
	 */
	public enum KeyType {
		ZMK("ZMK", 0x00), KEK("KEK", 0x00), ZPK("ZPK", 0x01), PVK("PVK", 0x02), TPK("TPK", 0x02), TMK("TMK",
				0x02), TAK("TAK", 0x03), BDK("BDK", 0x09), MK_AC("MK_AC", 0x109), MDK("MDK",
						0x109), MK_SMI("MK-SMI", 0x209), MK_SMC("MK-SMC", 0x309), CVK("CVK",
								0x402), MK_DAK("MK-DAK", 0x409), MK_DN("MK-DN", 0x509), ZEK("ZEK",
										0x0A), HMAC("HMAC", 0x10C), DEK("DEK", 0x0A), KMC("KMC", 0x11), ZAK(
												"ZAK", 0x08), TEK("TEK", 0x0B), EDK("EDK", 0x07);

		private String name;
		private int value;

		KeyType(String name, int value) {
			this.name = name;
			this.value = value;
		}

		public String getName() {
			return name;
		}

		public int getValue() {
			return value;
		}

		public static boolean hasValue(int value) {
			for (KeyType s : values()) {
				if (s.value == value) {
					return true;
				}
			}
			return false;
		}

		/**
		 * Name lookups compare the stored name string, not the constant name, ignoring case. So
		 * "mk-smi" finds MK_SMI but "MK_SMI" does not. A null name throws NullPointerException
		 * from toUpperCase.
		 */
		public static boolean hasValue(String name) {
			for (KeyType s : values()) {
				if (s.name.toUpperCase().equals(name.toUpperCase())) {
					return true;
				}
			}
			return false;
		}

		public static String getName(int value) {
			for (KeyType key : values()) {
				if (key.value == value) {
					return key.name;
				}
			}
			return null;
		}

		/**
		 * -1 signals an unknown name, a value no constant uses.
		 */
		public static int getValue(String name) {
			for (KeyType key : values()) {
				if (key.name.toUpperCase().equals(name.toUpperCase())) {
					return key.value;
				}
			}
			return -1;
		}

		public static KeyType getObject(int value) {
			for (KeyType key : values()) {
				if (key.value == value) {
					return key;
				}
			}
			return null;
		}

		public static KeyType getObject(String name) {
			for (KeyType key : values()) {
				if (key.name.toUpperCase().equals(name.toUpperCase())) {
					return key;
				}
			}
			return null;
		}
	}

	/**
	 * PBOC2_MAC and ISO_9797_1_2 share value 1, and ANSI_X919 and ISO_9797_1_1 share 2.
	 * getObject(int) therefore returns PBOC2_MAC for 1 and ANSI_X919 for 2.
	 */
	public enum PaddingMode {
		PBOC2_ENC("PBOC2ENCPADDING", 0), PBOC2_MAC("PBOC2MACPADDING", 1), ISO_9797_1_2("ISO9797-1PADDING2",
				1), ANSI_X919("ANSIX919PADDING", 2), ISO_9797_1_1("ISO9797-1PADDING1",
						2), ANSI_X923("ISOX923PADDING", 3), PKCS_5("PKCS5PADDING", 4), NONE("NOPADDING",
								5), PBOC3_ENC("PBOC3ENCPADDING", 0x10);

		private String name;
		private int value;

		PaddingMode(String name, int value) {
			this.name = name;
			this.value = value;
		}

		public int getValue() {
			return value;
		}

		public String getName() {
			return name;
		}

		public static boolean hasValue(int value) {
			PaddingMode[] modes = values();
			for (PaddingMode mode : modes) {
				if (mode.value == value) {
					return true;
				}
			}
			return false;
		}

		public static PaddingMode getObject(int value) {
			for (PaddingMode key : values()) {
				if (key.value == value) {
					return key;
				}
			}
			return null;
		}

		public static PaddingMode getObject(String name) {
			// Only the argument is upper-cased; every stored name is already upper-case, so the
			// match ignores case. A null name throws NullPointerException.
			name = name.toUpperCase();
			for (PaddingMode key : values()) {
				if (key.name.equals(name)) {
					return key;
				}
			}
			return null;
		}
	}

	/**
	 * Each constant holds its request code bytes and the derived response code that checkResponse
	 * expects back.
	 */
	public enum Commands implements HsmDriver.Commands {
		Command3A("Command3A", "3A"),
		Command3B("Command3B", "3B"),
		Command3C("Command3C", "3C"),
		CommandA0("CommandA0", "A0"),
		CommandA2("CommandA2", "A2"),
		CommandA6("CommandA6", "A6"),
		CommandA8("CommandA8", "A8"),
		CommandAN("CommandAN", "AN"),
		CommandAY("CommandAY", "AY"),
		CommandBA("CommandBA", "BA"),
		CommandCC("CommandCC", "CC"),
		CommandCR("CommandCR", "CR"),
		CommandCW("CommandCW", "CW"),
		CommandCY("CommandCY", "CY"),
		CommandD0("CommandD0", "D0"),
		CommandD1("CommandD1", "D1"),
		CommandD3("CommandD3", "D3"),
		CommandD4("CommandD4", "D4"),
		CommandE1("CommandE1", "E1"),
		CommandE2("CommandE2", "E2"),
		CommandE3("CommandE3", "E3"),
		CommandE4("CommandE4", "E4"),
		CommandE5("CommandE5", "E5"),
		CommandE6("CommandE6", "E6"),
		CommandE8("CommandE8", "E8"),
		CommandE7("CommandE7", "E7"),
		CommandEI("CommandEI", "EI"), CommandEW("CommandEW", "EW"), CommandEY(
				"CommandEY", "EY"),
		CommandF3("CommandF3", "F3"),
		CommandF4("CommandF4", "F4"),
		CommandF5("CommandF5", "F5"),
		CommandF7("CommandF7", "F7"),
		CommandF8("CommandF8", "F8"),
		CommandG1("CommandG1", "G1"), CommandH1("CommandH1", "H1"), CommandH2("CommandH2", "H2"), CommandH3(
				"CommandH3", "H3"), CommandI3("CommandI3", "I3"), CommandI4("CommandI4",
						"I4"), CommandI5("CommandI5", "I5"), CommandJA("CommandJA", "JA"), CommandJE(
								"CommandJE", "JE"), CommandJG("CommandJG", "JG"),
		CommandK2("CommandK2", "K2"), CommandK4("CommandK4", "K4"),
		CommandK6("CommandK6", "K6"), CommandKA("CommandKA", "KA"), CommandKD("CommandKD", "KD"), CommandKE(
				"CommandKE", "KE"), CommandKF("CommandKF", "KF"),
		CommandKG("CommandKG", "KG"),
		CommandKH("CommandKH", "KH"), CommandKJ("CommandKJ", "KJ"), CommandKI("CommandKI", "KI"), CommandKR(
				"CommandKR", "KR"), CommandLR("CommandLR", "LR"), CommandNC("CommandNC", "NC"),
		CommandP0("CommandP0", "P0"), CommandPA("CommandPA", "PA"),
		CommandS0("CommandS0", "S0"), CommandS3("CommandS3", "S3"), CommandS4("CommandS4", "S4"), CommandS5(
				"CommandS5", "S5"),
		CommandSH("CommandSH", "SH"),
		CommandSI("CommandSI", "SI"), CommandTI("CommandTI", "TI"), CommandTR("CommandTR", "TR"), CommandTT(
				"CommandTT", "TT"), CommandTV("CommandTV", "TV"), CommandTW("CommandTW", "TW"), CommandXA(
						"CommandXA", "XA"), CommandXB("CommandXB", "XB"), CommandXC("CommandXC", "XC"), CommandXD(
								"CommandXD", "XD"), CommandXE("CommandXE", "XE"), CommandXF("CommandXF", "XF");

		private String Name;
		private byte[] Command;
		/*
		 * 返回的命令码 = 指令+1
		 */
		private byte[] rCommand;

		/**
		 * @param cmdCode
		 *            请求报文命令码
		 */
		Commands(String Name, byte[] cmdCode) {
			this.Name = Name;
			if (cmdCode != null) {
				this.Command = cmdCode;
				this.rCommand = new byte[2];
				this.rCommand[0] = cmdCode[0];
				// The response code is the request code with its second byte raised by one. "CR"
				// expects "CS", "NC" expects "ND", and "A0" expects "A1".
				this.rCommand[1] = (byte) (cmdCode[1] + 1);
			} else
				this.rCommand = this.Command = null;
		}

		/**
		 * @param cmdCode
		 *            请求报文命令码
		 */
		Commands(String Name, String cmdCode) {
			this.Name = Name;
			if (cmdCode != null) {
				// The codes are ASCII, so getBytes yields one byte per character. A code shorter
				// than two characters would fail on the index below.
				this.Command = cmdCode.getBytes();
				this.rCommand = new byte[2];
				this.rCommand[0] = this.Command[0];
				this.rCommand[1] = (byte) (this.Command[1] + 1);
			} else
				this.rCommand = this.Command = null;
		}

		/**
		 * The command code always comes first. Null entries are skipped, and a null array yields
		 * just the code.
		 */
		public Bytes packageBuffer(byte[]... fields) {
			int length = 0;
			if (fields != null)
				length = fields.length;
			Bytes buffer = new Bytes(getCmdCode());
			for (int i = 0; i < length; i++) {
				if (fields[i] != null)
					buffer.writeBytes(fields[i]);
			}
			return buffer;
		}

		public Bytes packageBuffer(String format, Object... values) {
			Bytes buffer = new Bytes(getCmdCode());
			if (format != null) {
				buffer.writeString(format, values);
			}
			return buffer;
		}

		/**
		 * The first two bytes must equal the response code, and the next two are parsed as
		 * decimal. For example, "CS00" returns 0 and "CS45" returns 45, which
		 * ErrorCodes.getInstance maps to KeyNotExit. Non-digit status bytes make Integer.parseInt
		 * throw NumberFormatException, which is not a TAException.
		 */
		public int checkResponse(byte[] rspBuf) throws TAException {
			if (rspBuf == null || rspBuf.length < 4)
				throw new TAException("Response Data Error.");
			byte[] tmp = new byte[2];
			int offset = 0;
			System.arraycopy(rspBuf, offset, tmp, 0, tmp.length);
			offset += tmp.length;
			if (!Arrays.equals(tmp, getRCmdCode()))
				throw new TAException("Response Command Error [" + new String(tmp) + "].");
			System.arraycopy(rspBuf, offset, tmp, 0, tmp.length);
			offset += tmp.length;
			return Integer.parseInt(new String(tmp));
		}

		/**
		 * @return Returns the cmdCode.
		 */
		public byte[] getCmdCode() {
			// Returns the constant's own array, so a caller that writes into it changes the code
			// for every later use.
			return Command;
		}

		/**
		 * @return Returns the response cmdCode.
		 */
		public byte[] getRCmdCode() {
			return rCommand;
		}

		public String getCmdName() {
			return Name;
		}
	}
}
