// Stand-in for AndroidX Activity's lifecycle observer of the back dispatcher under its obfuscated
// name (the library is not served here): constructed by androidx.activity.q_2 and added to the
// activity's lifecycle.
package androidx.activity

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

class h_2(private val checkpoint: f0_2, private val owner: LifecycleOwner) : LifecycleEventObserver {
    override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {}
}
