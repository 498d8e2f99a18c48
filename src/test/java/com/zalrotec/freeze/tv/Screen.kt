/*
 * Reads a Robolectric activity as text for assertions. waitFor pumps the main looper until a
 * condition holds. lines walks the visible view tree of the activity, then of the latest dialog
 * that is still showing. Buttons are bracketed with a focus marker, images give their intrinsic
 * size, and list views give their adapter items instead of their child views.
 */
package com.zalrotec.freeze.tv

import android.app.Activity
import android.app.Dialog
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** What the screen shows: visible texts, buttons and images of the activity and of the open dialog. */
object Screen {
    /** Runs the main looper until [done] holds or [timeoutMs] passes, so background replies land. */
    fun waitFor(timeoutMs: Long = 5000, done: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            // Idling runs posted main-thread work, and the 20 ms sleep gives background threads
            // time to post their replies. A predicate that never holds turns this into a fixed
            // pause of timeoutMs.
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return true
            if (System.currentTimeMillis() > end) return false
            Thread.sleep(20)
        }
    }

    fun dialog(): Dialog? = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }

    fun lines(activity: Activity): List<String> {
        val out = ArrayList<String>()
        walk(activity.window.decorView, out)
        dialog()?.let { d -> out.add("── dialog ──"); walk(d.window!!.decorView, out) }
        return out
    }

    fun text(activity: Activity): String = lines(activity).joinToString("\n")

    private fun walk(v: View, out: MutableList<String>) {
        // Returning here skips the whole subtree, so children of a hidden view never show.
        if (v.visibility != View.VISIBLE) return
        when (v) {
            is Button -> if (v.text.isNotBlank()) out.add("[" + v.text + "]" + if (v.isFocused) " ◀ focus" else "")
            is TextView -> if (v.text.isNotBlank()) out.add(v.text.toString())
            is ImageView -> if (v.drawable != null) out.add("[image ${v.drawable.intrinsicWidth}x${v.drawable.intrinsicHeight}]")
            is ListView -> for (i in 0 until (v.adapter?.count ?: 0)) out.add("• " + v.adapter.getItem(i))
        }
        // A ListView's children are skipped because its rows were already read from the adapter.
        if (v is ViewGroup && v !is ListView) for (i in 0 until v.childCount) walk(v.getChildAt(i), out)
    }
}
