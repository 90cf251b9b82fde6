/*
 * Starts the settings activity only for the first pointer, only once the time set by
 * setNextAllowedTime has passed, and only if the lift is within the system touch slop of
 * lastPosition on both axes.
 */
package com.elsalin.wind

import android.content.Context
import android.content.Intent
import android.os.SystemClock
import android.view.ViewConfiguration
import kotlin.math.abs

/** Opens the settings screen for a tap: a touch that comes up where it went down. */
class SettingsTapDetector(private val context: Context) {
    /** Where the last touch went down, written by WindScreen.touchDown. */
    val lastPosition = IntArray(2)
    /**
     * Compared with uptimeMillis, so it must be set on that clock; 0 allows taps at once.
     */
    private var nextAllowedTime = 0L
    private val slop = ViewConfiguration.get(context).scaledTouchSlop

    fun setNextAllowedTime(ms: Long) {
        nextAllowedTime = ms
    }

    fun onTap(x: Int, y: Int, pointer: Int) {
        if (pointer != 0 || SystemClock.uptimeMillis() < nextAllowedTime ||
            abs(x - lastPosition[0]) > slop || abs(y - lastPosition[1]) > slop
        ) {
            return
        }
        // NEW_TASK lets a context that is not an activity start one.
        context.startActivity(Intent(context, SettingsActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }
}
