/*
 * Stand-in for Android's native-activity glue (the native side of NativeActivity): loads the
 * activity's library, calls its entry with an ANativeActivity for the activity, and hands the
 * activity's lifecycle on to the callbacks the entry filled in. Called by ShadowNativeActivity.
 */
#include <dlfcn.h>
#include <stdlib.h>
#include <string.h>
#include "native_activity.h"

#define GLUE(name) Java_io_github_garreria_stubs_ShadowNativeActivity_##name

struct glue {
    ANativeActivity activity;
    ANativeActivityCallbacks callbacks;
};

static char *copy(JNIEnv *env, jstring text) {
    const char *chars = (*env)->GetStringUTFChars(env, text, NULL);
    char *kept = strdup(chars);
    (*env)->ReleaseStringUTFChars(env, text, chars);
    return kept;
}

JNIEXPORT jlong JNICALL GLUE(load)(JNIEnv *env, jclass c, jobject activity, jstring path, jstring func,
        jstring internal, jstring external, jint sdk) {
    char *library = copy(env, path), *entry = copy(env, func);
    void *handle = dlopen(library, RTLD_NOW);
    ANativeActivity_createFunc *create = handle ? (ANativeActivity_createFunc *) dlsym(handle, entry) : NULL;
    free(library);
    free(entry);
    if (!create) {
        (*env)->ThrowNew(env, (*env)->FindClass(env, "java/lang/IllegalArgumentException"), dlerror());
        return 0;
    }
    struct glue *g = calloc(1, sizeof *g);
    g->activity.callbacks = &g->callbacks;
    (*env)->GetJavaVM(env, &g->activity.vm);
    g->activity.env = env;
    g->activity.clazz = (*env)->NewGlobalRef(env, activity);
    g->activity.internalDataPath = copy(env, internal);
    g->activity.externalDataPath = copy(env, external);
    g->activity.sdkVersion = sdk;
    create(&g->activity, NULL, 0);
    return (jlong) (intptr_t) g;
}

/* what: 0 start, 1 resume, 2 pause, 3 stop, 4 window focus (on), 5 destroy (frees the activity) */
JNIEXPORT void JNICALL GLUE(event)(JNIEnv *env, jclass c, jlong handle, jint what, jboolean on) {
    struct glue *g = (struct glue *) (intptr_t) handle;
    if (!g) return;
    ANativeActivity *a = &g->activity;
    ANativeActivityCallbacks *cb = &g->callbacks;
    a->env = env;
    switch (what) {
        case 0: if (cb->onStart) cb->onStart(a); break;
        case 1: if (cb->onResume) cb->onResume(a); break;
        case 2: if (cb->onPause) cb->onPause(a); break;
        case 3: if (cb->onStop) cb->onStop(a); break;
        case 4: if (cb->onWindowFocusChanged) cb->onWindowFocusChanged(a, on); break;
        case 5:
            if (cb->onDestroy) cb->onDestroy(a);
            (*env)->DeleteGlobalRef(env, a->clazz);
            free((void *) a->internalDataPath);
            free((void *) a->externalDataPath);
            free(g);
            break;
    }
}
