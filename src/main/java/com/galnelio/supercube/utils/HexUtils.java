/*
 * Produces and checks salted MD5 strings. getSaltMD5 builds a 16-digit random salt, hashes the
 * text plus the salt, and weaves the 32 hex hash characters with the 16 salt characters into one
 * 48-character string. getSaltverifyMD5 unweaves such a string, rehashes the text with the
 * recovered salt and compares. HexUtil converts between bytes and lowercase hex.
 */
package com.galnelio.supercube.utils;

import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Random;

public class HexUtils {
    private static String md5Hex(String srcStr) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            // getBytes uses the platform default charset, so hashes match only for text encoded
            // the same way.
            byte[] b = digest.digest(srcStr.getBytes());
            return HexUtil.encode(b);
        } catch (Exception exception) {
            exception.printStackTrace();
            System.out.println(exception.toString());
            return "";
        }
    }

    public static String getSaltMD5(String srcStr) {
        Random random = new SecureRandom();
        StringBuilder sBuilder = new StringBuilder(16);
        // Each number lies in 0..99999998, so the salt has at most 16 digits. Shorter results are
        // right-padded with zeros. For example, 1234 and 56789012 give "123456789012" plus "0000".
        sBuilder.append(random.nextInt(99999999)).append(random.nextInt(99999999));
        int length = sBuilder.length();
        if(length < 16) {
            for(int i = 0; i < 16 - length; ++i) {
                sBuilder.append("0");
            }
        }

        String salt = sBuilder.toString();
        String hash = md5Hex(srcStr + salt);
        char[] chars = new char[48];

        // Interleave: two hash chars around each salt char
        for(int i = 0; i < 48; i += 3) {
            // Block k = i/3 holds hash[2k], salt[k], hash[2k+1]. For example, i = 3 writes
            // hash[2], salt[1], hash[3].
            chars[i] = hash.charAt(i / 3 * 2);
            chars[i + 1] = salt.charAt(i / 3);
            chars[i + 2] = hash.charAt(i / 3 * 2 + 1);
        }

        return String.valueOf(chars);
    }

    public static boolean getSaltverifyMD5(String srcStr, String saltedHash) {
        char[] charSrc = new char[32];
        char[] saltSrc = new char[16];

        // The input must be at least 48 characters long, or charAt throws. The loop exactly
        // reverses the weave in getSaltMD5.
        for(int i = 0; i < 48; i += 3) {
            charSrc[i / 3 * 2] = saltedHash.charAt(i);
            charSrc[i / 3 * 2 + 1] = saltedHash.charAt(i + 2);
            saltSrc[i / 3] = saltedHash.charAt(i + 1);
        }

        String salt = new String(saltSrc);
        String hash = md5Hex(srcStr + salt);
        return hash.equals(String.valueOf(charSrc));
    }

    public static class HexUtil {
        public static String encode(byte[] b) {
            StringBuilder sb = new StringBuilder("");

            for (int i = 0; i < b.length; ++i) {
                // Masking with 255 turns signed bytes into 0..255, so -1 becomes "ff".
                // Single-digit values get a leading zero, so 10 becomes "0a".
                String hex = Integer.toHexString(b[i] & 255);
                if (hex.length() == 1) {
                    hex = "0" + hex;
                }

                sb.append(hex);
            }

            return sb.toString().trim();
        }

        public static byte[] decode(String value) {
            // Any odd final character is dropped. Each pair is parsed as a 0x number and truncated
            // to a byte, so "ff" becomes -1.
            byte[] bytes = new byte[value.length() / 2];

            for (int i = 0; i < bytes.length; ++i) {
                int start = i * 2;
                bytes[i] = Integer.decode("0x" + value.substring(start, start + 2)).byteValue();
            }

            return bytes;
        }
    }
}
