package com.torrirex.demo_fmcrypto_fmssl.ssl_pro;

/**
 * Callback through which the socket channel hands one received SSL packet to the handshake code.
 */
public interface sslDelegate {
    /**
     *
     * @param packet 数据包
     * @param packetLen 数据包长度
     * @return 实际收取长度
     */
    int readSSLPacket(byte[] packet, int packetLen);
}
