/*
 * Checks that a named key is the first 16 hex characters of a salted MD5 taken as ASCII bytes,
 * that a repeat call for the same name returns the very same object, and that the default key is
 * fixed.
 */
package com.solrorix.agent.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;

import java.nio.charset.StandardCharsets;
import java.security.Key;

public class AesKeyDeriverTest {

    @Test
    public void keyIsSaltedMd5PrefixAndCachedPerName() throws Exception {
        // md5("demo_websdk_") = e113653197d531fc8d066ff12edd08df
        Key key = AesKeyDeriver.getKey("demo");
        assertEquals("AES", key.getAlgorithm());
        // 16 ASCII characters give 16 bytes, an AES-128 key length.
        assertArrayEquals("e113653197d531fc".getBytes(StandardCharsets.US_ASCII), key.getEncoded());
        assertSame(key, AesKeyDeriver.getKey("demo"));
    }

    @Test
    public void defaultKeyIsTheFixedOne() throws Exception {
        assertArrayEquals("YOUR_AES_KEY_16B".getBytes(StandardCharsets.US_ASCII),
                AesKeyDeriver.getDefaultKey().getEncoded());
    }
}
