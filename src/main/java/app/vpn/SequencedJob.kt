package app.vpn

import sequencing.JobSequencer

/** Runs [onDone] only while [id] is the sequencer's latest job and [onReady] holds. */
class SequencedJob(
    private val sequencer: JobSequencer,
    private val id: Int,
    private val onReady: () -> Any?,
    private val onDone: () -> Any?
) : Runnable {
    override fun run() {
        if (sequencer.generation.get() == id && onReady() == true) onDone()
    }
}
