/*
 * Robolectric tests that drive Velo's start-up flow through the Velo helpers against a local
 * directory and portal server: the syncing screen, device linking by poll, the portal chooser and
 * its long-press options, login checks and encrypted storage, relaunching, and the home screen in
 * each portal's language. State is shared between steps and tests through the velo.directory
 * system property, the static Velo.directory documents, the "velo_portals" preferences and the key
 * file in the no-backup folder. Tests that change directory documents restore them in a finally
 * block, so later tests in the same sandbox see the published data again.
 */
package app.velo.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Looper;
import android.util.Base64;
import android.widget.EditText;

import java.io.File;
import java.io.FileNotFoundException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Start, device link, chooser, login, reopening and home; then the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class StartupTest {
    /**
     * The Robolectric application, so preferences and files read here are the ones the launched
     * activity wrote.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @Test public void startShowsSyncingThenTheChooser() throws Exception {
        // launchHeld(false) leaves velo.directory pointing at a socket that has already closed, so
        // the sync fails and the chooser reports that linking is not available yet.
        Activity app = launchHeld(false);
        String screen = Velo.await(app, "Koppeling nog niet beschikbaar");
        assertTrue(screen, screen.contains("Kies je portal") && screen.matches(".*Apparaatcode: [A-Z0-9]{6}.*"));
        // Points velo.directory back at DirectoryStub so later tests do not inherit the dead
        // address.
        Velo.stubs();
    }

    @Test public void deviceLinkOpensTheLinkedPortalAtTheNextPoll() throws Exception {
        Activity app = Velo.launch();
        // The six-character device code shown on the chooser names the devices/CODE document that
        // the app polls for.
        Matcher code = Pattern.compile("Apparaatcode: ([A-Z0-9]{6})").matcher(Velo.await(app, "Koppeling nog niet beschikbaar"));
        assertTrue(code.find());
        try {
            Velo.directory.put("devices/" + code.group(1), account("201", Velo.PASS));
            // A short idle of about 300 ms still shows the chooser, which proves the account is
            // only picked up at the next poll and not at once.
            Velo.idle(app);
            assertTrue(Start.texts(app).contains("Kies je portal"));
            // Advancing the main looper by 21 s of fake time lets the next poll run; the linked
            // portal then opens and becomes the stored, current one.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(21));
            assertTrue(Velo.await(app, "App bijwerken").contains("NED1 · welkom"));
            assertEquals("201", new AppSettings(context).portal());
            assertEquals(Velo.USER, new PortalStore(context).read("201").getString("user"));
        } finally { Velo.directory.remove("devices/" + code.group(1)); }
    }

    @Test public void chooserTilesAndTheirOptions() throws Exception {
        Activity app = Velo.launch();
        // Each unsaved tile offers one-time login, so 6 before any login and 5 afterwards, when
        // tile 201 shows its saved data and validity instead.
        assertEquals(6, count(Start.texts(app), "Eenmalig inloggen"));
        for (String code : new String[]{"101", "102", "103", "201", "202", "203"}) Velo.text(app, "Code " + code);
        Velo.login(app, "201");
        Velo.click(app, "Andere portal");
        String screen = Velo.await(app, "Kies je portal");
        assertEquals(5, count(screen, "Eenmalig inloggen"));
        assertTrue(screen, screen.contains("Code 201  |  Gegevens opgeslagen  |  " + valid()));
        // Long-press options by index: 0 opens the portal, 1 edits the credentials with the user
        // name prefilled, 2 asks to clear them.
        option(app, 0);
        Velo.await(app, "App bijwerken");
        Velo.click(app, "Andere portal");
        option(app, 1);
        Velo.await(app, "Inloggen en onthouden");
        assertEquals(Velo.USER, Velo.views(app, EditText.class, field -> true).get(0).getText().toString());
        Velo.click(app, "Terug naar portals");
        option(app, 2);
        assertEquals("Inloggegevens voor NED1 op dit apparaat wissen?", Velo.dialogText());
        // Confirming the clear deletes the stored account and empties the current-portal setting,
        // which brings back all six one-time tiles.
        Velo.dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(6, count(Velo.await(app, "Kies je portal"), "Eenmalig inloggen"));
        assertFalse(new PortalStore(context).has("201"));
        assertEquals("", new AppSettings(context).portal());
    }

    @Test public void loginNeedsBothFieldsStoresEncryptedAndFailureOffersWaysOut() throws Exception {
        Activity app = Velo.launch();
        Velo.click(app, "Code 202");
        Velo.click(app, "Inloggen en onthouden");
        // Empty fields are refused with a dialog before any request goes out.
        assertEquals("Vul gebruikersnaam en wachtwoord in.", Velo.dialogText());
        Velo.dialog().dismiss();
        // Wrong credentials store nothing and end in the failure view with its three ways out.
        assertFailed(submit(app, "oud", "verlopen"));
        assertFalse(new PortalStore(context).has("202"));
        Velo.click(app, "Inloggegevens aanpassen");
        assertTrue(submit(app, Velo.USER, Velo.PASS).contains("NED2 · welkom"));
        String stored = context.getSharedPreferences("velo_portals", Context.MODE_PRIVATE).getString("202", "");
        // ISO_8859_1 maps each decoded byte to one char, so the check below sees the raw bytes as
        // text; neither the stored Base64 nor those bytes may contain the user name or password.
        String raw = new String(Base64.decode(stored, Base64.NO_WRAP), StandardCharsets.ISO_8859_1);
        assertFalse(stored, stored.isEmpty() || (stored + raw).contains(Velo.PASS) || (stored + raw).contains(Velo.USER));
        assertEquals("202", new AppSettings(context).portal());
        // Retrying a failed change of credentials tries the typed ones again, not the stored account.
        Velo.click(app, "Andere portal");
        Velo.longClick(app, "Code 202");
        // Option 1 opens the credentials form for portal 202, which already has a working account
        // stored.
        Velo.pick(Velo.dialog().getListView(), 1);
        assertFailed(submit(app, "oud", "verlopen"));
        // If the retry used the stored account it would reach home; landing in the failure view
        // again shows it resent the typed wrong pair.
        Velo.click(app, "Opnieuw proberen");
        assertFailed(Velo.await(app, screen -> screen.contains("Opnieuw proberen") || screen.contains("App bijwerken")));
    }

    @Test public void relaunchReopensTheStoredPortalAndUnreadableDataAsksToLogInAgain() throws Exception {
        Velo.login(Velo.launch(), "201");
        // launchHeld(true) points velo.directory back at DirectoryStub once the syncing screen has
        // been seen, after which the stored portal 201 opens to home.
        assertTrue(Velo.await(launchHeld(true), "App bijwerken").contains("NED1 · welkom"));
        // Text that is not valid encrypted data makes reading the entry fail; the app then shows
        // the login form with a notice, and the tile asks for a new login.
        context.getSharedPreferences("velo_portals", Context.MODE_PRIVATE).edit().putString("201", "broken").commit();
        Activity app = launchHeld(true);
        Velo.await(app, "Inloggen en onthouden");
        assertTrue(Velo.dialogText(), Velo.dialogText().startsWith("De opgeslagen gegevens kunnen niet worden geopend"));
        Velo.click(app, "Terug naar portals");
        assertTrue(Start.texts(app).contains("Code 201  |  Opnieuw inloggen nodig"));
    }

    @Test public void homeShowsItsPartsInThePortalsLanguageAndBackAsksToQuit() throws Exception {
        Activity app = Velo.launch();
        Velo.login(app, "201");
        String screen = Start.texts(app);
        for (String part : new String[]{"NED1 · welkom", valid(), "App bijwerken", "TV", "Films", "Series", "Catch-up", "Instellingen", "Andere portal"}) assertTrue(part, screen.contains(part));
        app.onBackPressed();
        assertEquals("Velo afsluiten?", String.valueOf(shadowOf(Velo.dialog()).getTitle()));
        Velo.dialog().dismiss();
        Velo.click(app, "Andere portal");
        // Portal 101 shows Italian labels while 201 showed Dutch ones, so the language follows the
        // portal.
        Velo.login(app, "101");
        screen = Start.texts(app);
        for (String part : new String[]{"ITA1 · benvenuto", "Valido fino al ", "Aggiorna app", "Film  |", "Serie  |", "Impostazioni", "Altro portale"}) assertTrue(part + " in " + screen, screen.contains(part));
    }

    @Test public void resolveCodeRefusalsEndInTheFailureView() throws Exception {
        Activity app = Velo.launch();
        String base = Velo.portal.base();
        // Codes 103 and 203 are refused with the directory as published; for 102 the server URL is
        // rewritten first, once with an ftp scheme (the substring from ':' keeps "://host:port"),
        // once with credentials already in its query.
        String[][] cases = {{"103", null}, {"203", null}, {"102", "ftp" + base.substring(base.indexOf(':'))},
                {"102", base + "/player_api.php?username=" + Velo.USER + "&password=" + Velo.PASS + "&x="}};
        try {
            for (String[] refused : cases) {
                if (refused[1] != null) Velo.directory.put("servers/102", new JSONObject().put("enabled", true).put("url", refused[1]));
                Velo.click(app, I18n.t("Code ") + refused[0]);
                assertFailed(submit(app, Velo.USER, Velo.PASS));
                Velo.click(app, I18n.t("Andere portal"));
            }
        } finally { Velo.directory.put("servers/102", new JSONObject().put("enabled", true).put("url", base)); }
    }

    @Test public void deviceLinkStoresOnlyANewAccountAndReplacesUnreadableData() throws Exception {
        Velo.stubs();
        PortalStore accounts = new PortalStore(context);
        DeviceLink link = new DeviceLink(context, accounts);
        // No devices/CODE document exists yet, so DirectoryStub answers 404, which
        // HttpURLConnection raises as FileNotFoundException.
        assertThrows(FileNotFoundException.class, link::sync);
        String code = link.code();
        try {
            Velo.directory.put("devices/" + code, account("202", Velo.PASS));
            // sync returns true only when it stores something new: the same account a second time
            // gives false, a changed password gives true.
            assertTrue(link.sync());
            assertEquals("202", new AppSettings(context).portal());
            assertFalse(link.sync());
            Velo.directory.put("devices/" + code, account("202", "nieuw"));
            assertTrue(link.sync());
            assertEquals("nieuw", accounts.read("202").getString("pass"));
            // Deleting the key makes the stored account unreadable; the next sync replaces it
            // instead of failing, and the device code stays the same.
            assertTrue(new File(context.getNoBackupFilesDir(), "velo_portals.key").delete());
            assertThrows(Exception.class, () -> accounts.read("202"));
            assertTrue(link.sync());
            assertEquals("nieuw", accounts.read("202").getString("pass"));
            assertEquals(code, link.code());
        } finally { Velo.directory.remove("devices/" + code); }
    }

    /** Launches with a directory that accepts but never answers, checks the first screen, then closes it. */
    private static Activity launchHeld(boolean thenAnswer) throws Exception {
        Velo.stubs();
        ActivityController<? extends Activity> app;
        // The socket accepts connections but never reads or answers, so the app's sync request
        // hangs and the syncing text stays on screen; leaving the try block closes it, so later
        // connections are refused.
        try (ServerSocket silent = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"))) {
            System.setProperty("velo.directory", "http://127.0.0.1:" + silent.getLocalPort() + "/v1");
            app = Start.launch();
            app.start().postCreate(null).resume().visible();
            Velo.idle(app.get());
            assertTrue(Start.texts(app.get()), Start.texts(app.get()).contains("Account synchroniseren…"));
        }
        // With thenAnswer the property is reset only after the first screen was checked, so the
        // launched app can reach DirectoryStub afterwards.
        if (thenAnswer) Velo.stubs();
        return app.get();
    }

    /**
     * Fills the first two edit fields as user and password and returns the screen once either the
     * failure view or home shows.
     */
    private static String submit(Activity app, String user, String pass) throws Exception {
        List<EditText> fields = Velo.views(app, EditText.class, field -> true);
        fields.get(0).setText(user); fields.get(1).setText(pass);
        Velo.click(app, I18n.t("Inloggen en onthouden"));
        return Velo.await(app, screen -> screen.contains(I18n.t("Opnieuw proberen")) || screen.contains(I18n.t("App bijwerken")));
    }

    private static void assertFailed(String screen) {
        for (String part : new String[]{"Opnieuw proberen", "Inloggegevens aanpassen", "Andere portal"}) assertTrue(screen, screen.contains(I18n.t(part)));
    }

    private static void option(Activity app, int choice) {
        Velo.longClick(app, "Code 201");
        Velo.pick(Velo.dialog().getListView(), choice);
    }

    private static JSONObject account(String portal, String pass) throws Exception {
        return new JSONObject().put("portal", portal).put("user", Velo.USER).put("pass", pass);
    }

    /**
     * The limit -1 keeps trailing empty pieces: "aXa" split on "a" gives ["", "X", ""], so the
     * count is 2; without it the match at the end would be lost and the count would be 1.
     */
    private static int count(String screen, String text) { return screen.split(Pattern.quote(text), -1).length - 1; }

    /**
     * The expected validity line, formatted from a fixed instant with the dd-MM-yyyy pattern in
     * the default locale, as the tiles and home screen show it.
     */
    private static String valid() { return "Geldig t/m " + new SimpleDateFormat("dd-MM-yyyy", Locale.getDefault()).format(new Date(1893456000000L)); }
}
