/*
 * Runs the live wallpaper's engine under Robolectric with no GPU. Host creates the service and
 * drives the engine's surface callbacks, then calls the libGDX renderer's surface and frame
 * callbacks itself on the test thread, with StandInGl as the GL. Draw calls are recorded rather
 * than drawn, so each frame is read back as [texture name, sprite count] pairs. Start prints these
 * for a portrait surface and then a landscape one; WindTest uses Host for its checks. surface must
 * be called before frame, which uses the graphics captured on the first surface call.
 */
package com.elsalin.wind

import android.graphics.PixelFormat
import android.service.wallpaper.WallpaperService
import android.view.MotionEvent
import android.view.WindowManager
import com.badlogic.gdx.Gdx
import com.badlogic.gdx.backends.android.AndroidApplicationBase
import com.badlogic.gdx.backends.android.AndroidGraphics
import com.badlogic.gdx.backends.android.AndroidLiveWallpaperService.AndroidWallpaperEngine
import com.badlogic.gdx.graphics.GL20
import javax.microedition.khronos.opengles.GL10
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/**
 * The start: plays the system's part for Wind under Robolectric and prints what it draws
 * (`mvn -q test -Dtest=Start`; the default test run leaves it out).
 */
@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun start() {
        val host = Host()
        println("1080x1920, first frame: ${host.describe(host.surface(1080, 1920))}")
        println("1080x1920, background in: ${host.describe(host.frameLoaded())}")
        println("1920x1080, first frame: ${host.describe(host.surface(1920, 1080))}")
        println("1920x1080, background in: ${host.describe(host.frameLoaded())}")
    }
}

/** The system's part: binds LwLauncher, gives its engine a surface and plays the GL thread with StandInGl. */
class Host {
    val gl = StandInGl()
    /**
     * Robolectric builds and creates the service, so onCreateEngine runs as it would under the
     * system.
     */
    val service: LwLauncher = Robolectric.buildService(LwLauncher::class.java).create().get()
    val engine = service.onCreateEngine() as AndroidWallpaperEngine
    /**
     * The proxy implements both GL10 and GL20, so the same object is cast to each.
     */
    private val gl10 = gl.gl as GL10
    private var graphics: AndroidGraphics? = null

    init {
        // AppSettings is a process-wide singleton; each test has a new application.
        AppSettings::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
    }

    /** Gives the engine a surface and draws its first frame, holding the background back until that frame is drawn. */
    fun surface(width: Int, height: Int): List<IntArray> {
        val holder = engine.surfaceHolder
        // The first call walks the engine through create, surface, size and resume before
        // Gdx.graphics is read. Gdx.gl and Gdx.gl20 are set after onSurfaceCreated so that,
        // whatever that call sets, later GL calls reach the proxy.
        if (graphics == null) {
            engine.onCreate(holder)
            engine.onSurfaceCreated(holder)
            engine.onSurfaceChanged(holder, PixelFormat.RGBA_8888, width, height)
            engine.onResume()
            graphics = Gdx.graphics as AndroidGraphics
            graphics!!.onSurfaceCreated(gl10, null)
            Gdx.gl = gl.gl as GL20
            Gdx.gl20 = Gdx.gl
        } else {
            // Later calls only report the new size; the engine and graphics stay the same.
            engine.onSurfaceChanged(holder, PixelFormat.RGBA_8888, width, height)
        }
        // Java monitors are reentrant, so onDrawFrame can still take this lock on this thread.
        // Other threads that lock it to post a runnable wait until the frame is done.
        synchronized((Gdx.app as AndroidApplicationBase).runnables) {
            graphics!!.onSurfaceChanged(gl10, width, height)
            return frame()
        }
    }

    /** Draws one frame; gives its draw calls as [texture name, sprites]. */
    fun frame(): List<IntArray> {
        // Cleared first so that the list holds only this frame's draw calls.
        gl.draws.clear()
        graphics!!.onDrawFrame(gl10)
        // Returns a copy, because the next frame clears draws.
        return gl.draws.toList()
    }

    /** Draws frames until the background, decoded on another thread, is drawn. */
    fun frameLoaded(): List<IntArray> {
        repeat(500) {
            val draws = frame()
            // The loading frame draws one sprite, so more than one means the scene is in. 500
            // tries at 10 ms give up after about five seconds.
            if (draws.sumOf { it[1] } > 1) return draws
            Thread.sleep(10)
        }
        throw AssertionError("the background never arrived")
    }

    /** A touch down at one point and up at another, delivered as the system does: only to a touchable engine. */
    fun touch(x0: Float, y0: Float, x1: Float, y1: Float) {
        // The flags are private to WallpaperService.Engine, so reflection reads them. With
        // FLAG_NOT_TOUCHABLE set, the touch is dropped, as the system would drop it.
        val flags = WallpaperService.Engine::class.java.getDeclaredField("mWindowFlags").apply { isAccessible = true }
        if (flags.getInt(engine) and WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE == 0) {
            engine.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x0, y0, 0))
            engine.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x1, y1, 0))
        }
        // A frame follows either way so that input queued by onTouchEvent is processed before the
        // caller checks.
        frame()
    }

    /** The size of a texture that was drawn. */
    fun size(texture: Int) = gl.textures.getValue(texture).let { "${it[0]}x${it[1]}" }

    /**
     * Gives the total and then each draw call, e.g. "1 sprites: 1 of 40x16". A texture deleted
     * since it was drawn makes getValue throw.
     */
    fun describe(draws: List<IntArray>) =
        "${draws.sumOf { it[1] }} sprites: " + draws.joinToString { "${it[1]} of ${size(it[0])}" }
}
