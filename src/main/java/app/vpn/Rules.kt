/*
 * Pairs an on/off flag with a list of domain strings.
 */
package app.vpn

data class Rules(val enabled: Boolean, val domains: List<String>)
