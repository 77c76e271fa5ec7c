// Shared plumbing for the test stand-ins (DirectoryStub, PortalStub); stands in for nothing itself.
package app.velo.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class Http {
    interface Handler { void handle(HttpExchange e) throws Exception; }

    private static final Pattern RANGE = Pattern.compile("bytes=(\\d{1,18})-(\\d{0,18})");

    private Http() {}

    /** A loopback server on a free port, not yet started; errors in the handler become 500. */
    static HttpServer server(Handler h) throws IOException {
        HttpServer s = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        s.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "velo-stub");
            t.setDaemon(true);
            return t;
        }));
        s.createContext("/", e -> {
            try {
                h.handle(e);
            } catch (Exception x) {
                try {
                    send(e, 500, "text/plain", x.toString().getBytes(StandardCharsets.UTF_8));
                } catch (IOException | RuntimeException ignored) {
                    // headers already sent
                }
            } finally {
                e.close();
            }
        });
        return s;
    }

    static void stop(HttpServer s) {
        s.stop(0);
        ((ExecutorService) s.getExecutor()).shutdownNow();
    }

    static byte[] resource(String name) throws IOException {
        try (InputStream in = Http.class.getResourceAsStream(name)) {
            if (in == null) throw new FileNotFoundException("classpath resource " + name);
            return in.readAllBytes();
        }
    }

    static byte[] resourceOrNull(String name) {
        try {
            return resource(name);
        } catch (IOException e) {
            return null;
        }
    }

    static String text(String name) throws IOException {
        return new String(resource(name), StandardCharsets.UTF_8);
    }

    static Map<String, String> query(HttpExchange e) {
        Map<String, String> q = new HashMap<>();
        String raw = e.getRequestURI().getRawQuery();
        if (raw == null) return q;
        for (String kv : raw.split("&")) {
            int i = kv.indexOf('=');
            String k = i < 0 ? kv : kv.substring(0, i), v = i < 0 ? "" : kv.substring(i + 1);
            q.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return q;
    }

    /** Sends a whole body with Content-Length. */
    static void send(HttpExchange e, int code, String type, byte[] body) throws IOException {
        if (type != null) e.getResponseHeaders().set("Content-Type", type);
        e.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        if (body.length > 0) e.getResponseBody().write(body);
    }

    static void json(HttpExchange e, int code, Object json) throws IOException {
        send(e, code, "application/json; charset=utf-8", json.toString().getBytes(StandardCharsets.UTF_8));
    }

    static void text(HttpExchange e, int code, String s) throws IOException {
        send(e, code, "text/plain; charset=utf-8", s.getBytes(StandardCharsets.UTF_8));
    }

    /** Sends a media file, honouring "Range: bytes=N-" and "bytes=N-M". */
    static void media(HttpExchange e, byte[] b, String type) throws IOException {
        e.getResponseHeaders().set("Accept-Ranges", "bytes");
        String r = e.getRequestHeaders().getFirst("Range");
        if (r == null) {
            send(e, 200, type, b);
            return;
        }
        // Only "bytes=N-" and "bytes=N-M" are served here: a suffix range such as "bytes=-500", or
        // a list of ranges, fails RANGE and gets 416, whereas HTTP allows both forms.
        Matcher m = RANGE.matcher(r.trim());
        long len = b.length, from = -1, to = len - 1;
        if (m.matches()) {
            from = Long.parseLong(m.group(1));
            if (!m.group(2).isEmpty()) to = Math.min(Long.parseLong(m.group(2)), len - 1);
        }
        if (from < 0 || from >= len || from > to) {
            e.getResponseHeaders().set("Content-Range", "bytes */" + len);
            send(e, 416, type, new byte[0]);
            return;
        }
        e.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + len);
        send(e, 206, type, Arrays.copyOfRange(b, (int) from, (int) to + 1));
    }
}
