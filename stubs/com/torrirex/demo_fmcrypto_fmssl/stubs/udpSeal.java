package com.torrirex.demo_fmcrypto_fmssl.stubs;

import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.ExtendedSSLSession;
import javax.net.ssl.SSLSession;

/*
 * Stand-in part (test code): the UDP sealing that the SSL engine stand-in (nativeLibShadow) and the
 * gateway stand-in (fmGateway) share. Both ends take one AES-GCM key from the finished TLS session
 * (exporter, JDK 25); a sealed packet is [12-byte nonce][ciphertext and tag].
 */
public class udpSeal {

    private static final String LABEL = "EXPORTER-fm-udp";
    private static final int NONCE_LEN = 12;
    private static final SecureRandom RANDOM = new SecureRandom();

    // exportKeyingMaterialData is JDK 25 API and the stand-ins compile for release 17, so it is called by name
    public static byte[] key(SSLSession session) throws GeneralSecurityException {
        try {
            return (byte[]) ExtendedSSLSession.class
                    .getMethod("exportKeyingMaterialData", String.class, byte[].class, int.class)
                    .invoke(session, LABEL, null, 16);
        } catch (ReflectiveOperationException e) {
            throw new GeneralSecurityException("no keying material exporter", e);
        }
    }

    public static byte[] seal(byte[] key, byte[] data, int len) throws GeneralSecurityException {
        byte[] nonce = new byte[NONCE_LEN];
        RANDOM.nextBytes(nonce);
        Cipher cipher = cipher(Cipher.ENCRYPT_MODE, key, nonce);
        byte[] out = Arrays.copyOf(nonce, NONCE_LEN + cipher.getOutputSize(len));
        cipher.doFinal(data, 0, len, out, NONCE_LEN);
        return out;
    }

    public static byte[] open(byte[] key, byte[] sealed, int len) throws GeneralSecurityException {
        if (len < NONCE_LEN)
            throw new GeneralSecurityException("sealed packet too short");
        return cipher(Cipher.DECRYPT_MODE, key, Arrays.copyOf(sealed, NONCE_LEN))
                .doFinal(sealed, NONCE_LEN, len - NONCE_LEN);
    }

    private static Cipher cipher(int mode, byte[] key, byte[] nonce) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding", "SunJCE");
        cipher.init(mode, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, nonce));
        return cipher;
    }
}
