package telrivia.suninpocket.android;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;

import standin.Inverter;

/**
 * Starts the app with the inverter stand-in paired, as the start command does.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public abstract class AppTest {

    /** The serial number the inverter stand-in answers to QID. */
    protected static final String QID = "92931709101234";

    protected Inverter inverter;
    protected MainActivity activity;

    protected MainActivity launchConnected() throws Exception {
        inverter = new Inverter();
        activity = Screen.launch(inverter);
        Screen.waitFor("connection with QID", 15000, () -> activity.getConnectionStatus().endsWith(")"));
        return activity;
    }

    /**
     * Closes the app as Android does, so that none of its threads runs on into a later test; the
     * inverter is switched off first, so that it does not wait for another connect.
     */
    @After
    public void closeApp() {
        if (inverter != null) inverter.stop();
        if (activity == null) return;
        if (Screen.controller != null && Screen.controller.get() == activity && !activity.isDestroyed())
            Screen.controller.pause().stop().destroy();
        else
            activity.interruptThread();
    }

    /** The app's cached event descriptions. */
    protected static File eventsCache() {
        return new File(Environment.getExternalStorageDirectory(), "Documents/PocketSun/events_descriptions.json");
    }

    /** Stores a QPIGS row as parseQPIGS would, with the given date, BBB_B, GGGG and MMMMM. */
    protected static void insertQpigs(long date, double bbb_b, int gggg, int mmmmm) {
        ContentValues row = new ContentValues();
        String[] columns = {"CC_C", "DDD_D", "EE_E", "FFFF", "HHH", "III", "JJ_JJ", "KKK", "OOO", "TTTT", "EEEE", "UUU_U", "WW_WW", "PPPPP"};
        String[] values = {"50.0", "230.0", "50.0", "460", "10", "380", "26.5", "12", "85", "30", "5", "54.2", "26.45", "0"};
        for (int i = 0; i < columns.length; i++) row.put(columns[i], values[i]);
        for (int i = 0; i <= 10; i++) row.put("B" + i, i % 2);
        row.put("DATE", date);
        row.put("BBB_B", bbb_b);
        row.put("GGGG", gggg);
        row.put("MMMMM", mmmmm);
        row.put("ON_SERVER", 0);
        new DBHelper(RuntimeEnvironment.getApplication()).getWritableDatabase().insert("QPIGS", null, row);
    }

    protected static String query(String sql, String... args) {
        SQLiteDatabase db = new DBHelper(RuntimeEnvironment.getApplication()).getReadableDatabase();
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
