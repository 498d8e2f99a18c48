package app.vpn

import com.zalrotec.freeze.BuildConfig

/** The OTA site the updates come from; a base on port 8443 puts that mirror first. */
object OtaRoute {
    val currentBase: String get() = BuildConfig.UPDATE_URL
}
