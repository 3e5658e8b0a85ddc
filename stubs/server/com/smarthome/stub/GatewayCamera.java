/*
 * Stand-in for the cameras behind the home gateway: the video side of GatewayServer (UDP, and TCP
 * for a camera that offers a direct address).
 *
 * GetCamera (cmd 62) is answered with SYN_A (cmd 63, 64 bytes): the camera socket of this class as
 * global address (local address 0), the camera's encrypt code, a client id, keycode =
 * AES-ECB-encrypt(MD5(account password), session key), a random authrand and the digest the app
 * checks (MD5(localIp, globalIp, localPort, 0, encrypt, ackPeriodOrWin, clientId, errNo, keycode,
 * authrand, MD5(password))). The app sends HELLO (cmd 65) from its camera port; the hello's auth
 * digest MD5(clientId, authrand, MD5(password)) is checked (a mismatch gets cmd 1 with errNo 3), and
 * the stream goes to the hello's source.
 *
 * Each frame is drawn from the camera's state (name, clock, frame number, pan/tilt, flip, size,
 * quality) and sent as cmd 66 (V1 head, role 2) in the form the camera's encrypt code selects:
 *   0, 1          version 0, one datagram per frame: seq u16, padlen, ver_qty = quality, a JPEG
 *                 (AES for 1)
 *   -128          version 1, fragments of at most FRAGMENT bytes: seq u16, padlen,
 *                 ver_qty = 0x10 | quality, total, index, client_num = 128 + viewers, 0,
 *                 timestamp i32, data; a plain JPEG
 *   -127, -126    version 1, AES JPEG
 *   -125..-123    version 1, AES H.264 (jcodec's encoder, Annex B; every frame is SPS, PPS and an
 *                 IDR slice, so a viewer can start on any frame)
 * Cameras -124 and -123 also send their microphone every AUDIO_MS: cmd 197 (seq u16, padlen,
 * ver_qty = 0x10 (version 1, 8 kHz), total 1, index 0, format 1, client id, channel 1, bits 16,
 * 0 u16, timestamp i32, AES(G.711 mu-law, the codec of the AudioCodec stand-in, of a tone of
 * Camera.toneHz)). Talk audio from the viewer holding the talk slot (cmd 197, same layout, see
 * CmdSpeekQ) is decrypted, decoded and counted in Camera.talkSamples. PTZ on the camera channel
 * (cmd 115, V2: lr i8, ud i8, id u8, 0) moves pan/tilt a step: on every command with id 0, once
 * per new id otherwise.
 *
 * A camera with Camera.direct offers its address (this socket's address and port) in GetMisc
 * MT_VIDEO_IP_LIST. Its probes (cmd 175, V2: devsn i64, ip i32, port u16, type, priority) get cmd
 * 176 with the same fields, PROBE_REPLIES times, from which the app measures the rate. A viewer who
 * then picks the address connects over TCP to port + clientId - 1 (listened on from GetCamera on),
 * where the same frames travel with the same framing.
 *
 * A stream stops on StopCamera, when the viewer's session ends, or after 20 s without any frame
 * from the viewer (the app ACKs every 5 s, or NACKs every frame).
 */
package com.smarthome.stub;

import com.galaxywind.ds007.utils.AudioCodec;
import com.smarthome.stub.GatewayState.Account;
import com.smarthome.stub.GatewayState.Device;
import com.smarthome.stub.GatewayWire.Body;
import com.smarthome.stub.GatewayWire.Frame;

import org.jcodec.codecs.h264.H264Encoder;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;

import java.awt.Color;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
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
    static final int FRAGMENT = 16384;
    static final int AUDIO_MS = 40;
    static final int PROBE_REPLIES = 4;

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
        final long started = System.currentTimeMillis();
        volatile SocketAddress peer;
        volatile Socket tcp;
        volatile ServerSocket listener;
        volatile long lastHeard = System.currentTimeMillis();
        volatile boolean stop;
        volatile int sent;
        volatile int audioSent;
        private int seq;
        private int audioSeq;
        private int lastPtzId = -1;
        private Thread sender;
        private Thread audio;
        private H264Encoder h264;
        private int h264Size;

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

        /** Audio datagrams sent so far. */
        public int audioSent() {
            return audioSent;
        }

        /** Whether the viewer came over TCP (the direct address) rather than UDP. */
        public boolean overTcp() {
            return tcp != null;
        }
    }

    /** What one frame shows, copied from the camera's state. */
    private static final class Shot {
        String name;
        int w, h, pan, tilt, quality, frame;
        boolean flip;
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

    /** MT_VIDEO_IP_LIST of a device: count u8, 0×3, then ip i32, port u16, type u8, priority u8 per address. */
    byte[] ipList(Device d) {
        if (d.camera == null || !d.camera.direct) return new Body().u8(0).zeros(3).toBytes();
        return new Body().u8(1).zeros(3).i32(GatewayWire.ipToInt(sock.getLocalAddress())).u16(port()).u8(0).u8(0).toBytes();
    }

    /** Opens a stream for a GetCamera request and returns the SYN_A body, or null when all ids are taken. */
    byte[] open(GatewaySession owner, Account acc, Device dev, int handle, int udpPort) {
        int id = 1;
        while (streams.containsKey(id)) id++;
        if (id > 127) return null;
        Stream st = new Stream(id, owner, acc, dev, handle);
        streams.put(id, st);
        if (dev.camera.direct) listen(st);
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
        closeQuietly(st.listener);
        closeQuietly(st.tcp);
    }

    private static void closeQuietly(java.io.Closeable c) {
        if (c == null) return;
        try {
            c.close();
        } catch (IOException ignored) {
        }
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
            Frame f;
            try {
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(p.getData(), 0, p.getLength()));
                f = GatewayWire.readHead(in);
                f.body = new byte[Math.min(f.len, in.available())];
                in.readFully(f.body);
            } catch (IOException e) {
                continue;
            }
            handle(f, p.getSocketAddress(), null);
        }
    }

    /** The TCP side of a direct camera: one connection per stream, on port + clientId - 1. */
    private void listen(Stream st) {
        try {
            ServerSocket ss = new ServerSocket();
            ss.setReuseAddress(true);
            ss.bind(new InetSocketAddress(sock.getLocalAddress(), port() + st.clientId - 1));
            ss.setSoTimeout((int) IDLE_MS);
            st.listener = ss;
        } catch (IOException e) {
            // the app's connect then fails and it watches over UDP
            return;
        }
        Thread t = new Thread(() -> serveTcp(st), "gateway-camera-tcp-" + st.clientId);
        t.setDaemon(true);
        t.start();
    }

    private void serveTcp(Stream st) {
        try (ServerSocket ss = st.listener; Socket s = ss.accept()) {
            s.setTcpNoDelay(true);
            st.tcp = s;
            DataInputStream in = new DataInputStream(new BufferedInputStream(s.getInputStream()));
            while (running && !st.stop) {
                Frame f = GatewayWire.readHead(in);
                f.body = new byte[f.len];
                in.readFully(f.body);
                handle(f, s.getRemoteSocketAddress(), st);
            }
        } catch (IOException e) {
            if (server.verbose && !st.stop) System.out.println("gateway: camera tcp " + st.clientId + " ended: " + e);
        }
    }

    /** A frame from a viewer: over UDP (via null) or over the TCP connection of stream via. */
    private void handle(Frame f, SocketAddress from, Stream via) {
        long now = System.currentTimeMillis();
        for (Stream st : streams.values()) if (st == via || (via == null && from.equals(st.peer))) st.lastHeard = now;
        switch (f.cmd) {
            case 65:
                if (f.body.length >= 28) hello(f, from, via);
                break;
            case 115:
                ptz(f, from, via);
                break;
            case 175:
                if (via == null && f.body.length >= 16) probe(f, from);
                break;
            case 197:
                talk(f);
                break;
            default:
                // 67 and 198 (ACK, NACKs): nothing gets lost on the loopback, so nothing is resent
                break;
        }
    }

    private void hello(Frame f, SocketAddress from, Stream via) {
        int clientId = f.body[24] & 0xFF;
        int authLen = f.body[27] & 0xFF;
        Stream st = streams.get(clientId);
        if (st == null || (via != null && via != st)) return;
        if (authLen == 16 && f.body.length >= 44) {
            byte[] auth = Arrays.copyOfRange(f.body, 28, 44);
            byte[] want = GatewayWire.md5(new byte[] {(byte) clientId}, st.authrand, st.pwd);
            if (!Arrays.equals(auth, want)) {
                byte[] fail = GatewayWire.frame(1, GatewayWire.ROLE_DEVICE, 1, 0, 0, 0, new Body().i32(3).toBytes());
                if (via != null) send(via, fail);
                else send(from, fail);
                return;
            }
        }
        st.lastHeard = System.currentTimeMillis();
        if (via == null) st.peer = from;
        synchronized (st) {
            if (st.sender == null) {
                st.sender = new Thread(() -> stream(st), "gateway-camera-" + clientId);
                st.sender.setDaemon(true);
                st.sender.start();
            }
            if (st.audio == null && (st.encrypt == -124 || st.encrypt == -123)) {
                st.audio = new Thread(() -> audio(st), "gateway-camera-audio-" + clientId);
                st.audio.setDaemon(true);
                st.audio.start();
            }
        }
    }

    /** Answers a probe of a direct camera's address with a burst of replies. */
    private void probe(Frame f, SocketAddress from) {
        long devSn;
        int ip, port;
        try {
            DataInputStream in = f.in();
            devSn = in.readLong();
            ip = in.readInt();
            port = in.readUnsignedShort();
        } catch (IOException e) {
            return;
        }
        synchronized (server.state()) {
            Device d = server.state().devices.get(devSn);
            if (d == null || d.camera == null || !d.camera.direct) return;
            if (ip != GatewayWire.ipToInt(sock.getLocalAddress()) || port != port()) return;
            d.camera.probes++;
        }
        byte[] reply = GatewayWire.frame(2, GatewayWire.ROLE_DEVICE, 176, f.handle, 0, devSn, Arrays.copyOf(f.body, 16));
        for (int i = 0; i < PROBE_REPLIES; i++) send(from, reply);
    }

    private void ptz(Frame f, SocketAddress from, Stream via) {
        Stream st = via;
        if (st == null) {
            for (Stream s : streams.values()) if (from.equals(s.peer)) st = s;
        }
        if (st == null || f.body.length < 3) return;
        int lr = f.body[0], ud = f.body[1], id = f.body[2] & 0xFF;
        if (id != 0 && id == st.lastPtzId) return;
        st.lastPtzId = id;
        synchronized (server.state()) {
            GatewayState.Camera c = st.device.camera;
            c.pan = Math.max(-10, Math.min(10, c.pan + Integer.signum(lr)));
            c.tilt = Math.max(-10, Math.min(10, c.tilt + Integer.signum(ud)));
        }
    }

    /** Talk audio: counted when it comes from the viewer holding the camera's talk slot. */
    private void talk(Frame f) {
        if (f.body.length <= 16) return;
        int pad = f.body[2] & 0xFF;
        int clientId = f.body[7] & 0xFF;
        Stream st = streams.get(clientId);
        byte[] enc = Arrays.copyOfRange(f.body, 16, f.body.length);
        if (st == null || enc.length % 16 != 0 || pad >= enc.length) return;
        byte[] ulaw = GatewayWire.aes(Cipher.DECRYPT_MODE, st.key, enc);
        byte[] pcm = new byte[(ulaw.length - pad) * 2];
        int samples = AudioCodec.decode(ulaw, 0, ulaw.length - pad, pcm, 0) / 2;
        synchronized (server.state()) {
            GatewayState.Camera c = st.device.camera;
            if (c.talkHolder == clientId) c.talkSamples += samples;
        }
    }

    private void send(SocketAddress to, byte[] frame) {
        try {
            sock.send(new DatagramPacket(frame, frame.length, to));
        } catch (IOException ignored) {
        }
    }

    private void send(Stream st, byte[] frame) {
        Socket s = st.tcp;
        if (s != null) {
            try {
                synchronized (s) {
                    OutputStream out = s.getOutputStream();
                    out.write(frame);
                    out.flush();
                }
            } catch (IOException e) {
                stop(st);
            }
        } else if (st.peer != null) {
            send(st.peer, frame);
        }
    }

    private void stream(Stream st) {
        while (running && !st.stop && !st.owner.isClosed()) {
            if (System.currentTimeMillis() - st.lastHeard > IDLE_MS) {
                stop(st);
                break;
            }
            GatewayState.Camera c = st.device.camera;
            Shot shot = new Shot();
            int fps;
            synchronized (server.state()) {
                shot.name = st.device.name;
                shot.w = Math.max(64, c.width);
                shot.h = Math.max(48, c.height);
                shot.flip = c.flip;
                shot.pan = c.pan;
                shot.tilt = c.tilt;
                shot.quality = c.quality & 0x0F;
                shot.frame = c.frames++;
                fps = Math.max(1, c.fps);
            }
            long t0 = System.currentTimeMillis();
            List<byte[]> bodies = videoBodies(st, shot);
            for (byte[] body : bodies) send(st, GatewayWire.frame(1, GatewayWire.ROLE_DEVICE, 66, st.handle, 0, 0, body));
            if (!bodies.isEmpty()) st.sent++;
            try {
                Thread.sleep(Math.max(10, 1000 / fps - (System.currentTimeMillis() - t0)));
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    /** The cmd 66 bodies of one frame, in the form of the stream's encrypt code (see the top). */
    private List<byte[]> videoBodies(Stream st, Shot shot) {
        List<byte[]> out = new ArrayList<>();
        BufferedImage img = draw(shot);
        if (img == null) return out;
        if (st.encrypt == 0 || st.encrypt == 1) {
            int limit = GatewayWire.MAX_PARAM - 12 - 4 - 16;
            byte[] jpeg = null;
            for (float q = 0.35f + 0.15f * shot.quality; q > 0.05f; q -= 0.1f) {
                jpeg = jpeg(img, q);
                if (jpeg == null || jpeg.length <= limit) break;
            }
            if (jpeg == null || jpeg.length > limit) return out;
            byte[][] sealed = st.encrypt == 1 ? seal(st, jpeg) : new byte[][] {{0}, jpeg};
            out.add(new Body().u16(st.seq++ & 0xFFFF).u8(sealed[0][0]).u8(shot.quality).bytes(sealed[1]).toBytes());
            return out;
        }
        byte[] data = st.encrypt <= -126 ? jpeg(img, 0.35f + 0.15f * shot.quality) : h264(st, img);
        if (data == null) return out;
        int total = (data.length + FRAGMENT - 1) / FRAGMENT;
        if (total > 127) return out;
        int seq = st.seq++ & 0xFFFF;
        int ts = (int) (System.currentTimeMillis() - st.started);
        int viewers = 0;
        for (Stream s : streams.values()) if (s.device == st.device) viewers++;
        for (int i = 0; i < total; i++) {
            byte[] part = Arrays.copyOfRange(data, i * FRAGMENT, Math.min(data.length, (i + 1) * FRAGMENT));
            byte[][] sealed = st.encrypt == -128 ? new byte[][] {{0}, part} : seal(st, part);
            out.add(new Body().u16(seq).u8(sealed[0][0]).u8(0x10 | shot.quality).u8(total).u8(i).u8(128 + viewers).u8(0)
                    .i32(ts).bytes(sealed[1]).toBytes());
        }
        return out;
    }

    /** {{padlen}, AES(key, data + random pad to the block size)}. */
    private byte[][] seal(Stream st, byte[] data) {
        int pad = (16 - data.length % 16) % 16;
        byte[] plain = Arrays.copyOf(data, data.length + pad);
        byte[] fill = new byte[pad];
        rnd.nextBytes(fill);
        System.arraycopy(fill, 0, plain, data.length, pad);
        return new byte[][] {{(byte) pad}, GatewayWire.aes(Cipher.ENCRYPT_MODE, st.key, plain)};
    }

    /** The camera's microphone (cameras -124, -123): a tone, G.711 mu-law, AUDIO_MS per datagram. */
    private void audio(Stream st) {
        int n = 8000 * AUDIO_MS / 1000;
        byte[] pcm = new byte[n * 2];
        byte[] ulaw = new byte[n];
        long t = 0;
        while (running && !st.stop && !st.owner.isClosed()) {
            int hz;
            synchronized (server.state()) {
                hz = st.device.camera.toneHz;
            }
            for (int i = 0; i < n; i++, t++) {
                int s = (int) (8000 * Math.sin(2 * Math.PI * hz * t / 8000.0));
                pcm[2 * i] = (byte) s;
                pcm[2 * i + 1] = (byte) (s >> 8);
            }
            int len = AudioCodec.encode(pcm, 0, pcm.length, ulaw, 0);
            byte[][] sealed = seal(st, Arrays.copyOf(ulaw, len));
            int ts = (int) (System.currentTimeMillis() - st.started);
            byte[] body = new Body().u16(st.audioSeq++ & 0xFFFF).u8(sealed[0][0]).u8(0x10).u8(1).u8(0).u8(1).u8(st.clientId)
                    .u8(1).u8(16).u16(0).i32(ts).bytes(sealed[1]).toBytes();
            send(st, GatewayWire.frame(1, GatewayWire.ROLE_DEVICE, 197, st.handle, 0, 0, body));
            st.audioSent++;
            try {
                Thread.sleep(AUDIO_MS);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    private BufferedImage draw(Shot s) {
        try {
            int w = s.w, h = s.h;
            BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = img.createGraphics();
            if (s.flip) {
                g.setTransform(new AffineTransform(1, 0, 0, -1, 0, h));
            }
            int ox = s.pan * w / 40, oy = s.tilt * h / 40;
            g.setPaint(new GradientPaint(ox, oy, new Color(40, 70, 120), w + ox, h + oy, new Color(160, 190, 120)));
            g.fillRect(0, 0, w, h);
            g.setColor(new Color(230, 230, 230));
            int cx = w / 2 - ox, cy = h / 2 + oy;
            g.drawOval(cx - h / 6, cy - h / 6, h / 3, h / 3);
            g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, Math.max(10, h / 14)));
            g.drawString(s.name, 8, h / 10 + 4);
            g.setFont(new Font(Font.MONOSPACED, Font.PLAIN, Math.max(9, h / 18)));
            g.drawString(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()), 8, h - 28);
            g.drawString("frame " + s.frame + "  pan " + s.pan + " tilt " + s.tilt + "  q" + s.quality, 8, h - 10);
            g.dispose();
            return img;
        } catch (RuntimeException | Error e) {
            if (server.verbose) System.out.println("gateway: camera frame failed: " + e);
            return null;
        }
    }

    private byte[] jpeg(BufferedImage img, float quality) {
        try {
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
            if (server.verbose) System.out.println("gateway: camera jpeg failed: " + e);
            return null;
        }
    }

    /** One access unit (SPS, PPS, IDR) of the image, cut to whole macroblocks. */
    private byte[] h264(Stream st, BufferedImage img) {
        try {
            int w = Math.max(16, img.getWidth() & ~15), h = Math.max(16, img.getHeight() & ~15);
            Picture pic = Picture.create(w, h, ColorSpace.YUV420J);
            byte[] py = pic.getPlaneData(0), pu = pic.getPlaneData(1), pv = pic.getPlaneData(2);
            int[] u = new int[(w / 2) * (h / 2)], v = new int[u.length];
            for (int y = 0; y < h; y++) {
                for (int x = 0; x < w; x++) {
                    int rgb = img.getRGB(x, y), r = (rgb >> 16) & 0xFF, g = (rgb >> 8) & 0xFF, b = rgb & 0xFF;
                    // JFIF full-range YCbCr; jcodec keeps samples as value - 128
                    py[y * w + x] = (byte) (Math.round(0.299 * r + 0.587 * g + 0.114 * b) - 128);
                    int c = (y / 2) * (w / 2) + x / 2;
                    u[c] += Math.round(-0.168736 * r - 0.331264 * g + 0.5 * b);
                    v[c] += Math.round(0.5 * r - 0.418688 * g - 0.081312 * b);
                }
            }
            for (int i = 0; i < u.length; i++) {
                pu[i] = (byte) Math.max(-128, Math.min(127, u[i] / 4));
                pv[i] = (byte) Math.max(-128, Math.min(127, v[i] / 4));
            }
            if (st.h264 == null || st.h264Size != w * 65536 + h) {
                st.h264 = H264Encoder.createH264Encoder();
                st.h264Size = w * 65536 + h;
                st.h264.setKeyInterval(1);
            }
            ByteBuffer au = st.h264.encodeFrame(pic, ByteBuffer.allocate(st.h264.estimateBufferSize(pic))).getData();
            byte[] b = new byte[au.remaining()];
            au.get(b);
            return b;
        } catch (RuntimeException e) {
            if (server.verbose) System.out.println("gateway: camera h264 failed: " + e);
            return null;
        }
    }
}
