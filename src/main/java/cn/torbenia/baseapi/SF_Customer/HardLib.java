/*
 * Drives a VSM1310-model device through a process-wide singleton that extends the base HardLib.
 * Each device call follows the same order. It validates the arguments and throws TAException on
 * the first bad one. It then builds a text frame with a VSM1310.Commands packageBuffer call and
 * exchanges it through the inherited comm channel or a caller-supplied Session. Next it runs that
 * command's checkResponse, turning any nonzero code into a VSM1310 error. Finally it reads the
 * reply body from offset 4. The I3, I4 and I5 methods carry data as text counted at two characters
 * per byte, while the S3, S4 and S5-backed methods append raw byte arrays and return raw bytes.
 */
package cn.torbenia.baseapi.SF_Customer;

import cn.torbenia.duty.Configuration;
import cn.torbenia.duty.ErrorCodes;
import cn.torbenia.duty.Session;
import cn.torbenia.duty.drivers.VSM1310;
import cn.torbenia.exceptions.TAException;
import cn.torbenia.structures.Bytes;

import java.util.ArrayList;

/**
 * Both constructors are private, so objects are only created through the two synchronized
 * getInstance factories, which share one static field.
 */
public class HardLib extends cn.torbenia.baseapi.HardLib {
	/**
	 * Stays null until the first getInstance call and is never cleared here. Whichever factory
	 * runs first decides which constructor built the object, and arguments passed to later calls
	 * are ignored.
	 */
	public static HardLib instance = null;
	
	/**
	 * Hands the Configuration to the base constructor; any TAException it raises propagates out of
	 * getInstance and leaves instance null.
	 */
	private HardLib(Configuration task) throws TAException {
		super(task);
	}
	/**
	 * Path-based variant; like the other constructor it only forwards to the base class.
	 */
	private HardLib(String dutyPath) throws TAException {
		super(dutyPath);
	}

	/**
	 * Overrides the base hook so the inherited driverModel field names the VSM1310 model for this
	 * subclass.
	 */
	protected void setDriverModel() {
		driverModel = "VSM1310";
	}

	/**
	 * Creates the singleton lazily from a Configuration. Synchronizing on the class stops two
	 * threads on first use from building two objects. A later call with a different task still
	 * returns the first object, and every call logs that object's toString.
	 */
	public synchronized static HardLib getInstance(Configuration task) throws TAException {
		if (instance == null)
			instance = new HardLib(task);
		// Logged on every call, not only on creation, so repeated lookups show up in the log.
		instance.log.info("Instance: " + instance.toString());
		return instance;
	}

	/**
	 * Same lazy singleton as the Configuration overload but built from a string. Mixing the two
	 * overloads returns whichever object was made first.
	 */
	public synchronized static HardLib getInstance(String tmp) throws TAException {
		if (instance == null)
			instance = new HardLib(tmp);
		instance.log.info("Instance: " + instance.toString());
		return instance;
	}

	/**
	 * Fetches the device's information text with the NC command. The reply's first four bytes form
	 * the header that checkResponse inspects. Everything after them is returned decoded with the
	 * platform default charset. This path logs no debug dump of the frame or reply on failure.
	 */
	public String getDeviceInfo() throws TAException {
		byte[] message = VSM1310.Commands.CommandNC.packageBuffer().getBytes();
		// comm is the channel inherited from the base class; buffSwap returns the raw reply to
		// this frame.
		byte[] listrsp = comm.buffSwap(message);
		// Zero means success; any other value is a device code mapped through VSM1310.ErrorCodes
		// for both the log and the exception.
		int ret = VSM1310.Commands.CommandNC.checkResponse(listrsp);
		if (ret != 0) {
			log.error(VSM1310.ErrorCodes.getInstance(ret),"Get Device info Failed.");
			throw new TAException (VSM1310.ErrorCodes.getInstance(ret),"Get Device info Failed.");
		}
		// Offset 4 skips the header, so a reply of exactly four bytes yields an empty string.
		return new String(listrsp, 4, listrsp.length - 4);
	}

	/**
	 * Reads the stored information for key slot keyIndex with the KG command. It splits the reply
	 * into five strings in the order they appear: a 3-character field, a 1-character field, a
	 * 16-character field, then two fields each preceded by a 2-character length. Each read is
	 * preceded by a remaining-length check, so a short reply becomes TAException rather than an
	 * out-of-range read.
	 */
	public ArrayList<String> KG_readKeyInfo(int keyIndex) throws TAException {
		// Slots run from 1 to 2048 inclusive; 0 or 2049 is refused before anything is sent.
		if (keyIndex < 1 || keyIndex > 2048) {
			log.error("Value of parameter keyIndex <%04d> Invalid.", keyIndex);
			throw new TAException("Value of parameter keyIndex <%04d> Invalid.", keyIndex);
		}

		// The index is zero-padded to four decimal digits, so slot 7 goes out as "0007" and slot
		// 2048 as "2048".
		byte[] message = VSM1310.Commands.CommandKG.packageBuffer("%04d", keyIndex).getBytes();
		byte[] listrsp = comm.buffSwap(message);
		// A nonzero result means the device refused the request; the frame and reply are then also
		// logged at debug level.
		int ret = VSM1310.Commands.CommandKG.checkResponse(listrsp);
		if (ret != 0) {
			log.error(VSM1310.ErrorCodes.getInstance(ret), "Failed.");
			log.debug("Message %s", message);
			log.debug("Response %s", listrsp);
			throw new TAException(VSM1310.ErrorCodes.getInstance(ret), "Failed.");
		}
		ArrayList<String> kglst = new ArrayList<String>();
		Bytes b = new Bytes(listrsp);
		// The body starts after the four-byte reply header, the same offset every parser in this
		// class uses.
		b.setOffset(4);
		// At least three characters must remain for the first fixed-width field.
		if (b.remainLength() < 3) {
			log.error("Response Buffer abnormal.");
			log.debug("Message %s", message);
			log.debug("Response %s", listrsp);
			throw new TAException("Response Buffer abnormal.");
		}
		kglst.add(b.ReadString(3));
		// One character must remain for the second field.
		if (b.remainLength() < 1) {
			log.error("Response Buffer abnormal.");
			log.debug("Message %s", message);
			log.debug("Response %s", listrsp);
			throw new TAException("Response Buffer abnormal.");
		}
		kglst.add(b.ReadString(1));
		// Sixteen characters must remain for the third field.
		if (b.remainLength() < 16) {
			log.error("Response Buffer abnormal.");
			log.debug("Message %s", message);
			log.debug("Response %s", listrsp);
			throw new TAException("Response Buffer abnormal.");
		}
		kglst.add(b.ReadString(16));
		// Length prefix of the fourth field, read from the next two characters. The check rejects
		// a negative value or one larger than what is left; for example, a prefix of 20 with only
		// 12 characters remaining throws.
		int len = b.ReadInteger(2);
		if (len < 0 || b.remainLength() < len) {
			log.error("Response Buffer abnormal.");
			log.debug("Message %s", message);
			log.debug("Response %s", listrsp);
			throw new TAException("Response Buffer abnormal.");
		}
		// Consumes exactly the declared number of characters, leaving the cursor on the next
		// length prefix.
		kglst.add(b.ReadString(len));
		// Length prefix of the fifth field, checked with the same rules as the fourth.
		len = b.ReadInteger(2);
		if (len < 0 || b.remainLength() < len) {
			log.error("Response Buffer abnormal.");
			log.debug("Message %s", message);
			log.debug("Response %s", listrsp);
			throw new TAException("Response Buffer abnormal.");
		}
		// ReadString() without a count takes every character left in the reply, not only the
		// declared length.
		kglst.add(b.ReadString());
		// The list always holds five entries in reply order when this line is reached.
		return kglst;
	}

	
	/**
	 * Encrypts hex-text data with the I3 command. The key is given as a stored slot or a name,
	 * with optional dispersion blocks and session-key settings. The result text is returned after
	 * its length is checked against the reply's length field. Parameters are checked in a fixed
	 * order and the first failure throws. The frame goes out over the inherited comm channel.
	 */
	public String dataEnc_I3(int encAlgModel, int srcKeyType, Object srcKey, String disperFactor, int sessionKeyFlag, String sessionKeyFactor, int plaDataForm, int dataFlag, String data, String IV) throws TAException {
		// Only an upper bound is enforced. The IV checks further down treat 0 as the mode without
		// an IV and 1 to 3 as modes that take one.
		if (encAlgModel > 3) {
			log.error("Value of parameter encAlgModel <%d> Invalid.", encAlgModel);
			throw new TAException("Value of parameter encAlgModel <%d> Invalid.", encAlgModel);
		}
		// The key type must be a value VSM1310.KeyType recognises; the frame later writes it as
		// three hex digits.
		if (!VSM1310.KeyType.hasValue(srcKeyType)) {
			log.error("Value of parameter srcKeyType <%#X> Invalid.", srcKeyType);
			throw new TAException("Value of parameter srcKeyType <%#X> Invalid.", srcKeyType);
		}

		// srcKey selects the key by slot number or by name. A slot number is range-checked and
		// rendered as K plus four digits, so 12 becomes "K0012". A String is sent unchanged. Any
		// other type, null included, is refused.
		String srcKeyName = null;
		if (srcKey instanceof Integer) {
			if ((Integer) srcKey > 2048 || (Integer) srcKey < 1) {
				log.error("Value of parameter srcKey Invalid, between '1' and '2048'");
				throw new TAException("Value of parameter srcKey Invalid, between '1' and '2048'");
			}
			srcKeyName = String.format("K%04d", (Integer) srcKey);
		} else if (srcKey instanceof String) {
			srcKeyName = (String) srcKey;
		} else {
			log.error("Type of parameter srcKey Invalid, 'int' or 'String'.");
			throw new TAException("Type of parameter srcKey Invalid, 'int' or 'String'.");
		}

		// disperFactor must be non-null and a whole number of 16-character blocks. An empty string
		// passes and yields a block count of 00. Forty-eight characters give the count 03.
		if (disperFactor.length() % 16 != 0) {
			log.error("Value of parameter disperFactor <%s> Invalid.", disperFactor);
			throw new TAException("Value of parameter disperFactor <%s> Invalid.", disperFactor);
		}

		// Only the upper bound is checked here; the branches below tie the factor's length to the
		// flag.
		if (sessionKeyFlag > 4) {
			log.error("Value of parameter sessionKeyFlag <%d> Invalid.", sessionKeyFlag);
			throw new TAException("Value of parameter sessionKeyFlag <%d> Invalid.", sessionKeyFlag);
		}
		// Flags 1 and 2 need a factor whose length is a multiple of 4, with empty allowed. Flags
		// 0, 3 and 4 need it empty. In both cases sessionKeyFactor must be non-null, since its
		// length is read.
		if (sessionKeyFlag == 1 || sessionKeyFlag == 2) {
			if (sessionKeyFactor.length() % 4 != 0) {
				log.error("Value of parameter sessionKeyFactor <%s> Invalid.", sessionKeyFactor);
				throw new TAException("Value of parameter sessionKeyFactor <%s> Invalid.", sessionKeyFactor);
			}
		} else if (sessionKeyFlag == 0 || sessionKeyFlag == 3 || sessionKeyFlag == 4) {
			if (sessionKeyFactor.length() != 0) {
				log.error("Value of parameter sessionKeyFactor <%s> Invalid.", sessionKeyFactor);
				throw new TAException("Value of parameter sessionKeyFactor <%s> Invalid.", sessionKeyFactor);
			}
		}

		// The form is accepted only as 0, 17, 18 or 19 in decimal. The frame writes it as two hex
		// digits, so 17 goes out as "11" and 19 as "13".
		if (plaDataForm != 0 && plaDataForm != 17 && plaDataForm != 18 && plaDataForm != 19) {
			log.error("Value of parameter plaDataForm <%d> Invalid.", plaDataForm);
			throw new TAException("Value of parameter plaDataForm <%d> Invalid.", plaDataForm);
		}

		// Null or empty data is refused before its length is used to compute the byte count.
		if (data == null || data.equals("")) {
			log.error("Value of parameter data <%s> Invalid. can not be null ", data);
			throw new TAException("Value of parameter data <%s> Invalid. can not be null", data);
		}

		// The IV rules follow the mode: modes 1 to 3 need a length that is a multiple of 16, and
		// mode 0 needs an empty IV. The IV must be non-null in all four modes.
		if (encAlgModel == 1 || encAlgModel == 2 || encAlgModel == 3) {
			if (IV.length() % 16 != 0) {
				log.error("Value of parameter IV <%s> Invalid.", IV);
				throw new TAException("Value of parameter IV <%s> Invalid.", IV);
			}
		} else if (encAlgModel == 0) {
			if (IV.length() != 0) {
				log.error("Value of parameter IV <%s> Invalid.", IV);
				throw new TAException("Value of parameter IV <%s> Invalid.", IV);
			}
		}

		// Fields are joined with no separators, so their widths matter. The order is: mode as 2
		// hex digits, key type as 3, the key name, the block count as 2 decimal digits, the
		// dispersion text, the session flag as 2 hex digits, the session factor, the form and
		// dataFlag as 2 hex digits each, the byte count as 4 hex digits, the data, then the IV.
		// For 64 data characters the count is 32, written "0020". dataFlag itself is not
		// validated.
		byte[] message = VSM1310.Commands.CommandI3.packageBuffer("%02X%03X%s%02d%s%02X%s%02X%02X%04X%s%s", encAlgModel, srcKeyType, srcKeyName, disperFactor.length() / 16, disperFactor, sessionKeyFlag, sessionKeyFactor, plaDataForm, dataFlag, data.length() / 2, data, IV).getBytes();
		byte[] listrsp = comm.buffSwap(message);
		// checkResponse for CommandI3 decides success; its nonzero codes are mapped through
		// VSM1310.ErrorCodes.
		int ret = VSM1310.Commands.CommandI3.checkResponse(listrsp);
		if (ret != 0) {
			log.error(VSM1310.ErrorCodes.getInstance(ret), "Failed.");
			log.debug("Message %s", message);
			log.debug("Response %s", listrsp);
			throw new TAException(VSM1310.ErrorCodes.getInstance(ret), "Failed.");
		}
		Bytes bytes = new Bytes(listrsp);
		// The reply body begins after the four-byte header.
		bytes.setOffset(4);
		// A four-character length field read with ReadInteger(4, 16). The check below treats it as
		// a byte count of the text that follows.
		int len = bytes.ReadInteger(4, 16);
		if (len < 0) {
			log.error(ErrorCodes.FRMERR_FAILED, "Response Buffer abnormal.");
			log.debug("Message %s", message);
			log.debug("Response %s", listrsp);
			throw new TAException(ErrorCodes.FRMERR_FAILED, "Response Buffer abnormal.");
		}
		// The rest of the reply is the result text, returned as-is once its length is confirmed.
		String dataRsp = bytes.ReadString();
		// The text must hold exactly two characters per counted byte: a length of 16 requires 32
		// characters, and anything else throws FRMERR_FAILED.
		if (len * 2 != dataRsp.length()) {
			log.error(ErrorCodes.FRMERR_FAILED, "Response Buffer abnormal.");
			log.debug("Message %s", message);
			log.debug("Response %s", listrsp);
			throw new TAException(ErrorCodes.FRMERR_FAILED, "Response Buffer abnormal.");
		}
		return dataRsp;
	}
	
	/**
	 * Runs the same validation, frame and reply parsing as the overload above. The only difference
	 * is that the exchange goes through the given Session's bufferSwap instead of the inherited
	 * comm channel. sess must be non-null by the time the frame is sent.
	 */
	public String dataEnc_I3(Session sess,int encAlgModel, int srcKeyType, Object srcKey, String disperFactor, int sessionKeyFlag, String sessionKeyFactor, int plaDataForm, int dataFlag, String data, String IV) throws TAException {
		// The mode is capped at 3 here just as in the comm-channel overload.
		if (encAlgModel > 3) {
			log.error("Value of parameter encAlgModel <%d> Invalid.", encAlgModel);
			throw new TAException("Value of parameter encAlgModel <%d> Invalid.", encAlgModel);
		}
		if (!VSM1310.KeyType.hasValue(srcKeyType)) {
			log.error("Value of parameter srcKeyType <%#X> Invalid.", srcKeyType);
			throw new TAException("Value of parameter srcKeyType <%#X> Invalid.", srcKeyType);
		}

		String srcKeyName = null;
		// Slot numbers 1 to 2048 map to names K0001 to K2048; a String name passes through, and
		// any other type is refused.
		if (srcKey instanceof Integer) {
			if ((Integer) srcKey > 2048 || (Integer) srcKey < 1) {
				log.error("Value of parameter srcKey Invalid, between '1' and '2048'");
				throw new TAException("Value of parameter srcKey Invalid, between '1' and '2048'");
			}
			srcKeyName = String.format("K%04d", (Integer) srcKey);
		} else if (srcKey instanceof String) {
			srcKeyName = (String) srcKey;
		} else {
			log.error("Type of parameter srcKey Invalid, 'int' or 'String'.");
			throw new TAException("Type of parameter srcKey Invalid, 'int' or 'String'.");
		}

		// Dispersion text must come in 16-character blocks; the block count, not the character
		// count, goes into the frame.
		if (disperFactor.length() % 16 != 0) {
			log.error("Value of parameter disperFactor <%s> Invalid.", disperFactor);
			throw new TAException("Value of parameter disperFactor <%s> Invalid.", disperFactor);
		}

		if (sessionKeyFlag > 4) {
			log.error("Value of parameter sessionKeyFlag <%d> Invalid.", sessionKeyFlag);
			throw new TAException("Value of parameter sessionKeyFlag <%d> Invalid.", sessionKeyFlag);
		}
		// Factor length is tied to the flag exactly as in the comm-channel overload.
		if (sessionKeyFlag == 1 || sessionKeyFlag == 2) {
			if (sessionKeyFactor.length() % 4 != 0) {
				log.error("Value of parameter sessionKeyFactor <%s> Invalid.", sessionKeyFactor);
				throw new TAException("Value of parameter sessionKeyFactor <%s> Invalid.", sessionKeyFactor);
			}
		} else if (sessionKeyFlag == 0 || sessionKeyFlag == 3 || sessionKeyFlag == 4) {
			if (sessionKeyFactor.length() != 0) {
				log.error("Value of parameter sessionKeyFactor <%s> Invalid.", sessionKeyFactor);
				throw new TAException("Value of parameter sessionKeyFactor <%s> Invalid.", sessionKeyFactor);
			}
		}

		// The same four accepted forms: 0, 17, 18 and 19.
		if (plaDataForm != 0 && plaDataForm != 17 && plaDataForm != 18 && plaDataForm != 19) {
			log.error("Value of parameter plaDataForm <%d> Invalid.", plaDataForm);
			throw new TAException("Value of parameter plaDataForm <%d> Invalid.", plaDataForm);
		}

		if (data == null || data.equals("")) {
			log.error("Value of parameter data <%s> Invalid. can not be null ", data);
			throw new TAException("Value of parameter data <%s> Invalid. can not be null", data);
		}

		// IV length is checked against the mode before the frame is built.
		if (encAlgModel == 1 || encAlgModel == 2 || encAlgModel == 3) {
			if (IV.length() % 16 != 0) {
				log.error("Value of parameter IV <%s> Invalid.", IV);
				throw new TAException("Value of parameter IV <%s> Invalid.", IV);
			}
		} else if (encAlgModel == 0) {
			if (IV.length() != 0) {
				log.error("Value of parameter IV <%s> Invalid.", IV);
				throw new TAException("Value of parameter IV <%s> Invalid.", IV);
			}
		}

		// The frame layout is identical to the comm-channel overload, so both paths send
		// byte-for-byte the same request for the same arguments.
		byte[] message = VSM1310.Commands.CommandI3.packageBuffer("%02X%03X%s%02d%s%02X%s%02X%02X%04X%s%s", encAlgModel, srcKeyType, srcKeyName, disperFactor.length() / 16, disperFactor, sessionKeyFlag, sessionKeyFactor, plaDataForm, dataFlag, data.length() / 2, data, IV).getBytes();
		// The one step that differs: the caller's Session carries the exchange.
		byte[] listrsp = sess.bufferSwap(message);
		int ret = VSM1310.Commands.CommandI3.checkResponse(listrsp);
		if (ret != 0) {
			log.error(VSM1310.ErrorCodes.getInstance(ret), "Failed.");
			log.debug("Message %s", message);
			log.debug("Response %s", listrsp);
			throw new TAException(VSM1310.ErrorCodes.getInstance(ret), "Failed.");
		}
		Bytes bytes = new Bytes(listrsp);
		bytes.setOffset(4);
		// The same four-character length field, again read as a byte count of the result text.
		int len = bytes.ReadInteger(4, 16);
		if (len < 0) {
			log.error(ErrorCodes.FRMERR_FAILED, "Response Buffer abnormal.");
			log.debug("Message %s", message);
			log.debug("Response %s", listrsp);
			throw new TAException(ErrorCodes.FRMERR_FAILED, "Response Buffer abnormal.");
		}
		String dataRsp = bytes.ReadString();
		// The result text must be exactly twice the declared length, as in the other overload.
		if (len * 2 != dataRsp.length()) {
			log.error(ErrorCodes.FRMERR_FAILED, "Response Buffer abnormal.");
			log.debug("Message %s", message);
			log.debug("Response %s", listrsp);
			throw new TAException(ErrorCodes.FRMERR_FAILED, "Response Buffer abnormal.");
		}
		return dataRsp;
	}

	/**
	 * Decrypts with the I4 command. Argument rules, frame layout and reply parsing match the I3
	 * encrypt call, with cipherDataForm in the slot plaDataForm fills there. The plaintext text is
	 * returned after the same two-characters-per-byte length check.
	 */
	public String dataDec_I4(int encAlgModel, int srcKeyType, Object srcKey, String disperFactor, int sessionKeyFlag, String sessionKeyFactor, int cipherDataForm, int dataFlag, String data, String IV) throws TAException {
		if (encAlgModel > 3) {
			log.error("Value of parameter encAlgModel <%d> Invalid.", encAlgModel);
			throw new TAException("Value of parameter encAlgModel <%d> Invalid.", encAlgModel);
		}
		// The source key type is validated against VSM1310.KeyType before the key reference is
		// resolved.
		if (!VSM1310.KeyType.hasValue(srcKeyType)) {
			log.error("Value of parameter srcKeyType <%#X> Invalid.", srcKeyType);
			throw new TAException("Value of parameter srcKeyType <%#X> Invalid.", srcKeyType);
		}

		String srcKeyName = null;
		// An integer reference outside 1 to 2048 is refused; inside it becomes K plus four digits,
		// such as 2048 giving "K2048".
		if (srcKey instanceof Integer) {
			if ((Integer) srcKey > 2048 || (Integer) srcKey < 1) {
				log.error("Value of parameter srcKey Invalid, between '1' and '2048'");
				throw new TAException("Value of parameter srcKey Invalid, between '1' and '2048'");
			}
			srcKeyName = String.format("K%04d", (Integer) srcKey);
		} else if (srcKey instanceof String) {
			srcKeyName = (String) srcKey;
		} else {
			log.error("Type of parameter srcKey Invalid, 'int' or 'String'.");
			throw new TAException("Type of parameter srcKey Invalid, 'int' or 'String'.");
		}

		// An empty disperFactor gives a block count of 00; 32 characters give 02.
		if (disperFactor.length() % 16 != 0) {
			log.error("Value of parameter disperFactor <%s> Invalid.", disperFactor);
			throw new TAException("Value of parameter disperFactor <%s> Invalid.", disperFactor);
		}

		if (sessionKeyFlag > 4) {
			log.error("Value of parameter sessionKeyFlag <%d> Invalid.", sessionKeyFlag);
			throw new TAException("Value of parameter sessionKeyFlag <%d> Invalid.", sessionKeyFlag);
		}
		// Flags 1 and 2 carry a factor whose length is a multiple of 4; flags 0, 3 and 4 must
		// carry none.
		if (sessionKeyFlag == 1 || sessionKeyFlag == 2) {
			if (sessionKeyFactor.length() % 4 != 0) {
				log.error("Value of parameter sessionKeyFactor <%s> Invalid.", sessionKeyFactor);
				throw new TAException("Value of parameter sessionKeyFactor <%s> Invalid.", sessionKeyFactor);
			}
		} else if (sessionKeyFlag == 0 || sessionKeyFlag == 3 || sessionKeyFlag == 4) {
			if (sessionKeyFactor.length() != 0) {
				log.error("Value of parameter sessionKeyFactor <%s> Invalid.", sessionKeyFactor);
				throw new TAException("Value of parameter sessionKeyFactor <%s> Invalid.", sessionKeyFactor);
			}
		}

		// The same set of accepted forms as the encrypt call, written into the frame as two hex
		// digits.
		if (cipherDataForm != 0 && cipherDataForm != 17 && cipherDataForm != 18 && cipherDataForm != 19) {
			log.error("Value of parameter cipherDataForm <%d> Invalid.", cipherDataForm);
			throw new TAException("Value of parameter cipherDataForm <%d> Invalid.", cipherDataForm);
		}

		if (data == null || data.equals("")) {
			log.error("Value of parameter data <%s> Invalid. can not be null ", data);
			throw new TAException("Value of parameter data <%s> Invalid. can not be null", data);
		}

		// IV length depends on the mode, as in the encrypt call.
		if (encAlgModel == 1 || encAlgModel == 2 || encAlgModel == 3) {
			if (IV.length() % 16 != 0) {
				log.error("Value of parameter IV <%s> Invalid.", IV);
				throw new TAException("Value of parameter IV <%s> Invalid.", IV);
			}
		} else if (encAlgModel == 0) {
			if (IV.length() != 0) {
				log.error("Value of parameter IV <%s> Invalid.", IV);
				throw new TAException("Value of parameter IV <%s> Invalid.", IV);
			}
		}

		// Same field order as the I3 frame; only the command passed to packageBuffer differs.
		byte[] message = VSM1310.Commands.CommandI4.packageBuffer("%02X%03X%s%02d%s%02X%s%02X%02X%04X%s%s", encAlgModel, srcKeyType, srcKeyName, disperFactor.length() / 16, disperFactor, sessionKeyFlag, sessionKeyFactor, cipherDataForm, dataFlag, data.length() / 2, data, IV).getBytes();
		// Sent over the inherited comm channel.
		byte[] listrsp = comm.buffSwap(message);
		// CommandI4 gets its own checkResponse, so the response code is judged against that
		// command.
		int ret = VSM1310.Commands.CommandI4.checkResponse(listrsp);
		if (ret != 0) {
			log.error(VSM1310.ErrorCodes.getInstance(ret), "Failed.");
			log.debug("Message %s", message);
			log.debug("Response %s", listrsp);
			throw new TAException(VSM1310.ErrorCodes.getInstance(ret), "Failed.");
		}
		Bytes bytes = new Bytes(listrsp);
		bytes.setOffset(4);
		// The declared byte count of the returned text.
		int len = bytes.ReadInteger(4, 16);
		if (len < 0) {
			log.error(ErrorCodes.FRMERR_FAILED, "Response Buffer abnormal.");
			log.debug("Message %s", message);
			log.debug("Response %s", listrsp);
			throw new TAException(ErrorCodes.FRMERR_FAILED, "Response Buffer abnormal.");
		}
		String dataRsp = bytes.ReadString();
		// A mismatch between twice the count and the text length is reported as FRMERR_FAILED.
		if (len * 2 != dataRsp.length()) {
			log.error(ErrorCodes.FRMERR_FAILED, "Response Buffer abnormal.");
			log.debug("Message %s", message);
			log.debug("Response %s", listrsp);
			throw new TAException(ErrorCodes.FRMERR_FAILED, "Response Buffer abnormal.");
		}
		return dataRsp;
	}

	/**
	 * Session-based copy of the I4 decrypt, with identical validation and parsing. The frame is
	 * exchanged through sess.bufferSwap, so the caller controls which connection carries it.
	 */
	public String dataDec_I4(Session sess,int encAlgModel, int srcKeyType, Object srcKey, String disperFactor, int sessionKeyFlag, String sessionKeyFactor, int cipherDataForm, int dataFlag, String data, String IV) throws TAException {
		if (encAlgModel > 3) {
			log.error("Value of parameter encAlgModel <%d> Invalid.", encAlgModel);
			throw new TAException("Value of parameter encAlgModel <%d> Invalid.", encAlgModel);
		}
		// The key type check is the same as in the comm-channel overload.
		if (!VSM1310.KeyType.hasValue(srcKeyType)) {
			log.error("Value of parameter srcKeyType <%#X> Invalid.", srcKeyType);
			throw new TAException("Value of parameter srcKeyType <%#X> Invalid.", srcKeyType);
		}

		String srcKeyName = null;
		if (srcKey instanceof Integer) {
			if ((Integer) srcKey > 2048 || (Integer) srcKey < 1) {
				log.error("Value of parameter srcKey Invalid, between '1' and '2048'");
				throw new TAException("Value of parameter srcKey Invalid, between '1' and '2048'");
			}
			srcKeyName = String.format("K%04d", (Integer) srcKey);
		} else if (srcKey instanceof String) {
			srcKeyName = (String) srcKey;
		} else {
			log.error("Type of parameter srcKey Invalid, 'int' or 'String'.");
			throw new TAException("Type of parameter srcKey Invalid, 'int' or 'String'.");
		}

		// Dispersion text in multiples of 16 characters, possibly empty.
		if (disperFactor.length() % 16 != 0) {
			log.error("Value of parameter disperFactor <%s> Invalid.", disperFactor);
			throw new TAException("Value of parameter disperFactor <%s> Invalid.", disperFactor);
		}

		if (sessionKeyFlag > 4) {
			log.error("Value of parameter sessionKeyFlag <%d> Invalid.", sessionKeyFlag);
			throw new TAException("Value of parameter sessionKeyFlag <%d> Invalid.", sessionKeyFlag);
		}
		if (sessionKeyFlag == 1 || sessionKeyFlag == 2) {
			if (sessionKeyFactor.length() % 4 != 0) {
				log.error("Value of parameter sessionKeyFactor <%s> Invalid.", sessionKeyFactor);
				throw new TAException("Value of parameter sessionKeyFactor <%s> Invalid.", sessionKeyFactor);
			}
		} else if (sessionKeyFlag == 0 || sessionKeyFlag == 3 || sessionKeyFlag == 4) {
			if (sessionKeyFactor.length() != 0) {
				log.error("Value of parameter sessionKeyFactor <%s> Invalid.", sessionKeyFactor);
				throw new TAException("Value of parameter sessionKeyFactor <%s> Invalid.", sessionKeyFactor);
			}
		}

		// The cipher form must be 0, 17, 18 or 19.
		if (cipherDataForm != 0 && cipherDataForm != 17 && cipherDataForm != 18 && cipherDataForm != 19) {
			log.error("Value of parameter cipherDataForm <%d> Invalid.", cipherDataForm);
			throw new TAException("Value of parameter cipherDataForm <%d> Invalid.", cipherDataForm);
		}

		if (data == null || data.equals("")) {
			log.error("Value of parameter data <%s> Invalid. can not be null ", data);
			throw new TAException("Value of parameter data <%s> Invalid. can not be null", data);
		}

		if (encAlgModel == 1 || encAlgModel == 2 || encAlgModel == 3) {
			if (IV.length() % 16 != 0) {
				log.error("Value of parameter IV <%s> Invalid.", IV);
				throw new TAException("Value of parameter IV <%s> Invalid.", IV);
			}
		} else if (encAlgModel == 0) {
			if (IV.length() != 0) {
				log.error("Value of parameter IV <%s> Invalid.", IV);
				throw new TAException("Value of parameter IV <%s> Invalid.", IV);
			}
		}

		// Frame fields in the same order as every I3 and I4 call.
		byte[] message = VSM1310.Commands.CommandI4.packageBuffer("%02X%03X%s%02d%s%02X%s%02X%02X%04X%s%s", encAlgModel, srcKeyType, srcKeyName, disperFactor.length() / 16, disperFactor, sessionKeyFlag, sessionKeyFactor, cipherDataForm, dataFlag, data.length() / 2, data, IV).getBytes();
		// The exchange goes through the supplied Session instead of comm.
		byte[] listrsp = sess.bufferSwap(message);
		int ret = VSM1310.Commands.CommandI4.checkResponse(listrsp);
		if (ret != 0) {
			log.error(VSM1310.ErrorCodes.getInstance(ret), "Failed.");
			log.debug("Message %s", message);
			log.debug("Response %s", listrsp);
			throw new TAException(VSM1310.ErrorCodes.getInstance(ret), "Failed.");
		}
		Bytes bytes = new Bytes(listrsp);
		bytes.setOffset(4);
		// The length field follows the four-byte header.
		int len = bytes.ReadInteger(4, 16);
		if (len < 0) {
			log.error(ErrorCodes.FRMERR_FAILED, "Response Buffer abnormal.");
			log.debug("Message %s", message);
			log.debug("Response %s", listrsp);
			throw new TAException(ErrorCodes.FRMERR_FAILED, "Response Buffer abnormal.");
		}
		String dataRsp = bytes.ReadString();
		// The returned text must be twice the declared byte count.
		if (len * 2 != dataRsp.length()) {
			log.error(ErrorCodes.FRMERR_FAILED, "Response Buffer abnormal.");
			log.debug("Message %s", message);
			log.debug("Response %s", listrsp);
			throw new TAException(ErrorCodes.FRMERR_FAILED, "Response Buffer abnormal.");
		}
		return dataRsp;
	}
	
	/**
	 * Moves data from one key setup to another in a single I5 exchange, re-encrypting it under the
	 * destination settings. The source parameter group is validated with the same rules as I3 and
	 * I4, then the destination group, then the data. Each group is written into the frame as one
	 * block that ends with its IV.
	 */
	public String dataTransferEnc_I5(int srcEncAlgModel, int srcKeyType, Object srcKey, String srcDisperFactor, int srcSessionKeyFlag, String srcSessionKeyFactor, int srcCipherDataForm, int srcDataFlag, String srcIV, int dstEncAlgModel, int dstKeyType, Object dstKey, String dstDisperFactor, int dstSessionKeyFlag, String dstSessionKeyFactor, int dstCipherDataForm, int dstDataFlag, String dstIV, String data) throws TAException {
		// Source checks run in order: mode upper bound, key type, key reference, dispersion
		// blocks, session flag and factor, cipher form, then IV length by mode.
		if (srcEncAlgModel > 3) {
			log.error("Value of parameter srcEncAlgModel <%d> Invalid.", srcEncAlgModel);
			throw new TAException("Value of parameter srcEncAlgModel <%d> Invalid.", srcEncAlgModel);
		}
		if (!VSM1310.KeyType.hasValue(srcKeyType)) {
			log.error("Value of parameter srcKeyType <%#X> Invalid.", srcKeyType);
			throw new TAException("Value of parameter srcKeyType <%#X> Invalid.", srcKeyType);
		}

		String srcKeyName = null;
		// The source key is a slot number 1 to 2048 rendered as K plus four digits, or a String
		// name; other types are refused.
		if (srcKey instanceof Integer) {
			if ((Integer) srcKey > 2048 || (Integer) srcKey < 1) {
				log.error("Value of parameter srcKey Invalid, between '1' and '2048'");
				throw new TAException("Value of parameter srcKey Invalid, between '1' and '2048'");
			}
			srcKeyName = String.format("K%04d", (Integer) srcKey);
		} else if (srcKey instanceof String) {
			srcKeyName = (String) srcKey;
		} else {
			log.error("Type of parameter srcKey Invalid, 'int' or 'String'.");
			throw new TAException("Type of parameter srcKey Invalid, 'int' or 'String'.");
		}
		
		// Source dispersion text must be a whole number of 16-character blocks.
		if (srcDisperFactor.length() % 16 != 0) {
			log.error("Value of parameter srcDisperFactor <%s> Invalid.", srcDisperFactor);
			throw new TAException("Value of parameter srcDisperFactor <%s> Invalid.", srcDisperFactor);
		}
		
		if (srcSessionKeyFlag > 4) {
			log.error("Value of parameter srcSessionKeyFlag <%d> Invalid.", srcSessionKeyFlag);
			throw new TAException("Value of parameter srcSessionKeyFlag <%d> Invalid.", srcSessionKeyFlag);
		}
		// Source flags 1 and 2 need a factor length that is a multiple of 4; flags 0, 3 and 4 need
		// an empty factor.
		if (srcSessionKeyFlag == 1 || srcSessionKeyFlag == 2) {
			if (srcSessionKeyFactor.length() % 4 != 0) {
				log.error("Value of parameter srcSessionKeyFactor <%s> Invalid.", srcSessionKeyFactor);
				throw new TAException("Value of parameter srcSessionKeyFactor <%s> Invalid.", srcSessionKeyFactor);
			}
		} else if (srcSessionKeyFlag == 0 || srcSessionKeyFlag == 3 || srcSessionKeyFlag == 4) {
			if (srcSessionKeyFactor.length() != 0) {
				log.error("Value of parameter srcSessionKeyFactor <%s> Invalid.", srcSessionKeyFactor);
				throw new TAException("Value of parameter srcSessionKeyFactor <%s> Invalid.", srcSessionKeyFactor);
			}
		}
		
		if (srcCipherDataForm != 0 && srcCipherDataForm != 17 && srcCipherDataForm != 18 && srcCipherDataForm != 19) {
			log.error("Value of parameter srcCipherDataForm <%d> Invalid.", srcCipherDataForm);
			throw new TAException("Value of parameter srcCipherDataForm <%d> Invalid.", srcCipherDataForm);
		}
		
		// Source modes 1 to 3 need an IV length that is a multiple of 16; mode 0 needs an empty
		// IV.
		if (srcEncAlgModel == 1 || srcEncAlgModel == 2 || srcEncAlgModel == 3) {
			if (srcIV.length() % 16 != 0) {
				log.error("Value of parameter srcIV <%s> Invalid.", srcIV);
				throw new TAException("Value of parameter srcIV <%s> Invalid.", srcIV);
			}
		} else if (srcEncAlgModel == 0) {
			if (srcIV.length() != 0) {
				log.error("Value of parameter srcIV <%s> Invalid.", srcIV);
				throw new TAException("Value of parameter srcIV <%s> Invalid.", srcIV);
			}
		}

		// Destination checks repeat the source rules in the same order, with every message naming
		// the dst parameter.
		if (dstEncAlgModel > 3) {
			log.error("Value of parameter dstEncAlgModel <%d> Invalid.", dstEncAlgModel);
			throw new TAException("Value of parameter dstEncAlgModel <%d> Invalid.", dstEncAlgModel);
		}
		if (!VSM1310.KeyType.hasValue(dstKeyType)) {
			log.error("Value of parameter dstKeyType <%#X> Invalid.", dstKeyType);
			throw new TAException("Value of parameter dstKeyType <%#X> Invalid.", dstKeyType);
		}

		String dstKeyName = null;
		// The destination key is resolved exactly like the source key, for example slot 5 becoming
		// "K0005".
		if (dstKey instanceof Integer) {
			if ((Integer) dstKey > 2048 || (Integer) dstKey < 1) {
				log.error("Value of parameter dstKey Invalid, between '1' and '2048'");
				throw new TAException("Value of parameter dstKey Invalid, between '1' and '2048'");
			}
			dstKeyName = String.format("K%04d", (Integer) dstKey);
		} else if (dstKey instanceof String) {
			dstKeyName = (String) dstKey;
		} else {
			log.error("Type of parameter dstKey Invalid, 'int' or 'String'.");
			throw new TAException("Type of parameter dstKey Invalid, 'int' or 'String'.");
		}

		// Destination dispersion text uses the same 16-character blocks.
		if (dstDisperFactor.length() % 16 != 0) {
			log.error("Value of parameter dstDisperFactor <%s> Invalid.", dstDisperFactor);
			throw new TAException("Value of parameter dstDisperFactor <%s> Invalid.", dstDisperFactor);
		}

		if (dstSessionKeyFlag > 4) {
			log.error("Value of parameter dstSessionKeyFlag <%d> Invalid.", dstSessionKeyFlag);
			throw new TAException("Value of parameter dstSessionKeyFlag <%d> Invalid.", dstSessionKeyFlag);
		}
		// Destination session factor length is tied to its flag with the same rules as the source.
		if (dstSessionKeyFlag == 1 || dstSessionKeyFlag == 2) {
			if (dstSessionKeyFactor.length() % 4 != 0) {
				log.error("Value of parameter dstSessionKeyFactor <%s> Invalid.", dstSessionKeyFactor);
				throw new TAException("Value of parameter dstSessionKeyFactor <%s> Invalid.", dstSessionKeyFactor);
			}
		} else if (dstSessionKeyFlag == 0 || dstSessionKeyFlag == 3 || dstSessionKeyFlag == 4) {
			if (dstSessionKeyFactor.length() != 0) {
				log.error("Value of parameter dstSessionKeyFactor <%s> Invalid.", dstSessionKeyFactor);
				throw new TAException("Value of parameter dstSessionKeyFactor <%s> Invalid.", dstSessionKeyFactor);
			}
		}

		if (dstCipherDataForm != 0 && dstCipherDataForm != 17 && dstCipherDataForm != 18 && dstCipherDataForm != 19) {
			log.error("Value of parameter dstCipherDataForm <%d> Invalid.", dstCipherDataForm);
			throw new TAException("Value of parameter dstCipherDataForm <%d> Invalid.", dstCipherDataForm);
		}

		// The destination IV is checked against the destination mode, not the source mode.
		if (dstEncAlgModel == 1 || dstEncAlgModel == 2 || dstEncAlgModel == 3) {
			if (dstIV.length() % 16 != 0) {
				log.error("Value of parameter dstIV <%s> Invalid.", dstIV);
				throw new TAException("Value of parameter dstIV <%s> Invalid.", dstIV);
			}
		} else if (dstEncAlgModel == 0) {
			if (dstIV.length() != 0) {
				log.error("Value of parameter dstIV <%s> Invalid.", dstIV);
				throw new TAException("Value of parameter dstIV <%s> Invalid.", dstIV);
			}
		}

		// Data is checked last, after both groups, so a parameter error in either group is
		// reported before an empty-data error.
		if (data == null || data.equals("")) {
			log.error("Value of parameter data <%s> Invalid. can not be null ", data);
			throw new TAException("Value of parameter data <%s> Invalid. can not be null", data);
		}
		// 将字符串转换为数组 采用getByte()
		byte[] message = VSM1310.Commands.CommandI5.packageBuffer(
			"%02X%03X%s%02d%s%02X%s%02X%02X%s%02X%03X%s%02d%s%02X%s%02X%02X%s%04X%s", 
			srcEncAlgModel, srcKeyType, srcKeyName, srcDisperFactor.length() / 16, srcDisperFactor, 
				srcSessionKeyFlag, srcSessionKeyFactor,srcCipherDataForm, srcDataFlag, srcIV, 
			dstEncAlgModel, dstKeyType, dstKeyName, dstDisperFactor.length() / 16, dstDisperFactor, 
			dstSessionKeyFlag, dstSessionKeyFactor, dstCipherDataForm, dstDataFlag, dstIV, 
			//  原数据data，不用转成byte类型
			data.length() / 2, data).getBytes();
		// The frame sent here holds the source block ending with srcIV, then the destination block
		// ending with dstIV, then the data byte count as four hex digits and the data. For
		// example, 16 data characters give "0008".
		byte[] listrsp = comm.buffSwap(message);
		// The response check specific to the I5 command.
		int ret = VSM1310.Commands.CommandI5.checkResponse(listrsp);
		if (ret != 0) {
			log.error(VSM1310.ErrorCodes.getInstance(ret), "Failed.");
			log.debug("Message %s", message);
			log.debug("Response %s", listrsp);
			throw new TAException(VSM1310.ErrorCodes.getInstance(ret), "Failed.");
		}
		Bytes bytes = new Bytes(listrsp);
		bytes.setOffset(4);
		// The length field of the re-encrypted text follows the four-byte header.
		int len = bytes.ReadInteger(4, 16);
		if (len < 0) {
			log.error(ErrorCodes.FRMERR_FAILED, "Response Buffer abnormal.");
			log.debug("Message %s", message);
			log.debug("Response %s", listrsp);
			throw new TAException(ErrorCodes.FRMERR_FAILED, "Response Buffer abnormal.");
		}
		String dataRsp = bytes.ReadString();
		// The returned text must be exactly twice the declared byte count, or FRMERR_FAILED is
		// thrown.
		if (len * 2 != dataRsp.length()) {
			log.error(ErrorCodes.FRMERR_FAILED, "Response Buffer abnormal.");
			log.debug("Message %s", message);
			log.debug("Response %s", listrsp);
			throw new TAException(ErrorCodes.FRMERR_FAILED, "Response Buffer abnormal.");
		}
		return dataRsp;
	}
	
	/**
	 * Session-based copy of the I5 transfer, with identical validation of both groups and the same
	 * frame layout. The exchange runs through sess.bufferSwap.
	 */
	public String dataTransferEnc_I5(Session sess,int srcEncAlgModel, int srcKeyType, Object srcKey, String srcDisperFactor, int srcSessionKeyFlag, String srcSessionKeyFactor, int srcCipherDataForm, int srcDataFlag, String srcIV, int dstEncAlgModel, int dstKeyType, Object dstKey, String dstDisperFactor, int dstSessionKeyFlag, String dstSessionKeyFactor, int dstCipherDataForm, int dstDataFlag, String dstIV, String data) throws TAException {
		if (srcEncAlgModel > 3) {
			log.error("Value of parameter srcEncAlgModel <%d> Invalid.", srcEncAlgModel);
			throw new TAException("Value of parameter srcEncAlgModel <%d> Invalid.", srcEncAlgModel);
		}
		if (!VSM1310.KeyType.hasValue(srcKeyType)) {
			log.error("Value of parameter srcKeyType <%#X> Invalid.", srcKeyType);
			throw new TAException("Value of parameter srcKeyType <%#X> Invalid.", srcKeyType);
		}

		String srcKeyName = null;
		// Source key references follow the same slot-or-name rule.
		if (srcKey instanceof Integer) {
			if ((Integer) srcKey > 2048 || (Integer) srcKey < 1) {
				log.error("Value of parameter srcKey Invalid, between '1' and '2048'");
				throw new TAException("Value of parameter srcKey Invalid, between '1' and '2048'");
			}
			srcKeyName = String.format("K%04d", (Integer) srcKey);
		} else if (srcKey instanceof String) {
			srcKeyName = (String) srcKey;
		} else {
			log.error("Type of parameter srcKey Invalid, 'int' or 'String'.");
			throw new TAException("Type of parameter srcKey Invalid, 'int' or 'String'.");
		}
		
		if (srcDisperFactor.length() % 16 != 0) {
			log.error("Value of parameter srcDisperFactor <%s> Invalid.", srcDisperFactor);
			throw new TAException("Value of parameter srcDisperFactor <%s> Invalid.", srcDisperFactor);
		}
		
		if (srcSessionKeyFlag > 4) {
			log.error("Value of parameter srcSessionKeyFlag <%d> Invalid.", srcSessionKeyFlag);
			throw new TAException("Value of parameter srcSessionKeyFlag <%d> Invalid.", srcSessionKeyFlag);
		}
		// Source session-factor rules match the comm-channel overload.
		if (srcSessionKeyFlag == 1 || srcSessionKeyFlag == 2) {
			if (srcSessionKeyFactor.length() % 4 != 0) {
				log.error("Value of parameter srcSessionKeyFactor <%s> Invalid.", srcSessionKeyFactor);
				throw new TAException("Value of parameter srcSessionKeyFactor <%s> Invalid.", srcSessionKeyFactor);
			}
		} else if (srcSessionKeyFlag == 0 || srcSessionKeyFlag == 3 || srcSessionKeyFlag == 4) {
			if (srcSessionKeyFactor.length() != 0) {
				log.error("Value of parameter srcSessionKeyFactor <%s> Invalid.", srcSessionKeyFactor);
				throw new TAException("Value of parameter srcSessionKeyFactor <%s> Invalid.", srcSessionKeyFactor);
			}
		}
		
		if (srcCipherDataForm != 0 && srcCipherDataForm != 17 && srcCipherDataForm != 18 && srcCipherDataForm != 19) {
			log.error("Value of parameter srcCipherDataForm <%d> Invalid.", srcCipherDataForm);
			throw new TAException("Value of parameter srcCipherDataForm <%d> Invalid.", srcCipherDataForm);
		}
		
		if (srcEncAlgModel == 1 || srcEncAlgModel == 2 || srcEncAlgModel == 3) {
			if (srcIV.length() % 16 != 0) {
				log.error("Value of parameter srcIV <%s> Invalid.", srcIV);
				throw new TAException("Value of parameter srcIV <%s> Invalid.", srcIV);
			}
		} else if (srcEncAlgModel == 0) {
			if (srcIV.length() != 0) {
				log.error("Value of parameter srcIV <%s> Invalid.", srcIV);
				throw new TAException("Value of parameter srcIV <%s> Invalid.", srcIV);
			}
		}

		if (dstEncAlgModel > 3) {
			log.error("Value of parameter dstEncAlgModel <%d> Invalid.", dstEncAlgModel);
			throw new TAException("Value of parameter dstEncAlgModel <%d> Invalid.", dstEncAlgModel);
		}
		if (!VSM1310.KeyType.hasValue(dstKeyType)) {
			log.error("Value of parameter dstKeyType <%#X> Invalid.", dstKeyType);
			throw new TAException("Value of parameter dstKeyType <%#X> Invalid.", dstKeyType);
		}

		String dstKeyName = null;
		// The destination key reference is resolved like the source one.
		if (dstKey instanceof Integer) {
			if ((Integer) dstKey > 2048 || (Integer) dstKey < 1) {
				log.error("Value of parameter dstKey Invalid, between '1' and '2048'");
				throw new TAException("Value of parameter dstKey Invalid, between '1' and '2048'");
			}
			dstKeyName = String.format("K%04d", (Integer) dstKey);
		} else if (dstKey instanceof String) {
			dstKeyName = (String) dstKey;
		} else {
			log.error("Type of parameter dstKey Invalid, 'int' or 'String'.");
			throw new TAException("Type of parameter dstKey Invalid, 'int' or 'String'.");
		}

		if (dstDisperFactor.length() % 16 != 0) {
			log.error("Value of parameter dstDisperFactor <%s> Invalid.", dstDisperFactor);
			throw new TAException("Value of parameter dstDisperFactor <%s> Invalid.", dstDisperFactor);
		}

		if (dstSessionKeyFlag > 4) {
			log.error("Value of parameter dstSessionKeyFlag <%d> Invalid.", dstSessionKeyFlag);
			throw new TAException("Value of parameter dstSessionKeyFlag <%d> Invalid.", dstSessionKeyFlag);
		}
		// Destination session-factor rules match the comm-channel overload.
		if (dstSessionKeyFlag == 1 || dstSessionKeyFlag == 2) {
			if (dstSessionKeyFactor.length() % 4 != 0) {
				log.error("Value of parameter dstSessionKeyFactor <%s> Invalid.", dstSessionKeyFactor);
				throw new TAException("Value of parameter dstSessionKeyFactor <%s> Invalid.", dstSessionKeyFactor);
			}
		} else if (dstSessionKeyFlag == 0 || dstSessionKeyFlag == 3 || dstSessionKeyFlag == 4) {
			if (dstSessionKeyFactor.length() != 0) {
				log.error("Value of parameter dstSessionKeyFactor <%s> Invalid.", dstSessionKeyFactor);
				throw new TAException("Value of parameter dstSessionKeyFactor <%s> Invalid.", dstSessionKeyFactor);
			}
		}

		if (dstCipherDataForm != 0 && dstCipherDataForm != 17 && dstCipherDataForm != 18 && dstCipherDataForm != 19) {
			log.error("Value of parameter dstCipherDataForm <%d> Invalid.", dstCipherDataForm);
			throw new TAException("Value of parameter dstCipherDataForm <%d> Invalid.", dstCipherDataForm);
		}

		if (dstEncAlgModel == 1 || dstEncAlgModel == 2 || dstEncAlgModel == 3) {
			if (dstIV.length() % 16 != 0) {
				log.error("Value of parameter dstIV <%s> Invalid.", dstIV);
				throw new TAException("Value of parameter dstIV <%s> Invalid.", dstIV);
			}
		} else if (dstEncAlgModel == 0) {
			if (dstIV.length() != 0) {
				log.error("Value of parameter dstIV <%s> Invalid.", dstIV);
				throw new TAException("Value of parameter dstIV <%s> Invalid.", dstIV);
			}
		}

		// Data is validated last, after both groups.
		if (data == null || data.equals("")) {
			log.error("Value of parameter data <%s> Invalid. can not be null ", data);
			throw new TAException("Value of parameter data <%s> Invalid. can not be null", data);
		}
		// Same field order as the comm-channel overload: the source block with srcIV, the
		// destination block with dstIV, then the byte count and data.
		byte[] message = VSM1310.Commands.CommandI5.packageBuffer("%02X%03X%s%02d%s%02X%s%02X%02X%s%02X%03X%s%02d%s%02X%s%02X%02X%s%04X%s", srcEncAlgModel, srcKeyType, srcKeyName, srcDisperFactor.length() / 16, srcDisperFactor, srcSessionKeyFlag, srcSessionKeyFactor,srcCipherDataForm,srcDataFlag,srcIV,dstEncAlgModel, dstKeyType, dstKeyName, dstDisperFactor.length() / 16, dstDisperFactor, dstSessionKeyFlag, dstSessionKeyFactor, dstCipherDataForm, dstDataFlag, dstIV, data.length() / 2, data).getBytes();
		// The caller's Session carries the exchange.
		byte[] listrsp = sess.bufferSwap(message);
		int ret = VSM1310.Commands.CommandI5.checkResponse(listrsp);
		if (ret != 0) {
			log.error(VSM1310.ErrorCodes.getInstance(ret), "Failed.");
			log.debug("Message %s", message);
			log.debug("Response %s", listrsp);
			throw new TAException(VSM1310.ErrorCodes.getInstance(ret), "Failed.");
		}
		Bytes bytes = new Bytes(listrsp);
		bytes.setOffset(4);
		// The byte count of the returned text.
		int len = bytes.ReadInteger(4, 16);
		if (len < 0) {
			log.error(ErrorCodes.FRMERR_FAILED, "Response Buffer abnormal.");
			log.debug("Message %s", message);
			log.debug("Response %s", listrsp);
			throw new TAException(ErrorCodes.FRMERR_FAILED, "Response Buffer abnormal.");
		}
		String dataRsp = bytes.ReadString();
		// The text length must equal twice that count.
		if (len * 2 != dataRsp.length()) {
			log.error(ErrorCodes.FRMERR_FAILED, "Response Buffer abnormal.");
			log.debug("Message %s", message);
			log.debug("Response %s", listrsp);
			throw new TAException(ErrorCodes.FRMERR_FAILED, "Response Buffer abnormal.");
		}
		return dataRsp;
	}

	
	/**
	 * Encrypts a raw byte array with the S3 command. The header fields are formatted as text, the
	 * data bytes and the IV are appended after them, and the reply bytes after the length field
	 * are returned. Unlike the text calls, this method normalises missing values: a null
	 * deriveFactor becomes empty, and flags that take no session factor replace whatever was
	 * passed with an empty string.
	 */
	public byte[] I3_symmEncryptData(int encFlag, int keyType, Object rsaKey, String deriveFactor, int sessionKeyFlag, String sessionKeyFactor, int paddingFlag, String iv, byte[] data) throws TAException {
		// Mode 0 accepts any iv. Modes 1 to 3 require a non-null iv. Any other mode is refused
		// with FRMERR_PARAMETER_VALUE.
		switch (encFlag) {
		case 0:
			break;
		case 1:
		case 2:
		case 3:
			if (iv == null) {
				log.error(ErrorCodes.FRMERR_PARAMETER_NULL, String.format("Value of parameter iv <null> Invalid when encFlag=%d", encFlag));
				throw new TAException(ErrorCodes.FRMERR_PARAMETER_NULL, String.format("Value of parameter iv <null> Invalid when encFlag=%d", encFlag));
			}
			break;
		default:
			log.error(ErrorCodes.FRMERR_PARAMETER_VALUE, String.format("Value of parameter encFlag <%d> Invalid.", encFlag));
			throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE, String.format("Value of parameter encFlag <%d> Invalid.", encFlag));
		}

		// The key type must be known to VSM1310.KeyType; the frame writes it as three hex digits.
		if (!VSM1310.KeyType.hasValue(keyType)) {
			log.error(ErrorCodes.FRMERR_PARAMETER_VALUE, String.format("Value of parameter keyType <%#X> Invalid.", keyType));
			throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE, String.format("Value of parameter keyType <%#X> Invalid.", keyType));
		}

		String keyName = null;
		// A slot number from 1 to 2048 becomes K plus four digits, so 300 gives "K0300". A String
		// name is used unchanged.
		if (rsaKey instanceof Integer) {
			if ((Integer) rsaKey > 2048 || (Integer) rsaKey < 1) {
				log.error(ErrorCodes.FRMERR_PARAMETER_VALUE, "Value of parameter rsaKey Invalid, between '1' and '64'");
				throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE, "Value of parameter rsaKey Invalid, between '1' and '64'");
			}
			keyName = String.format("K%04d", (Integer) rsaKey);
		} else if (rsaKey instanceof String) {
			keyName = (String) rsaKey;
		}

		// Dispersion data comes in 32-character blocks, at most 8 of them. The count goes out as
		// two hex digits, so 96 characters give "03", while 288 characters (9 blocks) or 40
		// characters (not a whole block) are refused. Null means no dispersion and a count of 0.
		int deriveCount = 0;
		if (deriveFactor != null) {
			deriveCount = deriveFactor.length() / 32;
			if (deriveFactor.length() % 32 != 0 || deriveCount > 8) {
				log.error(ErrorCodes.FRMERR_PARAMETER_LENGTH, String.format("Length of deriveFactor <%d> Invalid.", deriveFactor.length()));
				throw new TAException(ErrorCodes.FRMERR_PARAMETER_LENGTH, String.format("Length of deriveFactor <%d> Invalid.", deriveFactor.length()));
			}
		} else {
			deriveFactor = "";
		}

		// Flags 0, 3 and 4 discard the passed factor. Flag 1 needs exactly 16 characters, and
		// flags 2 and 5 need exactly 32. Null is refused only for flags 1, 2 and 5. Any flag
		// outside 0 to 5 is refused.
		switch (sessionKeyFlag) {
		case 0:
			sessionKeyFactor = "";
			break;
		case 1:
			if (sessionKeyFactor == null) {
				log.error(ErrorCodes.FRMERR_PARAMETER_NULL, String.format("Value of parameter sessionKeyFactor <null> Invalid when sessionKeyFlag=%d", sessionKeyFlag));
				throw new TAException(ErrorCodes.FRMERR_PARAMETER_NULL, String.format("Value of parameter sessionKeyFactor <null> Invalid when sessionKeyFlag=%d", sessionKeyFlag));
			}
			if (sessionKeyFactor.length() != 16) {
				log.error(ErrorCodes.FRMERR_PARAMETER_LENGTH, String.format("Length of parameter sessionKeyFactor <%d> Invalid when sessionKeyFlag=%d", sessionKeyFactor.length(), sessionKeyFlag));
				throw new TAException(ErrorCodes.FRMERR_PARAMETER_LENGTH, String.format("Length of parameter sessionKeyFactor <%d> Invalid when sessionKeyFlag=%d", sessionKeyFactor.length(), sessionKeyFlag));
			}
			break;
		case 2:
			if (sessionKeyFactor == null) {
				log.error(ErrorCodes.FRMERR_PARAMETER_NULL, String.format("Value of parameter sessionKeyFactor <null> Invalid when sessionKeyFlag=%d", sessionKeyFlag));
				throw new TAException(ErrorCodes.FRMERR_PARAMETER_NULL, String.format("Value of parameter sessionKeyFactor <null> Invalid when sessionKeyFlag=%d", sessionKeyFlag));
			}
			if (sessionKeyFactor.length() != 32) {
				log.error(ErrorCodes.FRMERR_PARAMETER_LENGTH, String.format("Length of parameter sessionKeyFactor <%d> Invalid when sessionKeyFlag=%d", sessionKeyFactor.length(), sessionKeyFlag));
				throw new TAException(ErrorCodes.FRMERR_PARAMETER_LENGTH, String.format("Length of parameter sessionKeyFactor <%d> Invalid when sessionKeyFlag=%d", sessionKeyFactor.length(), sessionKeyFlag));
			}
			break;
		case 3:
			sessionKeyFactor = "";
			break;
		case 4:
			sessionKeyFactor = "";
			break;
		case 5:
			if (sessionKeyFactor == null) {
				log.error(ErrorCodes.FRMERR_PARAMETER_NULL, String.format("Value of parameter sessionKeyFactor <null> Invalid when sessionKeyFlag=%d", sessionKeyFlag));
				throw new TAException(ErrorCodes.FRMERR_PARAMETER_NULL, String.format("Value of parameter sessionKeyFactor <null> Invalid when sessionKeyFlag=%d", sessionKeyFlag));
			}
			if (sessionKeyFactor.length() != 32) {
				log.error(ErrorCodes.FRMERR_PARAMETER_LENGTH, String.format("Length of parameter sessionKeyFactor <%d> Invalid when sessionKeyFlag=%d", sessionKeyFactor.length(), sessionKeyFlag));
				throw new TAException(ErrorCodes.FRMERR_PARAMETER_LENGTH, String.format("Length of parameter sessionKeyFactor <%d> Invalid when sessionKeyFlag=%d", sessionKeyFactor.length(), sessionKeyFlag));
			}
			break;
		default:
			log.error(ErrorCodes.FRMERR_PARAMETER_VALUE, String.format("Value of parameter sessionKeyFlag <%d> Invalid.", sessionKeyFlag));
			throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE, String.format("Value of parameter sessionKeyFlag <%d> Invalid.", sessionKeyFlag));
		}

		if ((paddingFlag < 0) && (paddingFlag > 5) && (paddingFlag < 10) && (paddingFlag > 11)) {
			log.error(ErrorCodes.FRMERR_PARAMETER_VALUE, String.format("Value of parameter paddingFlag <%d> Invalid.", paddingFlag));
			throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE, String.format("Value of parameter paddingFlag <%d> Invalid.", paddingFlag));
		}

		// The text header holds mode, key type, key name, derive count and factor, session flag
		// and factor, and padding flag as two hex digits. It ends with the data length in bytes as
		// four hex digits, so a 20-byte array is announced as "0014". data must be non-null by
		// this point.
		Bytes b = VSM1310.Commands.CommandS3.packageBuffer("%02X%03X%s%02X%s%02X%s%02X%04X", encFlag, keyType, keyName, deriveCount, deriveFactor, sessionKeyFlag, sessionKeyFactor, paddingFlag, data.length);
		// The raw data bytes go straight after the length field, and the iv text is written only
		// after them.
		b.writeBytes(data);
		b.writeString(iv);
		// The finished frame mixes formatted text with the raw data bytes.
		byte[] message = b.getBytes();
		byte[] listrsp = comm.buffSwap(message);
		// Success is judged by the S3 command's own response check.
		int ret = VSM1310.Commands.CommandS3.checkResponse(listrsp);
		if (ret != 0) {
			log.error(VSM1310.ErrorCodes.getInstance(ret), "Failed.");
			log.debug("Message %s", message);
			log.debug("Response %s", listrsp);
			throw new TAException(VSM1310.ErrorCodes.getInstance(ret), "Failed.");
		}
		Bytes bytes = new Bytes(listrsp);
		bytes.setOffset(4);
		// The length field is read as in the text calls, but only a negative value is refused
		// here.
		int len = bytes.ReadInteger(4, 16);
		if (len < 0) {
			log.error(ErrorCodes.FRMERR_FAILED, "Response Buffer abnormal.");
			log.debug("Message %s", message);
			log.debug("Response %s", listrsp);
			throw new TAException(ErrorCodes.FRMERR_FAILED, "Response Buffer abnormal.");
		}
		// Returns every byte after the length field, without comparing the count with len.
		return bytes.ReadByteArray();
	}
	
	 
	/**
	 * Decrypts a raw byte array with the S4 command, using the parameter rules and frame layout of
	 * the S3 encrypt call. The exceptions thrown during validation carry no ErrorCodes value. The
	 * reply bytes after the length field are returned when their count matches the length, or
	 * unchecked when the length is 0.
	 */
	public byte[] I4_symmDecryptData(int encFlag, int keyType, Object rsaKey, String deriveFactor, int sessionKeyFlag, String sessionKeyFactor, int paddingFlag, String iv, byte[] data) throws TAException {
		// Mode 0 leaves iv unchecked; modes 1 to 3 refuse a null iv; other modes are refused.
		switch (encFlag) {
		case 0:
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
		}

		if (!VSM1310.KeyType.hasValue(keyType)) {
			log.error("Value of parameter keyType <%#X> Invalid.", keyType);
			throw new TAException("Value of parameter keyType <%#X> Invalid.", keyType);
		}

		String keyName = null;
		// The same slot-or-name key reference as the encrypt call, with slots limited to 1 to
		// 2048.
		if (rsaKey instanceof Integer) {
			if ((Integer) rsaKey > 2048 || (Integer) rsaKey < 1) {
				log.error("Value of parameter rsaKey Invalid, between '1' and '64'");
				throw new TAException("Value of parameter rsaKey Invalid, between '1' and '64'");
			}
			keyName = String.format("K%04d", (Integer) rsaKey);
		} else if (rsaKey instanceof String) {
			keyName = (String) rsaKey;
		}

		// Derive factors come in up to 8 blocks of 32 characters; null becomes an empty factor
		// with count 0.
		int deriveCount = 0;
		if (deriveFactor != null) {
			deriveCount = deriveFactor.length() / 32;
			if (deriveFactor.length() % 32 != 0 || deriveCount > 8) {
				log.error("Length of deriveFactor <%d> Invalid.", deriveFactor.length());
				throw new TAException("Length of deriveFactor <%d> Invalid.", deriveFactor.length());
			}
		} else {
			deriveFactor = "";
		}

		// Flags 0, 3 and 4 blank the factor. Flag 1 needs 16 characters, and flags 2 and 5 need
		// 32.
		switch (sessionKeyFlag) {
		case 0:
			sessionKeyFactor = "";
			break;
		case 1:
			if (sessionKeyFactor == null) {
				log.error("Value of parameter sessionKeyFactor <null> Invalid when sessionKeyFlag=%d", sessionKeyFlag);
				throw new TAException("Value of parameter sessionKeyFactor <null> Invalid when sessionKeyFlag=%d", sessionKeyFlag);
			}
			if (sessionKeyFactor.length() != 16) {
				log.error("Length of parameter sessionKeyFactor <%d> Invalid when sessionKeyFlag=%d", sessionKeyFactor.length(), sessionKeyFlag);
				throw new TAException("Length of parameter sessionKeyFactor <%d> Invalid when sessionKeyFlag=%d", sessionKeyFactor.length(), sessionKeyFlag);
			}
			break;
		case 2:
			if (sessionKeyFactor == null) {
				log.error("Value of parameter sessionKeyFactor <null> Invalid when sessionKeyFlag=%d", sessionKeyFlag);
				throw new TAException("Value of parameter sessionKeyFactor <null> Invalid when sessionKeyFlag=%d", sessionKeyFlag);
			}
			if (sessionKeyFactor.length() != 32) {
				log.error("Length of parameter sessionKeyFactor <%d> Invalid when sessionKeyFlag=%d", sessionKeyFactor.length(), sessionKeyFlag);
				throw new TAException("Length of parameter sessionKeyFactor <%d> Invalid when sessionKeyFlag=%d", sessionKeyFactor.length(), sessionKeyFlag);
			}
			break;
		case 3:
			sessionKeyFactor = "";
			break;
		case 4:
			sessionKeyFactor = "";
			break;
		case 5:
			if (sessionKeyFactor == null) {
				log.error("Value of parameter sessionKeyFactor <null> Invalid when sessionKeyFlag=%d", sessionKeyFlag);
				throw new TAException("Value of parameter sessionKeyFactor <null> Invalid when sessionKeyFlag=%d", sessionKeyFlag);
			}
			if (sessionKeyFactor.length() != 32) {
				log.error("Length of parameter sessionKeyFactor <%d> Invalid when sessionKeyFlag=%d", sessionKeyFactor.length(), sessionKeyFlag);
				throw new TAException("Length of parameter sessionKeyFactor <%d> Invalid when sessionKeyFlag=%d", sessionKeyFactor.length(), sessionKeyFlag);
			}
			break;
		default:
			log.error("Value of parameter sessionKeyFlag <%d> Invalid.", sessionKeyFlag);
			throw new TAException("Value of parameter sessionKeyFlag <%d> Invalid.", sessionKeyFlag);
		}

		if ((paddingFlag < 0) && (paddingFlag > 5) && (paddingFlag < 10) && (paddingFlag > 11)) {
			log.error("Value of parameter paddingFlag <%d> Invalid.", paddingFlag);
			throw new TAException("Value of parameter paddingFlag <%d> Invalid.", paddingFlag);
		}

		// The header has the same layout as the S3 encrypt frame; only the command differs.
		Bytes b = VSM1310.Commands.CommandS4.packageBuffer("%02X%03X%s%02X%s%02X%s%02X%04X", encFlag, keyType, keyName, deriveCount, deriveFactor, sessionKeyFlag, sessionKeyFactor, paddingFlag, data.length);
		// The ciphertext bytes follow the header, and the iv text is appended after them.
		b.writeBytes(data);
		b.writeString(iv);
		byte[] message = b.getBytes();
		byte[] listrsp = comm.buffSwap(message);
		// The S4 command's own response check decides success.
		int ret = VSM1310.Commands.CommandS4.checkResponse(listrsp);
		if (ret != 0) {
			log.error(VSM1310.ErrorCodes.getInstance(ret), "Failed.");
			log.debug("Message %s", message);
			log.debug("Response %s", listrsp);
			throw new TAException(VSM1310.ErrorCodes.getInstance(ret), "Failed.");
		}
		Bytes bytes = new Bytes(listrsp);
		bytes.setOffset(4);
		// The declared byte count of the decrypted result.
		int len = bytes.ReadInteger(4, 16);
		if (len < 0) {
			log.error("Response Buffer abnormal.");
			log.debug("Message %s", message);
			log.debug("Response %s", listrsp);
			throw new TAException("Response Buffer abnormal.");
		}
		// Reads every byte remaining after the length field.
		byte[] ret_bytes = bytes.ReadByteArray();
		// A length of 0 skips the size check and returns whatever bytes remain. Any other value
		// must equal the number of bytes read, so a length of 16 with 15 bytes left throws.
		if (len != 0 && len != ret_bytes.length) {
			log.error("Response Buffer abnormal.");
			log.debug("Message %s", message);
			log.debug("Response %s", listrsp);
			throw new TAException("Response Buffer abnormal.");
		}
		return ret_bytes;
	}

	/**
	 * Converts ciphertext from one key setup to another in a single S5 exchange, with the raw data
	 * appended after a text header. Source and destination settings are validated pairwise in
	 * stages: modes and IVs, key types, key references, dispersion, session factors. The returned
	 * bytes must match the reply's length field exactly.
	 */
	public byte[] S5_symmTransformCipher(int srcEncFlag, int srcKeyType, Object srcKey, String srcDeriveFactor, int srcSessionKeyFlag, String srcSessionKeyFactor, int srcPaddingFlag, String srcIV, int dstEncFlag, int dstKeyType, Object dstKey, String dstDeriveFactor, int dstSessionKeyFlag, String dstSessionKeyFactor, int dstPaddingFlag, String dstIV, byte[] data) throws TAException {
		// In source mode 0 the IV is replaced by an empty string, so no IV text is written for
		// that side. Modes 1 to 3 keep the caller's IV and refuse null.
		switch (srcEncFlag) {
		case 0:
			srcIV = new String();
			break;
		case 1:
		case 2:
		case 3:
			if (srcIV == null) {
				log.error(ErrorCodes.FRMERR_PARAMETER_NULL, String.format("Value of parameter srcIV <null> Invalid when srcEncFlag=%d", srcEncFlag));
				throw new TAException(ErrorCodes.FRMERR_PARAMETER_NULL, String.format("Value of parameter srcIV <null> Invalid when srcEncFlag=%d", srcEncFlag));
			}
			break;
		default:
			log.error(ErrorCodes.FRMERR_PARAMETER_VALUE, String.format("Value of parameter srcEncFlag <%d> Invalid.", srcEncFlag));
			throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE, String.format("Value of parameter srcEncFlag <%d> Invalid.", srcEncFlag));
		}
		// The destination mode follows the same rule, independently of the source mode.
		switch (dstEncFlag) {
		case 0:
			dstIV = new String();
			break;
		case 1:
		case 2:
		case 3:
			if (dstIV == null) {
				log.error(ErrorCodes.FRMERR_PARAMETER_NULL, String.format("Value of parameter dstIV <null> Invalid when dstEncFlag=%d", dstEncFlag));
				throw new TAException(ErrorCodes.FRMERR_PARAMETER_NULL, String.format("Value of parameter dstIV <null> Invalid when dstEncFlag=%d", dstEncFlag));
			}
			break;
		default:
			log.error(ErrorCodes.FRMERR_PARAMETER_VALUE, String.format("Value of parameter dstEncFlag <%d> Invalid.", dstEncFlag));
			throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE, String.format("Value of parameter dstEncFlag <%d> Invalid.", dstEncFlag));
		}

		// check keytype
		if (!VSM1310.KeyType.hasValue(srcKeyType)) {
			log.error(ErrorCodes.FRMERR_PARAMETER_VALUE, String.format("Value of parameter srcKeyType <%#X> Invalid.", srcKeyType));
			throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE, String.format("Value of parameter srcKeyType <%#X> Invalid.", srcKeyType));
		}
		if (!VSM1310.KeyType.hasValue(dstKeyType)) {
			log.error(ErrorCodes.FRMERR_PARAMETER_VALUE, String.format("Value of parameter dstKeyType <%#X> Invalid.", dstKeyType));
			throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE, String.format("Value of parameter dstKeyType <%#X> Invalid.", dstKeyType));
		}

		String srcKeyName = null;
		String dstKeyName = null;
		// The source key reference must be an Integer slot from 1 to 2048 or a String name; any
		// other type is refused.
		if (srcKey instanceof Integer) {
			if ((Integer) srcKey > 2048 || (Integer) srcKey < 1) {
				log.error(ErrorCodes.FRMERR_PARAMETER_VALUE, String.format("Value of parameter srcKey Invalid, between '+VSM1310.MININDEX_SYMMKEY+' and '2048'"));
				throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE, String.format("Value of parameter srcKey Invalid, between '+VSM1310.MININDEX_SYMMKEY+' and '2048'"));
			}
			srcKeyName = String.format("K%04d", (Integer) srcKey);
		} else if (srcKey instanceof String) {
			srcKeyName = (String) srcKey;
		} else {
			log.error("Type of parameter srcKey Invalid, 'int' or 'String'.");
			throw new TAException("Type of parameter rsaKey Invalid, 'int' or 'String'.");
		}
		// A destination slot number follows the same 1 to 2048 rule and K-prefix naming; a String
		// passes unchanged.
		if (dstKey instanceof Integer) {
			if ((Integer) dstKey > 2048 || (Integer) dstKey < 1) {
				log.error(ErrorCodes.FRMERR_PARAMETER_VALUE, 
						String.format("Value of parameter dstKey Invalid, between '+VSM1310.MININDEX_SYMMKEY+' and '2048'"));
				throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE, String.format("Value of parameter dstKey Invalid, between '+VSM1310.MININDEX_SYMMKEY+' and '2048'"));
			}
			dstKeyName = String.format("K%04d", (Integer) dstKey);
		} else if (dstKey instanceof String) {
			dstKeyName = (String) dstKey;
		}

		// Each side gets its own block count for its derive factor.
		int srcDeriveCount = 0;
		int dstDeriveCount = 0;
		// Source derive text: null becomes empty, otherwise up to 8 whole 32-character blocks; 64
		// characters give a count of 2.
		if (srcDeriveFactor != null) {
			srcDeriveCount = srcDeriveFactor.length() / 32;
			if (srcDeriveFactor.length() % 32 != 0 || srcDeriveCount > 8) {
				log.error(ErrorCodes.FRMERR_PARAMETER_LENGTH, String.format("Length of srcDeriveFactor <%d> Invalid.", srcDeriveFactor.length()));
				throw new TAException(ErrorCodes.FRMERR_PARAMETER_LENGTH, String.format("Length of srcDeriveFactor <%d> Invalid.", srcDeriveFactor.length()));
			}
		} else {
			srcDeriveFactor = "";
		}
		// Destination derive text follows the same 32-character block rule, checked separately.
		if (dstDeriveFactor != null) {
			dstDeriveCount = dstDeriveFactor.length() / 32;
			if (dstDeriveFactor.length() % 32 != 0 || dstDeriveCount > 8) {
				log.error(ErrorCodes.FRMERR_PARAMETER_LENGTH, String.format("Length of dstDeriveFactor <%d> Invalid.", dstDeriveFactor.length()));
				throw new TAException(ErrorCodes.FRMERR_PARAMETER_LENGTH, String.format("Length of dstDeriveFactor <%d> Invalid.", dstDeriveFactor.length()));
			}
		} else {
			dstDeriveFactor = "";
		}

		// Source flags 0, 3 and 4 blank the factor. Flag 1 needs 16 characters, and flags 2 and 5
		// need 32.
		switch (srcSessionKeyFlag) {
		case 0:
			srcSessionKeyFactor = "";
			break;
		case 1:
			if (srcSessionKeyFactor == null) {
				log.error(ErrorCodes.FRMERR_PARAMETER_NULL, String.format("Value of parameter srcSessionKeyFactor <null> Invalid when srcSessionKeyFlag=%d", srcSessionKeyFlag));
				throw new TAException(ErrorCodes.FRMERR_PARAMETER_NULL, String.format("Value of parameter srcSessionKeyFactor <null> Invalid when srcSessionKeyFlag=%d", srcSessionKeyFlag));
			}
			if (srcSessionKeyFactor.length() != 16) {
				log.error(ErrorCodes.FRMERR_PARAMETER_LENGTH, String.format("Length of parameter srcSessionKeyFactor <%d> Invalid when srcSessionKeyFlag=%d", srcSessionKeyFactor.length(), srcSessionKeyFlag));
				throw new TAException(ErrorCodes.FRMERR_PARAMETER_LENGTH, String.format("Length of parameter srcSessionKeyFactor <%d> Invalid when srcSessionKeyFlag=%d", srcSessionKeyFactor.length(), srcSessionKeyFlag));
			}
			break;
		case 2:
			if (srcSessionKeyFactor == null) {
				log.error(ErrorCodes.FRMERR_PARAMETER_NULL, String.format("Value of parameter srcSessionKeyFactor <null> Invalid when srcSessionKeyFlag=%d", srcSessionKeyFlag));
				throw new TAException(ErrorCodes.FRMERR_PARAMETER_NULL, String.format("Value of parameter srcSessionKeyFactor <null> Invalid when srcSessionKeyFlag=%d", srcSessionKeyFlag));
			}
			if (srcSessionKeyFactor.length() != 32) {
				log.error(ErrorCodes.FRMERR_PARAMETER_LENGTH, String.format("Length of parameter srcSessionKeyFactor <%d> Invalid when srcSessionKeyFlag=%d", srcSessionKeyFactor.length(), srcSessionKeyFlag));
				throw new TAException(ErrorCodes.FRMERR_PARAMETER_LENGTH, String.format("Length of parameter srcSessionKeyFactor <%d> Invalid when srcSessionKeyFlag=%d", srcSessionKeyFactor.length(), srcSessionKeyFlag));
			}
			break;
		case 3:
			srcSessionKeyFactor = "";
			break;
		case 4:
			srcSessionKeyFactor = "";
			break;
		case 5:
			if (srcSessionKeyFactor == null) {
				log.error(ErrorCodes.FRMERR_PARAMETER_NULL, String.format("Value of parameter srcSessionKeyFactor <null> Invalid when srcSessionKeyFlag=%d", srcSessionKeyFlag));
				throw new TAException(ErrorCodes.FRMERR_PARAMETER_NULL, String.format("Value of parameter srcSessionKeyFactor <null> Invalid when srcSessionKeyFlag=%d", srcSessionKeyFlag));
			}
			if (srcSessionKeyFactor.length() != 32) {
				log.error(ErrorCodes.FRMERR_PARAMETER_LENGTH, String.format("Length of parameter srcSessionKeyFactor <%d> Invalid when srcSessionKeyFlag=%d", srcSessionKeyFactor.length(), srcSessionKeyFlag));
				throw new TAException(ErrorCodes.FRMERR_PARAMETER_LENGTH, String.format("Length of parameter srcSessionKeyFactor <%d> Invalid when srcSessionKeyFlag=%d", srcSessionKeyFactor.length(), srcSessionKeyFlag));
			}
			break;
		default:
			log.error(ErrorCodes.FRMERR_PARAMETER_VALUE, String.format("Value of parameter srcSessionKeyFlag <%d> Invalid.", srcSessionKeyFlag));
			throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE, String.format("Value of parameter srcSessionKeyFlag <%d> Invalid.", srcSessionKeyFlag));
		}
		// The destination session factor gets the same per-flag rules, checked separately from the
		// source.
		switch (dstSessionKeyFlag) {
		case 0:
			dstSessionKeyFactor = "";
			break;
		case 1:
			if (dstSessionKeyFactor == null) {
				log.error(ErrorCodes.FRMERR_PARAMETER_NULL, String.format("Value of parameter dstSessionKeyFactor <null> Invalid when dstSessionKeyFlag=%d", dstSessionKeyFlag));
				throw new TAException(ErrorCodes.FRMERR_PARAMETER_NULL, String.format("Value of parameter dstSessionKeyFactor <null> Invalid when dstSessionKeyFlag=%d", dstSessionKeyFlag));
			}
			if (dstSessionKeyFactor.length() != 16) {
				log.error(ErrorCodes.FRMERR_PARAMETER_LENGTH, String.format("Length of parameter dstSessionKeyFactor <%d> Invalid when dstSessionKeyFlag=%d", dstSessionKeyFactor.length(), dstSessionKeyFlag));
				throw new TAException(ErrorCodes.FRMERR_PARAMETER_LENGTH, String.format("Length of parameter dstSessionKeyFactor <%d> Invalid when dstSessionKeyFlag=%d", dstSessionKeyFactor.length(), dstSessionKeyFlag));
			}
			break;
		case 2:
			if (dstSessionKeyFactor == null) {
				log.error(ErrorCodes.FRMERR_PARAMETER_NULL, String.format("Value of parameter dstSessionKeyFactor <null> Invalid when dstSessionKeyFlag=%d", dstSessionKeyFlag));
				throw new TAException(ErrorCodes.FRMERR_PARAMETER_NULL, String.format("Value of parameter dstSessionKeyFactor <null> Invalid when dstSessionKeyFlag=%d", dstSessionKeyFlag));
			}
			if (dstSessionKeyFactor.length() != 32) {
				log.error(ErrorCodes.FRMERR_PARAMETER_LENGTH, String.format("Length of parameter dstSessionKeyFactor <%d> Invalid when dstSessionKeyFlag=%d", dstSessionKeyFactor.length(), dstSessionKeyFlag));
				throw new TAException(ErrorCodes.FRMERR_PARAMETER_LENGTH, String.format("Length of parameter dstSessionKeyFactor <%d> Invalid when dstSessionKeyFlag=%d", dstSessionKeyFactor.length(), dstSessionKeyFlag));
			}
			break;
		case 3:
			dstSessionKeyFactor = "";
			break;
		case 4:
			dstSessionKeyFactor = "";
			break;
		case 5:
			if (dstSessionKeyFactor == null) {
				log.error(ErrorCodes.FRMERR_PARAMETER_NULL, String.format("Value of parameter dstSessionKeyFactor <null> Invalid when dstSessionKeyFlag=%d", dstSessionKeyFlag));
				throw new TAException(ErrorCodes.FRMERR_PARAMETER_NULL, String.format("Value of parameter dstSessionKeyFactor <null> Invalid when dstSessionKeyFlag=%d", dstSessionKeyFlag));
			}
			if (dstSessionKeyFactor.length() != 32) {
				log.error(ErrorCodes.FRMERR_PARAMETER_LENGTH, String.format("Length of parameter dstSessionKeyFactor <%d> Invalid when dstSessionKeyFlag=%d", dstSessionKeyFactor.length(), dstSessionKeyFlag));
				throw new TAException(ErrorCodes.FRMERR_PARAMETER_LENGTH, String.format("Length of parameter dstSessionKeyFactor <%d> Invalid when dstSessionKeyFlag=%d", dstSessionKeyFactor.length(), dstSessionKeyFlag));
			}
			break;
		default:
			log.error(ErrorCodes.FRMERR_PARAMETER_VALUE, String.format("Value of parameter dstSessionKeyFlag <%d> Invalid.", dstSessionKeyFlag));
			throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE, String.format("Value of parameter dstSessionKeyFlag <%d> Invalid.", dstSessionKeyFlag));
		}

		if ((srcPaddingFlag < 0) && (srcPaddingFlag > 5) && (srcPaddingFlag < 10) && (srcPaddingFlag > 11)) {
			log.error(ErrorCodes.FRMERR_PARAMETER_VALUE, String.format("Value of parameter srcPaddingFlag <%d> Invalid.", srcPaddingFlag));
			throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE, String.format("Value of parameter srcPaddingFlag <%d> Invalid.", srcPaddingFlag));
		}

		if ((dstPaddingFlag < 0) && (dstPaddingFlag > 5) && (dstPaddingFlag < 10) && (dstPaddingFlag > 11)) {
			log.error(ErrorCodes.FRMERR_PARAMETER_VALUE, String.format("Value of parameter dstPaddingFlag <%d> Invalid.", dstPaddingFlag));
			throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE, String.format("Value of parameter dstPaddingFlag <%d> Invalid.", dstPaddingFlag));
		}

		// Frame layout: the full source block ending with srcIV, then the destination block ending
		// with dstIV, then the data length as four hex digits. A 256-byte array gives "0100".
		Bytes b = VSM1310.Commands.CommandS5.packageBuffer("%02X%03X%s%02X%s%02X%s%02X%s%02X%03X%s%02X%s%02X%s%02X%s%04X", srcEncFlag, srcKeyType, srcKeyName, srcDeriveCount, srcDeriveFactor, srcSessionKeyFlag, srcSessionKeyFactor, srcPaddingFlag, srcIV, dstEncFlag, dstKeyType, dstKeyName, dstDeriveCount, dstDeriveFactor, dstSessionKeyFlag, dstSessionKeyFactor, dstPaddingFlag, dstIV, data.length);
		// The raw ciphertext bytes follow the length field and end the frame.
		b.writeBytes(data);
		byte[] message = b.getBytes();
		byte[] listrsp = comm.buffSwap(message);
		// The S5 command's own response check decides success.
		int ret = VSM1310.Commands.CommandS5.checkResponse(listrsp);
		if (ret != 0) {
			log.error(VSM1310.ErrorCodes.getInstance(ret), "Failed.");
			log.debug("Message %s", message);
			log.debug("Response %s", listrsp);
			throw new TAException(VSM1310.ErrorCodes.getInstance(ret), "Failed.");
		}
		Bytes bytes = new Bytes(listrsp);
		bytes.setOffset(4);
		// The byte count of the converted ciphertext, read after the four-byte header.
		int len = bytes.ReadInteger(4, 16);
		if (len < 0) {
			log.error(ErrorCodes.FRMERR_FAILED, "Response Buffer abnormal.");
			log.debug("Message %s", message);
			log.debug("Response %s", listrsp);
			throw new TAException(ErrorCodes.FRMERR_FAILED, "Response Buffer abnormal.");
		}
		byte[] ret_bytes = bytes.ReadByteArray();
		// Here the count must match exactly, with no exception for 0, unlike the S4 decrypt.
		if (len != ret_bytes.length) {
			log.error(ErrorCodes.FRMERR_FAILED, "Response Buffer abnormal.");
			log.debug("Message %s", message);
			log.debug("Response %s", listrsp);
			throw new TAException(ErrorCodes.FRMERR_FAILED, "Response Buffer abnormal.");
		}
		return ret_bytes;
	}
}
