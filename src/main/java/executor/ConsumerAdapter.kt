package executor

import java.util.concurrent.Executor

/** Executor for resolver callbacks: runs each one on the thread that delivers it. */
class ConsumerAdapter(private val kind: Int) : Executor {
    override fun execute(command: Runnable) = command.run()
}
