/*
 * Packs five arguments into a no-argument function that returns the result of
 * HistoryTapProbe.proofCancelled.
 */
package app.vpn

import android.content.Context

internal class HistoryTapAction(private val expSum: Int, private val mtrCount: Context, private val dbVersion: String, private val table: String, private val column: String) : () -> Any? {
    override fun invoke(): Any? {
        return HistoryTapProbe.proofCancelled(expSum, mtrCount, dbVersion, table, column)
    }
}
