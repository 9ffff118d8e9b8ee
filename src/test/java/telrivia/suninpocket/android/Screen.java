package telrivia.suninpocket.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import standin.Inverter;

/**
 * Starts the app as Android does and reads its screen: shared by the start command and the tests.
 */
public final class Screen {

    /** The last launched activity's lifecycle. */
    public static ActivityController<? extends Activity> controller;

    private Screen() {
    }

    /**
     * As launch(), then, once the app has settled, lets its connect through to the inverter: the
     * app matches replies to its queries by timing alone, so they must not wait on its start-up.
     */
    public static MainActivity launch(Inverter inverter) throws ClassNotFoundException {
        MainActivity activity = launch();
        idle(1500);
        inverter.accept();
        return activity;
    }

    /** Bluetooth on, then MainActivity from the package's launcher intent, created, started and resumed. */
    public static MainActivity launch() throws ClassNotFoundException {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        Context context = RuntimeEnvironment.getApplication();
        Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<? extends Activity> type = Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class);
        controller = Robolectric.buildActivity(type, launcher).setup();
        MainActivity activity = (MainActivity) controller.get();
        idle(300);
        return activity;
    }

    /** Lets the app's threads run for the given time, handing the main looper's messages on. */
    public static void idle(long millis) {
        long end = System.currentTimeMillis() + millis;
        do {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        } while (System.currentTimeMillis() < end);
    }

    /** Idles until the condition holds; fails after the timeout. */
    public static void waitFor(String what, long timeoutMillis, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
            idle(50);
        }
    }

    /** Shows the tab and returns its fragment. */
    public static Fragment showTab(MainActivity activity, int position) {
        activity.pager.setCurrentItem(position, false);
        idle(100);
        return currentTab(activity);
    }

    /** The fragment of the tab shown now. */
    public static Fragment currentTab(MainActivity activity) {
        return (Fragment) activity.adapter.instantiateItem(activity.pager, activity.pager.getCurrentItem());
    }

    /** The shown text of every visible TextView under the view, one per line. */
    public static String text(View view) {
        StringBuilder text = new StringBuilder();
        collect(view, text);
        return text.toString();
    }

    private static void collect(View view, StringBuilder text) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            text.append(((TextView) view).getText()).append('\n');
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                collect(((ViewGroup) view).getChildAt(i), text);
    }

    /** Draws the activity's window into a PNG file. */
    public static void png(Activity activity, File file) throws IOException {
        View decor = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
