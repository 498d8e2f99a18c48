/*
 * Both kinds do nothing; the companion keeps one shared kind-0 instance and one kind-1 instance
 * for reuse.
 */
package app.vpn

// Callbacks that ignore both arguments.
class NoOpCallback(private val kind: Int) : (Candidate, Long) -> Unit {

    override fun invoke(candidate: Candidate, value: Long) {
        when (kind) {
            0 -> {
            }
            else -> {
            }
        }
    }

    companion object {
        val noOp = NoOpCallback(0)
        val noOpAlt = NoOpCallback(1)
    }
}
