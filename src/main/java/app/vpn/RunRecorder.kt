/*
 * Collects one run's audit fields in an insertion-ordered string map seeded with phase=start and
 * outcome=running. Every method locks on the recorder. Counters, the cancel reason and the wall
 * time are written through put, while finish writes the outcome directly.
 */
package app.vpn

private const val MAX_AUDIT_FIELDS = 48
private const val MAX_AUDIT_VALUE_CHARS = 240

class RunRecorder(val startMs: Long, val label: String?) {
    val fields: java.util.LinkedHashMap<String, String> = linkedMapOf("phase" to "start", "outcome" to "running")

    // Counts "<prefix>Tls" and, for a non-negative latency, a successful probe.
    fun recordProbeResult(latencyMs: Long, prefix: String) {
        synchronized(this) {
            this.addCount(1, prefix + "Tls")
            if (latencyMs >= 0L) {
                this.addCount(1, "probeSuccess")
            }
        }
        return
    }

    fun cancelReason(reason: String) {
        synchronized(this) {
            // Only the first cancel reason given while the run is still running is kept. Later
            // calls, or calls after finish, leave the map unchanged.
            if (this.fields["outcome"] == "running" && !this.fields.containsKey("cancelReason")) {
                this.put(reason, "cancelReason")
            }
        }
        return
    }

    fun addCount(n: Int, key: String) {
        synchronized(this) {
            // A missing or non-numeric value counts as 0, so an absent key plus 1 stores "1".
            val cur = this.fields[key]?.toIntOrNull() ?: 0
            this.put(cur + n, key)
        }
        return
    }

    fun finish(nowMs: Long, outcome: String) {
        synchronized(this) {
            // The first finish fixes the outcome, and later calls only refresh wallMs.
            if (this.fields["outcome"] == "running") {
                this.fields["outcome"] = outcome
            }
            val wall = nowMs - startMs
            // The result is clamped so that a nowMs earlier than startMs stores 0 rather than a
            // negative number.
            this.put(if (wall < 0L) 0L else wall, "wallMs")
        }
        return
    }

    // Stores the value flattened to one line and truncated; new keys are dropped once the map is full.
    fun put(value: Any?, key: String) {
        synchronized(this) {
            val capped = this.fields.size < MAX_AUDIT_FIELDS || this.fields.containsKey(key)
            if (!capped) {
                return
            }
            val flat = value.toString().replace('\n', ' ')
            val model = flat.take(MAX_AUDIT_VALUE_CHARS)
            this.fields.put(key, model)
        }
        return
    }
}
