/*
 * Checks the rules playback rests on by calling static helpers and small stores directly, without
 * an activity: when a programme can be replayed and the timeshift address built for it, how
 * PlaybackStore keeps or drops a saved position and writes times, how VideoDecoders orders and
 * filters decoders, how VodPlayerView clamps seek steps, and how PlaybackMenus labels Media3
 * tracks. Each test builds its own inputs; programmes carry epoch-second times stored as strings.
 */
package app.velo.player;

import static org.junit.Assert.*;

import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.TrackGroup;
import androidx.media3.common.Tracks;
import androidx.media3.exoplayer.mediacodec.MediaCodecInfo;

import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules playback rests on: catch-up window and address, stored positions, decoders, seek steps, menu labels. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackRulesTest {
    private static JSONObject programme(long start, long end) throws Exception {
        // Times are put as strings, so Catchup has to parse numeric strings.
        return new JSONObject().put("start_timestamp", String.valueOf(start)).put("stop_timestamp", String.valueOf(end));
    }

    @Test public void catchupWindowAndAddress() throws Exception {
        TimeZone zone = TimeZone.getTimeZone("Europe/Amsterdam");
        // The archive flag is the string "1" and the window is three days.
        JSONObject channel = new JSONObject().put("stream_id", 2001).put("tv_archive", "1").put("tv_archive_duration", 3);
        long now = 1_720_000_000L, start = 1_719_993_600L; // 2024-07-03 11:46:40 and 10:00 in Amsterdam (UTC+2)
        JSONObject ended = programme(start, start + 5400);
        assertTrue(Catchup.available(channel, ended, now, zone));
        // The 5400-second programme appears as 90 minutes, the start as local time in the zone in
        // yyyy-MM-dd:HH-mm form, and the two text segments are percent-encoded (space as %20,
        // slash as %2F, question mark as %3F).
        assertEquals("http://p:8080/timeshift/d%20m/p%2Fw%3F/90/2024-07-03:10-00/2001.ts", Catchup.url("http://p:8080", "d m", "p/w?", channel, ended, now, zone));
        // A programme may instead give local date-times under start and end; time reads them in
        // the given zone, and true selects the end.
        JSONObject written = new JSONObject().put("start", "2024-07-03 10:00:00").put("end", "2024-07-03 11:30:00");
        assertEquals(start, Catchup.time(written, false, zone));
        assertEquals(start + 5400, Catchup.time(written, true, zone));
        assertTrue(Catchup.available(channel, written, now, zone));
        // A start exactly three days before now is inside the window; 60 seconds earlier, below,
        // is outside.
        assertTrue(Catchup.available(channel, programme(now - 3 * 86400, now - 3 * 86400 + 3600), now, zone));
        assertFalse(Catchup.available(channel, programme(now - 3 * 86400 - 60, now - 3 * 86400 + 3540), now, zone));
        JSONObject running = programme(now - 600, now + 600);
        // A programme still running is not offered.
        assertFalse(Catchup.available(channel, running, now, zone));
        // Without any times a programme is never available.
        assertFalse(Catchup.available(channel, new JSONObject(), now, zone));
        JSONObject none = new JSONObject(channel.toString()).put("tv_archive", 0), noDays = new JSONObject(channel.toString()).put("tv_archive_duration", 0);
        // tv_archive 0 or a duration of 0 days turns catch-up off for the channel.
        assertFalse(Catchup.supported(none) || Catchup.supported(noDays) || Catchup.available(none, ended, now, zone) || Catchup.available(noDays, ended, now, zone));
        // url refuses with IllegalArgumentException a running programme, a channel without
        // archive, and a stream id containing a slash.
        for (JSONObject[] bad : new JSONObject[][]{{channel, running}, {none, ended}, {new JSONObject(channel.toString()).put("stream_id", "20/1"), ended}}) {
            try { Catchup.url("http://p", "u", "p", bad[0], bad[1], now, zone); fail(); } catch (IllegalArgumentException expected) {}
        }
    }

    @Test public void storedPositionFinishingRuleAndTimeText() {
        PlaybackStore store = new PlaybackStore(RuntimeEnvironment.getApplication());
        String key = PlaybackStore.key("201", "http://p", "demo", "movie", "5001");
        // 65_900 ms is kept as 65 whole seconds.
        store.save(key, 65_900, 120_000);
        assertEquals(65, store.position(key));
        // 90_500 of 120_000 ms counts as finished and reads back as 0.
        store.save(key, 90_500, 120_000);
        assertEquals(0, store.position(key));
        // 6_000_000 of 7_200_000 ms, with 20 minutes left, is kept as 6000 seconds.
        store.save(key, 6_000_000, 7_200_000);
        assertEquals(6000, store.position(key));
        // With only 300 seconds left the film counts as finished.
        store.save(key, 6_900_000, 7_200_000);
        assertEquals(0, store.position(key));
        // With an unknown duration the position is always kept.
        store.save(key, 7_000_000, C.TIME_UNSET);
        assertEquals(7000, store.position(key));
        // A position under one second reads back as 0.
        store.save(key, 900, 120_000);
        assertEquals(0, store.position(key));
        // The type is part of the key, so a series with the same id finds nothing.
        assertEquals(0, store.position(PlaybackStore.key("201", "http://p", "demo", "series", "5001")));
        // Under an hour the form is m:ss; from 3600 seconds on it is h:mm:ss, so 36125 gives
        // 10:02:05.
        String[] texts = {"0:00", "1:05", "59:59", "1:00:00", "10:02:05"};
        long[] seconds = {0, 65, 3599, 3600, 36125};
        for (int i = 0; i < texts.length; i++) assertEquals(texts[i], PlaybackStore.time(seconds[i]));
    }

    private static MediaCodecInfo decoder(String name, boolean hardware, boolean software) {
        // The flags set hardware acceleration and software-only; the vendor, adaptive and secure
        // flags are all false.
        return MediaCodecInfo.newInstance(name, "video/avc", "video/avc", null, hardware, software, false, false, false);
    }

    @Test public void decoderOrderAndFilter() {
        MediaCodecInfo hardware = decoder("hw", true, false), other = decoder("other", false, false), software = decoder("sw", false, true);
        List<MediaCodecInfo> all = List.of(software, other, hardware);
        // auto keeps every decoder, ordered hardware first, then those with neither flag, then
        // software-only.
        assertEquals(List.of(hardware, other, software), VideoDecoders.select(all, "auto"));
        assertEquals(List.of(hardware), VideoDecoders.select(all, "hardware"));
        assertEquals(List.of(software), VideoDecoders.select(all, "software"));
        // Asking for hardware with none present gives an empty list, with no fallback to other
        // decoders.
        assertEquals(List.of(), VideoDecoders.select(List.of(software, other), "hardware"));
    }

    @Test public void seekStepsClampAtZeroAndTheDuration() {
        // Each step is 10 seconds: 25_000 plus one step gives 35_000, and results are clamped to 0
        // and to the duration.
        assertEquals(0, VodPlayerView.seekPosition(5_000, 120_000, -1));
        assertEquals(35_000, VodPlayerView.seekPosition(25_000, 120_000, 1));
        assertEquals(120_000, VodPlayerView.seekPosition(115_000, 120_000, 6));
        // With an unset duration there is no upper clamp: 30 steps from 25_000 give 325_000.
        assertEquals(325_000, VodPlayerView.seekPosition(25_000, C.TIME_UNSET, 30));
        // 300_000 steps reach three billion milliseconds, so the result does not wrap at the int
        // range.
        assertEquals(3_000_000_000L, VodPlayerView.seekPosition(0, C.TIME_UNSET, 300_000));
    }

    private static Tracks.Group group(Format format, boolean supported, boolean selected) {
        // Each group holds one track, marked handled or unsupported and selected or not.
        return new Tracks.Group(new TrackGroup(format), false, new int[]{supported ? C.FORMAT_HANDLED : C.FORMAT_UNSUPPORTED_SUBTYPE}, new boolean[]{selected});
    }

    @Test public void menuChoicesLabels() {
        // Labels below are checked in Dutch.
        I18n.use("nl");
        Format.Builder audio = new Format.Builder().setSampleMimeType("audio/mp4a-latm");
        Tracks tracks = new Tracks(ImmutableList.of(
                group(audio.setLanguage("en").setChannelCount(6).build(), true, false),
                group(new Format.Builder().setSampleMimeType("audio/ac3").setLanguage("fr").build(), false, false),
                group(new Format.Builder().setSampleMimeType("audio/ac3").setLanguage("und").setLabel("Regie").setChannelCount(2).build(), true, true),
                group(new Format.Builder().setSampleMimeType("audio/eac3").build(), true, false),
                group(new Format.Builder().setSampleMimeType("text/vtt").setLanguage("nl").build(), true, true),
                group(new Format.Builder().setSampleMimeType("text/vtt").build(), true, false)));
        List<String> labels = new ArrayList<>();
        for (PlaybackMenus.Choice choice : PlaybackMenus.choices(tracks, C.TRACK_TYPE_AUDIO)) labels.add(choice.label + (choice.selected ? " *" : ""));
        // The unsupported French track is left out; a label replaces the language name, channels
        // and codec are appended when known, and a track with neither language nor label is
        // numbered by its place among the listed choices, 3 here, not its group index 4.
        assertEquals(List.of("Engels · 6 kanalen · AAC", "Regie · 2 kanalen · AC3 *", "Audio 3 · EAC3"), labels);
        labels.clear();
        for (PlaybackMenus.Choice choice : PlaybackMenus.choices(tracks, C.TRACK_TYPE_TEXT)) labels.add(choice.label);
        // The unnamed subtitle track is likewise numbered by its place in the list.
        assertEquals(List.of("Nederlands", "Ondertiteling 2"), labels);
    }
}
