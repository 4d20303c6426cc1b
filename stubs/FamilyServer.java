// Stand-in for the family server, which cannot be had here: a small working server on the JDK's
// com.sun.net.httpserver, state in memory. The app's side is /api/*; the parent's side, which only this
// stand-in has, is the public methods below. Run: java stubs/FamilyServer.java PORT [APK]
// It listens on 127.0.0.1, serves APK to self-update, and prints an enrollment code for a child.
package com.quaravik.kids.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FamilyServer {
    static class Device {
        String id, name, dns, credential, health, apps, policy;
    }

    private final HttpServer http;
    private final SecureRandom random = new SecureRandom();
    private final Map<String, String[]> codes = new HashMap<>(); // code -> {name, private dns}
    private final Map<String, Device> devices = new HashMap<>();   // device id -> device
    private byte[] apk;

    public FamilyServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", ex -> {
            try {
                handle(ex);
            } catch (Exception e) {
                reply(ex, 500, String.valueOf(e));
            }
        });
        http.start();
    }

    public static void main(String[] args) throws IOException {
        FamilyServer s = new FamilyServer(Integer.parseInt(args[0]));
        if (args.length > 1) s.setApk(Files.readAllBytes(Path.of(args[1])));
        System.out.println("family server on " + s.origin() + ", enrollment code " + s.issueCode("child", ""));
    }

    public String origin() { return "http://127.0.0.1:" + http.getAddress().getPort(); }
    public void stop() { http.stop(0); }

    // --- the parent's side ---

    public synchronized String issueCode(String name, String privateDns) {
        String code = token(4);
        codes.put(code, new String[] {name, privateDns});
        return code;
    }

    public synchronized void setPolicy(String device, boolean kill, List<String> packages, boolean uninstallAllowed,
                                       List<String> allowHosts, String privateDns) {
        devices.get(device).policy = policyJson(kill, packages, uninstallAllowed, allowHosts, privateDns);
    }

    /** What the device last reported: {"health":..,"apps":..}, or null for an unknown device. */
    public synchronized String reported(String device) {
        Device d = devices.get(device);
        return d == null ? null : "{\"health\":" + d.health + ",\"apps\":" + d.apps + "}";
    }

    public synchronized void forget(String device) { devices.remove(device); }

    public synchronized void setApk(byte[] bytes) { apk = bytes; }

    // --- HTTP ---

    private synchronized void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        if (path.equals("/api/enroll")) {
            String[] child = codes.remove(field(body, "code"));
            if (child == null) { reply(ex, 410, "invalid or expired code"); return; }
            Device d = new Device();
            d.id = token(8); d.name = child[0]; d.dns = child[1]; d.credential = token(24);
            devices.put(d.id, d);
            reply(ex, 200, "{\"device_id\":" + quote(d.id) + ",\"name\":" + quote(d.name) + ",\"credential\":"
                + quote(d.credential) + ",\"private_dns\":" + quote(d.dns) + "}");
        } else if (path.startsWith("/api/")) {
            Device d = null;
            String auth = ex.getRequestHeaders().getFirst("Authorization");
            for (Device each : devices.values()) if (("Bearer " + each.credential).equals(auth)) d = each;
            if (d == null) { reply(ex, 401, "unknown device"); return; }
            switch (path) {
                case "/api/health": d.health = body; reply(ex, 204, null); break;
                case "/api/apps": d.apps = body; reply(ex, 204, null); break;
                case "/api/policy":
                    reply(ex, 200, d.policy != null ? d.policy : policyJson(false, List.of(), false, List.of(), ""));
                    break;
                case "/api/apk":
                    if (apk == null) { reply(ex, 404, "no apk"); break; }
                    String tag = "\"" + sha256(apk) + "\"";
                    ex.getResponseHeaders().set("ETag", tag);
                    if (tag.equals(ex.getRequestHeaders().getFirst("If-None-Match"))) { reply(ex, 304, null); break; }
                    ex.sendResponseHeaders(200, apk.length);
                    ex.getResponseBody().write(apk);
                    ex.close();
                    break;
                default: reply(ex, 404, "no such route");
            }
        } else {
            reply(ex, 404, "no such route");
        }
    }

    private static void reply(HttpExchange ex, int status, String text) throws IOException {
        byte[] b = text == null ? new byte[0] : text.getBytes(StandardCharsets.UTF_8);
        ex.sendResponseHeaders(status, b.length == 0 ? -1 : b.length);
        if (b.length > 0) ex.getResponseBody().write(b);
        ex.close();
    }

    private static String policyJson(boolean kill, List<String> packages, boolean uninstallAllowed,
                                     List<String> allowHosts, String privateDns) {
        String p = "\"kill\":" + kill + ",\"packages\":" + array(packages) + ",\"uninstall_allowed\":" + uninstallAllowed
            + ",\"allow_hosts\":" + array(allowHosts) + ",\"private_dns\":" + quote(privateDns);
        return "{" + p + ",\"hash\":" + quote(sha256(p.getBytes(StandardCharsets.UTF_8)).substring(0, 16)) + "}";
    }

    /** The string value of a top-level field of a flat JSON object, or "". */
    private static String field(String json, String name) {
        Matcher m = Pattern.compile("\"" + name + "\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(json);
        return m.find() ? m.group(1).replaceAll("\\\\(.)", "$1") : "";
    }

    private static String quote(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private static String array(List<String> items) {
        StringBuilder sb = new StringBuilder("[");
        for (String s : items) sb.append(sb.length() > 1 ? "," : "").append(quote(s));
        return sb.append("]").toString();
    }

    private String token(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        return hex(b);
    }

    private static String sha256(byte[] data) {
        try {
            return hex(MessageDigest.getInstance("SHA-256").digest(data));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String hex(byte[] b) {
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x));
        return sb.toString();
    }
}
