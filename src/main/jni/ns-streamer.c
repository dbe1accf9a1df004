/*
 * ns-streamer: the native side of com.ns.android.streamer. Audio flows as 16-bit interleaved PCM
 * from a source (Microphone, RtpSourcePoint) through filters (VolumeFilter, Reframer) into an end
 * point (RtpEndPoint, Speaker); every end point starts with a sink, so a source pushes into
 * whatever the Java side set with setSink. RtpEndPoint encodes and sends RTP on a NativeSocket,
 * RtpSourcePoint receives, orders and decodes it. Microphone and Speaker use the audio device
 * (audio_device.h).
 */
#include <jni.h>

#include <arpa/inet.h>
#include <errno.h>
#include <math.h>
#include <netinet/in.h>
#include <poll.h>
#include <pthread.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <time.h>
#include <unistd.h>

#include <opus/opus.h>
#include <speex/speex.h>

#include "audio_device.h"

#define MAX_FRAMES 5760 /* 120 ms at 48 kHz */
#define MAX_PACKET 4000
#define RTP_HEADER 12
#define PT_KEEPALIVE 13 /* comfort noise: an empty one carries no audio */

/* ---------------------------------------------------------------- common */

typedef struct sink sink;
struct sink {
    void (*push)(sink *self, const int16_t *pcm, int frames, int channels);
};

static void *native_of(JNIEnv *env, jobject obj)
{
    if (obj == NULL)
        return NULL;
    jclass clazz = (*env)->GetObjectClass(env, obj);
    jfieldID field = (*env)->GetFieldID(env, clazz, "ptr", "J");
    (*env)->DeleteLocalRef(env, clazz);
    return (void *) (intptr_t) (*env)->GetLongField(env, obj, field);
}

static void throw_new(JNIEnv *env, const char *clazz, const char *message)
{
    jclass c = (*env)->FindClass(env, clazz);
    if (c != NULL)
        (*env)->ThrowNew(env, c, message);
}

static void sleep_until(struct timespec *when)
{
    while (clock_nanosleep(CLOCK_MONOTONIC, TIMER_ABSTIME, when, NULL) == EINTR)
        ;
}

static void add_ms(struct timespec *t, int ms)
{
    t->tv_nsec += (long) ms * 1000000L;
    while (t->tv_nsec >= 1000000000L) {
        t->tv_nsec -= 1000000000L;
        t->tv_sec++;
    }
}

static int to_sockaddr(const char *address, int port, struct sockaddr_storage *out, socklen_t *len)
{
    memset(out, 0, sizeof(*out));
    struct sockaddr_in *in4 = (struct sockaddr_in *) out;
    struct sockaddr_in6 *in6 = (struct sockaddr_in6 *) out;
    if (inet_pton(AF_INET, address, &in4->sin_addr) == 1) {
        in4->sin_family = AF_INET;
        in4->sin_port = htons(port);
        *len = sizeof(*in4);
        return 0;
    }
    if (inet_pton(AF_INET6, address, &in6->sin6_addr) == 1) {
        in6->sin6_family = AF_INET6;
        in6->sin6_port = htons(port);
        *len = sizeof(*in6);
        return 0;
    }
    return -1;
}

/* ---------------------------------------------------------------- PcmFormat */

typedef struct {
    int rate, size, channels;
} pcm_format;

JNIEXPORT jlong JNICALL Java_com_ns_android_streamer_PcmFormat_create(JNIEnv *env, jclass c, jint rate, jint size, jint channels)
{
    pcm_format *f = malloc(sizeof(pcm_format));
    f->rate = rate;
    f->size = size;
    f->channels = channels;
    return (jlong) (intptr_t) f;
}

JNIEXPORT void JNICALL Java_com_ns_android_streamer_PcmFormat_destroy(JNIEnv *env, jclass c, jlong ptr)
{
    free((void *) (intptr_t) ptr);
}

JNIEXPORT jint JNICALL Java_com_ns_android_streamer_PcmFormat_getChannelsNative(JNIEnv *env, jobject thiz)
{
    return ((pcm_format *) native_of(env, thiz))->channels;
}

JNIEXPORT jint JNICALL Java_com_ns_android_streamer_PcmFormat_getSampleRateNative(JNIEnv *env, jobject thiz)
{
    return ((pcm_format *) native_of(env, thiz))->rate;
}

JNIEXPORT jint JNICALL Java_com_ns_android_streamer_PcmFormat_getSampleSizeNative(JNIEnv *env, jobject thiz)
{
    return ((pcm_format *) native_of(env, thiz))->size;
}

/* ---------------------------------------------------------------- codecs */

enum { PCMU, PCMA, L8, L16, OPUS, SPEEX };
static const char *CODEC_NAMES[] = { "PCMU", "PCMA", "L8", "L16", "opus", "speex" };

/*
 * A codec is shared by the Java object and the end points that use it, so it is freed when the
 * last of them lets it go.
 */
typedef struct {
    int kind, payload_type, ptime, rate, channels, param;
    int refs;
    pthread_mutex_t lock;
    OpusEncoder *opus_encoder;
    OpusDecoder *opus_decoder;
    void *speex_encoder, *speex_decoder;
    SpeexBits speex_encoder_bits, speex_decoder_bits;
    int speex_frame;
} codec;

static codec *codec_new(int kind, int payload_type, int ptime, int rate, int channels, int param)
{
    codec *c = calloc(1, sizeof(codec));
    c->kind = kind;
    c->payload_type = payload_type;
    c->ptime = ptime;
    c->rate = rate;
    c->channels = channels;
    c->param = param;
    c->refs = 1;
    pthread_mutex_init(&c->lock, NULL);
    return c;
}

static codec *codec_retain(codec *c)
{
    if (c != NULL) {
        pthread_mutex_lock(&c->lock);
        c->refs++;
        pthread_mutex_unlock(&c->lock);
    }
    return c;
}

static void codec_release(codec *c)
{
    if (c == NULL)
        return;
    pthread_mutex_lock(&c->lock);
    int refs = --c->refs;
    pthread_mutex_unlock(&c->lock);
    if (refs > 0)
        return;
    if (c->opus_encoder != NULL)
        opus_encoder_destroy(c->opus_encoder);
    if (c->opus_decoder != NULL)
        opus_decoder_destroy(c->opus_decoder);
    if (c->speex_encoder != NULL) {
        speex_encoder_destroy(c->speex_encoder);
        speex_bits_destroy(&c->speex_encoder_bits);
    }
    if (c->speex_decoder != NULL) {
        speex_decoder_destroy(c->speex_decoder);
        speex_bits_destroy(&c->speex_decoder_bits);
    }
    pthread_mutex_destroy(&c->lock);
    free(c);
}

/* Samples per channel in one packet. */
static int codec_packet_frames(codec *c)
{
    return c->rate / 1000 * c->ptime + (c->rate % 1000) * c->ptime / 1000;
}

static uint8_t linear_to_ulaw(int16_t pcm)
{
    int sign = (pcm >> 8) & 0x80;
    int value = sign ? -(int) pcm : pcm;
    if (value > 32635)
        value = 32635;
    value += 0x84;
    int exponent = 7;
    for (int mask = 0x4000; (value & mask) == 0 && exponent > 0; mask >>= 1)
        exponent--;
    int mantissa = (value >> (exponent + 3)) & 0x0F;
    return (uint8_t) ~(sign | (exponent << 4) | mantissa);
}

static int16_t ulaw_to_linear(uint8_t ulaw)
{
    ulaw = ~ulaw;
    int sign = ulaw & 0x80, exponent = (ulaw >> 4) & 0x07, mantissa = ulaw & 0x0F;
    int value = ((mantissa << 3) + 0x84) << exponent;
    value -= 0x84;
    return (int16_t) (sign ? -value : value);
}

static uint8_t linear_to_alaw(int16_t pcm)
{
    int sign = pcm >= 0 ? 0x80 : 0;
    int value = pcm >= 0 ? pcm : -(int) pcm - 1;
    if (value > 32767)
        value = 32767;
    int exponent = 7;
    for (int mask = 0x4000; (value & mask) == 0 && exponent > 0; mask >>= 1)
        exponent--;
    int mantissa = exponent > 0 ? (value >> (exponent + 3)) & 0x0F : (value >> 4) & 0x0F;
    return (uint8_t) ((sign | (exponent << 4) | mantissa) ^ 0x55);
}

static int16_t alaw_to_linear(uint8_t alaw)
{
    alaw ^= 0x55;
    int sign = alaw & 0x80, exponent = (alaw >> 4) & 0x07, mantissa = alaw & 0x0F;
    int value = exponent > 0 ? ((mantissa << 4) + 0x108) << (exponent - 1) : (mantissa << 4) + 8;
    return (int16_t) (sign ? value : -value);
}

/* Returns the payload length, or -1. */
static int codec_encode(codec *c, const int16_t *pcm, int frames, uint8_t *out, int max)
{
    int count = frames * c->channels;
    switch (c->kind) {
    case PCMU:
    case PCMA:
    case L8:
        if (count > max)
            return -1;
        for (int i = 0; i < count; i++)
            out[i] = c->kind == PCMU ? linear_to_ulaw(pcm[i])
                   : c->kind == PCMA ? linear_to_alaw(pcm[i]) : (uint8_t) ((pcm[i] >> 8) + 128);
        return count;
    case L16:
        if (count * 2 > max)
            return -1;
        for (int i = 0; i < count; i++) {
            out[2 * i] = (uint8_t) ((uint16_t) pcm[i] >> 8);
            out[2 * i + 1] = (uint8_t) pcm[i];
        }
        return count * 2;
    case OPUS:
        return opus_encode(c->opus_encoder, pcm, frames, out, max);
    case SPEEX:
        speex_bits_reset(&c->speex_encoder_bits);
        for (int i = 0; i + c->speex_frame <= frames; i += c->speex_frame)
            speex_encode_int(c->speex_encoder, (spx_int16_t *) pcm + i, &c->speex_encoder_bits);
        return speex_bits_write(&c->speex_encoder_bits, (char *) out, max);
    }
    return -1;
}

/* Returns the samples per channel decoded, or -1. */
static int codec_decode(codec *c, const uint8_t *in, int length, int16_t *pcm, int max_frames)
{
    int count;
    switch (c->kind) {
    case PCMU:
    case PCMA:
    case L8:
        count = length < max_frames * c->channels ? length : max_frames * c->channels;
        for (int i = 0; i < count; i++)
            pcm[i] = c->kind == PCMU ? ulaw_to_linear(in[i])
                   : c->kind == PCMA ? alaw_to_linear(in[i]) : (int16_t) ((in[i] - 128) << 8);
        return count / c->channels;
    case L16:
        count = length / 2 < max_frames * c->channels ? length / 2 : max_frames * c->channels;
        for (int i = 0; i < count; i++)
            pcm[i] = (int16_t) ((in[2 * i] << 8) | in[2 * i + 1]);
        return count / c->channels;
    case OPUS:
        return opus_decode(c->opus_decoder, in, length, pcm, max_frames, 0);
    case SPEEX:
        count = 0;
        speex_bits_read_from(&c->speex_decoder_bits, (char *) in, length);
        while (speex_bits_remaining(&c->speex_decoder_bits) >= 5 && count + c->speex_frame <= max_frames
               && speex_decode_int(c->speex_decoder, &c->speex_decoder_bits, pcm + count) == 0)
            count += c->speex_frame;
        return count;
    }
    return -1;
}

static jlong codec_result(JNIEnv *env, codec *c, int ok)
{
    if (!ok) {
        codec_release(c);
        throw_new(env, "java/lang/IllegalArgumentException", "unsupported codec parameters");
        return 0;
    }
    return (jlong) (intptr_t) c;
}

JNIEXPORT jlong JNICALL Java_com_ns_android_streamer_codec_PCMU_create(JNIEnv *env, jclass cl, jint pt, jint ptime)
{
    return (jlong) (intptr_t) codec_new(PCMU, pt, ptime, 8000, 1, 0);
}

JNIEXPORT jlong JNICALL Java_com_ns_android_streamer_codec_PCMA_create(JNIEnv *env, jclass cl, jint pt, jint ptime)
{
    return (jlong) (intptr_t) codec_new(PCMA, pt, ptime, 8000, 1, 0);
}

JNIEXPORT jlong JNICALL Java_com_ns_android_streamer_codec_L8_create(JNIEnv *env, jclass cl, jint pt, jint ptime, jint rate, jint channels)
{
    return (jlong) (intptr_t) codec_new(L8, pt, ptime, rate, channels, 0);
}

JNIEXPORT jlong JNICALL Java_com_ns_android_streamer_codec_L16_create(JNIEnv *env, jclass cl, jint pt, jint ptime, jint rate, jint channels)
{
    return (jlong) (intptr_t) codec_new(L16, pt, ptime, rate, channels, 0);
}

JNIEXPORT jlong JNICALL Java_com_ns_android_streamer_codec_Opus_create(JNIEnv *env, jclass cl, jint bitrate, jint pt, jint ptime, jint rate, jint channels)
{
    codec *c = codec_new(OPUS, pt, ptime, rate, channels, bitrate);
    int error;
    c->opus_encoder = opus_encoder_create(rate, channels, OPUS_APPLICATION_VOIP, &error);
    if (c->opus_encoder != NULL)
        opus_encoder_ctl(c->opus_encoder, OPUS_SET_BITRATE(bitrate));
    c->opus_decoder = opus_decoder_create(rate, channels, &error);
    return codec_result(env, c, c->opus_encoder != NULL && c->opus_decoder != NULL);
}

JNIEXPORT jint JNICALL Java_com_ns_android_streamer_codec_Opus_getBitrate(JNIEnv *env, jobject thiz)
{
    return ((codec *) native_of(env, thiz))->param;
}

JNIEXPORT void JNICALL Java_com_ns_android_streamer_codec_Opus_setBitrate(JNIEnv *env, jobject thiz, jint bitrate)
{
    codec *c = native_of(env, thiz);
    c->param = bitrate;
    opus_encoder_ctl(c->opus_encoder, OPUS_SET_BITRATE(bitrate));
}

JNIEXPORT jlong JNICALL Java_com_ns_android_streamer_codec_Speex_create(JNIEnv *env, jclass cl, jint quality, jint pt, jint ptime, jint rate, jint channels)
{
    codec *c = codec_new(SPEEX, pt, ptime, rate, channels, quality);
    const SpeexMode *mode = rate == 8000 ? &speex_nb_mode : rate == 16000 ? &speex_wb_mode : rate == 32000 ? &speex_uwb_mode : NULL;
    if (mode == NULL || channels != 1)
        return codec_result(env, c, 0);
    c->speex_encoder = speex_encoder_init(mode);
    c->speex_decoder = speex_decoder_init(mode);
    speex_bits_init(&c->speex_encoder_bits);
    speex_bits_init(&c->speex_decoder_bits);
    speex_encoder_ctl(c->speex_encoder, SPEEX_SET_QUALITY, &c->param);
    speex_encoder_ctl(c->speex_encoder, SPEEX_GET_FRAME_SIZE, &c->speex_frame);
    return codec_result(env, c, 1);
}

JNIEXPORT jint JNICALL Java_com_ns_android_streamer_codec_Speex_getQuality(JNIEnv *env, jobject thiz)
{
    return ((codec *) native_of(env, thiz))->param;
}

JNIEXPORT void JNICALL Java_com_ns_android_streamer_codec_Speex_setQuality(JNIEnv *env, jobject thiz, jint quality)
{
    codec *c = native_of(env, thiz);
    c->param = quality;
    speex_encoder_ctl(c->speex_encoder, SPEEX_SET_QUALITY, &c->param);
}

JNIEXPORT void JNICALL Java_com_ns_android_streamer_codec_AudioCodec_destroy(JNIEnv *env, jclass cl, jlong ptr)
{
    codec_release((codec *) (intptr_t) ptr);
}

JNIEXPORT jint JNICALL Java_com_ns_android_streamer_codec_AudioCodec_getChannelsNative(JNIEnv *env, jobject thiz)
{
    return ((codec *) native_of(env, thiz))->channels;
}

JNIEXPORT jint JNICALL Java_com_ns_android_streamer_codec_AudioCodec_getSampleRateNative(JNIEnv *env, jobject thiz)
{
    return ((codec *) native_of(env, thiz))->rate;
}

JNIEXPORT jint JNICALL Java_com_ns_android_streamer_codec_AudioCodec_getSampleSizeNative(JNIEnv *env, jobject thiz)
{
    return 2; /* decoded PCM is 16-bit */
}

JNIEXPORT jstring JNICALL Java_com_ns_android_streamer_codec_AudioCodec_getName(JNIEnv *env, jobject thiz)
{
    return (*env)->NewStringUTF(env, CODEC_NAMES[((codec *) native_of(env, thiz))->kind]);
}

JNIEXPORT jint JNICALL Java_com_ns_android_streamer_codec_AudioCodec_getPayloadType(JNIEnv *env, jobject thiz)
{
    return ((codec *) native_of(env, thiz))->payload_type;
}

JNIEXPORT jint JNICALL Java_com_ns_android_streamer_codec_AudioCodec_getPacketSize(JNIEnv *env, jobject thiz)
{
    return ((codec *) native_of(env, thiz))->ptime;
}

JNIEXPORT void JNICALL Java_com_ns_android_streamer_codec_AudioCodec_setPacketSize(JNIEnv *env, jobject thiz, jint ptime)
{
    ((codec *) native_of(env, thiz))->ptime = ptime;
}

/* ---------------------------------------------------------------- NativeSocket */

typedef struct {
    int fd;
} native_socket;

JNIEXPORT jlong JNICALL Java_com_ns_android_streamer_NativeSocket_create(JNIEnv *env, jclass cl, jstring address)
{
    const char *text = (*env)->GetStringUTFChars(env, address, NULL);
    struct sockaddr_storage local;
    socklen_t length;
    int ok = to_sockaddr(text, 0, &local, &length) == 0;
    (*env)->ReleaseStringUTFChars(env, address, text);
    int fd = ok ? socket(local.ss_family, SOCK_DGRAM, 0) : -1;
    if (fd < 0 || bind(fd, (struct sockaddr *) &local, length) != 0) {
        if (fd >= 0)
            close(fd);
        throw_new(env, "java/net/SocketException", ok ? strerror(errno) : "bad local address");
        return 0;
    }
    native_socket *s = malloc(sizeof(native_socket));
    s->fd = fd;
    return (jlong) (intptr_t) s;
}

JNIEXPORT void JNICALL Java_com_ns_android_streamer_NativeSocket_destroy(JNIEnv *env, jclass cl, jlong ptr)
{
    native_socket *s = (native_socket *) (intptr_t) ptr;
    if (s != NULL && s->fd >= 0)
        close(s->fd);
    free(s);
}

JNIEXPORT jint JNICALL Java_com_ns_android_streamer_NativeSocket_getLocalPort(JNIEnv *env, jobject thiz)
{
    native_socket *s = native_of(env, thiz);
    struct sockaddr_storage local;
    socklen_t length = sizeof(local);
    if (s->fd < 0 || getsockname(s->fd, (struct sockaddr *) &local, &length) != 0)
        return -1;
    return ntohs(local.ss_family == AF_INET ? ((struct sockaddr_in *) &local)->sin_port
                                            : ((struct sockaddr_in6 *) &local)->sin6_port);
}

JNIEXPORT void JNICALL Java_com_ns_android_streamer_NativeSocket_close(JNIEnv *env, jobject thiz)
{
    native_socket *s = native_of(env, thiz);
    if (s->fd >= 0) {
        shutdown(s->fd, SHUT_RDWR);
        close(s->fd);
        s->fd = -1;
    }
}

/* ---------------------------------------------------------------- RTP sending */

typedef struct {
    native_socket *socket;
    struct sockaddr_storage destination;
    socklen_t destination_length;
    uint16_t sequence;
    uint32_t timestamp, ssrc;
} rtp_sender;

static void rtp_sender_init(rtp_sender *r, native_socket *socket)
{
    r->socket = socket;
    r->destination_length = 0;
    r->sequence = (uint16_t) rand();
    r->timestamp = (uint32_t) rand();
    r->ssrc = ((uint32_t) rand() << 16) ^ (uint32_t) rand();
}

static void rtp_send(rtp_sender *r, int payload_type, const uint8_t *payload, int length, int frames)
{
    uint8_t packet[RTP_HEADER + MAX_PACKET];
    if (r->destination_length == 0 || r->socket->fd < 0 || length > MAX_PACKET)
        return;
    packet[0] = 0x80;
    packet[1] = (uint8_t) (payload_type & 0x7F);
    packet[2] = (uint8_t) (r->sequence >> 8);
    packet[3] = (uint8_t) r->sequence;
    for (int i = 0; i < 4; i++) {
        packet[4 + i] = (uint8_t) (r->timestamp >> (24 - 8 * i));
        packet[8 + i] = (uint8_t) (r->ssrc >> (24 - 8 * i));
    }
    memcpy(packet + RTP_HEADER, payload, length);
    sendto(r->socket->fd, packet, RTP_HEADER + length, 0, (struct sockaddr *) &r->destination, r->destination_length);
    r->sequence++;
    r->timestamp += frames;
}

static void set_destination(JNIEnv *env, rtp_sender *r, jstring address, jint port)
{
    const char *text = (*env)->GetStringUTFChars(env, address, NULL);
    if (to_sockaddr(text, port, &r->destination, &r->destination_length) != 0)
        r->destination_length = 0;
    (*env)->ReleaseStringUTFChars(env, address, text);
}

/* ---------------------------------------------------------------- RtpKeepAlive */

/* Sends an empty comfort-noise RTP packet every interval, which keeps the path to the peer open. */
typedef struct {
    rtp_sender sender;
    int interval, opened;
    volatile int started;
    pthread_t thread;
    pthread_mutex_t lock;
} keep_alive;

JNIEXPORT jlong JNICALL Java_com_ns_android_streamer_RtpKeepAlive_create(JNIEnv *env, jclass cl, jint interval, jobject socket)
{
    keep_alive *k = calloc(1, sizeof(keep_alive));
    rtp_sender_init(&k->sender, native_of(env, socket));
    k->interval = interval;
    pthread_mutex_init(&k->lock, NULL);
    return (jlong) (intptr_t) k;
}

static void keep_alive_send(keep_alive *k)
{
    pthread_mutex_lock(&k->lock);
    rtp_send(&k->sender, PT_KEEPALIVE, NULL, 0, 0);
    pthread_mutex_unlock(&k->lock);
}

static void *keep_alive_run(void *arg)
{
    keep_alive *k = arg;
    struct timespec next;
    clock_gettime(CLOCK_MONOTONIC, &next);
    while (k->started) {
        add_ms(&next, k->interval);
        sleep_until(&next);
        if (k->started && k->opened)
            keep_alive_send(k);
    }
    return NULL;
}

static void keep_alive_stop(keep_alive *k)
{
    if (k->started) {
        k->started = 0;
        pthread_join(k->thread, NULL);
    }
}

JNIEXPORT void JNICALL Java_com_ns_android_streamer_RtpKeepAlive_destroy(JNIEnv *env, jclass cl, jlong ptr)
{
    keep_alive *k = (keep_alive *) (intptr_t) ptr;
    keep_alive_stop(k);
    pthread_mutex_destroy(&k->lock);
    free(k);
}

JNIEXPORT void JNICALL Java_com_ns_android_streamer_RtpKeepAlive_sendKeepAlive(JNIEnv *env, jobject thiz)
{
    keep_alive *k = native_of(env, thiz);
    if (k->opened)
        keep_alive_send(k);
}

JNIEXPORT void JNICALL Java_com_ns_android_streamer_RtpKeepAlive_setDestinationNative(JNIEnv *env, jobject thiz, jstring address, jint port)
{
    keep_alive *k = native_of(env, thiz);
    pthread_mutex_lock(&k->lock);
    set_destination(env, &k->sender, address, port);
    pthread_mutex_unlock(&k->lock);
}

JNIEXPORT void JNICALL Java_com_ns_android_streamer_RtpKeepAlive_start(JNIEnv *env, jobject thiz)
{
    keep_alive *k = native_of(env, thiz);
    if (!k->started) {
        k->started = 1;
        pthread_create(&k->thread, NULL, keep_alive_run, k);
    }
}

JNIEXPORT void JNICALL Java_com_ns_android_streamer_RtpKeepAlive_stop(JNIEnv *env, jobject thiz)
{
    keep_alive_stop(native_of(env, thiz));
}

JNIEXPORT void JNICALL Java_com_ns_android_streamer_RtpKeepAlive_open(JNIEnv *env, jobject thiz)
{
    ((keep_alive *) native_of(env, thiz))->opened = 1;
}

JNIEXPORT void JNICALL Java_com_ns_android_streamer_RtpKeepAlive_close(JNIEnv *env, jobject thiz)
{
    keep_alive *k = native_of(env, thiz);
    keep_alive_stop(k);
    k->opened = 0;
}

JNIEXPORT jboolean JNICALL Java_com_ns_android_streamer_RtpKeepAlive_isOpened(JNIEnv *env, jobject thiz)
{
    return ((keep_alive *) native_of(env, thiz))->opened;
}

JNIEXPORT jboolean JNICALL Java_com_ns_android_streamer_RtpKeepAlive_isStarted(JNIEnv *env, jobject thiz)
{
    return ((keep_alive *) native_of(env, thiz))->started;
}

/* ---------------------------------------------------------------- RtpEndPoint */

/* Collects PCM up to one packet of the codec's packet time, encodes it and sends it as RTP. */
typedef struct {
    sink base;
    rtp_sender sender;
    codec *codec;
    int opened, enabled, buffered;
    int16_t buffer[2 * MAX_FRAMES * 2];
    pthread_mutex_t lock;
} rtp_end_point;

static void rtp_end_point_push(sink *self, const int16_t *pcm, int frames, int channels)
{
    rtp_end_point *e = (rtp_end_point *) self;
    uint8_t payload[MAX_PACKET];
    pthread_mutex_lock(&e->lock);
    codec *c = e->codec;
    if (e->opened && e->enabled && c != NULL && channels == c->channels) {
        int packet = codec_packet_frames(c);
        while (frames > 0 && packet <= MAX_FRAMES) {
            int take = packet - e->buffered < frames ? packet - e->buffered : frames;
            memcpy(e->buffer + e->buffered * channels, pcm, take * channels * sizeof(int16_t));
            e->buffered += take;
            pcm += take * channels;
            frames -= take;
            if (e->buffered == packet) {
                int length = codec_encode(c, e->buffer, packet, payload, sizeof(payload));
                if (length > 0)
                    rtp_send(&e->sender, c->payload_type, payload, length, packet);
                e->buffered = 0;
            }
        }
    }
    pthread_mutex_unlock(&e->lock);
}

JNIEXPORT jlong JNICALL Java_com_ns_android_streamer_end_RtpEndPoint_create(JNIEnv *env, jclass cl, jobject socket)
{
    rtp_end_point *e = calloc(1, sizeof(rtp_end_point));
    e->base.push = rtp_end_point_push;
    rtp_sender_init(&e->sender, native_of(env, socket));
    e->enabled = 1;
    pthread_mutex_init(&e->lock, NULL);
    return (jlong) (intptr_t) e;
}

JNIEXPORT void JNICALL Java_com_ns_android_streamer_end_RtpEndPoint_destroy(JNIEnv *env, jclass cl, jlong ptr)
{
    rtp_end_point *e = (rtp_end_point *) (intptr_t) ptr;
    codec_release(e->codec);
    pthread_mutex_destroy(&e->lock);
    free(e);
}

static void rtp_end_point_set_opened(JNIEnv *env, jobject thiz, int opened)
{
    rtp_end_point *e = native_of(env, thiz);
    pthread_mutex_lock(&e->lock);
    e->opened = opened;
    e->buffered = 0;
    pthread_mutex_unlock(&e->lock);
}

JNIEXPORT void JNICALL Java_com_ns_android_streamer_end_RtpEndPoint_open(JNIEnv *env, jobject thiz)
{
    rtp_end_point_set_opened(env, thiz, 1);
}

JNIEXPORT void JNICALL Java_com_ns_android_streamer_end_RtpEndPoint_close(JNIEnv *env, jobject thiz)
{
    rtp_end_point_set_opened(env, thiz, 0);
}

JNIEXPORT jboolean JNICALL Java_com_ns_android_streamer_end_RtpEndPoint_isOpened(JNIEnv *env, jobject thiz)
{
    return ((rtp_end_point *) native_of(env, thiz))->opened;
}

JNIEXPORT void JNICALL Java_com_ns_android_streamer_end_RtpEndPoint_setAudioCodecNative(JNIEnv *env, jobject thiz, jobject audio_codec)
{
    rtp_end_point *e = native_of(env, thiz);
    codec *c = codec_retain(native_of(env, audio_codec));
    pthread_mutex_lock(&e->lock);
    codec *old = e->codec;
    e->codec = c;
    e->buffered = 0;
    pthread_mutex_unlock(&e->lock);
    codec_release(old);
}

JNIEXPORT void JNICALL Java_com_ns_android_streamer_end_RtpEndPoint_setDestinationNative(JNIEnv *env, jobject thiz, jstring address, jint port)
{
    rtp_end_point *e = native_of(env, thiz);
    pthread_mutex_lock(&e->lock);
    set_destination(env, &e->sender, address, port);
    pthread_mutex_unlock(&e->lock);
}

JNIEXPORT jboolean JNICALL Java_com_ns_android_streamer_end_RtpEndPoint_isEnabled(JNIEnv *env, jobject thiz)
{
    return ((rtp_end_point *) native_of(env, thiz))->enabled;
}

JNIEXPORT void JNICALL Java_com_ns_android_streamer_end_RtpEndPoint_setEnabled(JNIEnv *env, jobject thiz, jboolean enabled)
{
    ((rtp_end_point *) native_of(env, thiz))->enabled = enabled;
}

/* ---------------------------------------------------------------- RtpSourcePoint */

#define MAX_HELD 64

typedef struct {
    uint16_t sequence;
    int length;
    uint8_t data[MAX_PACKET];
} held_packet;

/*
 * Receives RTP of the codec's payload type on the socket and holds up to size milliseconds of it,
 * so that packets that arrive out of order are played in sequence order; a packet older than the
 * last one played is dropped. When nothing arrives for a while, what is held is played.
 */
typedef struct {
    native_socket *socket;
    codec *codec;
    sink *sink;
    int size, opened, enabled, held, have_last;
    uint16_t last;
    held_packet packets[MAX_HELD];
    volatile int running;
    pthread_t thread;
    pthread_mutex_t lock;
} rtp_source_point;

static int sequence_before(uint16_t a, uint16_t b)
{
    return (int16_t) (a - b) < 0;
}

static void rtp_source_play_first(rtp_source_point *s)
{
    int16_t pcm[MAX_FRAMES * 2];
    held_packet *p = &s->packets[0];
    codec *c = s->codec;
    int frames = c != NULL ? codec_decode(c, p->data, p->length, pcm, MAX_FRAMES) : -1;
    if (frames > 0 && s->enabled && s->sink != NULL)
        s->sink->push(s->sink, pcm, frames, c->channels);
    s->last = p->sequence;
    s->have_last = 1;
    s->held--;
    memmove(&s->packets[0], &s->packets[1], s->held * sizeof(held_packet));
}

static void rtp_source_receive(rtp_source_point *s, const uint8_t *packet, int length)
{
    if (length <= RTP_HEADER || (packet[0] & 0xC0) != 0x80 || s->codec == NULL
        || (packet[1] & 0x7F) != s->codec->payload_type)
        return;
    int header = RTP_HEADER + 4 * (packet[0] & 0x0F);
    if ((packet[0] & 0x10) && length >= header + 4)
        header += 4 + 4 * ((packet[header + 2] << 8) | packet[header + 3]);
    int padding = (packet[0] & 0x20) ? packet[length - 1] : 0;
    uint16_t sequence = (uint16_t) ((packet[2] << 8) | packet[3]);
    if (length - header - padding <= 0 || (s->have_last && !sequence_before(s->last, sequence)))
        return;
    if (s->held == MAX_HELD)
        rtp_source_play_first(s);
    int at = s->held;
    while (at > 0 && sequence_before(sequence, s->packets[at - 1].sequence))
        at--;
    if (at > 0 && s->packets[at - 1].sequence == sequence)
        return;
    memmove(&s->packets[at + 1], &s->packets[at], (s->held - at) * sizeof(held_packet));
    s->packets[at].sequence = sequence;
    s->packets[at].length = length - header - padding;
    memcpy(s->packets[at].data, packet + header, s->packets[at].length);
    s->held++;
    int ptime = s->codec->ptime > 0 ? s->codec->ptime : 20;
    while (s->held > 0 && s->held * ptime > s->size)
        rtp_source_play_first(s);
}

static void *rtp_source_run(void *arg)
{
    rtp_source_point *s = arg;
    uint8_t packet[RTP_HEADER + MAX_PACKET + 64];
    while (s->running) {
        struct pollfd p = { s->socket->fd, POLLIN, 0 };
        int ready = s->socket->fd >= 0 ? poll(&p, 1, 100) : 0;
        pthread_mutex_lock(&s->lock);
        if (ready > 0 && (p.revents & POLLIN)) {
            int length = recv(s->socket->fd, packet, sizeof(packet), 0);
            if (length > 0)
                rtp_source_receive(s, packet, length);
        } else {
            /* A pause ends the talk spurt; the next one may come from another talker. */
            while (s->held > 0)
                rtp_source_play_first(s);
            s->have_last = 0;
        }
        pthread_mutex_unlock(&s->lock);
        if (s->socket->fd < 0)
            usleep(100000);
    }
    return NULL;
}

static void rtp_source_stop(rtp_source_point *s)
{
    if (s->running) {
        s->running = 0;
        pthread_join(s->thread, NULL);
    }
}

JNIEXPORT jlong JNICALL Java_com_ns_android_streamer_source_RtpSourcePoint_create(JNIEnv *env, jclass cl, jobject socket, jint size)
{
    rtp_source_point *s = calloc(1, sizeof(rtp_source_point));
    s->socket = native_of(env, socket);
    s->size = size;
    s->enabled = 1;
    pthread_mutex_init(&s->lock, NULL);
    return (jlong) (intptr_t) s;
}

JNIEXPORT void JNICALL Java_com_ns_android_streamer_source_RtpSourcePoint_destroy(JNIEnv *env, jclass cl, jlong ptr)
{
    rtp_source_point *s = (rtp_source_point *) (intptr_t) ptr;
    rtp_source_stop(s);
    codec_release(s->codec);
    pthread_mutex_destroy(&s->lock);
    free(s);
}

JNIEXPORT void JNICALL Java_com_ns_android_streamer_source_RtpSourcePoint_open(JNIEnv *env, jobject thiz)
{
    rtp_source_point *s = native_of(env, thiz);
    if (!s->opened) {
        s->opened = 1;
        s->running = 1;
        s->held = 0;
        s->have_last = 0;
        pthread_create(&s->thread, NULL, rtp_source_run, s);
    }
}

JNIEXPORT void JNICALL Java_com_ns_android_streamer_source_RtpSourcePoint_close(JNIEnv *env, jobject thiz)
{
    rtp_source_point *s = native_of(env, thiz);
    rtp_source_stop(s);
    s->opened = 0;
}

JNIEXPORT jboolean JNICALL Java_com_ns_android_streamer_source_RtpSourcePoint_isOpened(JNIEnv *env, jobject thiz)
{
    return ((rtp_source_point *) native_of(env, thiz))->opened;
}

JNIEXPORT void JNICALL Java_com_ns_android_streamer_source_RtpSourcePoint_setSink(JNIEnv *env, jobject thiz, jobject end_point)
{
    rtp_source_point *s = native_of(env, thiz);
    pthread_mutex_lock(&s->lock);
    s->sink = native_of(env, end_point);
    pthread_mutex_unlock(&s->lock);
}

JNIEXPORT void JNICALL Java_com_ns_android_streamer_source_RtpSourcePoint_setAudioCodecNative(JNIEnv *env, jobject thiz, jobject audio_codec)
{
    rtp_source_point *s = native_of(env, thiz);
    codec *c = codec_retain(native_of(env, audio_codec));
    pthread_mutex_lock(&s->lock);
    codec *old = s->codec;
    s->codec = c;
    s->held = 0;
    pthread_mutex_unlock(&s->lock);
    codec_release(old);
}

JNIEXPORT jboolean JNICALL Java_com_ns_android_streamer_source_RtpSourcePoint_isEnabled(JNIEnv *env, jobject thiz)
{
    return ((rtp_source_point *) native_of(env, thiz))->enabled;
}

JNIEXPORT void JNICALL Java_com_ns_android_streamer_source_RtpSourcePoint_setEnabled(JNIEnv *env, jobject thiz, jboolean enabled)
{
    ((rtp_source_point *) native_of(env, thiz))->enabled = enabled;
}

/* ---------------------------------------------------------------- OpenSLEngine */

static int engine_opened;

JNIEXPORT void JNICALL Java_com_ns_android_streamer_OpenSLEngine_open(JNIEnv *env, jobject thiz)
{
    engine_opened = 1;
}

JNIEXPORT void JNICALL Java_com_ns_android_streamer_OpenSLEngine_close(JNIEnv *env, jobject thiz)
{
    engine_opened = 0;
}

JNIEXPORT jboolean JNICALL Java_com_ns_android_streamer_OpenSLEngine_isOpened(JNIEnv *env, jobject thiz)
{
    return engine_opened;
}

static int check_engine(JNIEnv *env)
{
    if (!engine_opened)
        throw_new(env, "com/ns/android/streamer/OpenSLException", "the engine is not open");
    return engine_opened;
}

/* ---------------------------------------------------------------- Microphone */

#define MICROPHONE_FRAME_MS 20

/* Records 20 ms frames from the audio device in real time and pushes them while enabled. */
typedef struct {
    audio_device *device;
    sink *sink;
    int rate, channels, enabled;
    volatile int recording;
    pthread_t thread;
    pthread_mutex_t lock;
} microphone;

static void *microphone_run(void *arg)
{
    microphone *m = arg;
    int frames = m->rate * MICROPHONE_FRAME_MS / 1000;
    int16_t *pcm = malloc(frames * m->channels * sizeof(int16_t));
    struct timespec next;
    clock_gettime(CLOCK_MONOTONIC, &next);
    while (m->recording) {
        add_ms(&next, MICROPHONE_FRAME_MS);
        sleep_until(&next);
        pthread_mutex_lock(&m->lock);
        audio_device_read(m->device, pcm, frames * m->channels);
        if (m->enabled && m->sink != NULL)
            m->sink->push(m->sink, pcm, frames, m->channels);
        pthread_mutex_unlock(&m->lock);
    }
    free(pcm);
    return NULL;
}

static void microphone_stop(microphone *m)
{
    if (m->recording) {
        m->recording = 0;
        pthread_join(m->thread, NULL);
    }
}

JNIEXPORT jlong JNICALL Java_com_ns_android_streamer_source_Microphone_create(JNIEnv *env, jclass cl, jobject engine)
{
    microphone *m = calloc(1, sizeof(microphone));
    m->rate = 8000;
    m->channels = 1;
    m->enabled = 1;
    pthread_mutex_init(&m->lock, NULL);
    return (jlong) (intptr_t) m;
}

JNIEXPORT void JNICALL Java_com_ns_android_streamer_source_Microphone_destroy(JNIEnv *env, jclass cl, jlong ptr)
{
    microphone *m = (microphone *) (intptr_t) ptr;
    microphone_stop(m);
    if (m->device != NULL)
        audio_device_close(m->device);
    pthread_mutex_destroy(&m->lock);
    free(m);
}

JNIEXPORT void JNICALL Java_com_ns_android_streamer_source_Microphone_open(JNIEnv *env, jobject thiz)
{
    microphone *m = native_of(env, thiz);
    if (m->device == NULL && check_engine(env))
        m->device = audio_device_open(env, 1);
}

JNIEXPORT void JNICALL Java_com_ns_android_streamer_source_Microphone_close(JNIEnv *env, jobject thiz)
{
    microphone *m = native_of(env, thiz);
    microphone_stop(m);
    if (m->device != NULL) {
        audio_device_close(m->device);
        m->device = NULL;
    }
}

JNIEXPORT jboolean JNICALL Java_com_ns_android_streamer_source_Microphone_isOpened(JNIEnv *env, jobject thiz)
{
    return ((microphone *) native_of(env, thiz))->device != NULL;
}

JNIEXPORT void JNICALL Java_com_ns_android_streamer_source_Microphone_setFormat(JNIEnv *env, jobject thiz, jobject format)
{
    microphone *m = native_of(env, thiz);
    pcm_format *f = native_of(env, format);
    m->rate = f->rate;
    m->channels = f->channels;
}

JNIEXPORT void JNICALL Java_com_ns_android_streamer_source_Microphone_setSink(JNIEnv *env, jobject thiz, jobject end_point)
{
    microphone *m = native_of(env, thiz);
    pthread_mutex_lock(&m->lock);
    m->sink = native_of(env, end_point);
    pthread_mutex_unlock(&m->lock);
}

JNIEXPORT void JNICALL Java_com_ns_android_streamer_source_Microphone_record(JNIEnv *env, jobject thiz)
{
    microphone *m = native_of(env, thiz);
    if (m->device == NULL) {
        throw_new(env, "com/ns/android/streamer/OpenSLException", "the microphone is not open");
    } else if (!m->recording) {
        m->recording = 1;
        pthread_create(&m->thread, NULL, microphone_run, m);
    }
}

JNIEXPORT void JNICALL Java_com_ns_android_streamer_source_Microphone_stop(JNIEnv *env, jobject thiz)
{
    microphone_stop(native_of(env, thiz));
}

JNIEXPORT void JNICALL Java_com_ns_android_streamer_source_Microphone_setEnabled(JNIEnv *env, jobject thiz, jboolean enabled)
{
    ((microphone *) native_of(env, thiz))->enabled = enabled;
}

JNIEXPORT jboolean JNICALL Java_com_ns_android_streamer_source_Microphone_isEnabled(JNIEnv *env, jobject thiz)
{
    return ((microphone *) native_of(env, thiz))->enabled;
}

/* ---------------------------------------------------------------- Speaker */

/* Plays what is pushed into it on the audio device while playing. */
typedef struct {
    sink base;
    audio_device *device;
    int rate, channels, playing;
    short volume;
    pthread_mutex_t lock;
} speaker;

static void speaker_push(sink *self, const int16_t *pcm, int frames, int channels)
{
    speaker *s = (speaker *) self;
    pthread_mutex_lock(&s->lock);
    if (s->device != NULL && s->playing)
        audio_device_write(s->device, pcm, frames * channels);
    pthread_mutex_unlock(&s->lock);
}

JNIEXPORT jlong JNICALL Java_com_ns_android_streamer_end_Speaker_create(JNIEnv *env, jclass cl, jobject engine)
{
    speaker *s = calloc(1, sizeof(speaker));
    s->base.push = speaker_push;
    s->rate = 8000;
    s->channels = 1;
    pthread_mutex_init(&s->lock, NULL);
    return (jlong) (intptr_t) s;
}

JNIEXPORT void JNICALL Java_com_ns_android_streamer_end_Speaker_destroy(JNIEnv *env, jclass cl, jlong ptr)
{
    speaker *s = (speaker *) (intptr_t) ptr;
    if (s->device != NULL)
        audio_device_close(s->device);
    pthread_mutex_destroy(&s->lock);
    free(s);
}

JNIEXPORT void JNICALL Java_com_ns_android_streamer_end_Speaker_open(JNIEnv *env, jobject thiz)
{
    speaker *s = native_of(env, thiz);
    if (s->device == NULL && check_engine(env)) {
        audio_device *device = audio_device_open(env, 0);
        pthread_mutex_lock(&s->lock);
        s->device = device;
        pthread_mutex_unlock(&s->lock);
    }
}

JNIEXPORT jboolean JNICALL Java_com_ns_android_streamer_end_Speaker_isOpened(JNIEnv *env, jobject thiz)
{
    return ((speaker *) native_of(env, thiz))->device != NULL;
}

JNIEXPORT void JNICALL Java_com_ns_android_streamer_end_Speaker_close(JNIEnv *env, jobject thiz)
{
    speaker *s = native_of(env, thiz);
    pthread_mutex_lock(&s->lock);
    if (s->device != NULL)
        audio_device_close(s->device);
    s->device = NULL;
    s->playing = 0;
    pthread_mutex_unlock(&s->lock);
}

JNIEXPORT void JNICALL Java_com_ns_android_streamer_end_Speaker_setFormat(JNIEnv *env, jobject thiz, jobject format)
{
    speaker *s = native_of(env, thiz);
    pcm_format *f = native_of(env, format);
    s->rate = f->rate;
    s->channels = f->channels;
}

JNIEXPORT void JNICALL Java_com_ns_android_streamer_end_Speaker_play(JNIEnv *env, jobject thiz)
{
    speaker *s = native_of(env, thiz);
    if (s->device == NULL)
        throw_new(env, "com/ns/android/streamer/OpenSLException", "the speaker is not open");
    else
        s->playing = 1;
}

JNIEXPORT void JNICALL Java_com_ns_android_streamer_end_Speaker_stop(JNIEnv *env, jobject thiz)
{
    ((speaker *) native_of(env, thiz))->playing = 0;
}

/* Volume levels are in millibels, 0 being the loudest, as in OpenSL ES. */
JNIEXPORT void JNICALL Java_com_ns_android_streamer_end_Speaker_setVolumeLevel(JNIEnv *env, jobject thiz, jshort volume)
{
    ((speaker *) native_of(env, thiz))->volume = volume;
}

JNIEXPORT jshort JNICALL Java_com_ns_android_streamer_end_Speaker_getVolumeLevel(JNIEnv *env, jobject thiz)
{
    return ((speaker *) native_of(env, thiz))->volume;
}

JNIEXPORT jshort JNICALL Java_com_ns_android_streamer_end_Speaker_getMaxVolumeLevel(JNIEnv *env, jobject thiz)
{
    return 0;
}

/* ---------------------------------------------------------------- VolumeFilter */

/*
 * Scales the samples it passes on: volume 0 is silence, other volumes go linearly in decibels
 * from minDb to maxDb, so that the middle of the scale passes the audio as it is when the range
 * is symmetric.
 */
typedef struct {
    sink base;
    sink *sink;
    int min_db, max_db, volume, opened;
    float gain;
    pthread_mutex_t lock;
} volume_filter;

static void volume_filter_set(volume_filter *v, int volume)
{
    v->volume = volume < 0 ? 0 : volume > 100 ? 100 : volume;
    v->gain = v->volume == 0 ? 0.0f
            : powf(10.0f, (v->min_db + (v->max_db - v->min_db) * v->volume / 100.0f) / 20.0f);
}

static void volume_filter_push(sink *self, const int16_t *pcm, int frames, int channels)
{
    volume_filter *v = (volume_filter *) self;
    int16_t scaled[MAX_FRAMES * 2];
    pthread_mutex_lock(&v->lock);
    if (v->sink != NULL && frames * channels <= MAX_FRAMES * 2) {
        for (int i = 0; i < frames * channels; i++) {
            float sample = pcm[i] * v->gain;
            scaled[i] = (int16_t) (sample > 32767.0f ? 32767 : sample < -32768.0f ? -32768 : sample);
        }
        v->sink->push(v->sink, scaled, frames, channels);
    }
    pthread_mutex_unlock(&v->lock);
}

JNIEXPORT jlong JNICALL Java_com_ns_android_streamer_filter_VolumeFilter_create(JNIEnv *env, jclass cl, jbyte min_db, jbyte max_db, jint volume)
{
    volume_filter *v = calloc(1, sizeof(volume_filter));
    v->base.push = volume_filter_push;
    v->min_db = min_db;
    v->max_db = max_db;
    volume_filter_set(v, volume);
    pthread_mutex_init(&v->lock, NULL);
    return (jlong) (intptr_t) v;
}

JNIEXPORT void JNICALL Java_com_ns_android_streamer_filter_VolumeFilter_destroy(JNIEnv *env, jclass cl, jlong ptr)
{
    volume_filter *v = (volume_filter *) (intptr_t) ptr;
    pthread_mutex_destroy(&v->lock);
    free(v);
}

JNIEXPORT void JNICALL Java_com_ns_android_streamer_filter_VolumeFilter_open(JNIEnv *env, jobject thiz)
{
    ((volume_filter *) native_of(env, thiz))->opened = 1;
}

JNIEXPORT jboolean JNICALL Java_com_ns_android_streamer_filter_VolumeFilter_isOpened(JNIEnv *env, jobject thiz)
{
    return ((volume_filter *) native_of(env, thiz))->opened;
}

JNIEXPORT void JNICALL Java_com_ns_android_streamer_filter_VolumeFilter_close(JNIEnv *env, jobject thiz)
{
    ((volume_filter *) native_of(env, thiz))->opened = 0;
}

JNIEXPORT void JNICALL Java_com_ns_android_streamer_filter_VolumeFilter_setSink(JNIEnv *env, jobject thiz, jobject end_point)
{
    volume_filter *v = native_of(env, thiz);
    sink *target = native_of(env, end_point);
    pthread_mutex_lock(&v->lock);
    v->sink = target;
    pthread_mutex_unlock(&v->lock);
}

JNIEXPORT void JNICALL Java_com_ns_android_streamer_filter_VolumeFilter_setVolume(JNIEnv *env, jobject thiz, jint volume)
{
    volume_filter *v = native_of(env, thiz);
    pthread_mutex_lock(&v->lock);
    volume_filter_set(v, volume);
    pthread_mutex_unlock(&v->lock);
}

JNIEXPORT jint JNICALL Java_com_ns_android_streamer_filter_VolumeFilter_getVolume(JNIEnv *env, jobject thiz)
{
    return ((volume_filter *) native_of(env, thiz))->volume;
}

/* ---------------------------------------------------------------- Reframer */

/* Passes the audio on in frames of a fixed number of samples per channel. */
typedef struct {
    sink base;
    sink *sink;
    int channels, frame, buffered, opened;
    int16_t buffer[MAX_FRAMES * 2];
    pthread_mutex_t lock;
} reframer;

static void reframer_push(sink *self, const int16_t *pcm, int frames, int channels)
{
    reframer *r = (reframer *) self;
    pthread_mutex_lock(&r->lock);
    if (r->opened && r->sink != NULL && channels == r->channels) {
        while (frames > 0) {
            int take = r->frame - r->buffered < frames ? r->frame - r->buffered : frames;
            memcpy(r->buffer + r->buffered * channels, pcm, take * channels * sizeof(int16_t));
            r->buffered += take;
            pcm += take * channels;
            frames -= take;
            if (r->buffered == r->frame) {
                r->sink->push(r->sink, r->buffer, r->frame, channels);
                r->buffered = 0;
            }
        }
    }
    pthread_mutex_unlock(&r->lock);
}

static int reframer_frame(int frame)
{
    return frame < 1 ? 1 : frame > MAX_FRAMES ? MAX_FRAMES : frame;
}

JNIEXPORT jlong JNICALL Java_com_ns_android_streamer_filter_Reframer_create(JNIEnv *env, jclass cl, jobject format, jint frame)
{
    reframer *r = calloc(1, sizeof(reframer));
    r->base.push = reframer_push;
    r->channels = ((pcm_format *) native_of(env, format))->channels;
    r->frame = reframer_frame(frame);
    pthread_mutex_init(&r->lock, NULL);
    return (jlong) (intptr_t) r;
}

JNIEXPORT void JNICALL Java_com_ns_android_streamer_filter_Reframer_destroy(JNIEnv *env, jclass cl, jlong ptr)
{
    reframer *r = (reframer *) (intptr_t) ptr;
    pthread_mutex_destroy(&r->lock);
    free(r);
}

JNIEXPORT void JNICALL Java_com_ns_android_streamer_filter_Reframer_open(JNIEnv *env, jobject thiz)
{
    reframer *r = native_of(env, thiz);
    pthread_mutex_lock(&r->lock);
    r->opened = 1;
    r->buffered = 0;
    pthread_mutex_unlock(&r->lock);
}

JNIEXPORT jboolean JNICALL Java_com_ns_android_streamer_filter_Reframer_isOpened(JNIEnv *env, jobject thiz)
{
    return ((reframer *) native_of(env, thiz))->opened;
}

JNIEXPORT void JNICALL Java_com_ns_android_streamer_filter_Reframer_close(JNIEnv *env, jobject thiz)
{
    ((reframer *) native_of(env, thiz))->opened = 0;
}

JNIEXPORT void JNICALL Java_com_ns_android_streamer_filter_Reframer_setSink(JNIEnv *env, jobject thiz, jobject end_point)
{
    reframer *r = native_of(env, thiz);
    sink *target = native_of(env, end_point);
    pthread_mutex_lock(&r->lock);
    r->sink = target;
    pthread_mutex_unlock(&r->lock);
}

JNIEXPORT void JNICALL Java_com_ns_android_streamer_filter_Reframer_setPacketSize(JNIEnv *env, jobject thiz, jint frame)
{
    reframer *r = native_of(env, thiz);
    pthread_mutex_lock(&r->lock);
    r->frame = reframer_frame(frame);
    r->buffered = 0;
    pthread_mutex_unlock(&r->lock);
}
