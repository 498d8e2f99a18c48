/*
 * Carries an optional URL and an optional error text, printed under the label PayResult.
 */
package app.vpn

data class PaymentResult(val url: String?, val error: String?) {
    override fun toString(): String = "PayResult(url=$url, error=$error)"
}
