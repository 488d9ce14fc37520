/*
 * Stand-in for libgarreria_android.so, the game runtime, recompiler and shader translator that the
 * app loads. The files in this folder are built together into that one library; each exports the
 * native methods of one part of the Java.
 */
#ifndef GARRERIA_COMMON_H
#define GARRERIA_COMMON_H
#include <jni.h>

#define PKG(name) Java_io_github_garreria_android_##name

static inline jstring say(JNIEnv *env, const char *text) { return (*env)->NewStringUTF(env, text); }

#endif
