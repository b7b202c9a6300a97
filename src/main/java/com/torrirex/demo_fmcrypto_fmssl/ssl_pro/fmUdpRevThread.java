/*
 * Carries the UDP side of the tunnel: run opens a non-blocking DatagramChannel bound to the TCP
 * tunnel's local port, starts an fmUdpSendThread on that same channel and stores it in constants,
 * then waits on a Selector for datagrams. A datagram of 16 bytes or more is read as a 4-byte
 * length followed by that many encrypted bytes, which nativeLib.sslDecryptUdp decrypts before they
 * are written to the VPN output stream. A receive or framing error, an I/O exception or the static
 * exit flag ends the loop; the channel is then closed and the send thread is stopped and
 * interrupted.
 */
package com.torrirex.demo_fmcrypto_fmssl.ssl_pro;

import ch.qos.logback.classic.Logger;

import com.torrirex.demo_fmcrypto_fmssl.LogbackCode;
import com.torrirex.demo_fmcrypto_fmssl.fmUtills.Util;
import com.torrirex.demo_fmcrypto_fmssl.fmUtills.constants;
import com.torrirex.demo_fmcrypto_fmssl.fmUtills.fmSockChannel;
import com.torrirex.demo_fmcrypto_fmssl.nativeLib;

import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.util.Iterator;
import java.util.Set;

import org.slf4j.LoggerFactory;

// 接收服务端推送的数据，UDP通讯方式
public class fmUdpRevThread extends Thread {

    private DatagramChannel udpTunnel = null;
    private ByteBuffer tmpBuf = ByteBuffer.allocate(16384);
    /**
     * Static, so shared by every instance; a constructor resets it and setExit on any instance
     * stops the loop.
     */
    private static volatile boolean exit = false;
    private FileOutputStream fileOutputStream;

    private fmUdpSendThread udpSendThd = null;

    /**
     * Reused for every datagram: tmpByte holds the encrypted payload and tmpDecByte the plaintext.
     */
    private byte[] tmpByte = new byte[16384];
    private byte[] tmpDecByte = new byte[16384];
    private int[] tmpDecByteLen = new int[1];
    private static Logger logger = null;

    public fmUdpRevThread(FileOutputStream fileOutputStream) {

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

    // 初始化udp通道信息
    private int initTunnel() {

        try {
            udpTunnel = DatagramChannel.open();
            // Uses the TCP tunnel's local port, so this must run after fmSockChannel has opened
            // its channel; getTunnel is null before that.
            udpTunnel.socket().bind(new InetSocketAddress(fmSockChannel.getTunnel().socket().getLocalPort()));
            udpTunnel.configureBlocking(false);

            // 开启UDP发送线程
            udpSendThd = new fmUdpSendThread(udpTunnel);
            constants.getInstance().setmUdpSendThread(udpSendThd);          // 绑定发送线程
            udpSendThd.start();
        } catch (IOException e) {
            logger.info(e.toString());
            e.printStackTrace();
            logger.info("UDP接收线程 初始化失败");
            return -1; // UDP Socket Channel error
        }

        return 0;
    }

    // 结束线程
    public void setExit() {
        exit = true;
    }

    private void startProcess() throws IOException {

        Selector selector = Selector.open();
        udpTunnel.register(selector, SelectionKey.OP_READ);
        while (selector.select() > 0 && !exit) {

            // 遍历每个有可用IO操作Channel对应的SelectionKey
            Set<SelectionKey> selectEvent = selector.selectedKeys();

            Iterator<SelectionKey> iterator = selectEvent.iterator();
            while (iterator.hasNext() && !exit) {

                SelectionKey selectionKey = iterator.next();

                // 如果是读消息 读取数据
                if (selectionKey.isValid() && selectionKey.isReadable()) {

                    // A non-zero result from UDP_READ ends both loops.
                    if (UDP_READ() != 0) {
                        exit = true;
                        break;
                    }
                }

                // Removing the key lets the next select report the channel again.
                iterator.remove();
            }
        }
        selector.close();

        logger.info("离开了udpreceive");
    }//startProcess

    private int UDP_READ() throws IOException {

        // The buffer is 16384 bytes, as large as tmpByte, so a tunnel packet of the 1500 MTU fits.
        tmpBuf.clear();

        // 接收消息
        SocketAddress tmpAddress = udpTunnel.receive(tmpBuf);
        // On a non-blocking channel receive returns null when no datagram is waiting; that is
        // treated as an error and ends the loop.
        if (tmpAddress == null)
            return -1; //UDP Socket Channel error UDP通道错误

        // Datagrams under 16 bytes carry no data frame and are only logged with their sender's
        // address.
        if (tmpBuf.position() < 16) {
            logger.info("UDP 穿透接收 返回VIP " + tmpAddress.toString());
        } else {
            int len = Util.bytesToInt(tmpBuf.array(), 0);

            // Worked example: a 120-byte datagram whose first 4 bytes give 116 passes, since 116
            // <= 120 - 4, and bytes 4 to 119 are copied.
            if (len <= 0 || len > tmpBuf.position() - 4 || len > tmpByte.length)
                return -1; //UDP Socket Channel error UDP通道错误

            System.arraycopy(tmpBuf.array(), 4, tmpByte, 0, len);
            SSLUDPDATAProcess(tmpByte, len);
        }

        return 0;
    }// UDP_READ

    private void SSLUDPDATAProcess(byte[] indata, int indataLen) throws IOException {

        // Set back to the buffer size before each call, because the same slot carries the
        // decrypted length back and would still hold the last packet's size.
        tmpDecByteLen[0] = 16384;

        int ret = nativeLib.sslDecryptUdp(indata, indataLen, tmpDecByte, tmpDecByteLen);

        if (ret != 0) {
            // A failed decrypt is only logged; the datagram is dropped and receiving goes on.
            logger.info("GMSslDecryptDat UDP DATA error: " + ret);
        } else {
            // A write failure throws out to run, which ends the thread and stops the sender.
            fileOutputStream.write(tmpDecByte, 0, tmpDecByteLen[0]);
        }
    }

    @Override
    public void run() {

        // 通道参数初始化
        if (initTunnel() == 0) {
            try {
                startProcess();

            } catch (IOException e) {
                logger.info(e.toString());
                e.printStackTrace();
                logger.info("UDP 接收数据异常");
            } finally {

                // Runs on every exit from startProcess, normal or by exception.
                try {

                    // 关闭channel
                    udpTunnel.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }

                // 结束udp发送线程
                udpSendThd.setExit();
                // The interrupt wakes the send thread from its sleep so it stops at once instead
                // of after a full timeout.
                udpSendThd.interrupt();
            }

        }
    }//run


}
