/*
 * Tests HexUtils' salted MD5, which must verify only the exact text it was made from, and its hex
 * encoder and decoder round trip.
 */
package com.galnelio.supercube.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class HexUtilsTest {
    @Test
    public void saltedMd5IsAcceptedForItsTextOnly() {
        String salted = HexUtils.getSaltMD5("password");
        // Verification receives only the text and this 48-character string, so everything it needs
        // to check the text is held in these characters.
        assertEquals(48, salted.length());
        assertTrue(HexUtils.getSaltverifyMD5("password", salted));
        assertFalse(HexUtils.getSaltverifyMD5("passwore", salted));
    }

    @Test
    public void hexRoundTripsBytes() {
        // The bytes cross the edges that matter: 15 and 16 change the high digit, 127 and -128 the
        // sign, and -1 must give "ff" with two lower-case digits per byte.
        byte[] bytes = {0, 1, 15, 16, 127, -128, -1};
        assertEquals("00010f107f80ff", HexUtils.HexUtil.encode(bytes));
        assertArrayEquals(bytes, HexUtils.HexUtil.decode(HexUtils.HexUtil.encode(bytes)));
    }
}
