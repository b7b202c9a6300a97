/*
 * Drives a TLS-style handshake whose state lives in native code, moving records between the native
 * engine and the shared server socket. createSSL loads the config, creates the native context, and
 * then loops. In each pass it receives a packet when the engine asks for input, advances the
 * engine with async_connect, and sends the engine's output when some is pending. readSSLPacket is
 * the callback through which the socket channel delivers received bytes. Those bytes go into the
 * same buf/bufLen pair that async_connect later fills with outgoing data.
 */
package com.torrirex.demo_fmcrypto_fmssl.ssl_pro;

import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.LoggerContext;

import com.torrirex.demo_fmcrypto_fmssl.LogbackCode;
import com.torrirex.demo_fmcrypto_fmssl.fmUtills.fmSockChannel;
import com.torrirex.demo_fmcrypto_fmssl.nativeLib;

import org.slf4j.LoggerFactory;

public class sslCreate implements sslDelegate {
    /**
     * The volatile field plus the second null check inside the lock ensure that only one instance
     * is built, even when first calls race.
     */
    private static volatile sslCreate instance = null;
    private static final String CONFIG_PATH = "/sdcard/sslconfig/client.conf";
    private static final int DEFAULT_BUF_LEN = 16384;
    /**
     * A single 16384-byte buffer serves both directions: a received packet is copied here, and the
     * outgoing record produced by the native call lands here too.
     */
    private byte[] buf = new byte[DEFAULT_BUF_LEN];
    /**
     * A one-element array, so the native call can pass back a length; after async_connect,
     * bufLen[0] is the byte count sent to the server.
     */
    private int[] bufLen = new int[1];
    private static Logger logger = null;

    private sslCreate(){
        LoggerContext loggerContext = (LoggerContext) LoggerFactory.getILoggerFactory();
        logger = loggerContext.getLogger(this.getClass().getName());
        logger.addAppender(LogbackCode.getInstance().getDayLog());
    }

    public static sslCreate getInstance(){
        if (instance == null){
            synchronized (sslCreate.class){
                if (instance == null){
                    instance = new sslCreate();
                }
            }
        }
        return instance;
    }

    /**
     *
     * @return  0: success
     *          other: error
     */
    public int createSSL(){
        int ret = 0;

        logger.info("开始协商");
        //加载配置文件
        if (load_config() != 0){
            logger.info("load config file error");
            return -1;
        }
        logger.info("加载配置文件");

        //初始化 ctx 分配内存 等
        if (nativeLib.createSSLCtx() != 0){
            logger.info("create SSL struct error");
            return -1;
        }

        //循环驱动握手直到出错或完成
        nativeLib.sslInit();
        // The loop runs while the native error check returns 0, and whatever non-zero value it
        // finally returns is kept in ret.
        while ((ret = nativeLib.ctxCheckError()) == 0){
            if (nativeLib.ctxCheckRecv() != 0){
                // A receive result below zero marks the native state as failed and leaves the loop
                // with that negative value in ret.
                if ((ret = fmSockChannel.getInstance().receiveSSLPacket(this)) < 0){
                    nativeLib.setSSLStateError();
                    break;
                }
            }

            // On a non-zero step result, an alert is built into buf from that code, the state is
            // marked failed, and the alert is written without checking the write result.
            if ((ret = nativeLib.async_connect(buf, bufLen)) != 0){
                nativeLib.sendAlert(ret, ret, buf, bufLen);
                nativeLib.setSSLStateError();
                fmSockChannel.getInstance().write2server(buf, bufLen[0]);
                break;
            }

            if (nativeLib.ctxCheckSend() != 0){
                if ((ret = fmSockChannel.getInstance().write2server(buf, bufLen[0])) < 0){
                    nativeLib.setSSLStateError();
                    break;
                }
            }
        }
        // Only 1 counts as success and is turned into 0. Any other value, for example -2 from a
        // failed receive, closes the channel and is returned unchanged.
        if (ret != 1){
            logger.info("协商失败");
            fmSockChannel.getInstance().channelClose();
        }else {
            logger.info("协商成功");
            ret = 0;
        }

        return ret;
    }

    /**
     * 加载配置文件
     * @return  0：success
     *          other：failed
     */
    public int load_config() {
        return nativeLib.loadConfig(CONFIG_PATH);
    }

    /**
     * Prints bytes as two-digit hex, starting a new row before each multiple of 16.
     */
    private void print_hex(byte[] packet, int packetLen){
        System.out.println("------------------------------------------------------------------------\n");
        for (int i = 0; i < packetLen; i++) {
            if (i % 16 == 0 && i != 0){
                System.out.println("\n");
            }
            System.out.printf("%02x ", packet[i]);
        }
        System.out.println("\n----------------------------------------------------------------------\n");

    }

    @Override
    public int readSSLPacket(byte[] packet, int packetLen) {
        // packetLen must not exceed 16384, or arraycopy throws IndexOutOfBoundsException.
        System.arraycopy(packet, 0, this.buf, 0, packetLen);
        this.bufLen[0] = packetLen;

        return packetLen;
    }
}
