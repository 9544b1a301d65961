package cn.torbenia.baseapi.SJJ1310;
import cn.torbenia.duty.ErrorCodes;
import cn.torbenia.duty.drivers.SJJ1310;
import cn.torbenia.exceptions.TAException;
import cn.torbenia.structures.Bytes;

public class HardLib extends cn.torbenia.baseapi.HardLib {

	/*
	 * 根据ISO9564标准给定的PIN块加密算法， 将PIN块由源密钥加密变换为目的密钥加密。参看SJJ1310标准。
	 */

	public String S7_numberPINBLOCKEnc(int srcKeyType, Object srcKey,
			int srcKeyDisperSeries, String srcKeyDisperFactor,
			int srcKeySessionAlg, String srcKeySessionFactor, int tarKeyType,
			Object tarKey, int tarKeyDisperSeries, String tarKeyDisperFactor,
			int tarKeySessionAlg, String tarKeySessionFactor, int maxPinLength,
			String srcPinBlockCipher, int srcPinBlockFormat, String srcId,
			int tarPinBlockFormat, String tarId) throws TAException {

		if (!SJJ1310.KeyType.hasValue(srcKeyType)) {
			log.error("Value of parameter srcKeyType <%#X> Invalid.",
					srcKeyType);
			throw new TAException(
					"Value of parameter srcKeyType <%#X> Invalid.", srcKeyType);
		}

		String srcKeySample = null;

		if (srcKey instanceof Integer) {
			if (((Integer) srcKey) > 2048 || ((Integer) srcKey) < 1) {
				log.error(
						"Value of parameter srcKey Invalid, between '1' and '2048'",
						new Object[] {});
				throw new TAException(
						"Value of parameter srcKey Invalid, between '1' and '2048'");
			}
			// An index key is written as 'K' plus four digits, for example 7 becomes "K0007". A
			// String key is passed through unchanged.
			srcKeySample = String.format("K%04d", (Integer) srcKey);
		} else if (srcKey instanceof String) {
			srcKeySample = (String) srcKey;
		} else {
			log.error("Type of parameter srcKey Invalid, 'int' or 'String'.",
					new Object[] {});
			throw new TAException(
					"Type of parameter srcKey Invalid, 'int' or 'String'.");
		}

		// Only the upper bound is checked, so a negative series still passes and is formatted as
		// hex.
		if (srcKeyDisperSeries > 8) {
			log.error("Value of parameter srcKeyDisperSeries <%d> Invalid.",
					srcKeyDisperSeries);
			throw new TAException(
					"Value of parameter srcKeyDisperSeries <%d> Invalid.",
					srcKeyDisperSeries);
		}

		// A disperse factor must be empty or exactly 16 characters. An empty factor adds nothing
		// to the message.
		if (srcKeyDisperFactor.length() != 16
				&& srcKeyDisperFactor.length() != 0) {
			log.error(
					"Length of parameter srcKeyDisperFactor <%d> Invalid.",
					srcKeyDisperFactor.length());
			throw new TAException(
					"Length of parameter srcKeyDisperFactor <%d> Invalid.",
					srcKeyDisperFactor.length());
		}

		if (srcKeySessionAlg > 4) {
			log.error("Value of parameter srcKeySessionAlg <%d> Invalid.",
					srcKeySessionAlg);
			throw new TAException(
					"Value of parameter srcKeySessionAlg <%d> Invalid.",
					srcKeySessionAlg);
		}

		// The command fields are written in a fixed order: key type as three hex digits, key,
		// disperse series as two hex digits, disperse factor, then session algorithm. The session
		// factor is appended only for algorithms 1 and 2, so the field order must match the device
		// layout.
		Bytes message = SJJ1310.Commands.CommandS7.packageBuffer("%03x%s%02x%s%02x", srcKeyType,
				srcKeySample, srcKeyDisperSeries, srcKeyDisperFactor,
				srcKeySessionAlg);
		if (srcKeySessionAlg == 1 || srcKeySessionAlg == 2) {
			// The check uses integer division, so a factor of length 4 or 5 passes, since both
			// give 2 when halved.
			if ((srcKeySessionFactor.length() / 2) != 2) {
				log.error(
						"Length of parameter srcKeySessionFactor <%d> Invalid.",
						srcKeySessionFactor.length());
				throw new TAException(
						"Length of parameter srcKeySessionFactor <%d> Invalid.",
						srcKeySessionFactor.length());
			}
			message.writeString(srcKeySessionFactor);
		}

		if (!SJJ1310.KeyType.hasValue(tarKeyType)) {
			log.error("Value of parameter tarKeyType <%#X> Invalid.", tarKeyType);
			throw new TAException(
					"Value of parameter tarKeyType <%#X> Invalid.", tarKeyType);
		}

		String tarKeySample = null;

		if (tarKey instanceof Integer) {
			if (((Integer) tarKey) > 2048 || ((Integer) tarKey) < 1) {
				log.error(
						"Value of parameter tarKey Invalid, between '1' and '2048'",
						new Object[] {});
				throw new TAException(
						"Value of parameter tarKey Invalid, between '1' and '2048'");
			}
			tarKeySample = String.format("K%04d", (Integer) tarKey);
		} else if (tarKey instanceof String) {
			tarKeySample = (String) tarKey;
		} else {
			log.error("Type of parameter tarKey Invalid, 'int' or 'String'.",
					new Object[] {});
			throw new TAException(
					"Type of parameter tarKey Invalid, 'int' or 'String'.");
		}

		// The target key fields start only after the source session factor, if any, so this write
		// must stay after the source block.
		message.writeString("%03x%s", tarKeyType, tarKeySample);

		// The target series is capped at 3, while the source series may go up to 8.
		if (tarKeyDisperSeries > 3) {
			log.error("Value of parameter tarKeyDisperSeries <%d> Invalid.",
					tarKeyDisperSeries);
			throw new TAException(
					"Value of parameter tarKeyDisperSeries <%d> Invalid.",
					tarKeyDisperSeries);
		}
		message.writeString("%02x", tarKeyDisperSeries);

		if (tarKeyDisperFactor.length() != 16
				&& tarKeyDisperFactor.length() != 0) {
			log.error(
					"Length of parameter tarKeyDisperFactor <%d> Invalid.",
					tarKeyDisperFactor.length());
			throw new TAException(
					"Length of parameter tarKeyDisperFactor <%d> Invalid.",
					tarKeyDisperFactor.length());
		}
		message.writeString(tarKeyDisperFactor);

		if (tarKeySessionAlg > 4) {
			log.error("Value of parameter tarKeySessionAlg <%d> Invalid.",
					tarKeySessionAlg);
			throw new TAException(
					"Value of parameter tarKeySessionAlg <%d> Invalid.",
					tarKeySessionAlg);
		}

		message.writeString("%02x", tarKeySessionAlg);

		if (tarKeySessionAlg == 1 || tarKeySessionAlg == 2) {
			if ((tarKeySessionFactor.length() / 2) != 2) {
				log.error(
						"Length of parameter tarKeySessionFactor <%d> Invalid.",
						tarKeySessionFactor.length());
				throw new TAException(
						"Length of parameter tarKeySessionFactor <%d> Invalid.",
						tarKeySessionFactor.length());
			}
			message.writeString(tarKeySessionFactor);
		}

		// Only 12 is accepted; it is written as the two-digit field "12".
		if (maxPinLength != 12) {
			log.error("Value of parameter maxPINLength <%d> Invalid.",
					maxPinLength);
			throw new TAException(
					"Value of parameter maxPINLength <%d> Invalid.",
					maxPinLength);
		}
		message.writeString("%02d", maxPinLength);
		// The ciphertext length must be a multiple of 16 characters. An empty string passes this
		// check.
		if (srcPinBlockCipher.length() % 16 != 0) {
			log.error(
					"Length of parameter srcPINBLOCKCipher <%d> Invalid.",
					srcPinBlockCipher.length());
			throw new TAException(
					"Length of parameter srcPINBLOCKCipher <%d> Invalid.",
					srcPinBlockCipher.length());
		}
		message.writeString(srcPinBlockCipher);

		if (srcPinBlockFormat > 99) {
			log.error(
					"Value of parameter srcPINBLOCKFormat <%d> Invalid.",
					srcPinBlockFormat);
			throw new TAException(
					"Value of parameter srcPINBLOCKFormat <%d> Invalid.",
					srcPinBlockFormat);
		}
		message.writeString("%02d", srcPinBlockFormat);

		String tempSrcId = null;
		// Format 4 takes an 18-character id; a shorter one is right-padded with 'F' to 18, e.g. a
		// 15-character id gets "FFF" appended. An 18-character id is passed through as is, and a
		// longer one is rejected.
		if (srcPinBlockFormat == 4) {
			if (srcId.length() == 18) {
				tempSrcId = srcId;
			} else if (srcId.length() < 18) {
				String tempString = "";
				for (int i = 0; i < 18 - srcId.length(); ++i) {
					tempString += 'F';
					tempSrcId = srcId + tempString;
				}
			} else {
				log.error("Length of parameter srcId <%d> Invalid.",
						srcId.length());
				throw new TAException(
						"Length of parameter srcId <%d> Invalid.",
						srcId.length());
			}
		} else {
			// Every format other than 4 needs an id of exactly 12 characters, with no padding.
			if (srcId.length() != 12) {
				log.error("Length of parameter srcId <%d> Invalid.", srcId.length());
				throw new TAException("Length of parameter srcId <%d> Invalid.", srcId.length());
			}
			tempSrcId = srcId;
		}
		message.writeString(tempSrcId);

		if (tarPinBlockFormat > 99) {
			log.error("Value of parameter tarPINBLOCKFormat <%d> Invalid.", tarPinBlockFormat);
		
			throw new TAException("Value of parameter tarPINBLOCKFormat <%d> Invalid.", tarPinBlockFormat);
		}
		message.writeString("%02d", tarPinBlockFormat);
		
		String tempTarId = null;
		// The target id follows the same rule as the source id: 18 characters, right-padded with
		// 'F', for format 4, and exactly 12 otherwise.
		if (tarPinBlockFormat == 4) {
			if (tarId.length() == 18) {
				tempTarId = tarId;
			} else if (tarId.length() < 18) {
				String tempString = "";
				for (int i = 0; i < 18 - tarId.length(); ++i) {
					tempString += 'F';
					tempTarId = tarId + tempString;
				}
			} else {
				log.error("Length of parameter tarId <%d> Invalid.", tarId.length());
				throw new TAException(
						"Length of parameter tarId <%d> Invalid.", tarId.length());
			}
		} else {
			if (tarId.length() != 12) {
				log.error(
						"Length of parameter tarId <%d> Invalid.", tarId.length());
				throw new TAException(
						"Length of parameter tarId <%d> Invalid.", tarId.length());
			}
			tempTarId = tarId;
		}
		message.writeString(tempTarId);
		byte[] cmd = message.getBytes();
		// The exchange is synchronous, and a non-zero response code is mapped to a device error
		// and thrown.
		byte[] response = this.comm.buffSwap(cmd);
		int responseCode = SJJ1310.Commands.CommandS7.checkResponse(response);
		if (responseCode != 0) {
			log.error(SJJ1310.ErrorCodes.getInstance(responseCode), "Failed.", new Object[] {});
			log.debug("Message %s", new Object[]{cmd});
			log.debug("Response %s", new Object[] {response});
			throw new TAException(SJJ1310.ErrorCodes.getInstance(responseCode), "Failed.");
		}
		
		// The reply text begins after a 4-byte header, and everything after it is returned as the
		// converted PIN block.
		Bytes buffer = new Bytes(response);
		buffer.setOffset(4);
		return buffer.ReadString();
	}
/*----------------------N5 译码公钥传送---------------------------*/
	public byte[] N5_TransferPinCipherTpk2PublicKey(Object tpkKey,String tpkPin ,int PINFormat,String PAN, int publicKeyFlag, 
			int publicKeyIndex,byte[] publicKeyCipher, byte[] publicKeyHash,byte[] publicKeyMac, int PINflag, String ID, 
			int PAddedLen, int keyUsage) throws TAException {
			
			if(tpkPin.length()==0)
			{
				log.error("Length of tpkPIN Faild.<%d>",tpkPin.length());
				throw new TAException("Length of tpkPIN Faild.<%d>",tpkPin.length());
			}

			// The PAN must be 12 or 18 characters. Its length is written ahead of it as a
			// two-digit decimal.
			if(!(PAN.length()==12||PAN.length()==18))
			{
				log.error("Length of pan Faild.<%s> must be 12N/18N",PAN);
				throw new TAException("Length of pan Faild.<%s> must be 12N/18N",PAN);
			}
		
			if(!((publicKeyFlag==1)||(publicKeyFlag==7)))
			{
				log.error("Value of Parameter publicKeyFlag Faild. <%d>",publicKeyFlag);
				throw new TAException("Value of Parameter publicKeyFlag Faild. <%d>",publicKeyFlag);
			}
			
				if(publicKeyMac.length!=4)
			{
				log.error("Length of  publicKeyMAC Faild. <%d>",publicKeyMac.length);
				throw new TAException("Length of  publicKeyMAC Faild. <%d>",publicKeyMac.length);
			}
			
			if(!((PINflag==0)||(PINflag==1)||(PINflag==10)))
			{
				log.error("Value of Parameter PINflag Faild.<%d>",PINflag);
				throw new TAException("Value of Parameter PINflag Faild.<%d>",PINflag);
			}
			
			// PINflag is already limited to 0, 1 or 10 at this point, so this length check runs
			// only for flag 0.
			if(((PINflag==0)||(PINflag==2))&&(!((ID.length()<=20)&&(ID.length()>=1))))
			{
				log.error("Length of  ID Faild. <%d>",ID.length());
				throw new TAException("Length of  ID Faild. <%d>",ID.length());
			}
			
			Bytes bytes = SJJ1310.Commands.CommandN5.packageBuffer();

			if (tpkKey instanceof Integer) {
				if (((Integer) tpkKey) > 2048 || ((Integer) tpkKey) < 1) {
					log.error("Value of parameter tpkKey Invalid, between '1' and '2048'",
							new Object[] {});
					throw new TAException(
							"Value of parameter tpkKey Invalid, between '1' and '2048'");
				}
				bytes.writeString(String.format("K%04d", (Integer) tpkKey));
				} else if (tpkKey instanceof String) {
					bytes.writeString((String) tpkKey);
					} else {
						log.error("Type of parameter tpkKey Invalid, 'int' or 'String'.",new Object[] {});
					throw new TAException("Type of parameter tpkKey Invalid, 'int' or 'String'.");
					}
			
			 // The PIN length is written as half the string length, e.g. a 16-character PIN gives
			 // "08".
			 bytes.writeString("%02d%s%02d%02d%s%02d", tpkPin.length()/2,tpkPin
					,PINFormat, PAN.length(),PAN, publicKeyFlag);
			// The public key block, the PIN flag and the ID are sent only when the index is 9999.
			// For any other index the index itself is never written.
			if(publicKeyIndex==9999)
			 { 
				
				 bytes.writeString("9999");
				 // The cipher and the hash are written back to back with no separator; the ";"
				 // comes only before the MAC.
				 bytes.writeBytes(publicKeyCipher);
					 bytes.writeBytes(publicKeyHash);
				bytes.writeString(";");
				 bytes.writeBytes(publicKeyMac);
				 
				bytes.writeString("%02d", PINflag);
				if((PINflag==0)||(PINflag==2))
				{bytes.writeString("%02d%s",ID.length()/2, ID);}
				
			 }
			// The key usage field is appended only for public key flag 1, whatever the index.
			if(publicKeyFlag==1)
			{bytes.writeString("%02d", keyUsage);}
		
	
		
		byte[]cmd = bytes.getBytes();
		byte [] response = this.comm.buffSwap(cmd);
		int responseCode = SJJ1310.Commands.CommandN5.checkResponse(response);
		if(responseCode != 0)
		{
				log.error(SJJ1310.ErrorCodes.getInstance(responseCode), "Failed.", new Object[] {});
				log.debug("Message %s", new Object[]{cmd});
				log.debug("Response %s", new Object[] {response});
				throw new TAException(SJJ1310.ErrorCodes.getInstance(responseCode), "Failed.");

		}
		
		Bytes buffer = new Bytes(response);
		buffer.setOffset(4);
		// The result length is read as a 4-digit decimal after the 4-byte header. The returned
		// bytes must match it exactly, or the reply is treated as malformed.
		int length = buffer.ReadInteger(4,10);
		byte[] mac = buffer.ReadByteArray();
		if(mac != null && (mac.length == length))
		{
			return mac;
		}
		
		log.error("Response Buffer abnormal.", new Object[] {});
		log.debug("Message %s", new Object[]{cmd});
		log.debug("Response %s", new Object[] {response});
		throw new TAException("Response Buffer abnormal.");	
	}
	/*----------------------CB PIN转换---------------------------*/
	public byte[] CB_numberPINPriEnc(Object srcKey,int tarKeyType,Object tarKey, int maxPINLength, 
			String srcPINBLOCKCipher, int srcPinBlockFormat, 
			String srcId, int priPINEncAlg, String dateString)throws TAException{ 
	
		
		String srcKeySample = null;

		if (srcKey instanceof Integer) {
			if (((Integer) srcKey) > 2048 || ((Integer) srcKey) < 1) {
				log.error(
						"Value of parameter srcKey Invalid, between '1' and '2048'",
						new Object[] {});
				throw new TAException(
						"Value of parameter srcKey Invalid, between '1' and '2048'");
			}
			srcKeySample = String.format("K%04d", (Integer) srcKey);
		} else if (srcKey instanceof String) {
			srcKeySample = (String) srcKey;
		} else {
			log.error("Type of parameter srcKey Invalid, 'int' or 'String'.",
					new Object[] {});
			throw new TAException(
					"Type of parameter srcKey Invalid, 'int' or 'String'.");
		}
		
		if (!SJJ1310.KeyType.hasValue(tarKeyType)) {
			log.error("Value of parameter tarKeyType <%#X> Invalid.", tarKeyType);
			throw new TAException(
					"Value of parameter tarKeyType <%#X> Invalid.", tarKeyType);
		}

		String tarKeySample = null;

		if (tarKey instanceof Integer) {
			if (((Integer) tarKey) > 2048 || ((Integer) tarKey) < 1) {
				log.error(
						"Value of parameter tarKey Invalid, between '1' and '2048'",
						new Object[] {});
				throw new TAException(
						"Value of parameter tarKey Invalid, between '1' and '2048'");
			}
			tarKeySample = String.format("K%04d", (Integer) tarKey);
		} else if (tarKey instanceof String) {
			tarKeySample = (String) tarKey;
		} else {
			log.error("Type of parameter tarKey Invalid, 'int' or 'String'.",
					new Object[] {});
			throw new TAException(
					"Type of parameter tarKey Invalid, 'int' or 'String'.");
		}
		 // Unlike S7, the source key here has no type, disperse or session fields; the target key
		 // type follows it directly.
		 Bytes message = SJJ1310.Commands.CommandCB.packageBuffer("%s%03x%s",srcKeySample,tarKeyType,tarKeySample);
		 
		 if (maxPINLength != 12) {
			 log.error("Value of parameter maxPINLength <%d> Invalid.",
					 maxPINLength);
			 throw new TAException(
					 "Value of parameter maxPINLength <%d> Invalid.",
					 maxPINLength);
		 }


		 message.writeString("%02d", maxPINLength);
		 if (srcPINBLOCKCipher.length() % 16 != 0) {
			 log.error(
					 "Length of parameter srcPINBLOCKCipher <%d> Invalid.",
					 srcPINBLOCKCipher.length());
			 throw new TAException(
					 "Length of parameter srcPINBLOCKCipher <%d> Invalid.",
					 srcPINBLOCKCipher.length());
		 }
		 message.writeString(srcPINBLOCKCipher);

		 if (srcPinBlockFormat > 99) {
			 log.error(
					 "Value of parameter srcPINBLOCKFormat <%d> Invalid.",
					 srcPinBlockFormat);
			 throw new TAException(
					 "Value of parameter srcPINBLOCKFormat <%d> Invalid.",
					 srcPinBlockFormat);
		 }
		 message.writeString("%02d", srcPinBlockFormat);

		 String tempSrcId = null;
		 // This applies the same id rule as S7: pad to 18 characters with 'F' for format 4, and
		 // require exactly 12 otherwise.
		 if (srcPinBlockFormat == 4) {
			 if (srcId.length() == 18) {
				 tempSrcId = srcId;
			 } else if (srcId.length() < 18) {
				 String tempString = "";
				 for (int i = 0; i < 18 - srcId.length(); ++i) {
					 tempString += 'F';
					 tempSrcId = srcId + tempString;
				 }
			 } else {
				 log.error("Length of parameter srcId <%d> Invalid.",
						 srcId.length());
				 throw new TAException(
						 "Length of parameter srcId <%d> Invalid.",
						 srcId.length());
			 }
		 } else {
			 if (srcId.length() != 12) {
				 log.error("Length of parameter srcId <%d> Invalid.", srcId.length());
				 throw new TAException("Length of parameter srcId <%d> Invalid.", srcId.length());
			 }
			 tempSrcId = srcId;
		 }
		 message.writeString(tempSrcId);
	
		 
		 // Only the upper bound is checked here; the value is written as two decimal digits.
		 if (priPINEncAlg > 99) {
			 log.error("Value of parameter priPINEncAlg <%d> Invalid.", priPINEncAlg);
		
			 throw new TAException("Value of parameter priPINEncAlg <%d> Invalid.", priPINEncAlg);
		 }
		 message.writeString("%02d", priPINEncAlg);
		 
		 // A date of exactly 8 characters is required and sent only for algorithm 1. Its content
		 // is not checked.
		 if(priPINEncAlg == 1)
		 {
			 if(dateString.length() != 8)
			 {
				 log.error("Date of format date <%d> Invalid.", dateString);
				
					 throw new TAException("Date of format date <%d> Invalid.", dateString);
				 }
			 message.writeString(dateString);
			 }
		
		 byte[] cmd = message.getBytes();
		byte[] response = this.comm.buffSwap(cmd);
		int responseCode = SJJ1310.Commands.CommandCB.checkResponse(response);
		if (responseCode != 0) {
			log.error(SJJ1310.ErrorCodes.getInstance(responseCode), "Failed.", new Object[] {});
			log.debug("Message %s", new Object[]{cmd});
			log.debug("Response %s", new Object[] {response});
			throw new TAException(SJJ1310.ErrorCodes.getInstance(responseCode), "Failed.");
		}
		
		Bytes buffer = new Bytes(response);
		buffer.setOffset(4);
		// In the CB reply the length prefix is 2 digits, not the 4 used by N5. The data must match
		// that length.
		int length = buffer.ReadInteger(2);
		byte[] mac = buffer.ReadByteArray();
		if(mac != null && (mac.length == length))
		{
			return mac;
		}
		
		log.error("Response Buffer abnormal.", new Object[] {});
		log.debug("Message %s", new Object[]{cmd});
		log.debug("Response %s", new Object[] {response});
		throw new TAException("Response Buffer abnormal.");	
	}
	
}
