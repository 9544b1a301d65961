/*
 * Drives the symmetric-key commands of HardLib and JCEProviderBase against the device that
 * StandIn.configuration() names, and checks KeyUtil and the JCE algorithm tags without a device.
 * Reply arrays are read by position: for KR_genRandomKey, [0] is the key as the device holds it
 * and [1] its check value, as the later assertions compare them. Tests that store keys use indexes
 * 999 to 1099 and delete them at their end, so a failure midway can leave a key held for the next
 * run. Refusals are checked through refused with a text the error must carry.
 */
package cn.torbenia.baseapi;

import static cn.torbenia.StandIn.refused;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;

import cn.torbenia.StandIn;
import cn.torbenia.baseapi.SJJ1310.HardLib;
import cn.torbenia.baseapi.SJJ1310.JCEProviderBase;
import cn.torbenia.baseapi.SJJ1310.KeyUtil;
import cn.torbenia.keys.KeyGenerationParameters;
import cn.torbenia.keys.TaSecretKey;
import cn.torbenia.kits.Forms;

/** Symmetric keys: keys made, held, read, exported, imported and deleted, against the stand-in. */
public class SymmetricKeyTest {


	@Test
	public void aKeyIsMadeHeldReadExportedImportedAndDeleted() throws Exception {
		HardLib lib = HardLib.getInstance(StandIn.configuration());
		String[] made = lib.KR_genRandomKey(0x00A, 'R', 'K', 1001, "job");
		// KG_readKeyInfo answers type as three hex digits (0x00A gives "00A"), algorithm flag,
		// check value, label and an empty last field.
		assertEquals(Arrays.asList("00A", "R", made[1], "job", ""), lib.KG_readKeyInfo(1001));
		// The SF_Customer HardLib on StandIn.CONF reads the same index and gets the same fields,
		// so both classes see one key store.
		assertEquals(lib.KG_readKeyInfo(1001),
				cn.torbenia.baseapi.SF_Customer.HardLib.getInstance(StandIn.CONF).KG_readKeyInfo(1001));

		// exported under a transport key and imported back: the same key and check value
		String tk = lib.A0_GenWorkKey(0, 'R', 0, "")[0];
		// Under the transport key the key cipher changes but the check value stays, since it
		// belongs to the clear key.
		String[] exported = lib.exportWorkKey_A8(0x00A, tk, 1001, 'R');
		assertNotEquals(made[0], exported[0]);
		assertEquals(made[1], exported[1]);
		// Importing under the same transport key gives back exactly the pair KR made, so the
		// device's form of a key is the same each time.
		assertArrayEquals(made, lib.importWorkKey_A6(0x00A, tk, exported[0], 'R', 'S', 0, ""));
		String otherTk = lib.A0_GenWorkKey(0, 'R', 0, "")[0];
		// Under another transport key the same cipher decrypts to a different key, seen in a
		// different check value.
		assertNotEquals(made[1], lib.importWorkKey_A6(0x00A, otherTk, exported[0], 'R', 'S', 0, "")[1]);

		// KA stores a key already in device form with its check value at a second index; field 2
		// of its info shows the value was kept.
		lib.KA_importSymKey(0x00A, made[0], made[1], 1002, "copy");
		assertEquals(made[1], lib.KG_readKeyInfo(1002).get(2));

		JCEProviderBase jce = new JCEProviderBase();
		jce.initialize(StandIn.configuration());
		TaSecretKey held = jce.getSymmKey("SM4", 1001);
		assertEquals("SM4", held.getAlgorithm());
		// The held key as the JCE sees it, turned to hex and prefixed with its flag 'R', equals
		// the form KR returned.
		assertEquals(made[0], "R" + Forms.byteToHexString(held.getEncoded()));
		TaSecretKey aes = jce.generateSymmKey(new KeyGenerationParameters("AES", 256));
		assertEquals("AES", aes.getAlgorithm());
		// An AES key of strength 256 is 256 / 8 = 32 bytes.
		assertEquals(32, aes.getEncoded().length);

		lib.KF_deleteKey(0, 1001);
		lib.KF_deleteKey(0, 1002);
		// After deletion a read by KG_readKeyInfo is refused while KG_getKeyInfo answers null, and
		// deleting twice is refused.
		refused("Failed.", () -> lib.KG_readKeyInfo(1001));
		assertNull(lib.KG_getKeyInfo(1002));
		refused("Failed.", () -> lib.KF_deleteKey(0, 1002));
	}

	@Test
	public void a0MakesAKeyUnderTheLmkAndUnderAZmkAndKeepsItAtAnIndex() throws Exception {
		HardLib lib = HardLib.getInstance(StandIn.configuration());
		String[] zmk = lib.KR_genRandomKey(0x000, 'R', 'K', 1003, "zmk");
		// mode 1: the same key under the LMK and under the ZMK (one flag for both)
		String[] pair = lib.A0_GenWorkKey(0x00A, 1003, 'X', 1004, "pair");
		assertEquals(pair[2], lib.importWorkKey_A6(0x00A, zmk[0], pair[1], 'X', 'S', 0, "")[1]);
		assertEquals(Arrays.asList("00A", "X", pair[2], "pair", ""), lib.KG_readKeyInfo(1004));
		// a Y key under the SM4 ZMK keeps its length, and A8/A6 take it out and back
		String[] enc = lib.genWorkKeyEnc_A0(1, 0x001, 'Y', 1003, 'Y', 'K', 1005, "enc");
		assertEquals(Arrays.asList("001", "Y", enc[2], "enc", ""), lib.KG_readKeyInfo(1005));
		assertEquals(enc[0].length(), enc[1].length());
		// Exporting the LMK form under the ZMK gives the ZMK form A0 returned, so that encryption
		// is repeatable.
		assertEquals(enc[1], lib.exportWorkKey_A8(0x001, 1003, enc[0], 'Y')[0]);
		assertArrayEquals(new String[] { enc[0], enc[2] }, lib.importWorkKey_A6(0x001, 1003, enc[1], 'Y', 'S', 0, ""));
		// mode 0: kept only with an index
		String[] kept = lib.genWorkKey_A0(0, 0x00A, 'Y', 'K', 1006, "");
		assertEquals(kept[1], lib.KG_readKeyInfo(1006).get(2));
		// Not stored ('S', index 0), the key still comes back as one flag character and 48 hex
		// digits.
		assertEquals(49, lib.genWorkKey_A0(0, 0x00A, 'Y', 'S', 0, "")[0].length());
		// Deletes the ZMK at 1003 too, which the keys made under it no longer need.
		for (int index = 1003; index <= 1006; index++) {
			lib.KF_deleteKey(0, index);
		}
	}

	@Test
	public void requestsAreLaidOutAsTheDeviceReadsThem() throws Exception {
		HardLib lib = HardLib.getInstance(StandIn.configuration());
		String[] made = lib.KR_genRandomKey(0x00A, 'X', 'K', 1007, "src");
		// KA: an index under 1000 is still sent as K and four digits
		lib.KA_importSymKey(0x00A, made[0], made[1], 999, "low");
		assertEquals(made[1], lib.KG_readKeyInfo(999).get(2));
		lib.KF_deleteKey(0, 999);
		// KJ: the IV goes out in mode 5 only
		String factor = "0123456789ABCDEF";
		String iv = factor + factor;
		// Mode 0 gives flag plus 32 hex digits, a 16-byte R key; mode 5 with N gives flag plus 64,
		// a 32-byte key, matching getKeyLength('N') below.
		assertEquals(33, lib.KJ_disGenNewKey(0x00A, 1007, 0x00A, 'R', 0, iv, 1, factor, '0', 0, "")[0].length());
		assertEquals(65, lib.KJ_disGenNewKey(0x00A, 1007, 0x00A, 'N', 5, iv, 2, iv + iv, '0', 0, "")[0].length());
		// FK goes out as FK (its leading algorithm digit), MI with its own fields
		assertEquals(16, lib.FK_zekSynZMKToLMK(0, 1007, made[0], 'X', '0', 0)[1].length());
		assertEquals(6, lib.MI_takSynZMKToLMK(1007, made[0], 'X', '0', 1)[1].length());
		lib.KF_deleteKey(0, 1007);
	}

	@Test
	public void badArgumentsAndUnknownKeysAreRefused() throws Exception {
		HardLib lib = HardLib.getInstance(StandIn.configuration());
		// Store flag '0' and index 0 keep nothing, so this key needs no deletion.
		String[] key = lib.KR_genRandomKey(0x00A, 'R', '0', 0, null);
		// Each argument check names the offending parameter in its message before anything goes to
		// the device.
		refused("keyIndex", () -> lib.KG_readKeyInfo(0));
		refused("keyFlag", () -> lib.KR_genRandomKey(0x00A, 'Q', '0', 0, null));
		refused("keyFlag", () -> lib.exportWorkKey_A8(0x00A, key[0], key[0], 'T'));
		refused("keyCipher", () -> lib.KA_importSymKey(0x00A, "R00", key[1], 1008, ""));
		refused("deriveFlag", () -> lib.deriveSymmKey(0x00A, key[0], 0x00A, 'R', 2, null, "0123456789ABCDEF", 0, null));
		refused("shareInfo=<null>", () -> lib.F9_kdf(0x00A, key[0], 6, null, new ArrayList<Integer>(), new ArrayList<Character>()));
		// the device: a wrong check value, a key not held
		refused("Error [1]", () -> lib.KA_importSymKey(0x00A, key[0], "0000000000000000", 1008, ""));
		refused("Error [45]", () -> lib.exportWorkKey_A8(0x00A, key[0], 1099, 'R'));
	}

	@Test
	public void keyUtilRules() throws Exception {
		// An index becomes a letter and four zero-padded digits: 5 gives "K0005", or "E0005" with
		// prefix "E".
		assertEquals("K0005", KeyUtil.getKey(5));
		assertEquals("E0005", KeyUtil.getKey(5, "E"));
		assertEquals("X0123456789ABCDEF0123456789ABCDEF", KeyUtil.getKey("X0123456789ABCDEF0123456789ABCDEF"));
		// A key cipher must be flag plus full hex, and a long is not accepted as an index.
		refused("Formate of KeyCipher", () -> KeyUtil.getKey("X0123"));
		refused("Invalid of Key", () -> KeyUtil.getKey(5L));
		// The two paddings count differently: left gives three characters for 4, right gives five
		// for 5.
		assertEquals("007", KeyUtil.paddingLeft("7", "00", 4));
		assertEquals("7abab", KeyUtil.paddingRight("7", "ab", 5));
		// getKeyType takes short hex, padded to three digits, or a name such as "mk-dak".
		assertEquals("00A", KeyUtil.getKeyType("A"));
		assertEquals("409", KeyUtil.getKeyType("mk-dak"));
		refused("Invalid KeyType", () -> KeyUtil.getKeyType("FOO"));
		// values shared by several names answer with the first declared
		assertEquals("PVK", KeyUtil.KeyType.getName(2));
		// getObject matches the hex text without regard to case and refuses a value no type has.
		assertEquals(KeyUtil.KeyType.ZEK_DEK, KeyUtil.KeyType.getObject("00a"));
		refused("Invalid KeyType", () -> KeyUtil.KeyType.getObject(0x999));
		assertEquals(32, KeyUtil.keyAlg.getKeyLength('N'));
		// An unknown flag gives -1 rather than a refusal.
		assertEquals(-1, KeyUtil.keyAlg.getKeyLength('Q'));
	}

	@Test
	public void jceAlgorithmTagsAndStrengths() throws Exception {
		JCEProviderBase jce = new JCEProviderBase();
		jce.initialize(StandIn.configuration());
		// The name is matched without regard to case; an unsupported strength gives -1 and an
		// unknown tag null.
		assertEquals('M', jce.getSymmAlgTag("aes", 192));
		assertEquals("AES", jce.getSymmAlgName('M'));
		assertEquals(-1, jce.getSymmAlgTag("AES", 100));
		assertNull(jce.getSymmAlgName('Q'));
		// generateSymmKey refuses a strength its algorithm does not support, naming strength or
		// algorithm.
		refused("Strength=100", () -> jce.generateSymmKey(new KeyGenerationParameters("SM4", 100)));
		refused("algName=AES", () -> jce.generateSymmKey(new KeyGenerationParameters("AES", 64)));
	}
}
