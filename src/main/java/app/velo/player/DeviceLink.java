package app.velo.player;

import android.content.Context;
import android.content.SharedPreferences;

import java.security.SecureRandom;
import java.util.Arrays;

import org.json.JSONObject;

/**
 * Links this device to an account that an administrator puts in the directory under the device's
 * code (document devices/CODE with portal, user and pass).
 */
final class DeviceLink {
    /** Letters and digits that are hard to confuse when read aloud from a TV screen. */
    private static final String LETTERS = "ACDEFHJKMNPRTUVWXY3479";
    private static final String[] PORTALS = {"101", "102", "103", "201", "202", "203"};
    private final SharedPreferences preferences;
    private final PortalStore accounts;
    private final AppSettings settings;

    DeviceLink(Context context, PortalStore accounts) {
        preferences = context.getSharedPreferences("velo_device", Context.MODE_PRIVATE);
        this.accounts = accounts; settings = new AppSettings(context);
    }

    /** This device's link code, "" until the first sync made it. */
    String code() { return preferences.getString("code", ""); }

    /**
     * Reads this device's document; throws when the directory cannot be reached or holds no
     * document for the code. Returns true when it brought an account that was not stored yet: it is
     * stored and its portal becomes the startup portal.
     */
    synchronized boolean sync() throws Exception {
        String code = code();
        if (code.isEmpty()) {
            StringBuilder made = new StringBuilder(); SecureRandom random = new SecureRandom();
            for (int i = 0; i < 6; i++) made.append(LETTERS.charAt(random.nextInt(LETTERS.length())));
            code = made.toString(); preferences.edit().putString("code", code).commit();
        }
        JSONObject fields = fields("devices/" + code);
        String portal = value(fields, "portal"), user = value(fields, "user"), pass = value(fields, "pass");
        if (!Arrays.asList(PORTALS).contains(portal) || user.isEmpty() || pass.isEmpty()) return false;
        try {
            JSONObject stored = accounts.read(portal);
            if (stored != null && user.equals(stored.optString("user")) && pass.equals(stored.optString("pass"))) return false;
        } catch (Exception unreadable) { /* replaced below */ }
        accounts.save(portal, user, pass, value(fields, "expiry"));
        settings.portal(portal);
        return true;
    }

    /** The fields of the directory document at path ("collection/id"); FileNotFoundException when absent. */
    static JSONObject fields(String path) throws Exception {
        JSONObject fields = new JSONObject(CatalogLoader.get(AppSettings.directory() + "/" + path)).optJSONObject("fields");
        return fields == null ? new JSONObject() : fields;
    }

    /** A typed Firestore value (string, integer or boolean) as text, "" when absent. */
    static String value(JSONObject fields, String name) {
        JSONObject typed = fields.optJSONObject(name);
        if (typed == null) return "";
        for (String type : new String[]{"stringValue", "integerValue", "booleanValue", "doubleValue"}) if (typed.has(type)) return typed.optString(type);
        return "";
    }
}
