package com.zalrotec.freeze.remote

import androidx.appcompat.app.AppCompatActivity

/**
 * Forwards each Int to VpnTheme.dp with the bound activity and returns its nullable result
 * unchanged.
 */
internal class BindToggleDpLambda(private val activity: AppCompatActivity) : (Int) -> Int? {
        override operator fun invoke(v: Int): Int? = VpnTheme.dp(activity, v)
    }
