/*
 * STAND-IN for the native speech engine (libmeamsstt), which can't be had here: a plain library
 * with the JNI functions that WhisperNative declares, so SttPlugin's own code runs end to end.
 * It recognises no speech. load accepts a readable file with a ggml model header (the magic, then
 * the vocabulary size, which tells a multilingual model), and run describes the samples it is
 * given: their count, length at 16 kHz, loudness and peak.
 */
#include <jni.h>
#include <math.h>
#include <stdint.h>
#include <stdio.h>

#define GGML_MAGIC 0x67676d6cu
#define MULTILINGUAL_VOCAB 51865

static int loaded = 0;
static int multilingual = 0;

JNIEXPORT jint JNICALL Java_com_zallezo_meams_field_WhisperNative_load(JNIEnv *env, jclass cls, jstring path) {
    const char *p = (*env)->GetStringUTFChars(env, path, NULL);
    FILE *f = fopen(p, "rb");
    (*env)->ReleaseStringUTFChars(env, path, p);
    if (!f) return 0;
    uint32_t head[2];
    int ok = fread(head, sizeof head[0], 2, f) == 2 && head[0] == GGML_MAGIC;
    fclose(f);
    if (!ok) return 0;
    loaded = 1;
    multilingual = (int32_t) head[1] >= MULTILINGUAL_VOCAB;
    return 1;
}

JNIEXPORT void JNICALL Java_com_zallezo_meams_field_WhisperNative_free(JNIEnv *env, jclass cls) {
    loaded = 0;
    multilingual = 0;
}

JNIEXPORT jint JNICALL Java_com_zallezo_meams_field_WhisperNative_multilingual(JNIEnv *env, jclass cls) {
    return multilingual;
}

JNIEXPORT jstring JNICALL Java_com_zallezo_meams_field_WhisperNative_run(JNIEnv *env, jclass cls,
        jfloatArray pcm, jstring lang, jstring prompt, jint audioCtx, jint maxTokens, jint threads) {
    if (!loaded) return NULL;
    jsize n = (*env)->GetArrayLength(env, pcm);
    jfloat *s = (*env)->GetFloatArrayElements(env, pcm, NULL);
    double sum = 0, peak = 0;
    for (jsize i = 0; i < n; i++) {
        sum += (double) s[i] * s[i];
        if (fabs(s[i]) > peak) peak = fabs(s[i]);
    }
    (*env)->ReleaseFloatArrayElements(env, pcm, s, JNI_ABORT);
    char text[128];
    snprintf(text, sizeof text, "%d samples, %.2f s, rms %.3f, peak %.3f",
             (int) n, n / 16000.0, n ? sqrt(sum / n) : 0.0, peak);
    return (*env)->NewStringUTF(env, text);
}
