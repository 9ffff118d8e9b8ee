/*
 * Runs the app against an Inverter object and checks each device job from end to end. The jobs are
 * connecting and caching the replies, the Status and Info tabs, sending settings, disconnecting
 * and searching again, retrying a dropped link, and shutting down. Each test starts through
 * launchConnected or Screen.launch, so AppTest's closeApp stops the inverter and tears the
 * activity down afterwards. The Inverter's public fields are changed and read while the app runs.
 * The assertions wait with Screen.waitFor because the app talks to the inverter from its own
 * threads.
 */
package telrivia.suninpocket.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Map;
import java.util.Set;

import app.akexorcist.bluetotohspp.library.DeviceList;
import standin.Inverter;

/**
 * The jobs that talk to the inverter, through the app as it is joined, against the stand-in.
 */
public class DeviceTest extends AppTest {

    @Test
    public void connectsToTelriviaAndCachesEachReply() throws Exception {
        launchConnected();
        assertEquals("Connected to Telrivia (92931709101234)", activity.getConnectionStatus());
        // All six replies are awaited in one poll because they are set from the app's other
        // threads; asserting before every one is set would fail at random.
        Screen.waitFor("all replies", 10000, () -> activity.getmQPI() != null && activity.getmQVFW() != null
                && activity.getmQVFW2() != null && activity.getmQPIRI() != null && activity.getmQFLAG() != null
                && activity.getmQPIWS() != null);
        assertEquals("PI30", activity.getmQPI());
        assertEquals("VERFW:00072.70", activity.getmQVFW());
        assertEquals("VERFW2:00000.31", activity.getmQVFW2());
        // The app keeps the ratings reply as sent: the Inverter's fields joined by single spaces.
        assertEquals(String.join(" ", inverter.ratings), activity.getmQPIRI());
        assertEquals("EakxyzDbjuv", activity.getmQFLAG());
        assertEquals("L", activity.getmQMOD());
        assertEquals(inverter.readings, activity.getmQPIGS());
        assertEquals(inverter.warnings, activity.getmQPIWS());
    }

    @Test
    public void unansweredQidFallsBackToQsidAndAckRepliesAreNotKept() throws Exception {
        inverter = new Inverter();
        // With no serial the QID query goes unanswered, which makes the app ask QSID instead.
        inverter.serial = null;
        activity = Screen.launch(inverter);
        Screen.waitFor("connection with QSID", 15000, () -> activity.getConnectionStatus().endsWith(")"));
        // The status shows characters 2 to 15 of the long serial, 14 characters, the same length
        // as a QID answer.
        assertEquals("Connected to Telrivia (" + inverter.longSerial.substring(2, 16) + ")", activity.getConnectionStatus());

        Screen.waitFor("mode", 5000, () -> "L".equals(activity.getmQMOD()));
        // After the mode turns to ACK, the app has 3.5 s for several polls, yet it must still hold
        // the last real mode, L.
        inverter.mode = "ACK";
        Screen.idle(3500);
        assertEquals("L", activity.getmQMOD());
    }

    @Test
    public void statusTabShowsTheReadingsAndStoresEachQpigs() throws Exception {
        launchConnected();
        // The new readings carry 0850, 00840 and mode B; the tab shows them as 850.0W and 840W.
        inverter.readings = "231.5 49.9 229.8 50.1 0920 0850 018 380 52.10 015 064 0031 0007 120.0 52.30 00000 00010111 00 00 00840 000";
        inverter.mode = "B";
        View status = Screen.showTab(activity, 0).getView();
        Screen.waitFor("readings", 10000, () -> Screen.text(status).startsWith("Battery\n850.0W"));
        assertEquals("Battery\n850.0W\n229.8V  50.1Hz\n18%\n840W\n120.0V  7.0A\n52.1V\n15A\n64%\n", Screen.text(status));
        // Picks the newest row with GGGG 850, because earlier polls stored rows with the first
        // readings too.
        assertEquals("231.5 850 840 1 1 1 0 0\n", query("SELECT BBB_B, GGGG, MMMMM, B0, B1, B4, B8, ON_SERVER FROM QPIGS"
                + " WHERE GGGG = 850 ORDER BY ID DESC LIMIT 1"));

        // leaving the app and coming back goes on showing and storing the readings
        Screen.controller.pause().stop();
        // Pausing, stopping, starting and resuming must restart the polling; the changed 0860 has
        // to appear afterwards.
        Screen.controller.start().resume();
        inverter.readings = inverter.readings.replace(" 0850 ", " 0860 ");
        Screen.waitFor("readings after coming back", 10000, () -> Screen.text(status).startsWith("Battery\n860.0W"));
    }

    @Test
    public void infoTabShowsTheRatingsAndUpdateAsksAgain() throws Exception {
        launchConnected();
        View info = Screen.showTab(activity, 4).getView();
        // Waits on three texts because the ratings and the firmware replies arrive separately; AF
        // is awaited on its own below.
        Screen.waitFor("ratings", 10000, () -> plain(info).contains("Output source priority: SBU first")
                && plain(info).contains("V 30 ") && plain(info).contains("MF 72.7 "));
        String text = plain(info);
        assertTrue(text, text.contains("Grid rating voltage: 230.0Vac\n"));
        assertTrue(text, text.contains("Charger source priority: Only solar\n"));
        assertTrue(text, text.contains("V 30 ") && text.contains("MF 72.7 "));
        Screen.waitFor("AF", 5000, () -> plain(info).contains("AF 0.31 "));

        // Changing ratings field 16 and pressing Update must change the shown priority, so Update
        // asks the inverter again instead of reusing the cached reply.
        inverter.ratings[16] = "0";
        activity.toolbar.getMenu().performIdentifierAction(R.id.action_update, 0);
        Screen.waitFor("new ratings", 10000, () -> plain(info).contains("Output source priority: Utility first"));
    }

    /** The text with no-break spaces as plain ones. */
    private static String plain(View view) {
        return Screen.text(view).replace('\u00a0', ' ');
    }

    private SettingsFragment settingsTab() throws Exception {
        // The settings list is read from configs/settings.json in the app's files directory,
        // copied in before launch; that file gives the four rows awaited below.
        File configs = new File(RuntimeEnvironment.getApplication().getFilesDir(), "configs");
        configs.mkdirs();
        Files.copy(Paths.get("stubs/hosts/standin/data/settings.json"), new File(configs, "settings.json").toPath(),
                StandardCopyOption.REPLACE_EXISTING);
        launchConnected();
        SettingsFragment settings = (SettingsFragment) Screen.showTab(activity, 3);
        Screen.waitFor("settings list", 10000, () -> settings.rvSettings.getChildCount() == 4);
        return settings;
    }

    private static String row(SettingsFragment settings, int position) {
        return Screen.text(settings.rvSettings.getChildAt(position));
    }

    private static void pick(SettingsFragment settings, int position, int item) {
        // Opens the row's chooser, clicks the item in the dialog's list, then confirms with the
        // positive button.
        settings.rvSettings.getChildAt(position).findViewById(R.id.spItems).performClick();
        ListView list = ShadowDialog.getLatestDialog().findViewById(R.id.listView);
        list.performItemClick(list.getAdapter().getView(item, null, list), item, item);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void pickedSettingIsSentAndTheListShowsItChanged() throws Exception {
        SettingsFragment settings = settingsTab();
        assertEquals("Output source priority\nWhich source feeds the load first\nSBU first\n", row(settings, 0));
        assertEquals("Charger source priority\nSent as raw bytes\nChoose\n", row(settings, 1));
        assertEquals("Buzzer\nAlarm sound\nOn\n", row(settings, 2));
        assertEquals("Overload restart\nTap to enable restart after an overload\n", row(settings, 3));

        // Picking item 1 of row 1 sends its command as raw bytes; ratings[17] turning to 2 shows
        // that the Inverter applied it.
        pick(settings, 1, 1);
        Screen.waitFor("raw command shown", 15000, () -> row(settings, 1).endsWith("Solar and utility\n"));
        assertEquals("2", inverter.ratings[17]);

        pick(settings, 2, 0);
        Screen.waitFor("flag shown", 15000, () -> row(settings, 2).endsWith("Off\n"));
        // Turning the buzzer off must clear flag a, and badFrames 0 shows that the Inverter
        // counted none of the app's frames as bad.
        assertFalse(inverter.enabledFlags.contains("a"));
        assertEquals(0, inverter.badFrames);
    }

    @Test
    public void disconnectForgetsTheDeviceSoACommandIsNotSentUntilSearchConnectsAgain() throws Exception {
        SettingsFragment settings = settingsTab();
        Menu menu = activity.toolbar.getMenu();
        assertTrue(menu.getItem(1).isVisible());
        // Disconnect must also remove device_address; the menu then shows item 0 and hides item 1.
        menu.performIdentifierAction(R.id.bluetooth_disconnect, 0);
        Screen.waitFor("disconnected", 5000, () -> !activity.isConnected());
        assertEquals("No Bluetooth connection", activity.getConnectionStatus());
        assertFalse(PreferenceManager.getDefaultSharedPreferences(activity).contains("device_address"));
        assertTrue(menu.getItem(0).isVisible());
        assertFalse(menu.getItem(1).isVisible());

        // Row 3 asks for confirmation first; once it is confirmed, the app must refuse with a
        // toast while unconnected. The idle lets the toast be posted.
        settings.rvSettings.getChildAt(3).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Screen.idle(100);
        assertEquals("Not connected: the command was not sent", ShadowToast.getTextOfLatestToast());

        // Search: the bonded devices are listed and the picked one is connected.
        menu.performIdentifierAction(R.id.action_search_bluetooth_device, 0);
        // The DeviceList activity is built from the intent the app started, its first item is
        // picked, and its result is handed back to the app the way Android would.
        ShadowActivity.IntentForResult search = shadowOf(activity).getNextStartedActivityForResult();
        DeviceList devices = Robolectric.buildActivity(DeviceList.class, search.intent).setup().get();
        ListView list = (ListView) ((ViewGroup) devices.findViewById(android.R.id.content)).getChildAt(0);
        // Each item reads the name, a newline, then the address.
        assertEquals("Telrivia\n" + Inverter.ADDRESS, list.getAdapter().getItem(0));
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        shadowOf(activity).receiveResult(search.intent, shadowOf(devices).getResultCode(), shadowOf(devices).getResultIntent());
        Screen.waitFor("connected again", 15000, () -> activity.getConnectionStatus().equals("Connected to Telrivia (92931709101234)"));
    }

    @Test
    public void droppedLinkIsRetried() throws Exception {
        launchConnected();
        // A new serial tells the reconnect apart from the first connection, because the status has
        // to show the new QID.
        inverter.serial = "92931709109999";
        long dropped = System.currentTimeMillis();
        inverter.drop();
        Screen.waitFor("link lost", 4000, () -> !activity.isConnected());
        // Timed from the drop: reaching this line in under 4 s shows that the loss was noticed
        // without blocking through the retry's 5 s pause.
        assertTrue("the main thread waits out the retry's 5 s", System.currentTimeMillis() - dropped < 4000);
        Screen.waitFor("connected again", 20000, () -> activity.isConnected()
                && activity.getConnectionStatus().equals("Connected to Telrivia (92931709109999)"));
    }

    @Test
    public void closingTheAppEndsItsThreadsAndTheLink() throws Exception {
        // Threads alive before launch are recorded so that only the threads started during the
        // test are checked.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        // with the descriptions cached, the Events tab's loader starts again once they are read
        eventsCache().getParentFile().mkdirs();
        Files.copy(Paths.get("stubs/hosts/standin/data/events.json"), eventsCache().toPath());
        launchConnected();
        Screen.idle(1500);
        // The controller drives pause, stop and destroy as Android would; 2 s are then left for
        // the threads to end.
        Screen.controller.pause().stop().destroy();
        Screen.idle(2000);
        assertFalse(activity.getBt().isServiceAvailable());
        assertFalse(activity.isConnected());
        StringBuilder running = new StringBuilder();
        // Lists each new thread whose stack still holds a frame of a telrivia class; an empty
        // result means all of the app's threads have ended.
        for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
            if (before.contains(thread.getKey()) || thread.getKey() == Thread.currentThread()) continue;
            for (StackTraceElement frame : thread.getValue())
                if (frame.getClassName().startsWith("telrivia.")) running.append(frame).append('\n');
        }
        assertEquals("", running.toString());
    }
}
