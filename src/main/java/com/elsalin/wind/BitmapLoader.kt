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

    /** Must run on the GL thread. ARGB_8888 bitmaps hold their pixels as RGBA bytes, as Pixmap does. */
    fun toTexture(bitmap: Bitmap): Texture {
        val pixmap = Pixmap(bitmap.width, bitmap.height, Pixmap.Format.RGBA8888)
        bitmap.copyPixelsToBuffer(pixmap.pixels)
        pixmap.pixels.rewind()
        val texture = Texture(pixmap)
        pixmap.dispose()
        return texture
    }
}
