package cn.torbenia.baseapi.SJJ1310;
import cn.torbenia.duty.ErrorCodes;
import cn.torbenia.duty.drivers.SJJ1310;
import cn.torbenia.exceptions.TAException;
import cn.torbenia.structures.Bytes;

public class HardLib extends cn.torbenia.baseapi.HardLib 
{
	public String KX_PBOCchackingPIN(int planId,int appKeyType,Object applicationMainKey,String panOrder,String atc,int pinblockFormat1,int  pinInputAlg,
			String proPINNew,String proPINOld,Object srcPINEncKey,int pinblockFormat2,String newPinCipher,String oldPinCipher,String srcPINBLOCKId) throws TAException
	{
		if (planId!=9)
		{
			log.error("Value of parameter planId <%d> Invalid.", planId);
			throw new TAException("Value of parameter planId <%d> Invalid.", planId);
		}
		if (!SJJ1310.KeyType.hasValue(appKeyType)) 
		{
			log.error("Value of parameter appKeyType <%#X> Invalid.", appKeyType);
			throw new TAException("Value of parameter appKeyType <%#X> Invalid.", appKeyType);
		}
		String applicationMainKeyStr = null;
		if (applicationMainKey instanceof Integer)
		{
			int t = ((Integer)applicationMainKey).intValue();
			if (t>2048||t<1)
			{
				log.error("Value of parameter applicationMainKey Invalid, between '1' and '2048'"); 
				throw new TAException("Value of parameter applicationMainKey Invalid, between '1' and '2048'");
			}
			// A numeric key index becomes a "K" reference with four zero-padded digits. For
			// example, 7 becomes "K0007". Strings are passed on unchanged.
			applicationMainKeyStr = String.format("K%04d", (Integer)applicationMainKey);
		}else if(applicationMainKey instanceof String)
		{
			applicationMainKeyStr = (String)applicationMainKey;
		}else
		{
			log.error("Type of parameter applicationMainKey Invalid, 'int' or 'String'.");
			throw new TAException("Type of parameter applicationMainKey Invalid, 'int' or 'String'.");
		}
		// Only emptiness is checked here. A null panOrder throws NullPointerException rather than
		// TAException, and the same holds for the other String parameters.
		if (panOrder.length()==0)
		{
			int t = panOrder.length();
			log.error("Length of parameter panOrder <%d> Invalid.", t);
			throw new TAException("Length of parameter panOrder <%d> Invalid.", t);
		}
		// Integer division means lengths 4 and 5 both pass this check.
		if (atc.length()/2!=2)
		{
			int t = atc.length();
			log.error("Length of parameter atc <%d> Invalid.", t);
			throw new TAException("Length of parameter atc <%d> Invalid.", t);
		}
		if (!(pinblockFormat1 == 34||pinblockFormat1 == 35||pinblockFormat1 == 41||pinblockFormat1 == 42))
		{
			log.error("Value of parameter pinblockFormat1 <%d> Invalid.", pinblockFormat1);
			throw new TAException("Value of parameter pinblockFormat1 <%d> Invalid.", pinblockFormat1);
		}
		if (!(pinInputAlg <= 3||pinInputAlg >= 1))
		{
			log.error("Value of parameter pinInputAlg <%d> Invalid.", pinInputAlg);
			throw new TAException("Value of parameter pinInputAlg <%d> Invalid.", pinInputAlg);
		}
		// The field order here is fixed. The plan id, the key type as three hex digits, the key,
		// the PAN, the ATC, the format as two decimal digits and the algorithm digit must go
		// first, because the branch fields below are appended after them.
		Bytes message = (Bytes)SJJ1310.Commands.CommandKX.packageBuffer("%d%03x%s%s%s%02d%d", 
														new Object[]{planId,
																appKeyType,
																applicationMainKeyStr,
																panOrder,
																atc,
																pinblockFormat1,
																pinInputAlg});
		
		// With algorithm 1 the plaintext PINs are sent, each ended by ';'. Otherwise the PINs are
		// sent as ciphertext under the source key, with no separator.
		if (pinInputAlg == 1)
		{
			if(proPINNew.length()==0)
			{
				log.error("Value of parameter proPINNew <%s> Invalid.",proPINNew);
				throw new TAException("Value of parameter proPINNew <%s> Invalid.",proPINNew);
			}
			message.writeString(proPINNew);
			message.writeString(";");
			// Format 42 carries a second, old PIN after the new one. The other accepted formats
			// send only the new PIN.
			if ((pinblockFormat1 == 42))
			{
				if(proPINOld.length()==0)
				{
					log.error("Value of parameter proPINOld <%s> Invalid.",proPINOld);
					throw new TAException("Value of parameter proPINOld <%s> Invalid.",proPINOld);
				}
				message.writeString(proPINOld);
				message.writeString(";");
			}
		}else
		{
			String srcPINEncKeyStr = null;
			if (srcPINEncKey instanceof Integer)
			{
				int t = ((Integer)srcPINEncKey).intValue();
				if (t>2048||t<1)
				{
					log.error("Value of parameter srcPINEncKey Invalid, between '1' and '2048'"); 
					throw new TAException("Value of parameter srcPINEncKey Invalid, between '1' and '2048'");	
				}
				srcPINEncKeyStr = String.format("K%04d", (Integer)srcPINEncKey);
			}else if(srcPINEncKey instanceof String)
			{
				srcPINEncKeyStr = (String)srcPINEncKey;
			}else
			{
				log.error("Type of parameter srcPINEncKey Invalid, 'int' or 'String'.");
				throw new TAException("Type of parameter srcPINEncKey Invalid, 'int' or 'String'.");	
			}
			message.writeString("%s", srcPINEncKeyStr);
			// Values up to 99 fit the two-digit field. Negative values are not rejected here.
			if (pinblockFormat2>99)
			{
				log.error("Value of parameter pinblockFormat2 <%d> Invalid.", pinblockFormat2);
				throw new TAException("Value of parameter pinblockFormat2 <%d> Invalid.", pinblockFormat2);
			}
			message.writeString("%02d", pinblockFormat2);	
			if(newPinCipher.length()==0)
			{
				log.error("Value of parameter newPinCipher <%s> Invalid.",newPinCipher);
				throw new TAException("Value of parameter newPinCipher <%s> Invalid.",newPinCipher);
			}
			message.writeString(newPinCipher);	
			
			if ((pinblockFormat1 == 42))
			{
				if(oldPinCipher.length()==0)
				{
					log.error("Value of parameter oldPinCipher <%s> Invalid.",oldPinCipher);
					throw new TAException("Value of parameter oldPinCipher <%s> Invalid.",oldPinCipher);
				}
				message.writeString(oldPinCipher);	
			}
		}
		
		String srcPINBLOCKIdStr = null;
		// The id length is decided by pinblockFormat2, even on the pinInputAlg 1 path, where
		// pinblockFormat2 is not written to the message.
		if(pinblockFormat2==4)
		{
			// format 4 takes an 18-char id, right-padded with 'F'
			if (srcPINBLOCKId.length()==18)srcPINBLOCKIdStr = srcPINBLOCKId;
			else
			{
				// The padding brings a short id up to exactly 18 characters. For example, a
				// 15-character id gets "FFF" appended. An empty id becomes eighteen 'F's.
				if (srcPINBLOCKId.length()<18)
				{
					String t = "";
					for(int i = 0;i < 18 - srcPINBLOCKId.length();i++)
					{
						t +='F';
						srcPINBLOCKIdStr = srcPINBLOCKId+t;
					}
				}else 
				{
					int t = srcPINBLOCKId.length();
					log.error("Length of parameter srcPINBLOCKId <%d> Invalid.", t);
					throw new TAException("Length of parameter srcPINBLOCKId <%d> Invalid.", t);
				}
			}
		}else 
		{
			if (srcPINBLOCKId.length()!=12)
			{
				int t = srcPINBLOCKId.length();
				log.error("Length of parameter srcPINBLOCKId <%d> Invalid.", t);
				throw new TAException("Length of parameter srcPINBLOCKId <%d> Invalid.", t);
			}else srcPINBLOCKIdStr = srcPINBLOCKId;
		}
		message.writeString(srcPINBLOCKIdStr);
		byte msg[] = message.getBytes();
		byte res[] = comm.buffSwap(msg);
		
		int error = SJJ1310.Commands.CommandKX.checkResponse(res);
		
		// A nonzero code is logged with the raw request and response at debug level, then raised
		// as a TAException.
		if(error != 0)
		{
			log.error(SJJ1310.ErrorCodes.getInstance(error), "Failed.");
			log.debug("Message %s", (Object) msg);
			log.debug("Response %s", (Object) res);
			throw new TAException(SJJ1310.ErrorCodes.getInstance(error), "Failed.");
		}
		Bytes ans = new Bytes(res);
		// The payload starts after the first four characters of the response, which checkResponse
		// has already examined.
		ans.setOffset(4);
		// 4 hex chars give the result length in bytes
		int i = Integer.parseInt( ans.ReadString(4), 16);
		// Each byte is two hex characters, so a length field of "0008" reads 16 characters.
		String encPin = ans.ReadString(i*2);
		return encPin;	
	}
	
	/**
	 * This method builds a D7 request that takes a PIN block encrypted under the source key and
	 * returns it under the target key in the target format. The fields are appended strictly in
	 * parameter order.
	 */
	public String D7_numberPINBLOCKEnc(Object srcKey,int srcKeyDisperSeries,String srcKeyDisperFactor,int srcKeySessionAlg,String srcKeySessionFactor,
			Object tarKey,int tarKeyDisperSeries,String tarKeyDisperFactor,int tarKeySessionAlg,String tarKeySessionFactor,int maxPINLength,String srcPINBLOCKCipher,
			int srcPINBLOCKFormat,String srcId,int tarPINBLOCKFormat,String tarId) throws TAException 
	{
		String srcKeyStr = null;
		if (srcKey instanceof Integer)
		{
			int t = ((Integer)srcKey).intValue();
			if (t>2048||t<1)
			{
				log.error("Value of parameter srcKey Invalid, between '1' and '2048'"); 
				throw new TAException("Value of parameter srcKey Invalid, between '1' and '2048'");
			}
			srcKeyStr = String.format("K%04d", (Integer)srcKey);
		}else if(srcKey instanceof String)
		{
			srcKeyStr = (String)srcKey;
		}else
		{
			log.error("Type of parameter srcKey Invalid, 'int' or 'String'.");
			throw new TAException("Type of parameter srcKey Invalid, 'int' or 'String'.");
		}
		
		// The dispersal series is written as two hex digits. Source keys allow up to 8, while
		// target keys below allow only up to 3.
		if (srcKeyDisperSeries>8)
		{
			log.error("Value of parameter srcKeyDisperSeries <%d> Invalid.", srcKeyDisperSeries);
			throw new TAException("Value of parameter srcKeyDisperSeries <%d> Invalid.", srcKeyDisperSeries);
		}
		// The dispersal factor is either empty or exactly 16 characters. An empty factor adds
		// nothing to the message.
		if (srcKeyDisperFactor.length()!=16&&
			srcKeyDisperFactor.length()!=0)
		{
			int t = srcKeyDisperFactor.length();
			log.error("Length of parameter srcKeyDisperFactor <%d> Invalid.", t);
			throw new TAException("Length of parameter srcKeyDisperFactor <%d> Invalid.", t);
		}
		if (srcKeySessionAlg>4)
		{
			log.error("Value of parameter srcKeySessionAlg <%d> Invalid.", srcKeySessionAlg);
			throw new TAException("Value of parameter srcKeySessionAlg <%d> Invalid.", srcKeySessionAlg);
		}
		
		// The source dispersal factor goes straight after the series, so its length must already
		// have been checked above.
		Bytes message = (Bytes)SJJ1310.Commands.CommandD7.packageBuffer("%s%02x%s%02x", 
				new Object[]{srcKeyStr,
				srcKeyDisperSeries,
				srcKeyDisperFactor,
				srcKeySessionAlg});
		// Only session algorithms 1 and 2 append a session factor. For other values the factor
		// argument is ignored and may be anything, including null.
		if (srcKeySessionAlg==0x01||srcKeySessionAlg==0x02) 
		{
			// Integer division means session factor lengths of 4 and 5 both pass.
			if (srcKeySessionFactor.length()/2!=2)
			{
				int t = srcKeySessionFactor.length();
				log.error("Length of parameter srcKeySessionFactor <%d> Invalid.", t);
				throw new TAException("Length of parameter srcKeySessionFactor <%d> Invalid.", t);
			}
			message.writeString(srcKeySessionFactor);
		}
		
		String tarKeyStr = null;
		if (tarKey instanceof Integer)
		{
				int t = ((Integer)tarKey).intValue();
				if (t>2048||t<1)
				{
					log.error("Value of parameter tarKey Invalid, between '1' and '2048'"); 
					throw new TAException("Value of parameter tarKey Invalid, between '1' and '2048'");
				}
				tarKeyStr = String.format("K%04d", (Integer)tarKey);
			}else if(tarKey instanceof String)
			{
				tarKeyStr = (String)tarKey;
			}else
			{
				log.error("Type of parameter tarKey Invalid, 'int' or 'String'.");
				throw new TAException("Type of parameter tarKey Invalid, 'int' or 'String'.");
			}
		// The target key is written before its series is range-checked. A later check failure
		// still throws before anything is sent, so no partial message goes out.
		message.writeString(tarKeyStr);
		if (tarKeyDisperSeries>3)
		{
			log.error("Value of parameter tarKeyDisperSeries <%d> Invalid.", tarKeyDisperSeries);
			throw new TAException("Value of parameter tarKeyDisperSeries <%d> Invalid.", tarKeyDisperSeries);
		}
		message.writeString("%02x", tarKeyDisperSeries);
		if (tarKeyDisperFactor.length()!=16&&
			tarKeyDisperFactor.length()!=0)
		{
			int t = tarKeyDisperFactor.length();
			log.error("Length of parameter tarKeyDisperFactor <%d> Invalid.", t);
			throw new TAException("Length of parameter tarKeyDisperFactor <%d> Invalid.", t);
		}
		message.writeString(tarKeyDisperFactor);
		if (tarKeySessionAlg>4)
		{
			log.error("Value of parameter tarKeySessionAlg <%d> Invalid.", tarKeySessionAlg);
			throw new TAException("Value of parameter tarKeySessionAlg <%d> Invalid.", tarKeySessionAlg);
		}
		message.writeString("%02x", tarKeySessionAlg);
		
		if (tarKeySessionAlg==0x01||tarKeySessionAlg==0x02)
		{
			if (tarKeySessionFactor.length()/2!=2)
			{
				int t = tarKeySessionFactor.length();
				log.error("Length of parameter tarKeySessionFactor <%d> Invalid.", t);
				throw new TAException("Length of parameter tarKeySessionFactor <%d> Invalid.", t);
			}
			message.writeString(tarKeySessionFactor);
		}
		
		// 12 is the only accepted maximum, and it is always sent as "12".
		if(!(maxPINLength==12))
		{
			log.error("Value of parameter maxPINLength <%d> Invalid.", maxPINLength);
			throw new TAException("Value of parameter maxPINLength <%d> Invalid.", maxPINLength);
		}
		message.writeString("%02d",maxPINLength);			
		// The ciphertext must be a whole number of 16-character blocks. An empty string has length
		// 0 and passes.
		if (srcPINBLOCKCipher.length()%16!=0)
		{
			int t = srcPINBLOCKCipher.length();
			log.error("Length of parameter srcPINBLOCKCipher <%d> Invalid.", t);
			throw new TAException("Length of parameter srcPINBLOCKCipher <%d> Invalid.", t);
		}
		message.writeString(srcPINBLOCKCipher);
		if (srcPINBLOCKFormat>99)
		{
			log.error("Value of parameter srcPINBLOCKFormat <%d> Invalid.", srcPINBLOCKFormat);
			throw new TAException("Value of parameter srcPINBLOCKFormat <%d> Invalid.", srcPINBLOCKFormat);
		}
		message.writeString("%02d",srcPINBLOCKFormat);
		String srcIdStr = null;
		// Format 4 ids are padded with 'F' to 18 characters. Every other format needs exactly 12
		// characters.
		if(srcPINBLOCKFormat == 4)
		{
			// format 4 takes an 18-char id, right-padded with 'F'
			if(srcId.length()==18 ) srcIdStr = srcId; 
			else if (srcId.length()<18)
			{
				String t = "";
				for(int i = 0;i < 18 - srcId.length();i++)
				{
					t +='F';
					srcIdStr = srcId+t;
				}
			}else 
			{	
				int t = srcId.length();
				log.error("Length of parameter srcId <%d> Invalid.", t);
				throw new TAException("Length of parameter srcId <%d> Invalid.", t);
			}
		}else 
		{
			if (srcId.length()!=12)
			{
				int t = srcId.length();
				log.error("Length of parameter srcId <%d> Invalid.", t);
				throw new TAException("Length of parameter srcId <%d> Invalid.", t);		
			}else srcIdStr = srcId;
		}
		message.writeString(srcIdStr);
		if(tarPINBLOCKFormat>99)
		{
			log.error("Value of parameter tarPINBLOCKFormat <%d> Invalid.", tarPINBLOCKFormat);
			throw new TAException("Value of parameter tarPINBLOCKFormat <%d> Invalid.", tarPINBLOCKFormat);
		}
		message.writeString("%02d",tarPINBLOCKFormat);
		String tarIdStr = null;
		// The target id follows the same 18-or-12 rule as the source id, keyed on the target
		// format.
		if(tarPINBLOCKFormat == 4)
		{
			if(tarId.length()==18 ) 
				tarIdStr = tarId; 
			else if (tarId.length()<18)
			{
				String t = "";
				for(int i = 0;i < 18 - tarId.length();i++)
				{
					t +='F';
					tarIdStr = tarId+t;
				}
			}else 
			{	
				int t = tarId.length();
				log.error("Length of parameter tarId <%d> Invalid.", t);
				throw new TAException("Length of parameter tarId <%d> Invalid.", t);
			}
		}else 
		{
			if (tarId.length()!=12)
			{
				int t = tarId.length();
				log.error("Length of parameter tarId <%d> Invalid.", t);
				throw new TAException("Length of parameter tarId <%d> Invalid.", t);		
			}else tarIdStr = tarId;
		}
		message.writeString(tarIdStr);
		byte msg[] = message.getBytes();
		
		
		byte res[] = comm.buffSwap(msg);
		int error = SJJ1310.Commands.CommandD7.checkResponse(res);
		
		if(error != 0)
		{
			log.error(SJJ1310.ErrorCodes.getInstance(error), "Failed.");
			log.debug("Message %s", (Object) msg);
			log.debug("Response %s", (Object) res);
			throw new TAException(SJJ1310.ErrorCodes.getInstance(error), "Failed.");
		}
		Bytes ans = new Bytes(res);
		// Unlike KX, this response has no length prefix, so everything after the first four
		// characters is returned as the target PIN block.
		ans.setOffset(4);
		String tarPINBLOCK = ans.ReadString();
		return tarPINBLOCK;		
	}

}
