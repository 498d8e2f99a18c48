/*
 * Stand-in for libhev-socks5-tunnel.so, the tun2socks library behind
 * com.belvetec.ang.service.TProxyService. It forwards no packets: start records the config path
 * and the TUN fd after reading the config and checking the fd, stop forgets them, and stats gives
 * the (zero) packet and byte counts of a tunnel that moves nothing.
 */
#include <jni.h>
#include <fcntl.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

static char *config_path;
static int tun_fd = -1;

static void throw_illegal_argument(JNIEnv *env, const char *message) {
    jclass cls = (*env)->FindClass(env, "java/lang/IllegalArgumentException");
    if (cls != NULL) (*env)->ThrowNew(env, cls, message);
}

JNIEXPORT void JNICALL
Java_com_belvetec_ang_service_TProxyService_TProxyStartService(JNIEnv *env, jclass cls,
                                                               jstring path, jint fd) {
    (void) cls;
    const char *chars = path == NULL ? NULL : (*env)->GetStringUTFChars(env, path, NULL);
    FILE *file = chars == NULL ? NULL : fopen(chars, "r");
    if (file == NULL) {
        if (chars != NULL) (*env)->ReleaseStringUTFChars(env, path, chars);
        throw_illegal_argument(env, "tun2socks config cannot be read");
        return;
    }
    char buffer[4096];
    size_t size = 0, n;
    while ((n = fread(buffer, 1, sizeof buffer, file)) > 0) size += n;
    fclose(file);
    if (size == 0 || fcntl(fd, F_GETFD) == -1) {
        (*env)->ReleaseStringUTFChars(env, path, chars);
        throw_illegal_argument(env, size == 0 ? "tun2socks config is empty" : "TUN fd is not open");
        return;
    }
    free(config_path);
    config_path = strdup(chars);
    tun_fd = fd;
    (*env)->ReleaseStringUTFChars(env, path, chars);
    fprintf(stderr, "hev-socks5-tunnel stand-in: started, config %s (%zu bytes), tun fd %d\n",
            config_path, size, tun_fd);
}

JNIEXPORT void JNICALL
Java_com_belvetec_ang_service_TProxyService_TProxyStopService(JNIEnv *env, jclass cls) {
    (void) env;
    (void) cls;
    if (config_path != NULL)
        fprintf(stderr, "hev-socks5-tunnel stand-in: stopped, tun fd %d\n", tun_fd);
    free(config_path);
    config_path = NULL;
    tun_fd = -1;
}

JNIEXPORT jlongArray JNICALL
Java_com_belvetec_ang_service_TProxyService_TProxyGetStats(JNIEnv *env, jclass cls) {
    (void) cls;
    /* tx packets, tx bytes, rx packets, rx bytes: nothing is forwarded */
    jlong counts[4] = {0, 0, 0, 0};
    jlongArray stats = (*env)->NewLongArray(env, 4);
    if (stats != NULL) (*env)->SetLongArrayRegion(env, stats, 0, 4, counts);
    return stats;
}
