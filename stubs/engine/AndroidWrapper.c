/*
 * Stand-in for libAndroidWrapper, the vendor's native SIP/media engine. It was written for this
 * project and is NOT the real engine: there is no SIP, no network media and no codec here. It
 * answers the app's 76 natives (EngineInterface, VideoInterface, AppShareInterface,
 * dAudioPlayCallBack, dAudioRecordCallback) the way the engine and a remote party would, so that
 * the app's own code can run each job on a plain JVM (Robolectric):
 *  - sign-in, sign-out, presence, contacts and IM are reported through EngineCB.Callback with the
 *    XML messages that UnrollXml reads (no whitespace, children in the order it expects);
 *  - calls, video, conferences and app share are answered by the remote party; what the remote
 *    party does on its own is played through the control class com.gartero.stub.RemoteParty
 *    (stubs/java), whose static natives live at the end of this file;
 *  - audio handed to recordCallback comes back through playCallback (loopback), camera frames
 *    handed to sendCapturedFrame come back through VideoCB.ProcessFrame/ProcessConfFrame, and the
 *    remote screen of an app share is drawn through AppShareCB.
 *
 * Threading: no native threads. Every report is made synchronously, from inside the native call
 * that causes it, through EngineCB.Callback, which only posts to the main Handler; so delivery
 * waits for the main looper and its order is deterministic. Up-calls use the objects Java handed
 * to Init/SetInterfaceObjects (global refs, method ids taken from the objects' own classes), never
 * FindClass on app classes. The only state shared with other Java threads (audio ring, video echo
 * state) is guarded by one mutex, which is never held while calling into Java.
 *
 * Settings: the web-service base URL comes from the Java system property gartero.ws.url, else the
 * environment variable GARTERO_WS_URL, else http://127.0.0.1:8080/ws/.
 */
#include <jni.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <strings.h>
#include <time.h>
#include <unistd.h>
#include <sys/socket.h>
#include <netinet/in.h>
#include <arpa/inet.h>
#include <netdb.h>
#include <ifaddrs.h>

#define ENGINE_VERSION "1.0-standin"
#define DEFAULT_WS_URL "http://127.0.0.1:8080/ws/"
#define MASTER_FILE "engine_master.xml"
#define USER_FILE "engine_user.xml"

/* ------------------------------------------------------------------ strings */

typedef struct { char *p; size_t n, cap; } sb_t;

static void sb_addn(sb_t *b, const char *s, size_t n)
{
    if (b->n + n + 1 > b->cap) {
        size_t cap = b->cap ? b->cap : 256;
        while (cap < b->n + n + 1) cap *= 2;
        b->p = realloc(b->p, cap);
        b->cap = cap;
    }
    memcpy(b->p + b->n, s, n);
    b->n += n;
    b->p[b->n] = 0;
}

static void sb_add(sb_t *b, const char *s) { sb_addn(b, s, strlen(s)); }

static void sb_esc(sb_t *b, const char *s)
{
    for (; *s; s++) {
        switch (*s) {
        case '&': sb_add(b, "&amp;"); break;
        case '<': sb_add(b, "&lt;"); break;
        case '>': sb_add(b, "&gt;"); break;
        case '"': sb_add(b, "&quot;"); break;
        case '\'': sb_add(b, "&apos;"); break;
        default: sb_addn(b, s, 1);
        }
    }
}

/* <tag>escaped value</tag> */
static void sb_tag(sb_t *b, const char *tag, const char *val)
{
    sb_add(b, "<"); sb_add(b, tag); sb_add(b, ">");
    sb_esc(b, val ? val : "");
    sb_add(b, "</"); sb_add(b, tag); sb_add(b, ">");
}

static void sb_tagi(sb_t *b, const char *tag, long v)
{
    char num[32];
    snprintf(num, sizeof num, "%ld", v);
    sb_tag(b, tag, num);
}

static char *xstrdup(const char *s) { return strdup(s ? s : ""); }

static void setstr(char **dst, const char *s)
{
    free(*dst);
    *dst = xstrdup(s);
}

static void cpy(char *dst, size_t n, const char *s)
{
    snprintf(dst, n, "%s", s ? s : "");
}

static char *unescape(const char *s)
{
    static const char *ent[] = { "&amp;", "&", "&lt;", "<", "&gt;", ">", "&quot;", "\"", "&apos;", "'" };
    sb_t b = { 0 };
    sb_add(&b, "");
    while (*s) {
        int done = 0;
        for (int i = 0; i < 10 && *s == '&'; i += 2) {
            size_t l = strlen(ent[i]);
            if (strncmp(s, ent[i], l) == 0) { sb_add(&b, ent[i + 1]); s += l; done = 1; break; }
        }
        if (!done) sb_addn(&b, s++, 1);
    }
    return b.p;
}

/* Text of the first <tag>…</tag> (or "" for <tag/>) in [s, e); NULL if absent. Lenient: the
   strings Java sends are not escaped, so the value is whatever lies up to the closing tag. */
static char *tag_text(const char *s, const char *e, const char *tag)
{
    size_t tl = strlen(tag);
    if (!e) e = s + strlen(s);
    for (const char *p = s; p && p < e; p++) {
        p = memchr(p, '<', e - p);
        if (!p) return NULL;
        if ((size_t)(e - p) > tl + 1 && strncmp(p + 1, tag, tl) == 0) {
            const char *q = p + 1 + tl;
            if (*q == '/' && q[1] == '>') return xstrdup("");
            if (*q == '>') {
                char close[160];
                snprintf(close, sizeof close, "</%s>", tag);
                const char *c = strstr(q + 1, close);
                if (!c || c > e) c = e;
                char *r = malloc(c - q);
                memcpy(r, q + 1, c - q - 1);
                r[c - q - 1] = 0;
                return r;
            }
        }
    }
    return NULL;
}

/* Range of the content of <tag>…</tag> in xml. */
static int section(const char *xml, const char *tag, const char **s, const char **e)
{
    char open[64], close[64];
    snprintf(open, sizeof open, "<%s>", tag);
    snprintf(close, sizeof close, "</%s>", tag);
    const char *a = strstr(xml, open);
    if (!a) return 0;
    a += strlen(open);
    const char *b = strstr(a, close);
    *s = a;
    *e = b ? b : a + strlen(a);
    return 1;
}

static char *b64(const unsigned char *d, size_t n)
{
    static const char t[] = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";
    char *o = malloc(4 * ((n + 2) / 3) + 1), *q = o;
    for (size_t i = 0; i < n; i += 3) {
        unsigned v = d[i] << 16 | (i + 1 < n ? d[i + 1] << 8 : 0) | (i + 2 < n ? d[i + 2] : 0);
        *q++ = t[v >> 18 & 63];
        *q++ = t[v >> 12 & 63];
        *q++ = i + 1 < n ? t[v >> 6 & 63] : '=';
        *q++ = i + 2 < n ? t[v & 63] : '=';
    }
    *q = 0;
    return o;
}

/* ------------------------------------------------------------------ Java glue */

static char *jstr(JNIEnv *env, jstring s)
{
    if (!s) return xstrdup("");
    const char *c = (*env)->GetStringUTFChars(env, s, NULL);
    char *r = xstrdup(c);
    (*env)->ReleaseStringUTFChars(env, s, c);
    return r;
}

/* An exception thrown by an up-call is printed and cleared, so the native call goes on. */
static void check(JNIEnv *env)
{
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionDescribe(env);
        (*env)->ExceptionClear(env);
    }
}

static jmethodID mid(JNIEnv *env, jobject o, const char *name, const char *sig)
{
    if (!o) return NULL;
    jclass c = (*env)->GetObjectClass(env, o);
    jmethodID m = (*env)->GetMethodID(env, c, name, sig);
    if (!m) (*env)->ExceptionClear(env);
    (*env)->DeleteLocalRef(env, c);
    return m;
}

static jobject g_cb, g_rec, g_play, g_vcb, g_ascb, g_inbmp;
static jmethodID m_cb;
static jmethodID m_recOpen, m_recStart, m_recStop, m_playOpen, m_playStart, m_playStop;
static jmethodID m_vGetCameraInfo, m_vStartCamera, m_vStopCamera, m_vCreateDisplay, m_vProcessFrame,
    m_vProcessConfFrame;
static jmethodID m_asCreateDisplay, m_asEndDts, m_asDrawRect, m_asRefreshRect;

static void dropref(JNIEnv *env, jobject *o)
{
    if (*o) (*env)->DeleteGlobalRef(env, *o);
    *o = NULL;
}

static jobject keep(JNIEnv *env, jobject o) { return o ? (*env)->NewGlobalRef(env, o) : NULL; }

static void call0(JNIEnv *env, jobject o, jmethodID m)
{
    if (o && m) { (*env)->CallVoidMethod(env, o, m); check(env); }
}

/* Posts one engine message: <m><type>N</type>body</m>. */
static void post(JNIEnv *env, int type, const char *body)
{
    if (!g_cb || !m_cb) return;
    sb_t b = { 0 };
    char head[48];
    snprintf(head, sizeof head, "<m><type>%d</type>", type);
    sb_add(&b, head);
    sb_add(&b, body ? body : "");
    sb_add(&b, "</m>");
    jstring s = (*env)->NewStringUTF(env, b.p);
    (*env)->CallVoidMethod(env, g_cb, m_cb, s);
    check(env);
    (*env)->DeleteLocalRef(env, s);
    free(b.p);
}

/* ------------------------------------------------------------------ state */

static pthread_mutex_t g_mu = PTHREAD_MUTEX_INITIALIZER;

static const char *SIP_KEYS[] = { "Domain", "ProxyAddress", "ProxyPort", "OutboundAddress", "OutboundPort",
    "DisplayName", "Username", "AuthUsername", "Password", "ConnectionType", "RegisterExpireValue", "Voicemail" };
static const char *P2P_KEYS[] = { "Stun", "Link", "LocalIp", "LocalPort", "PublicIp", "PublicPort", "Nat",
    "TunnelIp", "TunnelPort", "RtspIp", "RtspPort" };
static const char *SYS_KEYS[] = { "Login", "Password" };
static const char *NAT_NAMES[] = { "StunTypeUnknown", "StunTypeOpen", "StunTypeConeNat", "StunTypeRestrictedNat",
    "StunTypePortRestrictedNat", "StunTypeSymNat", "StunTypeSymFirewall", "StunTypeBlocked", "StunTypeFailure" };
enum { NSIP = 12, NP2P = 11, NSYS = 2 };
enum { P_STUN, P_LINK, P_LOCALIP, P_LOCALPORT, P_PUBLICIP, P_PUBLICPORT, P_NAT };

static char *g_sip[NSIP], *g_p2p[NP2P], *g_sys[NSYS];
static char *g_user_cfg;
static char g_workdir[1024], g_net_workdir[1024];
static char g_login[256], g_aid[128], g_own_presence[32];
static int g_logged_in, g_udp = -1;

typedef struct { char sip[256]; char state[32]; int subscribed; } contact_t;
#define MAXCT 512
static contact_t g_ct[MAXCT];
static int g_nct;

/* The remote parties (the "network" side): presence, how they answer, whether they reply to IM.
   Kept while the engine is re-created in the same working directory (sign-out, restart); reset
   when it is created in another one (a new Robolectric test) or by RemoteParty.reset(). */
enum { ANSWER, REJECT, NO_ANSWER };
typedef struct { char sip[256]; char presence[16]; int answer; char *reply; char *last_im; } peer_t;
#define MAXPEER 256
static peer_t g_peer[MAXPEER];
static int g_npeer;

enum { K_AUDIO, K_VIDEO, K_CONF, K_SHARE };
enum { S_RINGING, S_ALERTING, S_ACTIVE, S_ENDED };
#define MAXPARTY 8
typedef struct {
    int used;
    char id[16], peer[256];
    int kind, video_conf, state, incoming;
    int held, muted, music, video_on, video_paused;
    char dtmf[64];
    int nparty;
    char party[MAXPARTY][256];
    int joined[MAXPARTY];
    int voice;
} call_t;
#define MAXCALL 32
static call_t g_call[MAXCALL];
static int g_next_id;

typedef struct { char key[128], from[256], parties[1024]; } invite_t;
#define MAXINV 8
static invite_t g_inv[MAXINV];

/* audio loopback, guarded by g_mu */
#define RING 16000
static unsigned char g_ring[RING];
static size_t g_rhead, g_rlen;
static int g_audio_on, g_a_mute, g_a_hold, g_a_music;

/* video, guarded by g_mu where read by sendCapturedFrame */
typedef struct { int w, h, fps, hw; } cam_t;
static cam_t g_cams[8];
static int g_ncam, g_vw = 176, g_vh = 144, g_vfps = 7, g_cam_started, g_echo, g_conf_slots;
static int g_full_view;
static char g_conf_view[256];

/* app share: a simulated remote screen of RW x RH */
#define RW 1024
#define RH 768
static struct {
    int active, display, mode, voice, dormant;
    char id[16], peer[256];
    int sw, sh, panx, pany, zoom, pstep, zstep;
    int px, py, nmarks, nkeys;
    int marks[64][2];
    int keys[64];
} g_as;

static call_t *find_call(const char *id)
{
    if (!id || !*id) return NULL;
    for (int i = 0; i < MAXCALL; i++)
        if (g_call[i].used && g_call[i].state != S_ENDED && strcmp(g_call[i].id, id) == 0) return &g_call[i];
    return NULL;
}

static call_t *new_call(int kind, const char *peer)
{
    call_t *c = NULL;
    for (int i = 0; i < MAXCALL && !c; i++)
        if (!g_call[i].used || g_call[i].state == S_ENDED) c = &g_call[i];
    if (!c) c = &g_call[0];
    memset(c, 0, sizeof *c);
    c->used = 1;
    c->kind = kind;
    c->voice = 1;
    snprintf(c->id, sizeof c->id, "%d", ++g_next_id);
    cpy(c->peer, sizeof c->peer, peer);
    return c;
}

static contact_t *find_ct(const char *sip)
{
    for (int i = 0; i < g_nct; i++)
        if (strcasecmp(g_ct[i].sip, sip) == 0) return &g_ct[i];
    return NULL;
}

static contact_t *add_ct(const char *sip, const char *state)
{
    contact_t *c = find_ct(sip);
    if (!c && g_nct < MAXCT) {
        c = &g_ct[g_nct++];
        memset(c, 0, sizeof *c);
        cpy(c->sip, sizeof c->sip, sip);
    }
    if (c && state) cpy(c->state, sizeof c->state, state);
    return c;
}

static void remove_ct(const char *sip)
{
    contact_t *c = find_ct(sip);
    if (c) *c = g_ct[--g_nct];
}

static peer_t *peer(const char *sip, int create)
{
    for (int i = 0; i < g_npeer; i++)
        if (strcasecmp(g_peer[i].sip, sip) == 0) return &g_peer[i];
    if (!create || g_npeer >= MAXPEER) return NULL;
    peer_t *p = &g_peer[g_npeer++];
    memset(p, 0, sizeof *p);
    cpy(p->sip, sizeof p->sip, sip);
    strcpy(p->presence, "Offline");
    return p;
}

static const char *presence_of(const char *sip)
{
    peer_t *p = peer(sip, 0);
    return p ? p->presence : "Offline";
}

static int answer_of(const char *sip)
{
    peer_t *p = peer(sip, 0);
    return p ? p->answer : ANSWER;
}

static void reset_peers(void)
{
    for (int i = 0; i < g_npeer; i++) { free(g_peer[i].reply); free(g_peer[i].last_im); }
    g_npeer = 0;
}

/* ------------------------------------------------------------------ messages */

static void post_presence(JNIEnv *env, const char *sip)
{
    sb_t b = { 0 };
    sb_tag(&b, "from", sip);
    sb_tag(&b, "presence", presence_of(sip));
    post(env, 104, b.p);
    free(b.p);
}

/* 300: code, service 0, callid, from and the flags that UnrollXml reads. */
static void post_call(JNIEnv *env, int code, int service, const char *id, const char *from, const char *extra)
{
    sb_t b = { 0 };
    sb_tagi(&b, "code", code);
    sb_tagi(&b, "service", service);
    sb_tag(&b, "callid", id);
    sb_tag(&b, "from", from);
    sb_add(&b, extra ? extra : "");
    post(env, 300, b.p);
    free(b.p);
}

static void post_helper(JNIEnv *env, int mode, const char *id)
{
    sb_t b = { 0 };
    sb_tagi(&b, "mode", mode);
    sb_tag(&b, "callid", id);
    post(env, 202, b.p);
    free(b.p);
}

static void post_sync(JNIEnv *env, const char *action, const char *party)
{
    sb_t b = { 0 };
    sb_tag(&b, "typeInfo", "VideoConference");
    sb_tag(&b, "from", party);
    sb_tag(&b, "action", action);
    sb_tag(&b, "data", party);
    post(env, 212, b.p);
    free(b.p);
}

/* ------------------------------------------------------------------ media */

/* Recomputes what the audio and video loops do from the call table. */
static void media_refresh(void)
{
    int echo = 0, slots = 0, mute = 0, hold = 0, music = 0;
    for (int i = 0; i < MAXCALL; i++) {
        call_t *c = &g_call[i];
        if (!c->used || c->state != S_ACTIVE) continue;
        if (c->muted) mute = 1;
        if (c->held) hold = 1;
        if (c->music) music = 1;
        if (c->video_on && !c->video_paused && !c->held) {
            echo = 1;
            if (c->kind == K_CONF) {
                slots = 0;
                for (int k = 0; k < c->nparty; k++) if (c->joined[k]) slots++;
            }
        }
    }
    pthread_mutex_lock(&g_mu);
    g_echo = echo;
    g_conf_slots = slots > 3 ? 3 : slots;
    g_a_mute = mute;
    g_a_hold = hold;
    g_a_music = music;
    pthread_mutex_unlock(&g_mu);
}

static void audio_start(JNIEnv *env)
{
    if (g_audio_on || !g_rec || !g_play) return;
    pthread_mutex_lock(&g_mu);
    g_audio_on = 1;
    g_rhead = g_rlen = 0;
    pthread_mutex_unlock(&g_mu);
    if (m_recOpen) { (*env)->CallVoidMethod(env, g_rec, m_recOpen, 0, 0, 8000, 1, 160, 16); check(env); }
    call0(env, g_rec, m_recStart);
    if (m_playOpen) { (*env)->CallVoidMethod(env, g_play, m_playOpen, 0, 0, 8000, 1, 160, 16); check(env); }
    call0(env, g_play, m_playStart);
}

static void audio_stop(JNIEnv *env)
{
    if (!g_audio_on) return;
    pthread_mutex_lock(&g_mu);
    g_audio_on = 0;
    pthread_mutex_unlock(&g_mu);
    call0(env, g_rec, m_recStop);
    call0(env, g_play, m_playStop);
}

static void camera_stop(JNIEnv *env)
{
    if (!g_cam_started) return;
    g_cam_started = 0;
    call0(env, g_vcb, m_vStopCamera);
}

/* Stops what no active call needs any more. */
static void media_after_end(JNIEnv *env)
{
    int audio = 0, video = 0;
    for (int i = 0; i < MAXCALL; i++) {
        call_t *c = &g_call[i];
        if (!c->used || c->state != S_ACTIVE) continue;
        if (c->kind != K_SHARE || c->voice) audio = 1;
        if (c->video_on) video = 1;
    }
    if (!audio) audio_stop(env);
    if (!video) camera_stop(env);
    media_refresh();
}

static void end_call(JNIEnv *env, call_t *c)
{
    if (!c) return;
    c->state = S_ENDED;
    if (c->kind == K_SHARE && g_as.active && strcmp(g_as.id, c->id) == 0) g_as.active = 0;
    media_after_end(env);
}

static void call_active(JNIEnv *env, call_t *c)
{
    c->state = S_ACTIVE;
    if (c->kind != K_SHARE || c->voice) audio_start(env);
    media_refresh();
}

static void read_cameras(JNIEnv *env)
{
    if (!g_vcb || !m_vGetCameraInfo) return;
    jstring s = (*env)->CallObjectMethod(env, g_vcb, m_vGetCameraInfo);
    check(env);
    if (!s) return;
    char *x = jstr(env, s);
    (*env)->DeleteLocalRef(env, s);
    int n = 0, best = -1;
    for (const char *p = x; n < 8 && (p = strstr(p, "<cameraInfo>")); p++) {
        const char *e = strstr(p, "</cameraInfo>");
        char *w = tag_text(p, e, "width"), *h = tag_text(p, e, "height"), *f = tag_text(p, e, "framerate"),
             *hw = tag_text(p, e, "hwCodec");
        g_cams[n] = (cam_t){ w ? atoi(w) : 0, h ? atoi(h) : 0, f ? atoi(f) : 7, hw ? atoi(hw) : 0 };
        free(w); free(h); free(f); free(hw);
        if (g_cams[n].w > 0 && g_cams[n].h > 0) {
            /* prefer the software entry (hwCodec 0), else the smallest */
            if (best < 0 || (g_cams[n].hw == 0 && g_cams[best].hw != 0) ||
                (g_cams[n].hw == g_cams[best].hw && g_cams[n].w * g_cams[n].h < g_cams[best].w * g_cams[best].h))
                best = n;
            n++;
        }
    }
    free(x);
    g_ncam = n;
    if (best >= 0) {
        pthread_mutex_lock(&g_mu);
        g_vw = g_cams[best].w;
        g_vh = g_cams[best].h;
        g_vfps = g_cams[best].fps;
        pthread_mutex_unlock(&g_mu);
    }
}

/* ------------------------------------------------------------------ app share drawing */

static unsigned remote_px(int x, int y)
{
    for (int i = 0; i < g_as.nmarks; i++)
        if (abs(x - g_as.marks[i][0]) <= 3 && abs(y - g_as.marks[i][1]) <= 3) return 0xFFFF0000u;
    if ((abs(x - g_as.px) <= 6 && y == g_as.py) || (abs(y - g_as.py) <= 6 && x == g_as.px)) return 0xFF000000u;
    if (y >= 20 && y < 32 && x >= 20) {
        int k = (x - 20) / 10;
        if (k < g_as.nkeys && (x - 20) % 10 < 8) {
            unsigned c = (unsigned)g_as.keys[k] * 2654435761u;
            return 0xFF000000u | (c & 0xFFFFFFu);
        }
    }
    if (x % 64 == 0 || y % 64 == 0) return 0xFFFFFFFFu;
    return 0xFF000000u | (unsigned)(x * 255 / RW) << 16 | (unsigned)(y * 255 / RH) << 8 | 0x60u;
}

static void share_clamp(void)
{
    int vw = g_as.sw * 100 / g_as.zoom, vh = g_as.sh * 100 / g_as.zoom;
    int mx = RW - vw > 0 ? RW - vw : 0, my = RH - vh > 0 ? RH - vh : 0;
    if (g_as.panx > mx) g_as.panx = mx;
    if (g_as.pany > my) g_as.pany = my;
    if (g_as.panx < 0) g_as.panx = 0;
    if (g_as.pany < 0) g_as.pany = 0;
}

static void share_draw(JNIEnv *env)
{
    if (!g_as.active || g_as.dormant || g_as.sw <= 0 || g_as.sh <= 0 || !g_ascb) return;
    if (!g_as.display) {
        g_as.display = 1;
        call0(env, g_ascb, m_asCreateDisplay);
    }
    share_clamp();
    int w = RW * g_as.zoom / 100, h = RH * g_as.zoom / 100;
    if (w > g_as.sw) w = g_as.sw;
    if (h > g_as.sh) h = g_as.sh;
    jintArray a = (*env)->NewIntArray(env, w * h);
    if (!a) { check(env); return; }
    jint *px = (*env)->GetIntArrayElements(env, a, NULL);
    for (int j = 0; j < h; j++)
        for (int i = 0; i < w; i++)
            px[j * w + i] = (jint)remote_px(g_as.panx + i * 100 / g_as.zoom, g_as.pany + j * 100 / g_as.zoom);
    (*env)->ReleaseIntArrayElements(env, a, px, 0);
    if (m_asDrawRect) { (*env)->CallVoidMethod(env, g_ascb, m_asDrawRect, a, 0, 0, w, h); check(env); }
    if (m_asRefreshRect) { (*env)->CallVoidMethod(env, g_ascb, m_asRefreshRect, 0, 0, w, h); check(env); }
    (*env)->DeleteLocalRef(env, a);
}

/* ------------------------------------------------------------------ configuration */

static void cfg_clear(void)
{
    for (int i = 0; i < NSIP; i++) setstr(&g_sip[i], "");
    for (int i = 0; i < NP2P; i++) setstr(&g_p2p[i], "");
    for (int i = 0; i < NSYS; i++) setstr(&g_sys[i], "");
    setstr(&g_p2p[P_NAT], "0");
}

static int nat_ordinal(const char *v)
{
    if (*v >= '0' && *v <= '9') return atoi(v);
    for (int i = 0; i < 9; i++)
        if (strcmp(v, NAT_NAMES[i]) == 0) return i;
    return -1;
}

/* Reads <Config><SIP/><P2P/><SYS/></Config>; own=1 for the file this stand-in wrote (escaped),
   0 for Java's (values unescaped, unset ones as the text null). */
static void cfg_parse(const char *xml, int own)
{
    struct { const char *sect; const char **keys; char **vals; int n; } s[] = {
        { "SIP", SIP_KEYS, g_sip, NSIP }, { "P2P", P2P_KEYS, g_p2p, NP2P }, { "SYS", SYS_KEYS, g_sys, NSYS } };
    for (int k = 0; k < 3; k++) {
        const char *a, *e;
        if (!section(xml, s[k].sect, &a, &e)) continue;
        for (int i = 0; i < s[k].n; i++) {
            char *v = tag_text(a, e, s[k].keys[i]);
            if (!v) continue;
            if (own) { char *u = unescape(v); free(v); v = u; }
            if (strcmp(v, "null") == 0) v[0] = 0;
            if (s[k].vals == g_p2p && i >= P_LOCALIP && i <= P_NAT) {
                /* engine-owned runtime values: kept unless Java sends other real ones */
                if (i == P_NAT) {
                    int n = nat_ordinal(v);
                    if (n >= 0 && n <= 8 && (own || n != 0)) snprintf(v, strlen(v) + 1, "%d", n);
                    else v[0] = 0;
                    if (strlen(v) == 0) { free(v); continue; }
                } else if (!*v || strcmp(v, "0") == 0 || strcmp(v, "-1") == 0) {
                    free(v);
                    continue;
                }
            }
            free(s[k].vals[i]);
            s[k].vals[i] = v;
        }
    }
}

static char *cfg_xml(void)
{
    sb_t b = { 0 };
    sb_add(&b, "<Config><SIP>");
    for (int i = 0; i < NSIP; i++) sb_tag(&b, SIP_KEYS[i], g_sip[i]);
    sb_add(&b, "</SIP><P2P>");
    for (int i = 0; i < NP2P; i++) {
        if (strstr(P2P_KEYS[i], "Port") || i == P_NAT) sb_tagi(&b, P2P_KEYS[i], atol(g_p2p[i]));
        else sb_tag(&b, P2P_KEYS[i], g_p2p[i]);
    }
    sb_add(&b, "</P2P><SYS>");
    for (int i = 0; i < NSYS; i++) sb_tag(&b, SYS_KEYS[i], g_sys[i]);
    sb_add(&b, "</SYS></Config>");
    return b.p;
}

static char *read_file(const char *name)
{
    char path[1200];
    snprintf(path, sizeof path, "%s/%s", g_workdir, name);
    FILE *f = fopen(path, "rb");
    if (!f) return NULL;
    sb_t b = { 0 };
    char buf[4096];
    size_t n;
    sb_add(&b, "");
    while ((n = fread(buf, 1, sizeof buf, f)) > 0) sb_addn(&b, buf, n);
    fclose(f);
    return b.p;
}

static void write_file(const char *name, const char *data)
{
    if (!g_workdir[0]) return;
    char path[1200];
    snprintf(path, sizeof path, "%s/%s", g_workdir, name);
    FILE *f = fopen(path, "wb");
    if (!f) return;
    fputs(data, f);
    fclose(f);
}

/* LocalIp: the source address towards Stun/Link (numeric hosts only), else the first non-loopback
   IPv4, else 127.0.0.1. LocalPort: an open UDP socket's port. */
static void runtime_address(void)
{
    char ip[64] = "";
    const char *hosts[] = { g_p2p[P_STUN], g_p2p[P_LINK] };
    for (int i = 0; i < 2 && !ip[0]; i++) {
        struct sockaddr_in to = { 0 };
        to.sin_family = AF_INET;
        to.sin_port = htons(3478);
        if (!hosts[i][0] || inet_pton(AF_INET, hosts[i], &to.sin_addr) != 1) continue;
        int s = socket(AF_INET, SOCK_DGRAM, 0);
        if (s < 0) continue;
        struct sockaddr_in me;
        socklen_t l = sizeof me;
        if (connect(s, (struct sockaddr *)&to, sizeof to) == 0 && getsockname(s, (struct sockaddr *)&me, &l) == 0)
            inet_ntop(AF_INET, &me.sin_addr, ip, sizeof ip);
        close(s);
    }
    if (!ip[0]) {
        struct ifaddrs *ifs, *i;
        if (getifaddrs(&ifs) == 0) {
            for (i = ifs; i && !ip[0]; i = i->ifa_next)
                if (i->ifa_addr && i->ifa_addr->sa_family == AF_INET) {
                    struct in_addr a = ((struct sockaddr_in *)i->ifa_addr)->sin_addr;
                    if ((ntohl(a.s_addr) >> 24) != 127) inet_ntop(AF_INET, &a, ip, sizeof ip);
                }
            freeifaddrs(ifs);
        }
    }
    if (!ip[0]) strcpy(ip, "127.0.0.1");
    int port = 0;
    if (g_udp < 0) {
        g_udp = socket(AF_INET, SOCK_DGRAM, 0);
        struct sockaddr_in a = { 0 };
        a.sin_family = AF_INET;
        if (g_udp >= 0 && bind(g_udp, (struct sockaddr *)&a, sizeof a) != 0) { close(g_udp); g_udp = -1; }
    }
    if (g_udp >= 0) {
        struct sockaddr_in me;
        socklen_t l = sizeof me;
        if (getsockname(g_udp, (struct sockaddr *)&me, &l) == 0) port = ntohs(me.sin_port);
    }
    if (!port) port = 5060;
    char num[16];
    snprintf(num, sizeof num, "%d", port);
    setstr(&g_p2p[P_LOCALIP], ip);
    setstr(&g_p2p[P_PUBLICIP], ip);
    setstr(&g_p2p[P_LOCALPORT], num);
    setstr(&g_p2p[P_PUBLICPORT], num);
    setstr(&g_p2p[P_NAT], "1");
}

/* ------------------------------------------------------------------ lifecycle */

static void drop_all(JNIEnv *env)
{
    audio_stop(env);
    camera_stop(env);
    dropref(env, &g_cb); dropref(env, &g_rec); dropref(env, &g_play);
    pthread_mutex_lock(&g_mu);
    dropref(env, &g_vcb);
    pthread_mutex_unlock(&g_mu);
    dropref(env, &g_ascb); dropref(env, &g_inbmp);
    m_cb = NULL;
}

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved)
{
    (void)vm; (void)reserved;
    cfg_clear();
    return JNI_VERSION_1_6;
}

#define E(ret, name) JNIEXPORT ret JNICALL Java_com_gartero_dEngine_EngineInterface_##name

E(void, CreateEngine)(JNIEnv *env, jobject self, jstring wd)
{
    (void)self;
    drop_all(env);
    char *w = jstr(env, wd);
    cpy(g_workdir, sizeof g_workdir, w);
    free(w);
    if (strcmp(g_workdir, g_net_workdir) != 0) {
        reset_peers();
        cpy(g_net_workdir, sizeof g_net_workdir, g_workdir);
    }
    memset(g_call, 0, sizeof g_call);
    memset(g_inv, 0, sizeof g_inv);
    memset(&g_as, 0, sizeof g_as);
    g_nct = 0;
    g_logged_in = 0;
    g_login[0] = g_aid[0] = 0;
    strcpy(g_own_presence, "Offline");
    g_ncam = 0;
    g_full_view = 0;
    g_conf_view[0] = 0;
    pthread_mutex_lock(&g_mu);
    g_vw = 176; g_vh = 144; g_vfps = 7;
    g_echo = g_conf_slots = 0;
    g_a_mute = g_a_hold = g_a_music = 0;
    g_rhead = g_rlen = 0;
    pthread_mutex_unlock(&g_mu);
    cfg_clear();
    char *m = read_file(MASTER_FILE);
    if (m) { cfg_parse(m, 1); free(m); }
    free(g_user_cfg);
    g_user_cfg = read_file(USER_FILE);
}

E(jboolean, Init)(JNIEnv *env, jobject self, jobject cb)
{
    (void)self;
    jmethodID m = mid(env, cb, "Callback", "(Ljava/lang/String;)V");
    if (!cb || !m) return JNI_FALSE;
    dropref(env, &g_cb);
    g_cb = keep(env, cb);
    m_cb = m;
    return JNI_TRUE;
}

E(void, SetInterfaceObjects)(JNIEnv *env, jobject self, jobject rec, jobject play, jobject vcb, jobject ascb)
{
    (void)self;
    dropref(env, &g_rec); dropref(env, &g_play); dropref(env, &g_ascb);
    g_rec = keep(env, rec);
    g_play = keep(env, play);
    pthread_mutex_lock(&g_mu);
    dropref(env, &g_vcb);
    g_vcb = keep(env, vcb);
    pthread_mutex_unlock(&g_mu);
    g_ascb = keep(env, ascb);
    m_recOpen = mid(env, rec, "Open", "(IIIIII)V");
    m_recStart = mid(env, rec, "StartRecordStream", "()V");
    m_recStop = mid(env, rec, "StopRecorder", "()V");
    m_playOpen = mid(env, play, "Open", "(IIIIII)V");
    m_playStart = mid(env, play, "StartPlayStream", "()V");
    m_playStop = mid(env, play, "StopPlayer", "()V");
    m_vGetCameraInfo = mid(env, vcb, "GetCameraInfo", "()Ljava/lang/String;");
    m_vStartCamera = mid(env, vcb, "StartCamera", "(III)V");
    m_vStopCamera = mid(env, vcb, "StopCamera", "()V");
    m_vCreateDisplay = mid(env, vcb, "CreateDisplay", "(II)V");
    m_vProcessFrame = mid(env, vcb, "ProcessFrame", "([I)V");
    m_vProcessConfFrame = mid(env, vcb, "ProcessConfFrame", "([II)V");
    m_asCreateDisplay = mid(env, ascb, "CreateDisplay", "()V");
    m_asEndDts = mid(env, ascb, "EndDts", "()V");
    m_asDrawRect = mid(env, ascb, "DrawRect", "([IIIII)V");
    m_asRefreshRect = mid(env, ascb, "RefreshRect", "(IIII)V");
}

E(void, Destructor)(JNIEnv *env, jobject self) { (void)self; drop_all(env); }

E(void, Finish)(JNIEnv *env, jobject self) { (void)self; drop_all(env); }

E(jstring, GetURL)(JNIEnv *env, jobject self)
{
    (void)self;
    char *url = NULL;
    jclass sys = (*env)->FindClass(env, "java/lang/System");
    jmethodID gp = sys ? (*env)->GetStaticMethodID(env, sys, "getProperty", "(Ljava/lang/String;)Ljava/lang/String;") : NULL;
    if (gp) {
        jstring key = (*env)->NewStringUTF(env, "gartero.ws.url");
        jstring v = (*env)->CallStaticObjectMethod(env, sys, gp, key);
        check(env);
        if (v) url = jstr(env, v);
        (*env)->DeleteLocalRef(env, key);
    }
    check(env);
    if (!url || !*url) {
        free(url);
        const char *e = getenv("GARTERO_WS_URL");
        url = xstrdup(e && *e ? e : DEFAULT_WS_URL);
    }
    sb_t b = { 0 };
    sb_add(&b, url);
    if (b.p[b.n - 1] != '/') sb_add(&b, "/");
    free(url);
    jstring r = (*env)->NewStringUTF(env, b.p);
    free(b.p);
    return r;
}

E(jstring, GetVersion)(JNIEnv *env, jobject self) { (void)self; return (*env)->NewStringUTF(env, ENGINE_VERSION); }

E(void, SetMasterConfiguration)(JNIEnv *env, jobject self, jstring xml)
{
    (void)self;
    char *x = jstr(env, xml);
    cfg_parse(x, 0);
    free(x);
}

E(jstring, GetMasterConfiguration)(JNIEnv *env, jobject self)
{
    (void)self;
    char *x = cfg_xml();
    jstring r = (*env)->NewStringUTF(env, x);
    free(x);
    return r;
}

E(void, SaveMasterConfig)(JNIEnv *env, jobject self)
{
    (void)env; (void)self;
    char *x = cfg_xml();
    write_file(MASTER_FILE, x);
    free(x);
}

E(void, SetUserConfiguration)(JNIEnv *env, jobject self, jstring xml)
{
    (void)self;
    free(g_user_cfg);
    g_user_cfg = jstr(env, xml);
    write_file(USER_FILE, g_user_cfg);
}

E(jstring, GetUserConfiguration)(JNIEnv *env, jobject self)
{
    (void)self;
    return (*env)->NewStringUTF(env, g_user_cfg ? g_user_cfg : "");
}

E(void, UpdateConfig)(JNIEnv *env, jobject self) { (void)self; read_cameras(env); }

/* ------------------------------------------------------------------ sign-in, presence, contacts */

E(void, Start)(JNIEnv *env, jobject self, jstring user, jstring pwd, jboolean nat)
{
    (void)self; (void)nat;
    char *u = jstr(env, user), *p = jstr(env, pwd);
    cpy(g_login, sizeof g_login, u);
    if (!*u) {
        post(env, 207, "<command>0</command>");
    } else {
        runtime_address();
        g_logged_in = 1;
        if (g_p2p[P_STUN][0] || g_p2p[P_LINK][0]) {
            post(env, 207, "<command>1</command>");
        } else {
            char *bu = b64((unsigned char *)u, strlen(u)), *bp = b64((unsigned char *)p, strlen(p));
            sb_t b = { 0 };
            sb_tagi(&b, "code", 2);
            sb_tagi(&b, "regcode", 200);
            sb_tag(&b, "U", bu);
            sb_tag(&b, "P", bp);
            post(env, 200, b.p);
            free(b.p); free(bu); free(bp);
        }
    }
    free(u); free(p);
}

E(void, PostInit)(JNIEnv *env, jobject self) { (void)env; (void)self; }

E(jboolean, Done)(JNIEnv *env, jobject self)
{
    (void)self;
    for (int i = 0; i < MAXCALL; i++)
        if (g_call[i].used) g_call[i].state = S_ENDED;
    g_as.active = 0;
    media_after_end(env);
    g_logged_in = 0;
    post(env, 201, "");
    return JNI_TRUE;
}

/* <Subscribe><buddy>sip:State</buddy>…</Subscribe> or a single "sip[:state]" */
static void subscribe_one(JNIEnv *env, const char *item)
{
    char sip[256];
    cpy(sip, sizeof sip, item);
    char *colon = strrchr(sip, ':');
    const char *state = "Active";
    if (colon) { *colon = 0; state = colon + 1; }
    if (!sip[0]) return;
    contact_t *c = add_ct(sip, NULL);
    if (!c) return;
    if (!c->state[0] || colon) cpy(c->state, sizeof c->state, state);
    c->subscribed = 1;
    post_presence(env, sip);
}

static void subscribe_list(JNIEnv *env, const char *x)
{
    if (!strchr(x, '<')) { subscribe_one(env, x); return; }
    for (const char *p = x; (p = strstr(p, "<buddy>")); p++) {
        char *v = tag_text(p, NULL, "buddy");
        if (v) { subscribe_one(env, v); free(v); }
    }
}

E(void, Subscribe__Ljava_lang_String_2)(JNIEnv *env, jobject self, jstring s)
{
    (void)self;
    char *x = jstr(env, s);
    subscribe_list(env, x);
    free(x);
}

E(void, Subscribe__Ljava_lang_String_2Z)(JNIEnv *env, jobject self, jstring s, jboolean b)
{
    (void)self; (void)b;
    char *x = jstr(env, s);
    subscribe_list(env, x);
    free(x);
}

static void unsubscribe(JNIEnv *env, jstring s)
{
    char *x = jstr(env, s);
    contact_t *c = find_ct(x);
    if (c) c->subscribed = 0;
    free(x);
}

E(void, Unsubscribe__Ljava_lang_String_2)(JNIEnv *env, jobject self, jstring s) { (void)self; unsubscribe(env, s); }

E(void, Unsubscribe__Ljava_lang_String_2Z)(JNIEnv *env, jobject self, jstring s, jboolean b)
{
    (void)self; (void)b;
    unsubscribe(env, s);
}

E(void, CheckPresence__Ljava_lang_String_2)(JNIEnv *env, jobject self, jstring s)
{
    (void)self;
    char *x = jstr(env, s);
    if (*x) post_presence(env, x);
    free(x);
}

E(void, CheckPresence__Ljava_lang_String_2Ljava_lang_String_2Z)(JNIEnv *env, jobject self, jstring s, jstring m, jboolean b)
{
    (void)self; (void)m; (void)b;
    char *x = jstr(env, s);
    if (*x) post_presence(env, x);
    free(x);
}

E(void, Publish)(JNIEnv *env, jobject self, jstring s)
{
    (void)self;
    char *x = jstr(env, s);
    cpy(g_own_presence, sizeof g_own_presence, x);
    free(x);
}

E(void, BuddyCheck)(JNIEnv *env, jobject self, jstring s)
{
    (void)self;
    char *x = jstr(env, s);
    /* <BuddyCheck><sip:State/>…</BuddyCheck>: not XML, read as text */
    for (char *p = x; (p = strchr(p, '<')); p++) {
        char *e = strstr(p, "/>");
        if (!e || strncmp(p, "<BuddyCheck>", 12) == 0 || p[1] == '/') continue;
        char item[300];
        size_t n = (size_t)(e - p - 1) < sizeof item - 1 ? (size_t)(e - p - 1) : sizeof item - 1;
        memcpy(item, p + 1, n);
        item[n] = 0;
        char *colon = strrchr(item, ':');
        if (colon) { *colon = 0; add_ct(item, colon + 1); }
    }
    free(x);
}

E(jboolean, IsBuddy)(JNIEnv *env, jobject self, jstring s)
{
    (void)self;
    char *x = jstr(env, s);
    jboolean r = find_ct(x) ? JNI_TRUE : JNI_FALSE;
    free(x);
    return r;
}

E(void, TerminateFeature)(JNIEnv *env, jobject self, jstring s)
{
    (void)self;
    char *x = jstr(env, s);
    for (int i = 0; i < MAXCALL; i++)
        if (g_call[i].used && g_call[i].state != S_ENDED && strcasecmp(g_call[i].peer, x) == 0) end_call(env, &g_call[i]);
    free(x);
}

E(void, P2PActivity)(JNIEnv *env, jobject self, jstring name, jstring xml)
{
    (void)self;
    char *n = jstr(env, name), *x = jstr(env, xml);
    if (strcmp(n, "P2PSTART") == 0) {
        char *a = tag_text(x, NULL, "AID");
        cpy(g_aid, sizeof g_aid, a);
        free(a);
    } else if (strcmp(n, "P2P_CONTACTS") == 0) {
        static const char *pre[] = { "CT", "IR", "RR" };
        g_nct = 0;
        for (int k = 0; k < 3; k++)
            for (int i = 0; i < MAXCT; i++) {
                char key[32];
                snprintf(key, sizeof key, "%s%d_SIPID", pre[k], i);
                char *sip = tag_text(x, NULL, key);
                if (!sip) { if (i > 0) break; else continue; }
                if (*sip) {
                    char *st = NULL;
                    if (k == 0) { snprintf(key, sizeof key, "CT%d_STATUS", i); st = tag_text(x, NULL, key); }
                    contact_t *c = add_ct(sip, k == 0 ? (st && *st ? st : "Active") : k == 1 ? "Pending" : "RR");
                    if (c && k == 0) c->subscribed = 1;
                    free(st);
                }
                free(sip);
            }
        for (int i = 0; i < g_nct; i++)
            if (g_ct[i].subscribed) post_presence(env, g_ct[i].sip);
    } else if (strcmp(n, "P2P_ADDCONTACT") == 0) {
        char *sip = tag_text(x, NULL, "SIPID");
        if (sip && *sip) add_ct(sip, "Pending");
        free(sip);
    } else if (strcmp(n, "P2P_AUTHORIZE_CONTACT") == 0) {
        char *sip = tag_text(x, NULL, "SIPID"), *act = tag_text(x, NULL, "Action");
        if (sip && *sip) {
            if (act && strcasecmp(act, "ACCEPTED") == 0) {
                contact_t *c = add_ct(sip, "Active");
                if (c) { c->subscribed = 1; post_presence(env, sip); }
            } else {
                remove_ct(sip);
            }
        }
        free(sip); free(act);
    } else if (strcmp(n, "P2P_DELETECONTACT") == 0 || strcmp(n, "P2P_DELETEPENDINGCONTACT") == 0) {
        char *sip = tag_text(x, NULL, "SIPID");
        if (sip) remove_ct(sip);
        free(sip);
    } else if (strcmp(n, "P2P_BLOCKCONTACT") == 0 || strcmp(n, "P2P_UNBLOCKCONTACT") == 0) {
        char *sip = tag_text(x, NULL, "SIPID");
        contact_t *c = sip && *sip ? add_ct(sip, n[4] == 'B' ? "Blocked" : "Active") : NULL;
        /* An unblocked subscribed contact is seen again: its presence is reported. */
        if (c && c->subscribed && n[4] == 'U' && g_logged_in) post_presence(env, sip);
        free(sip);
    }
    free(n); free(x);
}

E(void, Hidden)(JNIEnv *env, jobject self, jboolean b, jstring s) { (void)env; (void)self; (void)b; (void)s; }
E(void, SendSMS)(JNIEnv *env, jobject self, jstring a, jstring b) { (void)env; (void)self; (void)a; (void)b; }
E(void, VolumeSpkr)(JNIEnv *env, jobject self, jint v) { (void)env; (void)self; (void)v; }
E(void, VolumeMic)(JNIEnv *env, jobject self, jint v) { (void)env; (void)self; (void)v; }
E(void, CallLink)(JNIEnv *env, jobject self) { (void)env; (void)self; }

/* PSTN account: kept as registered; calls to numbers are answered like any other. */
static char g_pstn_user[256];
E(void, DialOut)(JNIEnv *env, jobject self, jstring a1, jstring a2, jstring a3, jstring a4, jstring a5, jstring a6,
                 jstring a7, jstring a8, jstring a9, jstring a10, jstring a11, jstring a12, jstring a13)
{
    (void)self; (void)a2; (void)a3; (void)a4; (void)a5; (void)a6; (void)a7; (void)a8; (void)a9; (void)a10;
    (void)a11; (void)a12; (void)a13;
    char *u = jstr(env, a1);
    cpy(g_pstn_user, sizeof g_pstn_user, u);
    free(u);
}

/* ------------------------------------------------------------------ IM */

static void send_im(JNIEnv *env, jstring id, jstring msg)
{
    char *to = jstr(env, id), *m = jstr(env, msg);
    peer_t *p = peer(to, 1);
    if (p) {
        setstr(&p->last_im, m);
        if (p->reply) {
            sb_t b = { 0 };
            sb_tagi(&b, "code", 1);
            sb_tag(&b, "from", to);
            sb_tag(&b, "msg", *p->reply ? p->reply : m);
            post(env, 303, b.p);
            free(b.p);
        }
    }
    free(to); free(m);
}

E(void, SendIM__Ljava_lang_String_2Ljava_lang_String_2)(JNIEnv *env, jobject self, jstring id, jstring msg)
{
    (void)self;
    send_im(env, id, msg);
}

E(void, SendIM__Ljava_lang_String_2Ljava_lang_String_2ZZ)(JNIEnv *env, jobject self, jstring id, jstring msg, jboolean v, jboolean f)
{
    (void)self; (void)v; (void)f;
    send_im(env, id, msg);
}

/* ------------------------------------------------------------------ calls */

static const char *AUDIO_FLAGS = "<voiceenabled>0</voiceenabled><sharemode>0</sharemode><audioConf>0</audioConf>";

/* "<Buddies><a/><b/></Buddies>" → parties */
static void read_parties(call_t *c, const char *x)
{
    const char *p = strstr(x, "<Buddies>");
    p = p ? p + 9 : x;
    while (c->nparty < MAXPARTY && (p = strchr(p, '<')) && p[1] != '/') {
        const char *e = strstr(p, "/>");
        if (!e) break;
        size_t n = e - p - 1 < 255 ? (size_t)(e - p - 1) : 255;
        memcpy(c->party[c->nparty], p + 1, n);
        c->party[c->nparty][n] = 0;
        c->nparty++;
        p = e + 2;
    }
}

/* Parties of an outgoing conference that answer join at once; the first join makes it active. */
static void conf_joins(JNIEnv *env, call_t *c)
{
    int first = 1;
    for (int k = 0; k < c->nparty; k++) {
        if (answer_of(c->party[k]) != ANSWER) continue;
        c->joined[k] = 1;
        if (first) {
            first = 0;
            c->video_on = c->video_conf;
            call_active(env, c);
        }
        post_sync(env, "joined", c->party[k]);
    }
    if (!first && c->video_conf) post_helper(env, 0, c->id);
    media_refresh();
}

static jstring start_call(JNIEnv *env, jstring to, jboolean conf, int video)
{
    char *t = jstr(env, to);
    if (!*t) { free(t); return (*env)->NewStringUTF(env, ""); }
    call_t *c;
    if (conf) {
        c = new_call(K_CONF, "");
        c->video_conf = video;
        read_parties(c, t);
        if (c->nparty > 0) cpy(c->peer, sizeof c->peer, c->party[0]);
        conf_joins(env, c);
    } else {
        c = new_call(video ? K_VIDEO : K_AUDIO, t);
        c->state = S_RINGING;
        int a = answer_of(t);
        if (a == ANSWER) {
            c->video_on = video;
            call_active(env, c);
            post_call(env, video ? 5 : 1, 0, c->id, t, AUDIO_FLAGS);
            if (video) post_helper(env, 0, c->id);
        } else if (a == REJECT) {
            c->state = S_ENDED;
            post_call(env, 0, 0, c->id, t, AUDIO_FLAGS);
        }
    }
    free(t);
    return (*env)->NewStringUTF(env, c->id);
}

E(jstring, CallStart)(JNIEnv *env, jobject self, jstring to, jboolean conf) { (void)self; return start_call(env, to, conf, 0); }

E(jstring, CallVideoStart)(JNIEnv *env, jobject self, jstring to, jboolean conf, jstring params)
{
    (void)self; (void)params;
    return start_call(env, to, conf, 1);
}

E(void, CallAccept)(JNIEnv *env, jobject self, jstring id)
{
    (void)self;
    char *x = jstr(env, id);
    call_t *c = find_call(x);
    if (c && c->state == S_ALERTING) {
        call_active(env, c);
        post_call(env, 1, 0, c->id, c->peer, AUDIO_FLAGS);
    }
    free(x);
}

E(void, CallVideoAccept)(JNIEnv *env, jobject self, jstring id, jstring params)
{
    (void)self; (void)params;
    char *x = jstr(env, id);
    call_t *c = find_call(x);
    if (c && c->state == S_ALERTING) {
        c->video_on = 1;
        if (c->kind == K_CONF) {
            call_active(env, c);
            /* the inviter is shown by the app itself; the others join */
            for (int k = 0; k < c->nparty; k++) {
                if (strcasecmp(c->party[k], g_login) == 0) continue;
                c->joined[k] = 1;
                if (strcasecmp(c->party[k], c->peer) != 0) post_sync(env, "joined", c->party[k]);
            }
        } else {
            c->kind = K_VIDEO;
            call_active(env, c);
            post_call(env, 5, 0, c->id, c->peer, AUDIO_FLAGS);
        }
        post_helper(env, 0, c->id);
        media_refresh();
    }
    free(x);
}

E(void, MediaAssist)(JNIEnv *env, jobject self, jstring id)
{
    (void)self;
    char *x = jstr(env, id);
    call_t *c = find_call(x);
    if (g_as.active && strcmp(g_as.id, x) == 0) {
        share_draw(env);
    } else if (c && c->state == S_ACTIVE && (c->video_on || c->kind == K_VIDEO || (c->kind == K_CONF && c->video_conf))) {
        c->video_on = 1;
        if (!g_ncam) read_cameras(env);
        int w, h, f;
        pthread_mutex_lock(&g_mu);
        w = g_vw; h = g_vh; f = g_vfps;
        pthread_mutex_unlock(&g_mu);
        if (!g_cam_started && g_vcb && m_vStartCamera) {
            g_cam_started = 1;
            (*env)->CallVoidMethod(env, g_vcb, m_vStartCamera, w, h, f);
            check(env);
        }
        if (g_vcb && m_vCreateDisplay) { (*env)->CallVoidMethod(env, g_vcb, m_vCreateDisplay, w, h); check(env); }
        media_refresh();
    }
    free(x);
}

E(void, CallEnd)(JNIEnv *env, jobject self, jstring id, jboolean v)
{
    (void)self; (void)v;
    char *x = jstr(env, id);
    end_call(env, find_call(x));
    if (g_as.active && strcmp(g_as.id, x) == 0) { g_as.active = 0; media_after_end(env); }
    free(x);
}

E(void, ConferenceEnd)(JNIEnv *env, jobject self, jstring id)
{
    (void)self;
    char *x = jstr(env, id);
    end_call(env, find_call(x));
    free(x);
}

E(void, ConferenceDrop)(JNIEnv *env, jobject self, jstring id, jstring party, jstring err)
{
    (void)self; (void)err;
    char *x = jstr(env, id), *p = jstr(env, party);
    call_t *c = find_call(x);
    for (int k = 0; c && k < c->nparty; k++)
        if (strcasecmp(c->party[k], p) == 0) c->joined[k] = 0;
    media_refresh();
    free(x); free(p);
}

E(void, ConfMute)(JNIEnv *env, jobject self, jstring id, jboolean m)
{
    (void)self;
    char *x = jstr(env, id);
    call_t *c = find_call(x);
    if (c) c->muted = m;
    media_refresh();
    free(x);
}

E(void, CallMerge)(JNIEnv *env, jobject self, jstring id) { (void)env; (void)self; (void)id; }

static jboolean set_flag(JNIEnv *env, jstring id, int which, int on)
{
    char *x = jstr(env, id);
    call_t *c = find_call(x);
    free(x);
    if (!c) return JNI_FALSE;
    if (which == 0) c->held = on;
    else if (which == 1) c->muted = on;
    else if (which == 2) c->music = on;
    else if (which == 3) c->video_paused = on;
    media_refresh();
    return JNI_TRUE;
}

E(jboolean, CallHold)(JNIEnv *env, jobject self, jstring id)
{
    (void)self;
    if (!set_flag(env, id, 0, 1)) return JNI_FALSE;
    char *x = jstr(env, id);
    post_call(env, 3, 0, x, find_call(x)->peer, NULL);
    free(x);
    return JNI_TRUE;
}

E(jboolean, CallUnhold)(JNIEnv *env, jobject self, jstring id)
{
    (void)self;
    if (!set_flag(env, id, 0, 0)) return JNI_FALSE;
    char *x = jstr(env, id);
    call_t *c = find_call(x);
    post_call(env, c->kind == K_VIDEO || c->video_on ? 5 : 1, 0, x, c->peer, AUDIO_FLAGS);
    free(x);
    return JNI_TRUE;
}

E(jboolean, CallMute)(JNIEnv *env, jobject self, jstring id) { (void)self; return set_flag(env, id, 1, 1); }
E(jboolean, CallUnmute)(JNIEnv *env, jobject self, jstring id) { (void)self; return set_flag(env, id, 1, 0); }
E(void, CallMusic)(JNIEnv *env, jobject self, jstring id, jboolean on) { (void)self; set_flag(env, id, 2, on); }
E(void, CallVideoPause)(JNIEnv *env, jobject self, jstring id) { (void)self; set_flag(env, id, 3, 1); }
E(void, CallVideoResume)(JNIEnv *env, jobject self, jstring id) { (void)self; set_flag(env, id, 3, 0); }

E(void, CallDTMF)(JNIEnv *env, jobject self, jstring id, jchar d)
{
    (void)self;
    char *x = jstr(env, id);
    call_t *c = find_call(x);
    size_t n = c ? strlen(c->dtmf) : 0;
    if (c && n + 1 < sizeof c->dtmf && d < 128) { c->dtmf[n] = (char)d; c->dtmf[n + 1] = 0; }
    free(x);
}

E(void, CallAdd__Ljava_lang_String_2Ljava_lang_String_2)(JNIEnv *env, jobject self, jstring id, jstring params)
{
    (void)self; (void)params;
    char *x = jstr(env, id);
    call_t *c = find_call(x);
    if (c) {
        c->video_on = 1;
        post_helper(env, 2, c->id);
    }
    free(x);
}

E(void, CallAdd__Ljava_lang_String_2Ljava_lang_String_2Ljava_lang_String_2Ljava_lang_String_2Ljava_lang_String_2)(
    JNIEnv *env, jobject self, jstring type, jstring to, jstring local, jstring domain, jstring conf)
{
    (void)self; (void)type; (void)local; (void)domain; (void)conf;
    jstring id = start_call(env, to, JNI_FALSE, 0);
    (*env)->DeleteLocalRef(env, id);
}

E(void, CallRemove)(JNIEnv *env, jobject self, jstring id, jboolean v)
{
    (void)self; (void)v;
    char *x = jstr(env, id);
    call_t *c = find_call(x);
    if (c) {
        c->video_on = 0;
        if (c->kind == K_VIDEO) c->kind = K_AUDIO;
        media_refresh();
        post_call(env, 19, 0, c->id, c->peer, NULL);
    }
    free(x);
}

E(void, DropVideo)(JNIEnv *env, jobject self, jstring id)
{
    (void)self;
    char *x = jstr(env, id);
    call_t *c = find_call(x);
    if (!*x || c) {
        for (int i = 0; i < MAXCALL; i++)
            if (g_call[i].used && (!*x || &g_call[i] == c) && g_call[i].kind != K_CONF) g_call[i].video_on = 0;
        if (!*x || (c && c->kind != K_CONF)) camera_stop(env);
    } else {
        /* a conference party */
        for (int i = 0; i < MAXCALL; i++)
            for (int k = 0; g_call[i].used && k < g_call[i].nparty; k++)
                if (strcasecmp(g_call[i].party[k], x) == 0) g_call[i].joined[k] = 0;
    }
    media_refresh();
    free(x);
}

E(void, AddPartyConfAccept)(JNIEnv *env, jobject self, jstring key)
{
    (void)self;
    char *k = jstr(env, key);
    for (int i = 0; i < MAXINV; i++) {
        invite_t *v = &g_inv[i];
        if (!v->key[0] || strcmp(v->key, k) != 0) continue;
        call_t *c = new_call(K_CONF, v->from);
        c->video_conf = 1;
        c->incoming = 1;
        c->state = S_ALERTING;
        read_parties(c, v->parties);
        sb_t b = { 0 };
        sb_tagi(&b, "confsession", 2);
        sb_add(&b, "<confparties>");
        for (int j = 0; j < c->nparty; j++) sb_tag(&b, "party", c->party[j]);
        sb_add(&b, "</confparties>");
        post_call(env, 13, 0, c->id, v->from, b.p);
        free(b.p);
        v->key[0] = 0;
        break;
    }
    free(k);
}

E(void, AddPartyConfReject)(JNIEnv *env, jobject self, jstring key)
{
    (void)self;
    char *k = jstr(env, key);
    for (int i = 0; i < MAXINV; i++)
        if (strcmp(g_inv[i].key, k) == 0) g_inv[i].key[0] = 0;
    free(k);
}

E(void, CallTransfer)(JNIEnv *env, jobject self, jstring id, jstring to)
{
    (void)self;
    char *x = jstr(env, id), *t = jstr(env, to);
    call_t *c = find_call(x);
    if (c && !*t) post_call(env, 15, 0, c->id, c->peer, NULL);
    else if (c) cpy(c->peer, sizeof c->peer, t);
    free(x); free(t);
}

E(void, CallForward)(JNIEnv *env, jobject self, jstring id, jstring to)
{
    (void)self;
    char *x = jstr(env, id), *t = jstr(env, to);
    call_t *c = find_call(x);
    if (c && *t) cpy(c->peer, sizeof c->peer, t);
    free(x); free(t);
}

/* ------------------------------------------------------------------ app share */

E(void, CallCollabAccept)(JNIEnv *env, jobject self, jstring id, jstring params)
{
    (void)self;
    char *x = jstr(env, id), *p = jstr(env, params);
    call_t *c = find_call(x);
    if (c && c->kind == K_SHARE) {
        char *mode = tag_text(p, NULL, "Mode"), *voice = tag_text(p, NULL, "EnableVoice");
        if (mode && *mode) g_as.mode = atoi(mode);
        if (voice) c->voice = g_as.voice = strcmp(voice, "0") != 0 && strcasecmp(voice, "false") != 0;
        free(mode); free(voice);
        g_as.active = 1;
        g_as.display = 0;
        cpy(g_as.id, sizeof g_as.id, c->id);
        cpy(g_as.peer, sizeof g_as.peer, c->peer);
        g_as.panx = g_as.pany = 0;
        g_as.zoom = 100;
        g_as.nmarks = g_as.nkeys = 0;
        g_as.px = g_as.py = -100;
        if (!g_as.pstep) g_as.pstep = 20;
        if (!g_as.zstep) g_as.zstep = 20;
        call_active(env, c);
        post_call(env, 8, 1, c->id, c->peer, NULL);
    }
    free(x); free(p);
}

E(jstring, CallCollabStart)(JNIEnv *env, jobject self, jstring to, jstring type)
{
    (void)self; (void)type;
    char *t = jstr(env, to);
    call_t *c = new_call(K_SHARE, t);
    c->state = S_RINGING;
    free(t);
    return (*env)->NewStringUTF(env, c->id);
}

#define AS(ret, name) JNIEXPORT ret JNICALL Java_com_gartero_dDesk_AppShareInterface_##name

/* Java passes (width, height) although the parameters are named the other way round. */
AS(void, SetScreenSize)(JNIEnv *env, jobject self, jint a, jint b)
{
    (void)env; (void)self;
    g_as.sw = a;
    g_as.sh = b;
    if (g_as.zoom <= 0) g_as.zoom = 100;
}

AS(void, SetDormant)(JNIEnv *env, jobject self, jboolean d)
{
    (void)self;
    g_as.dormant = d;
    if (!d && g_as.active) post_helper(env, 0, g_as.id);
}

AS(jboolean, Pan)(JNIEnv *env, jobject self, jint dir)
{
    (void)self;
    static const int dx[] = { 0, 1, 1, 1, 0, -1, -1, -1 }, dy[] = { -1, -1, 0, 1, 1, 1, 0, -1 };
    if (dir < 0 || dir > 7 || g_as.zoom <= 0) return JNI_FALSE;
    int ox = g_as.panx, oy = g_as.pany, step = g_as.pstep > 0 ? g_as.pstep : 20;
    g_as.panx += dx[dir] * step;
    g_as.pany += dy[dir] * step;
    share_clamp();
    if (ox == g_as.panx && oy == g_as.pany) return JNI_FALSE;
    share_draw(env);
    return JNI_TRUE;
}

AS(jboolean, Zoom)(JNIEnv *env, jobject self, jboolean in)
{
    (void)self;
    if (g_as.zoom <= 0) g_as.zoom = 100;
    int step = g_as.zstep > 0 ? g_as.zstep : 20, z = g_as.zoom + (in ? step : -step);
    if (z > 400) z = 400;
    if (z < 100) z = 100;
    if (z == g_as.zoom) return JNI_FALSE;
    g_as.zoom = z;
    share_draw(env);
    return JNI_TRUE;
}

AS(void, SetPanZoomFactor)(JNIEnv *env, jobject self, jint p, jint z)
{
    (void)env; (void)self;
    if (p > 0) g_as.pstep = p;
    if (z > 0) g_as.zstep = z;
}

/* Java passes (x, y, action): 0 left button down, 1 up, 4 move. */
AS(jboolean, SendPointerEvent)(JNIEnv *env, jobject self, jint x, jint y, jint action)
{
    (void)self;
    if (x < 0 || y < 0 || x >= g_as.sw || y >= g_as.sh || g_as.zoom <= 0) return JNI_FALSE;
    g_as.px = g_as.panx + x * 100 / g_as.zoom;
    g_as.py = g_as.pany + y * 100 / g_as.zoom;
    if (action == 0 && g_as.nmarks < 64) {
        g_as.marks[g_as.nmarks][0] = g_as.px;
        g_as.marks[g_as.nmarks][1] = g_as.py;
        g_as.nmarks++;
    }
    share_draw(env);
    return JNI_TRUE;
}

AS(jboolean, SendKeyEvent)(JNIEnv *env, jobject self, jint code, jboolean down)
{
    (void)self;
    if (!down) return JNI_TRUE;
    if (g_as.nkeys < 64) g_as.keys[g_as.nkeys++] = code;
    share_draw(env);
    return JNI_TRUE;
}

/* ------------------------------------------------------------------ video */

#define V(ret, name) JNIEXPORT ret JNICALL Java_com_gartero_dVideo_VideoInterface_##name

V(void, setIncomingVideoBitmap)(JNIEnv *env, jobject self, jobject bmp, jstring party, jboolean accepted)
{
    (void)self; (void)party;
    dropref(env, &g_inbmp);
    if (accepted) g_inbmp = keep(env, bmp);
}

V(void, setFullConfView)(JNIEnv *env, jobject self, jint v) { (void)env; (void)self; g_full_view = v; }

V(void, setConferenceView)(JNIEnv *env, jobject self, jstring party)
{
    (void)self;
    char *p = jstr(env, party);
    cpy(g_conf_view, sizeof g_conf_view, p);
    free(p);
}

static unsigned yuv(int y, int u, int v)
{
    int c = y - 16 < 0 ? 0 : y - 16, d = u - 128, e = v - 128;
    int r = (298 * c + 409 * e + 128) >> 8, g = (298 * c - 100 * d - 208 * e + 128) >> 8, b = (298 * c + 516 * d + 128) >> 8;
    r = r < 0 ? 0 : r > 255 ? 255 : r;
    g = g < 0 ? 0 : g > 255 ? 255 : g;
    b = b < 0 ? 0 : b > 255 ? 255 : b;
    return 0xFF000000u | (unsigned)r << 16 | (unsigned)g << 8 | (unsigned)b;
}

/* One camera frame (NV21, or planar YUV 176x144 when flip) comes back as the remote party's
   video, scaled to the display size, through ProcessFrame (1:1) or ProcessConfFrame per window. */
V(void, sendCapturedFrame)(JNIEnv *env, jobject self, jbyteArray data, jint len, jboolean flip)
{
    (void)self;
    int echo, slots, W, H;
    jobject vcb;
    pthread_mutex_lock(&g_mu);
    echo = g_echo; slots = g_conf_slots; W = g_vw; H = g_vh;
    vcb = echo && g_vcb ? (*env)->NewLocalRef(env, g_vcb) : NULL;
    pthread_mutex_unlock(&g_mu);
    if (!vcb) return;
    if (!data || W <= 0 || H <= 0) { (*env)->DeleteLocalRef(env, vcb); return; }
    jsize alen = (*env)->GetArrayLength(env, data);
    if (len > alen || len <= 0) len = alen;
    int sw = 0, sh = 0;
    if (flip) { sw = 176; sh = 144; }
    else {
        static const int sizes[][2] = { { 176, 144 }, { 320, 240 }, { 352, 288 }, { 640, 480 }, { 720, 480 },
            { 800, 480 }, { 1280, 720 }, { 1920, 1080 } };
        if (len == W * H * 3 / 2) { sw = W; sh = H; }
        for (int i = 0; i < g_ncam && !sw; i++)
            if (len == g_cams[i].w * g_cams[i].h * 3 / 2) { sw = g_cams[i].w; sh = g_cams[i].h; }
        for (int i = 0; i < 8 && !sw; i++)
            if (len == sizes[i][0] * sizes[i][1] * 3 / 2) { sw = sizes[i][0]; sh = sizes[i][1]; }
    }
    if (!sw || len < sw * sh * 3 / 2) { (*env)->DeleteLocalRef(env, vcb); return; }
    unsigned char *src = malloc(len);
    (*env)->GetByteArrayRegion(env, data, 0, len, (jbyte *)src);
    jintArray out = (*env)->NewIntArray(env, W * H);
    if (!out) { check(env); free(src); (*env)->DeleteLocalRef(env, vcb); return; }
    jint *px = (*env)->GetIntArrayElements(env, out, NULL);
    int ysz = sw * sh;
    for (int j = 0; j < H; j++) {
        int y = j * sh / H;
        for (int i = 0; i < W; i++) {
            int x = i * sw / W, u, v;
            if (flip) {
                u = src[ysz + (y / 2) * (sw / 2) + x / 2];
                v = src[ysz + ysz / 4 + (y / 2) * (sw / 2) + x / 2];
            } else {
                int o = ysz + (y / 2) * sw + (x & ~1);
                v = src[o];
                u = src[o + 1];
            }
            px[j * W + i] = (jint)yuv(src[y * sw + x], u, v);
        }
    }
    (*env)->ReleaseIntArrayElements(env, out, px, 0);
    free(src);
    if (slots > 0) {
        for (int s = 0; s < slots && m_vProcessConfFrame; s++) {
            (*env)->CallVoidMethod(env, vcb, m_vProcessConfFrame, out, s);
            check(env);
        }
    } else if (m_vProcessFrame) {
        (*env)->CallVoidMethod(env, vcb, m_vProcessFrame, out);
        check(env);
    }
    (*env)->DeleteLocalRef(env, out);
    (*env)->DeleteLocalRef(env, vcb);
}

/* ------------------------------------------------------------------ audio (Java threads) */

JNIEXPORT void JNICALL Java_com_gartero_dAudio_dAudioRecordCallback_recordCallback(JNIEnv *env, jclass cls, jbyteArray buf, jint len)
{
    (void)cls;
    if (!buf) return;
    jsize n = (*env)->GetArrayLength(env, buf);
    if (len > n) len = n;
    if (len <= 0) return;
    if (len > RING) len = RING;
    jbyte tmp[RING];
    (*env)->GetByteArrayRegion(env, buf, 0, len, tmp);
    pthread_mutex_lock(&g_mu);
    if (!g_a_mute && !g_a_hold) {
        for (int i = 0; i < len; i++) {
            if (g_rlen == RING) { g_rhead = (g_rhead + 1) % RING; g_rlen--; }
            g_ring[(g_rhead + g_rlen) % RING] = (unsigned char)tmp[i];
            g_rlen++;
        }
    }
    pthread_mutex_unlock(&g_mu);
}

JNIEXPORT void JNICALL Java_com_gartero_dAudio_dAudioPlayCallBack_playCallback(JNIEnv *env, jclass cls, jbyteArray buf, jint len)
{
    (void)cls;
    if (!buf) return;
    jsize n = (*env)->GetArrayLength(env, buf);
    if (len > n) len = n;
    if (len <= 0) return;
    jbyte *tmp = calloc(len, 1);
    pthread_mutex_lock(&g_mu);
    int silent = g_a_music || g_a_hold;
    for (int i = 0; i < len && g_rlen > 0; i++) {
        tmp[i] = silent ? 0 : (jbyte)g_ring[g_rhead];
        g_rhead = (g_rhead + 1) % RING;
        g_rlen--;
    }
    pthread_mutex_unlock(&g_mu);
    (*env)->SetByteArrayRegion(env, buf, 0, len, tmp);
    free(tmp);
    /* 8 kHz, 16-bit mono: 16 bytes per ms. Paces the player loop, whose write does not block here. */
    struct timespec ts = { len / 16 / 1000, (long)(len / 16 % 1000) * 1000000L };
    nanosleep(&ts, NULL);
}

/* ------------------------------------------------------------------ control class: the remote party */

#define R(ret, name) JNIEXPORT ret JNICALL Java_com_gartero_stub_RemoteParty_##name

R(jboolean, peerPresence)(JNIEnv *env, jclass cls, jstring sip, jstring presence)
{
    (void)cls;
    char *s = jstr(env, sip), *p = jstr(env, presence);
    peer_t *pe = peer(s, 1);
    if (pe) cpy(pe->presence, sizeof pe->presence, p);
    contact_t *c = find_ct(s);
    jboolean posted = JNI_FALSE;
    if (c && c->subscribed && g_logged_in) { post_presence(env, s); posted = JNI_TRUE; }
    free(s); free(p);
    return posted;
}

R(void, setAnswer)(JNIEnv *env, jclass cls, jstring sip, jint mode)
{
    (void)cls;
    char *s = jstr(env, sip);
    peer_t *p = peer(s, 1);
    if (p) p->answer = mode;
    free(s);
}

R(void, setReply0)(JNIEnv *env, jclass cls, jstring sip, jstring b64reply)
{
    (void)cls;
    char *s = jstr(env, sip);
    peer_t *p = peer(s, 1);
    if (p) {
        free(p->reply);
        p->reply = b64reply ? jstr(env, b64reply) : NULL;
    }
    free(s);
}

R(jstring, lastIM0)(JNIEnv *env, jclass cls, jstring sip)
{
    (void)cls;
    char *s = jstr(env, sip);
    peer_t *p = peer(s, 0);
    free(s);
    return p && p->last_im ? (*env)->NewStringUTF(env, p->last_im) : NULL;
}

R(void, peerIM0)(JNIEnv *env, jclass cls, jstring sip, jstring b64text)
{
    (void)cls;
    char *s = jstr(env, sip), *m = jstr(env, b64text);
    sb_t b = { 0 };
    sb_tagi(&b, "code", 1);
    sb_tag(&b, "from", s);
    sb_tag(&b, "msg", m);
    post(env, 303, b.p);
    free(b.p); free(s); free(m);
}

R(jstring, peerCall)(JNIEnv *env, jclass cls, jstring sip, jboolean video)
{
    (void)cls;
    char *s = jstr(env, sip);
    call_t *c = new_call(video ? K_VIDEO : K_AUDIO, s);
    c->incoming = 1;
    c->state = S_ALERTING;
    post_call(env, video ? 6 : 2, 0, c->id, s, AUDIO_FLAGS);
    free(s);
    return (*env)->NewStringUTF(env, c->id);
}

/* The party answers the user's ringing call (300 ACTIVE, or VIDEO_ACTIVE then 202 for video). */
R(jboolean, peerAnswer)(JNIEnv *env, jclass cls, jstring id)
{
    (void)cls;
    char *x = jstr(env, id);
    call_t *c = find_call(x);
    jboolean r = JNI_FALSE;
    if (c && c->state == S_RINGING && (c->kind == K_AUDIO || c->kind == K_VIDEO)) {
        int video = c->kind == K_VIDEO;
        c->video_on = video;
        call_active(env, c);
        post_call(env, video ? 5 : 1, 0, c->id, c->peer, AUDIO_FLAGS);
        if (video) post_helper(env, 0, c->id);
        r = JNI_TRUE;
    }
    free(x);
    return r;
}

R(jstring, peerConference)(JNIEnv *env, jclass cls, jstring sip, jobjectArray parties)
{
    (void)cls;
    char *s = jstr(env, sip);
    call_t *c = new_call(K_CONF, s);
    c->video_conf = 1;
    c->incoming = 1;
    c->state = S_ALERTING;
    cpy(c->party[c->nparty++], sizeof c->party[0], s);
    jsize n = parties ? (*env)->GetArrayLength(env, parties) : 0;
    for (jsize i = 0; i < n && c->nparty < MAXPARTY; i++) {
        jstring p = (*env)->GetObjectArrayElement(env, parties, i);
        char *x = jstr(env, p);
        cpy(c->party[c->nparty++], sizeof c->party[0], x);
        free(x);
        (*env)->DeleteLocalRef(env, p);
    }
    sb_t b = { 0 };
    sb_tagi(&b, "confsession", 2);
    sb_add(&b, "<confparties>");
    for (int j = 0; j < c->nparty; j++) sb_tag(&b, "party", c->party[j]);
    sb_add(&b, "</confparties>");
    post_call(env, 13, 0, c->id, s, b.p);
    free(b.p); free(s);
    return (*env)->NewStringUTF(env, c->id);
}

R(void, peerAddParty)(JNIEnv *env, jclass cls, jstring sip, jstring key, jobjectArray parties)
{
    (void)cls;
    char *s = jstr(env, sip), *k = jstr(env, key);
    invite_t *v = &g_inv[0];
    for (int i = 0; i < MAXINV; i++)
        if (!g_inv[i].key[0]) { v = &g_inv[i]; break; }
    cpy(v->key, sizeof v->key, k);
    cpy(v->from, sizeof v->from, s);
    sb_t pl = { 0 };
    sb_add(&pl, "<Buddies><");
    sb_add(&pl, s);
    sb_add(&pl, "/>");
    jsize n = parties ? (*env)->GetArrayLength(env, parties) : 0;
    for (jsize i = 0; i < n; i++) {
        jstring p = (*env)->GetObjectArrayElement(env, parties, i);
        char *x = jstr(env, p);
        sb_add(&pl, "<"); sb_add(&pl, x); sb_add(&pl, "/>");
        free(x);
        (*env)->DeleteLocalRef(env, p);
    }
    sb_add(&pl, "</Buddies>");
    cpy(v->parties, sizeof v->parties, pl.p);
    free(pl.p);
    sb_t b = { 0 };
    sb_tag(&b, "from", s);
    sb_tag(&b, "key", k);
    sb_tagi(&b, "code", -1);
    post(env, 217, b.p);
    free(b.p); free(s); free(k);
}

R(jboolean, peerJoin)(JNIEnv *env, jclass cls, jstring id, jstring sip)
{
    (void)cls;
    char *x = jstr(env, id), *s = jstr(env, sip);
    call_t *c = find_call(x);
    jboolean r = JNI_FALSE;
    if (c && c->kind == K_CONF) {
        int k;
        for (k = 0; k < c->nparty && strcasecmp(c->party[k], s) != 0; k++) {}
        if (k == c->nparty && k < MAXPARTY) cpy(c->party[c->nparty++], sizeof c->party[0], s);
        if (k < MAXPARTY) {
            int first = c->state != S_ACTIVE;
            c->joined[k] = 1;
            if (first) { c->video_on = c->video_conf; call_active(env, c); }
            post_sync(env, "joined", s);
            if (first && c->video_conf) post_helper(env, 0, c->id);
            media_refresh();
            r = JNI_TRUE;
        }
    }
    free(x); free(s);
    return r;
}

R(jboolean, peerLeave)(JNIEnv *env, jclass cls, jstring id, jstring sip)
{
    (void)cls;
    char *x = jstr(env, id), *s = jstr(env, sip);
    call_t *c = find_call(x);
    jboolean r = JNI_FALSE;
    for (int k = 0; c && k < c->nparty; k++)
        if (strcasecmp(c->party[k], s) == 0 && c->joined[k]) {
            c->joined[k] = 0;
            post_sync(env, "left", s);
            media_refresh();
            r = JNI_TRUE;
        }
    free(x); free(s);
    return r;
}

R(jboolean, peerHangup)(JNIEnv *env, jclass cls, jstring id)
{
    (void)cls;
    char *x = jstr(env, id);
    call_t *c = find_call(x);
    jboolean r = JNI_FALSE;
    if (c && c->kind == K_SHARE) {
        call0(env, g_ascb, m_asEndDts);
        end_call(env, c);
        post_call(env, 9, 1, x, c->peer, NULL);
        r = JNI_TRUE;
    } else if (c) {
        char peer_sip[256];
        cpy(peer_sip, sizeof peer_sip, c->peer);
        int conf = c->kind == K_CONF;
        end_call(env, c);
        post_call(env, conf ? 12 : 0, 0, x, peer_sip, conf ? "<confsession>2</confsession>" : NULL);
        r = JNI_TRUE;
    }
    free(x);
    return r;
}

R(jstring, peerAppShare)(JNIEnv *env, jclass cls, jstring sip, jint mode, jboolean voice)
{
    (void)cls;
    char *s = jstr(env, sip);
    call_t *c = new_call(K_SHARE, s);
    c->incoming = 1;
    c->state = S_ALERTING;
    c->voice = voice;
    g_as.mode = mode;
    g_as.voice = voice;
    sb_t b = { 0 };
    sb_tagi(&b, "sharemode", mode);
    sb_tagi(&b, "voiceenabled", voice ? 1 : 0);
    post_call(env, 7, 1, c->id, s, b.p);
    free(b.p); free(s);
    return (*env)->NewStringUTF(env, c->id);
}

R(void, peerAuthRequest)(JNIEnv *env, jclass cls, jstring sip, jstring aid)
{
    (void)cls;
    char *s = jstr(env, sip), *a = jstr(env, aid);
    add_ct(s, "RR");
    sb_t b = { 0 };
    sb_tag(&b, "from", s);
    sb_tag(&b, "aid", a);
    sb_tagi(&b, "auth", 1);
    post(env, 305, b.p);
    free(b.p); free(s); free(a);
}

R(void, peerBuddyOp)(JNIEnv *env, jclass cls, jstring sip, jint op)
{
    (void)cls;
    char *s = jstr(env, sip);
    sb_t b = { 0 };
    sb_tag(&b, "buddy", s);
    sb_tagi(&b, "op", op);
    post(env, 311, b.p);
    free(b.p); free(s);
}

R(jstring, callInfo)(JNIEnv *env, jclass cls, jstring id)
{
    (void)cls;
    char *x = jstr(env, id);
    call_t *c = find_call(x);
    if (!c) {
        for (int i = 0; i < MAXCALL && !c; i++)
            if (g_call[i].used && strcmp(g_call[i].id, x) == 0) c = &g_call[i];
    }
    free(x);
    if (!c) return NULL;
    static const char *kinds[] = { "audio", "video", "conference", "appshare" };
    static const char *states[] = { "ringing", "alerting", "active", "ended" };
    char buf[1024];
    snprintf(buf, sizeof buf, "kind=%s state=%s peer=%s held=%d muted=%d music=%d video=%d paused=%d dtmf=%s", kinds[c->kind],
             states[c->state], c->peer, c->held, c->muted, c->music, c->video_on, c->video_paused, c->dtmf);
    return (*env)->NewStringUTF(env, buf);
}

R(jstring, lastCallId)(JNIEnv *env, jclass cls)
{
    (void)cls;
    char buf[16] = "";
    if (g_next_id > 0) snprintf(buf, sizeof buf, "%d", g_next_id);
    return (*env)->NewStringUTF(env, buf);
}

R(jstring, engineInfo)(JNIEnv *env, jclass cls)
{
    (void)cls;
    sb_t b = { 0 };
    char num[160];
    snprintf(num, sizeof num, "loggedIn=%d login=", g_logged_in);
    sb_add(&b, num);
    sb_add(&b, g_login);
    sb_add(&b, " aid=");
    sb_add(&b, g_aid);
    sb_add(&b, " presence=");
    sb_add(&b, g_own_presence);
    sb_add(&b, " pstn=");
    sb_add(&b, g_pstn_user);
    snprintf(num, sizeof num, " audio=%d camera=%d fullView=%d confView=", g_audio_on, g_cam_started, g_full_view);
    sb_add(&b, num);
    sb_add(&b, g_conf_view);
    snprintf(num, sizeof num, " share=%d shareX=%d shareY=%d zoom=%d marks=%d keys=%d dormant=%d", g_as.active, g_as.panx,
             g_as.pany, g_as.zoom, g_as.nmarks, g_as.nkeys, g_as.dormant);
    sb_add(&b, num);
    for (int i = 0; i < g_nct; i++) {
        sb_add(&b, " contact:");
        sb_add(&b, g_ct[i].sip);
        sb_add(&b, "=");
        sb_add(&b, g_ct[i].state);
        if (g_ct[i].subscribed) sb_add(&b, ",subscribed");
    }
    jstring r = (*env)->NewStringUTF(env, b.p);
    free(b.p);
    return r;
}

R(void, reset)(JNIEnv *env, jclass cls)
{
    (void)env; (void)cls;
    reset_peers();
}
