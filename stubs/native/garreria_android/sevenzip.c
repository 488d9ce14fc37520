/*
 * Part of the stand-in for libgarreria_android.so: the 7z extractor behind SevenZip. It hands the
 * archive to Debian's libarchive and writes each file itself under dir, within the byte and file
 * limits the Java passes; entries with absolute paths, ".." parts or links are refused.
 */
#include "common.h"

#include <archive.h>
#include <archive_entry.h>
#include <errno.h>
#include <fcntl.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>
#include <unistd.h>

/* Checks that path stays inside the folder: not absolute, no "..", "." or empty parts in the
 * middle. Backslashes count as separators too. Returns the cleaned copy or NULL. */
static char *inside(const char *path) {
    if (path == NULL || path[0] == '/' || path[0] == '\\') return NULL;
    char *copy = strdup(path);
    for (char *c = copy; *c; c++) if (*c == '\\') *c = '/';
    size_t n = strlen(copy);
    while (n > 0 && copy[n - 1] == '/') copy[--n] = 0;           /* "dir/" is the folder dir */
    char *part = copy;
    for (;;) {
        char *slash = strchr(part, '/');
        size_t len = slash ? (size_t) (slash - part) : strlen(part);
        if (len == 0 || (len == 1 && part[0] == '.') || (len == 2 && part[0] == '.' && part[1] == '.')) {
            free(copy);
            return NULL;
        }
        if (!slash) return copy;
        part = slash + 1;
    }
}

/* Makes every folder of path below base (path relative, already checked). */
static int folders(const char *base, const char *path, int last) {
    char full[4096];
    if (snprintf(full, sizeof full, "%s/%s", base, path) >= (int) sizeof full) return -1;
    size_t skip = strlen(base) + 1;
    for (char *c = full + skip; *c; c++) {
        if (*c != '/') continue;
        *c = 0;
        if (mkdir(full, 0777) != 0 && errno != EEXIST) return -1;
        *c = '/';
    }
    if (last && mkdir(full, 0777) != 0 && errno != EEXIST) return -1;
    return 0;
}

static const char *why(struct archive *a) {
    const char *text = archive_error_string(a);
    return text ? text : "unknown error";
}

JNIEXPORT jstring JNICALL PKG(SevenZip_nativeExtract)(JNIEnv *env, jclass c, jstring archive, jstring dir,
        jlong maxBytes, jint maxFiles) {
    const char *from = (*env)->GetStringUTFChars(env, archive, NULL);
    const char *to = (*env)->GetStringUTFChars(env, dir, NULL);
    char error[512] = "";
    struct archive *a = archive_read_new();
    archive_read_support_format_7zip(a);
    if (archive_read_open_filename(a, from, 65536) != ARCHIVE_OK) {
        snprintf(error, sizeof error, "The archive can't be opened as 7z: %s", why(a));
    }
    long long bytes = 0;
    int files = 0;
    struct archive_entry *entry;
    char *buffer = malloc(65536);
    while (!error[0]) {
        int r = archive_read_next_header(a, &entry);
        if (r == ARCHIVE_EOF) break;
        if (r < ARCHIVE_WARN) {
            snprintf(error, sizeof error, "The archive is damaged: %s", why(a));
            break;
        }
        const char *name = archive_entry_pathname_utf8(entry);
        if (name == NULL) name = archive_entry_pathname(entry);
        char *path = inside(name);
        if (path == NULL) {
            snprintf(error, sizeof error, "The archive holds a path outside its folder: %s", name ? name : "");
            break;
        }
        mode_t type = archive_entry_filetype(entry);
        if (++files > maxFiles) {
            snprintf(error, sizeof error, "The archive holds more than %d files and folders.", (int) maxFiles);
        } else if (archive_entry_hardlink(entry) != NULL || archive_entry_symlink(entry) != NULL
                || (type != AE_IFREG && type != AE_IFDIR)) {
            snprintf(error, sizeof error, "The archive holds a link or special file: %s", path);
        } else if (folders(to, path, type == AE_IFDIR) != 0) {
            snprintf(error, sizeof error, "Cannot make the folder for %s: %s", path, strerror(errno));
        } else if (type == AE_IFREG) {
            char full[4096];
            snprintf(full, sizeof full, "%s/%s", to, path);
            int fd = open(full, O_WRONLY | O_CREAT | O_TRUNC | O_NOFOLLOW, 0666);
            if (fd < 0) snprintf(error, sizeof error, "Cannot write %s: %s", path, strerror(errno));
            la_ssize_t n;
            while (fd >= 0 && !error[0] && (n = archive_read_data(a, buffer, 65536)) != 0) {
                if (n < 0) {
                    snprintf(error, sizeof error, "The archive is damaged: %s", why(a));
                } else if ((bytes += n) > maxBytes) {
                    snprintf(error, sizeof error, "The archive unpacks to more than %lld bytes.",
                             (long long) maxBytes);
                } else {
                    for (la_ssize_t done = 0; done < n && !error[0]; ) {
                        ssize_t w = write(fd, buffer + done, (size_t) (n - done));
                        if (w < 0) snprintf(error, sizeof error, "Cannot write %s: %s", path, strerror(errno));
                        else done += w;
                    }
                }
            }
            if (fd >= 0 && close(fd) != 0 && !error[0])
                snprintf(error, sizeof error, "Cannot write %s: %s", path, strerror(errno));
        }
        free(path);
    }
    free(buffer);
    archive_read_free(a);
    (*env)->ReleaseStringUTFChars(env, archive, from);
    (*env)->ReleaseStringUTFChars(env, dir, to);
    return error[0] ? say(env, error) : NULL;
}
