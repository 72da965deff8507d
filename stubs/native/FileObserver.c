/*
 * Stand-in for the natives of android.os.FileObserver's watching thread (on a device, part of
 * libandroid_runtime), called through the Robolectric shadow
 * stubs/shadows/com/torletro/shadows/ShadowInotifyFileObserver.java: one inotify instance, a watch
 * per path with FileObserver's event bits (they are inotify's own), and a loop that reads the
 * events and hands each to the thread's onEvent(watch, mask, name).
 */
#include <jni.h>
#include <errno.h>
#include <stdint.h>
#include <sys/inotify.h>
#include <unistd.h>

#define NATIVE(name) JNICALL Java_com_torletro_shadows_ShadowInotifyFileObserver_##name

JNIEXPORT jint NATIVE(inotifyInit)(JNIEnv *env, jclass cls)
{
    return inotify_init();
}

JNIEXPORT void NATIVE(readEvents)(JNIEnv *env, jclass cls, jint fd, jobject thread)
{
    jmethodID onEvent = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, thread), "onEvent", "(IILjava/lang/String;)V");
    char buffer[4096] __attribute__((aligned(__alignof__(struct inotify_event))));
    for (;;) {
        ssize_t length = read(fd, buffer, sizeof buffer);
        if (length < 0 && errno == EINTR)
            continue;
        if (length <= 0)
            return;
        for (char *at = buffer; at < buffer + length;) {
            struct inotify_event *event = (struct inotify_event *) at;
            jstring name = event->len > 0 ? (*env)->NewStringUTF(env, event->name) : NULL;
            (*env)->CallVoidMethod(env, thread, onEvent, event->wd, (jint) event->mask, name);
            if ((*env)->ExceptionCheck(env)) {
                (*env)->ExceptionDescribe(env);
                (*env)->ExceptionClear(env);
            }
            if (name != NULL)
                (*env)->DeleteLocalRef(env, name);
            at += sizeof(struct inotify_event) + event->len;
        }
    }
}

JNIEXPORT void NATIVE(addWatches)(JNIEnv *env, jclass cls, jint fd, jobjectArray paths, jint mask, jintArray watches)
{
    jsize count = (*env)->GetArrayLength(env, paths);
    jint *watch = (*env)->GetIntArrayElements(env, watches, NULL);
    for (jsize i = 0; i < count; i++) {
        jstring path = (*env)->GetObjectArrayElement(env, paths, i);
        const char *chars = (*env)->GetStringUTFChars(env, path, NULL);
        watch[i] = inotify_add_watch(fd, chars, (uint32_t) mask);
        (*env)->ReleaseStringUTFChars(env, path, chars);
        (*env)->DeleteLocalRef(env, path);
    }
    (*env)->ReleaseIntArrayElements(env, watches, watch, 0);
}

JNIEXPORT void NATIVE(removeWatches)(JNIEnv *env, jclass cls, jint fd, jintArray watches)
{
    jsize count = (*env)->GetArrayLength(env, watches);
    jint *watch = (*env)->GetIntArrayElements(env, watches, NULL);
    for (jsize i = 0; i < count; i++) {
        if (watch[i] >= 0)
            inotify_rm_watch(fd, watch[i]);
    }
    (*env)->ReleaseIntArrayElements(env, watches, watch, JNI_ABORT);
}
