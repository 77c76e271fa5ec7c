package app.velo.player;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.media3.ui.AspectRatioFrameLayout;

import java.util.Locale;

/** Watch positions per portal, server, user and title, and the remembered picture format. */
final class PlaybackStore {
    private final SharedPreferences preferences;

    PlaybackStore(Context context) { preferences = context.getSharedPreferences("velo_playback", Context.MODE_PRIVATE); }

    static String key(String portal, String base, String user, String type, String id) {
        return portal + "|" + base + "|" + user + "|" + type + "|" + id;
    }

    /** The stored position in seconds, 0 when none. */
    long position(String key) { return preferences.getLong(key, 0); }

    /**
     * Stores the position in seconds. A position in the last stretch of a known duration (the final
     * 30 seconds, or 5% of a long title) counts as finished and is dropped, as the end itself does.
     */
    void save(String key, long positionMs, long durationMs) {
        long seconds = positionMs / 1000;
        if (seconds <= 0 || (durationMs > 0 && durationMs - positionMs < Math.max(30000, durationMs / 20))) clear(key);
        else preferences.edit().putLong(key, seconds).apply();
    }

    void clear(String key) { preferences.edit().remove(key).apply(); }

    /** "m:ss" under an hour, else "h:mm:ss". */
    static String time(long seconds) {
        return seconds >= 3600 ? String.format(Locale.ROOT, "%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60)
                : String.format(Locale.ROOT, "%d:%02d", seconds / 60, seconds % 60);
    }

    /** The remembered AspectRatioFrameLayout resize mode, FIT until chosen. */
    int aspect() { return preferences.getInt("aspect", AspectRatioFrameLayout.RESIZE_MODE_FIT); }
    void aspect(int mode) { preferences.edit().putInt("aspect", mode).apply(); }
}
