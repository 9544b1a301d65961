package cn.torbenia.baseapi.SJJ1310;
import cn.torbenia.duty.ErrorCodes;
import cn.torbenia.duty.drivers.SJJ1310;
import cn.torbenia.exceptions.TAException;
import cn.torbenia.kits.Forms;
import cn.torbenia.structures.Bytes;

import java.util.ArrayList;

public class HardLib extends cn.torbenia.baseapi.HardLib {

	// ///////////////////////////////////////////RY//////////////////////////////////////////////////////////

	/**
	 * 产生或校验CVK/CVK对<br>
	 * <br>
	 * 用KEK加密密钥，本设备一般不使用
	 * 
	 * @param mode
	 *            0-使用随机密钥产生2DES方式CVK对 <br>
	 *            03-从明文分量产生3DES方式CVK对<br>
	 *            04-分量产生密钥时比较已存在的密钥校验值
	 * @param length
	 *            与密钥无关，应给出正确的密钥长度，常用16或24
	 * @param cvkKey
	 *            CVK对密钥索引号，1至2048
	 * @param cvkA
	 *            A对明文密钥分量，length*2
	 * @param cvkB
	 *            B对明文密钥分量，length*2
	 * @param kvc
	 *            KVC校验值
	 * @param cvkANew
	 *            A对密文分量，length*3,mode=3&4时有效
	 * @param cvkBNew
	 *            B对密文分量，length*3,mode=3&4时有效
	 * @throws TAException
	 */
	public int[] produceOrCheckCsc_RY(int mode, int length, Object cvkKey, String cvkA, String cvkB, String kvc,
			String cvkANew, String cvkBNew) throws TAException {
		String _cvkIndex = null;
		if (cvkKey instanceof Integer) {
			if (((Integer) cvkKey) < 1 || ((Integer) cvkKey) > 2048) {
				log.error("Value of parameter cvkKey Invalid, between '1' and '2048'");
				throw new TAException("Value of parameter cvkKey Invalid, between '1' and '2048'");
			}
			// An integer index is encoded as 'K' plus four zero-padded digits, so 12 becomes
			// "K0012"; a String is passed through as written.
			_cvkIndex = String.format("K%04d", (Integer) cvkKey);
		} else if (cvkKey instanceof String) {
			_cvkIndex = (String) cvkKey;
		} else {
			log.error("Type of parameter cvkKey Invalid, 'int' or 'String'.");
			throw new TAException("Type of parameter cvkKey Invalid, 'int' or 'String'.");
		}
		Bytes _Buff = SJJ1310.Commands.CommandRY.packageBuffer("%d%d%s%s%s", mode, length, _cvkIndex, cvkA, cvkB);
		// The check value and the two new components are appended only for mode 4, the compare
		// mode.
		if (mode == 4) {
			_Buff.writeString("%s%s%s", kvc, cvkANew, cvkBNew);
		}
		byte[] _cmd = _Buff.getBytes();
		byte[] _buff = _cmd;
		_buff = comm.buffSwap(_buff);
		int _ResponseCode = SJJ1310.Commands.CommandRY.checkResponse(_buff);
		// The result has four slots: the echoed mode followed by three mode-specific values.
		int[] response = new int[4];
		if (_ResponseCode != 0) {
			log.error(SJJ1310.ErrorCodes.getInstance(_ResponseCode), "Failed.");
			log.debug("Message %s", _cmd);
			log.debug("Response %s", _buff);
			throw new TAException(SJJ1310.ErrorCodes.getInstance(_ResponseCode), "Failed.");
		}

		_Buff = new Bytes(_buff);
		// Successful responses carry a four-byte header before the payload, which is skipped here.
		_Buff.setOffset(4); // 头部4(3+1)个字节

		response[0] = _Buff.ReadInteger(1);
		// The first response digit must echo the requested mode; a mismatch or a mode other than 3
		// or 4 is treated as a malformed response.
		if (response[0] == mode) {
			if (mode == 3) {
				// For mode 3 the three values are read as 5, 4 and 3 digit integers in that order;
				// for mode 4 each is a single digit.
				response[1] = _Buff.ReadInteger(5);
				response[2] = _Buff.ReadInteger(4);
				response[3] = _Buff.ReadInteger(3);
			} else if (mode == 4) {
				response[1] = _Buff.ReadInteger(1);
				response[2] = _Buff.ReadInteger(1);
				response[3] = _Buff.ReadInteger(1);
			} else {
				// 响应的模式无法解析, 错误
				log.error("Response Buffer abnormal.");
				log.debug("Message %s", _cmd);
				log.debug("Response %s", _buff);
				throw new TAException("Response Buffer abnormal.");
			}
		} else {
			// 响应的模式不是请求的模式, 错误
			log.error("Response Buffer abnormal.");
			log.debug("Message %s", _cmd);
			log.debug("Response %s", _buff);
			throw new TAException("Response Buffer abnormal.");
		}
		return response;

	}

	/**
	 * 获取数据HASH
	 * 
	 * @param flag
	 *            01:SHA1；02:MD5；20:RSASSA-PSS产生签名；21:RSASSA-PSS验证签名
	 * @param data
	 *            输入的数据
	 * @param signKey
	 *            签名密钥,flag=20，有效
	 * @param verifyKey
	 *            校验密钥,flag=20，有效
	 * @throws TAException
	 */
	public byte[] inDataHash_GM(int flag, byte[] data, byte[] signKey, byte[] verifyKey) throws TAException {
		// Data length is sent as five decimal digits, so the data must stay below 100000 bytes to
		// keep the field width.
		Bytes _Buff = SJJ1310.Commands.CommandGM.packageBuffer("%02d%05d", flag, data.length);
		_Buff.writeBytes(data);
		// Both signing and verifying keys are appended only for flag 20, each prefixed by a
		// four-digit length; they must be non-null in that case.
		if (flag == 20) {
			_Buff.writeString("%04d", signKey.length);
			_Buff.writeBytes(signKey);
			_Buff.writeString("%04d", verifyKey.length);
			_Buff.writeBytes(verifyKey);
		}
		byte[] _buff = _Buff.getBytes();
		_buff = comm.buffSwap(_buff);
		int _ResponseCode = SJJ1310.Commands.CommandGM.checkResponse(_buff);
		byte[] RsaPublicKey = null;
		if (_ResponseCode != 0) {
			log.error(SJJ1310.ErrorCodes.getInstance(_ResponseCode), "Failed.");
			log.debug("Message %s", _Buff.getBytes());
			log.debug("Response %s", _buff);
			throw new TAException(SJJ1310.ErrorCodes.getInstance(_ResponseCode), "Failed.");
		} else {

			_Buff = new Bytes(_buff);
			_Buff.setOffset(4); // 头部4(3+1)个字节

			// The whole remainder of the response after the header is returned as the result.
			RsaPublicKey = _Buff.ReadByteArray();
		}
		return RsaPublicKey;
	}

	// //////////////////////////////////////////////EK/////////////////////////////////////////////////////
	/**
	 * 装载RSA密钥
	 * 
	 * @param type
	 *            00 公钥,01 私钥
	 * @param publicKey
	 *            公钥数据（Public Key= Public ModuleLen ||Public Modulus || Public
	 *            ExponentLen || Public Exponent）
	 * @throws TAException
	 */
	public String lodingRsaKeyOld_EK(int type, byte[] publicKey) throws TAException {
		// The key length is sent as four decimal digits ahead of the key bytes.
		Bytes _Buff = SJJ1310.Commands.CommandEK.packageBuffer("%02d%04d", type, publicKey.length);
		_Buff.writeBytes(publicKey);
		byte[] _buff = _Buff.getBytes();
		_buff = comm.buffSwap(_buff);
		int _ResponseCode = SJJ1310.Commands.CommandEK.checkResponse(_buff);
		String rsaIndex = null;
		if (_ResponseCode != 0) {
			log.error(SJJ1310.ErrorCodes.getInstance(_ResponseCode), "Failed.");
			log.debug("Message %s", _Buff.getBytes());
			log.debug("Response %s", _buff);
			throw new TAException(SJJ1310.ErrorCodes.getInstance(_ResponseCode), "Failed.");
		} else {

			_Buff = new Bytes(_buff);
			// This command's response header is only two bytes, unlike the four-byte header of the
			// other commands here.
			_Buff.setOffset(2); // 头部2(2)个字节

			// Everything after the header is returned as the key index string.
			rsaIndex = _Buff.ReadString();
		}
		return rsaIndex;
	}

	// ////////////////////////////////////////////////EJ////////////////////////////////////////////////////
	/**
	 * 新的装载RSA密钥指令
	 * 
	 * @param type
	 *            00 公钥,P 私钥
	 * @param block
	 *            00 公钥; 01 公钥+其他
	 * @param name
	 *            密钥名称
	 * @param publicKey
	 *            公钥数据（Public Key= Public ModuleLen ||Public Modulus || Public
	 *            ExponentLen || Public Exponent）
	 * @param keyVer
	 *            密钥有效期
	 * @param keyInfo
	 *            密钥参考信息
	 * @throws TAException
	 */
	public String lodingRsaKey_EJ(char type, int block, String name, byte[] publicKey, int keyVer, String keyInfo)
			throws TAException {
		// The key length comes first, before the optional type and block fields.
		Bytes _Buff = SJJ1310.Commands.CommandEJ.packageBuffer("%04d", publicKey.length);
		// Type and block are written only for 'P'; block is written as two hex digits and the
		// name, with a two-digit length, only when block is 1.
		if (type == 'P') {
			_Buff.writeString("%c%02x", type, block);
			if (block == 1) {
				_Buff.writeString("%02d%s", name.length(), name);
			}
		}
		_Buff.writeBytes(publicKey);
		// The validity and reference information always close the message; keyInfo must be under
		// 100 characters to fit its two-digit length.
		_Buff.writeString("%04d%02d%s", keyVer, keyInfo.length(), keyInfo);
		byte[] _buff = _Buff.getBytes();
		_buff = comm.buffSwap(_buff);
		int _ResponseCode = SJJ1310.Commands.CommandEJ.checkResponse(_buff);
		String rsaIndex = null;
		if (_ResponseCode != 0) {
			log.error(SJJ1310.ErrorCodes.getInstance(_ResponseCode), "Failed.");
			log.debug("Message %s", _Buff.getBytes());
			log.debug("Response %s", _buff);
			throw new TAException(SJJ1310.ErrorCodes.getInstance(_ResponseCode), "Failed.");
		} else {

			_Buff = new Bytes(_buff);
			// The response header here is two bytes, and the rest is read as the key index.
			_Buff.setOffset(2); // 头部2(2)个字节

			rsaIndex = _Buff.ReadString();
		}
		return rsaIndex;
	}

	// ////////////////////////////////////////////////GK////////////////////////////////////////////////////
	/**
	 * RSA公钥加密对称密钥
	 * 
	 * @param type
	 *            00-生产随机对称密钥 <br>
	 *            01-直接对输入的密钥明文分量进行加密 <br>
	 *            02-用ANSIX9.8或者ANSIX9.9生成的IV加密输入的密钥明文分量<br>
	 *            注意，本设备一般使用00-生产随机对称密钥
	 * @param flag
	 *            00-使用指定指数1-使用本机缺省指数
	 * @param encIv
	 *            加密对称密钥的RSA密钥索引,2x32Hex
	 * @param encFlag
	 *            钥索引标志0-_MK_SYM_KEY_ 1-_ZMK_ 2-_ZPK_ 3-_TAK_
	 * @param encIndex
	 *            钥索引标号,04XHex
	 * @param label1
	 *            密钥参考信息,长度 02d |加密参考信息
	 * @param label2
	 *            密钥参考信息,长度 02d |解密参考信息
	 * @param para1
	 *            /exponent,flag=00指定指数，有效
	 * @param para2
	 *            verify Data 验证信息,type=02，若encIndex不为空，为加密密钥值
	 * @param encKey
	 *            密钥数据
	 * @param verifyData
	 *            验证数据
	 * @param keyUse
	 *            索引标号’128 <br>
	 *            1–ZPK,2–PVK,3–TAK <br>
	 *            2-Z，‘[采用分段注入控制]’ <br>
	 *            4-M/Session <br>
	 *            5-M/Session <br>
	 *            6-MK/SMC <br>
	 *            8-BDK <br>
	 *            9-TMK <br>
	 *            E-TR31_B <br>
	 *            F-TR31_P <br>
	 *            M0-MK/ECB <br>
	 *            M1-MK/CBC <br>
	 *            M2-MK/OFB <br>
	 *            M3-MK/CFB <br>
	 *            M4-MK/CMAC <br>
	 *            M5-KK/ECB <br>
	 *            M6-KK/CBC <br>
	 *            M7-KK/OFB <br>
	 *            M8-KK/CFB <br>
	 *            M9-KK/CMAC
	 * @return 0-密文私钥(16进制)<br>
	 *         1-密文公钥(16进制)
	 * @throws TAException
	 */
	public String[] rsaExportSymKey_GK(int type, int flag, int encIv, int encFlag, byte[] encIndex, int label1,
			int label2, String para1, String para2, byte[] encKey, byte[] verifyData, String keyUse)
			throws TAException {
		// 构造访问指令
		Bytes _Buff = SJJ1310.Commands.CommandGK.packageBuffer("%02d%02d", type, flag);
		// The IV key, index flag and encrypted index block, ending in ';', are sent only when flag
		// is 2.
		if (flag == 2) {
			_Buff.writeString("%02d%02d%02d", encIv, encFlag, encIndex.length);
			_Buff.writeBytes(encIndex);
			_Buff.writeString(";");
		}
		// label1 is sent as four hex digits, while label2 is written in plain decimal with no
		// fixed width.
		_Buff.writeString("%04X%d%s%s", label1, label2, para1, para2);
		_Buff.writeBytes(encKey);
		_Buff.writeBytes(verifyData);
		_Buff.writeString(keyUse);
		byte[] _cmd = _Buff.getBytes();
		byte[] _buff = _cmd;
		_buff = comm.buffSwap(_buff); // 执行指令
		int _ResponseCode = SJJ1310.Commands.CommandGK.checkResponse(_buff); // 检查返回值
		String[] response = new String[2];
		if (_ResponseCode != 0) {
			log.error(SJJ1310.ErrorCodes.getInstance(_ResponseCode), "Failed.");
			log.debug("Message %s", _Buff.getBytes());
			log.debug("Response %s", _buff);
			throw new TAException(SJJ1310.ErrorCodes.getInstance(_ResponseCode), "Failed.");
		} else {

			_Buff = new Bytes(_buff);
			_Buff.setOffset(4); // 头部4(3+1)个字节

			// The first 16 characters of the payload form the first result; the second is read
			// using a four-digit length prefix and returned as hex.
			response[0] = _Buff.ReadString(16);
			response[1] = Forms.byteToHexString(_Buff.ReadByteArray(_Buff.ReadInteger(4)));
		}
		return response;

	}

	// //////////////////////////////////////////////////GI//////////////////////////////////////////////
	/**
	 * RSA私钥解密对称密钥
	 * 
	 * @param flag
	 *            03-RSAES_PKCS1_V1_5算法 04-RSAES_OAEP算法
	 * @param flag1
	 *            02-使用ANSI X9.8或者ANSI X9.9解密，产生IV向量返回 <br>
	 *            01-对全部内容解密 <br>
	 *            00-对后一半内容解密<br>
	 *            注意，本设备flag1一般使用00
	 * @param encIv
	 *            加密对称密钥的RSA密钥索引
	 * @param dataType
	 *            被解密内容标志<br>
	 *            00-密文密钥<br>
	 *            1-ZMK-ZEK <br>
	 *            2-ZEK/128指定密钥索引 <br>
	 *            3-ZEK-ZEK <br>
	 *            4-ZEK/192不指定密钥索引 <br>
	 *            5-ZEK/192指定密钥索引<br>
	 *            02-KEK密钥(256) <br>
	 *            03-KEK密钥(128) <br>
	 *            04-MK/SMK密钥索引 <br>
	 *            07-ZEK/192 <br>
	 *            08-ZEK/128<br>
	 *            注意，本设备dataType一般使用00-密文密钥
	 * @param exportIndex
	 *            导出密钥产生时密钥参考信息,长度 02d <br>
	 *            -_ZPK_/_ZAK_ <br>
	 *            -_ZMK_/_TK_
	 * @param encIndex
	 *            密文密钥,08H-密钥索引号
	 * @param label
	 *            密钥参考信息,长度 02d <br>
	 *            _ZEK_块中密钥参考信息长度为48
	 * @param keyLen
	 *            密钥长度 03-密钥长度2DES/192 05-密钥长度单DES/64
	 * @param cmp
	 *            _ZEK_标签内容比较标志 0-比较标签中的密钥参考信息 1-不比较标签中的密钥参考信息
	 */
	public String[] rsaImportSymKey_GI(int flag, int flag1, Integer encIv, Integer dataType, byte[] encKey,
			int exportIndex, byte[] encIndex, int label, byte[] verifyData, Character keyLen, Character cmp,
			Character algid) throws TAException {
		// 构造访问指令
		Bytes _Buff = SJJ1310.Commands.CommandGI.packageBuffer("%02d%02d", flag, flag1);
		// The IV block, ending in ';', is included only when flag1 is 2.
		if (flag1 == 2) {
			_Buff.writeString("%02d%02d%02d", encIv, dataType, encKey.length);
			_Buff.writeBytes(encKey);
			_Buff.writeString(";");
		}
		// exportIndex is four hex digits and the encrypted index length four decimal digits.
		_Buff.writeString("%04X%04d", exportIndex, encIndex.length);
		_Buff.writeBytes(encIndex);
		// Label 99 and label 9999 each add a four-digit verify-data length after the label; other
		// labels send only the two-digit label.
		if (label == 99) {
			_Buff.writeString("%s%02d%04d", ";", label, verifyData.length);
		} else if (label == 9999) {
			_Buff.writeString("%sK%04d%04d", ";", label, verifyData.length);
		} else {
			_Buff.writeString("%s%02d", ";", label);
		}
		// The trailing key length, compare flag and algorithm characters are sent only when all
		// three are given.
		if (keyLen != null && cmp != null && algid != null) {
			_Buff.writeString("%s%c%c%c", ";", keyLen, cmp, algid);
		}
		byte[] _cmd = _Buff.getBytes();
		byte[] _buff = _cmd;
		_buff = comm.buffSwap(_buff); // 执行指令
		int _ResponseCode = SJJ1310.Commands.CommandGI.checkResponse(_buff); // 检查返回值
		String[] response = new String[3];
		if (_ResponseCode != 0) {
			log.error(SJJ1310.ErrorCodes.getInstance(_ResponseCode), "Failed.");
			log.debug("Message %s", _Buff.getBytes());
			log.debug("Response %s", _buff);
			throw new TAException(SJJ1310.ErrorCodes.getInstance(_ResponseCode), "Failed.");
		} else {

			_Buff = new Bytes(_buff);
			_Buff.setOffset(4); // 头部4(3+1)个字节

			// The first 16 characters are returned as the first result; the remainder is split
			// below.
			response[0] = _Buff.ReadString(16);
			if (algid != null) {
				if (algid == 0x30) {
					String tmp = _Buff.ReadString();
					// When algid is the character '0' (0x30) the last 16 characters of the
					// remaining response are split off into the second element, otherwise the last
					// 6; a remaining string shorter than that makes substring throw.
					response[1] = tmp.substring(0, (tmp.length() - 16));
					response[2] = tmp.substring(tmp.length() - 16);
				} else {
					String tmp = _Buff.ReadString();
					response[1] = tmp.substring(0, (tmp.length() - 6));
					response[2] = tmp.substring(tmp.length() - 6);
				}
			} else {
				String tmp = _Buff.ReadString();
				response[1] = tmp.substring(0, (tmp.length() - 6));
				response[2] = tmp.substring(tmp.length() - 6);
			}
		}
		return response;

	}

	// //////////////////////////////////////////////国密
	// I3//////////////////////////////////////////////////////

	/**
	 * 对称密钥加密或解密数据
	 * 
	 * @param encFlag
	 *            加密或解密标志 0-解密 1-3DES_ECB加密 3-3DES_ECB解密
	 *            2-3DES_CBC加密
	 * @param keyType
	 *            0x001-ZPK 0x002-ZEK 0x003-TPK 0x4-ZPK ZEK TPK
	 *            0x005-PVK_Visa_WU-ATM 0x006-PVK_Visa_ACQ 0x007-PVK_VISA_ISS
	 *            0x008-PVK_Visa_Discover0x0FF-LMK-02~03 0x100-TMK 0x101-TPK
	 *            0x102-TAK 0x103-ZPK 0x104-ZAK 0x105-ZMK0x106-??? 0x107-???
	 *            0x108-TEK 0x109-ZEK 0x10A-PVK_IBM_EurocardMaster 0x10B-???
	 *            0x10C-ZISA 0x10D-CMC 0x197-???0x198-???
	 *            0x255-非定长密钥PP0x300-ISO_16609_TAK_MAC
	 *            0x301-ISO_16609_TDK_DATA0x302-ISO_16609_TGK_Contol 0x303-???
	 *            0x304-ISO_9797_1_TAK0x401-ISO_16609_TKEK-1
	 *            0x402-ISO_16609_TKEK-2 0x403-???0x404-???
	 *            0x405-TR-31_TR_K2
	 * @param encoding
	 *            密钥索引号(int，1至2048)或密钥(String)
	 * @param deriveData
	 *            分散因子，长度为32的倍数，最多8组
	 * @param deriveFlag
	 *            会话密钥标志，0至5
	 * @param KsnOrIV
	 *            会话密钥因子
	 * @param paddingFlag
	 *            填充标志 0-不填充 1-填充80000000填充法 2-81填充法：填充8100000000 3-分量填充法
	 *            4-hsm_PaddingDLHash
	 *            5-hsm_PaddingPANHash国际数据交换填充法(即EMV标准填充法)
	 * @param IV
	 *            初始化向量，encFlag不为0时必须给出
	 * @param encData
	 *            待处理数据
	 * @return 0-加密或解密后的数据<br>
	 *         1-KV
	 * @throws TAException
	 */
	public ArrayList<byte[]> I3_SymmEncryptData(int encFlag, int keyType, Object encoding, String deriveData,
			int deriveFlag, String KsnOrIV, int paddingFlag, String IV, byte[] encData) throws TAException {

		// 验证加解密标志的有效性
		switch (encFlag) {
		// Decryption with flag 0 sends no IV, so a null IV is accepted only here.
		case 0:// 不需要检查IV
			break;
		case 1:
		case 2:
		case 3:// 需要检查IV
			if (IV == null) {
				String errmsg = String.format("Value of parameter iv <null> Invalid when encFlag=%d", encFlag);
				log.error(ErrorCodes.FRMERR_PARAMETER_NULL, errmsg);
				throw new TAException(ErrorCodes.FRMERR_PARAMETER_NULL, errmsg);
			}
			break;
		default:
			String errmsg = String.format("Value of parameter encFlag <%d> Invalid.", encFlag);
			log.error(ErrorCodes.FRMERR_PARAMETER_VALUE, errmsg);
			throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE, errmsg);
		}

		// 验证密钥类型的有效性
		if (!SJJ1310.KeyType.hasValue(keyType)) {
			String errmsg = String.format("Value of parameter keyType <%#X> Invalid.", keyType);
			log.error(ErrorCodes.FRMERR_PARAMETER_VALUE, errmsg);
			throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE, errmsg);
		}
		String _rsaIndex = null;
		if (encoding instanceof Integer) {
			if (((Integer) encoding) > 2048 || ((Integer) encoding) < 1) {
				log.error(ErrorCodes.FRMERR_PARAMETER_VALUE,
						"Value of parameter rsaKey Invalid, between '1' and '64'");
				throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE,
						"Value of parameter rsaKey Invalid, between '1' and '64'");
			}
			// An integer index is sent as 'K' plus four digits, e.g. 7 becomes "K0007"; a String
			// is sent unchanged as the key or index.
			_rsaIndex = String.format("K%04d", (Integer) encoding);
		} else if (encoding instanceof String) {
			_rsaIndex = (String) encoding;
		} else {
			log.error("Type of parameter srcKey Invalid, 'int' or 'String'.");
			throw new TAException("Type of parameter rsaKey Invalid, 'int' or 'String'.");
		}
		// 验证分散因子长度有效性 Derivedata
		int derivedataLen = 0;
		if (deriveData != null) {
			// Derive data is counted in 32-character groups, so 64 characters give a count of 2;
			// the length must divide evenly and give at most 8 groups, i.e. at most 256
			// characters.
			derivedataLen = deriveData.length() / 32;// 看有几组32d长度的数据
			if (deriveData.length() % 32 != 0 || derivedataLen > 8) {
				String errmsg = String.format("Length of deriveFactor <%d> Invalid.", deriveData.length());
				log.error(ErrorCodes.FRMERR_PARAMETER_LENGTH, errmsg);
				throw new TAException(ErrorCodes.FRMERR_PARAMETER_LENGTH, errmsg);
			}
		} else {
			// A null derive factor is sent as an empty field with a group count of 0.
			deriveData = "";
		}

		// 检查工作密钥信息
		switch (deriveFlag) {
		// Flags 0, 3 and 4 ignore the caller's session factor and send an empty field, so a null
		// is accepted for them.
		case 0:
			KsnOrIV = "";// 可为空，输入为null时转换为空
			break;
		case 1:
			if (KsnOrIV == null) {
				String errmsg = String.format("Value of parameter sessionKeyFactor <null> Invalid when sessionKeyFlag=%d",
						deriveFlag);
				log.error(ErrorCodes.FRMERR_PARAMETER_NULL, errmsg);
				throw new TAException(ErrorCodes.FRMERR_PARAMETER_NULL, errmsg);
			}
			// Flag 1 needs a 16-character factor; flags 2 and 5 need 32 characters.
			if (KsnOrIV.length() != 16) {
				String errmsg = String.format("Length of parameter sessionKeyFactor <%d> Invalid when sessionKeyFlag=%d",
						KsnOrIV.length(), deriveFlag);
				log.error(ErrorCodes.FRMERR_PARAMETER_LENGTH, errmsg);
				throw new TAException(ErrorCodes.FRMERR_PARAMETER_LENGTH, errmsg);
			}
			break;
		case 2:
			if (KsnOrIV == null) {
				String errmsg = String.format("Value of parameter sessionKeyFactor <null> Invalid when sessionKeyFlag=%d",
						deriveFlag);
				log.error(ErrorCodes.FRMERR_PARAMETER_NULL, errmsg);
				throw new TAException(ErrorCodes.FRMERR_PARAMETER_NULL, errmsg);
			}
			if (KsnOrIV.length() != 32) {
				String errmsg = String.format("Length of parameter sessionKeyFactor <%d> Invalid when sessionKeyFlag=%d",
						KsnOrIV.length(), deriveFlag);
				log.error(ErrorCodes.FRMERR_PARAMETER_LENGTH, errmsg);
				throw new TAException(ErrorCodes.FRMERR_PARAMETER_LENGTH, errmsg);
			}
			break;
		case 3:// 不需要工作密钥，KSN也为空
			KsnOrIV = "";
			break;
		case 4:// 不需要工作密钥，KSN也为空
			KsnOrIV = "";
			break;
		case 5:
			if (KsnOrIV == null) {
				String errmsg = String.format("Value of parameter sessionKeyFactor <null> Invalid when sessionKeyFlag=%d",
						deriveFlag);
				log.error(ErrorCodes.FRMERR_PARAMETER_NULL, errmsg);
				throw new TAException(ErrorCodes.FRMERR_PARAMETER_NULL, errmsg);
			}
			if (KsnOrIV.length() != 32) {
				String errmsg = String.format("Length of parameter sessionKeyFactor <%d> Invalid when sessionKeyFlag=%d",
						KsnOrIV.length(), deriveFlag);
				log.error(ErrorCodes.FRMERR_PARAMETER_LENGTH, errmsg);
				throw new TAException(ErrorCodes.FRMERR_PARAMETER_LENGTH, errmsg);
			}
			break;
		default:
			String errmsg = String.format("Value of parameter sessionKeyFlag <%d> Invalid.", deriveFlag);
			log.error(ErrorCodes.FRMERR_PARAMETER_VALUE, errmsg);
			throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE, errmsg);
		}

		// 验证填充标志
		if (((paddingFlag < 0) && (paddingFlag > 5)) && ((paddingFlag < 10) && (paddingFlag > 11))) {
			String errmsg = String.format("Value of parameter paddingFlag <%d> Invalid.", paddingFlag);
			log.error(ErrorCodes.FRMERR_PARAMETER_VALUE, errmsg);
			throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE, errmsg);
		}

		// 生成发送报文
		Bytes Buff = SJJ1310.Commands.CommandI3.packageBuffer("%02X%03X%s%02X%s%02X%s%02X%04X", encFlag, keyType,
				_rsaIndex, derivedataLen, deriveData, deriveFlag, KsnOrIV, paddingFlag, encData.length);
		Buff.writeBytes(encData);
		// The IV follows the data only when encFlag is not 0, matching the earlier check that
		// requires it for 1, 2 and 3.
		if (encFlag != 0) {
			Buff.writeString(IV);
		}

		// 发送报文，并接收报文
		byte[] _cmd = Buff.getBytes();
		byte[] _buff = _cmd;
		_buff = comm.buffSwap(_buff);

		// 响应数据检查
		int _ResponseCode = SJJ1310.Commands.CommandI3.checkResponse(_buff);
		String errmsg;
		if (_ResponseCode != 0) {
			log.error(SJJ1310.ErrorCodes.getInstance(_ResponseCode), "Failed.");
			log.debug("Message %s", _cmd);
			log.debug("Response %s", _buff);
			throw new TAException(SJJ1310.ErrorCodes.getInstance(_ResponseCode), "Failed.");
		} else {

			Buff = new Bytes(_buff);
			Buff.setOffset(4); // 头部4(3+1)个字节
			// 读取数据长度(4位16进制)
			int Len = Buff.ReadInteger(4, 16);
			byte[] encData2 = null;
			encData2 = Buff.ReadByteArray(Len);// 加密或者解密数据
			// A short read means the response ended before the stated length, which is treated as
			// a malformed response.
			if (Len != encData2.length) {
				errmsg = "Response Buffer abnormal.";
				log.error(ErrorCodes.FRMERR_FAILED, errmsg);
				log.debug("Message %s", _cmd);
				log.debug("Response %s", _buff);
				throw new TAException(ErrorCodes.FRMERR_FAILED, errmsg);
			} else {
				// 读取KV数据
				byte[] KV = null;
				KV = Buff.ReadByteArray();// KV
				// The trailing KV field must be exactly one byte; any other length is rejected
				// before the result is returned.
				if (KV.length != 1) {
					errmsg = "Response of KV faild.<%d>";
					log.error(errmsg, KV.length);
					throw new TAException(errmsg, KV.length);
				}
				// The list always holds two entries: the processed data first, then the KV byte.
				ArrayList<byte[]> decryptData = new ArrayList<byte[]>();
				decryptData.add(encData2);
				decryptData.add(KV);

				return decryptData;
			}
		}

	}

	/**
	 * 判断是否支持hsm_Symmetric_EncryptData和hsm_Symmetric_DecryptData同类型算法
	 * 
	 * @return true-支持同类型算法 false-不支持同类型算法
	 * 
	 * @throws TAException
	 */
	public boolean isSupportI3I4() throws TAException {
		// 发送空的I3指令，根据返回码判断
		byte[] _cmd = SJJ1310.Commands.CommandI3.packageBuffer((byte[][]) null).getBytes();
		byte[] _buf = comm.buffSwap(_cmd);
		boolean isTrue = false;
		int _ResponseCode = SJJ1310.Commands.CommandI3.checkResponse(_buf);
		// Only response code 15 reports support; code 29 and every other code return false, so an
		// unexpected error is not surfaced as an exception here.
		if (_ResponseCode == 29) {
			isTrue = false;
		} else if (_ResponseCode == 15) {
			isTrue = true;
		}
		return isTrue;
	}

}
