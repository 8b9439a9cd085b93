/*
 * Stand-in for the game engine library (shipped in assets as bin/<so version>; the real one is a
 * whole engine with renderer and JS VM, not rebuilt here). It holds only the natives that
 * com.pi.other.UpdateUtils and com.pi.other.PiLog declare: start keeps the two cfg texts and opens
 * the game activity through UpdateUtils, the cfg readers hand those texts back, the other
 * UpdateUtils calls answer empty or pass data through, and the PiLog calls print to stderr.
 */
#include <jni.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

static pthread_mutex_t cfg_lock = PTHREAD_MUTEX_INITIALIZER;
static jstring run_cfg; /* global refs */
static jstring old_cfg;

static void check_exception(JNIEnv *env, const char *what) {
    if ((*env)->ExceptionCheck(env)) {
        fprintf(stderr, "[engine] exception in %s\n", what);
        fflush(stderr);
        (*env)->ExceptionDescribe(env);
        (*env)->ExceptionClear(env);
    }
}

static void call_static(JNIEnv *env, jclass cls, const char *name, const char *sig, jstring arg) {
    jmethodID m = (*env)->GetStaticMethodID(env, cls, name, sig);
    if (m == NULL) {
        check_exception(env, name);
        return;
    }
    if (arg) (*env)->CallStaticVoidMethod(env, cls, m, arg);
    else (*env)->CallStaticVoidMethod(env, cls, m);
    check_exception(env, name);
}

static void keep_cfg(JNIEnv *env, jstring *slot, jstring value) {
    if (*slot) (*env)->DeleteGlobalRef(env, *slot);
    *slot = value ? (jstring) (*env)->NewGlobalRef(env, value) : NULL;
}

/* The kept cfg text; "null" when there is none (a first start has no data cfg), since the
 * caller writes the answer into the game page's script as a JS value. */
static jstring cfg_or_null(JNIEnv *env, jstring *slot) {
    jstring r;
    pthread_mutex_lock(&cfg_lock);
    r = *slot ? (jstring) (*env)->NewLocalRef(env, *slot) : NULL;
    pthread_mutex_unlock(&cfg_lock);
    return r && (*env)->GetStringLength(env, r) > 0 ? r : (*env)->NewStringUTF(env, "null");
}

/* Appends code point c to out as modified UTF-8 (what NewStringUTF takes). */
static size_t put_char(char *out, size_t n, unsigned c) {
    if (c != 0 && c < 0x80) {
        out[n++] = (char) c;
    } else if (c < 0x800) {
        out[n++] = (char) (0xC0 | (c >> 6));
        out[n++] = (char) (0x80 | (c & 0x3F));
    } else {
        out[n++] = (char) (0xE0 | (c >> 12));
        out[n++] = (char) (0x80 | ((c >> 6) & 0x3F));
        out[n++] = (char) (0x80 | (c & 0x3F));
    }
    return n;
}

/* The string value of "first_app" in cfg, unescaped; "" when there is none. Caller frees. */
static char *first_app(const char *cfg) {
    const char *p = strstr(cfg, "\"first_app\"");
    char *out = calloc(1, strlen(cfg) + 1); /* unescaping never grows the text */
    size_t n = 0;
    if (p == NULL) return out;
    p += strlen("\"first_app\"");
    while (*p == ' ' || *p == '\t' || *p == '\n' || *p == '\r' || *p == ':') p++;
    if (*p != '"') return out;
    for (p++; *p && *p != '"'; p++) {
        if (*p != '\\') {
            out[n++] = *p;
            continue;
        }
        p++;
        switch (*p) {
            case 'n': out[n++] = '\n'; break;
            case 't': out[n++] = '\t'; break;
            case 'r': out[n++] = '\r'; break;
            case 'b': out[n++] = '\b'; break;
            case 'f': out[n++] = '\f'; break;
            case 'u': {
                char hex[5] = {0};
                strncpy(hex, p + 1, 4);
                if (strlen(hex) < 4) return out;
                n = put_char(out, n, (unsigned) strtoul(hex, NULL, 16));
                p += 4;
                break;
            }
            case '\0': return out;
            default: out[n++] = *p;
        }
    }
    out[n] = '\0';
    return out;
}

static void start_game(JNIEnv *env, jclass cls, jboolean useBrodcast, jstring runCfg, jstring oldCfg) {
    pthread_mutex_lock(&cfg_lock);
    keep_cfg(env, &run_cfg, runCfg);
    keep_cfg(env, &old_cfg, oldCfg);
    pthread_mutex_unlock(&cfg_lock);
    if (useBrodcast) {
        const char *cfg = runCfg ? (*env)->GetStringUTFChars(env, runCfg, NULL) : NULL;
        char *name = first_app(cfg ? cfg : "");
        jstring jname;
        if (cfg) (*env)->ReleaseStringUTFChars(env, runCfg, cfg);
        fprintf(stderr, "[engine] start: web view game \"%s\"\n", name);
        fflush(stderr);
        jname = (*env)->NewStringUTF(env, name);
        free(name);
        call_static(env, cls, "startWebViewActivity", "(Ljava/lang/String;)V", jname);
        (*env)->DeleteLocalRef(env, jname);
    } else {
        fprintf(stderr, "[engine] start: native activity\n");
        fflush(stderr);
        call_static(env, cls, "startNativeActivity", "()V", NULL);
        call_static(env, cls, "killSplashActivity", "()V", NULL);
    }
}

/* start(String inSo, String outSo, boolean useBrodcast, String runCfg, String oldCfg, boolean isAssets) */
JNIEXPORT void JNICALL
Java_com_pi_other_UpdateUtils_start__Ljava_lang_String_2Ljava_lang_String_2ZLjava_lang_String_2Ljava_lang_String_2Z(
        JNIEnv *env, jclass cls, jstring inSo, jstring outSo, jboolean useBrodcast,
        jstring runCfg, jstring oldCfg, jboolean isAssets) {
    start_game(env, cls, useBrodcast, runCfg, oldCfg);
}

/* Deprecated start(String inSo, String outSo, boolean useBrodcast): empty cfgs. */
JNIEXPORT void JNICALL
Java_com_pi_other_UpdateUtils_start__Ljava_lang_String_2Ljava_lang_String_2Z(
        JNIEnv *env, jclass cls, jstring inSo, jstring outSo, jboolean useBrodcast) {
    jstring empty = (*env)->NewStringUTF(env, "");
    start_game(env, cls, useBrodcast, empty, empty);
    (*env)->DeleteLocalRef(env, empty);
}

JNIEXPORT jstring JNICALL
Java_com_pi_other_UpdateUtils_readSys(JNIEnv *env, jclass cls, jstring x) {
    return (*env)->NewStringUTF(env, "");
}

JNIEXPORT jstring JNICALL
Java_com_pi_other_UpdateUtils_updateCfg(JNIEnv *env, jclass cls, jstring x) {
    return (*env)->NewStringUTF(env, "");
}

JNIEXPORT jstring JNICALL
Java_com_pi_other_UpdateUtils_readAssetsCfg(JNIEnv *env, jclass cls, jstring x) {
    return cfg_or_null(env, &run_cfg);
}

JNIEXPORT jstring JNICALL
Java_com_pi_other_UpdateUtils_readDataCfg(JNIEnv *env, jclass cls, jstring x) {
    return cfg_or_null(env, &old_cfg);
}

JNIEXPORT jstring JNICALL
Java_com_pi_other_UpdateUtils_download(JNIEnv *env, jclass cls, jstring x, jstring y) {
    return (*env)->NewStringUTF(env, "");
}

JNIEXPORT jbyteArray JNICALL
Java_com_pi_other_UpdateUtils_decodeDecompress(JNIEnv *env, jclass cls, jbyteArray encoding) {
    jsize len;
    jbyteArray out;
    jbyte *bytes;
    if (encoding == NULL) return NULL;
    len = (*env)->GetArrayLength(env, encoding);
    out = (*env)->NewByteArray(env, len);
    if (out == NULL) return NULL;
    bytes = (*env)->GetByteArrayElements(env, encoding, NULL);
    (*env)->SetByteArrayRegion(env, out, 0, len, bytes);
    (*env)->ReleaseByteArrayElements(env, encoding, bytes, JNI_ABORT);
    return out;
}

JNIEXPORT jbyteArray JNICALL
Java_com_pi_other_UpdateUtils_compressEncode(JNIEnv *env, jclass cls, jstring encoding) {
    jclass strCls;
    jmethodID getBytes;
    jstring charset;
    jbyteArray out;
    if (encoding == NULL) return NULL;
    strCls = (*env)->GetObjectClass(env, encoding);
    getBytes = (*env)->GetMethodID(env, strCls, "getBytes", "(Ljava/lang/String;)[B");
    charset = (*env)->NewStringUTF(env, "UTF-8");
    out = (jbyteArray) (*env)->CallObjectMethod(env, encoding, getBytes, charset);
    (*env)->DeleteLocalRef(env, charset);
    return out;
}

static void print_jstring(JNIEnv *env, jstring s) {
    const char *c = s ? (*env)->GetStringUTFChars(env, s, NULL) : NULL;
    fputs(c ? c : "null", stderr);
    if (c) (*env)->ReleaseStringUTFChars(env, s, c);
}

static void log_line(JNIEnv *env, const char *level, jstring tag, jstring message) {
    fprintf(stderr, "[PiLog] %s ", level);
    print_jstring(env, tag);
    fputs(": ", stderr);
    print_jstring(env, message);
    fputc('\n', stderr);
    fflush(stderr);
}

JNIEXPORT void JNICALL
Java_com_pi_other_PiLog_initLog(JNIEnv *env, jclass cls, jboolean enable, jstring endpoint,
                                jstring logstore, jstring source, jstring uniqueId, jstring processId) {
    jstring args[] = {endpoint, logstore, source, uniqueId, processId};
    int i;
    fprintf(stderr, "[PiLog] initLog enable=%s", enable ? "true" : "false");
    for (i = 0; i < 5; i++) {
        fputs(" ", stderr);
        print_jstring(env, args[i]);
    }
    fputc('\n', stderr);
    fflush(stderr);
}

JNIEXPORT void JNICALL
Java_com_pi_other_PiLog_error(JNIEnv *env, jclass cls, jstring tag, jstring message) {
    log_line(env, "error", tag, message);
}

JNIEXPORT void JNICALL
Java_com_pi_other_PiLog_warn(JNIEnv *env, jclass cls, jstring tag, jstring message) {
    log_line(env, "warn", tag, message);
}

JNIEXPORT void JNICALL
Java_com_pi_other_PiLog_info(JNIEnv *env, jclass cls, jstring tag, jstring message) {
    log_line(env, "info", tag, message);
}

JNIEXPORT void JNICALL
Java_com_pi_other_PiLog_debug(JNIEnv *env, jclass cls, jstring tag, jstring message) {
    log_line(env, "debug", tag, message);
}

JNIEXPORT void JNICALL
Java_com_pi_other_PiLog_trace(JNIEnv *env, jclass cls, jstring tag, jstring message) {
    log_line(env, "trace", tag, message);
}
