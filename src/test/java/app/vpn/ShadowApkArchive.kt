package app.vpn

import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.content.pm.SigningInfo
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowApplicationPackageManager
import org.robolectric.shadows.ShadowPackageParser
import java.io.File
import java.util.jar.JarFile

/**
 * The host's part that Robolectric lacks: reading an APK file. The manifest gives the package and
 * version; the JAR (v1) signature is verified entry by entry and gives the signer. A file that is
 * no APK, or whose signature does not hold, gives null, as on a device.
 */
@Implements(className = "android.app.ApplicationPackageManager", isInAndroidSdk = false)
class ShadowApkArchive : ShadowApplicationPackageManager() {
    @Implementation
    override fun getPackageArchiveInfo(archiveFilePath: String, flags: Int): PackageInfo? = try {
        // Parsed from a copy: Robolectric keeps an APK's assets by path, so a file rewritten in place would read stale.
        val copy = File.createTempFile("archive", ".apk").apply { deleteOnExit(); File(archiveFilePath).copyTo(this, true) }
        val parsed = ShadowPackageParser.callParsePackage(copy.toPath())
        val signers = JarFile(archiveFilePath, true).use { jar ->
            jar.entries().toList().filter { !it.isDirectory && !it.name.startsWith("META-INF/") }.map { entry ->
                jar.getInputStream(entry).use { it.readBytes() }
                entry.certificates?.map { Signature(it.encoded) } ?: error("unsigned entry ${entry.name}")
            }.distinct().single()
        }
        PackageInfo().apply {
            packageName = parsed.packageName
            longVersionCode = parsed.mVersionCode.toLong()
            versionName = parsed.mVersionName
            signingInfo = SigningInfo().also { shadowOf(it).setSignatures(signers.toTypedArray()) }
        }
    } catch (e: Exception) {
        null
    }
}
