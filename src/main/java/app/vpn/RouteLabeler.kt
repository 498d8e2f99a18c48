/*
 * Acts as one of two functions chosen by mode. Mode 0 labels a service name as SMART_DNS or VPS by
 * membership in smartDnsServices, and any other mode maps an indexed candidate to a sort key.
 */
package app.vpn

import app.vpn.Candidate as ServiceEndpoint

/** Метка сервиса (SMART_DNS или VPS) и порядок сортировки по набору Smart DNS-сервисов. */
internal class RouteLabeler(
    private val smartDnsServices: LinkedHashSet<String>,
    private val mode: Int,
) : (Any) -> Any {
    override fun invoke(input: Any): Any =
        when (mode) {
            0 -> {
                val service = input as String
                "${SmartDns.serviceLabel(service)}=" +
                    if (service in smartDnsServices) "SMART_DNS" else "VPS"
            }
            else -> {
                @Suppress("UNCHECKED_CAST")
                val pair = input as IndexedValue<ServiceEndpoint>
                val uri = pair.value.uri
                // Smart DNS URIs get 0 and the others get 1, so an ascending stable sort puts them
                // first and keeps the original order within each group.
                if (uri in smartDnsServices) 0 else 1
            }
        }
}
