package app.vpn

/** Grading of a physical probe of the API, RU and foreign routes. */
object AntiblockPolicy {
    /**
     * ok when the API or the RU site answers; ruOnly when only the RU site does (a white-list-only
     * network); foreignMeasuredDown when the foreign route was measured and failed.
     */
    fun grade(apiOk: Boolean, ruOk: Boolean, foreignOk: Boolean, foreignMeasured: Boolean): PhysicalGrade =
        PhysicalGrade(apiOk || ruOk, apiOk, foreignOk, ruOk && !apiOk && !foreignOk, foreignMeasured && !foreignOk)
}
