package cn.torbenia.baseapi.SJJ1310;
import cn.torbenia.duty.drivers.SJJ1310;
import cn.torbenia.exceptions.TAException;
import cn.torbenia.structures.Bytes;

public class HardLib extends cn.torbenia.baseapi.HardLib{

	/**
	 * Sends command A4 with keyCompositionNumber key components and returns two strings read from
	 * the response: the first is authDataLen characters long, the second is the rest.
	 */
	public String[] A4_cipherCompositionSynKey(int keyCompositionNumber,int keyType,char keyAlg,String[] keyComposition) throws TAException {
		
		
		//局部变量区
		byte[] msg;
		String[] dataElement = new String[2];
		int authDataLen = 0;
		
		
		//检查参数区
		if(keyCompositionNumber != (int)keyComposition.length)
		{
			log.error("Length of parameter keyComposition <%d> or parameter keyCompositionNumbenr <%d> Invalid.",keyComposition.length,keyCompositionNumber);
			throw new TAException("Length of parameter keyComposition <%d> or parameter keyCompositionNumbenr <%d> Invalid.",keyComposition.length,keyCompositionNumber);
		}
		
		if(SJJ1310.KeyType.hasValue(keyType) == false)
		{
			log.error("Value of parameter keyType <%#X> Invalid.",keyType);
			throw new TAException("Value of parameter keyType <%#X> Invalid.",keyType);
		}
		
		// Only the listed algorithm codes are accepted. All of them fall through to the same
		// break, so they share one path.
		switch(keyAlg)
		{
		case 'T':
			
		case 'U':
				
		case 'X':
			
		case 'Y':
				
		case 'Z':
			
			break;
		default:
			log.error("Value of parameter keyAlg <%c> Invalid.",keyAlg);
			throw new TAException("Value of parameter keyAlg <%c> Invalid.",keyAlg);
		}
		
		//步骤1：按指令数据要求打包数据
		Bytes buffer = SJJ1310.Commands.CommandA4.packageBuffer("%d%03x%c", keyCompositionNumber, keyType, keyAlg);
		for(String str:keyComposition)
		{
			// authDataLen keeps only the length of the last component, and line 74 reads exactly
			// that many characters as the first result. Components of different lengths therefore
			// split the response at the last one's length.
			authDataLen = str.length();
			buffer.writeString(str);
		}
		msg = buffer.getBytes();
		
		//步骤2：发送指令
		byte[] resp = comm.buffSwap(msg);
		
		//步骤3：检查错误码
		int errorNo = SJJ1310.Commands.CommandA4.checkResponse(resp);
		if (errorNo != 0)
		{
			log.error(SJJ1310.ErrorCodes.getInstance(errorNo), "Failed.");
			log.debug("Message %s",msg);
			log.debug("Response %s",resp);
			throw new TAException(SJJ1310.ErrorCodes.getInstance(errorNo), "Failed.");
		}
		
		//步骤4：分解返回数据
		buffer = new Bytes(resp);
		// The first 4 bytes of the response are skipped before reading; the result fields start
		// after them. The other commands skip the same 4 bytes.
		buffer.setOffset(4);
		dataElement[0] = buffer.ReadString(authDataLen);
		dataElement[1] = buffer.ReadString();
		// A new String[2] always has length 2, so this branch is never taken.
		if(dataElement.length ==0)
		{
			log.error("Response Buffer abnormal.");
			log.debug("Message %s",msg);
			log.debug("Response %s",resp);
			throw new TAException("Response Buffer abnormal.");
		}
		
		return dataElement;
	}

	/**IA命令
	 * zmkCipher: zmk密钥存放位置索引,字符串格式为"K00xx"或者整数[1-2048],整数格式时内部转换成字符串格式
	 */
	public String[] IA_makeOneZPK(
			Object zmkCipher,
			char typeA,
			char typeB,
			int keySynTept
			) throws TAException
	{
		//局部变量区
		String str = null;
		byte[] msg;
		String[] dataElement = new String[3];
		
		//检查参数区
		if (zmkCipher instanceof Integer)
		{
			if ((int)zmkCipher > 2048 || (int)zmkCipher <1)
			{
				log.error("Value of parameter zmkCipher Invalid, between '1' and '2048'");
				throw new TAException("Value of parameter zmkCipher Invalid, between '1' and '2048'");
			}
			// An integer index is turned into the string form, zero-padded to four digits; for
			// example 5 becomes "K0005". String arguments are passed through unchanged and are not
			// checked for format or range.
			str = String.format("K%04d", (int)zmkCipher);
		}
		else if (zmkCipher instanceof String)
		{
			str = (String)zmkCipher;
		}
		else
		{
			log.error("Type of parameter zmkCipher Invalid, 'int' or 'String'.");
			throw new TAException("Type of parameter zmkCipher Invalid, 'int' or 'String'.");
		}
		
		// keySynTept must be 0 or 1. It selects how long the check value at the end of the
		// response is, 16 or 6 characters.
		if(keySynTept != 1 && keySynTept != 0 )
		{
			log.error("Value of parameter keySynTept <%d> Invalid.",keySynTept);
			throw new TAException("Value of parameter keySynTept <%d> Invalid.",keySynTept);
		}
		
		//步骤1：按指令数据要求打包数据
		msg = SJJ1310.Commands.CommandIA.packageBuffer("%s%s%c%c%d", str,";",typeA, typeB, keySynTept).getBytes();
		
		//步骤2：发送指令
		byte[] resp = comm.buffSwap(msg);
			
		//步骤3：检查错误码
		int errorNo = SJJ1310.Commands.CommandIA.checkResponse(resp);
		if (errorNo != 0)
		{
			log.error(SJJ1310.ErrorCodes.getInstance(errorNo), "Failed.");
			log.debug("Message %s",msg);
			log.debug("Response %s",resp);
			throw new TAException(SJJ1310.ErrorCodes.getInstance(errorNo), "Failed.");
		}
			
		//步骤4：分解返回数据
		Bytes buffer = new Bytes(resp); 
		buffer.setOffset(4);
		str = buffer.ReadString();
		
		if(keySynTept == 0)
		{
			int zpkLength = str.length();
			// With keySynTept 0 the 16-character check value is split off the end and the
			// remainder is cut into two halves. Example: a 48-character string gives [0,16),
			// [16,32) and [32,48). With 1 the same is done with a 6-character tail, e.g. 38
			// characters give [0,16), [16,32) and [32,38).
			dataElement[0] = str.substring(0,(zpkLength-16)/2);//zpk密钥密文
			dataElement[1] = str.substring((zpkLength-16)/2,(zpkLength-16));
			dataElement[2] = str.substring((zpkLength-16));//zpk密钥检验值
		}
		else if(keySynTept == 1)
		{
			int zpkLength = str.length();
			dataElement[0] = str.substring(0,(zpkLength-6)/2);//zpk密钥密文
			dataElement[1] = str.substring((zpkLength-6)/2,(zpkLength-6));
			dataElement[2] = str.substring((zpkLength-6));//zpk密钥检验值
		}
		
		if(dataElement.length ==0)
		{
			log.error("Response Buffer abnormal.");
			log.debug("Message %s",msg);
			log.debug("Response %s",resp);
			throw new TAException("Response Buffer abnormal.");
		}
		
		return dataElement;
	}
	
	
	/**
	 * Sends command FA with the zmk and zpk references. Returns the ciphertext and the check
	 * value.
	 */
	public String[] FA_zpkSynZMKToLMK(
			Object zmkCipher,
			Object zpkCipherZMK,
			char typeA,
			char typeB,
			int keySynTept
			) throws TAException
	{
		//局部变量区
		String str = null;
		String keyStr = null;
		byte[] msg;
		String[] dataElement = new String[2];
		
		//检查参数区
		if (zmkCipher instanceof Integer)
		{
			if ((int)zmkCipher > 2048 || (int)zmkCipher <1)
			{
				log.error("Value of parameter zmkCipher Invalid, between '1' and '2048'");
				throw new TAException("Value of parameter zmkCipher Invalid, between '1' and '2048'");
			}
			str = String.format("K%04d", (int)zmkCipher);
		}
		else if (zmkCipher instanceof String)
		{
			str = (String)zmkCipher;
		}
		else
		{
			log.error("Type of parameter zmkCipher Invalid, 'int' or 'String'.");
			throw new TAException("Type of parameter zmkCipher Invalid, 'int' or 'String'.");
		}
		
		if (zpkCipherZMK instanceof Integer)
		{
			if ((int)zpkCipherZMK > 2048 || (int)zpkCipherZMK <1)
			{
				log.error("Value of parameter zpkCipherZMK Invalid, between '1' and '2048'");
				throw new TAException("Value of parameter zpkCipherZMK Invalid, between '1' and '2048'");
			}
			keyStr = String.format("K%04d", (int)zpkCipherZMK);
		}
		else if (zpkCipherZMK instanceof String)
		{
			keyStr = (String)zpkCipherZMK;
		}
		else
		{
			log.error("Type of parameter zpkCipherZMK Invalid, 'int' or 'String'.");
			throw new TAException("Type of parameter zpkCipherZMK Invalid, 'int' or 'String'.");
		}
		
		if(keySynTept != 1 && keySynTept != 0 )
		{
			log.error("Value of parameter keySynTept <%d> Invalid.",keySynTept);
			throw new TAException("Value of parameter keySynTept <%d> Invalid.",keySynTept);
		}
		
		//步骤1：按指令数据要求打包数据
		msg = SJJ1310.Commands.CommandFA.packageBuffer("%s%s%s%c%c%d", str,keyStr,";",typeA, typeB, keySynTept).getBytes();
		
		//步骤2：发送指令
		byte[] resp = comm.buffSwap(msg);
			
		//步骤3：检查错误码
		int errorNo = SJJ1310.Commands.CommandFA.checkResponse(resp);
		if (errorNo != 0)
		{
			log.error(SJJ1310.ErrorCodes.getInstance(errorNo), "Failed.");
			log.debug("Message %s",msg);
			log.debug("Response %s",resp);
			throw new TAException(SJJ1310.ErrorCodes.getInstance(errorNo), "Failed.");
		}
			
		//步骤4：分解返回数据
		Bytes buffer = new Bytes(resp); 
		buffer.setOffset(4);
		str = buffer.ReadString();
		
		if(keySynTept == 0)
		{
			int zpkLength = str.length();
			// With keySynTept 0 the last 16 characters of the response string are the check value
			// and everything before them is the ciphertext; with 1 it is the last 6. A response
			// shorter than that throws StringIndexOutOfBoundsException.
			dataElement[0] = str.substring(0,(zpkLength-16));//zpk密钥密文
			dataElement[1] = str.substring((zpkLength-16));//zpk密钥检验值
		}
		else if(keySynTept == 1)
		{
			int zpkLength = str.length();
			dataElement[0] = str.substring(0,(zpkLength-6));//zpk密钥密文
			dataElement[1] = str.substring((zpkLength-6));//zpk密钥检验值
		}
		
		if(dataElement.length ==0)
		{
			log.error("Response Buffer abnormal.");
			log.debug("Message %s",msg);
			log.debug("Response %s",resp);
			throw new TAException("Response Buffer abnormal.");
		}
		
		return dataElement;
	}


	/**
	 * Sends command GC. The zmk and zpk references use the same int-or-String rules as IA.
	 */
	public String[] GC_zpkSynLMKToZMK(
			Object zmkCipher,
			Object zpkCipherLMK,
			char typeA,
			char typeB,
			int keySynTept) throws TAException {
		
		//局部变量区
		String str = null;
		String keyStr = null;
		byte[] msg;
		String[] dataElement = new String[2];
		
		//检查参数区
		if (zmkCipher instanceof Integer)
		{
			if ((int)zmkCipher > 2048 || (int)zmkCipher <1)
			{
				log.error("Value of parameter zmkCipher Invalid, between '1' and '2048'");
				throw new TAException("Value of parameter zmkCipher Invalid, between '1' and '2048'");
			}
			str = String.format("K%04d", (int)zmkCipher);
		}
		else if (zmkCipher instanceof String)
		{
			str = (String)zmkCipher;
		}
		else
		{
			log.error("Type of parameter zmkCipher Invalid, 'int' or 'String'.");
			throw new TAException("Type of parameter zmkCipher Invalid, 'int' or 'String'.");
		}
		
		if (zpkCipherLMK instanceof Integer)
		{
			if ((int)zpkCipherLMK > 2048 || (int)zpkCipherLMK <1)
			{
				log.error("Value of parameter zpkcipherLMK Invalid, between '1' and '2048'");
				throw new TAException("Value of parameter zpkcipherLMK Invalid, between '1' and '2048'");
			}
			keyStr = String.format("K%04d", (int)zpkCipherLMK);
		}
		else if (zpkCipherLMK instanceof String)
		{
			keyStr = (String)zpkCipherLMK;
		}
		else
		{
			log.error("Type of parameter zpkcipherLMK Invalid, 'int' or 'String'.");
			throw new TAException("Type of parameter zpkcipherLMK Invalid, 'int' or 'String'.");
		}
		
		if(keySynTept != 1 && keySynTept != 0 )
		{
			log.error("Value of parameter keySynTept <%d> Invalid.",keySynTept);
			throw new TAException("Value of parameter keySynTept <%d> Invalid.",keySynTept);
		}
		
		//步骤1：按指令数据要求打包数据
		msg = SJJ1310.Commands.CommandGC.packageBuffer("%s%s%s%c%c%d", str,keyStr,";",typeA, typeB, keySynTept).getBytes();
		
		//步骤2：发送指令
		byte[] resp = comm.buffSwap(msg);
		
		//步骤3：检查错误码
		int errorNo = SJJ1310.Commands.CommandGC.checkResponse(resp);
		if (errorNo != 0)
		{
			log.error(SJJ1310.ErrorCodes.getInstance(errorNo), "Failed.");
			log.debug("Message %s",msg);
			log.debug("Response %s",resp);
			throw new TAException(SJJ1310.ErrorCodes.getInstance(errorNo), "Failed.");
		}
		
		//步骤4：分解返回数据
		Bytes buffer = new Bytes(resp); 
		buffer.setOffset(4);
		str = buffer.ReadString();
		
		if(keySynTept == 0)
		{
			int zpkLength = str.length();
			// With keySynTept 0 the last 16 characters of the response string are the check value
			// and the rest is the ciphertext; with 1 it is the last 6.
			dataElement[0] = str.substring(0,(zpkLength-16));//zpk密钥密文
			dataElement[1] = str.substring((zpkLength-16));//zpk密钥检验值
		}
		else if(keySynTept == 1)
		{
			int zpkLength = str.length();
			dataElement[0] = str.substring(0,(zpkLength-6));//zpk密钥密文
			dataElement[1] = str.substring((zpkLength-6));//zpk密钥检验值
		}
		
		if(dataElement.length ==0)
		{
			log.error("Response Buffer abnormal.");
			log.debug("Message %s",msg);
			log.debug("Response %s",resp);
			throw new TAException("Response Buffer abnormal.");
		}
		
		return dataElement;
	}

	/**
	 * Sends command FI with the algorithm flag first. Returns two ciphertext halves and the check
	 * value, split the same way as IA.
	 */
	public String[] FI_makeOneZEK(
			int keyTypeAlg,
			Object zmkCipher,
			char typeA,
			char typeB,
			int keySynTept
			) throws TAException
	{
		//局部变量区
		String str = null;
		byte[] msg;
		String[] dataElement = new String[3];
		
		//检查参数区
		if( keyTypeAlg>1)
		{
			log.error("Value of parameter keyTypeAlg <%d> Invalid.",keyTypeAlg);
			throw new TAException("Value of parameter keyTypeAlg <%d> Invalid.",keyTypeAlg);
		}
		if (zmkCipher instanceof Integer)
		{
			if ((int)zmkCipher > 2048 || (int)zmkCipher <1)
			{
				log.error("Value of parameter zmkCipher Invalid, between '1' and '2048'");
				throw new TAException("Value of parameter zmkCipher Invalid, between '1' and '2048'");
			}
			str = String.format("K%04d", (int)zmkCipher);
		}
		else if (zmkCipher instanceof String)
		{
			str = (String)zmkCipher;
		}
		else
		{
			log.error("Type of parameter zmkCipher Invalid, 'int' or 'String'.");
			throw new TAException("Type of parameter zmkCipher Invalid, 'int' or 'String'.");
		}
		
		if(keySynTept != 1 && keySynTept != 0 )
		{
			log.error("Value of parameter keySynTept <%d> Invalid.",keySynTept);
			throw new TAException("Value of parameter keySynTept <%d> Invalid.",keySynTept);
		}
		
		//步骤1：按指令数据要求打包数据
		msg = SJJ1310.Commands.CommandFI.packageBuffer("%d%s%s%c%c%d", keyTypeAlg,str,";",typeA, typeB, keySynTept).getBytes();
		
		//步骤2：发送指令
		byte[] resp = comm.buffSwap(msg);
			
		//步骤3：检查错误码
		int errorNo = SJJ1310.Commands.CommandFI.checkResponse(resp);
		if (errorNo != 0)
		{
			log.error(SJJ1310.ErrorCodes.getInstance(errorNo), "Failed.");
			log.debug("Message %s",msg);
			log.debug("Response %s",resp);
			throw new TAException(SJJ1310.ErrorCodes.getInstance(errorNo), "Failed.");
		}
			
		//步骤4：分解返回数据
		Bytes buffer = new Bytes(resp); 
		buffer.setOffset(4);
		str = buffer.ReadString();
		
		if(keySynTept == 0)
		{
			int zpkLength = str.length();
			// With keySynTept 0 the 16-character check value is split off the end and the
			// remainder is cut into two halves. Example: a 48-character string gives [0,16),
			// [16,32) and [32,48). An odd remainder puts the extra character in the second half.
			dataElement[0] = str.substring(0,(zpkLength-16)/2);//zek密钥密文
			dataElement[1] = str.substring((zpkLength-16)/2,(zpkLength-16));
			dataElement[2] = str.substring((zpkLength-16));//zek密钥检验值
		}
		else if(keySynTept == 1)
		{
			int zpkLength = str.length();
			dataElement[0] = str.substring(0,(zpkLength-6)/2);//zek密钥密文
			dataElement[1] = str.substring((zpkLength-6)/2,(zpkLength-6));
			dataElement[2] = str.substring((zpkLength-6));//zek密钥检验值
		}
		
		if(dataElement.length ==0)
		{
			log.error("Response Buffer abnormal.");
			log.debug("Message %s",msg);
			log.debug("Response %s",resp);
			throw new TAException("Response Buffer abnormal.");
		}
		
		return dataElement;
	}

	/**
	 * Uses CommandFA for both packing and response checking, and returns the ciphertext and the
	 * check value.
	 */
	public String[] FK_zekSynZMKToLMK(
			int keyTypeAlg,
			Object zmkCipher,
			Object zekCipherZMK,
			char typeA,
			char typeB,
			int keySynTept
			) throws TAException
	{
		//局部变量区
		String str = null;
		String keyStr = null;
		byte[] msg;
		String[] dataElement = new String[2];
		
		//检查参数区
		if( keyTypeAlg>1)
		{
			log.error("Value of parameter keyTypeAlg <%d> Invalid.",keyTypeAlg);
			throw new TAException("Value of parameter keyTypeAlg <%d> Invalid.",keyTypeAlg);
		}
		if (zmkCipher instanceof Integer)
		{
			if ((int)zmkCipher > 2048 || (int)zmkCipher <1)
			{
				log.error("Value of parameter zmkCipher Invalid, between '1' and '2048'");
				throw new TAException("Value of parameter zmkCipher Invalid, between '1' and '2048'");
			}
			str = String.format("K%04d", (int)zmkCipher);
		}
		else if (zmkCipher instanceof String)
		{
			str = (String)zmkCipher;
		}
		else
		{
			log.error("Type of parameter zmkCipher Invalid, 'int' or 'String'.");
			throw new TAException("Type of parameter zmkCipher Invalid, 'int' or 'String'.");
		}
		
		if (zekCipherZMK instanceof Integer)
		{
			if ((int)zekCipherZMK > 2048 || (int)zekCipherZMK <1)
			{
				log.error("Value of parameter zekCipherZMK Invalid, between '1' and '2048'");
				throw new TAException("Value of parameter zekCipherZMK Invalid, between '1' and '2048'");
			}
			keyStr = String.format("K%04d", (int)zekCipherZMK);
		}
		else if (zekCipherZMK instanceof String)
		{
			keyStr = (String)zekCipherZMK;
		}
		else
		{
			log.error("Type of parameter zekCipherZMK Invalid, 'int' or 'String'.");
			throw new TAException("Type of parameter zekCipherZMK Invalid, 'int' or 'String'.");
		}
		
		if(keySynTept != 1 && keySynTept != 0 )
		{
			log.error("Value of parameter keySynTept <%d> Invalid.",keySynTept);
			throw new TAException("Value of parameter keySynTept <%d> Invalid.",keySynTept);
		}
		
		//步骤1：按指令数据要求打包数据
		msg = SJJ1310.Commands.CommandFA.packageBuffer("%s%s%s%s%c%c%d", keyTypeAlg,str,keyStr,";",typeA, typeB, keySynTept).getBytes();
		
		//步骤2：发送指令
		byte[] resp = comm.buffSwap(msg);
			
		//步骤3：检查错误码
		int errorNo = SJJ1310.Commands.CommandFA.checkResponse(resp);
		if (errorNo != 0)
		{
			log.error(SJJ1310.ErrorCodes.getInstance(errorNo), "Failed.");
			log.debug("Message %s",msg);
			log.debug("Response %s",resp);
			throw new TAException(SJJ1310.ErrorCodes.getInstance(errorNo), "Failed.");
		}
			
		//步骤4：分解返回数据
		Bytes buffer = new Bytes(resp); 
		buffer.setOffset(4);
		str = buffer.ReadString();
		
		if(keySynTept == 0)
		{
			// With keySynTept 0 the last 16 characters of the response string are returned as the
			// check value and everything before them as the ciphertext; with 1 it is the last 6. A
			// response shorter than that throws StringIndexOutOfBoundsException.
			int zpkLength = str.length();
			dataElement[0] = str.substring(0,(zpkLength-16));//zek密钥密文
			dataElement[1] = str.substring((zpkLength-16));//zek密钥检验值
		}
		else if(keySynTept == 1)
		{
			int zpkLength = str.length();
			dataElement[0] = str.substring(0,(zpkLength-6));//zek密钥密文
			dataElement[1] = str.substring((zpkLength-6));//zek密钥检验值
		}
		
		if(dataElement.length ==0)
		{
			log.error("Response Buffer abnormal.");
			log.debug("Message %s",msg);
			log.debug("Response %s",resp);
			throw new TAException("Response Buffer abnormal.");
		}
		
		return dataElement;
	}

	
}
