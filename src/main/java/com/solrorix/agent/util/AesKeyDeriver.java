/*
 * Derives AES keys from names. Each name gets a salted MD5 hex digest whose first 16 characters
 * become a 16-byte key, cached per name in a concurrent map so that later lookups skip hashing. A
 * fixed default key serves both getDefaultKey and the fallback when hashing fails, and toHex and
 * toHexByte turn the digest into lowercase hex.
 */
package com.solrorix.agent.util;

import java.security.Key;
import java.security.MessageDigest;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;

import javax.crypto.spec.SecretKeySpec;

class AesKeyDeriver {
    private static final String DEFAULT_KEY = "YOUR_AES_KEY_16B";
    private static final String SALT_SUFFIX = "_websdk_";

    /**
     * Nothing here removes entries once added; a null name throws NullPointerException, since
     * ConcurrentHashMap rejects null keys.
     */
    private static Map<String, Key> keyCache = new ConcurrentHashMap<>();
    private static SecretKeySpec defaultKeySpec = new SecretKeySpec(DEFAULT_KEY.getBytes(), "AES");
    private static ReentrantLock keyLock = new ReentrantLock();

    private static String[] HEX_DIGITS = new String[]{
            "0", "1", "2", "3", "4", "5", "6", "7",
            "8", "9", "a", "b", "c", "d", "e", "f"
    };

    public static Key getDefaultKey() throws Exception {
        return defaultKeySpec;
    }

    private static String md5Hex(String data) {
        if (data != null) {
            try {
                MessageDigest messageDigest = MessageDigest.getInstance("MD5");
                byte[] digest = messageDigest.digest(data.getBytes());
                return toHex(digest).toLowerCase();
            } catch (Exception ignored) {
            }
        }

        return null;
    }

    public static Key getKey(String name) throws Exception {
        Key key;
        if (keyCache.containsKey(name)) {
            key = keyCache.get(name);
        } else {
            // The lock only serializes derivation; two callers that miss the cache together both
            // derive equal keys, and the later put replaces the earlier one.
            keyLock.lock();

            try {
                String hashedName = md5Hex(name + SALT_SUFFIX);
                // Key material: first 16 hex chars of the salted MD5, or the default key
                String keyMaterial = hashedName != null ? hashedName.substring(0, 16).toLowerCase() : DEFAULT_KEY;
                // Sixteen hex characters are ASCII, one byte each, giving a 16-byte key, which is
                // AES-128.
                SecretKeySpec keySpec = new SecretKeySpec(keyMaterial.getBytes(), "AES");
                keyCache.put(name, keySpec);
                key = keySpec;
            } finally {
                keyLock.unlock();
            }
        }
        return key;
    }

    private static String toHex(byte[] data) {
        StringBuffer stringbuffer = new StringBuffer();

        for (int i = 0; i < data.length; ++i) {
            stringbuffer.append(toHexByte(data[i]));
        }

        return stringbuffer.toString();
    }

    private static String toHexByte(byte data) {
        // Example: byte -1 becomes 255, giving digits 15 and 15, so "ff"; byte 10 gives 0 and 10,
        // so "0a".
        int d = data;
        if (data < 0) {
            d = data + 256;
        }

        int d1 = d / 16;
        int d2 = d % 16;
        return HEX_DIGITS[d1] + HEX_DIGITS[d2];
    }
}
