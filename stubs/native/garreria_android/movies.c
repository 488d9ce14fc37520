/*
 * Part of the stand-in for libgarreria_android.so: the HD movie import of ExaltMovies. It reads the
 * picked video as an H.264 stream (Annex B start codes), takes each coded sequence that starts on
 * a key frame and ends with an end-of-sequence mark (or the end of the file) as one movie, and
 * writes the pack Exalt.checkMovies reads: movies.json, and per movie its clip cut from the video
 * (.h264), the offsets of its pairs of frames (.units) and a 240-byte thumb per frame sampled from
 * the frame's bytes (.thumbs). The pictures are left at the game's size (scale 1).
 */
#include "common.h"

#include <errno.h>
#include <fcntl.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>
#include <unistd.h>

#define THUMB 240
#define MAX_MOVIES 256
#define MAX_FRAMES (((int64_t) 128 << 20) / THUMB)

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static char state[200];
static volatile int cancelled;

static void status(const char *format, ...) {
    va_list args;
    va_start(args, format);
    pthread_mutex_lock(&lock);
    vsnprintf(state, sizeof state, format, args);
    pthread_mutex_unlock(&lock);
    va_end(args);
}

typedef struct { int64_t start; int key; } Frame;
typedef struct { int64_t start, end; int first, count; } Movie;

typedef struct {
    Frame *frames;
    int frameCount, frameRoom;
    Movie movies[MAX_MOVIES];
    int movieCount, open;
    char error[300];
} Scan;

static void frame(Scan *s, int64_t start, int key) {
    if (!s->open) {
        if (!key) return;                  /* frames before a movie's first key frame are dropped */
        if (s->movieCount == MAX_MOVIES) {
            snprintf(s->error, sizeof s->error, "The video holds more than %d movies.", MAX_MOVIES);
            return;
        }
        s->open = 1;
        s->movies[s->movieCount] = (Movie) {start, 0, s->frameCount, 0};
    }
    if (s->frameCount == MAX_FRAMES) {
        snprintf(s->error, sizeof s->error, "The movies have more than %lld frames in all.",
                 (long long) MAX_FRAMES);
        return;
    }
    if (s->frameCount == s->frameRoom) {
        s->frameRoom = s->frameRoom ? s->frameRoom * 2 : 1024;
        s->frames = realloc(s->frames, s->frameRoom * sizeof(Frame));
    }
    s->frames[s->frameCount++] = (Frame) {start, key};
    s->movies[s->movieCount].count++;
}

static void endMovie(Scan *s, int64_t end) {
    if (!s->open) return;
    s->open = 0;
    s->movies[s->movieCount++].end = end;
}

/* Finds the frames and movies of the stream in fd. */
static void scan(Scan *s, int fd, int64_t size) {
    unsigned char *buffer = malloc(1 << 20);
    int zeros = 0, want = 0, type = 0, closing = 0;
    int64_t nal = 0, slice = 0, prefix = -1, at = 0;
    while (at < size && !s->error[0]) {
        if (cancelled) break;
        status("reading the video (%d%%)", (int) (at * 100 / size));
        ssize_t got = pread(fd, buffer, 1 << 20, at);
        if (got <= 0) {
            snprintf(s->error, sizeof s->error, "The video can't be read: %s", got ? strerror(errno) : "it ended early");
            break;
        }
        for (ssize_t i = 0; i < got && !s->error[0]; i++, at++) {
            unsigned char b = buffer[i];
            if (want == 1) {                                   /* the NAL unit's header */
                type = b & 0x1f;
                want = 0;
                if (type == 1 || type == 5) { want = 2; slice = nal; }
                else if (type >= 6 && type <= 9) { if (prefix < 0) prefix = nal; }
                else if (type == 10 || type == 11) closing = 1;
            } else if (want == 2) {                            /* first_mb_in_slice == 0: a new frame */
                want = 0;
                if (b & 0x80) frame(s, prefix >= 0 ? prefix : slice, type == 5);
                prefix = -1;
            }
            if (b == 1 && zeros >= 2) {                        /* a start code */
                nal = at - (zeros >= 3 ? 3 : 2);
                if (closing) { endMovie(s, nal); closing = 0; }
                want = 1;
            }
            zeros = b == 0 ? zeros + 1 : 0;
        }
    }
    free(buffer);
    endMovie(s, size);
}

static int put(FILE *f, const void *data, size_t n) { return fwrite(data, 1, n, f) == n ? 0 : -1; }

/* Writes one movie's clip, units and thumbs; returns 0 or -1 with errno set. */
static int writeMovie(Scan *s, Movie *m, int fd, const char *dir, const char *name) {
    char path[4096];
    int failed = 0;
    unsigned char *bytes = NULL;
    size_t room = 0;
    snprintf(path, sizeof path, "%s/%s.h264", dir, name);
    FILE *clip = fopen(path, "wb");
    snprintf(path, sizeof path, "%s/%s.thumbs", dir, name);
    FILE *thumbs = fopen(path, "wb");
    snprintf(path, sizeof path, "%s/%s.units", dir, name);
    FILE *units = fopen(path, "wb");
    if (!clip || !thumbs || !units) failed = -1;
    for (int i = 0; i < m->count && !failed && !cancelled; i++) {
        Frame *f = &s->frames[m->first + i];
        int64_t end = i + 1 < m->count ? f[1].start : m->end;
        size_t n = (size_t) (end - f->start);
        if (n > room) bytes = realloc(bytes, room = n);
        if (pread(fd, bytes, n, f->start) != (ssize_t) n) { failed = -1; break; }
        unsigned char thumb[THUMB];
        for (size_t j = 0; j < THUMB; j++) thumb[j] = bytes[j * n / THUMB];
        if (i % 2 == 0) {                                      /* each pair of frames starts a unit */
            uint64_t word = (uint64_t) (f->start - m->start) << 1 | (uint64_t) f->key;
            if (put(units, &word, 8)) failed = -1;
        }
        if (put(thumbs, thumb, THUMB) || put(clip, bytes, n)) failed = -1;
    }
    uint64_t last = (uint64_t) (m->end - m->start) << 1;
    if (!failed && put(units, &last, 8)) failed = -1;
    free(bytes);
    if (clip && fclose(clip)) failed = -1;
    if (thumbs && fclose(thumbs)) failed = -1;
    if (units && fclose(units)) failed = -1;
    return failed;
}

static jstring answer(JNIEnv *env, const char *errPath, const char *text) {
    if (strncmp(text, "ok:", 3) != 0 && errPath) {
        FILE *f = fopen(errPath, "w");
        if (f) { fputs(text, f); fclose(f); }
    }
    status("");
    return say(env, text);
}

static jstring import(JNIEnv *env, int fd, const char *packDir, const char *errPath) {
    char text[400];
    struct stat info;
    if (fstat(fd, &info) != 0 || info.st_size <= 0) return answer(env, errPath, "err:The video is empty.");
    Scan *s = calloc(1, sizeof(Scan));
    scan(s, fd, info.st_size);
    if (!s->error[0] && !cancelled && s->movieCount == 0)
        snprintf(s->error, sizeof s->error, "No H.264 video starting on a key frame was found in the file.");
    if (!s->error[0] && !cancelled && mkdir(packDir, 0777) != 0 && errno != EEXIST)
        snprintf(s->error, sizeof s->error, "Cannot make %s: %s", packDir, strerror(errno));
    snprintf(text, sizeof text, "%s/movies.json", packDir);
    FILE *index = s->error[0] || cancelled ? NULL : fopen(text, "w");
    if (!s->error[0] && !cancelled && !index)
        snprintf(s->error, sizeof s->error, "Cannot write movies.json: %s", strerror(errno));
    if (index) fputs("{\"canvas\":[512,256],\"picture\":[400,240],\"movies\":[", index);
    for (int i = 0; i < s->movieCount && index && !s->error[0] && !cancelled; i++) {
        char name[16];
        snprintf(name, sizeof name, "movie%02d", i + 1);
        status("writing %s (%d of %d)", name, i + 1, s->movieCount);
        if (writeMovie(s, &s->movies[i], fd, packDir, name) != 0) {
            snprintf(s->error, sizeof s->error, "Cannot write %s: %s", name, strerror(errno));
            break;
        }
        fprintf(index, "%s{\"name\":\"%s\",\"frames\":%d,\"hd\":[", i ? "," : "", name, s->movies[i].count);
        for (int p = 0; p < (s->movies[i].count + 1) / 2; p++) fputs(p ? ",true" : "true", index);
        fputs("]}", index);
    }
    if (index) {
        fputs("]}\n", index);
        if (fclose(index) != 0 && !s->error[0])
            snprintf(s->error, sizeof s->error, "Cannot write movies.json: %s", strerror(errno));
    }
    if (cancelled) snprintf(text, sizeof text, "err:The import was cancelled.");
    else if (s->error[0]) snprintf(text, sizeof text, "err:%s", s->error);
    else snprintf(text, sizeof text, "ok:Found %d %s (%d frames) in the video.", s->movieCount,
                  s->movieCount == 1 ? "movie" : "movies", s->frameCount);
    free(s->frames);
    free(s);
    return answer(env, errPath, text);
}

JNIEXPORT jstring JNICALL PKG(ExaltMovies_nativeAvailable)(JNIEnv *env, jclass c) {
    return NULL;
}
JNIEXPORT jstring JNICALL PKG(ExaltMovies_nativeImport)(JNIEnv *env, jclass c, jstring game, jint fd,
        jstring packDir, jstring errPath) {
    cancelled = 0;
    status("starting…");
    const char *dir = (*env)->GetStringUTFChars(env, packDir, NULL);
    const char *err = (*env)->GetStringUTFChars(env, errPath, NULL);
    jstring result = import(env, fd, dir, err);
    (*env)->ReleaseStringUTFChars(env, packDir, dir);
    (*env)->ReleaseStringUTFChars(env, errPath, err);
    return result;
}
JNIEXPORT jstring JNICALL PKG(ExaltMovies_nativeStatus)(JNIEnv *env, jclass c) {
    char copy[sizeof state];
    pthread_mutex_lock(&lock);
    memcpy(copy, state, sizeof state);
    pthread_mutex_unlock(&lock);
    return say(env, copy);
}
JNIEXPORT void JNICALL PKG(ExaltMovies_nativeCancel)(JNIEnv *env, jclass c) { cancelled = 1; }
