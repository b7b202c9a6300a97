package com.torrirex.demo_fmcrypto_fmssl.stubs;

import com.torrirex.demo_fmcrypto_fmssl.fmUtills.Util;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.ProcessBuilder.Redirect;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLEngineResult;
import javax.net.ssl.SSLException;

/*
 * Stand-in for the VPN gateway, the far end that cannot be had here: a small server on loopback
 * that speaks the client's wire protocol (../shared/PROJECT.md). It logs users in (name, password
 * hashCode), gives each a virtual IP from 10.8.0.2/24 upwards and the resources it was given,
 * sends its certificate when asked, runs the TLS server over the same connection (key pair made by
 * keytool at start, protocol from client.conf) and answers each packet it decrypts as the far
 * network would: over UDP once the client's keepalive has told its address, else over TCP.
 *
 * Run by itself: fmGateway <tcpPort> <udpPort> <user> <password> [<route>/<maskLen>/<dnsIp>/<name> ...]
 */
public class fmGateway {

    // the error code for a wrong user or password
    public static final int LOGIN_REFUSED = 11;
    private static final String CONFIG = "src/main/assets/sslconfig/client.conf";
    private static final String STORE_PASS = "fmGateway";
    private static final ByteBuffer EMPTY = ByteBuffer.allocate(0);

    private final Map<String, String> users = new ConcurrentHashMap<>();
    private final List<String[]> resources = new ArrayList<>();
    private final Set<String> online = ConcurrentHashMap.newKeySet();
    private final Map<String, SocketAddress> udpPeers = new ConcurrentHashMap<>();
    private final Set<Socket> clients = ConcurrentHashMap.newKeySet();
    private final AtomicInteger nextHost = new AtomicInteger(2);
    private final AtomicInteger udpAnswers = new AtomicInteger();
    private String protocol;
    private SSLContext sslContext;
    private byte[] certDer;
    private ServerSocket tcp;
    private DatagramChannel udp;

    public static void main(String[] args) throws Exception {
        fmGateway gateway = new fmGateway().addUser(args[2], args[3]);
        for (int i = 4; i < args.length; i++) {
            String[] resource = args[i].split("/", 4);
            gateway.addResource(resource[0], Integer.parseInt(resource[1]), resource[2], resource[3]);
        }
        gateway.start(Integer.parseInt(args[0]), Integer.parseInt(args[1]));
        System.out.println("fmGateway: TCP " + gateway.getTcpPort() + ", UDP " + gateway.getUdpPort());
    }

    public fmGateway addUser(String name, String password) {
        users.put(name, password);
        return this;
    }

    public fmGateway addResource(String route, int maskLen, String dnsIp, String name) {
        resources.add(new String[] {route, String.valueOf(maskLen), dnsIp, name});
        return this;
    }

    // port 0 takes a free one
    public void start(int tcpPort, int udpPort) throws Exception {
        Properties config = new Properties();
        try (FileInputStream in = new FileInputStream(CONFIG)) {
            config.load(in);
        }
        protocol = config.getProperty("protocol");
        makeKeys();
        InetAddress loopback = InetAddress.getLoopbackAddress();
        tcp = new ServerSocket(tcpPort, 50, loopback);
        udp = DatagramChannel.open().bind(new InetSocketAddress(loopback, udpPort));
        new Thread(this::accept, "fmGateway-tcp").start();
        new Thread(this::serveUdp, "fmGateway-udp").start();
    }

    public int getTcpPort() {
        return tcp.getLocalPort();
    }

    public int getUdpPort() {
        return udp.socket().getLocalPort();
    }

    // how many packets were answered over UDP
    public int getUdpAnswers() {
        return udpAnswers.get();
    }

    public void stop() throws IOException {
        tcp.close();
        udp.close();
        for (Socket client : clients) {
            client.close();
        }
    }

    private void makeKeys() throws Exception {
        File store = File.createTempFile("fmGateway", ".p12");
        store.delete();
        try {
            Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool",
                    "-genkeypair", "-alias", "gateway", "-keyalg", "EC", "-dname", "CN=fmGateway",
                    "-validity", "1", "-storetype", "PKCS12", "-keystore", store.getPath(),
                    "-storepass", STORE_PASS)
                    .redirectErrorStream(true).redirectOutput(Redirect.DISCARD).start();
            if (keytool.waitFor() != 0)
                throw new IOException("keytool failed");
            KeyStore keys = KeyStore.getInstance("PKCS12", "SUN");
            try (FileInputStream in = new FileInputStream(store)) {
                keys.load(in, STORE_PASS.toCharArray());
            }
            certDer = keys.getCertificate("gateway").getEncoded();
            KeyManagerFactory keyManagers = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
            keyManagers.init(keys, STORE_PASS.toCharArray());
            sslContext = SSLContext.getInstance(protocol, "SunJSSE");
            sslContext.init(keyManagers.getKeyManagers(), null, null);
        } finally {
            store.delete();
        }
    }

    private void accept() {
        try {
            while (true) {
                Socket client = tcp.accept();
                clients.add(client);
                new Thread(() -> serve(client), "fmGateway-client").start();
            }
        } catch (IOException e) {
            // stopped
        }
    }

    private void serve(Socket client) {
        String vip = null;
        try (Socket socket = client) {
            DataInputStream in = new DataInputStream(socket.getInputStream());
            OutputStream out = socket.getOutputStream();
            in.readFully(new byte[4]); // type
            // [mainFlag][loginTimes][nameLen][name][password hashCode]
            byte[] login = readFrame(in);
            int nameLen = Util.bytesToInt(login, 8);
            String password = users.get(new String(login, 12, nameLen));
            if (password == null || password.hashCode() != Util.bytesToInt(login, 12 + nameLen)) {
                writeFrame(out, concat(Util.tolh(1), Util.tolh(LOGIN_REFUSED)));
                return;
            }
            vip = "10.8.0." + nextHost.getAndIncrement();
            writeFrame(out, resourceBody(vip));
            if (Util.bytesToInt(login, 4) == 1)
                writeFrame(out, concat(Util.tolh(certDer.length), certDer));

            SSLEngine engine = sslContext.createSSLEngine();
            engine.setUseClientMode(false);
            engine.setEnabledProtocols(new String[] {protocol});
            handshake(engine, in, out);
            byte[] udpKey = udpSeal.key(engine.getSession());
            online.add(vip);
            while (true) {
                ByteBuffer packet = ByteBuffer.allocate(engine.getSession().getApplicationBufferSize());
                if (engine.unwrap(ByteBuffer.wrap(readFrame(in)), packet).getStatus() != SSLEngineResult.Status.OK)
                    break;
                if (packet.position() > 0)
                    answer(engine, out, udpKey, udpPeers.get(vip), reply(packet.array(), packet.position()));
            }
        } catch (IOException | GeneralSecurityException e) {
            // the connection ends
        } finally {
            clients.remove(client);
            if (vip != null) {
                online.remove(vip);
                udpPeers.remove(vip);
            }
        }
    }

    // [0][mask][virtual IP 16][count], per resource [DNS IP 16][route 16][mask length][name length][name]
    private byte[] resourceBody(String vip) {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        body.writeBytes(Util.tolh(0));
        body.writeBytes(Util.tolh(24));
        body.writeBytes(Arrays.copyOf(vip.getBytes(), 16));
        body.writeBytes(Util.tolh(resources.size()));
        for (String[] resource : resources) {
            byte[] name = resource[3].getBytes();
            body.writeBytes(Arrays.copyOf(resource[2].getBytes(), 16));
            body.writeBytes(Arrays.copyOf(resource[0].getBytes(), 16));
            body.writeBytes(Util.tolh(Integer.parseInt(resource[1])));
            body.writeBytes(Util.tolh(name.length));
            body.writeBytes(name);
        }
        return body.toByteArray();
    }

    // plain TLS records both ways
    private static void handshake(SSLEngine engine, DataInputStream in, OutputStream out) throws IOException {
        engine.beginHandshake();
        while (true) {
            SSLEngineResult result;
            switch (engine.getHandshakeStatus()) {
                case NEED_WRAP:
                    ByteBuffer records = ByteBuffer.allocate(engine.getSession().getPacketBufferSize());
                    result = engine.wrap(EMPTY, records);
                    out.write(records.array(), 0, records.position());
                    break;
                case NEED_UNWRAP:
                    byte[] record = new byte[5];
                    in.readFully(record);
                    record = Arrays.copyOf(record, 5 + ((record[3] & 0xFF) << 8) + (record[4] & 0xFF));
                    in.readFully(record, 5, record.length - 5);
                    result = engine.unwrap(ByteBuffer.wrap(record),
                            ByteBuffer.allocate(engine.getSession().getApplicationBufferSize()));
                    break;
                case NEED_TASK:
                    engine.getDelegatedTask().run();
                    continue;
                default:
                    return;
            }
            if (result.getStatus() != SSLEngineResult.Status.OK)
                throw new SSLException("handshake: " + result.getStatus());
        }
    }

    // the far network's answer: the packet back, an IPv4 one with source and destination swapped
    private static byte[] reply(byte[] packet, int len) {
        byte[] answer = Arrays.copyOf(packet, len);
        if (len >= 20 && (packet[0] >> 4) == 4) {
            System.arraycopy(packet, 12, answer, 16, 4);
            System.arraycopy(packet, 16, answer, 12, 4);
        }
        return answer;
    }

    // over UDP as [len][sealed packet] when the client's address is known and it fits in 16384 bytes, else [len][TLS record]
    private void answer(SSLEngine engine, OutputStream out, byte[] udpKey, SocketAddress udpPeer, byte[] packet)
            throws IOException, GeneralSecurityException {
        if (udpPeer != null) {
            byte[] sealed = udpSeal.seal(udpKey, packet, packet.length);
            if (4 + sealed.length <= 16384) {
                udpAnswers.incrementAndGet();
                udp.send(ByteBuffer.wrap(concat(Util.tolh(sealed.length), sealed)), udpPeer);
                return;
            }
        }
        ByteBuffer record = ByteBuffer.allocate(engine.getSession().getPacketBufferSize());
        engine.wrap(ByteBuffer.wrap(packet), record);
        writeFrame(out, Arrays.copyOf(record.array(), record.position()));
    }

    // a keepalive carries the client's 4 virtual-IP bytes and gets them back
    private void serveUdp() {
        ByteBuffer datagram = ByteBuffer.allocate(1024);
        try {
            while (true) {
                datagram.clear();
                SocketAddress from = udp.receive(datagram);
                if (datagram.position() != 4)
                    continue;
                String vip = InetAddress.getByAddress(Arrays.copyOf(datagram.array(), 4)).getHostAddress();
                if (online.contains(vip)) {
                    udpPeers.put(vip, from);
                    datagram.flip();
                    udp.send(datagram, from);
                }
            }
        } catch (IOException e) {
            // stopped
        }
    }

    private static byte[] readFrame(DataInputStream in) throws IOException {
        byte[] len = new byte[4];
        in.readFully(len);
        byte[] body = new byte[Util.bytesToInt(len, 0)];
        in.readFully(body);
        return body;
    }

    private static void writeFrame(OutputStream out, byte[] body) throws IOException {
        out.write(concat(Util.tolh(body.length), body));
    }

    private static byte[] concat(byte[] a, byte[] b) {
        byte[] both = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, both, a.length, b.length);
        return both;
    }
}
