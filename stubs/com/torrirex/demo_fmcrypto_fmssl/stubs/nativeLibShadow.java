package com.torrirex.demo_fmcrypto_fmssl.stubs;

import com.torrirex.demo_fmcrypto_fmssl.nativeLib;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Properties;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLEngineResult;
import javax.net.ssl.SSLEngineResult.HandshakeStatus;
import javax.net.ssl.SSLException;
import javax.net.ssl.TrustManagerFactory;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/*
 * Stand-in for the vendor SSL engine "native-lib", which cannot be had here: a Robolectric shadow
 * of nativeLib (listed in robolectric.properties) whose natives hand the TLS work on to the JDK's
 * SSLEngine. Only the natives the client calls, with the meanings their callers give them; the
 * engine is global, as the native one is.
 */
@Implements(nativeLib.class)
public class nativeLibShadow {

    private static final ByteBuffer EMPTY = ByteBuffer.allocate(0);

    private static String protocol;
    private static X509Certificate gatewayCert;
    private static SSLContext sslContext;
    private static volatile SSLEngine engine;
    // ctxCheckError: 0 while handshaking, 1 when done, -1 after an error
    private static volatile int state;
    // ctxCheckRecv asked for a record: the next async_connect reads it from its buffer
    private static boolean recvWanted;
    // bytes the last async_connect left in its buffer to send
    private static int sendPending;
    private static volatile byte[] udpKey;

    // replaces System.loadLibrary("native-lib")
    @Implementation
    protected static void __staticInitializer__() {
    }

    @Implementation
    protected static int loadConfig(String configFile) {
        Properties config = new Properties();
        try (FileInputStream in = new FileInputStream(configFile)) {
            config.load(in);
        } catch (IOException e) {
            return -1;
        }
        protocol = config.getProperty("protocol");
        return 0;
    }

    // the gateway's certificate (DER), the one the context trusts
    @Implementation
    protected static int WriteCertAndKeyData(byte[] bytes, int len) {
        try {
            gatewayCert = (X509Certificate) CertificateFactory.getInstance("X.509")
                    .generateCertificate(new ByteArrayInputStream(bytes, 0, len));
            return 0;
        } catch (CertificateException e) {
            return -1;
        }
    }

    @Implementation
    protected static int createSSLCtx() {
        if (gatewayCert == null)
            return -1;
        try {
            KeyStore trusted = KeyStore.getInstance("PKCS12", "SUN");
            trusted.load(null, null);
            trusted.setCertificateEntry("gateway", gatewayCert);
            TrustManagerFactory trust = TrustManagerFactory.getInstance("PKIX", "SunJSSE");
            trust.init(trusted);
            sslContext = SSLContext.getInstance(protocol, "SunJSSE");
            sslContext.init(null, trust.getTrustManagers(), null);
            return 0;
        } catch (Exception e) {
            return -1;
        }
    }

    @Implementation
    protected static int sslInit() {
        engine = sslContext.createSSLEngine();
        engine.setUseClientMode(true);
        engine.setEnabledProtocols(new String[] {protocol});
        recvWanted = false;
        sendPending = 0;
        udpKey = null;
        try {
            engine.beginHandshake();
            state = 0;
        } catch (SSLException e) {
            state = -1;
        }
        return state;
    }

    @Implementation
    protected static int ctxCheckError() {
        return state;
    }

    @Implementation
    protected static int ctxCheckRecv() {
        recvWanted = engine.getHandshakeStatus() == HandshakeStatus.NEED_UNWRAP;
        return recvWanted ? 1 : 0;
    }

    @Implementation
    protected static int ctxCheckSend() {
        return sendPending;
    }

    // tcpPacket is both the record asked for (length in GoOnSend[0]) and the bytes to send
    @Implementation
    protected static int async_connect(byte[] tcpPacket, int[] GoOnSend) {
        sendPending = 0;
        try {
            if (recvWanted) {
                recvWanted = false;
                ByteBuffer record = ByteBuffer.wrap(Arrays.copyOf(tcpPacket, GoOnSend[0]));
                SSLEngineResult result = engine.unwrap(record,
                        ByteBuffer.allocate(engine.getSession().getApplicationBufferSize()));
                if (result.getStatus() != SSLEngineResult.Status.OK)
                    throw new SSLException("unwrap: " + result.getStatus());
            }
            runTasks();
            int len = 0;
            while (engine.getHandshakeStatus() == HandshakeStatus.NEED_WRAP) {
                int produced = wrapInto(EMPTY, tcpPacket, len);
                if (produced == 0)
                    throw new SSLException("wrap produced nothing");
                len += produced;
                runTasks();
            }
            GoOnSend[0] = sendPending = len;
            if (engine.getHandshakeStatus() == HandshakeStatus.NOT_HANDSHAKING) {
                udpKey = udpSeal.key(engine.getSession());
                state = 1;
            }
            return 0;
        } catch (Exception e) {
            GoOnSend[0] = 0;
            state = -1;
            return -1;
        }
    }

    // the alert the failed engine holds, to send
    @Implementation
    protected static int sendAlert(int alertValue, int alertCode, byte[] toSend, int[] SendLen) {
        SendLen[0] = 0;
        try {
            engine.closeOutbound();
            SendLen[0] = wrapInto(EMPTY, toSend, 0);
        } catch (Exception e) {
            // nothing to send
        }
        return 0;
    }

    @Implementation
    protected static int setSSLStateError() {
        state = -1;
        return state;
    }

    // one TLS record out
    @Implementation
    protected static int sslEncrypt(byte[] SourceByte, int len, byte[] EncData, int[] outLen) {
        try {
            outLen[0] = wrapInto(ByteBuffer.wrap(SourceByte, 0, len), EncData, 0);
            return outLen[0] > 0 ? 0 : -1;
        } catch (Exception e) {
            return -1;
        }
    }

    // one TLS record in
    @Implementation
    protected static int sslDecrypt(byte[] recbuf, int recBytes, byte[] dec, int[] outLen) {
        try {
            ByteBuffer out = ByteBuffer.allocate(engine.getSession().getApplicationBufferSize());
            SSLEngineResult result = engine.unwrap(ByteBuffer.wrap(recbuf, 0, recBytes), out);
            if (result.getStatus() != SSLEngineResult.Status.OK)
                return -1;
            System.arraycopy(out.array(), 0, dec, 0, out.position());
            outLen[0] = out.position();
            return 0;
        } catch (Exception e) {
            return -1;
        }
    }

    // outlen[0]: the capacity of outdata going in, the opened length coming out
    @Implementation
    protected static int sslDecryptUdp(byte[] inbuf, int inlen, byte[] outdata, int[] outlen) {
        try {
            byte[] packet = udpSeal.open(udpKey, inbuf, inlen);
            if (packet.length > outlen[0])
                return -1;
            System.arraycopy(packet, 0, outdata, 0, packet.length);
            outlen[0] = packet.length;
            return 0;
        } catch (Exception e) {
            return -1;
        }
    }

    @Implementation
    protected static int sslFree() {
        engine = null;
        udpKey = null;
        return 0;
    }

    private static void runTasks() {
        Runnable task;
        while ((task = engine.getDelegatedTask()) != null) {
            task.run();
        }
    }

    // wraps src and copies the bytes produced into dst at off; returns their count
    private static int wrapInto(ByteBuffer src, byte[] dst, int off) throws SSLException {
        ByteBuffer out = ByteBuffer.allocate(engine.getSession().getPacketBufferSize());
        engine.wrap(src, out);
        System.arraycopy(out.array(), 0, dst, off, out.position());
        return out.position();
    }
}
