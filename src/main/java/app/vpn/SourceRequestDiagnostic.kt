/*
 * Holds one request's fixed identity and start time plus volatile progress fields; withSource
 * returns a renamed copy.
 */
package app.vpn

data class SourceRequestDiagnostic(
  val id: Long,
  val run: Long,
  val source: String,
  val via: String,
  val startedNs: Long,
  @Volatile var phase: String,
  @Volatile var code: Int,
  @Volatile var chars: Int,
  @Volatile var outcome: String,
  @Volatile var error: String,
) {
  fun withSource(sourceName: String): SourceRequestDiagnostic =
      copy(source = sourceName)
}
