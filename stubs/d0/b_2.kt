// Stand-in for AndroidX Core's font callback (ResourcesCompat.FontCallback) under its obfuscated
// name (the library is not served here); j() receives the loaded typeface.
package d0

import android.graphics.Typeface

abstract class b_2 {
    abstract fun j(typeface: Typeface)
}
