package com.bralenix.goldenclock

import android.graphics.Bitmap
import android.graphics.Canvas
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/**
 * The host's part of a wallpaper surface: the system attaches the engine to a window, which
 * Robolectric doesn't, so lockCanvas() hands out a canvas on a new bitmap, the frame, and posts are
 * counted.
 */
@Implements(className = "com.android.internal.view.BaseSurfaceHolder", isInAndroidSdk = false)
class ShadowSurfaceHolder {
    companion object {
        var frame: Bitmap? = null
        var frames = 0

        @JvmStatic
        @Implementation
        fun lockCanvas(): Canvas {
            frame = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888)
            return Canvas(frame!!)
        }

        @JvmStatic
        @Implementation
        fun unlockCanvasAndPost(canvas: Canvas) {
            frames++
        }
    }
}
