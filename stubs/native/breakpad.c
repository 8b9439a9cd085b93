/*
 * Stand-in for the game engine's crash-dump library (libbreakpad-core.so; the real one belongs to a
 * whole engine with renderer and JS VM, not rebuilt here). It installs no handler and keeps no dumps.
 */
#include <jni.h>
#include <stdio.h>

JNIEXPORT void JNICALL
Java_com_pi_other_UpdateUtils_initBreakpadNative(JNIEnv *env, jclass cls, jstring dumpDir) {
    const char *dir = dumpDir ? (*env)->GetStringUTFChars(env, dumpDir, NULL) : NULL;
    fprintf(stderr, "[breakpad] stand-in: no crash dumps kept (dir %s)\n", dir ? dir : "(null)");
    fflush(stderr);
    if (dir) (*env)->ReleaseStringUTFChars(env, dumpDir, dir);
}
