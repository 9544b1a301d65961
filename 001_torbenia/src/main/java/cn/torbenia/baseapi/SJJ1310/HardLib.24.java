package cn.torbenia.baseapi.SJJ1310;
import cn.torbenia.duty.ErrorCodes;
import cn.torbenia.duty.drivers.SJJ1310;
import cn.torbenia.exceptions.TAException;
import cn.torbenia.kits.Forms;
import cn.torbenia.structures.Bytes;

import java.util.ArrayList;

public class HardLib extends cn.torbenia.baseapi.HardLib{

	/**
	 * 根据用户的椭圆曲线类型随机产生临时的密钥对。并用对方用户证书或由CA颁发的证书保护密钥对拷贝，产生ASK和ANS数据，第一步产生ASK.
	 * @param hashAlg 摘要算法
	 * @param curveFlag 曲线标识 SM2:3
	 * @param publicKeyANS 接收端的用户证书
	 * @param keyTypeCode 保护密钥的密钥类型代码
	 * @param keyTypeChar 保护密钥的密钥索引标识
	 * @return 00:Data Data
	 * <ul>
	 * 		<li>Data1:ASK</li>
	 * 		<li>Data2:保护密钥组，中间是加密密钥，后面是校验密钥</li>
	 * 		<li>Data3:加密保护密钥的IV</li>
	 * </ul>
	 * @throws TAException 
	 */
	public ArrayList<Object> F1_EckaEgConsultASK(int hashAlg,int curveFlag,byte[] publicKeyANS,int keyTypeCode,char keyTypeChar) throws TAException{
		// Two-digit fields: hashAlg and curveFlag are written with %02d, so only 0 to 99 fit.
		if(hashAlg < 0 || hashAlg > 99){
			log.error("Value of parameter hashAlg <%d> Invalid.",hashAlg);
			throw new TAException("Value of parameter hashAlg <%d> Invalid.",hashAlg);
		}
		
		if(curveFlag < 0 || curveFlag > 99){
			log.error("Value of parameter curveFlag <%d> Invalid.",curveFlag);
			throw new TAException("Value of parameter curveFlag <%d> Invalid.",curveFlag);
		}

		if(publicKeyANS == null){
			log.error("Parameter publicKeyANS=<null> Invalid.");
			throw new TAException("Parameter publicKeyANS=<null> Invalid.");
		}

		// keyTypeCode is written as three hex digits, so the range is 0 to 0xFFF.
		if(keyTypeCode < 0 || keyTypeCode > 4095){
			log.error("Parameter keyType=<0x%3X> Invalid.",keyTypeCode);
			throw new TAException("Parameter keyType=<0x%3X> Invalid.",keyTypeCode);
		}
		
		// The key type letter is a single uppercase character appended right after the hex code.
		if(keyTypeChar < 'A' || keyTypeChar > 'Z'){
			log.error("Parameter keyType=<%c> Invalid.",keyTypeChar);
			throw new TAException("Parameter keyType=<%c> Invalid.",keyTypeChar);
		}

		Bytes request = SJJ1310.Commands.CommandF1.packageBuffer("%02d%02d",hashAlg,curveFlag);
		request.writeBytes(publicKeyANS);
		request.writeString("%03X%c", keyTypeCode,keyTypeChar);
		
		byte[] buff = request.getBytes();
		byte[] response = comm.buffSwap(buff);

		int checkResponse = SJJ1310.Commands.CommandF1.checkResponse(response);
		// A nonzero code means the device rejected the command; the raw request and reply go only
		// to debug logging.
		if(checkResponse != 0){
			log.error(SJJ1310.ErrorCodes.getInstance(checkResponse),"Failed.");
			log.debug("Message %s",buff);
			log.debug("Response %s",response);
			throw new TAException(SJJ1310.ErrorCodes.getInstance(checkResponse),"Failed.");
		}

		Bytes ret = new Bytes(response);
		// Skips the 4-byte reply header before the payload.
		ret.setOffset(4);
		ArrayList<Object> result = new ArrayList<Object>();
		// ASK is DER-encoded, so its length comes from its own header; the rest is the key group
		// followed by a fixed 16-character IV.
		result.add(ret.ReadByteArray(ret.calcDerBuffLength()));
		result.add(ret.ReadString(ret.remainLength()-16));
		result.add(ret.ReadString(16));
		
		return result;
	}

	
	/**
	 * 根据用户的椭圆曲线类型随机产生临时的密钥对。并用对方用户证书或由CA颁发的证书保护密钥对拷贝，产生ASK和ANS数据，第二步产生ANS.
	 * @param hashAlg 摘要算法
	 * @param curveFlag 曲线标识 SM2:3
	 * @param publicKeyASK 发起端的用户证书
	 * @param privateKey 内部椭圆曲线密钥索引(1-64)/或私钥值(byte[])
	 * @param keyTypeCode 保护密钥的密钥类型代码
	 * @param keyTypeChar 保护密钥的密钥索引标识
	 * @return 00:Data Data
	 * <ul>
	 * 		<li>Data1:保护密钥组，中间是加密密钥，后面是校验密钥</li>
	 * 		<li>Data2:加密保护密钥的IV</li>
	 * </ul>
	 * @throws TAException 
	 */
	public ArrayList<String> F2_EckaEgConsultANS(int hashAlg,int curveFlag,byte[] publicKeyASK,Object privateKey,int keyTypeCode,char keyTypeChar) throws TAException{
		if(hashAlg < 0 || hashAlg > 99){
			log.error("Value of parameter hashAlg <%d> Invalid.",hashAlg);
			throw new TAException("Value of parameter hashAlg <%d> Invalid.",hashAlg);
		}
		
		if(curveFlag < 0 || curveFlag > 99){
			log.error("Value of parameter curveFlag <%d> Invalid.",curveFlag);
			throw new TAException("Value of parameter curveFlag <%d> Invalid.",curveFlag);
		}

		if(publicKeyASK == null){
			log.error("Parameter publicKeyASK=<null> Invalid.");
			throw new TAException("Parameter publicKeyASK=<null> Invalid.");
		}


		
		if(keyTypeCode < 0 || keyTypeCode > 4095){
			log.error("Parameter keyType=<0x%3X> Invalid.",keyTypeCode);
			throw new TAException("Parameter keyType=<0x%3X> Invalid.",keyTypeCode);
		}
		
		if(keyTypeChar < 'A' || keyTypeChar > 'Z'){
			log.error("Parameter keyType=<%c> Invalid.",keyTypeChar);
			throw new TAException("Parameter keyType=<%c> Invalid.",keyTypeChar);
		}

		Bytes request = SJJ1310.Commands.CommandF2.packageBuffer("%02d%02d",hashAlg,curveFlag);
		request.writeBytes(publicKeyASK);
		
		if(privateKey instanceof Integer){
			if(((Integer)privateKey) > 64 || ((Integer)privateKey) < 1){
				log.error("Value of parameter privateKey Invalid, between '1' and '64'");
				throw new TAException("Value of parameter privateKey Invalid, between '1' and '64'");
			}
			// An index is sent as four digits, e.g. 5 becomes "0005".
			request.writeString(String.format("%04d",(Integer)privateKey));
		}else if(privateKey instanceof byte[]){
			// A key value is sent as index 9999 followed by a 4-digit length and the raw bytes,
			// e.g. a 32-byte key becomes "99990032" plus the key.
			request.appendBuffer(String.format("9999%04d",((byte[])privateKey).length).getBytes(),((byte[])privateKey));
		}else{
			// Any type other than Integer or byte[], including null, is rejected.
			log.error("Type of parameter privateKey Invalid, 'int' or 'String'.");
			throw new TAException("Type of parameter privateKey Invalid, 'int' or 'String'.");
		}
		
		request.writeString("%03X%c", keyTypeCode,keyTypeChar);
		
		byte[] buff = request.getBytes();
		byte[] response = comm.buffSwap(buff);

		int checkResponse = SJJ1310.Commands.CommandF2.checkResponse(response);
		if(checkResponse != 0){
			log.error(SJJ1310.ErrorCodes.getInstance(checkResponse),"Failed.");
			log.debug("Message %s",buff);
			log.debug("Response %s",response);
			throw new TAException(SJJ1310.ErrorCodes.getInstance(checkResponse),"Failed.");
		}

		Bytes ret = new Bytes(response);
		ret.setOffset(4);
		ArrayList<String> result = new ArrayList<String>();
		// No ASK here: after the 4-byte header the reply is only the key group followed by a fixed
		// 16-character IV.
		result.add(ret.ReadString(ret.remainLength()-16));
		result.add(ret.ReadString(16));
		
		return result;
	}
	
	
	/**
	 * 产生SM2密钥对.
	 * @return 返回公钥私钥数据
	 * @throws TAException 
	 */
	public ArrayList<byte[]> E8_genSM2KeyPair() throws TAException{
		byte[] buff = SJJ1310.Commands.CommandE8.packageBuffer("07").getBytes();
		byte[] response = comm.buffSwap(buff);
		
		int checkResponse = SJJ1310.Commands.CommandE8.checkResponse(response);
		if(checkResponse != 0){
			log.error(SJJ1310.ErrorCodes.getInstance(checkResponse),"Failed.");
			log.debug("Message %s",buff);
			log.debug("Response %s",response);
			throw new TAException(SJJ1310.ErrorCodes.getInstance(checkResponse),"Failed.");
		}
		Bytes ret = new Bytes(response);
		ret.setOffset(4);
		ArrayList<byte[]> result = new ArrayList<byte[]>();
		result.add(ret.ReadByteArray(32));
		result.add(ret.ReadByteArray(32));
		result.add(ret.ReadByteArray(32));
		// Exactly three 32-byte fields are expected after the header; extra bytes mean an
		// unexpected layout and are rejected.
		if(ret.remainLength() != 0){
			log.error(ErrorCodes.FRMERR_PARAMETER_VALUE, "read result <%d> Faild.",ret.remainLength());
			throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE, "read result <%d> Faild.",ret.remainLength());
		}		
		return result;
	}

	
	/**
	 * 产生rsa密钥对.
	 * @param Bits 模长
	 * @param exponent 公钥指数 只能是3或65537 
	 * @return byte[][0]:Bits/8字节的数据
	 * 		<ul>
	 * 			<li>byte[][1]:4字节的数据 </li>
	 * 			<li>byte[][2]:Bits/8字节的数据 </li>
	 *  		<li>byte[][3]-byte[][7]:其余数据平分的5段 </li>
	 *  	</ul>
	 * @throws TAException 
	 */
	public ArrayList<byte[]> EH_genRSAKeyPair(int Bits,int exponent) throws TAException{
		if(exponent != 3  && exponent != 65537) {
			log.error(ErrorCodes.FRMERR_PARAMETER_LENGTH,"Length of exponent<%d> Invalid.",exponent);
			throw new TAException(ErrorCodes.FRMERR_PARAMETER_LENGTH,"Length of exponent<%d> Invalid.",exponent);
		}
		Bytes buff = SJJ1310.Commands.CommandEH.packageBuffer("%04d", Bits);
		switch (exponent) {
		case 3:
			// Exponent is sent as a 4-digit byte count followed by the raw big-endian bytes: 3
			// goes as 2 bytes, 65537 as 3 bytes.
			buff.writeString("%04d", 2);
			buff.writeBytes(Forms.hexStringToByte("0003"));
			break;
		case 65537:
			buff.writeString("%04d", 3);
			buff.writeBytes(Forms.hexStringToByte("010001"));
			break;
		// Unreachable, since the check above only lets 3 and 65537 through.
		default:
			break;
		}
		
		byte[] request = buff.getBytes();
		byte[] response = comm.buffSwap(request);
		
		int checkResponse = SJJ1310.Commands.CommandEH.checkResponse(response);
		if(checkResponse != 0){
			log.error(SJJ1310.ErrorCodes.getInstance(checkResponse),"Failed.");
			log.debug("Message %s",request);
			log.debug("Response %s",response);
			throw new TAException(SJJ1310.ErrorCodes.getInstance(checkResponse),"Failed.");
		}
		Bytes ret = new Bytes(response);
		ret.setOffset(4);
		ArrayList<byte[]> result = new ArrayList<byte[]>();
		// Field widths follow the modulus: with Bits 2048, fields 0 and 2 take 256 bytes each and
		// field 1 takes 4.
		result.add(ret.ReadByteArray(Bits/8));
		result.add(ret.ReadByteArray(4));
		result.add(ret.ReadByteArray(Bits/8));
		
		// The remaining bytes are split into five equal parts; a remainder not divisible by 5 is
		// left unread and fails the length check below.
		int otherLen = ret.remainLength();  //其他的数据长度
		result.add(ret.ReadByteArray(otherLen/5));
		result.add(ret.ReadByteArray(otherLen/5));
		result.add(ret.ReadByteArray(otherLen/5));
		result.add(ret.ReadByteArray(otherLen/5));
		result.add(ret.ReadByteArray(otherLen/5));

		// Any leftover byte means the reply did not match the expected layout, so it is rejected
		// rather than truncated.
		if(ret.remainLength() != 0){
			log.error(ErrorCodes.FRMERR_PARAMETER_VALUE, "result of Response  <%d>Faild.",ret.remainLength());
			throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE, "result of Response  <%d>Faild.",ret.remainLength());
		}	
		return result;
	}
	 
	/**
	 * 导入SM2秘钥对，存储到指定的索引位置，并可增加关键字，便于密钥搜索.
	 * @param publicKey  SM2公钥
	 * @param privateKey SM2私钥
	 * @param keyIndex 秘钥索引 1-64
	 * @param keyTag 关键字
	 * @return 秘钥索引值
	 * @throws TAException 
	 */
	public int  E1_loadSM2KeyPair(byte[] publicKey,byte[] privateKey,int keyIndex,String keyTag) throws TAException{
		
		if(keyIndex < 1 || keyIndex > 64){
			log.error("Value of parameter keyIndex <%04d> Invalid.",keyIndex);
			throw new TAException("Value of parameter keyIndex <%04d> Invalid.",keyIndex);
		}
		// The tag length is written as two digits, so the limit of 16 keeps it within that field.
		if(keyTag != null && keyTag.length() > 16){
			log.error("Value of parameter keyTag <%s> Invalid.",keyTag);
			throw new TAException("Value of parameter keyTag <%s> Invalid.",keyTag);
		}
		// A null or empty tag is sent as length "00" with no tag bytes.
		String kt = "";
		if(keyTag == null || keyTag.length() == 0){
			kt = "";
		}else{
			kt = keyTag;
		}
		Bytes bb = SJJ1310.Commands.CommandE1.packageBuffer("07");
		bb.writeBytes(publicKey);
		// Unlike the public key, the private key is length-prefixed with four digits; a null
		// privateKey throws NullPointerException here.
		bb.writeString("%04d", privateKey.length);
		bb.writeBytes(privateKey);
		bb.writeString("%04d",keyIndex);
		bb.writeString("%02d", kt.length());
		bb.writeString(kt);
		byte[] buff = bb.getBytes();
		byte[] response = comm.buffSwap(buff);
		
		int checkResponse = SJJ1310.Commands.CommandE1.checkResponse(response);
		if(checkResponse != 0){
			log.error(SJJ1310.ErrorCodes.getInstance(checkResponse),"Failed.");
			log.debug("Message %s",buff);
			log.debug("Response %s",response);
			throw new TAException(SJJ1310.ErrorCodes.getInstance(checkResponse),"Failed.");
		}	
		Bytes ret = new Bytes(response);
		// Unlike the other replies, the index is read from offset 2 as two digits, so a returned
		// index is taken as at most 99.
		ret.setOffset(2);
		int index = Integer.parseInt(ret.ReadString(2));
		return index;
	}
	
	/**
	 * 获取指定索引的SM2公钥.
	 * @param keyIndex 秘钥索引值
	 * @return 公钥数据
	 * @throws TAException 
	 */
	public byte[] E2_getSM2PublicKey(int keyIndex) throws TAException{
		// Only stored key slots 1 to 64 exist; the index is sent as four digits after "K".
		if(keyIndex < 1 || keyIndex > 64){
			log.error("Value of parameter keyIndex <%04d> Invalid.",keyIndex);
			throw new TAException("Value of parameter keyIndex <%04d> Invalid.",keyIndex);
		}
		
		Bytes buff = SJJ1310.Commands.CommandE2.packageBuffer("K");
		buff.writeString("%04d", keyIndex);
		byte[] request = buff.getBytes();
		byte[] response = comm.buffSwap(request);
		
		int checkResponse = SJJ1310.Commands.CommandE2.checkResponse(response);
		if(checkResponse != 0){
			log.error(SJJ1310.ErrorCodes.getInstance(checkResponse),"Failed.");
			log.debug("Message %s",request);
			log.debug("Response %s",response);
			throw new TAException(SJJ1310.ErrorCodes.getInstance(checkResponse),"Failed.");
		}	
		Bytes ret = new Bytes(response);
		ret.setOffset(4);
		// Everything after the 4-byte header is returned as the public key, without a length
		// check.
		return ret.ReadByteArray();
	}
	
	/**
	 * 使用SM2公钥加密数据并 返回pkcs7数字信封数据.
	 * @param Input 输入数据 长度1-1900个字节 
	 * @param key 秘钥索引(1-64)/或公钥值(byte[])
	 * @return 数字信封数据
	 * @throws TAException 
	 */
	public byte[] E3_encDataBySM2PublicKey(byte[] Input,Object key) throws TAException{
		
		// The data length is sent as four digits; 1 to 1900 keeps it within that field. A null
		// Input throws NullPointerException.
		if(Input.length < 1 || Input.length > 1900){
			log.error("Value of parameter data <%04d> Invalid.",Input.length);
			throw new TAException("Value of parameter data <%04d> Invalid.",Input.length);
		}
		Bytes bb = null;
		byte [] buff = null;
		if(key instanceof Integer){
			if(((Integer)key) > 64 || ((Integer)key) < 1){
				log.error("Value of parameter key Invalid, between '1' and '64'");
				throw new TAException("Value of parameter key Invalid, between '1' and '64'");
			}
			bb = SJJ1310.Commands.CommandE3.packageBuffer("07");
			bb.writeString("%04d",Input.length);
			bb.writeBytes(Input);
			// The index form ends in ";K", four digits and a trailing "0", e.g. index 7 gives
			// ";K00070".
			bb.writeString(String.format(";K%04d0",((Integer)key)));
			buff = bb.getBytes();
		}else if(key instanceof byte[]){
			bb = SJJ1310.Commands.CommandE3.packageBuffer("07");
			bb.writeString("%04d",Input.length);
			bb.writeBytes(Input);
			// A public key value uses index 9999 and is written raw with no length prefix,
			// followed by the same trailing "0".
			bb.appendBuffer(";K9999".getBytes(),((byte[])key),"0".getBytes());
			buff = bb.getBytes();
		}else{
			log.error("Type of parameter key Invalid, 'int' or 'byte[]'.");
			throw new TAException("Type of parameter key Invalid, 'int' or 'byte[]'.");
		}
			
		byte[] response = comm.buffSwap(buff);
		
		int checkResponse = SJJ1310.Commands.CommandE3.checkResponse(response);
		if(checkResponse != 0){
			log.error(SJJ1310.ErrorCodes.getInstance(checkResponse),"Failed.");
			log.debug("Message %s",buff);
			log.debug("Response %s",response);
			throw new TAException(SJJ1310.ErrorCodes.getInstance(checkResponse),"Failed.");
		}	
		Bytes ret = new Bytes(response);
		ret.setOffset(4);
		// The reply carries a 4-digit declared length; the rest of the buffer must match it
		// exactly or the reply is rejected.
		int len = ret.ReadInteger(4);
		byte[] result = ret.ReadByteArray();
		if(result.length != len){
			log.error("Response Buffer abnormal.");
			log.debug("Message %s",buff);
			log.debug("Response %s",response);
			throw new TAException("Response Buffer abnormal.");
		}
			
		return result;
	}
	
	/**
	 * 使用ECC公钥加密数据并 返回pkcs7数字信封数据.
	 * @param Input 需要加密的数据，长度最多可到1900个字节
	 * @param curveFlag 椭圆曲线标志 01 ：中兴微 02 ：ANSI9.62 03 ：SM2
	 * @param key 秘钥索引1-64/或公钥字节数组
	 * @return 输出pkcs7数字信封数据
	 * @throws TAException 
	 */
	public byte[] E3_encDataByECCPublicKey(byte[] Input,int curveFlag,Object key) throws TAException{
		
		if(Input.length < 1 || Input.length > 1900){
			log.error("Value of parameter data <%04d> Invalid.",Input.length);
			throw new TAException("Value of parameter data <%04d> Invalid.",Input.length);
		}
		Bytes bb = null;
		byte [] buff = null;
		if(key instanceof Integer){
			if(((Integer)key) > 64 || ((Integer)key) < 1){
				log.error("Value of parameter key Invalid, between '1' and '64'");
				throw new TAException("Value of parameter key Invalid, between '1' and '64'");
			}
			bb = SJJ1310.Commands.CommandE3.packageBuffer("07");
			bb.writeString("%04d",Input.length);
			bb.writeBytes(Input);
			// curveFlag is not sent on this branch, so a stored key is used with whatever curve
			// the device holds for it.
			bb.writeString(String.format(";K%04d0",((Integer)key)));
			buff = bb.getBytes();
		}else if(key instanceof byte[]){
			// Only the public-key branch carries the caller's curve flag; the index branch sends
			// the fixed "07" like the SM2 method.
			bb = SJJ1310.Commands.CommandE3.packageBuffer();
			// curveFlag is written as two digits, so values above 99 would widen the field; it is
			// not range-checked here.
			bb.writeString("%02d%04d",curveFlag,Input.length);
			bb.writeBytes(Input);
			bb.appendBuffer(";K9999".getBytes(),((byte[])key),"0".getBytes());
			buff = bb.getBytes();
		}else{
			log.error("Type of parameter key Invalid, 'int' or 'byte[]'.");
			throw new TAException("Type of parameter key Invalid, 'int' or 'byte[]'.");
		}
			
		byte[] response = comm.buffSwap(buff);
		
		int checkResponse = SJJ1310.Commands.CommandE3.checkResponse(response);
		if(checkResponse != 0){
			log.error(SJJ1310.ErrorCodes.getInstance(checkResponse),"Failed.");
			log.debug("Message %s",buff);
			log.debug("Response %s",response);
			throw new TAException(SJJ1310.ErrorCodes.getInstance(checkResponse),"Failed.");
		}	
		Bytes ret = new Bytes(response);
		ret.setOffset(4);
		int len = ret.ReadInteger(4);
		byte[] result = ret.ReadByteArray();
		if(result.length != len){
			log.error("Response Buffer abnormal.");
			log.debug("Message %s",buff);
			log.debug("Response %s",response);
			throw new TAException("Response Buffer abnormal.");
		}
			
		return result;
	}
	
	/**
	 * 使用SM2私钥解密pkcs7数字信封数据.
	 * @param Input data长度97-1906个字节
	 * @param key 秘钥索引(1-64)/或私钥值(byte[])
	 * @return 解密后的数据
	 * @throws TAException 
	 */
	public byte[] E4_decDataBySM2privateKey(byte[] Input,Object key) throws TAException{
		
		// The lower bound of 97 bytes comes from the envelope format; shorter input cannot hold a
		// whole envelope.
		if(Input.length < 97 || Input.length > 1906){
			log.error("Length of parameter data <%04d> Invalid.",Input.length);
			throw new TAException("Length of parameter data <%04d> Invalid.",Input.length);
		}
		Bytes bb = null;
		byte [] buff = null;
		if(key instanceof Integer){
			if(((Integer)key) > 64 || ((Integer)key) < 1){
				log.error("Value of parameter key Invalid, between '1' and '64'");
				throw new TAException("Value of parameter key Invalid, between '1' and '64'");
			}
			// The prefix differs from encryption: "070" here versus "07" there.
			bb = SJJ1310.Commands.CommandE4.packageBuffer("070");
			bb.writeString("%04d",Input.length);
			bb.writeBytes(Input);
			// Unlike encryption, the index form has no trailing "0".
			bb.writeString(String.format(";K%04d",((Integer)key)));
			buff = bb.getBytes();
		}else if(key instanceof byte[]){
			bb = SJJ1310.Commands.CommandE4.packageBuffer("070");
			bb.writeString("%04d",Input.length);
			bb.writeBytes(Input);
			// A private key value is length-prefixed after 9999, unlike the raw public key in
			// encryption.
			bb.appendBuffer(";K9999".getBytes(), String.format("%04d",((byte[])key).length).getBytes(),((byte[])key));
			buff = bb.getBytes();
		}else{
			log.error("Type of parameter key Invalid, 'int' or 'byte[]'.");
			throw new TAException("Type of parameter key Invalid, 'int' or 'byte[]'.");
		}
			
		byte[] response = comm.buffSwap(buff);
		
		int checkResponse = SJJ1310.Commands.CommandE4.checkResponse(response);
		if(checkResponse != 0){
			log.error(SJJ1310.ErrorCodes.getInstance(checkResponse),"Failed.");
			log.debug("Message %s",buff);
			log.debug("Response %s",response);
			throw new TAException(SJJ1310.ErrorCodes.getInstance(checkResponse),"Failed.");
		}	
		Bytes ret = new Bytes(response);
		ret.setOffset(4);
		int len = ret.ReadInteger(4);
		byte[] result = ret.ReadByteArray();
		if(result.length != len){
			log.error("Response Buffer abnormal.");
			log.debug("Message %s",buff);
			log.debug("Response %s",response);
			throw new TAException("Response Buffer abnormal.");
		}
			
		return result;
	}
}
