package cn.torbenia.baseapi.SJJ1310;
import cn.torbenia.duty.drivers.SJJ1310;
import cn.torbenia.exceptions.TAException;
import cn.torbenia.structures.Bytes;

public class HardLib extends cn.torbenia.baseapi.HardLib {

	/**
	 * 通过传输密钥导入密钥
	 * 
	 * @param inputType
	 *            输入类型
	 * @param encAlgModel
	 *            算法模式
	 * @param macAlgModel
	 *            MAC 算法模式,设置为 1 或 3
	 * @param macValueType
	 *            MAC 值的类型
	 * @param proKeyType
	 *            保护密钥类型
	 * @param proKey
	 *            保护密钥
	 * @param proKeyDisperFactor
	 *            保护密钥分散因子
	 * @param imporKeyType
	 *            导入密钥类型
	 * @param imporKeyFlag
	 *            导入密钥标识
	 * @param imporKeyStoreFlag
	 *            导入密钥的存储标识
	 * @param exporKeyDisperSeries
	 *            保存密钥的分散系数,K 时有效
	 * @param imporKeyLabel
	 *            导入密钥的别名,K 时有效,2 字节补偿长度+0-16 字节标号内容
	 * @param macKeyType
	 *            MAC 验证密钥类型
	 * @param macKey
	 *            MAC 验证密钥
	 * @param macKeyDisperFactor
	 *            MAC 验证密钥分散因子
	 * @param keyHead
	 *            密钥头
	 * @param commandHead
	 *            命令头
	 * @param commandTail
	 *            命令尾
	 * @param iv
	 *            向量
	 * @param keyData
	 *            密钥密文
	 * @param cipherMac
	 *            密文 MAC
	 * @return String[0]: 密钥校验值, String[1]: 导入密钥密文反算的密钥校验值
	 * @throws TAException
	 *            参数无效或设备返回错误时
	 */
	public String[] KI_importKeyByTranserKey(int inputType,
			int encAlgModel, int macAlgModel, int macValueType, int proKeyType,
			Object proKey, String proKeyDisperFactor, int imporKeyType,
			char imporKeyFlag, char imporKeyStoreFlag,
			int exporKeyDisperSeries, String imporKeyLabel, int macKeyType,
			Object macKey, String macKeyDisperFactor, String keyHead,
			String commandHead, String commandTail, String iv, String keyData,
			String cipherMac) throws TAException {

		// inputType is written with a bare %X, so values up to 15 produce one hex digit. Only
		// inputType 1 adds the MAC, MAC key and command sections.
		if (inputType > 16) {
			log.error("Value of parameter inputType <%d> Invalid.", inputType);
			throw new TAException(
					"Value of parameter inputType <%d> Invalid.", inputType);
		}
		
		if (encAlgModel > 0xFF) {
			log.error("Value of parameter encAlgModel <%d> Invalid.", encAlgModel);
			throw new TAException(
					"Value of parameter encAlgModel <%d> Invalid.", encAlgModel);
		}
		
		String strMACInfo = "";

		// 输入类型为 1 时需要 MAC 相关信息
		if (inputType == 1) {
			// Only MAC algorithm modes 1 and 3 are accepted, each written as two hex digits. The
			// MAC value type follows as two decimal digits.
			if (macAlgModel == 1 || macAlgModel == 3) {
				strMACInfo += String.format("%02X", macAlgModel);
			} else {
				log.error("Value of parameter macAlgModel <%d> Invalid.", macAlgModel);
				throw new TAException(
						"Value of parameter macAlgModel <%d> Invalid.", macAlgModel);
			}
			
			if (macValueType > 0xFF) {
				log.error("Value of parameter macValueType <%d> Invalid.", macValueType);
				throw new TAException(
						"Value of parameter macValueType <%d> Invalid.", macValueType);
			} else {
				strMACInfo += String.format("%02d", macValueType);
			}
		}

		if (proKeyType != 0 && proKeyType != 265) {
			log.error("Value of parameter proKeyType <%d> Invalid.", proKeyType);
			throw new TAException(
					"Value of parameter proKeyType <%d> Invalid.", proKeyType);
		}
		
		String strProKey = null;
		if (proKey instanceof Integer) {
			if (((Integer) proKey) >= 1) {
				// A positive integer index is sent as "K" plus four decimal digits, so 12 becomes
				// "K0012". There is no upper bound here, so values above 9999 widen the field.
				strProKey = String.format("K%04d", (Integer) proKey);
			} else {
				log.error("Value of parameter proKey Invalid, between '1' and '2048'");
				throw new TAException(
						"Value of parameter proKey Invalid, between '1' and '2048'");
			}
		} else if (proKey instanceof String) {
			strProKey = (String) proKey;
		} else {
			log.error("Type of parameter proKey Invalid, 'int' or 'String'.");
			throw new TAException(
					"Type of parameter proKey Invalid, 'int' or 'String'.");
		}
		
        String strProKeyDisperParam = "";
        if (proKeyDisperFactor.length() % 16 != 0) {
            log.error("Value of parameter proKeyDisperFactor <%s> Invalid.", proKeyDisperFactor);
            throw new TAException("Value of parameter proKeyDisperFactor <%s> Invalid.", proKeyDisperFactor);
        }
        strProKeyDisperParam =  String.format("%02X%s", proKeyDisperFactor.length() % 16, proKeyDisperFactor);
		if (imporKeyType != 17 && imporKeyType != 265 && imporKeyType != 10) {
            log.error("Value of parameter imporKeyType <%c> Invalid.", imporKeyType);
            throw new TAException("Value of parameter imporKeyType <%c> Invalid.", imporKeyType);
        }

        switch (imporKeyFlag) {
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
                log.error("Value of parameter imporKeyFlag <%c> Invalid.", imporKeyFlag);
                throw new TAException("Value of parameter imporKeyFlag <%c> Invalid.", imporKeyFlag);
        }

        String strImporKeyStoreFlag = "";
        if (String.valueOf(imporKeyStoreFlag).length() > 1) {
            log.error("Value of parameter imporKeyStoreFlag <%c> Invalid.", imporKeyStoreFlag);
            throw new TAException("Value of parameter imporKeyStoreFlag <%c> Invalid.", imporKeyStoreFlag);
        }
        
        String strExpDisParam = "";
        // The series must be at least 1 only when the store flag is 'K'. For any other flag,
        // exporKeyDisperSeries and imporKeyLabel are ignored.
        if (imporKeyStoreFlag == 'K') {
            if (exporKeyDisperSeries < 1) {
                log.error("Value of parameter exporKeyDisperSeries <%04d> Invalid.", exporKeyDisperSeries);
                throw new TAException("Value of parameter exporKeyDisperSeries <%04d> Invalid.", exporKeyDisperSeries);
            }
            strImporKeyStoreFlag  =  String.format("K%04d", exporKeyDisperSeries);
        }
		
		if (imporKeyStoreFlag == 'K') {
            if (imporKeyLabel.length() > 16) {
                log.error("Value of parameter imporKeyLabel <%s> Invalid.", imporKeyLabel);
                throw new TAException("Value of parameter imporKeyLabel <%s> Invalid.", imporKeyLabel);
            }
            // Store flag 'K' appends "K" plus a four-digit series, then a two-digit decimal label
            // length and the label. For example, series 5 and label "AB" give "K000502AB".
            strExpDisParam += strImporKeyStoreFlag + String.format("%02d%s", imporKeyLabel.length(), imporKeyLabel);
        }
        
        String strMACKeyInfo = "";
        if (inputType == 1) {
            if (macKeyType != 2457
                    && macKeyType != 0
                    && macKeyType != 265) {
                log.error("Value of parameter macKeyType <%d> Invalid.", macKeyType);
                throw new TAException("Value of parameter macKeyType <%d> Invalid.", macKeyType);
            }
            // macKeyType is written as three hex digits. The three accepted values all fit, so the
            // field width stays fixed.
            strMACKeyInfo += String.format("%03X", macKeyType);
        }
        
        if (inputType == 1) {
            // With macKeyType 2457, no MAC key reference or disperse factor is appended, and
            // macKey may be of any type.
            if (macKeyType != 2457) {
                if (macKey instanceof Integer) {
                    if ((Integer)macKey > 2048
                            || (Integer)macKey < 1) {
                        log.error("Value of parameter macKey Invalid, between '1' and '2048'");
                        throw new TAException("Value of parameter macKey Invalid, between '1' and '2048'");
                    }
                    // A numeric key index in the range 1 to 2048 is sent as "K" plus four digits,
                    // so 7 becomes "K0007". A String is passed through unchanged.
                    strMACKeyInfo += String.format("K%04d", (Integer)macKey);
                } else if (macKey instanceof String) {
                    strMACKeyInfo += (String)macKey;
                } else {
                    log.error("Type of parameter macKey Invalid, 'int' or 'String'.");
                    throw new TAException("Type of parameter macKey Invalid, 'int' or 'String'.");
                }
                
                if (macKeyDisperFactor.length() % 16 != 0 ) {
                    log.error("Value of parameter macKeyDisperFactor <%s> Invalid.", macKeyDisperFactor);
                    throw new TAException("Value of parameter macKeyDisperFactor <%s> Invalid.", macKeyDisperFactor);
                }
            }
        }
        
        if (keyHead.length() > 64) {
            log.error("Value of parameter keyHead <%s> Invalid.", keyHead);
            throw new TAException("Value of parameter keyHead <%s> Invalid.", keyHead);
        }
        
        String strCommandInfo = "";
        if (inputType == 1) {
            if (commandHead.length() > 64) {
                log.error("Value of parameter commandHead <%s> Invalid.", commandHead);
                throw new TAException("Value of parameter commandHead <%s> Invalid.", commandHead);
            }
            // Each command part is prefixed with its character count as two hex digits. For
            // example, a 10-character head becomes "0A" followed by the head. The limit of 64
            // keeps the count within two digits.
            strCommandInfo += String.format("%02X%s", commandHead.length(), commandHead);
            
            if (commandTail.length() > 64) {
                log.error("Value of parameter commandHead <%s> Invalid.", commandHead);
                throw new TAException("Value of parameter commandHead <%s> Invalid.", commandHead);
            }
            strCommandInfo += String.format("%02X%s", commandTail.length(), commandTail);
            
            // The IV is required only for inputType 1 and must be 16 or 32 hex characters. A null
            // IV is reported with length 0.
            if (iv == null || (iv.length() != 16 && iv.length() != 32)) {
                log.error("Length of parameter IV <%d> Invlvalid.", iv == null ? 0 : iv.length());
                throw new TAException("Length of parameter IV <%d> Invlvalid.", iv == null ? 0 : iv.length());
            }
            strCommandInfo += String.format("%s", iv);
        }
        
        // 密文 MAC 右补 '0' 到 16 的整数倍
        String strKvDiff = "";
        String strCipherMAC;
        String strKvRand = "0000000000000000";
        // This pads cipherMac on the right with '0' up to the next multiple of 16. A length of 10
        // gives len 6 and "000000", making 16 characters. A length of 16 gives len 16, so nothing
        // is added. Empty input also stays empty.
        int len = 16 - cipherMac.length() % 16;
        if (len != 16) {
            strKvDiff = strKvRand.substring(0, len);
        }
        strCipherMAC = cipherMac + strKvDiff;
        // For inputType 1 the padded MAC must be exactly 16 characters. A 20-character cipherMac
        // pads to 32 and is rejected. For other input types the padded value is still sent but its
        // length is not checked.
        if (inputType == 1
                && (strCipherMAC == null || strCipherMAC.length() != 16)) {
            log.error("Value of parameter cipherMAC <%s> Invalid.", strCipherMAC);
            throw new TAException("Value of parameter cipherMAC <%s> Invalid.", strCipherMAC);
        }
        
        //发送报文
        byte[] buff = SJJ1310.Commands.CommandKI.packageBuffer("%X%02X%s%03X%s%s%03X%c%s%s%02X%s%s%04X%s%s", 
                inputType, 
                encAlgModel, 
                strMACInfo, 
                proKeyType, 
                strProKey, 
                strProKeyDisperParam, 
                imporKeyType,  
                imporKeyFlag, 
                strExpDisParam, 
                strMACKeyInfo, 
                keyHead.length(), 
                keyHead, 
                strCommandInfo, 
                keyData.length() / 2, 
                keyData, 
                strCipherMAC).getBytes();
        
        byte[] resp = comm.buffSwap(buff);
        
        // Any non-zero device return code is mapped to a device error and thrown, and no reply
        // data is parsed.
        int returnCode = SJJ1310.Commands.CommandKI.checkResponse(resp);
        if (returnCode != 0) {
            log.error(SJJ1310.ErrorCodes.getInstance(returnCode), "Failed.");
            log.debug("Message %s", buff);
            log.debug("Response %s", resp);
            throw new TAException(SJJ1310.ErrorCodes.getInstance(returnCode), "Failed.");
        }
        
		String[] retStr = new String[2];
		Bytes hands = new Bytes(resp);
		hands.setOffset(4);
		// The reply carries a 4-byte header, which setOffset(4) skips. The last 16 characters are
		// read separately, so the first value takes everything before them. For example, 37
		// characters after the header split into 21 and 16.
		retStr[0] = hands.ReadString(hands.remainLength() - 0x10);
		// The first value must be 17, 33 or 49 characters long. Any other length, or a null read,
		// is treated as a malformed reply, and both the request and the reply are logged at debug
		// level.
		if (retStr[0] == null || (retStr[0].length() != 0x11 && retStr[0].length() != 0x21 && retStr[0].length() != 0x31)) {
			log.error("Response Buffer abnormal.");
			log.debug("Message %s", buff);
			log.debug("Response %s", resp);
			throw new TAException("Response Buffer abnormal.");
		} else {
			retStr[1] = hands.ReadString();
			if (retStr[1] == null || retStr[1].length() != 0x10) {
				log.error("Response Buffer abnormal.");
				log.debug("Message %s", buff);
				log.debug("Response %s", resp);
				throw new TAException("Response Buffer abnormal.");
			}
		}
		return retStr;
	}   

	
	
	/**
	 * 用保护密钥导入密钥密文
	 * 
	 * @param encAlgModel
	 *            算法模式
	 * @param proKeyType
	 *            密钥类型
	 * @param proKey
	 *            密钥
	 * @param proKeyDisperFactor
	 *            密钥分散因子
	 * @param sessionKeyType
	 *            会话密钥材料获取类型
	 * @param sessionKeyFactor
	 *            会话密钥分散因子或加密随机数
	 * @param imporKeyType
	 *            导入密钥类型
	 * @param imporKeyFlag
	 *            导入密钥标识
	 * @param imporKeyCipher
	 *            导入密钥密文
	 * @param imporKeyStoreFlag
	 *            导入密钥的存储标识
	 * @param exporKeyDisperSeries
	 *            保存密钥的分散系数
	 * @param imporKeyLabel
	 *            导入密钥的别名
	 * @param keyHead
	 *            密钥头中的内容
	 * @param extendFlag
	 *            扩展标识
	 * @param ivType
	 *            IV 类型
	 * @param iv
	 *            IV
	 * @param keyCv
	 *            明文密钥的密钥校验值
	 * @return String[0]: 密钥校验值, String[1]: 导入密钥密文反算的密钥校验值
	 * @throws TAException
	 *            参数无效或设备返回错误时
	 */
	public String[] SI_encImportKeyByProKey(int encAlgModel, int proKeyType,
			Object proKey, String proKeyDisperFactor, int sessionKeyType,
			String sessionKeyFactor, int imporKeyType, char imporKeyFlag,
			String imporKeyCipher, char imporKeyStoreFlag,
			int exporKeyDisperSeries, String imporKeyLabel, String keyHead,
			char extendFlag, int ivType, String iv, String keyCv)
			throws TAException {
	
		if (encAlgModel > 1) {
			log.error("Value of parameter encAlgModel <%02d> Invalid.", encAlgModel);
			throw new TAException("Value of parameter encAlgModel <%02d> Invalid.", encAlgModel);
		}
		
		if (proKeyType != 0
				&& proKeyType != 265
				&& proKeyType != 17) {
			log.error("Value of parameter proKeyType <%03X> Invalid.", proKeyType);
			throw new TAException("Value of parameter proKeyType <%03X> Invalid.", proKeyType);
		}
		
		String strProKey = null;
		if (proKey instanceof Integer) {
			if ((Integer) proKey <= 2048
					&& (Integer) proKey >= 1) {
				strProKey = String.format("K%04d", (Integer) proKey);
			} else {
				log.error("Value of parameter proKey Invalid, between '1' and '2048'");
				throw new TAException("Value of parameter proKey Invalid, between '1' and '2048'");
			}
		} else if (proKey instanceof String) {
			strProKey = (String) proKey;
		} else {
			log.error("Type of parameter proKey Invalid, 'int' or 'String'.");
			throw new TAException("Type of parameter proKey Invalid, 'int' or 'String'.");
		}
		
		// 保护密钥分散因子长度必须是 32 的整数倍
		if (proKeyDisperFactor.length() % 32 != 0) {
			log.error("Value of parameter proKeyDisperFactor <%s> Invalid.", proKeyDisperFactor);
			throw new TAException("Value of parameter proKeyDisperFactor <%s> Invalid.", proKeyDisperFactor);
		}

		if (sessionKeyType > 5) {
			log.error("Value of parameter sessionKeyType <%02X> Invalid.", sessionKeyType);
			throw new TAException("Value of parameter sessionKeyType <%02X> Invalid.", sessionKeyType);
		}
		// Types 2 and 5 need the factor in 32-character multiples and type 1 in 16-character
		// multiples. An empty factor passes both checks.
		switch (sessionKeyType) {
		case 1:
			if (sessionKeyFactor.length() % 16 != 0) {
				log.error("Value of parameter sessionKeyFactor <%s> Invalid.", sessionKeyFactor);
				throw new TAException("Value of parameter sessionKeyFactor <%s> Invalid.", sessionKeyFactor);
			}
			break;
		case 2:
		case 5:
			if (sessionKeyFactor.length() % 32 != 0) {
				log.error("Value of parameter sessionKeyFactor <%s> Invalid.", sessionKeyFactor);
				throw new TAException("Value of parameter sessionKeyFactor <%s> Invalid.", sessionKeyFactor);
			}
			break;
		case 0:
		case 3:
		case 4:
			break;
		default:
			log.error("Value of parameter sessionKeyType <%02X> Invalid.", sessionKeyType);
			throw new TAException("Value of parameter sessionKeyType <%02X> Invalid.", sessionKeyType);
		}
		
		// The accepted import key types come from the driver's key type table rather than a fixed
		// list.
		if (!SJJ1310.KeyType.hasValue(imporKeyType)) {
			log.error("Value of parameter imporKeyType <%03X> Invalid.", imporKeyType);
			throw new TAException("Value of parameter imporKeyType <%03X> Invalid.", imporKeyType);
		}

		switch (imporKeyFlag) {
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
			log.error("Value of parameter imporKeyFlag <%c> Invalid.", imporKeyFlag);
			throw new TAException("Value of parameter imporKeyFlag <%c> Invalid.", imporKeyFlag);
		}
		
		// The key cipher must be non-empty, because its byte length is a required field in the
		// message.
		if (imporKeyCipher == null || imporKeyCipher.length() == 0) {
			log.error("Value of parameter imporKeyCipher <%s> Invalid.", imporKeyCipher);
			throw new TAException("Value of parameter imporKeyCipher <%s> Invalid.", imporKeyCipher);
		}

		if (String.valueOf(imporKeyStoreFlag).length() > 1) {
			log.error("Value of parameter imporKeyStoreFlag <%c> Invalid.", imporKeyStoreFlag);
			throw new TAException("Value of parameter imporKeyStoreFlag <%c> Invalid.", imporKeyStoreFlag);
		}
		
		if (imporKeyFlag == 'K') {
			if (exporKeyDisperSeries < 1 || exporKeyDisperSeries > 2048) {
				log.error("Value of parameter exporKeyDisperSeries <%04d> Invalid.", exporKeyDisperSeries);
				throw new TAException("Value of parameter exporKeyDisperSeries <%04d> Invalid.", exporKeyDisperSeries);
			}
			if (imporKeyLabel.length() > 16) {
				log.error("Value of parameter imporKeyLabel <%s> Invalid.", imporKeyLabel);
				throw new TAException("Value of parameter imporKeyLabel <%s> Invalid.", imporKeyLabel);
			}
		}

		if (keyHead.length() > 64) {
			log.error("Length of parameter keyHead <%c> Invalid.", keyHead.length());
			throw new TAException("Length of parameter keyHead <%c> Invalid.", keyHead.length());
		}

		if (String.valueOf(extendFlag).length() > 1) {
			log.error("Value of parameter extendFlag <%c> Invalid.", extendFlag);
			throw new TAException("Value of parameter extendFlag <%c> Invalid.", extendFlag);
		}
		
		// The IV and check-value rules are enforced only when extendFlag is 'P' and encAlgModel is
		// 1. In every other case both values are sent unchecked.
		if (extendFlag == 'P') {
			if (encAlgModel == 1) {
				if (iv == null || (iv.length() != 16 && iv.length() != 32)) {
					log.error("Length of parameter IV <%d> Invlvalid.", iv == null ? 0 : iv.length());
					throw new TAException("Length of parameter IV <%d> Invlvalid.", iv == null ? 0 : iv.length());
				}
				
				// 密钥校验值右补 '0' 到 16 的整数倍
				String strKvDiff = "";
				String strKvRand = "0000000000000000";
				// The check value is padded on the right with '0' to a multiple of 16 and must end
				// up exactly 16 characters long. For example, "ABCDEF" becomes "ABCDEF0000000000".
				int len = 16 - keyCv.length() % 16;
				if (len != 16) {
					strKvDiff = strKvRand.substring(0, len);
				}
				keyCv = keyCv + strKvDiff;
				if (keyCv == null || keyCv.length() != 16) {
					log.error("Value of parameter KEYCV <%s> Invalid.", keyCv);
					throw new TAException("Value of parameter KEYCV <%s> Invalid.", keyCv);
				}
			}
		}
		
        Bytes writeBuff = null;
        byte[] buff = null;
        byte[] resp = null;

        // 会话密钥分散因子或加密随机数  --> sessionKey
        String sessionKey;
        // Only session key types 1, 2 and 5 carry factor data on the wire. Types 0, 3 and 4 send
        // an empty field even if sessionKeyFactor is given.
        switch (sessionKeyType) {
        case 1:
        case 2:
        case 5:
            sessionKey = sessionKeyFactor;
            break;
        default:
            sessionKey = "";
            break;
        }

        /*
         * 导入密钥的存储标识为 'K' 时附加分散系数、别名长度和别名
         */
        String strImporKeyStoreFlag = "";
        String strExpDisParam = "";
        String strLabelAndLenParam = "";
        String strImporKeyStoreFlagTail = "";
        // For store flag 'K', the flag, a four-digit series, a two-digit decimal label length and
        // then the label are appended in that order. For any other flag, all four pieces stay
        // empty.
        switch (imporKeyStoreFlag) {
        case 'K':
            strImporKeyStoreFlag  =  String.valueOf(imporKeyStoreFlag);
            strExpDisParam = String.format("%04d", exporKeyDisperSeries);
            strLabelAndLenParam = imporKeyLabel;
            strImporKeyStoreFlagTail =  String.format("%02d", imporKeyLabel.length());
            break;
            
        default:
            break;
        }
        
        // Extend flag 'P' appends the flag, a two-hex-digit IV type, the IV and the check value to
        // the basic message. Without 'P', the message ends at the key head.
        if (extendFlag == 'P') {
            /*
             * 扩展标志为 'P' 时附加 IV 类型、IV 和密钥校验值
             */
            writeBuff = SJJ1310.Commands.CommandSI.packageBuffer(
                    "%02d%03X%s%02d%s%02d%s%03X%c%04X%s%s%s%s%s%02X%s%c%02X%s%s",
                    encAlgModel,
                    proKeyType,
                    strProKey,
                    proKeyDisperFactor.length() / 32,
                    proKeyDisperFactor,
                    sessionKeyType,
                    sessionKey,
                    imporKeyType,
                    imporKeyFlag,
                    imporKeyCipher.length() / 2, 
                    imporKeyCipher,
                    strImporKeyStoreFlag,
                    strExpDisParam,
                    strImporKeyStoreFlagTail,
                    strLabelAndLenParam,
                    keyHead.length() / 2,
                    keyHead,
                    extendFlag,
                    ivType,
                    iv,
                    keyCv);
        } else {
            writeBuff = SJJ1310.Commands.CommandSI.packageBuffer("%02d%03X%s%02d%s%02d%s%03X%c%04X%s%s%s%s%s%02X%s",
                    encAlgModel,
                    proKeyType,
                    strProKey,
                    proKeyDisperFactor.length() / 32,
                    proKeyDisperFactor,
                    sessionKeyType,
                    sessionKey,
                    imporKeyType,
                    imporKeyFlag,
                    imporKeyCipher.length() / 2,
                    imporKeyCipher,
                    strImporKeyStoreFlag,
                    strExpDisParam,
                    strImporKeyStoreFlagTail,
                    strLabelAndLenParam,
                    keyHead.length() / 2,
                    keyHead);
        }
        
        buff = writeBuff.getBytes();
        resp = comm.buffSwap(buff);
        
        int returnCode = SJJ1310.Commands.CommandSI.checkResponse(resp);
        if (returnCode != 0) {
            log.error(SJJ1310.ErrorCodes.getInstance(returnCode), "Failed.");
            log.debug("Message %s", buff);
            log.debug("Response %s", resp);
            throw new TAException(SJJ1310.ErrorCodes.getInstance(returnCode), "Failed.");
        }
        
        String[] strResult = new String[2];

        Bytes hands = new Bytes(resp);
        hands.setOffset(4);
        // As in the transfer-key import, the final 16 characters form the second value and
        // everything between the header and them forms the first. Here the first value is only
        // checked for null, not for length.
        strResult[0] = hands.ReadString(hands.remainLength() - 0x10);
        if (strResult[0] == null) {
            log.error("Response Buffer abnormal.");
            log.debug("Message %s", buff);
            log.debug("Response %s", resp);
            throw new TAException("Response Buffer abnormal.");
        } else {
            strResult[1] = hands.ReadString();
            if (strResult[1] == null || strResult[1].length() != 0x10) {
                log.error("Response Buffer abnormal.");
                log.debug("Message %s", buff);
                log.debug("Response %s", resp);
                throw new TAException("Response Buffer abnormal.");
            }
        }
        return strResult;
	}

}
