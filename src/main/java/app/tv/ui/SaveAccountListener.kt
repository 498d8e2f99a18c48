/*
 * Checks the e-mail and password from the account dialog: a failed check shows a toast, and a
 * passing pair goes to a background thread.
 */
package app.tv.ui

import android.content.DialogInterface
import android.util.Patterns
import android.widget.EditText
import android.widget.Toast
import com.zalrotec.freeze.tv.TvMainActivity
import kotlin.concurrent.thread

/** «Сохранить» в диалоге «Привязать аккаунт»: проверяет e-mail и пароль (6+) и отправляет их в фоне. */
class SaveAccountListener(
    private val email: EditText,
    private val password: EditText,
    private val activity: TvMainActivity,
) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
        val mail = email.text.toString().trim()
        // The password is not trimmed, so its spaces count toward the length, unlike the e-mail's.
        val pass = password.text.toString()
        // The e-mail is checked first, so a bad address with a short password reports only the
        // address.
        val error = when {
            !Patterns.EMAIL_ADDRESS.matcher(mail).matches() -> "Введите корректный email"
            pass.length < 6 -> "Пароль — не короче 6 символов"
            else -> null
        }
        if (error != null) {
            Toast.makeText(activity, error, Toast.LENGTH_LONG).show()
            return
        }
        thread(name = "tv-set-credentials", block = TvBackgroundTask(activity, mail, pass, 1))
    }
}
