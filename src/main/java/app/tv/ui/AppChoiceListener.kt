/*
 * Keeps a shared set of selected package names in step with a multi-choice dialog by adding or
 * removing the package at each toggled position.
 */
package app.tv.ui

import android.content.DialogInterface

class AppChoiceListener(private val apps: List<Pair<String, String>>, private val selected: MutableSet<String>) : DialogInterface.OnMultiChoiceClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int, isChecked: Boolean) {
        val pkg = apps[which].second
        if (isChecked) selected.add(pkg) else selected.remove(pkg)
    }
}
