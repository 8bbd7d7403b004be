/*
 * libprimitives: the native side of com.velmetia.primitives.codecs, over libavcodec and libswscale.
 *
 * G7231AudioEncoder / G7231AudioDecoder: 16-bit 8 kHz mono PCM <-> G.723.1 frames of 240 samples
 *   (24 bytes at 6300 bit/s); encoder input that does not fill a frame is kept for the next call.
 * H263VideoEncoder: NV21 frames of the open size -> H.263+ packets (ffmpeg's h263p encoder).
 * H263VideoDecoder, VC1VideoDecoder: packets -> RGB565 frames of the open size (width x height x 2);
 *   VC-1 opens on its first packet, whose sequence header and entry point become the extradata.
 *
 * Each codec object keeps its context in Codec.Primitive; results come back through
 * CodecResult.SetResult(byte[], long). Return values are ordinals of Codec_Errors.
 */
#include <jni.h>
#include <stdlib.h>
#include <string.h>
#include <libavcodec/avcodec.h>
#include <libavutil/imgutils.h>
#include <libavutil/opt.h>
#include <libswscale/swscale.h>

enum { CODEC_SUCCEEDED, CODEC_INVALID_INPUT, CODEC_UNEXPECTED, CODEC_NOT_OPEN, CODEC_NOT_SUPPORTED, CODEC_NEED_MORE_INPUT };
enum { PIXEL_NV21, PIXEL_RGB565 };

#define G7231_FRAME_SAMPLES 240
#define G7231_FRAME_BYTES (G7231_FRAME_SAMPLES * 2)

typedef struct {
    AVCodecContext *ctx;
    AVFrame *frame;
    AVPacket *pkt;
    struct SwsContext *sws;
    int width, height;
    int is_decoder;
    uint8_t pcm[G7231_FRAME_BYTES];
    int pcm_len;
    int64_t next_pts;
} Prim;

/* ---- growing output buffer ---- */
typedef struct { uint8_t *data; int len, cap; } Out;

static int out_add(Out *o, const uint8_t *d, int n) {
    if (o->len + n > o->cap) {
        int cap = (o->len + n) * 2;
        uint8_t *nd = realloc(o->data, cap);
        if (!nd) return -1;
        o->data = nd; o->cap = cap;
    }
    memcpy(o->data + o->len, d, n);
    o->len += n;
    return 0;
}

/* ---- Java helpers ---- */
static int get_int(JNIEnv *env, jobject obj, const char *name) {
    jclass c = (*env)->GetObjectClass(env, obj);
    return (*env)->GetIntField(env, obj, (*env)->GetFieldID(env, c, name, "I"));
}

static int get_pixel_format(JNIEnv *env, jobject fmt) {
    jclass c = (*env)->GetObjectClass(env, fmt);
    jobject pf = (*env)->GetObjectField(env, fmt, (*env)->GetFieldID(env, c, "PixelFormat", "Lcom/velmetia/primitives/devices/VideoPixelFormat;"));
    if (!pf) return -1;
    jclass pc = (*env)->GetObjectClass(env, pf);
    return (*env)->CallIntMethod(env, pf, (*env)->GetMethodID(env, pc, "ordinal", "()I"));
}

static Prim *get_prim(JNIEnv *env, jobject self) {
    jclass c = (*env)->GetObjectClass(env, self);
    return (Prim *)(intptr_t)(*env)->GetLongField(env, self, (*env)->GetFieldID(env, c, "Primitive", "J"));
}

static void set_prim(JNIEnv *env, jobject self, Prim *p) {
    jclass c = (*env)->GetObjectClass(env, self);
    (*env)->SetLongField(env, self, (*env)->GetFieldID(env, c, "Primitive", "J"), (jlong)(intptr_t)p);
}

static int set_result(JNIEnv *env, jobject result, const uint8_t *data, int len, jlong ts) {
    if (!result) return CODEC_INVALID_INPUT;
    jbyteArray arr = (*env)->NewByteArray(env, len);
    if (!arr) return CODEC_UNEXPECTED;
    (*env)->SetByteArrayRegion(env, arr, 0, len, (const jbyte *)data);
    jclass c = (*env)->GetObjectClass(env, result);
    (*env)->CallVoidMethod(env, result, (*env)->GetMethodID(env, c, "SetResult", "([BJ)V"), arr, ts);
    return CODEC_SUCCEEDED;
}

/* Moves every packet the encoder has ready into out. */
static void drain_packets(Prim *p, Out *out) {
    while (avcodec_receive_packet(p->ctx, p->pkt) == 0) {
        out_add(out, p->pkt->data, p->pkt->size);
        av_packet_unref(p->pkt);
    }
}

/* Hands out to the CodecResult when rc is a success (empty_rc when out is empty), frees out. */
static int finish_out(JNIEnv *env, jobject result, Out *out, int rc, jlong ts, int empty_rc) {
    if (rc == CODEC_SUCCEEDED)
        rc = out->len > 0 ? set_result(env, result, out->data, out->len, ts) : empty_rc;
    free(out->data);
    return rc;
}

static void prim_free(Prim *p) {
    if (!p) return;
    if (p->sws) sws_freeContext(p->sws);
    if (p->frame) av_frame_free(&p->frame);
    if (p->pkt) av_packet_free(&p->pkt);
    if (p->ctx) avcodec_free_context(&p->ctx);
    free(p);
}

static jint prim_close(JNIEnv *env, jobject self) {
    Prim *p = get_prim(env, self);
    if (!p) return CODEC_NOT_OPEN;
    prim_free(p);
    set_prim(env, self, NULL);
    return CODEC_SUCCEEDED;
}

/* Opens a codec by name into a new Prim that replaces any earlier one of this object. */
static Prim *prim_open(JNIEnv *env, jobject self, const char *name, int decoder) {
    prim_close(env, self);
    const AVCodec *codec = decoder ? avcodec_find_decoder_by_name(name) : avcodec_find_encoder_by_name(name);
    if (!codec) return NULL;
    Prim *p = calloc(1, sizeof(Prim));
    if (!p) return NULL;
    p->is_decoder = decoder;
    p->ctx = avcodec_alloc_context3(codec);
    p->frame = av_frame_alloc();
    p->pkt = av_packet_alloc();
    if (!p->ctx || !p->frame || !p->pkt) { prim_free(p); return NULL; }
    return p;
}

static jint prim_finish_open(JNIEnv *env, jobject self, Prim *p) {
    if (avcodec_open2(p->ctx, p->ctx->codec, NULL) < 0) { prim_free(p); return CODEC_INVALID_INPUT; }
    set_prim(env, self, p);
    return CODEC_SUCCEEDED;
}

/* ---- G.723.1 ---- */
static jint g7231_open(JNIEnv *env, jobject self, jobject format, jobject data, int decoder) {
    if (!format || !data) return CODEC_INVALID_INPUT;
    if (get_int(env, format, "SampleRate") != 8000 || get_int(env, format, "Channels") != 1 || get_int(env, format, "SampleWidth") != 16)
        return CODEC_INVALID_INPUT;
    Prim *p = prim_open(env, self, "g723_1", decoder);
    if (!p) return CODEC_UNEXPECTED;
    p->ctx->sample_rate = 8000;
    p->ctx->sample_fmt = AV_SAMPLE_FMT_S16;
    av_channel_layout_default(&p->ctx->ch_layout, 1);
    p->ctx->bit_rate = get_int(env, data, "BitRate");
    return prim_finish_open(env, self, p);
}

static jint g7231_encode(JNIEnv *env, jobject self, jbyteArray frame, jobject result, jlong ts) {
    Prim *p = get_prim(env, self);
    if (!p) return CODEC_NOT_OPEN;
    if (p->is_decoder) return CODEC_NOT_SUPPORTED;
    if (!frame || !result) return CODEC_INVALID_INPUT;
    int len = (*env)->GetArrayLength(env, frame);
    jbyte *in = (*env)->GetByteArrayElements(env, frame, NULL);
    Out out = {0};
    int rc = CODEC_SUCCEEDED, pos = 0;
    while (rc == CODEC_SUCCEEDED && pos < len) {
        int take = G7231_FRAME_BYTES - p->pcm_len;
        if (take > len - pos) take = len - pos;
        memcpy(p->pcm + p->pcm_len, in + pos, take);
        p->pcm_len += take;
        pos += take;
        if (p->pcm_len < G7231_FRAME_BYTES) break;
        p->pcm_len = 0;
        AVFrame *f = p->frame;
        av_frame_unref(f);
        f->nb_samples = G7231_FRAME_SAMPLES;
        f->format = AV_SAMPLE_FMT_S16;
        f->sample_rate = 8000;
        av_channel_layout_default(&f->ch_layout, 1);
        if (av_frame_get_buffer(f, 0) < 0) { rc = CODEC_UNEXPECTED; break; }
        memcpy(f->data[0], p->pcm, G7231_FRAME_BYTES);
        if (avcodec_send_frame(p->ctx, f) < 0) { rc = CODEC_UNEXPECTED; break; }
        drain_packets(p, &out);
    }
    (*env)->ReleaseByteArrayElements(env, frame, in, JNI_ABORT);
    return finish_out(env, result, &out, rc, ts, CODEC_NEED_MORE_INPUT);
}

static jint g7231_decode(JNIEnv *env, jobject self, jbyteArray frame, jobject result, jlong ts) {
    static const int frame_sizes[4] = {24, 20, 4, 1};
    Prim *p = get_prim(env, self);
    if (!p) return CODEC_NOT_OPEN;
    if (!p->is_decoder) return CODEC_NOT_SUPPORTED;
    if (!frame || !result) return CODEC_INVALID_INPUT;
    int len = (*env)->GetArrayLength(env, frame);
    if (len <= 0) return CODEC_INVALID_INPUT;
    jbyte *in = (*env)->GetByteArrayElements(env, frame, NULL);
    Out out = {0};
    int rc = CODEC_SUCCEEDED, pos = 0;
    while (pos < len) {
        int size = frame_sizes[((uint8_t)in[pos]) & 3];
        if (pos + size > len) { rc = CODEC_INVALID_INPUT; break; }
        if (av_new_packet(p->pkt, size) < 0) { rc = CODEC_UNEXPECTED; break; }
        memcpy(p->pkt->data, in + pos, size);
        pos += size;
        int sent = avcodec_send_packet(p->ctx, p->pkt);
        av_packet_unref(p->pkt);
        if (sent < 0) { rc = CODEC_INVALID_INPUT; break; }
        while (avcodec_receive_frame(p->ctx, p->frame) == 0) {
            out_add(&out, p->frame->data[0], p->frame->nb_samples * 2);
            av_frame_unref(p->frame);
        }
    }
    (*env)->ReleaseByteArrayElements(env, frame, in, JNI_ABORT);
    return finish_out(env, result, &out, rc, ts, CODEC_INVALID_INPUT);
}

/* ---- video ---- */
static int video_size(JNIEnv *env, jobject format, Prim *p) {
    p->width = get_int(env, format, "Width");
    p->height = get_int(env, format, "Height");
    return p->width > 0 && p->height > 0 && (p->width % 2) == 0 && (p->height % 2) == 0;
}

static jint video_decoder_open(JNIEnv *env, jobject self, jobject format, jobject data, const char *name) {
    if (!format || !data) return CODEC_INVALID_INPUT;
    if (get_pixel_format(env, format) != PIXEL_RGB565) return CODEC_INVALID_INPUT;
    Prim *p = prim_open(env, self, name, 1);
    if (!p) return CODEC_UNEXPECTED;
    if (!video_size(env, format, p)) { prim_free(p); return CODEC_INVALID_INPUT; }
    if (p->ctx->codec->id == AV_CODEC_ID_VC1) {
        /* VC-1 needs its sequence header as extradata: it opens on the first packet (see video_decode). */
        set_prim(env, self, p);
        return CODEC_SUCCEEDED;
    }
    return prim_finish_open(env, self, p);
}

static jint video_decode(JNIEnv *env, jobject self, jbyteArray frame, jobject result, jlong ts) {
    Prim *p = get_prim(env, self);
    if (!p) return CODEC_NOT_OPEN;
    if (!p->is_decoder) return CODEC_NOT_SUPPORTED;
    if (!frame || !result) return CODEC_INVALID_INPUT;
    int len = (*env)->GetArrayLength(env, frame);
    if (len <= 0) return CODEC_INVALID_INPUT;
    if (av_new_packet(p->pkt, len) < 0) return CODEC_UNEXPECTED;
    (*env)->GetByteArrayRegion(env, frame, 0, len, (jbyte *)p->pkt->data);
    if (!avcodec_is_open(p->ctx)) {
        /* VC-1: the first packet starts with the sequence header and entry point. A failed open
         * clears ctx->codec, so each later packet retries with the VC-1 decoder itself. */
        av_freep(&p->ctx->extradata);
        p->ctx->extradata = av_mallocz(len + AV_INPUT_BUFFER_PADDING_SIZE);
        if (!p->ctx->extradata) { av_packet_unref(p->pkt); return CODEC_UNEXPECTED; }
        memcpy(p->ctx->extradata, p->pkt->data, len);
        p->ctx->extradata_size = len;
        if (avcodec_open2(p->ctx, avcodec_find_decoder_by_name("vc1"), NULL) < 0) { av_packet_unref(p->pkt); return CODEC_INVALID_INPUT; }
    }
    int sent = avcodec_send_packet(p->ctx, p->pkt);
    av_packet_unref(p->pkt);
    if (sent < 0) return CODEC_INVALID_INPUT;
    int rc = CODEC_NEED_MORE_INPUT;
    while (avcodec_receive_frame(p->ctx, p->frame) == 0) {
        AVFrame *f = p->frame;
        p->sws = sws_getCachedContext(p->sws, f->width, f->height, f->format,
                                      p->width, p->height, AV_PIX_FMT_RGB565LE, SWS_BILINEAR, NULL, NULL, NULL);
        int size = p->width * p->height * 2;
        uint8_t *rgb = malloc(size);
        if (!p->sws || !rgb) { free(rgb); av_frame_unref(f); return CODEC_UNEXPECTED; }
        uint8_t *dst[4] = {rgb, NULL, NULL, NULL};
        int dst_stride[4] = {p->width * 2, 0, 0, 0};
        sws_scale(p->sws, (const uint8_t *const *)f->data, f->linesize, 0, f->height, dst, dst_stride);
        rc = set_result(env, result, rgb, size, ts);
        free(rgb);
        av_frame_unref(f);
    }
    return rc;
}

static jint h263_encoder_open(JNIEnv *env, jobject self, jobject format, jobject data) {
    if (!format || !data) return CODEC_INVALID_INPUT;
    if (get_pixel_format(env, format) != PIXEL_NV21) return CODEC_INVALID_INPUT;
    Prim *p = prim_open(env, self, "h263p", 0);
    if (!p) return CODEC_UNEXPECTED;
    if (!video_size(env, format, p)) { prim_free(p); return CODEC_INVALID_INPUT; }
    int rate = get_int(env, format, "FrameRate");
    if (rate <= 0) rate = 15;
    int bitrate = get_int(env, data, "BitRate");
    int gop = get_int(env, data, "KeyFrameSpace");
    p->ctx->width = p->width;
    p->ctx->height = p->height;
    p->ctx->pix_fmt = AV_PIX_FMT_YUV420P;
    p->ctx->time_base = (AVRational){1, rate};
    p->ctx->framerate = (AVRational){rate, 1};
    p->ctx->bit_rate = bitrate > 0 ? bitrate : 256000;
    p->ctx->gop_size = gop > 0 ? gop : 12;
    p->ctx->max_b_frames = 0;
    p->sws = sws_getContext(p->width, p->height, AV_PIX_FMT_NV21, p->width, p->height, AV_PIX_FMT_YUV420P,
                            SWS_BILINEAR, NULL, NULL, NULL);
    if (!p->sws) { prim_free(p); return CODEC_UNEXPECTED; }
    return prim_finish_open(env, self, p);
}

static jint h263_encode(JNIEnv *env, jobject self, jbyteArray frame, jobject result, jlong ts) {
    Prim *p = get_prim(env, self);
    if (!p) return CODEC_NOT_OPEN;
    if (!frame || !result) return CODEC_INVALID_INPUT;
    int need = p->width * p->height * 3 / 2;
    if ((*env)->GetArrayLength(env, frame) < need) return CODEC_INVALID_INPUT;
    AVFrame *f = p->frame;
    av_frame_unref(f);
    f->format = AV_PIX_FMT_YUV420P;
    f->width = p->width;
    f->height = p->height;
    if (av_frame_get_buffer(f, 0) < 0) return CODEC_UNEXPECTED;
    jbyte *in = (*env)->GetByteArrayElements(env, frame, NULL);
    const uint8_t *src[4] = {(const uint8_t *)in, (const uint8_t *)in + p->width * p->height, NULL, NULL};
    int src_stride[4] = {p->width, p->width, 0, 0};
    sws_scale(p->sws, src, src_stride, 0, p->height, f->data, f->linesize);
    (*env)->ReleaseByteArrayElements(env, frame, in, JNI_ABORT);
    f->pts = p->next_pts++;
    if (avcodec_send_frame(p->ctx, f) < 0) return CODEC_UNEXPECTED;
    Out out = {0};
    drain_packets(p, &out);
    return finish_out(env, result, &out, CODEC_SUCCEEDED, ts, CODEC_NEED_MORE_INPUT);
}

static jint not_supported(void) { return CODEC_NOT_SUPPORTED; }

/* ---- JNI entry points ---- */
#define CODEC_CLASS(cls, openfn, encfn, decfn) \
    JNIEXPORT jint JNICALL Java_com_velmetia_primitives_codecs_##cls##_PlatformOpen(JNIEnv *env, jobject self, jobject format, jobject data) { return openfn; } \
    JNIEXPORT jint JNICALL Java_com_velmetia_primitives_codecs_##cls##_PlatformClose(JNIEnv *env, jobject self) { return prim_close(env, self); } \
    JNIEXPORT jint JNICALL Java_com_velmetia_primitives_codecs_##cls##_PlatformEncode(JNIEnv *env, jobject self, jbyteArray frame, jobject result, jlong ts) { return encfn; } \
    JNIEXPORT jint JNICALL Java_com_velmetia_primitives_codecs_##cls##_PlatformDecode(JNIEnv *env, jobject self, jbyteArray frame, jobject result, jlong ts) { return decfn; }

CODEC_CLASS(G7231AudioEncoder, g7231_open(env, self, format, data, 0), g7231_encode(env, self, frame, result, ts), not_supported())
CODEC_CLASS(G7231AudioDecoder, g7231_open(env, self, format, data, 1), not_supported(), g7231_decode(env, self, frame, result, ts))
CODEC_CLASS(H263VideoEncoder, h263_encoder_open(env, self, format, data), h263_encode(env, self, frame, result, ts), not_supported())
CODEC_CLASS(H263VideoDecoder, video_decoder_open(env, self, format, data, "h263"), not_supported(), video_decode(env, self, frame, result, ts))
CODEC_CLASS(VC1VideoDecoder, video_decoder_open(env, self, format, data, "vc1"), not_supported(), video_decode(env, self, frame, result, ts))
