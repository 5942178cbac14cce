/*
 * Stand-in for libCommandEmulatorJ, the maker's native command converter (a renderer, not
 * rebuilt here). It implements the four native methods of
 * com.starmicronics.commandemulator.CommandEmulator so that the class's own code runs: create
 * keeps a handle per instance, after checking the configuration type or that the configuration
 * file can be opened; emulate hands the data back unchanged; destroy frees the handle.
 * The Maven build compiles it into the jar's com/starmicronics/commandemulator/resources/.
 */
#include <jni.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

typedef struct {
    long emulated;      /* bytes handed back so far */
} Emulator;

static void throwException(JNIEnv *env, const char *message)
{
    jclass cls = (*env)->FindClass(env, "java/lang/Exception");
    if (cls != NULL) {
        (*env)->ThrowNew(env, cls, message);
    }
}

/* copies a Java byte[] into a NUL-terminated C string; NULL (with an exception) on failure */
static char *toCString(JNIEnv *env, jbyteArray bytes)
{
    jsize length = (*env)->GetArrayLength(env, bytes);
    char *s = malloc(length + 1);
    if (s == NULL) {
        throwException(env, "Out of memory");
        return NULL;
    }
    (*env)->GetByteArrayRegion(env, bytes, 0, length, (jbyte *)s);
    s[length] = '\0';
    return s;
}

static jlong newHandle(JNIEnv *env)
{
    Emulator *emulator = calloc(1, sizeof(Emulator));
    if (emulator == NULL) {
        throwException(env, "Out of memory");
        return 0;
    }
    return (jlong)(intptr_t)emulator;
}

JNIEXPORT jlong JNICALL
Java_com_starmicronics_commandemulator_CommandEmulator_native_1CommandEmulator_1create___3B_3B(
    JNIEnv *env, jclass cls, jbyteArray filePath, jbyteArray pluginDirPath)
{
    char *path = toCString(env, filePath);
    FILE *file;
    char message[512];
    if (path == NULL) {
        return 0;
    }
    file = fopen(path, "rb");
    if (file == NULL) {
        snprintf(message, sizeof(message), "The configuration file '%s' cannot be read", path);
        free(path);
        throwException(env, message);
        return 0;
    }
    fclose(file);
    free(path);
    return newHandle(env);
}

JNIEXPORT jlong JNICALL
Java_com_starmicronics_commandemulator_CommandEmulator_native_1CommandEmulator_1create___3B_3B_3B(
    JNIEnv *env, jclass cls, jbyteArray configDataType, jbyteArray configData, jbyteArray pluginDirPath)
{
    char *type = toCString(env, configDataType);
    int accepted;
    if (type == NULL) {
        return 0;
    }
    accepted = strcmp(type, "BinaryConfigurationSet") == 0 || strcmp(type, "XMLConfigurationSet") == 0;
    free(type);
    if (!accepted) {
        throwException(env, "Unknown configuration data type");
        return 0;
    }
    return newHandle(env);
}

JNIEXPORT jbyteArray JNICALL
Java_com_starmicronics_commandemulator_CommandEmulator_native_1CommandEmulator_1emulate(
    JNIEnv *env, jclass cls, jlong handle, jbyteArray data, jint dataLength)
{
    Emulator *emulator = (Emulator *)(intptr_t)handle;
    jbyteArray output;
    jbyte *buffer;
    if (dataLength < 0 || dataLength > (*env)->GetArrayLength(env, data)) {
        throwException(env, "The data length is out of range");
        return NULL;
    }
    buffer = malloc(dataLength > 0 ? dataLength : 1);
    if (buffer == NULL) {
        throwException(env, "Out of memory");
        return NULL;
    }
    (*env)->GetByteArrayRegion(env, data, 0, dataLength, buffer);
    output = (*env)->NewByteArray(env, dataLength);
    if (output != NULL) {
        (*env)->SetByteArrayRegion(env, output, 0, dataLength, buffer);
        emulator->emulated += dataLength;
    }
    free(buffer);
    return output;
}

JNIEXPORT void JNICALL
Java_com_starmicronics_commandemulator_CommandEmulator_native_1CommandEmulator_1destroy(
    JNIEnv *env, jclass cls, jlong handle)
{
    free((Emulator *)(intptr_t)handle);
}
