package app.velo.player;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;

import androidx.media3.common.TrackSelectionParameters;
import androidx.media3.exoplayer.DefaultRenderersFactory;
import androidx.media3.exoplayer.RenderersFactory;
import androidx.media3.exoplayer.audio.AudioCapabilities;
import androidx.media3.exoplayer.audio.AudioSink;
import androidx.media3.exoplayer.audio.DefaultAudioSink;
import androidx.media3.ui.CaptionStyleCompat;
import androidx.media3.ui.PlayerView;
import androidx.media3.ui.SubtitleView;

/** Player set-up shared by the preview, the full-screen live view and Velo's own player. */
final class PlaybackSupport {
    private PlaybackSupport() {}

    /** "it" for the Italian portals 101–103, "nl" for the Dutch ones 201–203. */
    static String portalLanguage(String code) { return code.startsWith("1") ? "it" : "nl"; }

    /**
     * Media3's renderers with the decoder setting as codec selector and decoder fallback on. In
     * the compatible (TV sound) mode the audio goes out as plain PCM, without passthrough.
     */
    static RenderersFactory renderers(Context context, boolean compatible) {
        DefaultRenderersFactory factory = new DefaultRenderersFactory(context) {
            @Override protected AudioSink buildAudioSink(Context sinkContext, boolean floatOutput, boolean playbackParams) {
                if (!compatible) return super.buildAudioSink(sinkContext, floatOutput, playbackParams);
                return new DefaultAudioSink.Builder().setAudioCapabilities(AudioCapabilities.DEFAULT_AUDIO_CAPABILITIES).build();
            }
        };
        return factory.setMediaCodecSelector(VideoDecoders.selector(new AppSettings(context).decoder())).setEnableDecoderFallback(true);
    }

    /** The TV sound mode applies on TVs, detected as the views detect them. */
    static boolean compatible(Context context) {
        PackageManager packages = context.getPackageManager();
        return (context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_TYPE_MASK) == Configuration.UI_MODE_TYPE_TELEVISION
                || packages.hasSystemFeature(PackageManager.FEATURE_LEANBACK) || !packages.hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN);
    }

    /** In the TV sound mode at most two audio channels are chosen. */
    static TrackSelectionParameters audioParameters(TrackSelectionParameters parameters, boolean compatible) {
        return compatible ? parameters.buildUpon().setMaxAudioChannelCount(2).build() : parameters;
    }

    /** Audio and subtitles prefer the portal's language. */
    static TrackSelectionParameters languageDefaults(TrackSelectionParameters parameters, String type, String portal) {
        String language = portalLanguage(portal);
        return parameters.buildUpon().setPreferredAudioLanguage(language).setPreferredTextLanguage(language).build();
    }

    /** Large white subtitles with a black outline on a dark band, readable from a distance. */
    static void subtitles(PlayerView view) {
        SubtitleView subtitles = view.getSubtitleView();
        if (subtitles == null) return;
        subtitles.setStyle(new CaptionStyleCompat(Color.WHITE, 0x99000000, Color.TRANSPARENT, CaptionStyleCompat.EDGE_TYPE_OUTLINE, Color.BLACK, null));
        subtitles.setFractionalTextSize(SubtitleView.DEFAULT_TEXT_SIZE_FRACTION * 1.3f);
    }
}
