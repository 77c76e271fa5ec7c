package app.velo.player;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Favourites per portal, server and user, per type ("live", "vod", "series"), kept across starts
 * as the items came from the catalog.
 */
final class Favorites {
    private final SharedPreferences preferences;
    private final String scope;

    Favorites(Context context, String portal, String base, String user) {
        preferences = context.getSharedPreferences("velo_favorites", Context.MODE_PRIVATE);
        scope = portal + "|" + base + "|" + user + "|";
    }

    boolean has(String type, JSONObject item) { return index(list(type), type, item) >= 0; }

    /** Adds or removes the item; true when it was added. */
    boolean toggle(String type, JSONObject item) {
        JSONArray items = list(type);
        int at = index(items, type, item);
        if (at >= 0) items.remove(at); else items.put(item);
        preferences.edit().putString(scope + type, items.toString()).apply();
        return at < 0;
    }

    JSONArray list(String type) {
        try { return new JSONArray(preferences.getString(scope + type, "[]")); }
        catch (Exception unreadable) { return new JSONArray(); }
    }

    /** Items are matched by stream_id, or series_id for series. */
    private static int index(JSONArray items, String type, JSONObject item) {
        String key = type.equals("series") ? "series_id" : "stream_id", id = item.optString(key);
        for (int i = 0; i < items.length(); i++) {
            JSONObject stored = items.optJSONObject(i);
            if (stored != null && stored.optString(key).equals(id)) return i;
        }
        return -1;
    }
}
