/*
 * Part of the stand-in for libgarreria_android.so: reading a 3DS game file's headers, shared by the
 * recompiler (setup.c) and the art extraction (art.c). A .3ds/.cci (NCSD) holds its first partition's
 * NCCH header at the offset its partition table gives; a .cxi is that NCCH partition alone.
 */
#ifndef GARRERIA_ROM_H
#define GARRERIA_ROM_H
#include <stdint.h>
#include <stdio.h>
#include <string.h>

static inline uint32_t rom_u32(const unsigned char *b) {
    return b[0] | b[1] << 8 | b[2] << 16 | (uint32_t) b[3] << 24;
}

static inline uint64_t rom_u64(const unsigned char *b) {
    return rom_u32(b) | (uint64_t) rom_u32(b + 4) << 32;
}

/* Reads the game's NCCH header into ncch and its partition's offset; returns 0 when the file has none. */
static inline int rom_ncch(FILE *file, unsigned char ncch[0x200], long *offset) {
    long size;
    if (fseek(file, 0, SEEK_END) != 0 || (size = ftell(file)) < 0x200 || fseek(file, 0, SEEK_SET) != 0
            || fread(ncch, 1, 0x200, file) != 0x200) return 0;
    *offset = 0;
    if (!memcmp(ncch + 0x100, "NCSD", 4)) {
        long at = (long) rom_u32(ncch + 0x120) * 0x200, length = (long) rom_u32(ncch + 0x124) * 0x200;
        if (at < 0x200 || length < 0x200 || at > size || length > size - at) return 0;
        if (fseek(file, at, SEEK_SET) != 0 || fread(ncch, 1, 0x200, file) != 0x200) return 0;
        *offset = at;
    }
    return !memcmp(ncch + 0x100, "NCCH", 4);
}

/* The title id of the game file at path as 16 hex digits into id; returns 0 when it has none. */
static inline int rom_title(const char *path, char id[17]) {
    unsigned char ncch[0x200];
    long offset;
    FILE *file = fopen(path, "rb");
    if (!file) return 0;
    int found = rom_ncch(file, ncch, &offset);
    fclose(file);
    if (found) snprintf(id, 17, "%016llX", (unsigned long long) rom_u64(ncch + 0x118));
    return found;
}

#endif
