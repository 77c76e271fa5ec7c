/*
 * Exercises browsing through the running app under Robolectric: each screen test logs in, opens a
 * home tile, then drives the live or poster browser by picking rows, typing into search fields and
 * long-pressing items, and reads the result back from adapter contents with names. The
 * protected-category gate is driven with centre-key or touch events carrying chosen event times,
 * plus advances of the paused main looper, so both the timestamps and the looper clock decide how
 * long a hold counts as. Favourites and the poster browser's sort orders are also checked directly
 * on their objects, outside the activity.
 */
package app.velo.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Spinner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Browsing live TV, films and series; the hold-OK gate, favourites and the poster browser's rules. */
@RunWith(RobolectricTestRunner.class)
public class BrowseTest {
    /**
     * The prompt the gate shows while still locked; tests compare the dialog text against it to
     * tell that a hold was not accepted.
     */
    static final String ASK = "Houd OK 3 seconden ingedrukt en laat los om binnen te gaan.";

    /** Logs in to NED1 (Dutch) and opens a home tile, waiting for text. */
    private static Activity open(String tile, String text) throws Exception {
        // Logs in with portal "201" and blocks until the given text is on screen, so later steps
        // act on a loaded page; field and view lookups search the returned activity.
        Activity a = Velo.launch(); Velo.login(a, "201"); Velo.click(a, tile); Velo.await(a, text); return a;
    }

    /** The values under key of the items an adapter view lists, comma-joined. */
    private static String names(AdapterView<?> list, String key) {
        StringBuilder out = new StringBuilder();
        // Every item is cast to JSONObject, so this only suits adapters backed by JSON rows;
        // optString gives an empty string for a missing key, which shows up as an empty slot
        // between commas.
        for (int i = 0; i < list.getAdapter().getCount(); i++) out.append(i > 0 ? "," : "").append(((JSONObject) list.getAdapter().getItem(i)).optString(key));
        return out.toString();
    }

    private static String names(AdapterView<?> list) { return names(list, "name"); }

    /**
     * Down time and event time are set explicitly because the gate measures the hold from them:
     * down at 0 and up at 3000 counts as a three-second hold even though no real time passes.
     */
    private static void key(AlertDialog dialog, int action, long down, long at) { dialog.dispatchKeyEvent(new KeyEvent(down, at, action, KeyEvent.KEYCODE_DPAD_CENTER, 0)); }
    /**
     * Runs the main looper's delayed callbacks that fall within ms, such as the gate switching its
     * prompt while a key is still held.
     */
    private static void clock(long ms) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms)); }
    /**
     * Calls the listener directly with a null view and the position as id, bypassing touch
     * handling; in both browsers a long press toggles the row's favourite star, as the later star
     * prefixes show.
     */
    private static void longPress(AdapterView<?> list, int position) { list.getOnItemLongClickListener().onItemLongClick(list, null, position, position); }

    @Test public void liveTvListsGuardsGuidesSearchesAndStars() throws Exception {
        Activity a = open("TV", "6  Nacht 18+");
        LiveBrowserView live = Velo.field(a, "liveBrowser");
        // Two fixed rows precede the portal's categories, so index 1 is always favourites and
        // index 4 here is the protected category.
        assertEquals("Alle zenders,★ Favorieten,Nieuws,Sport,Adult 18+", names(live.categoryList, "category_name"));
        // Picking a protected category opens the gate dialog instead of filtering at once.
        Velo.pick(live.categoryList, 4);
        AlertDialog gate = Velo.dialog();
        assertEquals("Beschermde categorie", String.valueOf(shadowOf(gate).getTitle()));
        assertEquals(ASK, Velo.dialogText());
        // Up 3000 ms after down unlocks on release, with no looper time advanced.
        key(gate, KeyEvent.ACTION_DOWN, 0, 0); key(gate, KeyEvent.ACTION_UP, 0, 3000);
        assertNull(Velo.dialog());
        // Once past the gate, the channel list holds only the protected category's channels.
        Velo.await(a, s -> s.contains("Nacht 18+") && !s.contains("Nieuws 24"));
        Velo.pick(live.categoryList, 0); Velo.await(a, "1  Nieuws 24");
        Velo.pick(live.channelList, 0);
        // The guide's first line is start time, title and end time; the title set covers what the
        // guide text may show for this channel.
        Velo.await(a, s -> live.guide.getText().toString().matches("(?s)\\d\\d:\\d\\d   (Journaal|Il Meteo|Documentaire|Talkshow|Sportzaken|Cinema Sera) · \\d\\d:\\d\\d\n.*"));
        Velo.views(a, ImageButton.class, b -> "Zoek zender".contentEquals(b.getContentDescription())).get(0).performClick();
        EditText search = Velo.views(a, EditText.class, e -> true).get(0);
        // Filtering is case-insensitive and synchronous: "SPORT" narrows the list to one row with
        // no wait.
        search.setText("SPORT");
        assertEquals("Sport Eén", names(live.channelList));
        // Row 0 of the filtered list is that one channel, so this stars it.
        longPress(live.channelList, 0);
        search.setText("");
        Velo.pick(live.categoryList, 1);
        // With search cleared, the favourites category holds only the starred channel, and its row
        // carries the "★ " prefix.
        Velo.await(a, s -> s.contains("★ 4  Sport Eén") && !s.contains("Nieuws 24"));
        assertEquals("Sport Eén", names(live.channelList));
    }

    @Test public void filmsShowPostersByCategorySearchSortAndFilmPage() throws Exception {
        Activity a = open("Films", "Documentaire");
        PosterBrowserView films = Velo.field(a, "posterBrowser");
        String all = "De Lange Weg,La Strada Bianca,Lachen om Niks,Il Fiume";
        Velo.await(a, s -> names(films.grid).equals(all));
        assertEquals("Alle categorieën,★ Favorieten,Drama,Komedie,Documentaire", names(films.categoryList, "category_name"));
        // Waits until a real bitmap 200 pixels wide is set on some ImageView, so poster loading is
        // checked and not only the titles.
        Velo.await(a, s -> !Velo.views(a, ImageView.class, v -> v.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) v.getDrawable()).getBitmap().getWidth() == 200).isEmpty());
        Velo.pick(films.categoryList, 3);
        Velo.await(a, s -> names(films.grid).equals("Lachen om Niks"));
        Velo.pick(films.categoryList, 0);
        Velo.await(a, s -> names(films.grid).equals(all));
        // Title search is a case-insensitive substring match applied without a wait.
        films.search.setText("weg");
        assertEquals("De Lange Weg", names(films.grid));
        films.search.setText("");
        // Sort index 3 orders by newest date first, as the direct sort test below shows.
        films.sort.setSelection(3);
        Velo.await(a, s -> names(films.grid).equals("Il Fiume,Lachen om Niks,La Strada Bianca,De Lange Weg"));
        // After that sort, grid position 3 is the oldest title, so this stars it.
        longPress(films.grid, 3);
        Velo.pick(films.categoryList, 1);
        // The favourites category then lists only that title, and its label gains the star.
        Velo.await(a, s -> names(films.grid).equals("De Lange Weg") && s.contains("★ De Lange Weg"));
        Velo.pick(films.grid, 0);
        String page = Velo.await(a, "Een familie reist door de Alpen.");
        assertTrue(page, page.contains("▶  Film afspelen") && page.contains("★ Verwijderen uit favorieten"));
        // The film page button removes the favourite and its label flips to the add form.
        Velo.click(a, "★ Verwijderen uit favorieten");
        Velo.await(a, "☆ Toevoegen aan favorieten");
    }

    @Test public void seriesShowPlotSeasonsAndEpisodes() throws Exception {
        Activity a = open("Series", "Familie");
        PosterBrowserView series = Velo.field(a, "posterBrowser");
        assertEquals("Alle categorieën,★ Favorieten,Misdaad,Familie", names(series.categoryList, "category_name"));
        // Index 2 is the first portal category, after the all and favourites rows.
        Velo.pick(series.categoryList, 2);
        Velo.await(a, s -> names(series.grid).equals("Grachtenmoord"));
        Velo.pick(series.grid, 0);
        // Opening a series shows its plot and the first season's episodes straight away.
        Velo.await(a, s -> s.contains("Een rechercheur in Amsterdam.") && s.contains("Grachtenmoord S01E03"));
        // The season picker is the only Spinner on the series page.
        Spinner seasons = Velo.views(a, Spinner.class, s -> true).get(0);
        assertEquals(2, seasons.getAdapter().getCount());
        assertEquals("Seizoen 1,Seizoen 2", seasons.getAdapter().getItem(0) + "," + seasons.getAdapter().getItem(1));
        // Choosing the second season replaces the episode list rather than adding to it.
        seasons.setSelection(1);
        Velo.await(a, s -> s.contains("Grachtenmoord S02E02") && !s.contains("S01E01"));
    }

    @Test public void gateWantsAThreeSecondHoldAndLocksAgain() throws Exception {
        Activity a = open("TV", "6  Nacht 18+");
        LiveBrowserView live = Velo.field(a, "liveBrowser");
        Velo.pick(live.categoryList, 4);
        AlertDialog gate = Velo.dialog();
        // A one-second hold: the key goes up at 1000, and three more seconds of looper time change
        // nothing.
        key(gate, KeyEvent.ACTION_DOWN, 0, 0); clock(1000); key(gate, KeyEvent.ACTION_UP, 0, 1000); clock(3000);
        assertTrue(gate.isShowing()); assertEquals(ASK, Velo.dialogText());
        // All six channels are still listed, so the protected category was not entered.
        assertEquals(6, live.channelList.getAdapter().getCount());
        // After three seconds of looper time with the key still down, the prompt changes before
        // release, so a timer notices the hold and not only the key-up event.
        key(gate, KeyEvent.ACTION_DOWN, 5000, 5000); clock(3000);
        assertEquals("Laat los om binnen te gaan", Velo.dialogText());
        // Released 3000 ms after the down at 5000, so the gate opens.
        key(gate, KeyEvent.ACTION_UP, 5000, 8000);
        assertFalse(gate.isShowing());
        Velo.await(a, s -> names(live.channelList).equals("Nacht 18+"));
        Velo.pick(live.categoryList, 0); Velo.await(a, "1  Nieuws 24");
        // While unlocked, the gate stays quiet on re-entry until lock() is called.
        Velo.pick(live.categoryList, 4);
        assertNull("unlocked until lock()", Velo.dialog());
        Velo.await(a, s -> names(live.channelList).equals("Nacht 18+"));
        live.adultGate.lock();
        Velo.pick(live.categoryList, 0); Velo.await(a, "1  Nieuws 24");
        // Channel row 2 is marked as protected on its own, so the gate appears although category 0
        // is not protected.
        Velo.pick(live.channelList, 2);
        gate = Velo.dialog();
        assertEquals("a marked channel outside a protected category", ASK, Velo.dialogText());
        View ok = gate.getButton(DialogInterface.BUTTON_POSITIVE);
        // A touch held on the positive button counts like the centre key: three seconds down
        // changes the prompt, and release opens the gate.
        ok.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0)); clock(3000);
        assertEquals("Laat los om binnen te gaan", Velo.dialogText());
        ok.dispatchTouchEvent(MotionEvent.obtain(0, 3000, MotionEvent.ACTION_UP, 1, 1, 0));
        assertFalse(gate.isShowing());
        // After the gate the channel goes on to open, which shows as the guide's loading text.
        assertEquals(I18n.t("Programmagids laden…"), live.guide.getText().toString());
        // Going back to the home screen locks the gate again.
        a.onBackPressed(); Velo.await(a, " · welkom");
        AtomicBoolean ran = new AtomicBoolean();
        // The callback runs only after a successful hold, so it has not run while the prompt is
        // still showing.
        live.adultGate.enter(a, true, () -> ran.set(true));
        assertEquals("leaving live TV locks", ASK, Velo.dialogText());
        assertFalse(ran.get());
    }

    @Test public void favoritesAreKeptApartPerPortalServerUserAndType() throws Exception {
        Context c = RuntimeEnvironment.getApplication();
        JSONObject channel = new JSONObject("{\"stream_id\":1001,\"name\":\"Nieuws 24\",\"num\":1}");
        // A favourites store is scoped by portal, server address and user; each store in the loop
        // below differs from this one in exactly one of these and sees nothing.
        Favorites mine = new Favorites(c, "201", "http://a", "demo");
        assertTrue(mine.toggle("live", channel));
        // A series item is stored separately from the live channel that has the same stream_id.
        assertTrue(mine.toggle("series", new JSONObject("{\"series_id\":7001,\"stream_id\":1001}")));
        assertTrue(new Favorites(c, "201", "http://a", "demo").has("live", channel));
        for (Favorites other : new Favorites[]{new Favorites(c, "202", "http://a", "demo"), new Favorites(c, "201", "http://b", "demo"), new Favorites(c, "201", "http://a", "oud")})
            assertFalse(other.has("live", channel) || other.list("series").length() > 0);
        assertFalse(mine.has("vod", channel));
        // Series match on series_id, so a different series_id misses even with an equal stream_id.
        assertFalse("series go by series_id", mine.has("series", new JSONObject("{\"series_id\":7002,\"stream_id\":1001}")));
        // list returns the stored JSON unchanged as the only element of the array.
        assertEquals(channel.toString(), mine.list("live").toString().replaceAll("^\\[|\\]$", ""));
        // A stream_id given as the string "1001" still matches the numeric 1001, so this toggle
        // removes it and returns false.
        assertFalse(mine.toggle("live", new JSONObject("{\"stream_id\":\"1001\"}")));
        assertEquals(0, mine.list("live").length());
    }

    @Test public void posterBrowserCategoriesSearchAndSortOrders() throws Exception {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        List<String> asked = new ArrayList<>();
        // Only category requests are recorded; the other callbacks do nothing here.
        PosterBrowserView browser = new PosterBrowserView(host, "Films", new PosterBrowserView.Actions() {
            public void category(String id) { asked.add(id); } public void title(JSONObject item) {} public void back() {} public void image(ImageView view, String url) {}
        });
        // enableFavorites is what adds the "★ Favorieten" row ahead of the portal's categories.
        host.setContentView(browser); browser.enableFavorites();
        // The string entry "x" is not an object and gets no row.
        browser.setCategories(new JSONArray("[{\"category_id\":\"7\",\"category_name\":\"Drama\"},\"x\"]"));
        assertEquals("Alle categorieën,★ Favorieten,Drama", names(browser.categoryList, "category_name"));
        Velo.pick(browser.categoryList, 2);
        // An empty id for the all-categories row is requested before the pick, then "7" from
        // picking Drama.
        assertEquals("[, 7]", asked.toString());
        // Dates come as a number under added, under last_modified, as a numeric string, or not at
        // all; beta and zeta tie at 100.
        browser.setTitles(new JSONArray("[{\"name\":\"beta\",\"added\":100},{\"name\":\"Alpha\",\"last_modified\":300},{\"name\":\"gamma\"},{\"name\":\"Delta\",\"added\":\"200\"},{\"name\":\"zeta\",\"added\":100}]"));
        // Index 0 keeps server order, 1 is case-insensitive A–Z, 2 is Z–A, 3 is newest first:
        // Alpha 300, Delta "200", then beta and zeta at 100 in server order, gamma with no date
        // last.
        String[] orders = {"beta,Alpha,gamma,Delta,zeta", "Alpha,beta,Delta,gamma,zeta", "zeta,gamma,Delta,beta,Alpha", "Alpha,Delta,beta,zeta,gamma"};
        // Running from 3 down to 0 makes each setSelection a change from the current one, since a
        // Spinner reports no selection when the index stays the same.
        for (int i = 3; i >= 0; i--) {
            browser.sort.setSelection(i); Velo.idle(host);
            assertEquals(orders[i], names(browser.grid));
        }
        browser.sort.setSelection(2); Velo.idle(host);
        // The query is trimmed and matched case-insensitively, so " TA " finds beta, Delta and
        // zeta, still in Z–A order.
        browser.search.setText(" TA ");
        assertEquals("zeta,Delta,beta", names(browser.grid));
        browser.search.setText("xyz");
        // With no match the grid is replaced by an empty-state message.
        assertTrue(Start.texts(host).contains("Geen titels gevonden."));
    }
}
