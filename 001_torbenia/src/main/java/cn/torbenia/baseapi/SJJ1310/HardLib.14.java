package cn.torbenia.baseapi.SJJ1310;
import cn.torbenia.duty.ErrorCodes;
import cn.torbenia.duty.drivers.SJJ1310;
import cn.torbenia.exceptions.TAException;
import cn.torbenia.structures.Bytes;

import java.util.ArrayList;

/**
 * SJJ1310接口库<br>
 * 继承自baseapi.HardLib<hr>
 * 
 */
public class HardLib extends cn.torbenia.baseapi.HardLib{
    
	/**
	 算法代码<br>
	*/
	protected enum TransformAlg {
		TA_SM3(0x00), TA_SHA1(0x01), TA_SHA256(0x02), 
		TA_HMAC_SM3(0x03), TA_HMAC_SHA1(0x04), TA_HMAC_SHA256(0x05), 
		TA_SM4_CBC_MAC(0x06), TA_NOTRANSFORM(0x09);
	
		int value;
		TransformAlg(int value) {
			this.value = value;
		}
		
		/**
		 * 判断代码是否存在枚举类型中
		 * @param c 代码
		 * @return 存在:true 不存在:false
		 */
		static boolean has(int c) {
			TransformAlg[] arr = values();
    	for(TransformAlg obj : arr){
        if (c == obj.value) return true;  
    	}
    	return false;
		}
	}
	
  /**
	 因子类型组合<br>
	*/
	private enum FCT {
		T(0x01), C(0x02), Q(0x04);
	
		int value;
		
		FCT(int value) {
			this.value = value;
		}

		/**
		 * 判断值组合是否存在枚举类型中
		 * @param combination 值组合
		 * @return 存在:true 不存在:false
		 */
		static boolean suportable(int combination) {
			// A combination passes only if it includes T or C; Q alone (0x04) is rejected, while
			// higher bits outside T, C and Q are not checked here.
			if ((T.value & combination) <= 0 && (C.value & combination) <= 0) return false;
			return true;
		}
		
		/**
		 * 将值组合转化为HSM类型
		 * @param combination 值组合
		 * @return HSM类型[1..6]，不支持的组合为0
		 */
		static int toHsmType(int combination) {
			// Returns 0 for any combination not listed, including ones carrying bits beyond T, C
			// and Q, and that 0 is still written into the request.
			int r = 0;
			
			if (combination == T.value) { //T
				r = 0x01;
			} else if (combination == C.value) { //C 
				r = 0x02;
			} else if (combination == (T.value | C.value)) {  //T + C 
				r= 0x03;
			} else if (combination == (T.value | Q.value)) { //T + Q
				r = 0x04;
			} else if (combination == (C.value | Q.value)) { //C + Q 
				r = 0x05;
			} else if (combination == (T.value | C.value | Q.value)) { //T + C + Q 
				r = 0x06;
			}
			
			return r;
		}
		
	}
	
	/**
	 F8 - 口令验证<br>
	 @param keyType  密钥类型
	 @param key      密钥
	 @param deriveFactor 密钥分散因子
	 @param transformAlg 变换算法标识
	 @param transformFactor 变换因子
	 @param transformIV 变换IV
	 @param keyUsage 密钥使用类型
	 @param factorCombinationType 动态口令因子类型组合
	 @param timeWindow 时间同步窗口
	 @param timeCycleFlag 时间因子标识
	 @param timeFactor 时间因子
	 @param timeCycle 时间因子周期
	 @param timeOffset 时间偏移量
	 @param eventWindow 事件同步窗口
	 @param eventFactor 事件因子
	 @param challengeFactor 挑战因子
	 @param macFlagCipher MAC标识
	 @param macIvCipher MAC的IV
	 @param macCipher MAC因子
	 @param seedCipher 种子密码
	 @param padFlag 种子补位标识
	 @param otp OTP值
	 
	 @return [返回值数组]<br>
         	[0]：时间同步偏移值<br>
         	[1]：事件同步偏移值<br>
	 */
	public ArrayList<Integer> F8_verifyOtp(int keyType, Object key, String deriveFactor, 
		int transformAlg, byte[] transformFactor, String transformIV, 
		int keyUsage, int factorCombinationType, int timeWindow, int timeCycleFlag,
		String timeFactor, int timeCycle, int timeOffset, int eventWindow, String eventFactor, 
		String challengeFactor, int macFlagCipher, String macIvCipher, String macCipher, 
		String seedCipher, int padFlag, String otp) throws TAException {
		Bytes buff;
		byte[] send, recv;
		int ret = 0;
		String strKey = null;
		String macIv = null;
		int deriveFactorNum = 0;

		// KeyType valid check
		if (!SJJ1310.KeyType.hasValue(keyType)) {
			log.error(ErrorCodes.FRMERR_PARAMETER_VALUE, 
				String.format("Value of parameter keyType <%#X> Invalid.", keyType));
			throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE, 
				String.format("Value of parameter keyType <%#X> Invalid.", keyType));
		}
		
		// Key valid check
		if (key instanceof Integer) {
			if (((Integer) key) > 2048 || ((Integer) key) < 1) {
				log.error(ErrorCodes.FRMERR_PARAMETER_VALUE, 
					"Value of parameter key Invalid, between '+SJJ1310.MININDEX_SYMMKEY+' and '2048'");
				throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE,
					"Value of parameter key Invalid, between '+SJJ1310.MININDEX_SYMMKEY+' and '2048'");
			}
			// An integer key is turned into an index label of the form K plus four digits, so 7
			// becomes K0007.
			strKey = String.format("K%04d", (Integer) key);
		} else if (key instanceof String) {
			strKey = (String) key;
		} else {
			log.error("Type of parameter srcKey Invalid, 'int' or 'String'.");
			throw new TAException(
				"Type of parameter rsaKey Invalid, 'int' or 'String'."); 
		}
	
		// 密钥分散因子校验
		if (deriveFactor != null) {
			// Each derive factor is 32 hex characters, so the count is length/32, from 0 to 8; 96
			// characters give 3 factors.
			deriveFactorNum = deriveFactor.length()/32;
			if (deriveFactor.length()%32 != 0 || deriveFactorNum > 8) {
				log.error(ErrorCodes.FRMERR_PARAMETER_VALUE, 
					String.format("Length of deriveFactor <%d> Invalid.", 
						deriveFactor.length())); 
				throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE, 
					String.format("Length of deriveFactor <%d> Invalid.", 
						deriveFactor.length())); 
			}
		} else {
			// A null deriveFactor becomes an empty string so the %s field in the request writes
			// nothing while the count field writes 00.
			deriveFactor = ""; 
		}
	  
		// 变换算法标识校验
		if (!TransformAlg.has(transformAlg)) {
			log.error(ErrorCodes.FRMERR_PARAMETER_VALUE, 
				String.format("Value of transformAlg <%d> Invalid.", 
					transformAlg)); 
			throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE,
				String.format("Value of transformAlg <%d> Invalid.", 
					transformAlg)); 
		}
		
		// The transform factor and IV are only checked and sent when a transform is requested;
		// with TA_NOTRANSFORM they are ignored.
		if (transformAlg != TransformAlg.TA_NOTRANSFORM.value) {
			if (transformFactor == null || 
				transformFactor.length < 1 || transformFactor.length > 1024) { 
				log.error(ErrorCodes.FRMERR_PARAMETER_VALUE, "Parameter transformFactor <" + 
	    		transformFactor + "> Invalid.");
				throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE, "Parameter transformFactor <" +
      		transformFactor + "> Invalid."); 
      }
  	
			//SM4-CBC-MAC算法 则变化因子IV必须存在
			if (transformAlg == TransformAlg.TA_SM4_CBC_MAC.value && 
				(transformIV == null || transformIV.length() != 32)) { 
		    log.error(ErrorCodes.FRMERR_PARAMETER_VALUE, "Parameter transformIV <" + 
		    	transformIV + "> Invalid.");
				throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE, "Parameter transformIV <" + 
		      transformIV + "> Invalid."); 
	  	}
		}
	
		// 动态口令因子类型组合校验
		if (!FCT.suportable(factorCombinationType)) {
			log.error(ErrorCodes.FRMERR_PARAMETER_VALUE, 
				String.format("Value of factorCombinationType <%#02X> Invalid.",
					factorCombinationType)); 
			throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE, 
				String.format("Value of factorCombinationType <%#02X> Invalid.", 	
					factorCombinationType)); 
    }
  	
		// 时间因子校验
		if ((factorCombinationType & FCT.T.value) > 0) {	
			// Window limits fit the request fields: the time window is written in three decimal
			// digits and the time cycle in two.
			if (timeWindow < 0 || timeWindow > 127) { 
				log.error(ErrorCodes.FRMERR_PARAMETER_VALUE, 
					String.format("Value of timeWindow <%d> Invalid.", 
						timeWindow)); 
				throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE, 
					String.format("Value of timeWindow <%d> Invalid.", 
						timeWindow)); 
	  	}
			
			if (timeFactor == null || timeFactor.length() != 16) { 
		    log.error(ErrorCodes.FRMERR_PARAMETER_VALUE, 
		    	"Value of timeFactor <"+ timeFactor + "> Invalid.");
				throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE,
					"Value of timeFactor <"+ timeFactor + "> Invalid."); 
			}
		
			// The time cycle is only checked and sent when timeCycleFlag is 1; other flag values
			// skip the cycle field entirely.
			if (timeCycleFlag == 1 && (timeCycle < 1 || timeCycle > 60)) { 
		    log.error(ErrorCodes.FRMERR_PARAMETER_VALUE, 
		    	"Value of timeCycle <"+ timeCycle + "> Invalid.");
				throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE,
					"Value of timeCycle <"+ timeCycle + "> Invalid."); 
			}
		}
		
		// 事件数因子校验
		if ((factorCombinationType & FCT.C.value) > 0) {
			// The event window is written in three decimal digits and the event factor must be
			// exactly 8 characters.
			if (eventWindow < 0 || eventWindow > 10) { 
				log.error(ErrorCodes.FRMERR_PARAMETER_VALUE, 
					String.format("Value of timeWindow <%d> Invalid.", 
						eventWindow)); 
				throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE, 
					String.format("Value of timeWindow <%d> Invalid.", 
						eventWindow)); 
	  	}
	  	
			if (eventFactor == null || eventFactor.length() != 8) { 
		    log.error(ErrorCodes.FRMERR_PARAMETER_VALUE, 
		    	"Value of eventFactor <"+ eventFactor + "> Invalid.");
				throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE,
					"Value of eventFactor <"+ eventFactor + "> Invalid."); 
			}	
		}
	
		// 挑战因子校验
		if ((factorCombinationType & FCT.Q.value) == FCT.Q.value) {
			// The challenge length goes into a four-digit field ahead of the challenge itself.
			if (challengeFactor == null || challengeFactor.length() < 4 || challengeFactor.length() > 255) { 
		    log.error(ErrorCodes.FRMERR_PARAMETER_VALUE, 
		    	"Value of challengeFactor <"+ challengeFactor + "> Invalid.");
				throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE,
					"Value of challengeFactor <"+ challengeFactor + "> Invalid."); 
			}	
		}
		
		//22-鉴别数据-MAC标识
		switch(macFlagCipher) {		
			// With no MAC both MAC fields are sent as empty strings, so the request carries only
			// the flag.
			case 0:
				macIvCipher = new String();
				macIv = new String();
			break;
			
			case 1:
				if (macIvCipher != null && macIvCipher.length() == 32) {
					if (macCipher != null && macCipher.length() >= 4) {
						// The IV is the first 32 hex characters of macCipher, padded on the right
						// with '0' when shorter; a 20-character macCipher gives its 20 characters
						// plus twelve zeros.
						macIv = (macCipher + "00000000000000000000000000000000").substring(0, 32);	
						//取文件MAC密钥密文前16字节作为IV
					} else {
						log.error(ErrorCodes.FRMERR_PARAMETER_VALUE, 
							String.format("Value of parameter macCipher  <%s> Invalid.", macCipher));
						throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE, 
							String.format("Value of parameter macCipher  <%s> Invalid.", macCipher));
					}
				} else {
					log.error(ErrorCodes.FRMERR_PARAMETER_VALUE, 
						String.format("Value of parameter macIvCipher  <%s> Invalid.", macIvCipher));
					throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE, 
						String.format("Value of parameter macIvCipher  <%s> Invalid.", macIvCipher));
				}
			break;
			
			default:
				log.error(ErrorCodes.FRMERR_PARAMETER_VALUE, 
					String.format("Value of parameter macFlagCipher  <%d> Invalid.", macFlagCipher));
				throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE, 
					String.format("Value of parameter macFlagCipher  <%d> Invalid.", macFlagCipher));	
		} //22-鉴别数据-MAC标识
	
		// The seed is sent as hex with a byte count of length/2 in three decimal digits, so its
		// length must be even.
		if (seedCipher == null || seedCipher.length()%2 != 0) {
			log.error(ErrorCodes.FRMERR_PARAMETER_VALUE, 
				"Value of seedCipher <" + seedCipher + "> Invalid.");
			throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE, 
				"Value of seedCipher <" + seedCipher + "> Invalid.");
		} 
	
		// Only the shown condition applies: a value is rejected only when it satisfies every
		// clause at once.
		if (padFlag < 0 && padFlag > 5 && padFlag < 10 && padFlag > 11) { 
    	log.error(ErrorCodes.FRMERR_PARAMETER_VALUE, 
    		String.format("Value of parameter padFlag <%d> Invalid.", padFlag));
			throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE,
				String.format("Value of parameter padFlag <%d> Invalid.", padFlag)); 
		}
		
		//OTP长度限制为4到10位
		if (otp.length() > 10 || otp.length() < 4) {
			log.error(ErrorCodes.FRMERR_PARAMETER_LENGTH, 
				String.format("Length of parameter otp <%d> Invalid.", otp.length()));
			throw new TAException(ErrorCodes.FRMERR_PARAMETER_LENGTH, 
				String.format("Length of parameter otp <%d> Invalid.", otp.length()));
		}
		
		// Build message buffer	
		buff = SJJ1310.Commands.CommandF8.packageBuffer("%03X%s%02X%s%01X", keyType, strKey, deriveFactorNum, deriveFactor, transformAlg);
		// Field order here must match the order of the checks above: transform data, usage and
		// combination type, then time, event and challenge sections, then MAC, seed and OTP.
		if (transformAlg != TransformAlg.TA_NOTRANSFORM.value) {
			buff.writeString("%04d", transformFactor.length);
			buff.appendBuffer(transformFactor);
			if (transformAlg == TransformAlg.TA_SM4_CBC_MAC.value) {
		  		buff.writeString(transformIV);
      }
		}
		buff.writeString("%01X%01X", keyUsage, FCT.toHsmType(factorCombinationType));
		if ((factorCombinationType & FCT.T.value) == FCT.T.value) {
			buff.writeString("%03d%01d%s", timeWindow, timeCycleFlag, timeFactor);
			if(timeCycleFlag == 1) {
				buff.writeString("%02d",timeCycle);
			}
			
			//SJJ1310规范  3-特征数据-[时间偏移量]
			if(timeOffset < 0){
				// A negative offset is sent as its magnitude plus 1000 and a positive one as
				// itself plus 2000, so sign travels in the thousands digit of a four-digit field:
				// -15 becomes 1015, 15 becomes 2015, and zero stays 0000.
				timeOffset = timeOffset*-1+1000;
			}else if(timeOffset > 0){
				timeOffset += 2000;
			}

			buff.writeString("%04d", timeOffset);
		}
		if ((factorCombinationType & FCT.C.value) == FCT.C.value) {
			buff.writeString("%03d%s", eventWindow, eventFactor);
		}
		if ((factorCombinationType & FCT.Q.value) == FCT.Q.value) {
			buff.writeString("%04d%s", challengeFactor.length(), challengeFactor);
		}
		buff.writeString("%02X%s%s%03d%s%02X%02d%s", macFlagCipher, 
			macIvCipher, macIv, seedCipher.length()/2, seedCipher, padFlag, otp.length(), otp);

		//Send command
		send = buff.getBytes();
		recv = comm.buffSwap(send);
			
		//Parse response
		ret = SJJ1310.Commands.CommandF8.checkResponse(recv);
  	if (ret != 0) {
  		log.error(SJJ1310.ErrorCodes.getInstance(ret), "Failed.");
			log.debug("Message %s", send);
			log.debug("Response %s", recv);
			throw new TAException(SJJ1310.ErrorCodes.getInstance(ret), "Failed.");
		}
		
		ArrayList<Integer> timeOffsetArray = new ArrayList<>();
	
		Bytes buff2 = new Bytes(recv);

		//跳过响应头4字节
		buff2.setOffset(4);	
		
		//读取时间同步偏移值
		switch(buff2.ReadInteger(1)) {
			case 0:
				timeOffsetArray.add(0);
			break;
			case 1:
				int timeOffsetPosit = buff2.ReadInteger(3);
				// A negative magnitude means the three digits could not be read; ret is 0 at this
				// point, so the error code passed on is the success code.
				if(timeOffsetPosit < 0) {
					log.error(SJJ1310.ErrorCodes.getInstance(ret), "Failed.");
					log.debug("Message %s", send);
					log.debug("Response %s", recv);
					throw new TAException(SJJ1310.ErrorCodes.getInstance(ret), "Failed.");
				}
				timeOffsetArray.add(timeOffsetPosit);
			break;
			case 2:
				int timeOffsetNegativ = buff2.ReadInteger(3);
				if(timeOffsetNegativ < 0) {
					log.error(SJJ1310.ErrorCodes.getInstance(ret), "Failed.");
					log.debug("Message %s", send);
					log.debug("Response %s", recv);
					throw new TAException(SJJ1310.ErrorCodes.getInstance(ret), "Failed.");
				}
				// The magnitude is negated for flag 2, so the caller receives a signed offset.
				timeOffsetArray.add(timeOffsetNegativ*-1);	
			break;
			default:
				// Parse response failed
				log.error(ErrorCodes.FRMERR_FAILED, "Parse response failed.");
				log.debug("Response %s", recv);
				throw new TAException(ErrorCodes.FRMERR_FAILED, "Parse response failed.");
		} //读取时间同步偏移值
		
		//读取事件同步偏移值
		switch(buff2.ReadInteger(1)) {
			case 0:
				// The event offset is added to the same list, making it always index 1 after the
				// time offset at index 0.
				timeOffsetArray.add(0);
			break;
			case 1:
				int timeOffsetPosit = buff2.ReadInteger(3);
				if(timeOffsetPosit < 0) {
					log.error(SJJ1310.ErrorCodes.getInstance(ret), "Failed.");
					log.debug("Message %s", send);
					log.debug("Response %s", recv);
					throw new TAException(SJJ1310.ErrorCodes.getInstance(ret), "Failed.");
				}
				timeOffsetArray.add(timeOffsetPosit);
			break;
			case 2:
				int timeOffsetNegativ = buff2.ReadInteger(3);
				if(timeOffsetNegativ < 0) {
					log.error(SJJ1310.ErrorCodes.getInstance(ret), "Failed.");
					log.debug("Message %s", send);
					log.debug("Response %s", recv);
					throw new TAException(SJJ1310.ErrorCodes.getInstance(ret), "Failed.");
				}
				timeOffsetArray.add(timeOffsetNegativ*-1);	
			break;
			default:
				// Parse response failed
				log.error(ErrorCodes.FRMERR_FAILED, "Parse response failed.");
				log.debug("Response %s", recv);
				throw new TAException(ErrorCodes.FRMERR_FAILED, "Parse response failed.");
		} //读取事件同步偏移值

		return timeOffsetArray;
	}
		
  /**
	 G1 - 导出3个密钥密文及校验值<br>
	 @param encAlgModel 加密算法模式
	 @param proKey 代理密钥索引或密钥标签
	 @param exportKey 待导出密钥
	 @param keyData 密钥数据
	 @param cardCounter 计数器
	
	 @return [返回值数组]<br>
	 	[i][0]：密钥密文<br>
	 	[i][1]：校验值<br>
	*/
	public String[][] G1_exportThreeKey(int encAlgModel, Object proKey, Object exportKey, 
		String keyData, String cardCounter) throws TAException {
		Bytes buff;
		byte[] send, recv;
		int ret = 0;
		String strProKey = null;
		String strExportKey = null;
  	
  	// encAlgModel valid check
  	if (encAlgModel > 2) {
			log.error("Value of parameter encAlgModel <%d> Invalid.", 
				encAlgModel);
			throw new TAException("Value of parameter encAlgModel <%d> Invalid.", 
				encAlgModel);
  	}

  	// proKey valid check  	
  	if (proKey instanceof Integer) {
			if (((Integer) proKey) > 2048 || ((Integer) proKey) < 1) {
				log.error("Value of parameter proKey Invalid, between '1' and '2048'");
				throw new TAException("Value of parameter proKey Invalid, between '1' and '2048'");
			}
			strProKey = String.format("K%04d", (Integer) proKey);
  	} else if (proKey instanceof String) {
			strProKey = (String) proKey;
  	} else {
			log.error("Type of parameter proKey Invalid, 'int' or 'String'.");
	  	throw new TAException("Type of parameter proKey Invalid, 'int' or 'String'."); 
  	}
  
  	// exportKey valid check
  	if (exportKey instanceof Integer) {
			if (((Integer) exportKey) > 2048 || ((Integer) exportKey) < 1) {
				log.error("Value of parameter exportKey Invalid, between '1' and '2048'");
				throw new TAException("Value of parameter exportKey Invalid, between '1' and '2048'");
			}
			strExportKey = String.format("K%04d", (Integer) exportKey);
  	} else if (exportKey instanceof String) {
			strExportKey = (String) exportKey; 
  	} else {
			log.error("Type of parameter exportKey Invalid, 'int' or 'String'.");
	  	throw new TAException("Type of parameter exportKey Invalid, 'int' or 'String'."); 
  	}
  	
  	// keyData and cardCounter are dereferenced without a null check, so a null argument throws
  	// NullPointerException.
  	if (keyData.length() != 12) {
	    log.error("Length of parameter keyData <%d> Invalid.", 
	    	keyData.length());
			throw new TAException("Length of parameter keyData <%d> Invalid.", 
				keyData.length()); 
  	}
  	
  	if (cardCounter.length() != 4) {
	    log.error("Kength of parameter cardCounter <%d> Invalid.", 
	    	cardCounter.length());
			throw new TAException("Length of parameter cardCounter <%d> Invalid.", 
				cardCounter.length()); 
  	}

  	// Build message buffer
		buff = SJJ1310.Commands.CommandG1.packageBuffer("%02d%s%s%s%s",
			encAlgModel, strProKey, strExportKey, 
				keyData, cardCounter);

		//Send command
		send = buff.getBytes();
		recv = comm.buffSwap(send);
			
		//Parse response
		ret = SJJ1310.Commands.CommandG1.checkResponse(recv);
  	if (ret != 0) {
  		log.error(SJJ1310.ErrorCodes.getInstance(ret), "Failed.");
			log.debug("Message %s", send);
			log.debug("Response %s", recv);
			throw new TAException(SJJ1310.ErrorCodes.getInstance(ret), "Failed.");
		}
		
		// Three keys are always read, each as a 32-character ciphertext followed by a 16-character
		// check value, for 144 characters after the 4-byte header.
		String[][] key_kcv = new String[3][2];

		//Build response buffer
		buff = new Bytes(recv);

		//跳过响应头4字节
		buff.setOffset(4);	
		for (int i = 0; i <= 2; i++) {
		  key_kcv[i][0] = buff.ReadString(32);
		  // A short read returns fewer characters, which marks a truncated response and is
		  // rejected instead of returning partial keys.
		  if (key_kcv[i][0].length() != 32) {
		  	log.error("Response Buffer abnormal.");
				log.debug("Message %s", send);
				log.debug("Response %s", recv);
				throw new TAException("Response Buffer abnormal.");
		  }
		  key_kcv[i][1] = buff.ReadString(16);
		  if (key_kcv[i][1].length() != 16) {
		  	log.error("Response Buffer abnormal.");
				log.debug("Message %s", send);
				log.debug("Response %s", recv);
				throw new TAException("Response Buffer abnormal.");
		  }
  	}
  	
		return key_kcv;
	}
  
}// end of class HardLib
