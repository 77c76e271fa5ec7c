package app.velo.player;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;

/** Playback in VLC for Android through its documented player intent and result extras. */
final class ExternalVlc {
    private ExternalVlc() {}

    static Intent intent(String url, String title, long seconds) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.parse(url), "video/*");
        intent.setComponent(new ComponentName("org.videolan.vlc", "org.videolan.vlc.gui.video.VideoPlayerActivity"));
        intent.putExtra("title", title);
        if (seconds > 0) intent.putExtra("position", seconds * 1000); else intent.putExtra("from_start", true);
        return intent;
    }

    /** Saves the position and duration (milliseconds) that VLC returns with RESULT_OK. */
    static void saveResult(PlaybackStore store, String key, int result, Intent data) {
        if (result != Activity.RESULT_OK || key == null || key.isEmpty() || data == null || !data.hasExtra("extra_position")) return;
        store.save(key, data.getLongExtra("extra_position", 0), data.getLongExtra("extra_duration", 0));
    }
}
