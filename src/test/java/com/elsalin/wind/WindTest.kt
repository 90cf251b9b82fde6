/*
 * Checks the wallpaper end to end through Host. Each test commits its preferences before building
 * a Host, so the fresh AppSettings reads them. It then draws frames and compares recorded draw
 * calls, texture sizes, first pixels and private fields read by reflection. Robolectric's clock is
 * moved on four seconds wherever a timed wait must pass, such as the three-second battery poll.
 */
package com.elsalin.wind

import android.content.Intent
import android.os.BatteryManager
import android.os.PowerManager
import android.preference.CheckBoxPreference
import android.preference.PreferenceManager
import com.badlogic.gdx.Gdx
import com.badlogic.gdx.backends.android.AndroidApplicationBase
import com.badlogic.gdx.graphics.Pixmap
import com.badlogic.gdx.graphics.g2d.Sprite
import com.badlogic.gdx.graphics.glutils.FileTextureData
import java.time.Duration
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSystemClock

@RunWith(RobolectricTestRunner::class)
class WindTest {
    private val app = RuntimeEnvironment.getApplication()
    private val prefs = PreferenceManager.getDefaultSharedPreferences(app)
    /**
     * These are the speed factors the tests expect to find in speeds; one frame turns windmill i
     * by its factor times the turbine setting.
     */
    private val factors = listOf(0.4355f, 0.7145f, 0.9241f, 1.2322f)

    /**
     * Gives a Host with a portrait surface whose background has been drawn.
     */
    private fun loaded() = Host().apply { surface(1080, 1920); frameLoaded() }

    @Suppress("UNCHECKED_CAST")
    private fun <T> field(owner: Any, name: String) =
        owner.javaClass.getDeclaredField(name).run { isAccessible = true; get(owner) as T }

    /**
     * The scene listener keeps its windmills in a private field named turbines.
     */
    private fun turbines(): Windmill = field(Gdx.app.applicationListener, "turbines")

    private fun sprites(owner: Any, name: String) = field<Array<Sprite>>(owner, name)

    /** The first texture drawn is the asset's picture: same size and first pixel. */
    private fun assertBackground(host: Host, draws: List<IntArray>, asset: String) {
        // Decodes the asset with libGDX and compares its width, height and first pixel with the
        // upload recorded for the first texture drawn.
        val png = Pixmap(Gdx.files.internal(asset))
        assertArrayEquals(intArrayOf(png.width, png.height, png.getPixel(0, 0)), host.gl.textures[draws[0][0]])
    }

    /**
     * SystemClock.uptimeMillis follows Robolectric's clock, so this moves the tap and poll timing
     * four seconds on.
     */
    private fun later() = ShadowSystemClock.advanceBy(Duration.ofSeconds(4))

    @Test
    fun startShowsLoadingThenThePortraitBackgroundUnderFourWindmills() {
        // With birds off, the loaded frame holds only the background and the windmills: 1 + 4 × 5
        // = 21 sprites.
        prefs.edit().putString("background", "2").putBoolean("birds", false).commit()
        val host = Host()
        assertEquals("1 sprites: 1 of 40x16", host.describe(host.surface(1080, 1920)))
        val draws = host.frameLoaded()
        assertBackground(host, draws, "p/2.png")
        assertEquals(1 + 4 * 5, draws.sumOf { it[1] })
    }

    @Test
    fun aLandscapeSurfaceReloadsWithTheLandscapeBackground() {
        val host = loaded()
        // A new size first draws the loading frame, then the landscape background for the default
        // setting 0.
        assertEquals("1 sprites: 1 of 40x16", host.describe(host.surface(1920, 1080)))
        assertBackground(host, host.frameLoaded(), "l/0.png")
    }

    @Test
    fun windmillsTurnByTheSpeedSettingWithTheBackgroundsImagesAndHeights() {
        // Background 4 gives base/5 and dots/5 but ala/0 wings, with the base at 7.7% of the 1920
        // height.
        prefs.edit().putString("background", "4").putString("turbine", "2.0").commit()
        val host = loaded()
        val before = field<FloatArray>(turbines(), "angle").clone()
        host.frame()
        val after = field<FloatArray>(turbines(), "angle")
        // One frame adds factor × 2, wrapped at 360: windmill 0 gains 0.4355 × 2 = 0.871 degrees.
        for (i in 0..3) assertEquals((before[i] + factors[i] * 2f) % 360f, after[i], 1e-4f)
        val images = listOf("wings", "base", "eyes").map {
            (sprites(turbines(), it)[0].texture.textureData as FileTextureData).fileHandle.path()
        }
        assertEquals(listOf("ala/0.png", "base/5.png", "dots/5.png"), images)
        assertEquals(1920 * 0.077f, sprites(turbines(), "base")[0].y, 0.01f)
    }

    @Test
    fun theBatterySettingSetsTheSpeedFromTheBatteryEveryThreeSeconds() {
        prefs.edit().putBoolean("battery", true).putString("turbine", "2.0").commit()
        val host = loaded()
        val speeds = { field<FloatArray>(turbines(), "speeds").toList() }
        // Before the first poll, speeds are the plain factors.
        assertEquals(factors, speeds())
        later()
        host.frame()
        // After four seconds the poll runs; with no battery broadcast yet, each factor is scaled
        // by 0.07.
        assertEquals(factors.map { it * 0.07f }, speeds())
        val level = Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 50)
        app.sendStickyBroadcast(level.putExtra(BatteryManager.EXTRA_SCALE, 100))
        host.frame()
        // A broadcast alone changes nothing until the next poll.
        assertEquals(factors.map { it * 0.07f }, speeds())
        later()
        host.frame()
        // The level maps onto 0.07 to 2.0: 50 of 100 gives 1.93 × 0.5 + 0.07 = 1.035.
        assertEquals(factors.map { it * (1.93f * 50 / 100 + 0.07f) }, speeds())
    }

    @Test
    fun sixBirdsFlyAcrossAndComeBackInOnTheOtherSide() {
        val host = loaded()
        // birdAnim is the scene's BirdAnimator; its sprites are changed in place to force a wrap.
        val birds = sprites(field(Gdx.app.applicationListener, "birdAnim"), "birds")
        val before = birds.map { it.x }
        // Bird 0 placed on the right edge passes the width on its next step, so it wraps to minus
        // its size.
        birds[0].x = 1080f
        val draws = host.frame()
        // Birds are drawn last, six sprites in one call from the 32x16 image.
        assertEquals("6 of 32x16", "${draws.last()[1]} of ${host.size(draws.last()[0])}")
        assertTrue(birds[0].x < 0)
        // The other birds only move right, and none far enough to wrap.
        for (i in 1..5) assertTrue(birds[i].x > before[i])
    }

    @Test
    fun framesAreSkippedWhileTheScreenIsOff() {
        val host = loaded()
        val power = shadowOf(app.getSystemService(PowerManager::class.java))
        power.setIsInteractive(false)
        // With the screen off, a frame issues no draw calls at all.
        assertEquals(0, host.frame().size)
        power.setIsInteractive(true)
        // 27 = 1 background + 20 windmill sprites + 6 birds.
        assertEquals(27, host.frame().sumOf { it[1] })
    }

    @Test
    fun aTapOpensTheSettingsButNotEarlyNotASwipeAndNotWithTapOff() {
        val host = loaded()
        val started = { shadowOf(app).nextStartedActivity }
        // Right after loading, a tap is refused as too early.
        host.touch(100f, 100f, 100f, 100f)
        assertNull(started())
        later()
        // After the wait, a 500-pixel swipe is beyond the touch slop.
        host.touch(100f, 100f, 600f, 100f)
        assertNull(started())
        host.touch(100f, 100f, 100f, 100f)
        // A tap in place now starts SettingsActivity.
        assertEquals(SettingsActivity::class.java.name, started().component!!.className)
        prefs.edit().putBoolean("tap", false).commit()
        // The tap change requests a reload, and frameLoaded lets it finish before the next tap,
        // which then starts nothing.
        host.frameLoaded()
        later()
        host.touch(100f, 100f, 100f, 100f)
        assertNull(started())
    }

    @Test
    fun aChangeOnTheSettingsScreenReloadsTheSceneWithItAndFreesTheOldTextures() {
        val host = loaded()
        val old = sprites(turbines(), "wings")[0].texture
        val screen = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        assertEquals(5, screen.preferenceScreen.preferenceCount)
        (screen.findPreference("birds") as CheckBoxPreference).isChecked = false
        // Unchecking birds through the screen writes the preference, which fires the AppSettings
        // listener.
        assertTrue(AppSettings.reloadRequested)
        // The next frame takes the reload, shows the loading sprite and clears the flag.
        assertEquals("1 sprites: 1 of 40x16", host.describe(host.frame()))
        assertFalse(AppSettings.reloadRequested)
        // 21 sprites: the birds are gone.
        assertEquals(21, host.frameLoaded().sumOf { it[1] })
        // A disposed libGDX texture has handle 0, so the old wings were freed.
        assertEquals(0, old.textureObjectHandle)
        // Two reloads before the first one's background is in free the scene and background before them.
        val runnables = (Gdx.app as AndroidApplicationBase).runnables
        val live = host.gl.textures.size
        // Under the lock, no decode can post its upload, so both reloads start before either
        // background arrives.
        synchronized(runnables) { repeat(2) { AppSettings.reloadRequested = true; host.frame() } }
        // Waits up to about five seconds for both decodes to post their runnables.
        repeat(500) { if (runnables.size < 2) Thread.sleep(10) }
        host.frame()
        // Equal counts mean nothing from the superseded reload is left live.
        assertEquals(live, host.gl.textures.size)
    }
}
