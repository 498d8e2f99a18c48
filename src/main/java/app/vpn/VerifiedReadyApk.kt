/*
 * Immutable file reference stored together with its length and lastModified values.
 */
package app.vpn

import java.io.File

data class VerifiedReadyApk(val file: File, val length: Long, val lastModified: Long)
