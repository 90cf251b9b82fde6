/*
 * Moves a row of bird sprites across the screen at fixed speeds, one step for every bird on each
 * draw call, so flight speed follows the frame rate. Sizes, rows and speeds come from the screen
 * size read once at construction.
 */
package com.elsalin.wind

import com.badlogic.gdx.Gdx
import com.badlogic.gdx.graphics.Texture
import com.badlogic.gdx.graphics.g2d.Batch
import com.badlogic.gdx.graphics.g2d.Sprite
import kotlin.math.sqrt

/** `count` birds that fly left to right across the sky, one step per draw, and come back in on the left. */
class BirdAnimator(count: Int, style: Int) {
    private val width = Gdx.graphics.width.toFloat()
    private val height = Gdx.graphics.height.toFloat()
    /**
     * The side is 3% of the geometric mean of width and height: 1080x1920 gives sqrt(2073600) =
     * 1440, so each bird is 43.2 pixels wide and 21.6 tall.
     */
    private val size = sqrt(width * height) * 0.03f

    // The birds take the image number of the wings, as Windmill.getImages gives it.
    private val texture = Texture(Gdx.files.internal("birds/${if (style in 2..3 || style == 5) 6 else 0}.png"))
    private val birds = Array(count) {
        // Birds start evenly spread across the width, in three rows at 75%, 80% and 85% of the
        // height, taken in turn by index.
        Sprite(texture).apply { setBounds(width * it / count, height * (0.75f + 0.05f * (it % 3)), size, size * 0.5f) }
    }
    /**
     * There are four speeds by index mod 4, from 0.1% to 0.25% of the width per draw; on a
     * 1080-wide screen that is 1.08 to 2.7 pixels.
     */
    private val steps = FloatArray(count) { width * (0.001f + 0.0005f * (it % 4)) }

    fun draw(batch: Batch) {
        for (i in birds.indices) {
            val x = birds[i].x + steps[i]
            // A bird past the right edge restarts one bird-width left of the screen, so it slides
            // back in.
            birds[i].x = if (x > width) -size else x
            birds[i].draw(batch)
        }
    }

    fun dispose() {
        texture.dispose()
    }
}
