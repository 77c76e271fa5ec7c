// Stands in for the Firestore REST API (documents.get) holding Velo's server directory and
// update documents, plus a plain file host for the published update package (/files/NAME).
package app.velo.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.Closeable;
import java.io.IOException;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import org.json.JSONException;
import org.json.JSONObject;

public final class DirectoryStub implements Closeable {
    private static final String DB = "projects/velo/databases/(default)/documents";

    private final Map<String, JSONObject> docs = new ConcurrentHashMap<>();
    private final HttpServer server;
    private final String self;

    private DirectoryStub(String portalBase) throws IOException {
        server = Http.server(this::handle);
        self = "http://127.0.0.1:" + server.getAddress().getPort();
        try {
            JSONObject all = new JSONObject(
                    Http.text("/directory.json").replace("${portal}", portalBase).replace("${self}", self));
            for (Iterator<String> it = all.keys(); it.hasNext(); ) {
                String k = it.next();
                put(k, all.getJSONObject(k));
            }
        } catch (JSONException x) {
            throw new IOException("bad /directory.json", x);
        }
        server.start();
    }

    /** Starts the stub; "${portal}" in /directory.json becomes portalBase, "${self}" this server's base. */
    public static DirectoryStub start(String portalBase) throws IOException {
        return new DirectoryStub(portalBase);
    }

    /** e.g. "http://127.0.0.1:PORT/v1/projects/velo/databases/(default)/documents" */
    public String root() {
        return self + "/v1/" + DB;
    }

    /** Creates or replaces the document at path (e.g. "devices/K7P3QX") from plain JSON values. */
    public void put(String path, JSONObject fields) {
        try {
            docs.put(path, new JSONObject(fields.toString()));
        } catch (JSONException x) {
            throw new IllegalArgumentException(x);
        }
    }

    public void remove(String path) {
        docs.remove(path);
    }

    @Override
    public void close() {
        Http.stop(server);
    }

    private void handle(HttpExchange e) throws Exception {
        String path = e.getRequestURI().getPath();
        if (path.startsWith("/files/")) {
            String name = path.substring(7);
            byte[] b = name.matches("[\\w.-]+") ? Http.resourceOrNull("/files/" + name) : null;
            if (!"GET".equals(e.getRequestMethod())) Http.text(e, 405, "method not allowed");
            else if (b == null) Http.text(e, 404, "not found");
            else Http.media(e, b, "application/vnd.android.package-archive");
            return;
        }
        String pre = "/v1/" + DB + "/";
        JSONObject d = path.startsWith(pre) ? docs.get(path.substring(pre.length())) : null;
        // Every method other than GET gets 405 here, while the real Firestore REST API also takes
        // PATCH and DELETE on documents.
        if (!"GET".equals(e.getRequestMethod())) {
            error(e, 405, "Method " + e.getRequestMethod() + " not allowed.", "UNIMPLEMENTED");
        } else if (d == null) {
            String name = path.startsWith("/v1/") ? path.substring(4) : path;
            error(e, 404, "Document \"" + name + "\" not found.", "NOT_FOUND");
        } else {
            // The answer holds only name and fields; a real documents.get response also carries
            // createTime and updateTime.
            Http.json(e, 200, new JSONObject()
                    .put("name", path.substring(4))
                    .put("fields", fields(d)));
        }
    }

    private static void error(HttpExchange e, int code, String msg, String status) throws Exception {
        Http.json(e, code, new JSONObject().put("error",
                new JSONObject().put("code", code).put("message", msg).put("status", status)));
    }

    private static JSONObject fields(JSONObject plain) throws JSONException {
        JSONObject out = new JSONObject();
        for (Iterator<String> it = plain.keys(); it.hasNext(); ) {
            String k = it.next();
            out.put(k, value(plain.get(k)));
        }
        return out;
    }

    /** One plain JSON value (string, boolean or whole number) as a Firestore typed Value. */
    private static JSONObject value(Object v) throws JSONException {
        JSONObject o = new JSONObject();
        if (v instanceof String) return o.put("stringValue", v);
        if (v instanceof Boolean) return o.put("booleanValue", v);
        // Any value that is not a string or boolean, such as a double, null, array or object,
        // becomes integerValue text here, whereas Firestore has doubleValue, nullValue, arrayValue
        // and mapValue.
        return o.put("integerValue", v.toString());
    }
}
