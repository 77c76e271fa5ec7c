/*
 * Builds every screen of the app in code inside one activity, covering the portal picker with
 * device-code linking, login, the home menu, live TV with a programme guide, movies, series,
 * catch-up, settings and playback. Network and image work runs on two background pools, and
 * results come back through runOnUiThread. Each callback compares the generation counter (and, for
 * lists and guides, loadTicket or guideTicket) captured at its start, and drops its result once
 * screen() or another navigation step has moved on. Playback uses an ExoPlayer bound to a
 * PlayerView or an external player app. Watch positions go to PlaybackStore under keys built from
 * the active portal, server, user and title.
 */
package app.velo.player;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Base64;
import android.util.Log;
import android.util.LruCache;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextClock;
import android.widget.TextView;
import android.widget.Toast;

import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.ui.PlayerView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every screen replaces root and body through screen(), so most fields describe the current screen
 * or the logged-in portal and are reset when the user moves on.
 */
public class MainActivity extends Activity {
    /**
     * Pool for API and sync requests, shared by task(), connect(), the catalog loaders and the
     * guide fetches; onDestroy shuts it down with shutdownNow.
     */
    private final ExecutorService io = Executors.newFixedThreadPool(3);
    /**
     * Separate three-thread pool with an unbounded queue, used only by loadImage, so a long
     * backlog of posters waits here and not behind API calls; shutdownNow interrupts workers,
     * which the retry loop checks.
     */
    private final ExecutorService images = new ThreadPoolExecutor(3,3,0,TimeUnit.MILLISECONDS,new LinkedBlockingQueue<Runnable>());
    /**
     * Memory cache of decoded artwork keyed by trimmed URL, with a budget of 12 MiB counted in
     * bitmap bytes; at four bytes per pixel a 500x750 poster takes 1,500,000 bytes, so about eight
     * such posters fit before the least recently used is evicted.
     */
    private final LruCache<String,Bitmap> art = new LruCache<String,Bitmap>(12*1024*1024) {
        protected int sizeOf(String key, Bitmap value) { return value.getByteCount(); }
    };
    /**
     * URL to the views waiting on a download already in flight, so one request serves every tile
     * showing the same image; all reads and writes are done inside synchronized(pendingArt), and
     * weak references keep discarded views collectable.
     */
    private final Map<String,List<WeakReference<ImageView>>> pendingArt =
            new ConcurrentHashMap<String,List<WeakReference<ImageView>>>();
    /**
     * Short EPG listings per stream_id; guideTimes holds the System.currentTimeMillis() when each
     * was stored, and an entry younger than 60 seconds is reused instead of refetched. Both maps
     * are cleared when the account changes or the cache is emptied.
     */
    private final Map<String,JSONArray> guideCache = new HashMap<String,JSONArray>();
    private final Map<String,Long> guideTimes = new HashMap<String,Long>();
    /**
     * Replaced after login by the server_info timezone; Catchup uses it to turn listing times into
     * epoch seconds.
     */
    private TimeZone serverZone = TimeZone.getTimeZone("UTC");
    /**
     * Set together when a catch-up programme is picked: playbackUrl returns archiveUrl for type
     * "catchup", and archiveId (the programme start) becomes part of the progress key.
     */
    private String archiveUrl = "";
    private String archiveId = "";
    /**
     * False between onStop and onStart so device-code polling stops while the activity is hidden.
     */
    private boolean deviceForeground = true;
    /**
     * Generation of the screen whose device sync is still running, or -1 when none is, so a second
     * refresh for the same screen doesn't start a parallel sync.
     */
    private int deviceBusyTicket = -1;
    private final Handler deviceHandler = new Handler(Looper.getMainLooper());
    /**
     * progressKey is empty when nothing is tracked; progressReady turns true only at the first
     * STATE_READY, so a position from a player that never started isn't stored; progressEnded
     * stops saves after the end so the cleared position isn't written again.
     */
    private PlaybackStore progress;
    private String progressKey = "";
    private boolean progressReady = false;
    private boolean progressEnded = false;
    private final Handler progressHandler = new Handler(Looper.getMainLooper());
    /**
     * Saves the position every 5 seconds and re-posts itself only while a player exists and a key
     * is set; playFrom posts it first and release removes it.
     */
    private final Runnable progressTick = new Runnable() {
        @Override public void run() {
            saveProgress();
            if (player != null && !progressKey.isEmpty()) progressHandler.postDelayed(this,5000);
        }
    };
    /**
     * Session of the logged-in portal: server base URL, credentials, portal code and expiry in
     * epoch seconds as text. portals() empties them, and onDestroy blanks pass.
     */
    private String base="",user="",pass="",active="",expiry="";
    private PortalStore accounts;
    private AppSettings settings;
    private LinearLayout root,body;
    /**
     * Raised by clearCache; a download that started under an older value delivers nothing, so it
     * can't refill the emptied cache. Both the capture and the comparison happen on the UI thread.
     */
    private volatile int artworkEpoch = 0;
    /**
     * generation rises on every screen(), in playFrom and in onDestroy. loadTicket marks the
     * newest category request and guideTicket the newest guide request. Callbacks that captured an
     * older value do nothing.
     */
    private int generation = 0, loadTicket = 0, guideTicket = 0;
    private LiveBrowserView liveBrowser;
    private PosterBrowserView posterBrowser;
    private Future<?> posterRequest;
    /**
     * Poster browsers per type ("vod" or "series") kept while the user opens a title, so catalog()
     * can reattach the same view with its scroll position; cleared on connect, on the portal
     * picker and by clearCache.
     */
    private final Map<String,PosterBrowserView> catalogViews = new HashMap<String,PosterBrowserView>();
    /**
     * Progress key of the title handed to the external player. onSaveInstanceState stores it so
     * the result can still be saved if the activity is recreated meanwhile.
     */
    private String vlcKey = "";
    private ExoPlayer player;
    private VodPlayerView vodView;
    private AlertDialog exitDialog;
    private AppUpdater updater;
    private Runnable vlcReturn;
    private PlayerView playerView;
    private boolean fullscreen = false;
    private boolean resumePlayback = false;
    private DeviceLink deviceLink;
    private Favorites favoritesStore;
    private final int ink=Color.rgb(9,17,28),card=Color.rgb(22,38,54), mint=Color.rgb(78,220,185),muted=Color.rgb(168,185,199);
    /**
     * Parallel arrays: index i pairs a portal code with its display name. The six-tile loop in
     * portals() and the labels depend on both having six entries.
     */
    private final String[] codes={"101","102","103","201","202","203"}, names={"ITA1","ITA2","ITA3","NED1","NED2","NED3"};
    /**
     * Wide layouts start at a current screen width of 700 dp; they get side-by-side panes and more
     * grid columns.
     */
    private boolean wide(){ return getResources().getConfiguration().screenWidthDp>=700; }
    /**
     * Falls back to the code itself when it isn't one of the six known portals.
     */
    private String portalName(String code){ for(int i=0;i<codes.length;i++) if(codes[i].equals(code)) return names[i]; return code; }
    private LinearLayout column(){ LinearLayout l=new LinearLayout(this); l.setOrientation(LinearLayout.VERTICAL); return l; }
    private TextView text(String value,int size){ TextView t=new TextView(this); t.setText(value); t.setTextSize(size); t.setTextColor(Color.WHITE); t.setPadding(dp(8),dp(6),dp(8),dp(6)); return t; }
    private Runnable backAction;
    /**
     * Set by each screen() from its allowMenuTv flag and isTelevision(); while true, buttons,
     * rows, search boxes and spinners take the larger gold-on-dark TV style.
     */
    private boolean menuTv;

    /**
     * Counts as a TV when the UI mode is television, the leanback feature is present, or the
     * device has no touchscreen, so a touchless box also gets D-pad styling.
     */
    private boolean isTelevision() {
        PackageManager pm = getPackageManager();
        return (getResources().getConfiguration().uiMode & Configuration.UI_MODE_TYPE_MASK) ==
                Configuration.UI_MODE_TYPE_TELEVISION
                || pm.hasSystemFeature(PackageManager.FEATURE_LEANBACK)
                || !pm.hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN);
    }
    /**
     * A ColorStateList uses the first row whose states match, so the empty catch-all row must stay
     * last; pressed, focused and selected all map to the same gold.
     */
    private ColorStateList menuColors() {
        int focused=0xFFE4B64D;
        return new ColorStateList(new int[][]{new int[]{android.R.attr.state_pressed},new int[]{android.R.attr.state_focused},new int[]{android.R.attr.state_selected},new int[]{}},
                new int[]{focused,focused,focused,0xFFDBE4ED});
    }
    private GradientDrawable shape(int color) {
        GradientDrawable s=new GradientDrawable(); s.setColor(color); s.setCornerRadius(dp(14)); return s;
    }
    /**
     * addState order matters for the same reason: the empty state set matches everything and is
     * added last as the idle background.
     */
    private StateListDrawable focusBackground() {
        if(menuTv) {
            StateListDrawable s=new StateListDrawable();
            GradientDrawable focus=shape(0xFF193A33); focus.setStroke(dp(2),0xFFE4B64D);
            s.addState(new int[]{android.R.attr.state_pressed},focus);
            s.addState(new int[]{android.R.attr.state_focused},focus);
            s.addState(new int[]{android.R.attr.state_selected},focus);
            s.addState(new int[]{},shape(0xDD061411));
            return s;
        }
        StateListDrawable s=new StateListDrawable();
        GradientDrawable focus=shape(Color.rgb(29,86,91));
        focus.setStroke(dp(2),mint);
        s.addState(new int[]{android.R.attr.state_pressed},focus);
        s.addState(new int[]{android.R.attr.state_focused},focus);
        s.addState(new int[]{android.R.attr.state_selected},focus);
        s.addState(new int[]{},shape(card));
        return s;
    }
    /**
     * Common factory for full-width buttons with 4 dp margins; the TV variant grows to 54 dp and
     * 18 sp so it reads from a distance and shows focus clearly.
     */
    private Button button(String label,Runnable action){
        Button b=new Button(this); b.setText(label); b.setAllCaps(false);
        b.setTextColor(Color.WHITE); b.setTextSize(15); b.setMinHeight(dp(48));
        b.setBackground(focusBackground());
        if(menuTv) {
            b.setTextColor(menuColors()); b.setTextSize(18); b.setMinHeight(dp(54));
            b.setPadding(dp(16),dp(8),dp(16),dp(8));
        }
        LinearLayout.LayoutParams p=new LinearLayout.LayoutParams(MATCH_PARENT,WRAP_CONTENT); p.setMargins(dp(4),dp(4),dp(4),dp(4));
        b.setLayoutParams(p); b.setOnClickListener(v->action.run()); return b;
    }

    /**
     * Adds the field to the current body itself, so callers get it back already placed in the
     * order they call input().
     */
    private EditText input(String hint,boolean password){
        EditText e=new EditText(this); e.setTextColor(Color.WHITE); e.setHintTextColor(muted); e.setHint(hint);
        e.setSingleLine(true); e.setTextSize(17);
        e.setInputType(password ? InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_PASSWORD :
                InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        e.setPadding(dp(12),dp(10),dp(12),dp(10)); body.addView(e,new LinearLayout.LayoutParams(MATCH_PARENT,dp(58))); return e;
    }

    /**
     * Skipped while the activity is finishing, so callbacks that land during shutdown don't try to
     * open a dialog on a closing window.
     */
    private void notice(String message){
        if(!isFinishing()) new AlertDialog.Builder(this).setMessage(message).setPositiveButton("OK",null).show();
    }

    /**
     * Work runs on an io thread and returns a value; Done receives that value on the UI thread and
     * may throw to report content it can't use.
     */
    interface Work { Object run() throws Exception; }
    interface Done { void accept(Object value) throws Exception; }

    /**
     * Adds a spinner, runs work in the background, then removes the spinner and calls done only if
     * the activity is alive and no screen change happened since. A failing work shows a retry hint
     * in the body; a failing done shows a dialog.
     */
    private void task(Work work, Done done){
        final int ticket=generation;
        final ProgressBar spinner=new ProgressBar(this); body.addView(spinner);
        io.execute(()->{try{Object value=work.run();runOnUiThread(()->{if(!isDestroyed()&&ticket==generation){body.removeView(spinner);try{done.accept(value);}catch(Exception e){notice(I18n.t("De server gaf geen bruikbare inhoud terug."));}}});}
            catch(Exception e){runOnUiThread(()->{if(!isDestroyed()&&ticket==generation){body.removeView(spinner);body.addView(text(I18n.t("Laden niet gelukt. Ga terug en probeer opnieuw."),16));}});}});
    }

    /**
     * Fetches a URL as UTF-8 text. Only http and https are accepted, redirects are not followed,
     * and any status other than 200 throws, so a 301 ends as an IOException. The body is capped at
     * 24 MiB.
     */
    private String get(String address)throws Exception{
        URL url=new URL(address);
        String scheme=url.getProtocol();
        if(!scheme.equals("http") && !scheme.equals("https")) throw new IOException();
        HttpURLConnection c=(HttpURLConnection)url.openConnection(); c.setConnectTimeout(12000); c.setReadTimeout(20000); c.setInstanceFollowRedirects(false);
        // The size check runs before each write, so reading stops with an exception as soon as the
        // next chunk would pass the cap, without buffering it.
        try{if(c.getResponseCode()!=200) throw new IOException();try(InputStream s=c.getInputStream();ByteArrayOutputStream b=new ByteArrayOutputStream()){byte[]buffer=new byte[8192];int n;while((n=s.read(buffer))!=-1){if(b.size()+n>24*1024*1024)throw new IOException();b.write(buffer,0,n);}return b.toString("UTF-8");} }
        finally{c.disconnect();}
    }



    /**
     * The TV theme must be applied before super.onCreate creates the window decor.
     */
    @Override public void onCreate(Bundle saved){
        if(isTelevision()) setTheme(R.style.TvAppTheme);
        // FLAG_SECURE keeps the window out of screenshots and non-secure displays. The stores are
        // created before startHome() because the first screen already reads accounts and settings.
        // vlcKey is restored after the home screen is built so a pending external-player result
        // can still be saved.
        super.onCreate(saved); getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,WindowManager.LayoutParams.FLAG_SECURE); updater=new AppUpdater(this); settings=new AppSettings(this); I18n.use(settings.language()); accounts=new PortalStore(this); deviceLink=new DeviceLink(this,accounts); progress=new PlaybackStore(this); startHome(); if(saved!=null) vlcKey=saved.getString("vlcKey",""); }
    /**
     * Shows a sync screen, runs one device sync in the background and then opens the local home.
     * Tapping the continue button calls startLocalHome first; its screen() raises generation, so
     * the late sync callback then does nothing.
     */
    private void startHome(){
        screen(I18n.t("Account synchroniseren…"));
        body.addView(text(I18n.t("Je opgeslagen accounts blijven beschikbaar als er geen verbinding is."),16));
        body.addView(button(I18n.t("Doorgaan naar Velo"),this::startLocalHome));
        final int ticket=generation;
        io.execute(()->{try{deviceLink.sync();}catch(Exception ignored){}runOnUiThread(()->{if(!isDestroyed()&&ticket==generation)startLocalHome();});});
    }
    /**
     * Opens the startup portal chosen by settings if it returns a code, otherwise shows the
     * picker.
     */
    private void startLocalHome(){
        String startup=settings.startupPortal(accounts,codes);
        if(!startup.isEmpty()) openPortal(startup); else portals();
    }
    /**
     * Created lazily for the current portal, server and user; cleared on logout and after each
     * login so favourites never mix accounts.
     */
    private Favorites favorites(){
        if(favoritesStore==null) favoritesStore=new Favorites(this,active,base,user);
        return favoritesStore;
    }
    private void favoriteToggle(String type,JSONObject item){
        Toast.makeText(this,I18n.t(favorites().toggle(type,item)?"Toegevoegd aan favorieten":"Verwijderd uit favorieten"),Toast.LENGTH_SHORT).show();
    }
    /**
     * The button is built with an empty action and then given its own listener, because
     * relabelling after the toggle needs the button itself.
     */
    private Button favoriteButton(String type,JSONObject item){
        Button button=button(I18n.t(favorites().has(type,item)?"★ Verwijderen uit favorieten":"☆ Toevoegen aan favorieten"),()->{});
        button.setOnClickListener(v->{
            favoriteToggle(type,item);
            button.setText(I18n.t(favorites().has(type,item)?"★ Verwijderen uit favorieten":"☆ Toevoegen aan favorieten"));
        });
        return button;
    }
    /**
     * Portal picker: clears the session and caches, shows the device code for remote linking, then
     * lays out the six portal tiles.
     */
    private void portals(){
        catalogViews.clear();
        favoritesStore=null;
        user="";pass="";base="";active=""; guideCache.clear(); guideTimes.clear(); screen(I18n.t("Kies je portal"),true); scrollBody();
        final TextView deviceCode=text("",26);
        deviceCode.setTypeface(null,Typeface.BOLD);
        deviceCode.setTextColor(menuTv?0xFFE4B64D:mint);
        body.addView(deviceCode);
        final TextView deviceStatus=text(I18n.t("Geef deze apparaatcode aan je beheerder. Je account wordt automatisch opgehaald."),14);
        body.addView(deviceStatus);
        // Kept in fields so onStart can restart polling for this screen after the app returns to
        // the foreground.
        deviceCodeView=deviceCode; deviceStatusView=deviceStatus;
        refreshDeviceCode(deviceCode,deviceStatus,generation);
        body.addView(text(I18n.t("Je zes portals · inloggegevens worden per apparaat bewaard"),15));
        // Three columns on wide screens and two otherwise; with three, rows start at 0 and 3, with
        // two at 0, 2 and 4, and Math.min keeps the last row within the six codes.
        int columns=wide()?3:2;
        for(int row=0;row<6;row+=columns){
            LinearLayout line=new LinearLayout(this);
            for(int i=row;i<Math.min(6,row+columns);i++){
                final String code=codes[i]; boolean saved=accounts.has(code);
                String state=I18n.t(saved?"Gegevens opgeslagen":"Eenmalig inloggen");
                String expiryText="";
                if(saved){
                    // A stored account that can't be read shows the re-login state instead of
                    // breaking the picker.
                    try{expiryText=expiryText(accounts.read(code).optString("expiry"));}
                    catch(Exception e){state=I18n.t("Opnieuw inloggen nodig");}
                }
                LinearLayout tile=column(); tile.setPadding(dp(10),dp(12),dp(10),dp(12)); tile.setBackground(focusBackground());
                tile.setFocusable(true); tile.setClickable(true);
                TextView name=text(names[i],26); name.setTextColor(menuTv?0xFFE4B64D:mint); name.setTypeface(null,Typeface.BOLD); tile.addView(name);
                tile.addView(text(I18n.t("Code ")+code,14)); tile.addView(text(state,14));
                if(!expiryText.isEmpty()) tile.addView(text(expiryText,12));
                tile.setOnClickListener(v->openPortal(code));
                tile.setOnLongClickListener(v->{portalOptions(code);return true;});
                // Zero width with weight 1 splits each row evenly between its tiles.
                LinearLayout.LayoutParams p=new LinearLayout.LayoutParams(0,dp(wide()?180:190),1); p.setMargins(dp(5),dp(6),dp(5),dp(6)); line.addView(tile,p);
            }
            body.addView(line);
        }
        body.addView(text(I18n.t("Tik op een portal om te kijken. Houd een portal ingedrukt om gegevens te wijzigen of te wissen. Een opgeslagen account betekent niet dat de server online is."),14));
    }
    private TextView deviceCodeView,deviceStatusView;
    /**
     * Polls the device link: shows the locally known code, syncs in the background, then either
     * opens the local home on success or tries again 20 seconds later with the same ticket.
     * Polling ends once the screen changes or the app goes to the background, and screen() and
     * onStop remove queued retries.
     */
    private void refreshDeviceCode(TextView code,TextView status,int ticket){
        // deviceBusyTicket equal to this ticket means a sync for this screen is still running,
        // e.g. when onStart calls in while the first one is in flight.
        if(isDestroyed()||ticket!=generation||!deviceForeground||deviceBusyTicket==ticket) return;
        deviceBusyTicket=ticket;
        String local=deviceLink.code();
        code.setText(I18n.t("Apparaatcode: ")+(local.isEmpty()?"…":local));
        io.execute(()->{
            boolean reached=false;
            boolean ok;
            // reached is true only when sync returned without throwing; ok is what it returned, so
            // a reachable link that isn't yet set up keeps polling with the "give this code" text.
            try{ok=deviceLink.sync();reached=true;}catch(Exception e){ok=false;}
            final boolean linked=reached;
            final boolean synced=ok;
            runOnUiThread(()->{
                // Cleared before the screen check so a later screen isn't blocked by a sync that
                // belonged to an earlier one.
                if(deviceBusyTicket==ticket)deviceBusyTicket=-1;
                if(isDestroyed()||ticket!=generation||!deviceForeground)return;
                code.setText(I18n.t("Apparaatcode: ")+(deviceLink.code().isEmpty()?"…":deviceLink.code()));
                status.setText(I18n.t(linked
                        ?"Geef deze apparaatcode aan je beheerder. Je account wordt automatisch opgehaald."
                        :"Koppeling nog niet beschikbaar. Controleer internet of vraag je beheerder de koppeling te activeren."));
                if(synced)startLocalHome();
                else deviceHandler.postDelayed(()->refreshDeviceCode(code,status,ticket),20000);
            });
        });
    }
    /**
     * Treats the raw value as epoch seconds and formats it as a day-month-year date in the device
     * time zone; text that isn't a number, or a value of 0 or below, gives an empty string and no
     * expiry line.
     */
    private String expiryText(String raw){
        try{
            long seconds=Long.parseLong(raw);
            return seconds<=0?"":I18n.t("Geldig t/m ")+new SimpleDateFormat("dd-MM-yyyy",Locale.getDefault()).format(new Date(seconds*1000));
        }catch(Exception error){ return ""; }
    }
    /**
     * Long-press menu for a portal: open, edit credentials, or delete after a confirmation.
     * Deleting also clears the startup portal when it pointed at this code, then rebuilds the
     * picker.
     */
    private void portalOptions(String code){
        new AlertDialog.Builder(this).setTitle(portalName(code)).setItems(new String[]{I18n.t("Openen"),I18n.t("Inloggegevens wijzigen"),I18n.t("Opgeslagen gegevens wissen")},(dialog,choice)->{
            if(choice==0) openPortal(code);
            else if(choice==1) login(code);
            else new AlertDialog.Builder(this).setMessage(I18n.t("Inloggegevens voor ")+portalName(code)+I18n.t(" op dit apparaat wissen?")).setPositiveButton(I18n.t("Wissen"),(d,w)->{accounts.remove(code);if(code.equals(settings.portal()))settings.portal("");portals();}).setNegativeButton(I18n.t("Annuleren"),null).show();
        }).show();
    }

    private void applyPortalLanguage(String code){
        // Only the six known codes match this pattern; any other code leaves the language
        // unchanged.
        if(!code.matches("[12]0[123]")) return;
        String language=PlaybackSupport.portalLanguage(code);
        settings.language(language);
        I18n.use(language);
    }
    /**
     * Uses the stored account when one exists and goes to the login form when none does; if
     * reading throws, the login form opens with a notice.
     */
    private void openPortal(String code){
        applyPortalLanguage(code);
        try{
            JSONObject saved=accounts.read(code);
            if(saved!=null){
                // backAction is set after screen(), which always resets it to null.
                screen(portalName(code)+I18n.t(" · welkom")); body.addView(text(I18n.t("Je opgeslagen account wordt gecontroleerd…"),17)); backAction=this::portals;
                connect(code,saved.getString("user"),saved.getString("pass"));
            }else login(code);
        }catch(Exception couldNotDecrypt){
            login(code); notice(I18n.t("De opgeslagen gegevens kunnen niet worden geopend. Log voor deze portal opnieuw in."));
        }
    }
    /**
     * Login form for one portal. The username is pre-filled from storage when readable; the
     * password never is.
     */
    private void login(String code){
        applyPortalLanguage(code);
        screen(portalName(code)+I18n.t(" · code ")+code); scrollBody(); backAction=this::portals; body.addView(text(I18n.t("Log eenmaal in met je serverabonnement. Je gegevens worden versleuteld op dit apparaat opgeslagen."),16));
        final EditText user=input(I18n.t("Gebruikersnaam"),false), pass=input(I18n.t("Wachtwoord"),true);
        try{JSONObject saved=accounts.read(code); if(saved!=null) user.setText(saved.optString("user"));}catch(Exception ignored){}
        // The username is trimmed but the password is taken exactly as typed, since spaces may be
        // part of it.
        body.addView(button(I18n.t("Inloggen en onthouden"),()->{String u=user.getText().toString().trim(),p=pass.getText().toString();
            if(u.isEmpty()||p.isEmpty()){notice(I18n.t("Vul gebruikersnaam en wachtwoord in."));return;}
            InputMethodManager keyboard=(InputMethodManager)getSystemService(INPUT_METHOD_SERVICE); keyboard.hideSoftInputFromWindow(pass.getWindowToken(),0);
            // The password field is emptied before leaving the form, and back from the connect
            // screen returns to this form.
            pass.setText(""); screen(portalName(code)+I18n.t(" · verbinden")); backAction=()->login(code); connect(code,u,p);}));
        body.addView(button(I18n.t("Terug naar portals"),this::portals));
    }
    /**
     * Resolves the portal's server, then calls player_api with the credentials. The login counts
     * only when auth is 1 and status is "Active" in any letter case; anything else throws into the
     * failure branch, which offers retry, edit and other-portal buttons. The retry copies
     * backAction across screen(), which would otherwise clear it.
     */
    private void connect(String code,String u,String p){
        catalogViews.clear();
        final int ticket=generation;
        final ProgressBar spinner=new ProgressBar(this); body.addView(spinner);
        io.execute(()->{try{String server=resolveCode(code);JSONObject data=new JSONObject(get(server+"/player_api.php?username="+Uri.encode(u)+"&password="+Uri.encode(p)));
            JSONObject info=data.getJSONObject("user_info");
            JSONObject serverInfo=data.optJSONObject("server_info");
            String timezone=serverInfo==null?"UTC":serverInfo.optString("timezone","UTC");
            if(info.optInt("auth")==1&&"Active".equalsIgnoreCase(info.optString("status"))){
                String expiration=info.optString("exp_date","");
                runOnUiThread(()->{
                    if(isDestroyed()||ticket!=generation)return;
                    // A failed save doesn't stop the login; the user is told afterwards that the
                    // next start will need the credentials again.
                    boolean saved;try{accounts.save(code,u,p,expiration);saved=true;}catch(Exception e){saved=false;}
                    favoritesStore=null;
                    // The startup portal is recorded only when the account was stored, so the next
                    // launch never opens a portal without saved credentials.
                    base=server;user=u;pass=p;active=code;expiry=expiration;serverZone=TimeZone.getTimeZone(timezone); if(saved)settings.portal(code); guideCache.clear(); guideTimes.clear(); home();
                    if(!saved)notice(I18n.t("Je bent ingelogd, maar opslaan op dit apparaat is niet gelukt. Bij de volgende start moet je opnieuw inloggen."));
                });
            }else throw new IOException();
        }catch(Exception e){runOnUiThread(()->{if(!isDestroyed()&&ticket==generation){body.removeView(spinner);body.addView(text(I18n.t("Verbinding niet gelukt. Controleer internet en je abonnement. De portal kan ook uitgeschakeld zijn. Je opgeslagen gegevens zijn behouden."),17));body.addView(button(I18n.t("Opnieuw proberen"),()->{Runnable back=backAction;screen(portalName(code)+I18n.t(" · verbinden"));backAction=back;connect(code,u,p);}));body.addView(button(I18n.t("Inloggegevens aanpassen"),()->login(code)));body.addView(button(I18n.t("Andere portal"),this::portals));}});}});
    }

    /**
     * Reads the portal document from the settings directory: fields.enabled.booleanValue must be
     * true and fields.url.stringValue gives the server. Trailing slashes are stripped, so a value
     * ending in two slashes loses both. The URL must be http or https with a host, and no user
     * info, query or fragment; a port of 0 or above 65535 is rejected, while no port at all
     * passes.
     */
    private String resolveCode(String code) throws Exception {
        String document = AppSettings.directory() + "/servers/" + code;
        JSONObject fields = new JSONObject(get(document)).getJSONObject("fields");
        if(!fields.getJSONObject("enabled").optBoolean("booleanValue")) throw new IOException();
        String resolved = fields.getJSONObject("url").getString("stringValue").replaceAll("/+$","");
        URI uri = new URI(resolved);
        if((!"http".equals(uri.getScheme()) && !"https".equals(uri.getScheme())) || uri.getHost()==null ||
                uri.getRawUserInfo()!=null || uri.getRawQuery()!=null || uri.getRawFragment()!=null ||
                uri.getPort()>65535 || uri.getPort()==0) throw new IOException();
        return resolved;
    }

    /**
     * Every API call goes through this prefix, with the URL-encoded credentials ahead of the
     * caller's extra parameters.
     */
    private String api(String extra){return base+"/player_api.php?username="+Uri.encode(user)+"&password="+Uri.encode(pass)+extra;}
    /**
     * Home menu built on top of screen(). The header children are brand (0), title (1) and clock
     * (2), in the order screen() adds them, and the casts below rely on that. The update button is
     * inserted at index 2, ahead of the clock; off TV the clock is hidden and the title shrinks.
     */
    private void home(){
        applyPortalLanguage(active); screen(portalName(active)+I18n.t(" · welkom"));
        PackageManager pm = getPackageManager();
        boolean tv = (getResources().getConfiguration().uiMode & Configuration.UI_MODE_TYPE_MASK) ==
                Configuration.UI_MODE_TYPE_TELEVISION
                || pm.hasSystemFeature(PackageManager.FEATURE_LEANBACK)
                || !pm.hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN);
        if (tv) {
            root.setBackground(new GradientDrawable(GradientDrawable.Orientation.TL_BR,
                    new int[]{0xFF172E26,0xFF0A2020,0xFF4B4212}));
            LinearLayout header = (LinearLayout) root.getChildAt(0);
            ((TextView) header.getChildAt(0)).setTextColor(0xFFE4B64D);
            ((TextView) header.getChildAt(1)).setTextSize(24);
            ((TextView) header.getChildAt(2)).setTextSize(26);
        }
        LinearLayout header = (LinearLayout) root.getChildAt(0);
        TextView title = (TextView) header.getChildAt(1);
        title.setMaxLines(2); title.setEllipsize(TextUtils.TruncateAt.END);
        if (!tv) {
            title.setTextSize(16);
            header.getChildAt(2).setVisibility(View.GONE);
        }
        Button update = button(I18n.t("App bijwerken"), () -> updater.check());
        update.setMinWidth(0); update.setMinimumWidth(0);
        update.setTextSize(tv ? 18 : 14);
        update.setMaxLines(2);
        update.setPadding(dp(10),dp(6),dp(10),dp(6));
        LinearLayout.LayoutParams updateParams = new LinearLayout.LayoutParams(tv?dp(210):dp(136),dp(54));
        updateParams.setMargins(dp(8),0,tv?dp(16):0,0);
        header.addView(update,2,updateParams);
        scrollBody(); if (tv) body.setPadding(dp(12),dp(20),dp(12),dp(12));
        TextView info=text(expiryText(expiry),tv?18:15); if (tv) info.setTextColor(0xFFB6C5BD); body.addView(info);
        // labels and actions are parallel, six entries each, read as row*3+column across the two
        // rows.
        String[] labels = {"TV",I18n.t("Films"),I18n.t("Series"),"Catch-up",I18n.t("Instellingen"),I18n.t("Andere portal")};
        Runnable[] actions = {()->catalog("live"),()->catalog("vod"),()->catalog("series"),this::catchupScreen,this::settingsScreen,this::portals};
        Button firstTile = null;
        for(int row=0;row<2;row++){
            LinearLayout line=new LinearLayout(this); line.setOrientation(LinearLayout.HORIZONTAL);
            for(int column=0;column<3;column++){
                int index=row*3+column;
                Button tile=button(labels[index],actions[index]);
                if(firstTile == null) firstTile = tile;
                // The top row (TV, films, series) gets larger text and taller tiles than the
                // bottom row of tools.
                tile.setTextSize(row==0?(tv?28:20):(tv?18:13)); tile.setTypeface(null,Typeface.BOLD);
                if (tv) {
                    StateListDrawable stateful = new StateListDrawable();
                    GradientDrawable focused = shape(0xFF193A33);
                    focused.setStroke(dp(2),0xFFE4B64D);
                    stateful.addState(new int[]{android.R.attr.state_pressed}, focused);
                    stateful.addState(new int[]{android.R.attr.state_focused}, focused);
                    stateful.addState(new int[]{android.R.attr.state_selected}, focused);
                    stateful.addState(new int[]{}, shape(row==0?0xDD061411:0x99061411));
                    tile.setBackground(stateful);
                    tile.setTextColor(new ColorStateList(new int[][]{new int[]{android.R.attr.state_pressed},new int[]{android.R.attr.state_focused},new int[]{android.R.attr.state_selected},new int[]{}},
                            new int[]{0xFFE4B64D,0xFFE4B64D,0xFFE4B64D,0xFFDBE4ED}));
                }
                tile.setMinWidth(0); tile.setMinimumWidth(0); tile.setPadding(dp(5),dp(6),dp(5),dp(6)); tile.setMaxLines(2); tile.setGravity(Gravity.CENTER);
                // Auto-sizing needs API 26; older devices keep the fixed size set above.
                if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.O) tile.setAutoSizeTextTypeUniformWithConfiguration(row==0?14:10,row==0?(tv?28:20):(tv?18:13),1,TypedValue.COMPLEX_UNIT_SP);
                LinearLayout.LayoutParams p=new LinearLayout.LayoutParams(0,dp(row==0?(tv?160:132):64),1); p.setMargins(dp(4),dp(row==0?12:4),dp(4),dp(4));
                line.addView(tile,p);
            }
            body.addView(line,new LinearLayout.LayoutParams(MATCH_PARENT,WRAP_CONTENT));
        }
        // On TV the first tile takes focus so the D-pad has a start point.
        if (tv && firstTile != null) { firstTile.setFocusableInTouchMode(true); firstTile.requestFocus(); }
        // A null backAction makes Back ask whether to quit the app.
        backAction=null;
    }
    /**
     * Any runtime or linkage failure while building settings leads to the fallback screen instead
     * of a crash.
     */
    private void settingsScreen() {
        try {
            settingsContent();
        } catch (RuntimeException | LinkageError error) {
            settingsFailure(error);
        }
    }
    // Fallback screen that shows the error and the first app frame when the settings screen cannot be built.
    private void settingsFailure(Throwable error) {
        // detail is the error class plus the method and line of the first stack frame in the app's
        // own package, if any.
        Log.e("VeloSettings","Opening settings failed",error);
        String detail=error.getClass().getSimpleName();
        for(StackTraceElement element:error.getStackTrace()){
            if(element.getClassName().startsWith("app.velo.player")){detail=detail+" · "+element.getMethodName()+":"+element.getLineNumber();break;}
        }
        LinearLayout panel=new LinearLayout(this); panel.setOrientation(LinearLayout.VERTICAL);
        panel.setPadding(dp(24),dp(24),dp(24),dp(24)); panel.setBackgroundColor(0xFF0A2020);
        TextView message=new TextView(this);
        message.setText(I18n.t("Instellingen konden niet worden geopend. Stuur een foto van deze melding.")+"\nVelo 0.6.30 · Android "+Build.VERSION.RELEASE+"\n"+detail);
        message.setTextColor(Color.WHITE); message.setTextSize(18); panel.addView(message);
        Button update=new Button(this); update.setText(I18n.t("App bijwerken")); update.setOnClickListener(v->updater.check()); panel.addView(update);
        Button welcome=new Button(this); welcome.setText(I18n.t("‹  Welkom")); welcome.setOnClickListener(v->home()); panel.addView(welcome);
        // The panel replaces the content without screen(), so generation and the old root stay as
        // they were.
        setContentView(panel);
        backAction=this::home;
    }
    /**
     * Settings screen. Each choice dialog saves the pick and reopens settings so the button labels
     * show the new value.
     */
    private void settingsContent() {
        String[] decoderLabels = {I18n.t("Automatisch (Hardware/Software)"),
                I18n.t("Alleen hardware"), I18n.t("Alleen software")};
        String[] choices={I18n.t("Velo-speler (Hardware/Software)"), "VLC"};
        screen(I18n.t("Instellingen"),true); scrollBody(); backAction=this::home;
        body.addView(button(I18n.t("Standaardspeler: ")+(settings.vlc()?"VLC":choices[0]),()->new AlertDialog.Builder(this).setTitle(I18n.t("Standaardspeler")).setSingleChoiceItems(choices,settings.vlc()?1:0,(d,w)->{settings.vlc(w==1);d.dismiss();settingsScreen();}).setNegativeButton(I18n.t("Annuleren"),null).show()));
        String[] decoders = {"auto", "hardware", "software"};
        // A stored decoder value other than "hardware" or "software" shows and keeps the automatic
        // option.
        int decoderSelected = "hardware".equals(settings.decoder()) ? 1 :
                "software".equals(settings.decoder()) ? 2 : 0;
        body.addView(button(I18n.t("Videodecoder: ")+decoderLabels[decoderSelected],
                ()->new AlertDialog.Builder(this).setTitle(I18n.t("Videodecoder"))
                        .setSingleChoiceItems(decoderLabels,decoderSelected,(d,w)->{
                            settings.decoder(decoders[w]); d.dismiss(); settingsScreen();})
                        .setNegativeButton(I18n.t("Annuleren"),null).show()));
        body.addView(text(I18n.t("Automatisch gebruikt eerst hardware en probeert een andere decoder als het starten mislukt. Software hangt af van je toestel en kan trager zijn. Geldt voor de Velo-speler."),14));
        body.addView(button(I18n.t("Account beheren"),()->portalOptions(active)));
        body.addView(button(I18n.t("Cache legen"),()->new AlertDialog.Builder(this).setTitle(I18n.t("Cache legen?"))
                .setMessage(I18n.t("Afbeeldingen en tijdelijke lijsten worden opnieuw geladen. Accounts, favorieten en kijkposities blijven bewaard."))
                .setPositiveButton(I18n.t("Legen"),(d,w)->{clearCache();notice(I18n.t("Cache geleegd."));})
                .setNegativeButton(I18n.t("Annuleren"),null).show()));
        body.addView(text(I18n.t("Taal: ")+(settings.language().equals("it")?"Italiano":"Nederlands"),16));
        body.addView(text("Velo 0.6.30",14));
        body.addView(button(I18n.t("‹  Welkom"),this::home));
    }
    /**
     * Empties memory caches, the remembered catalog views and the app's cache directory; raising
     * artworkEpoch first stops downloads in flight from putting old images back.
     */
    private void clearCache(){
        artworkEpoch++;
        art.evictAll(); guideCache.clear(); guideTimes.clear(); catalogViews.clear();
        clearCacheFiles(getCacheDir());
    }
    /**
     * Deletes depth first because File.delete fails on a directory that still has children. The
     * canonical-path check skips any entry, such as a link, whose real location is outside the
     * cache directory.
     */
    private void clearCacheFiles(File directory){
        File[] children=directory.listFiles();
        if(children==null)return;
        for(File child:children){
            try{
                if(child.getCanonicalPath().startsWith(getCacheDir().getCanonicalPath()+File.separator)){
                    if(child.isDirectory())clearCacheFiles(child);
                    child.delete();
                }
            }catch(IOException ignored){}
        }
    }
    private String sectionName(String type){ return I18n.t(type.equals("live")?"Live tv & gids":type.equals("vod")?"Films":"Series"); }
    /**
     * Live goes to its own screen. For movies and series a browser kept in catalogViews is
     * reattached as it was; otherwise a new one is built and its categories load in the
     * background, falling back to an empty list so all titles are tried.
     */
    private void catalog(String type){
        if(type.equals("live")){liveScreen();return;}
        // Removing all views drops the header too; the browser fills the whole root.
        screen(sectionName(type)); root.removeAllViews(); backAction=this::home;
        PosterBrowserView remembered=catalogViews.get(type);
        if(remembered!=null){
            // A view can have only one parent, so a remembered browser is detached from its old
            // one before being added here.
            if(remembered.getParent()!=null)((ViewGroup)remembered.getParent()).removeView(remembered);
            posterBrowser=remembered; root.addView(remembered,new LinearLayout.LayoutParams(MATCH_PARENT,MATCH_PARENT));
            remembered.refreshFavorites(); remembered.restorePosition();
            return;
        }
        (posterBrowser=new PosterBrowserView(this,sectionName(type),new PosterBrowserView.Actions(){
            public void back(){home();}
            public void category(String id){loadPosters(type,id);}
            // The position is remembered and the browser stored before opening the title, so Back
            // via catalog() can restore both.
            public void title(JSONObject item){posterBrowser.rememberPosition();catalogViews.put(type,posterBrowser);if(type.equals("series"))series(item);else movie(item);}
            public void image(ImageView imageView,String address){loadImage(imageView,address);}
            public void favorite(JSONObject item){favoriteToggle(type,item);}
            public boolean isFavorite(JSONObject item){return favorites().has(type,item);}
        })).enableFavorites(); root.addView(posterBrowser,new LinearLayout.LayoutParams(MATCH_PARENT,MATCH_PARENT));
        final int epoch=generation; final PosterBrowserView viewToLoad=posterBrowser;
        String url=api("&action=get_"+type+"_categories");
        io.execute(()->{try{JSONArray categories=CatalogLoader.load(url);runOnUiThread(()->{if(epoch==generation&&!isDestroyed())viewToLoad.setCategories(categories);});}
            catch(Exception error){runOnUiThread(()->{if(epoch==generation&&!isDestroyed()){viewToLoad.setCategories(new JSONArray());notice(I18n.t("Categorieën konden niet worden geladen. Alle titels wordt geprobeerd."));}});}});
    }
    /**
     * Cancels the previous poster request and claims a new loadTicket, so only the newest category
     * fills the browser. The favourites pseudo-category is served from local storage, and an empty
     * category asks the server for every title.
     */
    private void loadPosters(String type,String category){
        if(posterRequest!=null)posterRequest.cancel(true);
        int ticket=++loadTicket; int epoch=generation; PosterBrowserView target=posterBrowser;
        target.loading();
        if("__velo_favorites__".equals(category)){target.setTitles(favorites().list(type));return;}
        String selector=type.equals("series")?"get_series":"get_vod_streams";
        String url=api("&action="+selector+(category.isEmpty()?"":"&category_id="+Uri.encode(category)));
        posterRequest=io.submit(()->{try{JSONArray titles=CatalogLoader.load(url);runOnUiThread(()->{
            if(ticket!=loadTicket||epoch!=generation||isDestroyed())return;
            target.setTitles(titles);
        });}
        catch(Exception error){
            runOnUiThread(()->{if(ticket==loadTicket&&epoch==generation&&!isDestroyed())target.failed();});
        }});
    }
    /**
     * Catch-up channel list: fetches all live streams, keeps those Catchup marks as supported, and
     * filters them live by a lowercase substring of the name.
     */
    private void catchupScreen(){
        screen("Catch-up",true); backAction=this::home; body.addView(text(I18n.t("Kies een zender om eerdere programma’s te bekijken."),16));
        task(()->new JSONArray(get(api("&action=get_live_streams"))),value->{
            final ArrayList<JSONObject> channels=new ArrayList<>();
            for(JSONObject item:objects((JSONArray)value)) if(Catchup.supported(item)) channels.add(item);
            if(channels.isEmpty()){body.addView(text(I18n.t("Deze server biedt geen zenders met catch-up aan."),16));return;}
            EditText search=searchBox(body); ListView list=new ListView(this); body.addView(list,new LinearLayout.LayoutParams(MATCH_PARENT,0,1)); final ArrayList<JSONObject> shown=new ArrayList<>(channels);
            final LabelAdapter adapter=new LabelAdapter(shown,"name"); list.setAdapter(adapter);
            watch(search,()->{shown.clear();String needle=search.getText().toString().toLowerCase(Locale.ROOT);for(JSONObject channel:channels)if(channel.optString("name").toLowerCase(Locale.ROOT).contains(needle))shown.add(channel);adapter.notifyDataSetChanged();});
            list.setOnItemClickListener((parent,view,position,id)->catchupPrograms(shown.get(position)));
        });
    }
    /**
     * Programme list for one channel: keeps listings Catchup accepts as available at the current
     * time, sorts them newest first, and stores a "time · title" label in each item for the
     * adapter.
     */
    private void catchupPrograms(JSONObject channel){
        screen("Catch-up · "+channel.optString("name"),true); backAction=this::catchupScreen; body.addView(button("‹  Catch-up",this::catchupScreen));
        task(()->new JSONObject(get(api("&action=get_simple_data_table&stream_id="+Uri.encode(channel.optString("stream_id"))))),value->{
            JSONArray listings=((JSONObject)value).optJSONArray("epg_listings"); ArrayList<JSONObject> items=new ArrayList<>();
            long now=System.currentTimeMillis()/1000; if(listings!=null) for(JSONObject item:objects(listings)) if(Catchup.available(channel,item,now,serverZone)) items.add(item);
            items.sort((a,b)->Long.compare(Catchup.time(b,false,serverZone),Catchup.time(a,false,serverZone)));
            if(items.isEmpty()){body.addView(text(I18n.t("Geen terugkijkprogramma’s beschikbaar in de gids van deze zender."),16));return;}
            SimpleDateFormat when=new SimpleDateFormat("dd-MM HH:mm",Locale.getDefault());
            for(JSONObject item:items) item.put("_catchupTitle",when.format(new Date(Catchup.time(item,false,serverZone)*1000))+" · "+decode(item.optString("title")));
            ListView list=new ListView(this); list.setAdapter(new LabelAdapter(items,"_catchupTitle")); body.addView(list,new LinearLayout.LayoutParams(MATCH_PARENT,0,1));
            list.setOnItemClickListener((parent,view,position,id)->{
                JSONObject item=items.get(position);
                // The archive URL is built when the item is tapped; if Catchup.url throws, the
                // programme is reported as outside the replay window.
                try{archiveUrl=Catchup.url(base,user,pass,channel,item,System.currentTimeMillis()/1000,serverZone);archiveId=String.valueOf(Catchup.time(item,false,serverZone));choosePlayback("catchup",channel.optString("stream_id"),"ts",decode(item.optString("title")),()->catchupPrograms(channel));}catch(Exception error){notice(I18n.t("Dit programma valt buiten de terugkijkperiode."));}
            });
        });
    }
    /**
     * Live browser screen; like the poster browser it replaces the whole root, and failing
     * categories give an empty list with a notice.
     */
    private void liveScreen(){
        screen(I18n.t("Livezenders")); root.removeAllViews(); root.setPadding(dp(16),dp(8),dp(16),dp(8));
        backAction=this::home;
        (liveBrowser=new LiveBrowserView(this,new LiveBrowserView.Actions(){
            public void category(String id){loadLiveCategory(id);}
            public void channel(JSONObject item){showLiveChannel(item);}
            public void fullscreen(){enterFullscreen();}
            public void image(ImageView imageView,String address){loadImage(imageView,address);}
            public void favorite(JSONObject item){favoriteToggle("live",item);}
            public boolean isFavorite(JSONObject item){return favorites().has("live",item);}
        })).enableFavorites();
        root.addView(liveBrowser,new LinearLayout.LayoutParams(MATCH_PARENT,MATCH_PARENT));
        int epoch=generation; LiveBrowserView target=liveBrowser;
        String url=api("&action=get_live_categories");
        io.execute(()->{try{JSONArray categories=new JSONArray(get(url));
            runOnUiThread(()->{if(epoch==generation&&!isDestroyed())target.setCategories(categories);});
        }catch(Exception error){
            runOnUiThread(()->{if(epoch==generation&&!isDestroyed()){target.setCategories(new JSONArray());notice(I18n.t("Categorieën konden niet worden geladen. Alle zenders wordt geprobeerd."));}});
        }});
    }
    /**
     * Unlike loadPosters the request is not cancelled; the loadTicket check alone keeps an older
     * answer from overwriting a newer category.
     */
    private void loadLiveCategory(String category){
        int ticket=++loadTicket,epoch=generation;
        LiveBrowserView target=liveBrowser; target.loading();
        if("__velo_favorites__".equals(category)){target.setChannels(favorites().list("live"));return;}
        String url=api("&action=get_live_streams"+(category.isEmpty()?"":"&category_id="+Uri.encode(category)));
        io.execute(()->{try{JSONArray channels=new JSONArray(get(url));
            runOnUiThread(()->{if(ticket==loadTicket&&epoch==generation&&!isDestroyed())target.setChannels(channels);});
        }catch(Exception error){
            runOnUiThread(()->{if(ticket==loadTicket&&epoch==generation&&!isDestroyed())target.failed();});
        }});
    }
    /**
     * Switches the live player to another channel. If live fullscreen is showing, the fullscreen
     * PlayerView is kept and fullscreen is set again after release(), so zapping stays fullscreen.
     * guideTicket keeps a slower guide answer for an earlier channel from overwriting this one.
     */
    private void showLiveChannel(JSONObject channel){
        boolean removedFullscreen=fullscreen&&vodView==null; PlayerView previousPlayer=removedFullscreen?playerView:null;
        release(); fullscreen=removedFullscreen; int ticket=++guideTicket,epoch=generation;
        LiveBrowserView target=liveBrowser; String id=channel.optString("stream_id");
        target.guide.setText(I18n.t("Programmagids laden…"));
        startPlayer(removedFullscreen?previousPlayer:target.video,"live",id,"m3u8");
        // A cached guide is reused only within 60,000 ms: stored 45,000 ms ago it is shown at
        // once, stored 61,000 ms ago it is fetched again.
        JSONArray cached=guideCache.get(id); long cachedAt=guideTimes.containsKey(id)?guideTimes.get(id):0;
        if(cached!=null&&System.currentTimeMillis()-cachedAt<60000){target.guide.setText(compactGuide(cached));return;}
        String url=api("&action=get_short_epg&stream_id="+Uri.encode(id)+"&limit=12");
        io.execute(()->{try{JSONObject response=new JSONObject(get(url));JSONArray values=response.optJSONArray("epg_listings");
            JSONArray guide=values==null?new JSONArray():values;
            runOnUiThread(()->{if(epoch==generation&&ticket==guideTicket&&!isDestroyed()){guideCache.put(id,guide);guideTimes.put(id,System.currentTimeMillis());target.guide.setText(compactGuide(guide));}});
        }catch(Exception error){
            runOnUiThread(()->{if(epoch==generation&&ticket==guideTicket&&!isDestroyed())target.guide.setText(I18n.t("Geen programmagids beschikbaar voor deze zender."));});
        }});
    }
    /**
     * One line per entry with start time and decoded title; entries that aren't objects are
     * skipped, and the final newline is trimmed.
     */
    private String compactGuide(JSONArray values){
        if(values.length()==0)return I18n.t("Geen programmagids beschikbaar voor deze zender.");
        StringBuilder text=new StringBuilder();
        for(int i=0;i<values.length();i++){
            JSONObject item=values.optJSONObject(i);
            if(item==null)continue;
            text.append(epgTime(item)).append("   ").append(decode(item.optString("title",I18n.t("Programma")))).append('\n');
        }
        return text.toString().trim();
    }
    /**
     * Lets the live browser lay itself out again when the configuration changes without the
     * activity being recreated.
     */
    @Override public void onConfigurationChanged(Configuration newConfiguration){
        super.onConfigurationChanged(newConfiguration);
        if(liveBrowser!=null)liveBrowser.reflow();
    }
    /**
     * Category picker plus content pane: on wide screens a 205 dp list sits beside the pane and
     * "all categories" loads at once; on narrow screens a spinner sits above it. An entry with an
     * empty category_id is put first so it stands for all categories.
     */
    private void catalogLayout(final String type, JSONArray categoryValues) throws Exception {
        LinearLayout frame = new LinearLayout(this); frame.setOrientation(wide()?LinearLayout.HORIZONTAL:LinearLayout.VERTICAL);
        body.addView(frame,new LinearLayout.LayoutParams(MATCH_PARENT,0,1));
        final LinearLayout sidebar=column(); final LinearLayout pane=column();
        frame.addView(sidebar,new LinearLayout.LayoutParams(wide()?dp(205):MATCH_PARENT,wide()?MATCH_PARENT:WRAP_CONTENT));
        frame.addView(pane,new LinearLayout.LayoutParams(wide()?0:MATCH_PARENT,wide()?MATCH_PARENT:0,1));
        final ArrayList<JSONObject> categories=new ArrayList<>();
        categories.add(new JSONObject().put("category_id","").put("category_name",I18n.t("Alle categorieën")));
        for(int i=0;i<categoryValues.length();i++) if(categoryValues.optJSONObject(i)!=null) categories.add(categoryValues.getJSONObject(i));
        if(wide()){
            ListView sidebarList=new ListView(this); sidebarList.setAdapter(new LabelAdapter(categories,"category_name"));
            sidebar.addView(sidebarList,new LinearLayout.LayoutParams(MATCH_PARENT,0,1));
            sidebarList.setOnItemClickListener((parent,view,position,id)->loadCategory(type,categories.get(position).optString("category_id"),pane));
            loadCategory(type,"",pane);
        } else {
            Spinner spinner=new Spinner(this); ArrayList<String> names=new ArrayList<>();
            for(JSONObject value:categories) names.add(value.optString("category_name"));
            spinner.setAdapter(new ArrayAdapter<String>(this,android.R.layout.simple_spinner_dropdown_item,names)); sidebar.addView(spinner);
            spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
                public void onItemSelected(AdapterView<?> parent,View view,int position,long id){loadCategory(type,categories.get(position).optString("category_id"),pane);}
                public void onNothingSelected(AdapterView<?> parent){}
            });
        }
    }
    /**
     * Replaces the pane with a spinner and loads one category; release() stops any preview
     * playback, and the ticket checks drop answers from earlier picks or other screens.
     */
    private void loadCategory(String type,String category,LinearLayout pane){
        release(); int ticket=++loadTicket,epoch=generation; guideTicket++;
        pane.removeAllViews(); pane.addView(new ProgressBar(this));
        String action=type.equals("series")?"get_series":"get_"+type+"_streams";
        String url=api("&action="+action+(category.isEmpty()?"":"&category_id="+Uri.encode(category)));
        io.execute(()->{try{JSONArray values=new JSONArray(get(url));
            runOnUiThread(()->{if(!isDestroyed()&&ticket==loadTicket&&epoch==generation){pane.removeAllViews();if(type.equals("live"))liveList(values,pane);else posters(values,pane,item->{if(type.equals("series"))series(item);else movie(item);});}});
        }catch(Exception e){runOnUiThread(()->{if(!isDestroyed()&&ticket==loadTicket&&epoch==generation){pane.removeAllViews();pane.addView(text(I18n.t("Inhoud niet beschikbaar."),16));pane.addView(button(I18n.t("Opnieuw laden"),()->loadCategory(type,category,pane)));}});}});
    }
    interface Pick { void accept(JSONObject item); }
    /**
     * Keeps only the entries that are JSON objects, so null or scalar items from the server never
     * reach an adapter.
     */
    private ArrayList<JSONObject> objects(JSONArray values){
        ArrayList<JSONObject> result=new ArrayList<>();
        for(int i=0;i<values.length();i++){JSONObject item=values.optJSONObject(i);if(item!=null)result.add(item);}
        return result;
    }
    private EditText searchBox(LinearLayout pane){
        EditText search=new EditText(this); search.setSingleLine(true); search.setHint(I18n.t("Zoeken op titel…")); search.setTextColor(Color.WHITE);
        search.setHintTextColor(muted); search.setTextSize(menuTv?18:16);
        if(menuTv){ GradientDrawable s=shape(0x5510221E); s.setStroke(dp(2),0xFF567068); search.setBackground(s); search.setPadding(dp(16),0,dp(16),0); }
        pane.addView(search,new LinearLayout.LayoutParams(MATCH_PARENT,dp(48))); return search;
    }
    /**
     * Runs the filter on every text change, so the list narrows while the user types.
     */
    private void watch(EditText search,Runnable action){search.addTextChangedListener(new TextWatcher(){public void beforeTextChanged(CharSequence s,int i,int c,int a){} public void onTextChanged(CharSequence s,int i,int b,int c){action.run();} public void afterTextChanged(Editable s){}});}
    /**
     * Poster grid with auto-fit columns. The filter rebuilds shown from all by a case-insensitive
     * substring of the name and toggles the empty label; running it once at the end sets that
     * label for the first time.
     */
    private void posters(JSONArray values,LinearLayout pane,final Pick pick){
        EditText search=searchBox(pane);
        GridView grid=new GridView(this); grid.setNumColumns(GridView.AUTO_FIT); grid.setColumnWidth(dp(wide()?135:125));
        grid.setStretchMode(GridView.STRETCH_COLUMN_WIDTH); grid.setHorizontalSpacing(dp(10)); grid.setVerticalSpacing(dp(10));
        pane.addView(grid,new LinearLayout.LayoutParams(MATCH_PARENT,0,1));
        final ArrayList<JSONObject> all=objects(values), shown=new ArrayList<>(all);
        final BaseAdapter adapter=new BaseAdapter(){
            public int getCount(){return shown.size();} public Object getItem(int position){return shown.get(position);} public long getItemId(int position){return position;}
            public View getView(int position,View convert,ViewGroup parent){
                JSONObject item=shown.get(position); LinearLayout tile=column(); tile.setPadding(dp(4),dp(4),dp(4),dp(4)); tile.setBackground(focusBackground());
                ImageView image=new ImageView(MainActivity.this); image.setScaleType(ImageView.ScaleType.CENTER_CROP);
                // The cover field wins, and stream_icon is used only when cover is missing.
                image.setContentDescription(item.optString("name")); tile.addView(image,new LinearLayout.LayoutParams(MATCH_PARENT,dp(wide()?190:185))); loadImage(image,item.optString("cover",item.optString("stream_icon")));
                TextView label=text(item.optString("name"),14); label.setMaxLines(2); label.setEllipsize(TextUtils.TruncateAt.END);
                tile.addView(label,new LinearLayout.LayoutParams(MATCH_PARENT,dp(52))); return tile;
            }
        };
        grid.setAdapter(adapter);
        grid.setOnItemClickListener((parent,view,position,id)->pick.accept(shown.get(position)));
        TextView empty=text(I18n.t("Geen titels gevonden."),16); pane.addView(empty);
        Runnable filter=()->{shown.clear();String needle=search.getText().toString().toLowerCase(Locale.ROOT);for(JSONObject item:all)if(item.optString("name").toLowerCase(Locale.ROOT).contains(needle))shown.add(item);adapter.notifyDataSetChanged();empty.setVisibility(shown.isEmpty()?View.VISIBLE:View.GONE);};
        watch(search,filter); filter.run();
    }

    /**
     * Sets the placeholder and tags the view with its URL, then serves from the memory cache,
     * joins a download in flight, or starts one. Empty keys and the text "null" keep the
     * placeholder. A finished download reaches only views whose tag still equals the URL, so a
     * view reused for another title keeps its own image.
     */
    private void loadImage(ImageView image,String address){
        final String key=address==null?"":address.trim();
        image.setImageResource(android.R.drawable.ic_menu_gallery); image.setBackgroundColor(Color.rgb(30,48,63));
        image.setTag(key);
        if(key.isEmpty()||key.equals("null"))return;
        Bitmap cached=art.get(key); if(cached!=null){image.setImageBitmap(cached);return;}
        synchronized(pendingArt){
            List<WeakReference<ImageView>> waiting=pendingArt.get(key);
            if(waiting!=null){waiting.add(new WeakReference<ImageView>(image));return;}
            waiting=new ArrayList<>(); waiting.add(new WeakReference<ImageView>(image)); pendingArt.put(key,waiting);
        }
        final int epoch=artworkEpoch;
        images.execute(()->{
            Bitmap loaded=null;
            try{
                // Up to three attempts; timeouts, throttling and server errors are retried.
                for(int tries=0;tries<3;tries++){
                    if(Thread.currentThread().isInterrupted())break;
                    try{
                        URL requested=new URL(key);
                        if(!requested.getProtocol().equals("https")&&!requested.getProtocol().equals("http"))break;
                        HttpURLConnection connection=(HttpURLConnection)requested.openConnection();
                        connection.setConnectTimeout(12000);connection.setReadTimeout(20000);
                        try{int status=connection.getResponseCode();
                            // 200 reads the image; 408, 429 and any 5xx throw to be retried; any
                            // other status, such as 404, stops at once.
                            if(status!=200&&status!=408&&status!=429&&status<500)break;
                            if(status!=200)throw new IOException();
                            try(InputStream input=connection.getInputStream();ByteArrayOutputStream output=new ByteArrayOutputStream()){
                                byte[]buffer=new byte[8192];int count;
                                while((count=input.read(buffer))!=-1){
                                    // Downloads over 8 MiB throw before the chunk that would pass
                                    // the cap is written.
                                    if(output.size()+count>8*1024*1024)throw new IOException();
                                    output.write(buffer,0,count);
                                }
                                byte[]data=output.toByteArray();
                                // The first pass reads only the size. The sample size doubles
                                // until the image fits within 500x750: a 2000x3000 image tries 1,
                                // then 2 (1000x1500), then 4 (500x750), and is decoded at a
                                // quarter of its width and height.
                                BitmapFactory.Options bounds=new BitmapFactory.Options();
                                bounds.inJustDecodeBounds=true;
                                BitmapFactory.decodeByteArray(data,0,data.length,bounds);
                                // Data that isn't a decodable image has no size and ends the loop
                                // without a bitmap.
                                if(bounds.outWidth<=0||bounds.outHeight<=0)break;
                                bounds.inSampleSize=1;
                                while(bounds.outWidth/bounds.inSampleSize>500||bounds.outHeight/bounds.inSampleSize>750)bounds.inSampleSize*=2;
                                bounds.inJustDecodeBounds=false;
                                loaded=BitmapFactory.decodeByteArray(data,0,data.length,bounds);
                            }
                        }finally{connection.disconnect();}
                        // Any completed response ends the loop, even if the final decode returned
                        // null.
                        break;
                    }catch(IOException ignored){}
                    catch(Exception failure){break;}
                    // Waits 400 ms after the first failed try and 800 ms after the second; an
                    // interrupt during the wait ends the loop.
                    if(tries<2)try{Thread.sleep(400L*(tries+1));}catch(Exception wake){break;}
                }
            }finally{
                // Runs whether or not a bitmap came back, so the pendingArt entry is always
                // removed and a later request can try again.
                final Bitmap result=loaded;
                runOnUiThread(()->{
                    List<WeakReference<ImageView>> waiting;
                    synchronized(pendingArt){waiting=pendingArt.remove(key);}
                    // Nothing is cached or shown when decoding failed or the cache was cleared
                    // after this download started.
                    if(result==null||epoch!=artworkEpoch)return;
                    art.put(key,result);
                    if(waiting!=null)for(WeakReference<ImageView>view:waiting){
                        ImageView pending=view.get();
                        if(pending!=null&&key.equals(pending.getTag()))pending.setImageBitmap(result);
                    }
                });
            }
        });
    }

    /**
     * Channel list with a preview pane: side by side on wide screens (weights 1 and 1.2), or a 235
     * dp preview above the list on narrow ones.
     */
    private void liveList(JSONArray values,LinearLayout container){
        LinearLayout frame=new LinearLayout(this); frame.setOrientation(wide()?LinearLayout.HORIZONTAL:LinearLayout.VERTICAL); container.addView(frame,new LinearLayout.LayoutParams(MATCH_PARENT,0,1));
        LinearLayout list=column(); LinearLayout preview=column();
        if(wide()){frame.addView(list,new LinearLayout.LayoutParams(0,MATCH_PARENT,1)); frame.addView(preview,new LinearLayout.LayoutParams(0,MATCH_PARENT,1.2f));}
        else{frame.addView(preview,new LinearLayout.LayoutParams(MATCH_PARENT,dp(235))); frame.addView(list,new LinearLayout.LayoutParams(MATCH_PARENT,0,1));}
        TextView help=text(I18n.t("Kies een zender voor beeld en programmagids"),16); preview.addView(help);
        final EditText search=searchBox(list); ListView listView=new ListView(this); list.addView(listView,new LinearLayout.LayoutParams(MATCH_PARENT,0,1));
        final ArrayList<JSONObject> all=objects(values), shown=new ArrayList<>(all);
        final BaseAdapter adapter=new BaseAdapter(){public int getCount(){return shown.size();}public Object getItem(int i){return shown.get(i);}public long getItemId(int i){return i;}
            public View getView(int i,View conv,ViewGroup parent){
                JSONObject item=shown.get(i);LinearLayout line=new LinearLayout(MainActivity.this);line.setGravity(Gravity.CENTER_VERTICAL);line.setPadding(dp(5),dp(5),dp(5),dp(5));line.setBackground(focusBackground());
                ImageView icon=new ImageView(MainActivity.this);icon.setScaleType(ImageView.ScaleType.FIT_CENTER);line.addView(icon,new LinearLayout.LayoutParams(dp(40),dp(40)));loadImage(icon,item.optString("stream_icon"));
                LinearLayout names=column();names.addView(text(item.optString("name"),15));TextView hint=text(I18n.t("Programmagids ›"),12);hint.setTextColor(muted);names.addView(hint);line.addView(names,new LinearLayout.LayoutParams(0,WRAP_CONTENT,1));
                return line;
            }};
        listView.setAdapter(adapter);
        listView.setOnItemClickListener((parent,view,position,id)->previewChannel(shown.get(position),preview));
        watch(search,()->{shown.clear();String needle=search.getText().toString().toLowerCase(Locale.ROOT);for(JSONObject item:all)if(item.optString("name").toLowerCase(Locale.ROOT).contains(needle))shown.add(item);adapter.notifyDataSetChanged();});
        if(all.isEmpty()) list.addView(text(I18n.t("Geen zenders beschikbaar."),16));
    }
    /**
     * Builds the preview for one channel: title with a fullscreen button, a controller-less player
     * and a scrolling guide. A stream_id that isn't all digits leaves the pane empty, since no
     * playback URL may be built from it.
     */
    private void previewChannel(JSONObject channel,LinearLayout pane){
        release(); int ticket=++guideTicket,epoch=generation; pane.removeAllViews();
        final String id=channel.optString("stream_id"); if(!id.matches("[0-9]+"))return;
        LinearLayout header=new LinearLayout(this); header.addView(text(channel.optString("name"),15),new LinearLayout.LayoutParams(0,WRAP_CONTENT,1));
        header.addView(button("⛶",this::enterFullscreen),new LinearLayout.LayoutParams(dp(55),dp(44))); pane.addView(header);
        PlayerView video=new PlayerView(this); video.setUseController(false); pane.addView(video,wide()?new LinearLayout.LayoutParams(MATCH_PARENT,0,1):new LinearLayout.LayoutParams(MATCH_PARENT,dp(115)));
        TextView guide=text(I18n.t("Programmagids laden…"),14); ScrollView scroller=new ScrollView(this); scroller.addView(guide); pane.addView(scroller,new LinearLayout.LayoutParams(MATCH_PARENT,0,1));
        startPlayer(video,"live",id,"m3u8");
        JSONArray cached=guideCache.get(id); long cachedAt=guideTimes.containsKey(id)?guideTimes.get(id):0;
        if(cached!=null&&System.currentTimeMillis()-cachedAt<60000){guide.setText(formatGuide(cached));return;}
        String url=api("&action=get_short_epg&stream_id="+Uri.encode(id)+"&limit=12");
        io.execute(()->{try{JSONObject data=new JSONObject(get(url));JSONArray fetched=data.optJSONArray("epg_listings");if(fetched==null)fetched=new JSONArray();final JSONArray programs=fetched;
            runOnUiThread(()->{if(epoch==generation&&ticket==guideTicket&&!isDestroyed()){guideCache.put(id,programs);guideTimes.put(id,System.currentTimeMillis());guide.setText(formatGuide(programs));}});
        }catch(Exception e){runOnUiThread(()->{if(epoch==generation&&ticket==guideTicket)guide.setText(I18n.t("Geen programmagids beschikbaar voor deze zender."));});}});}
    /**
     * Titles and descriptions may arrive Base64 encoded. Text made only of Base64 characters is
     * decoded, and the result is used only when it is valid UTF-8 with no control characters other
     * than newline, carriage return and tab; otherwise the original text is returned.
     */
    private String decode(String value){
        try{if(!value.isEmpty()&&value.matches("[A-Za-z0-9+/=\\r\\n]+")){byte[] data=Base64.decode(value,Base64.DEFAULT);String text=new String(data,StandardCharsets.UTF_8);if(text.indexOf('\uFFFD')<0){for(int index=0;index<text.length();index++)if(Character.isISOControl(text.charAt(index))&&text.charAt(index)!='\n'&&text.charAt(index)!='\r'&&text.charAt(index)!='\t')return value;return text;}}}catch(Exception ignored){}
        return value;
    }
    /**
     * Prefers start_timestamp in epoch seconds, shown as HH:mm in the device time zone. Otherwise
     * it takes characters 11 to 16 of "start", which is HH:mm for a "yyyy-MM-dd HH:mm:ss" value;
     * shorter text is shown as is.
     */
    private String epgTime(JSONObject item){
        long start=item.optLong("start_timestamp",0);
        if(start>0)return new SimpleDateFormat("HH:mm",Locale.getDefault()).format(new Date(start*1000));
        String value=item.optString("start");return value.length()>=16?value.substring(11,16):value;
    }
    /**
     * Like compactGuide, but blank lines separate the entries and only the first entry, the
     * current programme, also shows its description.
     */
    private String formatGuide(JSONArray values){if(values.length()==0)return I18n.t("Geen programmagids beschikbaar voor deze zender.");StringBuilder out=new StringBuilder();for(int i=0;i<values.length();i++){JSONObject item=values.optJSONObject(i);if(item==null)continue;out.append(epgTime(item)).append("  ").append(decode(item.optString("title",I18n.t("Programma")))).append('\n');String description=decode(item.optString("description"));if(i==0&&!description.isEmpty())out.append(description).append('\n');out.append('\n');}return out.toString();}

    /**
     * Shows one JSON field per row. It holds the caller's list by reference, so callers change
     * that list and call notifyDataSetChanged.
     */
    private class LabelAdapter extends BaseAdapter { final ArrayList<JSONObject> data; final String key; LabelAdapter(ArrayList<JSONObject> data,String key){this.data=data;this.key=key;} public int getCount(){return data.size();} public Object getItem(int position){return data.get(position);} public long getItemId(int position){return position;} public View getView(int position,View convert,ViewGroup parent){TextView row=text(data.get(position).optString(key),16);row.setMinHeight(dp(menuTv?56:48));row.setBackground(focusBackground());if(menuTv){row.setTextSize(18);row.setTextColor(menuColors());row.setPadding(dp(16),dp(10),dp(16),dp(10));}return row;}}
    /**
     * Series page: fetches series info, orders season keys numerically and falls back to text
     * order for keys that aren't numbers. Each selected season lists its episodes with any saved
     * resume time in a "_veloTitle" label.
     */
    private void series(JSONObject show){
        final String id=show.optString("series_id");
        screen(show.optString("name"),true);
        backAction=()->catalog("series");
        body.addView(favoriteButton("series",show));
        body.addView(button(I18n.t("‹  Series"),()->catalog("series")));
        task(()->new JSONObject(get(api("&action=get_series_info&series_id="+Uri.encode(id)))),data->{
            JSONObject episodesGroup=((JSONObject)data).optJSONObject("episodes");
            if(episodesGroup==null||episodesGroup.length()==0){body.addView(text(I18n.t("Geen afleveringen beschikbaar."),16));return;}
            JSONObject info=((JSONObject)data).optJSONObject("info");
            if(info!=null){TextView description=text(info.optString("plot"),14);description.setMaxLines(3);body.addView(description);}
            final ArrayList<String> seasons=new ArrayList<>();Iterator<String> keys=episodesGroup.keys();while(keys.hasNext())seasons.add(keys.next());
            Collections.sort(seasons,(a,b)->{try{return Integer.compare(Integer.parseInt(a),Integer.parseInt(b));}catch(Exception ignored){return a.compareTo(b);}});
            Spinner selector=new Spinner(this);ArrayList<String> labels=new ArrayList<>();for(String season:seasons)labels.add(I18n.t("Seizoen ")+season);
            // The adapter restyles both the closed spinner and its dropdown rows for TV; only
            // dropdown rows get the focus background.
            selector.setAdapter(new ArrayAdapter<String>(this,android.R.layout.simple_spinner_dropdown_item,labels){private View menuStyle(View view,boolean popup){if(menuTv&&view instanceof TextView){TextView item=(TextView)view;item.setTextColor(menuColors());item.setTextSize(18);item.setPadding(dp(16),dp(12),dp(16),dp(12));item.setMinHeight(dp(52));item.setBackground(popup?focusBackground():new ColorDrawable(Color.TRANSPARENT));}return view;}@Override public View getView(int position,View convert,ViewGroup parent){return menuStyle(super.getView(position,convert,parent),false);}@Override public View getDropDownView(int position,View convert,ViewGroup parent){return menuStyle(super.getDropDownView(position,convert,parent),true);}});
            if(menuTv){selector.setBackground(focusBackground());selector.setPopupBackgroundDrawable(shape(0xFF0A2020));}
            body.addView(selector);final LinearLayout episodeArea=column();body.addView(episodeArea,new LinearLayout.LayoutParams(MATCH_PARENT,0,1));
            selector.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){public void onItemSelected(AdapterView<?> parent,View view,int position,long itemId){episodeArea.removeAllViews();JSONArray branch=episodesGroup.optJSONArray(seasons.get(position));if(branch==null)return;final ListView list=new ListView(MainActivity.this);final ArrayList<JSONObject> episodes=objects(branch);
                    // Episode progress keys use the episode id, so a resume time belongs to one
                    // episode, not to the whole series.
                    for(JSONObject episode:episodes){long seconds=progress.position(mediaKey("series",episode.optString("id")));try{episode.put("_veloTitle",episode.optString("title")+(seconds>0?I18n.t(" · Verder vanaf ")+PlaybackStore.time(seconds):""));}catch(JSONException ignored){}}
                    list.setAdapter(new LabelAdapter(episodes,"_veloTitle"));episodeArea.addView(list,new LinearLayout.LayoutParams(MATCH_PARENT,MATCH_PARENT));list.setOnItemClickListener((p,v,index,rowId)->{JSONObject episode=episodes.get(index);choosePlayback("series",episode.optString("id"),episode.optString("container_extension","mp4"),show.optString("name")+" · "+episode.optString("title"),()->series(show));});}
                public void onNothingSelected(AdapterView<?> parent){}});
        });
    }
    /**
     * Movie page: poster, play or resume buttons based on the stored position, favourite and back
     * buttons, and a plot fetched in the background.
     */
    private void movie(JSONObject item){
        String id=item.optString("stream_id");
        screen(item.optString("name"),true);
        scrollBody();
        backAction=()->catalog("vod");
        ImageView image=new ImageView(this);image.setScaleType(ImageView.ScaleType.FIT_CENTER);body.addView(image,new LinearLayout.LayoutParams(MATCH_PARENT,dp(230)));loadImage(image,item.optString("stream_icon"));
        if(menuTv)image.setBackgroundColor(Color.TRANSPARENT);
        long seconds=progress.position(mediaKey("movie",id));
        // seconds is read once when the page is built; a position saved later shows only after the
        // page is opened again.
        body.addView(button(seconds>0?I18n.t("▶  Verder kijken vanaf ")+PlaybackStore.time(seconds):I18n.t("▶  Film afspelen"),()->choosePlayer("movie",id,item.optString("container_extension","mp4"),item.optString("name"),seconds,()->movie(item))));
        if(seconds>0)body.addView(button(I18n.t("↻  Opnieuw beginnen"),()->choosePlayer("movie",id,item.optString("container_extension","mp4"),item.optString("name"),0,()->movie(item))));
        body.addView(favoriteButton("vod",item));
        body.addView(button(I18n.t("‹  Films"),()->catalog("vod")));
        TextView info=text(I18n.t("Filminformatie laden…"),16);body.addView(info);
        final int epoch=generation;
        String url=api("&action=get_vod_info&vod_id="+Uri.encode(id));
        // The plot falls back to the description field, and a missing info object or empty text
        // shows the no-information message.
        io.execute(()->{try{JSONObject details=new JSONObject(get(url));JSONObject movie=details.optJSONObject("info");final String plot=movie==null?"":movie.optString("plot",movie.optString("description"));runOnUiThread(()->{if(epoch==generation)info.setText(plot.isEmpty()?I18n.t("Geen extra filminformatie beschikbaar."):plot);});}catch(Exception e){runOnUiThread(()->{if(epoch==generation)info.setText(I18n.t("Geen extra filminformatie beschikbaar."));});}});
    }

    private void startPlayer(PlayerView video,String type,String id,String extension){
        startPlayer(video,type,id,extension,0);
    }
    /**
     * Only all-digit ids and alphanumeric extensions may go into the playback URL. The listener
     * ignores events from a player that has since been replaced. READY marks progress as savable
     * and saves at once, ENDED clears the stored position, and errors save the position and warn
     * except for live streams.
     */
    private void startPlayer(PlayerView video,String type,String id,String extension,long startMs){
        if(!id.matches("[0-9]+")||!extension.matches("[A-Za-z0-9]+")){notice(I18n.t("Deze stream heeft geen geldig adres."));return;}
        playerView=video; player=new ExoPlayer.Builder(this,PlaybackSupport.renderers(this,PlaybackSupport.compatible(this))).build();
        player.setTrackSelectionParameters(PlaybackSupport.languageDefaults(PlaybackSupport.audioParameters(player.getTrackSelectionParameters(),PlaybackSupport.compatible(this)),type,active));
        PlaybackSupport.subtitles(video);
        final ExoPlayer target=player;
        video.setPlayer(target);
        video.setKeepScreenOn(true);
        video.setShowBuffering(PlayerView.SHOW_BUFFERING_WHEN_PLAYING);
        player.addListener(new Player.Listener(){
            @Override public void onPlaybackStateChanged(int state){
                if(player!=target)return;
                if(state==Player.STATE_READY){
                    progressReady=true;
                    progressEnded=false;
                    saveProgress();
                }
                if(state==Player.STATE_ENDED&&!progressKey.isEmpty()){
                    progressEnded=true;
                    progress.clear(progressKey);
                }
            }
            @Override public void onIsPlayingChanged(boolean isPlaying){
                if(player==target)saveProgress();
            }
            @Override public void onPlayerError(PlaybackException error){
                if(player!=target)return;
                saveProgress();
                if(!"live".equals(type))notice(I18n.t("Afspelen niet gelukt. Controleer je verbinding of probeer een andere titel."));
            }
        });
        // Negative start offsets become 0 so playback starts from the beginning.
        MediaItem media=MediaItem.fromUri(playbackUrl(type,id,extension)); player.setMediaItem(media,Math.max(0,startMs)); player.prepare(); player.play();
    }
    /**
     * Catch-up keys append the programme start held in archiveId to the stream id, so each
     * programme of a channel has its own position.
     */
    private String mediaKey(String type,String id){
        return PlaybackStore.key(active,base,user,type,type.equals("catchup")?id+":"+archiveId:id);
    }
    /**
     * Saves only for a tracked title whose player reached READY and hasn't ended.
     */
    private void saveProgress(){
        if(progress==null||player==null||!progressReady||progressEnded||progressKey.isEmpty())return;
        progress.save(progressKey,player.getCurrentPosition(),player.getDuration());
    }
    /**
     * With no stored position the player starts at once; otherwise the user can resume, restart at
     * 0 or cancel.
     */
    private void choosePlayback(String type,String id,String extension,String title,Runnable back){
        long seconds=progress.position(mediaKey(type,id));
        if(seconds==0){choosePlayer(type,id,extension,title,0,back);return;}
        new AlertDialog.Builder(this).setTitle(title).setMessage(I18n.t("Verder kijken vanaf ")+PlaybackStore.time(seconds)+"?")
                .setPositiveButton(I18n.t("Verder kijken"),(d,w)->choosePlayer(type,id,extension,title,seconds,back))
                .setNeutralButton(I18n.t("Opnieuw beginnen"),(d,w)->choosePlayer(type,id,extension,title,0,back))
                .setNegativeButton(I18n.t("Annuleren"),null).show();
    }
    private void choosePlayer(String type,String id,String extension,String title,long seconds,Runnable back){
        if(settings.vlc())playVlc(type,id,extension,title,seconds,back);
        else playFrom(type,id,extension,title,seconds,back);
    }
    /**
     * Catch-up uses the stored archive URL; for other types the credentials are URL-encoded into
     * the path, so type "movie", id "42" and extension "mp4" give base/movie/user/pass/42.mp4.
     */
    private String playbackUrl(String type,String id,String extension){
        return type.equals("catchup") ? archiveUrl :
                base+"/"+type+"/"+Uri.encode(user)+"/"+Uri.encode(pass)+"/"+id+"."+extension;
    }
    /**
     * Checks that the external player package is installed and that the intent resolves, trying
     * again without the explicit component. It then releases the in-app player and records the
     * progress key and return action used in onActivityResult; a failed start resets both and
     * offers the install dialog.
     */
    private void playVlc(String type,String id,String extension,String title,long seconds,Runnable back){
        if(!id.matches("[0-9]+")||!extension.matches("[A-Za-z0-9]+")){notice(I18n.t("Deze stream heeft geen geldig adres."));return;}
        try{getPackageManager().getPackageInfo("org.videolan.vlc",0);}catch(PackageManager.NameNotFoundException e){offerVlc();return;}
        Intent intent=ExternalVlc.intent(playbackUrl(type,id,extension),title,seconds);
        if(intent.resolveActivity(getPackageManager())==null){intent.setComponent(null);if(intent.resolveActivity(getPackageManager())==null){offerVlc();return;}}
        release(); vlcKey=mediaKey(type,id); vlcReturn=back;
        try{startActivityForResult(intent,5701);}catch(ActivityNotFoundException | SecurityException ignored){vlcKey="";vlcReturn=null;offerVlc();}
    }
    private void offerVlc(){
        new AlertDialog.Builder(this).setTitle(I18n.t("VLC installeren"))
                .setMessage(I18n.t("Installeer VLC for Android van VideoLAN op dit toestel. Ga daarna terug naar Velo en kies opnieuw VLC."))
                .setPositiveButton(I18n.t("VLC installeren"),(d,w)->{
                    // The store link is tried first, then the web download page, and finally a
                    // text hint if neither can be opened.
                    try{startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse("market://details?id=org.videolan.vlc")));}
                    catch(ActivityNotFoundException marketMissing){
                        try{startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse("https://www.videolan.org/vlc/download-android.html")));}
                        catch(ActivityNotFoundException browserMissing){notice(I18n.t("Zoek VLC for Android van VideoLAN in de appwinkel van je toestel."));}
                    }}).setNegativeButton(I18n.t("Annuleren"),null).show();
    }
    /**
     * The updater gets the first chance at each result. Request 5701 saves the external player's
     * position under vlcKey and then runs the stored return action once.
     */
    @Override protected void onActivityResult(int request,int result,Intent data){
        super.onActivityResult(request,result,data);
        if(updater!=null&&updater.result(request,result))return;
        if(request==5701){ExternalVlc.saveResult(progress,vlcKey,result,data);vlcKey="";Runnable after=vlcReturn;vlcReturn=null;if(after!=null)after.run();}
    }
    @Override protected void onSaveInstanceState(Bundle state){state.putString("vlcKey",vlcKey);super.onSaveInstanceState(state);}

    /**
     * Asks before leaving playback. It pauses and saves first, and ignores a second call while the
     * dialog is open. Resume plays again only if the same player is still current and was playing;
     * stopping releases it and runs the return action.
     */
    private void confirmStop(Runnable ret){
        if(exitDialog!=null&&exitDialog.isShowing())return;
        ExoPlayer paused=player;
        boolean wasPlaying=paused!=null&&paused.getPlayWhenReady();
        if(paused!=null)paused.pause();
        saveProgress();
        Runnable resume=()->{if(player==paused&&paused!=null&&wasPlaying)paused.play();};
        exitDialog=new AlertDialog.Builder(this).setTitle(I18n.t("Stoppen met kijken?")).setMessage(I18n.t("Je kijkpositie wordt bewaard, zodat je later verder kunt kijken."))
                .setPositiveButton(I18n.t("Ja, stoppen"),(d,w)->{release();ret.run();}).setNegativeButton(I18n.t("Nee, verder kijken"),(d,w)->resume.run()).setOnCancelListener(d->resume.run()).create();
        exitDialog.setOnDismissListener(d->exitDialog=null); exitDialog.show();
    }

    /**
     * Moves the running player to a new full-screen view without rebuilding it. The back action
     * reads the player field when it runs, so after zapping in fullscreen the newest player is
     * moved back to the preview.
     */
    private void enterFullscreen(){
        if(player==null||playerView==null||fullscreen)return;
        final PlayerView preview=playerView;
        final PlayerView full=new PlayerView(this);
        PlaybackSupport.subtitles(full);
        full.setUseController(false);
        final Runnable previous=backAction;
        fullscreen=true;
        PlayerView.switchTargetView(player,preview,full);
        playerView=full;
        setContentView(full);
        full.setKeepScreenOn(true);
        full.requestFocus();
        backAction=()->{
            PlayerView.switchTargetView(player,full,preview);
            playerView=preview;
            fullscreen=false;
            setContentView(root);
            backAction=previous;
            if(liveBrowser!=null)liveBrowser.focusCurrentChannel();
        };
    }

    private void play(String type,String id,String extension,Runnable back){choosePlayback(type,id,extension,type.equals("series")?I18n.t("Aflevering"):"Film",back);}
    /**
     * In-app playback of movies, episodes and catch-up. release() stores the previous position
     * before the key changes, and the generation bump drops callbacks from the screen this
     * replaces. The view gets the saved aspect mode, the start offset converts seconds to
     * milliseconds, and the 5-second save tick starts.
     */
    private void playFrom(String type,String id,String extension,String title,long seconds,Runnable back){
        release(); generation++;
        progressKey=mediaKey(type,id); progressReady=false; progressEnded=false;
        setContentView(vodView=new VodPlayerView(this,title,new VodPlayerView.Actions(){public void exit(){confirmStop(back);}
            public void audio(){if(player!=null)PlaybackMenus.tracks(MainActivity.this,player,C.TRACK_TYPE_AUDIO);}
            public void subtitles(){if(player!=null)PlaybackMenus.tracks(MainActivity.this,player,C.TRACK_TYPE_TEXT);}
            public void aspect(){if(playerView!=null)PlaybackMenus.aspect(MainActivity.this,playerView,progress);}}));
        fullscreen=true;
        vodView.video.setResizeMode(progress.aspect());
        startPlayer(vodView.video,type,id,extension,seconds*1000);
        vodView.video.requestFocus();
        backAction=()->confirmStop(back);
        progressHandler.postDelayed(progressTick,5000);
    }
    /**
     * The position is saved before the key and flags are reset, since saveProgress needs them. The
     * view is detached from the player before the player is released.
     */
    private void release(){
        saveProgress(); progressHandler.removeCallbacks(progressTick);
        progressKey="";progressReady=false;progressEnded=false;vodView=null;
        if(playerView!=null){playerView.setPlayer(null);playerView.setKeepScreenOn(false);playerView=null;}
        if(player!=null){player.release();player=null;}
        fullscreen=false;
    }
    /**
     * The movie player gets seek keys first. In live fullscreen, channel up or D-pad down zaps +1
     * and channel down or D-pad up zaps -1; only the first key-down zaps, but repeats and key-ups
     * are consumed too. Other keys go to the player view, except Back, which must reach
     * onBackPressed.
     */
    @Override public boolean dispatchKeyEvent(KeyEvent event){
        if(vodView!=null&&vodView.seekKey(event))return true;
        if(vodView==null&&fullscreen&&liveBrowser!=null){
            int key=event.getKeyCode();
            int direction=key==KeyEvent.KEYCODE_CHANNEL_UP||key==KeyEvent.KEYCODE_DPAD_DOWN?1
                    :key==KeyEvent.KEYCODE_CHANNEL_DOWN||key==KeyEvent.KEYCODE_DPAD_UP?-1:0;
            if(direction!=0){
                if(event.getAction()==KeyEvent.ACTION_DOWN&&event.getRepeatCount()==0)liveBrowser.zap(direction);
                return true;
            }
        }
        if(vodView==null&&fullscreen&&playerView!=null&&event.getKeyCode()!=KeyEvent.KEYCODE_BACK&&playerView.dispatchKeyEvent(event))return true;
        return super.dispatchKeyEvent(event);
    }
    /**
     * Back first closes the movie controls if shown, then runs the screen's back action, and with
     * none asks whether to quit.
     */
    @Override public void onBackPressed(){ if(vodView!=null&&vodView.hideControlsOnBack())return; if(backAction!=null)backAction.run(); else new AlertDialog.Builder(this).setTitle(I18n.t("Velo afsluiten?")).setPositiveButton(I18n.t("Ja, afsluiten"),(d,w)->finish()).setNegativeButton(I18n.t("Nee"),null).show(); }
    /**
     * Restarts device polling for a picker still on screen and resumes a player that was playing
     * when the app was stopped.
     */
    @Override public void onStart(){super.onStart();deviceForeground=true;if(deviceCodeView!=null)refreshDeviceCode(deviceCodeView,deviceStatusView,generation);if(player!=null&&resumePlayback){player.play();resumePlayback=false;}}
    @Override public void onPause(){saveProgress();super.onPause();}
    /**
     * Whether playback was meant to continue is recorded before pausing, so onStart can tell a
     * user pause from this one.
     */
    @Override public void onStop(){deviceForeground=false;deviceHandler.removeCallbacksAndMessages(null);saveProgress();super.onStop();resumePlayback=player!=null&&player.getPlayWhenReady();if(player!=null)player.pause();}
    /**
     * Raising generation makes any queued UI callback drop its result. shutdownNow interrupts
     * running downloads, and the password is blanked from memory.
     */
    @Override public void onDestroy(){ deviceHandler.removeCallbacksAndMessages(null); if(updater!=null)updater.close(); generation++; release(); io.shutdownNow(); images.shutdownNow(); art.evictAll(); pass=""; super.onDestroy(); }

    /**
     * Moves body into a ScrollView that fills the remaining height, for screens whose content may
     * be taller than the display.
     */
    private void scrollBody(){root.removeView(body);ScrollView scroller=new ScrollView(this);scroller.setFillViewport(true);scroller.addView(body);root.addView(scroller,new LinearLayout.LayoutParams(MATCH_PARENT,0,1));}
    /**
     * Converts dp to pixels and truncates: at density 2.625, 14 dp gives 36.75, stored as 36.
     */
    private int dp(int value){return (int)(value*getResources().getDisplayMetrics().density);}
    private void screen(String title){screen(title,true);}
    /**
     * Starts a fresh screen. It stops device polling and playback, cancels the poster request,
     * locks the live browser's adult gate, and bumps generation and both tickets so pending
     * results are dropped. It then builds root with inset-aware padding and the brand/title/clock
     * header that home() edits by index, and an empty body.
     */
    private void screen(String title,boolean allowMenuTv){
        deviceHandler.removeCallbacksAndMessages(null);
        deviceCodeView=null;deviceStatusView=null;
        menuTv = allowMenuTv && isTelevision();
        release(); if(posterRequest!=null)posterRequest.cancel(true);
        if(liveBrowser!=null)liveBrowser.adultGate.lock();
        liveBrowser=null; posterBrowser=null;
        generation++; loadTicket++; guideTicket++; backAction=null; fullscreen=false;
        root=column();root.setPadding(dp(16),dp(12),dp(16),dp(12));
        root.setBackground(new GradientDrawable(GradientDrawable.Orientation.TL_BR,new int[]{Color.rgb(20,40,55),ink,Color.rgb(6,10,18)}));
        if(menuTv) root.setBackground(new GradientDrawable(GradientDrawable.Orientation.TL_BR,new int[]{0xFF172E26,0xFF0A2020,0xFF4B4212}));
        // The listener adds the system insets on top of the base padding each time they change.
        root.setOnApplyWindowInsetsListener((view,insets)->{
            view.setPadding(dp(16)+insets.getSystemWindowInsetLeft(),
                    dp(12)+insets.getSystemWindowInsetTop(),
                    dp(16)+insets.getSystemWindowInsetRight(),
                    dp(12)+insets.getSystemWindowInsetBottom());
            return insets;
        });
        setContentView(root);LinearLayout header=new LinearLayout(this);header.setGravity(Gravity.CENTER_VERTICAL);
        TextView brand=text("VELO",26);brand.setTypeface(null,Typeface.BOLD);brand.setTextColor(mint);header.addView(brand);
        TextView titleView=text(title,17);header.addView(titleView,new LinearLayout.LayoutParams(0,WRAP_CONTENT,1));
        TextClock clock=new TextClock(this);clock.setFormat24Hour("HH:mm");clock.setFormat12Hour("HH:mm");clock.setTextColor(muted);clock.setTextSize(18);header.addView(clock);
        if(menuTv){ brand.setTextColor(0xFFE4B64D); titleView.setTextSize(24); clock.setTextSize(26); }
        root.addView(header);body=column();if(menuTv)body.setPadding(dp(12),dp(16),dp(12),dp(12));root.addView(body,new LinearLayout.LayoutParams(MATCH_PARENT,0,1));
    }
}
