/*
 * Stand-in for the native particle library that com.torletro.cesar.glfx.GLFXParticleModifier
 * loads by path (libGLFXParticleModifier.so): a falling-snow particle set. Flakes are born at
 * random places along the birth region, a new one every 1000 / (4 * density) ms up to
 * 20 * density flakes; each falls (y grows downwards) at its own speed, gathering speed up to a
 * bound, drifts with the wind (wrapping round the death region's sides), and is born again at
 * the top once it falls out of the death region. The set is simulated from
 * time 0 in steps of at most 33 ms, with a fixed seed, so a time always shows the same snow;
 * asking for an earlier time starts it over.
 */
#include <jni.h>
#include <stdint.h>
#include <stdlib.h>

typedef struct {
    float x, y, z, angle, vx, vy, angleSpeed, ay, size, velocityBound;
    int alpha, life, type;
} Flake;

typedef struct {
    float wind, density, minSize, maxSize, canvasScale;
    float birthX, birthY, birthW, birthH, birthDepth, deathX, deathY, deathW, deathH;
    int minAlpha, maxAlpha, isRotate;
    Flake *flakes;
    int count, max, time, nextBirth;
    uint32_t seed;
} Snow;

static struct {
    jfieldID positionX, positionY, positionZ, angle, velocityX, velocityY, angleSpeed, accelerationY, size,
        alpha, life, velocityBound, snowType;
} f;

static Snow **table; /* mNativeFx is an index into it, from 1 */
static int tableSize;

static float rnd(Snow *s, float lo, float hi)
{
    s->seed ^= s->seed << 13;
    s->seed ^= s->seed >> 17;
    s->seed ^= s->seed << 5;
    return lo + (hi - lo) * (s->seed % 100000) / 100000.0f;
}

static void bear(Snow *s, Flake *p)
{
    p->x = rnd(s, s->birthX, s->birthX + s->birthW);
    p->y = rnd(s, s->birthY, s->birthY + s->birthH);
    p->z = s->birthDepth;
    p->size = rnd(s, s->minSize, s->maxSize) * s->canvasScale;
    p->alpha = (int)(rnd(s, s->minAlpha, s->maxAlpha) + 0.5f);
    p->type = (int)rnd(s, 0, 3);
    p->vx = s->wind * 40 * s->canvasScale;
    p->vy = rnd(s, 30, 60) * s->canvasScale;
    p->ay = 10 * s->canvasScale;
    p->velocityBound = p->vy * 1.5f;
    p->angle = 0;
    p->angleSpeed = s->isRotate ? rnd(s, -90, 90) : 0;
    p->life = 0;
}

static void step(Snow *s, int ms)
{
    float dt = ms / 1000.0f;
    for (int i = 0; i < s->count; i++) {
        Flake *p = &s->flakes[i];
        p->vy = p->vy + p->ay * dt < p->velocityBound ? p->vy + p->ay * dt : p->velocityBound;
        p->x += p->vx * dt;
        p->y += p->vy * dt;
        p->angle += p->angleSpeed * dt;
        p->life += ms;
        if (p->x > s->deathX + s->deathW)
            p->x -= s->deathW;
        else if (p->x < s->deathX)
            p->x += s->deathW;
        if (p->y > s->deathY + s->deathH)
            bear(s, p);
    }
    s->time += ms;
    while (s->count < s->max && s->time >= s->nextBirth) {
        bear(s, &s->flakes[s->count++]);
        s->nextBirth += (int)(1000 / (4 * s->density));
    }
}

static void restart(Snow *s)
{
    s->count = s->time = s->nextBirth = 0;
    s->seed = 2463534242u;
}

static Snow *snowOf(JNIEnv *env, jobject obj)
{
    jfieldID id = (*env)->GetFieldID(env, (*env)->GetObjectClass(env, obj), "mNativeFx", "I");
    int index = (*env)->GetIntField(env, obj, id);
    return index > 0 && index <= tableSize ? table[index - 1] : NULL;
}

#define FIELD(name, sig) f.name = (*env)->GetFieldID(env, cls, #name, sig)

JNIEXPORT void JNICALL
Java_com_torletro_cesar_glfx_GLFXParticleModifier_native_1init(JNIEnv *env, jclass owner)
{
    jclass cls = (*env)->FindClass(env, "com/torletro/cesar/glfx/GLFXParticleModifier$ParticleSnow");
    if (cls == NULL)
        return;
    FIELD(positionX, "F"); FIELD(positionY, "F"); FIELD(positionZ, "F"); FIELD(angle, "F");
    FIELD(velocityX, "F"); FIELD(velocityY, "F"); FIELD(angleSpeed, "F");
    FIELD(accelerationY, "F"); FIELD(size, "F");
    FIELD(alpha, "I"); FIELD(life, "I"); FIELD(velocityBound, "F"); FIELD(snowType, "I");
}

#define PARAM_F(name) (*env)->GetFloatField(env, params, (*env)->GetFieldID(env, cls, name, "F"))
#define PARAM_I(name) (*env)->GetIntField(env, params, (*env)->GetFieldID(env, cls, name, "I"))

JNIEXPORT void JNICALL
Java_com_torletro_cesar_glfx_GLFXParticleModifier_setupParaticleSnow(JNIEnv *env, jobject obj, jobject params)
{
    jclass cls = (*env)->GetObjectClass(env, params);
    Snow *s = snowOf(env, obj);
    if (s == NULL) {
        Snow **grown = realloc(table, (tableSize + 1) * sizeof *table);
        if (grown == NULL || (s = calloc(1, sizeof(Snow))) == NULL)
            return;
        table = grown;
        table[tableSize++] = s;
        jfieldID id = (*env)->GetFieldID(env, (*env)->GetObjectClass(env, obj), "mNativeFx", "I");
        (*env)->SetIntField(env, obj, id, tableSize);
    }
    s->wind = PARAM_F("wind");
    s->density = PARAM_F("density");
    s->minSize = PARAM_F("minSize");
    s->maxSize = PARAM_F("maxSize");
    s->minAlpha = PARAM_I("minAlpha");
    s->maxAlpha = PARAM_I("maxAlpha");
    s->isRotate = PARAM_I("isRotate");
    s->canvasScale = PARAM_F("canvasScale");
    s->birthX = PARAM_F("birthRegionX");
    s->birthY = PARAM_F("birthRegionY");
    s->birthW = PARAM_F("birthRegionSizeW");
    s->birthH = PARAM_F("birthRegionSizeH");
    s->birthDepth = PARAM_F("birthDepth");
    s->deathX = PARAM_F("deathRegionX");
    s->deathY = PARAM_F("deathRegionY");
    s->deathW = PARAM_F("deathRegionSizeW");
    s->deathH = PARAM_F("deathRegionSizeH");
    if (s->density <= 0)
        s->density = 1;
    s->max = (int)(20 * s->density);
    free(s->flakes);
    s->flakes = calloc(s->max, sizeof(Flake));
    restart(s);
}

JNIEXPORT void JNICALL
Java_com_torletro_cesar_glfx_GLFXParticleModifier_updateParticleList(JNIEnv *env, jobject obj, jint frameTime)
{
    Snow *s = snowOf(env, obj);
    if (s == NULL || s->flakes == NULL)
        return;
    if (frameTime < s->time)
        restart(s);
    while (s->time < frameTime)
        step(s, frameTime - s->time < 33 ? frameTime - s->time : 33);
}

JNIEXPORT jint JNICALL
Java_com_torletro_cesar_glfx_GLFXParticleModifier_getParticleCount(JNIEnv *env, jobject obj)
{
    Snow *s = snowOf(env, obj);
    return s == NULL ? 0 : s->count;
}

JNIEXPORT void JNICALL
Java_com_torletro_cesar_glfx_GLFXParticleModifier_updateParticleSnowAtIndex(JNIEnv *env, jobject obj,
                                                                            jobject snow, jint index)
{
    Snow *s = snowOf(env, obj);
    if (s == NULL || index < 0 || index >= s->count)
        return;
    Flake *p = &s->flakes[index];
    (*env)->SetFloatField(env, snow, f.positionX, p->x);
    (*env)->SetFloatField(env, snow, f.positionY, p->y);
    (*env)->SetFloatField(env, snow, f.positionZ, p->z);
    (*env)->SetFloatField(env, snow, f.angle, p->angle);
    (*env)->SetFloatField(env, snow, f.velocityX, p->vx);
    (*env)->SetFloatField(env, snow, f.velocityY, p->vy);
    (*env)->SetFloatField(env, snow, f.angleSpeed, p->angleSpeed);
    (*env)->SetFloatField(env, snow, f.accelerationY, p->ay);
    (*env)->SetFloatField(env, snow, f.size, p->size);
    (*env)->SetIntField(env, snow, f.alpha, p->alpha);
    (*env)->SetIntField(env, snow, f.life, p->life);
    (*env)->SetFloatField(env, snow, f.velocityBound, p->velocityBound);
    (*env)->SetIntField(env, snow, f.snowType, p->type);
}

JNIEXPORT void JNICALL
Java_com_torletro_cesar_glfx_GLFXParticleModifier_native_1finalize(JNIEnv *env, jobject obj)
{
    Snow *s = snowOf(env, obj);
    if (s != NULL) {
        free(s->flakes);
        s->flakes = NULL;
        s->count = s->max = 0;
    }
}
