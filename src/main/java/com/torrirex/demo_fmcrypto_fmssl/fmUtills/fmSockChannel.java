/*
 * Holds the one TCP SocketChannel that carries the VPN's SSL traffic, as a lazily built singleton
 * whose channel is a static field shared with the send and receive threads. Callers open it with
 * initChannel, then connectServer, then send frames with write2server and read framed packets with
 * the receive methods. Each receive method rewinds the shared 32768-byte tmpBuf, reads a fixed
 * header with sockChannelReceive, takes the body length from that header, appends the body right
 * after it, and passes the backing array to a delegate callback. channelClose closes the channel,
 * frees the native SSL state and closes the VPN descriptor.
 */
package com.torrirex.demo_fmcrypto_fmssl.fmUtills;

import ch.qos.logback.classic.Logger;

import com.torrirex.demo_fmcrypto_fmssl.LogbackCode;
import com.torrirex.demo_fmcrypto_fmssl.msgDelegate;
import com.torrirex.demo_fmcrypto_fmssl.nativeLib;
import com.torrirex.demo_fmcrypto_fmssl.ssl_pro.sslDelegate;
import com.torrirex.demo_fmcrypto_fmssl.userLogin.loginDelegate;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;

import org.slf4j.LoggerFactory;

// vpn连接，包括初始化/消息的读写函数
public class fmSockChannel {

    // 通道日志
    private static Logger logger;
    //*************************************************************************************************************//
    // 常量
    static final int CHANNELNOTOPEN = 1;
    static final int CHANNELOPENERROR = 2;
    static final int CHANNELCONNECTERROR = 3;
    static final int CHANNELCONNECTTIMEOUT = 4;
    static final int WRITEERROR = 4;
    static final int READERROR = 5;

    // 变量
    private static volatile fmSockChannel instance = null;      // 单例
    /**
     * Static, so getTunnel can hand it to the threads without the instance; it is null until
     * initChannel runs, and each initChannel call replaces it with a new channel.
     */
    private static SocketChannel tunnel;                    // 分配通道
    /**
     * Shared by every receive method, and callbacks get its backing array, so its contents hold
     * only until the next receive call rewinds and overwrites it.
     */
    private ByteBuffer tmpBuf = ByteBuffer.allocate(32768);
    public static msgDelegate msgDelegate;


    private fmSockChannel() {

        // 拿出logCode中的dayLog
        ch.qos.logback.classic.LoggerContext loggerContext = (ch.qos.logback.classic.LoggerContext) LoggerFactory.getILoggerFactory();
        // The logger is static but set here; because every instance method is reached through
        // getInstance, the constructor has always run before logger is used.
        logger = loggerContext.getLogger(this.getClass().getName());

        // 依附到dayLog
        logger.addAppender(LogbackCode.getInstance().getDayLog());
    }

    public static fmSockChannel getInstance() {
        // Double-checked locking: the volatile instance lets this unlocked check see a fully built
        // object, and the second check inside the lock stops two threads that both saw null from
        // building two instances.
        if (instance == null) {
            synchronized (fmSockChannel.class) {
                if (instance == null) {
                    instance = new fmSockChannel();
                }
            }
        }
        return instance;
    }

    // 初始化socket通道
    public int initChannel() {

        logger.info("初始化 Socket Channel");
        try {
            tunnel = SocketChannel.open();
            tunnel.configureBlocking(true);
            // 保持长连接
            tunnel.socket().setKeepAlive(true);
            // 设置延时
            // The timeout setting is in seconds and the socket wants milliseconds, so 30 becomes
            // 30000. It only limits blocking reads through the socket stream, not channel reads.
            tunnel.socket().setSoTimeout(constants.getInstance().getTimeOut() * 1000);

            return 0;   // success
        } catch (IOException e) {
            e.printStackTrace();
            return CHANNELOPENERROR;
        }
    }

    // 向服务端写内容
    public int write2server(byte[] bytes, int len) {

        // Wraps without copying, so only bytes[0..len) are sent; a len larger than bytes.length
        // throws here rather than returning -1.
        ByteBuffer buf = ByteBuffer.wrap(bytes, 0, len);
        return write2server(buf);
    }

    public int write2server(ByteBuffer buffer) {

        if (tunnel.isOpen()) {

            // 要把待写字节数组写完
            try {
                // One write may take fewer bytes than remain, which can happen once fmTCPRevThread
                // has switched the shared channel to non-blocking mode, so this loops until the
                // buffer is drained.
                while (buffer.hasRemaining()) {
                    tunnel.write(buffer);
                }
            } catch (Exception e) {
                logger.warn(e.toString());
                e.printStackTrace();
                return -1;  // 写数据到服务端出错
            }
        } else {
            logger.warn("CHANNELNOTOPEN");
            return -1;  // 通道未打开
        }
        return 0;
    }

    // 从服务端接收内容
    public int receiveFromServer(int len, loginDelegate delegate) {

        clearTmpBuf();

        // 有数据可读则读取
        int readLen = sockChannelReceive(len);

        if (readLen < 0)
            return -1;  // 接收错误

        // The delegate gets the whole backing array plus the count; only the first readLen bytes
        // belong to this read.
        delegate.receiveResourceData(tmpBuf.array(), readLen);
        return 0;
    }

    public static SocketChannel getTunnel() {
        return tunnel;
    }

    // 有数据可读则读取
    private int sockChannelReceive(int len) {

        int count = 0;
        int readLen = 0;

        // bytebuffer读取要设置limit,否则调用channel的read函数时报buffer越界
        int offset = tmpBuf.position();

        // Bytes are appended at the current position, so the request must fit in what is left of
        // the 32768-byte capacity; after a 5-byte header, up to 32763 body bytes fit.
        if (len < 0 || len > tmpBuf.capacity() - offset)
            return -1;

        tmpBuf.limit(offset + len);     // 设置本次最大能写进字节数
        try {

            while (count < len) {

                // Reads stop at the limit set above, so count can never pass len and the loop ends
                // exactly at len.
                readLen = tunnel.read(tmpBuf);

                // 返回-1  -1不是超时 而是连接已断开
                if (readLen < 0) {
                    return -1;
                }

                // 返回0表示要重读
                if (readLen == 0) {
                    // A zero count comes from a non-blocking channel with nothing arrived yet; the
                    // 200 ms pause stops this loop from spinning.
                    Thread.sleep(200);
                    continue;
                }

                // 返回数大于0，说明读写读到数据
                count += readLen;
            }

            // Moving the position past the bytes read makes the next call append after them, so
            // header and body sit together from index 0.
            tmpBuf.position(offset + count);
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        }

        return count;
    }

    // 从SSL协议数据流先读取5字节记录头，由其后2个字节得到报文长度L，然后读取L个字节，返回整个数据报
    public int receiveSSLPacket(sslDelegate sslDelegate) {

        clearTmpBuf();

        int len = 0;

        // 先读取5字节
        len = sockChannelReceive(constants.SSL_PACKET_HEADER_ORG);

        if (len != constants.SSL_PACKET_HEADER_ORG)
            return -1;

        // 第4、5个字节为报文长度（无符号）
        int totalLen = ((tmpBuf.array()[3] & 0xFF) << 8) + (tmpBuf.array()[4] & 0xFF);

        // Worked example: bytes 0x01 and 0x2C at indexes 3 and 4 give 256 + 44 = 300 body bytes; a
        // zero length is rejected.
        if (totalLen <= 0)
            return -1;

        len = sockChannelReceive(totalLen);

        if (len != totalLen)
            return -1;

        // The length passed covers header plus body, which lie together from index 0 of the array.
        sslDelegate.readSSLPacket(tmpBuf.array(), totalLen + constants.SSL_PACKET_HEADER_ORG);
        return 0;
    }

    // 读取TCP协议数据流的报文序列先读取前4个字节得到报文长度L，然后读取L个字节，返回整个数据报
    public int revTCPPacket(sslDelegate sslDelegate) {

        clearTmpBuf();

        int len = 0;

        // 先读取4字节
        len = sockChannelReceive(constants.SSL_TCP_DATA_LEN);

        if (len != constants.SSL_TCP_DATA_LEN)
            return -1;

        // 转化成整数
        int totalLen = Util.bytesToInt(tmpBuf.array(), 0);

        // A negative prefix value is rejected inside sockChannelReceive; the callback gets only
        // the body length, although the array still begins with the 4-byte prefix.
        len = sockChannelReceive(totalLen);

        if (len != totalLen)
            return -1;

        sslDelegate.readSSLPacket(tmpBuf.array(), totalLen);
        return 0;
    }

    // 读取是TLV的消息结构
    public int revTCPPacket_SSL(sslDelegate sslDelegate) {

        clearTmpBuf();

        int len = 0;

        // 先读取9字节，包含TCP包头(4字节)和SSL部分（5字节）
        len = sockChannelReceive(constants.SSL_PACKET_HEADER);

        if (len != constants.SSL_PACKET_HEADER)
            return -1;

        // 第8、9个字节为报文长度
        int totalLen = ((tmpBuf.array()[constants.SSL_PACKET_LEN1] & 0xFF) << 8) + (tmpBuf.array()[constants.SSL_PACKET_LEN2] & 0xFF);

        // The body is appended after the combined header, so the array holds TCP prefix, SSL
        // header and body in order; the length passed below counts SSL header plus body and leaves
        // out the prefix, which fmTCPRevThread.readSSLPacket skips by copying from index 4.
        len = sockChannelReceive(totalLen);

        if (len != totalLen)
            return -1;

        sslDelegate.readSSLPacket(tmpBuf.array(), totalLen + constants.SSL_PACKET_HEADER_ORG);
        return 0;
    }

    // 清空缓冲区
    private void clearTmpBuf() {

        // Only rewinds; old bytes stay in the array until overwritten, and sockChannelReceive
        // replaces this limit before any read.
        tmpBuf.position(0);
        tmpBuf.limit(16384);
    }

    // 关闭tunnel
    public void channelClose() {

        try {
            // The native SSL state is freed whenever the channel was still open, connected or not.
            if (tunnel != null && tunnel.isOpen()) {

                logger.info("关闭 Socket Channel");
                tunnel.close();

                // Reached only if close did not throw; an IOException from close jumps to the
                // outer catch, so neither sslFree nor the descriptor close below runs.
                nativeLib.sslFree();
            }
            // 关闭VPN文件描述符
            if (constants.getInstance().getMparcelFileDescriptor() != null) {
                try {
                    constants.getInstance().getMparcelFileDescriptor().close();
                } catch (IOException e) {
                    logger.info(e.toString());
                    e.printStackTrace();
                } finally {
                    logger.info("关闭vpn服务");
                }
            }

        } catch (IOException e) {
            logger.info(e.toString());
            e.printStackTrace();
        }
    }

    // 连接服务器
    public int connectServer(String ipStr, int port) {
        int count = 0;
        logger.info("连接服务器");

        // Requires initChannel to have run first, since tunnel is null until then.
        if (tunnel.isOpen()) {
            InetSocketAddress server = new InetSocketAddress(ipStr, port);
            try {
                // In the blocking mode set by initChannel, connect returns only once connected or
                // throws, so finishConnect succeeds on the first check; otherwise there are 4
                // checks 100 ms apart, about 400 ms in all.
                tunnel.connect(server);
                // 最多检查4次连接是否完成
                while (true) {
                    if (count >= 4) {
                        logger.info("连接服务器超时");
                        // Both failure paths close the channel, so a retry must begin again with
                        // initChannel.
                        channelClose();
                        return CHANNELCONNECTTIMEOUT;
                    }

                    if (tunnel.finishConnect()) {
                        return 0;
                    }

                    Thread.sleep(100);
                    count++;
                }

            } catch (Exception e) {
                logger.info(e.toString());
                e.printStackTrace();
                channelClose();
                return CHANNELCONNECTERROR;
            }
        } else {
            return CHANNELNOTOPEN;
        }
    }
}
