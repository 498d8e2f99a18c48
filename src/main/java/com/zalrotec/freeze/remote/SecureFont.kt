/*
 * Loads the app's bold display font once and caches it in a volatile field, falling back to a bold
 * system sans-serif when the resource yields null. TextView and Paint callers share that one
 * cached typeface.
 */
package com.zalrotec.freeze.remote

import android.content.Context
import android.graphics.Paint
import android.graphics.Typeface
import android.widget.TextView
import androidx.core.content.res.ResourcesCompat
import com.zalrotec.freeze.R

object SecureFont {
    const val BUILD_MARKER = "THEME-SECURE-FONT-V1"

    @Volatile
    private var cached: Typeface? = null

    fun typeface(context: Context): Typeface {
        // The volatile read lets a typeface stored by another thread be seen without locking.
        cached?.let { return it }
        val loaded = ResourcesCompat.getFont(
            context.applicationContext,
            R.font.orbitron_bold
        ) ?: Typeface.create("sans-serif-black", Typeface.BOLD)
        cached = loaded
        return loaded
    }

    fun apply(view: TextView) {
        view.typeface = typeface(view.context)
    }

    fun apply(paint: Paint, context: Context) {
        paint.typeface = typeface(context)
    }
}
