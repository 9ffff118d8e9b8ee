package telrivia.suninpocket.android;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import standin.Inverter;

/**
 * Starts the app with the inverter stand-in paired, as the start command does.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public abstract class AppTest {

    protected Inverter inverter;
    protected MainActivity activity;

    protected MainActivity launchConnected() throws Exception {
        inverter = new Inverter();
        activity = Screen.launch(inverter);
        Screen.waitFor("connection with QID", 15000, () -> activity.getConnectionStatus().endsWith(")"));
        return activity;
    }

    /** A poll loop left spinning without a connection would slow every later test. */
    @After
    public void stopPollingWhenDisconnected() {
        if (activity != null && !activity.isConnected()) activity.interruptThread();
    }

    protected static String query(String sql, String... args) {
        SQLiteDatabase db = new DBHelper(org.robolectric.RuntimeEnvironment.getApplication()).getReadableDatabase();
        try (Cursor cursor = db.rawQuery(sql, args)) {
            StringBuilder rows = new StringBuilder();
            while (cursor.moveToNext()) {
                for (int i = 0; i < cursor.getColumnCount(); i++) rows.append(i > 0 ? " " : "").append(cursor.getString(i));
                rows.append('\n');
            }
            return rows.toString();
        }
    }
}
