/*
 * Part of the stand-in for libgarreria_android.so: the game runtime that runs behind the NativeActivity Game.
 */
#include "common.h"

JNIEXPORT void JNICALL PKG(Game_nativeKeyboard)(JNIEnv *env, jobject game, jstring text, jint choice) {}
JNIEXPORT jint JNICALL PKG(Game_nativeRecallTurns)(JNIEnv *env, jobject game, jintArray out) { return 0; }
JNIEXPORT void JNICALL PKG(Game_nativeCommand)(JNIEnv *env, jobject game, jint command) {}
JNIEXPORT jint JNICALL PKG(Game_nativeFrameTimes)(JNIEnv *env, jobject game, jintArray out) { return 0; }
JNIEXPORT void JNICALL PKG(Game_nativeSecondSurface)(JNIEnv *env, jobject game, jobject surface, jint generation) {}
JNIEXPORT void JNICALL PKG(Game_nativeSecondTouch)(JNIEnv *env, jobject game, jboolean down, jfloat x, jfloat y,
                                                   jint width, jint height) {}
JNIEXPORT void JNICALL PKG(Game_nativeStick)(JNIEnv *env, jobject game, jint which, jfloat x, jfloat y) {}
JNIEXPORT void JNICALL PKG(Game_nativeTouch)(JNIEnv *env, jobject game, jint mask, jfloat x, jfloat y) {}
JNIEXPORT void JNICALL PKG(Game_nativeButton)(JNIEnv *env, jobject game, jint code, jboolean down) {}
