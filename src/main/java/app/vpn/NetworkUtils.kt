/*
 * Reads the IP setup of the device's non-VPN Wi-Fi network and scores it against trusted network
 * profiles saved in shared preferences. getActiveNetworkInfo picks a Wi-Fi network without VPN
 * transport and reads values from its LinkProperties. It then fills any still-empty values from
 * WifiManager's DhcpInfo and packs everything into a NetworkConfig. matchSavedNetwork loads saved
 * profiles through loadTrustedNetworks and runs up to three passes: a strong match on routes, dns6
 * and probe host, an address-based fallback, and a single-profile fallback. Throughout, an empty
 * string or -1 marks a value as unknown.
 */
package app.vpn

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.wifi.WifiManager
import android.os.Build
import android.os.SystemClock
import java.net.Inet4Address
import java.net.Inet6Address
import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean

object NetworkUtils
{
    private val flag = AtomicBoolean(false)

    // Each read step sits in its own try block, so a failure keeps whatever was already gathered
    // and leaves the rest at empty strings and -1. Deprecation is suppressed for allNetworks and
    // dhcpInfo.
    @Suppress("DEPRECATION")
    fun getActiveNetworkInfo(context: Context): NetworkConfig {
        // Находим активную сеть Wi-Fi (не VPN) через ConnectivityManager
        // IP-параметры (gateway, ip, DNS) берём из LinkProperties
        val appCtx = context.applicationContext
        var ethNetwork: Network? = null
        try {
            val cm = appCtx.applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
            if (cm != null) {
                // Takes the first Wi-Fi network in allNetworks order that lacks VPN transport.
                // Networks with null capabilities are skipped, and an exception from the service
                // leaves ethNetwork null.
                for (network in cm.allNetworks) {
                    val caps = cm.getNetworkCapabilities(network) ?: continue
                    if (caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) continue
                    if (caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                        ethNetwork = network
                        break
                    }
                }
            }
        } catch (e: Exception) {}

        // With no such Wi-Fi network, the result is all empty strings with -1 in both numeric
        // positions, and the DhcpInfo fallback never runs.
        if (ethNetwork == null) return NetworkConfig("", "", -1, "", "", "", "", "", -1, "")

        var gateway = ""; var ip = ""; var prefix = -1; var dhcpServer = ""
        var dns = ""; var dns6 = ""; var address = ""; var domains = ""
        var leaseSeconds = -1

        // A null here skips every LinkProperties read, so only the DhcpInfo fallback below can
        // supply values.
        val linkProps = try {
            (appCtx.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager)
                ?.getLinkProperties(ethNetwork)
        } catch (e: Exception) { null }

        if (linkProps != null) {
            // Ошибка при чтении маршрутов — остальные данные LinkProperties не используем
            val routesRead = try {
                for (route in linkProps.routes) {
                    val gw = route.gateway ?: continue
                    val isDefault = try {
                        if (Build.VERSION.SDK_INT >= 29) route.isDefaultRoute
                        else route.destination.prefixLength == 0
                    } catch (e: Exception) { false }
                    if (!isDefault) continue
                    // Only an IPv4 gateway is taken; an IPv6 default route is passed over and the
                    // loop keeps looking.
                    if (gw is Inet4Address) {
                        gateway = gw.hostAddress ?: ""
                        break
                    }
                }
                true
            } catch (e: Exception) { false }

            // Addresses, DNS servers, domains and the DHCP server are read only when the route
            // loop finished without throwing.
            if (routesRead) try {
                // Self IPv4 — берём первый IPv4 address (не loopback и не link-local) с prefix
                for (la in linkProps.linkAddresses) {
                    val addr = la.address
                    if (addr is Inet4Address && !addr.isLoopbackAddress && !addr.isLinkLocalAddress) {
                        // Only the first qualifying IPv4 address sets ip and prefix; later ones
                        // are ignored.
                        if (ip.isEmpty()) {
                            ip = addr.hostAddress ?: ""
                            prefix = la.prefixLength
                        }
                    } else if (addr is Inet6Address && address.isEmpty()) {
                        // Only the first IPv6 address that formatUniqueLocalAddress accepts fills
                        // address; other IPv6 addresses yield an empty string and are skipped.
                        val lla = formatUniqueLocalAddress(addr)
                        if (lla.isNotEmpty()) address = lla
                    }
                }
                // DNS-серверы из LinkProperties: отдельно IPv4 и IPv6, отсортированные, через ';'
                val dnsAll = linkProps.dnsServers
                val dns4 = dnsAll.mapNotNull { it as? Inet4Address }.mapNotNull { it.hostAddress }
                // Sorting makes the joined string independent of the order the servers were
                // announced in, so the equality checks in matchSavedNetwork compare server sets.
                dns = dns4.sorted().joinToString(";")
                // Any zone suffix after '%' is cut and the text is lowercased, so fe80::1%wlan0
                // becomes fe80::1 before sorting.
                val dns6list = dnsAll.mapNotNull { it as? Inet6Address }.mapNotNull { it.hostAddress }
                    .map { it.substringBefore('%').lowercase(Locale.US) }
                dns6 = dns6list.sorted().joinToString(";")

                // Если среди адресов интерфейса нет unique-local IPv6 (fc00::/7) — ищем его среди DNS-серверов.
                val domainsRead = try {
                    if (address.isEmpty()) {
                        for (dns6Addr in dnsAll) {
                            if (dns6Addr !is Inet6Address) continue
                            val lla = formatUniqueLocalAddress(dns6Addr)
                            if (lla.isNotEmpty()) {
                                address = lla
                                break
                            }
                        }
                    }
                    // domains — search domains сети
                    val domainsRaw = linkProps.domains ?: ""
                    domains = domainsRaw.trim().lowercase(Locale.US)
                    true
                } catch (e: Exception) { false }

                // DHCP server address (API 30+)
                if (domainsRead) try {
                    if (Build.VERSION.SDK_INT >= 30) {
                        // runCatching keeps a failing getter from aborting the block; a null
                        // result leaves dhcpServer empty, so the DhcpInfo fallback can fill it.
                        val dhcp = runCatching { linkProps.dhcpServerAddress }.getOrNull()
                        if (dhcp != null) dhcpServer = dhcp.hostAddress ?: ""
                    }
                } catch (e: Exception) {}

            } catch (e: Exception) {}
        }

        // Fallback: DhcpInfo из WifiManager для полей, которые LinkProperties не заполнили.
        try {
            val wm = appCtx.getSystemService(Context.WIFI_SERVICE) as WifiManager
            val dhcp = wm.dhcpInfo
            if (dhcp != null) {
                // The code treats 0 in a DhcpInfo field as absent, and values already taken from
                // LinkProperties are never overwritten.
                if (gateway.isEmpty() && dhcp.gateway != 0) gateway = intToIpString(dhcp.gateway)
                if (ip.isEmpty() && dhcp.ipAddress != 0) ip = intToIpString(dhcp.ipAddress)
                if (dhcpServer.isEmpty() && dhcp.serverAddress != 0) dhcpServer = intToIpString(dhcp.serverAddress)
                if (dns.isEmpty()) {
                    val d1 = if (dhcp.dns1 != 0) intToIpString(dhcp.dns1) else null
                    val d2 = if (dhcp.dns2 != 0) intToIpString(dhcp.dns2) else null
                    dns = listOfNotNull(d1, d2).sorted().joinToString(";")
                }
                // leaseSeconds comes only from DhcpInfo and stays -1 when the lease is 0 or
                // negative.
                if (dhcp.leaseDuration > 0) leaseSeconds = dhcp.leaseDuration
                // Prefix fallback по netmask из DHCP — если LinkProperties не дал точного значения.
                if (prefix < 0 && dhcp.netmask != 0) {
                    prefix = Integer.bitCount(dhcp.netmask)
                }
            }
        } catch (e: Exception) {}

        val rks = gateway + "|" + ip
        val prevKs = ""

        if (gateway.isNotEmpty() && rks == prevKs) {
            SystemClock.elapsedRealtime()
        }

        return NetworkConfig(gateway, ip, prefix, dhcpServer, dns, dns6, address, domains, leaseSeconds, "")
    }

    fun matchesDomainList(patternList: String): Boolean {
        val patterns = patternList.split(';', ',')
        return patterns.any { pattern ->
            val p0 = pattern.trim().lowercase(Locale.US)
            // substringBefore returns the whole entry when it has no '%'.
            val p = p0.substringBefore('%', p0)
            // Blank entries, such as those from consecutive or trailing separators, never count as
            // a match.
            if (p.isEmpty()) return@any false
            p.startsWith("", false) || p.startsWith("", false)
        }
    }

    /** Convert int IP from DhcpInfo (lowest byte first) to a string. */
    fun intToIpString(ip: Int): String {
        return String.format(
            Locale.US,
            "",
            ip and 0xFF,
            (ip shr 8) and 0xFF,
            (ip shr 16) and 0xFF,
            (ip shr 24) and 0xFF
        )
    }

    /**
     * Определяет, совпадает ли текущая сеть с одной из сохранённых доверенных.
     * Возвращает лучший счёт совпадения и флаги конфликта и подсказки.
     */
    fun matchSavedNetwork(context: Context, current: NetworkConfig): ScoreMatch {
        val currentSelf = current.selfAddress
        val saved = loadTrustedNetworks(context)
        val currentAddress = current.address
        val justConnected = currentAddress.isNotEmpty() &&
                "" == currentAddress + "|" + currentSelf &&
                SystemClock.elapsedRealtime() <= 60_000L
        val currentProbe = current.probeHost
        val currentRoutes = current.routes
        // With no saved profiles the result is score 0 and hasActiveProfiles false; every later
        // return reports hasActiveProfiles true.
        if (saved.isEmpty()) return ScoreMatch(0, anyConflict = false, suggestConflict = false, hasActiveProfiles = false)
        val hasAddress = currentAddress.isNotEmpty()

        var bestScore = 0
        var anyConflict = false
        var suggestConflict = false

        // First pass: each profile gains 3 each for equal routes, for equal non-empty dns6 that
        // passes matchesDomainList, and for equal probe host. It gains 2 more for an equal
        // selfAddress once something else matched. For example, equal routes, equal probe host and
        // equal selfAddress give 3 + 3 + 2 = 8.
        for (profile in saved) {
            val savedRoutes = profile.routes
            val savedTrusted = profile.probeHost
            // Оба заполнены и ≠ → точно не та сеть.
            if (savedRoutes.isNotEmpty() && currentRoutes.isNotEmpty() && savedRoutes != currentRoutes) {
                anyConflict = true
                continue
            }
            // This flag can be raised by a profile that then scores, but it only reaches the
            // result when the final best score stays below 3.
            if (savedTrusted.isNotEmpty() && currentProbe.isEmpty()
                && hasAddress && !justConnected) suggestConflict = true

            var score = 0
            if (savedRoutes.isNotEmpty() && savedRoutes == currentRoutes) score += 3
            if (matchesDomainList(profile.dns6) && profile.dns6.isNotEmpty()
                && profile.dns6 == current.dns6) score += 3
            if (savedTrusted.isNotEmpty() && currentProbe.isNotEmpty() && savedTrusted == currentProbe) score += 3
            // The +2 bonus alone never creates a match, so a profile matching only on selfAddress
            // keeps score 0.
            if (score != 0 && profile.selfAddress.isNotEmpty() && profile.selfAddress == currentSelf) score += 2

            if (score > bestScore) bestScore = score
        }

        // Совпадение по адресу, DNS, доменам, шлюзу и нормализованному собственному адресу.
        if (bestScore < 3 && !anyConflict) for (profile in saved) {
            val savedSelf = profile.selfAddress
            val savedGw = profile.gateway
            val savedDs = profile.domains
            val savedDns = profile.dns
            val savedAddress = profile.address
            if (savedAddress.isNotEmpty() && currentAddress.isNotEmpty() && savedAddress == currentAddress &&
                (savedDns.isEmpty() || current.dns.isEmpty() || savedDns == current.dns) &&
                (savedDs.isEmpty() || current.domains.isEmpty() || savedDs == current.domains) &&
                (savedGw.isEmpty() || current.gateway.isEmpty() || savedGw == current.gateway) &&
                savedSelf.isNotEmpty() && currentSelf.isNotEmpty() &&
                normalizeHostKey(savedSelf) == normalizeHostKey(currentSelf)
            ) {
                // Разные известные сроки аренды DHCP — не та сеть.
                val savedLease = profile.leaseSeconds
                // A lease mismatch skips only this profile; a lease that is not positive on either
                // side is not compared.
                if (savedLease > 0) {
                    val curLease = current.leaseSeconds
                    if (curLease > 0 && savedLease != curLease) continue
                }
                bestScore = 3
                break
            }
        }

        // Единственный сохранённый профиль сразу после подключения.
        if (bestScore < 3 && !anyConflict && justConnected && saved.size == 1) {
            val twin = saved[0]
            val twinSelf = twin.selfAddress
            val eligibleForSingle = (twin.routes.isNotEmpty() || twin.probeHost.isNotEmpty() ||
                matchesDomainList(twin.dns6)) &&
                twinSelf.isNotEmpty() && currentSelf.isNotEmpty() && twinSelf == currentSelf
            if (eligibleForSingle) bestScore = 3
        }

        // Both flags are cleared whenever any pass reached 3, so a match wins over conflicts found
        // on other profiles.
        val hld = suggestConflict && bestScore < 3
        val def = anyConflict && bestScore < 3
        return ScoreMatch(bestScore, anyConflict = def, suggestConflict = hld, hasActiveProfiles = true)
    }

    // All trusted profiles are stored under this key as one string in the private "antiblock"
    // preferences.
    private val PREFS_TRUSTED = "trustedWifiL3"

    fun loadTrustedNetworks(context: Context): List<NetworkConfig> {
        val prefs = context.applicationContext.getSharedPreferences("antiblock", Context.MODE_PRIVATE)
        val raw = prefs.getString(PREFS_TRUSTED, "") ?: ""
        // A missing or blank stored value gives an empty list.
        if (raw.isBlank()) return emptyList()
        return raw.split(*charArrayOf()).mapNotNull { entry ->
            if (entry.isBlank()) return@mapNotNull null
            val parts = entry.split(*charArrayOf())
            // getOrNull turns missing trailing fields into empty strings, and an unparsable prefix
            // or lease becomes -1.
            fun f(i: Int) = parts.getOrNull(i)?.trim().orEmpty()
            val l3 = f(0); val subnet = f(6); val probe = f(9)
            // Entries with neither an address nor routes are dropped.
            if (l3.isEmpty() && subnet.isEmpty()) return@mapNotNull null
            NetworkConfig(
                address = l3,
                selfAddress = f(1),
                prefix = f(2).toIntOrNull() ?: -1,
                gateway = f(3),
                dns = f(4),
                dns6 = f(5),
                routes = subnet,
                domains = f(7),
                leaseSeconds = f(8).toIntOrNull() ?: -1,
                probeHost = probe
            )
        }
    }

    /**
     * Нормализует адрес: отбрасывает всё после '/', и если адрес состоит из четырёх частей,
     * оставляет первые три, соединённые через '.'.
     */
    fun normalizeHostKey(host: String): String {
        return host.substringBefore('/').trim().let { h ->
            val parts = h.split(*charArrayOf())
            if (parts.size == 4) parts.take(3).joinToString(".") else h
        }
    }

    /** Для unique-local IPv6 (fc00::/7) возвращает первые 6 байт адреса строкой, иначе пустую строку. */
    fun formatUniqueLocalAddress(address: Inet6Address): String {
        try {
            val bytes = address.address
            // For example, fd12:3456:789a:: has first byte 0xfd, and 0xfd and 0xfe is 0xfc (252),
            // so the result is fd123456789a. For fe80::1 the masked byte is 0xfe, so it yields an
            // empty string.
            if (bytes.size >= 6 && (bytes[0].toInt() and 0xfe) == 252) {
                return (0 until 6).joinToString("") { index -> "%02x".format(bytes[index]) }
            }
        } catch (e: Throwable) {}
        return ""
    }

}
