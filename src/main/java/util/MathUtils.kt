package util

/** Clamping helpers of the connect button's drawing. */
object MathUtils {
    fun clampFloat(value: Float, min: Float, max: Float): Float = value.coerceIn(min, max)

    fun clampInt(value: Int, min: Int, max: Int): Int = value.coerceIn(min, max)
}
