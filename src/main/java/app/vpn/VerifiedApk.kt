/*
 * Gives VerifiedReadyApk a second name; both names denote one type.
 */
package app.vpn

typealias VerifiedApk = VerifiedReadyApk
