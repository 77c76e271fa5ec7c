package app.velo.player;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import app.velo.stubs.DirectoryStub;
import app.velo.stubs.PortalStub;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** Test support: the stand-ins, the app started as the README's start starts it, and screen helpers. */
final class Velo {
    static final String USER = "demo", PASS = "s3cret";
    static PortalStub portal;
    static DirectoryStub directory;
    private static ActivityController<? extends Activity> last;

    /** Starts the stand-ins once per test sandbox and points the directory setting at them. */
    static void stubs() throws Exception {
        if (portal == null) { portal = PortalStub.start(); directory = DirectoryStub.start(portal.base()); }
        System.setProperty("velo.directory", directory.root());
    }

    /** Launches Velo through its launcher intent and lets the first screens settle. */
    static Activity launch() throws Exception {
        stubs(); close();
        ActivityController<? extends Activity> app = last = Start.launch();
        app.start().postCreate(null).resume().visible();
        await(app.get(), screen -> screen.contains("Kies je portal") || screen.contains(" · welkom") || screen.contains("Scegli il portale") || screen.contains(" · benvenuto"));
        return app.get();
    }

    /** Ends the app launched last, so that none of its players keeps running into the next test. */
    static void close() {
        if (last != null) try { last.pause().stop().destroy(); } catch (RuntimeException ended) { /* already gone */ }
        last = null;
    }

    /** Runs the app until the screen passes the check; fails after 20 s. */
    static String await(Activity activity, Predicate<String> check) throws Exception {
        assertTrue("screen never matched: " + Start.texts(activity), Start.settle(activity, check, 20000));
        return Start.texts(activity);
    }

    static String await(Activity activity, String text) throws Exception { return await(activity, screen -> screen.contains(text)); }

    /** Runs the app for a little while with no condition. */
    static void idle(Activity activity) throws Exception { Start.settle(activity, screen -> false, 300); }

    /** The visible views under root (decor view when null) that pass the check. */
    static <T extends View> List<T> views(Activity activity, Class<T> type, Predicate<T> check) {
        ArrayList<T> found = new ArrayList<>(); collect(activity.getWindow().getDecorView(), type, check, found); return found;
    }

    private static <T extends View> void collect(View view, Class<T> type, Predicate<T> check, List<T> found) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (type.isInstance(view) && check.test(type.cast(view))) found.add(type.cast(view));
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), type, check, found);
    }

    /** The visible text view whose text equals text (or, failing that, contains it). */
    static TextView text(Activity activity, String text) {
        List<TextView> exact = views(activity, TextView.class, view -> view.getText().toString().equals(text));
        if (!exact.isEmpty()) return exact.get(0);
        List<TextView> partial = views(activity, TextView.class, view -> view.getText().toString().contains(text));
        assertTrue("no view with text " + text + " in " + Start.texts(activity), !partial.isEmpty());
        return partial.get(0);
    }

    /** Clicks the view showing text, or its nearest clickable parent (a portal tile). */
    static void click(Activity activity, String label) {
        View view = text(activity, label);
        while (!view.hasOnClickListeners() && view.getParent() instanceof View) view = (View) view.getParent();
        view.performClick();
    }

    static void longClick(Activity activity, String label) {
        View view = text(activity, label);
        while (!view.isLongClickable() && view.getParent() instanceof View) view = (View) view.getParent();
        view.performLongClick();
    }

    /** Picks the row at position of an adapter view (list, grid or spinner dropdown). */
    static void pick(AdapterView<?> list, int position) {
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    /** The dialog on top, or null. */
    static AlertDialog dialog() {
        android.app.Dialog latest = ShadowDialog.getLatestDialog();
        return latest instanceof AlertDialog && latest.isShowing() ? (AlertDialog) latest : null;
    }

    /** The message of the dialog on top, "" when none shows. */
    static String dialogText() {
        AlertDialog dialog = dialog();
        return dialog == null ? "" : String.valueOf(shadowOf(dialog).getMessage());
    }

    /** Logs in to portal code from the chooser with the stand-in's account and waits for home. */
    static void login(Activity activity, String code) throws Exception {
        click(activity, "Code " + code.trim());
        List<EditText> fields = views(activity, EditText.class, field -> true);
        fields.get(0).setText(USER); fields.get(1).setText(PASS);
        click(activity, I18n.t("Inloggen en onthouden"));
        await(activity, I18n.t(" · welkom"));
    }

    /** A private field of the activity, for what the screen cannot show (the player). */
    @SuppressWarnings("unchecked")
    static <T> T field(Object owner, String name) throws Exception {
        Field field = owner.getClass().getDeclaredField(name); field.setAccessible(true); return (T) field.get(owner);
    }

    static void idleMain() { shadowOf(Looper.getMainLooper()).idle(); }
}
