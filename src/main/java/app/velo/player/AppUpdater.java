/*
 * Runs the app's self-update in steps. check reads the published version document on a single
 * worker thread and compares its version code with the installed one. download streams the file to
 * the cache while hashing it, and accepts it only when the SHA-256 matches. The install steps ask
 * for the install-sources permission when needed, then start the package installer. Worker results
 * return to the UI thread through post, and each new dialog first closes the one held in the
 * dialog field; the host activity must pass its activity results to result.
 */
package app.velo.player;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * Checks the update that the administrator published in the directory (document updates/android:
 * versionCode, versionName, url, sha256), downloads and verifies it, and hands it to the package
 * installer.
 */
final class AppUpdater {
    /**
     * Request codes for startActivityForResult, so result can tell a return from the permission
     * screen apart from a return from the installer.
     */
    private static final int PERMISSION = 5702, INSTALL = 5703;
    private final Activity activity;
    /**
     * A single worker thread, so a check and a download never run at the same time; close shuts it
     * down for good.
     */
    private final ExecutorService work = Executors.newSingleThreadExecutor();
    private AlertDialog dialog;
    /**
     * The verified download, set only on the UI thread after its hash matched, and read by
     * install.
     */
    private File update;

    AppUpdater(Activity activity) { this.activity = activity; }

    void check() {
        show(I18n.t("Zoeken naar updates…"));
        work.execute(() -> {
            try {
                JSONObject fields;
                try { fields = DeviceLink.fields("updates/android"); }
                catch (FileNotFoundException none) { post(() -> show(I18n.t("De beheerder heeft nog geen update gepubliceerd."))); return; }
                // An absent or non-numeric versionCode makes parseLong throw, which ends in the
                // generic failure message below.
                long published = Long.parseLong(DeviceLink.value(fields, "versionCode"));
                PackageInfo installed = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
                // Version codes are long from Android 9 on; older systems only have the int field.
                long current = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? installed.getLongVersionCode() : installed.versionCode;
                // Equal counts as current: a published 42 against an installed 42 shows the
                // up-to-date message.
                if (published <= current) { post(() -> show(I18n.t("Je hebt de nieuwste versie."))); return; }
                String name = DeviceLink.value(fields, "versionName"), url = DeviceLink.value(fields, "url"), sha256 = DeviceLink.value(fields, "sha256");
                post(() -> {
                    close(dialog);
                    dialog = new AlertDialog.Builder(activity).setTitle(I18n.t("App bijwerken"))
                            .setMessage(I18n.t("Nieuwe versie: ") + name + "\n\n" + I18n.t("Download en installeer de update. Je gegevens blijven bewaard. Android vraagt om bevestiging. Kies na installatie Openen om Velo te starten."))
                            .setPositiveButton(I18n.t("Bijwerken"), (d, w) -> download(url, sha256))
                            .setNegativeButton(I18n.t("Annuleren"), null).show();
                });
            } catch (Exception failed) {
                post(() -> show(I18n.t("Updatecontrole niet gelukt. Controleer je internet of probeer later opnieuw.")));
            }
        });
    }

    /** Handles the updater's own requests (permission screen, installer); false for any other. */
    boolean result(int request, int result) {
        if (request == PERMISSION) {
            // The settings screen gives no useful result code, so the permission is checked again
            // on return.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O || activity.getPackageManager().canRequestPackageInstalls()) install();
            else show(I18n.t("Installatie niet toegestaan. Je kunt later opnieuw bijwerken."));
            return true;
        }
        if (request != INSTALL) return false;
        // EXTRA_RETURN_RESULT makes the installer report back here; anything but RESULT_OK, a
        // cancel included, leaves the current version in place.
        if (result != Activity.RESULT_OK) show(I18n.t("Update niet geïnstalleerd. Je huidige versie blijft beschikbaar."));
        return true;
    }

    /**
     * After shutdownNow, post drops any step still queued, so no dialog appears for a closed
     * updater.
     */
    void close() { work.shutdownNow(); close(dialog); dialog = null; }

    private void download(String address, String sha256) {
        show(I18n.t("Update downloaden…"));
        work.execute(() -> {
            File file = new File(new File(activity.getCacheDir(), "updates"), "velo-update.apk");
            try {
                file.getParentFile().mkdirs();
                MessageDigest digest = MessageDigest.getInstance("SHA-256");
                HttpURLConnection connection = CatalogLoader.open(address);
                try (InputStream input = connection.getInputStream(); FileOutputStream output = new FileOutputStream(file)) {
                    byte[] buffer = new byte[8192]; int count;
                    // Hashing and writing in one pass checks exactly the bytes that were saved,
                    // without reading the file again.
                    while ((count = input.read(buffer)) != -1) { digest.update(buffer, 0, count); output.write(buffer, 0, count); }
                } finally { connection.disconnect(); }
                StringBuilder hex = new StringBuilder();
                // Each of the 32 digest bytes becomes two lowercase hex digits (10 becomes 0a),
                // giving 64 characters. The comparison ignores case and surrounding spaces in the
                // published value, and an empty published hash never matches.
                for (byte b : digest.digest()) hex.append(String.format(Locale.ROOT, "%02x", b));
                if (!hex.toString().equalsIgnoreCase(sha256.trim())) throw new IOException("SHA-256");
                post(() -> { update = file; installOrAsk(); });
            } catch (Exception failed) {
                // A failed, partial or mismatching download is removed, so install never receives
                // it.
                file.delete();
                post(() -> show(I18n.t("De update kon niet veilig worden gedownload. Probeer later opnieuw.")));
            }
        });
    }

    /** From Android 8 on, the app asks once for Android's permission to request installs. */
    private void installOrAsk() {
        // Before Android 8 there is no per-app install permission, so the installer starts
        // straight away.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O || activity.getPackageManager().canRequestPackageInstalls()) { install(); return; }
        close(dialog);
        dialog = new AlertDialog.Builder(activity).setTitle(I18n.t("Installatie toestaan"))
                .setMessage(I18n.t("Sta updates vanuit Velo eenmalig toe en ga daarna terug. Android vraagt vervolgens om de installatie te bevestigen."))
                .setPositiveButton(I18n.t("Installatie toestaan"), (d, w) -> {
                    // The PERMISSION code brings the return from the settings screen to result.
                    try { activity.startActivityForResult(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:" + activity.getPackageName())), PERMISSION); }
                    catch (ActivityNotFoundException missing) { show(I18n.t("Dit toestel kan de installatie niet openen. Vraag de beheerder om hulp.")); }
                })
                .setNegativeButton(I18n.t("Annuleren"), null).show();
    }

    /** Hands the verified file to the installer; an instance made anew meanwhile has none, and checks again. */
    private void install() {
        close(dialog);
        // update is null when the activity, and with it this updater, was made anew while the
        // settings screen was open; checking again restarts the flow.
        if (update == null) { check(); return; }
        // The authority packageName.updates has to match a FileProvider declared for the app,
        // which shares the cached file with the installer under a content URI.
        Intent intent = new Intent(Intent.ACTION_INSTALL_PACKAGE, FileProvider.getUriForFile(activity, activity.getPackageName() + ".updates", update));
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION).putExtra(Intent.EXTRA_RETURN_RESULT, true);
        try {
            // A null resolve is turned into ActivityNotFoundException so both failures share one
            // message.
            if (intent.resolveActivity(activity.getPackageManager()) == null) throw new ActivityNotFoundException();
            activity.startActivityForResult(intent, INSTALL);
        } catch (ActivityNotFoundException | SecurityException missing) {
            show(I18n.t("Dit toestel kan de installatie niet openen. Vraag de beheerder om hulp."));
        }
    }

    private void show(String message) {
        close(dialog);
        // No dialog is built while the activity is finishing, so nothing is attached to a window
        // that is going away.
        if (!activity.isFinishing()) dialog = new AlertDialog.Builder(activity).setMessage(message).setPositiveButton("OK", null).show();
    }

    /**
     * Worker results run on the UI thread, and only while the activity lives and close has not
     * been called.
     */
    private void post(Runnable step) { activity.runOnUiThread(() -> { if (!activity.isDestroyed() && !work.isShutdown()) step.run(); }); }

    private static void close(AlertDialog shown) { if (shown != null && shown.isShowing()) shown.dismiss(); }
}
