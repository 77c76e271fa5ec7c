package app.velo.player;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONObject;

/**
 * Gate for protected categories and channels: OK (or the dialog's button) held for 3 seconds and
 * released unlocks until lock().
 */
final class AdultGate {
    /** Ids of the protected categories; LiveBrowserView.setCategories refills it. */
    final Set<String> categories = new HashSet<>();
    private boolean unlocked;

    /** Marked for adults in the panel's data: an is_adult flag of 1 or "18+" in the name. */
    static boolean marked(JSONObject item) {
        if (item == null) return false;
        return item.optInt("is_adult") == 1 || (item.optString("category_name") + " " + item.optString("name")).contains("18+");
    }

    /** A channel is protected when marked itself or in a protected category. */
    boolean channel(JSONObject channel) {
        return marked(channel) || (channel != null && categories.contains(channel.optString("category_id")));
    }

    void lock() { unlocked = false; }

    void enter(Context context, boolean protect, Runnable then) {
        if (!protect || unlocked) { then.run(); return; }
        Handler handler = new Handler(Looper.getMainLooper());
        AlertDialog dialog = new AlertDialog.Builder(context).setTitle(I18n.t("Beschermde categorie"))
                .setMessage(I18n.t("Houd OK 3 seconden ingedrukt en laat los om binnen te gaan."))
                .setPositiveButton("OK", null).create();
        Runnable ready = () -> dialog.setMessage(I18n.t("Laat los om binnen te gaan"));
        dialog.setOnDismissListener(d -> handler.removeCallbacks(ready));
        dialog.setOnKeyListener((d, key, event) -> {
            if (key != KeyEvent.KEYCODE_DPAD_CENTER && key != KeyEvent.KEYCODE_ENTER) return false;
            if (event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0) handler.postDelayed(ready, 3000);
            else if (event.getAction() == KeyEvent.ACTION_UP) release(dialog, handler, ready, event.getEventTime() - event.getDownTime(), then);
            return true;
        });
        dialog.show();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnTouchListener((view, event) -> {
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN) handler.postDelayed(ready, 3000);
            else if (event.getActionMasked() == MotionEvent.ACTION_UP) release(dialog, handler, ready, event.getEventTime() - event.getDownTime(), then);
            return true;
        });
    }

    /** A hold of 3 seconds or more unlocks and goes on; a shorter one starts over. */
    private void release(AlertDialog dialog, Handler handler, Runnable ready, long held, Runnable then) {
        handler.removeCallbacks(ready);
        if (held < 3000) { dialog.setMessage(I18n.t("Houd OK 3 seconden ingedrukt en laat los om binnen te gaan.")); return; }
        unlocked = true; dialog.dismiss(); then.run();
    }
}
