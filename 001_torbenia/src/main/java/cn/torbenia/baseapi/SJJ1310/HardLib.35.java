package cn.torbenia.baseapi.SJJ1310;
import cn.torbenia.duty.drivers.SJJ1310;
import cn.torbenia.exceptions.TAException;
import cn.torbenia.structures.Bytes;

import java.util.ArrayList;
import java.util.List;

/**
 * Device-specific implementations of the G-family commands. Each method follows the same steps:
 * check the arguments, pack an ASCII request, exchange it through comm, check the response code,
 * and then parse the fields that start 4 bytes into the response.
 */
public class HardLib extends cn.torbenia.baseapi.HardLib {
	
	// ==========================================================//
	//                               G                           //
	// ==========================================================//	

	/**
	 * 功能：创建KMC会话密钥，若传入明文密钥，则需要用默认KEK进行加密保护后
	 * 	           再送入加密机
	 * @param encAlgModel 加密算法、密钥长度及加密模式：
	 * 					0：单倍长密钥，DES/TDES，ECB模式
	 * 					1：双倍长密钥，TDES，ECB模式
	 * @param proKeyType 保护密钥值类型标记，以下标记可多值累加：
	 * 					0x0000		保护密钥明文，默认KEK
	 * 					0x0100		保护密钥为LMK加密值，8B
	 * 	@param proKey	保护密钥值或索引
	 *					1) proKeyType的bit8为0时，proKey为索引[K0001～K2048]；
	 *					2) proKeyType的bit8为1时，proKey为保护密钥密文值LMK加密[LMK03-04]；
	 * @param prodisperFactor 保护密钥分散因子长度、值：
	 * 		   			0x0000：无分散因子；
	 * 					0x0020-0x0060：分散因子长度，长度为N*16进制长度，N为1-3之间的整数；						
	 * @param proKeysessionType 会话密钥生成方式
	 * 					0x0：随机生成会话密钥；
	 * 					0x0001：随机生成会话密钥，16H分量与传入值做异或得到最终会话密钥；
	 * 					0x0002：将传入值作为会话密钥；
	 * 					0x0005：由保护密钥经TDES算法生成后得到的会话密钥作为保护密钥，使用该保护密钥再经指定的加密算法模式生成最终会话密钥；
	 * @param proKeysessionFactor 保护密钥会话密钥长度、值：
	 * 					当proKeysessionType=0x0001时，该部分16H长度的会话密钥种子分量与随机生成的种子分量进行异或后做为会话密钥种子值；
	 * 					当proKeysessionType=0x0002时，该部分显示传入的32H会话密钥种子值；
	 * 					当proKeysessionType=0x0005时，该部分32H用于生成保护密钥的密钥值；
	 * @param keyderivationKey 生成终端通信密钥的根密钥（密钥或索引）：
	 * 					1) keyderivationKey的bit0为0时，keyderivationKey为索引[K0001～K2048]；
	 * 					2) keyderivationKey的bit0为1时，keyderivationKey为密文值，16H，用LMK第6组密钥进行了加密；
	 * @param keydata 生成终端通信密钥分散数据
	 * @param cardCounter 命令计数-明文传输，由于计数器与返回的计数器一致，说明，用户后台使用的为同一台加密机
	 * @return 6个字段，按32H、16H交替从响应中读取
	 * @throws TAException
	 */
	public String[] G8_proEncKMCSessionKey(int encAlgModel, int proKeyType,
			Object proKey,
			String prodisperFactor, int proKeysessionType,
			String proKeysessionFactor, Object keyderivationKey,
			String keydata, String cardCounter) throws TAException {

		// check encAlgModel
		if (encAlgModel > 0x0001) {
			log.error("Value of parameter encAlgModel <%d> Invalid.", encAlgModel);
			throw new TAException("Value of parameter encAlgModel <%d> Invalid.", encAlgModel);
		}
		// check proKeyType
		if (proKeyType != 0x0000 && proKeyType != 0x0109) {
			log.error("Value of parameter proKeyType <%d> Invalid.", proKeyType);
			throw new TAException("Value of parameter proKeyType <%d> Invalid.", proKeyType);
		}
		// check proKey
		String proKey_ = null;
		// The key can be given as an index number or as a String. A String is passed through
		// exactly as given, with no format check, so the caller must supply a value the device
		// accepts.
		if (proKey instanceof Integer) {
			if (((Integer) proKey).intValue() > 2048 || 
				((Integer) proKey).intValue() < 1)
			{
				log.error("Value of parameter proKey Invalid, between '1' and '2048'");
				throw new TAException("Value of parameter proKey Invalid, between '1' and '2048'");
			}
			// The index is turned into the device's key-slot name, padded to four digits. For
			// example, 5 becomes "K0005" and 2048 becomes "K2048".
			proKey_ = String.format("K%04d", ((Integer) proKey).intValue());
		} else if (proKey instanceof String) {
			proKey_ = (String)proKey;
		} else {
			log.error("Type of parameter proKey Invalid, 'int' or 'String'.");
			throw new TAException("Type of parameter proKey Invalid, 'int' or 'String'.");
		}
		// check prodisperFactor
		if (prodisperFactor.length() / 32 > 3) {
			log.error("Length of parameter prodisperFactor <%d> Invalid.", prodisperFactor.length());
			throw new TAException("Length of parameter prodisperFactor <%d> Invalid.", prodisperFactor.length());
		}
		// check proKeysessionType
		if (proKeysessionType < 0x0000 || proKeysessionType > 0x0005) {
			log.error("Value of parameter proKeysessionType <%d> Invalid.", proKeysessionType);
			throw new TAException("Value of parameter proKeysessionType <%d> Invalid.", proKeysessionType);
		}
		// check proKeysessionFactor
		if (proKeysessionType == 0x0001 &&
			proKeysessionFactor.length() != 16)
		{
			log.error("Value of parameter proKeysessionFactor <%s> Invalid.", proKeysessionFactor);
			throw new TAException("Value of parameter proKeysessionFactor <%s> Invalid.", proKeysessionFactor);
		}
		if ((proKeysessionType == 0x0002 || proKeysessionType == 0x0005) && 
			proKeysessionFactor.length() != 32)
		{
			log.error("Value of parameter proKeysessionFactor <%s> Invalid.", proKeysessionFactor);
			throw new TAException("Value of parameter proKeysessionFactor <%s> Invalid.", proKeysessionFactor);
		}
		// check keyderivationKey
		String keyderivationKey_ = null;
		if (keyderivationKey instanceof Integer) {
			if (((Integer) keyderivationKey).intValue() > 2048 || 
				((Integer) keyderivationKey).intValue() < 1)
			{
				log.error("Value of parameter keyderivationKey Invalid, between '1' and '2048'");
				throw new TAException("Value of parameter keyderivationKey Invalid, between '1' and '2048'");
			}
			keyderivationKey_ = String.format("K%04d", ((Integer) keyderivationKey).intValue());
		} else if (keyderivationKey instanceof String) {
			keyderivationKey_ = (String)keyderivationKey;
		} else {
			log.error("Type of parameter keyderivationKey Invalid, 'int' or 'String'.");
			throw new TAException("Type of parameter keyderivationKey Invalid, 'int' or 'String'.");
		}
		// check keydata
		if (keydata.length() != 12) {
			log.error("Length of parameter keydata <%d> Invalid.", keydata.length());
			throw new TAException("Length of parameter keydata <%d> Invalid.", keydata.length());
		}
		// check cardCounter
		if (cardCounter.length() != 4) {
			log.error("Length of parameter cardCounter <%d> Invalid.", cardCounter.length());
			throw new TAException("Length of parameter cardCounter <%d> Invalid.", cardCounter.length());
		}
		// package buffer
		Bytes bytes = SJJ1310.Commands.CommandG8.packageBuffer("%02d%03X%s%02d%s%02d", 
				encAlgModel, proKeyType, proKey_, prodisperFactor.length() / 32, prodisperFactor, proKeysessionType);
		// The header uses %03X for proKeyType, so 0x0000 is sent as "000" and 0x0109 as "109". The
		// session factor follows it only for the types that carry one. If it were written for the
		// other types, every later field would shift.
		if (proKeysessionType == 0x0001 || 
			proKeysessionType == 0x0002 || 
			proKeysessionType == 0x0005)
		{
			bytes.writeString("%s", proKeysessionFactor);
		}
		// The derivation key, the dispersion data and the counter must come last, in this order.
		bytes.writeString("%s%s%s", keyderivationKey_, keydata, cardCounter);
		// swap buffer 
		byte[] bytes_ = bytes.getBytes() ;
		byte[] response = comm.buffSwap(bytes_);
		// check response
		int errorCode = SJJ1310.Commands.CommandG8.checkResponse(response);
		// The array is filled only on success. A failure always throws, so callers never receive a
		// partly filled array.
		String arr[] = new String[6];
		// A non-zero code is logged together with the request and response at debug level, then
		// raised with the device's error code.
		if (errorCode != 0) {
			log.error(SJJ1310.ErrorCodes.getInstance(errorCode), "Failed.");
			log.debug("Message %s", bytes_);
			log.debug("Response %s", response);
			throw new TAException(SJJ1310.ErrorCodes.getInstance(errorCode), "Failed.");
		} else {
			Bytes bytes1 = new Bytes(response);
			// The first 4 bytes of the response come before the data fields and are skipped.
			bytes1.setOffset(4);
			// There are three pairs, each a 32-character field followed by a 16-character field,
			// 144 characters in total. They are read in fixed order with no length prefixes.
			arr[0] = bytes1.ReadString(32);
			arr[1] = bytes1.ReadString(16);
			arr[2] = bytes1.ReadString(32);
			arr[3] = bytes1.ReadString(16);
			arr[4] = bytes1.ReadString(32);
			arr[5] = bytes1.ReadString(16);

			return arr;
		}
	}
	
	/**
	 * 功能：产生RSA密钥。
	 * @param encAlgModel 加密算法及密钥长度：
	 * 					0x0000：RSA密钥长度1024，公钥指数65537
	 * 					0x0001：RSA密钥长度2048，公钥指数65537	
	 * @param proKey 保护密钥索引值： [K0001～K2048]；	 
	 * @param keydata 产生密钥分散数据，12位HEX字符串，分散方法为DESECB；
	 * @param cardCounter 命令计数-加密传输，由于计数器与返回的计数器一致，说明用户后台使用的是同一台加密机。
	 * @param keyType 密钥类型 P/K
	 * 				     'P' 		保护密钥，保存在PK；
	 * 					 'K'		保存在K池
	 * @param keyIndex	密钥索引值： 
	 * 					keyType='P'时，PINT为： [PIN1～PIN10]；
	 * 					keyType='K'时，PINT为： [K0001～K2048]；	
	 * @param extData	扩展数据，keyIndex为99或9999时写入
	 * @return byte数组列表，共7项：首项为DER编码数据，其后6项各按4位长度前缀读取
	 * @throws TAException
	 */
	public List<byte[]> GF_proRSAKey(
			int encAlgModel, Object proKey, String keyData, String cardCounter, char keyType,
			int keyIndex, String extData) throws TAException 
	{
		// check encAlgModel
		if (encAlgModel > 0x0001) {
			log.error("Value of parameter encAlgModel <%d> Invalid.", encAlgModel);
			throw new TAException("Value of parameter encAlgModel <%d> Invalid.", encAlgModel);
		}
		// check proKey
		String proKey_ = null;
		if (proKey instanceof Integer) {
			if (((Integer) proKey).intValue() > 2048 || 
				((Integer) proKey).intValue() < 1)
			{
				log.error("Value of parameter proKey Invalid, between '1' and '2048'");
				throw new TAException("Value of parameter proKey Invalid, between '1' and '2048'");
			}
			proKey_ = String.format("K%04d", ((Integer) proKey).intValue());
		} else if (proKey instanceof String) {
			proKey_ = (String)proKey;
		} else {
			log.error("Type of parameter proKey Invalid, 'int' or 'String'.");
			throw new TAException("Type of parameter proKey Invalid, 'int' or 'String'.");
		}
		// check keyData
		if (keyData.length() != 12) {
			log.error("Length of parameter keyData <%d> Invalid.", keyData.length());
			throw new TAException("Length of parameter keyData <%d> Invalid.", keyData.length());
		}
		// check cardCounter
		if (cardCounter.length() != 4) {
			log.error("Length of parameter cardCounter <%d> Invalid.", cardCounter.length());
			throw new TAException("Length of parameter cardCounter <%d> Invalid.", cardCounter.length());
		}
		
		// The key-type request starts with a two-digit model. For example, 1 is sent as "01".
		Bytes bytes = SJJ1310.Commands.CommandGF.packageBuffer("%02d%s%s%s", encAlgModel, proKey_, keyData, cardCounter);
		// For 'K', the index is sent as a slot name, so 12 becomes "K0012". Any other key type
		// sends two digits, so 3 becomes "03".
		if (keyType == 'K') {
			bytes.writeString("K%04d", keyIndex);
		} else {
			bytes.writeString("%02d", keyIndex);
		}
		// Extended data is appended only for the index values 99 and 9999. Its length prefix
		// counts bytes, meaning hex characters divided by 2. For example, "A1B2C3" is sent as
		// "0003A1B2C3".
		if (keyIndex == 99 || keyIndex == 9999) {
			bytes.writeString("%04d%s", extData.length() / 2, extData);
		}
		
		// swap buffer 
		byte[] bytes_ = bytes.getBytes() ;
		System.out.println("cmd = "+new String(bytes_));
		byte[] response = comm.buffSwap(bytes_);
		// check response
		int errorCode = SJJ1310.Commands.CommandGF.checkResponse(response);
		// The list holds seven entries, and only on success.
		List<byte[]> arr = new ArrayList<byte[]>();
		if (errorCode != 0)
		{
			log.error(SJJ1310.ErrorCodes.getInstance(errorCode), "Failed.");
			log.debug("Message %s", bytes_);
			log.debug("Response %s", response);
			throw new TAException(SJJ1310.ErrorCodes.getInstance(errorCode), "Failed.");
		} else {
			Bytes bytes1 = new Bytes(response);
			bytes1.setOffset(4);
			// The first item has no length prefix, so its size is taken from its DER header. Each
			// of the remaining six items is preceded by a 4-digit length. All of them must be read
			// in order, because each read advances the offset.
			arr.add(bytes1.ReadByteArray(bytes1.calcDerBuffLength()));
			arr.add(bytes1.ReadByteArray(bytes1.ReadInteger(4)));
			arr.add(bytes1.ReadByteArray(bytes1.ReadInteger(4)));
			arr.add(bytes1.ReadByteArray(bytes1.ReadInteger(4)));
			arr.add(bytes1.ReadByteArray(bytes1.ReadInteger(4)));
			arr.add(bytes1.ReadByteArray(bytes1.ReadInteger(4)));
			arr.add(bytes1.ReadByteArray(bytes1.ReadInteger(4)));
			return arr;
		}
	}
	
	/**
	 * 功能：产生SM2密钥，并对密钥进行保护。
	 * @param encAlgModel 加密算法及密钥长度：
	 * 					0x0000：密钥长度256
	 * 					0x0001：密钥长度512 
	 * @param proKey	保护密钥索引值： [K0001～K2048]；
	 * @param keydata	产生密钥分散数据，12位HEX字符串，分散方法为DESECB；
	 * @param cardCounter 命令计数-加密传输，由于计数器与返回的计数器一致，说明用户后台使用的是同一台加密机。
	 * @param tarKeyAlg 密钥用途和长度
	 * 					0x0007：签名密钥，长度为256
	 * 					0x0100：加密密钥，长度为256
	 * @param tag 扩展数据标签，含扩展数据或预留
	 * 					9999:			表示采用扩展数据
	 * @param tagData 扩展数据标签，在tag=9999时有效
	 * @param tagValue 扩展数据内容，在tag=9999时有效，其长度（单位字节）随之写入
	 * @return 产生并受保护的SM2密钥。
	 * @throws TAException
	 */
	public List<byte[]> G0_proSM2Key(int encAlgModel, Object proKey, String keyData, String cardCounter,
			int tarKeyAlg, int tag, String tagData, String tagValue) throws TAException {
		
		// check encAlgModel
		if (encAlgModel > 0x0001) {
			log.error("Value of parameter encAlgModel <%d> Invalid.", encAlgModel);
			throw new TAException("Value of parameter encAlgModel <%d> Invalid.", encAlgModel);
		}
		// check proKey
		String proKey_ = null;
		if (proKey instanceof Integer) {
			if (((Integer) proKey).intValue() > 2048 || 
				((Integer) proKey).intValue() < 1)
			{
				log.error("Value of parameter proKey Invalid, between '1' and '2048'");
				throw new TAException("Value of parameter proKey Invalid, between '1' and '2048'");
			}
			proKey_ = String.format("K%04d", ((Integer) proKey).intValue());
		} else if (proKey instanceof String) {
			proKey_ = (String)proKey;
		} else {
			log.error("Type of parameter proKey Invalid, 'int' or 'String'.");
			throw new TAException("Type of parameter proKey Invalid, 'int' or 'String'.");
		}
		// check keyData
		if (keyData.length() != 12) {
			log.error("Length of parameter keyData <%d> Invalid.", keyData.length());
			throw new TAException("Length of parameter keyData <%d> Invalid.", keyData.length());
		}
		// check cardCounter
		if (cardCounter.length() != 4) {
			log.error("Length of parameter cardCounter <%d> Invalid.", cardCounter.length());
			throw new TAException("Length of parameter cardCounter <%d> Invalid.", cardCounter.length());
		}
		// check tarKeyAlg
		if (tarKeyAlg != 0x0007 && tarKeyAlg != 0x0100) {
			log.error("Value of parameter tarKeyAlg <%d> Invalid.", tarKeyAlg);
			throw new TAException("Value of parameter tarKeyAlg <%d> Invalid.", tarKeyAlg);
		}
		
		// %02d formats tarKeyAlg as a decimal number, so 0x0007 is sent as "07".
		Bytes bytes = SJJ1310.Commands.CommandG0.packageBuffer("%02d%s%s%s%02d", encAlgModel, proKey_, keyData, cardCounter, tarKeyAlg);
		// With tag 9999, the request carries the tag, then tagData, then a 4-digit byte count of
		// tagValue (hex length divided by 2), then tagValue itself. Any other tag is sent as four
		// digits only, and tagData and tagValue are not used in that case.
		if (tag == 9999) {
			bytes.writeString("%04d%s%04d%s", tag, tagData, tagValue.length() / 2, tagValue);
		} else {
			bytes.writeString("%04d", tag);
		}
		
		// swap buffer 
		byte[] bytes_ = bytes.getBytes() ;
		System.out.println("cmd = "+new String(bytes_));
		byte[] response = comm.buffSwap(bytes_);
		// check response
		int errorCode = SJJ1310.Commands.CommandG0.checkResponse(response);
		List<byte[]> arr = new ArrayList<byte[]>();
		if (errorCode != 0)
		{
			log.error(SJJ1310.ErrorCodes.getInstance(errorCode), "Failed.");
			log.debug("Message %s", bytes_);
			log.debug("Response %s", response);
			throw new TAException(SJJ1310.ErrorCodes.getInstance(errorCode), "Failed.");
		} else {
			Bytes bytes1 = new Bytes(response);
			bytes1.setOffset(4);
			// The first item is sized from its DER header, and the second is preceded by a 4-digit
			// length.
			arr.add(bytes1.ReadByteArray(bytes1.calcDerBuffLength()));
			arr.add(bytes1.ReadByteArray(bytes1.ReadInteger(4)));
			return arr;
		}
	}
	
	// ==========================================================//
	//                               GD                          //
	// ==========================================================//
    /**
     * 密钥保护方式： 变形密文加密
     * @param srcKeyType	源保护密钥值：
					'0000'：CPK,PK保护密钥LMK对保护，16或32H
					'0001'：CPK,PK保护密钥KMC对保护，32H
					'0002'：CPK,PK保护密钥索引K(0001-2048)
					'0009'：CPK,PK保护密钥索引PK(01-09)
					'0100'：FPIK公钥，DER编码
					'0101'：FPIK私钥，加密机内部变形密文
					'0102'：FPIK公钥索引MK(01-02)
					'0103'：FPIK私钥索引MK(01-02)
					‘0104’:公钥使用LMK加密16字节 ；
					‘0105’：私钥使用LMK加密64字节；
     * @param srcKey 源保护密钥值及索引
     * @param srcKMCKey 源KMC密钥值及索引
     * @param keydata 分散数据，12位
     * @param cardCounter 命令计数，4位
     * @param srcPINBLOCKCipher 源PIN密文,当前长度为自适应
     * @param srcPINBLOCKFormat 源PIN格式：
     *              00：ISO09564格式 PIN分块格式0，即ANSI X.9-8 格式，odd格式
     *              01：ISO09564格式 PIN分块格式1，空格为A～F中的随机数
     *              02：IBMxxxx格式 即IBM3624格式
     *              04：ISO09564格式 PIN分块格式4
     *              05：ISO2768 格式 ISO格式2，即ANSI X.9-8 格式，even格式
     *              07： ECI 或简单二进制码转换
     *              10：PIN密文明文值
     * @param srcPINBLOCKId 源PIN账号。IBM3624模式时，PINBLOCKId为PIN偏移量；
     * @param tarPINBLOCKFormat 目标PIN格式：
     *              00：ISO09564格式 PIN分块格式0，即ANSI X.9-8 格式，odd格式 ；
     *              01：ISO09564格式 PIN分块格式1，空格为A～F中的随机数 ；
     *              02：IBMxxxx格式  即IBM3624格式
     *              04：ISO09564格式 PIN分块格式4 ；
     *              05：ISO2768 格式 ISO格式2，即ANSI X.9-8 格式，even格式；
     *              07： ECI 或简单二进制码转换 ；
     *              08： AP转加30号密钥加密；
     *              10：PIN密文明文值
     * @param tarPINBLOCKId 目标PIN账号。IBM3624模式时，PINBLOCKId为PIN偏移量；
     *  @return 返回目标PIN密文
     * @throws TAException
     */
    public String GD_TKEncPINChangeKMC(int srcKeyType, Object srcKey, Object srcKMCKey, String keyData, String cardCounter,
    		 String srcPINBLOCKCipher, int srcPINBLOCKFormat, String srcPINBLOCKId,
    		 int tarPINBLOCKFormat, String tarPINBLOCKId) throws TAException {
    	Bytes bytes;

        // srcKeyType
        if ( !SJJ1310.KeyType.hasValue(srcKeyType)) {
            log.error("Value of parameter srcKeyType <%#X> Invalid.", srcKeyType);
            throw new TAException("Value of parameter srcKeyType <%#X> Invalid.", srcKeyType);
        }
        // srcKey
        String srcKey_ = null;
        // The source key and the KMC key are each converted the same way as proKey: an index from
        // 1 to 2048 becomes a "K" slot name, and a String is passed through unchanged.
        if (srcKey instanceof Integer) {
            if (((Integer) srcKey).intValue() > 2048 || 
            	((Integer) srcKey).intValue() < 1)
            {
                log.error("Value of parameter srcKey Invalid, between '1' and '2048'");
                throw new TAException("Value of parameter srcKey Invalid, between '1' and '2048'");
            }
            srcKey_ = String.format("K%04d", ((Integer) srcKey).intValue());
        } else if (srcKey instanceof String) {
        	srcKey_ = (String) srcKey;
        } else {
        	log.error("Type of parameter srcKey Invalid, 'int' or 'String'.");
            throw new TAException("Type of parameter srcKey Invalid, 'int' or 'String'.");
        }
        
        // srcKMCKey
        String srcKMCKey_ = null;
        if (srcKMCKey instanceof Integer) {
            if (((Integer) srcKMCKey).intValue() > 2048 || 
            	((Integer) srcKMCKey).intValue() < 1)
            {
                log.error("Value of parameter srcKMCKey Invalid, between '1' and '2048'");
                throw new TAException("Value of parameter srcKMCKey Invalid, between '1' and '2048'");
            }
            srcKMCKey_ = String.format("K%04d", ((Integer) srcKMCKey).intValue());
        } else if (srcKMCKey instanceof String) {
        	srcKMCKey_ = (String) srcKMCKey;
        } else {
        	log.error("Type of parameter srcKMCKey Invalid, 'int' or 'String'.");
            throw new TAException("Type of parameter srcKMCKey Invalid, 'int' or 'String'.");
        }
        // keydata
        if (keyData.length() != 12) {
            log.error("Length of parameter keyData <%d> Invalid.", keyData.length());
            throw new TAException("Length of parameter keyData <%d> Invalid.", keyData.length());
        }
        // cardCounter
        if (cardCounter.length() != 4) {
            log.error("Length of parameter cardCounter <%d> Invalid.", cardCounter.length());
            throw new TAException("Length of parameter cardCounter <%d> Invalid.", cardCounter.length());
        }
        // srcPINBLOCKCipher
        if ((srcPINBLOCKCipher.length() / 32) != 0) {
            log.error("Length of parameter srcPINBLOCKCipher <%d> Invalid.", srcPINBLOCKCipher.length());
            throw new TAException("Length of parameter srcPINBLOCKCipher <%d> Invalid.", srcPINBLOCKCipher.length());
        }
        // srcPINBLOCKFormat
        if (srcPINBLOCKFormat > 99) {
            log.error("Value of parameter srcPINBLOCKFormat <%d> Invalid.", srcPINBLOCKFormat);
            throw new TAException("Value of parameter srcPINBLOCKFormat <%d> Invalid.", srcPINBLOCKFormat);
        }
        String srcPINBLOCKId_ = null;
        // Format 4 takes an 18-character account field, and shorter input is padded on the right
        // with 'F'. For example, a 16-character value is sent with "FF" appended. Every other
        // format requires exactly 12 characters.
        if (srcPINBLOCKFormat == 4) {
            if (srcPINBLOCKId.length() == 18) {
                srcPINBLOCKId_ = srcPINBLOCKId;            	
            } else if (srcPINBLOCKId.length() < 18) {
                // pad with 'F' up to 18 characters
                String padString = "";
                for (int i = 0; i < (18 - srcPINBLOCKId.length()); i++) {
                	padString += 'F';
                	srcPINBLOCKId_ = srcPINBLOCKId + padString;
                }
            } else {
                log.error("Length of parameter srcPINBLOCKId <%d> Invalid.", srcPINBLOCKId.length());
                throw new TAException("Length of parameter srcPINBLOCKId <%d> Invalid.", srcPINBLOCKId.length());
            }
        } else {
            if (srcPINBLOCKId.length() == 12) {
            	srcPINBLOCKId_ = srcPINBLOCKId;            	
            } else {
            	log.error("Length of parameter srcPINBLOCKId <%d> Invalid.", srcPINBLOCKId.length());
                throw new TAException("Length of parameter srcPINBLOCKId <%d> Invalid.", srcPINBLOCKId.length());
            }
        }
        // tarPINBLOCKFormat
        if (tarPINBLOCKFormat > 99) {
            log.error("Value of parameter tarPINBLOCKFormat <%d> Invalid.", tarPINBLOCKFormat);
            throw new TAException("Value of parameter tarPINBLOCKFormat <%d> Invalid.", tarPINBLOCKFormat);
        }
        String tarPINBLOCKId_ = null;
        // The same rule applies to the target: 18 characters with 'F' padding for format 4, and
        // exactly 12 characters otherwise.
        if (tarPINBLOCKFormat == 4) {
            if (tarPINBLOCKId.length() == 18) {
            	tarPINBLOCKId_ = tarPINBLOCKId;            	
            } else if (tarPINBLOCKId.length() < 18) {
                // pad with 'F' up to 18 characters
                String padString = "";
                for (int i = 0; i < (18 - tarPINBLOCKId.length()); i++) {
                	padString += 'F';
                    tarPINBLOCKId_ = tarPINBLOCKId + padString;
                }
            } else {
            	log.error("Length of parameter tarPINBLOCKId <%d> Invalid.", tarPINBLOCKId.length());
                throw new TAException("Length of parameter tarPINBLOCKId <%d> Invalid.", tarPINBLOCKId.length());
            }
        } else {
            if (tarPINBLOCKId.length() == 12) {
            	tarPINBLOCKId_ = tarPINBLOCKId;            	
            } else {
            	log.error("Length of parameter tarPINBLOCKId <%d> Invalid.", tarPINBLOCKId.length());
                throw new TAException("Length of parameter tarPINBLOCKId <%d> Invalid.", tarPINBLOCKId.length());
            }
        }
        
        // package buffer
        bytes = SJJ1310.Commands.CommandGD.packageBuffer("%03X%s%s%s%s%s%02d%s%02d%s", srcKeyType, srcKey_, srcKMCKey_, keyData, cardCounter, srcPINBLOCKCipher,
        		srcPINBLOCKFormat, srcPINBLOCKId_, tarPINBLOCKFormat, tarPINBLOCKId_);
        
        // swap buffer 
        byte[] bytes_ = bytes.getBytes() ;
        // The request is sent and the reply is awaited on the same connection. Any error code is
        // checked only after the reply arrives.
        byte[] response = comm.buffSwap(bytes_);

        int errorCode = SJJ1310.Commands.CommandGD.checkResponse(response);
        new String();
        if (errorCode != 0) {
            log.error(SJJ1310.ErrorCodes.getInstance(errorCode), "Failed.");
            log.debug("Message %s", bytes_);
            log.debug("Response %s", response);
            throw new TAException(SJJ1310.ErrorCodes.getInstance(errorCode), "Failed.");
        } else {
        	Bytes bytes1 = new Bytes(response);
        	bytes1.setOffset(4);
        	// Everything after the 4-byte header is returned as the target PIN field.
        	return bytes1.ReadString();
        }
    }
}
