/*
 * Stand-in for libgojni.so, the native part of the Xray core's mobile binding (libv2ray).
 * The core itself is stood in for in Java (stubs/libv2ray), so this library only has to load:
 * the app checks with System.loadLibrary("gojni") that the core is there before it starts it.
 */
#include <jni.h>

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved) {
    (void) vm;
    (void) reserved;
    return JNI_VERSION_1_6;
}
