package cn.torbenia.baseapi.SJJ1310;

import cn.torbenia.duty.Communication;
import cn.torbenia.duty.ErrorCodes;
import cn.torbenia.duty.drivers.SJJ1310;
import cn.torbenia.exceptions.TAException;
import cn.torbenia.kits.Forms;
import cn.torbenia.structures.Bytes;

import java.util.ArrayList;

public class HardLib extends cn.torbenia.baseapi.HardLib
{
	
	
	/**
	 * 根据SD指令传输ppk。
	 * 
	 * @param encFlag 数据加密标志，取值0~3；取1、2、3时必须提供iv。
	 * @param keyType 密钥类型。
	 * @param srcKey 密钥，int为密钥索引（1~2048），String为密钥值。
	 * @param deriveFactor 分散因子，长度为32的整数倍，最多8个；为null时不分散。
	 * @param sessionKeyFlag 会话密钥因子来源，取值0~5。
	 * @param sessionKeyFactor 会话密钥因子。sessionKeyFlag取1时为16位，取2、5时为32位，取其它值时不使用。
	 * @param paddingFlag 填充标志。
	 * @param iv 数据加密向量。encFlag取值为0时不使用。
	 * @param ppkData 交易密钥数据。
	 * @param ppkEnc 交易密钥加密密钥数据。
	 * @param ppkMac 交易密钥MAC密钥数据。
	 * @return 加密机返回的数据
	 * @throws TAException
	 */
	public byte[] SD_transferPPK(int encFlag, int keyType, Object srcKey, String deriveFactor, int sessionKeyFlag, String sessionKeyFactor, int paddingFlag, String iv, String ppkData, String ppkEnc, String ppkMac) throws TAException {
		final String fkey;
		final String fderiveFactor;
		final String fsessionKeyFactor;
		final int fderiveCount;

		// encFlag
		switch (encFlag) {
			// When encFlag is 0, iv becomes the empty string, so the trailing iv write adds
			// nothing to the command and a null iv is accepted.
			case 0:
				iv = "";
				break;
			case 1:
			case 2:
			case 3:
				// Modes 1 to 3 need a vector because it is appended last to the command. Its
				// length and content are not checked here.
				if (null == iv) {
					log.error("Value of parameter iv <null> Invalid when encFlag=%d", encFlag);
					throw new TAException("Value of parameter iv <null> Invalid when encFlag=%d", encFlag);
				}
				break;
			default:
				log.error("Value of parameter encFlag <%d> Invalid.", encFlag);
				throw new TAException("Value of parameter encFlag <%d> Invalid.", encFlag);
		}
		// keyType
		if (!SJJ1310.KeyType.hasValue(keyType)) {
			log.error("Value of parameter keyType <%#X> Invalid.", keyType);
			throw new TAException("Value of parameter keyType <%#X> Invalid.", keyType);
		}
		// srcKey
		if (srcKey instanceof Integer) {
			// A numeric key must be an index from 1 to 2048. For example, 7 becomes "K0007".
			if ((Integer) srcKey > 2048 || (Integer) srcKey < 1) {
				log.error("Value of parameter rsaKey Invalid, between '1' and '2048'");
				throw new TAException("Value of parameter rsaKey Invalid, between '1' and '2048'");
			}
			fkey = String.format("K%04d", (Integer) srcKey);
		} else if (srcKey instanceof String) {
			fkey = (String) srcKey;
		} else {
			log.error("Type of parameter srcKey Invalid, 'int' or 'String'.");
			throw new TAException("Type of parameter rsaKey Invalid, 'int' or 'String'.");
		}
		// deriveFactor
		if (null != deriveFactor) {
			fderiveFactor = deriveFactor;
			// Each derivation factor is 32 characters, so 64 characters gives a count of 2. The
			// longest allowed input is 8 factors, or 256 characters. Any length that is not a
			// multiple of 32 is rejected, and an empty string gives a count of 0 with no factor
			// text.
			fderiveCount = deriveFactor.length() / 32;
			if (deriveFactor.length() % 32 != 0 || fderiveCount > 8) {
				log.error("Length of deriveFactor <%d> Invalid.", deriveFactor.length());
				throw new TAException("Length of deriveFactor <%d> Invalid.", deriveFactor.length());
			}
		} else {
			fderiveFactor = "";
			fderiveCount = 0;
		}
		// sessionKeyFactor
		switch (sessionKeyFlag) {
			case 0:
				fsessionKeyFactor = "";
				break;
			// Flag 1 takes exactly 16 characters, and flags 2 and 5 take exactly 32. Flags 0, 3
			// and 4 send no factor even if one was passed in.
			case 1:
				fsessionKeyFactor = sessionKeyFactor;
				if (null == sessionKeyFactor) {
					log.error("Value of parameter sessionKeyFactor <null> Invalid when sessionKeyFlag=%d", sessionKeyFlag);
					throw new TAException("Value of parameter sessionKeyFactor <null> Invalid when sessionKeyFlag=%d", sessionKeyFlag);
				} else if (sessionKeyFactor.length() != 16) {
					log.error("Length of parameter sessionKeyFactor <%d> Invalid when sessionKeyFlag=%d", sessionKeyFactor.length(), sessionKeyFlag);
					throw new TAException("Length of parameter sessionKeyFactor <%d> Invalid when sessionKeyFlag=%d", sessionKeyFactor.length(), sessionKeyFlag);
				}
				break;
			case 2:
			case 5:
				fsessionKeyFactor = sessionKeyFactor;
				if (null == sessionKeyFactor) {
					log.error("Value of parameter sessionKeyFactor <null> Invalid when sessionKeyFlag=%d", sessionKeyFlag);
					throw new TAException("Value of parameter sessionKeyFactor <null> Invalid when sessionKeyFlag=%d", sessionKeyFlag);
				} else if (sessionKeyFactor.length() != 32) {
					log.error("Length of parameter sessionKeyFactor <%d> Invalid when sessionKeyFlag=%d", sessionKeyFactor.length(), sessionKeyFlag);
					throw new TAException("Length of parameter sessionKeyFactor <%d> Invalid when sessionKeyFlag=%d", sessionKeyFactor.length(), sessionKeyFlag);
				}
				break;
			case 3:
			case 4:
				fsessionKeyFactor = "";
				break;
			default:
				log.error("Value of parameter sessionKeyFlag <%d> Invalid.", sessionKeyFlag);
				throw new TAException("Value of parameter sessionKeyFlag <%d> Invalid.", sessionKeyFlag);
		}
		// paddingFlag
		if (paddingFlag < 0 && paddingFlag > 5 && paddingFlag < 10 && paddingFlag > 11) {
			log.error("Value of parameter paddingFlag <%d> Invalid.", paddingFlag);
			throw new TAException("Value of parameter paddingFlag <%d> Invalid.", paddingFlag);
		}
		// ppkEnc
		if (ppkEnc == null) {
			throw new TAException("Value 0f Parameter ppkenc must not null<%s>", ppkEnc);
		}
		// ppkMac
		if (ppkMac == null) {
			throw new TAException("Value 0f Parameter ppkmac must not null<%s>", ppkMac);
		}

		String special = "02BF26018001810182";

		// The header fields are written in a fixed order: encFlag as 2 hex digits, keyType as 3
		// hex digits, the key, the factor count as 2 hex digits, the factors, sessionKeyFlag as 2
		// hex digits, the session factor, then paddingFlag as 2 hex digits. For example, encFlag 1
		// is written as "01" and keyType 0x10 as "010".
		Bytes sdCommand = SJJ1310.Commands.CommandSD.packageBuffer("%02X%03X%s%02X%s%02X%s%02X", encFlag, keyType, fkey, fderiveCount, fderiveFactor, sessionKeyFlag, fsessionKeyFactor, paddingFlag);

		// This constant goes directly after the header and before the length field. The order of
		// the writes below matches the command layout, so they must not be reordered.
		sdCommand.writeString(special);

		// 交易密钥数据长度
		int ppklen = Forms.hexStringToByte(ppkData).length;

		sdCommand.writeString("%02X", ppklen);

		// 交易密钥数据
		sdCommand.writeString(ppkData);

		// These fixed markers come before ppkEnc and ppkMac and are written as they stand.
		sdCommand.writeString("00A");

		// 交易密钥加密密钥数据
		sdCommand.writeString(ppkEnc);

		sdCommand.writeString("008");

		// 交易密钥MAC密钥数据
		sdCommand.writeString(ppkMac);

		// 数据加密向量
		sdCommand.writeString(iv);

		byte[] message = sdCommand.getBytes();
		byte[] recv = comm.buffSwap(message);

		// 解析返回
		int result = SJJ1310.Commands.CommandSD.checkResponse(recv);
		switch (result) {
			case 0:
				break;
			default:
				log.error(SJJ1310.ErrorCodes.getInstance(result), "Failed.", new Object[0]);
				log.debug("Message %s", message);
				log.debug("Response %s", recv);
				throw new TAException(SJJ1310.ErrorCodes.getInstance(result), "Failed.");
		}
		Bytes s = new Bytes(recv);
		// The first four bytes are skipped so that reading starts at the length field of the
		// response.
		s.setOffset(4);
		// The length is read as a four-character field in base 16. A negative value means the
		// field could not be read.
		int len = s.ReadInteger(4, 16);
		if (len < 0) {
			log.error("Response Buffer abnormal.", new Object[0]);
			log.debug("Message %s", message);
			log.debug("Response %s", recv);
			throw new TAException("Response Buffer abnormal.");
		}
		byte[] ppk = s.ReadByteArray();
		// The payload must be exactly the declared length. A short or long response is rejected
		// and not truncated.
		if (len != ppk.length) {
			log.error("Response Buffer abnormal.", new Object[0]);
			log.debug("Message %s", message);
			log.debug("Response %s", recv);
			throw new TAException("Response Buffer abnormal.");
		}
		return ppk;
	}
	
	
	/**
	 * 通过Q4指令解密数据。
	 * 
	 * @param encFlag 数据加密标志，取值0~3；取1、2、3时必须提供iv。
	 * @param keyIdentifier 密钥标识。
	 * @param keyLabel 密钥，int为密钥索引（1~2048），String为密钥值。
	 * @param deriveFactor 分散因子，长度为32的整数倍，最多8个；为null时不分散。
	 * @param sessionKeyFlag 会话密钥因子来源，取值0~5。
	 * @param sessionKeyFactor 会话密钥因子。sessionKeyFlag取1时为16位，取2、5时为32位，取其它值时不使用。
	 * @param paddingFlag 填充标志。
	 * @param iv 数据加解密向量。encFlag取值为0时不使用。
	 * @param data 待解密数据。
	 * @return 解密结果。
	 * @throws TAException
	 */
	public byte[] Q4_symmDecryptData(int encFlag, String keyIdentifier, Object keyLabel, String deriveFactor, int sessionKeyFlag, String sessionKeyFactor, int paddingFlag, String iv, byte[] data) throws TAException {
		final String fkey;
		final String fderiveFactor;
		final String fsessionKeyFactor;
		final int fderiveCount;

		// encFlag
		switch (encFlag) {
			case 0:
				iv = "";
				break;
			case 1:
			case 2:
			case 3:
				// This follows the same encFlag rules as SD_transferPPK: mode 0 clears iv, and
				// modes 1 to 3 require it.
				if (null == iv) {
					log.error("Value of parameter iv <null> Invalid when encFlag=%d", encFlag);
					throw new TAException("Value of parameter iv <null> Invalid when encFlag=%d", encFlag);
				}
				break;
			default:
				log.error("Value of parameter encFlag <%d> Invalid.", encFlag);
				throw new TAException("Value of parameter encFlag <%d> Invalid.", encFlag);
		}
		// keyLabel
		if (keyLabel instanceof Integer) {
			if ((Integer) keyLabel > 2048 || (Integer) keyLabel < 1) {
				log.error("Value of parameter rsaKey Invalid, between '1' and '2048'");
				throw new TAException("Value of parameter rsaKey Invalid, between '1' and '2048'");
			}
			fkey = String.format("K%04d", (Integer) keyLabel);
		} else if (keyLabel instanceof String) {
			fkey = (String) keyLabel;
		} else {
			log.error("Type of parameter srcKey Invalid, 'int' or 'String'.");
			throw new TAException("Type of parameter rsaKey Invalid, 'int' or 'String'.");
		}
		// deriveFactor
		if (null != deriveFactor) {
			fderiveFactor = deriveFactor;
			fderiveCount = deriveFactor.length() / 32;
			if (deriveFactor.length() % 32 != 0 || fderiveCount > 8) {
				log.error("Length of deriveFactor <%d> Invalid.", deriveFactor.length());
				throw new TAException("Length of deriveFactor <%d> Invalid.", deriveFactor.length());
			}
		} else {
			fderiveFactor = "";
			fderiveCount = 0;
		}
		// sessionKeyFactor
		switch (sessionKeyFlag) {
			case 0:
				fsessionKeyFactor = "";
				break;
			case 1:
				fsessionKeyFactor = sessionKeyFactor;
				if (null == sessionKeyFactor) {
					log.error("Value of parameter sessionKeyFactor <null> Invalid when sessionKeyFlag=%d", sessionKeyFlag);
					throw new TAException("Value of parameter sessionKeyFactor <null> Invalid when sessionKeyFlag=%d", sessionKeyFlag);
				} else if (sessionKeyFactor.length() != 16) {
					log.error("Length of parameter sessionKeyFactor <%d> Invalid when sessionKeyFlag=%d", sessionKeyFactor.length(), sessionKeyFlag);
					throw new TAException("Length of parameter sessionKeyFactor <%d> Invalid when sessionKeyFlag=%d", sessionKeyFactor.length(), sessionKeyFlag);
				}
				break;
			case 2:
			case 5:
				fsessionKeyFactor = sessionKeyFactor;
				if (null == sessionKeyFactor) {
					log.error("Value of parameter sessionKeyFactor <null> Invalid when sessionKeyFlag=%d", sessionKeyFlag);
					throw new TAException("Value of parameter sessionKeyFactor <null> Invalid when sessionKeyFlag=%d", sessionKeyFlag);
				} else if (sessionKeyFactor.length() != 32) {
					log.error("Length of parameter sessionKeyFactor <%d> Invalid when sessionKeyFlag=%d", sessionKeyFactor.length(), sessionKeyFlag);
					throw new TAException("Length of parameter sessionKeyFactor <%d> Invalid when sessionKeyFlag=%d", sessionKeyFactor.length(), sessionKeyFlag);
				}
				break;
			case 3:
				fsessionKeyFactor = "";
				break;
			case 4:
				fsessionKeyFactor = "";
				break;
			default:
				log.error("Value of parameter sessionKeyFlag <%d> Invalid.", sessionKeyFlag);
				throw new TAException("Value of parameter sessionKeyFlag <%d> Invalid.", sessionKeyFlag);
		}
		// paddingFlag
		if (paddingFlag < 0 && paddingFlag > 5 && paddingFlag < 10 && paddingFlag > 11) {
			log.error("Value of parameter paddingFlag <%d> Invalid.", paddingFlag);
			throw new TAException("Value of parameter paddingFlag <%d> Invalid.", paddingFlag);
		}
		// data
		if (null == data) {
			throw new TAException("Value of Parameter data Faild.<null>");
		}

		// The data length goes in as four hex digits. For example, 300 bytes becomes "012C". The
		// raw bytes follow it, and iv comes last.
		Bytes q4Command = SJJ1310.Commands.CommandQ4.packageBuffer("%02X%s%s%02X%s%02X%s%02X%04X", encFlag, keyIdentifier, fkey, fderiveCount, fderiveFactor, sessionKeyFlag, fsessionKeyFactor, paddingFlag, data.length);
		q4Command.writeBytes(data);
		q4Command.writeString(iv);

		byte[] message = q4Command.getBytes();
		byte[] recv = comm.buffSwap(message);
		// 解析返回
		int result = SJJ1310.Commands.CommandQ4.checkResponse(recv);
		switch (result) {
			case 0:
				break;
			default:
				log.error(SJJ1310.ErrorCodes.getInstance(result), "Failed.", new Object[0]);
				log.debug("Message %s", message);
				log.debug("Response %s", recv);
				throw new TAException(SJJ1310.ErrorCodes.getInstance(result), "Failed.");
		}
		Bytes s = new Bytes(recv);
		s.setOffset(4);
		int len = s.ReadInteger(4, 16);
		if (len < 0) {
			log.error("Response Buffer abnormal.", new Object[0]);
			log.debug("Message %s", message);
			log.debug("Response %s", recv);
			throw new TAException("Response Buffer abnormal.");
		}
		byte[] out = s.ReadByteArray();
		if (len != out.length) {
			log.error("Response Buffer abnormal.", new Object[0]);
			log.debug("Message %s", message);
			log.debug("Response %s", recv);
			throw new TAException("Response Buffer abnormal.");
		}
		return out;
	}
	
	
	/**
	 * 通过MU指令计算MAC。
	 * 
	 * @param flag 名称标识。取2或3时需要IV。
	 * @param keyType 密钥种类，取值0或1。
	 * @param keyLength 密钥长度，取值0或1。
	 * @param dataType 数据类型，取值0或1。
	 * @param key 密钥，int为密钥索引（1~2048），String为密钥值。
	 * @param iv 初始化向量。当flag取值为2或者3时有效，16字节或者32字节。
	 * @param data 待处理数据
	 * @return MAC
	 * @throws TAException
	 */
	public String calculateMAC_MU(int flag, int keyType, int keyLength, int dataType, Object key, String iv, byte[] data) throws TAException {

		// For flags 2 and 3 the IV must be 16 or 32 characters. Other flag values skip this check
		// and never send an IV.
		switch (flag) {
			case 2:
				if (iv.length() != 16 && iv.length() != 32) {
					log.error(ErrorCodes.FRMERR_PARAMETER_LENGTH, "Value of Parameter IV.length <%d> when Flag=2/3 Faild.", iv.length());
					throw new TAException(ErrorCodes.FRMERR_PARAMETER_LENGTH, "Value of Parameter IV.length <%d> when Flag=2/3 Faild.", iv.length());
				}
				break;
			case 3:
				if (iv.length() != 16 && iv.length() != 32) {
					log.error(ErrorCodes.FRMERR_PARAMETER_LENGTH, "Value of Parameter IV.length <%d> when Flag=2/3 Faild.", iv.length());
					throw new TAException(ErrorCodes.FRMERR_PARAMETER_LENGTH, "Value of Parameter IV.length <%d> when Flag=2/3 Faild.", iv.length());
				}
				break;
			default:
				break;
		}
		
		if (keyType != 0 && keyType != 1) {
			log.error(ErrorCodes.FRMERR_PARAMETER,"Value of Parameter keyType <%d> Faild. must be 0/1",keyType);
			throw new TAException(ErrorCodes.FRMERR_PARAMETER,"Value of Parameter keyType <%d> Faild. must be 0/1",keyType);
		}
		
		if (keyLength != 0 && keyLength != 1) {
			log.error(ErrorCodes.FRMERR_PARAMETER,"Value of Parameter keyLength <%d> Faild. must be 0/1",keyLength);
			throw new TAException(ErrorCodes.FRMERR_PARAMETER,"Value of Parameter keyLength <%d> Faild. must be 0/1",keyLength);
		}
		
		if (dataType != 0 && dataType != 1) {
			log.error(ErrorCodes.FRMERR_PARAMETER,"Value of Parameter dataType <%d> Faild. must be 0/1",dataType);
			throw new TAException(ErrorCodes.FRMERR_PARAMETER,"Value of Parameter dataType <%d> Faild. must be 0/1",dataType);
		}

		final String fkey;
		if (key instanceof Integer) {
			if ((Integer) key > 2048 || (Integer) key < 1) {
				log.error(ErrorCodes.FRMERR_PARAMETER_VALUE, "Value of parameter Key <%d> Invalid, between '1' and '2048'", key);
				throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE, "Value of parameter Key <%d> Invalid, between '1' and '2048'", key);
			}
			fkey = String.format("K%04d", (Integer) key);
		} else if (key instanceof String) {
			fkey = (String) key;
		} else {
			log.error("Type of parameter Key Invalid, 'int' or 'String'.");
			throw new TAException("Type of parameter Key Invalid, 'int' or 'String'.");
		}
		
		// Each of the four flags is written as a single decimal digit, immediately followed by the
		// key.
		Bytes cMUCommand = SJJ1310.Commands.CommandMU.packageBuffer("%1d%1d%1d%1d%s",flag,keyType,keyLength,dataType,fkey);
		
		// The IV is placed between the key and the data length, and only for flags 2 and 3.
		switch (flag) {
			case 2:
			case 3:
				cMUCommand.writeString(iv);
				break;
			default:
				break;
		}
		// The length is written as four hex digits, followed by the raw data. data must not be
		// null.
		cMUCommand.writeString("%04X",data.length);
		cMUCommand.writeBytes(data);

		byte[] message = cMUCommand.getBytes();
		byte[] recv = comm.buffSwap(message);
		// 解析返回
		int result = SJJ1310.Commands.CommandMU.checkResponse(recv);
		switch (result) {
			case 0:
				break;
			default:
				log.error(SJJ1310.ErrorCodes.getInstance(result), "Failed.", new Object[0]);
				log.debug("Message %s", message);
				log.debug("Response %s", recv);
				throw new TAException(SJJ1310.ErrorCodes.getInstance(result), "Failed.");
		}
		
		String RIV_IV = null;
		Bytes s = new Bytes(recv);
		s.setOffset(4);
		// Flags 1 and 2 require a returned value of 16 or 32 characters. Flags 0 and 3 return
		// whatever string follows the header. Any other flag returns null.
		switch (flag) {
			case 0:	
			case 3:
				RIV_IV = s.ReadString();
				break;
			case 1:
			case 2:
				RIV_IV = s.ReadString();
				if (RIV_IV.length()!=32 && RIV_IV.length()!=16) {
					log.error(ErrorCodes.FRMERR_FAILED, "Response recive_IV.length() abnormal.");
					log.debug("Message %s", message);
					log.debug("Response %s", recv);
					throw new TAException(ErrorCodes.FRMERR_FAILED, "Response recive_IV.length() abnormal.");
				}
				break;
			default:
				break;
		}
		
		return RIV_IV;
	}
	
	
	/**
	 * 发送NP指令，查询各HSM的功能状态。
	 * 
	 * @return 每个HSM依次添加其名称及各状态字段。
	 * @throws TAException
	 */
	public ArrayList<String> getHsmFunctionState() throws TAException {
		// The result is a flat list with eight entries per device: the name followed by seven
		// status fields.
		ArrayList<String> arra = new ArrayList<String>();

		byte[] message = SJJ1310.Commands.CommandNP.packageBuffer().getBytes();
		// The command goes to every device. The first failed response throws, and entries already
		// collected are discarded.
		ArrayList<Communication.Ret> rets = comm.bufferSwapAll(message);

		for (int i = 0; i < rets.size(); i++) {
			int askResult = SJJ1310.Commands.CommandNP.checkResponse(rets.get(i).getHsmReturn());
			// 判断结果
			switch (askResult) {
				case 0:
					break;
				default:
					log.error(SJJ1310.ErrorCodes.getInstance(askResult), "Failed.", new Object[0]);
					log.debug("Message %s", message);
					log.debug("Response %s", rets);
					throw new TAException(SJJ1310.ErrorCodes.getInstance(askResult), "Failed.");
			}
			// The fields are read at fixed widths of 1 and 1, then 6 skipped characters, then 4,
			// 4, 6, 6 and 16. Any change to these widths shifts every field that follows it.
			Bytes b = new Bytes(rets.get(i).getHsmReturn());
			b.setOffset(4);
			arra.add(rets.get(i).getName());
			arra.add(b.ReadString(1));
			arra.add(b.ReadString(1));
			b.skipBytes(6);
			arra.add(b.ReadString(4));
			arra.add(b.ReadString(4));
			arra.add(b.ReadString(6));
			arra.add(b.ReadString(6));
			arra.add(b.ReadString(16));
		}
		return arra;
	}
}
