package telrivia.suninpocket.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.preference.PreferenceFragment;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import standin.WebServer;

/**
 * The jobs that talk to the web server, through the app as it is joined, against the stand-in.
 */
public class ServerTest extends AppTest {

    /**
     * One view with two items, so the Settings tab shows one row while this cached list is in use
     * and four once the served list replaces it.
     */
    private static final String OLD_SETTINGS = "[{\"ViewName\": \"Old\", \"ResponseNumber\": 17, \"Items\": ["
            + "{\"Title\": \"Utility first\", \"Value\": \"0\", \"Cmd\": \"POP00\"}, {\"Title\": \"SBU first\", \"Value\": \"2\", \"Cmd\": \"POP02\"}]}]";
    private static final String OLD_EVENTS = "[{\"Code\": \"99\", \"Title\": \"Old\", \"Status\": 0, \"Positions\": [31]}]";

    /**
     * A new root for each test, so one test's server data never reaches the next.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private WebServer server;

    @Before
    public void startServer() throws Exception {
        server = new WebServer(folder.getRoot());
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private static File settingsFile() {
        return new File(RuntimeEnvironment.getApplication().getFilesDir(), "configs/settings.json");
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    private static void write(File file, String text) throws Exception {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * The server's file of that name for device QID, read as UTF-8, so the test can compare it
     * with the app's copy.
     */
    private String served(String name) throws Exception {
        return read(new File(server.device(QID), name));
    }

    /**
     * Shows the Settings tab (position 3) on each call and counts the list's child views; the
     * tests use 1 for the cached list and 4 for the downloaded one.
     */
    private int settingsRows() {
        return ((SettingsFragment) Screen.showTab(activity, 3)).rvSettings.getChildCount();
    }

    @Test
    public void eventDescriptionsAreDownloadedAndCached() throws Exception {
        // Deleting the cache first makes its existence a sign of a new download.
        eventsCache().delete();
        launchConnected();
        Screen.waitFor("cached descriptions", 10000, () -> eventsCache().exists());
        assertEquals(served("events.json"), read(eventsCache()));
    }

    @Test
    public void settingsListIsDownloadedIntoTheConfigs() throws Exception {
        launchConnected();
        Screen.waitFor("downloaded settings", 10000, () -> settingsRows() == 4);
        assertEquals(served("settings.json"), read(settingsFile()));
    }

    @Test
    public void warningIsStoredAsAnEventAndExported() throws Exception {
        launchConnected();
        Screen.waitFor("cached descriptions", 10000, () -> eventsCache().exists());
        Screen.idle(1500);
        // Sets the bits at positions 10 and 11 (counting from zero); the app should store them as
        // event codes 10 and 11 and export them as "Battery low" and "Battery open".
        inverter.warnings = "00000000001100000000000000000000";
        Screen.waitFor("event rows", 10000, () -> query("SELECT CODE FROM EVENTS").equals("10\n11\n"));
        File exports = new File(server.device(QID), "events.txt");
        Screen.waitFor("exported events", 10000, () -> exports.exists());
        assertTrue(read(exports), read(exports).endsWith(";0#10#Battery low;0#11#Battery open\n"));
    }

    /**
     * Rows at from, from + step, from + 2·step and so on; the 111.1 is what sentRows filters on,
     * so only these rows are counted.
     */
    private static void insertRows(long from, int count, int step) {
        for (int i = 0; i < count; i++) insertQpigs(from + (long) i * step, 111.1, 500 + i, 200);
    }

    private static String sentRows() {
        // The query result comes back one row per line, so a count of three reads "3\n".
        return query("SELECT COUNT(*) FROM QPIGS WHERE BBB_B = 111.1 AND ON_SERVER = 1");
    }

    /**
     * Takes the first declared method with that name, whatever its parameters, and looks only at
     * the object's own class, not its superclasses.
     */
    private static Object call(Object target, String name, Object... args) throws Exception {
        for (Method method : target.getClass().getDeclaredMethods()) {
            if (method.getName().equals(name)) {
                method.setAccessible(true);
                return method.invoke(target, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    @Test
    public void chartsExportSendsTheLastTenMinutesAndMarksThemOnlyOnOk() throws Exception {
        activity = Screen.launch();
        activity.mQID = QID;
        // Three rows at 300, 200 and 100 seconds ago, all inside the last ten minutes.
        insertRows(new Date().getTime() / 1000 - 300, 3, 100);
        ChartsFragment charts = (ChartsFragment) Screen.showTab(activity, 1);
        Field columns = ChartsFragment.class.getDeclaredField("exportColumns");
        columns.setAccessible(true);

        // With the server stopped the upload fails, and none of the rows may be marked as sent.
        server.stop();
        call(charts, "exportDataToServer", columns.get(charts), "QPIGS");
        Screen.idle(1500);
        assertEquals("0\n", sentRows());

        // A new server on the same folder; this time all three rows must be marked.
        server = new WebServer(folder.getRoot());
        call(charts, "exportDataToServer", columns.get(charts), "QPIGS");
        Screen.waitFor("rows marked", 10000, () -> sentRows().equals("3\n"));
        String line = read(new File(server.device(QID), "qpigs.txt")).trim();
        // One line with ten values after its first field.
        assertEquals(line, 10, line.split(";").length - 1);
    }

    @Test
    public void deferredUploadSendsEachTenMinuteWindowAndMarksItsRows() throws Exception {
        activity = Screen.launch();
        activity.mQID = QID;
        // Thirty rows one minute apart, from 7200 to 5460 seconds ago: thirty minutes, so three
        // ten-minute windows.
        insertRows(new Date().getTime() / 1000 - 7200, 30, 60);
        List<?> unsent = (List<?>) call(activity, "checkLocalData");
        // a locale with a decimal comma: a minute's averages such as 500.5 W must keep their point
        Locale locale = Locale.getDefault();
        Locale.setDefault(Locale.GERMANY);
        try {
            call(activity, "sendDefferedData", unsent);
            Screen.waitFor("rows marked", 20000, () -> sentRows().equals("30\n"));
        } finally {
            // Restored in finally, so a failed wait doesn't leave the German locale set for later
            // tests.
            Locale.setDefault(locale);
        }
        String[] windows = read(new File(server.device(QID), "qpigs.txt")).split("\n");
        assertEquals(3, windows.length);
        for (String window : windows) {
            String[] minutes = window.split(";");
            assertEquals(window, 11, minutes.length);
            // A head plus ten minutes per window, and eleven comma-separated fields per minute; a
            // decimal comma would add fields and break these counts.
            for (int i = 1; i < minutes.length; i++) assertEquals(minutes[i], 11, minutes[i].split(",").length);
        }
    }

    /** Taps "update configuration files" in the preferences and comes back to the app. */
    private void updateConfigFiles() {
        activity.toolbar.getMenu().performIdentifierAction(R.id.action_settings, 0);
        // Robolectric only records the started intent, so the test builds SettingsActivity from it
        // itself.
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class,
                shadowOf(activity).getNextStartedActivity()).setup().get();
        PreferenceFragment preferences = (PreferenceFragment) settings.getFragmentManager().findFragmentById(android.R.id.content);
        preferences.findPreference("updateConfigFiles").getOnPreferenceClickListener()
                .onPreferenceClick(preferences.findPreference("updateConfigFiles"));
        assertTrue(settings.isFinishing());
        // Pausing and resuming MainActivity runs the lifecycle it goes through when the settings
        // screen closes.
        Screen.controller.pause().resume();
    }

    private void launchWithCachedLists() throws Exception {
        // Both old lists are written before the launch, so the app starts from them; one settings
        // row shows they were loaded.
        write(eventsCache(), OLD_EVENTS);
        write(settingsFile(), OLD_SETTINGS);
        launchConnected();
        Screen.waitFor("cached settings", 10000, () -> settingsRows() == 1);
    }

    @Test
    public void updateConfigFilesFetchesBothListsAgain() throws Exception {
        launchWithCachedLists();
        updateConfigFiles();
        Screen.waitFor("downloaded settings", 15000, () -> settingsRows() == 4);
        assertEquals(served("settings.json"), read(settingsFile()));
        assertEquals(served("events.json"), read(eventsCache()));
    }

    @Test
    public void badRequestAndEmptyReplyKeepTheCachedLists() throws Exception {
        // No events file gives a failed request and an empty settings file gives an empty reply;
        // six seconds later both cached lists must be unchanged.
        new File(server.device(QID), "events.json").delete();
        write(new File(server.device(QID), "settings.json"), "");
        launchWithCachedLists();
        updateConfigFiles();
        Screen.idle(6000);
        assertEquals(1, settingsRows());
        assertEquals(OLD_SETTINGS, read(settingsFile()));
        assertEquals(OLD_EVENTS, read(eventsCache()));
    }

    @Test
    public void errorPageReplyAndEmptyCachedSettingsLeaveTheAppRunning() throws Exception {
        eventsCache().delete();
        // An HTML page in place of the events list, with an empty cached settings file: no cache
        // may be written, and the link must stay up.
        write(new File(server.device(QID), "events.json"), "<html><body>Internal Server Error</body></html>");
        write(settingsFile(), "");
        launchConnected();
        SettingsFragment settings = (SettingsFragment) Screen.showTab(activity, 3);
        Screen.waitFor("settings info", 10000, () -> settings.getView().findViewById(R.id.tvInfo).getVisibility() == View.VISIBLE);
        Screen.idle(3000);
        assertFalse(eventsCache().exists());
        assertTrue(activity.isConnected());
    }
}
