/*
 * Part of the stand-in for libgarreria_android.so: the recompiler that ExaltSetup runs to set a game up.
 */
#include "common.h"

JNIEXPORT jstring JNICALL PKG(ExaltSetup_nativeInspect)(JNIEnv *env, jclass c, jstring game, jstring dlc) {
    return say(env, "This build can't check game files.");
}
JNIEXPORT jintArray JNICALL PKG(ExaltSetup_nativeProgress)(JNIEnv *env, jclass c) {
    return (*env)->NewIntArray(env, 3);
}
JNIEXPORT void JNICALL PKG(ExaltSetup_nativeCancel)(JNIEnv *env, jclass c) {}
JNIEXPORT jstring JNICALL PKG(ExaltSetup_nativeBuild)(JNIEnv *env, jclass c, jstring game, jstring work, jstring kit,
        jstring libDir, jstring layers, jstring dataDir, jboolean awakening, jboolean tear) {
    return say(env, "This build can't build game code.");
}
