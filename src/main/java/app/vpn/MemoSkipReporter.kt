/*
 * Adds a skip count to the recorder: kind 0 goes to memoPrioritySkipped, and any other kind goes
 * to memoWhiteSkipped.
 */
package app.vpn

class MemoSkipReporter(private val memo: RunRecorder, private val kind: Int) : (Int) -> Unit {
    override fun invoke(n: Int) {
        when (kind) {
            0 -> memo.addCount(n, "memoPrioritySkipped")
            else -> memo.addCount(n, "memoWhiteSkipped")
        }
    }
}
