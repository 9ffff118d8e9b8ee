/*
 * Shows SettingsPreferenceFragment as the activity's whole content by replacing what
 * android.R.id.content holds.
 */
package telrivia.suninpocket.android;

import android.app.Activity;
import android.os.Bundle;

/**
 * The preferences screen.
 */
public class SettingsActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getFragmentManager().beginTransaction()
				.replace(android.R.id.content, new SettingsPreferenceFragment())
				.commit();
	}
}
