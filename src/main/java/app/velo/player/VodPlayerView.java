/*
 * Builds a full-screen playback surface: a Media3 PlayerView inflated from a layout, plus a bottom
 * toolbar with the title and four buttons that call the Actions callbacks. A controller visibility
 * listener makes the toolbar appear and hide together with the controller. When the device looks
 * like a TV, the buttons get outlined focus backgrounds, the transport controls move above the
 * toolbar and the labels turn white. seekKey turns D-pad left/right presses into seeks that speed
 * up while a key is held, and hideControlsOnBack hides the controller and toolbar together.
 */
package app.velo.player;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.media3.common.Player;
import androidx.media3.ui.DefaultTimeBar;
import androidx.media3.ui.PlayerView;

/**
 * VOD's own Media3 surface. On TV devices Button and ImageButton receive explicit
 * state backgrounds and tint lists while preserving Media3's player bindings.
 */
final class VodPlayerView extends FrameLayout {
    /**
     * The toolbar buttons call these in label order: Audio, subtitles, aspect ratio, stop.
     */
    interface Actions {
        void audio();
        void subtitles();
        void aspect();
        void exit();
    }

    final PlayerView video;
    final LinearLayout toolbar;
    private boolean television;
    /**
     * Event time of the last press that passed the 500 ms repeat throttle in seekKey.
     */
    private long lastSeekEvent;
    /**
     * Event time when the current hold began; once the hold passes 5000 ms, the step multiplier
     * rises from 6 to 30.
     */
    private long seekHoldStarted;
    /**
     * Key code of the direction being held, or 0 after a key-up ends the hold.
     */
    private int heldSeekKey;

    /**
     * Focused and pressed states show a 2 dp white rounded outline; the empty state array matches
     * any state and is added last, because the first matching entry wins. Each call returns a new
     * instance, so no two views share one drawable.
     */
    private Drawable tvButton() {
        StateListDrawable state = new StateListDrawable();
        GradientDrawable focused = new GradientDrawable();
        focused.setColor(Color.TRANSPARENT);
        focused.setCornerRadius(dp(12));
        focused.setStroke(dp(2), Color.WHITE);
        state.addState(new int[]{android.R.attr.state_focused}, focused);
        state.addState(new int[]{android.R.attr.state_pressed}, focused);
        GradientDrawable normal = new GradientDrawable();
        normal.setColor(Color.TRANSPARENT);
        normal.setCornerRadius(dp(12));
        state.addState(new int[0], normal);
        return state;
    }

    /**
     * All three states map to white; the list form is needed because setImageTintList and the TV
     * text colour take a ColorStateList.
     */
    private ColorStateList tvColors() {
        return new ColorStateList(new int[][]{
                new int[]{android.R.attr.state_focused},
                new int[]{android.R.attr.state_pressed},
                new int[0]
        }, new int[]{Color.WHITE, Color.WHITE, Color.WHITE});
    }

    /**
     * Walks the subtree and styles only ImageButtons; other leaf views are left unchanged.
     */
    private void styleTransport(View view) {
        if (view instanceof ImageButton) {
            view.setBackground(tvButton());
            ((ImageButton) view).setImageTintList(tvColors());
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) styleTransport(group.getChildAt(i));
        }
    }

    /**
     * Button extends TextView, so this also reaches the toolbar buttons and replaces their
     * tvColors list with plain white, which is the same colour.
     */
    private void whiteLabels(View view) {
        if (view instanceof TextView) {
            ((TextView) view).setTextColor(Color.WHITE);
            ((TextView) view).setShadowLayer(dp(2), 0, dp(1), Color.BLACK);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) whiteLabels(group.getChildAt(i));
        }
    }

    /**
     * Converts dp to pixels, rounded to the nearest pixel: at density 1.5, dp(12) = 18 and dp(1) =
     * 2.
     */
    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    VodPlayerView(Context context, String title, Actions actions) {
        super(context);
        PackageManager pm = context.getPackageManager();
        // Treated as a TV when the UI mode is television, the leanback feature is present, or
        // there is no touchscreen.
        television = (getResources().getConfiguration().uiMode & Configuration.UI_MODE_TYPE_MASK)
                == Configuration.UI_MODE_TYPE_TELEVISION
                || pm.hasSystemFeature(PackageManager.FEATURE_LEANBACK)
                || !pm.hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN);
        setBackgroundColor(Color.BLACK);
        // Inflated without attaching so that addView below can supply explicit match-parent
        // params.
        video = (PlayerView) LayoutInflater.from(context).inflate(R.layout.velo_vod_video, this, false);
        // The previous, next, rewind and fast-forward buttons are hidden; D-pad seeking comes from
        // seekKey instead.
        video.setShowPreviousButton(false);
        video.setShowNextButton(false);
        video.setShowRewindButton(false);
        video.setShowFastForwardButton(false);
        video.setControllerAnimationEnabled(false);
        video.setUseController(true);
        // The controller hides after 5 s without interaction, and the toolbar follows through the
        // listener below.
        video.setControllerShowTimeoutMs(5000);
        addView(video, new LayoutParams(MATCH_PARENT, MATCH_PARENT));

        toolbar = new LinearLayout(context);
        toolbar.setOrientation(LinearLayout.VERTICAL);
        toolbar.setPadding(dp(12), dp(6), dp(12), dp(8));
        // On touch devices the toolbar uses a mostly opaque dark backing so its buttons stay
        // readable over the video.
        toolbar.setBackgroundColor(television ? Color.TRANSPARENT : 0xDD091320);

        TextView name = new TextView(context);
        name.setText(title);
        name.setTextColor(Color.WHITE);
        name.setTextSize(17);
        name.setTypeface(null, Typeface.BOLD);
        name.setSingleLine(true);
        name.setEllipsize(TextUtils.TruncateAt.END);
        toolbar.addView(name, new LinearLayout.LayoutParams(MATCH_PARENT, dp(28)));

        // Scrolls horizontally so every button stays reachable when the row is wider than the
        // screen.
        HorizontalScrollView scroll = new HorizontalScrollView(context);
        scroll.setHorizontalScrollBarEnabled(false);
        LinearLayout row = new LinearLayout(context);
        row.setGravity(Gravity.CENTER_VERTICAL);
        scroll.addView(row);
        toolbar.addView(scroll, new LinearLayout.LayoutParams(MATCH_PARENT, dp(46)));
        // Parallel to actionBindings: index i pairs a label with its callback, so both arrays must
        // keep the same length and order.
        String[] labels = {"Audio", I18n.t("CC Ondertitels"), I18n.t("Beeldformaat"), I18n.t("Stoppen")};
        Runnable[] actionBindings = {actions::audio, actions::subtitles, actions::aspect, actions::exit};
        for (int i = 0; i < labels.length; i++) {
            Button button = new Button(context);
            button.setText(labels[i]);
            button.setAllCaps(false);
            button.setTextSize(13);
            button.setTextColor(Color.WHITE);
            button.setPadding(dp(12), 0, dp(12), 0);
            // Palette for non-TV devices: blue when focused or pressed, dark slate otherwise.
            StateListDrawable bg = new StateListDrawable();
            bg.addState(new int[]{android.R.attr.state_focused}, new ColorDrawable(0xFF167AA4));
            bg.addState(new int[]{android.R.attr.state_pressed}, new ColorDrawable(0xFF167AA4));
            bg.addState(new int[0], new ColorDrawable(0xFF213448));
            button.setBackground(television ? tvButton() : bg);
            if (television) {
                button.setTextColor(tvColors());
                button.setTextSize(15);
            }
            LinearLayout.LayoutParams bp = new LinearLayout.LayoutParams(WRAP_CONTENT, dp(42));
            bp.setMargins(0, 0, dp(8), 0);
            row.addView(button, bp);
            // A per-iteration local is captured because the lambda cannot capture the changing
            // loop index.
            Runnable action = actionBindings[i];
            button.setOnClickListener(ignored -> action.run());
        }
        // 88 dp fits the contents: 28 dp title + 46 dp row + 6 dp top and 8 dp bottom padding.
        addView(toolbar, new LayoutParams(MATCH_PARENT, dp(88), Gravity.BOTTOM));
        // The cast selects the ControllerVisibilityListener overload; the controller's visibility
        // value is passed straight to the toolbar.
        video.setControllerVisibilityListener(
                (PlayerView.ControllerVisibilityListener) visibility -> toolbar.setVisibility(visibility));
        if (television) {
            // Each Media3 view is looked up by id and null-checked, so styling is skipped for any
            // id the layout lacks.
            View center = video.findViewById(androidx.media3.ui.R.id.exo_center_controls);
            if (center != null) {
                styleTransport(center);
                LayoutParams tvControlParams = (LayoutParams) center.getLayoutParams();
                // The 88 dp margin lifts the controls above the 88 dp toolbar.
                tvControlParams.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
                tvControlParams.bottomMargin = dp(88);
                center.setLayoutParams(tvControlParams);
            }
            View bottom = video.findViewById(androidx.media3.ui.R.id.exo_bottom_bar);
            if (bottom != null) {
                // Gives the bottom bar the same 88 dp height as the toolbar it sits behind.
                bottom.getLayoutParams().height = dp(88);
                bottom.requestLayout();
            }
            View progress = video.findViewById(androidx.media3.ui.R.id.exo_progress);
            if (progress != null) {
                LayoutParams progressParams = (LayoutParams) progress.getLayoutParams();
                // 176 dp is twice the 88 dp toolbar height, placing the time bar above both the
                // toolbar and the lifted centre controls.
                progressParams.bottomMargin = dp(176);
                progress.setLayoutParams(progressParams);
            }
            View transparentBottom = video.findViewById(androidx.media3.ui.R.id.exo_bottom_bar);
            if (transparentBottom != null) transparentBottom.setBackgroundColor(Color.TRANSPARENT);
            View transparentOverlay = video.findViewById(androidx.media3.ui.R.id.exo_controls_background);
            if (transparentOverlay != null) transparentOverlay.setBackgroundColor(Color.TRANSPARENT);
            View timeBar = video.findViewById(androidx.media3.ui.R.id.exo_progress);
            // The colour setters exist only on DefaultTimeBar, so other time bar types keep their
            // own colours.
            if (timeBar instanceof DefaultTimeBar) {
                DefaultTimeBar bar = (DefaultTimeBar) timeBar;
                bar.setPlayedColor(Color.WHITE);
                bar.setScrubberColor(Color.WHITE);
                bar.setBufferedColor(0x99FFFFFF);
                bar.setUnplayedColor(0x44FFFFFF);
            }
        }
        if (television) {
            // Runs after the controller has been styled, so the controller's text views such as
            // the time labels turn white too.
            whiteLabels(toolbar);
            whiteLabels(video);
        }
        // Show the controls on entry.
        video.showController();
    }

    /**
     * Uses whatever player the PlayerView holds, which may be null; the overload below then
     * declines the key.
     */
    boolean seekKey(KeyEvent event) {
        return seekKey(event, video.getPlayer());
    }

    /**
     * Returns true when the key is consumed; left/right keys are declined while focus is inside
     * the toolbar or when no player is set.
     */
    boolean seekKey(KeyEvent event, Player player) {
        int key = event.getKeyCode();
        if (key != KeyEvent.KEYCODE_DPAD_LEFT && key != KeyEvent.KEYCODE_DPAD_RIGHT) return false;
        // Let the toolbar handle these keys while one of its views has focus.
        View focused = findFocus();
        // Climbs from the focused view until it reaches the toolbar (break, non-null) or a parent
        // that is not a View (null).
        while (focused != null) {
            if (focused == toolbar) break;
            if (focused.getParent() instanceof View) focused = (View) focused.getParent();
            else focused = null;
        }
        if (focused != null) return false;
        if (player == null) return false;
        // Key-up ends the hold, so the next press starts again at a single step.
        if (event.getAction() == KeyEvent.ACTION_UP) {
            heldSeekKey = 0;
            return true;
        }
        // Actions other than down and up are not consumed.
        if (event.getAction() != KeyEvent.ACTION_DOWN) return false;

        // A new hold starts on a first press or when the direction changes during repeats.
        if (event.getRepeatCount() == 0 || heldSeekKey != key) {
            seekHoldStarted = event.getEventTime();
            heldSeekKey = key;
        }
        // Repeats arriving within 500 ms of the last accepted press are consumed without seeking.
        if (event.getRepeatCount() > 0 && event.getEventTime() - lastSeekEvent < 500) return true;
        lastSeekEvent = event.getEventTime();
        // Consumed even when the item cannot seek, so the key does not move focus instead.
        if (!player.isCurrentMediaItemSeekable()) return true;

        // A first press moves 1 step (10 s), repeats move 6 steps (60 s), and after 5 s of holding
        // they move 30 steps (300 s). Example: a repeat 6000 ms into the hold gives 6000 > 5000,
        // so 30.
        int multiplier = event.getRepeatCount() == 0 ? 1
                : event.getEventTime() - seekHoldStarted > 5000 ? 30 : 6;
        long offset = (key == KeyEvent.KEYCODE_DPAD_RIGHT ? 1 : -1) * 10_000L * multiplier;
        long duration = player.getDuration();
        // offset / 10_000 turns the offset back into a signed step count, for example -60000
        // becomes -6.
        player.seekTo(seekPosition(player.getCurrentPosition(), duration, (int) (offset / 10_000L)));
        video.showController();
        return true;
    }

    /**
     * Clamps the target to zero and to a known duration. Example: current 100000 with duration
     * 120000 and 6 steps gives 160000, clamped to 120000; current 5000 with -1 step gives 0.
     */
    static long seekPosition(long current, long duration, int steps) {
        long target = Math.max(0, current + steps * 10_000L);
        // ExoPlayer reports C.TIME_UNSET while duration is unknown; that sentinel is
        // negative, so it must not be used as an upper bound.
        return duration >= 0 ? Math.min(target, duration) : target;
    }

    /** Hides the controls on Back; returns false if they were already hidden. */
    boolean hideControlsOnBack() {
        // Either the toolbar or the controller being visible is enough to hide both.
        if (toolbar.getVisibility() != VISIBLE && !video.isControllerFullyVisible()) return false;
        // Moves focus out of the toolbar so later left/right presses reach the seek handling
        // rather than the hidden buttons.
        toolbar.clearFocus();
        video.requestFocus();
        video.hideController();
        // Set directly so the toolbar cannot stay visible on its own when the controller was
        // already hidden.
        toolbar.setVisibility(GONE);
        return true;
    }
}
