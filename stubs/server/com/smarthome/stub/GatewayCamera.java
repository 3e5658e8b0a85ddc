/*
 * Stand-in for the cameras behind the home gateway: the UDP video side of GatewayServer.
 *
 * GetCamera (cmd 62) is answered with SYN_A (cmd 63, 64 bytes): the camera socket of this class as
 * global address (local address 0), the camera's encrypt code (0 plain JPEG or 1 AES JPEG, both
 * with the 4-byte version-0 frame head), a client id, keycode = AES-ECB-encrypt(MD5(account
 * password), session key), a random authrand and the digest the app checks
 * (MD5(localIp, globalIp, localPort, 0, encrypt, ackPeriodOrWin, clientId, errNo, keycode,
 * authrand, MD5(password))). No direct-connection address is offered (MT_VIDEO_IP_LIST is empty),
 * so the app sends HELLO (cmd 65) to this socket from its camera port; the hello's auth digest
 * MD5(clientId, authrand, MD5(password)) is checked (a mismatch gets cmd 1 with errNo 3), and the
 * stream of cmd 66 datagrams (V1 head, role 2, body seq u16, padlen, ver_qty = quality, data)
 * goes to the hello's source. Each frame is a JPEG drawn from the camera's state (name, clock,
 * frame number, pan/tilt, flip). The stream stops on StopCamera, when the viewer's session ends,
 * or after 20 s without any datagram (the app ACKs every 5 s).
 */
package com.smarthome.stub;

import com.smarthome.stub.GatewayState.Account;
import com.smarthome.stub.GatewayState.Device;
import com.smarthome.stub.GatewayWire.Body;

import java.awt.Color;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Cipher;
import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.MemoryCacheImageOutputStream;

public class GatewayCamera {
    static final int ACK_WINDOW = 8;
    static final long IDLE_MS = 20000;

    /** One viewer of one camera. */
    public class Stream {
        public final int clientId;
        public final Device device;
        final GatewaySession owner;
        final int handle;
        final byte[] pwd;
        final byte[] authrand = new byte[16];
        final byte[] key = new byte[16];
        final int encrypt;
        volatile SocketAddress peer;
        volatile long lastHeard = System.currentTimeMillis();
        volatile boolean stop;
        volatile int sent;
        private int seq;
        private Thread sender;

        Stream(int clientId, GatewaySession owner, Account acc, Device device, int handle) {
            this.clientId = clientId;
            this.owner = owner;
            this.device = device;
            this.handle = handle;
            this.pwd = acc.pwdMd5.clone();
            this.encrypt = device.camera.encrypt;
            rnd.nextBytes(authrand);
            rnd.nextBytes(key);
        }

        /** Frames sent so far. */
        public int framesSent() {
            return sent;
        }
    }

    private final GatewayServer server;
    private final DatagramSocket sock;
    private final Map<Integer, Stream> streams = new ConcurrentHashMap<>();
    private final SecureRandom rnd = new SecureRandom();
    private final Thread receiver;
    private volatile boolean running = true;

    GatewayCamera(GatewayServer server, InetAddress bind) throws IOException {
        this.server = server;
        this.sock = new DatagramSocket(new InetSocketAddress(bind, 0));
        receiver = new Thread(this::receive, "gateway-camera");
        receiver.setDaemon(true);
        receiver.start();
    }

    public int port() {
        return sock.getLocalPort();
    }

    /** The open streams by client id. */
    public Map<Integer, Stream> streams() {
        return streams;
    }

    boolean isOpen(int clientId) {
        return streams.containsKey(clientId);
    }

    /** Opens a stream for a GetCamera request and returns the SYN_A body, or null when all ids are taken. */
    byte[] open(GatewaySession owner, Account acc, Device dev, int handle, int udpPort) {
        int id = 1;
        while (streams.containsKey(id)) id++;
        if (id > 127) return null;
        Stream st = new Stream(id, owner, acc, dev, handle);
        streams.put(id, st);
        int localIp = 0, globalIp = GatewayWire.ipToInt(sock.getLocalAddress()), localPort = 0;
        byte[] keycode = GatewayWire.aes(Cipher.ENCRYPT_MODE, st.pwd, st.key);
        int errNo = 0;
        Body dig = new Body().i32(localIp).i32(globalIp).u16(localPort).u16(0).u8(st.encrypt).u8(ACK_WINDOW)
                .u8(id).u8(errNo).bytes(keycode).bytes(st.authrand).bytes(st.pwd);
        return new Body().i32(localIp).i32(globalIp).u16(localPort).u16(port()).u8(st.encrypt).u8(ACK_WINDOW)
                .u8(id).u8(errNo).bytes(keycode).bytes(st.authrand).bytes(GatewayWire.md5(dig.toBytes())).toBytes();
    }

    void close(GatewaySession owner, int clientId) {
        Stream st = streams.get(clientId);
        if (st != null && st.owner == owner) stop(st);
    }

    void closeAll(GatewaySession owner) {
        for (Stream st : streams.values()) if (st.owner == owner) stop(st);
    }

    private void stop(Stream st) {
        st.stop = true;
        streams.remove(st.clientId, st);
    }

    void shutdown() {
        running = false;
        for (Stream st : streams.values()) stop(st);
        sock.close();
        try {
            receiver.join(2000);
        } catch (InterruptedException ignored) {
            Thread.currentThread().interrupt();
        }
    }

    private void receive() {
        byte[] buf = new byte[20480];
        while (running) {
            DatagramPacket p = new DatagramPacket(buf, buf.length);
            try {
                sock.receive(p);
            } catch (IOException e) {
                if (!running) return;
                continue;
            }
            byte[] d = Arrays.copyOf(p.getData(), p.getLength());
            if (d.length < 12) continue;
            int ver = GatewayWire.version(d[0]);
            if (ver < 0) continue;
            int head = ver == 2 ? 24 : 12;
            int cmd = ((d[2] & 0xFF) << 8) | (d[3] & 0xFF);
            SocketAddress from = p.getSocketAddress();
            long now = System.currentTimeMillis();
            for (Stream st : streams.values()) if (from.equals(st.peer)) st.lastHeard = now;
            if (cmd == 65 && d.length >= head + 28) hello(d, head, from);
        }
    }

    private void hello(byte[] d, int head, SocketAddress from) {
        int clientId = d[head + 24] & 0xFF;
        int authLen = d[head + 27] & 0xFF;
        Stream st = streams.get(clientId);
        if (st == null) return;
        if (authLen == 16 && d.length >= head + 44) {
            byte[] auth = Arrays.copyOfRange(d, head + 28, head + 44);
            byte[] want = GatewayWire.md5(new byte[] {(byte) clientId}, st.authrand, st.pwd);
            if (!Arrays.equals(auth, want)) {
                send(from, GatewayWire.frame(1, GatewayWire.ROLE_DEVICE, 1, 0, 0, 0, new Body().i32(3).toBytes()));
                return;
            }
        }
        st.lastHeard = System.currentTimeMillis();
        st.peer = from;
        synchronized (st) {
            if (st.sender == null) {
                st.sender = new Thread(() -> stream(st), "gateway-camera-" + clientId);
                st.sender.setDaemon(true);
                st.sender.start();
            }
        }
    }

    private void send(SocketAddress to, byte[] frame) {
        try {
            sock.send(new DatagramPacket(frame, frame.length, to));
        } catch (IOException ignored) {
        }
    }

    private void stream(Stream st) {
        while (running && !st.stop && !st.owner.isClosed()) {
            if (System.currentTimeMillis() - st.lastHeard > IDLE_MS) {
                stop(st);
                break;
            }
            GatewayState.Camera c = st.device.camera;
            byte[] body;
            int fps;
            synchronized (server.state()) {
                body = videoBody(st, c);
                fps = Math.max(1, c.fps);
                c.frames++;
            }
            if (body != null) {
                send(st.peer, GatewayWire.frame(1, GatewayWire.ROLE_DEVICE, 66, st.handle, 0, 0, body));
                st.sent++;
            }
            try {
                Thread.sleep(1000 / fps);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    /** Body of one cmd 66 datagram: seq, padlen, ver_qty (version 0, quality), JPEG (AES when encrypt is 1). */
    private byte[] videoBody(Stream st, GatewayState.Camera c) {
        int limit = GatewayWire.MAX_PARAM - 12 - 4 - 16;
        byte[] jpeg = null;
        for (float q = 0.35f + 0.15f * c.quality; q > 0.05f; q -= 0.1f) {
            jpeg = jpeg(st, c, q);
            if (jpeg == null || jpeg.length <= limit) break;
        }
        if (jpeg == null || jpeg.length > limit) return null;
        int seq = st.seq++ & 0xFFFF;
        byte[] data = jpeg;
        int pad = 0;
        if (st.encrypt == 1) {
            pad = (16 - jpeg.length % 16) % 16;
            byte[] plain = Arrays.copyOf(jpeg, jpeg.length + pad);
            byte[] fill = new byte[pad];
            rnd.nextBytes(fill);
            System.arraycopy(fill, 0, plain, jpeg.length, pad);
            data = GatewayWire.aes(Cipher.ENCRYPT_MODE, st.key, plain);
        }
        return new Body().u16(seq).u8(pad).u8(c.quality & 0x0F).bytes(data).toBytes();
    }

    private byte[] jpeg(Stream st, GatewayState.Camera c, float quality) {
        try {
            int w = Math.max(64, c.width), h = Math.max(48, c.height);
            BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = img.createGraphics();
            if (c.flip) {
                g.setTransform(new AffineTransform(1, 0, 0, -1, 0, h));
            }
            int ox = c.pan * w / 40, oy = c.tilt * h / 40;
            g.setPaint(new GradientPaint(ox, oy, new Color(40, 70, 120), w + ox, h + oy, new Color(160, 190, 120)));
            g.fillRect(0, 0, w, h);
            g.setColor(new Color(230, 230, 230));
            int cx = w / 2 - ox, cy = h / 2 + oy;
            g.drawOval(cx - h / 6, cy - h / 6, h / 3, h / 3);
            g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, Math.max(10, h / 14)));
            g.drawString(st.device.name, 8, h / 10 + 4);
            g.setFont(new Font(Font.MONOSPACED, Font.PLAIN, Math.max(9, h / 18)));
            g.drawString(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()), 8, h - 28);
            g.drawString("frame " + c.frames + "  pan " + c.pan + " tilt " + c.tilt + "  q" + c.quality, 8, h - 10);
            g.dispose();
            ImageWriter wr = ImageIO.getImageWritersByFormatName("jpeg").next();
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            try (MemoryCacheImageOutputStream ios = new MemoryCacheImageOutputStream(bo)) {
                wr.setOutput(ios);
                ImageWriteParam p = wr.getDefaultWriteParam();
                p.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
                p.setCompressionQuality(quality);
                wr.write(null, new IIOImage(img, null, null), p);
            } finally {
                wr.dispose();
            }
            return bo.toByteArray();
        } catch (IOException | RuntimeException | Error e) {
            if (server.verbose) System.out.println("gateway: camera frame failed: " + e);
            return null;
        }
    }
}
