/*
 * Stand-in for the health cloud that the Belter* packets talk to (www.health-cloud.example,
 * GET /cgi-bin/belter/{userauth,userinfo,weight,bloodpressure,bodycomposition,suggestion}, JSON
 * replies {"result":0,...} or {"result":n,"errordesc":...}). Part of HttpStub.
 * It keeps one record per family member (gateway serial + fm_id): the authkey handed out, the user
 * information uploaded, and every measurement uploaded. Ratings come from the measurement and the
 * member's sex / age / height:
 *   weight   BMI = kg / m²: <18.5 Underweight, 18.5-20 Normal, 20-23 Standard, 23-24 Normal,
 *            24-28 Overweight, >=28 Obese; range = the weights of BMI 18.5 and 24 at that height;
 *   pressure Low (<90 or <60), Ideal (<120 and <80), Normal (<130 and <85), High normal (<140 and
 *            <90), High;
 *   body     fat % men 10-20 / women 20-30; water % men 55-65 (30+: 50-60), women 50-60 (30+: 45-55);
 *            muscle % of body weight men 40-50 / women 30-40; visceral fat 1-9 healthy, 10-14 High,
 *            >=15 Very high.
 * Texts are English, or Chinese for lang=zh. The healthy texts are the app's own
 * R.string.belter_*healthy* texts in that language, which the screens compare with: see HEALTHY below.
 * Errors: result 1 = missing / bad parameter, 2 = unknown authkey, 3 = member information missing.
 */
package com.smarthome.stub;

import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Answers the belter health requests: handle takes the operation from the path after
 * "/cgi-bin/belter/", runs it under the instance lock, and replies with JSON that has result 0, or
 * with the code and message of a Fail and still HTTP 200, while an unknown operation gets 404.
 * Userauth creates or looks up a Member by serial and fm_id and returns an authkey, the MD5 of a
 * random per-instance secret plus that pair, so keys from one instance are unknown to a new one.
 * The other operations find the member through that authkey. Each uploaded measurement replaces
 * any earlier one of the same kind and time, and is rated from BMI, blood pressure or the body
 * ranges of the member's sex and age. Suggestion builds a score clamped to 30-100, advice texts
 * chosen by md_id and rating group, and image URLs under the request origin. The constructor seeds
 * two members, so those keys exist before any userauth call.
 */
public class HttpStubHealth {

    /**
     * Rating texts {en, zh}: the app's own strings of the same name (res/values/strings_1.xml and
     * res/values-zh/strings_1.xml), which the screens compare the ratings with.
     */
    public static final String[][] HEALTHY = {
            {"belter_weight_healthy1", "Normal", "正常"},
            {"belter_weight_healthy2", "Standard", "标准"},
            {"belter_blood_pressure_healthy1", "Normal", "正常"},
            {"belter_blood_pressure_healthy2", "Ideal", "理想"},
            {"belter_fat_healthy_man", "Normal", "正常"},
            {"belter_fat_healthy_woman", "Normal", "正常"},
            {"belter_water_healthy_man", "Normal", "正常"},
            {"belter_water_healthy_man1", "Standard", "标准"},
            {"belter_water_healthy_woman", "Normal", "正常"},
            {"belter_water_healthy_woman1", "Standard", "标准"},
            {"belter_muscle_healthy", "Normal", "正常"},
            {"belter_healthy", "Normal", "正常"}};

    public static class Member {
        public final String devicesn;
        public final int fmId;
        public final String authkey;
        public String name;
        /** 0 man, 1 woman; null until user information is uploaded. */
        public Integer sex, age, height;
        public Float weight;
        public final List<Measurement> measurements = new ArrayList<>();

        Member(String devicesn, int fmId, String authkey) {
            this.devicesn = devicesn;
            this.fmId = fmId;
            this.authkey = authkey;
        }
    }

    /** One uploaded measurement: kind weight / bloodpressure / bodycomposition, time in ms, values by name. */
    public static class Measurement {
        public final String kind;
        public final long time;
        public final Map<String, Float> values = new LinkedHashMap<>();

        Measurement(String kind, long time) {
            this.kind = kind;
            this.time = time;
        }
    }

    /** A rating: texts, and its group (low / ok / high) that picks the advice. */
    static final class Rating {
        final String en, zh, group;

        Rating(String en, String zh, String group) {
            this.en = en;
            this.zh = zh;
            this.group = group;
        }

        String text(boolean zh) {
            return zh ? this.zh : en;
        }
    }

    private static final Rating LOW = new Rating("Low", "偏低", "low");
    private static final Rating HIGH = new Rating("High", "偏高", "high");

    /** "serial:fm_id" -> member. */
    public final Map<String, Member> members = new LinkedHashMap<>();
    private final Map<String, Member> byKey = new LinkedHashMap<>();
    private final String secret = new BigInteger(64, new SecureRandom()).toString(16);

    /** Advice texts: key "<what>.<md_id>.<group>" -> {en, zh}; md_id 1 weight, 2 body, 3 pressure. */
    private static final Map<String, String[]> TEXT = new LinkedHashMap<>();

    static {
        String[][] t = {
                {"food.1.low", "Eat three regular meals and add protein-rich foods such as eggs, milk, fish and beans.", "三餐规律，适当增加鸡蛋、牛奶、鱼肉、豆制品等优质蛋白。"},
                {"sport.1.low", "Prefer strength training two or three times a week to build muscle; avoid long exhausting cardio.", "每周进行2-3次力量训练以增加肌肉，避免长时间高强度有氧运动。"},
                {"convention.1.low", "Sleep 7-8 hours and weigh yourself at the same time each morning.", "保证7-8小时睡眠，每天早晨同一时间称重。"},
                {"doctor.1.low", "Consider a check-up if you keep losing weight.", "如体重持续下降，建议就医检查。"},
                {"food.1.ok", "Keep a balanced diet with plenty of vegetables and whole grains.", "保持均衡饮食，多吃蔬菜和全谷物。"},
                {"sport.1.ok", "Keep up 150 minutes of moderate exercise a week.", "坚持每周150分钟中等强度运动。"},
                {"convention.1.ok", "Keep your regular routine and weigh yourself weekly.", "保持规律作息，每周称重一次。"},
                {"doctor.1.ok", "Keep it up.", "请继续保持。"},
                {"food.1.high", "Cut down on fat, sugar and late-night snacks; eat more vegetables and fibre.", "减少油脂、糖分和夜宵，多吃蔬菜和粗粮。"},
                {"sport.1.high", "Walk briskly, cycle or swim for 30-60 minutes at least five days a week.", "每周至少5天进行30-60分钟快走、骑车或游泳。"},
                {"convention.1.high", "Eat slowly, avoid sitting for long periods and weigh yourself each morning.", "细嚼慢咽，避免久坐，每天早晨称重。"},
                {"doctor.1.high", "Losing weight lowers the risk of high blood pressure and diabetes.", "减重有助于降低高血压和糖尿病风险。"},
                {"food.2.low", "Eat enough protein and drink 1.5-2 litres of water a day.", "摄入足够蛋白质，每天饮水1.5-2升。"},
                {"sport.2.low", "Add resistance training to build muscle.", "增加抗阻训练以增加肌肉量。"},
                {"convention.2.low", "Measure at the same time of day, before meals, for comparable results.", "每天同一时间、饭前测量，结果更有可比性。"},
                {"doctor.2.low", "Ask a doctor or dietitian if the values stay low.", "如指标持续偏低，请咨询医生或营养师。"},
                {"food.2.ok", "Keep your balanced diet and drink enough water.", "保持均衡饮食并充足饮水。"},
                {"sport.2.ok", "Combine cardio with strength training each week.", "每周将有氧运动与力量训练相结合。"},
                {"convention.2.ok", "Measure once a week to follow your trend.", "每周测量一次，关注变化趋势。"},
                {"doctor.2.ok", "Keep it up.", "请继续保持。"},
                {"food.2.high", "Reduce fried food, fatty meat and sugary drinks.", "少吃油炸食品、肥肉和含糖饮料。"},
                {"sport.2.high", "Do 40 minutes of aerobic exercise at least five days a week.", "每周至少5天进行40分钟有氧运动。"},
                {"convention.2.high", "Avoid late nights and alcohol; measure at the same time each day.", "避免熬夜和饮酒，每天同一时间测量。"},
                {"doctor.2.high", "High body fat raises the risk of heart disease; consider a check-up.", "体脂过高会增加心血管疾病风险，建议体检。"},
                {"food.3.low", "Eat regular meals, drink enough water and do not skip breakfast.", "按时进餐，充足饮水，不要省略早餐。"},
                {"sport.3.low", "Choose gentle exercise such as walking or tai chi; stand up slowly.", "选择散步、太极等舒缓运动，起身要慢。"},
                {"convention.3.low", "Measure in the morning and evening while seated and rested.", "早晚各测一次，测量前静坐休息。"},
                {"doctor.3.low", "See a doctor if you feel dizzy.", "如有头晕请就医。"},
                {"food.3.ok", "Keep salt under 6 g a day and eat plenty of fruit and vegetables.", "每日食盐不超过6克，多吃蔬果。"},
                {"sport.3.ok", "Keep up regular moderate exercise.", "坚持规律的中等强度运动。"},
                {"convention.3.ok", "Measure your blood pressure once a week.", "每周测量一次血压。"},
                {"doctor.3.ok", "Keep it up.", "请继续保持。"},
                {"food.3.high", "Cut salt below 5 g a day, limit alcohol and fatty food.", "每日食盐少于5克，限制饮酒和油腻食物。"},
                {"sport.3.high", "Walk briskly or swim 30 minutes a day; avoid holding your breath while lifting.", "每天快走或游泳30分钟，避免憋气用力的运动。"},
                {"convention.3.high", "Measure twice a day at fixed times and keep a record for your doctor.", "每天固定时间测量两次并记录，供医生参考。"},
                {"doctor.3.high", "Please consult a doctor if it stays at 140/90 or above.", "若持续高于140/90，请咨询医生。"},
                {"adiposerate.low", "Body fat is low: eat enough calories and protein.", "体脂偏低：保证热量和蛋白质摄入。"},
                {"adiposerate.ok", "Body fat is in the healthy range.", "体脂处于健康范围。"},
                {"adiposerate.high", "Body fat is high: cut fat and sugar, add aerobic exercise.", "体脂偏高：减少油脂和糖分，增加有氧运动。"},
                {"moisture.low", "Body water is low: drink more water through the day.", "水分偏低：全天多次少量饮水。"},
                {"moisture.ok", "Body water is in the healthy range.", "水分处于健康范围。"},
                {"moisture.high", "Body water is high: limit salt to avoid retaining water.", "水分偏高：限制食盐，避免水肿。"},
                {"muscle.low", "Muscle is low: add strength training and protein.", "肌肉偏低：增加力量训练和蛋白质。"},
                {"muscle.ok", "Muscle is in the healthy range.", "肌肉处于健康范围。"},
                {"muscle.high", "Muscle is high: keep training evenly.", "肌肉偏高：保持均衡训练。"},
                {"visceralfat.low", "No visceral fat value was measured.", "未测得内脏脂肪值。"},
                {"visceralfat.ok", "Visceral fat is healthy.", "内脏脂肪健康。"},
                {"visceralfat.high", "Visceral fat is high: reduce alcohol and fatty food, exercise daily.", "内脏脂肪偏高：减少饮酒和油腻食物，每天运动。"}};
        for (String[] r : t) {
            TEXT.put(r[0], new String[]{r[1], r[2]});
        }
    }

    public HttpStubHealth() {
        // The family members of the gateway stand-in's home account (GatewayState.seeded), with
        // the information the app uploaded when they were added.
        seed("100000000001", 1, "Dad", 0, 1975, 5, 178, 75f);
        seed("100000000001", 2, "Mom", 1, 1978, 9, 165, 58f);
    }

    private void seed(String devicesn, int fmId, String name, int sex, int bdYear, int bdMonth, int height, float weight) {
        Member m = member(devicesn, fmId);
        Calendar now = Calendar.getInstance();
        m.name = name;
        m.sex = sex;
        m.age = now.get(Calendar.YEAR) - bdYear - (now.get(Calendar.MONTH) + 1 < bdMonth ? 1 : 0);
        m.height = height;
        m.weight = weight;
    }

    private static String text(String key, boolean zh) {
        return TEXT.get(key)[zh ? 1 : 0];
    }

    private static Rating healthy(String name) {
        for (String[] h : HEALTHY) {
            if (h[0].equals(name)) return new Rating(h[1], h[2], "ok");
        }
        throw new IllegalArgumentException(name);
    }

    /** Member record for a gateway serial and fm_id, created on first use. */
    public synchronized Member member(String devicesn, int fmId) {
        String k = devicesn + ":" + fmId;
        Member m = members.get(k);
        if (m == null) {
            m = new Member(devicesn, fmId, md5Hex(secret + "|" + k));
            members.put(k, m);
            byKey.put(m.authkey, m);
        }
        return m;
    }

    synchronized boolean hasImage(String name) {
        return name.matches("belter_(sport|food|doctor|convention)_[123]_(low|ok|high)(_[12])?");
    }

    private static String md5Hex(String s) {
        try {
            byte[] d = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
            return String.format("%032X", new BigInteger(1, d));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A request that cannot be answered: becomes {"result":code,"errordesc":msg}. */
    private static final class Fail extends Exception {
        final int code;

        Fail(int code, String msg) {
            super(msg);
            this.code = code;
        }
    }

    synchronized void handle(HttpStub.Req r) throws IOException {
        String op = r.path.substring("/cgi-bin/belter/".length());
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("result", 0);
        try {
            switch (op) {
                case "userauth": {
                    String sn = need(r, "devicesn");
                    if (!sn.matches("\\d+")) throw new Fail(1, "bad devicesn");
                    out.put("authkey", member(sn, (int) num(r, "fm_id")).authkey);
                    break;
                }
                case "userinfo": userInfo(r, auth(r)); break;
                case "weight": weight(r, auth(r), out); break;
                case "bloodpressure": pressure(r, auth(r), out); break;
                case "bodycomposition": body(r, auth(r), out); break;
                case "suggestion": suggestion(r, auth(r), out); break;
                default:
                    r.json(404, error(1, "unknown operation " + op));
                    return;
            }
        } catch (Fail f) {
            out = error(f.code, f.getMessage());
        }
        r.json(200, out);
    }

    private static Map<String, Object> error(int code, String desc) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("result", code);
        m.put("errordesc", desc);
        return m;
    }

    private static String need(HttpStub.Req r, String k) throws Fail {
        String v = r.param(k);
        if (v == null || v.isEmpty()) throw new Fail(1, "missing " + k);
        return v;
    }

    private static float num(HttpStub.Req r, String k) throws Fail {
        try {
            float f = Float.parseFloat(need(r, k));
            if (Float.isNaN(f) || Float.isInfinite(f)) throw new NumberFormatException();
            return f;
        } catch (NumberFormatException e) {
            throw new Fail(1, "bad " + k);
        }
    }

    private Member auth(HttpStub.Req r) throws Fail {
        Member m = byKey.get(need(r, "authkey"));
        if (m == null) throw new Fail(2, "unknown authkey, authorize again");
        return m;
    }

    private static boolean zh(HttpStub.Req r) {
        return "zh".equals(r.param("lang"));
    }

    private static String fmt(String f, Object... a) {
        return String.format(Locale.ROOT, f, a);
    }

    private void userInfo(HttpStub.Req r, Member m) throws Fail {
        int sex = (int) num(r, "sex");
        if (sex != 0 && sex != 1) throw new Fail(1, "bad sex");
        int height = (int) num(r, "height");
        float weight = num(r, "weight");
        int age = (int) num(r, "age");
        if (height <= 0 || weight <= 0 || age < 0) throw new Fail(1, "bad height, weight or age");
        m.name = r.param("name") == null ? "" : r.param("name");
        m.sex = sex;
        m.height = height;
        m.weight = weight;
        m.age = age;
    }

    private static Rating weightRating(double bmi) {
        if (bmi < 18.5) return new Rating("Underweight", "偏瘦", "low");
        if (bmi < 20 || (bmi >= 23 && bmi < 24)) return healthy("belter_weight_healthy1");
        if (bmi < 23) return healthy("belter_weight_healthy2");
        if (bmi < 28) return new Rating("Overweight", "超重", "high");
        return new Rating("Obese", "肥胖", "high");
    }

    private static Rating pressureRating(int sys, int dia) {
        if (sys < 90 || dia < 60) return LOW;
        if (sys < 120 && dia < 80) return healthy("belter_blood_pressure_healthy2");
        if (sys < 130 && dia < 85) return healthy("belter_blood_pressure_healthy1");
        if (sys < 140 && dia < 90) return new Rating("High normal", "正常高值", "high");
        return HIGH;
    }

    /** Healthy {low, high} bounds of one body-composition value for the member. */
    private static float[] bodyRange(String what, Member m) {
        boolean man = m.sex == 0;
        switch (what) {
            case "adiposerate": return man ? new float[]{10, 20} : new float[]{20, 30};
            case "moisture":
                if (man) return m.age < 30 ? new float[]{55, 65} : new float[]{50, 60};
                return m.age < 30 ? new float[]{50, 60} : new float[]{45, 55};
            case "muscle": return man ? new float[]{40, 50} : new float[]{30, 40};
            default: return new float[]{1, 9};
        }
    }

    private static Rating bodyRating(String what, float v, Member m) {
        float[] b = bodyRange(what, m);
        if (v < b[0]) return LOW;
        if (v <= b[1]) {
            boolean man = m.sex == 0;
            switch (what) {
                case "adiposerate": return healthy(man ? "belter_fat_healthy_man" : "belter_fat_healthy_woman");
                case "moisture":
                    return healthy("belter_water_healthy_" + (man ? "man" : "woman") + (m.age < 30 ? "" : "1"));
                case "muscle": return healthy("belter_muscle_healthy");
                default: return healthy("belter_healthy");
            }
        }
        if (what.equals("visceralfat") && v >= 15) return new Rating("Very high", "过高", "high");
        return HIGH;
    }

    private static String bodyRangeText(String what, Member m) {
        float[] b = bodyRange(what, m);
        return what.equals("visceralfat") ? fmt("%.0f-%.0f", b[0], b[1]) : fmt("%.0f%%-%.0f%%", b[0], b[1]);
    }

    private static Measurement store(Member m, String kind, HttpStub.Req r) throws Fail {
        long time;
        try {
            time = Long.parseLong(need(r, "time"));
        } catch (NumberFormatException e) {
            throw new Fail(1, "bad time");
        }
        Measurement x = new Measurement(kind, time);
        m.measurements.removeIf(o -> o.kind.equals(kind) && o.time == time);
        m.measurements.add(x);
        return x;
    }

    private void weight(HttpStub.Req r, Member m, Map<String, Object> out) throws Fail {
        float kg = num(r, "weight");
        float cm = r.param("height") == null ? 0 : num(r, "height");
        if (cm > 0) m.height = (int) cm;
        if (kg <= 0) throw new Fail(1, "bad weight");
        if (m.height == null) throw new Fail(3, "height of the member unknown");
        store(m, "weight", r).values.put("weight", kg);
        double h = m.height / 100.0;
        Rating rt = weightRating(kg / (h * h));
        boolean zh = zh(r);
        if (!"0".equals(r.param("showresult"))) {
            out.put("rating", rt.text(zh));
            out.put("weight_range", fmt("%.1fkg-%.1fkg", 18.5 * h * h, 24 * h * h));
        }
        if ("1".equals(r.param("showadvice"))) {
            out.put("foodSuggestion", text("food.1." + rt.group, zh));
            out.put("sportSuggestion", text("sport.1." + rt.group, zh));
        }
    }

    private void pressure(HttpStub.Req r, Member m, Map<String, Object> out) throws Fail {
        int sys = (int) num(r, "systolic"), dia = (int) num(r, "diastolic"), pulse = (int) num(r, "pulse");
        Measurement x = store(m, "bloodpressure", r);
        x.values.put("systolic", (float) sys);
        x.values.put("diastolic", (float) dia);
        x.values.put("pulse", (float) pulse);
        Rating rt = pressureRating(sys, dia);
        boolean zh = zh(r);
        if (!"0".equals(r.param("showresult"))) {
            out.put("rating", rt.text(zh));
        }
        if ("1".equals(r.param("showadvice"))) {
            out.put("foodSuggestion", text("food.3." + rt.group, zh));
            out.put("sportSuggestion", text("sport.3." + rt.group, zh));
        }
    }

    private static final String[] BODY = {"moisture", "adiposerate", "muscle", "visceralfat"};

    private void body(HttpStub.Req r, Member m, Map<String, Object> out) throws Fail {
        if (m.sex == null || m.age == null) throw new Fail(3, "sex and age of the member unknown");
        float[] v = new float[BODY.length];
        for (int i = 0; i < BODY.length; i++) {
            v[i] = num(r, BODY[i]);
        }
        Measurement x = store(m, "bodycomposition", r);
        boolean zh = zh(r);
        for (int i = 0; i < BODY.length; i++) {
            String what = BODY[i];
            x.values.put(what, v[i]);
            Rating rt = bodyRating(what, v[i], m);
            Map<String, Object> o = new LinkedHashMap<>();
            if (!"0".equals(r.param("showresult"))) {
                o.put("rating", rt.text(zh));
                o.put("range", bodyRangeText(what, m));
            }
            if ("1".equals(r.param("showadvice"))) {
                o.put("advice", text(what + "." + rt.group, zh));
            }
            out.put(what, o);
        }
    }

    /**
     * Score 0-100 and four advice texts for one measurement. data = "type:value,..." with the
     * scale's parameter types (20 fat %, 21 water %, 22 muscle kg, 27 visceral fat, 28 weight kg,
     * 29 systolic, 30 diastolic, 31 pulse); weight = the member's body weight in kg.
     */
    private void suggestion(HttpStub.Req r, Member m, Map<String, Object> out) throws Fail {
        int md = (int) num(r, "md_id");
        Map<Integer, Float> v = new LinkedHashMap<>();
        String data = r.param("data") == null ? "" : r.param("data");
        for (String kv : data.split(",")) {
            if (kv.isEmpty()) continue;
            String[] f = kv.split(":");
            try {
                v.put(Integer.parseInt(f[0]), Float.parseFloat(f[1]));
            } catch (RuntimeException e) {
                throw new Fail(1, "bad data " + kv);
            }
        }
        boolean zh = zh(r);
        int score;
        String group, doctor;
        if (md == 1) {
            Float kg = v.containsKey(28) ? v.get(28) : (v.isEmpty() ? null : v.values().iterator().next());
            if (kg == null) throw new Fail(1, "no weight in data");
            if (m.height == null) throw new Fail(3, "height of the member unknown");
            double h = m.height / 100.0, bmi = kg / (h * h);
            Rating rt = weightRating(bmi);
            double dist = bmi < 18.5 ? 18.5 - bmi : bmi >= 24 ? bmi - 24 : 0;
            score = dist == 0 ? 100 - (int) Math.round(Math.abs(bmi - 21.5) * 2) : 88 - (int) Math.round(dist * 6);
            group = rt.group;
            doctor = zh ? fmt("您的BMI为%.1f（健康范围18.5-24）：%s。", bmi, rt.zh)
                    : fmt("Your BMI is %.1f (healthy range 18.5-24): %s.", bmi, rt.en);
        } else if (md == 2) {
            if (m.sex == null || m.age == null) throw new Fail(3, "sex and age of the member unknown");
            float body = num(r, "weight");
            if (body <= 1 && m.weight != null) body = m.weight;
            float[] val = {v.getOrDefault(20, 0f), v.getOrDefault(21, 0f),
                    v.containsKey(22) && body > 0 ? v.get(22) / body * 100 : 0f, v.getOrDefault(27, 0f)};
            String[] what = {"adiposerate", "moisture", "muscle", "visceralfat"};
            Rating[] rt = new Rating[4];
            score = 100;
            group = "ok";
            for (int i = 0; i < 4; i++) {
                rt[i] = bodyRating(what[i], val[i], m);
                float[] b = bodyRange(what[i], m);
                float dist = val[i] < b[0] ? b[0] - val[i] : val[i] > b[1] ? val[i] - b[1] : 0;
                if (dist > 0) score -= Math.min(25, 6 + Math.round(dist * 2));
                if (rt[i].group.equals("high") && (i == 0 || i == 3)) group = "high";
                else if (!rt[i].group.equals("ok") && group.equals("ok")) group = "low";
            }
            doctor = zh ? fmt("体脂率%.1f%%（%s），水分%.1f%%（%s），肌肉%.1f%%（%s），内脏脂肪%.0f（%s）。",
                    val[0], rt[0].zh, val[1], rt[1].zh, val[2], rt[2].zh, val[3], rt[3].zh)
                    : fmt("Body fat %.1f%% (%s), water %.1f%% (%s), muscle %.1f%% (%s), visceral fat %.0f (%s).",
                    val[0], rt[0].en, val[1], rt[1].en, val[2], rt[2].en, val[3], rt[3].en);
        } else if (md == 3) {
            if (!v.containsKey(29) || !v.containsKey(30)) throw new Fail(1, "no blood pressure in data");
            int sys = v.get(29).intValue(), dia = v.get(30).intValue(), pulse = v.getOrDefault(31, 0f).intValue();
            Rating rt = pressureRating(sys, dia);
            score = rt == LOW ? 75 : rt.group.equals("ok") ? (sys < 120 && dia < 80 ? 98 : 92)
                    : sys < 140 && dia < 90 ? 80 : 70 - Math.max(sys - 140, (dia - 90) * 2) / 2;
            if (pulse != 0 && (pulse < 60 || pulse > 100)) score -= 5;
            group = rt.group;
            doctor = zh ? fmt("血压%d/%d mmHg（%s），脉搏%d次/分。", sys, dia, rt.zh, pulse)
                    : fmt("Blood pressure %d/%d mmHg (%s), pulse %d bpm.", sys, dia, rt.en, pulse);
        } else {
            throw new Fail(1, "bad md_id " + md);
        }
        out.put("score", Math.max(30, Math.min(100, score)));
        out.put("sportSuggestion", text("sport." + md + "." + group, zh));
        out.put("foodSuggestion", text("food." + md + "." + group, zh));
        out.put("doctorSuggestion", doctor + " " + text("doctor." + md + "." + group, zh));
        out.put("conventionSuggestion", text("convention." + md + "." + group, zh));
        String img = r.origin + "/img/belter_%s_" + md + "_" + group + "%s.png";
        out.put("sportImage1", String.format(img, "sport", "_1"));
        out.put("sportImage2", String.format(img, "sport", "_2"));
        out.put("foodImage1", String.format(img, "food", ""));
        out.put("doctorImage1", String.format(img, "doctor", ""));
        out.put("conventionImage1", String.format(img, "convention", ""));
    }
}
