package com.elsalin.wind

import android.graphics.PixelFormat
import com.badlogic.gdx.Gdx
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
        host.surface(1080, 1920)
        println("1080x1920, first frame: ${host.describe(host.frame())}")
        println("1080x1920, background in: ${host.describe(host.frameLoaded())}")
        host.surface(1920, 1080)
        println("1920x1080, first frame: ${host.describe(host.frame())}")
        println("1920x1080, background in: ${host.describe(host.frameLoaded())}")
    }
}

/** The system's part: binds LwLauncher, gives its engine a surface and plays the GL thread with StandInGl. */
class Host {
    val gl = StandInGl()
    val service: LwLauncher = Robolectric.buildService(LwLauncher::class.java).create().get()
    val engine = service.onCreateEngine() as AndroidWallpaperEngine
    private val gl10 = gl.gl as GL10
    private var graphics: AndroidGraphics? = null

    init {
        // AppSettings is a process-wide singleton; each test has a new application.
        AppSettings::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
    }

    fun surface(width: Int, height: Int) {
        val holder = engine.surfaceHolder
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
            engine.onSurfaceChanged(holder, PixelFormat.RGBA_8888, width, height)
        }
        graphics!!.onSurfaceChanged(gl10, width, height)
    }

    /** Draws one frame; gives its draw calls as [texture name, sprites]. */
    fun frame(): List<IntArray> {
        gl.draws.clear()
        graphics!!.onDrawFrame(gl10)
        return gl.draws.toList()
    }

    /** Draws frames until the background, decoded on another thread, is drawn. */
    fun frameLoaded(): List<IntArray> {
        repeat(500) {
            val draws = frame()
            if (draws.sumOf { it[1] } > 1) return draws
            Thread.sleep(10)
        }
        throw AssertionError("the background never arrived")
    }

    /** The size of a texture that was drawn. */
    fun size(texture: Int) = gl.textures.getValue(texture).let { "${it[0]}x${it[1]}" }

    fun describe(draws: List<IntArray>) =
        "${draws.sumOf { it[1] }} sprites: " + draws.joinToString { "${it[1]} of ${size(it[0])}" }
}
