/*
 * Robolectric tests of the in-app update, from the home button through the version check, the
 * offer, download, SHA-256 check and unknown-sources permission to the install intent served by
 * FileProvider. Each test starts logged in to portal 201, with a shadow package manager that has
 * an installer activity for ACTION_INSTALL_PACKAGE on content URIs, so the install intent can
 * resolve. The helpers build on each other: check taps the button and waits past the search
 * notice, update confirms the offer and waits past the download, and allow accepts the permission
 * dialog and returns the settings intent. A test may change the updates/android document; @After
 * restores it from directory.json.
 */
package app.velo.player;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.provider.Settings;

import androidx.core.content.FileProvider;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPackageManager;

@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
    private static final String DOC = "updates/android";
    private Activity a;
    private ShadowActivity shadow;
    private ShadowPackageManager pm;

    @Before public void home() throws Exception {
        a = Velo.launch(); Velo.login(a, "201"); shadow = shadowOf(a); pm = shadowOf(a.getPackageManager());
        // Without a matching activity the install intent would not resolve under Robolectric.
        ComponentName installer = new ComponentName("com.android.packageinstaller", "com.android.packageinstaller.InstallStart");
        IntentFilter filter = new IntentFilter(Intent.ACTION_INSTALL_PACKAGE);
        filter.addCategory(Intent.CATEGORY_DEFAULT); filter.addDataScheme("content");
        pm.addActivityIfNotPresent(installer); pm.addIntentFilterForActivity(installer, filter);
        // FileProvider keeps its roots in a static cache; each test's app has a new cache folder.
        Field roots = FileProvider.class.getDeclaredField("sCache"); roots.setAccessible(true); ((Map<?, ?>) roots.get(null)).clear();
    }

    /**
     * Undoes any change a test made to the update document, including its removal.
     */
    @After public void restore() throws Exception { Velo.directory.put(DOC, published()); }

    /** The document as the stand-in publishes it from stubs/data/directory.json. */
    private static JSONObject published() throws Exception {
        String self = Velo.directory.root().substring(0, Velo.directory.root().indexOf("/v1/"));
        return new JSONObject(new String(UpdateTest.class.getResourceAsStream("/directory.json").readAllBytes(), "UTF-8")
                .replace("${self}", self)).getJSONObject(DOC);
    }

    /** Taps "App bijwerken" and waits for a dialog other than the search notice; its message. */
    private String check() throws Exception {
        Velo.click(a, "App bijwerken");
        assertEquals("Zoeken naar updates…", Velo.dialogText());
        return next("Zoeken naar updates…");
    }

    /** Runs the app until the dialog on top shows none of these messages; its message ("" for none). */
    private String next(String... passing) throws Exception {
        // Waits until the dialog message is none of the given ones; passing "" makes it wait until
        // some dialog shows.
        Velo.await(a, screen -> !Arrays.asList(passing).contains(Velo.dialogText()));
        return Velo.dialogText();
    }

    /** From the home screen to the answer after "Bijwerken". */
    private String update() throws Exception {
        String offer = check();
        assertTrue(offer.startsWith("Nieuwe versie: 0.6.31"));
        assertEquals("App bijwerken", String.valueOf(shadowOf(Velo.dialog()).getTitle()));
        Velo.dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Confirming starts the download; both the offer and the download notice are waited out.
        return next(offer, "Update downloaden…");
    }

    /** Accepts "Installatie toestaan"; the settings intent that it started. */
    private Intent allow() {
        assertEquals("Installatie toestaan", String.valueOf(shadowOf(Velo.dialog()).getTitle()));
        Velo.dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Velo.idleMain();
        // The permission screen is started for a result, and that result resumes the flow.
        Intent settings = shadow.getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
        assertEquals("package:app.velo.player", String.valueOf(settings.getData()));
        return settings;
    }

    @Test public void downloadsVerifiesAndInstallsNewerVersion() throws Exception {
        pm.setCanRequestPackageInstalls(false);
        update();
        Intent settings = allow();
        pm.setCanRequestPackageInstalls(true);
        // The result code is CANCELED even though permission is now granted: the app asks the
        // package manager again rather than trusting the code, and then starts the installer.
        shadow.receiveResult(settings, Activity.RESULT_CANCELED, null);
        Intent install = shadow.getNextStartedActivityForResult().intent;
        assertTrue(install.getAction(), Intent.ACTION_INSTALL_PACKAGE.equals(install.getAction()) || Intent.ACTION_VIEW.equals(install.getAction()));
        Uri uri = install.getData();
        assertEquals("content", uri.getScheme());
        assertEquals("app.velo.player.updates", uri.getAuthority());
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // update_paths shares cache/updates/ under the name "updates", so the uri's path is the file's.
        File file = new File(a.getCacheDir(), uri.getPath());
        // The shared file must hash to the published sha256, which shows the app kept exactly the
        // verified download.
        byte[] sha = MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(file.toPath()));
        assertEquals(published().getString("sha256"), HexFormat.of().formatHex(sha));
        // Android may end the app while its permission screen is open: the new instance checks again.
        pm.setCanRequestPackageInstalls(false);
        update();
        settings = allow();
        pm.setCanRequestPackageInstalls(true);
        // A new activity receives the settings result; it checks again and offers the update anew
        // instead of installing at once.
        a = Velo.launch(); Velo.await(a, "App bijwerken"); shadow = shadowOf(a);
        shadow.receiveResult(settings, Activity.RESULT_CANCELED, null);
        assertTrue(next("", "Zoeken naar updates…").startsWith("Nieuwe versie: 0.6.31"));
        Velo.dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        next("Nieuwe versie: 0.6.31", "Update downloaden…");
        assertEquals(Intent.ACTION_INSTALL_PACKAGE, shadow.getNextStartedActivityForResult().intent.getAction());
    }

    @Test public void reportsEachOtherOutcome() throws Exception {
        // A published version code of 630 yields the up-to-date message.
        Velo.directory.put(DOC, published().put("versionCode", 630));
        assertEquals("Je hebt de nieuwste versie.", check());
        Velo.directory.remove(DOC);
        assertEquals("De beheerder heeft nog geen update gepubliceerd.", check());
        // A hash of 64 zeros never matches, so the download is refused and deleted, leaving
        // cache/updates empty or absent.
        Velo.directory.put(DOC, published().put("sha256", "0".repeat(64)));
        assertTrue(update().startsWith("De update kon niet veilig worden gedownload."));
        String[] left = new File(a.getCacheDir(), "updates").list();
        assertTrue(left == null || left.length == 0);
        Velo.directory.put(DOC, published());
        // Permission that is still refused ends with a notice, and no installer is started.
        pm.setCanRequestPackageInstalls(false);
        update();
        shadow.receiveResult(allow(), Activity.RESULT_CANCELED, null);
        assertTrue(Velo.dialogText().startsWith("Installatie niet toegestaan."));
        assertNull(shadow.getNextStartedActivityForResult());
        pm.setCanRequestPackageInstalls(true);
        update();
        // Here the installer itself comes back canceled, which is reported as not installed.
        shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertTrue(Velo.dialogText().startsWith("Update niet geïnstalleerd."));
    }
}
