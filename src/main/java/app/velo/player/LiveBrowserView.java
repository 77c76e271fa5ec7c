/*
 * Builds a live TV browsing screen with a header (title, search, clock) and three panels:
 * categories, channels, and a video preview above a scrolling programme guide. The host feeds data
 * in through setCategories, loading, failed and setChannels, and hears about choices through the
 * Actions callbacks; category and channel choices first go through adultGate.enter and only take
 * effect in the callback handed to it. The channel panel shows `visible`, which filter() rebuilds
 * from `channels` using the search text. chosenCategory and chosenChannel drive row highlighting,
 * zapping and the favourites reload. reflow() arranges the panels as columns or stacked, and
 * onMeasure then fits the player to 16:9.
 */
package app.velo.player;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextClock;
import android.widget.TextView;
import android.widget.Toast;

import androidx.media3.ui.PlayerView;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Live TV browser: categories, channels, a video preview and the programme guide. */
final class LiveBrowserView extends LinearLayout {
    /** Callbacks to the hosting screen. */
    interface Actions {
        /**
         * category receives the chosen category id: "" for the all-channels entry,
         * "__velo_favorites__" for favourites, otherwise the source's category_id. channel
         * receives the approved channel object, and image is asked to load a URL into a row icon.
         */
        void category(String categoryId); void channel(JSONObject channel);
        void image(ImageView view, String url); void fullscreen();
        /**
         * With these defaults no channel counts as a favourite and toggling does nothing, so the
         * star always stays empty.
         */
        default boolean isFavorite(JSONObject channel) { return false; }
        default void favorite(JSONObject channel) {}
    }

    /**
     * Package-visible so the host can attach a player to the preview and write guide text.
     */
    final PlayerView video; final TextView guide;
    final AdultGate adultGate = new AdultGate();
    private final Actions actions; private final boolean television;
    private final ArrayList<JSONObject> categories = new ArrayList<>();
    private final ArrayList<JSONObject> channels = new ArrayList<>();
    /**
     * `visible` is the search-filtered subset of `channels`; every adapter position, and the
     * positions used by activateChannel, zap and long-click, index into `visible`, not `channels`.
     */
    private final ArrayList<JSONObject> visible = new ArrayList<>(); ListView categoryList; ListView channelList;
    /**
     * currentChannel is set only by selectApprovedChannel, so it stays null until a first
     * selection has passed the gate.
     */
    private JSONObject currentChannel; private boolean favoritesEnabled; private Button favoriteButton;
    private final BaseAdapter categoryAdapter; private final BaseAdapter channelAdapter;
    private final LinearLayout left; private final LinearLayout middle; private final LinearLayout right;
    private final LinearLayout panels; private final FrameLayout videoFrame; private TextView prompt; private final TextView status; private final EditText search;
    /**
     * The initial "" matches the id of the all-channels entry that setCategories adds first, so
     * that entry starts highlighted; chosenChannel is compared against each channel's stream_id.
     */
    private String chosenCategory = ""; private String chosenChannel = ""; private boolean horizontal;

    LiveBrowserView(Context context, Actions actions) {
        super(context); this.actions = actions;
        PackageManager packages = context.getPackageManager();
        // TV layout when the UI mode says so, leanback is present or there is no touchscreen.
        television = (getResources().getConfiguration().uiMode & Configuration.UI_MODE_TYPE_MASK)
                == Configuration.UI_MODE_TYPE_TELEVISION || packages.hasSystemFeature(PackageManager.FEATURE_LEANBACK)
                || !packages.hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN);
        setOrientation(VERTICAL);
        // The TV gradient runs from the top-left to the bottom-right corner; touch screens get the
        // custom digit-pattern drawable.
        setBackground(television ? new GradientDrawable(GradientDrawable.Orientation.TL_BR, new int[]{0xFF172E26, 0xFF0A2020, 0xFF4B4212}) : new NightBackground());
        setPadding(dp(television ? 24 : 12), dp(television ? 14 : 4), dp(television ? 24 : 12), dp(television ? 18 : 8));

        LinearLayout header = new LinearLayout(context); header.setGravity(Gravity.CENTER_VERTICAL);
        header.addView(label(I18n.t("LIVEZENDERS"), television ? 26 : 18, television ? 0xFFDBE4ED : 0xFFA8B0BB));
        ImageButton searchButton = new ImageButton(context); searchButton.setImageResource(android.R.drawable.ic_menu_search);
        searchButton.setColorFilter(Color.WHITE); searchButton.setPadding(dp(8), dp(8), dp(8), dp(8));
        searchButton.setContentDescription(I18n.t("Zoek zender"));
        searchButton.setBackground(selected(false));
        header.addView(searchButton, new LayoutParams(dp(50), dp(44)));
        // The favourite button stays hidden until enableFavorites is called.
        favoriteButton = new Button(context); favoriteButton.setText("☆"); favoriteButton.setTextColor(Color.WHITE);
        favoriteButton.setBackground(selected(false)); favoriteButton.setVisibility(GONE);
        header.addView(favoriteButton, new LayoutParams(dp(50), dp(44)));
        // Acts on currentChannel, meaning the last approved channel, not the row that has focus.
        favoriteButton.setOnClickListener(view -> { if (currentChannel != null) toggleFavorite(currentChannel); else Toast.makeText(context, I18n.t("Kies eerst een zender."), Toast.LENGTH_SHORT).show(); });
        // The zero-width spacer with weight 1 pushes the clock to the right edge; on TV it is
        // removed and the search field takes that weight instead.
        View spacer = new View(context); header.addView(spacer, new LayoutParams(0, 1, 1)); TextClock clock = new TextClock(context);
        clock.setFormat24Hour("HH:mm"); clock.setFormat12Hour("HH:mm"); clock.setTextSize(television ? 26 : 22);
        clock.setTextColor(0xFFA8B0BB); header.addView(clock); addView(header, new LayoutParams(MATCH_PARENT, dp(television ? 64 : 46)));

        search = new EditText(context); search.setSingleLine(true); search.setTextColor(Color.WHITE);
        search.setHintTextColor(0xFFA8B0BB); search.setHint(I18n.t("Zoek een zender…"));
        // On TV the search field sits permanently inside the header, and the separate search
        // toggle button is hidden. Index getChildCount() - 1 inserts it just before the clock,
        // which is the last child at that point.
        if (television) {
            search.setTextSize(18); GradientDrawable searchBox = rounded(0x5510221E, 9);
            searchBox.setStroke(dp(2), 0xFF567068); search.setBackground(searchBox); search.setPadding(dp(16), 0, dp(16), 0);
            header.removeView(spacer); searchButton.setVisibility(GONE);
            LayoutParams searchParams = new LayoutParams(0, dp(46), 1); searchParams.setMargins(dp(24), 0, dp(24), 0);
            header.addView(search, header.getChildCount() - 1, searchParams); // tussen titel en klok
        } else { search.setVisibility(GONE); addView(search, new LayoutParams(MATCH_PARENT, dp(44))); }
        // Toggles the touch search bar. Hiding it clears the text, which through the text watcher
        // refilters to the full list, then closes the keyboard and returns focus to the channel
        // list.
        searchButton.setOnClickListener(view -> { search.setVisibility(search.getVisibility() == VISIBLE ? GONE : VISIBLE); if (search.getVisibility() == VISIBLE) search.requestFocus(); else { search.setText(""); ((InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(search.getWindowToken(), 0); channelList.requestFocus(); } });

        // Weight 1 with zero height lets the panels take all height left under the header and
        // search bar.
        panels = new LinearLayout(context); addView(panels, new LayoutParams(MATCH_PARENT, 0, 1));
        left = col(); middle = col(); right = col();
        if (television) {
            left.setBackground(rounded(0xCC061411, 12)); left.setPadding(dp(10), dp(12), dp(10), dp(12));
            middle.setBackground(rounded(0x88061411, 12)); middle.setPadding(dp(8), dp(12), dp(8), dp(12));
        }
        categoryList = new ListView(context); channelList = new ListView(context);
        for (ListView list : new ListView[]{categoryList, channelList}) {
            list.setDivider(null); list.setDividerHeight(0); list.setCacheColorHint(Color.TRANSPARENT); list.setSelector(selected(false)); list.setVerticalScrollBarEnabled(false);
        }
        categoryAdapter = new BaseAdapter() {
            public int getCount() { return categories.size(); } public Object getItem(int i) { return categories.get(i); } public long getItemId(int i) { return i; }
            public View getView(int position, View view, ViewGroup parent) { JSONObject category = categories.get(position); TextView row = label(category.optString("category_name"), television ? 16 : 18, Color.WHITE); row.setSingleLine(true); row.setEllipsize(TextUtils.TruncateAt.END); row.setPadding(dp(television ? 14 : 7), 0, dp(10), 0); if (television) { row.setSingleLine(false); row.setHorizontallyScrolling(false); row.setMaxLines(Integer.MAX_VALUE); row.setEllipsize(null); row.setMinHeight(dp(34)); row.setPadding(dp(12), dp(5), dp(12), dp(5)); row.setTypeface(null, Typeface.BOLD); } else row.setHeight(dp(38)); if (television && chosenCategory.equals(category.optString("category_id"))) row.setTextColor(0xFFE4B64D); row.setBackground(selected(chosenCategory.equals(category.optString("category_id")))); return row; }
        };
        channelAdapter = new BaseAdapter() {
            public int getCount() { return visible.size(); } public Object getItem(int i) { return visible.get(i); } public long getItemId(int i) { return i; }
            // The icon is loaded through actions.image, and the row counts as chosen when its
            // stream_id equals chosenChannel.
            public View getView(int position, View view, ViewGroup parent) { JSONObject channel = visible.get(position); LinearLayout row = new LinearLayout(context); row.setGravity(Gravity.CENTER_VERTICAL); row.setPadding(dp(5), 0, dp(8), 0); row.setMinimumHeight(dp(television ? 52 : 38)); row.setBackground(selected(chosenChannel.equals(channel.optString("stream_id")))); ImageView icon = new ImageView(context); icon.setScaleType(ImageView.ScaleType.FIT_CENTER); row.addView(icon, new LayoutParams(dp(television ? 34 : 25), dp(television ? 34 : 25))); actions.image(icon, channel.optString("stream_icon")); icon.setBackgroundColor(Color.TRANSPARENT);
              // The label is an optional star, the channel's "num" or else its 1-based position,
              // then the name. For example, position 4 without a "num" gives "5  Name".
              TextView name = label((actions.isFavorite(channel) ? "★ " : "") + channel.optString("num", String.valueOf(position + 1)) + "  " + channel.optString("name"), television ? 18 : 17, television && chosenChannel.equals(channel.optString("stream_id")) ? 0xFFE4B64D : Color.WHITE); name.setPadding(dp(6), 0, 0, 0); name.setSingleLine(true); name.setEllipsize(TextUtils.TruncateAt.END); row.addView(name, new LayoutParams(0, dp(television ? 52 : 38), 1)); return row; }
        };
        categoryList.setAdapter(categoryAdapter); channelList.setAdapter(channelAdapter);
        // The status line sits above the channel list in the middle column, so loading and empty
        // messages appear over the channels.
        left.addView(categoryList, new LayoutParams(MATCH_PARENT, MATCH_PARENT)); status = label(I18n.t("Zenders laden…"), 14, 0xFF9DAEBB); middle.addView(status); middle.addView(channelList, new LayoutParams(MATCH_PARENT, 0, 1));

        // chosenCategory, the highlight and the host request change only inside the callback
        // passed to adultGate.enter, together with whether the category is marked.
        categoryList.setOnItemClickListener((adapter, view, position, id) -> { JSONObject category = categories.get(position); adultGate.enter(getContext(), AdultGate.marked(category), () -> { chosenCategory = category.optString("category_id"); categoryAdapter.notifyDataSetChanged(); this.actions.category(chosenCategory); }); });
        channelList.setOnItemClickListener((adapter, view, position, id) -> activateChannel(position));
        // DPAD-right moves focus to the top of the channel list only on the first key-down (repeat
        // count 0), so holding the key does not retrigger. Every right event is consumed so the
        // default focus search never runs.
        categoryList.setOnKeyListener((view, key, event) -> { if (key != KeyEvent.KEYCODE_DPAD_RIGHT) return false; if (event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0) { channelList.requestFocus(); channelList.setSelectionFromTop(0, 0); } return true; });
        // Swallowing DPAD-right keeps focus from leaving the channel list for the preview column;
        // DPAD-left returns it to the categories.
        channelList.setOnKeyListener((view, key, event) -> { if (key == KeyEvent.KEYCODE_DPAD_RIGHT) return true; if (key == KeyEvent.KEYCODE_DPAD_LEFT) { if (event.getAction() == KeyEvent.ACTION_DOWN) categoryList.requestFocus(); return true; } return false; });
        // Long-press toggles the favourite for that row directly, without going through the gate.
        channelList.setOnItemLongClickListener((adapter, view, position, id) -> { toggleFavorite(visible.get(position)); return true; });

        videoFrame = new FrameLayout(context); videoFrame.setBackgroundColor(0xFF030910); video = new PlayerView(context); video.setUseController(false); videoFrame.addView(video, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        // Blocking focus in the player and the whole right column keeps DPAD navigation inside the
        // two lists.
        video.setFocusable(false); video.setDescendantFocusability(FOCUS_BLOCK_DESCENDANTS); right.setDescendantFocusability(FOCUS_BLOCK_DESCENDANTS);
        // onDown must return true, or the detector never receives the later events it needs to
        // recognise a double tap; a double tap asks the host for fullscreen.
        GestureDetector fullscreenGesture = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() { public boolean onDown(MotionEvent event) { return true; } public boolean onDoubleTap(MotionEvent event) { LiveBrowserView.this.actions.fullscreen(); return true; } });
        // The prompt overlays the video until a channel is approved. The 180dp frame height is
        // only a starting value that onMeasure replaces.
        video.setOnTouchListener((view, event) -> fullscreenGesture.onTouchEvent(event)); prompt = label(I18n.t("Kies een zender"), 16, 0xFFA8B0BB); prompt.setGravity(Gravity.CENTER); videoFrame.addView(prompt, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT)); right.addView(videoFrame, new LayoutParams(MATCH_PARENT, dp(180)));
        // The guide sits in a ScrollView that takes the rest of the right column, so long
        // programme text scrolls under a fixed player.
        guide = label(I18n.t("De programmagids verschijnt hier."), 17, 0xFF9CA6B2); if (television) { guide.setTextColor(0xFFDBE4ED); guide.setTextSize(18); } guide.setGravity(Gravity.TOP); guide.setLineSpacing(dp(8), 1); guide.setPadding(dp(7), dp(22), dp(6), dp(6)); ScrollView guideScroll = new ScrollView(context); guideScroll.addView(guide); if (television) guideScroll.setBackground(rounded(0x88061411, 12)); right.addView(guideScroll, new LayoutParams(MATCH_PARENT, 0, 1));
        // Each change to the search text refilters the channel list immediately.
        search.addTextChangedListener(new TextWatcher() { public void beforeTextChanged(CharSequence c, int start, int count, int after) {} public void onTextChanged(CharSequence c, int start, int before, int count) { filter(); } public void afterTextChanged(Editable e) {} });
        // Builds the initial panel arrangement for the current configuration.
        reflow();
    }

    /**
     * Must run before setCategories, because that method checks favoritesEnabled when deciding
     * whether to add the favourites entry.
     */
    void enableFavorites() { favoritesEnabled = true; favoriteButton.setVisibility(VISIBLE); }
    /**
     * While the favourites category is showing, it is requested again from the host so the list
     * reflects the change; the adapter refresh redraws the star prefixes.
     */
    private void toggleFavorite(JSONObject channel) { actions.favorite(channel); channelAdapter.notifyDataSetChanged(); if ("__velo_favorites__".equals(chosenCategory)) actions.category(chosenCategory); updateStar(); }
    private void updateStar() { favoriteButton.setText(currentChannel != null && actions.isFavorite(currentChannel) ? "★" : "☆"); favoriteButton.setContentDescription(I18n.t("Favoriet aan/uit")); }
    /**
     * Converts dp to pixels, truncating. For example, 12dp at density 2.625 is 31.5, which becomes
     * 31px.
     */
    private int dp(int value) { return (int) (value * getResources().getDisplayMetrics().density); }
    private TextView label(String text, int size, int color) { TextView view = new TextView(getContext()); view.setText(text); view.setTextSize(size); view.setTextColor(color); view.setGravity(Gravity.CENTER_VERTICAL); return view; }
    private LinearLayout col() { LinearLayout column = new LinearLayout(getContext()); column.setOrientation(VERTICAL); return column; }
    private GradientDrawable rounded(int color, int radius) { GradientDrawable drawable = new GradientDrawable(); drawable.setColor(color); drawable.setCornerRadius(dp(radius)); return drawable; }
    /** Row background: bordered rounded states on TV, a gradient highlight on touch screens. */
    private Drawable selected(boolean selected) {
        // StateListDrawable uses the first state set that matches, so the empty, catch-all set is
        // added last as the fallback.
        if (television) {
            // On TV, pressed, focused and selected rows all share one gold-bordered look; the
            // `selected` argument only tints the idle background.
            StateListDrawable list = new StateListDrawable(); GradientDrawable active = rounded(0xFF193A33, 9); active.setStroke(dp(2), 0xFFE4B64D);
            list.addState(new int[]{android.R.attr.state_pressed}, active); list.addState(new int[]{android.R.attr.state_focused}, active); list.addState(new int[]{android.R.attr.state_selected}, active); list.addState(new int[]{}, rounded(selected ? 0x66203E32 : Color.TRANSPARENT, 9)); return list;
        }
        StateListDrawable state = new StateListDrawable();
        GradientDrawable pressed = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, new int[]{0xBB087CAC, 0x4422536E});
        pressed.setCornerRadius(dp(3)); state.addState(new int[]{android.R.attr.state_pressed}, pressed);
        state.addState(new int[]{android.R.attr.state_focused}, pressed);
        state.addState(new int[]{android.R.attr.state_selected}, pressed);
        // On touch the idle background is a faint tint for the chosen row and transparent
        // otherwise.
        state.addState(new int[]{}, new ColorDrawable(selected ? 0x393583A4 : Color.TRANSPARENT));
        return state;
    }

    void activateChannel(int position) {
        // Positions outside `visible` are ignored, so callers may pass stale or -1 positions.
        if (position < 0 || position >= visible.size()) return;
        JSONObject channel = visible.get(position);
        // Activating the channel that is already playing asks for fullscreen instead of restarting
        // it. The gate flag is true when the current category is marked or adultGate.channel
        // reports the channel.
        if (currentChannel != null && chosenChannel.equals(channel.optString("stream_id"))) adultGate.enter(getContext(), adultGate.categories.contains(chosenCategory) || adultGate.channel(channel), actions::fullscreen);
        else selectChannel(position);
    }
    private void selectChannel(int position) {
        JSONObject channel = visible.get(position);
        // The gate flag is computed as in activateChannel; the channel is only applied inside the
        // gate's callback.
        adultGate.enter(getContext(), adultGate.categories.contains(chosenCategory) || adultGate.channel(channel), () -> selectApprovedChannel(channel));
    }
    private void selectApprovedChannel(JSONObject channel) {
        // State is updated before notifyDataSetChanged so the highlight redraws on the new row;
        // the prompt is hidden and the host is told last.
        currentChannel = channel; chosenChannel = channel.optString("stream_id"); updateStar(); channelAdapter.notifyDataSetChanged(); prompt.setVisibility(GONE); actions.channel(channel);
    }

    /** Moves from the current channel by the given step and starts it, wrapping at both ends; without a current channel the first one starts. */
    boolean zap(int direction) {
        // Returns false when there is nothing to zap to, and true otherwise.
        if (visible.isEmpty()) return false;
        int index = -1; for (int i = 0; i < visible.size(); i++) if (chosenChannel.equals(visible.get(i).optString("stream_id"))) {
            index = i; break; }
        // For steps of ±1, adding the size keeps the dividend non-negative. With 10 channels,
        // index 0 and direction -1 gives (0 - 1 + 10) % 10 = 9; index 9 and +1 gives 0. If the
        // current channel is not in `visible`, zapping starts at 0.
        int next = index < 0 ? 0 : (index + direction + visible.size()) % visible.size();
        // The list cursor moves right away, but the channel itself starts only in the gate's
        // callback.
        selectChannel(next);
        channelList.setSelection(next); return true;
    }

    void focusCurrentChannel() {
        channelList.requestFocus(); // focus the list itself, then select the current channel in it
        // If the current channel is filtered out or absent, the list only receives focus and keeps
        // its own selection.
        for (int i = 0; i < visible.size(); i++) if (chosenChannel.equals(visible.get(i).optString("stream_id"))) { channelList.setSelection(i); return; }
    }

    void setCategories(JSONArray source) {
        // Rebuilds the set of marked category ids from scratch on every call.
        adultGate.categories.clear(); for (int i = 0; i < source.length(); i++) { JSONObject category = source.optJSONObject(i); if (AdultGate.marked(category)) adultGate.categories.add(category.optString("category_id")); }
        // Entry 0 is the all-channels pseudo-category with id "", the value chosenCategory starts
        // with.
        categories.clear(); try { categories.add(new JSONObject().put("category_name", I18n.t("Alle zenders")).put("category_id", "")); } catch (JSONException ignored) {}
        if (favoritesEnabled) try { categories.add(new JSONObject().put("category_name", I18n.t("★ Favorieten")).put("category_id", "__velo_favorites__")); } catch (JSONException ignored) {}
        // Null entries in the source array are skipped.
        for (int i = 0; i < source.length(); i++) { JSONObject category = source.optJSONObject(i); if (category != null) categories.add(category); }
        // Requests the current category again so the channel list reloads after new categories
        // arrive.
        categoryAdapter.notifyDataSetChanged(); actions.category(chosenCategory);
    }
    /**
     * filter() sets the "none found" text, so the loading text must be written after it to be the
     * one shown.
     */
    void loading() { channels.clear(); filter(); status.setText(I18n.t("Zenders laden…")); status.setVisibility(VISIBLE); }
    /**
     * Leaves the previous channels in place and only changes the message.
     */
    void failed() { status.setText(I18n.t("Laden mislukt. Kies de categorie opnieuw.")); status.setVisibility(VISIBLE); }
    /**
     * Scrolls to the top now and again in a posted runnable, after the list has processed the data
     * change, so a reused list does not keep its old scroll offset.
     */
    void setChannels(JSONArray source) { channels.clear(); for (int i = 0; i < source.length(); i++) { JSONObject channel = source.optJSONObject(i); if (channel != null) channels.add(channel); } filter(); channelList.setSelectionFromTop(0, 0); channelList.post(() -> channelList.setSelectionFromTop(0, 0)); }
    /**
     * Case-insensitive substring match on the name using Locale.ROOT; an empty query matches every
     * channel. The status is set to "none found" but shown only when nothing matched.
     */
    private void filter() { String query = search.getText().toString().toLowerCase(Locale.ROOT); visible.clear(); for (JSONObject channel : channels) if (channel.optString("name").toLowerCase(Locale.ROOT).contains(query)) visible.add(channel); channelAdapter.notifyDataSetChanged(); status.setText(I18n.t("Geen zenders gevonden.")); status.setVisibility(visible.isEmpty() ? VISIBLE : GONE); }

    void reflow() {
        // Columns are used in landscape or at 700dp width and above; otherwise the panels stack.
        horizontal = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE || getResources().getConfiguration().screenWidthDp >= 700;
        // In stacked mode left and middle belong to a `lower` container that removeAllViews on
        // panels does not detach. Adding a view that still has a parent throws
        // IllegalStateException.
        for (View view : new View[]{left, middle, right}) if (view.getParent() instanceof ViewGroup) ((ViewGroup) view.getParent()).removeView(view);
        panels.removeAllViews();
        if (horizontal) {
            panels.setOrientation(HORIZONTAL);
            // Three columns side by side: categories, channels, then player and guide.
            panels.addView(left, new LayoutParams(0, MATCH_PARENT, .24f));
            // Column weights .24, .33 and .43 add up to 1, so each share is exact.
            LayoutParams channelParams = new LayoutParams(0, MATCH_PARENT, .33f);
            if (television) channelParams.leftMargin = dp(14);
            panels.addView(middle, channelParams);
            // The right column holds the player above the separately scrolling guide.
            LayoutParams playerParams = new LayoutParams(0, MATCH_PARENT, .43f);
            playerParams.setMargins(dp(18), dp(6), dp(4), 0);
            panels.addView(right, playerParams);
        } else {
            panels.setOrientation(VERTICAL);
            // Stacked: player and guide take the top 48%, while categories (43%) and channels
            // (57%) share the lower 52% side by side.
            panels.addView(right, new LayoutParams(MATCH_PARENT, 0, .48f));
            LinearLayout lower = new LinearLayout(getContext());
            lower.addView(left, new LayoutParams(0, MATCH_PARENT, .43f));
            lower.addView(middle, new LayoutParams(0, MATCH_PARENT, .57f));
            panels.addView(lower, new LayoutParams(MATCH_PARENT, 0, .52f));
        }
        // Arrangement changes need a fresh layout pass to take effect.
        requestLayout();
    }

    @Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Reads the right column's size from the first measure pass.
        int panelHeight = right.getMeasuredHeight(); int panelWidth = right.getMeasuredWidth();
        // Zero sizes occur before the first real layout; resizing then would set a bogus height.
        if (panelHeight <= 0 || panelWidth <= 0) return;
        // Fit the 16:9 player inside the measured panel, both by width and by height.
        int desired = Math.min((int) (panelWidth * 9f / 16f),
                Math.max(dp(70), (int) (panelHeight * .62f)));
        // Remeasures only when the height actually changes, which avoids an endless loop. For
        // example, a 600x1000 panel gives min(337, max(dp(70), 620)) = 337, and a 1000x400 panel
        // gives min(562, 248) = 248.
        if (videoFrame.getLayoutParams().height != desired) { videoFrame.getLayoutParams().height = desired; super.onMeasure(widthMeasureSpec, heightMeasureSpec); }
    }

    /** Dark gradient background with a faint pattern of digits and dots. */
    static class NightBackground extends Drawable {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        public void draw(Canvas canvas) {
            // The gradient is rebuilt on each draw to match the current bounds; the shader is
            // cleared afterwards so the text and dots use plain colour.
            Rect bounds = getBounds(); paint.setShader(new LinearGradient(0, 0, bounds.width(), bounds.height(), new int[]{0xFF081320, 0xFF061725, 0xFF06101D}, null, Shader.TileMode.CLAMP)); canvas.drawRect(bounds, paint); paint.setShader(null);
            // The fixed seed gives the same sequence on every draw, so the pattern does not change
            // between redraws.
            paint.setTypeface(Typeface.MONOSPACE); paint.setTextSize(19); paint.setColor(0x073785A2); Random rain = new Random(71);
            // A digit is drawn every 39px across and 31px down, in raw pixels, so the pattern gets
            // denser on high-density screens.
            for (int y = 25; y < bounds.height(); y += 31) for (int x = 15; x < bounds.width(); x += 39) canvas.drawText(Integer.toString(rain.nextInt(10)), x, y, paint);
            // 170 dots, limited to 35–100% of the width and 15–93% of the height.
            paint.setColor(0x072A90B2); for (int i = 0; i < 170; i++) canvas.drawCircle(bounds.width() * (.35f + rain.nextFloat() * .65f), bounds.height() * (.15f + rain.nextFloat() * .78f), 1.3f, paint);
        }
        /**
         * Alpha and colour filters are ignored, and the drawable reports itself opaque because the
         * gradient fills all of its bounds.
         */
        public void setAlpha(int alpha) {} public void setColorFilter(ColorFilter filter) {} public int getOpacity() { return PixelFormat.OPAQUE; }
    }
}
