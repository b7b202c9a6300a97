package com.torrirex.demo_fmcrypto_fmssl;

//
//Login to the callback
//
public interface msgDelegate {
    /**
     * Gives progress text while the login is running.
     */
    void msg(String str);//For model for callback information returned in logging process
    /**
     * Receives the final login result code.
     */
    void loginResult(int ret);//For login after calling back results
};
