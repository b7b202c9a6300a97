/*
 * Robolectric tests that log the singleton client into an fmGateway server on loopback and check
 * the results: the virtual IP and resource lists, each login error code, the addresses and routes
 * given to the interface builder, packet round trips over TCP and UDP, and the notice codes. Each
 * test gets a fresh gateway on free ports and the storage permission, so InitVpn succeeds.
 * tearDown closes the tunnel, waits for the sending thread and resets the net mode that one test
 * changes.
 */
package com.torrirex.demo_fmcrypto_fmssl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;

import com.torrirex.demo_fmcrypto_fmssl.fmUtills.L3VPNResource;
import com.torrirex.demo_fmcrypto_fmssl.fmUtills.Util;
import com.torrirex.demo_fmcrypto_fmssl.fmUtills.constants;
import com.torrirex.demo_fmcrypto_fmssl.ssl_pro.fmVpnService;
import com.torrirex.demo_fmcrypto_fmssl.stubs.fmGateway;
import com.torrirex.demo_fmcrypto_fmssl.stubs.vpnBuilderShadow;

import java.io.DataInputStream;
import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

// the jobs after InitVpn, through SingletonVpn and the gateway stand-in on loopback
@RunWith(RobolectricTestRunner.class)
public class GatewayTest {

    // from the virtual IP to a host in the "office" resource, and the far network's answer
    private static final byte[] PACKET = {0x45, 0, 0, 24, 0, 1, 0, 0, 64, 17, 0, 0,
            10, 8, 0, 2, (byte) 192, (byte) 168, 10, 5, 'p', 'i', 'n', 'g'};
    private static final byte[] ANSWER = {0x45, 0, 0, 24, 0, 1, 0, 0, 64, 17, 0, 0,
            (byte) 192, (byte) 168, 10, 5, 10, 8, 0, 2, 'p', 'i', 'n', 'g'};

    /**
     * Notice codes in arrival order. A copy-on-write list, as codes can be added from other
     * threads while the test reads it.
     */
    private final List<Integer> notices = new CopyOnWriteArrayList<>();
    private SingletonVpn vpn;
    private fmGateway gateway;

    @Before
    public void setUp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Granted before InitVpn, which returns -1 without this permission, as SingletonVpnTest
        // asserts.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        vpn = SingletonVpn.getInstance(app);
        vpn.setContext(app);
        assertEquals(0, vpn.InitVpn());
        vpn.setNotice(notices::add);
        gateway = new fmGateway().addUser("alice", "secret")
                .addResource("192.168.10.0", 24, "192.168.10.1", "office")
                .addResource("172.16.0.0", 16, "172.16.0.53", "lab");
        // Port 0 for both lets the gateway bind free loopback ports.
        gateway.start(0, 0);
    }

    @After
    public void tearDown() throws Exception {
        vpn.closeVPN();
        // a tunnel's last notice 5 is this test's, not the next one's
        Thread sender = constants.getInstance().getmTCPSendThread();
        if (sender != null)
            sender.join(10000);
        // udpChannelInFullTunnelMode switches to mode 1; setting 0 here keeps later tests on mode
        // 0.
        vpn.setNetMode(0);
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
        // With no gateway address set, login is expected to return -3.
        constants.getInstance().setIp(null);
        assertEquals(-3, vpn.login("alice", "secret"));

        vpn.setConnecions("127.0.0.1", gateway.getTcpPort(), 0, 5);
        // A wrong password and an unknown user both get the gateway's refusal code 11 back as
        // login's result.
        assertEquals(fmGateway.LOGIN_REFUSED, vpn.login("alice", "wrong"));
        assertEquals(fmGateway.LOGIN_REFUSED, vpn.login("bob", "secret"));

        // the SSL step: no client.conf for the engine
        new File(constants.ConfigPath).delete();
        assertEquals(-2, vpn.login("alice", "secret"));

        int closedPort;
        // The socket is closed at the end of the try, so nothing listens on that port and the
        // connection is refused, which login reports as -1.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        vpn.setConnecions("127.0.0.1", closedPort, 0, 5);
        assertEquals(-1, vpn.login("alice", "secret"));

        // the connection drops after the answer's length
        vpn.setConnecions("127.0.0.1", cutOffGateway(Util.tolh(40)), 0, 5);
        // The server sends a length of 40 and then hangs up, so the answer's body never arrives:
        // still -1, and not logged in.
        assertEquals(-1, vpn.login("alice", "secret"));
        assertFalse(vpn.isLogined());
    }

    @Test
    public void tunnelOverTcp() throws Exception {
        loginAndStart(0);
        // Starting the service after a good login yields exactly one notice, 0.
        assertEquals(Arrays.asList(0), notices);
        // The builder got the virtual IP with its mask, and one route per resource in the
        // gateway's order.
        assertEquals(Arrays.asList("10.8.0.2/24"), vpnBuilderShadow.addresses);
        assertEquals(Arrays.asList("192.168.10.0/24", "172.16.0.0/16"), vpnBuilderShadow.routes);
        assertArrayEquals(ANSWER, roundTrip(PACKET));
    }

    @Test
    public void udpChannelInFullTunnelMode() throws Exception {
        vpn.setNetMode(1);
        loginAndStart(gateway.getUdpPort());
        assertTrue(vpnBuilderShadow.routes.contains("0.0.0.0/0"));
        // answers go over UDP once the keepalive has reached the gateway
        for (int i = 0; i < 50 && gateway.getUdpAnswers() == 0; i++) {
            assertArrayEquals(ANSWER, roundTrip(PACKET));
            Thread.sleep(100);
        }
        assertEquals(1, gateway.getUdpAnswers());
        // a packet near the interface's MTU of 1500 comes back over UDP too
        assertArrayEquals(Arrays.copyOf(ANSWER, 1400), roundTrip(Arrays.copyOf(PACKET, 1400)));
        assertEquals(2, gateway.getUdpAnswers());
    }

    @Test
    public void refusedRouteEndsTheLogin() throws Exception {
        // a route with bits set past its prefix, which the interface's builder refuses
        gateway.addResource("10.9.0.1", 16, "10.9.0.53", "bad");
        // Login still returns 0 here. The failure shows as notice 6 alone, with no 0, and the
        // session ends logged out.
        loginAndStart(0);
        assertEquals(Arrays.asList(6), notices);
        assertFalse(vpn.isLogined());
    }

    @Test
    public void startAndCloseWithStatus() throws Exception {
        // not logged in: the service refuses, and closeVPN only tells
        Robolectric.buildService(fmVpnService.class).create().startCommand(0, 1);
        vpn.closeVPN();
        // Notice 9 comes from the refused start, then 5 from closeVPN.
        assertEquals(Arrays.asList(9, 5), notices);

        notices.clear();
        loginAndStart(0);
        assertTrue(vpn.isLogined());
        assertArrayEquals(ANSWER, roundTrip(PACKET));
        vpn.closeVPN();
        assertFalse(vpn.isLogined());
        // Notice 5 arrives after closeVPN returns, so wait up to 10 s for a second notice.
        await(() -> notices.size() > 1);
        assertEquals(Arrays.asList(0, 5), notices);
        // -1 is end of stream: once closed, the interface's network side is shut.
        assertEquals(-1, vpnBuilderShadow.networkSide().read(ByteBuffer.allocate(1)));
    }

    private void loginAndStart(int udpPort) {
        vpn.setConnecions("127.0.0.1", gateway.getTcpPort(), udpPort, 5);
        assertEquals(0, vpn.login("alice", "secret"));
        // startCommand gets flags 0 and start id 1.
        Robolectric.buildService(fmVpnService.class).create().startCommand(0, 1);
    }

    // a gateway that reads the login, sends the start of an answer and hangs up; returns its port
    private static int cutOffGateway(byte[] answer) throws Exception {
        ServerSocket server = new ServerSocket(0);
        new Thread(() -> {
            // Takes one client and closes both sockets afterwards, so it serves just this one
            // connection.
            try (ServerSocket listening = server; Socket client = listening.accept()) {
                DataInputStream in = new DataInputStream(client.getInputStream());
                byte[] typeAndLen = new byte[8];
                // The login frame's 4-byte type and 4-byte little-endian body length. The whole
                // body is read, so the partial answer comes only after the complete request.
                in.readFully(typeAndLen);
                in.readFully(new byte[Util.bytesToInt(typeAndLen, 4)]);
                client.getOutputStream().write(answer);
            } catch (Exception e) {
                // the test sees the login's result
            }
        }).start();
        return server.getLocalPort();
    }

    // a packet out through the interface's network side, and what comes back there
    private static byte[] roundTrip(byte[] packet) throws Exception {
        SocketChannel networkSide = vpnBuilderShadow.networkSide();
        networkSide.write(ByteBuffer.wrap(packet));
        // Reads back as many bytes as were sent. A shorter reply makes the caller's array
        // comparison fail.
        return read(networkSide, packet.length);
    }

    // up to len bytes, until the end of the stream or 10 s without data
    private static byte[] read(SocketChannel channel, int len) throws Exception {
        ByteBuffer buf = ByteBuffer.allocate(len);
        try (Selector selector = Selector.open()) {
            channel.configureBlocking(false);
            channel.register(selector, SelectionKey.OP_READ);
            // The channel is non-blocking and each select waits at most 10 s. Clearing the
            // selected keys lets the next select report the key again.
            while (buf.hasRemaining() && selector.select(10000) > 0) {
                selector.selectedKeys().clear();
                if (channel.read(buf) < 0)
                    break;
            }
        }
        // Only the bytes actually read, up to position.
        return Arrays.copyOf(buf.array(), buf.position());
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        // At most 100 polls 100 ms apart, about 10 s. It returns without failing and leaves that
        // to the caller's assertion.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(100);
        }
    }
}
