package app.velo.player;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;



import app.velo.stubs.DirectoryStub;
import app.velo.stubs.PortalStub;

import java.io.FileOutputStream;
import java.time.Duration;
import java.util.function.Predicate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: runs the stand-ins from stubs/ and launches Velo under Robolectric through its
 * launcher intent, as Android would; prints the texts on screen and writes screenshots to target/.
 * Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    @Test public void run() throws Exception {
        try (PortalStub portal = PortalStub.start(); DirectoryStub directory = DirectoryStub.start(portal.base())) {
            System.setProperty("velo.directory", directory.root());
            System.out.println("Portal stand-in: " + portal.base() + "\nDirectory stand-in: " + directory.root());
            ActivityController<? extends Activity> app = launch();
            show(app.get(), "first screen", "target/velo-start.png");
            app.start().postCreate(null).resume().visible();
            settle(app.get(), screen -> screen.contains("Apparaatcode: ") && !screen.contains("…  |"), 10000);
            show(app.get(), "settled", "target/velo-settled.png");
            app.pause().stop().destroy();
        }
    }

    /** Resolves the launcher intent through the package manager and starts what it names. */
    @SuppressWarnings("unchecked")
    static ActivityController<? extends Activity> launch() throws Exception {
        String name = RuntimeEnvironment.getApplication().getPackageName();
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(name);
        ResolveInfo found = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(intent, 0).get(0);
        intent.setClassName(name, found.activityInfo.name).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return Robolectric.buildActivity((Class<? extends Activity>) Class.forName(found.activityInfo.name), intent).create();
    }

    /** Lets the app run (main looper and its worker threads) until the screen passes the check. */
    static boolean settle(Activity activity, Predicate<String> check, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            if (check.test(texts(activity))) return true;
            Thread.sleep(20);
        }
        return false;
    }

    /** The texts of the visible views, top to bottom, joined by " | ". */
    static String texts(Activity activity) {
        StringBuilder out = new StringBuilder(); collect(activity.getWindow().getDecorView(), out); return out.toString();
    }

    private static void collect(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) out.append(((TextView) view).getText()).append("  |  ");
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), out);
    }

    private static void show(Activity activity, String label, String file) throws Exception {
        View root = activity.getWindow().getDecorView();
        // Before the window is shown the decor view has no size yet: it gets the display's.
        android.util.DisplayMetrics display = activity.getResources().getDisplayMetrics();
        root.measure(View.MeasureSpec.makeMeasureSpec(display.widthPixels, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(display.heightPixels, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, root.getMeasuredWidth(), root.getMeasuredHeight());
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) { bitmap.compress(Bitmap.CompressFormat.PNG, 100, out); }
        System.out.println("== " + label + " (" + file + ")\n" + texts(activity).replace("  |  ", "\n"));
    }
}
