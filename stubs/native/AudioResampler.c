/*
 * Stand-in for the native AudioResampler library (libAudioResampler.so) behind
 * com.torletro.cesar.renderengine.audio.AudioResampler: converts interleaved 16-bit PCM between
 * sample rates (linear interpolation) and channel counts (mono is the mean of all channels,
 * otherwise channel c takes input channel c, or the last one). The position between two calls of
 * run is kept, so a stream fed in pieces comes out as if fed whole. Samples are 16-bit, native
 * byte order (the only size the engine sets).
 */
#include <jni.h>
#include <stdint.h>
#include <stdlib.h>

typedef struct {
    int inFreq, inCh, inByPS, outFreq, outCh, outByPS;
    /* position of the next output frame, in 1/outFreq input frames, counted from prev */
    int64_t pos;
    int havePrev;
    int32_t *prev; /* last input frame of the previous run, already mixed to outCh */
    int32_t *a, *b; /* the two frames an output frame lies between */
} Resampler;

#define R(h) ((Resampler *)(intptr_t)(h))

JNIEXPORT jlong JNICALL
Java_com_torletro_cesar_renderengine_audio_AudioResampler_nativeCreate(JNIEnv *env, jobject obj)
{
    Resampler *r = calloc(1, sizeof(Resampler));
    if (r == NULL)
        return 0;
    r->inFreq = r->outFreq = 44100;
    r->inCh = r->outCh = 2;
    r->inByPS = r->outByPS = 2;
    return (jlong)(intptr_t)r;
}

#define SETTER(name, field)                                                                       \
    JNIEXPORT void JNICALL Java_com_torletro_cesar_renderengine_audio_AudioResampler_##name(     \
        JNIEnv *env, jobject obj, jlong h, jint v) { R(h)->field = v; }

SETTER(nativeSetInFreq, inFreq)
SETTER(nativeSetInCh, inCh)
SETTER(nativeSetInByPS, inByPS)
SETTER(nativeSetOutFreq, outFreq)
SETTER(nativeSetOutCh, outCh)
SETTER(nativeSetOutByPS, outByPS)

JNIEXPORT void JNICALL
Java_com_torletro_cesar_renderengine_audio_AudioResampler_nativeInit(JNIEnv *env, jobject obj, jlong h)
{
    Resampler *r = R(h);
    free(r->prev);
    r->prev = calloc(3 * (size_t)r->outCh, sizeof(int32_t));
    r->a = r->prev + r->outCh;
    r->b = r->a + r->outCh;
    r->havePrev = 0;
}

JNIEXPORT jint JNICALL
Java_com_torletro_cesar_renderengine_audio_AudioResampler_nativeEstimateOutputSize(JNIEnv *env, jobject obj,
                                                                                  jlong h, jint inSize)
{
    Resampler *r = R(h);
    int64_t frames = inSize / (r->inCh * r->inByPS);
    return (jint)((frames * r->outFreq / r->inFreq + 2) * r->outCh * r->outByPS);
}

/* one input frame mixed to the output's channels */
static void mix(const Resampler *r, const int16_t *in, int32_t *out)
{
    for (int c = 0; c < r->outCh; c++) {
        if (r->outCh == 1) {
            int32_t sum = 0;
            for (int i = 0; i < r->inCh; i++)
                sum += in[i];
            out[c] = sum / r->inCh;
        } else {
            out[c] = in[c < r->inCh ? c : r->inCh - 1];
        }
    }
}

JNIEXPORT jint JNICALL
Java_com_torletro_cesar_renderengine_audio_AudioResampler_nativeRun(JNIEnv *env, jobject obj, jlong h,
                                                                   jbyteArray input, jint readSize,
                                                                   jbyteArray output)
{
    Resampler *r = R(h);
    int frames = readSize / (r->inCh * r->inByPS);
    int outCap = (*env)->GetArrayLength(env, output) / (r->outCh * r->outByPS);
    if (frames <= 0)
        return 0;
    jbyte *inBytes = (*env)->GetByteArrayElements(env, input, NULL);
    jbyte *outBytes = (*env)->GetByteArrayElements(env, output, NULL);
    const int16_t *in = (const int16_t *)inBytes;
    int16_t *out = (int16_t *)outBytes;
    int32_t *a = r->a, *b = r->b;
    int n = 0;

    /* s[0] = prev, s[k] = in[k - 1]; output frames lie at pos / outFreq on that line */
    if (!r->havePrev) { /* the first output frame is the stream's first frame */
        mix(r, in, r->prev);
        r->havePrev = 1;
        r->pos = r->outFreq;
    }
    for (;;) {
        int64_t k = r->pos / r->outFreq, frac = r->pos % r->outFreq;
        if (k >= frames || n >= outCap)
            break;
        if (k == 0)
            for (int c = 0; c < r->outCh; c++)
                a[c] = r->prev[c];
        else
            mix(r, in + (k - 1) * r->inCh, a);
        mix(r, in + k * r->inCh, b);
        for (int c = 0; c < r->outCh; c++)
            out[n * r->outCh + c] = (int16_t)(a[c] + (int64_t)(b[c] - a[c]) * frac / r->outFreq);
        n++;
        r->pos += r->inFreq;
    }
    r->pos -= (int64_t)frames * r->outFreq;
    mix(r, in + (frames - 1) * r->inCh, r->prev);

    (*env)->ReleaseByteArrayElements(env, input, inBytes, JNI_ABORT);
    (*env)->ReleaseByteArrayElements(env, output, outBytes, 0);
    return n * r->outCh * r->outByPS;
}

JNIEXPORT void JNICALL
Java_com_torletro_cesar_renderengine_audio_AudioResampler_nativeRelease(JNIEnv *env, jobject obj, jlong h)
{
    free(R(h)->prev);
    free(R(h));
}
