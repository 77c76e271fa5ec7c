/*
 * Plays live TV, films, series and catch-up through MainActivity, and covers the own player's
 * menus, handing off to an external player and the settings that steer playback. start launches
 * and logs in with portal 201 and records the server base, which the expected stream addresses and
 * PlaybackStore keys are built from. The activity's ExoPlayer is read reflectively through
 * player(), so it is null whenever the activity has released it. Device decoders are added to
 * Robolectric's codec list shadow by codec, and both codec caches are cleared before and after
 * every test so one test's decoders never reach the next.
 */
package app.velo.player;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.media.MediaCodecInfo.CodecCapabilities;
import android.media.MediaCodecInfo.CodecProfileLevel;
import android.media.MediaFormat;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;

import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.analytics.AnalyticsListener;
import androidx.media3.exoplayer.hls.HlsManifest;
import androidx.media3.exoplayer.mediacodec.MediaCodecUtil;
import androidx.media3.ui.AspectRatioFrameLayout;
import androidx.media3.ui.PlayerView;

import java.time.Duration;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.MediaCodecInfoBuilder.CodecCapabilitiesBuilder;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;

/** Live TV, films, series, catch-up, Velo's player, VLC and settings through MainActivity against the stand-ins (portal 201, Dutch). */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    private Activity a;
    private String base;

    /** Decoder lists are cached in MediaCodecList and MediaCodecUtil across the tests of a sandbox. */
    @Before public void clearCodecs() { ShadowMediaCodecList.reset(); MediaCodecUtil.clearDecoderInfoCache(); }
    /**
     * The app is closed first, so no player holds on to a decoder when the caches are cleared.
     */
    @After public void end() { Velo.close(); clearCodecs(); }

    /** A device decoder: video passes samples through, AAC gives 1024 silent 16-bit samples a frame. */
    static void codec(String name, String mime, boolean hardware) {
        boolean video = mime.startsWith("video/");
        MediaFormat format = new MediaFormat(); format.setString(MediaFormat.KEY_MIME, mime);
        CodecProfileLevel level = new CodecProfileLevel();
        // High profile at level 6.2 for video and AAC-LC for audio, so the test streams fall
        // within the declared capabilities.
        level.profile = video ? CodecProfileLevel.AVCProfileHigh : CodecProfileLevel.AACObjectLC; level.level = video ? CodecProfileLevel.AVCLevel62 : 0;
        CodecCapabilitiesBuilder capabilities = CodecCapabilitiesBuilder.newBuilder().setMediaFormat(format).setProfileLevels(new CodecProfileLevel[]{level});
        if (video) capabilities.setColorFormats(new int[]{CodecCapabilities.COLOR_FormatYUV420Flexible});
        // The hardware flag sets both acceleration and software-only, so each codec is exactly one
        // of the two kinds that VideoDecoders filters on.
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName(name).setIsHardwareAccelerated(hardware).setIsSoftwareOnly(!hardware)
                .setCapabilities(capabilities.build()).build());
        // Video buffers are copied through unchanged; audio consumes the whole input so the
        // decoder keeps moving.
        ShadowMediaCodec.addDecoder(name, new ShadowMediaCodec.CodecConfig(100_000, 100_000,
                video ? (in, out) -> out.put(in) : (in, out) -> { in.position(in.limit()); out.put(new byte[2048]); }));
        // Cleared again after adding, so MediaCodecUtil rereads the list that now includes this
        // codec.
        MediaCodecUtil.clearDecoderInfoCache();
    }

    /**
     * base is read only after login, once the activity has set it.
     */
    private void start() throws Exception { a = Velo.launch(); Velo.login(a, "201"); base = Velo.field(a, "base"); }

    /**
     * A reflection failure becomes an AssertionError so the method can be used inside await
     * lambdas.
     */
    private ExoPlayer player() { try { return Velo.field(a, "player"); } catch (Exception e) { throw new AssertionError(e); } }
    private String uri() { return player().getCurrentMediaItem().localConfiguration.uri.toString(); }
    /**
     * The null check covers the time before a player exists and after it is released.
     */
    private void state(int state) throws Exception { Velo.await(a, s -> player() != null && player().getPlaybackState() == state); }
    /**
     * The content frame's first child is the screen currently shown; going full screen swaps it
     * for a PlayerView.
     */
    private View content() { return ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0); }
    private String key(String type, String id) { return PlaybackStore.key("201", base, Velo.USER, type, id); }
    private void key(int code) { a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code)); }

    /**
     * Opens the first film in the grid and waits for the film page's back label.
     */
    private void openFilm() throws Exception {
        Velo.click(a, "Films"); Velo.await(a, "De Lange Weg");
        Velo.pick(Velo.views(a, GridView.class, g -> true).get(0), 0); Velo.await(a, "‹  Films");
    }

    private void answer(int which, String label) {
        // The button text is checked before clicking, then the main looper is idled so the click's
        // effects have run.
        AlertDialog dialog = Velo.dialog(); assertEquals(label, dialog.getButton(which).getText().toString());
        dialog.getButton(which).performClick(); Velo.idleMain();
    }

    private String choose(String button, int row) throws Exception {
        // The row's label is read before picking so the test can compare the text the user saw.
        Velo.click(a, button); ListView list = Velo.dialog().getListView(); String label = (String) list.getAdapter().getItem(row);
        Velo.pick(list, row); Velo.idleMain(); return label;
    }

    @Test public void liveChannelPreviewsGoesFullScreenAndZaps() throws Exception {
        start(); Velo.click(a, "TV"); Velo.await(a, "Nieuws 24");
        LiveBrowserView live = Velo.field(a, "liveBrowser");
        // The first pick previews the channel in the browser's own video view.
        Velo.pick(live.channelList, 0);
        assertEquals(base + "/live/demo/s3cret/1001.m3u8", uri());
        assertSame(player(), live.video.getPlayer());
        Velo.await(a, s -> player().getCurrentManifest() instanceof HlsManifest);
        // Picking the channel that is already previewing goes full screen with the same player.
        Velo.pick(live.channelList, 0);
        assertTrue(Velo.<Boolean>field(a, "fullscreen"));
        assertSame(player(), ((PlayerView) content()).getPlayer());
        // Channel up moves to the next stream, 1002; DPAD_UP then steps back to 1001.
        key(KeyEvent.KEYCODE_CHANNEL_UP);
        assertEquals(base + "/live/demo/s3cret/1002.m3u8", uri());
        key(KeyEvent.KEYCODE_DPAD_UP);
        assertEquals(base + "/live/demo/s3cret/1001.m3u8", uri());
        assertSame(player(), ((PlayerView) content()).getPlayer());
        // Back leaves full screen but keeps the player, which moves back into the preview.
        a.onBackPressed();
        assertFalse(Velo.<Boolean>field(a, "fullscreen"));
        assertSame(player(), live.video.getPlayer());
        assertTrue(Start.texts(a).contains("Nieuws 24"));
    }

    @Test public void filmStopSavesPositionAndThePageResumes() throws Exception {
        start(); openFilm(); Velo.click(a, "▶  Film afspelen");
        assertTrue(content() instanceof VodPlayerView);
        assertEquals(base + "/movie/demo/s3cret/5001.mp4", uri());
        state(Player.STATE_READY);
        // Seeking to 65_000 then stopping saves 65 seconds, which the page shows as 1:05.
        player().seekTo(65_000);
        Velo.click(a, "Stoppen"); answer(AlertDialog.BUTTON_POSITIVE, "Ja, stoppen");
        // Stopping releases the player.
        assertNull(player());
        String page = Velo.await(a, "▶  Verder kijken vanaf 1:05");
        assertTrue(page.contains("↻  Opnieuw beginnen"));
        Velo.click(a, "▶  Verder kijken vanaf 1:05");
        assertEquals(65_000, player().getCurrentPosition());
    }

    @Test public void episodeWithStoredPositionAsksResumeOrStartOver() throws Exception {
        // A position saved with duration 0 is still kept, so the episode row shows it.
        start(); new PlaybackStore(a).save(key("series", "8101"), 65_000, 0);
        Velo.click(a, "Series"); Velo.await(a, "Grachtenmoord");
        Velo.pick(Velo.views(a, GridView.class, g -> true).get(0), 0);
        Velo.await(a, "Grachtenmoord S01E01 · Verder vanaf 1:05");
        // Picking an episode with a saved position asks first, offering resume and start over.
        Velo.pick(Velo.views(a, ListView.class, l -> true).get(0), 0);
        assertEquals("Verder kijken vanaf 1:05?", Velo.dialogText());
        assertEquals("Opnieuw beginnen", Velo.dialog().getButton(AlertDialog.BUTTON_NEUTRAL).getText().toString());
        answer(AlertDialog.BUTTON_POSITIVE, "Verder kijken");
        assertEquals(base + "/series/demo/s3cret/8101.mp4", uri());
        assertEquals(65_000, player().getCurrentPosition());
    }

    @Test public void catchupListsArchivesAndPlaysFromTheTimeshiftAddress() throws Exception {
        start(); Velo.click(a, "Catch-up");
        String screen = Velo.await(a, "Sport Eén");
        // Only channels with an archive are listed.
        assertTrue(screen.contains("Nieuws 24") && !screen.contains("Notizie Uno") && !screen.contains("Calcio Live"));
        Velo.views(a, EditText.class, e -> true).get(0).setText("SPORT");
        assertFalse(Velo.await(a, "Sport Eén").contains("Nieuws 24"));
        Velo.pick(Velo.views(a, ListView.class, l -> true).get(0), 0);
        Velo.await(a, s -> s.contains("Catch-up · Sport Eén") && !Velo.views(a, ListView.class, l -> true).isEmpty());
        ListView programmes = Velo.views(a, ListView.class, l -> true).get(0);
        long now = System.currentTimeMillis() / 1000, previous = Long.MAX_VALUE;
        for (int i = 0; i < programmes.getCount(); i++) {
            JSONObject item = (JSONObject) programmes.getAdapter().getItem(i);
            long start = item.getLong("start_timestamp");
            // Programmes are newest first, all ended, and start within three days plus 60 seconds
            // of now.
            assertTrue(start < previous && item.getLong("stop_timestamp") <= now && start >= now - 3 * 86400 - 60);
            previous = start;
        }
        assertTrue(programmes.getCount() > 60);
        JSONObject newest = (JSONObject) programmes.getAdapter().getItem(0);
        Velo.pick(programmes, 0);
        // The expected start is local Amsterdam time, in the same form as the timeshift address.
        String at = DateTimeFormatter.ofPattern("yyyy-MM-dd:HH-mm").withZone(ZoneId.of("Europe/Amsterdam")).format(Instant.ofEpochSecond(newest.getLong("start_timestamp")));
        // The 60 is the newest programme's length in minutes.
        assertEquals(base + "/timeshift/demo/s3cret/60/" + at + "/2001.ts", uri());
        // Waits for either ready or an error, then requires that no error occurred.
        Velo.await(a, s -> player().getPlaybackState() >= Player.STATE_READY || player().getPlayerError() != null);
        assertNull(player().getPlayerError());
    }

    @Test public void velosPlayerMenusFormatSeekingBackAndPositions() throws Exception {
        // A software AAC decoder is registered so the film's audio tracks are playable and appear
        // in the menu.
        codec("c2.test.aac", "audio/mp4a-latm", false);
        start(); openFilm(); Velo.click(a, "▶  Film afspelen"); state(Player.STATE_READY);
        VodPlayerView view = (VodPlayerView) content();
        // Row 1 is the second audio choice; its label carries language, channel count and codec.
        assertEquals("Italiaans · 1 kanalen · AAC", choose("Audio", 1));
        assertEquals("Nederlands", choose("CC Ondertitels", 1));
        // The aspect choice is both stored in PlaybackStore and applied to the player view at
        // once.
        assertEquals("Scherm vullen — randen bijsnijden", choose("Beeldformaat", 1));
        PlaybackStore store = new PlaybackStore(a);
        assertEquals(AspectRatioFrameLayout.RESIZE_MODE_ZOOM, store.aspect());
        assertEquals(AspectRatioFrameLayout.RESIZE_MODE_ZOOM, view.video.getResizeMode());
        player().pause(); long at = player().getCurrentPosition();
        // A single right press moves 10 seconds.
        a.dispatchKeyEvent(new KeyEvent(0, 1000, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT, 0));
        assertEquals(at + 10_000, player().getCurrentPosition());
        a.dispatchKeyEvent(new KeyEvent(0, 1600, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT, 1));
        // The two repeats of the held key add 60 seconds together, so a held key moves further
        // than single presses.
        a.dispatchKeyEvent(new KeyEvent(0, 1700, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT, 2));
        assertEquals(at + 70_000, player().getCurrentPosition());
        a.dispatchKeyEvent(new KeyEvent(0, 2000, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_RIGHT, 0));
        a.dispatchKeyEvent(new KeyEvent(3000, 3000, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT, 0));
        // The left key held for 5100 ms goes past the start and is clamped at 0.
        a.dispatchKeyEvent(new KeyEvent(3000, 8100, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT, 1));
        assertEquals(0, player().getCurrentPosition());
        player().seekTo(20_000); player().play(); state(Player.STATE_READY);
        // The first back only hides the toolbar and controls; the player stays on screen.
        a.onBackPressed();
        assertEquals(View.GONE, view.toolbar.getVisibility());
        assertFalse(view.video.isControllerFullyVisible());
        assertSame(view, content());
        a.onBackPressed();
        // The second back asks whether to stop.
        assertEquals("Je kijkpositie wordt bewaard, zodat je later verder kunt kijken.", Velo.dialogText());
        // Declining keeps the film playing.
        answer(AlertDialog.BUTTON_NEGATIVE, "Nee, verder kijken");
        Velo.await(a, s -> player().isPlaying());
        String film = key("movie", "5001");
        store.clear(film);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        // After clearing, five seconds of playback store the position again, so saving repeats
        // while playing.
        assertTrue(store.position(film) >= 20);
        // Reaching the end counts as finished, so the position is cleared.
        player().seekTo(118_000); state(Player.STATE_ENDED);
        assertEquals(0, store.position(film));
        Velo.click(a, "Stoppen"); answer(AlertDialog.BUTTON_POSITIVE, "Ja, stoppen");
        // Stopping after the end does not write a position back.
        assertEquals(0, store.position(film));
        Velo.await(a, "‹  Films"); Velo.click(a, "▶  Film afspelen");
        // The stored aspect is applied again to the next playback.
        assertEquals(AspectRatioFrameLayout.RESIZE_MODE_ZOOM, ((VodPlayerView) content()).video.getResizeMode());
    }

    @Test public void vlcGetsTheStreamAndReturnsThePosition() throws Exception {
        start(); Velo.click(a, "Instellingen"); Velo.await(a, "Standaardspeler: ");
        // Row 1 of the default-player setting selects the external player.
        assertEquals("VLC", choose("Standaardspeler: Velo-speler (Hardware/Software)", 1));
        Velo.await(a, "Standaardspeler: VLC");
        a.onBackPressed(); openFilm(); Velo.click(a, "▶  Film afspelen");
        // When the external player is not installed, an install prompt appears instead of
        // playback.
        assertTrue(Velo.dialogText().startsWith("Installeer VLC for Android"));
        assertEquals("VLC installeren", Velo.dialog().getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        Velo.dialog().dismiss();
        PackageInfo vlc = new PackageInfo(); vlc.packageName = "org.videolan.vlc";
        // The package and its player activity are registered with the shadow package manager so
        // the launch can resolve.
        shadowOf(a.getPackageManager()).installPackage(vlc);
        shadowOf(a.getPackageManager()).addActivityIfNotPresent(new ComponentName(vlc.packageName, "org.videolan.vlc.gui.video.VideoPlayerActivity"));
        Velo.click(a, "▶  Film afspelen");
        // The stream is handed over with startActivityForResult, carrying the address, the title
        // and from_start for a first play.
        IntentForResult started = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(5701, started.requestCode);
        assertEquals(base + "/movie/demo/s3cret/5001.mp4", started.intent.getDataString());
        assertEquals("org.videolan.vlc.gui.video.VideoPlayerActivity", started.intent.getComponent().getClassName());
        assertEquals("De Lange Weg", started.intent.getStringExtra("title"));
        assertTrue(started.intent.getBooleanExtra("from_start", false));
        // The app's own player is never created for this.
        assertNull(player());
        // The position the external player returns, 80_000 ms, is saved and shown as 1:20 on the
        // page.
        shadowOf(a).receiveResult(started.intent, Activity.RESULT_OK, new Intent().putExtra("extra_position", 80_000L).putExtra("extra_duration", 120_000L));
        Velo.click(a, "▶  Verder kijken vanaf 1:20");
        // Resuming passes the saved position in the launch intent.
        assertEquals(80_000L, shadowOf(a).getNextStartedActivityForResult().intent.getLongExtra("position", 0));
    }

    @Test public void decoderSettingReachesThePlayersDecoderChoice() throws Exception {
        // One hardware and one software AVC decoder, so the setting has a real choice to make.
        codec("c2.test.avc.hw", "video/avc", true); codec("c2.test.avc.sw", "video/avc", false);
        start(); Velo.click(a, "Instellingen"); Velo.await(a, "Videodecoder: ");
        // Row 2 of the decoder setting keeps only software decoders.
        assertEquals("Alleen software", choose("Videodecoder: Automatisch (Hardware/Software)", 2));
        Velo.await(a, "Videodecoder: Alleen software");
        a.onBackPressed(); openFilm(); Velo.click(a, "▶  Film afspelen");
        List<String> decoders = new ArrayList<>();
        // The listener is added once the player exists and records the name of each video decoder
        // set up.
        player().addAnalyticsListener(new AnalyticsListener() {
            @Override public void onVideoDecoderInitialized(EventTime time, String name, long initializedMs, long durationMs) { decoders.add(name); }
        });
        Velo.await(a, s -> !decoders.isEmpty());
        // Only the software decoder was tried, so the setting reaches the player's decoder choice.
        assertEquals(List.of("c2.test.avc.sw"), decoders);
    }
}
