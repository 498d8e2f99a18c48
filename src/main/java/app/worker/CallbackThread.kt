package app.worker

/** Поток, выполняющий переданный блок в [run]. */
internal class CallbackThread(
    private val action: () -> Unit,
) : Thread() {
    /**
     * The block runs on the new thread only through start(); calling run() directly runs it on the
     * caller.
     */
    override fun run() = action.invoke()
}
