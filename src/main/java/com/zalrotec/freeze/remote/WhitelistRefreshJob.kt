package com.zalrotec.freeze.remote

import android.app.job.JobParameters
import android.app.job.JobService

/** Periodic JobScheduler run of the whitelist refresh while the VPN is off. */
class WhitelistRefreshJob : JobService() {
    override fun onStartJob(params: JobParameters): Boolean {
        Thread({
            WhitelistAutoRefresh.runBlocking(this, "job")
            jobFinished(params, false)
        }, "wl-refresh-job").apply { isDaemon = true }.start()
        return true
    }

    override fun onStopJob(params: JobParameters): Boolean = true
}
