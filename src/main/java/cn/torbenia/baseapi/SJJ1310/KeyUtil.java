/*
 * Turns a caller's key reference into the identifier string passed on: a String is checked as key
 * ciphertext and returned unchanged, while an Integer index is zero-padded to four digits and
 * prefixed with "K" or a given prefix. getKeyType turns a key type into a three-character code,
 * whether it arrives as a hex or numeric code or as one of the names in the KeyType enum, using
 * paddingLeft to fill and KeyType to look names up. paddingLeft and paddingRight share one rule:
 * pad repeatedly up to the target length when the gap is a non-negative multiple of the pad
 * length, otherwise add the pad once. keyAlg maps a one-letter algorithm flag to a length.
 */
package cn.torbenia.baseapi.SJJ1310;

import cn.torbenia.duty.ErrorCodes;
import cn.torbenia.exceptions.TAException;
import cn.torbenia.kits.Validator;

/**
 * 密钥标识符辅助处理类
 */
public class KeyUtil {

    /**
     * 密钥标识符：密钥密文原样返回，密钥索引转换为 "K" 加四位索引
     *
     * @param key 密钥密文(String)或密钥索引(Integer)
     * @return 密钥标识符
     * @throws TAException
     */
    public static final String getKey(Object key) throws TAException {
        // A String is taken to be key ciphertext; its format is judged by Validator.isKeyCipher
        // and it is returned as given, with no prefix.
        if (key instanceof String) {
            if (((String) key == null) || ((String) key == "")) {
                throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE, "null Valud of Key.");
            }
            String keyCipher = (String) key;

            if (!Validator.isKeyCipher(keyCipher)) {
                throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE, "Formate of KeyCipher Invalid.");
            }
            return keyCipher;
        } else if (key instanceof Integer) {
            // The TAException thrown inside this try is caught by the catch below as well, so any
            // rejected index reaches the caller as "Value of Key Invalid.".
            try {
                if (!Validator.isNumStr(key.toString())) {
                    throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE, "Value of KeyIndex Invalid.");
                }
                // Indexes shorter than four digits are zero-filled, so 5 becomes "K0005"; a
                // five-digit index gets one pad (see paddingLeft), so 12345 becomes "K012345".
                key = paddingLeft(key.toString(), "0", 4);
                key = "K" + (String) key;
                return (String) key;
            } catch (Exception e) {

                throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE, "Value of Key Invalid.");
            }
        } else if ((key instanceof Integer) || (key instanceof String)) {
            return "";
        } else {
            // Any other type, including null (instanceof is false for null), ends here.
            throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE, "Invalid of Key.");
        }

    }

    /**
     * 密钥标识符：密钥密文原样返回，密钥索引转换为指定前缀加四位索引
     *
     * @param key 密钥密文(String)或密钥索引(Integer)
     * @param keyType 索引前缀
     * @return 密钥标识符
     * @throws Exception
     */
    public static final String getKey(Object key, String keyType) throws Exception {
        // Same checks as getKey(Object); only the prefix put before an index differs.
        if (key instanceof String) {
            if (((String) key == null) || ((String) key == "")) {
                throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE, "null Valud of Key.");
            }
            String keyCipher = (String) key;

            if (!Validator.isKeyCipher(keyCipher)) {
                throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE, "Formate of KeyCipher Invalid.");
            }
            return keyCipher;
        } else if (key instanceof Integer) {
            try {
                if (!Validator.isNumStr(key.toString())) {
                    throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE, "Value of KeyIndex Invalid.");
                }
                key = paddingLeft(key.toString(), "0", 4);
                // The prefix is joined as given, e.g. prefix "T" and index 7 give "T0007"; a null
                // prefix is concatenated as the text "null".
                key = keyType + (String) key;
                return (String) key;
            } catch (Exception e) {

                throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE, "Value of Key Invalid.");
            }
        } else if ((key instanceof Integer) || (key instanceof String)) {
            return "";
        } else {
            throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE, "Invalid of Key.");
        }

    }

    /**
     * 左填充到指定长度；无法整齐填充时只在左侧加一次填充串
     *
     * @param str 原字符串
     * @param pad 填充串，为空时使用 "0"
     * @param length 目标长度
     * @return 填充后的字符串
     */
    public static String paddingLeft(String str, String pad, int length) {
        StringBuilder result = new StringBuilder(str);
        // An empty pad would make the modulo below divide by zero, so "0" is used instead.
        if ((pad == null) || pad.isEmpty()) {
            pad = "0";
        }
        int len = length - str.length();
        // The gap must split into whole pads; otherwise, or when str is already longer than
        // length, the pad is added once. E.g. ("7","0",4) has gap 3 and gives "0007"; ("7","ab",4)
        // has gap 3, not a multiple of 2, and gives "ab7"; ("12345","0",4) has gap -1 and gives
        // "012345".
        if ((len % pad.length() != 0) || (len / pad.length() < 0)) {
            return pad + str;
        }
        // Reached only when the gap is zero or a positive multiple of the pad length, so the loop
        // stops exactly at length; a zero gap returns str unchanged.
        len = str.length();
        while (len < length) {
            result.insert(0, pad);
            len = result.length();
        }
        return result.toString();
    }

    /**
     * 右填充到指定长度；无法整齐填充时只在右侧加一次填充串
     *
     * @param str 原字符串
     * @param pad 填充串，为空时使用 "0"
     * @param length 目标长度
     * @return 填充后的字符串
     */
    public static String paddingRight(String str, String pad, int length) {
        StringBuilder result = new StringBuilder(str);
        if ((pad == null) || pad.isEmpty()) {
            pad = "0";
        }
        int len = length - str.length();
        // Mirrors paddingLeft but appends: ("7","0",3) gives "700" and ("7","ab",4) gives "7ab".
        if ((len % pad.length() != 0) || (len / pad.length() < 0)) {
            return str + pad;
        }
        len = str.length();
        while (len < length) {
            result.append(pad);
            len = result.length();
        }
        return result.toString();
    }

    /**
     * 密钥类型：转换为三位十六进制代码
     *
     * @param keyType 密钥类型名称或代码
     * @return 三位密钥类型代码
     * @throws TAException
     */
    public static String getKeyType(String keyType) throws TAException {
        if (Validator.isNullOrEmpty(keyType)) {
            throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE, "KeyType Cannot be null");
        }
        // Hex or numeric codes are only left-padded, so "A" becomes "00A"; codes longer than three
        // characters get one "0" in front (see paddingLeft).
        if (Validator.isHexStr(keyType) || Validator.isNumStr(keyType)) {
            return KeyUtil.paddingLeft(keyType, "0", 3);
        } else if (KeyUtil.KeyType.hasValue(keyType)) {
            // Names are matched case-insensitively; Integer.toHexString gives lower-case digits
            // without padding, so "TAK" (0x003) becomes "3" and then "003", and "HMAC" (0x10C)
            // becomes "10c".
            keyType = Integer.toHexString(KeyType.getValue(keyType)) + "";
            keyType = KeyUtil.paddingLeft(keyType, "0", 3);
            return keyType;
        } else {
            throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE, "Invalid KeyType.");
        }
    }

    /**
     * Each constant pairs a flag character with a length; getKeyLength scans them in declaration
     * order and returns -1 when no flag matches, e.g. 'Y' gives 24 and 'Q' gives -1.
     */
    public enum keyAlg {

        Z('Z', 8), X('X', 16), U('U', 16), Y('Y', 24), T('T', 24), P('P', 16), R('R', 16), L('L', 16), M('M',
                24),
        N('N', 32);
        private char algFlag;
        private int keyLength;

        private keyAlg(char algFlag, int keyLength) {
            this.algFlag = algFlag;
            this.keyLength = keyLength;
        }

        public static int getKeyLength(char algFlag) {
            for (keyAlg keyAlg : keyAlg.values()) {
                if (keyAlg.algFlag == algFlag) {
                    return keyAlg.keyLength;
                }
            }
            return -1;
        }
    }

    /**
     * 密钥类型
     */
    public enum KeyType {

        /* Types for ZMK/KEK */
        ZMK("ZMK", 0x000),
        /**
         * Several names share one code, e.g. ZMK and KEK are both 0x000 and PVK, TPK and TMK are
         * all 0x002; lookups by value return the first declared constant.
         */
        KEK("KEK", 0x000),
        /* Types for ZPK */
        ZPK("ZPK", 0x001),
        /* Types for PVK */
        PVK("PVK", 0x002),
        /* Types for TPK */
        TPK("TPK", 0x002),
        /* Types for TMK */
        TMK("TMK", 0x002),
        /* Type for TAK */
        TAK("TAK", 0x003),
        /* Types for BDK */
        BDK("BDK", 0x009),
        /* Types for MK-AC/MDK */
        MK_AC("MK_AC", 0x109),
        MDK("MDK", 0x109),
        MK_SMI("MK-SMI", 0x209),

        MK_SMC("MK-SMC", 0x309),
        /* Types for CVK */
        CVK("CVK", 0x402),
        /* Types for MK-DAK */
        MK_DAK("MK-DAK", 0x409),
        /* Types for MK-DN */
        MK_DN("MK-DN", 0x509),

        /* Types for ZEK/DEK */
        ZEK("ZEK", 0x00A),
        /* Types for HMAC */
        HMAC("HMAC", 0x10C),
        DEK("DEK", 0x00A),

        KMC("KMC", 0x011),

        ZAK("ZAK", 0x008),

        TEK("TEK", 0x00B),

        EDK("EDK", 0x007),


        /**
         * 三位代码形式
         */

        ZMK_KEK("000", 0x000),
        ZPK1("001", 0x001),
        PVK_TPK_TMK("002", 0x002),
        TAK1("003", 0x003),

        BDK1("009", 0x009),
        MK_AC1_MDK1("109", 0x109),
        MK_SMI1("209", 0x209),
        MK_SMC1("309", 0x309),
        CVK1("402", 0x402),
        MK_DAK1("409", 0x409),
        MK_DN1("509", 0x509),

        ZEK_DEK("00A", 0x00A),
        HMAC1("10C", 0x10C),

        KMC1("011", 0x011),

        ZAK1("008", 0x008),

        TEK1("00B", 0x00B),

        EDK1("007", 0x007);
        /**
         * name is the lookup key, compared case-insensitively; value is the numeric code that
         * getKeyType prints in hex.
         */
        private String name;
        private int value;

        KeyType(String name, int value) {
            this.name = name;
            this.value = value;
        }

        public String getName() {
            return name;
        }

        public int getValue() {
            return this.value;
        }

        /**
         * True when any constant, in name or code form, has this numeric value.
         */
        public static boolean hasValue(int value) {
            for (KeyType type : KeyType.values()) {
                if (type.value == value) {
                    return true;
                }
            }
            return false;
        }

        /**
         * Matches the stored name string exactly apart from case, so "mk-smi" finds MK_SMI, while
         * "MK-AC" finds nothing because that constant's name is "MK_AC".
         */
        public static boolean hasValue(String name) {
            if (name == null) {
                return false;
            }
            for (KeyType type : KeyType.values()) {
                if (type.name.toUpperCase().equals(name.toUpperCase())) {
                    return true;
                }

            }
            return false;
        }

        /**
         * For a shared value the first declared constant wins, e.g. 0x002 gives "PVK" and 0x000
         * gives "ZMK"; an unknown value is reported in three-digit hex.
         */
        public static String getName(int value) throws TAException {
            for (KeyType t : KeyType.values()) {
                if (t.value == value) {
                    return t.name;
                }
            }

            throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE, "Invalid KeyType <%03X>.",
                    new Object[]{Integer.valueOf(value)});
        }

        /**
         * A null name is reported with FRMERR_MEM_NULL, an unknown name with
         * FRMERR_PARAMETER_VALUE.
         */
        public static int getValue(String name) throws TAException {
            if (name == null) {
                throw new TAException(ErrorCodes.FRMERR_MEM_NULL, "KeyType name is null.");
            }
            for (KeyType t : KeyType.values()) {
                if (t.name.toUpperCase().equals(name.toUpperCase())) {
                    return t.value;
                }
            }

            throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE, "Invalid KeyType <%s>.", new Object[]{name});
        }

        /**
         * Like getName(int), returns the first declared constant with that value, so 0x109 yields
         * MK_AC rather than MDK.
         */
        public static KeyType getObject(int value) throws TAException {
            for (KeyType t : KeyType.values()) {
                if (t.value == value) {
                    return t;
                }
            }

            throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE, "Invalid KeyType <%03X>.",
                    new Object[]{Integer.valueOf(value)});
        }

        /**
         * Same case-insensitive matching as getValue(String), but returns the constant itself.
         */
        public static KeyType getObject(String name) throws TAException {
            if (name == null) {
                throw new TAException(ErrorCodes.FRMERR_MEM_NULL, "KeyType name is null.");
            }
            for (KeyType t : KeyType.values()) {
                if (t.name.toUpperCase().equals(name.toUpperCase())) {
                    return t;
                }
            }

            throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE, "Invalid KeyType <%s>.", new Object[]{name});
        }
    }

}
