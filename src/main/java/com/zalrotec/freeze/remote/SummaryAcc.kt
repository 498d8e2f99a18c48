package com.zalrotec.freeze.remote

/** Аккумулятор сводки узких мест по одному типу коннекта. */
internal class SummaryAcc {
    /**
     * Probe line counts for one transport type; total and stage hold millisecond samples.
     */
    var n = 0
    var ok = 0
    var cancelled = 0
    val total = ArrayList<Long>()
    val stage = LinkedHashMap<String, MutableList<Long>>()
    // phase → [okCount, failCount]
    val terminal = LinkedHashMap<String, IntArray>()
    val errors = HashMap<String, Int>()
}
