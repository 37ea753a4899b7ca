package com.galnelio.supercube.utils;

import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Random;

public class HexUtils {
    private static String md5Hex(String srcStr) {
        try {
            MessageDigest e = MessageDigest.getInstance("MD5");
            byte[] b = e.digest(srcStr.getBytes());
            HexUtils.HexUtil encoder = new HexUtils.HexUtil();
            String result = encoder.encode(b);
            String resifno = new String(result);
            return resifno;
        } catch (Exception exception) {
            exception.printStackTrace();
            System.out.println(exception.toString());
            return "";
        }
    }

    public static String getSaltMD5(String srcStr) {
        Random random = new SecureRandom();
        StringBuilder sBuilder = new StringBuilder(16);
        sBuilder.append(random.nextInt(99999999)).append(random.nextInt(99999999));
        int length = sBuilder.length();
        if(length < 16) {
            for(int srcChars = 0; srcChars < 16 - length; ++srcChars) {
                sBuilder.append("0");
            }
        }

        String srcChars1 = sBuilder.toString();
        String s = md5Hex(srcStr + srcChars1);
        char[] charts = new char[48];

        // Interleave: two hash chars around each salt char
        for(int resultChar = 0; resultChar < 48; resultChar += 3) {
            charts[resultChar] = s.charAt(resultChar / 3 * 2);
            charts[resultChar + 1] = srcChars1.charAt(resultChar / 3);
            charts[resultChar + 2] = s.charAt(resultChar / 3 * 2 + 1);
        }

        return String.valueOf(charts);
    }

    public static boolean getSaltverifyMD5(String srcStr, String ps) {
        char[] charSrc = new char[32];
        char[] saltSrc = new char[16];

        for(int s = 0; s < 48; s += 3) {
            charSrc[s / 3 * 2] = ps.charAt(s);
            charSrc[s / 3 * 2 + 1] = ps.charAt(s + 2);
            saltSrc[s / 3] = ps.charAt(s + 1);
        }

        String salt = new String(saltSrc);
        String hash = md5Hex(srcStr + salt);
        return (hash.equals(String.valueOf(charSrc)));
    }

    public static class HexUtil {
        public static String encode(byte[] b) {
            StringBuilder sb = new StringBuilder("");

            for (int i = 0; i < b.length; ++i) {
                String hex = Integer.toHexString(b[i] & 255);
                if (hex.length() == 1) {
                    hex = "0" + hex;
                }

                sb.append(hex);
            }

            return sb.toString().trim();
        }

        public static byte[] decode(String value) {
            byte[] bytes = new byte[value.length() / 2];

            for (int i = 0; i < bytes.length; ++i) {
                int start = i * 2;
                bytes[i] = Integer.decode("0x" + value.substring(start, start + 1) + value.substring(start + 1, start + 2)).byteValue();
            }

            return bytes;
        }
    }
}
