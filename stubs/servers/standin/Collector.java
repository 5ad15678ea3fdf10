/*
 * Stand-in for DotAnalytics' analytics collector (replaces the unavailable service behind the policy's
 * default endpoints, http://analytics.example:30002/...; the hosts setting points analytics.example here).
 * POST /userinfo  takes the user-info JSON (400 unless it parses as a JSON object) and keeps it.
 * POST /records   takes a gzipped record file (400 unless it un-gzips) and keeps its records as text.
 * POST /policy    answers with the policy XML kept in stubs/collector/policy.xml (500 if unreadable).
 * Any other path is 404 (the request is still kept). Each request is kept with its method, path,
 * headers and body (un-gzipped for records) for a run or a test to read back, and, when a keep folder
 * is given, written there too (userinfo-N.json, records-N.txt).
 * Start: Collector.start() / start(policyFile, keepDir), stop(); or `main` (keeps under target/collector).
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

public class Collector {
    public static final int PORT = 30002;

    /** One request as it arrived; body is the JSON, the un-gzipped records, or empty for the policy */
    public static final class Received {
        public final String method, path, body;
        /** Header names in lower case, first value of each */
        public final Map<String, String> headers;

        Received(String method, String path, Map<String, String> headers, String body) {
            this.method = method;
            this.path = path;
            this.headers = headers;
            this.body = body;
        }

        @Override
        public String toString() {
            return method + " " + path + " " + headers + "\n" + body;
        }
    }

    private final HttpServer server;
    private final File policyFile, keepDir;
    private final List<Received> received = Collections.synchronizedList(new ArrayList<Received>());

    private Collector(File policyFile, File keepDir) throws IOException {
        this.policyFile = policyFile;
        this.keepDir = keepDir;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Answers the policy from stubs/collector/policy.xml (relative to the working directory), keeps in memory only */
    public static Collector start() throws IOException {
        return start(new File("stubs/collector/policy.xml"), null);
    }

    /** keepDir may be null: then what arrives is kept in memory only */
    public static Collector start(File policyFile, File keepDir) throws IOException {
        return new Collector(policyFile, keepDir);
    }

    public void stop() {
        server.stop(0);
    }

    /** Everything received, in order */
    public List<Received> received() {
        synchronized (received) {
            return new ArrayList<Received>(received);
        }
    }

    public List<Received> received(String path) {
        List<Received> result = new ArrayList<Received>();
        for (Received r : received()) {
            if (r.path.equals(path)) {
                result.add(r);
            }
        }
        return result;
    }

    /** The user-info JSON documents posted */
    public List<String> userInfos() {
        return bodies("/userinfo");
    }

    /** The text of each record file posted (tab-separated records, one per line) */
    public List<String> records() {
        return bodies("/records");
    }

    public int policyRequests() {
        return received("/policy").size();
    }

    private List<String> bodies(String path) {
        List<String> result = new ArrayList<String>();
        for (Received r : received(path)) {
            result.add(r.body);
        }
        return result;
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            byte[] body = readAll(exchange.getRequestBody());
            Map<String, String> headers = new HashMap<String, String>();
            for (Map.Entry<String, List<String>> h : exchange.getRequestHeaders().entrySet()) {
                headers.put(h.getKey().toLowerCase(), h.getValue().get(0));
            }
            String method = exchange.getRequestMethod();
            if (!"POST".equals(method)) {
                answer(exchange, 405, "POST only");
            } else if (path.equals("/userinfo")) {
                String json = new String(body, StandardCharsets.UTF_8);
                try {
                    new JSONObject(json);
                } catch (Exception e) {
                    answer(exchange, 400, "not a JSON object: " + e.getMessage());
                    return;
                }
                keep(new Received(method, path, headers, json), "userinfo-%d.json");
                answer(exchange, 200, "OK");
            } else if (path.equals("/records")) {
                String records;
                try {
                    records = new String(readAll(new GZIPInputStream(new ByteArrayInputStream(body))), StandardCharsets.UTF_8);
                } catch (IOException e) {
                    answer(exchange, 400, "not gzip: " + e.getMessage());
                    return;
                }
                keep(new Received(method, path, headers, records), "records-%d.txt");
                answer(exchange, 200, "OK");
            } else if (path.equals("/policy")) {
                received.add(new Received(method, path, headers, ""));
                byte[] xml;
                try {
                    xml = Files.readAllBytes(policyFile.toPath());
                } catch (IOException e) {
                    answer(exchange, 500, "cannot read " + policyFile);
                    return;
                }
                exchange.getResponseHeaders().set("Content-Type", "application/xml");
                exchange.sendResponseHeaders(200, xml.length);
                exchange.getResponseBody().write(xml);
            } else {
                received.add(new Received(method, path, headers, new String(body, StandardCharsets.UTF_8)));
                answer(exchange, 404, "no such endpoint: " + path);
            }
        } finally {
            exchange.close();
        }
    }

    private void keep(Received r, String namePattern) throws IOException {
        synchronized (received) {
            received.add(r);
            if (keepDir != null) {
                keepDir.mkdirs();
                Files.write(new File(keepDir, String.format(namePattern, received.size())).toPath(),
                        r.body.getBytes(StandardCharsets.UTF_8));
            }
        }
    }

    private static void answer(HttpExchange exchange, int code, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(code, bytes.length);
        exchange.getResponseBody().write(bytes);
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) != -1; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    public static void main(String[] args) throws IOException {
        start(new File("stubs/collector/policy.xml"), new File("target/collector"));
        System.out.println("Collector listening on 127.0.0.1:" + PORT);
    }
}
