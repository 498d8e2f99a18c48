/*
 * Does work for TvMainActivity and hands results back only through postToUi. Mode 0 loads an icon
 * for arg and posts a TvPaymentDialogAction with label and the bitmap, but only when loading
 * succeeds. Any other mode sends arg as an e-mail and label as a password to the server. It always
 * posts one LoginResult wrapped in MainTask with code 11.
 */
package app.tv.ui

import app.util.MainTask
import app.vpn.AuthHelper
import app.vpn.LoginResult
import com.zalrotec.freeze.tv.TvMainActivity
import org.json.JSONObject

// Фоновая работа для TvMainActivity: mode 0 загружает иконку и передаёт её в UI,
// иначе сохраняет e-mail и пароль аккаунта на сервере и передаёт результат в UI.
class TvBackgroundTask(
    private val activity: TvMainActivity,
    private val arg: String,
    private val label: String,
    private val mode: Int,
) : () -> Unit {
    override operator fun invoke() {
        when (this.mode) {
            0 -> {
                // Any failure while loading the icon counts as no icon; then nothing is posted and
                // the UI gets no signal.
                val bitmap = runCatching { TvMainActivity.loadIcon(activity, this.arg) }.getOrNull()
                if (bitmap != null) {
                    activity.postToUi(
                        TvPaymentDialogAction(
                            activity,
                            label,
                            bitmap
                        )
                    )
                }
            }

            else -> {
                // Without a token no request is made, and the result asks the user to sign in
                // first.
                val loginResult = if (AuthHelper.token.length == 0) {
                    LoginResult(
                        false,
                        "Сначала войдите в аккаунт"
                    )
                } else {
                    val g = JSONObject()
                    g.put(
                        "token",
                        AuthHelper.token
                    )
                    // The e-mail is trimmed before sending, while the password is sent unchanged.
                    g.put(
                        "email",
                        this.arg.trim()
                    )
                    g.put(
                        "password",
                        label
                    )
                    val q = AuthHelper.postJson(
                        "/api/auth/set_credentials",
                        5000,
                        g.toString()
                    )
                    // A null reply from postJson is reported as no connection to the server.
                    if (q == null) {
                        LoginResult(
                            false,
                            "Нет подключения к серверу"
                        )
                    } else {
                        try {
                            // A parse error, such as a non-JSON body, becomes a generic
                            // bad-response failure.
                            val j = JSONObject(q)
                            // A missing or false ok field counts as failure; the server's error
                            // text is used when present, otherwise a default message.
                            if (!j.optBoolean(
                                    "ok",
                                    false
                                )
                            ) {
                                LoginResult(
                                    false,
                                    j.optString(
                                        "error",
                                        "Не удалось сохранить"
                                    )
                                )
                            } else {
                                // On success the login returned by the server replaces the stored
                                // one, or the current one is kept if none is returned. It is then
                                // written to the auth_369 preferences.
                                AuthHelper.login = j.optString(
                                    "login",
                                    AuthHelper.login
                                )
                                activity.getSharedPreferences("auth_369", 0).edit()
                                    .putString("auth_login", AuthHelper.login).apply()
                                LoginResult(true, null)
                            }
                        } catch (e: Exception) {
                            LoginResult(
                                false,
                                "Ошибка ответа сервера"
                            )
                        }
                    }
                }
                // Every branch of this mode reaches this line, so the UI gets exactly one result
                // per call.
                activity.postToUi(MainTask(activity, 11, loginResult))
            }
        }
    }
}
