/*
 * Sends a small keepalive datagram, the first 4 bytes of the VIP from constants, to the server's
 * UDP port once per timeout interval, using the DatagramChannel that fmUdpRevThread opened and
 * reads from. The loop stops on a failed or zero-byte send, an interrupt, or the static exit flag,
 * which fmUdpRevThread sets when its receive loop ends.
 */
package com.torrirex.demo_fmcrypto_fmssl.ssl_pro;

import ch.qos.logback.classic.Logger;

import com.torrirex.demo_fmcrypto_fmssl.LogbackCode;
import com.torrirex.demo_fmcrypto_fmssl.fmUtills.constants;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;

import org.slf4j.LoggerFactory;

// 发送客户端数据包给服务端, UDP通讯方式
public class fmUdpSendThread extends Thread {

    private DatagramChannel udpTunnel = null;
    /**
     * Static, so shared by every instance; a constructor resets it and setExit on any instance
     * stops the loop.
     */
    private static volatile boolean exit = false;
    private int port;
    private String serverIp;
    private SocketAddress address;
    private static Logger logger = null;

    public fmUdpSendThread(DatagramChannel udpTunnel) {

        this.udpTunnel = udpTunnel;
        this.exit = false;

        if (logger == null) {
            // 拿出logCode中的dayLog
            ch.qos.logback.classic.LoggerContext loggerContext = (ch.qos.logback.classic.LoggerContext) LoggerFactory.getILoggerFactory();
            logger = loggerContext.getLogger(this.getClass().getName());

            // 依附到dayLog
            logger.addAppender(LogbackCode.getInstance().getDayLog());
        }
    }

    private int initPro() {

        this.port = constants.getInstance().getUdpPort();
        // A port of zero or less sets exit, so run's loop never starts and address stays null; the
        // method returns 0 either way.
        if (port <= 0) {
            exit = true;
        } else {
            serverIp = constants.getInstance().getIp();
            address = new InetSocketAddress(serverIp, port);
        }

        return 0;
    }

    // 结束线程
    public void setExit() {
        exit = true;
    }

    private int udpSend() {

        int len = 0;
        try {
            // 发送VIP的前4个字节
            ByteBuffer byteBuffer = ByteBuffer.wrap(constants.getInstance().getVipBytes(), 0, 4);
            // On the non-blocking channel send returns 0 when the datagram cannot be queued, and
            // run treats that like an error and stops.
            len = udpTunnel.send(byteBuffer, address);
        } catch (IOException e) {
            e.printStackTrace();
            exit = true;
            len = -1;
        }

        return len;
    }

    @Override
    public void run() {

        initPro();
        while (!exit) {

            // 发送UDP伪心跳包
            if (udpSend() > 0) {
                try {
                    // A timeout of 30 s gives 30000 ms between keepalives; an interrupt during
                    // this sleep ends the thread.
                    sleep(constants.getInstance().getTimeOut() * 1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    exit = true;
                }
            } else {
                exit = true;
                break;
            }
        }

        logger.info("离开了udpSendThread");
    }//run


}
