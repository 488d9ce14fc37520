/*
 * Stand-in for liblsfg_bridge.so, the translator of Lossless Scaling's shaders. For now it
 * answers that no shaders can be made.
 */
#include <jni.h>

JNIEXPORT jstring JNICALL Java_io_github_garreria_android_LosslessImport_translate(JNIEnv *env, jclass c,
        jstring dll, jstring outDir) {
    return (*env)->NewStringUTF(env, "shader translation is not available");
}
