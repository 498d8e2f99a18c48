package com.zalrotec.freeze.ui.theme

import com.zalrotec.freeze.R

// Theme font resources: regular and bold Orbitron.
object Type {
    /**
     * Inlined into callers as a const, so changing it requires recompiling them.
     */
    const val BUILD_MARKER = "THEME-SECURE-FONT-V1"
    val fontFamilyRes = R.font.orbitron
    val fontBoldRes = R.font.orbitron_bold
}
