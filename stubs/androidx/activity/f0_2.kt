// Stand-in for AndroidX Activity's back-dispatch checkpoint under its obfuscated name (the
// library is not served here); only named as a type by androidx.activity.q_2.
package androidx.activity

class f0_2
