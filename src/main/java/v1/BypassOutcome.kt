package v1

/** How a site-timeout bypass run ended. */
enum class BypassOutcome { OK, SKIPPED, ROLLBACK }
