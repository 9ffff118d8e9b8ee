/*
 * Checks the app's first screen after a launcher start: the toolbar title, five tab labels, the
 * no-connection status, three menu items and which of them show, and that the settings item opens
 * SettingsActivity with its five preferences. A second test starts with Bluetooth off and expects
 * a request to enable it.
 */
package telrivia.suninpocket.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.preference.PreferenceFragment;
import android.view.Menu;

import org.junit.Test;
import org.robolectric.Robolectric;

public class StartTest extends AppTest {

    @Test
    public void startsWithToolbarTabsAndMenuAndOpensPreferences() throws Exception {
        activity = Screen.launch();

        assertEquals("Sun in Pocket", activity.toolbar.getTitle().toString());
        assertEquals("Status\nCharts\nEvents\nSettings\nInfo\n", Screen.text(activity.tabs));
        // No inverter is paired in this test, so the app has nothing to connect to.
        assertEquals("No Bluetooth connection", activity.getConnectionStatus());

        Menu menu = activity.toolbar.getMenu();
        assertEquals(3, menu.size());
        assertEquals(R.id.action_search_bluetooth_device, menu.getItem(0).getItemId());
        assertEquals(R.id.bluetooth_disconnect, menu.getItem(1).getItemId());
        assertEquals(R.id.action_settings, menu.getItem(2).getItemId());
        assertTrue(menu.getItem(0).isVisible());
        // Search is shown and disconnect is hidden while there is no link.
        assertFalse(menu.getItem(1).isVisible());

        activity.onOptionsItemSelected(menu.getItem(2));
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), next.getComponent().getClassName());
        // The recorded intent is only captured, so the activity is built from it here.
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, next).setup().get();
        PreferenceFragment preferences = (PreferenceFragment) settings.getFragmentManager().findFragmentById(android.R.id.content);
        for (String key : new String[]{"csvExportEnable", "csvSaveInterval", "serverExportEnable", "qsid", "updateConfigFiles"})
            assertNotNull(key, preferences.findPreference(key));
    }

    @Test
    public void asksToEnableBluetoothWhenItIsOff() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        // Built directly rather than through Screen.launch, which would switch Bluetooth back on.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(activity).getNextStartedActivity().getAction());
    }
}
