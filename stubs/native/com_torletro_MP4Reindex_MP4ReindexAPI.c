/*
 * Stand-in for the JNI glue library libcom_torletro_MP4Reindex_MP4ReindexAPI.so of
 * com.torletro.MP4Reindex.MP4ReindexAPI: hands each native method to the re-index engine in
 * libCLMP4Reindex.so (CLMP4Reindex.c); the long handle is the engine's instance.
 */
#include <jni.h>
#include <stdlib.h>

#include "CLMP4Reindex.h"

#define API(h) ((CLMP4Reindex *)(intptr_t)(h))

JNIEXPORT jlong JNICALL
Java_com_torletro_MP4Reindex_MP4ReindexAPI_Create(JNIEnv *env, jobject obj)
{
    return (jlong)(intptr_t)CLMP4Reindex_Create();
}

JNIEXPORT jboolean JNICALL
Java_com_torletro_MP4Reindex_MP4ReindexAPI_Init(JNIEnv *env, jobject obj, jlong h, jstring path)
{
    if (path == NULL)
        return JNI_FALSE;
    const char *p = (*env)->GetStringUTFChars(env, path, NULL);
    int ok = CLMP4Reindex_Init(API(h), p);
    (*env)->ReleaseStringUTFChars(env, path, p);
    return ok ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jboolean JNICALL
Java_com_torletro_MP4Reindex_MP4ReindexAPI_Release(JNIEnv *env, jobject obj, jlong h)
{
    CLMP4Reindex_Release(API(h));
    return JNI_TRUE;
}

JNIEXPORT jlong JNICALL
Java_com_torletro_MP4Reindex_MP4ReindexAPI_GetFileSize(JNIEnv *env, jobject obj, jlong h)
{
    return CLMP4Reindex_GetFileSize(API(h));
}

JNIEXPORT jboolean JNICALL
Java_com_torletro_MP4Reindex_MP4ReindexAPI_Seek(JNIEnv *env, jobject obj, jlong h, jlong position)
{
    return CLMP4Reindex_Seek(API(h), position) ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jint JNICALL
Java_com_torletro_MP4Reindex_MP4ReindexAPI_Read(JNIEnv *env, jobject obj, jlong h, jbyteArray buffer, jint size)
{
    jsize capacity = (*env)->GetArrayLength(env, buffer);
    if (size > capacity)
        size = capacity;
    if (size <= 0)
        return 0;
    uint8_t *tmp = malloc(size);
    if (tmp == NULL)
        return -1;
    int n = CLMP4Reindex_Read(API(h), tmp, size);
    if (n > 0)
        (*env)->SetByteArrayRegion(env, buffer, 0, n, (const jbyte *)tmp);
    free(tmp);
    return n;
}
