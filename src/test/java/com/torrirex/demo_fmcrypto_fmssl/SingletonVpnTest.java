package com.torrirex.demo_fmcrypto_fmssl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;

import com.torrirex.demo_fmcrypto_fmssl.fmUtills.constants;

import java.io.File;
import java.nio.file.Files;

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

        assertEquals(-1, vpn.InitVpn());
        assertFalse(conf.exists());

        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        assertEquals(0, vpn.InitVpn());
        assertEquals("protocol=TLSv1.2\n", new String(Files.readAllBytes(conf.toPath())));

        // the "firstLogin" flag is now set: a second call copies nothing
        conf.delete();
        assertEquals(0, vpn.InitVpn());
        assertFalse(conf.exists());
    }
}
