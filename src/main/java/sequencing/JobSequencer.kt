package sequencing

import java.util.concurrent.atomic.AtomicInteger

/** Numbers queued jobs; a job whose number is no longer [generation] is superseded. */
class JobSequencer(val capacity: Int) {
    val generation = AtomicInteger(0)
}
