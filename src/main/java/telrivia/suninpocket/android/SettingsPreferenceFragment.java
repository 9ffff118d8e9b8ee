/*
 * Shows the general preferences and turns the "updateConfigFiles" entry into an action. A tap
 * stores true under that same key in the default shared preferences. It then finishes the hosting
 * activity, and the click counts as handled.
 */
package telrivia.suninpocket.android;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;

/**
 * A helper fragment class.
 *
 */
public class SettingsPreferenceFragment extends PreferenceFragment {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		addPreferencesFromResource(R.xml.pref_general);
		// pref_general must define this key, or findPreference returns null and the next line
		// throws.
		Preference updateConfigFiles = findPreference("updateConfigFiles");
		updateConfigFiles.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				// Выставляем событие обновления списков настроек и мнемосхемы
				SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
				SharedPreferences.Editor editor = sharedPreferences.edit();
				editor.putBoolean("updateConfigFiles", true);
				// apply writes the flag in the background, so finishing right after does not wait
				// for the disk.
				editor.apply();
				getActivity().finish();
				return true;
			}
		});
	}
}
