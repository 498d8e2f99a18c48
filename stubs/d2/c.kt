// Stand-in for Material's alert-dialog builder under the obfuscated name the files use (Material
// is not served here), built on the framework android.app.AlertDialog.Builder. g holds the
// params; b/c set the negative/positive buttons, a() creates the dialog and d() shows it.
package d2

import android.content.Context
import android.content.DialogInterface
import android.app.AlertDialog

class c(context: Context) {
    @JvmField val g = f.d_2()
    private val builder = AlertDialog.Builder(context)

    fun b(text: CharSequence, listener: DialogInterface.OnClickListener?): c { builder.setNegativeButton(text, listener); return this }

    fun c(text: CharSequence, listener: DialogInterface.OnClickListener?): c { builder.setPositiveButton(text, listener); return this }

    fun a(): f.h_2 {
        g.d?.let { builder.setTitle(it) }
        g.f?.let { builder.setMessage(it) }
        g.k?.let { builder.setNeutralButton(it, g.l) }
        g.o?.let { items -> if (g.t) builder.setMultiChoiceItems(items, g.s, g.w) else builder.setItems(items, g.q) }
        g.r?.let { builder.setView(it) }
        return f.h_2(builder.create())
    }

    fun d(): f.h_2 = a().also { it.show() }
}
