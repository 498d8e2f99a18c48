/*
 * Stores per-app routing choices as three package sets (DNS, WARP, VPS) in the private
 * "antiblock_apps" SharedPreferences, and trims each set to the apps AntiblockVpnService reports
 * as selected. The public getters first run a chain of one-time migrations, each guarded by a
 * boolean flag, and then return the filtered set. The setters keep the sets consistent with each
 * other: enabling DNS takes an app off VPS, and enabling WARP routes the app to VPS and clears it
 * from WARP. laneFor turns membership in the sets into a Lane, which needsLaneMux,
 * uniformLaneOrNull and the picker captions read. Per-app edit timestamps are kept as a JSON
 * object and used to order the picker.
 */
package com.zalrotec.freeze.remote

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONObject

/**
 * Единая модель маршрута приложения внутри общего VPS-тоннеля.
 */
object VpnAppRoutePolicy {
    const val DNS_BUILD = "APK-DNS-DIRECT-V2"
    const val VPS_DEFAULT_BUILD = "APK-VPS-DEFAULT-V2"
    const val WARP_BUILD = "APK-NO-LOCAL-WARP-PICKER-V1"
    const val HOTAPPLY_BUILD = "APK-ROUTE-HOTAPPLY-V1"
    const val PICKER_LAG_BUILD = "APPS-PICKER-LAG-V2"

    const val PICKER_SORT_BUILD = "APPS-PICKER-EDITED-TOP-V1"

    const val KEY_DNS_PACKAGES = "smart_dns_packages_v1"
    private const val KEY_DNS_MIGRATED = "smart_dns_packages_migrated_v1"
    const val KEY_WARP_PACKAGES = "warp_packages_v1"
    const val KEY_VPS_PACKAGES = "vps_packages_v1"
    private const val KEY_VPS_MIGRATED = "vps_packages_migrated_dns_direct_v1"
    private const val KEY_VPS_DEFAULT_V2 = "vps_packages_selected_default_v2"
    private const val KEY_LOCAL_WARP_CLEARED = "local_warp_picker_cleared_v1"
    private const val KEY_LAST_EDITED = "app_last_edited_v1"
    /** Один раз: снять смарт-DNS'ные приложения с VPS. */
    private const val KEY_DNS_HOME_EGRESS_V2 = "smart_dns_home_egress_v2"

    @Volatile
    private var localWarpMigrationDirty = false

    /** Общие вспомогательные пакеты Google/WebView. */
    val SHARED_HELPER_PACKAGES = setOf(
        "com.google.android.gms",
        "com.google.android.gsf",
        "com.google.android.webview",
        "com.android.webview",
        "com.google.android.trichromelibrary",
    )

    /** Путь трафика приложения. */
    enum class Lane { DIRECT, TUN_DIRECT, PROXY, PROXY_DNS, DIRECT_DNS, WARP, WARP_DNS }

    /**
     * Legacy services must migrate first so that the DNS set exists before migrateVpsDefaults
     * subtracts it from the selected apps.
     */
    fun dnsPackages(ctx: Context): Set<String> {
        migrateLegacyServices(ctx)
        migrateVpsDefaults(ctx)
        return normalizedStored(ctx, KEY_DNS_PACKAGES)
    }

    /**
     * No method in this object adds to KEY_WARP_PACKAGES. After the local-WARP migration, this set
     * only shrinks through the code here.
     */
    fun warpPackages(ctx: Context): Set<String> {
        migrateVpsDefaults(ctx)
        migrateLocalWarpToVps(ctx)
        return normalizedStored(ctx, KEY_WARP_PACKAGES)
    }

    /** Приложения обычного VPS-трафика. */
    fun vpsPackages(ctx: Context): Set<String> {
        // The order matters. On its first run ensureSelectedDefaultVps overwrites VPS with every
        // selected app not in WARP, DNS apps included, and the home-egress step then removes the
        // DNS apps that have a service. Example: selected {a,b}, DNS {a} with a service, WARP {}
        // gives VPS {a,b} and then {b}.
        migrateLegacyServices(ctx)
        migrateVpsDefaults(ctx)
        migrateLocalWarpToVps(ctx)
        ensureSelectedDefaultVps(ctx)
        migrateSmartDnsHomeEgressV2(ctx)
        return normalizedStored(ctx, KEY_VPS_PACKAGES)
    }

    /**
     * Read-and-reset, so a caller sees true at most once per migration that moved packages.
     */
    fun consumeLocalWarpMigration(): Boolean {
        val dirty = localWarpMigrationDirty
        localWarpMigrationDirty = false
        return dirty
    }

    fun isDnsEnabled(ctx: Context, packageName: String): Boolean =
        dnsPackages(ctx).contains(packageName)

    fun isWarpEnabled(ctx: Context, packageName: String): Boolean =
        warpPackages(ctx).contains(packageName)

    fun isVpsEnabled(ctx: Context, packageName: String): Boolean =
        vpsPackages(ctx).contains(packageName)

    /**
     * Disabling skips the selected check, so clearForUnselected can clear an app that is no longer
     * selected. The return value re-reads the selection after all writes.
     */
    fun setDnsEnabled(ctx: Context, packageName: String, enabled: Boolean): Boolean {
        if (packageName.isBlank()) return false
        val selected = AntiblockVpnService.getSelectedApps(ctx)
        if (enabled && packageName !in selected) return false
        migrateLegacyServices(ctx)
        mutateSet(ctx, KEY_DNS_PACKAGES, packageName, enabled, selected)
        AiSmartDnsPolicy.serviceForPackage(packageName)?.let {
            AntiblockVpnService.setSmartDnsService(ctx, it, enabled && packageName in selected)
        }
        // С включённым DNS приложение снимается с VPS.
        if (enabled) setVpsEnabled(ctx, packageName, false)
        return enabled && packageName in AntiblockVpnService.getSelectedApps(ctx)
    }

    fun setWarpEnabled(ctx: Context, packageName: String, enabled: Boolean): Boolean {
        migrateLocalWarpToVps(ctx)
        // Enabling WARP never writes to the WARP set. It is redirected to the VPS lane, which also
        // removes the app from WARP.
        if (enabled) return setVpsEnabled(ctx, packageName, true)
        if (packageName.isBlank()) return false
        val selected = AntiblockVpnService.getSelectedApps(ctx)
        val warp = (prefs(ctx).getStringSet(KEY_WARP_PACKAGES, emptySet()) ?: emptySet()).toMutableSet()
        warp.remove(packageName)
        // Disabling returns false. The raw stored set is used and then filtered, so stale
        // unselected entries are dropped as well.
        persist(ctx, KEY_WARP_PACKAGES, warp.filter { it in selected }.toSet())
        return false
    }

    fun setVpsEnabled(ctx: Context, packageName: String, enabled: Boolean): Boolean {
        if (packageName.isBlank()) return false
        val selected = AntiblockVpnService.getSelectedApps(ctx)
        if (enabled && packageName !in selected) return false
        // Called only for its migration side effects. The raw stored sets are read next so that
        // the edit starts from the migrated state.
        vpsPackages(ctx)
        val newVps = (prefs(ctx).getStringSet(KEY_VPS_PACKAGES, emptySet()) ?: emptySet()).toMutableSet()
        val newWarp = (prefs(ctx).getStringSet(KEY_WARP_PACKAGES, emptySet()) ?: emptySet()).toMutableSet()
        if (enabled) {
            newVps.add(packageName)
            newWarp.remove(packageName)
            // Enabling this package also adds the second package. The filter on the next write
            // keeps the second package only if it is itself selected.
            if (packageName == "com.google.android.apps.bard") {
                newVps.add("com.google.android.googlequicksearchbox")
                newWarp.remove("com.google.android.googlequicksearchbox")
            }
        } else newVps.remove(packageName)
        // Both sets are rewritten on every call, disabling included, so any entry no longer
        // selected is dropped from both.
        persist(ctx, KEY_VPS_PACKAGES, newVps.filter { it in selected }.toSet())
        persist(ctx, KEY_WARP_PACKAGES, newWarp.filter { it in selected }.toSet())
        return enabled && packageName in selected
    }

    fun enableVpsBulk(ctx: Context, names: Collection<String>) {
        // Also returns for an empty collection, because all() on an empty collection is true.
        if (names.all { it.isBlank() }) return
        val selected = AntiblockVpnService.getSelectedApps(ctx)
        val toEnable = names.filter { it.isNotBlank() && it in selected }
        if (toEnable.isEmpty()) return
        vpsPackages(ctx)
        val newVps = (prefs(ctx).getStringSet(KEY_VPS_PACKAGES, emptySet()) ?: emptySet()).toMutableSet()
        val newWarp = (prefs(ctx).getStringSet(KEY_WARP_PACKAGES, emptySet()) ?: emptySet()).toMutableSet()
        // Same per-package rules as setVpsEnabled, but with one read and one pair of writes for
        // the whole batch.
        for (packageName in toEnable) {
            newVps.add(packageName)
            newWarp.remove(packageName)
            if (packageName == "com.google.android.apps.bard") {
                newVps.add("com.google.android.googlequicksearchbox")
                newWarp.remove("com.google.android.googlequicksearchbox")
            }
        }
        persist(ctx, KEY_VPS_PACKAGES, newVps.filter { it in selected }.toSet())
        persist(ctx, KEY_WARP_PACKAGES, newWarp.filter { it in selected }.toSet())
    }

    fun clearForUnselected(ctx: Context, packageName: String) {
        // Each call filters its stored sets to the current selection, so the cleared app
        // disappears from every lane set.
        setDnsEnabled(ctx, packageName, false)
        setWarpEnabled(ctx, packageName, false)
        setVpsEnabled(ctx, packageName, false)
    }

    /**
     * Migration flags are left set, so the next getters do not refill these sets from the
     * defaults.
     */
    fun clearAll(ctx: Context) {
        persist(ctx, KEY_DNS_PACKAGES, emptySet())
        persist(ctx, KEY_WARP_PACKAGES, emptySet())
        persist(ctx, KEY_VPS_PACKAGES, emptySet())
    }

    /** Запоминает время последнего изменения приложения. */
    fun touchLastEdited(ctx: Context, packageName: String) {
        if (packageName.isBlank()) return
        // If the stored JSON cannot be parsed, the catch below starts an empty object, which drops
        // every earlier timestamp on this write.
        val json = prefs(ctx).getString(KEY_LAST_EDITED, "") ?: ""
        val obj = try {
            if (json.isBlank()) JSONObject() else JSONObject(json)
        } catch (_: Exception) {
            JSONObject()
        }
        obj.put(packageName, System.currentTimeMillis())
        prefs(ctx).edit().putString(KEY_LAST_EDITED, obj.toString()).apply()
    }

    fun lastEditedAt(ctx: Context, packageName: String): Long {
        return lastEditedMap(ctx)[packageName] ?: 0L
    }

    fun lastEditedMap(ctx: Context): Map<String, Long> {
        // Missing key and blank text both yield an empty map. A non-numeric value becomes 0
        // through optLong, the same value lastEditedAt returns for an unknown package.
        val json = prefs(ctx).getString(KEY_LAST_EDITED, "") ?: return emptyMap()
        if (json.isBlank()) return emptyMap()
        return try {
            val obj = JSONObject(json)
            val out = HashMap<String, Long>(obj.length())
            val keys = obj.keys()
            while (keys.hasNext()) {
                val k = keys.next()
                out[k] = obj.optLong(k, 0L)
            }
            out
        } catch (_: Exception) {
            emptyMap()
        }
    }

    /**
     * Порядок списка выбора: недавно отредактированные сверху,
     * затем выбранные, затем по label.
     */
    fun sortPickerIndices(
        packages: List<String>,
        labels: List<String>,
        selected: Set<String>,
        editedAt: (String) -> Long,
    ): List<Int> {
        // Indices are returned so the caller can reorder its parallel lists. Example: packages
        // [a,b,c], edited a=0, b=5, c=0, selected {c}, labels [Zed,y,Alpha] gives [1,2,0]. Index 1
        // (b) leads on time, then index 2 (c) because it is selected. A missing label sorts as the
        // empty string.
        return packages.indices.sortedWith(
            compareByDescending<Int> { editedAt(packages[it]) }
                .thenByDescending { packages[it] in selected }
                .thenBy { labels.getOrNull(it).orEmpty().lowercase() },
        )
    }

    /**
     * Answers whether any selected app needs a lane other than the plain VPS or outside path. An
     * empty selection returns false before the migrations run.
     */
    fun needsLaneMux(ctx: Context): Boolean {
        val selected = AntiblockVpnService.getSelectedApps(ctx)
        if (selected.isEmpty()) return false
        val dns = dnsPackages(ctx)
        val warp = warpPackages(ctx)
        val vps = vpsPackages(ctx)
        return selected.any { app ->
            laneFor(app, selected, dns, warp, vps) in
                listOf(Lane.WARP, Lane.WARP_DNS, Lane.DIRECT_DNS)
        }
    }

    /**
     * An empty selection returns false rather than the vacuous true of all().
     */
    fun allSelectedAreWarp(ctx: Context): Boolean {
        val selected = AntiblockVpnService.getSelectedApps(ctx)
        if (selected.isEmpty()) return false
        val wp = warpPackages(ctx)
        return selected.all { it in wp }
    }

    /**
     * Единый lane, если все выбранные приложения идут одним путём.
     * `null` — выбранных нет или пути различаются.
     */
    fun uniformLaneOrNull(ctx: Context): Lane? {
        val selected = AntiblockVpnService.getSelectedApps(ctx)
        if (selected.isEmpty()) return null
        val dns = dnsPackages(ctx)
        val warp = warpPackages(ctx)
        val vps = vpsPackages(ctx)
        // Collapses the lanes to a set, so one distinct lane is returned and two or more give
        // null. Example: lanes PROXY, PROXY, DIRECT_DNS give null.
        return selected.map { app -> laneFor(app, selected, dns, warp, vps) }.toSet().singleOrNull()
    }

    /**
     * Packages with no mapped service are dropped, and packages that share a service collapse into
     * one entry.
     */
    fun smartDnsServices(dnsPackages: Set<String>): Set<String> =
        dnsPackages.mapNotNull { AiSmartDnsPolicy.serviceForPackage(it) }.toSet()

    fun laneFor(
        packageName: String,
        selected: Set<String>,
        dns: Set<String>,
        warp: Set<String>,
        vps: Set<String> = emptySet(),
    ): Lane {
        // WARP wins over DNS, and DNS combined with VPS gives PROXY_DNS. A selected app in none of
        // the sets also gets PROXY. vps defaults to empty, so a caller that omits it gets
        // DIRECT_DNS for any selected DNS app not in WARP.
        if (packageName !in selected) return Lane.DIRECT
        val wantDns = packageName in dns
        val wantWarp = packageName in warp
        val wantVps = packageName in vps
        return when {
            wantWarp && wantDns -> Lane.WARP_DNS
            wantWarp -> Lane.WARP
            wantDns && wantVps -> Lane.PROXY_DNS
            wantDns -> Lane.DIRECT_DNS
            wantVps -> Lane.PROXY
            else -> Lane.PROXY
        }
    }

    fun badgeDnsOn(dns: Boolean): String = "DNS"

    fun badgeExit(warp: Boolean): String = if (warp) "WARP" else "VPS"

    fun toastDns(label: String, enabled: Boolean, provider: String): String =
        if (enabled) {
            "$label: Smart DNS · $provider"
        } else {
            "$label: DNS выкл"
        }

    fun toastExit(label: String, warp: Boolean): String =
        if (warp) {
            "$label: WARP · Cloudflare"
        } else {
            "$label: VPN через VPS"
        }

    fun pickerRouteCaption(
        packageName: String,
        selected: Set<String>,
        dns: Set<String>,
        warp: Set<String>,
        vps: Set<String>,
        warpReady: Boolean,
    ): String {
        if (packageName !in selected) return "вне VPN"
        // warpReady changes only the WARP captions. The unselected check above returns before
        // laneFor is consulted.
        val warpEgress = if (warpReady) "Cloudflare" else "временно VPS"
        return when (laneFor(packageName, selected, dns, warp, vps)) {
            Lane.WARP -> "WARP · $warpEgress"
            Lane.WARP_DNS -> "DNS + WARP · $warpEgress"
            Lane.DIRECT_DNS -> "DNS · домашний IP"
            Lane.PROXY_DNS -> "DNS + VPS"
            Lane.PROXY, Lane.TUN_DIRECT -> "VPS"
            Lane.DIRECT -> "вне VPN"
        }
    }

    fun toastVps(label: String, enabled: Boolean): String =
        if (enabled) {
            "$label: VPN через VPS"
        } else {
            "$label: DIRECT (домашний IP)"
        }

    /**
     * Reads the raw "selected" preference and the legacy service set, expands each service to
     * packages through AiSmartDnsPolicy, and overwrites the DNS set with the selected ones.
     */
    private fun migrateLegacyServices(ctx: Context) {
        val p = prefs(ctx)
        if (p.getBoolean(KEY_DNS_MIGRATED, false)) return
        val selected = p.getStringSet("selected", emptySet()) ?: emptySet()
        val services = p.getStringSet("smart_dns_services_v1", emptySet()) ?: emptySet()
        val pkgs = mutableSetOf<String>()
        for (svc in services) {
            for (pkg in AiSmartDnsPolicy.packagesForService(svc)) {
                if (pkg in selected) pkgs.add(pkg)
            }
        }
        persist(ctx, KEY_DNS_PACKAGES, pkgs)
        p.edit().putBoolean(KEY_DNS_MIGRATED, true).apply()
    }

    /** Один раз переносит локальный WARP-список в обычный VPS lane. */
    private fun migrateLocalWarpToVps(ctx: Context) {
        val p = prefs(ctx)
        if (p.getBoolean(KEY_LOCAL_WARP_CLEARED, false)) return
        val selected = p.getStringSet("selected", emptySet()) ?: emptySet()
        val localWarp = p.getStringSet(KEY_WARP_PACKAGES, emptySet()) ?: emptySet()
        // The dirty flag is raised only when entries existed. The done-flag below is set either
        // way, so an empty list is never checked again.
        if (localWarp.isNotEmpty()) {
            val vps = (p.getStringSet(KEY_VPS_PACKAGES, emptySet()) ?: emptySet()).toMutableSet()
            for (pkg in localWarp) if (pkg in selected) vps.add(pkg)
            persist(ctx, KEY_VPS_PACKAGES, vps.filter { it in selected }.toSet())
            persist(ctx, KEY_WARP_PACKAGES, emptySet())
            localWarpMigrationDirty = true
        }
        p.edit().putBoolean(KEY_LOCAL_WARP_CLEARED, true).apply()
    }

    /** Одноразово включает обычный VPS lane для уже выбранных приложений, кроме WARP. */
    private fun ensureSelectedDefaultVps(ctx: Context) {
        val p = prefs(ctx)
        if (p.getBoolean(KEY_VPS_DEFAULT_V2, false)) return
        migrateVpsDefaults(ctx)
        val selected = p.getStringSet("selected", emptySet()) ?: emptySet()
        val warp = p.getStringSet(KEY_WARP_PACKAGES, emptySet()) ?: emptySet()
        // Overwrites the VPS set rather than merging, so entries written before this first run are
        // replaced.
        val vps = selected.filter { it !in warp }.toSet()
        persist(ctx, KEY_VPS_PACKAGES, vps)
        p.edit().putBoolean(KEY_VPS_DEFAULT_V2, true).apply()
    }

    private fun migrateSmartDnsHomeEgressV2(ctx: Context) {
        val p = prefs(ctx)
        if (p.getBoolean(KEY_DNS_HOME_EGRESS_V2, false)) return
        val selected = p.getStringSet("selected", emptySet()) ?: emptySet()
        val dns = (p.getStringSet(KEY_DNS_PACKAGES, emptySet()) ?: emptySet()).toSet()
        val vps = (p.getStringSet(KEY_VPS_PACKAGES, emptySet()) ?: emptySet()).toMutableSet()
        var changed = false
        for (pkg in dns) {
            // Only DNS packages that map to a smart-DNS service leave VPS. DNS packages without a
            // service keep their VPS entry.
            if (pkg in selected && AiSmartDnsPolicy.serviceForPackage(pkg) != null) {
                if (vps.remove(pkg)) changed = true
            }
        }
        // Writes only when a package was actually removed. The flag is set even when nothing
        // changed.
        if (changed) persist(ctx, KEY_VPS_PACKAGES, vps.filter { it in selected }.toSet())
        p.edit().putBoolean(KEY_DNS_HOME_EGRESS_V2, true).apply()
    }

    private fun migrateVpsDefaults(ctx: Context) {
        val p = prefs(ctx)
        if (p.getBoolean(KEY_VPS_MIGRATED, false)) return
        // The DNS set must exist first because this step subtracts it. Example: selected {a,b,c},
        // DNS {a}, WARP {c} gives VPS {b}.
        migrateLegacyServices(ctx)
        val selected = p.getStringSet("selected", emptySet()) ?: emptySet()
        val smartDns = p.getStringSet(KEY_DNS_PACKAGES, emptySet()) ?: emptySet()
        val warp = p.getStringSet(KEY_WARP_PACKAGES, emptySet()) ?: emptySet()
        val vps = selected.filter { it !in smartDns && it !in warp }.toSet()
        persist(ctx, KEY_VPS_PACKAGES, vps)
        p.edit().putBoolean(KEY_VPS_MIGRATED, true).apply()
    }

    private fun normalizedStored(ctx: Context, key: String): Set<String> {
        val selected = AntiblockVpnService.getSelectedApps(ctx)
        val stored = prefs(ctx).getStringSet(key, emptySet()) ?: emptySet()
        // Writes back only when filtering dropped something. Example: stored {a,x} with x
        // unselected persists {a}.
        val normalized = stored.filter { it in selected }.toSet()
        if (normalized != stored) persist(ctx, key, normalized)
        return normalized
    }

    private fun mutateSet(
        ctx: Context,
        key: String,
        packageName: String,
        enabled: Boolean,
        selected: Set<String>,
    ) {
        // Works on a copy of the stored set. The filter then drops every unselected entry, not
        // just the one being changed.
        val next = (prefs(ctx).getStringSet(key, emptySet()) ?: emptySet()).toMutableSet()
        if (enabled) next.add(packageName) else next.remove(packageName)
        persist(ctx, key, next.filter { it in selected }.toSet())
    }

    private fun prefs(ctx: Context): SharedPreferences =
        ctx.getSharedPreferences("antiblock_apps", Context.MODE_PRIVATE)

    /**
     * commit writes synchronously, so the set written here is already in the file when the next
     * read in the same call chain happens. The new HashSet keeps the stored value separate from
     * the caller's collection.
     */
    private fun persist(ctx: Context, key: String, values: Set<String>) {
        prefs(ctx).edit().putStringSet(key, HashSet(values)).commit()
    }
}
