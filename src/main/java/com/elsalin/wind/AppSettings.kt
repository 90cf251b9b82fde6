/*
 * Builds one process-wide reader of the wallpaper's preferences on first use. Each setting method
 * returns a Setting whose get reads the stored value again on every call, so a caller can keep it
 * and still see later edits. The change listener registered at construction only raises the shared
 * reloadRequested flag.
 */
package com.elsalin.wind

import android.content.Context
import android.content.SharedPreferences
import android.preference.PreferenceManager

/** The wallpaper's five settings, read from the default SharedPreferences that SettingsActivity writes. */
class AppSettings private constructor(context: Context) {
    private val prefs = PreferenceManager.getDefaultSharedPreferences(context)
    private var loadTime = 0L

    // Kept in a field: SharedPreferences holds its listeners only weakly.
    private val listener = SharedPreferences.OnSharedPreferenceChangeListener { _, _ -> reloadRequested = true }

    init {
        prefs.registerOnSharedPreferenceChangeListener(listener)
    }

    fun interface Setting<T> {
        fun get(): T
    }

    // Defaults agree with res/xml/settings.xml.
    fun tapSetting() = Setting { prefs.getBoolean("tap", true) }

    /**
     * The value is stored as a string and parsed on each get, so stored text that is not an
     * integer throws NumberFormatException.
     */
    fun backgroundSetting() = Setting { prefs.getString("background", "0")!!.toInt() }

    fun birdsSetting() = Setting { prefs.getBoolean("birds", true) }

    fun batterySetting() = Setting { prefs.getBoolean("battery", false) }

    fun turbineSetting() = Setting { prefs.getString("turbine", "1.0")!!.toFloat() }

    fun setLoadTime(ms: Long) {
        loadTime = ms
    }

    companion object {
        /** Set by any settings change; the wallpaper reloads on its next frame and clears it. */
        @Volatile
        var reloadRequested = false
        private var instance: AppSettings? = null

        /**
         * Synchronized so that two first calls at the same moment build only one instance, which
         * keeps the application context rather than the caller's.
         */
        @Synchronized
        fun getInstance(context: Context): AppSettings =
            instance ?: AppSettings(context.applicationContext).also { instance = it }
    }
}
