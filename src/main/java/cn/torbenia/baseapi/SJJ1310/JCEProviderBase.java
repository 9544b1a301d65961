/*
 * Wraps one hardware security device behind the generic provider base class. Each cryptographic
 * call is passed on to the HardLib command object in cmdapi, so one of the initialize methods must
 * run before any other method. Algorithm, mode and padding names are turned into the device's
 * character or number flags. Symmetric keys are sent as a key-type character followed by the hex
 * of their "CIPHERbyLMK" bytes. Asymmetric keys are given either by a stored index or by their
 * byte blob, and keys read from device slots are exported under a transport key created on first
 * use and then imported again.
 */
package cn.torbenia.baseapi.SJJ1310;

import cn.torbenia.duty.Configuration;
import cn.torbenia.duty.ErrorCodes;
import cn.torbenia.exceptions.TAException;
import cn.torbenia.keys.HsmPrivateKey;
import cn.torbenia.keys.HsmPublicKey;
import cn.torbenia.keys.KeyGenerationParameters;
import cn.torbenia.keys.TaSecretKey;
import cn.torbenia.kits.Forms;
import org.bouncycastle.util.Strings;

import java.security.KeyPair;
import java.security.spec.RSAKeyGenParameterSpec;
import java.util.ArrayList;

public class JCEProviderBase extends cn.torbenia.baseapi.JCEProviderBase {

	/**
	 * Passed unchanged as the key-type argument to every symmetric device command in this class:
	 * key generation, encrypt, decrypt, MAC, and work-key export and import.
	 */
	private static final int genSymmKeyType = 0x0A;				// the Type for generate symmetrical Key; 

	/**
	 * Stays null until initialize runs; every device operation and setLogInstance dereference it,
	 * so calling them earlier throws a NullPointerException.
	 */
	HardLib cmdapi = null;

	/**
	 * Names offered to callers through getSymmPadList; checkSymmPadmod and getSymmPadFlag accept
	 * each of them in any letter case.
	 */
	private static final String[] padModList = { 
							"NOPadding",
							"PBOC20ENCPadding",
							"ISO97971-2Padding",
							"PBOC20MACPadding",
							"ISO97971-1Padding",
							"X919Padding",
							"X923Padding",
							"PKCS5Padding",
							"PKCS7Padding",
							"PBOC30ENCPadding"
	};

	/**
	 * Cached transport key hex string, filled by gettk and shared by getAsymmPrivateKey and
	 * getSymmKey.
	 */
	private String tk = null;

	/**
	 * Gets the command object for a named device entry, then takes its logger; the logger must be
	 * read after cmdapi is set, so this order cannot be swapped.
	 */
	public void initialize(Configuration configuration, String name) throws TAException {
		cmdapi = HardLib.getInstance(configuration, name);
		setLogInstance();
	}

	public void initialize(Configuration configuration) throws TAException {
		cmdapi = HardLib.getInstance(configuration);
		setLogInstance();
	}

	// Transport key, generated once on first use; stays null if generation fails.
	private String gettk() {
		if (tk == null) {
			try {
				// Only element 0 of the device's reply is kept. An exception is swallowed and tk
				// stays null, so the next call tries again.
				tk = cmdapi.A0_GenWorkKey(0, 'R', 0, "")[0];
			} catch (TAException e) {}
		}
		return tk;
	}

	protected void setDriverModel() {
		driverModel = "SJJ1310";
	}
	
	/**
	 * Replaces the inherited log with the command object's logger, so messages from this class and
	 * from the device layer go to one place.
	 */
	public void setLogInstance() {
		log = cmdapi.getLogInstance();
	}
	
	/**
	 * Maps an algorithm name and key length in bytes to the device's key-type character. The name
	 * must already be upper case. DES with 8 bytes maps to 'Z', DES or DESEDE with 16 bytes to 'X'
	 * and with 24 bytes to 'Y'. It returns '\0' for any other pair.
	 */
	private static char getSymmKeyAlgFlag(final String algName, final int sizeInBytes) {
		char flag = 0x0;

		if(algName.equals("SM4")) {
			flag = 'R';
		} else if (algName.equals("SM1")) {
			flag = 'P';
		} else if (algName.equals("AES") && sizeInBytes == 16) {
			flag = 'L';
		} else if (algName.equals("AES") && sizeInBytes == 24) {
			flag = 'M';
		} else if (algName.equals("AES") && sizeInBytes == 32) {
			flag = 'N';
		} else if (algName.equals("DES") && sizeInBytes == 8) {
			flag = 'Z';
		} else if ((algName.equals("DES") || algName.equals("DESEDE")) && sizeInBytes == 16) {
			flag = 'X';
		} else if ((algName.equals("DES") || algName.equals("DESEDE")) && sizeInBytes == 24) {
			flag = 'Y';
		} else {
			flag = 0x00;
		}

		return flag;
	}

	/**
	 * Gives the cipher block length in bytes for an upper-case name, or 0 for any other name;
	 * symmMac uses it to tell the device the block size.
	 */
	private static int getSymmBlocksize(final String algName) {
		int size = 0;

		if(algName.equals("SM4")) {
			size = 0x10;
		} else if (algName.equals("SM1")) {
			size = 0x10;
		} else if (algName.equals("AES")) {
			size = 0x10;
		} else if (algName.equals("DES") || algName.equals("DESEDE")) {
			size = 0x08;
		}

		return size;
	}


	/**
	 * Accepts only strengths that are a multiple of 8, so 128 bits becomes 16 bytes, which with
	 * "AES" selects 'L'. SM4 and SM1 accept any such length, because their branches do not check
	 * the size.
	 */
	public TaSecretKey generateSymmKey(KeyGenerationParameters params) throws TAException {

		TaSecretKey hsmKey = null;

		String algName = params.getAlgName().toUpperCase();
		int keyStrength = params.getStrength();
		
		int keyByteSize;
		char ktk = 0x0;
		if ((keyStrength % 8) != 0) {
			log.error("Strength=%d Invalid.", keyStrength);
			throw new TAException("Strength=%d Invalid.", keyStrength);
		}
		else {
			keyByteSize = keyStrength / 8;
		}

		if(algName.equals("SM4")) {
			ktk = 'R';
		} else if (algName.equals("SM1")) {
			ktk = 'P';
		} else if (algName.equals("AES") && keyByteSize == 16) {
			ktk = 'L';
		} else if (algName.equals("AES") && keyByteSize == 24) {
			ktk = 'M';
		} else if (algName.equals("AES") && keyByteSize == 32) {
			ktk = 'N';
		} else if (algName.equals("DES") && keyByteSize == 8) {
			ktk = 'Z';
		} else if ((algName.equals("DES") || algName.equals("DESEDE")) && keyByteSize == 16) {
			ktk = 'X';
		} else if ((algName.equals("DES") || algName.equals("DESEDE")) && keyByteSize == 24) {
			ktk = 'Y';
		} else {
			log.error("Parameters algName=%s strength=%d Invalid."
					,params.getAlgName(), params.getStrength());
			throw new TAException("Parameters algName=%s strength=%d Invalid."
					,params.getAlgName(), params.getStrength());
		}

		// Asks the device for a random key of the chosen type. Element 0 is the key hex and
		// element 1 is a second field, and both are stored in the returned key.
		String[] result = cmdapi.KR_genRandomKey(genSymmKeyType, ktk, '0', 0, null);
		
		// An odd-length hex string cannot be turned into whole bytes, so the first character is
		// dropped. For example, a 33-character reply keeps its last 32 characters and becomes 16
		// bytes.
		if (result[0].length() % 2 != 0) {
			result[0] = result[0].substring(1);
		}

		// Keeps the caller's original spelling of the algorithm name, not the upper-cased copy,
		// and marks the bytes with the "CIPHERbyLMK" format that the symmetric operations require.
		hsmKey = new TaSecretKey("CIPHERbyLMK",  params.getAlgName()
								, Forms.hexStringToByte(result[0])
								, Forms.hexStringToByte(result[1]));

		return hsmKey;
	}

	/**
	 * Returns the same character table as generateSymmKey, widened to an int, with keySize given
	 * in bits. For example, ("aes", 256) gives 'N'. It logs and returns -1 when the size is not a
	 * multiple of 8 or the pair is unknown, instead of throwing.
	 */
	public int getSymmAlgTag(String algName, int keySize) {

		int tag;
		String algNameUp = algName.toUpperCase();
		int keyByteSize;
		if ((keySize % 8) != 0) {
			log.error("Strength=%d Invalid.", keySize);
			return -1;
		}
		else {
			keyByteSize = keySize / 8;
		}

		if(algNameUp.equals("SM4")) {
			tag = 'R';
		} else if (algNameUp.equals("SM1")) {
			tag = 'P';
		} else if (algNameUp.equals("AES") && keyByteSize == 16) {
			tag = 'L';
		} else if (algNameUp.equals("AES") && keyByteSize == 24) {
			tag = 'M';
		} else if (algNameUp.equals("AES") && keyByteSize == 32) {
			tag = 'N';
		} else if (algNameUp.equals("DES") && keyByteSize == 8) {
			tag = 'Z';
		} else if ((algNameUp.equals("DES") || algNameUp.equals("DESEDE")) && keyByteSize == 16) {
			tag = 'X';
		} else if ((algNameUp.equals("DES") || algNameUp.equals("DESEDE")) && keyByteSize == 24) {
			tag = 'Y';
		} else {
			log.error("Parameters algName=%s strength=%d Invalid.", algName, keyByteSize);
			return -1;
		}
		return tag;
	}

		
	public String getSymmAlgName(int tag) {

		String name;

        // Only the low byte of the tag is used. 'T' and 'U' also decode to DESede, even though
        // getSymmAlgTag never produces them. Unknown tags give null.
        switch ((char) (tag & 0xFF)) {
            case 'R':
                name = "SM4";
                break;
            case 'Z':
                name = "DES";
                break;
            case 'T':
            case 'U':
            case 'X':
            case 'Y':
                name = "DESede";
                break;
            case 'L':
            case 'M':
            case 'N':
                name = "AES";
                break;
            case 'P':
                name = "SM1";
                break;
            default:
            	name = null;
        }
 
		return name;
	}
		
		
	/**
	 * Returns 0 for RSA and 7 for SM2, case-insensitively, and -1 for anything else; 7 is the same
	 * algorithm number passed to the SM2 key-generation, signing and verifying commands.
	 */
	public int getAsymmAlgTag(String algName) {

		int tag;

		String algNameUp = algName.toUpperCase(); 
		if (algNameUp.equals("RSA")) {
			tag = 0x0;
		} else if (algNameUp.equals("SM2")) {
			tag = 0x7;
		} else {
			tag = -1;
		}
		return tag;
	}


		
	/**
	 * Reverses getAsymmAlgTag for the two known numbers and returns null for any other.
	 */
	public String getAsymmAlgName(int tag) {

		String name;
		
		switch (tag) {
			case 0:
				name = "RSA";
				break;
			case 7:
				name = "SM2";
				break;
			default:
				name = null;
		}
	
		return name;
	}


	/**
	 * Returns the canonical upper-case name that getSymmPadFlag treats alike. ISO97971-2 folds
	 * into PBOC20MAC, ISO97971-1 into X919 and PKCS7 into PKCS5, matching the flags 1, 2 and 4
	 * they share. An unknown name gives null.
	 */
	public String checkSymmPadmod(String padMod) {

		String padModUp = Strings.toUpperCase(padMod);
		String padModStd = null;

		if (padModUp.equals("NOPADDING")) {
			padModStd = "NOPADDING";
		} else if (padModUp.equals("PBOC20ENCPADDING")) {
			padModStd = "PBOC20ENCPADDING";
		} else if (padModUp.equals("ISO97971-2PADDING")) {
			padModStd = "PBOC20MACPADDING";
		} else if (padModUp.equals("PBOC20MACPADDING")) {
			padModStd = "PBOC20MACPADDING";
		} else if (padModUp.equals("ISO97971-1PADDING")) {
			padModStd = "X919PADDING";
		} else if (padModUp.equals("X919PADDING")) {
			padModStd = "X919PADDING";
		} else if (padModUp.equals("X923PADDING")) {
			padModStd = "X923PADDING";
		} else if (padModUp.equals("PKCS5PADDING")) {
			padModStd = "PKCS5PADDING";
		} else if (padModUp.equals("PKCS7PADDING")) {
			padModStd = "PKCS5PADDING";
		} else if (padModUp.equals("PBOC30ENCPADDING")) {
			padModStd = "PBOC30ENCPADDING";
		}

		return padModStd;
	}

		
	/**
	 * Starts at 5, the no-padding flag, so any name not in the list silently means no padding
	 * instead of an error.
	 */
	public static int getSymmPadFlag(String padMod) {

		int padModFlag = 5;

		String padModUp = Strings.toUpperCase(padMod);

		if(padModUp.equals("NOPADDING")) {
			padModFlag = 5;
		} else if (padModUp.equals("PBOC20ENCPADDING")) {
			padModFlag = 0;
		} else if (padModUp.equals("ISO97971-2PADDING")) {
			padModFlag = 1;
		} else if (padModUp.equals("PBOC20MACPADDING")) {
			padModFlag = 1;
		} else if (padModUp.equals("ISO97971-1PADDING")) {
			padModFlag = 2;
		} else if (padModUp.equals("X919PADDING")) {
			padModFlag = 2;
		} else if (padModUp.equals("X923PADDING")) {
			padModFlag = 3;	
		} else if (padModUp.equals("PKCS5PADDING")) {
			padModFlag = 4;		
		} else if (padModUp.equals("PKCS7PADDING")) {
			padModFlag = 4;		
		} else if (padModUp.equals("PBOC30ENCPADDING")) {
			padModFlag = 0x10;
		}

		return padModFlag;
	}


	/**
	 * Hands out the class's own static array, so every caller shares one instance.
	 */
	public String[] getSymmPadList() {
		return padModList;
	}

		
	/**
	 * Returns the upper-case mode name for ECB, CBC, CFB or OFB, and null otherwise; a caller can
	 * use the null to reject a mode before getEncModeFlag quietly turns it into ECB.
	 */
	public String checkSymmgMode(String encMode) {

		String encModeUp = Strings.toUpperCase(encMode);
		String encModeStd = null;

		if (encModeUp.equals("ECB")) {
			encModeStd = "ECB";
		} else if (encModeUp.equals("CBC")) {
			encModeStd = "CBC";
		} else if (encModeUp.equals("CFB")) {
			encModeStd = "CFB";
		} else if (encModeUp.equals("OFB")) {
			encModeStd = "OFB";
		}

		return encModeStd;
	}

		
	/**
	 * ECB, CBC, CFB and OFB map to 0 through 3, in that order; any other name falls back to 0, so
	 * unknown modes run as ECB.
	 */
	public static int getEncModeFlag(String encMode) {

		int encModeFlag;

		String encModeUp = Strings.toUpperCase(encMode);

		if(encModeUp.equals("ECB")) {
			encModeFlag = 0x0;
		} else if (encModeUp.equals("CBC")) {
			encModeFlag = 0x1;
		} else if (encModeUp.equals("CFB")) {
			encModeFlag = 0x2;
		} else if (encModeUp.equals("OFB")) {
			encModeFlag = 0x3;
		} else {
			encModeFlag = 0x0;
		}

		return encModeFlag;
	}


	// Hash  Begin
	public byte[] hashInit(byte[] key, byte[] sm2UIDHash)  throws TAException {

		byte[] context = null;

		// This overload always uses flag 0x14, the same flag hashInit(String) assigns to SM3,
		// together with the caller's UID hash and key, in H1_hashInit's (userId, key) order.
		try {
			context = cmdapi.H1_hashInit(0x14, sm2UIDHash, key);
		} catch (Exception e) {
			log.error("hash init failed", e);
			throw new TAException("hash init failed", e);
		}
		return context;
	}
		
		
	/**
	 * SHA-1 maps to 1, MD5 to 2, the ISO 10118-2 spellings to 3, SHA-256/384/512 to 6/7/8 and SM3
	 * to 0x14. An unrecognised name leaves the flag at 0 and is still sent to the device. No UID
	 * hash or key is supplied, only empty arrays.
	 */
	public byte[] hashInit(String algName) throws TAException {

		int hashAlgFlag = 0;

		String algNameUp = algName.toUpperCase();

		if (algNameUp.equals("SHA1") || algNameUp.equals("SHA-1")) {
			hashAlgFlag =0x1;
		}
		else if (algNameUp.equals("SHA256") || algNameUp.equals("SHA-256")) {
			hashAlgFlag =0x6;
		}
		else if (algNameUp.equals("SHA384") || algNameUp.equals("SHA-384")) {
			hashAlgFlag =0x7;
		}
		else if (algNameUp.equals("SHA512") || algNameUp.equals("SHA-512")) {
			hashAlgFlag =0x8;
		}
		else if (algNameUp.equals("MD5")) {
			hashAlgFlag =0x2;
		}
		else if (algNameUp.equals("SM3") || algNameUp.equals("SM3-256")) {
			hashAlgFlag =0x14;
		}
		else if (algNameUp.equals("ISO 10118-2") || algNameUp.equals("ISO10118-2") || algNameUp.equals("ISO10118_2")) {
			hashAlgFlag =0x3;
		}

		return cmdapi.H1_hashInit(hashAlgFlag, new byte[]{}, new byte[]{});
	}
		
		
	/**
	 * The device returns a new context, and callers must pass that one to the next update or to
	 * hashFinal. Null or empty input returns the same context without a device call.
	 */
	public byte[] hashUpdate(byte[] context, byte[] hashInput) throws TAException {

		if (context == null) {
			throw new TAException("Invalid context<null>.");
		}
		if (hashInput == null || hashInput.length == 0) {
			return context;
		} else {
			return cmdapi.H2_hashUpdate(context, hashInput);
		}
	}
		
		
	public byte[] hashFinal(byte[] context) throws TAException {

		if (context == null) {
			throw new TAException("Invalid context<null>.");
		}
		return cmdapi.H3_hashFinal(context);
	}
	// Hash  Finish


	public byte[] nextBlockCipherIv(int encMode, byte[] plain, byte[] cipher, byte[] iv) {

		if (iv == null || iv.length == 0) {
			return null;
		}

		byte[] retValue = null; 
		byte[] temp = null; 

		switch (encMode) {
			// CBC and CFB both carry forward the last iv-length bytes of ciphertext. With a
			// 16-byte iv and 48 bytes of ciphertext, bytes 32 to 47 become the new iv.
			case 0x01:		//enc[1n] = cypher[1n]
				temp = new byte[iv.length];
				System.arraycopy(cipher, cipher.length - temp.length, temp, 0, temp.length);
				System.arraycopy(temp, 0, iv, 0, iv.length);
				retValue = temp;
				break;
			case 0x02:		//enc[1n] = CYPHER[1n]
				temp = new byte[iv.length];
				System.arraycopy(cipher, cipher.length - temp.length, temp, 0, temp.length);
				System.arraycopy(temp, 0, iv, 0, iv.length);
				retValue = temp;
				break;
			// In OFB, plaintext XOR ciphertext of the final block equals that block's keystream,
			// which is the feedback value for the next block.
			case 0x03:		//iv[1n] = cypher[1n] XOR plain[1n]
				temp = Forms.bytesXor(plain, plain.length - iv.length, iv.length, cipher, cipher.length - iv.length, iv.length);
				System.arraycopy(temp, 0, iv, 0, iv.length);
				retValue = temp;
				break;
			default:
				break;
		}

		return retValue;
	}

		
	/**
	 * The key-type character comes from the algorithm name and the length of the key's encoded
	 * bytes. For example, a 24-byte DESede blob gives 'Y', and the string sent is "Y" followed by
	 * 48 hex characters.
	 */
	public byte[] symmEncrypt(TaSecretKey key, String encMode
								, String padMode, byte[] body, byte[] iv) throws TAException {

		char hsmKeyFlag;

		if ((hsmKeyFlag = getSymmKeyAlgFlag(Strings.toUpperCase(key.getAlgorithm()), key.getEncoded().length)) == '\0') {
			throw new TAException("Invalid object of "+TaSecretKey.class.getName());
		}
		
		if (!key.getFormat().equals("CIPHERbyLMK")) {
			throw new TAException("Invalid keyFormat of "+key.getFormat());
		}

		int encModeFlag = getEncModeFlag(encMode);
		int padModFlag = getSymmPadFlag(padMode);
		String hsmKey = hsmKeyFlag + Forms.byteToHexString(key.getEncoded());

		byte[] returnValue = cmdapi.S3_symmEncryptData(encModeFlag
										, genSymmKeyType, hsmKey, "", 0, ""
										, padModFlag, Forms.byteToHexString(iv), body);

		// Passes the new ciphertext as the cipher argument, so the caller's iv now holds the value
		// for the next chunk.
		nextBlockCipherIv(encModeFlag, body, returnValue, iv);

		return returnValue;
	}
		
		
	/**
	 * Checks the key and builds its device string exactly as symmEncrypt does; only the device
	 * command differs.
	 */
	public byte[] symmDecrypt(TaSecretKey key, String encMode
								, String padMode, byte[] body, byte[] iv) throws TAException {

		char hsmKeyFlag;

		if ((hsmKeyFlag = getSymmKeyAlgFlag(Strings.toUpperCase(key.getAlgorithm()), key.getEncoded().length)) == '\0') {
			throw new TAException("Invalid object of "+TaSecretKey.class.getName());
		}
		
		if (!key.getFormat().equals("CIPHERbyLMK")) {
			throw new TAException("Invalid keyFormat of "+key.getFormat());
		}

		int encModeFlag = getEncModeFlag(encMode);
		int padModFlag = getSymmPadFlag(padMode);
		String hsmKey = hsmKeyFlag + Forms.byteToHexString(key.getEncoded());

		byte[] returnValue = cmdapi.S4_symmDecryptData(encModeFlag
										, genSymmKeyType, hsmKey, "", 0, ""
										, padModFlag, Forms.byteToHexString(iv), body);

		// The plain and cipher arguments are swapped compared with encryption. The incoming body
		// is the ciphertext, so CBC and CFB chain from the data that was received.
		nextBlockCipherIv(encModeFlag, returnValue, body, iv);

		return returnValue;
	}


	/**
	 * Unlike the cipher methods, iv comes before body here, and the caller's iv is not updated.
	 * Only element 0 of the device reply, a hex string, is returned as bytes.
	 */
	public byte[] symmMac(TaSecretKey key, String encMode
								, String padMode, byte[] iv,  byte[] body) throws TAException{

		char hsmKeyFlag;

		if ((hsmKeyFlag = getSymmKeyAlgFlag(Strings.toUpperCase(key.getAlgorithm()), key.getEncoded().length)) == '\0') {
			throw new TAException("Invalid object of "+TaSecretKey.class.getName());
		}

		if (!key.getFormat().equals("CIPHERbyLMK")) {
			throw new TAException("Invalid keyFormat of "+key.getFormat());
		}

		int encModeFlag = getEncModeFlag(encMode);
		int padModFlag = getSymmPadFlag(padMode);
		String hsmKey = hsmKeyFlag + Forms.byteToHexString(key.getEncoded());
		int blockSize = getSymmBlocksize(Strings.toUpperCase(key.getAlgorithm()));

		// The block size is printed as two hex digits and read back as decimal. For 16 this gives
		// "10" and then 10, and for 8 it gives "08" and then 8, so the device receives those
		// numbers.
		byte[] returnValue = Forms.hexStringToByte(cmdapi.GenMAC_S0(
						encModeFlag
						, Integer.parseInt(String.format("%02X", blockSize), 10)
						, genSymmKeyType, hsmKey, "", 0, "", padModFlag, body, Forms.byteToHexString(iv))[0]);

		return returnValue;		
	}


	/**
	 * Unlike getSymmBlocksize, this public variant matches the name exactly as given with no
	 * upper-casing, so "aes" returns 0.
	 */
	public int getSymmBlockSize(String algName) {

		int blocksize = 0;

		if (algName.equals("SM4")) {
			blocksize = 0x10;
		} else if (algName.equals("SM1")) {
			blocksize = 0x10;
		} else if (algName.equals("AES")) {
			blocksize = 0x10;
		} else if (algName.equals("AES")) {
			blocksize = 0x10;
		} else if (algName.equals("AES")) {
			blocksize = 0x10;
		} else if (algName.equals("DES") || algName.equals("DESEDE")) {
			blocksize = 0x08;
		}

		return blocksize;
	}




	/**
	 * A device slot index is used only when sdkIndex is positive, otherwise 0 is sent, but both
	 * keys still record the caller's sdkIndex. SM2 accepts only 256 bits and RSA accepts 1024 to
	 * 2048 bits inclusive.
	 */
	public KeyPair generateAsymmKeyPair(String algorithm, int strength, int sdkIndex, Object keySpec) throws TAException {

		String algNameUP = Strings.toUpperCase(algorithm);

		int keyIndex = 0;
		if (sdkIndex > 0) {
			keyIndex = sdkIndex;
		}
 
		KeyPair hsmKeyPair = null;

		ArrayList <byte[]> hsmKeyPariData = null;

		if (algNameUP.equals("SM2")) {
			if (strength != 256) {
				throw new TAException("keysize %d invalid for Algorithm %s", strength, algorithm);
			} else {
				hsmKeyPariData = cmdapi.E7_generateSm2KeyPair(0x7, keyIndex, new String(""));
			}
		} else if (algNameUP.equals("RSA")) {
			if (strength < 1024 || strength > 2048) {
				throw new TAException("keysize %d invalid for Algorithm %s", strength, algorithm);
			} else {
				// The public exponent defaults to 3 and is replaced only when an
				// RSAKeyGenParameterSpec is given. Its BigInteger is narrowed with intValue, so
				// 65537 is sent unchanged.
				int publicExponent = 0x3;
				if (keySpec != null && keySpec instanceof RSAKeyGenParameterSpec) {
					publicExponent = ((RSAKeyGenParameterSpec)keySpec).getPublicExponent().intValue();
				}

				hsmKeyPariData = cmdapi.EI_genRSAKeyPair(0x2, strength, 0x1, publicExponent, keyIndex, new String(""));
			}

		} else {
			throw new TAException(ErrorCodes.FRMERR_ALGORITHM_INVALID, "Invalid algName<" + algorithm + "> inputed.");
		}

		if (hsmKeyPariData == null) {
			throw new RuntimeException("KeyPair generator return null object.");
		}

		// Element 0 of the device reply is stored as the X.509 public key and element 1 as the
		// "CIPHERbyLMK" private key.
		HsmPublicKey pubKey = new HsmPublicKey(algNameUP, hsmKeyPariData.get(0)
											, "X.509", sdkIndex, strength);

		HsmPrivateKey priKey = new HsmPrivateKey(algNameUP, hsmKeyPariData.get(1)
											, "CIPHERbyLMK", sdkIndex, strength);

		hsmKeyPair = new KeyPair(pubKey, priKey);
			
		return hsmKeyPair;
	}


	/**
	 * Measures an RSA key by encrypting 10 dummy bytes and counting the output. A 2048-bit key
	 * gives 256 bytes, so the result is 256 * 8 = 2048. SM2 always reports 256, and any other name
	 * reports 0.
	 */
	public int getAsymmPubKeyStrength(String algName, Object keyIndex) throws TAException {

		int blockSize = 0;

		if (algName.toUpperCase().equals("SM2")) {
			blockSize = 32;	
		} else if (algName.toUpperCase().equals("RSA")) {
			byte[] rsa = new byte[10];
			blockSize = cmdapi.rsaEncryptData(keyIndex, 1, rsa).length;
		}

		return blockSize * 8;
	}


	/**
	 * Same measurement as getAsymmPubKeyStrength, but it signs the dummy bytes with the private
	 * key instead of encrypting them.
	 */
	public int getAsymmPriKeyStrength(String algName, Object keyIndex) throws TAException {

		int blockSize = 0;

		if (algName.toUpperCase().equals("SM2")) {
			blockSize = 32;	
		} else if (algName.toUpperCase().equals("RSA")) {
			byte[] rsa = new byte[10];
			blockSize = cmdapi.rsaGenerateSignature(keyIndex, 1, 1, rsa).length;
		}

		return blockSize * 8;
	}



	/**
	 * The public key bytes come from one device command, and the RSA modulus length comes from a
	 * trial encryption of 11 zero bytes. Any name other than RSA or SM2 throws.
	 */
	public HsmPublicKey getAsymmPublicKey(String algName, int keyIndex) throws TAException {

		HsmPublicKey pubKey = null;

		byte[] data = null;
		int strength = 0;

		if (algName.toUpperCase().equals("RSA")) {
			byte[] bData = new byte[0x0B];
			data = cmdapi.ER_getRsaPublicKey(keyIndex);
			strength = cmdapi.rsaEncryptData(keyIndex, 1, bData).length;
		} else if (algName.toUpperCase().equals("SM2")) {
			data = cmdapi.E2_getSM2PublicKey(keyIndex);
			strength = 32;
		} else {
			throw new TAException(ErrorCodes.FRMERR_ALGORITHM_INVALID, "Invalid algName<" + algName + "> inputed.");
		}

		if (data == null) {
			throw new RuntimeException("GetPublicKey return null object.");
		}

		pubKey = new HsmPublicKey(algName, data, "X.509", strength * 8);

		return pubKey;
	}


	/**
	 * Reads a stored private key by exporting it under the transport key and importing the parts
	 * again, which gives a "CIPHERbyLMK" blob that signing can use without the slot.
	 */
	public HsmPrivateKey getAsymmPrivateKey(String algName, int keyIndex) throws TAException {


		HsmPrivateKey priKey = null;

		byte[] data = null;
		int strength = 0;

		String tk = gettk();

		if (algName.toUpperCase().equals("RSA")) {
			ArrayList<byte[]> hsmPriKey = cmdapi.TR_encExportRSAKey(0, 0, tk, "", 'K', keyIndex, null, ' ', 0, 0, "");

			// The RSA export must produce exactly seven parts, and they go to the import command
			// in the order they were received; any other count is treated as a failure.
			if (hsmPriKey.size() == 7) {
				data = cmdapi.TS_encImportRSAKey(0, 0, tk, "", ' ', 0, ""
					, hsmPriKey.get(0)
					, hsmPriKey.get(1)
					, hsmPriKey.get(2)
					, hsmPriKey.get(3)
					, hsmPriKey.get(4)
					, hsmPriKey.get(5)
					, hsmPriKey.get(6));
			} else {
				throw new RuntimeException("GetPrivateKey return abnormal.");				
			}

			byte[] bData = new byte[0x0B];
			strength = cmdapi.rsaGenerateSignature(keyIndex, 1, 1, bData).length;

		} else if (algName.toUpperCase().equals("SM2")) {
			ArrayList<byte[]> hsmPriKey = cmdapi.TT_encExportSM2Key(0x00, 0x00, tk, "", keyIndex, null, null);

			// SM2 export must yield exactly two parts, which are imported in order.
			if (hsmPriKey.size() == 2) {
				data = cmdapi.TU_imortSm2KeyPair(0x00, 0x00, tk, "", 9999, ""
						, hsmPriKey.get(0)
						, hsmPriKey.get(1));
			} else {
				throw new RuntimeException("GetPrivateKey return abnormal.");			
			}
			strength = 32;
		} else {
			throw new TAException(ErrorCodes.FRMERR_ALGORITHM_INVALID, "Invalid algName<" + algName + "> inputed.");
		}

		priKey = new HsmPrivateKey(algName, data, "CIPHERbyLMK", keyIndex, strength * 8);

		return priKey;
	}



	/**
	 * Reads the key's type character from the slot information, at index 1, first character. It
	 * then exports the key under the transport key and imports it back, so the caller receives the
	 * "CIPHERbyLMK" form. The algName argument is ignored, and the name comes from getSymmAlgName,
	 * so an unknown type gives a null name.
	 */
	public TaSecretKey getSymmKey(String algName, int keyIndex) throws TAException {

		TaSecretKey hsmKey = null;
		String tk = gettk();
		ArrayList <String> keyInfo = cmdapi.KG_getKeyInfo(keyIndex);
		char algFlag = keyInfo.get(1).charAt(0);

		String[] result = cmdapi.exportWorkKey_A8(genSymmKeyType
													, tk, keyIndex, algFlag);
		
		result = cmdapi.importWorkKey_A6(genSymmKeyType, tk
										, result[0], algFlag, '\0', 0, "");
		
		// Like generateSymmKey, an odd-length hex reply loses its first character before it is
		// converted to bytes.
		if (result[0].length() % 2 != 0) {
			result[0] = result[0].substring(1);
		}

		hsmKey = new TaSecretKey("CIPHERbyLMK",  getSymmAlgName(algFlag)
									, Forms.hexStringToByte(result[0])
									, Forms.hexStringToByte(result[1]));

		return hsmKey;
	}


	/**
	 * A positive store index addresses the key inside the device; otherwise the key's encoded blob
	 * is sent, which is the form generateAsymmKeyPair and getAsymmPrivateKey return. RSA uses the
	 * numbers 1 and 4, and SM2 uses algorithm 7.
	 */
	public byte[] asymmSignature(HsmPrivateKey prvKey, byte[] body) throws TAException {

		byte[] signed = null;
		String algName = prvKey.getAlgorithm().toUpperCase();

		Object keyindex;
		if (prvKey.getStoreIndex() > 0) {
			keyindex = prvKey.getStoreIndex();
		} else {
			keyindex = prvKey.getEncoded();
		}


		if (algName.equals("RSA")) {
			signed = cmdapi.rsaGenerateSignature(keyindex, 1, 4, body);
		} else if (algName.equals("SM2")) {
			signed = cmdapi.ED_genEccSignature(7, body, keyindex, 1);
		} else {
			throw new TAException(ErrorCodes.FRMERR_ALGORITHM_INVALID, "Invalid Algorithm<" + prvKey.getAlgorithm() + ">");
		}

		return signed;
	}



	/**
	 * Chooses the public key by the same rule as asymmSignature, a positive store index or else
	 * the key's value bytes, so key pairs made by generateAsymmKeyPair work in both calls.
	 */
	public boolean asymmSignVerify(HsmPublicKey pubKey, byte[] body, byte[]signed) throws TAException {

		boolean inOut = false;
		String algName = pubKey.getAlgorithm().toUpperCase();

		Object keyIndex;
		if (pubKey.getStoreIndex() > 0) {
			keyIndex =  pubKey.getStoreIndex();
		} else {
			keyIndex = pubKey.getValue();
		}

		if (algName.equals("RSA")) {
			inOut = cmdapi.rsaVerifySignature(keyIndex, 1, 4, body, signed);
		} else if (algName.equals("SM2")) {
			inOut = cmdapi.EF_verifyEccSignature(7, 1, signed, body, keyIndex);
		} else {
			throw new TAException(ErrorCodes.FRMERR_ALGORITHM_INVALID, "Invalid Algorithm<" + pubKey.getAlgorithm() + ">");
		}

		return inOut;
	}

	public TaSecretKey loadSymmKey(String name, byte[] key) throws TAException {
		return null;
	}
	
	public byte[] unloadSymmKey(TaSecretKey discardKey) throws TAException{
		return null;
	}

	public boolean checkSymmKey(TaSecretKey key) throws TAException{
		return false;
	}

	///////////////////////////// just for file Start ///////////////////////////
	public boolean fileCreate(String fileName , String access_Key) throws TAException{ /*文件创建*/
		boolean iRet = cmdapi.ZS_createFile(fileName , access_Key);
		return iRet;
	}
	
	/**
	 * Looks for the name among the device's file names, each decoded with the platform default
	 * charset. A missing file returns an empty array instead of throwing, so callers cannot tell a
	 * missing file from an empty one.
	 */
	public byte[] fileRead(String fileName, String access_Key) throws TAException{ /*文件读取*/	
		boolean iRet = false;
		byte[] readData = new byte[] {};
		ArrayList<byte[]> fileNameList = cmdapi.ZX_enumerateFile();
		for (byte[] pbFileName  :fileNameList)
		{
			if (new String(pbFileName).equals(fileName))
			{
				iRet = true;
				break;
			}
		}
		
		if (iRet)
		{
			readData = cmdapi.ZT_readFile(fileName, access_Key);
		}
		
		return readData;
	}
	
	/**
	 * Creates the file first when no file with that name exists, then always writes from offset 0,
	 * and returns the byte count the device reports.
	 */
	public int fileWrite(String fileName, String access_Key, byte[] writeData) throws TAException{ /*文件写入 ，返回值为已写入数量*/
		boolean iRet = false;
		int WriteDataLen;
		ArrayList<byte[]> fileNameList = cmdapi.ZX_enumerateFile();
		for (byte[] pbFileName  :fileNameList)
		{
			if (new String(pbFileName).equals(fileName))
			{
				iRet = true;
				break;
			}
		}
		
		if (!iRet)
		{
			cmdapi.ZS_createFile(fileName, access_Key);
		}
		
		WriteDataLen = cmdapi.ZU_writeFile(fileName, access_Key, 0, writeData);
		
		return WriteDataLen;
	}
	
	/**
	 * Decodes each device file name with the platform default charset, keeping the device's order.
	 */
	public ArrayList<String> enumFiles() throws TAException{ /*枚举文件*/
		ArrayList<String> allFilesName = new ArrayList<String>();
		ArrayList<byte[]> fileNameList = cmdapi.ZX_enumerateFile();
		for (byte[] pbFileName  :fileNameList)
		{
			String fName = new String(pbFileName);
			allFilesName.add(fName);
		}
		return allFilesName;
	}
	
	/**
	 * Returns the device's result for changing a file's access password from oldpassword to
	 * newpassword.
	 */
	public boolean setFilePassword(String fileName, String oldpassword, String newpassword) throws TAException{ /*设置文件访问密码*/

		boolean bResult = cmdapi.ZW_updateFile(fileName, oldpassword, newpassword);

		return bResult;
	}
	///////////////////////////// just for file End ///////////////////////////
}
