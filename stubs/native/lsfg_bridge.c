/*
 * Stand-in for liblsfg_bridge.so, the translator of Lossless Scaling's shaders. It finds the
 * compiled Direct3D shaders (DXBC containers) in the chosen DLL and, when there are exactly as
 * many as frame generation uses, writes one SPIR-V module per shader to <outDir>/spv/NN.spv. A
 * module here is only the SPIR-V header, the Shader capability, the memory model and the source
 * shader's checksum as a source extension: the stand-in translates no instructions.
 */
#include <jni.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>

#define SHADERS 26

static uint32_t le32(const unsigned char *p) {
    return p[0] | p[1] << 8 | p[2] << 16 | (uint32_t) p[3] << 24;
}

static int put(FILE *out, uint32_t word) {
    return fwrite(&word, 4, 1, out) == 1;
}

/* Writes one module; checksum is the DXBC container's 16-byte hash. */
static int module(const char *path, const unsigned char *checksum) {
    char text[40] = "dxbc:";
    for (int i = 0; i < 16; i++) sprintf(text + 5 + 2 * i, "%02x", checksum[i]);
    uint32_t words = (uint32_t) (strlen(text) / 4 + 1);   /* a nul-terminated literal, padded */
    FILE *out = fopen(path, "wb");
    if (!out) return 0;
    int ok = put(out, 0x07230203) && put(out, 0x00010000) && put(out, 0) && put(out, 1) && put(out, 0)
            && put(out, 2 << 16 | 17) && put(out, 1)               /* OpCapability Shader */
            && put(out, 3 << 16 | 14) && put(out, 0) && put(out, 1) /* OpMemoryModel Logical GLSL450 */
            && put(out, (words + 1) << 16 | 4);                   /* OpSourceExtension */
    unsigned char literal[48] = {0};
    memcpy(literal, text, strlen(text));
    ok = ok && fwrite(literal, 4, words, out) == words;
    return fclose(out) == 0 && ok;
}

static const char *translate(const char *dll, const char *outDir) {
    FILE *in = fopen(dll, "rb");
    if (!in) return "the file cannot be read";
    fseek(in, 0, SEEK_END);
    long size = ftell(in);
    rewind(in);
    unsigned char *bytes = size > 0 ? malloc(size) : NULL;
    if (!bytes || fread(bytes, 1, size, in) != (size_t) size) {
        fclose(in);
        free(bytes);
        return "the file cannot be read";
    }
    fclose(in);
    /* A container: "DXBC", a 16-byte checksum, version 1, then its total size. */
    long found[SHADERS];
    int count = 0;
    for (long at = 0; at + 32 <= size; at++) {
        if (memcmp(bytes + at, "DXBC", 4) != 0 || le32(bytes + at + 20) != 1) continue;
        uint32_t length = le32(bytes + at + 24);
        if (length < 32 || length > size - at) continue;
        if (count < SHADERS) found[count] = at;
        count++;
        at += length - 1;
    }
    static char problem[96];
    if (count != SHADERS) {
        free(bytes);
        snprintf(problem, sizeof problem, "found %d shaders, expected %d", count, SHADERS);
        return problem;
    }
    char path[4096];
    snprintf(path, sizeof path, "%s/spv", outDir);
    mkdir(path, 0700);
    for (int i = 0; i < SHADERS; i++) {
        snprintf(path, sizeof path, "%s/spv/%02d.spv", outDir, i);
        if (!module(path, bytes + found[i] + 4)) {
            free(bytes);
            return "the shaders cannot be written";
        }
    }
    free(bytes);
    return NULL;
}

JNIEXPORT jstring JNICALL Java_io_github_garreria_android_LosslessImport_translate(JNIEnv *env, jclass c,
        jstring dll, jstring outDir) {
    const char *dllPath = (*env)->GetStringUTFChars(env, dll, NULL);
    const char *outPath = (*env)->GetStringUTFChars(env, outDir, NULL);
    const char *problem = translate(dllPath, outPath);
    (*env)->ReleaseStringUTFChars(env, dll, dllPath);
    (*env)->ReleaseStringUTFChars(env, outDir, outPath);
    return problem ? (*env)->NewStringUTF(env, problem) : NULL;
}
