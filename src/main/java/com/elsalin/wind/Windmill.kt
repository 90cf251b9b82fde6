/*
 * Draws four windmills of one chosen style across the screen, each made of a base, three turning
 * blades and a dot near the top, shrinking from the first mill to the fourth. The constructor
 * reads the screen size once, builds sprites from the style's images and sets a speed for each
 * mill. Each draw call moves every mill's angle on by its speed, so the turning rate is per frame,
 * not per second. setSpeed rescales all speeds later, and dispose frees the textures.
 */
package com.elsalin.wind

import com.badlogic.gdx.Gdx
import com.badlogic.gdx.graphics.Texture
import com.badlogic.gdx.graphics.g2d.Sprite
import com.badlogic.gdx.graphics.g2d.Batch
import kotlin.math.sqrt

class Windmill(private val style: Int, isDefaultSpeed: Boolean, speedFactor: Float) {
    private val screenHeight = Gdx.graphics.height
    private val screenWidth = Gdx.graphics.width
    private val isLandscape = screenWidth >= screenHeight
    /**
     * Geometric mean of width and height, so sizes follow screen area: 1920x1080 gives
     * sqrt(2073600) = 1440.
     */
    private val meanDimension = sqrt((screenWidth * screenHeight).toDouble()).toFloat()

    /**
     * Horizontal centre of each of the four mills, as a fraction of the width.
     */
    private val positionsX = floatArrayOf(
        screenWidth * 0.25f,
        screenWidth * 0.50f,
        screenWidth * 0.75f,
        screenWidth * 0.92f
    )

    /**
     * Bottom edge of each base, one row per style and one column per mill; draw indexes rows by
     * style, so style must be 0 to 5.
     */
    private val positionsY: Array<FloatArray> = if (isLandscape) {
        arrayOf(
            floatArrayOf(screenHeight * 0.161f, screenHeight * 0.159f, screenHeight * 0.206f, screenHeight * 0.206f),
            floatArrayOf(screenHeight * 0.490f, screenHeight * 0.493f, screenHeight * 0.578f, screenHeight * 0.602f),
            floatArrayOf(screenHeight * 0.350f, screenHeight * 0.350f, screenHeight * 0.350f, screenHeight * 0.350f),
            floatArrayOf(screenHeight * 0.510f, screenHeight * 0.513f, screenHeight * 0.518f, screenHeight * 0.523f),
            floatArrayOf(screenHeight * 0.075f, screenHeight * 0.069f, screenHeight * 0.061f, screenHeight * 0.050f),
            floatArrayOf(screenHeight * 0.340f, screenHeight * 0.340f, screenHeight * 0.340f, screenHeight * 0.340f)
        )
    } else {
        arrayOf(
            floatArrayOf(screenHeight * 0.163f, screenHeight * 0.183f, screenHeight * 0.210f, screenHeight * 0.210f),
            floatArrayOf(screenHeight * 0.504f, screenHeight * 0.498f, screenHeight * 0.537f, screenHeight * 0.558f),
            floatArrayOf(screenHeight * 0.350f, screenHeight * 0.350f, screenHeight * 0.350f, screenHeight * 0.350f),
            floatArrayOf(screenHeight * 0.510f, screenHeight * 0.510f, screenHeight * 0.527f, screenHeight * 0.520f),
            floatArrayOf(screenHeight * 0.077f, screenHeight * 0.069f, screenHeight * 0.073f, screenHeight * 0.065f),
            floatArrayOf(screenHeight * 0.340f, screenHeight * 0.340f, screenHeight * 0.340f, screenHeight * 0.340f)
        )
    }

    /**
     * Full base height at scale 1, e.g. 1440 * 0.25 = 360 in landscape.
     */
    private val mill = meanDimension * if (isLandscape) 0.25f else 0.4f
    /**
     * Degrees added per draw call at speed 1, rising from the first mill to the last.
     */
    private val speedFactors = floatArrayOf(0.4355f, 0.7145f, 0.9241f, 1.2322f)
    private val speeds = FloatArray(4)
    private val scale = if (isLandscape) floatArrayOf(1.0f, 0.70f, 0.55f, 0.40f) else floatArrayOf(0.70f, 0.55f, 0.40f, 0.30f)

    private val wings: Array<Sprite> = Array(4) {
        createSprite("ala/${getImages(style)[0]}.png", 0f, 0f, scale[it] * 0.08f * mill * 0.65f, 0.65f * (scale[it] * mill))
    }

    private val base: Array<Sprite> = Array(4) {
        // Bounds are centred on (0, 0) here, but draw sets every position again, so only the size
        // counts.
        createSprite("base/${getImages(style)[1]}.png", 0f, 0f, scale[it] * 0.0681f * mill, mill * scale[it])
    }

    private val eyes: Array<Sprite> = Array(4) {
        val size = scale[it] * 0.06f * mill
        createSprite("dots/${getImages(style)[2]}.png", 0f, 0f, size, size)
    }

    /**
     * Cached half widths let draw centre each sprite on positionsX.
     */
    private val baseHalfWidth = FloatArray(4)
    private val wingsHalfWidth = FloatArray(4)
    private val eyesHalfWidth = FloatArray(4)
    /**
     * Different start angles keep the mills out of step.
     */
    private var angle = floatArrayOf(35.50f, 87.50f, 130f, 165.20f)

    init {
        // With the default speed the base factors are used as they are; otherwise each is
        // multiplied by speedFactor, e.g. 0.4355 * 2 = 0.871.
        speeds.forEachIndexed { index, _ ->
            speeds[index] = if (isDefaultSpeed) {
                speedFactors[index]
            } else {
                speedFactors[index] * speedFactor
            }
        }
        for (i in 0..3) {
            // Wings turn around the middle of their bottom edge
            wings[i].setOrigin(wings[i].width * 0.5f, 0f)
            baseHalfWidth[i] = base[i].width * 0.5f
            wingsHalfWidth[i] = wings[i].width * 0.5f
            eyesHalfWidth[i] = eyes[i].width * 0.5f
        }
    }

    // Image numbers of wing, base and dots for each style
    private fun getImages(i: Int): IntArray {
        return when (i) {
            0, 1 -> intArrayOf(0, 0, 0)
            4 -> intArrayOf(0, 5, 5)
            2, 3 -> intArrayOf(6, 0, 6)
            5 -> intArrayOf(6, 6, 6)
            else -> intArrayOf(0, 0, 0)
        }
    }

    fun draw(batch: Batch) {
        for (i in 0..3) {
            // Base is drawn first so the blades and dot cover it.
            base[i].setPosition(positionsX[i] - baseHalfWidth[i], positionsY[style][i])
            base[i].draw(batch)

            // The blade origin sits at the bottom centre, so this puts the pivot at the base top,
            // mill * scale above the base bottom.
            wings[i].setPosition(positionsX[i] - wingsHalfWidth[i], positionsY[style][i] + mill * scale[i])
            // Modulo keeps the angle below 360 when speeds are not negative.
            angle[i] = (angle[i] + speeds[i]) % 360f
            wings[i].setRotation(angle[i])
            wings[i].draw(batch)
            // One sprite drawn three times, 120 degrees apart, gives three blades.
            wings[i].setRotation(angle[i] + 120f)
            wings[i].draw(batch)
            wings[i].setRotation(angle[i] + 240f)
            wings[i].draw(batch)
            // The dot sits at 0.97 of the base height, just below the pivot, and is drawn last so
            // it covers the blade roots.
            eyes[i].setPosition(positionsX[i] - eyesHalfWidth[i], positionsY[style][i] + mill * 0.97f * scale[i])
            eyes[i].draw(batch)
        }
    }

    fun setSpeed(speed: Float) {
        // Speeds outside 0 to 2.1 are ignored and the old speeds stay.
        if (speed >= 0f && speed <= 2.1f) {
            for (i in 0..3) {
                speeds[i] = speedFactors[i] * speed
            }
        }
    }

    private fun createSprite(filename: String, x: Float, y: Float, sizeX: Float, sizeY: Float): Sprite {
        // Each call loads its own texture, so the twelve sprites own twelve textures.
        val texture = Texture(Gdx.files.internal(filename))
        texture.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear)
        return Sprite(texture).apply {
            setBounds(x - sizeX * 0.5f, y - sizeY * 0.5f, sizeX, sizeY)
        }
    }

    fun dispose() {
        // Frees each sprite's texture; draw must not be called afterwards.
        repeat(4) {
            wings[it].texture.dispose()
            base[it].texture.dispose()
            eyes[it].texture.dispose()
        }
    }
}
