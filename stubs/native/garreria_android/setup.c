/*
 * Part of the stand-in for libgarreria_android.so: the recompiler that ExaltSetup runs to set a game up.
 * nativeInspect reads the title id from the copied game file's header. nativeBuild steps through the
 * build's stages (the feet models and Naga's Tear for a game with awakening mods, the game's code as C,
 * compiling, linking), stopping when nativeCancel asks, and writes <work>/title.so: a minimal ELF64
 * AArch64 library exporting the recomp_ tables the app reads (current ABI and generation, no code),
 * and the Feet and Naga's Tear layers as romfs folders under <layers>.
 */
#include "common.h"
#include "rom.h"

#include <errno.h>
#include <stdlib.h>
#include <sys/stat.h>
#include <unistd.h>

#define ABI 8
#define GENERATION 5
#define MODELS 8
#define FILES 4
#define STEP_US 150000

static volatile int progress[3];
static volatile int cancelled;

JNIEXPORT jstring JNICALL PKG(ExaltSetup_nativeInspect)(JNIEnv *env, jclass c, jstring game, jstring dlc) {
    const char *path = (*env)->GetStringUTFChars(env, game, NULL);
    const char *dlcPath = (*env)->GetStringUTFChars(env, dlc, NULL);
    char id[17];
    const char *error = NULL;
    if (!rom_title(path, id))
        error = "This is not a decrypted 3DS game file (.3ds, .cci or .cxi): it has no NCSD or NCCH header.";
    else if (*dlcPath && access(dlcPath, R_OK) != 0)
        error = "The DLC file can't be read.";
    (*env)->ReleaseStringUTFChars(env, game, path);
    (*env)->ReleaseStringUTFChars(env, dlc, dlcPath);
    return say(env, error ? error : id);
}

JNIEXPORT jintArray JNICALL PKG(ExaltSetup_nativeProgress)(JNIEnv *env, jclass c) {
    jint now[3] = {progress[0], progress[1], progress[2]};
    jintArray out = (*env)->NewIntArray(env, 3);
    (*env)->SetIntArrayRegion(env, out, 0, 3, now);
    return out;
}

JNIEXPORT void JNICALL PKG(ExaltSetup_nativeCancel)(JNIEnv *env, jclass c) { cancelled = 1; }

/* Shows a stage, lets it take its time, and says whether Stop was asked for meanwhile. */
static int step(int stage, int done, int total) {
    progress[0] = stage;
    progress[1] = done;
    progress[2] = total;
    usleep(STEP_US);
    return cancelled;
}

/* Writes bytes to dir/name, making the folders on the way. */
static int put(const char *dir, const char *name, const void *bytes, size_t length) {
    char path[4096];
    snprintf(path, sizeof path, "%s/%s", dir, name);
    for (char *slash = strchr(path + 1, '/'); slash; slash = strchr(slash + 1, '/')) {
        *slash = 0;
        if (mkdir(path, 0700) != 0 && errno != EEXIST) return 0;
        *slash = '/';
    }
    FILE *file = fopen(path, "wb");
    if (!file) return 0;
    int written = fwrite(bytes, 1, length, file) == length;
    return fclose(file) == 0 && written;
}

static void put16(unsigned char *b, int at, uint16_t v) { b[at] = v; b[at + 1] = v >> 8; }
static void put32(unsigned char *b, int at, uint32_t v) { put16(b, at, v); put16(b, at + 2, v >> 16); }
static void put64(unsigned char *b, int at, uint64_t v) { put32(b, at, v); put32(b, at + 4, v >> 32); }

static void section(unsigned char *b, int at, int type, uint64_t address, uint64_t offset, uint64_t size,
        int link, uint64_t entrySize) {
    put32(b, at + 4, type);
    put64(b, at + 16, address);
    put64(b, at + 24, offset);
    put64(b, at + 32, size);
    put32(b, at + 40, link);
    put64(b, at + 56, entrySize);
}

/* The game's code: an ELF64 AArch64 shared library whose .dynsym exports the recomp_ data in .data. */
static int titleSo(const char *work) {
    static const char *names[] = {"recomp_abi", "recomp_entry_count", "recomp_module_count",
            "recomp_generation", "recomp_entries", "recomp_modules"};
    enum { N = sizeof names / sizeof *names };
    unsigned char strings[256] = {0};
    int length = 1, at[N];
    for (int i = 0; i < N; i++) {
        at[i] = length;
        strcpy((char *) strings + length, names[i]);
        length += strlen(names[i]) + 1;
    }
    int data = 64, text = data + 16, symbols = text + length, sections = symbols + 24 * (N + 1);
    uint64_t address = 0x10000;
    unsigned char b[1024] = {0};
    put32(b, 0, 0x464C457F);
    b[4] = 2;
    b[5] = 1;
    b[6] = 1;
    put16(b, 16, 3);
    put16(b, 18, 183);
    put32(b, 20, 1);
    put64(b, 40, sections);
    put16(b, 52, 64);
    put16(b, 58, 64);
    put16(b, 60, 4);
    put32(b, data, ABI);
    put32(b, data + 12, GENERATION);
    memcpy(b + text, strings, length);
    for (int i = 0; i < N; i++) {
        int s = symbols + 24 * (i + 1);
        put32(b, s, at[i]);
        b[s + 4] = 0x11;
        put16(b, s + 6, 3);
        put64(b, s + 8, address + 4 * (i < 3 ? i : 3));
        put64(b, s + 16, 4);
    }
    section(b, sections + 64, 11, 0, symbols, 24 * (N + 1), 2, 24);
    section(b, sections + 128, 3, 0, text, length, 0, 0);
    section(b, sections + 192, 1, address, data, 16, 0, 0);
    return put(work, "title.so", b, sections + 4 * 64);
}

static const char *build(const char *game, const char *work, const char *kit, const char *layers,
        int awakening, int tear) {
    char id[17], path[4096];
    if (!rom_title(game, id)) return "The game file can't be read.";
    snprintf(path, sizeof path, "%s/kit.txt", kit);
    if (access(path, R_OK) != 0) return "The compiler kit is incomplete. Reinstall the app.";
    if (awakening) {
        char dir[4096];
        snprintf(dir, sizeof dir, "%s/Feet/romfs/feet", layers);
        for (int model = 0; model < MODELS; model++) {
            if (step(1, model, MODELS)) return "Stopped.";
            char name[32], body[64];
            snprintf(name, sizeof name, "model%02d.bin", model);
            int length = snprintf(body, sizeof body, "%s feet model %d\n", id, model);
            if (!put(dir, name, body, length)) return "Can't write the feet layer.";
        }
    }
    if (tear) {
        if (step(2, 0, 0)) return "Stopped.";
        char dir[4096], body[64];
        snprintf(dir, sizeof dir, "%s/Naga's Tear/romfs/naga", layers);
        int length = snprintf(body, sizeof body, "%s Naga's Tear\n", id);
        if (!put(dir, "tear.bin", body, length)) return "Can't write the Naga's Tear layer.";
    }
    if (step(3, 0, 0)) return "Stopped.";
    for (int file = 0; file < FILES; file++)
        if (step(4, file, FILES)) return "Stopped.";
    if (step(5, 0, 0)) return "Stopped.";
    return titleSo(work) ? NULL : "Can't write the game's code.";
}

JNIEXPORT jstring JNICALL PKG(ExaltSetup_nativeBuild)(JNIEnv *env, jclass c, jstring game, jstring work, jstring kit,
        jstring libDir, jstring layers, jstring dataDir, jboolean awakening, jboolean tear) {
    const char *gamePath = (*env)->GetStringUTFChars(env, game, NULL);
    const char *workPath = (*env)->GetStringUTFChars(env, work, NULL);
    const char *kitPath = (*env)->GetStringUTFChars(env, kit, NULL);
    const char *layersPath = (*env)->GetStringUTFChars(env, layers, NULL);
    cancelled = 0;
    const char *error = build(gamePath, workPath, kitPath, layersPath, awakening, tear);
    progress[0] = progress[1] = progress[2] = 0;
    (*env)->ReleaseStringUTFChars(env, game, gamePath);
    (*env)->ReleaseStringUTFChars(env, work, workPath);
    (*env)->ReleaseStringUTFChars(env, kit, kitPath);
    (*env)->ReleaseStringUTFChars(env, layers, layersPath);
    return error ? say(env, error) : NULL;
}
