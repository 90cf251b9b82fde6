/*
 * Shows the preference screen from the settings resource; each edit lands in the default
 * SharedPreferences, which AppSettings watches.
 */
package com.elsalin.wind

import android.os.Bundle
import android.preference.PreferenceActivity

/** The settings screen: the five settings of res/xml/settings.xml. */
class SettingsActivity : PreferenceActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        addPreferencesFromResource(R.xml.settings)
    }
}
