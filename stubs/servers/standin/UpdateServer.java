/*
 * Stand-in for the auto updater's update server (replaces the unavailable http://update.example:30001).
 * POST /config reads the CheckRequestJson (packageName, channelName, versionCode) and answers from the
 * published list in stubs/update-server/published.json ({package: {channel: [entry, ...]}}):
 * the newest entry above the request's versionCode as a version profile (the entry's VersionProfile keys,
 * plus PackageSize and DownloadUrl worked out from its "Apk" file), 204 when none is newer, 404 when nothing
 * is published for that package and channel, 500 when the list or a listed file cannot be read.
 * GET /apk/NAME serves each listed APK file (under stubs/update-server/apk/) with Content-Length and Range.
 * Start: UpdateServer.start(30001) / stop(), or `main` (port 30001, or the first argument).
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class UpdateServer {
    private final HttpServer server;
    private final File dir;
    /** One line per request: what came in and the status answered */
    private final List<String> received = Collections.synchronizedList(new ArrayList<String>());

    private UpdateServer(int port, File dir) throws IOException {
        this.dir = dir;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/config", this::config);
        server.createContext("/apk/", this::apk);
        server.start();
    }

    /** Serves the published list in stubs/update-server (relative to the working directory) */
    public static UpdateServer start(int port) throws IOException {
        return start(port, new File("stubs/update-server"));
    }

    /** Serves dir/published.json and the files under dir/apk */
    public static UpdateServer start(int port, File dir) throws IOException {
        return new UpdateServer(port, dir);
    }

    public void stop() {
        server.stop(0);
    }

    public List<String> received() {
        synchronized (received) {
            return new ArrayList<String>(received);
        }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 30001;
        start(port);
        System.out.println("Update server on 127.0.0.1:" + port);
    }

    private JSONObject published() throws Exception {
        return new JSONObject(new String(Files.readAllBytes(new File(dir, "published.json").toPath()), StandardCharsets.UTF_8));
    }

    private void config(HttpExchange ex) throws IOException {
        String body = read(ex.getRequestBody());
        int status;
        String answer = "";
        try {
            JSONObject request = new JSONObject(body);
            JSONObject channels = published().optJSONObject(request.getString("packageName"));
            JSONArray versions = channels == null ? null : channels.optJSONArray(request.optString("channelName"));
            JSONObject newest = null;
            for (int i = 0; versions != null && i < versions.length(); i++) {
                JSONObject v = versions.getJSONObject(i);
                if (v.getInt("VersionCode") > request.getInt("versionCode")
                        && (newest == null || v.getInt("VersionCode") > newest.getInt("VersionCode"))) {
                    newest = v;
                }
            }
            if (versions == null || versions.length() == 0) {
                status = 404;
            } else if (newest == null) {
                status = 204;
            } else {
                answer = profile(newest, ex.getRequestHeaders().getFirst("Host")).toString();
                status = 200;
            }
        } catch (Exception e) {
            status = 500;
            answer = String.valueOf(e);
        }
        received.add("POST /config " + body + " -> " + status + " " + answer);
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, status == 204 ? -1 : bytes.length);
        if (status != 204) {
            ex.getResponseBody().write(bytes);
        }
        ex.close();
    }

    /** The entry's keys except Apk, plus PackageSize and DownloadUrl of its file */
    private JSONObject profile(JSONObject entry, String host) throws Exception {
        File apk = new File(dir, "apk/" + entry.getString("Apk"));
        if (!apk.isFile()) {
            throw new IOException("listed file missing: " + apk);
        }
        JSONObject profile = new JSONObject();
        for (Iterator<String> keys = entry.keys(); keys.hasNext(); ) {
            String key = keys.next();
            if (!key.equals("Apk")) {
                profile.put(key, entry.get(key));
            }
        }
        profile.put("PackageSize", apk.length());
        profile.put("DownloadUrl", "http://" + host + "/apk/" + entry.getString("Apk"));
        return profile;
    }

    private boolean listed(String name) throws Exception {
        JSONObject all = published();
        for (Iterator<String> p = all.keys(); p.hasNext(); ) {
            JSONObject channels = all.getJSONObject(p.next());
            for (Iterator<String> c = channels.keys(); c.hasNext(); ) {
                JSONArray versions = channels.getJSONArray(c.next());
                for (int i = 0; i < versions.length(); i++) {
                    if (name.equals(versions.getJSONObject(i).optString("Apk"))) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    private void apk(HttpExchange ex) throws IOException {
        String name = ex.getRequestURI().getPath().substring("/apk/".length());
        String range = ex.getRequestHeaders().getFirst("Range");
        File file = new File(dir, "apk/" + name);
        int status;
        try {
            status = listed(name) && file.isFile() ? 200 : 404;
        } catch (Exception e) {
            status = 500;
        }
        long from = 0, to = file.length() - 1;
        Matcher m = range == null ? null : Pattern.compile("bytes=(\\d+)-(\\d*)").matcher(range);
        if (status == 200 && m != null && m.matches()) {
            from = Long.parseLong(m.group(1));
            to = m.group(2).isEmpty() ? to : Math.min(to, Long.parseLong(m.group(2)));
            status = from <= to ? 206 : 416;
            ex.getResponseHeaders().set("Content-Range",
                    status == 206 ? "bytes " + from + "-" + to + "/" + file.length() : "bytes */" + file.length());
        }
        received.add("GET " + ex.getRequestURI() + (range == null ? "" : " Range: " + range) + " -> " + status);
        if (status != 200 && status != 206) {
            ex.sendResponseHeaders(status, -1);
            ex.close();
            return;
        }
        ex.getResponseHeaders().set("Content-Type", "application/vnd.android.package-archive");
        ex.getResponseHeaders().set("Accept-Ranges", "bytes");
        ex.sendResponseHeaders(status, to - from + 1);
        OutputStream out = ex.getResponseBody();
        try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
            in.seek(from);
            byte[] buffer = new byte[4096];
            long left = to - from + 1;
            int n;
            while (left > 0 && (n = in.read(buffer, 0, (int) Math.min(buffer.length, left))) > 0) {
                out.write(buffer, 0, n);
                left -= n;
            }
        }
        ex.close();
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }
}
