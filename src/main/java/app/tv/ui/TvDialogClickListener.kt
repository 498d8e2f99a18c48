/*
 * Serves many dialogs through one listener class, where the action number given at construction
 * picks the behaviour and which is the tapped item or button. Menu action 2 opens confirmation
 * dialogs whose confirm listeners are new instances of this class with actions 4, 5 and 6, so a
 * confirm tap comes back to onClick under another action. Other actions request the
 * battery-optimization exemption, download updates, upload diagnostics, switch to MediaDirect,
 * unbind the TV, or open the account dialog. Background work runs on named threads. Dialogs that
 * replace one another go through tv.activeDialog.
 */
package app.tv.ui

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.text.method.PasswordTransformationMethod
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Toast
import com.zalrotec.freeze.tv.TvMainActivity
import kotlin.concurrent.thread
import app.vpn.AuthHelper
import app.vpn.MediaDirectPolicy
import app.vpn.RouteManager
import app.vpn.VpnState

// One listener class for several dialogs; action selects which dialog it serves
class TvDialogClickListener(private val activity: TvMainActivity, private val action: Int) : DialogInterface.OnClickListener {
    /**
     * Any action not matched below, such as 7 used by the trial-expired dialog, falls to the else
     * branch and opens the account form.
     */
    override fun onClick(di: DialogInterface, which: Int) {
        when (action) {
            0 -> {
                val context: Context = activity
                val intent: Intent = Intent(
                    "android.settings.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS",
                    Uri.parse("package:" + context.getPackageName())
                )
                // If no activity handles the settings intent, a short toast says it is not needed
                // on this device instead of starting it.
                if (intent.resolveActivity(context.getPackageManager()) != null) {
                    context.startActivity(intent)
                } else {
                    Toast.makeText(
                        context,
                        "На этом устройстве не требуется",
                        0
                    ).show()
                }
            }
            1 -> {
                val tv: TvMainActivity = activity
                // Clears the pending update before downloading; action 6 downloads without
                // clearing it.
                TvMainActivity.pendingUpdate = null
                tv.downloadUpdate()
            }
            2 -> {
                // Menu: which is the index of the chosen item
                val tv: TvMainActivity = activity
                // Menu indices 0 to 4 map to servers check, connect, re-download, unbind and
                // MediaDirect; any other index does nothing.
                if (which != 0) {
                    if (which != 1) {
                        if (which != 2) {
                            if (which != 3) {
                                if (which == 4) {
                                    val builder: d2.c = d2.c(tv)
                                    (builder.g as f.d_2).d =
                                        "MediaDirect без VPS"
                                    (builder.g as f.d_2).f =
                                        "Прямое подключение без VPS для YouTube и Discord. В списке VPN должны быть выбраны только эти приложения. Остальные устройства и приложения не меняются. Голос Discord зависит от доступности UDP у провайдера."
                                    // Confirming comes back to this class as action 4, which
                                    // checks the app list before switching.
                                    builder.c("Подключить", TvDialogClickListener(tv, 4))
                                    builder.b("Отмена", null as DialogInterface.OnClickListener?)
                                    builder.d()
                                }
                            } else {
                                val builder: d2.c = d2.c(tv)
                                (builder.g as f.d_2).d = "Отвязать ТВ?"
                                (builder.g as f.d_2).f =
                                    "VPN отключится, привязка сбросится. Нужно будет привязать заново через код/QR."
                                // Confirming comes back as action 5, the unbind sequence.
                                builder.c("Отвязать", TvDialogClickListener(tv, 5))
                                builder.b("Отмена", null as DialogInterface.OnClickListener?)
                                builder.d()
                            }
                        } else if (tv.canInstallUpdates()) {
                            val builder: d2.c = d2.c(tv)
                            (builder.g as f.d_2).d =
                                "Скачать последнюю версию"
                            (builder.g as f.d_2).f =
                                "Скачать последнюю версию заново? Перед установкой APK будет проверен."
                            builder.c("Скачать", TvDialogClickListener(tv, 6))
                            builder.b("Отмена", null as DialogInterface.OnClickListener?)
                            builder.d()
                        }
                    } else {
                        tv.connect(null)
                    }
                } else {
                    // Each tap raises the counter first, so a request started earlier always
                    // carries a smaller id than tv.serversRequestId, and the id is handed to
                    // ConnectionCheckTask action 3 on the thread.
                    tv.serversRequestId = tv.serversRequestId + 1
                    val requestId = tv.serversRequestId
                    thread(
                        name = "tv-servers",
                        block = { ConnectionCheckTask(tv, requestId, 3)() }
                    )
                }
            }
            3 -> {
                val tv: TvMainActivity = activity
                // Diagnostics upload needs a paired session; without one a long toast asks to pair
                // first.
                if (!tv.isPaired()) {
                    Toast.makeText(
                        tv,
                        "Сначала привяжи ТВ (нет сессии)",
                        1
                    ).show()
                } else {
                    tv.prepareDiagnostics()
                    tv.showStatus("Собираю полную диагностику…")
                    thread(
                        name = "tv-diag-upload",
                        block = { TvActionTask(tv, 23)() }
                    )
                }
            }
            4 -> {
                val tv: TvMainActivity = activity
                // The switch happens only when the selected VPN packages are only direct services.
                // For example, a list with YouTube plus any other app fails and reopens the app
                // list.
                if (MediaDirectPolicy.isOnlyDirectServices(RouteManager.selectedPackages(tv))) {
                    // The running VPN stops before the flag is saved and connect runs, so the new
                    // connection starts with MediaDirect selected.
                    tv.stopVpn()
                    tv.getSharedPreferences("tv_prefs", 0).edit()
                        .putBoolean("media_direct_selected_v1", true).apply()
                    tv.connect(null)
                } else {
                    tv.showStatus("MediaDirect: оставьте в списке VPN только YouTube и/или Discord")
                    tv.appPicker.value.loadApps()
                }
            }
            5 -> {
                // Unbind: stop VPN and forget the session and config
                val tv: TvMainActivity = activity
                tv.pairingPoller.stop()
                tv.awaitingPairing = false
                tv.pairingCode = null
                tv.stopVpn()
                // Each cleanup step has its own try, so a failure in reset, scheme change or
                // logout does not skip the preference removal and UI reset after it.
                try {
                    VpnState.reset()
                } catch (e: Throwable) {
                }
                try {
                    RouteManager.applyScheme(
                        tv,
                        "legacy",
                        "unspecified"
                    )
                } catch (e: Throwable) {
                }
                tv.vlessUri = null
                try {
                    AuthHelper.logout(tv)
                } catch (e: Throwable) {
                }
                tv.getSharedPreferences("antiblock", 0).edit().remove("vless_uri").apply()
                // Removes the stored login, subscription, auth token, payload and scheme settings
                // written during pairing; "media_direct_selected_v1" stays in place.
                tv.getSharedPreferences("tv_prefs", 0).edit().remove("acct_login")
                    .remove("acct_sub").remove("tv_auth_token").remove("tv_auth_payload")
                    .remove("tv_vpn_scheme").remove("tv_can_switch_scheme").apply()
                tv.runOnUi(TvActionTask(tv, 18))
                tv.showStatus("Отвязано. Ожидание подключения…")
                tv.serverStatus.setText("Готов к подключению")
                // Action 19 is the same task ActivationCallback runs when a code expires.
                tv.runOnUi(TvActionTask(tv, 19))
            }
            6 -> {
                val tv: TvMainActivity = activity
                tv.downloadUpdate()
            }
            else -> {
                val tv: TvMainActivity = activity
                val pad: Int = tv.dp(16)
                val box: LinearLayout = LinearLayout(tv)
                box.setOrientation(1)
                box.setPadding(pad, pad, pad, pad)
                val acctEmail: EditText = EditText(tv)
                acctEmail.setHint("Email — для восстановления")
                // 33 is TYPE_CLASS_TEXT with the email-address variation; 129 below is text with
                // the password variation.
                acctEmail.setInputType(33)
                val acctPass: EditText = EditText(tv)
                acctPass.setHint("Новый пароль — 6+")
                acctPass.setInputType(129)
                acctPass.setTransformationMethod(PasswordTransformationMethod.getInstance())
                box.addView(acctEmail)
                box.addView(acctPass)
                // Any open dialog is dismissed first so the account form replaces it, and the new
                // one is stored as activeDialog.
                try {
                    val dialog: f.h_2? =
                        tv.activeDialog
                    dialog?.dismiss()
                } catch (e: Throwable) {
                }
                val builder: d2.c = d2.c(tv)
                (builder.g as f.d_2).d =
                    "Привязать аккаунт"
                (builder.g as f.d_2).r = box
                builder.c(
                    "Сохранить",
                    SaveAccountListener(acctEmail, acctPass, tv)
                )
                builder.b("Отмена", null as DialogInterface.OnClickListener?)
                tv.activeDialog = builder.d()
            }
        }
    }
}
