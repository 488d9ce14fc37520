/*
 * Stands in for the NDK's <android/native_activity.h>: the ANativeActivity that Android's
 * native-activity glue hands to a NativeActivity's library, and the callbacks the library fills in.
 * Only the parts the glue and the game runtime use; the field order is the NDK's.
 */
#ifndef GARRERIA_NATIVE_ACTIVITY_H
#define GARRERIA_NATIVE_ACTIVITY_H
#include <jni.h>
#include <stdint.h>
#include <stddef.h>

struct ANativeActivityCallbacks;

typedef struct ANativeActivity {
    struct ANativeActivityCallbacks *callbacks;
    JavaVM *vm;
    JNIEnv *env;
    jobject clazz;
    const char *internalDataPath;
    const char *externalDataPath;
    int32_t sdkVersion;
    void *instance;
} ANativeActivity;

typedef struct ANativeActivityCallbacks {
    void (*onStart)(ANativeActivity *activity);
    void (*onResume)(ANativeActivity *activity);
    void *(*onSaveInstanceState)(ANativeActivity *activity, size_t *outSize);
    void (*onPause)(ANativeActivity *activity);
    void (*onStop)(ANativeActivity *activity);
    void (*onDestroy)(ANativeActivity *activity);
    void (*onWindowFocusChanged)(ANativeActivity *activity, int hasFocus);
} ANativeActivityCallbacks;

typedef void ANativeActivity_createFunc(ANativeActivity *activity, void *savedState, size_t savedStateSize);

#endif
