/*
 * Builds a title browser with a header (back control, title, sort choice, clock), a left rail of
 * categories and a grid of poster cards, laid out differently on television and touch devices. The
 * host gives the view data with setCategories, loading, failed and setTitles, and receives taps
 * and image requests through Actions. Titles are kept in all, and filter() rebuilds visible from
 * the search text and sort choice before the grid adapter redraws. onMeasure derives the rail
 * width, column count and poster width from the width the view is given.
 */
package app.velo.player;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;

import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Outline;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Parcelable;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextClock;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class PosterBrowserView extends LinearLayout {
    /**
     * Callbacks to the host. favorite and isFavorite default to doing nothing and false, so
     * without overrides a long press changes nothing and no star prefix appears. image is asked to
     * load a URL into each poster view.
     */
    interface Actions {
        void category(String id); void title(JSONObject item); void back();
        default void favorite(JSONObject item){} default boolean isFavorite(JSONObject item){return false;} void image(ImageView v, String url);
    }
    private final Actions actions; private final boolean television; private final LinearLayout rail; private final TextView heading;
    final ListView categoryList; final GridView grid; final Spinner sort; final EditText search;
    private final TextView status; private final BaseAdapter categoryAdapter, posterAdapter;
    /**
     * categories holds the rail rows, including the added all and favorites rows; all holds every
     * title passed to setTitles; visible is the filtered, sorted subset the grid reads, so grid
     * positions index into visible.
     */
    private final ArrayList<JSONObject> categories = new ArrayList<>(), all = new ArrayList<>(), visible = new ArrayList<>();
    /**
     * Selected category id: the empty string is the id given to the all-categories row, and
     * "__velo_favorites__" is the id of the favorites row.
     */
    private String category = "";
    /**
     * Pixel width of one poster, set by onMeasure; the poster height is 1.5 times this, so 120
     * gives 180.
     */
    private int posterWidth = 120;
    private boolean favoritesEnabled;
    /**
     * Saved scroll states, filled by rememberPosition and applied by restorePosition.
     */
    private Parcelable gridPosition, categoryPosition;

    PosterBrowserView(Context context, String title, Actions actions) {
        super(context); this.actions = actions;
        PackageManager packageManager = context.getPackageManager();
        // TV layout: television UI mode, leanback feature, or no touchscreen
        boolean tv = (getResources().getConfiguration().uiMode & Configuration.UI_MODE_TYPE_MASK) == Configuration.UI_MODE_TYPE_TELEVISION || packageManager.hasSystemFeature(PackageManager.FEATURE_LEANBACK) || !packageManager.hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN); television = tv;
        setOrientation(VERTICAL); setPadding(dp(tv ? 24 : 8), dp(tv ? 14 : 4), dp(tv ? 24 : 8), dp(tv ? 18 : 6));
        setBackground(tv ? new GradientDrawable(GradientDrawable.Orientation.TL_BR, new int[]{0xff172e26,0xff0a2020,0xff4b4212}) : new LiveBrowserView.NightBackground());

        LinearLayout header = new LinearLayout(context); header.setGravity(Gravity.CENTER_VERTICAL);
        TextView back = label(tv ? "←" : "‹", 30); back.setGravity(Gravity.CENTER);
        back.setContentDescription(I18n.t("Terug naar hoofdmenu")); back.setFocusable(true); back.setBackground(background(false));
        back.setOnClickListener(v -> actions.back());
        header.addView(back, new LayoutParams(dp(44), dp(44)));
        TextView titleView = label(tv ? title : title.toUpperCase(Locale.ROOT), tv ? 26 : 18); titleView.setPadding(dp(tv ? 12 : 0), 0, 0, 0);
        header.addView(titleView, new LayoutParams(0, dp(44), 1));
        // The order of these four entries is the index filter() switches on: 0 keeps list order, 1
        // is A–Z, 2 is Z–A, 3 is newest first. The TV dialog repeats the same labels in the same
        // order.
        sort = new Spinner(context); sort.setAdapter(new ArrayAdapter<>(context, android.R.layout.simple_spinner_dropdown_item, new String[]{I18n.t("Standaard"), I18n.t("Titel A–Z"), I18n.t("Titel Z–A"), I18n.t("Nieuwste eerst")}));
        sort.setContentDescription(I18n.t("Titels sorteren"));
        // On television the spinner is never added to the layout, but it still holds the sort
        // choice that filter() reads; the ⋮ dialog sets its selection.
        if (!tv) header.addView(sort, new LayoutParams(dp(155), dp(44)));
        TextClock clock = new TextClock(context); clock.setFormat24Hour("HH:mm"); clock.setFormat12Hour("HH:mm"); clock.setTextColor(0xffa8b0bb); clock.setTextSize(tv ? 26 : 18); clock.setPadding(dp(10), 0, 0, 0); header.addView(clock);
        addView(header, new LayoutParams(LayoutParams.MATCH_PARENT, dp(tv ? 64 : 48)));

        LinearLayout body = new LinearLayout(context); addView(body, new LayoutParams(MATCH_PARENT, 0, 1));
        rail = new LinearLayout(context); rail.setOrientation(VERTICAL); if (tv) { rail.setBackground(rounded(0xcc061411, 12)); rail.setPadding(dp(12),dp(12),dp(12),dp(12)); }
        body.addView(rail, new LayoutParams(dp(190), MATCH_PARENT));
        search = new EditText(context); search.setSingleLine(true); search.setTextSize(tv ? 18 : 14); search.setHint(I18n.t("Zoek titel…")); search.setTextColor(Color.WHITE); search.setHintTextColor(0xff9aaab9); search.setContentDescription(I18n.t("Zoek binnen gekozen categorie"));
        if (tv) {
            GradientDrawable searchBg = rounded(0x5510221e, 9); searchBg.setStroke(dp(2), 0xff567068); search.setBackground(searchBg);
            // Index 2 places the search field after the back control and title and before the
            // clock.
            search.setPadding(dp(16),0,dp(16),0); LayoutParams p = new LayoutParams(0, dp(46), 1.3f); p.setMargins(dp(20),0,dp(20),0); header.addView(search, 2, p);
            TextView more = label("⋮", 30); more.setGravity(Gravity.CENTER); more.setFocusable(true); more.setBackground(tvFocus()); more.setContentDescription(I18n.t("Titels sorteren"));
            // filter() is called directly after setSelection so the grid shows the new order as
            // soon as a choice is made.
            more.setOnClickListener(v -> new AlertDialog.Builder(context).setTitle(I18n.t("Titels sorteren")).setSingleChoiceItems(new String[]{I18n.t("Standaard"), I18n.t("Titel A–Z"), I18n.t("Titel Z–A"), I18n.t("Nieuwste eerst")}, sort.getSelectedItemPosition(), (d,w) -> { sort.setSelection(w); filter(); d.dismiss(); }).show());
            LayoutParams mp = new LayoutParams(dp(44), dp(44)); mp.leftMargin = dp(12); header.addView(more, mp);
        } else rail.addView(search, new LayoutParams(MATCH_PARENT, dp(48)));
        categoryList = new ListView(context); categoryList.setDivider(null); categoryList.setSelector(background(false)); categoryList.setVerticalScrollBarEnabled(false);
        rail.addView(categoryList, new LayoutParams(MATCH_PARENT, 0, 1));
        // Builds a fresh row on every call. A row is highlighted when its category_id equals the
        // current category; on television it also gets gold, bold text, and rows wrap instead of
        // ellipsizing after two lines.
        categoryAdapter = new BaseAdapter() { public int getCount(){return categories.size();} public Object getItem(int i){return categories.get(i);} public long getItemId(int i){return i;}
            public View getView(int i, View old, ViewGroup parent){ JSONObject item = categories.get(i); TextView tv = label(item.optString("category_name"), television ? 16 : 14); tv.setPadding(dp(television ? 16 : 7),dp(6),dp(television ? 16 : 8),dp(6)); tv.setMinHeight(dp(television ? 34 : 44)); tv.setMaxLines(television ? Integer.MAX_VALUE : 2); tv.setEllipsize(television ? null : TextUtils.TruncateAt.END); if (television){tv.setSingleLine(false);tv.setHorizontallyScrolling(false);tv.setPadding(dp(12),dp(5),dp(12),dp(5));tv.setTypeface(null, Typeface.BOLD);} boolean selected=category.equals(item.optString("category_id")); if(television&&selected)tv.setTextColor(0xffe4b64d); tv.setBackground(background(selected)); return tv; } };
        categoryList.setAdapter(categoryAdapter);

        LinearLayout content = new LinearLayout(context); content.setOrientation(VERTICAL); content.setPadding(dp(tv?22:10),0,0,0); body.addView(content, new LayoutParams(0, MATCH_PARENT, 1));
        heading = label(I18n.t("Alle categorieën"), 14); content.addView(heading, new LayoutParams(MATCH_PARENT, dp(32))); if(tv)heading.setVisibility(GONE); status = label(I18n.t("Titels laden…"), 14); content.addView(status);
        grid = new GridView(context); grid.setHorizontalSpacing(dp(tv?16:10)); grid.setVerticalSpacing(dp(tv?22:12)); grid.setStretchMode(GridView.STRETCH_COLUMN_WIDTH); grid.setSelector(background(false)); content.addView(grid, new LayoutParams(MATCH_PARENT, 0, 1));
        posterAdapter = new BaseAdapter() { public int getCount(){return visible.size();} public Object getItem(int i){return visible.get(i);} public long getItemId(int i){return i;}
            // Each card is built anew, with a poster whose height comes from posterWidth, so a
            // change in posterWidth needs notifyDataSetChanged to take effect.
            public View getView(int i,View old,ViewGroup parent){JSONObject item=visible.get(i);LinearLayout card=new LinearLayout(context);card.setOrientation(VERTICAL);card.setPadding(dp(3),dp(3),dp(3),dp(3));card.setBackground(background(false));card.setContentDescription(item.optString("name"));ImageView poster=new ImageView(context);poster.setScaleType(ImageView.ScaleType.CENTER_CROP);poster.setContentDescription(item.optString("name"));card.addView(poster,new LayoutParams(MATCH_PARENT,Math.round(posterWidth*1.5f)));
                // The cover field is used unless it is empty or the literal text "null", in which
                // case stream_icon is tried. On television the poster is clipped to 9dp rounded
                // corners.
                String url=item.optString("cover");if(url.isEmpty()||url.equals("null"))url=item.optString("stream_icon");actions.image(poster,url); if(television){poster.setOutlineProvider(new ViewOutlineProvider(){public void getOutline(View view,Outline outline){outline.setRoundRect(0,0,view.getWidth(),view.getHeight(),dp(9));}});poster.setClipToOutline(true);}
                // The star prefix reflects isFavorite when the card is built, which is why
                // refreshFavorites redraws the grid.
                TextView name=label((actions.isFavorite(item)?"★ ":"")+item.optString("name"),13);name.setGravity(Gravity.TOP);name.setPadding(dp(2),dp(5),dp(2),0);name.setMaxLines(2);name.setEllipsize(TextUtils.TruncateAt.END); if(television){name.setTextSize(14);name.setTypeface(null,Typeface.BOLD);} card.addView(name,new LayoutParams(MATCH_PARENT,dp(television?46:42)));return card;} };
        grid.setAdapter(posterAdapter);
        // On television the grid's content description follows the focused title so accessibility
        // services read the current name; the bounds check guards against a position outside
        // visible.
        if(tv)grid.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){public void onItemSelected(AdapterView<?>p,View v,int i,long id){if(i>=0&&i<visible.size())grid.setContentDescription(visible.get(i).optString("name"));}public void onNothingSelected(AdapterView<?>p){}});
        // A long press toggles the favorite through the host and then refreshes; returning true
        // consumes the press so no click follows.
        grid.setOnItemClickListener((p,v,i,id)->actions.title(visible.get(i))); grid.setOnItemLongClickListener((p,v,i,id)->{actions.favorite(visible.get(i));refreshFavorites();return true;});
        // A category tap only records the id, sets the heading, redraws the rail highlight and
        // reports the id; the grid changes only when the host calls loading, setTitles or failed.
        categoryList.setOnItemClickListener((p,v,i,id)-> { JSONObject item=categories.get(i); category=item.optString("category_id"); heading.setText(item.optString("category_name")); categoryAdapter.notifyDataSetChanged(); actions.category(category); });
        // Every text change re-runs filter(), so search applies to the titles already loaded and
        // does not ask the host for data.
        search.addTextChangedListener(new TextWatcher(){public void beforeTextChanged(CharSequence s,int a,int b,int c){}public void onTextChanged(CharSequence s,int a,int b,int c){filter();}public void afterTextChanged(Editable s){}});
        sort.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){public void onItemSelected(AdapterView<?>p,View v,int i,long id){filter();}public void onNothingSelected(AdapterView<?>p){}});
    }
    /**
     * Must be called before setCategories for the favorites row to appear, since setCategories
     * checks this flag. On touch layouts a hint line is inserted at index 1, directly under the
     * header.
     */
    void enableFavorites(){favoritesEnabled=true;if(!television)addView(label(I18n.t("Houd een titel of OK ingedrukt voor favorieten."),12),1,new LayoutParams(MATCH_PARENT,dp(26)));}
    /**
     * In the favorites category the id is reported again so the host can resend the list without
     * removed titles; elsewhere only the star prefixes need redrawing.
     */
    void refreshFavorites(){if("__velo_favorites__".equals(category)) actions.category(category); else posterAdapter.notifyDataSetChanged();}
    void rememberPosition(){gridPosition=grid.onSaveInstanceState();categoryPosition=categoryList.onSaveInstanceState();}
    /**
     * post defers the restore until the current work on the UI thread has finished. The grid takes
     * focus only when a grid state was saved.
     */
    void restorePosition(){post(()->{if(categoryPosition!=null)categoryList.onRestoreInstanceState(categoryPosition);if(gridPosition!=null){grid.onRestoreInstanceState(gridPosition);grid.requestFocus();}});}
    /**
     * Converts dp to pixels by screen density with rounding, so 44 at density 2.0 gives 88.
     */
    private int dp(int v){return Math.round(v*getResources().getDisplayMetrics().density);} private TextView label(String text,int size){TextView tv=new TextView(getContext());tv.setText(text);tv.setTextColor(0xffdbe4ed);tv.setTextSize(size);tv.setGravity(Gravity.CENTER_VERTICAL);return tv;}
    private GradientDrawable rounded(int color,int radius){GradientDrawable d=new GradientDrawable();d.setColor(color);d.setCornerRadius(dp(radius));return d;} private Drawable tvFocus(){StateListDrawable d=new StateListDrawable();GradientDrawable f=rounded(0xff193a33,9);f.setStroke(dp(2),0xffe4b64d);d.addState(new int[]{android.R.attr.state_pressed},f);d.addState(new int[]{android.R.attr.state_focused},f);d.addState(new int[]{android.R.attr.state_selected},f);d.addState(new int[]{},rounded(Color.TRANSPARENT,9));return d;}
    /**
     * On television every control shares tvFocus and the selected flag is ignored, which is why
     * the rail marks selection with text colour there. On touch, pressed, focused or selected
     * states show blue, and otherwise a selected row keeps a darker fill.
     */
    private Drawable background(boolean selected){if(television)return tvFocus();StateListDrawable d=new StateListDrawable();d.addState(new int[]{android.R.attr.state_pressed},new ColorDrawable(0xff185473));d.addState(new int[]{android.R.attr.state_focused},new ColorDrawable(0xff185473));d.addState(new int[]{android.R.attr.state_selected},new ColorDrawable(0xff185473));d.addState(new int[]{},new ColorDrawable(selected?0xff163c53:Color.TRANSPARENT));return d;}
    /**
     * Rebuilds the rail: the all row first, then favorites if enabled, then each object in data
     * while other entries are skipped. The current category is kept and reported again, so the
     * host is asked for titles even when nothing was tapped.
     */
    void setCategories(JSONArray data){categories.clear();try{categories.add(new JSONObject().put("category_id","").put("category_name",I18n.t("Alle categorieën")));}catch(JSONException ignored){}if(favoritesEnabled)try{categories.add(new JSONObject().put("category_id","__velo_favorites__").put("category_name",I18n.t("★ Favorieten")));}catch(JSONException ignored){}for(int i=0;i<data.length();i++)if(data.optJSONObject(i)!=null)categories.add(data.optJSONObject(i));categoryAdapter.notifyDataSetChanged();actions.category(category);}
    /**
     * loading clears the titles and filters, which sets the not-found text, so the loading text
     * has to be set afterwards. failed only changes the status line and leaves the grid as it was.
     */
    void loading(){all.clear();filter();status.setText(I18n.t("Titels laden…"));status.setVisibility(VISIBLE);}void failed(){status.setText(I18n.t("Laden mislukt. Kies de categorie opnieuw."));status.setVisibility(VISIBLE);}
    /**
     * Entries that are not objects are skipped; after filtering the grid jumps back to the first
     * item.
     */
    void setTitles(JSONArray data){all.clear();for(int i=0;i<data.length();i++)if(data.optJSONObject(i)!=null)all.add(data.optJSONObject(i));filter();grid.setSelection(0);}
    /**
     * An empty query matches every title, since every string contains the empty string. Sorts 1
     * and 2 compare names ignoring case, flipping the sign for Z–A; sort 3 orders by added, then
     * last_modified, then 0, largest first. The not-found text is shown only when nothing is
     * visible.
     */
    private void filter(){visible.clear();String q=search.getText().toString().trim().toLowerCase(Locale.ROOT);for(JSONObject it:all)if(it.optString("name").toLowerCase(Locale.ROOT).contains(q))visible.add(it);int selected=sort.getSelectedItemPosition();if(selected==1||selected==2)Collections.sort(visible,(a,b)->(selected==2?-1:1)*a.optString("name").compareToIgnoreCase(b.optString("name")));else if(selected==3)Collections.sort(visible,(a,b)->Long.compare(b.optLong("added",b.optLong("last_modified",0)),a.optLong("added",a.optLong("last_modified",0))));posterAdapter.notifyDataSetChanged();status.setText(I18n.t("Geen titels gevonden."));status.setVisibility(visible.isEmpty()?VISIBLE:GONE);}
    /**
     * Example on touch at density 1 with a 1000px width spec: inner width 984, rail 24% of 1000 is
     * 240, clamped to 225; available is 984-225-10=749; columns are (749+10)/(120+10)=5; item
     * width is (749-40)/5-6=135, the 6 matching the card's 3dp padding per side. The rail width is
     * set before super.onMeasure so it applies in this pass, and the adapter is notified only when
     * something changed.
     */
    @Override protected void onMeasure(int widthSpec,int heightSpec){int width=MeasureSpec.getSize(widthSpec)-getPaddingLeft()-getPaddingRight(),railWidth=television?Math.max(dp(150),Math.min(dp(300),Math.round(width*.30f))):Math.max(dp(110),Math.min(dp(225),Math.round(MeasureSpec.getSize(widthSpec)*.24f)));rail.getLayoutParams().width=railWidth;int gap=dp(television?16:10),available=width-railWidth-dp(television?22:10),columns=Math.max(1,television?Math.min(5,(available+gap)/(dp(105)+gap)):(available+gap)/(dp(120)+gap)),itemWidth=Math.max(dp(60),(available-gap*(columns-1))/columns-dp(6));if(grid.getNumColumns()!=columns||posterWidth!=itemWidth){grid.setNumColumns(columns);posterWidth=itemWidth;posterAdapter.notifyDataSetChanged();}super.onMeasure(widthSpec,heightSpec);}
}
