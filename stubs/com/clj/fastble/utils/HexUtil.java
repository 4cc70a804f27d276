/*
 * Stand-in for FastBle's HexUtil (not served here): hex text and bytes.
 */
package com.clj.fastble.utils;

public class HexUtil {

    public static byte[] hexStringToBytes(String hex) {
        if (hex == null || hex.isEmpty()) {
            return null;
        }
        hex = hex.trim().toUpperCase();
        int length = hex.length() / 2;
        byte[] bytes = new byte[length];
        for (int i = 0; i < length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
        }
        return bytes;
    }

    /**
     * Two hex digits a byte, separated by a space when addSpace is true.
     */
    public static String formatHexString(byte[] data, boolean addSpace) {
        if (data == null || data.length < 1) {
            return null;
        }
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < data.length; i++) {
            if (addSpace && i > 0) {
                builder.append(" ");
            }
            builder.append(String.format("%02x", data[i] & 0xFF));
        }
        return builder.toString();
    }

    public static int hex16To10(String hex) {
        return Integer.parseInt(hex, 16);
    }
}
