package com.bralenix.goldenclock

import android.content.Context
import android.graphics.Typeface

/**
 * The app's two font faces, loaded once from assets and shared: type5 is the dial's tick paint's,
 * type6 the text's and the launcher buttons'.
 */
object CustomTypeface {

    private val typefaces = HashMap<String, Typeface>()

    private fun load(context: Context, path: String): Typeface =
        typefaces.getOrPut(path) { Typeface.createFromAsset(context.assets, path) }

    fun getType5(context: Context): Typeface = load(context, "fonts/DejaVuSans.ttf")

    fun getType6(context: Context): Typeface = load(context, "fonts/DejaVuSansCondensed-Bold.ttf")
}
