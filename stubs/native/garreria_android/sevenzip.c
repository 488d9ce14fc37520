/*
 * Part of the stand-in for libgarreria_android.so: the 7z extractor behind SevenZip.
 */
#include "common.h"

JNIEXPORT jstring JNICALL PKG(SevenZip_nativeExtract)(JNIEnv *env, jclass c, jstring archive, jstring dir,
        jlong maxBytes, jint maxFiles) {
    return say(env, "This build can't open 7z archives.");
}
