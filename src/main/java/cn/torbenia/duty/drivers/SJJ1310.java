/*
 * Implements the framing and command table of one HSM driver on top of HsmDriver. A request body
 * is built by a Commands constant, then packageSendMsg wraps it as a two-byte big-endian length,
 * the inherited msgHead, the body and the inherited msgTail. parseRspLength reads that length
 * back, and parseRspMsg checks it, the head and the tail before returning the body. checkResponse
 * then matches the reply code and reads the two-digit status. KeyType, PaddingMode and ErrorCodes
 * map names and descriptions to the numeric codes used in those bodies.
 */
package cn.torbenia.duty.drivers;

import cn.torbenia.duty.HsmDriver;
import cn.torbenia.exceptions.TAException;
import cn.torbenia.structures.Bytes;

import java.util.Arrays;

/**
 * Supplies the hooks HsmDriver needs for this device: length-head encoding and decoding, frame
 * wrapping and unwrapping, and building and parsing the serial-number and heartbeat exchanges.
 */
public class SJJ1310 extends HsmDriver {
	public static final int MAXINDEX_SYMMKEY = 2048;
	public static final int MININDEX_SYMMKEY = 1;
	public static final int MAXINDEX_USYMMKEY = 64;
	public static final int MININDEX_USYMMKEY = 1;
	public static final int MAXLENGTH_STRING = 8192;
	public static final int MAXLENGTH_BYTEARRAY = 4096;
	public static final String STR_ZERO = "00000000000000000000000000000000";

	public SJJ1310() throws TAException {
		super("SJJ1310", null, (short) 2);
	}

	@Override
	protected int parseRspLength(byte[] data) throws TAException {
		if (data == null || data.length < 2)
			throw new TAException("length Head Invalid.");

		int length = 0;

		// Reads the first two bytes as an unsigned big-endian 16-bit value; masking with 0x0ff
		// stops a byte like 0x96 from sign-extending to a negative int, so 0x01,0x2C gives 300.
		length = ((data[0] & 0x0ff) << 8) + (data[1] & 0x0ff);

		return length;
	}

	@Override
	protected byte[] calcLengthHead(int msgLength) {
		byte[] msgHead = new byte[2];
		// The length counts head, message and tail but not the two length bytes themselves, which
		// matches the check in parseRspMsg that this value equals the frame length minus 2.
		int length = super.msgHeadLength + msgLength + super.msgTailLength;

		// Writes the value big-endian, high byte first; only the low 16 bits are kept, so a total
		// above 65535 does not fit in this head. For example, a total of 18 gives 0x00,0x12.
		msgHead[1] = (byte) ((length >> 0) & 0x0ff);
		msgHead[0] = (byte) ((length >> 8) & 0x0ff);

		return msgHead;
	}

	@Override
	protected byte[] packageGetSerial() {
		return Commands.CommandNC.getCmdCode();
	}

	@Override
	protected String parseGetSerial(byte[] data) {
		// The serial is taken as the last 12 bytes of the response. When the response is 16 bytes
		// or shorter the copy is skipped, and the result is 12 NUL characters.
		byte[] buffUid = new byte[12];

		// 固定长度
		if (data.length > 16)
			System.arraycopy(data, data.length - 12, buffUid, 0, 12);

		return new String(buffUid);
	}

	@Override
	protected byte[] packageHeartbeat() {
		// Builds the heartbeat request as the CR code followed by the string "0016" through
		// Bytes.writeString.
		return Commands.CommandCR.packageBuffer("0016").getBytes();
	}

	@Override
	protected boolean parseHeartbeat(byte[] data) {
		int result = -1;

		try {
			// checkResponse throws when the data is shorter than 4 bytes or the reply code does
			// not match, and that is logged and treated as a failed heartbeat.
			result = Commands.CommandCR.checkResponse(data);
		} catch (TAException e) {
			log.error(e, "PackageCommand of CR Failed", new Object[0]);
		}

		// A heartbeat succeeds only when the parsed status is 0; result stays -1 if checkResponse
		// threw.
		return (result == 0) ? true : false;
	}

	@Override
	protected byte[] packageSendMsg(byte[] msg) {
		// A null message gives a null frame rather than an exception.
		if (msg == null)
			return null;

		byte[] msgHead = calcLengthHead(msg.length);
		// Sized as length head + header + body + tail, so the four copies below fill it exactly
		// with no spare bytes.
		byte[] buffer = new byte[msgHead.length + super.msgHeadLength
				+ msg.length + super.msgTailLength];
		int offset = 0;

		// Order matters: the length head must come first, because parseRspLength and the device
		// read the first two bytes as the frame length.
		System.arraycopy(msgHead, 0, buffer, offset, msgHead.length);
		offset += msgHead.length;
		System.arraycopy(super.msgHead, 0, buffer, offset, super.msgHeadLength);
		offset += super.msgHeadLength;
		System.arraycopy(msg, 0, buffer, offset, msg.length);
		offset += msg.length;
		System.arraycopy(super.msgTail, 0, buffer, offset, super.msgTailLength);
		offset += super.msgTailLength;

		return buffer;
	}

	@Override
	protected byte[] parseRspMsg(byte[] data) throws TAException {
		int offset = 0;
		int len = 0;

		// Reads the same big-endian length head that calcLengthHead writes, advancing offset past
		// it to the header.
		len = ((data[offset++] & 0x0ff) << 8) + (data[offset++] & 0x0ff);
		// The || short-circuits, so len is reduced by head and tail only when the outer length
		// matches. The remaining body must be at least 4 bytes, the two-byte reply code plus
		// two-byte status that checkResponse reads. When the first test fails, the logged len is
		// still the raw head value.
		if (len != data.length - 2
				|| (len = len - super.msgHeadLength - super.msgTailLength) < 4) {
			log.warn(
					"Response Length Error: response.length=%d, len=%d, msgHeadLength=%d, msgTailLength=%d.",
					data.length, len, super.msgHeadLength, super.msgTailLength);
			throw new TAException("Response Length Error.");
		}

		// The bytes right after the length head must equal the inherited msgHead exactly, or the
		// frame is refused.
		byte[] check = new byte[super.msgHeadLength];
		System.arraycopy(data, offset, check, 0, super.msgHeadLength);
		offset += super.msgHeadLength;

		if (!Arrays.equals(super.msgHead, check)) {
			log.error("Response msgHead [%s] Error.", new String(check));
			throw new TAException("Response msgHead [" + new String(check)
					+ "] Error.");
		}

		// The tail is checked from the end of data rather than after the body; the length check
		// above makes both positions the same.
		check = new byte[super.msgTailLength];
		System.arraycopy(data, data.length - super.msgTailLength, check, 0,
				super.msgTailLength);

		if (!Arrays.equals(super.msgTail, check)) {
			log.error("Response msgTail [%s] Error.", new String(check));
			throw new TAException("Response msgTail [" + new String(check)
					+ "] Error.");
		}

		// The returned body excludes the length head, header and tail, so callers see only reply
		// code, status and data.
		byte[] msg = new byte[len];
		System.arraycopy(data, offset, msg, 0, len);

		return msg;
	}

	/**
	 * Each constant holds a two-character request code and a reply code derived from it, plus
	 * helpers that build request bodies and check reply bodies.
	 */
	public enum Commands implements HsmDriver.Commands {
		Command3A("Command3A", "3A"), Command3B("Command3B", "3B"), Command3C(
				"Command3C", "3C"), CommandA0("CommandA0", "A0"), CommandA2(
				"CommandA2", "A2"), CommandA6("CommandA6", "A6"), CommandA8(
				"CommandA8", "A8"), CommandAN("CommandAN", "AN"), CommandAM(
				"CommandAM", "AM"), CommandAY("CommandAY", "AY"), CommandBA(
				"CommandBA", "BA"), CommandNG("CommandNG", "NG"), CommandCC(
				"CommandCC", "CC"), CommandCR("CommandCR", "CR"), CommandCW(
				"CommandCW", "CW"), CommandCY("CommandCY", "CY"), CommandD0(
				"CommandD0", "D0"), CommandD1("CommandD1", "D1"), CommandD3(
				"CommandD3", "D3"), CommandD4("CommandD4", "D4"), CommandF1(
				"CommandF1", "F1"), CommandF2("CommandF2", "F2"),
		CommandE1("CommandE1", "E1"), CommandE2("CommandE2", "E2"), CommandE3(
				"CommandE3", "E3"), CommandE4("CommandE4", "E4"), CommandE5(
				"CommandE5", "E5"), CommandED("CommandED", "ED"), CommandEF(
				"CommandEF", "EF"), CommandE6("CommandE6", "E6"), CommandE8(
				"CommandE8", "E8"), CommandE7("CommandE7", "E7"), CommandEI(
				"CommandEI", "EI"), CommandER("CommandER", "ER"), CommandEW(
				"CommandEW", "EW"), CommandEH("CommandEH", "EH"), CommandEY(
				"CommandEY", "EY"),

		CommandF3("CommandF3", "F3"), CommandF4("CommandF4", "F4"), CommandF5(
				"CommandF5", "F5"), CommandF7("CommandF7", "F7"), CommandF8(
				"CommandF8", "F8"), CommandF9("CommandF9", "F9"), CommandFX(
				"CommandFX", "FX"), CommandG1("CommandG1", "G1"), CommandH1(
				"CommandH1", "H1"), CommandH2("CommandH2", "H2"), CommandH3(
				"CommandH3", "H3"), CommandJA("CommandJA", "JA"), CommandSP(
				"CommandSP", "SP"), CommandCP("CommandCP", "CP"), CommandJE(
				"CommandJE", "JE"), CommandJG("CommandJG", "JG"), CommandK2(
				"CommandK2", "K2"), CommandK4("CommandK4", "K4"), CommandK6(
				"CommandK6", "K6"), CommandKA("CommandKA", "KA"), CommandKD(
				"CommandKD", "KD"), CommandKE("CommandKE", "KE"), CommandKF(
				"CommandKF", "KF"), CommandKG("CommandKG", "KG"), CommandKH(
				"CommandKH", "KH"), CommandKJ("CommandKJ", "KJ"), CommandKI(
				"CommandKI", "KI"), CommandKR("CommandKR", "KR"), CommandLR(
				"CommandLR", "LR"),
		CommandHX("CommandLR", "HX"),
		CommandNC("CommandNC", "NC"), CommandP0("CommandP0", "P0"),

		CommandP6("CommandP6", "P6"), CommandP7("CommandP7", "P7"),
		CommandPA("CommandPA", "PA"), CommandNF("CommandNF", "NF"),
		CommandNFr("CommandNEr", "NY"),
		CommandS0("CommandS0", "S0"), CommandS3("CommandS3", "S3"),
		CommandSD("CommandSD", "SD"), CommandSW("CommandSW", "SW"),

		CommandS4("CommandS4", "S4"), CommandS5("CommandS5", "S5"), CommandS7(
				"CommandS7", "S7"),
		CommandSH("CommandSH", "SH"),
		CommandSI("CommandSI", "SI"),
		CommandTI("CommandTI", "TI"), CommandN8("CommandN8", "N8"),
		CommandN6("CommandN6", "N6"), CommandN7("CommandN7", "N7"),
		CommandTR("CommandTR", "TR"), CommandTS("CommandTS", "TS"),
		CommandTT("CommandTT", "TT"), CommandTU("CommandTT", "TU"),
		CommandTV("CommandTV", "TV"), CommandTW("CommandTW", "TW"),
		CommandTY("CommandTY", "TY"),
		CommandTQ("CommandTQ", "TQ"), CommandTX("CommandTX", "TX"), CommandXA(
				"CommandXA", "XA"),
		CommandXB("CommandXB", "XB"), CommandXC("CommandXC", "XC"), CommandXD(
				"CommandXD", "XD"),
		CommandXE("CommandXE", "XE"), CommandXF("CommandXF", "XF"), CommandSG(
				"CommandSG", "SG"),
		CommandE0("CommandE0", "E0"), CommandMQ("CommandMQ", "MQ"),
		CommandAQ("CommandAQ", "AQ"),
		CommandEO("CommandEO", "EO"), CommandQ4("CommandQ4", "Q4"),
		CommandMU("CommandMU", "MU"),
		CommandNP("CommandNP", "NP"), CommandZS("CommandZS", "ZS"),
		CommandZT("CommandZT", "ZT"), CommandZU("CommandZU", "ZU"),
		CommandZV("CommandZV", "ZV"), CommandZW("CommandZW", "ZW"),
		CommandZX("CommandZX", "ZX"),

		CommandPH("CommandPH", "PH"), CommandS6("CommandS6", "S6"), CommandI3(
				"CommandI3", "I3"),
		CommandI4("CommandI4", "I4"), CommandCL("CommandCL", "CL"),
		CommandG2("CommandG2", "G2"), CommandG3("CommandG3", "G3"),
		CommandG4("CommandG4", "G4"), CommandG5("CommandG5", "G5"),
		CommandG6("CommandG6", "G6"), CommandG7("CommandG7", "G7"),
		CommandG8("CommandG8", "G8"),

		CommandGF("CommandGF", "GF"),
		CommandG0("CommandG0", "G0"), CommandGD("CommandGD", "GD"), CommandKW(
				"CommandKW", "KW"), CommandKY("CommandKY", "KY"), CommandKX(
				"CommandKX", "KX"), CommandD7("CommandD7", "D7"), CommandN5(
				"CommandN5", "N5"), CommandCB("CommandCB", "CB"), CommandA4(
				"CommandA4", "A4"),
		CommandIA("CommandIA", "IA"), CommandFA("CommandFA", "FA"), CommandGC(
				"CommandGC", "GC"), CommandFI("CommandFI", "FI"), CommandFK(
				"CommandFK", "FK"), CommandFM("CommandFM", "FM"), CommandHC(
				"CommandHC", "HC"), CommandHA("CommandHA", "HA"), CommandMI(
				"CommandMI", "MI"), CommandMA("CommandMA", "MA"), CommandMC(
				"CommandMC", "MC"), CommandUQ("CommandUQ", "UQ"), CommandMS(
				"CommandMS", "MS"),
		CommandJC("CommandJC", "JC"), CommandCA("CommandCA", "CA"), CommandDE(
				"CommandDE", "DE"), CommandEE("CommandEE", "EE"), CommandDA(
				"CommandDA", "DA"), CommandEA("CommandEA", "EA"), CommandDG(
				"CommandDG", "DG"), CommandEC("CommandEC", "EC"), CommandRY(
				"CommandRY", "RY"), CommandGM("CommandGM", "GM"), CommandEK(
				"CommandEK", "EK"), CommandEJ("CommandEJ", "EJ"), CommandGK(
				"CommandGK", "GK"), CommandGI("CommandGI", "GI"), CommandT2(
				"CommandT2", "T2"), CommandT3("CommandT3", "T3"), CommandEL(
				"CommandEL", "EL"), CommandEM("CommandEM", "EM"), CommandFS(
				"CommandFS", "FS"), CommandFV("CommandFV", "FV"), CommandT4(
				"CommandT4", "T4"), CommandDS("CommandDS", "DS"),
		CommandC7("CommandC7", "C7"), CommandPE("CommandPE", "PE"),
		CommandPZ("CommandPZ", "PZ"), CommandPY("CommandPY", "PY"),
		CommandJI("CommandJI", "JI"), CommandJJ("CommandJJ", "JJ"),CommandJK("CommandJK", "JK"),
		CommandGS("CommandGS", "GS"),CommandJY("CommandJZ", "JY");

		/**
		 * Name is the label passed in, Command the request code bytes, rCommand the expected reply
		 * code; both are null when the code was null.
		 */
		private String Name;
		private byte[] Command;
		private byte[] rCommand;

		/**
		 * Any non-null code must have at least two bytes, since the second is read to derive the
		 * reply code.
		 */
		Commands(String name, byte[] cmdCode) {
			Name = name;
			if (cmdCode != null) {
				Command = cmdCode;
				rCommand = new byte[2];

				rCommand[0] = cmdCode[0];
				// The reply code keeps the first byte and increments the second, so request "CR"
				// expects reply "CS" and "NC" expects "ND".
				rCommand[1] = (byte) (cmdCode[1] + 1);
			} else {
				rCommand = null;
				Command = null;
			}
		}

		Commands(String name, String cmdCode) {
			Name = name;
			if (cmdCode != null) {
				// getBytes uses the platform default charset; the codes here are two ASCII letters
				// or digits.
				Command = cmdCode.getBytes();
				rCommand = new byte[2];

				// Same derivation as the byte[] constructor: "A0" yields reply "A1".
				rCommand[0] = Command[0];
				rCommand[1] = (byte) (Command[1] + 1);
			} else {
				rCommand = null;
				Command = null;
			}
		}

		/**
		 * Starts the body with the request code, then appends each argument in order. A null
		 * varargs array gives just the code, and null elements are skipped rather than written.
		 */
		public Bytes packageBuffer(byte[]... buffer) {
			int length = 0;
			if (buffer != null) {
				length = buffer.length;
			}

			Bytes bytes = new Bytes(getCmdCode());
			for (int i = 0; i < length; i++) {
				if (buffer[i] != null) {
					bytes.writeBytes(buffer[i]);
				}
			}

			return bytes;
		}

		/**
		 * Starts with the request code and appends the string through Bytes.writeString with the
		 * given args; a null string leaves only the code.
		 */
		public Bytes packageBuffer(String data, Object... args) {
			Bytes bytes = new Bytes(getCmdCode());

			if (data != null) {
				bytes.writeString(data, args);
			}

			return bytes;
		}

		/**
		 * Expects a body whose first two bytes are this command's reply code and next two are the
		 * status. For CR, "CS00" returns 0.
		 */
		public int checkResponse(byte[] data) throws TAException {
			if (data == null || data.length < 4)
				throw new TAException("Response Data Error.");

			int offset = 0;
			byte[] command = new byte[2];

			System.arraycopy(data, offset, command, 0, 2);
			offset += 2;
			// A reply for another command is refused here, before the status is read.
			if (!Arrays.equals(command, getRCmdCode())) {
				throw new TAException("Response Command Error ["
						+ new String(command) + "].");
			}

			System.arraycopy(data, offset, command, 0, 2);
			offset += 2;

			// The status is parsed as a decimal string; Integer.parseInt throws
			// NumberFormatException if those two bytes are not digits.
			return Integer.parseInt(new String(command));
		}

		public byte[] getCmdCode() {
			return Command;
		}

		public byte[] getRCmdCode() {
			return rCommand;
		}

		public String getCmdName() {
			return Name;
		}

	}

	/**
	 * Maps key type names to numeric codes. Several share a code (ZMK and KEK are 0; PVK, TPK and
	 * TMK are 2; MK_AC and MDK are 265; ZEK and DEK are 10), so lookups by code return the first
	 * one declared.
	 */
	public enum KeyType {
		/**** Key Encrypting Keys ****/
		ZMK("ZMK", 0), KEK("KEK", 0),

		ZPK("ZPK", 1), PVK("PVK", 2), TPK("TPK", 2), TMK("TMK", 2), TAK("TAK", 3),

		/*** BDK ***/
		BDK("BDK", 9),
		/**
		 * The trailing hex comments give the same codes in hex: 265 is 0x109, 1026 is 0x402.
		 */
		MK_AC("MK_AC", 265), MDK("MDK", 265), // 0x109

		MK_SMI("MK-SMI", 521), // 0x209
		MK_SMC("MK-SMC", 777), // 0x309
		CVK("CVK", 1026), // 0x402
		MK_DAK("MK-DAK", 1033), // 0x409
		MK_DN("MK-DN", 1289), // 0x509
		/********* Data Encrypt key **********/
		ZEK("ZEK", 10), HMAC("HMAC", 268), DEK("DEK", 10),

		KMC("KMC", 17), ZAK("ZAK", 8), TEK("TEK", 11), EDK("EDK", 7);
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

		/**
		 * Linear search over all constants; true if any constant carries the code.
		 */
		public static boolean hasValue(int value) {
			KeyType[] algorithmIndexs = KeyType.values();

			for (int i = 0; i < algorithmIndexs.length; i++) {
				if (algorithmIndexs[i].value == value) {
					return true;
				}
			}

			return false;
		}

		public static boolean hasValue(String name) {
			KeyType[] algorithmIndexs = KeyType.values();

			for (int i = 0; i < algorithmIndexs.length; i++) {
				// Matching upper-cases both sides, so "zmk" matches ZMK. It compares the name
				// strings, not the constant names, so "MK_SMI" finds nothing while "mk-smi"
				// matches. A null name throws NullPointerException.
				if (algorithmIndexs[i].name.toUpperCase().equals(
						name.toUpperCase())) {
					return true;
				}
			}

			return false;
		}

		/**
		 * Returns the name of the first constant with this code, so getName(10) gives "ZEK"; an
		 * unknown code gives null.
		 */
		public static String getName(int value) {
			for (KeyType algorithmInde : KeyType.values()) {
				if (algorithmInde.value == value) {
					return algorithmInde.getName();
				}
			}

			return null;
		}

		/**
		 * Returns -1 when no name matches, which no constant uses as its code.
		 */
		public static int getValue(String name) {
			for (KeyType algorithmInde : KeyType.values()) {
				if (algorithmInde.name.toUpperCase()
						.equals(name.toUpperCase())) {
					return algorithmInde.getValue();
				}
			}

			return -1;
		}

		/**
		 * First match wins: getObject(2) returns PVK, never TPK or TMK; unknown codes give null.
		 */
		public static KeyType getObject(int value) {
			for (KeyType algorithmInde : KeyType.values()) {
				if (algorithmInde.value == value) {
					return algorithmInde;
				}
			}

			return null;
		}

		/**
		 * Same case-insensitive name match as hasValue(String); null when nothing matches.
		 */
		public static KeyType getObject(String name) {
			for (KeyType algorithmInde : KeyType.values()) {
				if (algorithmInde.name.toUpperCase()
						.equals(name.toUpperCase())) {
					return algorithmInde;
				}
			}

			return null;
		}
	}

	/**
	 * Maps padding mode names to numeric codes. PBOC2_MAC and ISO_9797_1_2 share 0x01, and
	 * ANSI_X919 and ISO_9797_1_1 share 0x02.
	 */
	public enum PaddingMode {
		PBOC2_ENC("PBOC2ENCPADDING", 0x00), PBOC2_MAC("PBOC2MACPADDING", 0x01), ISO_9797_1_2(
				"ISO9797-1PADDING2", 0x01), ANSI_X919("ANSIX919PADDING", 0x02), ISO_9797_1_1(
				"ISO9797-1PADDING1", 0x02), ANSI_X923("ISOX923PADDING", 0x03), PKCS_5(
				"PKCS5PADDING", 0x04), NONE("NOPADDING", 0x05), PBOC3_ENC(
				"PBOC3ENCPADDING", 0x10);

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
			PaddingMode[] PaddingModes = PaddingMode.values();

			for (PaddingMode tmode : PaddingModes) {
				if (tmode.value == value)
					return true;
			}

			return false;
		}

		/**
		 * Returns the first constant with the code, so getObject(0x01) gives PBOC2_MAC and
		 * getObject(0x02) gives ANSI_X919; unknown codes give null.
		 */
		public static PaddingMode getObject(int value) {
			PaddingMode[] PaddingModes = PaddingMode.values();

			for (PaddingMode tmode : PaddingModes) {
				if (tmode.value == value)
					return tmode;
			}

			return null;
		}

		/**
		 * Only the argument is upper-cased; the stored names are already upper case, so
		 * "pkcs5padding" finds PKCS_5. A null name throws NullPointerException.
		 */
		public static PaddingMode getObject(String name) {
			String tmp = name.toUpperCase();
			PaddingMode[] PaddingModes = PaddingMode.values();

			for (PaddingMode tmode : PaddingModes) {
				if (tmode.name.equals(tmp))
					return tmode;
			}

			return null;
		}
	}

	/**
	 * Maps each device error code to a description; the codes are not contiguous, for example 0x0B
	 * and 0x2C have no entry.
	 */
	public enum ErrorCodes implements HsmDriver.ErrorCodes {
		Ok("没有错误", 0x00), VerifyOrOE("验证错误或密钥奇校验错误", 0x01), AlgKeyLength(
				"算法的密钥长度不符合", 0x02), AlgType("无效的算法模式", 0x03), KeyTypeCode(
				"无效的密钥类型代码", 0x04), KeyLengthFlag("无效的密钥长度标识", 0x05), KeyComponent(
				"无效的密钥成份个数或非法的偏移量", 0x06), KcvComparsion("密钥校验值对比失败", 0x07), DataType(
				"输入数据类型无效", 0x08), ExpKeyNum("导出的密钥个数无效", 0x09), SrckeyOddCheck(
				"源密钥奇校验错误", 0x0A), KeyArea("用户存储区内容无效。复位、重启或覆盖", 0x0C), Lmk(
				"LMK 错误", 0x0D), Pin_lmk("LMK组003-005 下加密的PIN无效", 0x0E), DataInvalid(
				"无效的输入数据 (无效的格式，无效的字符，或输入的数据长度不够等)", 0x0F), OutputDevice(
				"控制台或打印机没有准备好/没有连接", 0x10), Unauthorised(
				"加密机没有在授权状态，或不允许输出明文PIN", 0x11), FormatNotInit("文档格式定义没有加载",
				0x12), DieboldInvalid("指定的 Diebold 表无效", 0x13), PinInvalid(
				"PIN数据块没有包含有效的值", 0x14), IndexInvalid("无效的索引值，或索引/数据长度数溢出",
				0x15), PanInvalid("无效的帐号", 0x16), PinFormat("无效的PIN数据块格式代码", 0x17), PinLength(
				"PIN 的长度不到4位或超过12位", 0x18), TransTable("十进制转换表不正确", 0x19), KeyFlag(
				"密钥标识错", 0x1A), KeyLength("密钥长度错", 0x1B), KeyType("无效的密钥类型", 0x1C), FunctionInvalid(
				"密码功能不允许", 0x1D), RefNo("无效的用户参考号", 0x1E), OutofPinSpace(
				"PIN申请函批处理空间不足", 0x1F), TypeInput(
				"输入类型无效，RSA算法标识、MAC报文块模式，ICV模式，交易模式等", 0x20), LmkSpaceError(
				"LMK密钥交换存储区有故障", 0x21), MacMode("MAC算法模式无效", 0x22), MacValueMode(
				"MAC取值方式无效", 0x23), DispLevel("密钥分散级数无效", 0x24), FactorType(
				"会话密钥类型无效", 0x25), FactorMode("会话密钥算法类型错误", 0x26), PaddingMode(
				"非法的数据padding类型", 0x27), DeviceCV("无效的固件校验值", 0x28), DeviceError(
				"内在的硬件/软件错误。RAM损坏，无效的错误代码等", 0x29), OperationError(
				"密码运算失败", 0x2A), DeDERError("DER解码失败", 0x2B), KeyNotExit(
				"密钥不存在", 0x2D), KeyError("密钥错误", 0x31), MsgHeaderInvalid(
				"无效的消息头", 0x33), AsymKeyInvalid("非对称密钥密钥用法（签名、加密）错误",
				0x34), AsymKeyLength("非对称密钥长度非法(RSA 512-2048. ECC 256)", 0x35), DERTypeInvalid(
				"DER编码类型非法", 0x36), OutofKeyIndex("密钥索引超限", 0x37), RsaKeyExponent(
				"RSA密钥指数非法", 0x38), AsymDataInvalid("非对称密钥数据非法", 0x39), ECCcurveError(
				"ECC密钥曲线标识错误", 0x3A), TransIDsNULL("交易密钥标识设置为NULL", 0x41), UnauthorisedCMD(
				"命令码没有授权", 0x43), DisableCMD("命令码禁用", 0x44), DisablePINBLOCK(
				"PINBLOCK禁用", 0x45), CipherDataInvalid(
				"无效的密文数据，解密后去PADDING失败，或密钥头验证失败", 0x46), HashMode("摘要Hash模式不支持",
				0x4A), SinggleKeyWrongUse("单长度的密钥用作双长度或三长度", 0x4B), PublicKeyLength(
				"公钥长度错误", 0x4C), PlaintextError("明文数据块错误", 0x4D), KeyCipherLength(
				"密文密钥长度错误", 0x4E), HashIDsError("哈希算法对象标识符错误", 0x4F), BufferLengthError(
				"报文数据长度错误", 0x50), AuthHeadInvalid("无效的证书头", 0x51), KCVLength(
				"无效的校验值长度", 0x52), KeyFormat("密钥格式错误", 0x53), KcvError("密钥校验值错误",
				0x54), OAEPAlgInvalid("无效的OAEP掩码产生算法", 0x55), OAEPHashAlgInvalid(
				"无效的OAEP掩码产生算法的摘要算法", 0x56), OAEPParamError("OAEP参数错", 0x57), DataCheckError(
				"密码机接受的请求数据校验错误", 0x5A), LRCError(
				"纵向冗余校验(LRC) 字符和通过输入数据计算的值不匹配", 0x5B), OperationValueError(
				"命令/数据域中的计数值不正确或不在规定的范围内", 0x5C), PKeyFlagVerError(
				"公钥标识验证失败", 0x5D), PKeyAbstractVerError("公钥摘要验证失败", 0x5E), KeyTagLength(
				"密钥标签长度错误", 0x60), ParamInsideError("内部参数错(如会话密钥模式与源密钥类型冲突)",
				0x61), BufferPackageError("报文封装错", 0x62), OperationInsideError(
				"内部运算错误", 0x63);

		private int errorCode;
		private String describe;

		ErrorCodes(String describe, int errorCode) {
			this.describe = describe;
			this.errorCode = errorCode;
		}

		/**
		 * Linear search by numeric code; returns null for a code with no entry, so callers must
		 * handle null.
		 */
		public static HsmDriver.ErrorCodes getInstance(int errorCode) {
			ErrorCodes[] _array = values();

			for (ErrorCodes i : _array) {
				if (i.errorCode == errorCode) {
					return i;
				}
			}

			return null;
		}

		@Override
		public String toString() {
			// Prints the code in decimal, so KeyError (0x31) appears as " Error [49] ," followed
			// by its description.
			return " Error [" + errorCode + "] ," + describe;
		}

		public int getCode() {
			return errorCode;
		}

		public String getDescribe() {
			return describe;
		}
	}
}
