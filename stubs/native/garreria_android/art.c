/*
 * Part of the stand-in for libgarreria_android.so: the extraction of a game's art (CartArt, Backdrop, Logo) from its game file.
 */
#include "common.h"

JNIEXPORT jstring JNICALL PKG(Backdrop_nativeExtract)(JNIEnv *env, jclass c, jstring threeDs, jstring backdrop,
        jstring logo, jstring info, jstring textures, jstring backdropHd, jstring logoHd) {
    return say(env, "Art extraction is not available");
}
JNIEXPORT jstring JNICALL PKG(CartArt_nativeExtract)(JNIEnv *env, jclass c, jstring game, jstring icon, jstring banner) {
    return say(env, "Art extraction is not available");
}
JNIEXPORT jstring JNICALL PKG(Logo_nativeExtract)(JNIEnv *env, jclass c, jstring game, jstring out) {
    return say(env, "Art extraction is not available");
}
