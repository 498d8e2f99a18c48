package app.vpn

import android.net.Network
import androidx.appcompat.widget.k3_2
import java.net.InetAddress
import java.util.concurrent.Callable

/** Resolves [name] on the scope's network when it has one, else on the default network; keeps [limit] addresses. */
class HostLookup(private val scope: k3_2?, private val limit: Int, private val name: String) : Callable<Array<InetAddress>> {
    override fun call(): Array<InetAddress> {
        val network = scope?.g_3 as Network?
        val all = network?.getAllByName(name) ?: InetAddress.getAllByName(name)
        return all.take(limit).toTypedArray()
    }
}
