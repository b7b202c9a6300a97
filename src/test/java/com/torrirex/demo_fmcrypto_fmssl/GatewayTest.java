package com.torrirex.demo_fmcrypto_fmssl;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;

import com.torrirex.demo_fmcrypto_fmssl.fmUtills.L3VPNResource;
import com.torrirex.demo_fmcrypto_fmssl.fmUtills.constants;
import com.torrirex.demo_fmcrypto_fmssl.stubs.fmGateway;

import java.io.File;
import java.net.ServerSocket;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

// the jobs after InitVpn, through SingletonVpn and the gateway stand-in on loopback
@RunWith(RobolectricTestRunner.class)
public class GatewayTest {

    private SingletonVpn vpn;
    private fmGateway gateway;

    @Before
    public void setUp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        vpn = SingletonVpn.getInstance(app);
        vpn.setContext(app);
        assertEquals(0, vpn.InitVpn());
        gateway = new fmGateway().addUser("alice", "secret")
                .addResource("192.168.10.0", 24, "192.168.10.1", "office")
                .addResource("172.16.0.0", 16, "172.16.0.53", "lab");
        gateway.start(0, 0);
    }

    @After
    public void tearDown() throws Exception {
        vpn.closeVPN();
        gateway.stop();
    }

    @Test
    public void loginGetsVirtualIpAndResources() {
        vpn.setConnecions("127.0.0.1", gateway.getTcpPort(), 0, 5);
        assertEquals(0, vpn.login("alice", "secret"));
        assertEquals("10.8.0.2", constants.getInstance().getVipStr());
        assertEquals(24, constants.getInstance().getVipNetMask());
        assertEquals(Arrays.asList("192.168.10.0", "172.16.0.0"), L3VPNResource.getInstance().getPurposeRoute());
        assertEquals(Arrays.asList(24, 16), L3VPNResource.getInstance().getPurposeRouteNetMaskLen());
        assertEquals(Arrays.asList("192.168.10.1", "172.16.0.53"), L3VPNResource.getdNSIpStr());
        assertEquals(Arrays.asList("office", "lab"), L3VPNResource.getResourceNameList());
    }

    @Test
    public void loginFailures() throws Exception {
        constants.getInstance().setIp(null);
        assertEquals(-3, vpn.login("alice", "secret"));

        vpn.setConnecions("127.0.0.1", gateway.getTcpPort(), 0, 5);
        assertEquals(fmGateway.LOGIN_REFUSED, vpn.login("alice", "wrong"));
        assertEquals(fmGateway.LOGIN_REFUSED, vpn.login("bob", "secret"));

        // the SSL step: no client.conf for the engine
        new File(constants.ConfigPath).delete();
        assertEquals(-2, vpn.login("alice", "secret"));

        int closedPort;
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        vpn.setConnecions("127.0.0.1", closedPort, 0, 5);
        assertEquals(-1, vpn.login("alice", "secret"));
    }
}
