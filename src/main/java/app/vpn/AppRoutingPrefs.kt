/*
 * Keeps each app's route assignment in one private preferences file and upgrades older layouts
 * before every read. Each getter first runs migrateSelectionPrefs, which applies a fixed chain of
 * flag-gated passes. Then loadFilteredPackages trims the stored set to the packages RouteManager
 * reports as selected and writes the trimmed set back. The passes move packages between the VPS,
 * SmartDNS and WARP sets. They consult getRecentlyEditedPackages so that apps the user changed
 * keep the user's choice. Every package-set write goes through savePackageSet.
 */
package app.vpn

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONObject

/**
 * Per-app routing selections stored in `antiblock_apps`:
 *  - `selected`              - apps chosen in the picker.
 *  - `vps_packages_v1`       - apps routed through the VPS.
 *  - `smart_dns_packages_v1` - apps routed via SmartDNS.
 *  - `warp_packages_v1`      - apps routed through WARP.
 *
 * One-time migrations, each gated by a boolean flag in the same
 * preferences file, keep these sets consistent with `selected`.
 */
object AppRoutingPrefs {
    private val googleDefaults = setOf(
        "com.google.android.gms",
        "com.google.android.gsf",
        "com.google.android.webview",
        "com.android.webview",
        "com.google.android.trichromelibrary",
    )

    /**
     * This union of both catalogs is what the last migration pass walks when it moves default
     * media apps from the VPS set to the SmartDNS set.
     */
    val mediaDirectPackages: Set<String> = MediaAppCatalog.packages + VideoAppCatalog.packages

    /**
     * Every key used by this object lives in this one file. The migration passes also open it
     * directly under the same name.
     */
    private fun getPrefs(context: Context): SharedPreferences =
        context.getSharedPreferences("antiblock_apps", Context.MODE_PRIVATE)

    /**
     * Selected packages stored under `smart_dns_packages_v1`, after
     * running the pending migrations.
     */
    fun getSmartDnsPackages(ctx: Context): LinkedHashSet<String> {
        // Migrations must run before the read, so the first call after an upgrade sees the
        // converted sets rather than the legacy keys.
        migrateSelectionPrefs(ctx)
        return loadFilteredPackages(ctx, "smart_dns_packages_v1")
    }

    /**
     * This is the same two-step read as the SmartDNS getter. The result can be smaller than what
     * was stored, because unselected packages are dropped and that drop is persisted.
     */
    fun getVpsPackages(ctx: Context): LinkedHashSet<String> {
        migrateSelectionPrefs(ctx)
        return loadFilteredPackages(ctx, "vps_packages_v1")
    }

    /**
     * The first migration pass empties this key once, so it only holds entries saved after that
     * pass ran.
     */
    fun getWarpPackages(ctx: Context): LinkedHashSet<String> {
        migrateSelectionPrefs(ctx)
        return loadFilteredPackages(ctx, "warp_packages_v1")
    }

    /**
     * The passes run in a fixed order, and each checks its own flag, so once all flags are set a
     * call only reads flags. The two private migrations go first because later passes read the VPS
     * and SmartDNS sets they produce. The media pass exits with a return, so it must stay last.
     */
    fun migrateSelectionPrefs(ctx: Context) {
        migrateSmartDnsPackages(ctx)
        migrateVpsPackages(ctx)
        val prefs = ctx.getSharedPreferences("antiblock_apps", Context.MODE_PRIVATE)
        // This pass folds legacy WARP choices into VPS and empties the WARP set. It marks itself
        // done even when there was nothing to move.
        if (!prefs.getBoolean("local_warp_picker_cleared_v1", false)) {
            val selected = prefs.getStringSet("selected", emptySet()) ?: emptySet()
            val legacyWarp = prefs.getStringSet("warp_packages_v1", emptySet()) ?: emptySet()
            if (legacyWarp.isNotEmpty()) {
                val vps = (prefs.getStringSet("vps_packages_v1", emptySet()) ?: emptySet()).toMutableSet()
                // Only WARP packages that are still selected are added. For example, selected
                // {a,b}, WARP {a,c} and VPS {b} give VPS {a,b}.
                legacyWarp.filterTo(vps) { it in selected }
                // The filter also removes any existing VPS entry that is no longer selected.
                savePackageSet(ctx, "vps_packages_v1", vps.filter { it in selected }.toSet())
                savePackageSet(ctx, "warp_packages_v1", emptySet())
            }
            prefs.edit().putBoolean("local_warp_picker_cleared_v1", true).apply()
        }
        val prefs0 = ctx.getSharedPreferences("antiblock_apps", Context.MODE_PRIVATE)
        // This pass rebuilds VPS as every selected package not on WARP. Packages the user edited
        // keep whatever VPS membership they already had.
        if (!prefs0.getBoolean("vps_packages_selected_default_v2", false)) {
            // The older VPS migration returns at once if its flag is set, so this only guarantees
            // it has run before the current VPS set is read.
            migrateVpsPackages(ctx)
            val selected = prefs0.getStringSet("selected", emptySet()) ?: emptySet()
            val warp = prefs0.getStringSet("warp_packages_v1", emptySet()) ?: emptySet()
            val edited = getRecentlyEditedPackages(ctx)
            val currentVps = prefs0.getStringSet("vps_packages_v1", emptySet()) ?: emptySet()
            // Example: selected {a,b,c}, WARP {c}, edited {b} and current VPS {} give {a}. With b
            // already in VPS, the result is {a,b}.
            val migratedVps = selected
                .filterTo(mutableSetOf()) { pkg ->
                    pkg !in warp && (pkg !in edited || pkg in currentVps)
                }
            savePackageSet(ctx, "vps_packages_v1", migratedVps)
            prefs0.edit().putBoolean("vps_packages_selected_default_v2", true).apply()
        }
        val prefsDns = ctx.getSharedPreferences("antiblock_apps", Context.MODE_PRIVATE)
        // This pass takes each selected, unedited SmartDNS package that maps to a SmartDNS service
        // out of VPS. It saves only when something was removed.
        if (!prefsDns.getBoolean("smart_dns_home_egress_v2", false)) {
            val selected = prefsDns.getStringSet("selected", emptySet()) ?: emptySet()
            val smart = prefsDns.getStringSet("smart_dns_packages_v1", emptySet())?.toSet().orEmpty()
            val currentVps = (prefsDns.getStringSet("vps_packages_v1", emptySet()) ?: emptySet()).toMutableSet()
            val edited = getRecentlyEditedPackages(ctx)
            var changed = false
            for (pkg in smart) {
                if (pkg !in selected || pkg in edited) continue
                // remove() returns true only when the package was in VPS, so changed stays false
                // if nothing moved.
                if (SmartDns.serviceForPackage(pkg) != null && currentVps.remove(pkg)) changed = true
            }
            if (changed) {
                savePackageSet(ctx, "vps_packages_v1", currentVps.filter { it in selected }.toSet())
            }
            prefsDns.edit().putBoolean("smart_dns_home_egress_v2", true).apply()
        }
        val prefsGeminiDns = ctx.getSharedPreferences("antiblock_apps", Context.MODE_PRIVATE)
        if (!prefsGeminiDns.getBoolean("gemini_dns_vpn_egress_v1", false)) {
            val selected = prefsGeminiDns.getStringSet("selected", emptySet()) ?: emptySet()
            val smart = prefsGeminiDns.getStringSet("smart_dns_packages_v1", emptySet())?.toSet().orEmpty()
            val currentVps = prefsGeminiDns.getStringSet("vps_packages_v1", emptySet())
                ?.toMutableSet()
                .orEmpty()
            SmartDns.plainDnsServers
            prefsGeminiDns.edit()
                .putBoolean("gemini_dns_vpn_egress_v1", true)
                .apply()
        }
        val prefsC = ctx.getSharedPreferences("antiblock_apps", Context.MODE_PRIVATE)
        // This is the last pass, and its early return means any code added after it in this method
        // would be skipped once the flag is set.
        if (prefsC.getBoolean("media_direct_dns_v1", false)) return
        val selected = prefsC.getStringSet("selected", emptySet()) ?: emptySet()
        val smart = (prefsC.getStringSet("smart_dns_packages_v1", emptySet()) ?: emptySet()).toMutableSet()
        val vps = (prefsC.getStringSet("vps_packages_v1", emptySet()) ?: emptySet()).toMutableSet()
        val userWarp = prefsC.getStringSet("warp_packages_v1", emptySet()).orEmpty()
        val edited = getRecentlyEditedPackages(ctx)
        var changed = false
        // Default media apps move from VPS to SmartDNS unless the user
        // edited them or put them on WARP.
        for (pkg in mediaDirectPackages) {
            if (pkg in selected && pkg !in edited && pkg !in userWarp) {
                if (smart.add(pkg)) changed = true
                if (vps.remove(pkg)) changed = true
            }
        }
        // Both sets are saved together, each trimmed to selected packages, and only when at least
        // one add or remove changed something.
        if (changed) {
            savePackageSet(ctx, "smart_dns_packages_v1", smart.filter { it in selected }.toSet())
            savePackageSet(ctx, "vps_packages_v1", vps.filter { it in selected }.toSet())
        }

        // The flag is set even when nothing changed, so packages added to the catalogs later are
        // never moved by this pass.
        prefsC.edit().putBoolean("media_direct_dns_v1", true).apply()
    }

    /**
     * Collects packages whose routing the user set explicitly. These are the keys of the JSON
     * edit-time map with a positive value, plus every package of each SmartDNS provider listed in
     * the separate antiblock preferences file. Malformed JSON contributes no entries instead of
     * throwing.
     */
    fun getRecentlyEditedPackages(ctx: Context): Set<String> {
        val prefs = ctx.getSharedPreferences("antiblock_apps", Context.MODE_PRIVATE)
        val saved = prefs.getString("app_last_edited_v1", "")
            .takeIf { !it.isNullOrBlank() }
            ?.let { raw ->
                try {
                    val json = JSONObject(raw)
                    val parsed = HashMap<String, Long>(json.length())
                    json.keys().forEach { key ->
                        parsed[key] = json.optLong(key, 0L)
                    }
                    parsed
                } catch (e: Exception) {
                    emptyMap<String, Long>()
                }
            }
            .orEmpty()
            .filterValues { it > 0L }
        val direct = saved.keys.toMutableSet()
        val user = ctx.getSharedPreferences("antiblock", Context.MODE_PRIVATE)
            .getStringSet("smart_dns_user_vps_v13", emptySet()).orEmpty()
        user.forEach { providerId -> direct += SmartDns.packagesFor(providerId) }
        // The two Google packages are treated as a pair: editing either one marks both as edited.
        if ("com.google.android.apps.bard" in direct || "com.google.android.googlequicksearchbox" in direct) {
            direct += "com.google.android.apps.bard"
            direct += "com.google.android.googlequicksearchbox"
        }
        return direct
    }

    /**
     * Converts the older list of service ids into package names through SmartDns.packagesFor,
     * keeps only selected ones and overwrites smart_dns_packages_v1. Once its flag is set, it
     * returns immediately.
     */
    private fun migrateSmartDnsPackages(context: Context) {
        val prefs = getPrefs(context)
        if (prefs.getBoolean("smart_dns_packages_migrated_v1", false)) return

        val selected = prefs.getStringSet("selected", emptySet()).orEmpty()
        val migrated = prefs.getStringSet("smart_dns_services_v1", emptySet())
            .orEmpty()
            .flatMap { service -> SmartDns.packagesFor(service) }
            .filterTo(mutableSetOf()) { packageName -> packageName in selected }

        savePackageSet(context, "smart_dns_packages_v1", migrated)
        prefs.edit().putBoolean("smart_dns_packages_migrated_v1", true).apply()
    }

    /**
     * Derives VPS as the selected packages that are neither on WARP nor routed by SmartDNS. For an
     * edited package, SmartDNS membership is judged by its absence from the existing VPS set;
     * otherwise it is judged by the SmartDNS set.
     */
    private fun migrateVpsPackages(context: Context) {
        val prefs = getPrefs(context)
        if (prefs.getBoolean("vps_packages_migrated_dns_direct_v1", false)) return

        // The SmartDNS set is read below, so its conversion must happen first.
        migrateSmartDnsPackages(context)
        val selected = prefs.getStringSet("selected", emptySet()).orEmpty()
        val smartDns = prefs.getStringSet("smart_dns_packages_v1", emptySet()).orEmpty()
        val warp = prefs.getStringSet("warp_packages_v1", emptySet()).orEmpty()
        val recentlyEdited = getRecentlyEditedPackages(context)
        val autoDnsVps = prefs.getStringSet("vps_packages_v1", emptySet()).orEmpty()
        val migrated = selected.filterTo(mutableSetOf()) { pkg ->
            val isWarp = pkg in warp
            // Example: an edited package missing from VPS counts as SmartDNS and is excluded. An
            // unedited package in the SmartDNS set is excluded too.
            val isSmart = if (recentlyEdited.contains(pkg)) !autoDnsVps.contains(pkg) else smartDns.contains(pkg)
            !isWarp && !isSmart
        }

        savePackageSet(context, "vps_packages_v1", migrated)
        prefs.edit().putBoolean("vps_packages_migrated_dns_direct_v1", true).apply()
    }

    /**
     * Returns the stored entries that are still selected. The result keeps the iteration order of
     * the set read from preferences.
     */
    private fun loadFilteredPackages(context: Context, key: String): LinkedHashSet<String> {
        val selected = RouteManager.selectedPackages(context)
        val stored = context.getSharedPreferences("antiblock_apps", Context.MODE_PRIVATE)
            .getStringSet(key, emptySet())
            .orEmpty()
        val filtered = stored.filterTo(LinkedHashSet()) { pkg -> pkg in selected }
        // Set equality compares contents, so a write happens only when at least one entry was
        // removed.
        if (filtered != stored) savePackageSet(context, key, filtered)
        return filtered
    }

    /**
     * Stores a fresh HashSet copy of the input. commit() writes synchronously and blocks the
     * caller until the write finishes.
     */
    fun savePackageSet(context: Context, key: String, packages: Set<String>) {
        getPrefs(context).edit().putStringSet(key, HashSet(packages)).commit()
    }

    /**
     * Maps packages to SmartDNS service ids in input order and skips packages with no service.
     * Packages sharing a service yield a single entry.
     */
    fun servicesForPackages(packages: Set<String>): LinkedHashSet<String> {
        val services = LinkedHashSet<String>()
        for (pkg in packages) {
            val service = SmartDns.serviceForPackage(pkg)
            if (service != null) {
                services.add(service)
            }
        }
        return services
    }

}
