// Stand-in for AppCompat's activity base (ComponentActivity/AppCompatActivity) under the obfuscated
// name the files use: AppCompat is not served here. A framework Activity that owns a Lifecycle
// (lifecycle-common's) and moves it with the activity's callbacks; f_3 is that lifecycle.
package f

import android.app.Activity
import android.os.Bundle
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.LifecycleOwner

open class k_2 : Activity(), LifecycleOwner {
    @JvmField val f_3 = f_3(this)
    override val lifecycle: Lifecycle get() = f_3

    override fun onCreate(savedInstanceState: Bundle?) { super.onCreate(savedInstanceState); f_3.move(Lifecycle.Event.ON_CREATE) }
    override fun onStart() { super.onStart(); f_3.move(Lifecycle.Event.ON_START) }
    override fun onResume() { super.onResume(); f_3.move(Lifecycle.Event.ON_RESUME) }
    override fun onPause() { f_3.move(Lifecycle.Event.ON_PAUSE); super.onPause() }
    override fun onStop() { f_3.move(Lifecycle.Event.ON_STOP); super.onStop() }
    override fun onDestroy() { f_3.move(Lifecycle.Event.ON_DESTROY); super.onDestroy() }
}

/** The activity's lifecycle; a() adds an observer. */
class f_3(private val owner: LifecycleOwner) : Lifecycle() {
    private val observers = ArrayList<LifecycleEventObserver>()
    private var state = State.INITIALIZED
    override val currentState: State get() = state

    fun a(observer: LifecycleObserver) = addObserver(observer)

    override fun addObserver(observer: LifecycleObserver) {
        if (observer is LifecycleEventObserver) observers.add(observer)
    }

    override fun removeObserver(observer: LifecycleObserver) { observers.remove(observer) }

    fun move(event: Event) {
        state = event.targetState
        for (o in observers.toList()) o.onStateChanged(owner, event)
    }
}
