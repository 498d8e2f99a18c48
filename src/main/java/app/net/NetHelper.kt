/*
 * Opens HTTP(S) connections that can be aimed at one chosen IP while keeping the original hostname
 * for the Host header and the TLS layer, and checks downloaded update APKs before they are
 * installed. openResolvedConnection and openFallbackConnection pick an address using
 * ProxyLinkFilter's block check and override host, then hand it to openPinnedConnection, which may
 * use the socket factory that getExtraSocketFactory builds once from asset CA files. Until init
 * has run, getExtraSocketFactory returns null and tries again on a later call. verifyApkUpdate
 * runs file, package, version and signature checks in a fixed order and reports the first failure
 * as a ValidationResult.
 */
package app.net

import android.content.Context
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.net.InetAddresses
import android.os.Build
import android.util.Log
import app.vpn.ProxyLinkFilter
import java.io.File
import java.net.HttpURLConnection
import java.net.Inet4Address
import java.net.Inet6Address
import java.net.InetAddress
import java.net.URL
import java.security.KeyStore
import java.security.MessageDigest
import java.security.SecureRandom
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import java.util.regex.Pattern
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocketFactory
import javax.net.ssl.TrustManagerFactory

object NetHelper {

    /**
     * Holds the application context from init, so the object never keeps a shorter-lived Context;
     * while it is null, getExtraSocketFactory skips loading and does not mark the load as done.
     */
    @Volatile private var appContext: Context? = null
    @Volatile private var extraSocketFactory: SSLSocketFactory? = null
    /**
     * Set when a load attempt ends, whether or not a factory was built; volatile so the unlocked
     * check in getExtraSocketFactory sees the value written inside the lock.
     */
    @Volatile private var extraCaLoaded = false
    /**
     * Guards the one-time CA load so that only one thread builds the factory.
     */
    private val lock = Any()

    fun init(context: Context) {
        appContext = context.applicationContext
    }

    /**
     * Подгружаем пользовательские CA-сертификаты из assets/extra_ca/ и строим отдельный
     * SSLSocketFactory, доверяющий AndroidCAStore + этим сертификатам.
     * Загрузка выполняется один раз за сессию, в том числе при ошибке.
     */
    fun getExtraSocketFactory(): SSLSocketFactory? {
        // Double-checked: the fast path avoids the lock after the first load, and the second check
        // inside the lock stops a thread that waited from loading again.
        if (!extraCaLoaded) {
            val ctx = appContext ?: return extraSocketFactory
            synchronized(lock) {
                if (!extraCaLoaded) {
                    runCatching {
                        val cf = CertificateFactory.getInstance("X.509")
                        val exts = setOf("cer", "crt", "pem")
                        // Only names ending in cer, crt or pem are used, compared
                        // case-insensitively: "Root.PEM" is loaded and "readme.txt" is skipped.
                        val files = ctx.assets.list("extra_ca") ?: emptyArray()
                        val certs = ArrayList<X509Certificate>()
                        for (f in files) {
                            val ext = f.substringAfterLast('.', "").lowercase()
                            if (ext !in exts) continue
                            // A file that fails to parse is logged and skipped, so one bad file
                            // does not drop the others; one file may hold several certificates.
                            val loaded = runCatching {
                                ctx.assets.open("extra_ca/$f").use { s ->
                                    cf.generateCertificates(s).map { it as X509Certificate }
                                }
                            }.onFailure { Log.w("NetHelper", "extra_ca/$f ignored: ${it.javaClass.simpleName}") }
                            certs.addAll(loaded.getOrDefault(emptyList()))
                        }
                        // With no certificates the factory stays null and callers keep the
                        // connection's own factory, but the flag is still set, so the assets are
                        // not scanned again.
                        if (certs.isEmpty()) return@runCatching Unit
                        try {
                            // Берём системный набор CA (AndroidCAStore) и добавляем extra-серты
                            // поверх через setCertificateEntry: extra-CA дополняет системный набор.
                            val system = KeyStore.getInstance("AndroidCAStore").apply { load(null) }
                            val ks = KeyStore.getInstance(KeyStore.getDefaultType()).apply {
                                // The store is filled with a copy of the system CA set, and the
                                // extra certificates are added on top of it.
                                load(null)
                                // Each system alias is copied, so the new store trusts everything
                                // the system store does.
                                for (alias in system.aliases().toList()) {
                                    system.getCertificate(alias)?.let { setCertificateEntry(alias, it) }
                                }
                                // Indexed aliases keep every extra certificate as its own entry,
                                // even when several share a subject.
                                certs.forEachIndexed { i, cert ->
                                    setCertificateEntry("extra_ca_$i", cert)
                                }
                            }
                            val tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
                            tmf.init(ks)
                            // No key managers are passed, so this context offers no client
                            // certificate.
                            val ctxSsl = SSLContext.getInstance("TLS").apply {
                                init(null, tmf.trustManagers, SecureRandom())
                            }
                            extraSocketFactory = ctxSsl.socketFactory
                            Log.i("NetHelper", "Installed ${certs.size} extra CA cert(s)")
                        } catch (e: Exception) {
                            Log.w("NetHelper", "installExtraCaCerts failed: ${e.message}")
                        }
                    }.onFailure { Log.w("NetHelper", "extra_ca load: ${it.message}") }
                    extraCaLoaded = true
                }
            }
        }
        return extraSocketFactory
    }

    fun openResolvedConnection(urlStr: String): HttpURLConnection {
        // A malformed string throws from the URL constructor and the exception reaches the caller.
        val url = URL(urlStr)
        val host = url.host
        // Если host уже IP — отдаём напрямую, без DNS. IPv6-литерал в URL приходит в скобках.
        val bare = if (host.startsWith("[") && host.endsWith("]")) host.substring(1, host.length - 1) else host
        val isLiteral = when {
            host.isEmpty() -> false
            Pattern.compile("^(25[0-5]|2[0-4]\\d|[01]?\\d?\\d)(\\.(25[0-5]|2[0-4]\\d|[01]?\\d?\\d)){3}\$").matcher(bare).matches() -> true
            // Strings with a colon are checked as IPv6 literals; any exception counts as "not a
            // literal".
            bare.contains(':') -> try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
                    InetAddresses.isNumericAddress(bare)
                else InetAddress.getByName(bare) is Inet6Address
            } catch (e: Exception) {
                false
            }
            else -> false
        }
        // A literal IP needs no DNS step or pinning, so the URL is opened unchanged.
        if (isLiteral) return url.openConnection() as HttpURLConnection

        // A DNS failure gives an empty list, so the code falls through to the override IP or,
        // without one, to a plain connection.
        val literalAll = try {
            InetAddress.getAllByName(host).toList()
        } catch (e: Exception) {
            Log.w("NetHelper", "DNS resolve failed for $host: ${e.message}")
            emptyList<InetAddress>()
        }
        val whitelistIp = ProxyLinkFilter.overrideHost(host)
        // Первый IPv4; заблокированные адреса пропускаем, только если для хоста есть override
        val v4 = literalAll.filterIsInstance<Inet4Address>()
            .firstOrNull { whitelistIp == null || !ProxyLinkFilter.isBlocked(it.hostAddress) }
        // IPv4 is tried before IPv6, and it is written without brackets.
        if (v4 != null) {
            return openPinnedConnection(url, host, v4.hostAddress ?: host, bracketIpv6 = false, useExtraCa = true)
        }
        val v6: Inet6Address? = literalAll.filterIsInstance<Inet6Address>()
            .firstOrNull { whitelistIp == null || !ProxyLinkFilter.isBlocked(it.hostAddress) }
        if (v6 != null) {
            // The zone suffix is cut off, turning "fe80::1%wlan0" into "fe80::1"; with no text
            // address the plain URL is used.
            val ip = v6.hostAddress?.substringBefore('%') ?: return url.openConnection() as HttpURLConnection
            return openPinnedConnection(url, host, ip, bracketIpv6 = true, useExtraCa = true)
        }
        // Фоллбэк на override-адрес
        if (whitelistIp != null) {
            return openPinnedConnection(url, host, whitelistIp, bracketIpv6 = false, useExtraCa = true)
        }
        // No usable address and no override: the plain URL is opened with normal resolution.
        return url.openConnection() as HttpURLConnection
    }

    /**
     * Соединение на конкретный IP, но с Host-заголовком, проверкой имени и SNI
     * для исходного hostname.
     */
    private fun openPinnedConnection(url: URL, host: String, ipLiteral: String, bracketIpv6: Boolean, useExtraCa: Boolean): HttpURLConnection {
        val port = if (url.port != -1) url.port else if (url.protocol == "https") 443 else 80
        val ipHost = if (bracketIpv6) "[$ipLiteral]" else ipLiteral
        // url.file carries both the path and the query, so the request target stays the same.
        val pinnedUrl = URL(url.protocol, ipHost, port, url.file)
        val conn = pinnedUrl.openConnection() as HttpURLConnection
        // The server still sees the original name even though the socket goes to the IP.
        conn.setRequestProperty("Host", host)
        if (conn is HttpsURLConnection) {
            val up = HttpsURLConnection.getDefaultHostnameVerifier()
            // The default verifier and the original host are passed to OriginalHostVerifier, so
            // the check is not made against the IP in the URL.
            conn.hostnameVerifier = OriginalHostVerifier(up, host)
            // SNI и проверка сертификата — по исходному hostname, а не по IP.
            val custom = if (useExtraCa) getExtraSocketFactory() else null
            // When no extra-CA factory exists, the connection's current factory is wrapped
            // instead.
            val base = custom ?: conn.sslSocketFactory
            conn.sslSocketFactory = SniSocketFactory(base, host)
        }
        return conn
    }

    fun openFallbackConnection(url: URL, useExtraCa: Boolean): HttpURLConnection {
        // Hosts without an override get a plain connection, and no DNS lookup is made here.
        val overrideIp = ProxyLinkFilter.overrideHost(url.host) ?: return url.openConnection() as HttpURLConnection
        val ips = runCatching { InetAddress.getAllByName(url.host).toList() }.getOrElse { emptyList() }
        // Адреса резолвятся и ни один не заблокирован — обычное соединение
        if (ips.isNotEmpty() && ips.none { ProxyLinkFilter.isBlocked(it.hostAddress) }) return url.openConnection() as HttpURLConnection
        val v4 = ips.filterIsInstance<Inet4Address>().firstOrNull { !ProxyLinkFilter.isBlocked(it.hostAddress) }
        val addr: InetAddress? = v4 ?: ips.filterIsInstance<Inet6Address>().firstOrNull { !ProxyLinkFilter.isBlocked(it.hostAddress) }
        // With no unblocked resolved address, addr is null and the override IP is used without brackets.
        val ip = addr?.hostAddress?.substringBefore('%') ?: overrideIp
        // Brackets are added only when the chosen resolved address is IPv6.
        return openPinnedConnection(url, url.host, ip, addr is Inet6Address, useExtraCa)
    }

    /**
     * The first failing check sets message; canInstall and alreadyInstalled are never both true.
     */
    data class ValidationResult(
        val message: String? = null,
        /** наш APK новее **/
        val canInstall: Boolean = false,
        /** та же версия уже установлена **/
        val alreadyInstalled: Boolean = false
    ) {
        // The names app.net.ValidationResult gives these, which the update callers read.
        val valid get() = canInstall
        val error get() = message
        val sameVersion get() = alreadyInstalled
    }

    /**
     * Проверяет скачанный APK: валиден ли, для нас ли он, с нашей ли подписью и не старее ли
     * уже установленной версии. Логика подписи зависит от версии Android
     * (API 28+ → SigningInfo, иначе signatures).
     */
    fun verifyApkUpdate(context: Context, file: File): ValidationResult {
        // Anything that is not a regular file, or is under 1024 bytes, is rejected before
        // PackageManager is called.
        if (!file.isFile || file.length() < 1024) {
            return ValidationResult(message = "APK-файл пуст или повреждён")
        }

        val pm = context.packageManager
        // The flag chosen here decides which signature field is filled for both packages below.
        val flags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
            PackageManager.GET_SIGNING_CERTIFICATES
        else
            @Suppress("DEPRECATION") PackageManager.GET_SIGNATURES

        val installed = try {
            pm.getPackageInfo(context.packageName, flags)
        } catch (e: Exception) {
            return ValidationResult(message = "Не удалось прочитать подпись установленного приложения")
        }
        val apk = try {
            pm.getPackageArchiveInfo(file.absolutePath, flags)
        } catch (e: Exception) {
            null
        } ?: return ValidationResult(message = "Файл не распознан как APK")

        // Compared before the version check, so an APK for another package is rejected even when
        // its version code is higher.
        if (apk.packageName != context.packageName) {
            return ValidationResult(message = "APK предназначен для другого приложения")
        }

        val installedCode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) installed.longVersionCode
                            else @Suppress("DEPRECATION") installed.versionCode.toLong()
        val newCode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) apk.longVersionCode
                      else @Suppress("DEPRECATION") apk.versionCode.toLong()
        // Only a lower code is rejected: installed 42 with APK 41 fails here, while 42 reaches the
        // signature check and is reported as already installed.
        if (newCode < installedCode) {
            return ValidationResult(message = "Версия APK старее установленной")
        }

        val signatureOk = try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                val instInfo = installed.signingInfo
                val apkInfo = apk.signingInfo
                // Either signingInfo being null counts as a mismatch.
                instInfo != null && apkInfo != null && signingCertsMatch(installed, apk)
            } else {
                @Suppress("DEPRECATION")
                val instSigs = sha256Fingerprints(installed.signatures)
                @Suppress("DEPRECATION")
                val apkSigs = sha256Fingerprints(apk.signatures)
                // The fingerprint sets must be equal and non-empty; two unsigned packages do not
                // match.
                instSigs.isNotEmpty() && instSigs == apkSigs
            }
        } catch (_: Exception) {
            false
        }

        if (!signatureOk) {
            return ValidationResult(message = "Подпись APK не совпадает с установленным приложением")
        }
        // The signature is checked before the equal-version case, so "same version" is only
        // reported for an APK with a matching signature.
        return if (newCode == installedCode) {
            ValidationResult(
                message = "Уже установлена эта же версия (${apk.versionName ?: newCode})",
                alreadyInstalled = true
            )
        } else ValidationResult(canInstall = true)
    }

    /**
     * Оба с несколькими подписантами → точное сравнение наборов.
     * Оба с одним подписантом → текущий сертификат установленного приложения должен быть
     * в истории ротации нового APK (если она пуста — среди его подписантов).
     * Иначе — false.
     */
    @androidx.annotation.RequiresApi(Build.VERSION_CODES.P)
    private fun signingCertsMatch(installed: PackageInfo, apk: PackageInfo): Boolean {
        // Returns false as soon as either side is missing signing data or signers.
        val instInfo = installed.signingInfo ?: return false
        val apkInfo = apk.signingInfo ?: return false
        val instSigs = sha256Fingerprints(instInfo.apkContentsSigners)
        val apkSigs = sha256Fingerprints(apkInfo.apkContentsSigners)
        if (instSigs.isEmpty() || apkSigs.isEmpty()) return false
        val instRotated = instInfo.hasMultipleSigners()
        val apkRotated = apkInfo.hasMultipleSigners()
        // Example: installed signer A, and the APK is signed by B with history [A, B]; A is in the
        // history, so the result is true.
        if (!instRotated && !apkRotated) {
            val singleInst = instSigs.singleOrNull() ?: return false
            // текущий сертификат есть в истории ротации APK?
            val rotationSigs = sha256Fingerprints(apkInfo.signingCertificateHistory)
            val rel = if (rotationSigs.isNotEmpty()) rotationSigs else apkSigs
            return singleInst in rel
        }
        // Mixed cases, where only one side has multiple signers, return false.
        return instRotated && apkRotated && instSigs == apkSigs
    }

    private fun sha256Fingerprints(signatures: Array<Signature>?): Set<String> {
        // Null or empty input gives an empty set, which every caller treats as a mismatch.
        if (signatures.isNullOrEmpty()) return emptySet()
        return signatures.map { sig ->
            val digest = MessageDigest.getInstance("SHA-256").digest(sig.toByteArray())
            // Each fingerprint is lowercase hex, 64 characters long, and duplicate signatures
            // collapse into one set entry.
            digest.joinToString("") { "%02x".format(it) }
        }.toSet()
    }
}
