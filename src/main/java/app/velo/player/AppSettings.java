package app.velo.player;

import android.content.Context;
import android.content.SharedPreferences;

/** The app's own choices, kept in its preferences so they last across starts. */
final class AppSettings {
    /**
     * The directory's documents root. The system property velo.directory points it elsewhere (the
     * stand-in in stubs/ for runs and tests).
     */
    static String directory() {
        return System.getProperty("velo.directory", "https://firestore.googleapis.com/v1/projects/YOUR_PROJECT_ID/databases/(default)/documents");
    }

    private final SharedPreferences preferences;

    AppSettings(Context context) { preferences = context.getSharedPreferences("velo_settings", Context.MODE_PRIVATE); }

    /** "nl" until set, so the app starts in Dutch. */
    String language() { return preferences.getString("language", "nl"); }
    void language(String value) { preferences.edit().putString("language", value).apply(); }
    /** The startup portal code, "" when none. */
    String portal() { return preferences.getString("portal", ""); }
    void portal(String code) { preferences.edit().putString("portal", code).apply(); }
    /** The startup portal when it is one of codes and has stored credentials, else "". */
    String startupPortal(PortalStore accounts, String[] codes) {
        String code = portal();
        for (String candidate : codes) if (candidate.equals(code) && accounts.has(code)) return code;
        return "";
    }
    /** Whether VLC is the default player; false until chosen. */
    boolean vlc() { return preferences.getBoolean("vlc", false); }
    void vlc(boolean value) { preferences.edit().putBoolean("vlc", value).apply(); }
    /** "auto", "hardware" or "software"; "auto" until chosen. */
    String decoder() { return preferences.getString("decoder", "auto"); }
    void decoder(String mode) { preferences.edit().putString("decoder", mode).apply(); }
}
