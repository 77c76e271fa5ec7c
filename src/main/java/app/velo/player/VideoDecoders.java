/*
 * Filters and orders the video decoders Media3 offers according to a mode: "software" keeps only
 * software-only decoders, "auto" keeps every decoder with hardware first, and any other value
 * keeps only hardware-accelerated ones. Non-video types get Media3's default list unchanged.
 */
package app.velo.player;

import androidx.media3.exoplayer.mediacodec.MediaCodecInfo;
import androidx.media3.exoplayer.mediacodec.MediaCodecSelector;

import java.util.ArrayList;
import java.util.List;

final class VideoDecoders {
    static List<MediaCodecInfo> select(List<MediaCodecInfo> decoders, String mode) {
        ArrayList<MediaCodecInfo> out = new ArrayList<>();
        for (MediaCodecInfo decoder : decoders)
            if ("auto".equals(mode) || ("software".equals(mode) ? decoder.softwareOnly : decoder.hardwareAccelerated))
                out.add(decoder);
        if ("auto".equals(mode)) out.sort((a, b) -> Integer.compare(rank(a), rank(b)));
        return out;
    }
    private static int rank(MediaCodecInfo d) {
        // Hardware ranks 0, decoders with neither flag 1, software-only 2; List.sort is stable, so
        // decoders with equal rank keep Media3's order.
        return d.hardwareAccelerated ? 0 : d.softwareOnly ? 2 : 1;
    }
    static MediaCodecSelector selector(String mode) {
        return (mimeType, secure, tunneling) -> {
            List<MediaCodecInfo> decoders = MediaCodecSelector.DEFAULT.getDecoderInfos(mimeType, secure, tunneling);
            return mimeType.startsWith("video/") ? select(decoders, mode) : decoders;
        };
    }
}
