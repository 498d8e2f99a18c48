/*
 * Runs the handler for one accepted socket and then deregisters and closes it. Mode 0 serves
 * through AppSettings.handleClient and the `clients` registry. Any other mode uses
 * handleForwardClient and `forwardClients`.
 */
package app.vpn

import java.net.Socket

class SocketCloser(
    private val mode: Int,
    private val timeout: Long,
    private val socket: Socket,
) : () -> Unit {
    override fun invoke() {
        when (mode) {
            0 -> try {
                AppSettings.handleClient(socket, timeout)
            } finally {
                AppSettings.clients.remove(socket)
                try {
                    socket.close()
                } catch (e: Exception) {
                }
            }
            else -> try {
                AppSettings.handleForwardClient(socket, timeout)
            } finally {
                AppSettings.forwardClients.remove(socket)
                try {
                    socket.close()
                } catch (e: Exception) {
                }
            }
        }
    }
}
