/*
 * Stand-in for the dispatch server and the home gateway the app talks to (the UDP dispatch
 * service on port 1180, the TCP device server, and the cameras' video). One program, state in
 * memory (GatewayState), every answer computed from that state and the request.
 *
 *   GatewayServer s = GatewayServer.start();    // UDP 1180 + a TCP port, both on 127.0.0.1
 *   s.state() ...                               // inspect or change the world (lock it)
 *   s.raiseAlarm(100000000001L, 12);            // a sensor goes off: log + push (cmd 146)
 *   s.stop();                                   // frees every port
 *
 * By hand: mvn -q exec:java -Dexec.classpathScope=test -Dexec.mainClass=com.smarthome.stub.GatewayServer
 * (arguments: [tcpPort] ; -Dgateway.verbose=true logs every frame).
 *
 * Dispatch (cmd 9 -> 10): the user text (12-digit serial or nickname) picks the account; the answer
 * carries its master serial and this machine's device server (127.0.0.1 and the TCP port, which is
 * kept at or below 32767 because the app reads it as a signed short). An unknown user gets cmd 1
 * with GatewayState.ERR_SN_INVALID, a client whose major version is below
 * GatewayState.minClientMajor gets errNo 12.
 */
package com.smarthome.stub;

import com.smarthome.stub.GatewayState.Account;
import com.smarthome.stub.GatewayState.AlarmLog;
import com.smarthome.stub.GatewayState.Remote;
import com.smarthome.stub.GatewayWire.Body;
import com.smarthome.stub.GatewayWire.Frame;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.net.BindException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class GatewayServer {
    public static final int DISPATCH_PORT = 1180;

    private final GatewayState state;
    private final InetAddress bind;
    private final DatagramSocket dispatch;
    private final ServerSocket tcp;
    private final GatewayCamera camera;
    private final List<GatewaySession> sessions = new CopyOnWriteArrayList<>();
    private final List<Thread> threads = new CopyOnWriteArrayList<>();
    private final ScheduledExecutorService timer;
    private final Map<Long, long[]> traffic = new ConcurrentHashMap<>();
    private volatile boolean running = true;
    final boolean verbose = Boolean.getBoolean("gateway.verbose");

    /** A learn request waiting for a signal: the session and the request frame to answer on. */
    private static final class Learn {
        GatewaySession session;
        Frame req;
        Remote remote;
        int keyId;
        long started;
        ScheduledFuture<?> auto;
    }

    private final Map<Long, Learn> learns = new ConcurrentHashMap<>();
    /** Last code each master captured (the base of tuning, CmdRemoteCode actions 8/9). */
    final Map<Long, byte[]> lastLearned = new ConcurrentHashMap<>();

    private GatewayServer(GatewayState state, int dispatchPort, int tcpPort) throws IOException {
        this.state = state;
        this.bind = InetAddress.getByName("127.0.0.1");
        this.dispatch = new DatagramSocket(null);
        DatagramSocket d = dispatch;
        ServerSocket t = null;
        GatewayCamera c = null;
        try {
            d.bind(new InetSocketAddress(bind, dispatchPort));
            t = openTcp(tcpPort);
            c = new GatewayCamera(this, bind);
        } catch (IOException | RuntimeException e) {
            d.close();
            if (t != null) t.close();
            throw e;
        }
        this.tcp = t;
        this.camera = c;
        this.timer = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread th = new Thread(r, "gateway-timer");
            th.setDaemon(true);
            return th;
        });
        spawn("gateway-dispatch", this::dispatchLoop);
        spawn("gateway-accept", this::acceptLoop);
    }

    /** A TCP port the app can read as a signed short: the given one, or a free one in 20000..32767. */
    private ServerSocket openTcp(int port) throws IOException {
        if (port > 0) {
            ServerSocket s = new ServerSocket();
            s.setReuseAddress(true);
            s.bind(new InetSocketAddress(bind, port));
            return s;
        }
        Random r = new Random();
        IOException last = null;
        for (int i = 0; i < 200; i++) {
            ServerSocket s = new ServerSocket();
            try {
                s.setReuseAddress(true);
                s.bind(new InetSocketAddress(bind, 20000 + r.nextInt(12768)));
                return s;
            } catch (BindException e) {
                s.close();
                last = e;
            }
        }
        throw last;
    }

    /** Starts with the seeded state on UDP 1180 and a free TCP port. */
    public static GatewayServer start() throws IOException {
        return start(GatewayState.seeded(), DISPATCH_PORT, 0);
    }

    public static GatewayServer start(GatewayState state) throws IOException {
        return start(state, DISPATCH_PORT, 0);
    }

    public static GatewayServer start(GatewayState state, int dispatchPort, int tcpPort) throws IOException {
        return new GatewayServer(state, dispatchPort, tcpPort);
    }

    public GatewayState state() {
        return state;
    }

    public int dispatchPort() {
        return dispatch.getLocalPort();
    }

    public int tcpPort() {
        return tcp.getLocalPort();
    }

    public GatewayCamera camera() {
        return camera;
    }

    /** Live sessions (logged in or not). */
    public List<GatewaySession> sessions() {
        return Collections.unmodifiableList(new ArrayList<>(sessions));
    }

    /** Stops everything and frees the ports; safe to call twice. */
    public void stop() {
        if (!running) return;
        running = false;
        dispatch.close();
        try {
            tcp.close();
        } catch (IOException ignored) {
        }
        for (GatewaySession s : sessions) s.close();
        camera.shutdown();
        timer.shutdownNow();
        for (Thread t : threads) {
            try {
                t.join(2000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    private void spawn(String name, Runnable r) {
        Thread t = new Thread(r, name);
        t.setDaemon(true);
        threads.add(t);
        t.start();
    }

    /* ------------------------------------------------------------------ UDP dispatch */

    private void dispatchLoop() {
        byte[] buf = new byte[2048];
        while (running) {
            DatagramPacket p = new DatagramPacket(buf, buf.length);
            try {
                dispatch.receive(p);
            } catch (IOException e) {
                if (!running) return;
                continue;
            }
            byte[] answer;
            try {
                answer = dispatchAnswer(new DataInputStream(new ByteArrayInputStream(p.getData(), 0, p.getLength())));
            } catch (IOException e) {
                answer = dispatchFail(0, GatewayState.ERR_PARAM_INVALID);
            }
            try {
                dispatch.send(new DatagramPacket(answer, answer.length, p.getSocketAddress()));
            } catch (IOException ignored) {
            }
        }
    }

    private byte[] dispatchFail(int handle, int errNo) {
        return GatewayWire.frame(1, GatewayWire.ROLE_DISPATCH, 1, handle, 0, 0, new Body().i32(errNo).toBytes());
    }

    private byte[] dispatchAnswer(DataInputStream in) throws IOException {
        Frame f = GatewayWire.readHead(in);
        if (f.cmd != 9 || f.len < 18) return dispatchFail(f.handle, GatewayState.ERR_PARAM_INVALID);
        String user = GatewayWire.z(in, 16).replace(" ", "");
        int major = in.readUnsignedByte();
        in.readUnsignedByte();
        if (verbose) System.out.println("gateway: dispatch query for '" + user + "' v" + major);
        synchronized (state) {
            if (major < state.minClientMajor) return dispatchFail(f.handle, GatewayState.ERR_CLIENT_VER);
            Account a = state.accountByLogin(user);
            if (a == null) return dispatchFail(f.handle, GatewayState.ERR_SN_INVALID);
            String[] newest = a.versions.getOrDefault(3, "1.0").split("\\.");
            int nMajor = parse(newest, 0), nMinor = parse(newest, 1);
            Body b = new Body().i64(a.sn).i32(1).i32(GatewayWire.ipToInt(bind)).u16(tcpPort())
                    .u8(nMajor).u8(nMinor).u16(0);
            return GatewayWire.frame(1, GatewayWire.ROLE_DISPATCH, 10, f.handle, 0, 0, b.toBytes());
        }
    }

    private static int parse(String[] p, int i) {
        try {
            return i < p.length ? Integer.parseInt(p[i]) : 0;
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /* ------------------------------------------------------------------ TCP device server */

    private void acceptLoop() {
        while (running) {
            Socket s;
            try {
                s = tcp.accept();
            } catch (IOException e) {
                if (!running) return;
                continue;
            }
            try {
                s.setTcpNoDelay(true);
                GatewaySession session = new GatewaySession(this, s);
                sessions.add(session);
                spawn("gateway-session-" + s.getPort(), session);
            } catch (IOException e) {
                try {
                    s.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    void sessionClosed(GatewaySession s) {
        sessions.remove(s);
        camera.closeAll(s);
        Account a = s.account();
        if (a != null) {
            long[] t = traffic.computeIfAbsent(a.sn, k -> new long[2]);
            synchronized (t) {
                t[0] += s.rxBytes;
                t[1] += s.txBytes;
            }
        }
        for (Map.Entry<Long, Learn> e : learns.entrySet()) {
            if (e.getValue().session == s) stopLearn(e.getKey());
        }
    }

    /** Bytes received from the app by a master's sessions, closed and live. */
    long trafficRx(Account a) {
        long[] t = traffic.get(a.sn);
        long n = t == null ? 0 : t[0];
        for (GatewaySession s : sessions) if (s.account() == a) n += s.rxBytes;
        return n;
    }

    long trafficTx(Account a) {
        long[] t = traffic.get(a.sn);
        long n = t == null ? 0 : t[1];
        for (GatewaySession s : sessions) if (s.account() == a) n += s.txBytes;
        return n;
    }

    /* ------------------------------------------------------------------ pushes */

    /**
     * A sensor of master goes off: the alarm is logged (GatewayState.addAlarm, with the SMS to
     * its bound phones) and pushed to every session logged in to that master as cmd 146 with
     * handle 0. Returns the log, or null for an unknown master.
     */
    public AlarmLog raiseAlarm(long master, int localId) {
        return raiseAlarm(master, localId, 0, null, null);
    }

    public AlarmLog raiseAlarm(long master, int localId, int factoryId, String name, String msg) {
        synchronized (state) {
            Account a = state.account(master);
            if (a == null) return null;
            AlarmLog l = state.addAlarm(a, localId, factoryId, name, msg);
            pushAlarm(a, l);
            return l;
        }
    }

    /** Pushes one log (cmd 146, handle 0, action 0) to the master's sessions. */
    public void pushAlarm(Account a, AlarmLog l) {
        byte[] body = GatewaySession.alarmBody(0, Collections.singletonList(l));
        byte[] frame = GatewayWire.frame(2, GatewayWire.ROLE_DEVICE, 146, 0, 0, a.sn, body);
        for (GatewaySession s : sessions) if (s.account() == a) s.send(frame);
    }

    /* ------------------------------------------------------------------ IR learning */

    /** Registers a learn request; false when another viewer is learning on the same gateway. */
    boolean startLearn(GatewaySession s, Frame req, Account a, Remote r, int keyId) {
        Learn old = learns.get(a.sn);
        if (old != null && old.session != s && !old.session.isClosed()
                && System.currentTimeMillis() - old.started < 30000) {
            return false;
        }
        stopLearn(a.sn);
        Learn l = new Learn();
        l.session = s;
        l.req = req;
        l.remote = r;
        l.keyId = keyId;
        l.started = System.currentTimeMillis();
        learns.put(a.sn, l);
        long delay = state.autoLearnMillis;
        if (delay >= 0) {
            final long master = a.sn;
            l.auto = timer.schedule(() -> {
                synchronized (state) {
                    Learn cur = learns.get(master);
                    if (cur == l) irSignal(master, 1, GatewaySession.captureCode(l.remote, l.keyId));
                }
            }, delay, TimeUnit.MILLISECONDS);
        }
        return true;
    }

    void stopLearn(long master) {
        Learn l = learns.remove(master);
        if (l != null && l.auto != null) l.auto.cancel(false);
    }

    void stopLearn(Account a) {
        stopLearn(a.sn);
    }

    /**
     * A remote's button is pressed in front of the master's gateway while it is learning: the
     * code is pushed to the learning session (CmdRemoteCode action 5 on its handle). Returns false
     * when nobody is learning (or the 30 s learn window has passed).
     */
    public boolean irSignal(long master, int codeType, byte[] code) {
        synchronized (state) {
            Learn l = learns.get(master);
            if (l == null || l.session.isClosed() || System.currentTimeMillis() - l.started > 30000) {
                stopLearn(master);
                return false;
            }
            stopLearn(master);
            lastLearned.put(master, code.clone());
            l.session.pushLearned(l.req, l.remote, l.keyId, codeType, code);
            return true;
        }
    }

    /* ------------------------------------------------------------------ by hand */

    public static void main(String[] args) throws Exception {
        int tcpPort = args.length > 0 ? Integer.parseInt(args[0]) : 0;
        GatewayState st = GatewayState.seeded();
        GatewayServer s;
        try {
            s = start(st, DISPATCH_PORT, tcpPort);
        } catch (SocketException e) {
            System.err.println("gateway: cannot bind UDP " + DISPATCH_PORT + " or the TCP port: " + e.getMessage());
            System.exit(1);
            return;
        }
        final GatewayServer srv = s;
        Runtime.getRuntime().addShutdownHook(new Thread(srv::stop));
        System.out.println("gateway: dispatch udp 127.0.0.1:" + s.dispatchPort() + ", device server tcp 127.0.0.1:"
                + s.tcpPort() + ", camera udp 127.0.0.1:" + s.camera().port());
        synchronized (st) {
            for (Account a : st.accounts.values()) {
                System.out.println("gateway: account " + GatewayWire.formatSn(a.sn) + " (nickname " + a.nickname + ")");
            }
        }
        Thread.currentThread().join();
    }
}
