/*
 * Stand-in for libgarreria_android.so, the game runtime, recompiler and shader translator that the
 * app loads. It exports every native method the Java declares and answers the way the Java treats
 * "not available": no frames, no art, no builds, and a message where a String result is an error.
 */
#include <jni.h>

#define PKG(name) Java_io_github_garreria_android_##name

static jstring say(JNIEnv *env, const char *text) { return (*env)->NewStringUTF(env, text); }

/* Game: the runtime behind the NativeActivity. */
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

/* Art taken from the game file. */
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

/* The recompiler that sets a game up. */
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

/* HD movies. */
JNIEXPORT jstring JNICALL PKG(ExaltMovies_nativeAvailable)(JNIEnv *env, jclass c) {
    return say(env, "This build can't import HD movies.");
}
JNIEXPORT jstring JNICALL PKG(ExaltMovies_nativeImport)(JNIEnv *env, jclass c, jstring game, jint fd,
        jstring packDir, jstring errPath) {
    return say(env, "This build can't import HD movies.");
}
JNIEXPORT jstring JNICALL PKG(ExaltMovies_nativeStatus)(JNIEnv *env, jclass c) { return say(env, ""); }
JNIEXPORT void JNICALL PKG(ExaltMovies_nativeCancel)(JNIEnv *env, jclass c) {}

/* 7z archives. */
JNIEXPORT jstring JNICALL PKG(SevenZip_nativeExtract)(JNIEnv *env, jclass c, jstring archive, jstring dir,
        jlong maxBytes, jint maxFiles) {
    return say(env, "This build can't open 7z archives.");
}
