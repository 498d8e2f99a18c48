package app.observer

import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import app.tv.ui.VpnAppPicker

/** Mode 1: closes the VPN app picker's dialog when its activity is destroyed. */
class ActivityObserver(private val mode: Int, private val target: Any) : LifecycleEventObserver {
    override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
        if (event != Lifecycle.Event.ON_DESTROY) return
        val picker = target as VpnAppPicker
        picker.dialog?.setOnDismissListener(null)
        picker.dialog?.dismiss()
        picker.dialog = null
    }
}
