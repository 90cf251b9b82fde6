/*
 * Turns a PNG asset into a libGDX texture in two steps: decoding into an Android Bitmap, which may
 * run on a worker thread, then copying the pixels into a Pixmap and uploading them on the GL
 * thread.
 */
package com.elsalin.wind

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import com.badlogic.gdx.graphics.Pixmap
import com.badlogic.gdx.graphics.Texture

class BitmapLoader {
    /** Decodes the asset `name.png`; needs no GL, so it may run off the GL thread. */
    fun loadBitmap(context: Context, name: String): Bitmap =
        context.assets.open("$name.png").use { BitmapFactory.decodeStream(it) }

    /** Must run on the GL thread. Bitmap gives ARGB ints; the Pixmap wants RGBA bytes. */
    fun toTexture(bitmap: Bitmap): Texture {
        val argb = IntArray(bitmap.width * bitmap.height)
        bitmap.getPixels(argb, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
        // Rotating left by 8 bits moves alpha from the top byte to the bottom: 0xAARRGGBB becomes
        // 0xRRGGBBAA.
        for (i in argb.indices) argb[i] = (argb[i] shl 8) or (argb[i] ushr 24)
        val pixmap = Pixmap(bitmap.width, bitmap.height, Pixmap.Format.RGBA8888)
        pixmap.pixels.asIntBuffer().put(argb)
        val texture = Texture(pixmap)
        // The pixels are uploaded when the Texture is built, so the pixmap can be freed here; the
        // bitmap is left to the caller.
        pixmap.dispose()
        return texture
    }
}
