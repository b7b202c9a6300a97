/*
 * Callback through which bytes received from the server reach the login code.
 */
package com.torrirex.demo_fmcrypto_fmssl.userLogin;

public interface loginDelegate {
    int receiveResourceData(byte[] data, int len);
}
