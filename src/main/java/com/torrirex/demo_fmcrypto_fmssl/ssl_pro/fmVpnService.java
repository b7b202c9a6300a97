/*
 * Runs the Android VPN side of the tunnel. It checks that the shared server socket is open and
 * connected, protects that socket, builds a TUN interface from the virtual IP and routes held in
 * shared singletons, and then starts the worker threads that move packets between the interface
 * and the tunnel. onStartCommand fixes the order of these steps, and each outcome is reported to
 * the notice delegate as a numeric code. The interface descriptor and worker threads are static
 * and are also stored in constants, where other code reads them.
 */
package com.torrirex.demo_fmcrypto_fmssl.ssl_pro;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;
import android.system.OsConstants;

import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.LoggerContext;

import com.torrirex.demo_fmcrypto_fmssl.LogbackCode;
import com.torrirex.demo_fmcrypto_fmssl.SingletonVpn;
import com.torrirex.demo_fmcrypto_fmssl.fmUtills.L3VPNResource;
import com.torrirex.demo_fmcrypto_fmssl.fmUtills.constants;
import com.torrirex.demo_fmcrypto_fmssl.fmUtills.fmSockChannel;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import org.slf4j.LoggerFactory;

/**
 *
 * 功能：vpn功能服务,进行隧道数据收发
 * 
 * */
public class fmVpnService extends VpnService {
	/**
	 * Static, so it outlives a single service instance; configureTunParam closes and replaces it
	 * on every call, and cleanVpnService closes it.
	 */
	private static ParcelFileDescriptor mInterface;
	private PendingIntent mConfigureIntent;
	private static Logger logger = null;

	/** 上网方式 **/
	private volatile static int mode = 0;
	private static VpnService.Builder builder = null;
	private static fmTCPSendThread mTCPSendThread = null;
	/** tcp密文接收 **/
	private static fmTCPRevThread mTCPRevThread = null;
	/** udp接收线程 **/
	private static fmUdpRevThread mUdpRevThread = null;

	@Override
	public void onCreate() {
		super.onCreate();
		// The logger is static and created only once, so a repeated onCreate does not attach the
		// daily appender a second time.
		if (logger == null) {
			LoggerContext loggerContext = (LoggerContext) LoggerFactory.getILoggerFactory();
			logger = loggerContext.getLogger(getClass().getName());
			logger.addAppender(LogbackCode.getInstance().getDayLog());
		}
	}

	/**
	 * Read only inside configureTunParam, so a new value takes effect at the next successful
	 * start; the value 1 routes all IPv4 traffic into the tunnel.
	 */
	public static void setmode(int ret) {
		mode = ret;
	}

	public int onStartCommand(Intent intent, int flags, int startId) {
		// The VPN is only set up while the tunnel socket exists and is both open and connected;
		// otherwise code 9 is reported and nothing is built.
		if (fmSockChannel.getInstance().getTunnel() != null && fmSockChannel.getInstance().getTunnel().isOpen()
				&& fmSockChannel.getInstance().getTunnel().isConnected()) {
			// When SingletonVpn.checkVPN() returns true, code 8 is reported and the method returns
			// without rebuilding the interface or starting threads.
			if (SingletonVpn.checkVPN()){
				if (constants.getInstance().getmNoticeDelegate() != null) {
					constants.getInstance().getmNoticeDelegate().SSLNotice(8);
				}
				return Service.START_STICKY;
			}

			// protect() keeps the tunnel socket's own traffic outside the VPN. It must run before
			// the interface is established, or the encrypted packets would be routed back into the
			// TUN device.
			logger.info("开启VPN 服务");
			// protect sock
			if (!protect(fmSockChannel.getInstance().getTunnel().socket())) {
				logger.info("protect sock 异常 连接不稳定");
				if (constants.getInstance().getmNoticeDelegate() != null) {
					constants.getInstance().getmNoticeDelegate().SSLNotice(7);
				}
				return Service.START_STICKY;
			}
			// 配置虚拟网卡参数
			int netCardRet = configureTunParam();
			// A non-zero result reports code 6, and cleanVpnService then closes both the interface
			// and the server channel.
			if (netCardRet != 0) {
				logger.info("VPN service 绑定参数失败");
				if (constants.getInstance().getmNoticeDelegate() != null) {
					constants.getInstance().getmNoticeDelegate().SSLNotice(6);
				}
				// cleanvpnservice
				cleanVpnService();
			} else {
				if (constants.getInstance().getmNoticeDelegate() != null) {
					constants.getInstance().getmNoticeDelegate().SSLNotice(0);
				}
				// 赋值给全局变量
				constants.getInstance().setMparcelFileDescriptor(mInterface);
				// start thread
				new Thread(new Runnable() {
					@Override
					public void run() {
						// The pump threads are created off the thread that delivers
						// onStartCommand, so the service callback returns at once.
						startService();
					}
				}).start();

			}
		} else {
			logger.info("用户未登录，不可开启vpn服务");
			if (constants.getInstance().getmNoticeDelegate() != null) {
				constants.getInstance().getmNoticeDelegate().SSLNotice(9);
			}
		}
		// Every path returns START_STICKY, including the failure paths.
		return Service.START_STICKY;
	}

	private void startService() {
		// Both streams wrap the same TUN descriptor: the send thread gets the read side and the
		// receive thread gets the write side.
		mTCPSendThread = new fmTCPSendThread(new FileInputStream(mInterface.getFileDescriptor()));
		mTCPRevThread = new fmTCPRevThread(new FileOutputStream(mInterface.getFileDescriptor()));
		constants.getInstance().setmTCPSendThread(mTCPSendThread);
		constants.getInstance().setmTCPRevThread(mTCPRevThread);

		mTCPSendThread.start();

		mTCPRevThread.start();

		// A UDP receive thread, with its own output stream on the same descriptor, is started only
		// when a non-zero UDP port is configured.
		if (constants.getInstance().getUdpPort() != 0) {
			mUdpRevThread = new fmUdpRevThread(new FileOutputStream(mInterface.getFileDescriptor()));
			constants.getInstance().setmUdpRevThread(mUdpRevThread);

			mUdpRevThread.start();
		}
	}

	private void cleanVpnService() {
		try {
			if (mInterface != null)
				mInterface.close();
		} catch (IOException e1) {
			e1.printStackTrace();
		}finally {
			// Runs in finally, so the server channel is closed even when closing the interface
			// throws.
			fmSockChannel.getInstance().channelClose();
		}
	}

	private int configureTunParam() {
		// Configure a builder while parsing the parameters.
		if (mInterface != null) {
			// The previous interface is closed and set to null first, so if establish fails later,
			// mInterface stays null rather than stale.
			try {
				mInterface.close();
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				mInterface = null;
			}
		}

		builder = new VpnService.Builder();
		builder.setMtu(1500);
		try {
			if (constants.getInstance().getVipNetMask() == 0) {
				builder.addAddress(constants.getInstance().getVipStr(), 24);
			} else {
				builder.addAddress(constants.getInstance().getVipStr(), constants.getInstance().getVipNetMask());
			}
			logger.info("用户虚拟IP： " + constants.getInstance().getVipStr() + "/"
					+ constants.getInstance().getVipNetMask());
			// The route and mask lists are parallel and read by the same index, so the mask list
			// must be at least as long as the route list.
			for (int i = 0; i < L3VPNResource.getInstance().getPurposeRoute().size(); i++) {
				builder.addRoute(L3VPNResource.getInstance().getPurposeRoute().get(i),
						L3VPNResource.getInstance().getPurposeRouteNetMaskLen().get(i));
				logger.info("用户分配资源：" + L3VPNResource.getInstance().getPurposeRoute().get(i) + "/"
						+ L3VPNResource.getInstance().getPurposeRouteNetMaskLen().get(i));
			}

			if (mode == 1) {
				// 全流量走隧道
				builder.addRoute("0.0.0.0", 0);
				builder.allowFamily(OsConstants.AF_INET);
			}
		} catch (Exception e) {
			logger.info(e.toString());
			return -1;
		}

		// Create a new interface using the builder and save the parameters.
		mInterface = builder.setSession("FM VPN TUNNEL").setConfigureIntent(mConfigureIntent).establish();
		// establish() returns null when the app has not been prepared for VPN use, which is
		// reported here as -1.
		if (mInterface == null)
			return -1;
		protect(mInterface.getFd());// protect 网卡描述符
		return 0;
	}

}
