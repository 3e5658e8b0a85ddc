/*
 * Stand-in for the vendor cloud the app reads over HTTP (www.vendor-cloud.example and the vendor /
 * download hosts): the public-device directory (cgi-bin/province, town, sharecategory, shardev),
 * the IR code service (cgi-bin/ircode for the 001E model list, cgi-bin/irlist for the list a gateway
 * points at), vendor information (cgi-bin/vendor, logos under /img/) and the APKs UpdateService
 * fetches (/soft/android/...). Part of HttpStub; all answers are computed from the tables below.
 */
package com.smarthome.stub;

import com.galaxywind.ds007.utils.H264Decode;
import com.smarthome.utils.MyCrypt;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class HttpStubVendor {

    public static class Province {
        public final int id;
        public final String name;
        Province(int id, String name) { this.id = id; this.name = name; }
    }

    public static class Town {
        public final int id, pid;
        public final String name;
        Town(int id, int pid, String name) { this.id = id; this.pid = pid; this.name = name; }
    }

    public static class Category {
        public final int id;
        public final String name;
        Category(int id, String name) { this.id = id; this.name = name; }
    }

    /** A device published in the public directory; only online ones are listed and counted. */
    public static class SharedDevice {
        public long sn, mastersn;
        /** Device type as the directory stores it: a number, or "" for an old entry (the app reads 3). */
        public String devtype;
        public String name, desc;
        /** The gateway's plain password; shardev hands out its hex MD5. */
        public String password;
        public int sharedcnt, tid, cid;
        public boolean online;
    }

    public static class IrModel {
        public final String name;
        public final int code;
        IrModel(String name, int code) { this.name = name; this.code = code; }
    }

    public static class IrBrand {
        public final int id;
        public final String cn, en;
        public final List<Integer> codes = new ArrayList<>();
        public final List<IrModel> models = new ArrayList<>();
        IrBrand(int id, String cn, String en) { this.id = id; this.cn = cn; this.en = en; }
    }

    public static class IrClass {
        public final int id;
        public final String cn, en;
        public final List<IrBrand> brands = new ArrayList<>();
        IrClass(int id, String cn, String en) { this.id = id; this.cn = cn; this.en = en; }
    }

    public static class Vendor {
        public String vendor_id, cn_company, en_company, company_domain, cn_desc_phone, en_desc_phone,
                cn_desc_ijconfig, en_desc_ijconfig, cn_desc_camera, en_desc_camera, custom_phone;
    }

    public final Map<Integer, Province> provinces = new LinkedHashMap<>();
    public final Map<Integer, Town> towns = new LinkedHashMap<>();
    public final Map<Integer, Category> categories = new LinkedHashMap<>();
    public final List<SharedDevice> devices = new ArrayList<>();
    /** Version of the 001E model list (GetIRVersion); the app refetches when it differs from its copy. */
    public int irModelVersion = 2;
    /** 001E model list: class 1..4 = device type 10..13. */
    public final List<IrClass> irModelClasses = new ArrayList<>();
    /** IR list a gateway hands out (cgi-bin/irlist): class id = remote type (1 TV, 2 TV box, 3 A/C). */
    public final List<IrClass> irListClasses = new ArrayList<>();
    /** Vendor id -> vendor; an unknown id gets vendor "0". */
    public final Map<String, Vendor> vendors = new LinkedHashMap<>();
    /** File name under /soft/android/ -> APK bytes. */
    public final Map<String, byte[]> apks = new LinkedHashMap<>();

    HttpStubVendor() {
        String[] pv = {"1:北京", "2:上海", "3:广东", "4:浙江", "5:四川", "6:江苏"};
        for (String s : pv) {
            String[] f = s.split(":");
            provinces.put(Integer.parseInt(f[0]), new Province(Integer.parseInt(f[0]), f[1]));
        }
        String[] tw = {"101:1:朝阳区", "102:1:海淀区", "201:2:浦东新区", "202:2:徐汇区", "301:3:广州",
                "302:3:深圳", "303:3:珠海", "401:4:杭州", "402:4:宁波", "501:5:成都", "601:6:南京", "602:6:苏州"};
        for (String s : tw) {
            String[] f = s.split(":");
            towns.put(Integer.parseInt(f[0]), new Town(Integer.parseInt(f[0]), Integer.parseInt(f[1]), f[2]));
        }
        String[] ct = {"1:风景", "2:商铺", "3:家庭", "4:宠物", "5:交通"};
        for (String s : ct) {
            String[] f = s.split(":");
            categories.put(Integer.parseInt(f[0]), new Category(Integer.parseInt(f[0]), f[1]));
        }
        // sn|mastersn|devtype|name|desc|password|sharedcnt|tid|cid|online
        String[] dv = {
                "100200300401|100200300401|201|西湖断桥|断桥残雪实景|hz2026|15|401|1|1",
                "100200300402|100200300401|201|雷峰塔|塔下湖面|hz2026|9|401|1|1",
                "100200300403|100200300403|3|南京路步行街|街景|sh8888|22|201|5|1",
                "100200300404|100200300404|6|陆家嘴花店|店内全景|shop01|3|201|2|1",
                "100200300405|100200300405|8|宝宝房间|家里的小宝贝|baby123|1|102|3|1",
                "100200300406|100200300406|0|猫咪乐园|两只英短|cat2026|7|301|4|1",
                "100200300407|100200300407||宽窄巷子|游客实况|cd0028|12|501|1|1",
                "100200300408|100200300408|2|深南大道路口|早晚高峰|sz7777|30|302|5|1",
                "100200300409|100200300409|201|情侣路海景|海边日落|zh3030|5|303|1|0",
                "100200300410|100200300410|3|夫子庙|秦淮河畔|nj6060|8|601|1|1",
                "100200300411|100200300411|6|拙政园门口|园林入口|sz5151|4|602|1|1",
                "100200300412|100200300412|8|咖啡小馆|手冲咖啡吧台|cafe99|2|202|2|0",
                "100200300413|100200300413|201|狗狗训练场|训练实况|dog777|6|101|4|1",
                "100200300414|100200300414|0|中关村路口|交通实况|bj4040|11|102|5|1",
                "100200300415|100200300415|3|天一广场|广场全景|nb1515|2|402|2|1",
                "100200300416|100200300416|2|奶奶家客厅|老人看护|home66|1|501|3|0"};
        for (String s : dv) {
            String[] f = s.split("\\|", -1);
            SharedDevice d = new SharedDevice();
            d.sn = Long.parseLong(f[0]);
            d.mastersn = Long.parseLong(f[1]);
            d.devtype = f[2];
            d.name = f[3];
            d.desc = f[4];
            d.password = f[5];
            d.sharedcnt = Integer.parseInt(f[6]);
            d.tid = Integer.parseInt(f[7]);
            d.cid = Integer.parseInt(f[8]);
            d.online = f[9].equals("1");
            devices.add(d);
        }

        // class id|cn|en|brand ids
        String[] brands = {"1:长虹:ChangHong", "3:康佳:Konka", "5:创维:Skyworth", "7:TCL:TCL", "9:厦华:Xoceco",
                "11:海信:Hisense", "13:海尔:Haier", "19:索尼:Sony", "21:松下:Panasonic", "25:夏普:Sharp",
                "29:东芝:Toshiba", "31:飞利浦:Philips", "33:三星:Samsung", "37:LG:LG", "39:华为:Huawei",
                "41:中兴:ZTE", "43:乐视:Letv", "45:百视通:BesTV", "47:格力:GREE", "49:澳柯玛:Aucma",
                "51:奥克斯:AUX", "53:春兰:ChunLan", "55:美的:Midea", "57:志高:Chigo", "59:艾美特:Airmate"};
        Map<Integer, String[]> brandNames = new LinkedHashMap<>();
        for (String s : brands) {
            String[] f = s.split(":");
            brandNames.put(Integer.parseInt(f[0]), f);
        }
        String[] classes = {"1|电视|TV|TV|1,3,5,7,9,11,13,19,21,25,29,31,33,37",
                "2|机顶盒|ITV|BOX|39,41,43,45",
                "3|空调|AIR-CONDITION|AC|1,11,13,25,47,49,51,53,55,57",
                "4|风扇|FAN|FAN|55,59,13"};
        for (String s : classes) {
            String[] f = s.split("\\|");
            int cid = Integer.parseInt(f[0]);
            IrClass model = new IrClass(cid, f[1], f[2]);
            IrClass list = new IrClass(cid, f[1], f[2]);
            for (String b : f[4].split(",")) {
                int bid = Integer.parseInt(b);
                String[] n = brandNames.get(bid);
                IrBrand mb = new IrBrand(bid, n[1], n[2]);
                // 0..4 models per brand; a brand without models sends the app to manual entry
                for (int k = 0; k < bid % 5; k++) {
                    mb.models.add(new IrModel(n[2] + " " + f[3] + "-" + (2000 + bid * 10 + k), cid * 1000 + bid * 10 + k));
                }
                model.brands.add(mb);
                IrBrand lb = new IrBrand(bid, n[1], n[2]);
                for (int k = 0; k < 2 + bid % 4; k++) {
                    lb.codes.add(cid * 1000 + bid * 10 + k);
                }
                list.brands.add(lb);
            }
            irModelClasses.add(model);
            if (cid <= 3) {
                irListClasses.add(list);
            }
        }

        // id|cn|en|domain|cn phone|en phone|custom phone
        String[] vd = {"0|示例智能家居有限公司|Example Smart Home Co., Ltd.|www.vendor.example|客服热线：400-000-0000，工作日 9:00-18:00|Hotline: 400-000-0000, workdays 9:00-18:00|400-000-0000",
                "1001|北风智能设备有限公司|Northwind Smart Devices Ltd.|www.northwind.example|售后服务：400-100-1001|After-sales: 400-100-1001|400-100-1001",
                "nologo|||||||"};
        for (String s : vd) {
            String[] f = s.split("\\|", -1);
            Vendor v = new Vendor();
            v.vendor_id = f[0];
            v.cn_company = f[1];
            v.en_company = f[2];
            v.company_domain = f[3];
            v.cn_desc_phone = f[4];
            v.en_desc_phone = f[5];
            v.custom_phone = f[6];
            v.cn_desc_ijconfig = f[1].isEmpty() ? "" : "请按说明书完成网关配置";
            v.en_desc_ijconfig = f[2].isEmpty() ? "" : "Configure the gateway as the manual describes";
            v.cn_desc_camera = f[1].isEmpty() ? "" : "摄像头接入网关后自动出现在设备列表";
            v.en_desc_camera = f[2].isEmpty() ? "" : "Cameras appear in the device list once they join the gateway";
            vendors.put(v.vendor_id, v);
        }

        addRelease("2.1");
    }

    /** Publishes the APKs of one app version under both names UpdateService asks for. */
    public synchronized void addRelease(String version) {
        apks.put("i+homeV" + version + ".apk", HttpStub.apk("com.smarthome", version));
        apks.put("i+007." + version + ".apk", HttpStub.apk("com.smarthome", version));
    }

    synchronized boolean hasImage(String name) {
        return name.startsWith("logo_") && vendors.containsKey(name.substring(5));
    }

    synchronized void handle(HttpStub.Req r) throws IOException {
        switch (r.path) {
            case "/cgi-bin/province": province(r); return;
            case "/cgi-bin/town": town(r); return;
            case "/cgi-bin/sharecategory": category(r); return;
            case "/cgi-bin/shardev": shardev(r); return;
            case "/cgi-bin/ircode": ircode(r); return;
            case "/cgi-bin/irlist": r.json(200, irJson(irListClasses, 0, 0, false, true)); return;
            case "/cgi-bin/vendor": vendor(r); return;
            default:
        }
        if (r.path.startsWith("/soft/android/")) {
            byte[] apk = apks.get(r.path.substring("/soft/android/".length()));
            if (apk != null) {
                r.send(200, "application/vnd.android.package-archive", apk);
                return;
            }
        }
        r.text(404, "not found: " + r.path);
    }

    private int onlines(int pid, int tid, int cid) {
        int n = 0;
        for (SharedDevice d : devices) {
            if (d.online && matches(d, pid, tid, cid)) n++;
        }
        return n;
    }

    /** Filter of the directory: tid wins over pid; 0 means "any". */
    private boolean matches(SharedDevice d, int pid, int tid, int cid) {
        Town t = towns.get(d.tid);
        if (tid != 0 && d.tid != tid) return false;
        if (tid == 0 && pid != 0 && (t == null || t.pid != pid)) return false;
        return cid == 0 || d.cid == cid;
    }

    private static Map<String, Object> error(String desc) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("result", 1);
        m.put("errordesc", desc);
        return m;
    }

    private void province(HttpStub.Req r) throws IOException {
        int pid = r.intParam("pid", 0);
        if (pid != 0 && !provinces.containsKey(pid)) {
            r.json(200, error("unknown province " + pid));
            return;
        }
        List<Map<String, Object>> list = new ArrayList<>();
        for (Province p : provinces.values()) {
            if (pid != 0 && p.id != pid) continue;
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("id", p.id);
            m.put("province", p.name);
            m.put("onlines", onlines(p.id, 0, 0));
            list.add(m);
        }
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("result", 0);
        out.put("pvclist", list);
        r.json(200, out);
    }

    private void town(HttpStub.Req r) throws IOException {
        int pid = r.intParam("pid", 0);
        int tid = r.intParam("tid", 0);
        Province p = provinces.get(pid);
        if (p == null) {
            r.json(200, error("unknown province " + pid));
            return;
        }
        Town want = towns.get(tid);
        if (tid != 0 && (want == null || want.pid != pid)) {
            r.json(200, error("unknown town " + tid + " in province " + pid));
            return;
        }
        List<Map<String, Object>> list = new ArrayList<>();
        for (Town t : towns.values()) {
            if (t.pid != pid || (tid != 0 && t.id != tid)) continue;
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("id", t.id);
            m.put("town", t.name);
            m.put("onlines", onlines(0, t.id, 0));
            list.add(m);
        }
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("result", 0);
        out.put("pid", p.id);
        out.put("province", p.name);
        out.put("townlist", list);
        r.json(200, out);
    }

    private void category(HttpStub.Req r) throws IOException {
        int scid = r.intParam("scid", 0);
        if (scid != 0 && !categories.containsKey(scid)) {
            r.json(200, error("unknown category " + scid));
            return;
        }
        List<Map<String, Object>> list = new ArrayList<>();
        for (Category c : categories.values()) {
            if (scid != 0 && c.id != scid) continue;
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("id", c.id);
            m.put("category", c.name);
            m.put("onlines", onlines(0, 0, c.id));
            list.add(m);
        }
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("result", 0);
        out.put("categorylist", list);
        r.json(200, out);
    }

    /**
     * The online devices matching tid / pid / cid, as JSON padded with spaces to whole AES blocks,
     * encrypted with AES-128/ECB under H264Decode.GetKey(id) and sent as uppercase hex.
     */
    private void shardev(HttpStub.Req r) throws IOException {
        String id = r.param("id");
        if (id == null || !id.matches("[0-9A-Fa-f]{32}")) {
            r.text(400, "id must be 32 hex digits");
            return;
        }
        int pid = r.intParam("pid", 0), tid = r.intParam("tid", 0), cid = r.intParam("cid", 0);
        List<Map<String, Object>> list = new ArrayList<>();
        for (SharedDevice d : devices) {
            if (!d.online || !matches(d, pid, tid, cid)) continue;
            Town t = towns.get(d.tid);
            Province p = t == null ? null : provinces.get(t.pid);
            Category c = categories.get(d.cid);
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("sn", d.sn);
            m.put("devtype", d.devtype);
            m.put("mastersn", d.mastersn);
            m.put("name", d.name);
            m.put("desc", d.desc);
            // the app logs in to the device's gateway with this as the hex MD5 of the password
            // (UserAuthK with isMd5 false: MyCrypt.hex2byte)
            m.put("password", GatewayWire.hex(GatewayWire.pwdDigest(d.password)));
            m.put("sharedcnt", d.sharedcnt);
            m.put("category", c == null ? "" : c.name);
            m.put("province", p == null ? "" : p.name);
            m.put("town", t == null ? "" : t.name);
            list.add(m);
        }
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("result", 0);
        out.put("errordesc", "");
        out.put("shardev", list);
        byte[] plain = HttpStub.GSON.toJson(out).getBytes(StandardCharsets.UTF_8);
        byte[] padded = new byte[(plain.length + 15) / 16 * 16];
        System.arraycopy(plain, 0, padded, 0, plain.length);
        for (int i = plain.length; i < padded.length; i++) padded[i] = ' ';
        byte[] seed = MyCrypt.hex2byte(id);
        byte[] key = new byte[16];
        H264Decode.GetKey(seed, seed.length, key);
        try {
            r.send(200, "text/plain; charset=utf-8",
                    MyCrypt.byte2hex(MyCrypt.aes_ecb_encrypt(key, padded)).getBytes(StandardCharsets.US_ASCII));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * No parameter: {"result": model list version}. version=: the whole model list without models.
     * class_id & brand_id: that one class with that one brand and its models (an unknown pair gets
     * the pair with no models, so the app falls back to entering a model by hand).
     */
    private void ircode(HttpStub.Req r) throws IOException {
        if (r.param("class_id") != null || r.param("brand_id") != null) {
            int cid = r.intParam("class_id", 0), bid = r.intParam("brand_id", 0);
            List<Object> out = irJson(irModelClasses, cid, bid, true, false);
            if (out.isEmpty()) {
                Map<String, Object> b = new LinkedHashMap<>();
                b.put("id", bid);
                b.put("cn", "");
                b.put("en", "");
                b.put("model", new ArrayList<>());
                List<Object> bl = new ArrayList<>();
                bl.add(b);
                Map<String, Object> c = new LinkedHashMap<>();
                c.put("class_id", cid);
                c.put("cn", "");
                c.put("en", "");
                c.put("brand_list", bl);
                out.add(c);
            }
            r.json(200, out);
        } else if (r.param("version") != null) {
            r.json(200, irJson(irModelClasses, 0, 0, false, false));
        } else {
            Map<String, Object> out = new LinkedHashMap<>();
            out.put("result", irModelVersion);
            r.json(200, out);
        }
    }

    private static List<Object> irJson(List<IrClass> classes, int cid, int bid, boolean models, boolean codes) {
        List<Object> out = new ArrayList<>();
        for (IrClass c : classes) {
            if (cid != 0 && c.id != cid) continue;
            List<Object> bl = new ArrayList<>();
            for (IrBrand b : c.brands) {
                if (bid != 0 && b.id != bid) continue;
                Map<String, Object> m = new LinkedHashMap<>();
                m.put("id", b.id);
                m.put("cn", b.cn);
                m.put("en", b.en);
                if (codes) m.put("code", b.codes);
                if (models) {
                    List<Object> ml = new ArrayList<>();
                    for (IrModel md : b.models) {
                        Map<String, Object> mm = new LinkedHashMap<>();
                        mm.put("name", md.name);
                        mm.put("code", md.code);
                        ml.add(mm);
                    }
                    m.put("model", ml);
                }
                bl.add(m);
            }
            if (bid != 0 && bl.isEmpty()) continue;
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("class_id", c.id);
            m.put("cn", c.cn);
            m.put("en", c.en);
            m.put("brand_list", bl);
            out.add(m);
        }
        return out;
    }

    /** The vendor named by vendorid (unknown or missing: vendor "0"); the logo URL is on the host asked. */
    private void vendor(HttpStub.Req r) throws IOException {
        String id = r.param("vendorid");
        Vendor v = vendors.get(id == null ? "0" : id);
        if (v == null) v = vendors.get("0");
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("vendor_id", v.vendor_id);
        out.put("cn_company", v.cn_company);
        out.put("en_company", v.en_company);
        out.put("company_log_url", r.origin + "/img/logo_" + v.vendor_id + ".png");
        out.put("company_domain", v.company_domain);
        out.put("cn_desc_phone", v.cn_desc_phone);
        out.put("en_desc_phone", v.en_desc_phone);
        out.put("cn_desc_ijconfig", v.cn_desc_ijconfig);
        out.put("en_desc_ijconfig", v.en_desc_ijconfig);
        out.put("cn_desc_camera", v.cn_desc_camera);
        out.put("en_desc_camera", v.en_desc_camera);
        out.put("custom_phone", v.custom_phone);
        r.json(200, out);
    }
}
