/*
 * Builds the app list for the VPN apps dialog. loadApps shows a loading dialog and starts a daemon
 * thread running PrewarmTask with a new request id. buildAppEntries gathers (label, package) pairs
 * from leanback and regular launcher activities plus the preselected packages. The picker keeps
 * one dialog at a time through showDialog, uses a busy flag that blocks a second load, and
 * registers an observer on the activity when it is constructed.
 */
package app.tv.ui

import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import app.observer.ActivityObserver
import app.sort.EntryComparator
import app.vpn.ExcludeComparator
import app.vpn.PrewarmTask
import java.util.LinkedHashMap
import kotlin.concurrent.thread

/**
 * Диалог приложений VPN: показывает индикатор загрузки и в фоновом потоке
 * собирает список установленных приложений.
 */
class VpnAppPicker(
    val activity: f.k_2,
    val callback: TvActionTask,
) {
    companion object {
        /** Пары (название, пакет) запускаемых приложений и сохранённых пакетов. */
        @JvmStatic
        fun buildAppEntries(
            picker: VpnAppPicker,
            preselected: Set<String>,
        ): List<Pair<Any, String>> {
            val pm = picker.activity.packageManager
            // Despite its name, this map is keyed by package name with the label as value;
            // leanback entries are added before launcher ones, and preselected extras come last.
            val labelToPkg = LinkedHashMap<String, Any>()
            collect(picker, labelToPkg, pm, pm.queryIntentActivities(
                Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LEANBACK_LAUNCHER), 0))
            collect(picker, labelToPkg, pm, pm.queryIntentActivities(
                Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), 0))
            // Preselected packages missing from the launcher results are still listed. Their label
            // comes from getApplicationInfo, or, if that throws for a package that is not
            // installed, it is the package name followed by "(не установлено)".
            for (pkg in preselected) {
                if (!labelToPkg.containsKey(pkg)) {
                    labelToPkg[pkg] = runCatching {
                        pm.getApplicationLabel(pm.getApplicationInfo(pkg, 0)).toString()
                    }.getOrElse { "$pkg (не установлено)" }
                }
            }
            // Each entry becomes Pair(label, package), and the list is sorted by comparators
            // nested from codes 14 and 13 and an ExcludeComparator over preselected.
            return labelToPkg.asSequence()
                .map { (pkg, label) -> Pair(label as Any, pkg) }
                .toList()
                .sortedWith(
                    EntryComparator(14, EntryComparator(13, ExcludeComparator(preselected, 1)))
                )
        }

        /** Добавляет пакеты из [resolveList], кроме своего и уже добавленных. */
        @JvmStatic
        fun collect(
            picker: VpnAppPicker,
            labelToPkg: LinkedHashMap<String, Any>,
            pm: PackageManager,
            resolveList: List<ResolveInfo>,
        ) {
            for (ri in resolveList) {
                // Entries without activityInfo, this app's own package and packages already
                // present are skipped, so the first label found for a package is kept.
                val pkg = ri.activityInfo?.packageName ?: continue
                if (pkg == picker.activity.packageName) continue
                if (labelToPkg.containsKey(pkg)) continue
                // If loadLabel throws, the package name serves as the label.
                val label = runCatching { ri.loadLabel(pm).toString() }
                    .getOrElse { pkg }
                labelToPkg[pkg] = label
            }
        }
    }

    var requestCounter = 0L

    var dialog: f.h_2? = null

    var busy = false

    // Names the dismiss and save listeners use for the same state.
    var currentDialog by this::dialog
    var showing by this::busy
    var generation by this::requestCounter
    val context get() = activity
    val onSaved get() = callback

    init {
        activity.f_3.a(ActivityObserver(1, this))
    }

    fun showDialog(newDialog: f.h_2) {
        // The old dialog's dismiss listener is removed before it is dismissed, so replacing a
        // dialog does not fire the listener set for the old one.
        dialog?.setOnDismissListener(null)
        dialog?.dismiss()
        dialog = newDialog
        newDialog.setOnDismissListener(DialogDismissListener(this, newDialog, 3))
        newDialog.show()
    }

    /** Показывает диалог загрузки и запускает сбор списка приложений. */
    fun loadApps() {
        // A load is refused while busy, while the current dialog is showing, or once the activity
        // is finishing or destroyed; no code in this class sets busy back to false.
        if (busy) return
        val current = dialog
        if (current != null && current.isShowing) return
        val act = activity
        if (act.isFinishing || act.isDestroyed) return

        // The counter is raised before the thread starts, so each load gets a new id: starting
        // from 0, the first load passes 1 to PrewarmTask.
        val id = ++requestCounter
        busy = true

        // Диалог загрузки
        val builder = d2.c(act)
        val params = builder.g as f.d_2
        params.d = "Приложения VPN"
        params.f = "Загружаю установленные приложения…"
        builder.b("Отмена", null)
        showDialog(builder.a())

        // Фоновая загрузка приложений
        thread(
            isDaemon = true,
            name = "tv-vpn-apps",
            block = (PrewarmTask(this, id, 1) as (() -> Unit))
        )
    }
}
