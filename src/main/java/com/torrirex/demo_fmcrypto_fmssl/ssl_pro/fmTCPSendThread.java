/*
 * Runs the TCP send loop: process reads one packet from the VPN input stream, encrypts it through
 * nativeLib, puts the encrypted length in front, and writes the frame through
 * fmSockChannel.write2server. run repeats process until it returns -1, throws, or the static exit
 * flag is set, then reports the end of the connection to the UI through the notice delegate in
 * constants.
 */
package com.torrirex.demo_fmcrypto_fmssl.ssl_pro;

import android.util.Log;

import ch.qos.logback.classic.Logger;

import com.torrirex.demo_fmcrypto_fmssl.LogbackCode;
import com.torrirex.demo_fmcrypto_fmssl.fmUtills.Util;
import com.torrirex.demo_fmcrypto_fmssl.fmUtills.constants;
import com.torrirex.demo_fmcrypto_fmssl.fmUtills.fmSockChannel;
import com.torrirex.demo_fmcrypto_fmssl.nativeLib;

import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

import org.slf4j.LoggerFactory;

// 发送客户端数据包给服务端, TCP通讯方式
public class fmTCPSendThread extends Thread {
    // Log标记
    private String TAG = "VPNServiceSendThread";
    private FileInputStream fileStream;
    /**
     * Static, so shared by every instance; a constructor resets it, and setExit on any instance
     * stops the loop.
     */
    private static volatile boolean exit = false;
    private static Logger logger = null;

    public fmTCPSendThread(FileInputStream fileStream) {

        this.fileStream = fileStream;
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
        int ret = 0;
        logger.info("开启tcp发送线程");

        while (true) {
            try {
                // A return of 0, from an empty read or a successful write, keeps looping; only -1
                // or an exception ends it.
                ret = process();
            } catch (IOException e) {
                logger.warn(e.toString());
                Log.e(TAG, "IOException from send thread:" + e);
                exit = true;
            } catch (Exception e) {
                logger.warn(e.toString());
                Log.e(TAG, "Exception from send thread:" + e);
                e.printStackTrace();
                exit = true;
            }

            if (ret == -1 || exit) {
                break;
            }
        }
        logger.info("离开了tcpsend线程");

        // 界面 退出VPN连接
        if (constants.getInstance().getmNoticeDelegate() != null) {
            // The notice is sent however the loop ended, whether from -1, an exception or setExit.
            constants.getInstance().getmNoticeDelegate().SSLNotice(5);
        }
    }

    // 结束线程
    public void setExit() {
        exit = true;
    }

    public int process() throws Exception {

        int ret = 0;
        int dataLen = 0;
        int length = 0;
        byte[] dataByte = new byte[16384];
        byte[] sendDataLen = null;

        byte[] outEncryData = new byte[16384];
        int[] outEncryDataLen = new int[1];

        // 创建数据包
        ByteBuffer packet = ByteBuffer.allocate(16384);

        // One read yields one packet of at most 16384 bytes; setExit is seen only after this read
        // returns.
        length = fileStream.read(packet.array());

        // 0 is passed back and the loop continues; -1 at end of stream stops the thread.
        if (length <= 0)
            return length;

        // 将数据包放入nativeLib加密
        ret = nativeLib.sslEncrypt(packet.array(), length, outEncryData, outEncryDataLen);
        if (ret != 0) {
            return -1;
        } else {
            // 将报文按TLV格式发送
            sendDataLen = Util.tolh(outEncryDataLen[0]);

            // 拼装报文
            System.arraycopy(sendDataLen, 0, dataByte, 0, constants.SSL_TCP_DATA_LEN);
            // Frame layout is length field, then encrypted bytes; with a 4-byte field, 100
            // encrypted bytes make a 104-byte frame, and field plus ciphertext must fit in
            // dataByte's 16384 bytes.
            System.arraycopy(outEncryData, 0, dataByte, constants.SSL_TCP_DATA_LEN, outEncryDataLen[0]);

            // 写入长度
            dataLen = outEncryDataLen[0] + constants.SSL_TCP_DATA_LEN;
            // write2server returns 0 on success or -1 on failure, which becomes this method's
            // result.
            length = fmSockChannel.getInstance().write2server(dataByte, dataLen);
        }

        return length;
    }

    private String bytesToHexString(byte[] src, int length) {
        StringBuilder stringBuilder = new StringBuilder("");
        if (src == null || src.length <= 0) {
            return null;
        }
        // Each byte becomes two lowercase hex digits, zero-padded, so 0x0A gives "0a"; length must
        // not exceed src.length.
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
