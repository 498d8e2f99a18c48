/*
 * Packs many small one-argument functions into a single Function1 class, and the constructor id
 * picks which branch runs. The branches are predicates, string formatters, key mappers, and sinks
 * that return Unit. Every branch casts its argument without checking it, so a null or a wrongly
 * typed argument throws instead of returning a default. The companion creates one shared instance
 * for each id from 0 to 29. The field names are only labels, and each instance's behaviour depends
 * on its id alone.
 */
package app.vpn

import java.util.Locale

/**
 * Ids 0 to 28 have their own branch, and id 29 or any other value falls to the else branch.
 */
internal class ProviderRouteLambda(private val caseId: Int) : (Any?) -> Any? {
    override fun invoke(p1: Any?): Any? {
        return when (caseId) {
            0 -> {
            
                SmartDns.knownHosts.contains(p1 as String)
            
            }
            1 -> {
            
                p1 as String
                // Matching is exact and case-sensitive, so "Claude" or any unknown alias gives an
                // empty set.
                when (p1) {
                    "claude" -> SmartDns.claudeDomains
                    "gemini" -> SmartDns.geminiDomains
                    "notion" -> SmartDns.notionDomains
                    "openai" -> SmartDns.openaiDomains
                    "grok" -> SmartDns.grokDomains
                    "copilot" -> SmartDns.copilotDomains
                    else -> emptyList()
                }.toSet()
            }
            2 -> {
            
                val re = p1 as SavedAccount
                re.login == AuthHelper.login
            
            }
            3 -> {
            
                // toByte keeps only the low 8 bits and formats them with the default locale, while
                // case 15 uses Locale.US.
                String.format("%02x", (p1 as Number).toByte())
            
            }
            4 -> {
            
                // Blank means empty or whitespace only, so "  " gives false.
                !(p1 as String).isBlank()
            
            }
            5 -> {
            
                p1 as String


                // If sanitizing throws, the first 2048 characters are used instead, and either
                // result is then cut to 600 characters.
                runCatching { 
                    LogSanitizer.sanitizeEntry(p1)
                }.getOrElse { 
                    p1.take(2048)
                }.take(600)


            
            }
            6 -> {
            
                // Produces text such as "id=TIER(l=3/1,42ms,why=...)", where a null lastMs prints
                // as -1.
                val mapEntry = p1 as Map.Entry<ChatPlatform, GroupState>
                "${mapEntry.key.id}=${mapEntry.value.tier.name}" +
                        "(l=${mapEntry.value.local.okCount}/${mapEntry.value.local.failCount}," +
                        "${mapEntry.value.local.lastMs ?: -1L}ms,why=${RouteManager.sanitizeDetail(mapEntry.value.reason)})"
            
            }
            7 -> {
            
                (p1 as ChatPlatform).name
            
            }
            8 -> {
            
                val mapItem = p1 as Map.Entry<ChatPlatform, GroupState>
                "${mapItem.key.name}:${mapItem.value.tier.name}"
            
            }
            9 -> {
            
                p1 as String


                p1.trim().lowercase(Locale.ROOT)
                    .removePrefix("http://")
                    .removePrefix("https://")
                    .substringBefore("/")
                    .substringBefore("?")
                    .substringBefore("#")
                    .trim()


            
            }
            10 -> {
            
                !(p1 as String).isBlank()
            
            }
            11 -> {
            
                // Cases 11, 14, 19 and 23 only cast and return Unit, so their sole effect is
                // throwing on a wrongly typed argument.
                p1 as String
                Unit
            
            }
            // True when tcpMs is zero or more.
            12 -> {
            
                (p1 as ProbeResult3).tcpMs >= 0
            
            }
            13 -> {
            
                // Host "h", port 443 and tcpMs 12 give "h:443 (12мс)".
                val result = p1 as ProbeResult3


                "${result.candidate.host}:${result.candidate.port} (${result.tcpMs}мс)"


            
            }
            14 -> {
            
                // sink — без побочных эффектов
                p1 as String
                Unit
            
            }
            15 -> {
            
                // The mask turns the sign-extended byte back into 0..255, so 200 becomes byte -56,
                // then 200 again, and prints as "c8".
                String.format(Locale.US, "%02x", (p1 as Number).toByte().toInt() and 0xff)
            
            }
            16 -> {
            
                !(p1 as String).isBlank()
            
            }
            17 -> {
            
                p1 as String


                runCatching { 
                    LogSanitizer.sanitizeEntry(p1)
                }.getOrElse { 
                    p1.take(2048)
                }.take(600)


            
            }
            18 -> {
            
                // Fields are joined with "|" in the order key, untilMs, failures, lastFailureAtMs.
                val entry = p1 as Map.Entry<*, QuarantineRecord>
                "${entry.key}|${entry.value.untilMs}|${entry.value.failures}|${entry.value.lastFailureAtMs}"
            
            }
            19 -> {
            
                (p1 as Number).toInt()
                Unit
            
            }
            20 -> {
            
                p1 as String
                // The string is handed unchanged to WhitelistManager.parseEntry, and its result is
                // returned as is.
                WhitelistManager.parseEntry(p1)
            
            }
            21 -> {
            
                VpnState.keyOf((p1 as Candidate).uri)
            
            }
            22 -> {
            
                VpnState.keyOf((p1 as Candidate).uri)
            
            }
            23 -> {
            
                p1 as String
                Unit
            
            }
            24 -> {
            
                val carrierMana = p1 as IndexedValue<Candidate>
                // Returns 0 for a candidate in an allowed region and 1 for any other.
                if (WhitelistManager.isAllowedRegion(carrierMana.value)) 0 else 1
            
            }
            25 -> {
            
                p1 as
                IndexedValue<Any>
                // Returns only the position and drops the value.
                p1.index
            
            }
            26 -> {
            
                String.format(Locale.US, "%02x", (p1 as Number).toByte().toInt() and 0xff)
            
            }
            27 -> {
            
                p1 as String
                // The only key branch that takes a raw URI string. Cases 21, 22, 28 and the else
                // branch read Candidate.uri instead.
                VpnState.keyOf(p1)
            
            }
            28 -> {
            
                VpnState.keyOf((p1 as Candidate).uri)
            
            }
            else -> {
                (p1 as Candidate).uri.let(VpnState::keyOf)
            }
        }
    }

    /**
     * Each field's behaviour comes from its constructor id. For example, hashUriMapper and
     * hashUriMapper2 both run the sanitize-and-truncate branch.
     */
    companion object {
        @JvmField
        val knownHostPredicate = ProviderRouteLambda(0)

        @JvmField
        val providerAliasMapper = ProviderRouteLambda(1)

                @JvmField
                val matchesDefaultTag = ProviderRouteLambda(2)
                @JvmField
                val hexByteFormatter = ProviderRouteLambda(3)
                @JvmField
                val notBlankPredicate = ProviderRouteLambda(4)
                @JvmField
                val hashUriMapper = ProviderRouteLambda(5)
                @JvmField
                val entryLabelFormatter = ProviderRouteLambda(6)
                @JvmField
                val enumNameMapper = ProviderRouteLambda(7)
                @JvmField
                val entryNamePairFormatter = ProviderRouteLambda(8)
                @JvmField
                val hostNormalizer = ProviderRouteLambda(9)
                @JvmField
                val notBlankFilter = ProviderRouteLambda(10)
                @JvmField
                val discardString = ProviderRouteLambda(11)
                @JvmField
                val nonNegativeLatencyCheck = ProviderRouteLambda(12)
                @JvmField
                val latencyLabelFormatter = ProviderRouteLambda(13)
                @JvmField
                val discardStringAlt = ProviderRouteLambda(14)
                @JvmField
                val hexByteFormatterUS = ProviderRouteLambda(15)
                @JvmField
                val notBlankFilter2 = ProviderRouteLambda(16)
                @JvmField
                val hashUriMapper2 = ProviderRouteLambda(17)
                @JvmField
                val entryTripleFormatter = ProviderRouteLambda(18)
                @JvmField
                val discardInt = ProviderRouteLambda(19)
                /**
                 * Id 20 parses a whitelist entry string.
                 */
                @JvmField
                val keyDerivationMapper = ProviderRouteLambda(20)
        @JvmField
        val routeKeyFromEndpoint = ProviderRouteLambda(21)



        @JvmField val routeKeyFromEndpoint2 = ProviderRouteLambda(22)
@JvmField val discardString2 = ProviderRouteLambda(23)
@JvmField val carrierStatusToIndex = ProviderRouteLambda(24)
/**
 * Id 25 returns the IndexedValue index.
 */
@JvmField val firstComponent = ProviderRouteLambda(25)
@JvmField val hexByteFormatterUS2 = ProviderRouteLambda(26)
@JvmField val routeKeyFromString = ProviderRouteLambda(27)
@JvmField val routeKeyFromEndpoint3 = ProviderRouteLambda(28)
/**
 * Id 29 has no branch of its own and runs the else branch, which keys Candidate.uri.
 */
@JvmField val routeKeyFromEndpoint4 = ProviderRouteLambda(29)
    }
}
