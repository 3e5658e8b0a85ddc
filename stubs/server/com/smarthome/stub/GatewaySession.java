/*
 * Stand-in for the home gateway's device server: one TCP session of GatewayServer. It reads the
 * frames the app's net.packet classes write (12-byte head, or 24 bytes with flags and target sn),
 * answers every command from GatewayState and the request, and carries pushes (alarms with handle
 * 0, learned IR codes on the learn request's handle).
 *
 * Reply heads copy the request's version, handle, flags and sn. Unserved commands get cmd 1 with
 * GatewayState.ERR_CMD_INVALID, a device marked offline gets cmd 142 with body [0][42].
 */
package com.smarthome.stub;

import com.smarthome.stub.GatewayState.Account;
import com.smarthome.stub.GatewayState.AlarmLog;
import com.smarthome.stub.GatewayState.Area;
import com.smarthome.stub.GatewayState.AreaItem;
import com.smarthome.stub.GatewayState.Device;
import com.smarthome.stub.GatewayState.Key;
import com.smarthome.stub.GatewayState.Measure;
import com.smarthome.stub.GatewayState.Member;
import com.smarthome.stub.GatewayState.Module;
import com.smarthome.stub.GatewayState.PlugTimer;
import com.smarthome.stub.GatewayState.RecTimer;
import com.smarthome.stub.GatewayState.Remote;
import com.smarthome.stub.GatewayState.Scene;
import com.smarthome.stub.GatewayState.SceneEvent;
import com.smarthome.stub.GatewayState.Shared;
import com.smarthome.stub.GatewayWire.Body;
import com.smarthome.stub.GatewayWire.Frame;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.management.ManagementFactory;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.TimeZone;

import static com.smarthome.stub.GatewayState.*;

public class GatewaySession implements Runnable {
    /* GetMisc TLV types (DsProtocol's MT_*, as the app's GetMisc packet reads them). */
    static final int MT_AD = 1, MT_DEV_ONLINE = 2, MT_CHILD_ONLINE = 3, MT_CUR_STAT = 4, MT_DEV_FILTER = 5,
            MT_HIS_STAT = 6, MT_REMAIN_APP = 7, MT_REMAIN_TIME = 8, MT_TOTAL_FILTER = 9, MT_DEV_URL = 10,
            MT_PLUG_AC = 11, MT_PLUG_V = 12, MT_PLUG_T = 13, MT_PLUG_ON = 14, MT_PLUG_SET_ON = 15,
            MT_PLUG_SET_OFF = 16, MT_SLAVE_LIST = 17, MT_DEV_CPU = 18, MT_DEV_MEM = 19, MT_DEV_CLIENT = 20,
            MT_DEV_NI = 21, MT_DEV_SSIDPW = 22, MT_ENABLE_ITV = 23, MT_DISABLE_ITV = 24, MT_VENDOR_ID = 25,
            MT_VENDOR_URL = 26, MT_DEV_VERSION = 27, MT_DEV_RUN_TIME = 28, MT_DEV_ONLINE_TIME = 29,
            MT_DEV_CONNECT_INTERNET_TIME = 30, MT_VIDEO_IP_LIST = 31;

    private final GatewayServer server;
    private final GatewayState state;
    private final Socket socket;
    private final OutputStream out;
    private final SecureRandom rnd = new SecureRandom();
    private byte[] random;
    private Account acc;
    private volatile boolean closed;
    /** Bytes received and sent on this session (counted into the WAN interface figures). */
    volatile long rxBytes, txBytes;
    /** Client clock minus server clock, from CmdTimeSync (seconds). */
    volatile int clockSkew;

    GatewaySession(GatewayServer server, Socket socket) throws IOException {
        this.server = server;
        this.state = server.state();
        this.socket = socket;
        this.out = socket.getOutputStream();
    }

    /** The account this session logged in to, or null before UserAuthK succeeded. */
    public Account account() {
        return acc;
    }

    public boolean isClosed() {
        return closed;
    }

    @Override
    public void run() {
        try {
            DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
            while (!closed) {
                Frame f = readFrame(in);
                rxBytes += 12 + (f.ver == 2 ? 12 : 0) + f.body.length;
                if (server.verbose) System.out.println("gateway: <- cmd " + f.cmd + " v" + f.ver + " len " + f.len + " handle " + f.handle + " sn " + f.sn);
                synchronized (state) {
                    handle(f);
                }
            }
        } catch (EOFException e) {
            // client closed the connection
        } catch (IOException e) {
            if (!closed && server.verbose) System.out.println("gateway: session ended: " + e);
        } finally {
            close();
        }
    }

    void close() {
        if (closed) return;
        closed = true;
        try {
            socket.close();
        } catch (IOException ignored) {
        }
        server.sessionClosed(this);
    }

    /* ------------------------------------------------------------------ framing */

    private static byte[] readN(DataInputStream in, int n) throws IOException {
        byte[] b = new byte[n];
        in.readFully(b);
        return b;
    }

    private static byte[] concat(byte[] a, byte[] b) {
        byte[] r = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, r, a.length, b.length);
        return r;
    }

    private static int u16(byte[] b, int off) {
        return ((b[off] & 0xFF) << 8) | (b[off + 1] & 0xFF);
    }

    /**
     * Reads one frame. paramlen is trusted except where the app's writers disagree with it:
     * CmdRemoteCode (135) actions 0/6 send no code and action 10 sends one byte whatever code_len
     * says; CmdAlarmLog (146) actions other than 0/3/4/5/6/8 send only two bytes; CmdAreaConfig
     * (189) and CmdScenceConfig (168) write item_num items, which are read item by item.
     */
    private Frame readFrame(DataInputStream in) throws IOException {
        Frame f = GatewayWire.readHead(in);
        if (f.cmd == 135 && f.len >= 16) {
            byte[] h = readN(in, 16);
            int action = h[4] & 0xFF;
            int rest = (action == 0 || action == 6) ? 0 : action == 10 ? (u16(h, 14) > 0 ? 1 : 0) : f.len - 16;
            f.body = concat(h, readN(in, rest));
        } else if (f.cmd == 146 && f.len >= 2) {
            byte[] h = readN(in, 2);
            int action = h[1] & 0xFF;
            boolean full = action == 0 || action == 3 || action == 4 || action == 5 || action == 6 || action == 8;
            f.body = concat(h, readN(in, full ? f.len - 2 : 0));
        } else if (f.cmd == 189 && f.len >= 8) {
            byte[] h = readN(in, 8);
            int action = h[1] & 0xFF, n = h[3] & 0xFF;
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            b.write(h);
            if (action == 1) b.write(readN(in, 72));
            if (action == 1 || action == 4) {
                for (int i = 0; i < n; i++) {
                    byte[] ih = readN(in, 2);
                    b.write(ih);
                    int type = ih[0] & 0xFF;
                    if (type == 1 || type == 2) {
                        byte[] sz = readN(in, 2);
                        b.write(sz);
                        b.write(readN(in, u16(sz, 0)));
                    }
                }
            } else {
                b.write(readN(in, f.len - 8));
            }
            f.body = b.toByteArray();
        } else if (f.cmd == 168 && f.len >= 8) {
            byte[] h = readN(in, 8);
            int action = h[1] & 0xFF, n = h[3] & 0xFF;
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            b.write(h);
            if (action == 1) {
                b.write(readN(in, 72));
                for (int i = 0; i < n; i++) {
                    byte[] eh = readN(in, 70);
                    b.write(eh);
                    int type = u16(eh, 68);
                    if (type == 1 || type == 2) {
                        byte[] sz = readN(in, 2);
                        b.write(sz);
                        b.write(readN(in, u16(sz, 0)));
                    } else {
                        b.write(0);
                        b.write(0);
                    }
                }
            } else {
                b.write(readN(in, f.len - 8));
            }
            f.body = b.toByteArray();
        } else {
            f.body = readN(in, f.len);
        }
        return f;
    }

    /** Writes a whole frame; pushes from other threads go through here too. */
    void send(byte[] frame) {
        synchronized (out) {
            try {
                out.write(frame);
                out.flush();
                txBytes += frame.length;
            } catch (IOException e) {
                close();
            }
        }
    }

    private void reply(Frame req, int cmd, byte[] body) {
        if (server.verbose) System.out.println("gateway: -> cmd " + cmd + " len " + body.length + " handle " + req.handle);
        send(GatewayWire.frame(req.ver, GatewayWire.ROLE_DEVICE, cmd, req.handle, req.flags, req.sn, body));
    }

    private void reply(Frame req, int cmd, Body body) {
        reply(req, cmd, body.toBytes());
    }

    /** cmd 1 (CMD_FAIL) with a non-zero errNo. */
    private void fail(Frame req, int errNo) {
        reply(req, 1, new Body().i32(errNo));
    }

    /** cmd 142 (DIRECT_LINK error) telling the app the device is offline. */
    private void offline(Frame req) {
        reply(req, 142, new Body().i32(0).i32(ERR_DEV_OFFLINE));
    }

    /* ------------------------------------------------------------------ dispatch */

    private void handle(Frame f) throws IOException {
        switch (f.cmd) {
            case 2:
                reply(f, 3, new byte[0]);
                return;
            case 11:
                userAuth(f);
                return;
            case 13:
                userAuthK(f);
                return;
            default:
                break;
        }
        if (acc == null) {
            fail(f, ERR_CMD_INVALID);
            return;
        }
        try {
            switch (f.cmd) {
                case 148: timeSync(f); break;
                case 73: getMisc(f); break;
                case 34: getNickname(f); break;
                case 28: changeNickname(f); break;
                case 29: changePassword(f); break;
                case 113: setName(f); break;
                case 112: bind(f); break;
                case 186: slaveBindInfo(f); break;
                case 188: reboot(f); break;
                case 161: sharedInfo(f); break;
                case 162: sharedCount(f); break;
                case 164: oneKeyState(f); break;
                case 189: areaConfig(f); break;
                case 168: sceneConfig(f); break;
                case 133: remoteConfig(f); break;
                case 134: remoteKeyConfig(f); break;
                case 135: remoteCode(f); break;
                case 136: remoteCtrl(f); break;
                case 137: remoteState(f); break;
                case 131: irUrl(f); break;
                case 132: irCtrl(f); break;
                case 146: alarmLog(f); break;
                case 140: alarmBindPhone(f); break;
                case 143: alarmConfigPhone(f); break;
                case 167: powerInfo(f); break;
                case 125: plugTimer(f); break;
                case 157: recTimer(f); break;
                case 118: fmQ(f); break;
                case 116: fmConfig(f); break;
                case 121: measureQ(f); break;
                case 123: measureDel(f); break;
                case 39: gnet(f); break;
                case 22: getStat(f); break;
                case 45: serviceDate(f); break;
                case 93: recharge(f); break;
                case 127: clientDebug(f); break;
                case 62: getCamera(f); break;
                case 69: stopCamera(f); break;
                case 68: setQuality(f); break;
                case 166: setQuality2(f); break;
                case 115: videoRoll(f); break;
                case 199: speek(f); break;
                case 156: videoSonix(f); break;
                case 159: videoAlarmCfg(f); break;
                default: fail(f, ERR_CMD_INVALID); break;
            }
        } catch (EOFException e) {
            // the body was shorter than the command needs
            fail(f, ERR_PARAM_INVALID);
        }
    }

    /**
     * The device a request addresses: the V2 head's sn, or the master when the head is V1 or
     * carries sn 0. Sends the error (unknown: cmd 1, offline: cmd 142) and returns null when it
     * cannot be served.
     */
    private Device target(Frame f) {
        return target(f, (f.ver == 2 && f.sn != 0) ? f.sn : acc.sn);
    }

    private Device target(Frame f, long sn) {
        Device d = state.visibleDevice(acc, sn);
        if (d == null) {
            fail(f, ERR_SN_INVALID);
            return null;
        }
        if (state.status(acc, d) == ST_OFFLINE) {
            offline(f);
            return null;
        }
        return d;
    }

    /** Remote commands address the master in the head; any other sn is not this gateway. */
    private boolean master(Frame f) {
        if (f.ver == 2 && f.sn != 0 && f.sn != acc.sn) {
            fail(f, ERR_SN_INVALID);
            return false;
        }
        return true;
    }

    /* ------------------------------------------------------------------ login */

    private void userAuth(Frame f) {
        random = new byte[32];
        rnd.nextBytes(random);
        int peer = GatewayWire.ipToInt(socket.getInetAddress());
        reply(f, 12, new Body().bytes(random).i32(peer));
    }

    private void userAuthK(Frame f) throws IOException {
        DataInputStream in = f.in();
        long sn = in.readLong();
        byte[] auth = readN(in, 16);
        Account a = state.account(sn);
        if (a == null) {
            fail(f, ERR_SN_INVALID);
            return;
        }
        if (random == null || !Arrays.equals(auth, GatewayWire.md5(a.pwdMd5, random))) {
            fail(f, ERR_PASSWORD_INVALID);
            return;
        }
        acc = a;
        Body b = new Body().u8(a.devtype).u8(a.devsubtype).u8(a.dfflags).u8(0);
        for (Map.Entry<Integer, String> e : a.versions.entrySet()) {
            byte[] v = GatewayWire.utf8(e.getValue());
            b.u16(e.getKey()).u16(v.length).bytes(v);
        }
        reply(f, 0, b);
    }

    private void timeSync(Frame f) throws IOException {
        DataInputStream in = f.in();
        in.readInt();
        clockSkew = in.readInt() - GatewayState.nowSec();
        reply(f, 148, new byte[0]);
    }

    /* ------------------------------------------------------------------ GetMisc */

    private void getMisc(Frame f) throws IOException {
        Device d = target(f);
        if (d == null) return;
        DataInputStream in = f.in();
        Body b = new Body();
        for (int i = 0; i + 1 < f.body.length; i += 2) {
            int type = in.readUnsignedShort();
            byte[] v = misc(d, type);
            if (v == null) continue;
            b.u16(type).u16(v.length).bytes(v);
        }
        reply(f, 74, b);
    }

    /** The value of one GetMisc type for device d, or null when d has none (the type is left out). */
    private byte[] misc(Device d, int type) {
        Account a = acc;
        GatewayState.Plug p = d.plug;
        if (p != null) state.evalPlug(d);
        switch (type) {
            case MT_DEV_ONLINE:
                return new Body().i32(state.onlineMinutes(a)).toBytes();
            case MT_CHILD_ONLINE:
                return new Body().i32((int) ((System.currentTimeMillis() - a.edu.childOnlineSince) / 60000)).toBytes();
            case MT_CUR_STAT:
                return curStat(a).toBytes();
            case MT_HIS_STAT:
                return hisStat(a).toBytes();
            case MT_DEV_FILTER:
                return new Body().u16(a.filterDev).toBytes();
            case MT_TOTAL_FILTER:
                return new Body().u16(a.filterTotal).toBytes();
            case MT_REMAIN_APP:
                return new Body().u8(a.edu.study ? 1 : 0).u8(a.edu.play ? 1 : 0).u8(a.edu.qq ? 1 : 0).toBytes();
            case MT_REMAIN_TIME:
                return new Body().u16(remainMinutes(a)).toBytes();
            case MT_DEV_URL:
                return cstring(a.cfgUrl);
            case MT_PLUG_AC:
                return p == null ? null : new byte[] {(byte) p.currentDeciAmp()};
            case MT_PLUG_V:
                return p == null ? null : new byte[] {(byte) p.volts};
            case MT_PLUG_T:
                return p == null ? null : new byte[] {(byte) p.tempC()};
            case MT_PLUG_ON:
                return p == null ? null : new byte[] {(byte) (p.on ? 1 : 0)};
            case MT_PLUG_SET_ON:
            case MT_PLUG_SET_OFF:
                if (p == null) return new byte[] {1};
                p.on = type == MT_PLUG_SET_ON;
                return new byte[] {0};
            case MT_SLAVE_LIST:
                return slaveList(a).toBytes();
            case MT_DEV_CPU: {
                // The CPU figure comes from the machine running this stub, not from a gateway: its
                // system load average times 10000, divided by the core count and capped at 10000.
                // Where the JVM gives no load average, which it signals with a negative value, the
                // figure is 0.
                double load = ManagementFactory.getOperatingSystemMXBean().getSystemLoadAverage();
                int cores = Runtime.getRuntime().availableProcessors();
                int v = load < 0 ? 0 : (int) Math.min(10000, load * 10000 / cores);
                return new Body().u16(v).toBytes();
            }
            case MT_DEV_MEM: {
                Runtime rt = Runtime.getRuntime();
                // The memory figure is this Java process's used heap as a share of its maximum
                // heap, in units of 1/10000, rather than a gateway's memory use. For example, 64
                // MB used of a 256 MB maximum gives 2500.
                int v = (int) ((rt.totalMemory() - rt.freeMemory()) * 10000 / rt.maxMemory());
                return new Body().u16(v).toBytes();
            }
            case MT_DEV_CLIENT: {
                Body b = new Body().u8(a.clients.size()).u8(0).u16(0);
                for (GatewayState.LanClient c : a.clients) {
                    byte[] name = GatewayWire.utf8Cut(c.name, 64);
                    b.i32(GatewayWire.ipToInt(c.ip)).bytes(mac(c.mac)).u8(c.wireless ? 1 : 0).u8(name.length).bytes(name).zeros(64 - name.length);
                }
                return b.toBytes();
            }
            case MT_DEV_NI: {
                Body b = new Body().u8(a.ifaces.size()).u8(0).u16(0);
                long rx = server.trafficRx(a), tx = server.trafficTx(a);
                for (GatewayState.Iface n : a.ifaces) {
                    int flag = (n.connected ? 1 : 0) | (n.wan ? 2 : 0) | (n.ipValid ? 4 : 0);
                    b.z(n.name, 16).u8(flag).u8(0).u16(n.mtu).i32(GatewayWire.ipToInt(n.ip))
                            .i64(n.rx + (n.wan ? rx : 0)).i64(n.tx + (n.wan ? tx : 0));
                }
                return b.toBytes();
            }
            case MT_DEV_SSIDPW: {
                Body b = new Body().u8(a.wifi.size()).zeros(3);
                for (Map.Entry<String, String> w : a.wifi.entrySet()) {
                    byte[] ssid = GatewayWire.utf8Cut(w.getKey(), 32), pwd = GatewayWire.utf8Cut(w.getValue(), 64);
                    b.u16(ssid.length).u16(pwd.length).bytes(ssid).zeros(32 - ssid.length).bytes(pwd).zeros(64 - pwd.length);
                }
                return b.toBytes();
            }
            case MT_ENABLE_ITV:
            case MT_DISABLE_ITV: {
                // the switch is bit 0 of the device's ITV module (200); a device without one refuses
                Module itv = d.module(200);
                if (itv == null) return new byte[] {1};
                itv.flag = type == MT_ENABLE_ITV ? itv.flag | 1 : itv.flag & ~1;
                return new byte[] {0};
            }
            case MT_VENDOR_ID:
                return cstring(a.vendorId);
            case MT_VENDOR_URL:
                return cstring(state.httpBase + "/cgi-bin/vendor");
            case MT_DEV_VERSION:
                return new Body().u8(a.softVersion[0]).u8(a.softVersion[1]).u8(a.softVersion[2]).u8(0)
                        .u8(a.upgradeVersion[0]).u8(a.upgradeVersion[1]).u8(a.upgradeVersion[2]).u8(0).toBytes();
            case MT_DEV_RUN_TIME:
                return new Body().i32(secondsSince(d.bootTime)).toBytes();
            case MT_DEV_ONLINE_TIME:
                return new Body().i32(secondsSince(a.bootTime)).toBytes();
            case MT_DEV_CONNECT_INTERNET_TIME:
                return new Body().i32(secondsSince(a.wanUpTime)).toBytes();
            case MT_VIDEO_IP_LIST:
                // A direct camera's address, else none: video then goes over UDP through the
                // camera socket named in the GetCamera answer.
                return server.camera().ipList(d);
            default:
                return null;
        }
    }

    private static int secondsSince(long ms) {
        return (int) Math.max(1, (System.currentTimeMillis() - ms) / 1000);
    }

    private static byte[] cstring(String s) {
        return concat(GatewayWire.utf8(s), new byte[1]);
    }

    private static byte[] mac(String s) {
        byte[] m = new byte[6];
        String[] p = s.split(":");
        for (int i = 0; i < 6 && i < p.length; i++) m[i] = (byte) Integer.parseInt(p[i], 16);
        return m;
    }

    private Body slaveList(Account a) {
        Body b = new Body();
        for (Device d : state.deviceList(a)) {
            byte[] name = GatewayWire.utf8(d.name);
            b.i64(d.sn).u8(d.type).u8(d.subType).u8(state.status(a, d)).u8(d.modules.size())
                    .u16(name.length).u8(state.exflag(a, d)).u8(0).bytes(name);
            for (Module m : d.modules) {
                byte[] mn = GatewayWire.utf8Cut(m.name, 255);
                b.u16(m.id).u8(mn.length).u8(m.id == 286 ? areaOf(a, d.sn) : m.flag).bytes(mn);
            }
        }
        return b;
    }

    /** The area holding device sn (module 286 reports it as its flag), 0 when none. */
    private static int areaOf(Account a, long sn) {
        for (Area ar : a.areas) for (AreaItem it : ar.items) if (it.type == 1 && it.sn == sn) return ar.id;
        return 0;
    }

    private int remainMinutes(Account a) {
        long left = a.edu.openUntil - System.currentTimeMillis();
        return left <= 0 ? 0 : (int) Math.min(0x7FFF, (left + 59999) / 60000);
    }

    /** HisStat records: name z[16], today, this week, last week (minutes). */
    private static Body hisStat(Account a) {
        Body b = new Body();
        for (GatewayState.UsageStat u : a.edu.history) b.z(u.name, 16).i32(u.today).i32(u.thisWeek).i32(u.lastWeek);
        return b;
    }

    /** CurStat records: name z[32] ("address@title"), minutes. */
    private static Body curStat(Account a) {
        Body b = new Body();
        for (Map.Entry<String, Integer> e : a.edu.recent.entrySet()) b.z(e.getKey(), 32).i32(e.getValue());
        return b;
    }

    /* ------------------------------------------------------------------ account and devices */

    private void getNickname(Frame f) throws IOException {
        long sn = f.in().readLong();
        if (sn != acc.sn) {
            fail(f, ERR_SN_INVALID);
            return;
        }
        byte[] nick = GatewayWire.utf8Cut(acc.nickname == null ? "" : acc.nickname, 127);
        byte[] email = GatewayWire.utf8Cut(acc.email == null ? "" : acc.email, 127);
        reply(f, 35, new Body().i64(acc.sn).u8(nick.length).u8(email.length).bytes(nick).bytes(email));
    }

    private void changeNickname(Frame f) throws IOException {
        DataInputStream in = f.in();
        long sn = in.readLong();
        int nl = in.readUnsignedByte(), el = in.readUnsignedByte();
        String nick = new String(readN(in, nl), StandardCharsets.UTF_8);
        String email = new String(readN(in, el), StandardCharsets.UTF_8);
        if (sn != acc.sn) {
            fail(f, ERR_SN_INVALID);
            return;
        }
        if (nl > 16) {
            fail(f, ERR_NICKNAME_TOOLONG);
            return;
        }
        if (nick.isEmpty() || nick.matches("[0-9]+") || nick.contains(" ")) {
            fail(f, ERR_NICKNAME_INVALID);
            return;
        }
        for (Account o : state.accounts.values()) {
            if (o != acc && nick.equals(o.nickname)) {
                fail(f, ERR_NICKNAME_CONFLICT);
                return;
            }
        }
        acc.nickname = nick;
        acc.email = email;
        reply(f, 0, new byte[0]);
    }

    private void changePassword(Frame f) throws IOException {
        DataInputStream in = f.in();
        long sn = in.readLong();
        in.readInt();
        byte[] digest = readN(in, 16);
        if (sn == acc.sn) {
            acc.pwdMd5 = digest;
            Device host = state.devices.get(acc.sn);
            if (host != null) host.pwdMd5 = digest;
        } else {
            Device d = target(f, sn);
            if (d == null) return;
            if (d.owner != acc.sn) {
                fail(f, ERR_SN_INVALID);
                return;
            }
            d.pwdMd5 = digest;
        }
        reply(f, 0, new byte[0]);
    }

    private void setName(Frame f) throws IOException {
        if (!master(f)) return;
        DataInputStream in = f.in();
        long sn = in.readLong();
        int module = in.readUnsignedShort();
        int nl = in.readUnsignedByte();
        in.readUnsignedByte();
        String name = new String(readN(in, nl), StandardCharsets.UTF_8);
        Device d = state.visibleDevice(acc, sn);
        if (d == null || (d.owner != acc.sn && d.sn != acc.sn)) {
            fail(f, ERR_SN_INVALID);
            return;
        }
        if (name.trim().isEmpty()) {
            fail(f, ERR_PARAM_INVALID);
            return;
        }
        if (module == 0) {
            d.name = name;
        } else {
            Module m = d.module(module);
            if (m == null) {
                fail(f, ERR_PARAM_INVALID);
                return;
            }
            m.name = name;
        }
        reply(f, 0, new byte[0]);
    }

    /**
     * Binding with the device password takes the device (listed as binding for
     * GatewayState.bindMillis first); a wrong password or a device
     * owned by another master leaves it unbound with bind_errno 1 or 2 (shown by
     * CmdSlaveBindInfo). An all-zero digest releases a device this master owns.
     */
    private void bind(Frame f) throws IOException {
        if (!master(f)) return;
        DataInputStream in = f.in();
        long sn = in.readLong();
        byte[] digest = readN(in, 16);
        Device d = state.visibleDevice(acc, sn);
        if (d == null || d.sn == acc.sn) {
            fail(f, ERR_SN_INVALID);
            return;
        }
        if (Arrays.equals(digest, new byte[16])) {
            if (d.owner == acc.sn) {
                d.owner = 0;
                d.lan = acc.sn;
                d.bindErrno = 0;
            }
        } else if (d.owner != 0 && d.owner != acc.sn) {
            d.bindErrno = 2;
            d.otherMaster = d.owner;
        } else if (!Arrays.equals(digest, d.pwdMd5)) {
            d.bindErrno = 1;
        } else {
            d.owner = acc.sn;
            d.bindErrno = 0;
            d.otherMaster = 0;
            d.online = true;
            d.bindingUntil = System.currentTimeMillis() + state.bindMillis;
        }
        reply(f, 0, new byte[0]);
    }

    private void slaveBindInfo(Frame f) throws IOException {
        DataInputStream in = f.in();
        in.readInt();
        long sn = in.readLong();
        List<Device> list = new ArrayList<>();
        for (Device d : state.deviceList(acc)) {
            if (d.sn == acc.sn) continue;
            if (sn == acc.sn || sn == d.sn) list.add(d);
        }
        Body b = new Body().u8(0).u8(list.size()).zeros(10);
        for (Device d : list) {
            b.i64(d.sn).i32(d.ip).zeros(6).u8(d.subType).u8(d.type).u8(d.owner == acc.sn ? 0 : d.bindErrno)
                    .u8(state.status(acc, d)).zeros(2).i64(d.owner != acc.sn ? (d.owner != 0 ? d.owner : d.otherMaster) : 0);
        }
        reply(f, 186, b);
    }

    /** Restarting a device: its run time starts again; the gateway keeps serving. */
    private void reboot(Frame f) {
        Device d = target(f);
        if (d == null) return;
        if (d.sn == acc.sn && d.module(287) == null) {
            fail(f, ERR_CMD_INVALID);
            return;
        }
        d.rebootCount++;
        d.bootTime = System.currentTimeMillis();
        reply(f, 188, Arrays.copyOf(f.body, 4));
    }

    private void sharedInfo(Frame f) throws IOException {
        DataInputStream in = f.in();
        int action = in.readUnsignedByte();
        int version = in.readUnsignedByte();
        int n = in.readUnsignedByte();
        in.readUnsignedByte();
        in.readInt();
        in.readLong();
        for (int i = 0; i < n && action != 0; i++) {
            Shared s = new Shared();
            s.shareCount = in.readInt();
            int recLen = in.readUnsignedShort();
            s.type = in.readUnsignedByte();
            in.readUnsignedByte();
            s.sn = in.readLong();
            s.province = in.readUnsignedShort();
            s.town = in.readUnsignedShort();
            s.category = in.readUnsignedShort();
            in.readUnsignedShort();
            int left = recLen - 24;
            s.name = "";
            s.desc = "";
            while (left > 0) {
                int t = in.readUnsignedShort(), l = in.readUnsignedShort();
                byte[] v = readN(in, l);
                if (t == 1) s.name = GatewayWire.cstr(v, 0, l);
                if (t == 2) s.desc = GatewayWire.cstr(v, 0, l);
                left -= 4 + l;
            }
            Iterator<Shared> it = acc.shared.iterator();
            Shared old = null;
            while (it.hasNext()) {
                Shared o = it.next();
                if (o.sn == s.sn) {
                    old = o;
                    it.remove();
                }
            }
            if (action == 1) {
                if (state.visibleDevice(acc, s.sn) == null) {
                    fail(f, ERR_SN_INVALID);
                    return;
                }
                if (old != null) s.shareCount = old.shareCount;
                acc.shared.add(s);
            }
        }
        Body b = new Body().u8(action).u8(version).u8(action == 0 ? acc.shared.size() : 0).u8(0).i32(0).i64(acc.sn);
        if (action == 0) {
            for (Shared s : acc.shared) {
                byte[] name = pad4(s.name), desc = pad4(s.desc);
                b.i32(s.shareCount).u16(32 + name.length + desc.length).u8(s.type).u8(0).i64(s.sn)
                        .u16(s.province).u16(s.town).u16(s.category).u16(0)
                        .u16(1).u16(name.length).bytes(name).u16(2).u16(desc.length).bytes(desc);
            }
        }
        reply(f, 161, b);
    }

    /** UTF-8 text with at least one NUL, padded to a multiple of 4. */
    private static byte[] pad4(String s) {
        byte[] b = GatewayWire.utf8(s);
        return Arrays.copyOf(b, (b.length / 4 + 1) * 4);
    }

    /** A viewer opened a shared device: its share count goes up. */
    private void sharedCount(Frame f) throws IOException {
        long sn = f.in().readLong();
        for (Shared s : acc.shared) if (s.sn == sn) s.shareCount++;
        reply(f, 162, new byte[0]);
    }

    /** One-key switch: stores the value for the action and reports it back. */
    private void oneKeyState(Frame f) throws IOException {
        DataInputStream in = f.in();
        int action = in.readUnsignedByte();
        int value = in.readUnsignedByte();
        acc.oneKey.put(action, value);
        reply(f, 164, new Body().u8(action).u8(value).u16(0));
    }

    /* ------------------------------------------------------------------ areas and scenes */

    private Area area(int id) {
        for (Area a : acc.areas) if (a.id == id) return a;
        return null;
    }

    private void areaRecord(Body b, Area a) {
        b.u8(a.id).u8(a.image).u8(a.flag).u8(0).i32(a.createTime).z(a.name, 64);
    }

    private static List<AreaItem> readAreaItems(DataInputStream in, int n) throws IOException {
        List<AreaItem> l = new ArrayList<>();
        for (int i = 0; i < n; i++) {
            AreaItem it = new AreaItem();
            it.type = in.readUnsignedByte();
            in.readUnsignedByte();
            if (it.type == 1 || it.type == 2) {
                int size = in.readUnsignedShort();
                byte[] d = readN(in, size);
                if (it.type == 1 && size >= 8) it.sn = new DataInputStream(new java.io.ByteArrayInputStream(d)).readLong();
                if (it.type == 2 && size >= 2) it.localId = u16(d, 0);
                l.add(it);
            }
        }
        return l;
    }

    /** Keeps the remotes' area_id in step with the area item lists. */
    private void syncRemoteAreas() {
        for (Remote r : acc.remotes) {
            int area = 0;
            for (Area a : acc.areas) for (AreaItem it : a.items) if (it.type == 2 && it.localId == r.localId) area = a.id;
            r.areaId = area;
        }
    }

    private void areaConfig(Frame f) throws IOException {
        DataInputStream in = f.in();
        in.readUnsignedByte();
        int action = in.readUnsignedByte();
        int areaId = in.readUnsignedByte();
        int n = in.readUnsignedByte();
        in.readInt();
        Body b = new Body();
        switch (action) {
            case 0:
                b.u8(0).u8(0).u8(0).u8(acc.areas.size()).i32(0);
                for (Area a : acc.areas) areaRecord(b, a);
                break;
            case 1: {
                int id = in.readUnsignedByte();
                int image = in.readUnsignedByte();
                in.readUnsignedShort();
                int created = in.readInt();
                String name = GatewayWire.z(in, 64);
                List<AreaItem> items = readAreaItems(in, n);
                Area a = area(id != 0 ? id : areaId);
                if (a == null) {
                    if (acc.areas.size() >= MAX_AREAS) {
                        fail(f, ERR_TOO_MANY);
                        return;
                    }
                    a = new Area();
                    a.id = 1;
                    while (area(a.id) != null) a.id++;
                    a.createTime = created != 0 ? created : GatewayState.nowSec();
                    acc.areas.add(a);
                }
                a.image = image;
                a.name = name;
                a.items = items;
                // an object is in one area: the ones saved here leave the area they were in
                for (Area o : acc.areas) {
                    if (o != a) o.items.removeIf(x -> items.stream().anyMatch(it -> it.type == x.type && (it.type == 1 ? it.sn == x.sn : it.localId == x.localId)));
                }
                syncRemoteAreas();
                b.u8(0).u8(1).u8(a.id).u8(a.items.size()).i32(0);
                areaRecord(b, a);
                areaItems(b, a);
                break;
            }
            case 2: {
                Area a = area(areaId);
                if (a == null) {
                    fail(f, ERR_PARAM_INVALID);
                    return;
                }
                acc.areas.remove(a);
                syncRemoteAreas();
                b.u8(0).u8(2).u8(areaId).u8(0).i32(0);
                break;
            }
            case 3: {
                Area a = area(areaId);
                if (a == null) {
                    fail(f, ERR_PARAM_INVALID);
                    return;
                }
                b.u8(0).u8(3).u8(a.id).u8(a.items.size()).i32(0);
                areaRecord(b, a);
                areaItems(b, a);
                break;
            }
            case 4: {
                Area a = area(areaId);
                if (a == null) {
                    fail(f, ERR_PARAM_INVALID);
                    return;
                }
                // assigns the objects to this area: each leaves the area it was in
                List<AreaItem> moved = readAreaItems(in, n);
                for (AreaItem it : moved) {
                    for (Area o : acc.areas) o.items.removeIf(x -> x.type == it.type && (it.type == 1 ? x.sn == it.sn : x.localId == it.localId));
                    a.items.add(it);
                    Device d = it.type == 1 ? state.devices.get(it.sn) : null;
                    if (d != null && d.module(286) != null) d.module(286).flag = a.id;
                }
                syncRemoteAreas();
                b.u8(0).u8(4).u8(a.id).u8(a.items.size()).i32(0);
                break;
            }
            default:
                fail(f, ERR_PARAM_INVALID);
                return;
        }
        reply(f, 189, b);
    }

    private static void areaItems(Body b, Area a) {
        for (AreaItem it : a.items) {
            if (it.type == 1) b.u8(1).u8(0).u16(8).i64(it.sn);
            else b.u8(2).u8(0).u16(4).u16(it.localId).u16(0);
        }
    }

    private Scene scene(int id) {
        for (Scene s : acc.scenes) if (s.id == id) return s;
        return null;
    }

    private void sceneConfig(Frame f) throws IOException {
        DataInputStream in = f.in();
        in.readUnsignedByte();
        int action = in.readUnsignedByte();
        int sceneId = in.readUnsignedByte();
        int n = in.readUnsignedByte();
        in.readInt();
        Body b = new Body();
        switch (action) {
            case 0:
                b.u8(0).u8(0).u8(0).u8(acc.scenes.size()).i32(0);
                // flag bit2: the scene has events and can be run (SceneActivity runs only those)
                for (Scene s : acc.scenes) b.u8(s.id).u8(s.image).u8(s.flag | (s.events.isEmpty() ? 0 : 4)).u8(0).i32(s.createTime).z(s.name, 64);
                break;
            case 1: {
                int id = in.readUnsignedByte();
                int image = in.readUnsignedByte();
                in.readUnsignedShort();
                int created = in.readInt();
                String name = GatewayWire.z(in, 64);
                List<SceneEvent> events = new ArrayList<>();
                for (int i = 0; i < n; i++) {
                    SceneEvent e = new SceneEvent();
                    e.eventId = in.readUnsignedShort();
                    in.readUnsignedShort();
                    e.name = GatewayWire.z(in, 64);
                    e.type = in.readUnsignedShort();
                    int size = in.readUnsignedShort();
                    DataInputStream d = new DataInputStream(new java.io.ByteArrayInputStream(readN(in, size)));
                    if (e.type == 1 && size >= 12) {
                        e.devSn = d.readLong();
                        e.modeId = d.readUnsignedShort();
                        e.flag = d.readUnsignedByte();
                        e.on = d.readUnsignedByte() == 0;
                    } else if (e.type == 2 && size >= 4) {
                        e.localId = d.readUnsignedShort();
                        int k = d.readUnsignedByte();
                        d.readUnsignedByte();
                        e.keyIds = new int[Math.min(k, (size - 4) / 4)];
                        for (int j = 0; j < e.keyIds.length; j++) e.keyIds[j] = d.readInt();
                    }
                    events.add(e);
                }
                if (events.size() > MAX_SCENE_EVENTS) {
                    fail(f, ERR_TOO_MANY);
                    return;
                }
                Scene s = scene(id != 0 ? id : sceneId);
                if (s == null) {
                    if (acc.scenes.size() >= MAX_SCENES) {
                        fail(f, ERR_SCENE_ID_MAX);
                        return;
                    }
                    s = new Scene();
                    s.id = 1;
                    while (scene(s.id) != null) s.id++;
                    s.createTime = created != 0 ? created : GatewayState.nowSec();
                    acc.scenes.add(s);
                }
                s.image = image;
                s.name = name;
                s.events = events;
                b.u8(0).u8(1).u8(s.id).u8(s.events.size()).i32(0);
                sceneDetail(b, s);
                break;
            }
            case 2: {
                Scene s = scene(sceneId);
                if (s == null || s.id <= 4) {
                    fail(f, ERR_SCENE_ID);
                    return;
                }
                acc.scenes.remove(s);
                b.u8(0).u8(2).u8(sceneId).u8(0).i32(0);
                break;
            }
            case 3: {
                Scene s = scene(sceneId);
                if (s == null) {
                    fail(f, ERR_SCENE_ID);
                    return;
                }
                b.u8(0).u8(3).u8(s.id).u8(s.events.size()).i32(0);
                sceneDetail(b, s);
                break;
            }
            case 9: {
                Scene s = scene(sceneId);
                if (s == null) {
                    fail(f, ERR_SCENE_ID);
                    return;
                }
                runScene(s);
                b.u8(0).u8(9).u8(s.id).u8(0).i32(0);
                break;
            }
            default:
                fail(f, ERR_PARAM_INVALID);
                return;
        }
        reply(f, 168, b);
    }

    private static void sceneDetail(Body b, Scene s) {
        b.u8(s.id).u8(s.image).u16(0).i32(s.createTime).z(s.name, 64);
        for (SceneEvent e : s.events) {
            b.u16(e.eventId).u16(0).z(e.name, 64).u16(e.type);
            if (e.type == 1) {
                b.u16(16).i64(e.devSn).u16(e.modeId).u8(e.flag).u8(e.on ? 0 : 1).i32(0);
            } else {
                b.u16(4 + 4 * e.keyIds.length).u16(e.localId).u8(e.keyIds.length).u8(0);
                for (int k : e.keyIds) b.i32(k);
            }
        }
    }

    /** Runs a scene's events: switches plugs, arms or disarms, sends IR keys; marks it last run. */
    private void runScene(Scene s) {
        for (SceneEvent e : s.events) {
            if (e.type == 1) {
                Device d = state.visibleDevice(acc, e.devSn);
                if (e.modeId == 282) {
                    acc.armed = e.on;
                } else if (d != null && d.plug != null && state.status(acc, d) == ST_ONLINE) {
                    state.evalPlug(d);
                    d.plug.on = e.on;
                }
            } else if (e.type == 2) {
                Remote r = state.remote(acc, e.localId);
                if (r == null) continue;
                // Keys sent by a scene are only appended as text records to state.sentCodes, and
                // nothing is transmitted. Ids from 0x20000000 to 0x20000000 + 300 are skipped, and
                // keys 0 and 1 of a devType 134 remote change the armed flag instead.
                for (int k : e.keyIds) {
                    if (k >= 0x20000000 && k <= 0x20000000 + 300) continue; // a delay step, no code
                    if (r.devType == 134 && (k == 0 || k == 1)) acc.armed = k == 0; // an alarm sensor: 0 arms, 1 disarms
                    else state.sentCodes.add(codeRecord(r, k, codeOf(r, k)));
                }
            }
        }
        for (Scene o : acc.scenes) o.flag &= ~1;
        s.flag |= 1;
    }

    /* ------------------------------------------------------------------ remotes */

    private static byte[] codeOf(Remote r, int keyId) {
        Key k = r.key(keyId);
        if (k != null && k.valid && k.code != null) return k.code;
        // A code from the IR library: the library set (ir_id) and the key select it.
        return new Body().u8(0x49).i32(r.irId).i32(keyId).toBytes();
    }

    private static String codeRecord(Remote r, int keyId, byte[] code) {
        return "remote " + r.localId + " key " + keyId + " code " + GatewayWire.hex(code);
    }

    private void remoteRecord(Body b, Remote r, int version, boolean withStates) {
        b.u16(r.localId).u8(r.devType).u8(r.areaId).i32(r.ability).i32(r.irId).i32(r.factoryId).i32(r.timeStamp)
                .z(r.name, 64).u8(r.irAddr).u8(r.alarmFlag).u8(0).u8(r.states.size());
        if (version == 1) b.i64(r.bindSn).z(r.modelName, 32);
        if (withStates) for (Map.Entry<Integer, Integer> e : r.states.entrySet()) b.u16(e.getKey()).u16(e.getValue());
    }

    private void remoteConfig(Frame f) throws IOException {
        if (!master(f)) return;
        DataInputStream in = f.in();
        in.readInt();
        int action = in.readUnsignedByte();
        int version = in.readUnsignedByte();
        int count = in.readUnsignedShort();
        Body b = new Body();
        if (action == 0) {
            b.i32(0).u8(0).u8(version).u16(acc.remotes.size());
            for (Remote r : acc.remotes) remoteRecord(b, r, version, true);
            reply(f, 133, b);
            return;
        }
        if (count < 1) {
            fail(f, ERR_PARAM_INVALID);
            return;
        }
        Remote q = new Remote();
        q.localId = in.readUnsignedShort();
        q.devType = in.readUnsignedByte();
        q.areaId = in.readUnsignedByte();
        q.ability = in.readInt();
        q.irId = in.readInt();
        q.factoryId = in.readInt();
        q.timeStamp = in.readInt();
        q.name = GatewayWire.z(in, 64);
        q.irAddr = in.readUnsignedByte();
        q.alarmFlag = in.readUnsignedByte();
        in.readUnsignedByte();
        int ns = in.readUnsignedByte();
        if (version == 1) {
            q.bindSn = in.readLong();
            q.modelName = GatewayWire.z(in, 32);
        }
        for (int i = 0; i < ns; i++) q.states.put(in.readUnsignedShort(), in.readUnsignedShort());
        final Remote r;
        switch (action) {
            case 1:
                if (acc.remotes.size() >= MAX_REMOTES) {
                    b.i32(ERR_REMOTE_LIMIT);
                    reply(f, 133, b);
                    return;
                }
                r = q;
                r.localId = 1;
                while (state.remote(acc, r.localId) != null) r.localId = r.localId + 1;
                if (r.timeStamp == 0) r.timeStamp = GatewayState.nowSec();
                acc.remotes.add(r);
                placeInArea(r);
                break;
            case 2:
                r = state.remote(acc, q.localId);
                if (r == null) {
                    reply(f, 133, b.i32(ERR_REMOTE_ID_INVALID).u8(action).u8(version).u16(0));
                    return;
                }
                r.devType = q.devType;
                r.ability = q.ability;
                r.irId = q.irId;
                // A TV, set-top box or air conditioner given a code set of the IR library has its codes (bit 2).
                if (r.irId != 0 && r.devType >= 1 && r.devType <= 3) r.ability |= 2;
                r.factoryId = q.factoryId;
                if (q.timeStamp != 0) r.timeStamp = q.timeStamp;
                r.name = q.name;
                r.irAddr = q.irAddr;
                r.alarmFlag = q.alarmFlag;
                if (version == 1) {
                    r.bindSn = q.bindSn;
                    r.modelName = q.modelName;
                }
                r.states.putAll(q.states);
                // area 0 leaves the remote where it is (code matching saves with area 0)
                if (q.areaId != 0 && q.areaId != r.areaId) {
                    for (Area a : acc.areas) a.items.removeIf(it -> it.type == 2 && it.localId == r.localId);
                    r.areaId = q.areaId;
                    placeInArea(r);
                }
                break;
            case 3:
                r = state.remote(acc, q.localId);
                if (r == null) {
                    reply(f, 133, b.i32(ERR_REMOTE_ID_INVALID).u8(action).u8(version).u16(0));
                    return;
                }
                acc.remotes.remove(r);
                for (Area a : acc.areas) a.items.removeIf(it -> it.type == 2 && it.localId == r.localId);
                acc.sensorPhones.remove(r.localId);
                break;
            default:
                fail(f, ERR_PARAM_INVALID);
                return;
        }
        b.i32(0).u8(action).u8(version).u16(1);
        // Version 1 records of an add answer are read without their states.
        remoteRecord(b, r, version, !(version == 1 && action == 1));
        reply(f, 133, b);
    }

    private void placeInArea(Remote r) {
        Area a = area(r.areaId);
        if (a == null) {
            r.areaId = 0;
            return;
        }
        AreaItem it = new AreaItem();
        it.type = 2;
        it.localId = r.localId;
        a.items.add(it);
    }

    private Remote needRemote(Frame f, int localId, int cmd, Body errBody) {
        Remote r = state.remote(acc, localId);
        if (r == null) reply(f, cmd, errBody);
        return r;
    }

    private void remoteKeyConfig(Frame f) throws IOException {
        if (!master(f)) return;
        DataInputStream in = f.in();
        in.readInt();
        int action = in.readUnsignedByte();
        in.readUnsignedByte();
        int localId = in.readUnsignedShort();
        Remote r = needRemote(f, localId, 134, new Body().i32(ERR_REMOTE_ID_INVALID).u8(action).u8(0).u16(localId));
        if (r == null) return;
        Body b = new Body();
        if (action == 0) {
            b.i32(0).u8(0).u8(r.keys.size()).u16(localId);
            for (Key k : r.keys) keyRecord(b, k);
            reply(f, 134, b);
            return;
        }
        int keyId = in.readInt();
        boolean valid = in.readUnsignedByte() != 0;
        in.readUnsignedByte();
        in.readUnsignedShort();
        String name = GatewayWire.z(in, 64);
        Key k = r.key(keyId);
        switch (action) {
            case 1:
                if (k == null) {
                    if (r.keys.size() >= MAX_KEYS) {
                        reply(f, 134, b.i32(ERR_TOO_MANY).u8(action).u8(0).u16(localId));
                        return;
                    }
                    k = new Key();
                    if (keyId == 0) {
                        keyId = 1;
                        while (r.key(keyId) != null) keyId++;
                    }
                    k.keyId = keyId;
                    r.keys.add(k);
                }
                k.name = name;
                k.valid = valid;
                break;
            case 2:
                if (k == null) {
                    reply(f, 134, b.i32(ERR_REMOTE_KEY_ID_INVALID).u8(action).u8(0).u16(localId));
                    return;
                }
                // a modify renames the key; its learned code and valid state stay (learning sets them)
                k.name = name;
                break;
            case 3:
                if (k == null) {
                    reply(f, 134, b.i32(ERR_REMOTE_KEY_ID_INVALID).u8(action).u8(0).u16(localId));
                    return;
                }
                r.keys.remove(k);
                break;
            default:
                fail(f, ERR_PARAM_INVALID);
                return;
        }
        b.i32(0).u8(action).u8(1).u16(localId);
        keyRecord(b, k);
        reply(f, 134, b);
    }

    private static void keyRecord(Body b, Key k) {
        b.i32(k.keyId).u8(k.valid ? 1 : 0).zeros(3).z(k.name == null ? "" : k.name, 64);
    }

    private void codeReply(Frame f, int err, int action, int timeout, int localId, int keyId, int codeType, int codeLen, byte[] code) {
        Body b = new Body().i32(err).u8(action).u8(timeout).u16(localId).i32(keyId).u16(codeType).u16(codeLen);
        if (code != null) b.bytes(code);
        reply(f, 135, b);
    }

    /** The code the gateway captures for a key: pulse setting and key select the pattern. */
    static byte[] captureCode(Remote r, int keyId) {
        // This stub captures no infrared signal. It fills 24 bytes from a Random seeded by the
        // local id, key id and pulse setting, so the same key and pulse always give the same code.
        // It then overwrites the first four bytes with 0x26 and those three values.
        Random g = new Random(r.localId * 7919L + keyId * 31L + r.pulse);
        byte[] code = new byte[24];
        g.nextBytes(code);
        code[0] = 0x26;
        code[1] = (byte) r.localId;
        code[2] = (byte) keyId;
        code[3] = (byte) r.pulse;
        return code;
    }

    /** Maximum pulse index (action 10) and tuning steps (action 8). */
    static final int MAX_PULSE = 3, MAX_TUNING = 10;

    private void remoteCode(Frame f) throws IOException {
        if (!master(f)) return;
        DataInputStream in = f.in();
        int errField = in.readInt();
        int action = in.readUnsignedByte();
        int timeout = in.readUnsignedByte();
        int localId = in.readUnsignedShort();
        int keyId = in.readInt();
        int codeType = in.readUnsignedShort();
        int codeLen = in.readUnsignedShort();
        Remote r = state.remote(acc, localId);
        if (r == null) {
            codeReply(f, ERR_REMOTE_ID_INVALID, action, timeout, localId, keyId, 0, 0, null);
            return;
        }
        switch (action) {
            case 0:
                if (!server.startLearn(this, f, acc, r, keyId)) {
                    codeReply(f, ERR_REMOTE_BUSY, action, timeout, localId, keyId, 0, 0, null);
                    return;
                }
                codeReply(f, 0, 0, 30, localId, keyId, 0, 0, null);
                return;
            case 6:
                server.stopLearn(acc);
                codeReply(f, 0, 6, 0, localId, keyId, 0, 0, null);
                return;
            case 7: {
                byte[] code = captureCode(r, keyId);
                server.lastLearned.put(acc.sn, code);
                codeReply(f, 0, 7, 0, localId, keyId, 1, code.length, code);
                return;
            }
            case 1:
            case 3: {
                byte[] code = readN(in, Math.min(codeLen, in.available()));
                if (code.length == 0) {
                    codeReply(f, ERR_LEARN_FAILED, action, timeout, localId, keyId, 0, 0, null);
                    return;
                }
                Key k = r.key(keyId);
                if (k == null) {
                    k = new Key();
                    k.keyId = keyId;
                    k.name = "Key " + keyId;
                    r.keys.add(k);
                }
                k.code = code;
                k.codeType = codeType;
                k.valid = true;
                if ((r.ability & 2) == 0 && r.devType != 254) r.ability |= 2;
                codeReply(f, 0, action, timeout, localId, keyId, codeType, code.length, code);
                return;
            }
            case 4: {
                byte[] code = readN(in, Math.min(codeLen, in.available()));
                if (code.length == 0) code = codeOf(r, keyId);
                state.sentCodes.add(codeRecord(r, keyId, code));
                // The reply carries the code sent, which the screens save after a try.
                codeReply(f, 0, 4, timeout, localId, keyId, codeType, code.length, code);
                return;
            }
            case 8: {
                byte[] base = server.lastLearned.get(acc.sn);
                if (base == null) base = codeOf(r, keyId);
                codeReply(f, 0, 8, MAX_TUNING, localId, keyId, 1, base.length, base);
                return;
            }
            case 9: {
                byte[] base = server.lastLearned.get(acc.sn);
                if (base == null) base = codeOf(r, keyId);
                byte[] tuned = base.clone();
                for (int i = 4; i < tuned.length; i++) tuned[i] = (byte) (tuned[i] + errField);
                codeReply(f, 0, 9, timeout, localId, keyId, 1, tuned.length, tuned);
                return;
            }
            case 10:
                if (timeout == 0) {
                    byte[] pulses = new byte[r.pulse];
                    for (int i = 0; i < pulses.length; i++) pulses[i] = (byte) i;
                    codeReply(f, 0, 10, 0, localId, keyId, MAX_PULSE, r.pulse, pulses);
                } else {
                    if (codeLen > MAX_PULSE) {
                        codeReply(f, ERR_PARAM_INVALID, 10, timeout, localId, keyId, 0, 0, null);
                        return;
                    }
                    r.pulse = codeLen;
                    codeReply(f, 0, 10, 1, localId, keyId, 0, 0, null);
                }
                return;
            default:
                codeReply(f, ERR_PARAM_INVALID, action, timeout, localId, keyId, 0, 0, null);
        }
    }

    /** Push of a learned code (action 5) on the learn request's handle. */
    void pushLearned(Frame learnReq, Remote r, int keyId, int codeType, byte[] code) {
        codeReply(learnReq, 0, 5, 0, r.localId, keyId, codeType, code.length, code);
    }

    private void remoteCtrl(Frame f) throws IOException {
        if (!master(f)) return;
        DataInputStream in = f.in();
        in.readInt();
        int keyId = in.readInt();
        int localId = in.readUnsignedShort();
        int repeat = in.readUnsignedByte();
        int n = in.readUnsignedByte();
        Map<Integer, Integer> st = new java.util.LinkedHashMap<>();
        for (int i = 0; i < n; i++) st.put(in.readUnsignedShort(), in.readUnsignedShort());
        Body err = new Body().i32(ERR_REMOTE_ID_INVALID).i32(keyId).u16(localId).u8(repeat).u8(0);
        Remote r = needRemote(f, localId, 136, err);
        if (r == null) return;
        if (r.bindSn != 0) {
            Device rep = state.visibleDevice(acc, r.bindSn);
            if (rep != null && state.status(acc, rep) == ST_OFFLINE) {
                offline(f);
                return;
            }
        }
        Key k = r.key(keyId);
        if ((k == null || !k.valid) && r.irId == 0) {
            reply(f, 136, new Body().i32(ERR_REMOTE_KEY_VALID).i32(keyId).u16(localId).u8(repeat).u8(0));
            return;
        }
        r.states.putAll(st);
        // The code is only logged to state.sentCodes, once plus once per repeat, at most 8 entries
        // in all. For example, repeat 2 gives 3 records and repeat 20 gives 8. No emitter is
        // driven.
        for (int i = 0; i <= repeat && i < 8; i++) state.sentCodes.add(codeRecord(r, keyId, codeOf(r, keyId)));
        Body b = new Body().i32(0).i32(keyId).u16(localId).u8(repeat).u8(r.states.size());
        for (Map.Entry<Integer, Integer> e : r.states.entrySet()) b.u16(e.getKey()).u16(e.getValue());
        reply(f, 136, b);
    }

    private void remoteState(Frame f) throws IOException {
        if (!master(f)) return;
        DataInputStream in = f.in();
        in.readInt();
        int action = in.readUnsignedByte();
        int n = in.readUnsignedByte();
        int localId = in.readUnsignedShort();
        Remote r = needRemote(f, localId, 137, new Body().i32(ERR_REMOTE_ID_INVALID).u8(action).u8(0).u16(localId));
        if (r == null) return;
        for (int i = 0; i < n; i++) r.states.put(in.readUnsignedShort(), in.readUnsignedShort());
        Body b = new Body().i32(0).u8(action).u8(r.states.size()).u16(localId);
        for (Map.Entry<Integer, Integer> e : r.states.entrySet()) b.u16(e.getKey()).u16(e.getValue());
        reply(f, 137, b);
    }

    private void irUrl(Frame f) throws IOException {
        if (!master(f)) return;
        byte[] url = GatewayWire.utf8(state.httpBase + "/cgi-bin/irlist");
        reply(f, 131, new Body().i32(0).i32(state.irDbVersion).i32(url.length).bytes(url));
    }

    /** Tries a code set of the IR library on the gateway's emitter. */
    private void irCtrl(Frame f) throws IOException {
        if (!master(f)) return;
        DataInputStream in = f.in();
        in.readInt();
        int version = in.readInt();
        int irId = in.readInt();
        String name = GatewayWire.z(in, 128);
        // Trying a library code set here only records one text line in state.sentCodes, and the
        // reply is always an empty cmd 132. The library version, id and name are echoed into that
        // line but are not checked.
        state.sentCodes.add("ir library " + irId + " version " + version + " " + name);
        reply(f, 132, new byte[0]);
    }

    /* ------------------------------------------------------------------ alarms */

    static void alarmRecord(Body b, AlarmLog l) {
        byte[] name = concat(GatewayWire.utf8Cut(l.name, 254), new byte[1]);
        byte[] msg = GatewayWire.utf8Cut(l.msg, 255);
        b.i32(l.uuid).i32(l.createTime).i32(l.logTime).u16(l.lastTime).u16(l.type).u16(l.factoryId).u16(l.localId)
                .u8(l.hasVideo).u8(name.length).u8(msg.length).u8(0).bytes(name).bytes(msg);
    }

    /** Body of a 146 answer or push (action 0/6/7) holding these logs. */
    static byte[] alarmBody(int action, List<AlarmLog> logs) {
        Body recs = new Body();
        int n = 0;
        for (AlarmLog l : logs) {
            Body one = new Body();
            alarmRecord(one, l);
            if (recs.size() + one.size() + 8 > GatewayWire.MAX_PARAM) break;
            recs.bytes(one.toBytes());
            n++;
        }
        return new Body().u8(0).u8(action).u16(n).i32(0).bytes(recs.toBytes()).toBytes();
    }

    private void alarmLog(Frame f) throws IOException {
        if (!master(f)) return;
        DataInputStream in = f.in();
        in.readUnsignedByte();
        int action = in.readUnsignedByte();
        switch (action) {
            case 0: {
                in.readUnsignedShort();
                in.readInt();
                int startTime = in.readInt();
                int index = in.readUnsignedShort();
                int want = in.readUnsignedShort();
                List<AlarmLog> sel = new ArrayList<>();
                int i = 0;
                for (AlarmLog l : acc.alarmLogs) {
                    if (l.logTime < startTime) continue;
                    if (i++ < index) continue;
                    if (want > 0 && sel.size() >= want) break;
                    sel.add(l);
                }
                reply(f, 146, alarmBody(0, sel));
                return;
            }
            case 3:
            case 5:
            case 6: {
                int n = in.readUnsignedShort();
                in.readInt();
                List<AlarmLog> hit = new ArrayList<>();
                for (int i = 0; i < n; i++) {
                    int uuid = in.readInt(), created = in.readInt();
                    in.readInt();
                    in.readUnsignedShort();
                    in.readUnsignedShort();
                    int factory = in.readUnsignedShort(), local = in.readUnsignedShort();
                    in.readInt();
                    for (AlarmLog l : acc.alarmLogs) {
                        boolean match = uuid != 0 ? l.uuid == uuid
                                : (l.localId == local && l.factoryId == factory && (created == 0 || l.createTime == created));
                        if (match && !hit.contains(l)) hit.add(l);
                    }
                }
                if (action == 3) {
                    acc.alarmLogs.removeAll(hit);
                    reply(f, 146, new Body().u8(0).u8(3).u16(hit.size()).i32(0));
                } else {
                    for (AlarmLog l : hit) l.read = true;
                    reply(f, 146, action == 5 ? new Body().u8(0).u8(5).u16(hit.size()).i32(0).toBytes() : alarmBody(6, hit));
                }
                return;
            }
            case 4: {
                int n = acc.alarmLogs.size();
                acc.alarmLogs.clear();
                reply(f, 146, new Body().u8(0).u8(4).u16(n).i32(0));
                return;
            }
            case 7: {
                List<AlarmLog> unread = new ArrayList<>();
                for (AlarmLog l : acc.alarmLogs) if (!l.read) unread.add(l);
                reply(f, 146, alarmBody(7, unread));
                return;
            }
            case 8: {
                Body b = new Body().u8(0).u8(8).u16(acc.alarmLogs.size()).i32(0);
                for (AlarmLog l : acc.alarmLogs) b.i32(l.uuid);
                reply(f, 146, b);
                return;
            }
            default:
                reply(f, 146, new Body().u8(0).u8(action).u16(0).i32(ERR_PARAM_INVALID));
        }
    }

    private static List<String> readPhones(DataInputStream in, int n) throws IOException {
        List<String> l = new ArrayList<>();
        for (int i = 0; i < n; i++) l.add(GatewayWire.z(in, 16));
        return l;
    }

    private void alarmBindPhone(Frame f) throws IOException {
        if (!master(f)) return;
        DataInputStream in = f.in();
        in.readInt();
        int localId = in.readUnsignedShort();
        int action = in.readUnsignedByte();
        int n = in.readUnsignedByte();
        List<String> phones = readPhones(in, n);
        Body err = new Body().i32(ERR_REMOTE_ID_INVALID).u16(localId).u8(action).u8(0);
        Remote r = needRemote(f, localId, 140, err);
        if (r == null) return;
        if (action != 0) {
            for (String p : phones) {
                if (!acc.alarmPhones.contains(p)) {
                    reply(f, 140, new Body().i32(ERR_ALARM_PHONE_NOT_FOUND).u16(localId).u8(action).u8(0));
                    return;
                }
            }
            acc.sensorPhones.put(localId, new ArrayList<>(phones));
        }
        List<String> bound = acc.sensorPhones.get(localId);
        if (bound == null) bound = new ArrayList<>();
        Body b = new Body().i32(0).u16(localId).u8(action).u8(bound.size());
        for (String p : bound) b.z(p, 16);
        reply(f, 140, b);
    }

    private void alarmConfigPhone(Frame f) throws IOException {
        /* the home keeps one phone book; a camera's SMS list asks for it with the camera's sn */
        if (target(f) == null) return;
        DataInputStream in = f.in();
        in.readInt();
        int action = in.readUnsignedByte();
        int n = in.readUnsignedByte();
        in.readUnsignedShort();
        List<String> phones = readPhones(in, n);
        int err = 0;
        switch (action) {
            case 0:
                break;
            case 1:
                for (String p : phones) if (!p.isEmpty() && !acc.alarmPhones.contains(p)) acc.alarmPhones.add(p);
                break;
            case 2:
                if (phones.size() < 2 || !acc.alarmPhones.contains(phones.get(0))) {
                    err = ERR_ALARM_PHONE_NOT_FOUND;
                    break;
                }
                acc.alarmPhones.set(acc.alarmPhones.indexOf(phones.get(0)), phones.get(1));
                for (List<String> l : acc.sensorPhones.values()) l.replaceAll(p -> p.equals(phones.get(0)) ? phones.get(1) : p);
                break;
            case 3:
                for (String p : phones) {
                    if (!acc.alarmPhones.remove(p)) err = ERR_ALARM_PHONE_NOT_FOUND;
                    for (List<String> l : acc.sensorPhones.values()) l.remove(p);
                }
                break;
            default:
                err = ERR_PARAM_INVALID;
        }
        if (err != 0) {
            reply(f, 143, new Body().i32(err).u8(action).u8(0).u16(0));
            return;
        }
        Body b = new Body().i32(0).u8(action).u8(acc.alarmPhones.size()).u16(0);
        for (String p : acc.alarmPhones) b.z(p, 16);
        reply(f, 143, b);
    }

    /* ------------------------------------------------------------------ plug and timers */

    /** GetPowerInfo: action 0 clears the period counter, any other action only reads. */
    private void powerInfo(Frame f) throws IOException {
        Device d = target(f);
        if (d == null) return;
        DataInputStream in = f.in();
        int version = in.readUnsignedByte();
        int action = in.readUnsignedByte();
        if (d.plug == null) {
            fail(f, ERR_PARAM_INVALID);
            return;
        }
        state.evalPlug(d);
        if (action == 0) {
            d.plug.periodWh = 0;
            d.plug.periodTime = GatewayState.nowSec();
        }
        reply(f, 167, new Body().u8(version).u8(action).u16(0).i32(0)
                .i32((int) d.plug.totalWh).i32((int) d.plug.periodWh).i32(d.plug.periodTime));
    }

    private void plugTimer(Frame f) throws IOException {
        Device d = target(f);
        if (d == null) return;
        if (d.plug == null) {
            fail(f, ERR_PARAM_INVALID);
            return;
        }
        DataInputStream in = f.in();
        int action = in.readUnsignedByte();
        int n = in.readUnsignedByte();
        in.readUnsignedShort();
        in.readInt();
        List<PlugTimer> req = new ArrayList<>();
        for (int i = 0; i < n; i++) {
            PlugTimer t = new PlugTimer();
            t.id = in.readUnsignedByte();
            t.hours = in.readUnsignedByte();
            t.minute = in.readUnsignedByte();
            t.week = in.readUnsignedByte() & 0x7F;
            t.enable = in.readUnsignedByte() != 0;
            in.readUnsignedByte();
            t.last = in.readUnsignedShort();
            in.readInt();
            t.name = GatewayWire.z(in, 64);
            req.add(t);
        }
        state.evalPlug(d);
        for (PlugTimer t : req) {
            PlugTimer old = null;
            for (PlugTimer o : d.plugTimers) if (o.id == t.id) old = o;
            if (action == 1) {
                if (d.plugTimers.size() >= MAX_PLUG_TIMERS) {
                    fail(f, ERR_PLUG_TIMER_LIMIT);
                    return;
                }
                if (t.hours > 23 || t.minute > 59 || t.last > 1440) {
                    fail(f, ERR_PARAM_INVALID);
                    return;
                }
                if (old != null || t.id == 0) {
                    t.id = 1;
                    while (true) {
                        boolean used = false;
                        for (PlugTimer o : d.plugTimers) used |= o.id == t.id;
                        if (!used) break;
                        t.id++;
                    }
                }
                d.plugTimers.add(t);
            } else if (action == 2) {
                if (old == null) {
                    fail(f, ERR_PLUG_TIMER_ID);
                    return;
                }
                d.plugTimers.set(d.plugTimers.indexOf(old), t);
            } else if (action == 3) {
                if (old == null) {
                    fail(f, ERR_PLUG_TIMER_ID);
                    return;
                }
                d.plugTimers.remove(old);
            }
        }
        if (action > 4) {
            fail(f, ERR_PARAM_INVALID);
            return;
        }
        // A list answers with every timer; an add, change or delete with the timers it named
        // (PlugTimerListActivity reads the toggled timer as the first of the reply).
        List<PlugTimer> list = action >= 1 && action <= 3 ? req : d.plugTimers;
        Body b = new Body().u8(action).u8(list.size()).u16(state.nextAction(d)).i32(0);
        for (PlugTimer t : list) {
            b.u8(t.id).u8(t.hours).u8(t.minute).u8(t.week).u8(t.enable ? 1 : 0).u8(0).u16(t.last).i32(0).z(t.name, 64);
        }
        reply(f, 126, b);
    }

    private void recTimer(Frame f) throws IOException {
        Device d = target(f);
        if (d == null) return;
        if (d.camera == null) {
            fail(f, ERR_PARAM_INVALID);
            return;
        }
        DataInputStream in = f.in();
        int action = in.readUnsignedByte();
        int n = in.readUnsignedByte();
        int switchVal = in.readUnsignedByte();
        in.readUnsignedByte();
        in.readInt();
        in.readInt();
        List<RecTimer> req = new ArrayList<>();
        for (int i = 0; i < n; i++) {
            RecTimer t = new RecTimer();
            t.id = in.readUnsignedByte();
            t.wday = in.readUnsignedByte();
            t.hours = in.readUnsignedByte();
            t.minute = in.readUnsignedByte();
            t.stat = in.readUnsignedByte();
            t.itemType = in.readUnsignedByte();
            t.duration = in.readUnsignedShort();
            t.locationTime = in.readInt();
            t.name = GatewayWire.z(in, 64);
            req.add(t);
        }
        int lastId = 0;
        for (RecTimer t : req) {
            RecTimer old = null;
            for (RecTimer o : d.recTimers) if (o.id == t.id) old = o;
            if (action == 1) {
                if (d.recTimers.size() >= MAX_REC_TIMERS) {
                    fail(f, ERR_REC_TIMER_LIMIT);
                    return;
                }
                t.id = 1;
                while (true) {
                    boolean used = false;
                    for (RecTimer o : d.recTimers) used |= o.id == t.id;
                    if (!used) break;
                    t.id++;
                }
                d.recTimers.add(t);
            } else if (action == 2 || action == 3) {
                if (old == null) {
                    fail(f, ERR_REC_TIMER_ID);
                    return;
                }
                if (action == 2) d.recTimers.set(d.recTimers.indexOf(old), t);
                else d.recTimers.remove(old);
            }
            lastId = t.id;
        }
        if (action == 4) d.recSwitch = (switchVal != 0 ? 0x80 : 0) | (d.recSwitch & 0x7F);
        else if (action > 4) {
            fail(f, ERR_PARAM_INVALID);
            return;
        }
        Body b = new Body().u8(action).u8(d.recTimers.size()).u8(d.recSwitch).u8(lastId).i32(nextRecLocation(d)).i32(0);
        for (RecTimer t : d.recTimers) {
            b.u8(t.id).u8(t.wday).u8(t.hours).u8(t.minute).u8(t.stat).u8(t.itemType).u16(t.duration).i32(t.locationTime).z(t.name, 64);
        }
        reply(f, 158, b);
    }

    /** Unix time of the next recording start (UTC, wday bit 0 = Sunday), 0 when none. */
    private static int nextRecLocation(Device d) {
        if ((d.recSwitch & 0x80) == 0) return 0;
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        long now = System.currentTimeMillis();
        long best = 0;
        for (RecTimer t : d.recTimers) {
            for (int day = 0; day < 8; day++) {
                c.setTimeInMillis(now + day * 86400000L);
                if ((t.wday & (1 << (c.get(Calendar.DAY_OF_WEEK) - 1))) == 0) continue;
                c.set(Calendar.HOUR_OF_DAY, t.hours);
                c.set(Calendar.MINUTE, t.minute);
                c.set(Calendar.SECOND, 0);
                c.set(Calendar.MILLISECOND, 0);
                long at = c.getTimeInMillis();
                if (at > now) {
                    if (best == 0 || at < best) best = at;
                    break;
                }
            }
        }
        return (int) (best / 1000);
    }

    /* ------------------------------------------------------------------ health */

    private boolean belter(Frame f) {
        if ((acc.dfflags & 0x08) == 0 || state.devices.get(acc.sn) == null || state.devices.get(acc.sn).module(280) == null) {
            fail(f, ERR_CMD_INVALID);
            return false;
        }
        return true;
    }

    private static void memberRecord(Body b, Member m) {
        b.u16(m.bdYear).u16(m.weight).u8(m.bdMonth).u8(m.height).u8(m.sex).u8(m.career).u8(m.step).u8(m.id)
                .u8(0).u8(m.current ? 1 : 0).zeros(4).z(m.name, 16);
    }

    private void fmQ(Frame f) {
        if (!belter(f)) return;
        Body b = new Body();
        for (Member m : acc.members) memberRecord(b, m);
        reply(f, 119, b);
    }

    /** Family member: action 1 adds (the stand-in picks the id), 2 changes, 3 deletes with the member's measurements. */
    private void fmConfig(Frame f) throws IOException {
        if (!belter(f)) return;
        DataInputStream in = f.in();
        Member q = new Member();
        q.bdYear = in.readUnsignedShort();
        q.weight = in.readUnsignedShort();
        q.bdMonth = in.readUnsignedByte();
        q.height = in.readUnsignedByte();
        q.sex = in.readUnsignedByte();
        q.career = in.readUnsignedByte();
        q.step = in.readUnsignedByte();
        q.id = in.readUnsignedByte();
        int action = in.readUnsignedByte();
        q.current = in.readUnsignedByte() != 0;
        in.readInt();
        q.name = GatewayWire.z(in, 16);
        Member m = null;
        for (Member o : acc.members) if (o.id == q.id) m = o;
        switch (action) {
            case 1:
                if (acc.members.size() >= MAX_MEMBERS) {
                    fail(f, ERR_FM_LIMIT);
                    return;
                }
                q.id = 1;
                while (true) {
                    boolean used = false;
                    for (Member o : acc.members) used |= o.id == q.id;
                    if (!used) break;
                    q.id++;
                }
                acc.members.add(q);
                m = q;
                break;
            case 2:
                if (m == null) {
                    fail(f, ERR_FM_ID);
                    return;
                }
                acc.members.set(acc.members.indexOf(m), q);
                m = q;
                break;
            case 3:
                if (m == null) {
                    fail(f, ERR_FM_ID);
                    return;
                }
                acc.members.remove(m);
                final int gone = m.id;
                acc.measures.removeIf(x -> x.fmId == gone);
                break;
            default:
                fail(f, ERR_PARAM_INVALID);
                return;
        }
        if (m.current && action != 3) for (Member o : acc.members) o.current = o == m;
        Body b = new Body();
        memberRecord(b, m);
        byte[] rec = b.toBytes();
        rec[10] = (byte) action;
        reply(f, 117, rec);
    }

    /**
     * Measurements, newest first: type 0 all kinds, else md_id = type (1 weight, 2 body, 3 blood
     * pressure); begin/end times 0 mean unbounded; count 0 means all.
     */
    private void measureQ(Frame f) throws IOException {
        if (!belter(f)) return;
        DataInputStream in = f.in();
        int begin = in.readInt(), end = in.readInt();
        int fm = in.readUnsignedByte(), type = in.readUnsignedByte(), count = in.readUnsignedByte();
        List<Measure> sel = new ArrayList<>(acc.measures);
        sel.sort((x, y) -> Integer.compare(y.time, x.time));
        Body b = new Body();
        int n = 0;
        for (Measure m : sel) {
            if (fm != 0 && m.fmId != fm) continue;
            if (type != 0 && m.mdId != type) continue;
            if (begin != 0 && m.time < begin) continue;
            if (end != 0 && m.time > end) continue;
            if (count != 0 && n >= count) break;
            if (b.size() + 8 + 5 * m.params.size() > GatewayWire.MAX_PARAM) break;
            b.i32(m.time).u8(m.fmId).u8(m.mdId).u8(m.params.size()).u8(0);
            for (int[] p : m.params) b.i32(p[1]).u8(p[0]);
            n++;
        }
        reply(f, 122, b);
    }

    private void measureDel(Frame f) throws IOException {
        if (!belter(f)) return;
        DataInputStream in = f.in();
        int time = in.readInt();
        int fm = in.readUnsignedByte(), md = in.readUnsignedByte();
        boolean removed = acc.measures.removeIf(m -> m.time == time && m.fmId == fm && m.mdId == md);
        if (!removed) {
            fail(f, ERR_PARAM_INVALID);
            return;
        }
        reply(f, 0, new byte[0]);
    }

    /* ------------------------------------------------------------------ parental control */

    private boolean education(Frame f, long sn) {
        Device host = state.devices.get(acc.sn);
        if (sn != acc.sn && sn != 0) {
            fail(f, ERR_SN_INVALID);
            return false;
        }
        if (host == null || host.module(100) == null) {
            fail(f, ERR_GNET_NONSUPPORT);
            return false;
        }
        return true;
    }

    private String gnetText() {
        GatewayState.Gnet g = acc.gnet;
        StringBuilder sb = new StringBuilder();
        sb.append("green-net\n");
        sb.append("last-modify ").append(g.lastModify).append('\n');
        sb.append("child-password ").append(g.childPwd == null ? "" : g.childPwd).append('\n');
        sb.append(g.enable ? "enable" : "no enable").append('\n');
        sb.append("workday-minute ").append(g.workdayMinute).append('\n');
        sb.append("workday-app ").append(g.workdayApp).append('\n');
        sb.append("weekend-minute ").append(g.weekendMinute).append('\n');
        sb.append("weekend-app ").append(g.weekendApp).append('\n');
        if (g.permitStart != null && g.permitEnd != null) {
            String[] s = g.permitStart.split(":"), e = g.permitEnd.split(":");
            sb.append("permit-time ").append(Integer.parseInt(s[0])).append(' ').append(s[1].equals("00") ? "0" : "30")
                    .append(" to ").append(Integer.parseInt(e[0])).append(' ').append(e[1].equals("00") ? "0" : "30").append('\n');
        }
        for (GatewayState.Host h : g.hosts) {
            sb.append("host ").append(h.type).append(' ').append(h.mac).append(' ').append(h.limit ? "limite" : "unlimite");
            if (h.hostname != null && !h.hostname.isEmpty()) sb.append(' ').append(h.hostname);
            sb.append('\n');
        }
        sb.append(g.other == null ? "" : g.other);
        return sb.toString();
    }

    /** Parses the settings text the app writes (CmdGnet.makeSetGnet). */
    private boolean parseGnet(String text) {
        GatewayState.Gnet g = new GatewayState.Gnet();
        String[] lines = text.split("\n");
        if (lines.length == 0 || !lines[0].trim().equals("green-net")) return false;
        StringBuilder other = new StringBuilder();
        try {
            for (int i = 1; i < lines.length; i++) {
                String l = lines[i].trim();
                String[] t = l.split(" ");
                switch (t[0]) {
                    case "last-modify": g.lastModify = Long.parseLong(t[1]); break;
                    case "child-password": g.childPwd = t.length > 1 ? t[1] : ""; break;
                    case "enable": g.enable = true; break;
                    case "no": g.enable = !l.equals("no enable"); break;
                    case "workday-minute": g.workdayMinute = Integer.parseInt(t[1]); break;
                    case "workday-app": g.workdayApp = t[1]; break;
                    case "weekend-minute": g.weekendMinute = Integer.parseInt(t[1]); break;
                    case "weekend-app": g.weekendApp = t[1]; break;
                    case "permit-time":
                        g.permitStart = Integer.parseInt(t[1]) + ":" + (t[2].equals("0") ? "00" : "30");
                        g.permitEnd = Integer.parseInt(t[4]) + ":" + (t[5].equals("0") ? "00" : "30");
                        break;
                    case "host": {
                        GatewayState.Host h = new GatewayState.Host();
                        h.type = Integer.parseInt(t[1]);
                        h.mac = t[2];
                        h.limit = !t[3].equals("unlimite");
                        h.hostname = t.length > 4 ? t[4] : "";
                        g.hosts.add(h);
                        break;
                    }
                    default:
                        if (!l.isEmpty()) other.append(l).append('\n');
                }
            }
        } catch (RuntimeException e) {
            return false;
        }
        g.other = other.toString();
        acc.gnet = g;
        return true;
    }

    /** cmd 39: sub-type 2 reads (op 1) or writes (op 0) the settings text; sub-type 3 opens the net for a while. */
    private void gnet(Frame f) throws IOException {
        DataInputStream in = f.in();
        long sn = in.readLong();
        in.readInt();
        int sub = in.readUnsignedByte();
        int op = in.readUnsignedByte();
        int len = in.readUnsignedShort();
        String text = new String(readN(in, Math.min(len, in.available())), StandardCharsets.UTF_8);
        if (!education(f, sn)) return;
        if (sub == 2 && op == 1) {
            byte[] t = GatewayWire.utf8(gnetText());
            reply(f, 39, new Body().i64(acc.sn).i32(0).u8(2).u8(1).u16(t.length).bytes(t));
        } else if (sub == 2 && op == 0) {
            if (!parseGnet(text)) {
                fail(f, ERR_PARAM_INVALID);
                return;
            }
            reply(f, 0, new byte[0]);
        } else if (sub == 3) {
            // "open <minutes>[ study][,play][,qq]"
            String[] t = text.trim().split("[ ,]+");
            if (t.length < 2 || !t[0].equals("open")) {
                fail(f, ERR_PARAM_INVALID);
                return;
            }
            int minutes;
            try {
                minutes = Integer.parseInt(t[1]);
            } catch (NumberFormatException e) {
                fail(f, ERR_PARAM_INVALID);
                return;
            }
            List<String> kinds = Arrays.asList(t).subList(2, t.length);
            acc.edu.openUntil = minutes > 0 ? System.currentTimeMillis() + minutes * 60000L : 0;
            acc.edu.study = kinds.contains("study");
            acc.edu.play = kinds.contains("play");
            acc.edu.qq = kinds.contains("qq");
            reply(f, 0, new byte[0]);
        } else {
            fail(f, ERR_PARAM_INVALID);
        }
    }

    private void getStat(Frame f) throws IOException {
        long sn = f.in().readLong();
        if (!education(f, sn)) return;
        Account a = acc;
        byte[] his = hisStat(a).toBytes(), cur = curStat(a).toBytes();
        int curOffset = 16 + his.length;
        int statLen = curOffset + cur.length;
        Body b = new Body().i64(sn).u16(statLen).i32(state.onlineMinutes(a))
                .i32((int) ((System.currentTimeMillis() - a.edu.childOnlineSince) / 60000))
                .u8(a.edu.study ? 1 : 0).u8(a.edu.play ? 1 : 0).u8(a.edu.qq ? 1 : 0).u8(0)
                .u16(remainMinutes(a)).u16(curOffset).bytes(his).bytes(cur);
        reply(f, 23, b);
    }

    /* ------------------------------------------------------------------ service */

    private void serviceDate(Frame f) throws IOException {
        long sn = f.in().readLong();
        if (sn != acc.sn) {
            fail(f, ERR_SN_INVALID);
            return;
        }
        reply(f, 46, new Body().i64(acc.sn).u8(acc.serviceType).z(acc.serviceDate, 20));
    }

    /** A recharge card extends the service date by its months (counted from today if already expired). */
    private void recharge(Frame f) throws IOException {
        DataInputStream in = f.in();
        long sn = in.readLong();
        String card = new String(readN(in, Math.min(16, in.available())), StandardCharsets.UTF_8);
        int result;
        if (sn != acc.sn) {
            result = ERR_CHARGE_SN;
        } else if (!state.rechargeCards.containsKey(card)) {
            result = ERR_CHARGE_PWD;
        } else if (state.rechargeCards.get(card) <= 0) {
            result = ERR_CHARGE_CARD;
        } else {
            try {
                SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd");
                Date until = fmt.parse(acc.serviceDate);
                Calendar c = Calendar.getInstance();
                if (until.getTime() > System.currentTimeMillis()) c.setTime(until);
                c.add(Calendar.MONTH, state.rechargeCards.get(card));
                acc.serviceDate = fmt.format(c.getTime());
                state.rechargeCards.put(card, 0);
                result = 0;
            } catch (java.text.ParseException e) {
                result = ERR_PARAM_INVALID;
            }
        }
        reply(f, 94, new Body().u8(result).z(acc.serviceDate, 20));
    }

    private void clientDebug(Frame f) throws IOException {
        DataInputStream in = f.in();
        int client = in.readUnsignedByte(), major = in.readUnsignedByte(), minor = in.readUnsignedByte();
        in.readUnsignedByte();
        int len = in.readInt();
        byte[] info = readN(in, Math.max(0, Math.min(len, in.available())));
        state.clientDebug.add(GatewayWire.formatSn(acc.sn) + " client " + client + " v" + major + "." + minor + ": "
                + new String(info, StandardCharsets.UTF_8));
        reply(f, 0, new byte[0]);
    }

    /* ------------------------------------------------------------------ camera */

    private Device camera(Frame f) {
        Device d = target(f);
        if (d == null) return null;
        if (d.camera == null) {
            fail(f, ERR_PARAM_INVALID);
            return null;
        }
        return d;
    }

    private void getCamera(Frame f) throws IOException {
        Device d = camera(f);
        if (d == null) return;
        DataInputStream in = f.in();
        in.readInt();
        in.readInt();
        int udpPort = in.readUnsignedShort();
        byte[] body = server.camera().open(this, acc, d, f.handle, udpPort);
        if (body == null) {
            fail(f, ERR_TOO_MANY);
            return;
        }
        reply(f, 63, body);
    }

    private void stopCamera(Frame f) throws IOException {
        Device d = camera(f);
        if (d == null) return;
        int clientId = f.in().readUnsignedByte();
        server.camera().close(this, clientId);
        if (d.camera.talkHolder == clientId) d.camera.talkHolder = 0;
        reply(f, 69, new byte[0]);
    }

    private void setQuality(Frame f) throws IOException {
        Device d = camera(f);
        if (d == null) return;
        int q = f.in().readUnsignedByte();
        d.camera.quality = Math.min(3, q);
        reply(f, 68, new byte[0]);
    }

    private void setQuality2(Frame f) throws IOException {
        Device d = camera(f);
        if (d == null) return;
        DataInputStream in = f.in();
        int quality = in.readUnsignedByte();
        int action = in.readUnsignedByte();
        int custom = in.readUnsignedByte();
        int fps = in.readUnsignedByte();
        int w = in.readUnsignedShort(), h = in.readUnsignedShort();
        GatewayState.Camera c = d.camera;
        if (action != 0) {
            c.quality = Math.min(3, quality);
            if (custom != 0) {
                if (fps > 0) c.fps = Math.min(25, fps);
                if (w > 0 && h > 0) {
                    c.width = Math.min(w, 640);
                    c.height = Math.min(h, 480);
                }
            }
        }
        reply(f, 166, new Body().u8(c.quality).u8(action).u8(custom).u8(c.fps).u16(c.width).u16(c.height).i32(0));
    }

    private void videoRoll(Frame f) throws IOException {
        Device d = camera(f);
        if (d == null) return;
        DataInputStream in = f.in();
        int lr = in.readByte(), ud = in.readByte();
        GatewayState.Camera c = d.camera;
        c.pan = Math.max(-10, Math.min(10, c.pan + Integer.signum(lr)));
        c.tilt = Math.max(-10, Math.min(10, c.tilt + Integer.signum(ud)));
        reply(f, 115, new byte[0]);
    }

    /** Talk slot: one viewer at a time (operate 1 takes it, 0 releases it). */
    private void speek(Frame f) throws IOException {
        Device d = camera(f);
        if (d == null) return;
        DataInputStream in = f.in();
        int clientId = in.readUnsignedByte();
        int operate = in.readUnsignedByte();
        GatewayState.Camera c = d.camera;
        if (operate == 1) {
            if (c.talkHolder != 0 && c.talkHolder != clientId && server.camera().isOpen(c.talkHolder)) {
                reply(f, 200, new Body().i32(ERR_DEV_SYS_BUSY).u8(operate).u8(0).u16(0));
                return;
            }
            c.talkHolder = clientId;
        } else if (c.talkHolder == clientId) {
            c.talkHolder = 0;
        }
        reply(f, 200, new Body().i32(0).u8(operate).u8(60).u16(0));
    }

    /** Action 1 reads, 0 writes: type 1 flips the picture, type 2 sets motion detection. */
    private void videoSonix(Frame f) throws IOException {
        Device d = camera(f);
        if (d == null) return;
        DataInputStream in = f.in();
        int action = in.readUnsignedByte();
        int type = in.readUnsignedByte();
        boolean flip = in.readUnsignedByte() != 0;
        boolean sensitEnable = in.readUnsignedByte() != 0;
        int sensit = in.readInt();
        boolean vcr = in.readUnsignedByte() != 0, msg = in.readUnsignedByte() != 0;
        boolean sms = in.readUnsignedByte() != 0, warn = in.readUnsignedByte() != 0;
        GatewayState.Camera c = d.camera;
        Module m = d.moduleIn(1, 10) != null ? d.moduleIn(1, 10) : d.moduleIn(101, 140);
        int flags = m == null ? 0 : m.flag;
        if ((type == 1 && (flags & 0x2) == 0) || (type == 2 && (flags & 0x4) == 0) || type < 1 || type > 2) {
            fail(f, ERR_CMD_INVALID);
            return;
        }
        if (action == 0) {
            if (type == 1 && flip) c.flip = !c.flip;
            if (type == 2) {
                c.sensitEnable = sensitEnable;
                c.sensit = sensit;
                c.vcr = vcr;
                c.message = msg;
                c.sms = sms;
                c.warning = warn;
            }
        }
        reply(f, 156, new Body().u8(action).u8(type).u8(c.flip ? 1 : 0).u8(c.sensitEnable ? 1 : 0).i32(c.sensit)
                .u8(c.vcr ? 1 : 0).u8(c.message ? 1 : 0).u8(c.sms ? 1 : 0).u8(c.warning ? 1 : 0));
    }

    private void videoAlarmCfg(Frame f) throws IOException {
        Device d = camera(f);
        if (d == null) return;
        DataInputStream in = f.in();
        int action = in.readUnsignedByte();
        int n = in.readUnsignedByte();
        in.readUnsignedShort();
        String msg = GatewayWire.z(in, 64);
        List<String> phones = readPhones(in, n);
        GatewayState.Camera c = d.camera;
        if (action == 1) {
            c.alarmMsg = msg;
            c.alarmPhones = phones;
        }
        Body b = new Body().u8(action).u8(c.alarmPhones.size()).u16(0).z(c.alarmMsg, 64);
        for (String p : c.alarmPhones) b.z(p, 16);
        reply(f, 159, b);
    }
}
