/*
 * Stand-in for the dispatch server and home gateway: the in-memory state that every answer of
 * GatewayServer is computed from. Accounts (a master gateway each, with password digest,
 * nickname, service date), the devices they see (host, slaves, unbound neighbours), modules,
 * remotes with keys and learned codes, areas, scenes, alarm logs and phone books, shared devices,
 * plug and recording timers, health members and measurements, parental-control settings and
 * usage statistics. Tests read and change it directly; lock it (synchronized on the state)
 * while doing so, the server threads do the same.
 */
package com.smarthome.stub;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

public class GatewayState {
    /*
     * Error numbers the stand-in sends (cmd 1 bodies and the err fields of replies). They follow
     * the code -> text map of the app's DsProtocol.initErrMap; the app itself acts on 12
     * (dispatch: client too old), 42 (in a cmd 142 body: device offline) and 3 (wrong password).
     */
    public static final int ERR_PASSWORD_INVALID = 3;
    public static final int ERR_SN_INVALID = 6;
    public static final int ERR_NICKNAME_INVALID = 7;
    public static final int ERR_CMD_INVALID = 8;
    public static final int ERR_PARAM_INVALID = 9;
    public static final int ERR_CLIENT_VER = 12;
    public static final int ERR_NICKNAME_CONFLICT = 15;
    public static final int ERR_NICKNAME_TOOLONG = 16;
    public static final int ERR_TOO_MANY = 22;
    public static final int ERR_GNET_NONSUPPORT = 27;
    public static final int ERR_CHARGE_SN = 29;
    public static final int ERR_CHARGE_PWD = 30;
    public static final int ERR_CHARGE_CARD = 31;
    public static final int ERR_DEV_SYS_BUSY = 34;
    public static final int ERR_FM_ID = 35;
    public static final int ERR_FM_LIMIT = 36;
    public static final int ERR_PLUG_TIMER_LIMIT = 37;
    public static final int ERR_PLUG_TIMER_ID = 38;
    public static final int ERR_REMOTE_LIMIT = 39;
    public static final int ERR_REMOTE_ID_INVALID = 41;
    public static final int ERR_DEV_OFFLINE = 42;
    public static final int ERR_REMOTE_KEY_ID_INVALID = 43;
    public static final int ERR_REMOTE_BUSY = 44;
    public static final int ERR_REMOTE_KEY_VALID = 45;
    public static final int ERR_LEARN_FAILED = 46;
    public static final int ERR_ALARM_PHONE_NOT_FOUND = 50;
    public static final int ERR_REC_TIMER_LIMIT = 54;
    public static final int ERR_REC_TIMER_ID = 57;
    public static final int ERR_SCENE_ID = 67;
    public static final int ERR_SCENE_ID_MAX = 70;

    /** Device status values of the slave list. */
    public static final int ST_UNBOUND = 0, ST_BINDING = 1, ST_ONLINE = 2, ST_OFFLINE = 3;

    public static final int MAX_AREAS = 32, MAX_SCENES = 32, MAX_SCENE_EVENTS = 32, MAX_PLUG_TIMERS = 31,
            MAX_REC_TIMERS = 31, MAX_REMOTES = 64, MAX_KEYS = 64, MAX_MEMBERS = 8;

    public static class Module {
        public int id;
        public int flag;
        public String name;

        public Module(int id, int flag, String name) {
            this.id = id;
            this.flag = flag;
            this.name = name;
        }
    }

    public static class Plug {
        public boolean on;
        public int volts = 220;
        /** Load current while on, in 0.1 A. */
        public int loadDeciAmp = 5;
        public int ambientC = 26;
        public double totalWh;
        public double periodWh;
        /** Unix seconds of the last clearing of the period counter, 0 = never. */
        public int periodTime;
        public long lastEval = System.currentTimeMillis();

        public int currentDeciAmp() {
            return on ? loadDeciAmp : 0;
        }

        public int tempC() {
            return ambientC + (on ? loadDeciAmp / 2 : 0);
        }
    }

    public static class PlugTimer {
        public int id, hours, minute, week, last;
        public boolean enable;
        public String name;
    }

    public static class RecTimer {
        public int id, wday, hours, minute, stat, itemType, duration, locationTime;
        public String name;
    }

    public static class Camera {
        public int quality = 1;
        public int fps = 5;
        public int width = 320, height = 240;
        public boolean flip;
        public boolean sensitEnable;
        public int sensit = 10;
        public boolean vcr, message, sms, warning;
        /**
         * encrypt code sent in SYN_A: 0 plain JPEG, 1 AES JPEG (both with the 4-byte frame head),
         * -128 plain JPEG, -127/-126 AES JPEG, -125..-123 AES H.264 (12-byte frame head;
         * -124/-123 with audio). See GatewayCamera.
         */
        public int encrypt;
        /** Offers a direct address (MT_VIDEO_IP_LIST), answers its probes and serves video over TCP. */
        public boolean direct;
        /** Frequency of the tone the microphone of a -124/-123 camera hears. */
        public int toneHz = 440;
        /** Talk samples received from the viewer holding the talk slot, and probes answered. */
        public int talkSamples, probes;
        /** Pan and tilt position, moved by CmdVideoRoll and by PTZ on the camera channel, range -10..10. */
        public int pan, tilt;
        public String alarmMsg = "";
        public List<String> alarmPhones = new ArrayList<>();
        /** clientId of the viewer holding the talk slot, 0 = free. */
        public int talkHolder;
        public int frames;
    }

    public static class Device {
        public long sn;
        public int type = 5;
        public int subType;
        public String name;
        public byte[] pwdMd5;
        public int ip;
        /** Master that owns the device (0 = nobody), and master on whose network it sits. */
        public long owner, lan;
        public boolean online = true;
        public int bindErrno;
        public long otherMaster;
        public List<Module> modules = new ArrayList<>();
        public Plug plug;
        public Camera camera;
        public List<PlugTimer> plugTimers = new ArrayList<>();
        public List<RecTimer> recTimers = new ArrayList<>();
        /** bit7 switch on/off, low 7 bits status (3 = ready). */
        public int recSwitch = 0x83;
        public long bootTime = System.currentTimeMillis();
        public int rebootCount;
        /** Until this time (ms) a device just bound is listed as binding. */
        public long bindingUntil;

        public Module module(int id) {
            for (Module m : modules) if (m.id == id) return m;
            return null;
        }

        public Module moduleIn(int lo, int hi) {
            for (Module m : modules) if (m.id >= lo && m.id <= hi) return m;
            return null;
        }
    }

    public static class Key {
        public int keyId;
        public boolean valid;
        public String name;
        public int codeType;
        public byte[] code;
    }

    public static class Remote {
        public int localId, devType, areaId, ability, irId, factoryId, timeStamp, irAddr, alarmFlag;
        public String name;
        public long bindSn;
        public String modelName = "";
        public LinkedHashMap<Integer, Integer> states = new LinkedHashMap<>();
        public List<Key> keys = new ArrayList<>();
        /** Pulse index chosen through CmdRemoteCode action 10. */
        public int pulse;

        public Key key(int keyId) {
            for (Key k : keys) if (k.keyId == keyId) return k;
            return null;
        }
    }

    public static class AreaItem {
        /** 1 = device (sn), 2 = remote appliance (localId). */
        public int type;
        public long sn;
        public int localId;
    }

    public static class Area {
        public int id, image, flag, createTime;
        public String name;
        public List<AreaItem> items = new ArrayList<>();
    }

    public static class SceneEvent {
        public int eventId;
        public String name;
        /** 1 = switch a device (devSn, modeId, flag, on), 2 = send IR keys (localId, keyIds). */
        public int type;
        public long devSn;
        public int modeId, flag;
        public boolean on;
        public int localId;
        public int[] keyIds = new int[0];
    }

    public static class Scene {
        public int id, image, flag, createTime;
        public String name;
        public List<SceneEvent> events = new ArrayList<>();
    }

    public static class AlarmLog {
        public int uuid, createTime, logTime, lastTime, type, factoryId, localId, hasVideo;
        public String name, msg;
        public boolean read;
    }

    public static class Shared {
        public long sn;
        public int type, shareCount, province, town, category;
        public String name, desc;
    }

    /** A family member of the health device: weight in tenths of a kg, sex 0 man / 1 woman (as the app keeps them). */
    public static class Member {
        public int id, bdYear, weight, bdMonth, height, sex, career, step;
        public boolean current;
        public String name;
    }

    public static class Measure {
        public int time, fmId, mdId;
        /** Each parameter: {type, raw 4-byte value as sent on the wire}. */
        public List<int[]> params = new ArrayList<>();
    }

    public static class Host {
        public int type;
        public String mac;
        public boolean limit;
        public String hostname;
    }

    public static class Gnet {
        public long lastModify;
        public String childPwd = "";
        public boolean enable;
        public int workdayMinute, weekendMinute;
        public String workdayApp = "study", weekendApp = "study";
        /** "H:MM" local times, or null. */
        public String permitStart, permitEnd;
        public List<Host> hosts = new ArrayList<>();
        public String other = "";
    }

    public static class UsageStat {
        public String name;
        public int today, thisWeek, lastWeek;

        public UsageStat(String name, int today, int thisWeek, int lastWeek) {
            this.name = name;
            this.today = today;
            this.thisWeek = thisWeek;
            this.lastWeek = lastWeek;
        }
    }

    public static class Education {
        public long childOnlineSince = System.currentTimeMillis();
        /** Temporary internet: unix ms until which it is open, and the allowed kinds. */
        public long openUntil;
        public boolean study, play, qq;
        public List<UsageStat> history = new ArrayList<>();
        /** Recent use: "address@title" and minutes. */
        public LinkedHashMap<String, Integer> recent = new LinkedHashMap<>();
    }

    public static class LanClient {
        public String ip, mac, name;
        public boolean wireless;
    }

    public static class Iface {
        public String name, ip;
        public boolean connected, wan, ipValid;
        public int mtu = 1500;
        public long rx, tx;
    }

    public static class Account {
        public long sn;
        public byte[] pwdMd5;
        public String nickname, email;
        public int devtype = 5, devsubtype, dfflags;
        public Map<Integer, String> versions = new LinkedHashMap<>();
        public String vendorId = "1";
        public int serviceType = 1;
        public String serviceDate = "2027-12-31";
        public long bootTime = System.currentTimeMillis();
        public long wanUpTime = System.currentTimeMillis();
        public List<LanClient> clients = new ArrayList<>();
        public List<Iface> ifaces = new ArrayList<>();
        public LinkedHashMap<String, String> wifi = new LinkedHashMap<>();
        public int[] softVersion = {2, 1, 3}, upgradeVersion = {2, 2, 0};
        public int filterDev, filterTotal;
        public String cfgUrl = "";
        public List<Remote> remotes = new ArrayList<>();
        public List<Area> areas = new ArrayList<>();
        public List<Scene> scenes = new ArrayList<>();
        public List<AlarmLog> alarmLogs = new ArrayList<>();
        public int nextUuid = 1;
        public List<String> alarmPhones = new ArrayList<>();
        public Map<Integer, List<String>> sensorPhones = new LinkedHashMap<>();
        public boolean armed;
        public List<Shared> shared = new ArrayList<>();
        public List<Member> members = new ArrayList<>();
        public List<Measure> measures = new ArrayList<>();
        public Gnet gnet = new Gnet();
        public Education edu = new Education();
        public Map<Integer, Integer> oneKey = new LinkedHashMap<>();
    }

    /** Accounts by master serial number, in seeding order. */
    public final Map<Long, Account> accounts = new LinkedHashMap<>();
    /** Every device (hosts too) by serial number. */
    public final Map<Long, Device> devices = new LinkedHashMap<>();
    /** Recharge cards (16-character password) and the months each adds; a card works once. */
    public final Map<String, Integer> rechargeCards = new LinkedHashMap<>();
    /**
     * Base of the URLs the gateway hands out (IR code list: CmdIrUrl, vendor info: MT_VENDOR_URL).
     * The HTTP stand-in routes by path and the test JVM reaches it through its proxy settings, so
     * the vendor cloud's host name serves; tests may put "http://127.0.0.1:PORT" here instead.
     */
    public String httpBase = System.getProperty("gateway.httpBase", "http://www.vendor-cloud.example");
    /** The dispatch server refuses clients whose major version is below this (errNo 12). */
    public int minClientMajor = 0;
    /**
     * After a learn start (CmdRemoteCode action 0) the gateway captures a signal by itself after
     * this many ms; a negative value leaves it to irSignal().
     */
    public long autoLearnMillis = 1500;
    /** How long a device takes to accept a bind (status 1, binding, meanwhile); 0 = at once. */
    public long bindMillis = 0;
    /** Version of the IR code library named by CmdIrUrl (the app refetches the list when it grows). */
    public int irDbVersion = 3;
    /** Codes sent out by the gateway (remote control, scenes, code tests), newest last. */
    public final List<String> sentCodes = new ArrayList<>();
    /** Text messages sent on alarms: "phone: text". */
    public final List<String> smsOutbox = new ArrayList<>();
    /** Debug reports received through CmdClientDebug. */
    public final List<String> clientDebug = new ArrayList<>();

    public static int nowSec() {
        return (int) (System.currentTimeMillis() / 1000);
    }

    public Account account(long sn) {
        return accounts.get(sn);
    }

    /** An account by its 12-digit serial text or its nickname, as typed at login. */
    public Account accountByLogin(String user) {
        for (Account a : accounts.values()) {
            if (GatewayWire.formatSn(a.sn).equals(user) || Long.toString(a.sn).equals(user)) return a;
        }
        for (Account a : accounts.values()) {
            if (a.nickname != null && !a.nickname.isEmpty() && a.nickname.equals(user)) return a;
        }
        return null;
    }

    /** The devices a master sees: its host first, then owned slaves and unbound neighbours. */
    public List<Device> deviceList(Account a) {
        List<Device> l = new ArrayList<>();
        Device host = devices.get(a.sn);
        if (host != null) l.add(host);
        for (Device d : devices.values()) {
            if (d.sn == a.sn) continue;
            if (d.owner == a.sn || (d.lan == a.sn && d.owner != a.sn)) l.add(d);
        }
        return l;
    }

    /** A device the master can address: its host or an entry of its list. */
    public Device visibleDevice(Account a, long sn) {
        for (Device d : deviceList(a)) if (d.sn == sn) return d;
        return null;
    }

    /** Status of d as listed for master a. */
    public int status(Account a, Device d) {
        if (d.sn == a.sn) return ST_ONLINE;
        if (d.owner == a.sn) return System.currentTimeMillis() < d.bindingUntil ? ST_BINDING : (d.online ? ST_ONLINE : ST_OFFLINE);
        return ST_UNBOUND;
    }

    /** Exflag of the list: set while the last bind attempt of a master failed. */
    public int exflag(Account a, Device d) {
        return (d.owner != a.sn && d.bindErrno != 0) ? 1 : 0;
    }

    public Remote remote(Account a, int localId) {
        for (Remote r : a.remotes) if (r.localId == localId) return r;
        return null;
    }

    /** Host online minutes (MT_DEV_ONLINE); at least 1, because 0 means "host offline" to the app. */
    public int onlineMinutes(Account a) {
        return (int) Math.max(1, (System.currentTimeMillis() - a.bootTime) / 60000);
    }

    /* ------------------------------------------------------------------ plugs and timers */

    /**
     * Brings a plug up to now: runs its timers minute by minute since the last evaluation (UTC,
     * week bit 0 = Sunday, ON at the start, OFF after "last" minutes) and adds up the energy used
     * while it was on.
     */
    public void evalPlug(Device d) {
        Plug p = d.plug;
        if (p == null) return;
        long now = System.currentTimeMillis();
        long t = p.lastEval;
        if (now - t > 7L * 24 * 3600 * 1000) t = now - 7L * 24 * 3600 * 1000;
        while (t < now) {
            long next = Math.min(now, (t / 60000 + 1) * 60000);
            if (p.on) {
                double wh = p.volts * (p.loadDeciAmp / 10.0) * (next - t) / 3600000.0;
                p.totalWh += wh;
                p.periodWh += wh;
            }
            if (next % 60000 == 0 && next <= now) {
                Boolean act = timerActionAt(d.plugTimers, next);
                if (act != null) p.on = act;
            }
            t = next;
        }
        p.lastEval = now;
    }

    /** What the timers do at the start of the minute beginning at ms (UTC): on, off, or nothing. */
    static Boolean timerActionAt(List<PlugTimer> timers, long ms) {
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        c.setTimeInMillis(ms);
        int dow = c.get(Calendar.DAY_OF_WEEK) - 1;
        int minOfWeek = dow * 1440 + c.get(Calendar.HOUR_OF_DAY) * 60 + c.get(Calendar.MINUTE);
        Boolean r = null;
        for (PlugTimer pt : timers) {
            if (!pt.enable) continue;
            for (int day = 0; day < 7; day++) {
                if ((pt.week & (1 << day)) == 0) continue;
                int start = day * 1440 + pt.hours * 60 + pt.minute;
                if (start == minOfWeek) r = Boolean.TRUE;
                if (r == null && pt.last > 0 && (start + pt.last) % (7 * 1440) == minOfWeek) r = Boolean.FALSE;
            }
        }
        return r;
    }

    /**
     * next_action of CmdPlugTimerQ: bit15 a next timer action exists, bit14 it switches ON,
     * bits 0-13 minutes until it (at most a week ahead).
     */
    public int nextAction(Device d) {
        long now = System.currentTimeMillis();
        long start = (now / 60000 + 1) * 60000;
        for (int m = 0; m < 7 * 1440 + 1; m++) {
            Boolean act = timerActionAt(d.plugTimers, start + m * 60000L);
            if (act != null) {
                int minutes = Math.min(m + 1, 0x3FFF);
                return 0x8000 | (act ? 0x4000 : 0) | minutes;
            }
        }
        return 0;
    }

    /* ------------------------------------------------------------------ alarms */

    /**
     * Records an alarm of a sensor (a remote of dev_type 134, or any local id; factoryId 0 takes
     * the sensor's, name/msg null take the sensor's name and its SMS text key 0x40000001) and
     * queues the text messages for the phones bound to it when its alarm_flag asks for them. The
     * caller pushes
     * the returned log to the sessions (GatewayServer.raiseAlarm does both).
     */
    public AlarmLog addAlarm(Account a, int localId, int factoryId, String name, String msg) {
        AlarmLog l = new AlarmLog();
        int now = nowSec();
        l.createTime = now;
        l.logTime = now;
        l.lastTime = 0;
        l.type = 1;
        l.localId = localId;
        Remote r = remote(a, localId);
        l.factoryId = factoryId > 0 ? factoryId : (r != null ? r.factoryId : 0);
        l.name = name != null ? name : (r != null ? r.name : "Alarm");
        if (msg == null && r != null) {
            Key k = r.key(0x40000001);
            if (k != null) msg = k.name;
        }
        l.msg = msg != null ? msg : l.name;
        l.uuid = a.nextUuid++;
        a.alarmLogs.add(0, l);
        /* alarm flag as the app writes it (DeviceSecurityActivity.onClickSave): 1 SMS on, 2 off */
        if (r != null && r.alarmFlag == 1) {
            List<String> phones = a.sensorPhones.get(localId);
            if (phones != null) for (String p : phones) smsOutbox.add(p + ": " + l.msg);
        }
        return l;
    }

    /* ------------------------------------------------------------------ seeding */

    /**
     * Adds a device: owner is the master it is bound to (0 = none), lan the master on whose
     * network it is seen. Plug (11-50) and camera (1-10, shared 101-140) modules give it plug and
     * camera state.
     */
    public Device addDevice(long sn, int subType, String name, long owner, long lan, String pwd, Module... mods) {
        Device d = new Device();
        d.sn = sn;
        d.subType = subType;
        d.name = name;
        d.owner = owner;
        d.lan = lan;
        d.pwdMd5 = GatewayWire.pwdDigest(pwd);
        d.ip = GatewayWire.ipToInt("192.168.1." + (10 + devices.size()));
        for (Module m : mods) d.modules.add(m);
        if (d.moduleIn(11, 50) != null) {
            d.plug = new Plug();
        }
        if (d.moduleIn(1, 10) != null || d.moduleIn(101, 140) != null) d.camera = new Camera();
        devices.put(sn, d);
        return d;
    }

    /** Adds an account (its host device is added separately with addDevice(sn, ...)). */
    public Account addAccount(long sn, String pwd, String nick, String email, int subtype, int dfflags) {
        Account a = new Account();
        a.sn = sn;
        a.pwdMd5 = GatewayWire.pwdDigest(pwd);
        a.nickname = nick;
        a.email = email;
        a.devsubtype = subtype;
        a.dfflags = dfflags;
        a.versions.put(3, "1.0");
        a.versions.put(6, "Latest app version 1.0");
        a.versions.put(7, "最新版本 1.0");
        accounts.put(sn, a);
        return a;
    }

    private static Key key(int id, boolean valid, String name) {
        Key k = new Key();
        k.keyId = id;
        k.valid = valid;
        k.name = name;
        if (valid) {
            k.codeType = 1;
            k.code = new byte[] {(byte) 0x26, (byte) id, (byte) (id * 7), (byte) (0xFF - id), 0x10, 0x20};
        }
        return k;
    }

    private static Remote remote(int localId, int devType, int factoryId, int ability, int irId, int area, String name, long bindSn, String model) {
        Remote r = new Remote();
        r.localId = localId;
        r.devType = devType;
        r.factoryId = factoryId;
        r.ability = ability;
        r.irId = irId;
        r.areaId = area;
        r.name = name;
        r.bindSn = bindSn;
        r.modelName = model;
        r.timeStamp = 1700000000 + localId;
        return r;
    }

    private static AreaItem item(int type, long sn, int localId) {
        AreaItem i = new AreaItem();
        i.type = type;
        i.sn = sn;
        i.localId = localId;
        return i;
    }

    private static Area area(int id, int image, String name, AreaItem... items) {
        Area a = new Area();
        a.id = id;
        a.image = image;
        a.name = name;
        a.createTime = 1700000000 + id * 3600;
        for (AreaItem i : items) a.items.add(i);
        return a;
    }

    private static SceneEvent switchEvent(int id, String name, long sn, int modeId, boolean on) {
        SceneEvent e = new SceneEvent();
        e.eventId = id;
        e.name = name;
        e.type = 1;
        e.devSn = sn;
        e.modeId = modeId;
        e.on = on;
        return e;
    }

    private static SceneEvent codeEvent(int id, String name, int localId, int... keys) {
        SceneEvent e = new SceneEvent();
        e.eventId = id;
        e.name = name;
        e.type = 2;
        e.localId = localId;
        e.keyIds = keys;
        return e;
    }

    private static Scene scene(int id, int image, String name, SceneEvent... events) {
        Scene s = new Scene();
        s.id = id;
        s.image = image;
        s.name = name;
        s.createTime = 1700000000 + id * 60;
        for (SceneEvent e : events) s.events.add(e);
        return s;
    }

    private static PlugTimer plugTimer(int id, int h, int m, int week, int last, boolean enable, String name) {
        PlugTimer t = new PlugTimer();
        t.id = id;
        t.hours = h;
        t.minute = m;
        t.week = week;
        t.last = last;
        t.enable = enable;
        t.name = name;
        return t;
    }

    private static int[] param(int type, int u16, int extra) {
        return new int[] {type, (u16 << 16) | ((extra & 0xFF) << 8)};
    }

    /** The seeded world: two accounts and the devices around them. */
    public static GatewayState seeded() {
        GatewayState s = new GatewayState();
        final long A = 100000000001L, B = 200000000001L;

        /* Account A: a DS006 home gateway with everything the app can show. */
        Account a = s.addAccount(A, "123456", "home", "owner@home.example", 6, 0x08);
        s.addDevice(A, 6, "Home Gateway", A, A, "123456",
                new Module(100, 0, "Education"), new Module(280, 0, "Health"),
                new Module(281, 0x01 | 0x02 | 0x08 | 0x10 | 0x20 | 0x40, "Remote"), new Module(282, 0, "Security"),
                new Module(284, 0, "Scene"), new Module(285, 0, "Area"), new Module(286, 0, "Area"),
                new Module(287, 0, "Reboot"));
        // its shared-camera module (101-140) offers recording (bit 0) and motion detection (bit 2)
        Device cam = s.addDevice(100000000002L, 3, "Front Door Cam", A, A, "123456", new Module(1, 0x0F, "Front Door Cam"),
                new Module(101, 0x05, "Front Door Cam"), new Module(286, 0, "Area"));
        cam.camera.alarmMsg = "Motion at the front door";
        cam.camera.alarmPhones.add("13800000001");
        Device plug = s.addDevice(100000000003L, 8, "Desk Plug", A, A, "123456", new Module(11, 0x03, "Desk Plug"),
                new Module(286, 0, "Area"), new Module(200, 0, "ITV"));
        plug.plug.on = true;
        plug.plug.totalWh = 12345;
        plug.plug.periodWh = 678;
        plug.plug.periodTime = 1700000000;
        plug.plugTimers.add(plugTimer(1, 7, 0, 0x3E, 60, true, "Morning"));
        plug.plugTimers.add(plugTimer(2, 18, 30, 0x7F, 120, false, "Evening"));
        s.addDevice(100000000004L, 1, "IR Repeater", A, A, "123456");
        Device garage = s.addDevice(100000000005L, 3, "Garage Cam", A, A, "123456", new Module(2, 0x01, "Garage Cam"));
        garage.online = false;
        s.addDevice(100000000006L, 8, "New Plug", 0, A, "888888", new Module(12, 0x01, "New Plug"));
        RecTimer rt = new RecTimer();
        rt.id = 1;
        rt.wday = 0x7F;
        rt.hours = 22;
        rt.minute = 0;
        rt.duration = 30;
        rt.itemType = 1;
        rt.stat = 2;
        rt.name = "Night";
        cam.recTimers.add(rt);

        a.clients.add(lan("192.168.1.100", "00:11:22:33:44:55", "kid-pc", false));
        a.clients.add(lan("192.168.1.101", "00:11:22:33:44:66", "phone", true));
        a.ifaces.add(iface("eth0", "10.0.0.2", true, true));
        a.ifaces.add(iface("br0", "192.168.1.1", true, false));
        a.wifi.put("HomeNet", "wifi-pass-1");
        a.filterDev = 3;
        a.filterTotal = 128;
        a.cfgUrl = "http://192.168.1.1/";

        long rep = 100000000004L;
        Remote tv = remote(1, 1, 0, 2, 1201, 1, "Living TV", 0, "");
        for (int k = 32; k <= 38; k++) tv.keys.add(key(k, true, "TV key " + k));
        a.remotes.add(tv);
        a.remotes.add(remote(2, 2, 0, 2, 2301, 1, "Set-top Box", 0, ""));
        Remote ac = remote(3, 3, 0, 2, 3102, 4, "Bedroom AC", 0, "");
        ac.states.put(13, 34);
        ac.states.put(14, 39);
        ac.states.put(15, 32);
        ac.states.put(16, 24);
        a.remotes.add(ac);
        Remote diy = remote(4, 254, 0, 0, 0, 0, "Custom Remote", 0, "");
        diy.keys.add(key(1, true, "Fan"));
        diy.keys.add(key(2, false, "Heater"));
        a.remotes.add(diy);
        Remote tv2 = remote(5, 10, 1, 0, 0, 1, "TV (repeater)", rep, "TV");
        tv2.keys.add(key(1, true, "Power"));
        a.remotes.add(tv2);
        a.remotes.add(remote(6, 11, 2, 0, 0, 1, "Box (repeater)", rep, "Box"));
        Remote ac2 = remote(7, 12, 3, 0, 0, 4, "AC (repeater)", rep, "AC");
        ac2.keys.add(key(1, true, "Warm"));
        a.remotes.add(ac2);
        a.remotes.add(remote(8, 13, 4, 0, 0, 0, "DIY (repeater)", rep, "DIY"));
        Remote curtain = remote(9, 129, 0, 2, 0, 4, "Curtain", 0, "");
        curtain.keys.add(key(1, true, "Open"));
        curtain.keys.add(key(2, true, "Stop"));
        curtain.keys.add(key(3, true, "Close"));
        a.remotes.add(curtain);
        Remote light = remote(10, 133, 0, 2, 0, 1, "Ceiling Light", 0, "");
        light.keys.add(key(1, true, "Light 1"));
        light.keys.add(key(2, true, "Light 2"));
        a.remotes.add(light);
        Remote strip = remote(11, 132, 0, 2, 0, 1, "Plug Strip", 0, "");
        strip.keys.add(key(1, true, "Socket 1"));
        strip.keys.add(key(2, false, "Socket 2"));
        a.remotes.add(strip);
        Remote smoke = remote(12, 134, 1, 2, 0, 2, "Smoke Sensor", 0, "");
        smoke.alarmFlag = 1;
        smoke.keys.add(key(1, true, "Sensor code"));
        smoke.keys.add(key(0x40000001, true, "Smoke in the kitchen!"));
        a.remotes.add(smoke);
        Remote pir = remote(13, 134, 3, 2, 0, 1, "Hall Motion", 0, "");
        pir.keys.add(key(1, true, "Sensor code"));
        a.remotes.add(pir);
        Remote door = remote(14, 134, 4, 2, 0, 0, "Front Door", 0, "");
        door.alarmFlag = 1;
        door.keys.add(key(1, true, "Sensor code"));
        a.remotes.add(door);
        // a set-top box without codes, as an older client leaves it: tapping it starts code matching
        a.remotes.add(remote(15, 2, 0, 0, 0, 4, "Bedroom Box", 0, ""));

        a.areas.add(area(1, 1, "Living Room", item(1, A, 0), item(1, 100000000003L, 0), item(2, 0, 1), item(2, 0, 2),
                item(2, 0, 10), item(2, 0, 11), item(2, 0, 13), item(2, 0, 5), item(2, 0, 6)));
        a.areas.add(area(2, 2, "Kitchen", item(2, 0, 12)));
        a.areas.add(area(4, 4, "Master Bedroom", item(2, 0, 3), item(2, 0, 9), item(2, 0, 7), item(2, 0, 15)));

        a.scenes.add(scene(1, 1, "Home", switchEvent(1, "Desk Plug", 100000000003L, 11, true), codeEvent(2, "Light", 10, 1)));
        a.scenes.add(scene(2, 2, "Leave", switchEvent(1, "Desk Plug", 100000000003L, 11, false), codeEvent(2, "Curtain", 9, 3)));
        // the one-key scenes arm (key 0) or disarm (key 1) each alarm sensor (SceneEditActivity, scenes 3 and 4)
        a.scenes.add(scene(3, 3, "Arm", codeEvent(1, "Smoke Sensor", 12, 0), codeEvent(2, "Hall Motion", 13, 0),
                codeEvent(3, "Front Door", 14, 0)));
        a.scenes.add(scene(4, 4, "Disarm", codeEvent(1, "Smoke Sensor", 12, 1), codeEvent(2, "Hall Motion", 13, 1),
                codeEvent(3, "Front Door", 14, 1)));
        a.scenes.add(scene(5, 1, "Movie", codeEvent(1, "TV", 1, 38), codeEvent(2, "Light", 10, 2)));

        a.alarmPhones.add("13800000001");
        a.alarmPhones.add("13800000002");
        List<String> bound = new ArrayList<>();
        bound.add("13800000001");
        a.sensorPhones.put(12, bound);
        int t0 = nowSec() - 3 * 86400;
        for (int i = 0; i < 3; i++) {
            AlarmLog l = new AlarmLog();
            l.uuid = a.nextUuid++;
            l.createTime = t0 + i * 3600;
            l.logTime = l.createTime;
            l.lastTime = 30 + i;
            l.type = 1;
            Remote r = i == 0 ? smoke : (i == 1 ? pir : door);
            l.localId = r.localId;
            l.factoryId = r.factoryId;
            l.name = r.name;
            l.msg = r.name + " alarm";
            l.read = true;
            a.alarmLogs.add(0, l);
        }

        Shared sh = new Shared();
        sh.sn = 100000000002L;
        sh.type = 3;
        sh.shareCount = 3;
        sh.province = 1;
        sh.town = 101;
        sh.category = 1;
        sh.name = "Front door";
        sh.desc = "Street view";
        a.shared.add(sh);

        Member dad = new Member();
        dad.id = 1;
        dad.name = "Dad";
        dad.bdYear = 1975;
        dad.bdMonth = 5;
        dad.height = 178;
        dad.weight = 750;
        dad.sex = 0;
        dad.career = 1;
        dad.step = 75;
        dad.current = true;
        a.members.add(dad);
        Member mom = new Member();
        mom.id = 2;
        mom.name = "Mom";
        mom.bdYear = 1978;
        mom.bdMonth = 9;
        mom.height = 165;
        mom.weight = 580;
        mom.sex = 1;
        mom.career = 2;
        mom.step = 65;
        a.members.add(mom);
        int day = 86400;
        int base = nowSec() - 10 * day;
        for (int i = 0; i < 10; i++) {
            Measure w = new Measure();
            w.time = base + i * day;
            w.fmId = 1;
            w.mdId = 1;
            w.params.add(param(28, 750 - i * 2, 0));
            a.measures.add(w);
        }
        Measure bc = new Measure();
        bc.time = base + 5 * day + 600;
        bc.fmId = 1;
        bc.mdId = 2;
        bc.params.add(param(20, 215, 0));
        bc.params.add(param(21, 550, 0));
        bc.params.add(param(22, 320, 0));
        bc.params.add(param(27, 12, 0));
        a.measures.add(bc);
        Measure bp = new Measure();
        bp.time = base + 9 * day + 1200;
        bp.fmId = 1;
        bp.mdId = 3;
        bp.params.add(param(29, 125, 0));
        bp.params.add(param(30, 82, 0));
        bp.params.add(new int[] {31, 72 << 24});
        a.measures.add(bp);

        Gnet g = a.gnet;
        g.lastModify = 1700000000L;
        g.childPwd = "1234";
        g.enable = true;
        g.workdayMinute = 60;
        g.workdayApp = "study";
        g.weekendMinute = 120;
        g.weekendApp = "study,play";
        g.permitStart = "8:00";
        g.permitEnd = "21:30";
        Host h = new Host();
        h.type = 1;
        h.mac = "00:11:22:33:44:55";
        h.limit = true;
        h.hostname = "kid-pc";
        g.hosts.add(h);
        a.edu.history.add(new UsageStat("学习", 40, 200, 260));
        a.edu.history.add(new UsageStat("娱乐", 30, 150, 180));
        a.edu.history.add(new UsageStat("聊天", 10, 60, 75));
        a.edu.history.add(new UsageStat("其他", 5, 20, 30));
        a.edu.recent.put("www.school.example@Homework", 25);
        a.edu.recent.put("game.example@Puzzle", 15);

        /* Account B: a DS003 camera host with plain (version 0) remotes. */
        Account b = s.addAccount(B, "abcdef", "office", "desk@office.example", 3, 0x02);
        Device bh = s.addDevice(B, 3, "Office Camera", B, B, "abcdef",
                new Module(1, 0x0F, "Office Camera"), new Module(281, 0x03, "Remote"), new Module(282, 0, "Security"),
                new Module(284, 0, "Scene"), new Module(285, 0, "Area"), new Module(287, 0, "Reboot"));
        bh.camera.encrypt = 1;
        s.addDevice(200000000002L, 8, "Office Plug", B, B, "abcdef", new Module(11, 0x03, "Office Plug"));
        Device nb = s.addDevice(200000000004L, 8, "Neighbour Plug", B, A, "abcdef", new Module(12, 0x01, "Neighbour Plug"));
        nb.otherMaster = B;
        nb.bindErrno = 2;
        b.ifaces.add(iface("eth0", "10.0.0.3", true, true));
        b.wifi.put("Office", "office-pass");
        Remote btv = remote(1, 1, 0, 2, 1201, 0, "Meeting TV", 0, "");
        b.remotes.add(btv);
        Remote bdoor = remote(2, 134, 4, 2, 0, 0, "Office Door", 0, "");
        bdoor.keys.add(key(1, true, "Sensor code"));
        b.remotes.add(bdoor);
        b.scenes.add(scene(1, 1, "Home"));
        b.scenes.add(scene(2, 2, "Leave"));
        b.scenes.add(scene(3, 3, "Arm", switchEvent(1, "Security", B, 282, true)));
        b.scenes.add(scene(4, 4, "Disarm", switchEvent(1, "Security", B, 282, false)));
        b.gnet.childPwd = "";

        /*
         * The gateways behind the public devices of the HTTP stand-in's directory (same serials
         * and passwords): sn|master|type|name|desc|password|share count|town|category. The app
         * logs in to them with the 12-digit master serial and the hex MD5 of the password.
         */
        String[] pub = {
                "100200300401|100200300401|201|西湖断桥|断桥残雪实景|hz2026|15|401|1",
                "100200300402|100200300401|201|雷峰塔|塔下湖面|hz2026|9|401|1",
                "100200300403|100200300403|3|南京路步行街|街景|sh8888|22|201|5",
                "100200300404|100200300404|6|陆家嘴花店|店内全景|shop01|3|201|2",
                "100200300405|100200300405|8|宝宝房间|家里的小宝贝|baby123|1|102|3",
                "100200300406|100200300406|0|猫咪乐园|两只英短|cat2026|7|301|4",
                "100200300407|100200300407||宽窄巷子|游客实况|cd0028|12|501|1",
                "100200300408|100200300408|2|深南大道路口|早晚高峰|sz7777|30|302|5",
                "100200300409|100200300409|201|情侣路海景|海边日落|zh3030|5|303|1",
                "100200300410|100200300410|3|夫子庙|秦淮河畔|nj6060|8|601|1",
                "100200300411|100200300411|6|拙政园门口|园林入口|sz5151|4|602|1",
                "100200300412|100200300412|8|咖啡小馆|手冲咖啡吧台|cafe99|2|202|2",
                "100200300413|100200300413|201|狗狗训练场|训练实况|dog777|6|101|4",
                "100200300414|100200300414|0|中关村路口|交通实况|bj4040|11|102|5",
                "100200300415|100200300415|3|天一广场|广场全景|nb1515|2|402|2",
                "100200300416|100200300416|2|奶奶家客厅|老人看护|home66|1|501|3"};
        for (String row : pub) {
            String[] f = row.split("\\|", -1);
            long sn = Long.parseLong(f[0]), master = Long.parseLong(f[1]);
            int type = f[2].isEmpty() ? 3 : Integer.parseInt(f[2]);
            boolean plugDev = type == 8;
            int sub = (type == 0 || type == 6 || type == 8) ? type : 3;
            if (s.account(master) == null) s.addAccount(master, f[5], "", "", sub, 0x02);
            Module mod = plugDev ? new Module(11, 0x03, f[3]) : new Module(1, 0x01, f[3]);
            if (sn == master) s.addDevice(sn, sub, f[3], master, master, f[5], mod, new Module(287, 0, "Reboot"));
            else s.addDevice(sn, plugDev ? 8 : 3, f[3], master, master, f[5], mod);
            Shared p = new Shared();
            p.sn = sn;
            p.type = type;
            p.name = f[3];
            p.desc = f[4];
            p.shareCount = Integer.parseInt(f[6]);
            p.town = Integer.parseInt(f[7]);
            p.province = p.town / 100;
            p.category = Integer.parseInt(f[8]);
            s.account(master).shared.add(p);
        }

        s.rechargeCards.put("1111222233334444", 12);
        s.rechargeCards.put("5555666677778888", 6);
        return s;
    }

    private static LanClient lan(String ip, String mac, String name, boolean wireless) {
        LanClient c = new LanClient();
        c.ip = ip;
        c.mac = mac;
        c.name = name;
        c.wireless = wireless;
        return c;
    }

    private static Iface iface(String name, String ip, boolean connected, boolean wan) {
        Iface i = new Iface();
        i.name = name;
        i.ip = ip;
        i.connected = connected;
        i.wan = wan;
        i.ipValid = true;
        return i;
    }
}
