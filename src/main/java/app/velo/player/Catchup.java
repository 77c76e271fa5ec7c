package app.velo.player;

import android.net.Uri;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONObject;

/** Catch-up: which channels keep an archive, which programmes it holds, and their addresses. */
final class Catchup {
    private Catchup() {}

    /** The channel has an archive: tv_archive 1 and tv_archive_duration above 0 days. */
    static boolean supported(JSONObject channel) {
        return channel.optInt("tv_archive") == 1 && channel.optInt("tv_archive_duration") > 0;
    }

    /**
     * A guide entry's start (end false) or end in Unix seconds: start_timestamp / stop_timestamp,
     * else the "yyyy-MM-dd HH:mm:ss" start / end string in the server's zone; 0 when neither reads.
     */
    static long time(JSONObject item, boolean end, TimeZone zone) {
        long stamp = item.optLong(end ? "stop_timestamp" : "start_timestamp", 0);
        if (stamp > 0) return stamp;
        try { return format("yyyy-MM-dd HH:mm:ss", zone).parse(item.optString(end ? "end" : "start")).getTime() / 1000; }
        catch (Exception unreadable) { return 0; }
    }

    /** The programme has ended and began within the archive's days. */
    static boolean available(JSONObject channel, JSONObject item, long now, TimeZone zone) {
        long start = time(item, false, zone), end = time(item, true, zone);
        return supported(channel) && start > 0 && end > start && end <= now
                && start >= now - channel.optInt("tv_archive_duration") * 86400L;
    }

    /** base/timeshift/USER/PASS/MINUTES/yyyy-MM-dd:HH-mm/STREAM_ID.ts; throws when not available. */
    static String url(String base, String user, String pass, JSONObject channel, JSONObject item, long now, TimeZone zone) {
        if (!available(channel, item, now, zone) || !channel.optString("stream_id").matches("[0-9]+")) throw new IllegalArgumentException();
        long start = time(item, false, zone), minutes = (time(item, true, zone) - start + 59) / 60;
        return base + "/timeshift/" + Uri.encode(user) + "/" + Uri.encode(pass) + "/" + minutes + "/"
                + format("yyyy-MM-dd:HH-mm", zone).format(new Date(start * 1000)) + "/" + channel.optString("stream_id") + ".ts";
    }

    private static SimpleDateFormat format(String pattern, TimeZone zone) {
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.ROOT); format.setTimeZone(zone); return format;
    }
}
