package cn.torbenia.baseapi.SJJ1310;

import java.security.SecureRandom;

/**
 * JCA 工具类
 */
public final class JCAUtil {

    private JCAUtil() {
        // empty
    }

    private final static Object LOCK = JCAUtil.class;

    private static volatile SecureRandom secureRandom;

    private final static int ARRAY_SIZE = 4096;

    /**
     * Get a pre-initialized SecureRandom instance. This saves a lot of time if the caller does not need a particular
     * instance. Note that the returned SecureRandom may or may not be thread safe. Callers should consult the JDK
     * documentation to determine if it is thread safe (e.g. by calling its getAlgorithm() method).
     *
     * @return SecureRandom
     */
    public static SecureRandom getSecureRandom() {
        // Volatile read into a local so the fully built instance is seen without locking once
        // published; only the first callers contend for LOCK.
        SecureRandom r = secureRandom;
        if (r == null) {
            synchronized (LOCK) {
                // Re-read under the lock so two threads racing past the null check create only one
                // instance.
                r = secureRandom;
                if (r == null) {
                    secureRandom = r = new SecureRandom();
                }
            }
        }
        return r;
    }

    /**
     * Get the appropriate (maximum) size for temporary arrays used to speed up I/O.
     *
     * @param inputLength int
     * @return int
     */
    public static int getTempArraySize(int inputLength) {
        // Caps buffers at 4096; a zero or negative inputLength is returned unchanged.
        return Math.min(ARRAY_SIZE, inputLength);
    }
}
