package core

import android.content.Context
import com.zalrotec.freeze.remote.RuDirectDomains

/** RU-direct routing of a connect: Russian sites bypass the VPN (prefs `antiblock`:`bypass_russia`, on by default). */
object RoutingSettings {
    class Settings(val ruDirect: Boolean, val ruRanges: List<String>, val ruDomains: List<String>)

    fun load(ctx: Context): Settings = Settings(
        ctx.getSharedPreferences("antiblock", Context.MODE_PRIVATE).getBoolean("bypass_russia", true),
        emptyList(),
        RuDirectDomains.load(ctx),
    )
}
