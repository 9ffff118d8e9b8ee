/*
 * Fills the app's database with EVENTS and QPIGS rows at times relative to now, launches the app,
 * and checks what the Events and Charts tabs show and what the CSV export writes. Times are epoch
 * seconds throughout, and the helpers format them with Tools so the expected texts follow the
 * app's own formatting. One date-picking helper drives the two-step dialog for both tabs. The
 * Back, Next and Reset buttons are checked to step or reset the picked time by the chart's period.
 */
package telrivia.suninpocket.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.DatePicker;
import android.widget.Spinner;
import android.widget.TimePicker;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.data.Entry;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * The jobs on stored history: the Events and Charts tabs and the CSV export.
 */
public class HistoryTest extends AppTest {

    private static File documents() {
        return new File(Environment.getExternalStorageDirectory(), "Documents/PocketSun");
    }

    /**
     * Writes straight into EVENTS through DBHelper, so the rows exist before the app starts and
     * are read as history.
     */
    private static void insertEvent(long date, String code) {
        ContentValues row = new ContentValues();
        row.put("DATE", date);
        row.put("CODE", code);
        new DBHelper(RuntimeEnvironment.getApplication()).getWritableDatabase().insert("EVENTS", null, row);
    }

    /**
     * Formats seconds as the Events list shows a date, through the app's Tools, so the expected
     * text uses the same pattern and zone.
     */
    private static String shown(long seconds) {
        return new Tools().getDateTimeGMTFromMilliseconds(seconds * 1000);
    }

    /** Picks the date and time of the given second (to the minute) in the tab's two-step dialog. */
    private static void pickDate(View tab, long seconds) {
        // Calendar uses the default zone, so the pickers get the local fields of that second; the
        // seconds themselves are dropped, because the time picker holds only hour and minute.
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(seconds * 1000);
        tab.findViewById(R.id.btnDateTimePicker).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((DatePicker) dialog.findViewById(R.id.datePicker1)).updateDate(calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
        // The same OK button confirms first the date and then the time; the dialog moves from one
        // picker to the other in between.
        dialog.findViewById(R.id.btnOK).performClick();
        TimePicker time = dialog.findViewById(R.id.timePicker1);
        time.setHour(calendar.get(Calendar.HOUR_OF_DAY));
        time.setMinute(calendar.get(Calendar.MINUTE));
        dialog.findViewById(R.id.btnOK).performClick();
    }

    private static String button(View tab) {
        return Screen.text(tab.findViewById(R.id.btnDateTimePicker)).trim();
    }

    private View eventsTab(long now) throws Exception {
        // Three events: one three days old, outside the last hour, and two inside it; 11 and 10
        // have cached descriptions and 77 has none, so it shows Unknown.
        insertEvent(now - 3 * 86400, "11");
        insertEvent(now - 600, "10");
        insertEvent(now - 300, "77");
        documents().mkdirs();
        // With the descriptions already cached, the tab can describe events without asking the
        // server.
        Files.copy(Paths.get("stubs/hosts/standin/data/events.json"), eventsCache().toPath());
        launchConnected();
        View tab = Screen.showTab(activity, 2).getView();
        Screen.waitFor("events with descriptions", 10000, () -> Screen.text(tab).contains("Battery low"));
        return tab;
    }

    @Test
    public void eventsOfTheLastHourAndOfAPickedDateAreListedWithTheirDescriptions() throws Exception {
        long now = new Date().getTime() / 1000;
        View tab = eventsTab(now);
        View list = tab.findViewById(R.id.rvEvents);
        // Newest first: 77 at now-300, then 10 at now-600; the three-day-old event is left out.
        assertEquals(shown(now - 300) + "\n77\nUnknown\n" + shown(now - 600) + "\n10\nBattery low\n", Screen.text(list));

        // 600 s before the old event, so the hour that starts at the picked minute includes it.
        long picked = now - 3 * 86400 - 600;
        pickDate(tab, picked);
        Screen.waitFor("older event", 10000, () -> Screen.text(list).equals(shown(now - 3 * 86400) + "\n11\nBattery open\n"));
        String pickedText = button(tab);

        tab.findViewById(R.id.btnNextDate).performClick();
        Screen.waitFor("next hour", 10000, () -> Screen.text(list).isEmpty());
        // Next moves the picked time, cut to the minute, one hour on: a pick at 10:03:20 shows
        // 11:03.
        assertEquals(new Tools().getDateTimeWithoutSecondsGMTFromMilliseconds((picked / 60 * 60 + 3600) * 1000), button(tab));
        tab.findViewById(R.id.btnBackDate).performClick();
        Screen.waitFor("back", 10000, () -> Screen.text(list).contains("Battery open"));
        assertEquals(pickedText, button(tab));

        // Reset returns to the last hour, where the event with code 10 and its description show
        // again.
        tab.findViewById(R.id.btnResetDate).performClick();
        Screen.waitFor("last hour again", 10000, () -> Screen.text(list).contains("Battery low"));
    }

    @Test
    public void tappedEventShowsItsDescription() throws Exception {
        View tab = eventsTab(new Date().getTime() / 1000);
        RecyclerView list = tab.findViewById(R.id.rvEvents);
        // Child 1 is the event with code 10, because children are listed newest first.
        list.getChildAt(1).performClick();
        AlertDialog details = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Details", shadowOf(details).getTitle().toString());
        assertEquals("The battery voltage is low.", shadowOf(details).getMessage().toString());
    }

    private static List<Entry> entries(View tab, int chart, int set) {
        return ((LineChart) tab.findViewById(chart)).getData().getDataSetByIndex(set).getEntries();
    }

    @Test
    public void chartsAndEnergyBarsShowTheStoredRowsOfTheLastHour() throws Exception {
        long now = new Date().getTime() / 1000;
        // 119 rows 30 s apart cover now-3590 to now-50, one row per 30 s bucket of the last hour.
        for (int i = 0; i < 119; i++) insertQpigs(now - 3590 + 30L * i, 230.0, 1000, 500);
        // the oldest bucket, and the newest, which the first live pass appends after the history
        insertQpigs(now - 3620, 230.0, 1000, 500);
        insertQpigs(now - 3610, 230.0, 1000, 500);
        // The two newest rows hold 240 and GGGG 0, so only the appended entry 120 reads 240.
        insertQpigs(now - 20, 240.0, 0, 0);
        insertQpigs(now - 10, 240.0, 0, 0);
        activity = Screen.launch();
        View tab = Screen.showTab(activity, 1).getView();
        // Waits for 121 entries, 120 buckets of history plus the one appended; after a 500 ms idle
        // the count must still be exactly 121.
        Screen.waitFor("charts", 10000, () -> entries(tab, R.id.lineChart1, 0).size() >= 121);
        Screen.idle(500);
        assertEquals(121, entries(tab, R.id.lineChart1, 0).size());
        assertEquals(240f, entries(tab, R.id.lineChart1, 0).get(120).getVal(), 0.01);
        int full = 0;
        for (Entry entry : entries(tab, R.id.lineChart1, 2)) if (entry.getVal() == 1000) full++;
        // Not all 119 rows must show, because where now falls against the bucket edges can leave a
        // few buckets without a row.
        assertTrue("buckets with rows: " + full, full >= 115);
        assertEquals(230f, entries(tab, R.id.lineChart1, 0).get(60).getVal(), 0.01);
        // lineChart2 reads 26.5, the JJ_JJ value that every inserted row holds.
        assertEquals(26.5f, entries(tab, R.id.lineChart2, 0).get(60).getVal(), 0.01);

        BarChart bars = tab.findViewById(R.id.barChart1);
        Screen.waitFor("energy", 10000, () -> bars.getData() != null && bars.getData().getDataSets().size() == 2);
        // 119 rows of 1000 W and 500 W, each standing for 2 s: 119000 / 1800000 and 59500 / 1800000 kWh.
        assertEquals(0.066f, bars.getData().getDataSetByIndex(0).getEntries().get(0).getVal(), 0);
        assertEquals(0.033f, bars.getData().getDataSetByIndex(1).getEntries().get(0).getVal(), 0);
    }

    @Test
    public void archiveBucketsExcludeTheirEdgesAndBackAndNextStepByThePeriod() throws Exception {
        // The current minute one day back, so the archive hour starts on a minute boundary.
        long picked = new Date().getTime() / 1000 / 60 * 60 - 86400;
        // Rows at +15, +30 and +45: with 30 s buckets that exclude their edges, the row at +30
        // falls in neither bucket, so bucket 0 reads 100 and bucket 1 reads 300.
        insertQpigs(picked + 15, 230.0, 100, 0);
        insertQpigs(picked + 30, 230.0, 900, 0);
        insertQpigs(picked + 45, 230.0, 300, 0);
        activity = Screen.launch();
        View tab = Screen.showTab(activity, 1).getView();
        pickDate(tab, picked);
        // llDate becoming visible marks that the tab has switched to the archive view of the
        // picked time.
        Screen.waitFor("archive", 10000, () -> tab.findViewById(R.id.llDate).getVisibility() == View.VISIBLE);
        assertEquals(120, entries(tab, R.id.lineChart1, 2).size());
        assertEquals(100f, entries(tab, R.id.lineChart1, 2).get(0).getVal(), 0);
        assertEquals(300f, entries(tab, R.id.lineChart1, 2).get(1).getVal(), 0);

        Tools tools = new Tools();
        tab.findViewById(R.id.btnNextDate).performClick();
        assertEquals(tools.getDateTimeWithoutSecondsGMTFromMilliseconds((picked + 3600) * 1000), button(tab));
        ((Spinner) tab.findViewById(R.id.spChart1)).setSelection(1);
        Screen.waitFor("day period", 10000, () -> entries(tab, R.id.lineChart1, 2).size() == 120);
        Screen.idle(1000);
        tab.findViewById(R.id.btnBackDate).performClick();
        // Next then Back gives picked+3600-86400: the second step already follows the day period.
        assertEquals(tools.getDateTimeWithoutSecondsGMTFromMilliseconds((picked + 3600 - 86400) * 1000), button(tab));
    }

    private static File csvFile(long seconds) {
        // One file per day: its name is the day of the rows it holds, then the QID.
        return new File(documents(), new Tools().getDateGMTFromMilliseconds(seconds * 1000) + "_" + QID + ".csv");
    }

    private static List<String> csv(long seconds) throws Exception {
        return Files.readAllLines(csvFile(seconds).toPath(), StandardCharsets.UTF_8);
    }

    /**
     * Twelve columns separated by semicolons; the last one holds B0 to B10 as eleven digits.
     */
    private static final String HEADER = "hh:mm:ss;UIN;FIN;UOUT;FOUT;LVA;LW;UBAT;CCBAT;DCBAT;PPV;STAT";

    private static String line(long seconds, int gggg) {
        // The expected line uses insertQpigs' fixed values in the export's formatting: a trailing
        // .0 is dropped, as 230.0 becomes 230, while 26.5 keeps its decimal.
        return new Tools().getTimeGMTFromMilliseconds(seconds * 1000) + ";230;50;230;50;460;" + gggg + ";26.5;12;0;200;01010101010";
    }

    @Test
    public void csvExportWritesADailyFileWithItsHeaderAndThenAppendsOnlyNewRows() throws Exception {
        // A fixed noon rather than now, so the day file to read is known in advance.
        long noon = new Tools().getMillisecondsFromString("05-03-2026 12:00", "dd-MM-yyyy HH:mm") / 1000;
        insertQpigs(noon, 230.0, 400, 200);
        insertQpigs(noon + 2, 230.0, 401, 200);
        activity = Screen.launch();
        ChartsFragment charts = (ChartsFragment) Screen.showTab(activity, 1);
        charts.getDatatoCSV("QPIGS", QID);
        insertQpigs(noon + 4, 230.0, 402, 200);
        // The second pass, run after one more row is inserted, must append only that row, with no
        // second header and no repeat of the first two rows.
        charts.getDatatoCSV("QPIGS", QID);
        assertEquals(List.of(HEADER, line(noon, 400), line(noon + 2, 401), line(noon + 4, 402)), csv(noon));
    }

    @Test
    public void csvRowsOverMidnightGoToTwoFilesWithNoneLostWhenTheFirstDayFails() throws Exception {
        long midnight = new Tools().getMillisecondsFromString("11-03-2026 00:00", "dd-MM-yyyy HH:mm") / 1000;
        insertQpigs(midnight - 120, 230.0, 400, 200);
        insertQpigs(midnight - 60, 230.0, 401, 200);
        insertQpigs(midnight, 230.0, 402, 200);
        insertQpigs(midnight + 60, 230.0, 403, 200);
        activity = Screen.launch();
        ChartsFragment charts = (ChartsFragment) Screen.showTab(activity, 1);
        // a folder in its file's place makes the first day's write fail once
        csvFile(midnight - 60).mkdirs();
        charts.getDatatoCSV("QPIGS", QID);
        // Once the folder is gone, the second pass must still write the first day's two rows, so
        // rows of a day that failed are not counted as exported.
        csvFile(midnight - 60).delete();
        charts.getDatatoCSV("QPIGS", QID);
        assertEquals(List.of(HEADER, line(midnight - 120, 400), line(midnight - 60, 401)), csv(midnight - 60));
        // Rows at midnight and later go to the next day's file.
        assertEquals(List.of(HEADER, line(midnight, 402), line(midnight + 60, 403)), csv(midnight));
    }

    @Test
    public void csvPassWithoutQidIsLogged() throws Exception {
        // An interval of 1 runs the export pass soon after launch; Screen.launch gets no Inverter,
        // so no QID is known and the pass logs QID null.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("csvSaveInterval", "1").commit();
        activity = Screen.launch();
        File log = new File(documents(), "csv_log.txt");
        Screen.waitFor("csv log", 5000, log::exists);
        assertTrue(new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8).startsWith("QID null"));
    }
}
