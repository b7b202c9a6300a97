/*
 * Runs the TCP receive loop: it switches the shared tunnel to non-blocking mode, waits on a
 * Selector for read readiness, and asks fmSockChannel.revTCPPacket_SSL to read one framed record
 * each time, which calls back readSSLPacket on this object. readSSLPacket copies the record past
 * its TCP length prefix into buf, and sslDataPro decrypts it through nativeLib and writes the
 * plaintext to the VPN output stream. A read error, a write error or the static exit flag ends the
 * loop, after which the selector is closed and fmSockChannel.channelClose tears down the
 * connection.
 */
package com.torrirex.demo_fmcrypto_fmssl.ssl_pro;

import android.util.Log;

import ch.qos.logback.classic.Logger;

import com.torrirex.demo_fmcrypto_fmssl.LogbackCode;
import com.torrirex.demo_fmcrypto_fmssl.fmUtills.fmSockChannel;
import com.torrirex.demo_fmcrypto_fmssl.nativeLib;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.util.Iterator;
import java.util.Set;

import org.slf4j.LoggerFactory;

// 接收服务端推送的数据, TCP通讯方式 SSL加密
public class fmTCPRevThread extends Thread implements sslDelegate {

    /**
     * Static, so shared by every instance: each constructor resets it to false, and setExit on any
     * instance stops the loop, though only after select next returns.
     */
    private static volatile boolean exit = false;
    private String TAG = "dataProcess";

    /**
     * Holds the current SSL record copied out of the channel buffer; buf and bufLen are
     * overwritten for each packet.
     */
    private byte[] buf = new byte[16384];
    private int bufLen = 0;
    FileOutputStream fileOutputStream = null;

    private static Logger logger = null;

    public fmTCPRevThread(FileOutputStream fileOutputStream) {

        this.fileOutputStream = fileOutputStream;
        this.exit = false;

        if (logger == null) {
            // 拿出logCode中的dayLog
            ch.qos.logback.classic.LoggerContext loggerContext = (ch.qos.logback.classic.LoggerContext) LoggerFactory.getILoggerFactory();
            logger = loggerContext.getLogger(this.getClass().getName());

            // 依附到dayLog
            logger.addAppender(LogbackCode.getInstance().getDayLog());
        }
    }

    @Override
    public void run() {
        try {
            startProcess();
        } catch (IOException e) {
            e.printStackTrace();
            fmSockChannel.getInstance().channelClose();
        }
    }

    // 结束线程
    public void setExit() {
        exit = true;
    }

    private void startProcess() throws IOException {

        logger.info("开启tcp接收线程");

        int ret = 0;
        Selector selector = Selector.open();
        // 设为非阻塞
        fmSockChannel.getTunnel().configureBlocking(false);
        fmSockChannel.getTunnel().register(selector, SelectionKey.OP_READ);

        while (selector.select() > 0 && !exit) {

            Set<SelectionKey> selectEvent = selector.selectedKeys();
            Iterator<SelectionKey> iterator = selectEvent.iterator();
            while (iterator.hasNext() && !exit) {
                SelectionKey selectionKey = iterator.next();
                if (selectionKey.isReadable()) {
                    // With only OP_READ registered, every selected key here is readable, so ret
                    // always comes from this call.
                    ret = fmSockChannel.getInstance().revTCPPacket_SSL(this);
                }

                if (ret == -1) {
                    logger.info("receive SSL TCP packet error");
                    exit = true;
                    break;
                }
            }
            // Only the tunnel is registered, so the selected set holds at most one key; removing
            // it lets the next select report the channel again.
            iterator.remove();
        }
        selector.close();
        logger.info("离开tcpreceive线程");
        fmSockChannel.getInstance().channelClose();
    }

    private void sslDataPro() {
        byte[] outDecData = new byte[16384];
        int[] outDecDataLen = new int[1];
        // outDecDataLen[0] receives the length of the decrypted bytes placed in outDecData.
        int ret = nativeLib.sslDecrypt(buf, bufLen, outDecData, outDecDataLen);
        if (ret != 0) {
            // A failed decrypt is only logged; the packet is dropped and the loop goes on.
            Log.e("GMSslDecryptDat ", "TCP DATA error: " + ret);
        } else {
            try {
                fileOutputStream.write(outDecData, 0, outDecDataLen[0]);
            } catch (IOException e) {
                // Setting exit ends the receive loop at its next check, which then closes the
                // channel.
                e.printStackTrace();
                // 写入VPN通道出错 关闭线程和通道
                exit = true;
            }
        }
    }

    @Override
    public int readSSLPacket(byte[] packet, int packetLen) {
        // Rejects lengths under 4, over buf's 16384 bytes, or beyond what packet holds after its
        // 4-byte prefix; revTCPPacket_SSL ignores this return value, so a rejected record is
        // simply skipped.
        if (packetLen < 4 || packetLen > buf.length || packetLen > packet.length - 4)
            return -1;

        // This copies packetLen bytes, one length covering the SSL header and body, and the whole
        // record goes on to decryption.
        System.arraycopy(packet, 4, buf, 0, packetLen);

        bufLen = packetLen;
        sslDataPro();

        return bufLen;
    }

    private String bytesToHexString(byte[] src, int length) {
        StringBuilder stringBuilder = new StringBuilder("");
        // Each byte becomes two lowercase hex digits, zero-padded, so 0x0A gives "0a"; length must
        // not exceed src.length.
        if (src == null || src.length <= 0) {
            return null;
        }
        for (int i = 0; i < length; i++) {
            int v = src[i] & 0xFF;
            String hv = Integer.toHexString(v);
            if (hv.length() < 2) {
                stringBuilder.append(0);
            }
            stringBuilder.append(hv);
        }
        return stringBuilder.toString();
    }

}
