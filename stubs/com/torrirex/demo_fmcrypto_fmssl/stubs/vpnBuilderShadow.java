package com.torrirex.demo_fmcrypto_fmssl.stubs;

import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import java.io.FileDescriptor;
import java.io.IOException;
import java.net.InetAddress;
import java.net.StandardProtocolFamily;
import java.net.UnknownHostException;
import java.net.UnixDomainSocketAddress;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

/*
 * Stand-in for the VPN interface, the TUN device that Android creates and that cannot be had here:
 * a Robolectric shadow of VpnService.Builder (listed in robolectric.properties). It records the
 * addresses and routes the service sets, which the builder checks as on a device, and establish()
 * returns a ParcelFileDescriptor over one end of a connected pair of UNIX sockets; the other end,
 * networkSide(), is the device's network side: write outgoing IP packets there and read what the
 * tunnel delivers. Closing the interface ends the stream for both sides.
 */
@Implements(VpnService.Builder.class)
public class vpnBuilderShadow {

    // of the interface last established, as "address/prefix length"
    public static volatile List<String> addresses = new ArrayList<>();
    public static volatile List<String> routes = new ArrayList<>();
    private static volatile SocketChannel networkSide;

    @RealObject
    private VpnService.Builder builder;
    private final List<String> myAddresses = new ArrayList<>();
    private final List<String> myRoutes = new ArrayList<>();

    public static SocketChannel networkSide() {
        return networkSide;
    }

    @Implementation
    protected VpnService.Builder addAddress(String address, int prefixLength) {
        builder.addAddress(numeric(address), prefixLength);
        myAddresses.add(address + "/" + prefixLength);
        return builder;
    }

    @Implementation
    protected VpnService.Builder addRoute(String address, int prefixLength) {
        builder.addRoute(numeric(address), prefixLength);
        myRoutes.add(address + "/" + prefixLength);
        return builder;
    }

    // the JVM's parse in place of Android's InetAddress.parseNumericAddress; the builder's own
    // InetAddress overloads then check it as the device does
    private static InetAddress numeric(String address) {
        try {
            // Unlike Android's parse, which rejects anything but a numeric address with
            // IllegalArgumentException, getByName here also resolves a host name, so a name is
            // accepted.
            return InetAddress.getByName(address);
        } catch (UnknownHostException e) {
            throw new IllegalArgumentException(e);
        }
    }

    @Implementation
    protected ParcelFileDescriptor establish() throws IOException {
        // In this stub establish always gives a descriptor, while Android's returns null when the
        // app is not prepared for VPN.
        Path path = Files.createTempFile("tun", ".sock");
        Files.delete(path);
        try (ServerSocketChannel server = ServerSocketChannel.open(StandardProtocolFamily.UNIX)) {
            server.bind(UnixDomainSocketAddress.of(path));
            SocketChannel device = SocketChannel.open(UnixDomainSocketAddress.of(path));
            networkSide = server.accept();
            addresses = myAddresses;
            routes = myRoutes;
            return new tunDescriptor(device);
        } finally {
            Files.deleteIfExists(path);
        }
    }

    // the interface's descriptor: the device end of the pair
    private static class tunDescriptor extends ParcelFileDescriptor {
        private final SocketChannel device;

        tunDescriptor(SocketChannel device) throws IOException {
            super((FileDescriptor) call(device, "getFD"));
            this.device = device;
        }

        @Override
        public FileDescriptor getFileDescriptor() {
            return (FileDescriptor) call(device, "getFD");
        }

        @Override
        public int getFd() {
            return (Integer) call(device, "getFDVal");
        }

        // a reader on either side sees the end of the stream
        @Override
        public void close() throws IOException {
            if (!device.isOpen())
                return;
            device.shutdownInput();
            device.shutdownOutput();
            device.close();
        }

        // the channel's own descriptor (sun.nio.ch is opened to the tests in the argLine)
        private static Object call(SocketChannel channel, String method) {
            try {
                java.lang.reflect.Method getter = channel.getClass().getMethod(method);
                getter.setAccessible(true);
                return getter.invoke(channel);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
