/*
 * Stand-in for the app's HTTP servers, in one program on 127.0.0.1:
 *  - the vendor cloud (www.vendor-cloud.example, vendor.example, www.vendor-server.example,
 *    www.downloads.example): cgi-bin/province, town, sharecategory, shardev, ircode, irlist, vendor,
 *    the generated images and the APK downloads (HttpStubVendor);
 *  - the health cloud behind the Belter* packets (www.health-cloud.example, HttpStubHealth);
 *  - the home server read by SmartHomeApi (/api/..., /download/..., HttpStubHome).
 * Requests are routed by path only, so the server answers both direct requests and proxy-form ones
 * ("GET http://www.vendor-cloud.example/cgi-bin/province?pid=0"): the test JVM sets
 * http.proxyHost=127.0.0.1 and http.proxyPort=<port>, and smarthome.base_url=http://127.0.0.1:<port>
 * for SmartHomeApi. Every answer is computed from the state seeded at start.
 */
package com.smarthome.stub;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

public class HttpStub {

    static final Gson GSON = new GsonBuilder().serializeNulls().create();

    public final HttpStubVendor vendor = new HttpStubVendor();
    public final HttpStubHealth health = new HttpStubHealth();
    public final HttpStubHome home = new HttpStubHome();

    private HttpServer server;
    private ExecutorService pool;

    /** Starts the server on 127.0.0.1:port (0 picks a free port); see port(). */
    public static HttpStub start(int port) throws IOException {
        HttpStub s = new HttpStub();
        s.server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        s.server.createContext("/", s::handle);
        s.pool = Executors.newFixedThreadPool(8);
        s.server.setExecutor(s.pool);
        s.server.start();
        return s;
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        pool.shutdownNow();
    }

    private void handle(HttpExchange ex) throws IOException {
        Req r = new Req(ex);
        try {
            String p = r.path;
            if (p.startsWith("/cgi-bin/belter/")) {
                health.handle(r);
            } else if (p.startsWith("/api/") || p.startsWith("/download/")) {
                home.handle(r);
            } else if (p.startsWith("/img/") && p.endsWith(".png")) {
                String name = p.substring(5, p.length() - 4);
                if (vendor.hasImage(name) || health.hasImage(name)) {
                    r.send(200, "image/png", png(name));
                } else {
                    r.text(404, "no such image");
                }
            } else {
                vendor.handle(r);
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            r.text(500, e.toString());
        } finally {
            ex.close();
        }
    }

    /** A 64x64 PNG whose colours and pattern are derived from the image name. */
    static byte[] png(String name) {
        int h = name.hashCode();
        BufferedImage img = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(new Color(h & 0xFFFFFF));
        g.fillRect(0, 0, 64, 64);
        g.setColor(new Color(~h & 0xFFFFFF));
        for (int i = 0; i < name.length(); i++) {
            int c = name.charAt(i);
            g.fillRect((i % 8) * 8, ((c * 7) % 8) * 8, 8, 8);
        }
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(img, "png", out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }

    /** An APK-shaped zip holding the package name and version it stands for. */
    static byte[] apk(String pkg, String versionName) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            zip.putNextEntry(new ZipEntry("META-INF/version.properties"));
            zip.write(("package=" + pkg + "\nversionName=" + versionName + "\n").getBytes(StandardCharsets.UTF_8));
            zip.closeEntry();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }

    /** One request: path, decoded query parameters, headers, and the reply helpers. */
    static class Req {
        final HttpExchange ex;
        final String method;
        final String path;
        final Map<String, String> q = new LinkedHashMap<>();
        /** scheme://host[:port] the client asked for, used to build URLs handed back to it. */
        final String origin;

        Req(HttpExchange ex) {
            this.ex = ex;
            method = ex.getRequestMethod();
            URI uri = ex.getRequestURI();
            path = uri.getPath();
            String raw = uri.getRawQuery();
            if (raw != null) {
                for (String kv : raw.split("&")) {
                    if (kv.isEmpty()) continue;
                    int i = kv.indexOf('=');
                    String k = i < 0 ? kv : kv.substring(0, i);
                    String v = i < 0 ? "" : kv.substring(i + 1);
                    q.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
                }
            }
            if (uri.getHost() != null) {
                origin = uri.getScheme() + "://" + uri.getRawAuthority();
            } else {
                String host = ex.getRequestHeaders().getFirst("Host");
                origin = "http://" + (host != null ? host : "127.0.0.1:" + ex.getLocalAddress().getPort());
            }
        }

        String param(String k) {
            return q.get(k);
        }

        int intParam(String k, int def) {
            try {
                return Integer.parseInt(q.get(k).trim());
            } catch (RuntimeException e) {
                return def;
            }
        }

        String header(String k) {
            return ex.getRequestHeaders().getFirst(k);
        }

        void json(int code, Object body) throws IOException {
            send(code, "application/json; charset=utf-8", GSON.toJson(body).getBytes(StandardCharsets.UTF_8));
        }

        void text(int code, String body) throws IOException {
            send(code, "text/plain; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
        }

        void send(int code, String type, byte[] body) throws IOException {
            ex.getResponseHeaders().set("Content-Type", type);
            ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
            try (OutputStream os = ex.getResponseBody()) {
                os.write(body);
            }
        }
    }

    /** Runs the stand-in by hand: java ... com.smarthome.stub.HttpStub [port] (default 8080). */
    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        HttpStub s = start(port);
        System.out.println("HTTP stand-in on 127.0.0.1:" + s.port()
                + "  (app JVM: -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=" + s.port()
                + " -Dsmarthome.base_url=http://127.0.0.1:" + s.port() + ")");
    }
}
