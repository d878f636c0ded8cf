/*
 * Turns the first length bytes into upper-case hex, two digits each. For example, {0x0A, (byte)
 * 0xFF} with length 2 gives 0AFF; a length beyond the array throws.
 */
package com.example.utils;

/**
 * 十六进制工具
 */
public final class HexUtils {

    private HexUtils() {
    }

    /**
     * 前 length 个字节的十六进制文本
     */
    public static String toHex(byte[] data, int length) {
        StringBuilder sb = new StringBuilder(length * 2);
        for (int i = 0; i < length; i++) {
            sb.append(String.format("%02X", data[i]));
        }
        return sb.toString();
    }
}
