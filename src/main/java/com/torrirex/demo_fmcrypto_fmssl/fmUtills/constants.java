package com.torrirex.demo_fmcrypto_fmssl.fmUtills;

import android.os.ParcelFileDescriptor;

import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.LoggerContext;

import com.torrirex.demo_fmcrypto_fmssl.LogbackCode;
import com.torrirex.demo_fmcrypto_fmssl.noticeDelegate;
import com.torrirex.demo_fmcrypto_fmssl.ssl_pro.fmTCPRevThread;
import com.torrirex.demo_fmcrypto_fmssl.ssl_pro.fmTCPSendThread;
import com.torrirex.demo_fmcrypto_fmssl.ssl_pro.fmUdpRevThread;
import com.torrirex.demo_fmcrypto_fmssl.ssl_pro.fmUdpSendThread;

import org.slf4j.LoggerFactory;

//
//Sharedpreference Concerned the key word value can be used
//
public class constants {

    //Key values of the SharedPreference settings
    //The login interface users displays the login information

    public static final String sharedPreferenceFileName = "Setting";

    /**
     * Constants from here on are SharedPreference keys, not the values stored under them.
     */
    public static final String ServerIP = "ServerIP";

    public static final String ServerTcpPort = "ServerPortTCP";

    public static final String ServerUdpPort = "ServerPortUDP";

    public static final String UserName = "UserName";

    public static final String UserPwd = "UserPwd";

    public static final String TimeOut = "TimeOut";

    public static final String SSLSuitIndex = "SSLSuitIndex";

    //Whether for the first time after installation boolean

    public static final String NoFirstLogin = "firstLogin";


    //Configure a file path

    public static final String ConfigFilePath = "/sdcard/sslconfig";

    //The log saved path

    public static final String LogPath = "/sdcard/sslconfig/log";

    //The validation data path

    public static final String CertPath = "/sdcard/sslconfig/pem";

    //The configuration file path

    public static final String ConfigPath = "/sdcard/sslconfig/client.conf";

    //For fmCrypto certificate to log in, the current user type is 5

    public static final int USER_LOGIN_TYPE = 5;

    //Log output classes

    private static Logger logger;

    //Number of leading bytes that hold the length of a TCP packet

    public static final int SSL_TCP_DATA_LEN = 4;

    //Packet head

    public static final int SSL_PACKET_HEADER_ORG = 5;

    //The 9 bytes of packet head

    public static final int SSL_PACKET_HEADER = 9;

    //TLV the Value field length of data is length the first field to the length of a byte are placed

    public static final int SSL_PACKET_LEN1 = 7;

    //TLV the Value field length of data is length the second field to the length of a byte are placed

    public static final int SSL_PACKET_LEN2 = 8;
    //The singleton model

    private static volatile  constants instance = null;

    /**
     * This is the listener SingletonVpn.setNotice sets; it may be null, and callers check it
     * before use.
     */
    public noticeDelegate getmNoticeDelegate() {
        return mNoticeDelegate;
    }

    public void setmNoticeDelegate(noticeDelegate mNoticeDelegate) {
        this.mNoticeDelegate = mNoticeDelegate;
    }

    private noticeDelegate mNoticeDelegate = null;

    public fmTCPSendThread getmTCPSendThread() {
        return mTCPSendThread;
    }

    public void setmTCPSendThread(fmTCPSendThread mTCPSendThread) {
        this.mTCPSendThread = mTCPSendThread;
    }

    public void showNotice( int ret){
    }

    public fmTCPRevThread getmTCPRevThread() {
        return mTCPRevThread;
    }

    public void setmTCPRevThread(fmTCPRevThread mTCPRevThread) {
        this.mTCPRevThread = mTCPRevThread;
    }

    public fmUdpRevThread getmUdpRevThread() {
        return mUdpRevThread;
    }

    public void setmUdpRevThread(fmUdpRevThread mUdpRevThread) {
        this.mUdpRevThread = mUdpRevThread;
    }

    public fmUdpSendThread getmUdpSendThread() {
        return mUdpSendThread;
    }

    public void setmUdpSendThread(fmUdpSendThread mUdpSendThread) {
        this.mUdpSendThread = mUdpSendThread;
    }

    private fmTCPSendThread mTCPSendThread = null;

    private fmTCPRevThread mTCPRevThread = null;

    private fmUdpRevThread mUdpRevThread = null;

    private fmUdpSendThread mUdpSendThread = null;

    public ParcelFileDescriptor getMparcelFileDescriptor() {
        return mparcelFileDescriptor;
    }

    public void setMparcelFileDescriptor(ParcelFileDescriptor mparcelFileDescriptor) {

        this.mparcelFileDescriptor = mparcelFileDescriptor;
    }

    private ParcelFileDescriptor mparcelFileDescriptor = null;

    private constants(){
        LoggerContext loggerContext = (LoggerContext)LoggerFactory.getILoggerFactory();
        logger = loggerContext.getLogger(this.getClass().getName());
        logger.addAppender(LogbackCode.getInstance().getDayLog());
    }

    /**
     * Double-checked locking; the field is volatile so a partly built instance is never seen.
     */
    public static constants getInstance(){

        if(instance == null){

            synchronized (constants.class){
                if(instance == null){
                    instance = new constants();
                }
            }

        }

        return instance;
    }

    public void setNeedServerCert(int needServerCert) {
        this.needServerCert = needServerCert;
    }

    public int getNeedServerCert() {
        return needServerCert;
    }

    //flag Whether in the handshake will authenticate the server certificate

    private int needServerCert = 0;

    public int getTimeOut() {
        return timeOut;
    }

    public void setTimeOut(int timeOut) {
        this.timeOut = timeOut;
    }
    //The connection timieout

    private int timeOut;

    public void setSharedPreference(SharedPreferencesUtils sharedPreference) {
        this.sharedPreference = sharedPreference;
    }

    public SharedPreferencesUtils getSharedPreference() {
        return sharedPreference;
    }
    private SharedPreferencesUtils sharedPreference;

    public int getUdpPort() {
        return udpPort;
    }

    public void setUdpPort(int udpPort) {
        this.udpPort = udpPort;
    }

    //The UDP port number

    private int udpPort;

    public void setUseId(int useId) {
        this.useId = useId;
    }

    public int getUseId() {
        return useId;
    }

    private int useId;

    public byte[] getVipBytes() {

        return vipBytes;
    }

    //Property fields

    //The server address
    private String ip;

    // The login user name

    private String name;

    // The TCP port number

    private int tcpPort;

    //The login user password

    private String pwd;

    public void setIp(String ip) {
        this.ip = ip;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setTcpPort(int port) {
        this.tcpPort = port;
    }

    public void setPwd(String pwd) {
        this.pwd = pwd;
    }

    public int getTcpPort() {
        return tcpPort;
    }

    public String getIp() {
        return ip;
    }

    public String getName() {
        return name;
    }

    public String getPwd() {
        return pwd;
    }

    public void setVipBytes(byte[] vipBytes) {
        this.vipBytes = vipBytes;
    }

    /**
     * Starts as a 64-byte buffer but is replaced by the array built from the parsed IP string.
     */
    private byte[] vipBytes = new byte[64];


    //The subnet mask

    public void setVipNetMask(int vipNetMask) {
        this.vipNetMask = vipNetMask;
    }

    public void setVipStr(String vipStr) {
        this.vipStr = vipStr;
    }

    public String getVipStr() {

        return vipStr;
    }

    public int getVipNetMask() {
        return vipNetMask;
    }

    private String vipStr;

    private int vipNetMask;


}
