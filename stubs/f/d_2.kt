// Stand-in for AppCompat's AlertController.AlertParams under the obfuscated name the files use
// (AppCompat is not served here): what the d2.c builder puts into the dialog.
package f

import android.content.DialogInterface
import android.view.View

class d_2 {
    /** Title. */
    @JvmField var d: CharSequence? = null
    /** Message. */
    @JvmField var f: CharSequence? = null
    /** Neutral button text and listener. */
    @JvmField var k: CharSequence? = null
    @JvmField var l: DialogInterface.OnClickListener? = null
    /** List items and their click listener. */
    @JvmField var o: Array<out CharSequence>? = null
    @JvmField var q: DialogInterface.OnClickListener? = null
    /** Custom view. */
    @JvmField var r: View? = null
    /** Checked items, multi-choice flag and multi-choice listener. */
    @JvmField var s: BooleanArray? = null
    @JvmField var t: Boolean = false
    @JvmField var w: DialogInterface.OnMultiChoiceClickListener? = null
}
