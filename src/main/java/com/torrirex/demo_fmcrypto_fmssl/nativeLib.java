package com.torrirex.demo_fmcrypto_fmssl;

/**
 * JNI bindings to the "native-lib" library; the native SSL context is global, not per instance.
 */
public class nativeLib {


    static {
        // Runs on first use of the class and throws UnsatisfiedLinkError if the library is
        // missing.
        System.loadLibrary("native-lib");

    }
    /**
     * Set the SSL configuration file addresses
     * @param configFile:The file address
     */
    public static native int loadConfig(String configFile);


    //Create the SSL context and certificate security
    public static native int createSSLCtx();


    /**
     * FmSSL error checking within the encryption engine
     * @return 0or-1, the initiator does not care about
     */
    public static native int ctxCheckError();

    /**
     * Gets the number of bytes that the send buffer receives
     * @return -1：fail； least:0
     */
    public static native int ctxCheckRecv();

    /**
     * Gets the number of bytes that the send buffer sent
     * @return -1：fail； least:0
     */
    public static native int ctxCheckSend();

    /**
     * SSL client handshake
     * @param tcpPacket :Incoming buffer，tcp data，may be project handshake packets
     * @param GoOnSend :Outbound buffer, it needs to be sent to the server
     * @return -1： fail or not take Valid value,SSL context hasn’t build yet；1：success
     */
    public static native int async_connect(byte[] tcpPacket, int[] GoOnSend);

    /**
     * Close the alarm
     * @param alertValue :The error level code
     * @param alertCode :The error code
     * @param toSend :Created in the alarm to send data in the buffer
     * @param SendLen :The length of the data to be sent encrypted
     * @return 0 ：success
     */
    public static native int sendAlert(int alertValue, int alertCode, byte[] toSend , int[] SendLen);

    /**
     * 初始化 SSL
     */
    public static native  int sslInit();


    /**
     * Force the SSL status is the ERROR
     * @return SSL status
     */
    public static native int setSSLStateError();

    /**
     * Data encryption
     * @param SourceByte : This is the plaintext
     * @param len :The length of the plaintext to encrypt
     * @param EncData : Encrypted data buffer
     * @param outLen :The length of the encrypted data after SSL packaging
     * @return 0 ：success
     */
    public static native int sslEncrypt(byte[] SourceByte, int len, byte[] EncData,int[] outLen);

    /**
     * Data decryption
     * @param recbuf :Incoming data buffer, the cache is usually encrypted data
     * @param recBytes :Buffer contains the length of the data
     * @param dec :Decrypted data buffer
     * @param outLen :The length of the decrypted data after SSL packaging
     * @return 0 ：success
     */
    public static native int sslDecrypt(byte[] recbuf, int recBytes, byte[] dec, int[] outLen);

    /**
     * The UDP type packages
     * @param srcData :Incoming buffer,user data,or plaintext data
     * @param datalen :The length of the source data
     * @param outData :Outbound buffer,handshake data，Key:value（handshke）
     * @param out_len :the length of outbound data
     * @return 0 ：success
     */
    public static native int sslEncryptUdp(byte[] srcData, int datalen, byte[] outData, int[] out_len);

    /**
     * The UDP type unpacks
     * @param inbuf :Incoming buffer,Key:value(handshke)
     * @param inlen ：the length of inbound data
     * @param outdata：Blank Outbound buffers
     * @param outlen ：the length of outbound data
     * @return 0  ：success
     */
    public static native int sslDecryptUdp(byte[] inbuf, int inlen, byte[] outdata, int[] outlen);

    /**
     * Decrypted SSLCtxInfo result put the struct into buffer
     * @param bytes:The buffers
     * @param len :The buffer length
     */
    public static native int WriteCertAndKeyData(byte[] bytes,int len);

    //Releases the native SSL resources
    public static native int sslFree();

}
