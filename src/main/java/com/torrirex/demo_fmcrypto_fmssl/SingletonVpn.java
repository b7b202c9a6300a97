/*
 * Front door for an SSL VPN client. One shared instance lets the caller prepare storage and
 * settings, set the server, log in, query the tunnel and close it. InitVpn installs the preference
 * store in the shared constants singleton and copies the bundled config folder once. setConnecions
 * stores the server address, ports and timeout there. login then runs credential login followed by
 * SSL creation on a worker thread. Tunnel state is read from fmSockChannel, closing interrupts the
 * TCP and UDP worker threads held in constants before the channel closes, and status goes to the
 * notice delegate registered with setNotice.
 */
package com.torrirex.demo_fmcrypto_fmssl;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;

import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.LoggerContext;

import com.torrirex.demo_fmcrypto_fmssl.fmUtills.ConfigFileWriteToSdcard;
import com.torrirex.demo_fmcrypto_fmssl.fmUtills.SharedPreferencesUtils;
import com.torrirex.demo_fmcrypto_fmssl.fmUtills.constants;
import com.torrirex.demo_fmcrypto_fmssl.fmUtills.fmSockChannel;
import com.torrirex.demo_fmcrypto_fmssl.ssl_pro.fmVpnService;
import com.torrirex.demo_fmcrypto_fmssl.ssl_pro.sslCreate;
import com.torrirex.demo_fmcrypto_fmssl.userLogin.login;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

import org.slf4j.LoggerFactory;

public class SingletonVpn {
    private android.content.Context context;
    /**
     * Volatile so the double-checked locking in getInstance never hands another thread a
     * half-built instance.
     */
    private volatile static SingletonVpn vpn=null;
    private static Logger logger;
    /**
     * Written by the login worker thread and read after join, which makes the worker's write
     * visible to the caller.
     */
    private int loginRet;

    /**
     * The context is used only on the first call. Later calls return the existing instance and
     * ignore their argument, so use setContext to replace it.
     */
    public static SingletonVpn getInstance(android.content.Context context){
        if(vpn==null){
            synchronized(SingletonVpn.class){
                if(vpn==null){
                        vpn=new SingletonVpn(context);
                }
            }
        }
        return vpn;
    }

    private SingletonVpn(android.content.Context context){
        this.context = context;
        LoggerContext loggerContext = (LoggerContext)LoggerFactory.getILoggerFactory();
        logger = loggerContext.getLogger(this.getClass().getName());
        // Each instance also writes to the daily log appender supplied by LogbackCode.
        logger.addAppender(LogbackCode.getInstance().getDayLog());
    }

    public android.content.Context getContext() {
        return context;
    }

    public void setContext(android.content.Context context) {
        this.context = context;
    }

    /**
     * Returns -1 when permission to write external storage is missing, else 0. The preference
     * store must be set before copyFileFunction, which reads the first-login flag from it.
     */
    public int InitVpn(){
        if (ActivityCompat.checkSelfPermission(this.context, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            return -1;
        }
        constants.getInstance().setSharedPreference(new SharedPreferencesUtils(this.context,constants.sharedPreferenceFileName));
        copyFileFunction();
        return 0;
    }

    public void setNotice(noticeDelegate mNoticeDelegate){
        constants.getInstance().setmNoticeDelegate(mNoticeDelegate);
    }

    public void closeVPN(){
        // Only a tunnel that exists, is open and is connected is torn down, threads first and then
        // the channel. Otherwise the registered delegate, if any, gets notice 5.
        if(fmSockChannel.getInstance().getTunnel()!=null && fmSockChannel.getInstance().getTunnel().isOpen() && fmSockChannel.getInstance().getTunnel().isConnected()){
            stopThread();
            fmSockChannel.getInstance().channelClose();
        }
        else{
            if(constants.getInstance().getmNoticeDelegate()!=null){
                constants.getInstance().getmNoticeDelegate().SSLNotice(5);
            }
        }
    }

    public boolean isLogined(){
        if(fmSockChannel.getInstance().getTunnel()!=null && fmSockChannel.getInstance().getTunnel().isOpen() && fmSockChannel.getInstance().getTunnel().isConnected())
            return true;
        else
            return false;
    }

    public void setNetMode(int ret){
        fmVpnService.setmode(ret);
    }

    private void stopThread(){
        // Interrupts each TCP or UDP worker that exists and is alive. Notice 5 is sent only when
        // the TCP send thread is missing or already stopped.
        if(constants.getInstance().getmTCPRevThread()!=null && constants.getInstance().getmTCPRevThread().isAlive()){
            constants.getInstance().getmTCPRevThread().interrupt();
        }
        if(constants.getInstance().getmTCPSendThread()!=null && constants.getInstance().getmTCPSendThread().isAlive()){
            constants.getInstance().getmTCPSendThread().interrupt();
        }
        else{
            if(constants.getInstance().getmNoticeDelegate()!=null){
                constants.getInstance().getmNoticeDelegate().SSLNotice(5);
            }
        }

        if(constants.getInstance().getmUdpRevThread()!=null && constants.getInstance().getmUdpRevThread().isAlive()){
            constants.getInstance().getmUdpRevThread().interrupt();
        }
        if(constants.getInstance().getmUdpSendThread()!=null && constants.getInstance().getmUdpSendThread().isAlive()){
            constants.getInstance().getmUdpSendThread().interrupt();
        }
    }

    /**
     * Credentials go into constants first, then login runs. SSL is created only when login returns
     * 0. Any nonzero createSSL result becomes -2, while a nonzero login result is returned as is.
     */
    private int mlogin(String Name,String password){
        int ret = -1;
        constants.getInstance().setName(Name);
        constants.getInstance().setPwd(password);
        ret = login.getInstance().loginPro();
        if(ret==0){
            ret = sslCreate.getInstance().createSSL();
            if(ret!=0)
                ret = -2;
        }
        return ret;
    }

    /**
     * Returns -3 if setConnecions has not set a server IP. The login runs on its own thread, but
     * join blocks the caller until it ends; a caller interrupted meanwhile interrupts the login too.
     */
    public int login(String Name,String password){
        // Reset first, so a run that never stores a result reports -1.
        loginRet = -1;
        if(constants.getInstance().getIp()==null)
            return -3;
        Thread loginThread = new Thread() {
            @Override
            public void run() {
                loginRet = mlogin(Name,password);
            }
        };
        loginThread.start();

        try {
            loginThread.join();
        } catch (InterruptedException e) {
            logger.info(e.toString());
            e.printStackTrace();
            loginThread.interrupt();
            Thread.currentThread().interrupt();
        } finally {
            return loginRet;
        }
    }

    public boolean setConnecions(String ip,int tport,int uport,int timeout){
        // Always enables server certificate checking and always returns true.
        constants.getInstance().setNeedServerCert(1);
        constants.getInstance().setIp(ip);
        constants.getInstance().setTcpPort(tport);
        constants.getInstance().setUdpPort(uport);
        constants.getInstance().setTimeOut(timeout);
        return true;
    }

    /**
     * Needs the preference store set by InitVpn. The flag defaults to false, so the first call
     * copies the folder and sets the flag true, and later calls do nothing.
     */
    public void copyFileFunction(){
        if(constants.getInstance().getSharedPreference().getBoolean(constants.NoFirstLogin,false)==false){
            copyConfigFolder();
            constants.getInstance().getSharedPreference().setBoolean(constants.NoFirstLogin,true);
        }
    }

    private void copyConfigFolder(){
        ConfigFileWriteToSdcard configFileWriteToSdcard=new ConfigFileWriteToSdcard();
        configFileWriteToSdcard.dirMkdir();
        logger.info("拷贝文件夹。");
        // Copies the bundled sslconfig asset folder into ConfigFilePath after creating the target
        // directory.
        configFileWriteToSdcard.copyFilesAssets(this.context,"sslconfig",constants.ConfigFilePath);
    }

    public static boolean checkVPN() {
        // iface keeps the name of the last interface found up, and the name test runs on every
        // pass. The first match returns true, and a SocketException falls through to false.
        String iface = "";
        try {
            //Collections.list converts the enumeration of interfaces to a list
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (networkInterface.isUp())
                    iface = networkInterface.getName();
                //An interface name containing 'tun', 'ppp' or 'pptp' is considered a VPN device
                if (iface.contains("tun") || iface.contains("ppp") || iface.contains("pptp")) {
                    return true;
                }
            }
        } catch (SocketException e) {
            e.printStackTrace();
        }
        return false;
    }

}
