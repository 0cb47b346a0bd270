/*
 * librwopus: JNI glue for com.mitador.spectre.audio.OpusAudioEncoder over libopus.
 *
 * The Java class keeps no native handle. AudioCommon holds one ENCODE instance and
 * one DECODE instance, so this library keeps one process-wide encoder and one
 * process-wide decoder. Each init call replaces (and frees) the previous one.
 * Each has its own mutex, because the recorder, player and Ogg-to-WAV paths run on
 * different threads.
 *
 * Conventions (these follow OpusAudioEncoder.java):
 *   initEncoder/initDecoder(sampleRate, channels, frameSize)
 *       frameSize counts samples across all channels (Java mFramesize = rate/1000 * ptime
 *       * channels). Returns nothing. If init fails, the state stays empty and later
 *       encode/decode calls return OPUS_INVALID_STATE (-6).
 *   encode(short[] pcm, byte[] out, int maxBytes) -> number of bytes written to out, or a
 *       negative opus error code. It encodes exactly one init frame (frameSize shorts,
 *       interleaved) from pcm. Output is capped at min(maxBytes, out.length).
 *   decode(byte[] packet, int len, short[] pcm) -> number of shorts written to pcm (samples
 *       per channel * channels), or a negative opus error code. A null packet or a len <= 0
 *       asks for packet-loss concealment of one init frame.
 */
#include <jni.h>
#include <pthread.h>
#include <stddef.h>
#include <opus/opus.h>

static pthread_mutex_t enc_lock = PTHREAD_MUTEX_INITIALIZER;
static OpusEncoder *enc = NULL;
static int enc_channels = 0;
static int enc_frame = 0; /* samples per channel */

static pthread_mutex_t dec_lock = PTHREAD_MUTEX_INITIALIZER;
static OpusDecoder *dec = NULL;
static int dec_channels = 0;
static int dec_frame = 0; /* samples per channel */

static int valid_params(jint channels, jint frameSize)
{
    return (channels == 1 || channels == 2) && frameSize > 0 && frameSize % channels == 0;
}

JNIEXPORT void JNICALL
Java_com_mitador_spectre_audio_OpusAudioEncoder_initEncoder(JNIEnv *env, jobject thiz,
        jint sampleRate, jint channels, jint frameSize)
{
    int err = OPUS_OK;
    (void)env; (void)thiz;

    pthread_mutex_lock(&enc_lock);
    if (enc != NULL) {
        opus_encoder_destroy(enc);
        enc = NULL;
    }
    enc_channels = 0;
    enc_frame = 0;
    if (valid_params(channels, frameSize)) {
        /* opus_encoder_create rejects rates other than 8/12/16/24/48 kHz. */
        enc = opus_encoder_create(sampleRate, channels, OPUS_APPLICATION_VOIP, &err);
        if (err != OPUS_OK || enc == NULL) {
            enc = NULL;
        } else {
            enc_channels = channels;
            enc_frame = frameSize / channels;
        }
    }
    pthread_mutex_unlock(&enc_lock);
}

JNIEXPORT void JNICALL
Java_com_mitador_spectre_audio_OpusAudioEncoder_initDecoder(JNIEnv *env, jobject thiz,
        jint sampleRate, jint channels, jint frameSize)
{
    int err = OPUS_OK;
    (void)env; (void)thiz;

    pthread_mutex_lock(&dec_lock);
    if (dec != NULL) {
        opus_decoder_destroy(dec);
        dec = NULL;
    }
    dec_channels = 0;
    dec_frame = 0;
    if (valid_params(channels, frameSize)) {
        dec = opus_decoder_create(sampleRate, channels, &err);
        if (err != OPUS_OK || dec == NULL) {
            dec = NULL;
        } else {
            dec_channels = channels;
            dec_frame = frameSize / channels;
        }
    }
    pthread_mutex_unlock(&dec_lock);
}

JNIEXPORT jint JNICALL
Java_com_mitador_spectre_audio_OpusAudioEncoder_encode(JNIEnv *env, jobject thiz,
        jshortArray samples, jbyteArray encodedOutput, jint maxBytes)
{
    jint ret;
    jsize in_len, out_len, cap;
    jshort *in;
    jbyte *out;
    (void)thiz;

    if (samples == NULL || encodedOutput == NULL || maxBytes <= 0)
        return OPUS_BAD_ARG;

    pthread_mutex_lock(&enc_lock);
    if (enc == NULL) {
        ret = OPUS_INVALID_STATE;
        goto done;
    }
    in_len = (*env)->GetArrayLength(env, samples);
    out_len = (*env)->GetArrayLength(env, encodedOutput);
    if (in_len < (jsize)enc_frame * enc_channels || out_len <= 0) {
        ret = OPUS_BAD_ARG;
        goto done;
    }
    cap = maxBytes < out_len ? maxBytes : out_len;

    in = (*env)->GetShortArrayElements(env, samples, NULL);
    if (in == NULL) { /* OutOfMemoryError is pending */
        ret = OPUS_ALLOC_FAIL;
        goto done;
    }
    out = (*env)->GetByteArrayElements(env, encodedOutput, NULL);
    if (out == NULL) {
        (*env)->ReleaseShortArrayElements(env, samples, in, JNI_ABORT);
        ret = OPUS_ALLOC_FAIL;
        goto done;
    }
    ret = opus_encode(enc, (const opus_int16 *)in, enc_frame, (unsigned char *)out, cap);
    (*env)->ReleaseByteArrayElements(env, encodedOutput, out, ret > 0 ? 0 : JNI_ABORT);
    (*env)->ReleaseShortArrayElements(env, samples, in, JNI_ABORT);

done:
    pthread_mutex_unlock(&enc_lock);
    return ret;
}

JNIEXPORT jint JNICALL
Java_com_mitador_spectre_audio_OpusAudioEncoder_decode(JNIEnv *env, jobject thiz,
        jbyteArray bytes, jint buflen, jshortArray pcm)
{
    jint ret;
    jsize pcm_len, frame;
    jbyte *in = NULL;
    jshort *out;
    (void)thiz;

    if (pcm == NULL)
        return OPUS_BAD_ARG;

    pthread_mutex_lock(&dec_lock);
    if (dec == NULL) {
        ret = OPUS_INVALID_STATE;
        goto done;
    }
    pcm_len = (*env)->GetArrayLength(env, pcm);
    frame = pcm_len / dec_channels; /* output capacity, samples per channel */
    if (frame <= 0) {
        ret = OPUS_BUFFER_TOO_SMALL;
        goto done;
    }

    if (bytes == NULL || buflen <= 0) {
        /* Packet loss concealment: one init frame (a multiple of 2.5 ms). */
        if (dec_frame < frame)
            frame = dec_frame;
        buflen = 0;
    } else {
        if (buflen > (*env)->GetArrayLength(env, bytes)) {
            ret = OPUS_BAD_ARG;
            goto done;
        }
        in = (*env)->GetByteArrayElements(env, bytes, NULL);
        if (in == NULL) {
            ret = OPUS_ALLOC_FAIL;
            goto done;
        }
    }

    out = (*env)->GetShortArrayElements(env, pcm, NULL);
    if (out == NULL) {
        if (in != NULL)
            (*env)->ReleaseByteArrayElements(env, bytes, in, JNI_ABORT);
        ret = OPUS_ALLOC_FAIL;
        goto done;
    }
    ret = opus_decode(dec, (const unsigned char *)in, buflen, (opus_int16 *)out, frame, 0);
    (*env)->ReleaseShortArrayElements(env, pcm, out, ret > 0 ? 0 : JNI_ABORT);
    if (in != NULL)
        (*env)->ReleaseByteArrayElements(env, bytes, in, JNI_ABORT);
    if (ret > 0)
        ret *= dec_channels;

done:
    pthread_mutex_unlock(&dec_lock);
    return ret;
}
