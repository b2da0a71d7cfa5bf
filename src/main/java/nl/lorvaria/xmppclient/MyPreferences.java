package nl.lorvaria.xmppclient;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/** The check boxes that MasterView reads from the default shared preferences. */
public class MyPreferences extends PreferenceActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);
	}
}
