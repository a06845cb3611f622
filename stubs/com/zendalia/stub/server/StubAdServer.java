// Stand-in for the ad servers the code names (fusion config, SSP getad, host mapping, error and crash
// reports, dex checkupdate, trackers, images, click pages, downloads), for tests only. An HTTP server
// on 127.0.0.1 that start() makes the JVM's HTTP proxy, so the code's own URLs reach it unchanged.
// It serves only what a test registers: answer(key, ...) per URL (with or without its query) or
// path, ad(slotId, json) per getad slot. It records every request. Unregistered URLs get 200 with
// an empty body; a getad for a slot without an ad gets error_code 6. An initConfig request whose
// app_id is not appId, or whose signature does not check, gets 403. Byte answers honour
// "Range: bytes=N-" with 206 and carry an ETag.
package com.zendalia.stub.server;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.zendalia.ssp.base.util.Config;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public final class StubAdServer {

    /** What is served for a key; its fields may be changed after registering. */
    public static final class Answer {
        public int code;            // below 0: the connection is dropped without an answer
        public String type;
        public byte[] body;
        public String etag;         // null: derived from the body
        public long delayMillis;
        public long chunkDelayMillis; // a pause before each 4096-byte chunk of the body after the first
        public final Map<String, String> headers = new LinkedHashMap<String, String>();

        Answer(int code, String type, byte[] body) {
            this.code = code;
            this.type = type;
            this.body = body;
        }
    }

    /** One request as it arrived. */
    public static final class Request {
        public final String method;
        public final String url;     // absolute, as the client asked for it
        public final String path;
        public final Headers headers;
        public final byte[] body;
        public String json;          // getad: the decrypted reqjson
        public volatile int code;    // the status answered

        Request(String method, String url, String path, Headers headers, byte[] body) {
            this.method = method;
            this.url = url;
            this.path = path;
            this.headers = headers;
            this.body = body;
        }

        public String param(String name) {
            int q = url.indexOf('?');
            if (q < 0) {
                return null;
            }
            for (String pair : url.substring(q + 1).split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0 && pair.substring(0, eq).equals(name)) {
                    try {
                        return URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
                    } catch (Exception e) {
                        return pair.substring(eq + 1);
                    }
                }
            }
            return null;
        }

        public String text() {
            return new String(body, StandardCharsets.UTF_8);
        }

        @Override
        public String toString() {
            return method + " " + url + " -> " + code;
        }
    }

    private static final Pattern SLOT = Pattern.compile("\"adslot_id\":\"([^\"]*)\"");

    private final Map<String, Answer> answers = new ConcurrentHashMap<String, Answer>();
    private final Map<String, Answer> ads = new ConcurrentHashMap<String, Answer>();
    private final List<Request> requests = new ArrayList<Request>();
    private final HttpServer server;
    private final ExecutorService pool;
    /** When set, initConfig requests must carry this app_id. */
    public volatile String appId;

    private StubAdServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        pool = Executors.newCachedThreadPool(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, "stub-ad-server");
                t.setDaemon(true);
                return t;
            }
        });
        server.setExecutor(pool);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                serve(exchange);
            }
        });
    }

    /** Starts a server on a free port and points http.proxyHost / http.proxyPort at it. */
    public static StubAdServer start() throws IOException {
        StubAdServer s = new StubAdServer();
        s.server.start();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(s.port()));
        return s;
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        server.stop(0);
        pool.shutdownNow();
    }

    /** Serves code/type/body for a key: an absolute URL (with or without query) or a path. */
    public Answer answer(String key, int code, String type, byte[] body) {
        Answer a = new Answer(code, type, body);
        answers.put(key, a);
        return a;
    }

    public Answer answer(String key, String json) {
        return answer(key, 200, "application/json; charset=utf-8", json.getBytes(StandardCharsets.UTF_8));
    }

    /** Serves this whole getad answer to requests for the slot. */
    public Answer ad(String slotId, String json) {
        Answer a = new Answer(200, "application/json; charset=utf-8", json.getBytes(StandardCharsets.UTF_8));
        ads.put(slotId, a);
        return a;
    }

    public List<Request> requests() {
        synchronized (requests) {
            return new ArrayList<Request>(requests);
        }
    }

    /** The requests to a key: an absolute URL (with or without query) or a path. */
    public List<Request> requests(String key) {
        List<Request> found = new ArrayList<Request>();
        for (Request r : requests()) {
            if (r.url.equals(key) || r.url.startsWith(key + "?") || r.path.equals(key)) {
                found.add(r);
            }
        }
        return found;
    }

    public int hits(String key) {
        return requests(key).size();
    }

    private void serve(HttpExchange ex) throws IOException {
        URI uri = ex.getRequestURI();
        String url = uri.isAbsolute() ? uri.toString() : "http://" + ex.getRequestHeaders().getFirst("Host") + uri;
        String noQuery = url.indexOf('?') < 0 ? url : url.substring(0, url.indexOf('?'));
        Request req = new Request(ex.getRequestMethod(), url, uri.getPath(), ex.getRequestHeaders(),
                readAll(ex.getRequestBody()));
        boolean getad = req.path.endsWith("/getad") && req.param("reqjson") != null;
        if (getad) {
            req.json = decrypt(req.param("reqjson"));   // before the request is listed, so a listed getad has its json
        }
        synchronized (requests) {
            requests.add(req);
        }
        Answer a = answers.get(url);
        if (a == null) {
            a = answers.get(noQuery);
        }
        if (a == null) {
            a = answers.get(req.path);
        }
        if (getad) {
            Matcher m = SLOT.matcher(req.json);
            Answer ad = m.find() ? ads.get(m.group(1)) : null;
            if (ad != null || a == null) {
                a = ad != null ? ad : new Answer(200, "application/json", ("{\"request_id\":\"stub-"
                        + requests.size() + "\",\"error_code\":6}").getBytes(StandardCharsets.UTF_8));
            }
        }
        if (req.path.endsWith("/initConfig") && !signed(req)) {
            a = new Answer(403, "application/json", "{\"errorCode\":403}".getBytes(StandardCharsets.UTF_8));
        }
        if (a == null) {
            a = new Answer(200, "text/plain", new byte[0]);
        }
        send(ex, req, a);
    }

    private void send(HttpExchange ex, Request req, Answer a) throws IOException {
        try {
            if (a.delayMillis > 0) {
                Thread.sleep(a.delayMillis);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        if (a.code < 0) {
            req.code = a.code;
            throw new IOException("stub: connection dropped");   // the server closes the connection
        }
        Headers h = ex.getResponseHeaders();
        h.set("Content-Type", a.type);
        for (Map.Entry<String, String> e : a.headers.entrySet()) {
            h.set(e.getKey(), e.getValue());
        }
        byte[] body = a.body;
        int code = a.code;
        String range = req.headers.getFirst("Range");
        if (code == 200 && body.length > 0) {
            h.set("ETag", a.etag != null ? a.etag : "\"" + Integer.toHexString(Arrays.hashCode(body)) + "\"");
            h.set("Accept-Ranges", "bytes");
            if (range != null && range.matches("bytes=\\d+-")) {
                int from = Integer.parseInt(range.substring(6, range.length() - 1));
                if (from >= body.length) {
                    code = 416;
                    h.set("Content-Range", "bytes */" + body.length);
                    body = new byte[0];
                } else {
                    code = 206;
                    h.set("Content-Range", "bytes " + from + "-" + (body.length - 1) + "/" + body.length);
                    body = Arrays.copyOfRange(body, from, body.length);
                }
            }
        }
        req.code = code;
        boolean noBody = body.length == 0 || "HEAD".equals(req.method);
        ex.sendResponseHeaders(code, noBody ? -1 : body.length);
        if (!noBody) {
            OutputStream out = ex.getResponseBody();
            for (int at = 0; at < body.length; at += 4096) {
                try {
                    Thread.sleep(at > 0 ? a.chunkDelayMillis : 0);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                out.write(body, at, Math.min(4096, body.length - at));
                out.flush();
            }
        }
        ex.close();
    }

    /** initConfig: app_id as expected, and signature = MD5 hex of the query before it + "&token=" + app_id. */
    private boolean signed(Request req) {
        String query = req.url.substring(req.url.indexOf('?') + 1);
        int at = query.indexOf("&signature=");
        String app = req.param("app_id");
        if (at < 0 || app == null || (appId != null && !appId.equals(app))) {
            return false;
        }
        return md5Hex((query.substring(0, at) + "&token=" + app).getBytes(StandardCharsets.UTF_8))
                .equals(query.substring(at + "&signature=".length()));
    }

    /** reqjson: Base64 of AES/ECB/PKCS5Padding with the MD5 of Config.getKey() as the key. */
    private static String decrypt(String reqjson) {
        try {
            Cipher c = Cipher.getInstance("AES/ECB/PKCS5Padding");
            c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(MessageDigest.getInstance("MD5")
                    .digest(Config.getKey().getBytes(StandardCharsets.UTF_8)), "AES"));
            return new String(c.doFinal(Base64.getMimeDecoder().decode(reqjson)), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return "";
        }
    }

    private static String md5Hex(byte[] data) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(data)) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }
}
