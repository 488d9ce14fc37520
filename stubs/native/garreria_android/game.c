/*
 * Part of the stand-in for libgarreria_android.so: the game runtime that runs behind the NativeActivity Game.
 * ANativeActivity_onCreate starts the runtime thread: it takes the game's saves through the activity's
 * prepareSaves upcall, then runs frames at about 60 Hz while the activity is resumed and the game not
 * paused, keeping each frame's real time for nativeFrameTimes and sending a stats line once a second.
 * The machine it runs is a frame count and the input it was last given; a save state is that machine
 * written to <data>/states/<game_id>/<slot>.state with the size and time of the game and code files it
 * ran, which a load compares before it puts the machine back.
 */
#define _GNU_SOURCE
#include <errno.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>
#include <time.h>
#include "common.h"
#include "../glue/native_activity.h"

#define RING 256
#define FRAME_NS 16666667L

enum { PAUSE, SAVE, LOAD, RESTART, RECALIBRATE, SWAP, RESUME, EXIT, RECALL, LOAD_ANYWAY };

struct machine {
    long frames;
    int touch, buttons, choice;  /* touch-control mask, held gamepad keys (bit = keycode - 96), last text choice */
    float x, y;                  /* touch point on the 320x240 bottom screen, -1 when none */
    float sticks[2][2];
    char text[256];              /* last text entered */
};

struct runtime {
    ANativeActivity *activity;
    pthread_t thread;
    pthread_mutex_t lock;
    pthread_cond_t wake;
    int resumed, paused, quit, swapped;
    int times[RING];
    unsigned written;
    struct machine machine;
    char states[2048], game[2048], code[2048];
    struct runtime *next;
};

/* Every live runtime; the natives find theirs by the activity they are called on. */
static pthread_mutex_t all_lock = PTHREAD_RECURSIVE_MUTEX_INITIALIZER_NP;
static struct runtime *all;

static struct runtime *find(JNIEnv *env, jobject game) {
    pthread_mutex_lock(&all_lock);
    for (struct runtime *r = all; r; r = r->next)
        if ((*env)->IsSameObject(env, r->activity->clazz, game)) return r;
    pthread_mutex_unlock(&all_lock);
    return NULL;
}

static void upcall(JNIEnv *env, jobject game, const char *name, const char *text) {
    jmethodID m = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, game), name, "(Ljava/lang/String;)V");
    jstring s = (*env)->NewStringUTF(env, text);
    (*env)->CallVoidMethod(env, game, m, s);
    (*env)->DeleteLocalRef(env, s);
}

/* Writes a line to the app's log, as the runtime's own log lines go there. */
static void note(JNIEnv *env, const char *text) {
    jclass log = (*env)->FindClass(env, "android/util/Log");
    jmethodID i = (*env)->GetStaticMethodID(env, log, "i", "(Ljava/lang/String;Ljava/lang/String;)I");
    jstring tag = (*env)->NewStringUTF(env, "Garreria"), s = (*env)->NewStringUTF(env, text);
    (*env)->CallStaticIntMethod(env, log, i, tag, s);
}

static void extra(JNIEnv *env, jobject game, const char *name, char *out, size_t size) {
    jobject intent = (*env)->CallObjectMethod(env, game, (*env)->GetMethodID(env,
            (*env)->GetObjectClass(env, game), "getIntent", "()Landroid/content/Intent;"));
    jmethodID get = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, intent), "getStringExtra",
            "(Ljava/lang/String;)Ljava/lang/String;");
    jstring key = (*env)->NewStringUTF(env, name);
    jstring value = (*env)->CallObjectMethod(env, intent, get, key);
    out[0] = 0;
    if (!value) return;
    const char *chars = (*env)->GetStringUTFChars(env, value, NULL);
    snprintf(out, size, "%s", chars);
    (*env)->ReleaseStringUTFChars(env, value, chars);
}

static long long ns(struct timespec t) { return t.tv_sec * 1000000000LL + t.tv_nsec; }

/* The runtime thread: saves first, then frames while resumed and not paused, until EXIT or destroy. */
static void *run(void *arg) {
    struct runtime *r = arg;
    JNIEnv *env;
    JavaVMAttachArgs args = { JNI_VERSION_1_6, "garreria runtime", NULL };
    (*r->activity->vm)->AttachCurrentThreadAsDaemon(r->activity->vm, (void **) &env, &args);
    jobject game = r->activity->clazz;
    jstring error = (*env)->CallObjectMethod(env, game, (*env)->GetMethodID(env,
            (*env)->GetObjectClass(env, game), "prepareSaves", "()Ljava/lang/String;"));
    if ((*env)->ExceptionCheck(env)) (*env)->ExceptionDescribe(env);
    if (error) {
        const char *text = (*env)->GetStringUTFChars(env, error, NULL);
        upcall(env, game, "showNativeError", text);
        (*env)->ReleaseStringUTFChars(env, error, text);
    }
    jmethodID stats = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, game), "updateNativeStats",
            "(Ljava/lang/String;)V");
    struct timespec now, last, since;
    int running = 0, counted = 0;
    pthread_mutex_lock(&r->lock);
    while (!error && !r->quit) {
        if (!r->resumed || r->paused) {
            running = 0;
            pthread_cond_wait(&r->wake, &r->lock);
            continue;
        }
        clock_gettime(CLOCK_MONOTONIC, &now);
        if (!running) last = since = now, running = 1, counted = 0;
        /* The frame's slot ends FRAME_NS after the last one; a pause, resume or exit wakes it early. */
        long long due = ns(last) + FRAME_NS;
        struct timespec until = { due / 1000000000LL, due % 1000000000LL };
        if (pthread_cond_timedwait(&r->wake, &r->lock, &until) != ETIMEDOUT) continue;
        clock_gettime(CLOCK_MONOTONIC, &now);
        r->times[r->written++ % RING] = (int) ((ns(now) - ns(last)) / 1000);
        r->machine.frames++;
        last = now;
        counted++;
        long long spent = ns(now) - ns(since);
        if (spent >= 1000000000LL) {
            char line[64];
            snprintf(line, sizeof line, "%.0f FPS  %.1f ms", counted * 1e9 / spent, spent / 1e6 / counted);
            since = now;
            counted = 0;
            pthread_mutex_unlock(&r->lock);
            jstring s = (*env)->NewStringUTF(env, line);
            (*env)->CallVoidMethod(env, game, stats, s);
            (*env)->DeleteLocalRef(env, s);
            if ((*env)->ExceptionCheck(env)) (*env)->ExceptionClear(env);
            pthread_mutex_lock(&r->lock);
        }
    }
    pthread_mutex_unlock(&r->lock);
    if ((*env)->ExceptionCheck(env)) (*env)->ExceptionDescribe(env);
    (*r->activity->vm)->DetachCurrentThread(r->activity->vm);
    return NULL;
}

static void set(struct runtime *r, int *field, int value) {
    pthread_mutex_lock(&r->lock);
    *field = value;
    pthread_cond_broadcast(&r->wake);
    pthread_mutex_unlock(&r->lock);
}

static void resumed(ANativeActivity *a) { struct runtime *r = a->instance; set(r, &r->resumed, 1); }
static void paused(ANativeActivity *a) { struct runtime *r = a->instance; set(r, &r->resumed, 0); }

static void destroyed(ANativeActivity *a) {
    struct runtime *r = a->instance;
    set(r, &r->quit, 1);
    pthread_join(r->thread, NULL);
    pthread_mutex_lock(&all_lock);
    for (struct runtime **p = &all; *p; p = &(*p)->next)
        if (*p == r) { *p = r->next; break; }
    pthread_mutex_unlock(&all_lock);
    free(r);
}

JNIEXPORT void ANativeActivity_onCreate(ANativeActivity *activity, void *saved, size_t size) {
    JNIEnv *env = activity->env;
    struct runtime *r = calloc(1, sizeof *r);
    r->activity = activity;
    activity->instance = r;
    activity->callbacks->onResume = resumed;
    activity->callbacks->onPause = paused;
    activity->callbacks->onDestroy = destroyed;
    char data[1024], id[64];
    extra(env, activity->clazz, "data", data, sizeof data);
    extra(env, activity->clazz, "game_id", id, sizeof id);
    snprintf(r->states, sizeof r->states, "%s/states/%s", data, id);
    extra(env, activity->clazz, "game", r->game, sizeof r->game);
    extra(env, activity->clazz, "code", r->code, sizeof r->code);
    r->machine.x = r->machine.y = -1;
    pthread_mutex_init(&r->lock, NULL);
    pthread_condattr_t monotonic;
    pthread_condattr_init(&monotonic);
    pthread_condattr_setclock(&monotonic, CLOCK_MONOTONIC);
    pthread_cond_init(&r->wake, &monotonic);
    pthread_mutex_lock(&all_lock);
    r->next = all;
    all = r;
    pthread_mutex_unlock(&all_lock);
    pthread_create(&r->thread, NULL, run, r);
}

/* "<size>-<mtime>" of a file the game runs, or "-" when it is missing. */
static void stamp(const char *path, char *out, size_t size) {
    struct stat s;
    if (stat(path, &s) == 0) snprintf(out, size, "%lld-%lld", (long long) s.st_size, (long long) s.st_mtime);
    else snprintf(out, size, "-");
}

static void files(struct runtime *r, char *game, char *code) {
    char path[2100];
    snprintf(path, sizeof path, "%s/game.3ds", r->game);
    stamp(path, game, 64);
    stamp(r->code, code, 64);
}

static void say_slot(JNIEnv *env, jobject game, const char *quick, const char *slotted, int slot) {
    char text[128];
    if (slot == 0) snprintf(text, sizeof text, "%s", quick);
    else snprintf(text, sizeof text, slotted, slot);
    upcall(env, game, "showNativeMessage", text);
}

static void save(JNIEnv *env, struct runtime *r, int slot) {
    char path[2100], part[2110], game[64], code[64];
    for (char *p = strchr(r->states + 1, '/'); ; p = strchr(p + 1, '/')) {
        if (p) *p = 0;
        mkdir(r->states, 0700);
        if (!p) break;
        *p = '/';
    }
    snprintf(path, sizeof path, "%s/%d.state", r->states, slot);
    snprintf(part, sizeof part, "%s.part", path);
    files(r, game, code);
    pthread_mutex_lock(&r->lock);
    struct machine m = r->machine;
    pthread_mutex_unlock(&r->lock);
    FILE *f = fopen(part, "w");
    int ok = f && fprintf(f, "garreria state 1\nfiles %s %s\nframes %ld\ntouch %d %g %g\nbuttons %d\n"
            "sticks %g %g %g %g\ntext %d %s\n", game, code, m.frames, m.touch, m.x, m.y, m.buttons,
            m.sticks[0][0], m.sticks[0][1], m.sticks[1][0], m.sticks[1][1], m.choice, m.text) > 0;
    if (f && fclose(f) != 0) ok = 0;
    if (ok && rename(part, path) == 0) {
        say_slot(env, r->activity->clazz, "Quick state saved", "Saved to slot %d", slot);
    } else {
        char text[256];
        snprintf(text, sizeof text, "Could not save the state: %s", strerror(errno));
        upcall(env, r->activity->clazz, "showNativeMessage", text);
    }
}

static void load(JNIEnv *env, struct runtime *r, int slot, int anyway) {
    char path[2100], game[64], code[64], was_game[64], was_code[64];
    struct machine m = { 0 };
    snprintf(path, sizeof path, "%s/%d.state", r->states, slot);
    FILE *f = fopen(path, "r");
    if (!f) {
        say_slot(env, r->activity->clazz, "No quick state saved yet", "Slot %d is empty", slot);
        return;
    }
    int ok = fscanf(f, "garreria state 1 files %63s %63s frames %ld touch %d %f %f buttons %d sticks %f %f %f %f"
            " text %d", was_game, was_code, &m.frames, &m.touch, &m.x, &m.y, &m.buttons, &m.sticks[0][0],
            &m.sticks[0][1], &m.sticks[1][0], &m.sticks[1][1], &m.choice) == 12;
    if (ok && fgetc(f) == ' ' && fgets(m.text, sizeof m.text, f)) m.text[strcspn(m.text, "\n")] = 0;
    fclose(f);
    if (!ok) {
        say_slot(env, r->activity->clazz, "The quick state can't be read", "The state in slot %d can't be read", slot);
        return;
    }
    files(r, game, code);
    int game_changed = strcmp(game, was_game) != 0, code_changed = strcmp(code, was_code) != 0;
    if (!anyway && (game_changed || code_changed)) {
        jobject g = r->activity->clazz;
        jstring changed = (*env)->NewStringUTF(env, game_changed && code_changed ? "the game file and its code"
                : game_changed ? "the game file" : "the game code");
        (*env)->CallVoidMethod(env, g, (*env)->GetMethodID(env, (*env)->GetObjectClass(env, g),
                "askLoadAnyway", "(ILjava/lang/String;)V"), slot, changed);
        return;
    }
    pthread_mutex_lock(&r->lock);
    r->machine = m;
    pthread_mutex_unlock(&r->lock);
    say_slot(env, r->activity->clazz, "Quick state loaded", "Loaded slot %d", slot);
}

JNIEXPORT void JNICALL PKG(Game_nativeCommand)(JNIEnv *env, jobject game, jint command) {
    struct runtime *r = find(env, game);
    if (!r) return;
    int slot = command >> 4;
    switch (command & 15) {
        case PAUSE: set(r, &r->paused, 1); break;
        case RESUME: set(r, &r->paused, 0); break;
        case EXIT: set(r, &r->quit, 1); note(env, "Game stopped"); break;
        case SAVE: save(env, r, slot); break;
        case LOAD: load(env, r, slot, 0); break;
        case LOAD_ANYWAY: load(env, r, slot, 1); break;
        case RESTART:
            pthread_mutex_lock(&r->lock);
            memset(&r->machine, 0, sizeof r->machine);
            r->machine.x = r->machine.y = -1;
            pthread_mutex_unlock(&r->lock);
            note(env, "Game restarted");
            break;
        case RECALIBRATE: note(env, "Motion recalibrated: the device's position now is level"); break;
        case SWAP:
            r->swapped = !r->swapped;
            note(env, r->swapped ? "Screens swapped: bottom screen on top" : "Screens swapped: top screen on top");
            break;
    }
    pthread_mutex_unlock(&all_lock);
}

JNIEXPORT jint JNICALL PKG(Game_nativeFrameTimes)(JNIEnv *env, jobject game, jintArray out) {
    struct runtime *r = find(env, game);
    if (!r) return 0;
    pthread_mutex_lock(&r->lock);
    jsize n = (*env)->GetArrayLength(env, out);
    (*env)->SetIntArrayRegion(env, out, 0, n < RING ? n : RING, r->times);
    jint written = (jint) r->written;
    pthread_mutex_unlock(&r->lock);
    pthread_mutex_unlock(&all_lock);
    return written;
}

/* The input calls change the machine's input under its lock. */
#define INPUT(change) do { struct runtime *r_ = find(env, game); if (!r_) return; \
    pthread_mutex_lock(&r_->lock); struct machine *m = &r_->machine; change; \
    pthread_mutex_unlock(&r_->lock); pthread_mutex_unlock(&all_lock); } while (0)

JNIEXPORT void JNICALL PKG(Game_nativeKeyboard)(JNIEnv *env, jobject game, jstring text, jint choice) {
    char typed[256];
    const char *chars = (*env)->GetStringUTFChars(env, text, NULL);
    snprintf(typed, sizeof typed, "%s", chars);
    (*env)->ReleaseStringUTFChars(env, text, chars);
    typed[strcspn(typed, "\n")] = 0;
    INPUT({ memcpy(m->text, typed, sizeof typed); m->choice = choice; });
}
JNIEXPORT jint JNICALL PKG(Game_nativeRecallTurns)(JNIEnv *env, jobject game, jintArray out) { return 0; }
JNIEXPORT void JNICALL PKG(Game_nativeSecondSurface)(JNIEnv *env, jobject game, jobject surface, jint generation) {}
JNIEXPORT void JNICALL PKG(Game_nativeSecondTouch)(JNIEnv *env, jobject game, jboolean down, jfloat x, jfloat y,
                                                   jint width, jint height) {
    INPUT({ int on = down && width > 0 && height > 0; m->x = on ? x * 320 / width : -1; m->y = on ? y * 240 / height : -1; });
}
JNIEXPORT void JNICALL PKG(Game_nativeStick)(JNIEnv *env, jobject game, jint which, jfloat x, jfloat y) {
    if (which == 0 || which == 1) INPUT({ m->sticks[which][0] = x; m->sticks[which][1] = y; });
}
JNIEXPORT void JNICALL PKG(Game_nativeTouch)(JNIEnv *env, jobject game, jint mask, jfloat x, jfloat y) {
    INPUT({ m->touch = mask; m->x = x; m->y = y; });
}
JNIEXPORT void JNICALL PKG(Game_nativeButton)(JNIEnv *env, jobject game, jint code, jboolean down) {
    if (code >= 96 && code < 128) INPUT({ int bit = 1 << (code - 96); m->buttons = down ? m->buttons | bit : m->buttons & ~bit; });
}
