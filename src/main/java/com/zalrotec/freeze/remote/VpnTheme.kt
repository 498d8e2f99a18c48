package com.zalrotec.freeze.remote

import androidx.appcompat.app.AppCompatActivity
import kotlin.math.roundToInt

/** Screen measures of the VPN screens. */
object VpnTheme {
    /** [v] dp in pixels on the activity's display. */
    fun dp(activity: AppCompatActivity, v: Int): Int? =
        (v * activity.resources.displayMetrics.density).roundToInt()
}
