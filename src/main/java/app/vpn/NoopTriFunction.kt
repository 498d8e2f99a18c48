/*
 * Provides two shared three-argument functions that cast each argument to Number, convert it to
 * Int and return Unit, so a null or non-Number argument throws. Both variants run the same body;
 * only the variant number differs.
 */
package app.vpn

class NoopTriFunction private constructor(private val variant: Int) : (Any?, Any?, Any?) -> Any? {

    override fun invoke(p1: Any?, p2: Any?, p3: Any?): Any? {
        return when (variant) {
            0 -> {
                (p1 as Number).toInt()
                (p2 as Number).toInt()
                (p3 as Number).toInt()
                Unit
            }
            else -> {
                (p1 as Number).toInt()
                (p2 as Number).toInt()
                (p3 as Number).toInt()
                Unit
            }
        }
    }

    companion object {
        val NOOP_SUCCESS: (Any?, Any?, Any?) -> Any? = NoopTriFunction(0)
        val NOOP_FAILURE: (Any?, Any?, Any?) -> Any? = NoopTriFunction(1)
    }
}
