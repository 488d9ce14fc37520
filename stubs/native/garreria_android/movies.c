/*
 * Part of the stand-in for libgarreria_android.so: the HD movie import of ExaltMovies.
 */
#include "common.h"

JNIEXPORT jstring JNICALL PKG(ExaltMovies_nativeAvailable)(JNIEnv *env, jclass c) {
    return say(env, "This build can't import HD movies.");
}
JNIEXPORT jstring JNICALL PKG(ExaltMovies_nativeImport)(JNIEnv *env, jclass c, jstring game, jint fd,
        jstring packDir, jstring errPath) {
    return say(env, "This build can't import HD movies.");
}
JNIEXPORT jstring JNICALL PKG(ExaltMovies_nativeStatus)(JNIEnv *env, jclass c) { return say(env, ""); }
JNIEXPORT void JNICALL PKG(ExaltMovies_nativeCancel)(JNIEnv *env, jclass c) {}
