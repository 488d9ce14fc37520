/*
 * Part of the stand-in for libgarreria_android.so: the extraction of a game's art (CartArt, Backdrop, Logo) from its game file.
 * The pictures are plain placeholders, one solid shape each in a colour taken from the game's title id, in the
 * format those classes read (little-endian width and height, then RGBA pixels) and at the sizes of the real art.
 * info.txt holds the name and publisher from the game file's icon (SMDH) and its product code, where it has them.
 */
#include "common.h"
#include "rom.h"

#include <stdlib.h>

/* Strong colours a title id picks from, one per game; white text stays readable on each. */
static const uint32_t COLOURS[] = {0x2E5A88, 0x8A2D3B, 0x2F6E4F, 0x6A3F8C, 0x8C5A1E, 0x245F6B};

static uint32_t colour(const char *path) {
    char id[17];
    return rom_title(path, id) ? COLOURS[strtoull(id, NULL, 16) % 6] : COLOURS[0];
}

/* A width x height picture: the rgb colour over all of it, or as an ellipse on transparency. */
static const char *picture(const char *path, int width, int height, uint32_t rgb, int ellipse) {
    FILE *file = fopen(path, "wb");
    if (!file) return "Can't write the game's art.";
    unsigned char head[8], pixel[4] = {rgb >> 16, rgb >> 8, rgb, 255}, clear[4] = {0, 0, 0, 0};
    for (int i = 0; i < 4; i++) head[i] = width >> 8 * i, head[4 + i] = height >> 8 * i;
    fwrite(head, 1, 8, file);
    for (int y = 0; y < height; y++)
        for (int x = 0; x < width; x++) {
            double dx = (x + 0.5) / width * 2 - 1, dy = (y + 0.5) / height * 2 - 1;
            fwrite(!ellipse || dx * dx + dy * dy <= 1 ? pixel : clear, 1, 4, file);
        }
    return fclose(file) == 0 ? NULL : "Can't write the game's art.";
}

/* UTF-16LE text of at most units code units, up to its first NUL, as UTF-8 without control characters. */
static void utf8(const unsigned char *in, int units, char *out, size_t room) {
    size_t n = 0;
    for (int i = 0; i < units && n + 4 < room; i++) {
        uint32_t c = in[2 * i] | in[2 * i + 1] << 8;
        if (!c) break;
        if (c >= 0xD800 && c < 0xDC00 && i + 1 < units) {
            uint32_t low = in[2 * i + 2] | in[2 * i + 3] << 8;
            if (low >= 0xDC00 && low < 0xE000) c = 0x10000 + ((c - 0xD800) << 10) + (low - 0xDC00), i++;
        }
        if (c < 0x20 || c == 0x7F) c = ' ';
        if (c < 0x80) out[n++] = c;
        else if (c < 0x800) out[n++] = 0xC0 | c >> 6, out[n++] = 0x80 | (c & 0x3F);
        else if (c < 0x10000) out[n++] = 0xE0 | c >> 12, out[n++] = 0x80 | (c >> 6 & 0x3F), out[n++] = 0x80 | (c & 0x3F);
        else out[n++] = 0xF0 | c >> 18, out[n++] = 0x80 | (c >> 12 & 0x3F), out[n++] = 0x80 | (c >> 6 & 0x3F),
             out[n++] = 0x80 | (c & 0x3F);
    }
    while (n && out[n - 1] == ' ') n--;
    out[n] = 0;
}

/* info.txt: name, publisher and product, each only when the game file holds it. */
static const char *info(const char *game, const char *path) {
    FILE *rom = fopen(game, "rb"), *out;
    unsigned char ncch[0x200], exefs[0x200], smdh[0x408] = {0};
    long offset;
    if (!rom) return "Can't read the game file.";
    if (!rom_ncch(rom, ncch, &offset)) {
        fclose(rom);
        return "This is not a decrypted 3DS game file.";
    }
    char name[512] = "", publisher[512] = "", product[17] = "";
    for (int i = 0; i < 16 && ncch[0x150 + i] > 0x20 && ncch[0x150 + i] < 0x7F; i++) product[i] = ncch[0x150 + i];
    long at = offset + (long) rom_u32(ncch + 0x1A0) * 0x200;
    if ((ncch[0x18F] & 4) && rom_u32(ncch + 0x1A0) && fseek(rom, at, SEEK_SET) == 0
            && fread(exefs, 1, 0x200, rom) == 0x200)
        for (int slot = 0; slot < 10; slot++) {
            const unsigned char *entry = exefs + slot * 0x10;
            if (memcmp(entry, "icon", 5)) continue;
            uint32_t size = rom_u32(entry + 12);
            size_t got = 0;
            if (fseek(rom, at + 0x200 + rom_u32(entry + 8), SEEK_SET) == 0)
                got = fread(smdh, 1, size < sizeof smdh ? size : sizeof smdh, rom);
            if (got >= 0x388 && !memcmp(smdh, "SMDH", 4)) {
                utf8(smdh + 0x288, 128, name, sizeof name);
                if (!*name) utf8(smdh + 0x208, 64, name, sizeof name);
                if (got >= 0x408) utf8(smdh + 0x388, 64, publisher, sizeof publisher);
            }
            break;
        }
    fclose(rom);
    if (!(out = fopen(path, "w"))) return "Can't write the game's details.";
    if (*name) fprintf(out, "name=%s\n", name);
    if (*publisher) fprintf(out, "publisher=%s\n", publisher);
    if (*product) fprintf(out, "product=%s\n", product);
    return fclose(out) == 0 ? NULL : "Can't write the game's details.";
}

JNIEXPORT jstring JNICALL PKG(Backdrop_nativeExtract)(JNIEnv *env, jclass c, jstring threeDs, jstring backdrop,
        jstring logo, jstring infoTxt, jstring textures, jstring backdropHd, jstring logoHd) {
    jstring args[] = {threeDs, backdrop, logo, infoTxt, textures, backdropHd, logoHd};
    const char *p[7];
    for (int i = 0; i < 7; i++) p[i] = (*env)->GetStringUTFChars(env, args[i], NULL);
    uint32_t rgb = colour(p[0]);
    /* The top screen's size; the HD layer, made only for a game with textures, is twice that. */
    const char *error = info(p[0], p[3]);
    if (!error) error = picture(p[1], 400, 240, rgb, 0);
    if (!error) error = picture(p[2], 256, 64, 0xF0D590, 1);
    if (!error && *p[4]) error = picture(p[5], 800, 480, rgb, 0);
    if (!error && *p[4]) error = picture(p[6], 512, 128, 0xF0D590, 1);
    for (int i = 0; i < 7; i++) (*env)->ReleaseStringUTFChars(env, args[i], p[i]);
    return error ? say(env, error) : NULL;
}

JNIEXPORT jstring JNICALL PKG(CartArt_nativeExtract)(JNIEnv *env, jclass c, jstring game, jstring icon, jstring banner) {
    const char *gamePath = (*env)->GetStringUTFChars(env, game, NULL);
    const char *iconPath = (*env)->GetStringUTFChars(env, icon, NULL);
    const char *bannerPath = (*env)->GetStringUTFChars(env, banner, NULL);
    char id[17];
    /* The icon's 48 x 48 and the banner's 256 x 128 pixels. */
    const char *error = !rom_title(gamePath, id) ? "This is not a decrypted 3DS game file." : NULL;
    if (!error) error = picture(iconPath, 48, 48, colour(gamePath), 0);
    if (!error) error = picture(bannerPath, 256, 128, colour(gamePath), 0);
    (*env)->ReleaseStringUTFChars(env, game, gamePath);
    (*env)->ReleaseStringUTFChars(env, icon, iconPath);
    (*env)->ReleaseStringUTFChars(env, banner, bannerPath);
    return error ? say(env, error) : NULL;
}

JNIEXPORT jstring JNICALL PKG(Logo_nativeExtract)(JNIEnv *env, jclass c, jstring game, jstring out) {
    const char *gamePath = (*env)->GetStringUTFChars(env, game, NULL);
    const char *outPath = (*env)->GetStringUTFChars(env, out, NULL);
    char id[17];
    const char *error = !rom_title(gamePath, id) ? "This is not a decrypted 3DS game file."
            : picture(outPath, 256, 64, 0xF0D590, 1);
    (*env)->ReleaseStringUTFChars(env, game, gamePath);
    (*env)->ReleaseStringUTFChars(env, out, outPath);
    return error ? say(env, error) : NULL;
}
