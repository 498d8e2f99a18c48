package com.zalrotec.freeze.remote

import android.animation.Animator
import android.animation.AnimatorListenerAdapter

/**
 * Ends a state's colour fade on its target colour. A cancelled fade keeps its interpolated colour,
 * which the next fade starts from.
 */
class StateAnimationListener(private val button: ConnectButton, private val targetColor: Int) :
    AnimatorListenerAdapter() {
    private var cancelled = false

    override fun onAnimationCancel(animation: Animator) {
        cancelled = true
    }

    override fun onAnimationEnd(animation: Animator) {
        if (cancelled) return
        button.currentColor = targetColor
        button.invalidate()
    }
}
