/*
 * Stand-in for the app's bundled native library imito_mpq, the JNI side of
 * com.caltania.wowmobile.RebuffedArchive. It does the real work: MPQ archives go through Debian's
 * StormLib (libstorm-dev), and hashes are BLAKE3 from the portable C sources that Debian's
 * librust-blake3-dev ships (build/native.sh compiles them from the Debian path).
 *
 * Hashes are the first 16 bytes of the BLAKE3 digest as 32 lowercase hex characters: the callers
 * compare them with the 32-character hashes of the update list ("b3-" + hash) and of the archive's
 * checksum record, for whole files (fileHash) and for archive members (hash) alike.
 * Member names use "/" on the Java side and "\" inside the archive. size is -1 for a missing
 * member; hash and extract of a missing member throw IOException.
 */
#include <jni.h>

#include <errno.h>
#include <fcntl.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>

#include <StormLib.h>

#include "blake3.h"

#define HASH_BYTES 16
#define BUFFER_BYTES (256 * 1024)

static void fail(JNIEnv *env, const char *what, const char *name, int code) {
    char message[1024];
    snprintf(message, sizeof message, "%s%s%s (error %d)", what, name ? ": " : "", name ? name : "", code);
    jclass type = (*env)->FindClass(env, "java/io/IOException");
    if (type) (*env)->ThrowNew(env, type, message);
}

/* A copy of a Java string, or NULL with an exception pending. */
static char *text(JNIEnv *env, jstring value) {
    if (value == NULL) {
        jclass type = (*env)->FindClass(env, "java/lang/NullPointerException");
        if (type) (*env)->ThrowNew(env, type, "name");
        return NULL;
    }
    const char *chars = (*env)->GetStringUTFChars(env, value, NULL);
    if (chars == NULL) return NULL;
    char *copy = strdup(chars);
    (*env)->ReleaseStringUTFChars(env, value, chars);
    if (copy == NULL) fail(env, "Out of memory", NULL, ENOMEM);
    return copy;
}

/* The archive's own spelling of a member name. */
static char *member(JNIEnv *env, jstring value) {
    char *name = text(env, value);
    if (name) for (char *c = name; *c; ++c) if (*c == '/') *c = '\\';
    return name;
}

static jstring hex(JNIEnv *env, const uint8_t *digest) {
    char out[HASH_BYTES * 2 + 1];
    for (int i = 0; i < HASH_BYTES; ++i) snprintf(out + i * 2, 3, "%02x", digest[i]);
    return (*env)->NewStringUTF(env, out);
}

JNIEXPORT jstring JNICALL Java_com_caltania_wowmobile_RebuffedArchive_fileHash(
        JNIEnv *env, jclass type, jstring path) {
    char *name = text(env, path);
    if (name == NULL) return NULL;
    FILE *file = fopen(name, "rb");
    if (file == NULL) { fail(env, "Cannot read file", name, errno); free(name); return NULL; }
    uint8_t *buffer = malloc(BUFFER_BYTES);
    blake3_hasher hasher;
    blake3_hasher_init(&hasher);
    size_t read;
    while (buffer && (read = fread(buffer, 1, BUFFER_BYTES, file)) > 0) blake3_hasher_update(&hasher, buffer, read);
    int error = buffer == NULL ? ENOMEM : ferror(file) ? EIO : 0;
    fclose(file);
    free(buffer);
    if (error) { fail(env, "Cannot read file", name, error); free(name); return NULL; }
    free(name);
    uint8_t digest[HASH_BYTES];
    blake3_hasher_finalize(&hasher, digest, HASH_BYTES);
    return hex(env, digest);
}

/* Opens the archive read-only, or for writing when create is set; create makes a new one if absent. */
JNIEXPORT jlong JNICALL Java_com_caltania_wowmobile_RebuffedArchive_open(
        JNIEnv *env, jclass type, jstring path, jboolean create) {
    char *name = text(env, path);
    if (name == NULL) return 0;
    HANDLE archive = NULL;
    bool done;
    if (create && access(name, F_OK) != 0) {
        done = SFileCreateArchive(name, MPQ_CREATE_LISTFILE | MPQ_CREATE_ATTRIBUTES | MPQ_CREATE_ARCHIVE_V1,
                                  64, &archive);
    } else {
        done = SFileOpenArchive(name, 0, create ? 0 : STREAM_FLAG_READ_ONLY, &archive);
    }
    if (!done) { fail(env, create ? "Cannot open archive for writing" : "Cannot open archive", name, GetLastError()); archive = NULL; }
    free(name);
    return (jlong) (intptr_t) archive;
}

static HANDLE handle(JNIEnv *env, jlong value) {
    if (value == 0) fail(env, "Archive is closed", NULL, EBADF);
    return (HANDLE) (intptr_t) value;
}

JNIEXPORT jlong JNICALL Java_com_caltania_wowmobile_RebuffedArchive_size(
        JNIEnv *env, jclass type, jlong value, jstring path) {
    HANDLE archive = handle(env, value);
    char *name = archive ? member(env, path) : NULL;
    if (name == NULL) return -1;
    HANDLE file = NULL;
    jlong size = -1;
    if (SFileOpenFileEx(archive, name, SFILE_OPEN_FROM_MPQ, &file)) {
        DWORD high = 0;
        DWORD low = SFileGetFileSize(file, &high);
        if (low != SFILE_INVALID_SIZE) size = (jlong) (((uint64_t) high << 32) | low);
        SFileCloseFile(file);
    }
    free(name);
    return size;
}

JNIEXPORT jstring JNICALL Java_com_caltania_wowmobile_RebuffedArchive_hash(
        JNIEnv *env, jclass type, jlong value, jstring path) {
    HANDLE archive = handle(env, value);
    char *name = archive ? member(env, path) : NULL;
    if (name == NULL) return NULL;
    HANDLE file = NULL;
    if (!SFileOpenFileEx(archive, name, SFILE_OPEN_FROM_MPQ, &file)) {
        fail(env, "Archive member not found", name, GetLastError());
        free(name);
        return NULL;
    }
    uint8_t *buffer = malloc(BUFFER_BYTES);
    blake3_hasher hasher;
    blake3_hasher_init(&hasher);
    int error = buffer == NULL ? ENOMEM : 0;
    while (!error) {
        DWORD read = 0;
        bool more = SFileReadFile(file, buffer, BUFFER_BYTES, &read, NULL);
        blake3_hasher_update(&hasher, buffer, read);
        if (!more) {
            int code = GetLastError();
            if (code != ERROR_HANDLE_EOF) error = code ? code : EIO;
            break;
        }
        if (read == 0) break;
    }
    SFileCloseFile(file);
    free(buffer);
    if (error) { fail(env, "Cannot read archive member", name, error); free(name); return NULL; }
    free(name);
    uint8_t digest[HASH_BYTES];
    blake3_hasher_finalize(&hasher, digest, HASH_BYTES);
    return hex(env, digest);
}

JNIEXPORT void JNICALL Java_com_caltania_wowmobile_RebuffedArchive_extract(
        JNIEnv *env, jclass type, jlong value, jstring path, jstring output) {
    HANDLE archive = handle(env, value);
    char *name = archive ? member(env, path) : NULL;
    if (name == NULL) return;
    char *target = text(env, output);
    if (target == NULL) { free(name); return; }
    if (!SFileExtractFile(archive, name, target, SFILE_OPEN_FROM_MPQ))
        fail(env, "Cannot extract archive member", name, GetLastError());
    free(target);
    free(name);
}

/* Adds or replaces a member; a full hash table is doubled once per attempt. */
JNIEXPORT void JNICALL Java_com_caltania_wowmobile_RebuffedArchive_put(
        JNIEnv *env, jclass type, jlong value, jstring path, jstring input) {
    HANDLE archive = handle(env, value);
    char *name = archive ? member(env, path) : NULL;
    if (name == NULL) return;
    char *source = text(env, input);
    if (source == NULL) { free(name); return; }
    for (int attempt = 0;; ++attempt) {
        if (SFileAddFileEx(archive, source, name, MPQ_FILE_COMPRESS | MPQ_FILE_REPLACEEXISTING,
                           MPQ_COMPRESSION_ZLIB, MPQ_COMPRESSION_NEXT_SAME)) break;
        int code = GetLastError();
        DWORD count = 0;
        if (code != ERROR_DISK_FULL || attempt >= 8
                || !SFileGetFileInfo(archive, SFileMpqMaxFileCount, &count, sizeof count, NULL)
                || !SFileSetMaxFileCount(archive, count * 2)) {
            fail(env, "Cannot write archive member", name, code);
            break;
        }
    }
    free(source);
    free(name);
}

JNIEXPORT void JNICALL Java_com_caltania_wowmobile_RebuffedArchive_close(
        JNIEnv *env, jclass type, jlong value) {
    HANDLE archive = handle(env, value);
    /* Debian's StormLib closes descriptor 0 when it closes an archive it created: keep stdin. */
    int guard = dup(0);
    int error = !archive || SFileCloseArchive(archive) ? 0 : GetLastError();
    if (guard >= 0) { if (fcntl(0, F_GETFD) == -1) dup2(guard, 0); close(guard); }
    if (error) fail(env, "Cannot close archive", NULL, error);
}
