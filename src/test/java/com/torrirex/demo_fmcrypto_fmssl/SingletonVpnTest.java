/*
 * Robolectric tests of SingletonVpn.InitVpn, which needs the storage permission and copies the
 * config only on the first call. Also tests checkVPN against the host's own network interfaces,
 * and L3VPNResource.analysisResource on short or inconsistent login bodies.
 */
package com.torrirex.demo_fmcrypto_fmssl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;

import com.torrirex.demo_fmcrypto_fmssl.fmUtills.L3VPNResource;
import com.torrirex.demo_fmcrypto_fmssl.fmUtills.constants;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SingletonVpnTest {

    @Test
    public void initVpnNeedsPermissionAndCopiesConfigOnce() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        SingletonVpn vpn = SingletonVpn.getInstance(app);
        vpn.setContext(app);
        File conf = new File(constants.ConfigPath);
        conf.delete();

        // Without WRITE_EXTERNAL_STORAGE, InitVpn returns -1 and writes no config.
        assertEquals(-1, vpn.InitVpn());
        assertFalse(conf.exists());

        // Today's log, named by the pattern LogbackCode gives its rolling policy. Its length
        // before the call marks where new lines start.
        File dayLog = new File(constants.LogPath, new SimpleDateFormat("yyyy-MM-dd").format(new Date()) + ".log");
        long logged = dayLog.length();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        assertEquals(0, vpn.InitVpn());
        assertEquals("protocol=TLSv1.2\n", new String(Files.readAllBytes(conf.toPath())));
        byte[] log = Files.readAllBytes(dayLog.toPath());
        // Only text written after the old length is searched, so an earlier copy message cannot
        // satisfy the check.
        assertTrue(new String(log, (int) logged, log.length - (int) logged).contains("拷贝文件夹。"));

        // the "firstLogin" flag is now set: a second call copies nothing
        conf.delete();
        assertEquals(0, vpn.InitVpn());
        assertFalse(conf.exists());
    }

    @Test
    public void checkVpnTellsWhetherATunnelInterfaceIsUp() throws Exception {
        boolean up = false;
        for (File nic : new File("/sys/class/net").listFiles()) {
            // Each interface's flags file holds a hex string such as 0x1003, which Integer.decode
            // reads. Bit 0 set means the interface is up.
            int flags = Integer.decode(new String(Files.readAllBytes(new File(nic, "flags").toPath())).trim());
            // Expected true when any interface whose name contains tun, ppp or pptp is up.
            up |= nic.getName().matches(".*(tun|ppp|pptp).*") && (flags & 1) != 0;
        }
        assertEquals(up, SingletonVpn.checkVPN());
    }

    @Test
    public void analysisResourceRefusesShortOrBadData() {
        L3VPNResource resource = L3VPNResource.getInstance();
        // Seven bytes cannot hold even the first two 4-byte fields.
        assertEquals(-1, resource.analysisResource(new byte[7]));
        assertEquals(0, resource.analysisResource(oneRoute(10, 10)));
        // A name length of 129 is refused even when 129 name bytes follow. In the next case, 12 is
        // refused when only 10 bytes follow.
        assertEquals(-1, resource.analysisResource(oneRoute(129, 129)));
        assertEquals(-1, resource.analysisResource(oneRoute(12, 10)));
    }

    // an accepted login's body with one route whose name length field says nameLen
    private static byte[] oneRoute(int nameLen, int nameBytes) {
        // The layout matches the gateway's resourceBody. First 28 bytes: code 0, mask 24, the IP
        // padded to 16 bytes, count 1. Then 40 bytes: zeroed DNS and route, mask length 24,
        // nameLen. Then nameBytes zero bytes, so oneRoute(10, 10) is 78 bytes.
        return ByteBuffer.allocate(68 + nameBytes).order(ByteOrder.LITTLE_ENDIAN)
                .putInt(0).putInt(24).put(Arrays.copyOf("10.8.0.2".getBytes(), 16)).putInt(1)
                .put(new byte[32]).putInt(24).putInt(nameLen).array();
    }
}
