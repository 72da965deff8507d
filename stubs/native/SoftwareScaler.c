/*
 * Stand-in for the native software frame scaler (libSoftwareScaler.so, loaded by
 * com.torletro.media.NativeLoader) behind com.torletro.media.video.SoftwareScaler: scales a raw
 * frame (bilinear, pixel centres aligned, which is a 2x2 mean at half size) and converts its
 * colours between the formats the program names: 19 YUV420Planar (I420), 21 YUV420SemiPlanar
 * (NV12) and 0x7F008888 RGBA (ColorConverter.COLOR_FormatRGBA8888). YUV is BT.601 video range.
 * The scaler flags are taken and not used: there is one way of scaling.
 */
#include <jni.h>
#include <stdint.h>
#include <stdlib.h>

enum { YUV420_PLANAR = 19, YUV420_SEMIPLANAR = 21, RGBA8888 = 0x7F008888 };

typedef struct {
    int sw, sh, sfmt, dw, dh, dfmt;
    uint8_t *src, *dst; /* RGBA copies of a frame at the source and the target size */
} Context;

static jfieldID nativeContext;

static int known(int fmt)
{
    return fmt == YUV420_PLANAR || fmt == YUV420_SEMIPLANAR || fmt == RGBA8888;
}

static uint8_t clamp(int v) { return v < 0 ? 0 : v > 255 ? 255 : v; }

/* the chroma planes: U at u[i * step], V at v[i * step] */
static void chroma(const uint8_t *frame, int fmt, int w, int h, const uint8_t **u, const uint8_t **v, int *step)
{
    const uint8_t *c = frame + w * h;
    if (fmt == YUV420_PLANAR) {
        *u = c;
        *v = c + (w / 2) * (h / 2);
        *step = 1;
    } else {
        *u = c;
        *v = c + 1;
        *step = 2;
    }
}

static void toRGBA(const uint8_t *frame, int fmt, int w, int h, uint8_t *rgba)
{
    const uint8_t *u, *v;
    int step;
    if (fmt == RGBA8888) {
        for (int i = 0; i < w * h * 4; i++)
            rgba[i] = frame[i];
        return;
    }
    chroma(frame, fmt, w, h, &u, &v, &step);
    for (int y = 0; y < h; y++)
        for (int x = 0; x < w; x++) {
            int ci = ((y / 2) * (w / 2) + x / 2) * step;
            int c = 298 * (frame[y * w + x] - 16), d = u[ci] - 128, e = v[ci] - 128;
            uint8_t *p = rgba + (y * w + x) * 4;
            p[0] = clamp((c + 409 * e + 128) >> 8);
            p[1] = clamp((c - 100 * d - 208 * e + 128) >> 8);
            p[2] = clamp((c + 516 * d + 128) >> 8);
            p[3] = 255;
        }
}

static void fromRGBA(const uint8_t *rgba, int w, int h, int fmt, uint8_t *frame)
{
    uint8_t *u, *v;
    int step;
    if (fmt == RGBA8888) {
        for (int i = 0; i < w * h * 4; i++)
            frame[i] = rgba[i];
        return;
    }
    chroma(frame, fmt, w, h, (const uint8_t **)&u, (const uint8_t **)&v, &step);
    for (int y = 0; y < h; y++)
        for (int x = 0; x < w; x++) {
            const uint8_t *p = rgba + (y * w + x) * 4;
            frame[y * w + x] = ((66 * p[0] + 129 * p[1] + 25 * p[2] + 128) >> 8) + 16;
        }
    for (int y = 0; y < h / 2; y++)
        for (int x = 0; x < w / 2; x++) { /* one chroma sample from the mean of its 2x2 pixels */
            int r = 0, g = 0, b = 0;
            for (int k = 0; k < 4; k++) {
                const uint8_t *p = rgba + ((2 * y + k / 2) * w + 2 * x + k % 2) * 4;
                r += p[0];
                g += p[1];
                b += p[2];
            }
            r /= 4, g /= 4, b /= 4;
            u[(y * (w / 2) + x) * step] = ((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128;
            v[(y * (w / 2) + x) * step] = ((112 * r - 94 * g - 18 * b + 128) >> 8) + 128;
        }
}

static float sourceAt(int d, int dn, int sn)
{
    float s = (d + 0.5f) * sn / dn - 0.5f;
    return s < 0 ? 0 : s > sn - 1 ? sn - 1 : s;
}

static void scaleRGBA(const uint8_t *src, int sw, int sh, uint8_t *dst, int dw, int dh)
{
    for (int y = 0; y < dh; y++) {
        float fy = sourceAt(y, dh, sh);
        int y0 = (int)fy, y1 = y0 + 1 < sh ? y0 + 1 : y0;
        float ay = fy - y0;
        for (int x = 0; x < dw; x++) {
            float fx = sourceAt(x, dw, sw);
            int x0 = (int)fx, x1 = x0 + 1 < sw ? x0 + 1 : x0;
            float ax = fx - x0;
            for (int c = 0; c < 4; c++) {
                float top = src[(y0 * sw + x0) * 4 + c] * (1 - ax) + src[(y0 * sw + x1) * 4 + c] * ax;
                float bottom = src[(y1 * sw + x0) * 4 + c] * (1 - ax) + src[(y1 * sw + x1) * 4 + c] * ax;
                dst[(y * dw + x) * 4 + c] = (uint8_t)(top * (1 - ay) + bottom * ay + 0.5f);
            }
        }
    }
}

static int frameSize(int fmt, int w, int h)
{
    return fmt == RGBA8888 ? w * h * 4 : w * h * 3 / 2;
}

JNIEXPORT void JNICALL
Java_com_torletro_media_video_SoftwareScaler_init(JNIEnv *env, jclass cls)
{
    nativeContext = (*env)->GetFieldID(env, cls, "mNativeContext", "J");
}

JNIEXPORT void JNICALL
Java_com_torletro_media_video_SoftwareScaler_setup(JNIEnv *env, jobject obj, jint sw, jint sh, jint sfmt,
                                                   jint dw, jint dh, jint dfmt, jint flags)
{
    if (!known(sfmt) || !known(dfmt) || sw <= 0 || sh <= 0 || dw <= 0 || dh <= 0)
        return; /* mNativeContext stays 0: the Java side reports it */
    Context *c = calloc(1, sizeof(Context));
    if (c == NULL)
        return;
    *c = (Context){sw, sh, sfmt, dw, dh, dfmt, malloc((size_t)sw * sh * 4), malloc((size_t)dw * dh * 4)};
    if (c->src == NULL || c->dst == NULL) {
        free(c->src);
        free(c->dst);
        free(c);
        return;
    }
    (*env)->SetLongField(env, obj, nativeContext, (jlong)(intptr_t)c);
}

JNIEXPORT void JNICALL
Java_com_torletro_media_video_SoftwareScaler_scale(JNIEnv *env, jobject obj, jobject srcFrame, jobject dstFrame)
{
    Context *c = (Context *)(intptr_t)(*env)->GetLongField(env, obj, nativeContext);
    uint8_t *src = (*env)->GetDirectBufferAddress(env, srcFrame);
    uint8_t *dst = (*env)->GetDirectBufferAddress(env, dstFrame);
    const char *problem = c == NULL ? "scaler released" : src == NULL || dst == NULL ? "frames must be direct buffers"
        : (*env)->GetDirectBufferCapacity(env, srcFrame) < frameSize(c->sfmt, c->sw, c->sh)
            ? "source frame too small"
        : (*env)->GetDirectBufferCapacity(env, dstFrame) < frameSize(c->dfmt, c->dw, c->dh)
            ? "target frame too small" : NULL;
    if (problem != NULL) {
        (*env)->ThrowNew(env, (*env)->FindClass(env, "java/lang/IllegalArgumentException"), problem);
        return;
    }
    toRGBA(src, c->sfmt, c->sw, c->sh, c->src);
    scaleRGBA(c->src, c->sw, c->sh, c->dst, c->dw, c->dh);
    fromRGBA(c->dst, c->dw, c->dh, c->dfmt, dst);
}

JNIEXPORT void JNICALL
Java_com_torletro_media_video_SoftwareScaler_release(JNIEnv *env, jobject obj)
{
    Context *c = (Context *)(intptr_t)(*env)->GetLongField(env, obj, nativeContext);
    if (c != NULL) {
        free(c->src);
        free(c->dst);
        free(c);
        (*env)->SetLongField(env, obj, nativeContext, 0);
    }
}
