package com.zalrotec.freeze

/** The connect-step breadcrumbs: [app.net.CrashReporter.mark] keeps the last step in tv_connect_attempt.txt. */
typealias CrashLog = app.net.CrashReporter
