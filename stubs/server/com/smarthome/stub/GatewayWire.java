/*
 * Stand-in for the dispatch server and home gateway: frame and crypto helpers shared by the UDP
 * dispatch, the TCP device session and the camera stream of GatewayServer.
 *
 * Wire choices (the app's DsProtocol and its net.packet classes decide them; the stand-in follows
 * them): byte 0 of a head is the version, 1 for the 12-byte head and 2 for the 24-byte
 * head (flags i32 and sn i64 follow the 12 bytes). The stand-in reads a version byte whose value, or
 * low nibble, is 1 or 2, and writes the literal 1 or 2. The role byte of requests is ignored; replies
 * carry role 1 from the dispatch server and role 2 from the device server and the camera. All
 * integers are big-endian.
 */
package com.smarthome.stub;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public final class GatewayWire {
    public static final int ROLE_DISPATCH = 1;
    public static final int ROLE_DEVICE = 2;
    /** The client rejects a body longer than this. */
    public static final int MAX_PARAM = 20480;

    private GatewayWire() {
    }

    /** One frame as read from a stream or a datagram. */
    public static final class Frame {
        public int ver;
        public int role;
        public int cmd;
        public int len;
        public int handle;
        public int flags;
        public long sn;
        public byte[] body = new byte[0];

        public DataInputStream in() {
            return new DataInputStream(new java.io.ByteArrayInputStream(body));
        }
    }

    /** Decodes byte 0 of a head: 1 or 2 by value, or else by the low nibble; -1 otherwise. */
    public static int version(int b) {
        int v = b & 0xFF;
        if (v == 1 || v == 2) return v;
        v &= 0x0F;
        return (v == 1 || v == 2) ? v : -1;
    }

    /** Reads the head (12 or 24 bytes) of the next frame; the body is left to the caller. */
    public static Frame readHead(DataInputStream in) throws IOException {
        Frame f = new Frame();
        int b0 = in.readUnsignedByte();
        f.ver = version(b0);
        if (f.ver < 0) throw new IOException("bad version byte " + b0);
        f.role = in.readUnsignedByte();
        f.cmd = in.readShort();
        f.len = in.readInt();
        f.handle = in.readInt();
        if (f.ver == 2) {
            f.flags = in.readInt();
            f.sn = in.readLong();
        }
        if (f.len < 0 || f.len > (1 << 20)) throw new IOException("bad paramlen " + f.len);
        return f;
    }

    /** Builds a whole frame: a 12-byte head when ver is 1, a 24-byte head when ver is 2. */
    public static byte[] frame(int ver, int role, int cmd, int handle, int flags, long sn, byte[] body) {
        ByteArrayOutputStream bo = new ByteArrayOutputStream(24 + body.length);
        DataOutputStream o = new DataOutputStream(bo);
        try {
            o.writeByte(ver);
            o.writeByte(role);
            o.writeShort(cmd);
            o.writeInt(body.length);
            o.writeInt(handle);
            if (ver == 2) {
                o.writeInt(flags);
                o.writeLong(sn);
            }
            o.write(body);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return bo.toByteArray();
    }

    /** A growing body with the field writers the packets need. */
    public static final class Body {
        private final ByteArrayOutputStream bo = new ByteArrayOutputStream();
        private final DataOutputStream o = new DataOutputStream(bo);

        public Body u8(int v) { try { o.writeByte(v); } catch (IOException e) { throw new IllegalStateException(e); } return this; }
        public Body u16(int v) { try { o.writeShort(v); } catch (IOException e) { throw new IllegalStateException(e); } return this; }
        public Body i32(int v) { try { o.writeInt(v); } catch (IOException e) { throw new IllegalStateException(e); } return this; }
        public Body i64(long v) { try { o.writeLong(v); } catch (IOException e) { throw new IllegalStateException(e); } return this; }
        public Body bytes(byte[] b) { try { o.write(b); } catch (IOException e) { throw new IllegalStateException(e); } return this; }
        public Body zeros(int n) { for (int i = 0; i < n; i++) u8(0); return this; }

        /** Fixed n-byte field: UTF-8, cut to n-1 bytes so a NUL always ends it, zero-padded. */
        public Body z(String s, int n) {
            byte[] b = utf8Cut(s, n - 1);
            bytes(b);
            return zeros(n - b.length);
        }

        public int size() { return bo.size(); }
        public byte[] toBytes() { return bo.toByteArray(); }
    }

    public static byte[] utf8(String s) {
        return s == null ? new byte[0] : s.getBytes(StandardCharsets.UTF_8);
    }

    /** UTF-8 bytes of s, cut at a character boundary so that at most max bytes remain. */
    public static byte[] utf8Cut(String s, int max) {
        byte[] b = utf8(s);
        if (b.length <= max) return b;
        int n = max;
        while (n > 0 && (b[n] & 0xC0) == 0x80) n--;
        byte[] r = new byte[n];
        System.arraycopy(b, 0, r, 0, n);
        return r;
    }

    /** Reads a fixed n-byte field and returns the text up to the first NUL. */
    public static String z(DataInputStream in, int n) throws IOException {
        byte[] b = new byte[n];
        in.readFully(b);
        return cstr(b, 0, n);
    }

    public static String cstr(byte[] b, int off, int n) {
        int e = off;
        while (e < off + n && b[e] != 0) e++;
        return new String(b, off, e - off, StandardCharsets.UTF_8);
    }

    public static byte[] md5(byte[]... parts) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            for (byte[] p : parts) md.update(p);
            return md.digest();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** MD5 of the UTF-8 password, as the client's MyCrypt.encodeByMd5(pwd.getBytes()). */
    public static byte[] pwdDigest(String pwd) {
        return md5(utf8(pwd));
    }

    public static String hex(byte[] b) {
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02X", x & 0xFF));
        return sb.toString();
    }

    /** AES-128-ECB without padding; data must be a multiple of 16 bytes. */
    public static byte[] aes(int mode, byte[] key, byte[] data) {
        try {
            Cipher c = Cipher.getInstance("AES/ECB/NoPadding");
            c.init(mode, new SecretKeySpec(key, "AES"));
            return c.doFinal(data);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public static int ipToInt(String ip) {
        String[] p = ip.split("\\.");
        return (Integer.parseInt(p[0]) << 24) | (Integer.parseInt(p[1]) << 16) | (Integer.parseInt(p[2]) << 8) | Integer.parseInt(p[3]);
    }

    public static int ipToInt(java.net.InetAddress a) {
        byte[] b = a.getAddress();
        if (b.length != 4) return 0x7F000001;
        return ((b[0] & 0xFF) << 24) | ((b[1] & 0xFF) << 16) | ((b[2] & 0xFF) << 8) | (b[3] & 0xFF);
    }

    /** The 12-digit form of a serial number that users type and the app shows (formatSn). */
    public static String formatSn(long sn) {
        return String.format("%012d", sn);
    }
}
