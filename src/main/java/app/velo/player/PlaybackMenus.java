/*
 * Builds and shows the in-player dialogs for choosing an audio track, a subtitle track and a
 * resize mode. choices turns the player's current Tracks into labelled entries. tracks lists those
 * entries below a leading off or automatic row and passes the pick to apply, which rewrites the
 * player's TrackSelectionParameters. aspect sets the PlayerView resize mode and also hands it to
 * the store.
 */
package app.velo.player;

import android.app.AlertDialog;
import android.content.Context;

import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.Player;
import androidx.media3.common.TrackGroup;
import androidx.media3.common.TrackSelectionOverride;
import androidx.media3.common.TrackSelectionParameters;
import androidx.media3.common.Tracks;
import androidx.media3.ui.AspectRatioFrameLayout;
import androidx.media3.ui.PlayerView;

import java.util.ArrayList;
import java.util.Locale;

final class PlaybackMenus {
    /**
     * Holds the media TrackGroup and the track index inside it, which together are what a
     * TrackSelectionOverride needs. selected records whether the track was active when the list
     * was built.
     */
    static final class Choice {
        final TrackGroup group;
        final int index;
        final String label;
        final boolean selected;
        Choice(TrackGroup group, int index, String label, boolean selected) {
            this.group = group; this.index = index; this.label = label; this.selected = selected;
        }
    }

    /**
     * Lists only groups of the requested type and tracks the player reports as supported, so list
     * positions do not match group or track positions.
     */
    static ArrayList<Choice> choices(Tracks tracks, int type) {
        ArrayList<Choice> values = new ArrayList<>();
        for (Tracks.Group group : tracks.getGroups()) {
            if (group.getType() != type) continue;
            for (int i = 0; i < group.length; i++) {
                if (!group.isTrackSupported(i)) continue;
                Format format = group.getTrackFormat(i);
                // "und" is treated like a missing language, leaving that part of the label empty.
                String language = format.language == null || format.language.isEmpty() || format.language.equals("und")
                        ? "" : format.language;
                if (!language.isEmpty()) {
                    // Falls back to the raw language tag when no display name is known
                    String displayLanguage = Locale.forLanguageTag(language).getDisplayLanguage(I18n.locale());
                    if (!displayLanguage.isEmpty()) language = displayLanguage;
                }
                String label = language;
                if (format.label != null && !format.label.isEmpty()) label += (label.isEmpty() ? "" : " · ") + format.label;
                // The fallback number comes from the list size so far across all groups. For
                // example, the third listed track with neither language nor label becomes "Audio
                // 3"; the word "Audio" is not translated.
                if (label.isEmpty()) label = (type == C.TRACK_TYPE_AUDIO ? "Audio " : I18n.t("Ondertiteling ")) + (values.size() + 1);
                if (type == C.TRACK_TYPE_AUDIO && format.channelCount > 0) label += " · " + format.channelCount + I18n.t(" kanalen");
                // For example, in Dutch mode a track with language "en", 6 channels and MIME type
                // "audio/mp4a-latm" ends up as "Engels · 6 kanalen · AAC".
                if (type == C.TRACK_TYPE_AUDIO && format.sampleMimeType != null)
                    label += " · " + format.sampleMimeType.replace("audio/", "").replace("mp4a-latm", "AAC").toUpperCase(Locale.ROOT);
                values.add(new Choice(group.getMediaTrackGroup(), i, label, group.isTrackSelected(i)));
            }
        }
        return values;
    }

    static void apply(Player player, int type, Choice choice, boolean disabled) {
        // Existing overrides of this type are cleared first, so at most one override remains. With
        // a null choice and disabled false, the player goes back to automatic selection.
        TrackSelectionParameters.Builder builder = player.getTrackSelectionParameters().buildUpon()
                .clearOverridesOfType(type)
                .setTrackTypeDisabled(type, disabled);
        if (choice != null) builder.setOverrideForType(new TrackSelectionOverride(choice.group, choice.index));
        player.setTrackSelectionParameters(builder.build());
    }

    static void tracks(Context context, Player player, int type) {
        boolean caption = type == C.TRACK_TYPE_TEXT;
        ArrayList<Choice> values = choices(player.getCurrentTracks(), type);
        ArrayList<String> labels = new ArrayList<>();
        labels.add(I18n.t(caption ? "Uit" : "Automatisch"));
        for (Choice value : values) labels.add(value.label);
        int checked = 0;
        // Row 0 is the off or automatic row, so a selected track at list index i is checked as row
        // i + 1. If several tracks are selected the last one wins, and if none is selected row 0
        // stays checked.
        for (int i = 0; i < values.size(); i++) if (values.get(i).selected) checked = i + 1;
        if (values.isEmpty()) {
            new AlertDialog.Builder(context).setTitle(caption ? I18n.t("Ondertiteling") : "Audio")
                    .setMessage(I18n.t(caption ? "Deze video biedt momenteel geen ondersteunde ondertitels aan. Probeer het opnieuw zodra het beeld speelt." :
                            "Er zijn nog geen ondersteunde audiosporen beschikbaar. Probeer het opnieuw zodra het beeld speelt."))
                    .setPositiveButton("OK", null).show();
            return;
        }
        new AlertDialog.Builder(context).setTitle(I18n.t(caption ? "Ondertiteling kiezen" : "Audio kiezen"))
                .setSingleChoiceItems(labels.toArray(new String[0]), checked, (dialog, which) -> {
                    // Choosing row 0 disables text tracks for subtitles, but for audio it only
                    // clears the override, so audio is never turned off.
                    apply(player, type, which == 0 ? null : values.get(which - 1), caption && which == 0);
                    dialog.dismiss();
                }).setNegativeButton(I18n.t("Annuleren"), null).show();
    }

    static void aspect(Context context, PlayerView view, PlaybackStore store) {
        int[] modes = {AspectRatioFrameLayout.RESIZE_MODE_FIT, AspectRatioFrameLayout.RESIZE_MODE_ZOOM,
                AspectRatioFrameLayout.RESIZE_MODE_FILL};
        String[] names = {
                I18n.t("Origineel — volledig beeld"),
                I18n.t("Scherm vullen — randen bijsnijden"),
                I18n.t("Uitrekken naar scherm")
        };
        int checked = 0;
        // If the current resize mode is not in this list, the first option stays checked.
        for (int i = 0; i < modes.length; i++) if (view.getResizeMode() == modes[i]) checked = i;
        new AlertDialog.Builder(context).setTitle(I18n.t("Beeldformaat"))
                .setSingleChoiceItems(names, checked, (dialog, which) -> {
                    view.setResizeMode(modes[which]);
                    store.aspect(modes[which]);
                    dialog.dismiss();
                }).setNegativeButton(I18n.t("Annuleren"), null).show();
    }
}
