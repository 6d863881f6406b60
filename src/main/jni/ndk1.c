/*
 * libndk1: the native half of Director (shared/design.md). It asks the server for the account's
 * cameras, runs a camera's LIVE, EVENT, CLI and TALK channels, records what arrives to an AVI and
 * plays such a file back. Plain C with JNI, POSIX threads and sockets.
 */
#include <jni.h>
#include <errno.h>
#include <netdb.h>
#include <pthread.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <sys/time.h>
#include <unistd.h>

enum { STATUS_INIT, STATUS_CONNECT, STATUS_CONNECTED, STATUS_STOREDATA, STATUS_LIVEVIEW,
       STATUS_INTERRUPT, STATUS_FAILURE, STATUS_CLOSED };

#define MAX_CAMERAS 64
#define LINE_MAX_LEN 1024
#define TALK_CHUNK 4096

typedef struct {
    char name[64];
    char host[128];
    int port;
    int active;
} camera_t;

/* A background thread and the socket it may be blocked on. */
typedef struct {
    pthread_t thread;
    int started;
    volatile int running;
    volatile int fd;
} worker_t;

static JavaVM *g_vm;
static jclass g_director, g_camera_class;
static jmethodID m_camera_update, m_status_update, m_event_ready, m_video_write, m_audio_write,
        m_talkback_data, m_playback_finish, m_camera_new;

static pthread_mutex_t g_lock = PTHREAD_MUTEX_INITIALIZER;
static char g_user[128], g_password[128], g_server_host[128];
static int g_server_port = 8000;
static camera_t g_cameras[MAX_CAMERAS];
static int g_camera_count;
static camera_t g_live_camera, g_event_camera;
static int g_has_camera;
static volatile int g_status = STATUS_INIT;
static volatile int g_resolution, g_resolution_changed;
static volatile int g_sd_on;
static worker_t g_searcher, g_live, g_event, g_talk, g_playback;

/* ---- JNI helpers ---- */

static JNIEnv *attach(void) {
    JNIEnv *env = NULL;
    (*g_vm)->AttachCurrentThread(g_vm, (void **) &env, NULL);
    return env;
}

static void detach(void) { (*g_vm)->DetachCurrentThread(g_vm); }

/* A Java exception in a callback is reported and cleared, so the native thread goes on. */
static void clear_exception(JNIEnv *env) {
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionDescribe(env);
        (*env)->ExceptionClear(env);
    }
}

static void call_void(JNIEnv *env, jmethodID method) {
    (*env)->CallStaticVoidMethod(env, g_director, method);
    clear_exception(env);
}

static void set_status(JNIEnv *env, int status) {
    g_status = status;
    call_void(env, m_status_update);
}

/* A Java byte[] holding a copy of data; NULL (the exception cleared) when none can be made. */
static jbyteArray new_bytes(JNIEnv *env, const unsigned char *data, int len) {
    jbyteArray array = (*env)->NewByteArray(env, len);
    if (array) (*env)->SetByteArrayRegion(env, array, 0, len, (const jbyte *) data);
    else clear_exception(env);
    return array;
}

static void deliver_video(JNIEnv *env, const unsigned char *pixels, int len, int w, int h) {
    jbyteArray array = new_bytes(env, pixels, len);
    if (!array) return;
    (*env)->CallStaticVoidMethod(env, g_director, m_video_write, array, w, h);
    clear_exception(env);
    (*env)->DeleteLocalRef(env, array);
}

static void deliver_audio(JNIEnv *env, const unsigned char *data, int len) {
    jbyteArray array = new_bytes(env, data, len);
    if (!array) return;
    (*env)->CallStaticVoidMethod(env, g_director, m_audio_write, array, len);
    clear_exception(env);
    (*env)->DeleteLocalRef(env, array);
}

static void copy_jstring(JNIEnv *env, jstring s, char *out, size_t size) {
    const char *chars = s ? (*env)->GetStringUTFChars(env, s, NULL) : NULL;
    snprintf(out, size, "%s", chars ? chars : "");
    if (chars) (*env)->ReleaseStringUTFChars(env, s, chars);
}

JNIEXPORT jint JNI_OnLoad(JavaVM *vm, void *reserved) {
    JNIEnv *env;
    (void) reserved;
    g_vm = vm;
    if ((*vm)->GetEnv(vm, (void **) &env, JNI_VERSION_1_6) != JNI_OK) return JNI_ERR;
    jclass director = (*env)->FindClass(env, "com/cyrorex/mobilecam/Director");
    jclass camera = (*env)->FindClass(env, "com/cyrorex/mobilecam/Camera");
    if (!director || !camera) return JNI_ERR;
    g_director = (*env)->NewGlobalRef(env, director);
    g_camera_class = (*env)->NewGlobalRef(env, camera);
    m_camera_update = (*env)->GetStaticMethodID(env, director, "cameraUpdate", "()V");
    m_status_update = (*env)->GetStaticMethodID(env, director, "statusUpdate", "()V");
    m_event_ready = (*env)->GetStaticMethodID(env, director, "eventReady", "(Ljava/lang/String;)V");
    m_video_write = (*env)->GetStaticMethodID(env, director, "dplayVideoWrite", "([BII)V");
    m_audio_write = (*env)->GetStaticMethodID(env, director, "dplayAudioWrite", "([BI)V");
    m_talkback_data = (*env)->GetStaticMethodID(env, director, "getTalkBackdData", "([BI)I");
    m_playback_finish = (*env)->GetStaticMethodID(env, director, "playbackFinish", "()V");
    m_camera_new = (*env)->GetMethodID(env, camera, "<init>", "(Ljava/lang/String;Ljava/lang/String;I)V");
    return JNI_VERSION_1_6;
}

/* ---- threads and sockets ---- */

static void start_worker(worker_t *w, void *(*main)(void *)) {
    w->running = 1;
    w->fd = -1;
    w->started = pthread_create(&w->thread, NULL, main, w) == 0;
    if (!w->started) w->running = 0;
}

/* Asks the thread to end, wakes it from a blocking read and waits for it. */
static void stop_worker(worker_t *w) {
    w->running = 0;
    int fd = w->fd;
    if (fd >= 0) shutdown(fd, SHUT_RDWR);
    if (w->started) pthread_join(w->thread, NULL);
    w->started = 0;
}

static void sleep_while_running(worker_t *w, int ms) {
    for (; ms > 0 && (!w || w->running); ms -= 20) usleep((ms < 20 ? ms : 20) * 1000);
}

static int connect_to(const char *host, int port) {
    struct addrinfo hints, *res, *ai;
    char port_text[16];
    int fd = -1;
    memset(&hints, 0, sizeof hints);
    hints.ai_family = AF_UNSPEC;
    hints.ai_socktype = SOCK_STREAM;
    snprintf(port_text, sizeof port_text, "%d", port);
    if (getaddrinfo(host, port_text, &hints, &res) != 0) return -1;
    for (ai = res; ai && fd < 0; ai = ai->ai_next) {
        fd = socket(ai->ai_family, ai->ai_socktype, ai->ai_protocol);
        if (fd < 0) continue;
        /* Reads wake every half second so a thread sees that it was stopped; connects and
           sends give up after three seconds. */
        struct timeval rcv = {0, 500000}, snd = {3, 0};
        setsockopt(fd, SOL_SOCKET, SO_RCVTIMEO, &rcv, sizeof rcv);
        setsockopt(fd, SOL_SOCKET, SO_SNDTIMEO, &snd, sizeof snd);
        if (connect(fd, ai->ai_addr, ai->ai_addrlen) != 0) {
            close(fd);
            fd = -1;
        }
    }
    freeaddrinfo(res);
    return fd;
}

static int send_all(int fd, const void *data, size_t len) {
    const char *p = data;
    while (len > 0) {
        ssize_t n = send(fd, p, len, MSG_NOSIGNAL);
        if (n <= 0) return -1;
        p += n;
        len -= (size_t) n;
    }
    return 0;
}

/* Reads exactly len bytes. A read time-out is waited through while the worker runs (ten times
   when there is no worker); end of stream or an error fails. */
static int read_full(int fd, void *data, size_t len, worker_t *w) {
    char *p = data;
    int idle = 0;
    while (len > 0) {
        ssize_t n = recv(fd, p, len, 0);
        if (n > 0) {
            p += n;
            len -= (size_t) n;
        } else if (n < 0 && (errno == EAGAIN || errno == EWOULDBLOCK || errno == EINTR)
                   && (w ? w->running : ++idle < 10)) {
            continue;
        } else {
            return -1;
        }
    }
    return 0;
}

/* Reads one line with its "\n"; returns its length, or -1. */
static int read_line(int fd, char *line, int size, worker_t *w) {
    int n = 0;
    while (n < size - 1) {
        if (read_full(fd, line + n, 1, w) != 0) return -1;
        if (line[n++] == '\n') break;
    }
    line[n] = '\0';
    return n;
}

static void chomp(char *line) {
    size_t n = strlen(line);
    while (n > 0 && (line[n - 1] == '\n' || line[n - 1] == '\r')) line[--n] = '\0';
}

static void close_channel(int fd, worker_t *w) {
    if (w) w->fd = -1;
    close(fd);
}

/* Opens one of a camera's channels: "<CHANNEL> <user> <password>[ <arg>]", answered OK.
   Returns the socket, or -1. */
static int open_channel(const camera_t *cam, const char *channel, const char *arg, worker_t *w) {
    char request[512], reply[LINE_MAX_LEN];
    int fd = connect_to(cam->host, cam->port);
    if (fd < 0) return -1;
    if (w) w->fd = fd;
    pthread_mutex_lock(&g_lock);
    snprintf(request, sizeof request, "%s %s %s%s%s\r\n", channel, g_user, g_password,
             arg ? " " : "", arg ? arg : "");
    pthread_mutex_unlock(&g_lock);
    int ok = send_all(fd, request, strlen(request)) == 0 && read_line(fd, reply, sizeof reply, w) > 0;
    if (ok) chomp(reply);
    if (!ok || strcmp(reply, "OK") != 0) {
        close_channel(fd, w);
        return -1;
    }
    return fd;
}

/* ---- the camera list ---- */

/* Asks the server for the list: LIST <user> <password>, then one tab-separated line a camera and
   END. Anything else (DENIED, no server) gives an empty list. */
static int fetch_cameras(camera_t *list, worker_t *w) {
    char request[512], line[LINE_MAX_LEN], host[128];
    int port, count = 0;
    pthread_mutex_lock(&g_lock);
    snprintf(host, sizeof host, "%s", g_server_host);
    port = g_server_port;
    snprintf(request, sizeof request, "LIST %s %s\r\n", g_user, g_password);
    pthread_mutex_unlock(&g_lock);
    int fd = connect_to(host, port);
    if (fd < 0) return 0;
    w->fd = fd;
    if (send_all(fd, request, strlen(request)) == 0) {
        while (read_line(fd, line, sizeof line, w) > 0) {
            chomp(line);
            if (strcmp(line, "END") == 0) break;
            char *name = strtok(line, "\t"), *cam_host = strtok(NULL, "\t");
            char *cam_port = strtok(NULL, "\t"), *active = strtok(NULL, "\t");
            if (!active || count == MAX_CAMERAS) {
                count = 0;
                break;
            }
            snprintf(list[count].name, sizeof list[count].name, "%s", name);
            snprintf(list[count].host, sizeof list[count].host, "%s", cam_host);
            list[count].port = atoi(cam_port);
            list[count].active = atoi(active);
            count++;
        }
    }
    close_channel(fd, w);
    return count;
}

static void *searcher_main(void *arg) {
    worker_t *w = arg;
    JNIEnv *env = attach();
    while (w->running) {
        camera_t list[MAX_CAMERAS];
        memset(list, 0, sizeof list);
        int count = fetch_cameras(list, w);
        pthread_mutex_lock(&g_lock);
        int changed = count != g_camera_count || memcmp(list, g_cameras, sizeof list) != 0;
        if (changed) {
            memcpy(g_cameras, list, sizeof list);
            g_camera_count = count;
        }
        pthread_mutex_unlock(&g_lock);
        if (changed && w->running) call_void(env, m_camera_update);
        sleep_while_running(w, 1000);
    }
    detach();
    return NULL;
}

/* ---- AVI recording ---- */

#define AVI_HEADER_SIZE 338 /* RIFF, hdrl and the movi LIST header */
#define AVI_MOVI_FOURCC 334 /* idx1 offsets count from the 'movi' fourcc */

typedef struct {
    uint32_t fourcc, offset, size;
} index_entry_t;

static pthread_mutex_t g_rec_lock = PTHREAD_MUTEX_INITIALIZER;
static FILE *g_rec_file;
static volatile int g_recording;
static int g_rec_width, g_rec_height;
static uint32_t g_rec_frames, g_rec_audio_bytes, g_rec_movi_bytes;
static index_entry_t *g_rec_index;
static uint32_t g_rec_index_count, g_rec_index_capacity;
static struct timeval g_rec_start;

static unsigned char *put32(unsigned char *p, uint32_t v) {
    p[0] = v & 0xff; p[1] = (v >> 8) & 0xff; p[2] = (v >> 16) & 0xff; p[3] = v >> 24;
    return p + 4;
}

static unsigned char *put16(unsigned char *p, uint32_t v) {
    p[0] = v & 0xff; p[1] = (v >> 8) & 0xff;
    return p + 2;
}

static unsigned char *put4cc(unsigned char *p, const char *fourcc) {
    memcpy(p, fourcc, 4);
    return p + 4;
}

static uint32_t get32(const unsigned char *p) {
    return p[0] | (p[1] << 8) | (p[2] << 16) | ((uint32_t) p[3] << 24);
}

static const char *FOURCC_VIDEO = "00db", *FOURCC_AUDIO = "01wb";

/* The header, written when the file is finished and its sizes and rate are known. */
static void build_avi_header(unsigned char *h, uint32_t file_size, uint32_t us_per_frame) {
    uint32_t w = g_rec_width, hgt = g_rec_height, frame_bytes = w * hgt * 2;
    unsigned char *p = h;
    p = put4cc(p, "RIFF"); p = put32(p, file_size - 8); p = put4cc(p, "AVI ");
    p = put4cc(p, "LIST"); p = put32(p, 306); p = put4cc(p, "hdrl");
    p = put4cc(p, "avih"); p = put32(p, 56);
    p = put32(p, us_per_frame);
    p = put32(p, us_per_frame ? (uint32_t) ((uint64_t) frame_bytes * 1000000 / us_per_frame) + 16000 : 0);
    p = put32(p, 0); p = put32(p, 0x10 /* AVIF_HASINDEX */);
    p = put32(p, g_rec_frames); p = put32(p, 0); p = put32(p, 2); p = put32(p, frame_bytes);
    p = put32(p, w); p = put32(p, hgt);
    memset(p, 0, 16); p += 16;
    /* video stream: 16-bit RGB_565, top-down */
    p = put4cc(p, "LIST"); p = put32(p, 128); p = put4cc(p, "strl");
    p = put4cc(p, "strh"); p = put32(p, 56);
    p = put4cc(p, "vids"); p = put32(p, 0); p = put32(p, 0); p = put16(p, 0); p = put16(p, 0);
    p = put32(p, 0); p = put32(p, us_per_frame); p = put32(p, 1000000); p = put32(p, 0);
    p = put32(p, g_rec_frames); p = put32(p, frame_bytes); p = put32(p, 0xffffffff); p = put32(p, 0);
    p = put16(p, 0); p = put16(p, 0); p = put16(p, w); p = put16(p, hgt);
    p = put4cc(p, "strf"); p = put32(p, 52);
    p = put32(p, 40); p = put32(p, w); p = put32(p, (uint32_t) -(int32_t) hgt); p = put16(p, 1);
    p = put16(p, 16); p = put32(p, 3 /* BI_BITFIELDS */); p = put32(p, frame_bytes);
    p = put32(p, 0); p = put32(p, 0); p = put32(p, 0); p = put32(p, 0);
    p = put32(p, 0xF800); p = put32(p, 0x07E0); p = put32(p, 0x001F);
    /* audio stream: 8 kHz mono 16-bit PCM */
    p = put4cc(p, "LIST"); p = put32(p, 94); p = put4cc(p, "strl");
    p = put4cc(p, "strh"); p = put32(p, 56);
    p = put4cc(p, "auds"); p = put32(p, 0); p = put32(p, 0); p = put16(p, 0); p = put16(p, 0);
    p = put32(p, 0); p = put32(p, 2); p = put32(p, 16000); p = put32(p, 0);
    p = put32(p, g_rec_audio_bytes / 2); p = put32(p, 16000); p = put32(p, 0xffffffff); p = put32(p, 2);
    memset(p, 0, 8); p += 8;
    p = put4cc(p, "strf"); p = put32(p, 18);
    p = put16(p, 1); p = put16(p, 1); p = put32(p, 8000); p = put32(p, 16000); p = put16(p, 2);
    p = put16(p, 16); p = put16(p, 0);
    p = put4cc(p, "LIST"); p = put32(p, 4 + g_rec_movi_bytes); put4cc(p, "movi");
}

/* Appends one chunk to movi and to the index. Called with g_rec_lock held. */
static void write_chunk(const char *fourcc, const unsigned char *data, uint32_t len) {
    unsigned char head[8], pad = 0;
    if (g_rec_index_count == g_rec_index_capacity) {
        uint32_t capacity = g_rec_index_capacity ? g_rec_index_capacity * 2 : 256;
        index_entry_t *grown = realloc(g_rec_index, capacity * sizeof *grown);
        if (!grown) return;
        g_rec_index = grown;
        g_rec_index_capacity = capacity;
    }
    index_entry_t *e = &g_rec_index[g_rec_index_count++];
    memcpy(&e->fourcc, fourcc, 4);
    e->offset = AVI_HEADER_SIZE + g_rec_movi_bytes - AVI_MOVI_FOURCC;
    e->size = len;
    put32(put4cc(head, fourcc), len);
    fwrite(head, 1, 8, g_rec_file);
    fwrite(data, 1, len, g_rec_file);
    if (len & 1) fwrite(&pad, 1, 1, g_rec_file);
    g_rec_movi_bytes += 8 + len + (len & 1);
}

/* Writes idx1 and the header and closes the file. Called with g_rec_lock held. */
static void finish_recording(void) {
    unsigned char header[AVI_HEADER_SIZE], entry[16];
    struct timeval now;
    g_recording = 0;
    if (!g_rec_file) return;
    gettimeofday(&now, NULL);
    uint64_t elapsed_us = (uint64_t) (now.tv_sec - g_rec_start.tv_sec) * 1000000
                          + now.tv_usec - g_rec_start.tv_usec;
    uint32_t us_per_frame = g_rec_frames ? (uint32_t) (elapsed_us / g_rec_frames) : 1000000;
    if (us_per_frame == 0) us_per_frame = 1;
    put32(put4cc(entry, "idx1"), g_rec_index_count * 16);
    fwrite(entry, 1, 8, g_rec_file);
    for (uint32_t i = 0; i < g_rec_index_count; i++) {
        unsigned char *p = entry;
        memcpy(p, &g_rec_index[i].fourcc, 4);
        p = put32(p + 4, 0x10 /* AVIIF_KEYFRAME */);
        p = put32(p, g_rec_index[i].offset);
        put32(p, g_rec_index[i].size);
        fwrite(entry, 1, 16, g_rec_file);
    }
    uint32_t file_size = AVI_HEADER_SIZE + g_rec_movi_bytes + 8 + g_rec_index_count * 16;
    build_avi_header(header, file_size, us_per_frame);
    fseek(g_rec_file, 0, SEEK_SET);
    fwrite(header, 1, sizeof header, g_rec_file);
    fclose(g_rec_file);
    g_rec_file = NULL;
    free(g_rec_index);
    g_rec_index = NULL;
    g_rec_index_count = g_rec_index_capacity = 0;
}

/* Frames of another size than the first are left out: an AVI stream has one frame size. */
static void record_frame(const unsigned char *pixels, int w, int h) {
    pthread_mutex_lock(&g_rec_lock);
    if (g_recording && g_rec_file) {
        if (g_rec_frames == 0) {
            g_rec_width = w;
            g_rec_height = h;
        }
        if (w == g_rec_width && h == g_rec_height) {
            write_chunk(FOURCC_VIDEO, pixels, (uint32_t) w * h * 2);
            g_rec_frames++;
        }
    }
    pthread_mutex_unlock(&g_rec_lock);
}

static void record_audio(const unsigned char *data, int len) {
    pthread_mutex_lock(&g_rec_lock);
    if (g_recording && g_rec_file) {
        write_chunk(FOURCC_AUDIO, data, len);
        g_rec_audio_bytes += len;
    }
    pthread_mutex_unlock(&g_rec_lock);
}

/* ---- the live view ---- */

/* One packet: a kind byte ('V' or 'A'), a big-endian 4-byte length, the payload. */
static unsigned char *read_packet(int fd, char *kind, uint32_t *len, worker_t *w) {
    unsigned char head[5];
    if (read_full(fd, head, 5, w) != 0) return NULL;
    *kind = (char) head[0];
    *len = ((uint32_t) head[1] << 24) | (head[2] << 16) | (head[3] << 8) | head[4];
    unsigned char *payload = malloc(*len ? *len : 1);
    if (payload && read_full(fd, payload, *len, w) != 0) {
        free(payload);
        return NULL;
    }
    return payload;
}

static void *live_main(void *arg) {
    worker_t *w = arg;
    JNIEnv *env = attach();
    int was_connected = 0;
    while (w->running) {
        char resolution[16];
        g_resolution_changed = 0;
        snprintf(resolution, sizeof resolution, "%d", g_resolution);
        if (!was_connected) set_status(env, STATUS_CONNECT);
        int fd = open_channel(&g_live_camera, "LIVE", resolution, w);
        if (fd < 0) {
            if (!was_connected) {
                if (w->running) set_status(env, STATUS_FAILURE);
                break;
            }
            if (w->running && g_status != STATUS_INTERRUPT) set_status(env, STATUS_INTERRUPT);
            sleep_while_running(w, 1000);
            continue;
        }
        was_connected = 1;
        set_status(env, STATUS_CONNECTED);
        set_status(env, STATUS_STOREDATA);
        int first_frame = 1;
        while (w->running && !g_resolution_changed) {
            char kind;
            uint32_t len;
            unsigned char *payload = read_packet(fd, &kind, &len, w);
            if (!payload) break;
            if (kind == 'V' && len >= 4) {
                int width = (payload[0] << 8) | payload[1], height = (payload[2] << 8) | payload[3];
                if (len - 4 >= (uint32_t) width * height * 2) {
                    if (first_frame) {
                        first_frame = 0;
                        set_status(env, STATUS_LIVEVIEW);
                    }
                    record_frame(payload + 4, width, height);
                    deliver_video(env, payload + 4, width * height * 2, width, height);
                }
            } else if (kind == 'A') {
                record_audio(payload, len);
                deliver_audio(env, payload, len);
            }
            free(payload);
        }
        close_channel(fd, w);
        if (w->running && !g_resolution_changed) {
            set_status(env, STATUS_INTERRUPT);
            sleep_while_running(w, 1000);
        }
    }
    detach();
    return NULL;
}

static void *event_main(void *arg) {
    worker_t *w = arg;
    JNIEnv *env = attach();
    char line[LINE_MAX_LEN];
    int fd = open_channel(&g_event_camera, "EVENT", NULL, w);
    if (fd >= 0) {
        while (w->running && read_line(fd, line, sizeof line, w) > 0) {
            jstring event = (*env)->NewStringUTF(env, line);
            (*env)->CallStaticVoidMethod(env, g_director, m_event_ready, event);
            clear_exception(env);
            (*env)->DeleteLocalRef(env, event);
        }
        close_channel(fd, w);
    }
    detach();
    return NULL;
}

/* Sends what Director.getTalkBackdData returns on the TALK channel while started. */
static void *talk_main(void *arg) {
    worker_t *w = arg;
    JNIEnv *env = attach();
    jbyteArray buffer = (*env)->NewByteArray(env, TALK_CHUNK);
    jbyte data[TALK_CHUNK];
    int fd = buffer ? open_channel(&g_live_camera, "TALK", NULL, w) : -1;
    if (fd >= 0) {
        while (w->running) {
            jint n = (*env)->CallStaticIntMethod(env, g_director, m_talkback_data, buffer, TALK_CHUNK);
            clear_exception(env);
            if (n > TALK_CHUNK) n = TALK_CHUNK;
            if (n > 0) {
                (*env)->GetByteArrayRegion(env, buffer, 0, n, data);
                if (send_all(fd, data, n) != 0) break;
            }
            usleep(20000);
        }
        close_channel(fd, w);
    }
    if (buffer) (*env)->DeleteLocalRef(env, buffer);
    detach();
    return NULL;
}

/* ---- playback ---- */

static char g_playback_path[1024];
static int g_playback_valid, g_playback_width, g_playback_height;
static uint32_t g_playback_us_per_frame;
static long g_playback_movi_start, g_playback_movi_end;
static volatile int g_playback_playing;

/* Walks the RIFF chunks for the frame period, the video format and movi. Accepts only what
   this library writes: 16-bit RGB_565 (BI_BITFIELDS) frames. */
static int parse_avi(FILE *f) {
    unsigned char c[12], d[64];
    int is_video = 0, bit_count = 0, compression = 0;
    g_playback_width = g_playback_height = 0;
    g_playback_movi_start = 0;
    if (fread(c, 1, 12, f) != 12 || memcmp(c, "RIFF", 4) != 0 || memcmp(c + 8, "AVI ", 4) != 0)
        return 0;
    for (;;) {
        long pos = ftell(f);
        if (fread(c, 1, 8, f) != 8) break;
        uint32_t size = get32(c + 4);
        if (memcmp(c, "LIST", 4) == 0) {
            if (fread(c + 8, 1, 4, f) != 4) break;
            if (memcmp(c + 8, "movi", 4) == 0) {
                g_playback_movi_start = pos + 12;
                g_playback_movi_end = pos + 8 + size;
                break;
            }
            if (memcmp(c + 8, "hdrl", 4) == 0 || memcmp(c + 8, "strl", 4) == 0) continue;
        } else {
            size_t n = size < sizeof d ? size : sizeof d;
            if (fread(d, 1, n, f) != n) break;
            if (memcmp(c, "avih", 4) == 0 && n >= 4) g_playback_us_per_frame = get32(d);
            if (memcmp(c, "strh", 4) == 0 && n >= 4) is_video = memcmp(d, "vids", 4) == 0;
            if (memcmp(c, "strf", 4) == 0 && is_video && n >= 20) {
                g_playback_width = (int) get32(d + 4);
                g_playback_height = abs((int32_t) get32(d + 8));
                bit_count = d[14] | (d[15] << 8);
                compression = (int) get32(d + 16);
            }
        }
        if (fseek(f, pos + 8 + size + (size & 1), SEEK_SET) != 0) break;
    }
    return g_playback_movi_start > 0 && g_playback_width > 0 && g_playback_height > 0
           && bit_count == 16 && compression == 3;
}

static void *playback_main(void *arg) {
    worker_t *w = arg;
    JNIEnv *env = attach();
    FILE *f = fopen(g_playback_path, "rb");
    uint32_t frame_bytes = (uint32_t) g_playback_width * g_playback_height * 2;
    if (f && fseek(f, g_playback_movi_start, SEEK_SET) == 0) {
        unsigned char head[8];
        long pos = g_playback_movi_start;
        while (w->running && pos + 8 <= g_playback_movi_end && fread(head, 1, 8, f) == 8) {
            uint32_t size = get32(head + 4);
            int video = memcmp(head, FOURCC_VIDEO, 4) == 0 && size == frame_bytes;
            int audio = memcmp(head, FOURCC_AUDIO, 4) == 0;
            unsigned char *data = (video || audio) ? malloc(size ? size : 1) : NULL;
            if (data && fread(data, 1, size, f) == size) {
                if (video) {
                    deliver_video(env, data, size, g_playback_width, g_playback_height);
                    sleep_while_running(w, g_playback_us_per_frame / 1000);
                } else {
                    deliver_audio(env, data, size);
                }
            }
            free(data);
            pos += 8 + size + (size & 1);
            if (fseek(f, pos, SEEK_SET) != 0) break;
        }
    }
    if (f) fclose(f);
    g_playback_playing = 0;
    if (w->running) call_void(env, m_playback_finish);
    detach();
    return NULL;
}

/* ---- the natives ---- */

/* Copies the listed camera at index into out; 0 when there is none. */
static int camera_at(int index, camera_t *out) {
    pthread_mutex_lock(&g_lock);
    int exists = index >= 0 && index < g_camera_count;
    if (exists) *out = g_cameras[index];
    pthread_mutex_unlock(&g_lock);
    return exists;
}

#define NATIVE(type, name) JNIEXPORT type JNICALL Java_com_cyrorex_mobilecam_Director_##name

static void close_camera(void) {
    stop_worker(&g_live);
    stop_worker(&g_event);
    stop_worker(&g_talk);
    pthread_mutex_lock(&g_rec_lock);
    finish_recording();
    pthread_mutex_unlock(&g_rec_lock);
    g_has_camera = 0;
}

NATIVE(void, init)(JNIEnv *env, jobject self) {
    (void) env; (void) self;
    stop_worker(&g_searcher);
    stop_worker(&g_playback);
    close_camera();
    pthread_mutex_lock(&g_lock);
    g_user[0] = g_password[0] = g_server_host[0] = '\0';
    g_server_port = 8000;
    g_camera_count = 0;
    memset(g_cameras, 0, sizeof g_cameras);
    pthread_mutex_unlock(&g_lock);
    g_resolution = g_resolution_changed = g_sd_on = 0;
    g_playback_valid = g_playback_playing = 0;
    g_status = STATUS_INIT;
}

NATIVE(void, setUser)(JNIEnv *env, jobject self, jstring user) {
    (void) self;
    pthread_mutex_lock(&g_lock);
    copy_jstring(env, user, g_user, sizeof g_user);
    pthread_mutex_unlock(&g_lock);
}

NATIVE(void, setPassword)(JNIEnv *env, jobject self, jstring password) {
    (void) self;
    pthread_mutex_lock(&g_lock);
    copy_jstring(env, password, g_password, sizeof g_password);
    pthread_mutex_unlock(&g_lock);
}

/* "host[:port]"; port 8000 when none is given. */
NATIVE(void, setServer)(JNIEnv *env, jobject self, jstring server) {
    (void) self;
    pthread_mutex_lock(&g_lock);
    copy_jstring(env, server, g_server_host, sizeof g_server_host);
    char *colon = strchr(g_server_host, ':');
    g_server_port = colon ? atoi(colon + 1) : 8000;
    if (colon) *colon = '\0';
    pthread_mutex_unlock(&g_lock);
}

NATIVE(void, startSearcher)(JNIEnv *env, jobject self) {
    (void) env; (void) self;
    stop_worker(&g_searcher);
    start_worker(&g_searcher, searcher_main);
}

NATIVE(void, stopSearcher)(JNIEnv *env, jobject self) {
    (void) env; (void) self;
    stop_worker(&g_searcher);
}

NATIVE(jint, getCameraCount)(JNIEnv *env, jobject self) {
    (void) env; (void) self;
    return g_camera_count;
}

NATIVE(jobject, getCameraAt)(JNIEnv *env, jobject self, jint index) {
    camera_t cam;
    (void) self;
    if (!camera_at(index, &cam)) return NULL;
    jstring name = (*env)->NewStringUTF(env, cam.name), host = (*env)->NewStringUTF(env, cam.host);
    return (*env)->NewObject(env, g_camera_class, m_camera_new, name, host, cam.active);
}

NATIVE(jboolean, isCameraEnable)(JNIEnv *env, jobject self, jint index) {
    camera_t cam;
    (void) env; (void) self;
    return camera_at(index, &cam) && cam.active > 0 ? JNI_TRUE : JNI_FALSE;
}

NATIVE(void, connectServerAt)(JNIEnv *env, jobject self, jint index) {
    (void) self;
    stop_worker(&g_live);
    g_has_camera = camera_at(index, &g_live_camera);
    if (g_has_camera) start_worker(&g_live, live_main);
    else set_status(env, STATUS_FAILURE);
}

NATIVE(void, setResolution)(JNIEnv *env, jobject self, jint index) {
    (void) env; (void) self;
    int previous = g_resolution;
    g_resolution = index;
    if (index != previous) g_resolution_changed = 1;
}

NATIVE(jint, getCameraStatus)(JNIEnv *env, jobject self) {
    (void) env; (void) self;
    return g_status;
}

NATIVE(void, startEventChannel)(JNIEnv *env, jobject self, jint index) {
    (void) env; (void) self;
    stop_worker(&g_event);
    if (camera_at(index, &g_event_camera)) start_worker(&g_event, event_main);
}

/* Sends cmd (up to its NUL) on the CLI channel and copies the reply line, at most len bytes,
   into reply. Returns its length; 0 or less without a camera or on failure. */
NATIVE(jint, executeCliChannel)(JNIEnv *env, jobject self, jbyteArray cmd, jbyteArray reply, jint len) {
    char command[LINE_MAX_LEN], answer[LINE_MAX_LEN];
    (void) self;
    if (!g_has_camera) return 0;
    jsize cmd_len = (*env)->GetArrayLength(env, cmd);
    if (cmd_len > (jsize) sizeof command - 1) cmd_len = sizeof command - 1;
    (*env)->GetByteArrayRegion(env, cmd, 0, cmd_len, (jbyte *) command);
    command[cmd_len] = '\0';
    int fd = open_channel(&g_live_camera, "CLI", NULL, NULL);
    if (fd < 0) return -1;
    int n = -1;
    if (send_all(fd, command, strlen(command)) == 0) n = read_line(fd, answer, sizeof answer, NULL);
    close(fd);
    if (n <= 0) return -1;
    if (n > len) n = len;
    (*env)->SetByteArrayRegion(env, reply, 0, n, (const jbyte *) answer);
    return n;
}

NATIVE(void, closeCam)(JNIEnv *env, jobject self) {
    (void) self;
    close_camera();
    set_status(env, STATUS_CLOSED);
}

NATIVE(jboolean, setRecordFile)(JNIEnv *env, jobject self, jstring path) {
    char file_path[1024];
    unsigned char zeros[AVI_HEADER_SIZE] = {0};
    (void) self;
    copy_jstring(env, path, file_path, sizeof file_path);
    pthread_mutex_lock(&g_rec_lock);
    finish_recording();
    g_rec_file = fopen(file_path, "wb");
    if (g_rec_file) {
        fwrite(zeros, 1, sizeof zeros, g_rec_file);
        g_rec_width = g_rec_height = 0;
        g_rec_frames = g_rec_audio_bytes = g_rec_movi_bytes = 0;
    }
    pthread_mutex_unlock(&g_rec_lock);
    return g_rec_file ? JNI_TRUE : JNI_FALSE;
}

NATIVE(void, setIsRecording)(JNIEnv *env, jobject self, jboolean on) {
    (void) env; (void) self;
    pthread_mutex_lock(&g_rec_lock);
    if (on && g_rec_file) {
        gettimeofday(&g_rec_start, NULL);
        g_recording = 1;
    } else if (!on) {
        finish_recording();
    }
    pthread_mutex_unlock(&g_rec_lock);
}

NATIVE(jboolean, isRecording)(JNIEnv *env, jobject self) {
    (void) env; (void) self;
    return g_recording ? JNI_TRUE : JNI_FALSE;
}

NATIVE(jboolean, setPlaybackFilepath)(JNIEnv *env, jobject self, jstring path) {
    (void) self;
    copy_jstring(env, path, g_playback_path, sizeof g_playback_path);
    FILE *f = fopen(g_playback_path, "rb");
    g_playback_valid = f && parse_avi(f);
    if (f) fclose(f);
    return g_playback_valid ? JNI_TRUE : JNI_FALSE;
}

NATIVE(void, startPlayback)(JNIEnv *env, jobject self) {
    (void) env; (void) self;
    stop_worker(&g_playback);
    if (!g_playback_valid) return;
    g_playback_playing = 1;
    start_worker(&g_playback, playback_main);
    if (!g_playback.started) g_playback_playing = 0;
}

NATIVE(jboolean, isPlaybackPlaying)(JNIEnv *env, jobject self) {
    (void) env; (void) self;
    return g_playback_playing ? JNI_TRUE : JNI_FALSE;
}

NATIVE(void, closePlayback)(JNIEnv *env, jobject self) {
    (void) env; (void) self;
    stop_worker(&g_playback);
    g_playback_playing = 0;
}

NATIVE(void, startTalkBack)(JNIEnv *env, jobject self) {
    (void) env; (void) self;
    stop_worker(&g_talk);
    if (g_has_camera) start_worker(&g_talk, talk_main);
}

NATIVE(void, stopTalkBack)(JNIEnv *env, jobject self) {
    (void) env; (void) self;
    stop_worker(&g_talk);
}

NATIVE(jboolean, isSDRecOn)(JNIEnv *env, jobject self) {
    (void) env; (void) self;
    return g_sd_on ? JNI_TRUE : JNI_FALSE;
}

NATIVE(jboolean, setSDRecOn)(JNIEnv *env, jobject self, jboolean on) {
    (void) env; (void) self;
    g_sd_on = on;
    return JNI_TRUE;
}
