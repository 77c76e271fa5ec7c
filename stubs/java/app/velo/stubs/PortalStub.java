// Stands in for an IPTV portal (the common "player_api.php" panel API) with its live,
// film, series and catch-up (timeshift) streams, guide data and artwork.
package app.velo.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.Closeable;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.Base64;
import java.util.Iterator;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class PortalStub implements Closeable {
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    private static final DateTimeFormatter SHIFT = DateTimeFormatter.ofPattern("yyyy-MM-dd:HH-mm");
    private static final DateTimeFormatter HM = DateTimeFormatter.ofPattern("HH:mm");
    private static final String[] SHOWS = {"Journaal", "Il Meteo", "Documentaire", "Talkshow", "Sportzaken", "Cinema Sera"};
    private static final Pattern LIVE = Pattern.compile("(\\d{1,9})(_\\d{1,9}\\.ts|\\.m3u8)");
    private static final Pattern FILE = Pattern.compile("(\\d{1,9})\\.(\\w+)");
    private static final String TS = "video/mp2t";

    private final HttpServer server;
    private final String base;
    private final JSONObject data;
    private final ZoneId zone;
    private final byte[] film = Http.resource("/media/film.mp4");
    private final byte[] segment = Http.resource("/media/segment.ts");

    private PortalStub() throws IOException {
        server = Http.server(this::handle);
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        try {
            data = new JSONObject(Http.text("/portal.json").replace("${self}", base));
        } catch (JSONException x) {
            throw new IOException("bad /portal.json", x);
        }
        zone = ZoneId.of(data.optString("timezone", "UTC"));
        server.start();
    }

    /** Starts the stub with the data of /portal.json. */
    public static PortalStub start() throws IOException {
        return new PortalStub();
    }

    /** e.g. "http://127.0.0.1:PORT" */
    public String base() {
        return base;
    }

    @Override
    public void close() {
        Http.stop(server);
    }

    private void handle(HttpExchange e) throws Exception {
        String[] p = e.getRequestURI().getPath().split("/");
        if (!"GET".equals(e.getRequestMethod())) {
            Http.text(e, 405, "method not allowed");
            return;
        }
        switch (p.length > 1 ? p[1] : "") {
            case "player_api.php" -> api(e);
            case "live" -> live(e, p);
            case "movie", "series" -> vod(e, p);
            case "timeshift" -> timeshift(e, p);
            case "art" -> {
                byte[] b = p.length == 3 && p[2].matches("[\\w-]+\\.png") ? Http.resourceOrNull("/art/" + p[2]) : null;
                if (b == null) Http.text(e, 404, "not found");
                else Http.send(e, 200, "image/png", b);
            }
            default -> Http.text(e, 404, "not found");
        }
    }

    private JSONObject user(String name, String pass) {
        JSONArray us = data.optJSONArray("users");
        for (int i = 0; us != null && i < us.length(); i++) {
            JSONObject u = us.optJSONObject(i);
            if (u.optString("username").equals(name) && u.optString("password").equals(pass)) return u;
        }
        return null;
    }

    private void api(HttpExchange e) throws Exception {
        Map<String, String> q = Http.query(e);
        JSONObject u = user(q.get("username"), q.get("password"));
        String action = q.get("action"), cat = q.get("category_id");
        if (u == null) {
            Http.json(e, action == null ? 200 : 401, new JSONObject().put("user_info", new JSONObject().put("auth", 0)));
            return;
        }
        Object out = action == null ? login(u) : switch (action) {
            case "get_live_categories", "get_vod_categories", "get_series_categories" ->
                    data.getJSONArray(action.substring(4));
            case "get_live_streams" -> list("live_streams", cat);
            case "get_vod_streams" -> list("vod_streams", cat);
            case "get_series" -> list("series", cat);
            case "get_series_info" -> seriesInfo(q.get("series_id"));
            case "get_vod_info" -> vodInfo(q.get("vod_id"));
            case "get_short_epg" -> guide(q.get("stream_id"), false, q.get("limit"));
            case "get_simple_data_table" -> guide(q.get("stream_id"), true, null);
            default -> null;
        };
        if (out == null) Http.json(e, 400, new JSONObject().put("error", "unknown action"));
        else Http.json(e, 200, out);
    }

    private JSONObject login(JSONObject u) throws JSONException {
        long now = Instant.now().getEpochSecond();
        JSONObject ui = new JSONObject();
        for (String k : new String[] {"username", "password", "status", "exp_date"}) ui.put(k, u.opt(k));
        ui.put("auth", 1);
        JSONObject si = new JSONObject().put("timezone", zone.getId()).put("timestamp_now", now)
                .put("time_now", TIME.format(Instant.ofEpochSecond(now).atZone(zone)));
        return new JSONObject().put("user_info", ui).put("server_info", si);
    }

    /** A copy of the list under key, only category cat when given; series lose their episodes. */
    private JSONArray list(String key, String cat) throws JSONException {
        JSONArray src = data.getJSONArray(key), out = new JSONArray();
        for (int i = 0; i < src.length(); i++) {
            JSONObject o = new JSONObject(src.getJSONObject(i).toString());
            o.remove("seasons");
            if (cat == null || cat.isEmpty() || cat.equals(o.optString("category_id"))) out.put(o);
        }
        return out;
    }

    private JSONObject find(String key, String idKey, String id) {
        JSONArray a = data.optJSONArray(key);
        for (int i = 0; id != null && a != null && i < a.length(); i++) {
            if (a.optJSONObject(i).optString(idKey).equals(id)) return a.optJSONObject(i);
        }
        return null;
    }

    private JSONObject episode(String id) {
        JSONArray ss = data.optJSONArray("series");
        for (int i = 0; i < ss.length(); i++) {
            JSONObject seasons = ss.optJSONObject(i).optJSONObject("seasons");
            for (Iterator<String> it = seasons.keys(); it.hasNext(); ) {
                JSONArray eps = seasons.optJSONArray(it.next());
                for (int j = 0; j < eps.length(); j++) {
                    if (eps.optJSONObject(j).optString("id").equals(id)) return eps.optJSONObject(j);
                }
            }
        }
        return null;
    }

    private JSONObject seriesInfo(String id) throws JSONException {
        JSONObject s = find("series", "series_id", id), info = new JSONObject(), eps = new JSONObject();
        if (s != null) {
            for (String k : new String[] {"name", "plot", "cover", "category_id", "last_modified", "rating"}) {
                info.put(k, s.opt(k));
            }
            eps = s.getJSONObject("seasons");
        }
        return new JSONObject().put("info", info).put("episodes", eps);
    }

    private JSONObject vodInfo(String id) throws JSONException {
        JSONObject f = find("vod_streams", "stream_id", id), info = new JSONObject();
        if (f != null) info.put("name", f.opt("name")).put("plot", f.opt("plot")).put("movie_image", f.opt("stream_icon"));
        return new JSONObject().put("info", info);
    }

    /** Hourly programmes from now-4d to now+12h; short: current and next (limit, default 4); else all. */
    private JSONObject guide(String id, boolean table, String limit) throws JSONException {
        JSONObject ch = find("live_streams", "stream_id", id);
        JSONArray out = new JSONArray();
        long now = Instant.now().getEpochSecond(), h0 = now / 3600 * 3600;
        int max = limit != null && limit.matches("\\d{1,6}") ? Integer.parseInt(limit) : 4;
        for (long t = h0 - 96 * 3600; ch != null && t < now + 12 * 3600; t += 3600) {
            if (!table && (t + 3600 <= now || out.length() >= max)) continue;
            String at = HM.format(Instant.ofEpochSecond(t).atZone(zone));
            // Programmes are made up here rather than read from any guide source. The title
            // rotates through SHOWS by hour index plus stream id. For example, stream 7 at hour
            // index 480000 gives (480000 + 7) % 6 = 1, which is "Il Meteo".
            String title = SHOWS[(int) ((t / 3600 + ch.optLong("stream_id")) % SHOWS.length)] + " · " + at;
            String desc = title + " op " + ch.optString("name") + ".";
            JSONObject g = new JSONObject().put("id", ch.optString("stream_id") + (t / 3600))
                    .put("title", b64(title)).put("start", time(t)).put("end", time(t + 3600))
                    .put("description", b64(desc)).put("channel_id", ch.optString("epg_channel_id"))
                    .put("start_timestamp", String.valueOf(t)).put("stop_timestamp", String.valueOf(t + 3600));
            out.put(g);
        }
        return new JSONObject().put("epg_listings", out);
    }

    private String time(long epoch) {
        return TIME.format(Instant.ofEpochSecond(epoch).atZone(zone));
    }

    private static String b64(String s) {
        return Base64.getEncoder().encodeToString(s.getBytes(StandardCharsets.UTF_8));
    }

    /** /live/U/P/ID.m3u8 and its segment /live/U/P/ID_N.ts. */
    private void live(HttpExchange e, String[] p) throws Exception {
        Matcher m = LIVE.matcher(p.length == 5 ? p[4] : "");
        if (p.length != 5 || user(p[2], p[3]) == null) {
            Http.text(e, 401, "unauthorized");
        } else if (!m.matches() || find("live_streams", "stream_id", m.group(1)) == null) {
            Http.text(e, 404, "not found");
        } else if (m.group(2).endsWith("ts")) {
            Http.media(e, segment, TS);
        } else {
            // The playlist names one segment and ends with EXT-X-ENDLIST, so an HLS player treats
            // the channel as a finished stream, not a live one that keeps growing. Every segment
            // number gets the same segment.ts bytes.
            String pl = "#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:7\n#EXT-X-MEDIA-SEQUENCE:0\n"
                    + "#EXTINF:6.046,\n" + m.group(1) + "_0.ts\n#EXT-X-ENDLIST\n";
            Http.send(e, 200, "application/vnd.apple.mpegurl", pl.getBytes(StandardCharsets.UTF_8));
        }
    }

    /** /movie/U/P/ID.EXT for films, /series/U/P/ID.EXT for episodes. */
    private void vod(HttpExchange e, String[] p) throws Exception {
        Matcher m = FILE.matcher(p.length == 5 ? p[4] : "");
        JSONObject item = !m.matches() ? null
                : p[1].equals("movie") ? find("vod_streams", "stream_id", m.group(1)) : episode(m.group(1));
        // Each film and each episode gets the same film.mp4 bytes, whatever its id or extension.
        // The id and extension only decide between 404 and success.
        if (p.length != 5 || user(p[2], p[3]) == null) Http.text(e, 401, "unauthorized");
        else if (item == null || !item.optString("container_extension").equals(m.group(2))) Http.text(e, 404, "not found");
        else Http.media(e, film, "video/mp4");
    }

    /** /timeshift/U/P/MINUTES/yyyy-MM-dd:HH-mm/ID.ts */
    private void timeshift(HttpExchange e, String[] p) throws Exception {
        if (p.length != 7 || user(p[2], p[3]) == null) {
            Http.text(e, 401, "unauthorized");
            return;
        }
        Matcher m = FILE.matcher(p[6]);
        JSONObject ch = m.matches() && m.group(2).equals("ts") ? find("live_streams", "stream_id", m.group(1)) : null;
        long now = Instant.now().getEpochSecond(), start;
        try {
            start = LocalDateTime.parse(p[5], SHIFT).atZone(zone).toEpochSecond();
        } catch (DateTimeParseException x) {
            start = Long.MIN_VALUE;
        }
        boolean ok = ch != null && ch.optInt("tv_archive") == 1 && p[4].matches("0*[1-9]\\d{0,5}")
                && start < now && start >= now - ch.optLong("tv_archive_duration") * 86400;
        // The duration in minutes is checked only for its form. The same single segment comes back
        // whatever the start time and duration, unlike a real catch-up recording.
        if (ok) Http.media(e, segment, TS);
        else Http.text(e, 404, "not found");
    }
}
