// Stand-in for AppCompat's serial executor under its obfuscated name (AppCompat is not served
// here); a() schedules the next queued task.
package f

abstract class p_2 {
    abstract fun a()
}
