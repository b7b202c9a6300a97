package com.torrirex.demo_fmcrypto_fmssl;

/**
 * Callback for SSL state changes; the flag values are listed below.
 */
public interface noticeDelegate {
    void SSLNotice(int flag);
};

//Protocol closed
//notice channel interrupt 5;             protocolstate exception  state =6
//notice loginSuccessed                   state = 1;
//notice duanping alert                   state = 2;value_close
//notice context overtime                 state = 3;value_close
//notice context error                    state = 4;value_close
