/*
 * Performs the login exchange over the shared socket channel. loginPro opens the channel, connects
 * to the configured IP and TCP port, sends the login packet, and reads a 4-byte length followed by
 * that many bytes of resource data, which it passes to L3VPNResource. It may then also download a
 * certificate. Every read arrives through the receiveResourceData callback, which overwrites buf
 * from offset 0, so a length prefix must be decoded before the next receive. Failures after the
 * connect step close the channel.
 */
package com.torrirex.demo_fmcrypto_fmssl.userLogin;

import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.LoggerContext;

import com.torrirex.demo_fmcrypto_fmssl.LogbackCode;
import com.torrirex.demo_fmcrypto_fmssl.fmUtills.L3VPNResource;
import com.torrirex.demo_fmcrypto_fmssl.fmUtills.Util;
import com.torrirex.demo_fmcrypto_fmssl.fmUtills.constants;
import com.torrirex.demo_fmcrypto_fmssl.fmUtills.fmSockChannel;
import com.torrirex.demo_fmcrypto_fmssl.nativeLib;

import org.slf4j.LoggerFactory;

public class login implements loginDelegate {
    private static volatile login instance = null;
    private static Logger logger;
    private login(){
        LoggerContext loggerContext = (LoggerContext) LoggerFactory.getILoggerFactory();
        logger = loggerContext.getLogger(this.getClass().getName());
        logger.addAppender(LogbackCode.getInstance().getDayLog());
    }
    /**
     * 32 KiB receive buffer, which also sets the largest length prefix the reads accept.
     */
    private byte[] buf = new byte[32*1024];

    public static login getInstance(){
        if(instance == null){
            synchronized (login.class){
                if(instance == null){
                    instance = new login();
                }
            }
        }
        return instance;
    }

    /**
     * The 4-byte login type is written first as its own write. The packet then follows:
     * [length][mainFlag=1][loginTimes][name length][name][password hash]. For the 3-byte name
     * "bob", the header value is 19 (4+4+4+3+4) and 23 bytes are sent.
     */
    private int sendLoginData() {
        logger.info("生成登陆数据");

        // type
        int flag = constants.USER_LOGIN_TYPE;
        fmSockChannel.getInstance().write2server(Util.tolh(flag), 4);

        // datapacket
        byte[] userNameByte = constants.getInstance().getName().getBytes();
        int userNameByteLen = userNameByte.length;
        int mainFlag = 1;
        int loginTimes = 0;
        int offset = 0;
        int userPassHashCode = 0;
        int sendDataLen = 0;
        // With 20 fixed bytes, a name longer than 1004 bytes overflows this buffer and arraycopy
        // throws.
        byte[] sendDataBuf = new byte[1024];
        byte[] mainFlagByte = Util.tolh(mainFlag);
        // data, the first 4 bytes are reserved for the length
        offset += 4;
        sendDataLen += 4;
        System.arraycopy(mainFlagByte, 0, sendDataBuf, offset, 4);

        offset += 4;
        // The loginTimes field carries the need-server-cert flag.
        loginTimes = constants.getInstance().getNeedServerCert();
        byte[] loginTimesByte = Util.tolh(loginTimes);
        sendDataLen += 4;
        System.arraycopy(loginTimesByte, 0, sendDataBuf, offset, 4);

        byte[] userNameByteLenByte = Util.tolh(userNameByteLen);
        sendDataLen += 4;
        System.arraycopy(userNameByteLenByte, 0, sendDataBuf, offset + 4, 4);

        sendDataLen += userNameByteLen;
        System.arraycopy(userNameByte, 0, sendDataBuf, offset + 8, userNameByteLen);

        offset = offset + 8 + userNameByteLen;
        // The password is sent only as its 4-byte String.hashCode.
        userPassHashCode = constants.getInstance().getPwd().hashCode();
        byte[] userPassCode = Util.tolh(userPassHashCode);
        System.arraycopy(userPassCode, 0, sendDataBuf, offset, 4);

        sendDataLen += 4;
        byte[] dataLen = Util.tolh(sendDataLen);
        // The length field counts only the bytes after itself, which is why 4 more are added
        // before sending.
        System.arraycopy(dataLen, 0, sendDataBuf, 0, 4);

        sendDataLen += 4;
        logger.info("发送登录数据");
        // loginPro treats any non-zero return from this write as a failure.
        return fmSockChannel.getInstance().write2server(sendDataBuf, sendDataLen);
    }
    public int loginPro(){
        //check channel
        if (fmSockChannel.getInstance().initChannel() != 0){
            logger.info("socket channel 初始化失败");
            fmSockChannel.getInstance().channelClose();
            return -1;
        }

        //connect server
        if(fmSockChannel.getInstance().connectServer(constants.getInstance().getIp(), constants.getInstance().getTcpPort()) != 0){
            logger.info("连接服务器失败");
            return -1;
        }

        //send login packet
        if (sendLoginData() != 0) {
            logger.info("发送登录数据失败");
            fmSockChannel.getInstance().channelClose();
            return -1;
        }

        //receive msg
        if (fmSockChannel.getInstance().receiveFromServer(4,this) !=  0) {
            logger.info("登陆失败");
            fmSockChannel.getInstance().channelClose();
            return -1;
        }
        // The callback copied the 4 length bytes to the start of buf, and they are decoded here
        // before the next receive overwrites them.
        int returnDataLen = Util.bytesToInt(buf, 0);
        // Only lengths from 1 to 32768 are read; for example, 40000 is rejected and closes the
        // channel.
        if (returnDataLen > 0 && returnDataLen <= buf.length) {
            if (fmSockChannel.getInstance().receiveFromServer(returnDataLen,this) != 0) {
                logger.info("登陆失败");
                fmSockChannel.getInstance().channelClose();
                return -1;
            }

            // A non-zero result from resource parsing is returned as-is, not mapped to -1.
            int ret = L3VPNResource.getInstance().analysisResource(buf);
            if (ret != 0){
                fmSockChannel.getInstance().channelClose();
                return ret;
            }

            if (downLoadCert() != 0){
                fmSockChannel.getInstance().channelClose();
                return -1;
            }

        }else {
            logger.info("登陆失败");
            fmSockChannel.getInstance().channelClose();
            return -1;
        }
        logger.info("登录成功");
        return 0;
    }

    public int downLoadCert(){
        // The download happens only when the flag is 1, and the flag is reset to 0 on success. The
        // next login then sends 0 in loginTimes and skips this step.
        if (constants.getInstance().getNeedServerCert() == 1){
            if (fmSockChannel.getInstance().receiveFromServer(4, this) != 0){
                logger.info("接收证书长度失败");
                fmSockChannel.getInstance().channelClose();
                return -1;
            }

            int returnDataLen = Util.bytesToInt(buf, 0);
            // At least 4 bytes are needed because analysisCert strips a 4-byte header.
            if (returnDataLen < 4 || returnDataLen > buf.length){
                logger.info("接收证书长度失败");
                fmSockChannel.getInstance().channelClose();
                return -1;
            }
            // These two failures do not close the channel here; loginPro closes it when
            // downLoadCert fails.
            if (fmSockChannel.getInstance().receiveFromServer(returnDataLen, this) != 0){
                return -1;
            }

            if (analysisCert(buf, returnDataLen) != 0){
                return -1;
            }
            constants.getInstance().setNeedServerCert(0);
        }
        return 0;
    }

    public int analysisCert(byte[] buf, int bufLen){
        final int size = 4;
        if (buf == null || bufLen < size || bufLen > buf.length){
            return -1;
        }
        // The first 4 payload bytes are skipped; for example, a 1028-byte payload hands 1024
        // certificate bytes to native code.
        byte[] certByte = new byte[bufLen - size];
        System.arraycopy(buf, size, certByte, 0, bufLen - size);
        return nativeLib.WriteCertAndKeyData(certByte, bufLen - size);
    }

    @Override
    public int receiveResourceData(byte[] data, int len) {
        // Copies data to the start of buf only when len is positive and fits both arrays, and
        // returns -1 otherwise.
        if (len > 0 && len <= buf.length && data != null && len <= data.length){
            System.arraycopy(data, 0,buf ,0 ,len);
            return 0;
        }
        return  -1;
    }
}
