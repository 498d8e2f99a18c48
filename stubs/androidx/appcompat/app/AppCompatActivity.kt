// Stand-in for androidx.appcompat.app.AppCompatActivity (AppCompat is not served here): the
// activity base with a lifecycle, f.k_2.
package androidx.appcompat.app

open class AppCompatActivity : f.k_2()
