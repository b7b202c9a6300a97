/*
 * Runs the library's flow end to end as an app would, printing each step instead of asserting. It
 * starts an fmGateway on free loopback ports, grants storage and calls InitVpn, then sets the
 * notice callback and gateway address. It logs in and prints the virtual IP and resources, starts
 * the VPN service, sends one IPv4 packet through the interface and prints the reply, then closes.
 */
package com.torrirex.demo_fmcrypto_fmssl;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;

import com.torrirex.demo_fmcrypto_fmssl.fmUtills.L3VPNResource;
import com.torrirex.demo_fmcrypto_fmssl.fmUtills.constants;
import com.torrirex.demo_fmcrypto_fmssl.ssl_pro.fmVpnService;
import com.torrirex.demo_fmcrypto_fmssl.stubs.fmGateway;
import com.torrirex.demo_fmcrypto_fmssl.stubs.vpnBuilderShadow;

import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The library's example, playing an app's part through the real classes against the gateway
 * stand-in on loopback: mvn -B test -Dtest=VpnExample (plain mvn test does not run it).
 */
@RunWith(RobolectricTestRunner.class)
public class VpnExample {

    @Test
    public void run() throws Exception {
        // 1. the gateway stand-in with one user and two resources
        fmGateway gateway = new fmGateway().addUser("alice", "secret")
                .addResource("192.168.10.0", 24, "192.168.10.1", "office")
                .addResource("172.16.0.0", 16, "172.16.0.53", "lab");
        gateway.start(0, 0);
        // Port 0 let the gateway pick free ports; these are the ones it bound.
        System.out.println("gateway on 127.0.0.1: TCP " + gateway.getTcpPort() + ", UDP " + gateway.getUdpPort());

        // 2. the user grants storage; the app sets the library up
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        SingletonVpn vpn = SingletonVpn.getInstance(app);
        System.out.println("InitVpn: " + vpn.InitVpn());
        vpn.setNotice(flag -> System.out.println("notice: " + flag));
        vpn.setConnecions("127.0.0.1", gateway.getTcpPort(), gateway.getUdpPort(), 5);

        // 3. log in
        System.out.println("login: " + vpn.login("alice", "secret"));
        System.out.println("virtual IP: " + constants.getInstance().getVipStr() + "/"
                + constants.getInstance().getVipNetMask());
        L3VPNResource resource = L3VPNResource.getInstance();
        // The four resource lists are parallel: index i of each describes the same resource, in
        // the gateway's order.
        for (int i = 0; i < resource.getPurposeRoute().size(); i++) {
            System.out.println("resource " + L3VPNResource.getResourceNameList().get(i) + ": "
                    + resource.getPurposeRoute().get(i) + "/" + resource.getPurposeRouteNetMaskLen().get(i)
                    + ", DNS " + L3VPNResource.getdNSIpStr().get(i));
        }

        // 4. the host starts the VPN service; one IPv4 packet goes out through the interface
        Robolectric.buildService(fmVpnService.class).create().startCommand(0, 1);
        byte[] packet = {0x45, 0, 0, 24, 0, 1, 0, 0, 64, 17, 0, 0,
                10, 8, 0, 2, (byte) 192, (byte) 168, 10, 5, 'p', 'i', 'n', 'g'};
        SocketChannel networkSide = vpnBuilderShadow.networkSide();
        networkSide.write(ByteBuffer.wrap(packet));
        System.out.println("sent:     " + describe(packet, packet.length));
        ByteBuffer answer = ByteBuffer.allocate(1500);
        // One blocking read of at most 1500 bytes, taking what arrives first. position is then the
        // reply's length.
        networkSide.read(answer);
        System.out.println("received: " + describe(answer.array(), answer.position()));

        // 5. close
        vpn.closeVPN();
        // Expected false after closeVPN.
        System.out.println("isLogined: " + vpn.isLogined());
        gateway.stop();
    }

    private static String describe(byte[] packet, int len) throws Exception {
        return InetAddress.getByAddress(Arrays.copyOfRange(packet, 12, 16)).getHostAddress() + " -> "
                + InetAddress.getByAddress(Arrays.copyOfRange(packet, 16, 20)).getHostAddress()
                + ", " + len + " bytes, data \"" + new String(packet, 20, len - 20) + "\"";
    }
}
