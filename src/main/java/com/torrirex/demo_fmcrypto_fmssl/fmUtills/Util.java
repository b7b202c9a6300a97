/*
 * Converts ints to and from 4 little-endian bytes, and dotted IPv4 strings to 4 bytes.
 */
package com.torrirex.demo_fmcrypto_fmssl.fmUtills;

// 字节转换工具，整数按4字节小端序
public class Util {

    // 整数转成4字节小端序
    public static byte[] tolh(int n) {
        byte[] b = new byte[4];
        // Low byte first: 0x01020304 gives {4, 3, 2, 1}, and -1 gives four 0xFF bytes.
        b[0] = (byte) (n & 0xff);
        b[1] = (byte) (n >> 8 & 0xff);
        b[2] = (byte) (n >> 16 & 0xff);
        b[3] = (byte) (n >> 24 & 0xff);
        return b;
    }

    // 从offset开始的4字节小端序转成整数
    public static int bytesToInt(byte[] b, int offset) {
        // & 0xff stops negative bytes from sign-extending. Reads b[offset] through b[offset+3].
        return (b[offset] & 0xff)
                | (b[offset + 1] & 0xff) << 8
                | (b[offset + 2] & 0xff) << 16
                | (b[offset + 3] & 0xff) << 24;
    }

    // 点分IP字符串转成4字节，如 "10.8.0.2" -> {10, 8, 0, 2}
    public static byte[] strToByte(String ip) {
        String[] parts = ip.split("\\.");
        byte[] b = new byte[4];
        for (int i = 0; i < 4; i++) {
            // The cast keeps the low 8 bits, so 192 becomes (byte) -64. Fewer than 4 parts throw,
            // and extra parts are ignored.
            b[i] = (byte) Integer.parseInt(parts[i]);
        }
        return b;
    }
}
