/*
 * Parses the server's login reply and keeps the per-route VPN resources it lists. analysisResource
 * reads a status flag, then the virtual IP mask and address, which it stores in constants. It then
 * reads a counted list of routes, putting each route's DNS address, route, mask length and name
 * into four static lists. Every instance shares these lists, and they are emptied before each
 * route list is read, so the getters show the last parsed reply. The single instance comes from
 * getInstance.
 */
package com.torrirex.demo_fmcrypto_fmssl.fmUtills;

import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.LoggerContext;

import com.torrirex.demo_fmcrypto_fmssl.LogbackCode;

import java.io.Serializable;
import java.util.ArrayList;

import org.slf4j.LoggerFactory;

/**
 * <p>Remarks: 当前用户 VPN 资源信息</p>
 */

public class L3VPNResource implements Serializable{

    /**
     * analysisResource puts the virtual IP in constants, not here; this field and the mask length
     * change only through their setters.
     */
    private String virtualIp;
    private int virtualIpNetMaskLen;

    /**
     * Static lists filled together by analysisResource: entry i of each list describes route i.
     */
    private static ArrayList<String> dNSIpStr;
    private static ArrayList<String> purposeRoute;
    private static ArrayList<Integer> purposeRouteNetMaskLen;
    private static ArrayList<String> resourceNameList;
    private static Logger logger = null;

    public static L3VPNResource getInstance(){
        if(instance == null){
            synchronized (L3VPNResource.class){
                if(instance == null)
                    instance = new L3VPNResource();
            }
        }
        return instance;
    }

    /**
     * Volatile so the double-checked locking in getInstance publishes a fully built instance.
     */
    private static volatile L3VPNResource instance = null;

    private L3VPNResource(){
        purposeRoute = new ArrayList<>();
        purposeRouteNetMaskLen = new ArrayList<>();
        dNSIpStr = new ArrayList<>();
        resourceNameList = new ArrayList<>();

        LoggerContext loggerContext = (LoggerContext)LoggerFactory.getILoggerFactory();
        logger = loggerContext.getLogger(this.getClass().getName());
        logger.addAppender(LogbackCode.getInstance().getDayLog());
    }

    /**
     * Returns 0 on success, -1 on short or malformed data, or the server's error code when the
     * flag is 1. After the flag come a 4-byte mask, a 16-byte IP and a 4-byte route count. Each
     * route then has a 16-byte DNS IP, a 16-byte route, a 4-byte mask length, a 4-byte name length
     * and the name. One route with a 5-byte name needs 4+4+16+4+40+5 = 73 bytes.
     */
    public int analysisResource(byte[] data){
        int flag,offset = 0;
        int ret = 0;
        byte[] tmpInt = new byte[4];
        if(data == null || data.length < 8)
            return -1;
        System.arraycopy(data,offset,tmpInt,0,4); offset += 4;
        flag = Util.bytesToInt(tmpInt,0);
        if(flag == 1) //login failure
        {
            logger.info("用户登录失败");
            // The earlier minimum of 8 bytes guarantees the error code lies within data.
            System.arraycopy(data,offset,tmpInt,0,4);
            ret = Util.bytesToInt(tmpInt,0);
            logger.info("错误码："+ret);
            return ret;
        }
        //后面是资源
        if(data.length < offset + 4 + 16 + 4)
            return -1;
        System.arraycopy(data,offset,tmpInt,0,4);
        constants.getInstance().setVipNetMask(Util.bytesToInt(tmpInt,0));
        offset += 4;
        //ip
        byte[] tmpByte = new byte[64];
        // Only 16 bytes fill the 64-byte buffer; the zero bytes left over become trailing NUL
        // characters, which trim removes.
        System.arraycopy(data,offset,tmpByte,0,16); offset += 16;
        constants.getInstance().setVipStr(new String(tmpByte).trim());
        constants.getInstance().setVipBytes(Util.strToByte(constants.getInstance().getVipStr()));

        System.arraycopy(data,offset,tmpInt,0,4); offset += 4;
        int L3RouteNum = Util.bytesToInt(tmpInt,0);
        int resourceNameLen = 0;
        // The lists are cleared only here. A failure reply or a too-short header keeps the
        // previous lists, and a -1 inside the loop leaves the routes parsed so far.
        getInstance().clear_resource();
        for(int i = 0; i < L3RouteNum; i++){
            // Checks the 40 fixed bytes of one route; the name length is checked separately below.
            if(data.length - offset < 16 + 16 + 4 + 4)
                return -1;
            //DNSIP
            byte[] dnsIpByte = new byte[32];
            System.arraycopy(data,offset,dnsIpByte,0,16); offset += 16;
            getInstance().addDNSIpStrList(new String(dnsIpByte).trim());

            //目的路由
            byte[] routeByte = new byte[32];
            System.arraycopy(data,offset,routeByte,0,16); offset += 16;
            getInstance().addPurposeRouteList(new String(routeByte).trim());

            //目标路由长度
            System.arraycopy(data,offset,tmpInt,0,4); offset += 4;
            int netMaskLen = Util.bytesToInt(tmpInt,0);
            getInstance().addPurposeRouteNetMaskLenList(netMaskLen);

            //资源名长度
            System.arraycopy(data,offset,tmpInt,0,4); offset += 4;
            resourceNameLen = Util.bytesToInt(tmpInt,0);

            //资源名
            byte[] resourceName = new byte[128];
            // Rejects a name length that is negative, larger than the 128-byte buffer, or past the
            // end of data.
            if(resourceNameLen < 0 || resourceNameLen > resourceName.length || resourceNameLen > data.length - offset)
                return -1;
            System.arraycopy(data,offset,resourceName,0,resourceNameLen); offset += resourceNameLen;
            getInstance().addResourceName(new String(resourceName).trim());
        }
        return 0;
    }

    public String getVirtualIp() {
        return virtualIp;
    }


    public void addResourceName(String resourceName){
        this.resourceNameList.add(resourceName);
    }

    public void addDNSIpStrList(String str){
        this.dNSIpStr.add(str);
    }

    public void addPurposeRouteList(String purposeRouteStr){
        this.purposeRoute.add(purposeRouteStr);
    }

    public void addPurposeRouteNetMaskLenList(Integer netmaskLen){
        this.purposeRouteNetMaskLen.add(netmaskLen);
    }

    public void setVirtualIp(String virtualIp) {
        this.virtualIp = virtualIp;
    }

    public int getVirtualIpNetMaskLen() {
        return virtualIpNetMaskLen;
    }

    public void setVirtualIpNetMaskLen(int virtualIpNetMaskLen) {
        this.virtualIpNetMaskLen = virtualIpNetMaskLen;
    }

    public static ArrayList<String> getdNSIpStr() {
        return dNSIpStr;
    }

    public static void setdNSIpStr(ArrayList<String> dNSIpStr) {
        L3VPNResource.dNSIpStr = dNSIpStr;
    }

    public ArrayList<String> getPurposeRoute() {
        return purposeRoute;
    }

    /**
     * Replaces the static list, so the change is seen through every reference to the class.
     */
    public void setPurposeRoute(ArrayList<String> purposeRoute) {
        this.purposeRoute =  purposeRoute;
    }

    public ArrayList<Integer> getPurposeRouteNetMaskLen() {
        return purposeRouteNetMaskLen;
    }

    public static ArrayList<String> getResourceNameList() {
        return resourceNameList;
    }

    public static void setResourceNameList(ArrayList<String> resourceName) {
        resourceNameList = resourceName;
    }

    public void setPurposeRouteNetMaskLen(ArrayList<Integer> purposeRouteNetMaskLen) {
        this.purposeRouteNetMaskLen = purposeRouteNetMaskLen;
    }

    /**
     * Clears whichever lists are installed, including ones set through the setters.
     */
    public void clear_resource(){
        dNSIpStr.clear();
        purposeRoute.clear();
        purposeRouteNetMaskLen.clear();
        resourceNameList.clear();
    }

}
