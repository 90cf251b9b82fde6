/*
 * Runs a live wallpaper whose renderer draws a full-screen background, then the Windmill object
 * and, if enabled, the BirdAnimator, showing a small loading sprite until the background is ready.
 * loadAssets builds every asset on creation, on any change of surface size and whenever
 * AppSettings.reloadRequested is set. The background bitmap is decoded on a worker thread and
 * turned into a texture back on the render thread. Each render call checks whether the screen is
 * interactive and either draws a frame or sleeps briefly. Taps go to SettingsTapDetector when the
 * tap setting is on.
 */
package com.elsalin.wind

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.BatteryManager
import android.os.Build
import android.os.PowerManager
import android.os.SystemClock
import com.badlogic.gdx.ApplicationAdapter
import com.badlogic.gdx.Gdx
import com.badlogic.gdx.InputProcessor
import com.badlogic.gdx.backends.android.AndroidApplicationConfiguration
import com.badlogic.gdx.backends.android.AndroidLiveWallpaperService
import com.badlogic.gdx.graphics.GL20
import com.badlogic.gdx.graphics.Texture
import com.badlogic.gdx.graphics.g2d.Sprite
import com.badlogic.gdx.graphics.g2d.SpriteBatch

class LwLauncher : AndroidLiveWallpaperService() {
    private lateinit var context: Context

    override fun onCreateApplication() {
        super.onCreateApplication()
        val config = AndroidApplicationConfiguration()
        config.useCompass = false
        config.useAccelerometer = false
        config.getTouchEventsForLiveWallpaper = true
        // This must be set before initialize, because WindScreen is an inner class that reads this
        // context in create and loadAssets.
        context = applicationContext
        initialize(WindScreen(), config)
    }

    /**
     * Serves as both the renderer and its own input processor, which create registers.
     */
    inner class WindScreen : ApplicationAdapter(), InputProcessor {
        private lateinit var batch: SpriteBatch
        private lateinit var back: Sprite
        private var touchEnabled = false
        private var birdsEnabled = false
        private var batteryAware = false
        private var width = 0
        private var height = 0
        private lateinit var turbines: Windmill
        private var lastBatteryCheck: Long = 0
        private lateinit var birdAnim: BirdAnimator
        private lateinit var loading: Sprite
        /**
         * Becomes true only once the background texture is installed on the render thread; it
         * decides whether back is drawn and whether its texture is disposed.
         */
        private var loaded = false
        private var landscape = false
        private var paused = false
        private var interactiveApi = false
        private var powerManager: PowerManager? = null
        private lateinit var touchHandler: SettingsTapDetector
        /**
         * An initialized batch shows that loadAssets got past its early return, and loading,
         * turbines and birdAnim are set in that same pass. Clearing loaded makes drawFrame show
         * the loading sprite until the new background is posted.
         */
        private fun disposeAssets() {
            if (::batch.isInitialized) {
                batch.dispose()
                if (loaded) back.texture.dispose()
                loading.texture.dispose()
                turbines.dispose()
                birdAnim.dispose()
                System.gc()
                loaded = false
            }
        }

        private fun drawFrame() {
            paused = false
            if (AppSettings.reloadRequested) {
                loadAssets()
                AppSettings.reloadRequested = false
            }
            // Size changes are detected here by comparing against the stored size, not in resize,
            // which is empty.
            if (height != Gdx.graphics.height) {
                loadAssets()
            } else if (width != Gdx.graphics.width) {
                loadAssets()
            }
            Gdx.gl.glViewport(0, 0, width, height)
            Gdx.gl.glClearColor(0f, 0f, 0f, 1f)
            Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT)
            if (loaded) {
                batch.begin()
                // The full-screen background is drawn with blending off, and blending is switched
                // back on for the sprites drawn over it.
                batch.disableBlending()
                back.draw(batch)
                batch.enableBlending()
                turbines.draw(batch)
                if (birdsEnabled) {
                    birdAnim.draw(batch)
                }
                if (batteryAware) {
                    updateBatteryLevel()
                }
                batch.end()
            } else {
                batch.begin()
                loading.draw(batch)
                batch.end()
            }
        }

        private fun loadAssets() {
            // Returns before changing anything when the surface reports no height yet.
            if (Gdx.graphics.height == 0) {
                return
            }
            // Frees the previous textures first; the background only once its load has finished.
            disposeAssets()
            height = Gdx.graphics.height
            width = Gdx.graphics.width
            val settings = AppSettings.getInstance(context)
            interactiveApi = Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH
            powerManager = context.getSystemService(Context.POWER_SERVICE) as PowerManager
            batch = SpriteBatch()
            touchEnabled = settings.tapSetting().get()
            // A square surface counts as landscape and so loads from the "l/" folder.
            landscape = width >= height
            val background = settings.backgroundSetting().get()
            // The sprite is centred and sized from the height alone. With height 2000 it is 300
            // wide and 120 tall, placed at x = width/2 − 150 and y = 940.
            loading = loadSprite(
                "drawables/loading.png",
                width * 0.5f,
                height * 0.5f,
                height * 0.15f,
                height * 0.15f * 0.4f
            )
            birdsEnabled = settings.birdsSetting().get()
            batteryAware = settings.batterySetting().get()
            turbines = Windmill(background, batteryAware, settings.turbineSetting().get())
            // Must come after turbines is created, because it sets that object's speed. Because of
            // the three-second throttle, this call may do nothing.
            updateBatteryLevel()
            birdAnim = BirdAnimator(6, background)
            // Only the decoding runs off the GL thread. Creating the texture needs the GL context,
            // so that step is posted back to the render thread.
            Thread { // Code execute in background thread
                val loader = BitmapLoader()
                val bitmap = loader.loadBitmap(context, (if (landscape) "l/" else "p/") + background)
                Gdx.app.postRunnable {
                    if (loaded) back.texture.dispose()
                    back = Sprite(loader.toTexture(bitmap))
                    back.setBounds(0f, 0f, width.toFloat(), height.toFloat())
                    loaded = true
                }
            }.start()
            // Passes the tap detector a time one second from now. touchHandler must already exist,
            // which create ensures.
            touchHandler.setNextAllowedTime(SystemClock.uptimeMillis() + 1000)
            settings.setLoadTime(SystemClock.uptimeMillis())
            System.gc()
        }

        private fun pauseFrame() {
            paused = true
            try {
                // Sleeping here slows the render loop while the screen is off.
                Thread.sleep(150)
            } catch (e: InterruptedException) {
                e.printStackTrace()
            }
        }

        private fun updateBatteryLevel() {
            if (!batteryAware ||
                SystemClock.uptimeMillis() - lastBatteryCheck <= 3000
            ) {
                return
            }
            try {
                // Registering a null receiver only returns the last sticky battery broadcast, so
                // nothing needs unregistering.
                val batteryStatus = context.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
                var deviceBattery = 0
                var maxBattery = 100
                if (batteryStatus != null) {
                    deviceBattery = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1)
                    maxBattery = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1)
                }
                // Maps the battery fraction onto 0.07 to 2.0. Level 50 of scale 100 gives 1.93 ×
                // 0.5 + 0.07 = 1.035. With no broadcast the fraction is 0/100, giving 0.07.
                val result = (1.93f * deviceBattery / maxBattery) + 0.07f
                turbines.setSpeed(result)
            } catch (e: Exception) {
            }
            // The timestamp advances even after a failure, so a failing read is retried only every
            // three seconds.
            lastBatteryCheck = SystemClock.uptimeMillis()
        }

        override fun create() {
            super.create()
            Gdx.input.setInputProcessor(this)
            // Must be created before loadAssets, which calls setNextAllowedTime on it.
            touchHandler = SettingsTapDetector(context)
            loadAssets()
        }

        override fun render() {
            super.render()
            // powerManager stays null until loadAssets gets past its zero-height check, so frames
            // are drawn until then.
            paused = if (powerManager != null) {
                if (interactiveApi) {
                    // isInteractive is used from API 20 (KITKAT_WATCH) on; older releases use
                    // isScreenOn.
                    !powerManager!!.isInteractive
                } else {
                    !powerManager!!.isScreenOn
                }
            } else {
                false
            }
            if (paused) {
                pauseFrame()
            } else {
                drawFrame()
            }
        }

        private fun loadSprite(filename: String, cx: Float, cy: Float, w: Float, h: Float): Sprite {
            val texture = Texture(Gdx.files.internal(filename))
            texture.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear)
            val sprite = Sprite(texture)
            sprite.setBounds(cx - w * 0.5f, cy - h * 0.5f, w, h)
            return sprite
        }

        override fun keyTyped(character: Char): Boolean {
            return false
        }

        override fun touchDragged(x: Int, y: Int, pointer: Int): Boolean {
            return false
        }

        override fun touchDown(x: Int, y: Int, pointer: Int, button: Int): Boolean {
            // Only records the press position for the tap detector. Like the other handlers, it
            // returns false so the event is not consumed.
            touchHandler.lastPosition[0] = x
            touchHandler.lastPosition[1] = y
            return false
        }

        override fun touchUp(x: Int, y: Int, pointer: Int, button: Int): Boolean {
            if (touchEnabled) {
                touchHandler.onTap(x, y, pointer)
            }
            return false
        }

        override fun mouseMoved(x: Int, y: Int): Boolean {
            return false
        }

        override fun keyDown(keycode: Int): Boolean {
            return false
        }

        override fun keyUp(keycode: Int): Boolean {
            return false
        }

        override fun scrolled(amountX: Float, amountY: Float): Boolean {
            // Unlike the other handlers, this one reports scroll events as handled.
            return true
        }

        override fun resize(x: Int, y: Int) {
        }

        override fun dispose() {
            disposeAssets()
        }

        /**
         * Empty because pausing is decided in render from the screen state.
         */
        override fun pause() {
        }

        override fun resume() {
        }
    }
}
