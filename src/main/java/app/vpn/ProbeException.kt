/*
 * Exception that carries a TaskOutcome as its reason and has no message.
 */
package app.vpn

class ProbeException(val reason: TaskOutcome) : Exception()
