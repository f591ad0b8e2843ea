/*
 * Stand-in for the native PDF engine (libkmpdf) that com.briribex.kmpdfkit loads with
 * System.loadLibrary("kmpdf"). The engine itself cannot be had; this small replacement keeps
 * documents, pages, widgets and annotations in memory behind opaque handles, reads the page
 * count, sizes and rotation from the PDF file, and saves by writing the original bytes followed
 * by a block of PDF comments that records the annotations, so that reopening restores them; a
 * document created from images (JPEG) is first written as a plain PDF of its pages.
 * Rendering is a plain page colour with the widgets' bitmap appearances drawn on it.
 * Flattening a page draws its annotations' bitmap appearances into the page's content and
 * removes the annotations; the content is saved and restored with the rest.
 * An encrypted file (the standard security handler, RC4) opens only with its user password.
 * Only the natives on the app's job paths are here: any other native fails with
 * UnsatisfiedLinkError, naming itself.
 * The licence stays in force: until KMPDFSdk.nativeInitPermission has been reached (from
 * KMPDFSdk.nativeVerity, when every check of the licence passes), opening a document fails
 * with -1 (KPDFDocumentNotVerifyLicense).
 */
#include <jni.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>

#define PKG "com/briribex/kmpdfkit/"
#define FN(cls, name) Java_com_briribex_kmpdfkit_##cls##_##name

enum { H_DOC = 1, H_PAGE, H_ANNOT, H_ACTION };

typedef struct { float v[3]; int set; } rgb_t;

typedef struct {
    int kind;              /* H_* or 0 when free */
    long owner;            /* the document of a page, the page of an annotation; a document's own id */
} hdr_t;

typedef struct {
    hdr_t h;
    unsigned char *bytes; long len;
    long *pages; int npages;
    int created;
} doc_t;

typedef struct { float rect[4]; int w, h; int *px; } content_t;  /* a flattened appearance */

typedef struct {
    hdr_t h;
    float w, h2;           /* MediaBox size in points */
    float cx, cy, cw, ch;  /* CropBox as top-left based offsets and size */
    int rotate;
    long *annots; int nannots;
    unsigned char *img; long img_len; int img_w, img_h, img_n; /* a page inserted from a JPEG image */
    content_t *content; int ncontent;
} page_t;

typedef struct {
    hdr_t h;
    int type, wtype;
    float rect[4];         /* page space, points, top-left origin */
    int flag;
    char *name, *content, *field_name, *field_type, *text, *font_name, *date, *uri;
    float font_size, border_width, fill_transparency;
    rgb_t font_rgb, wborder_rgb, wbg_rgb, check_rgb, bg_rgb, border_rgb;
    int justification, multiline, special, checked, box_style, check_style, wborder_style;
    int has_ap, ap_rot, ap_w, ap_h, signed_;
    int *ap;
    long action;
} annot_t;

typedef struct {
    hdr_t h;
    int type;
    char *uri;
} action_t;

static pthread_mutex_t lock;
static void **table; static long ntable, captable;
static int permitted;

static void lock_init(void) {
    pthread_mutexattr_t a;
    pthread_mutexattr_init(&a);
    pthread_mutexattr_settype(&a, PTHREAD_MUTEX_RECURSIVE);
    pthread_mutex_init(&lock, &a);
}
static pthread_once_t once = PTHREAD_ONCE_INIT;
#define LOCK() (pthread_once(&once, lock_init), pthread_mutex_lock(&lock))
#define UNLOCK() pthread_mutex_unlock(&lock)

static long alloc_handle(int kind, size_t size, long owner) {
    hdr_t *o = calloc(1, size);
    o->kind = kind; o->owner = owner;
    if (ntable == captable) { captable = captable ? captable * 2 : 64; table = realloc(table, captable * sizeof(void *)); }
    table[ntable++] = o;
    return ntable;
}
static void *get(long id, int kind) {
    if (id <= 0 || id > ntable || !table[id - 1]) return NULL;
    hdr_t *o = table[id - 1];
    return o->kind == kind ? o : NULL;
}
#define DOC(id) ((doc_t *)get(id, H_DOC))
#define PAGE(id) ((page_t *)get(id, H_PAGE))
#define ANNOT(id) ((annot_t *)get(id, H_ANNOT))
#define ACTION(id) ((action_t *)get(id, H_ACTION))

static void free_annot(long id) {
    annot_t *a = ANNOT(id);
    if (!a) return;
    free(a->name); free(a->content); free(a->field_name); free(a->field_type); free(a->text);
    free(a->font_name); free(a->date); free(a->uri); free(a->ap);
    free(a); table[id - 1] = NULL;
}
static void free_doc(long id) {
    doc_t *d = DOC(id);
    if (!d) return;
    for (int i = 0; i < d->npages; i++) {
        page_t *p = PAGE(d->pages[i]);
        if (!p) continue;
        for (int k = 0; k < p->nannots; k++) free_annot(p->annots[k]);
        for (int k = 0; k < p->ncontent; k++) free(p->content[k].px);
        free(p->content); free(p->annots); free(p->img); free(p); table[d->pages[i] - 1] = NULL;
    }
    free(d->pages); free(d->bytes); free(d); table[id - 1] = NULL;
}

static char *jstr(JNIEnv *env, jstring s) {
    if (!s) return NULL;
    const char *c = (*env)->GetStringUTFChars(env, s, NULL);
    char *r = strdup(c);
    (*env)->ReleaseStringUTFChars(env, s, c);
    return r;
}
static void set_str(char **dst, JNIEnv *env, jstring s) { free(*dst); *dst = jstr(env, s); }
static jstring nstr(JNIEnv *env, const char *s) { return s ? (*env)->NewStringUTF(env, s) : NULL; }
static jfloatArray frgb(JNIEnv *env, rgb_t *c) {
    if (!c->set) return NULL;
    jfloatArray a = (*env)->NewFloatArray(env, 3);
    (*env)->SetFloatArrayRegion(env, a, 0, 3, c->v);
    return a;
}
static void set_rgb(rgb_t *c, float r, float g, float b) { c->v[0] = r; c->v[1] = g; c->v[2] = b; c->set = 1; }
static jobject rectf(JNIEnv *env, float l, float t, float r, float b) {
    jclass c = (*env)->FindClass(env, "android/graphics/RectF");
    return (*env)->NewObject(env, c, (*env)->GetMethodID(env, c, "<init>", "(FFFF)V"), l, t, r, b);
}
static jobject pointf(JNIEnv *env, float x, float y) {
    jclass c = (*env)->FindClass(env, "android/graphics/PointF");
    return (*env)->NewObject(env, c, (*env)->GetMethodID(env, c, "<init>", "(FF)V"), x, y);
}

/* ---------------------------------------------------------------- PDF reading */

static const unsigned char *find(const unsigned char *s, const unsigned char *end, const char *pat) {
    size_t n = strlen(pat);
    for (; s + n <= end; s++) if (!memcmp(s, pat, n)) return s;
    return NULL;
}
/* offset of "num 0 obj", the last definition in the file winning */
static const unsigned char *find_obj(doc_t *d, long num) {
    char pat[32]; int n = snprintf(pat, sizeof pat, "%ld 0 obj", num);
    const unsigned char *s = d->bytes, *end = d->bytes + d->len, *hit = NULL;
    while ((s = find(s, end, pat))) {
        if (s == d->bytes || s[-1] < '0' || s[-1] > '9') hit = s + n;
        s += n;
    }
    return hit;
}
/* the value after /key inside the object's dictionary (up to its endobj or stream) */
static const unsigned char *dict_val(const unsigned char *obj, const unsigned char *end, const char *key) {
    const unsigned char *stop = find(obj, end, "endobj");
    const unsigned char *st = find(obj, end, "stream");
    if (st && (!stop || st < stop)) stop = st;
    if (!stop) stop = end;
    size_t n = strlen(key);
    for (const unsigned char *s = obj; (s = find(s, stop, key)); s += n) {
        unsigned char c = s[n];
        if ((c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z') || (c >= '0' && c <= '9')) continue;
        s += n;
        while (s < stop && (*s == ' ' || *s == '\r' || *s == '\n' || *s == '\t')) s++;
        return s;
    }
    return NULL;
}
static int read_box(const unsigned char *v, float box[4]) {
    if (!v || *v != '[') return 0;
    char *p = (char *)v + 1;
    for (int i = 0; i < 4; i++) { char *q; box[i] = strtof(p, &q); if (q == p) return 0; p = q; }
    return 1;
}

typedef struct { float media[4], crop[4]; int has_crop, rotate; } inherit_t;

static void add_page(doc_t *d, inherit_t *in) {
    long id = alloc_handle(H_PAGE, sizeof(page_t), d->h.owner);
    page_t *p = PAGE(id);
    float *m = in->media, *c = in->has_crop ? in->crop : in->media;
    p->w = m[2] - m[0]; p->h2 = m[3] - m[1];
    p->cx = c[0] - m[0]; p->cy = m[3] - c[3]; p->cw = c[2] - c[0]; p->ch = c[3] - c[1];
    p->rotate = ((in->rotate % 360) + 360) % 360;
    d->pages = realloc(d->pages, (d->npages + 1) * sizeof(long));
    d->pages[d->npages++] = id;
}

static void walk(doc_t *d, long num, inherit_t in, int depth) {
    const unsigned char *end = d->bytes + d->len, *o = find_obj(d, num), *v;
    if (!o || depth > 32) return;
    read_box(dict_val(o, end, "/MediaBox"), in.media);
    if (read_box(dict_val(o, end, "/CropBox"), in.crop)) in.has_crop = 1;
    if ((v = dict_val(o, end, "/Rotate"))) in.rotate = atoi((const char *)v);
    if ((v = dict_val(o, end, "/Kids")) && *v == '[') {
        char *p = (char *)v + 1;
        for (;;) {
            while (*p == ' ' || *p == '\r' || *p == '\n' || *p == '\t') p++;
            if (*p == ']' || !*p) break;
            char *q; long k = strtol(p, &q, 10); if (q == p) break;
            strtol(q, &q, 10);
            while (*q == ' ') q++;
            if (*q == 'R') q++;
            p = q;
            walk(d, k, in, depth + 1);
        }
    } else {
        add_page(d, &in);
    }
}

static long ref_after(doc_t *d, const unsigned char *from, const char *key) {
    const unsigned char *v = dict_val(from, d->bytes + d->len, key);
    return v ? atol((const char *)v) : 0;
}

/* ---------------------------------------------------------------- the standard security handler (RC4, revisions 2 to 4) */

typedef struct { unsigned a, b, c, d; unsigned long long n; unsigned char buf[64]; } md5_t;
static const unsigned md5_k[64] = {
    0xd76aa478, 0xe8c7b756, 0x242070db, 0xc1bdceee, 0xf57c0faf, 0x4787c62a, 0xa8304613, 0xfd469501,
    0x698098d8, 0x8b44f7af, 0xffff5bb1, 0x895cd7be, 0x6b901122, 0xfd987193, 0xa679438e, 0x49b40821,
    0xf61e2562, 0xc040b340, 0x265e5a51, 0xe9b6c7aa, 0xd62f105d, 0x02441453, 0xd8a1e681, 0xe7d3fbc8,
    0x21e1cde6, 0xc33707d6, 0xf4d50d87, 0x455a14ed, 0xa9e3e905, 0xfcefa3f8, 0x676f02d9, 0x8d2a4c8a,
    0xfffa3942, 0x8771f681, 0x6d9d6122, 0xfde5380c, 0xa4beea44, 0x4bdecfa9, 0xf6bb4b60, 0xbebfbc70,
    0x289b7ec6, 0xeaa127fa, 0xd4ef3085, 0x04881d05, 0xd9d4d039, 0xe6db99e5, 0x1fa27cf8, 0xc4ac5665,
    0xf4292244, 0x432aff97, 0xab9423a7, 0xfc93a039, 0x655b59c3, 0x8f0ccc92, 0xffeff47d, 0x85845dd1,
    0x6fa87e4f, 0xfe2ce6e0, 0xa3014314, 0x4e0811a1, 0xf7537e82, 0xbd3af235, 0x2ad7d2bb, 0xeb86d391 };
static const int md5_r[16] = { 7, 12, 17, 22, 5, 9, 14, 20, 4, 11, 16, 23, 6, 10, 15, 21 };
static void md5_block(md5_t *m, const unsigned char *p) {
    unsigned w[16], a = m->a, b = m->b, c = m->c, d = m->d;
    for (int i = 0; i < 16; i++) w[i] = p[4 * i] | p[4 * i + 1] << 8 | p[4 * i + 2] << 16 | (unsigned)p[4 * i + 3] << 24;
    for (int i = 0; i < 64; i++) {
        unsigned f; int g;
        if (i < 16) { f = (b & c) | (~b & d); g = i; }
        else if (i < 32) { f = (d & b) | (~d & c); g = (5 * i + 1) % 16; }
        else if (i < 48) { f = b ^ c ^ d; g = (3 * i + 5) % 16; }
        else { f = c ^ (b | ~d); g = (7 * i) % 16; }
        unsigned t = d; d = c; c = b;
        unsigned x = a + f + md5_k[i] + w[g]; int s = md5_r[i / 16 * 4 + i % 4];
        b = b + (x << s | x >> (32 - s)); a = t;
    }
    m->a += a; m->b += b; m->c += c; m->d += d;
}
static void md5_init(md5_t *m) { m->a = 0x67452301; m->b = 0xefcdab89; m->c = 0x98badcfe; m->d = 0x10325476; m->n = 0; }
static void md5_update(md5_t *m, const unsigned char *p, size_t n) {
    for (size_t i = 0; i < n; i++) { m->buf[m->n++ % 64] = p[i]; if (m->n % 64 == 0) md5_block(m, m->buf); }
}
static void md5_final(md5_t *m, unsigned char out[16]) {
    unsigned long long bits = m->n * 8; unsigned char one = 0x80, zero = 0;
    md5_update(m, &one, 1);
    while (m->n % 64 != 56) md5_update(m, &zero, 1);
    for (int i = 0; i < 8; i++) { unsigned char c = (unsigned char)(bits >> 8 * i); md5_update(m, &c, 1); }
    unsigned v[4] = { m->a, m->b, m->c, m->d };
    for (int i = 0; i < 16; i++) out[i] = (unsigned char)(v[i / 4] >> 8 * (i % 4));
}
static void rc4(const unsigned char *key, int klen, unsigned char *data, int n) {
    unsigned char s[256]; int i, j = 0;
    for (i = 0; i < 256; i++) s[i] = (unsigned char)i;
    for (i = 0; i < 256; i++) { j = (j + s[i] + key[i % klen]) & 255; unsigned char t = s[i]; s[i] = s[j]; s[j] = t; }
    i = j = 0;
    for (int k = 0; k < n; k++) {
        i = (i + 1) & 255; j = (j + s[i]) & 255;
        unsigned char t = s[i]; s[i] = s[j]; s[j] = t;
        data[k] ^= s[(s[i] + s[j]) & 255];
    }
}
static const unsigned char pad32[32] = {
    0x28, 0xBF, 0x4E, 0x5E, 0x4E, 0x75, 0x8A, 0x41, 0x64, 0x00, 0x4E, 0x56, 0xFF, 0xFA, 0x01, 0x08,
    0x2E, 0x2E, 0x00, 0xB6, 0xD0, 0x68, 0x3E, 0x80, 0x2F, 0x0C, 0xA9, 0xFE, 0x64, 0x53, 0x69, 0x7A };

/* a PDF string (literal or hex) at v into out; returns its length */
static int pdf_string(const unsigned char *v, const unsigned char *end, unsigned char *out, int max) {
    int n = 0;
    if (v && *v == '<') {
        int hi = -1;
        for (v++; v < end && *v != '>' && n < max; v++) {
            int d = *v >= '0' && *v <= '9' ? *v - '0' : (*v | 32) >= 'a' && (*v | 32) <= 'f' ? (*v | 32) - 'a' + 10 : -1;
            if (d < 0) continue;
            if (hi < 0) hi = d; else { out[n++] = (unsigned char)(hi << 4 | d); hi = -1; }
        }
        if (hi >= 0 && n < max) out[n++] = (unsigned char)(hi << 4);
    } else if (v && *v == '(') {
        int depth = 1;
        for (v++; v < end && n < max; v++) {
            if (*v == '\\' && v + 1 < end) {
                v++;
                const char *esc = "nrtbf", *val = "\n\r\t\b\f", *e = strchr(esc, *v);
                if (e && *v) out[n++] = (unsigned char)val[e - esc];
                else if (*v >= '0' && *v <= '7') {
                    int o = 0;
                    for (int k = 0; k < 3 && v < end && *v >= '0' && *v <= '7'; k++, v++) o = o * 8 + *v - '0';
                    v--; out[n++] = (unsigned char)o;
                } else if (*v != '\r' && *v != '\n') out[n++] = *v;
            } else if (*v == '(') { depth++; out[n++] = *v; }
            else if (*v == ')') { if (--depth == 0) break; out[n++] = *v; }
            else out[n++] = *v;
        }
    }
    return n;
}

/* does the user password open the file (algorithms 2, 4 and 5 of the PDF specification)? */
static int password_opens(doc_t *d, const unsigned char *trailer, long enc, const char *password) {
    const unsigned char *end = d->bytes + d->len, *e = find_obj(d, enc), *v;
    if (!e) return 0;
    unsigned char o[32] = { 0 }, u[32] = { 0 }, id[64] = { 0 }, key[16], h[16];
    pdf_string(dict_val(e, end, "/O"), end, o, 32);
    pdf_string(dict_val(e, end, "/U"), end, u, 32);
    int r = (v = dict_val(e, end, "/R")) ? atoi((const char *)v) : 2;
    long p = (v = dict_val(e, end, "/P")) ? atol((const char *)v) : 0;
    int n = r == 2 ? 5 : ((v = dict_val(e, end, "/Length")) ? atoi((const char *)v) / 8 : 5);
    if (n < 5 || n > 16) n = 5;
    int idlen = 0;
    if (trailer && (v = dict_val(trailer, end, "/ID")) && *v == '[') {
        v++; while (*v == ' ' || *v == '\r' || *v == '\n') v++;
        idlen = pdf_string(v, end, id, 64);
    }
    unsigned char pw[32]; size_t pl = password ? strlen(password) : 0;
    if (pl > 32) pl = 32;
    if (pl) memcpy(pw, password, pl);
    memcpy(pw + pl, pad32, 32 - pl);
    md5_t m; md5_init(&m);
    md5_update(&m, pw, 32); md5_update(&m, o, 32);
    unsigned char pb[4] = { (unsigned char)p, (unsigned char)(p >> 8), (unsigned char)(p >> 16), (unsigned char)(p >> 24) };
    md5_update(&m, pb, 4); md5_update(&m, id, idlen);
    md5_final(&m, h);
    if (r >= 3) for (int i = 0; i < 50; i++) { md5_init(&m); md5_update(&m, h, n); md5_final(&m, h); }
    memcpy(key, h, n);
    if (r == 2) {
        unsigned char t[32]; memcpy(t, pad32, 32); rc4(key, n, t, 32);
        return !memcmp(t, u, 32);
    }
    md5_init(&m); md5_update(&m, pad32, 32); md5_update(&m, id, idlen); md5_final(&m, h);
    for (int i = 0; i < 20; i++) {
        unsigned char k[16]; for (int j = 0; j < n; j++) k[j] = key[j] ^ (unsigned char)i;
        rc4(k, n, h, 16);
    }
    return !memcmp(h, u, 16);
}

static void restore_state(doc_t *d);

/* 0 ok, 3 format, 4 password */
static int parse(long docid, const char *password) {
    doc_t *d = DOC(docid);
    const unsigned char *end = d->bytes + d->len;
    if (d->len < 5 || memcmp(d->bytes, "%PDF-", 5)) return 3;
    const unsigned char *tr = NULL, *s = d->bytes, *t;
    while ((t = find(s, end, "trailer"))) { tr = t; s = t + 7; }
    long root = 0;
    if (tr) root = ref_after(d, tr, "/Root");
    if (!root) { /* xref stream: its dictionary holds /Root */
        for (s = d->bytes; (t = find(s, end, "/Root")); s = t + 5) root = atol((const char *)t + 5);
    }
    const unsigned char *enc = tr ? dict_val(tr, end, "/Encrypt") : NULL;
    /* a copy saved with its security removed records that in its state block */
    if (enc && !find(d->bytes, end, "\n%D security=0") && !password_opens(d, tr, atol((const char *)enc), password)) return 4;
    const unsigned char *ro = find_obj(d, root);
    if (!ro) return 3;
    inherit_t in = { { 0, 0, 612, 792 }, { 0 }, 0, 0 };
    walk(d, ref_after(d, ro, "/Pages"), in, 0);
    d = DOC(docid);
    if (!d->npages) return 3;
    restore_state(d);
    return 0;
}

/* ---------------------------------------------------------------- saved state */

static void put_str(FILE *f, const char *key, const char *v) {
    if (!v) return;
    fprintf(f, " %s=", key);
    for (const char *c = v; *c; c++) fprintf(f, "%02x", (unsigned char)*c);
}
static void put_rgb(FILE *f, const char *key, rgb_t *c) {
    if (c->set) fprintf(f, " %s=%g,%g,%g", key, c->v[0], c->v[1], c->v[2]);
}

static void write_state(doc_t *d, FILE *f, int remove_security) {
    fprintf(f, "\n%%KMPDF-STANDIN v1\n");
    for (int i = 0; i < d->npages; i++) {
        page_t *p = PAGE(d->pages[i]);
        for (int k = 0; p && k < p->nannots; k++) {
            annot_t *a = ANNOT(p->annots[k]);
            if (!a) continue;
            fprintf(f, "%%A page=%d type=%d wtype=%d rect=%.9g,%.9g,%.9g,%.9g flag=%d fs=%g bw=%g ft=%g j=%d ml=%d sp=%d ck=%d bs=%d cs=%d wbs=%d ap=%d apr=%d sg=%d",
                    i, a->type, a->wtype, a->rect[0], a->rect[1], a->rect[2], a->rect[3], a->flag, a->font_size,
                    a->border_width, a->fill_transparency, a->justification, a->multiline, a->special, a->checked,
                    a->box_style, a->check_style, a->wborder_style, a->has_ap, a->ap_rot, a->signed_);
            put_str(f, "name", a->name); put_str(f, "content", a->content); put_str(f, "fname", a->field_name);
            put_str(f, "ftype", a->field_type); put_str(f, "text", a->text); put_str(f, "font", a->font_name);
            put_str(f, "date", a->date);
            action_t *ac = ACTION(a->action);
            if (ac) { fprintf(f, " atype=%d", ac->type); put_str(f, "uri", ac->uri); }
            put_rgb(f, "fc", &a->font_rgb); put_rgb(f, "wbc", &a->wborder_rgb); put_rgb(f, "wbg", &a->wbg_rgb);
            put_rgb(f, "cc", &a->check_rgb); put_rgb(f, "bg", &a->bg_rgb); put_rgb(f, "bc", &a->border_rgb);
            if (a->ap) {
                fprintf(f, " pix=%dx%d:", a->ap_w, a->ap_h);
                for (long n = 0; n < (long)a->ap_w * a->ap_h; n++) fprintf(f, "%08x", (unsigned)a->ap[n]);
            }
            fprintf(f, "\n");
        }
        for (int k = 0; p && k < p->ncontent; k++) {
            content_t *c = &p->content[k];
            fprintf(f, "%%C page=%d rect=%.9g,%.9g,%.9g,%.9g pix=%dx%d:", i, c->rect[0], c->rect[1], c->rect[2], c->rect[3], c->w, c->h);
            for (long n = 0; n < (long)c->w * c->h; n++) fprintf(f, "%08x", (unsigned)c->px[n]);
            fprintf(f, "\n");
        }
    }
    if (remove_security) fprintf(f, "%%D security=0\n");
    fprintf(f, "%%KMPDF-STANDIN end\n");
}

static char *get_field(const char *line, const char *key) {
    char pat[16]; snprintf(pat, sizeof pat, " %s=", key);
    const char *s = strstr(line, pat);
    if (!s) return NULL;
    s += strlen(pat);
    size_t n = strcspn(s, " \n");
    char *r = malloc(n + 1); memcpy(r, s, n); r[n] = 0;
    return r;
}
static char *get_hexstr(const char *line, const char *key) {
    char *h = get_field(line, key);
    if (!h) return NULL;
    size_t n = strlen(h) / 2;
    for (size_t i = 0; i < n; i++) { unsigned v; sscanf(h + 2 * i, "%2x", &v); h[i] = (char)v; }
    h[n] = 0;
    return h;
}
static void get_rgb(const char *line, const char *key, rgb_t *c) {
    char *v = get_field(line, key);
    if (v && sscanf(v, "%f,%f,%f", &c->v[0], &c->v[1], &c->v[2]) == 3) c->set = 1;
    free(v);
}
static float getf(const char *line, const char *key) { char *v = get_field(line, key); float r = v ? strtof(v, NULL) : 0; free(v); return r; }
static int geti(const char *line, const char *key) { char *v = get_field(line, key); int r = v ? atoi(v) : 0; free(v); return r; }

static long new_annot(long pageid, int type, int wtype);

static unsigned hex8(const char *s) {
    unsigned v = 0;
    for (int i = 0; i < 8; i++) v = v << 4 | (unsigned)(s[i] <= '9' ? s[i] - '0' : (s[i] | 32) - 'a' + 10);
    return v;
}
/* the pixels of a line's "pix=WxH:" field, NULL when it has none */
static int *read_pix(const char *line, int *w, int *h) {
    char *pix = get_field(line, "pix"), *colon = pix ? strchr(pix, ':') : NULL;
    int pw, ph, *px = NULL;
    if (colon && sscanf(pix, "%dx%d", &pw, &ph) == 2 && pw > 0 && ph > 0 && (long)strlen(colon + 1) >= 8L * pw * ph) {
        px = malloc(sizeof(int) * pw * ph); *w = pw; *h = ph;
        for (long k = 0; k < (long)pw * ph; k++) px[k] = (int)hex8(colon + 1 + 8 * k);
    }
    free(pix);
    return px;
}
static void add_content(page_t *p, content_t *c) {
    p->content = realloc(p->content, (p->ncontent + 1) * sizeof(content_t));
    p->content[p->ncontent++] = *c;
}

static void restore_state(doc_t *d) {
    const unsigned char *end = d->bytes + d->len, *s = d->bytes, *t, *block = NULL;
    while ((t = find(s, end, "%KMPDF-STANDIN v1"))) { block = t; s = t + 1; }
    if (!block) return;
    long docid = d->h.owner;
    const unsigned char *stop = find(block, end, "%KMPDF-STANDIN end");
    if (!stop) return;
    size_t n = stop - block;
    char *text = malloc(n + 1); memcpy(text, block, n); text[n] = 0;
    for (char *line = strtok(text, "\n"); line; line = strtok(NULL, "\n")) {
        if (strncmp(line, "%A ", 3) && strncmp(line, "%C ", 3)) continue;
        d = DOC(docid);
        int pi = geti(line, "page");
        if (pi < 0 || pi >= d->npages) continue;
        if (line[1] == 'C') {
            content_t c = { { 0 }, 0, 0, NULL };
            char *r = get_field(line, "rect");
            if (r) sscanf(r, "%f,%f,%f,%f", &c.rect[0], &c.rect[1], &c.rect[2], &c.rect[3]);
            free(r);
            if ((c.px = read_pix(line, &c.w, &c.h))) add_content(PAGE(d->pages[pi]), &c);
            continue;
        }
        long id = new_annot(d->pages[pi], geti(line, "type"), geti(line, "wtype"));
        annot_t *a = ANNOT(id);
        char *r = get_field(line, "rect");
        if (r) sscanf(r, "%f,%f,%f,%f", &a->rect[0], &a->rect[1], &a->rect[2], &a->rect[3]);
        free(r);
        a->flag = geti(line, "flag"); a->font_size = getf(line, "fs"); a->border_width = getf(line, "bw");
        a->fill_transparency = getf(line, "ft"); a->justification = geti(line, "j"); a->multiline = geti(line, "ml");
        a->special = geti(line, "sp"); a->checked = geti(line, "ck"); a->box_style = geti(line, "bs");
        a->check_style = geti(line, "cs"); a->wborder_style = geti(line, "wbs"); a->has_ap = geti(line, "ap");
        a->ap_rot = geti(line, "apr"); a->signed_ = geti(line, "sg");
        a->name = get_hexstr(line, "name"); a->content = get_hexstr(line, "content");
        a->field_name = get_hexstr(line, "fname"); a->field_type = get_hexstr(line, "ftype");
        a->text = get_hexstr(line, "text"); a->font_name = get_hexstr(line, "font"); a->date = get_hexstr(line, "date");
        get_rgb(line, "fc", &a->font_rgb); get_rgb(line, "wbc", &a->wborder_rgb); get_rgb(line, "wbg", &a->wbg_rgb);
        get_rgb(line, "cc", &a->check_rgb); get_rgb(line, "bg", &a->bg_rgb); get_rgb(line, "bc", &a->border_rgb);
        char *at = get_field(line, "atype");
        if (at) {
            long ac = alloc_handle(H_ACTION, sizeof(action_t), 0);
            a = ANNOT(id);
            ACTION(ac)->type = atoi(at); ACTION(ac)->uri = get_hexstr(line, "uri");
            a->action = ac;
            free(at);
        }
        a->ap = read_pix(line, &a->ap_w, &a->ap_h);
    }
    free(text);
}

/* ---------------------------------------------------------------- KMPDFSdk */

JNIEXPORT void JNICALL FN(document_KMPDFSdk, nativeInit)(JNIEnv *env, jclass cls, jobject ctx, jstring license, jstring msg, jstring ttf) {
    (void)ttf;
    jmethodID m = (*env)->GetStaticMethodID(env, cls, "nativeVerity", "(Landroid/content/Context;Ljava/lang/String;Ljava/lang/String;)I");
    if (m) (*env)->CallStaticIntMethod(env, cls, m, ctx, license, msg);
}

/* reached from nativeVerity only when every check of the licence has passed */
JNIEXPORT jboolean JNICALL FN(document_KMPDFSdk, nativeInitPermission)(JNIEnv *env, jclass cls, jstring modules) {
    (void)cls;
    if (!modules || (*env)->GetStringUTFLength(env, modules) == 0) return JNI_FALSE;
    permitted = 1;
    return JNI_TRUE;
}

/* ---------------------------------------------------------------- KMPDFDocument */

static void set_long_field(JNIEnv *env, jobject o, const char *name, jlong v) {
    jfieldID f = (*env)->GetFieldID(env, (*env)->GetObjectClass(env, o), name, "J");
    if (f) (*env)->SetLongField(env, o, f, v); else (*env)->ExceptionClear(env);
}
static jlong get_long_field(JNIEnv *env, jobject o, const char *name) {
    if (!o) return 0;
    jfieldID f = (*env)->GetFieldID(env, (*env)->GetObjectClass(env, o), name, "J");
    if (!f) { (*env)->ExceptionClear(env); return 0; }
    return (*env)->GetLongField(env, o, f);
}

static int read_fd(int fd, unsigned char **out, long *len) {
    long cap = 1 << 16, n = 0; ssize_t r;
    unsigned char *b = malloc(cap);
    while ((r = pread(fd, b + n, cap - n, n)) > 0) { n += r; if (n == cap) { cap *= 2; b = realloc(b, cap); } }
    if (r < 0) { free(b); return 0; }
    *out = b; *len = n;
    return 1;
}

JNIEXPORT jint JNICALL FN(document_KMPDFDocument, nativeLoadDocument)(JNIEnv *env, jobject thiz, jint fd, jstring password) {
    if (!permitted) return -1;
    LOCK();
    long old = get_long_field(env, thiz, "docPtr");
    if (old) { free_doc(old); set_long_field(env, thiz, "docPtr", 0); }
    unsigned char *bytes; long len;
    if (!read_fd(fd, &bytes, &len)) { UNLOCK(); return 2; }
    long id = alloc_handle(H_DOC, sizeof(doc_t), 0);
    doc_t *d = DOC(id);
    d->h.owner = id; d->bytes = bytes; d->len = len;
    char *pwd = jstr(env, password);
    int err = parse(id, pwd);
    free(pwd);
    if (err) { free_doc(id); UNLOCK(); return err; }
    set_long_field(env, thiz, "docPtr", id);
    jfieldID f = (*env)->GetFieldID(env, (*env)->GetObjectClass(env, thiz), "fd", "I");
    if (f) (*env)->SetIntField(env, thiz, f, fd); else (*env)->ExceptionClear(env);
    UNLOCK();
    return 0;
}

JNIEXPORT jlong JNICALL FN(document_KMPDFDocument, nativeCreateDocument)(JNIEnv *env, jclass cls) {
    (void)env; (void)cls;
    if (!permitted) return 0;
    LOCK();
    long id = alloc_handle(H_DOC, sizeof(doc_t), 0);
    DOC(id)->h.owner = id; DOC(id)->created = 1;
    UNLOCK();
    return id;
}

JNIEXPORT jboolean JNICALL FN(document_KMPDFDocument, nativeClose)(JNIEnv *env, jobject thiz, jlong doc) {
    (void)env; (void)thiz;
    LOCK(); int ok = DOC(doc) != NULL; free_doc(doc); UNLOCK();
    return ok;
}
JNIEXPORT jint JNICALL FN(document_KMPDFDocument, nativeGetPageCount)(JNIEnv *env, jobject thiz, jlong doc) {
    (void)env; (void)thiz;
    LOCK(); doc_t *d = DOC(doc); int n = d ? d->npages : 0; UNLOCK();
    return n;
}
JNIEXPORT jobject JNICALL FN(document_KMPDFDocument, nativeGetPage)(JNIEnv *env, jobject thiz, jlong doc, jint i) {
    (void)thiz;
    LOCK(); doc_t *d = DOC(doc); long id = d && i >= 0 && i < d->npages ? d->pages[i] : 0; UNLOCK();
    if (!id) return NULL;
    jclass c = (*env)->FindClass(env, PKG "page/KMPDFPage");
    return (*env)->NewObject(env, c, (*env)->GetMethodID(env, c, "<init>", "(J)V"), (jlong)id);
}
JNIEXPORT jint JNICALL FN(document_KMPDFDocument, nativeGetPageInex)(JNIEnv *env, jobject thiz, jlong doc, jobject page) {
    (void)thiz;
    long p = get_long_field(env, page, "pagePtr");
    LOCK(); doc_t *d = DOC(doc); int r = -1;
    for (int i = 0; d && i < d->npages; i++) if (d->pages[i] == p) r = i;
    UNLOCK();
    return r;
}
static void page_size(page_t *p, float *w, float *h) {
    int q = p->rotate / 90 % 2;
    *w = q ? p->h2 : p->w; *h = q ? p->w : p->h2;
}
JNIEXPORT jobject JNICALL FN(document_KMPDFDocument, nativeGetPageSize)(JNIEnv *env, jobject thiz, jlong doc, jint i) {
    (void)thiz;
    LOCK(); doc_t *d = DOC(doc); page_t *p = d && i >= 0 && i < d->npages ? PAGE(d->pages[i]) : NULL;
    float w = 0, h = 0; if (p) page_size(p, &w, &h); UNLOCK();
    return p ? rectf(env, 0, 0, w, h) : NULL;
}
JNIEXPORT jobjectArray JNICALL FN(document_KMPDFDocument, nativeGetBookmarks)(JNIEnv *env, jobject thiz, jlong doc) {
    (void)env; (void)thiz; (void)doc; return NULL;
}
JNIEXPORT jboolean JNICALL FN(document_KMPDFDocument, nativeHasRepaired)(JNIEnv *env, jobject thiz, jlong doc) {
    (void)env; (void)thiz; (void)doc; return JNI_FALSE;
}
JNIEXPORT jboolean JNICALL FN(document_KMPDFDocument, nativeIsLocked)(JNIEnv *env, jobject thiz, jlong doc) {
    (void)env; (void)thiz; (void)doc; return JNI_FALSE;
}
JNIEXPORT jboolean JNICALL FN(document_KMPDFDocument, nativeCanSaveIncrementally)(JNIEnv *env, jobject thiz, jlong doc) {
    (void)env; (void)thiz;
    LOCK(); doc_t *d = DOC(doc); int r = d && !d->created; UNLOCK();
    return r;
}

/* the width, height and colour components of a JPEG (its SOF segment); 0 when it is none */
static int jpeg_size(const unsigned char *b, long n, int *w, int *h, int *comps) {
    if (n < 4 || b[0] != 0xFF || b[1] != 0xD8) return 0;
    for (long i = 2; i + 9 < n && b[i] == 0xFF;) {
        int m = b[i + 1];
        if (m == 0xFF) { i++; continue; }
        if (m >= 0xC0 && m <= 0xCF && m != 0xC4 && m != 0xC8 && m != 0xCC) {
            *h = b[i + 5] << 8 | b[i + 6]; *w = b[i + 7] << 8 | b[i + 8]; *comps = b[i + 9];
            return *w > 0 && *h > 0;
        }
        i += 2 + (b[i + 2] << 8 | b[i + 3]);
    }
    return 0;
}

/* a new page of width x height points before pageIndex, showing the JPEG read from imageFd fitted
   into it (aspect fit, centred); the engine takes the descriptor and closes it */
JNIEXPORT jboolean JNICALL FN(document_KMPDFDocument, nativeInsertPageWithImage)(JNIEnv *env, jobject thiz, jlong doc, jint index, jfloat w, jfloat h, jint imageFd, jint mode) {
    (void)env; (void)thiz; (void)mode;
    unsigned char *img; long n; int iw, ih, nc;
    int ok = read_fd(imageFd, &img, &n);
    close(imageFd);
    if (!ok) return JNI_FALSE;
    if (!jpeg_size(img, n, &iw, &ih, &nc) || w <= 0 || h <= 0) { free(img); return JNI_FALSE; }
    LOCK();
    if (!DOC(doc)) { UNLOCK(); free(img); return JNI_FALSE; }
    long id = alloc_handle(H_PAGE, sizeof(page_t), doc);
    doc_t *d = DOC(doc); page_t *p = PAGE(id);
    p->w = w; p->h2 = h; p->cw = w; p->ch = h;
    p->img = img; p->img_len = n; p->img_w = iw; p->img_h = ih; p->img_n = nc;
    if (index < 0 || index > d->npages) index = d->npages;
    d->pages = realloc(d->pages, (d->npages + 1) * sizeof(long));
    memmove(d->pages + index + 1, d->pages + index, (d->npages - index) * sizeof(long));
    d->pages[index] = id; d->npages++;
    UNLOCK();
    return JNI_TRUE;
}

/* a created document's first bytes: a PDF of its pages, each with its image */
static void write_created(doc_t *d) {
    char *buf = NULL; size_t n = 0;
    FILE *f = open_memstream(&buf, &n);
    int nobj = 2 + 3 * d->npages;
    long *off = calloc(nobj, sizeof(long));
    fprintf(f, "%%PDF-1.4\n");
    off[0] = ftell(f); fprintf(f, "1 0 obj\n<< /Type /Catalog /Pages 2 0 R >>\nendobj\n");
    off[1] = ftell(f); fprintf(f, "2 0 obj\n<< /Type /Pages /Count %d /Kids [", d->npages);
    for (int i = 0; i < d->npages; i++) fprintf(f, " %d 0 R", 3 + 3 * i);
    fprintf(f, " ] >>\nendobj\n");
    for (int i = 0; i < d->npages; i++) {
        page_t *p = PAGE(d->pages[i]);
        int o = 3 + 3 * i;
        off[o - 1] = ftell(f);
        fprintf(f, "%d 0 obj\n<< /Type /Page /Parent 2 0 R /MediaBox [0 0 %.9g %.9g] /Resources << /XObject << /Im0 %d 0 R >> >> /Contents %d 0 R >>\nendobj\n",
                o, p->w, p->h2, o + 2, o + 1);
        char cs[160] = "";
        if (p->img) {
            float sc = p->w / p->img_w < p->h2 / p->img_h ? p->w / p->img_w : p->h2 / p->img_h;
            float dw = p->img_w * sc, dh = p->img_h * sc;
            snprintf(cs, sizeof cs, "q %.9g 0 0 %.9g %.9g %.9g cm /Im0 Do Q", dw, dh, (p->w - dw) / 2, (p->h2 - dh) / 2);
        }
        off[o] = ftell(f);
        fprintf(f, "%d 0 obj\n<< /Length %d >>\nstream\n%s\nendstream\nendobj\n", o + 1, (int)strlen(cs), cs);
        off[o + 1] = ftell(f);
        if (!p->img) { fprintf(f, "%d 0 obj\nnull\nendobj\n", o + 2); continue; }
        fprintf(f, "%d 0 obj\n<< /Type /XObject /Subtype /Image /Width %d /Height %d /ColorSpace /%s /BitsPerComponent 8 /Filter /DCTDecode /Length %ld >>\nstream\n",
                o + 2, p->img_w, p->img_h, p->img_n == 1 ? "DeviceGray" : p->img_n == 4 ? "DeviceCMYK" : "DeviceRGB", p->img_len);
        fwrite(p->img, 1, p->img_len, f);
        fprintf(f, "\nendstream\nendobj\n");
    }
    long xref = ftell(f);
    fprintf(f, "xref\n0 %d\n0000000000 65535 f \n", nobj + 1);
    for (int k = 0; k < nobj; k++) fprintf(f, "%010ld 00000 n \n", off[k]);
    fprintf(f, "trailer\n<< /Size %d /Root 1 0 R >>\nstartxref\n%ld\n%%%%EOF\n", nobj + 1, xref);
    fclose(f);
    free(off); free(d->bytes);
    d->bytes = (unsigned char *)buf; d->len = (long)n; d->created = 0;
}

/* the original bytes (up to any earlier state block), then the state block; a created document
   is first written out as a PDF of its pages */
JNIEXPORT jboolean JNICALL FN(document_KMPDFDocument, nativeSaveAsCopy)(JNIEnv *env, jobject thiz, jlong doc, jint fd, jint type) {
    (void)env; (void)thiz;
    LOCK();
    doc_t *d = DOC(doc);
    if (!d || (d->created && !d->npages)) { UNLOCK(); return JNI_FALSE; }
    if (d->created) write_created(d);
    long keep = d->len;
    const unsigned char *s = d->bytes, *t, *block = NULL;
    while ((t = find(s, d->bytes + d->len, "\n%KMPDF-STANDIN v1"))) { block = t; s = t + 1; }
    if (block) keep = block - d->bytes;
    char *buf = NULL; size_t n = 0;
    FILE *f = open_memstream(&buf, &n);
    fwrite(d->bytes, 1, keep, f);
    write_state(d, f, type == 3 || find(d->bytes, d->bytes + d->len, "\n%D security=0") != NULL);
    fclose(f);
    int ok = lseek(fd, 0, SEEK_SET) == 0;
    for (size_t w = 0; ok && w < n;) { ssize_t r = write(fd, buf + w, n - w); if (r <= 0) ok = 0; else w += r; }
    if (ok) ok = ftruncate(fd, n) == 0;
    free(buf);
    UNLOCK();
    return ok;
}

static void put_xml(FILE *f, const char *v) {
    for (const char *c = v ? v : ""; *c; c++) {
        if (*c == '<') fputs("&lt;", f); else if (*c == '>') fputs("&gt;", f);
        else if (*c == '&') fputs("&amp;", f); else if (*c == '"') fputs("&quot;", f); else fputc(*c, f);
    }
}

/* The named form fields as XFDF: a text field's text, a box's state, a signature's image (hex ARGB pixels). */
JNIEXPORT jboolean JNICALL FN(document_KMPDFDocument, nativeExportCustomWidgets)(JNIEnv *env, jobject thiz, jlong doc, jstring path, jstring password, jobjectArray names) {
    (void)thiz; (void)password;
    char *out = jstr(env, path);
    FILE *f = out ? fopen(out, "w") : NULL;
    free(out);
    if (!f) return JNI_FALSE;
    int nnames = names ? (*env)->GetArrayLength(env, names) : 0;
    char **wanted = calloc(nnames + 1, sizeof(char *));
    for (int i = 0; i < nnames; i++) wanted[i] = jstr(env, (jstring)(*env)->GetObjectArrayElement(env, names, i));
    LOCK();
    doc_t *d = DOC(doc);
    fputs("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<xfdf xmlns=\"http://ns.adobe.com/xfdf/\" xml:space=\"preserve\">\n<fields>\n", f);
    for (int i = 0; d && i < d->npages; i++) {
        page_t *p = PAGE(d->pages[i]);
        for (int k = 0; p && k < p->nannots; k++) {
            annot_t *a = ANNOT(p->annots[k]);
            if (!a || a->type != 20 || !a->field_name) continue;
            int found = 0;
            for (int n = 0; n < nnames; n++) if (wanted[n] && !strcmp(wanted[n], a->field_name)) found = 1;
            if (!found) continue;
            fputs("<field name=\"", f); put_xml(f, a->field_name);
            fprintf(f, "\" page=\"%d\" rect=\"%g,%g,%g,%g\">", i, a->rect[0], a->rect[1], a->rect[2], a->rect[3]);
            if (a->wtype == 3) { fputs("<value>", f); put_xml(f, a->text); fputs("</value>", f); }
            else if (a->wtype == 1 || a->wtype == 2) fprintf(f, "<value>%s</value>", a->checked ? "Yes" : "Off");
            else if (a->wtype == 6) {
                fprintf(f, "<value>%s</value>", a->signed_ ? "signed" : "");
                if (a->signed_ && a->ap) {
                    fprintf(f, "<appearance width=\"%d\" height=\"%d\">", a->ap_w, a->ap_h);
                    for (long n = 0; n < (long)a->ap_w * a->ap_h; n++) fprintf(f, "%08x", (unsigned)a->ap[n]);
                    fputs("</appearance>", f);
                }
            }
            fputs("</field>\n", f);
        }
    }
    fputs("</fields>\n</xfdf>\n", f);
    UNLOCK();
    for (int i = 0; i < nnames; i++) free(wanted[i]);
    free(wanted);
    int ok = d != NULL;
    return fclose(f) == 0 && ok;
}

/* ---------------------------------------------------------------- KMPDFPage */

static long new_annot(long pageid, int type, int wtype) {
    long id = alloc_handle(H_ANNOT, sizeof(annot_t), pageid);
    annot_t *a = ANNOT(id);
    a->type = type; a->wtype = wtype;
    a->border_width = 1; a->fill_transparency = 1; a->font_size = 0;
    page_t *p = PAGE(pageid);
    p->annots = realloc(p->annots, (p->nannots + 1) * sizeof(long));
    p->annots[p->nannots++] = id;
    return id;
}

static const char *annot_class(int type, int wtype) {
    switch (type) {
        case 1: return PKG "annotation/KMPDFTextAnnotation";
        case 2: return PKG "annotation/KMPDFLinkAnnotation";
        case 3: return PKG "annotation/KMPDFFreetextAnnotation";
        case 4: return PKG "annotation/KMPDFLineAnnotation";
        case 5: return PKG "annotation/KMPDFSquareAnnotation";
        case 6: return PKG "annotation/KMPDFCircleAnnotation";
        case 9: return PKG "annotation/KMPDFHighlightAnnotation";
        case 10: return PKG "annotation/KMPDFUnderlineAnnotation";
        case 11: return PKG "annotation/KMPDFSquigglyAnnotation";
        case 12: return PKG "annotation/KMPDFStrikeoutAnnotation";
        case 13: return PKG "annotation/KMPDFStampAnnotation";
        case 15: return PKG "annotation/KMPDFInkAnnotation";
        case 20:
            switch (wtype) {
                case 0: return PKG "annotation/form/KMPDFPushbuttonWidget";
                case 1: return PKG "annotation/form/KMPDFCheckboxWidget";
                case 2: return PKG "annotation/form/KMPDFRadiobuttonWidget";
                case 3: return PKG "annotation/form/KMPDFTextWidget";
                case 4: return PKG "annotation/form/KMPDFComboboxWidget";
                case 5: return PKG "annotation/form/KMPDFListboxWidget";
                case 6: return PKG "annotation/form/KMPDFSignatureWidget";
            }
    }
    return NULL;
}
static jobject wrap_annot(JNIEnv *env, long id) {
    LOCK(); annot_t *a = ANNOT(id); const char *name = a ? annot_class(a->type, a->wtype) : NULL; UNLOCK();
    if (!name) return NULL;
    jclass c = (*env)->FindClass(env, name);
    return (*env)->NewObject(env, c, (*env)->GetMethodID(env, c, "<init>", "(J)V"), (jlong)id);
}

JNIEXPORT jboolean JNICALL FN(page_KMPDFPage, nativeClose)(JNIEnv *env, jobject thiz, jlong page) {
    (void)env; (void)thiz; return PAGE(page) != NULL;   /* the page belongs to its document */
}
JNIEXPORT jobject JNICALL FN(page_KMPDFPage, nativeGetSize)(JNIEnv *env, jobject thiz, jlong page) {
    (void)thiz;
    LOCK(); page_t *p = PAGE(page); float w = 0, h = 0; if (p) page_size(p, &w, &h); UNLOCK();
    return p ? rectf(env, 0, 0, w, h) : NULL;
}
JNIEXPORT jobject JNICALL FN(page_KMPDFPage, nativeGetCropBounds)(JNIEnv *env, jobject thiz, jlong page) {
    (void)thiz;
    LOCK(); page_t *p = PAGE(page); float r[4] = { 0 };
    if (p) { r[0] = p->cx; r[1] = p->cy; r[2] = p->cx + p->cw; r[3] = p->cy + p->ch; } UNLOCK();
    return p ? rectf(env, r[0], r[1], r[2], r[3]) : NULL;
}
JNIEXPORT jint JNICALL FN(page_KMPDFPage, nativeGetRotation)(JNIEnv *env, jobject thiz, jlong page) {
    (void)env; (void)thiz;
    LOCK(); page_t *p = PAGE(page); int r = p ? p->rotate : 0; UNLOCK();
    return r;
}
JNIEXPORT jobjectArray JNICALL FN(page_KMPDFPage, nativeGetAnnotations)(JNIEnv *env, jobject thiz, jlong page) {
    (void)thiz;
    LOCK();
    page_t *p = PAGE(page);
    int n = p ? p->nannots : 0;
    long *ids = malloc(sizeof(long) * (n + 1));
    if (n) memcpy(ids, p->annots, sizeof(long) * n);
    UNLOCK();
    jclass c = (*env)->FindClass(env, PKG "annotation/KMPDFAnnotation");
    jobjectArray arr = p ? (*env)->NewObjectArray(env, n, c, NULL) : NULL;
    for (int i = 0; arr && i < n; i++) (*env)->SetObjectArrayElement(env, arr, i, wrap_annot(env, ids[i]));
    free(ids);
    return arr;
}
JNIEXPORT jobject JNICALL FN(page_KMPDFPage, nativeAddAnnot)(JNIEnv *env, jobject thiz, jlong page, jint type) {
    (void)thiz;
    LOCK(); long id = PAGE(page) && annot_class(type, -1) ? new_annot(page, type, -1) : 0; UNLOCK();
    return id ? wrap_annot(env, id) : NULL;
}
JNIEXPORT jobject JNICALL FN(page_KMPDFPage, nativeAddFormWidget)(JNIEnv *env, jobject thiz, jlong page, jint wtype) {
    (void)thiz;
    LOCK(); long id = PAGE(page) && annot_class(20, wtype) ? new_annot(page, 20, wtype) : 0; UNLOCK();
    return id ? wrap_annot(env, id) : NULL;
}
static int remove_annots(long page, int (*which)(annot_t *)) {
    page_t *p = PAGE(page);
    if (!p) return 0;
    int k = 0;
    for (int i = 0; i < p->nannots; i++) {
        annot_t *a = ANNOT(p->annots[i]);
        if (a && which(a)) free_annot(p->annots[i]); else p->annots[k++] = p->annots[i];
    }
    p->nannots = k;
    return 1;
}
static long victim;
static int is_victim(annot_t *a) { return table[victim - 1] == a; }
static int any(annot_t *a) { (void)a; return 1; }
static int sign_or_stamp(annot_t *a) { return a->type == 13 || (a->type == 20 && a->wtype == 6); }
static int sign(annot_t *a) { return a->type == 20 && a->wtype == 6; }
JNIEXPORT jboolean JNICALL FN(page_KMPDFPage, nativeDeleteAnnotation)(JNIEnv *env, jobject thiz, jlong page, jlong annot) {
    (void)env; (void)thiz;
    LOCK(); int ok = 0; annot_t *a = ANNOT(annot);
    if (a && a->h.owner == page) { victim = annot; ok = remove_annots(page, is_victim); }
    UNLOCK();
    return ok;
}
JNIEXPORT jboolean JNICALL FN(page_KMPDFPage, nativeRemoveAllAnnotations)(JNIEnv *env, jobject thiz, jlong page) {
    (void)env; (void)thiz; LOCK(); int ok = remove_annots(page, any); UNLOCK(); return ok;
}
JNIEXPORT jboolean JNICALL FN(page_KMPDFPage, nativeRemoveAllSignStamps)(JNIEnv *env, jobject thiz, jlong page) {
    (void)env; (void)thiz; LOCK(); int ok = remove_annots(page, sign_or_stamp); UNLOCK(); return ok;
}
JNIEXPORT jboolean JNICALL FN(page_KMPDFPage, nativeRemoveAllSign)(JNIEnv *env, jobject thiz, jlong page) {
    (void)env; (void)thiz; LOCK(); int ok = remove_annots(page, sign); UNLOCK(); return ok;
}
static void reset_widget(annot_t *a) {
    free(a->text); a->text = NULL; a->checked = 0;
    if (a->wtype == 6) { free(a->ap); a->ap = NULL; a->ap_w = a->ap_h = 0; a->signed_ = 0; a->has_ap = 0; }
}
JNIEXPORT jboolean JNICALL FN(page_KMPDFPage, nativeResetAllForm)(JNIEnv *env, jobject thiz, jlong page) {
    (void)env; (void)thiz;
    LOCK(); page_t *p = PAGE(page);
    for (int i = 0; p && i < p->nannots; i++) { annot_t *a = ANNOT(p->annots[i]); if (a && a->type == 20) reset_widget(a); }
    UNLOCK();
    return p != NULL;
}

/* FLAT_NORMALDISPLAY: the annotations' bitmap appearances become page content, the annotations go */
JNIEXPORT jboolean JNICALL FN(page_KMPDFPage, nativeFlatten)(JNIEnv *env, jobject thiz, jlong page, jint option) {
    (void)env; (void)thiz; (void)option;
    LOCK();
    page_t *p = PAGE(page);
    for (int k = 0; p && k < p->nannots; k++) {
        annot_t *a = ANNOT(p->annots[k]);
        if (!a || !a->ap) continue;
        content_t c = { { a->rect[0], a->rect[1], a->rect[2], a->rect[3] }, a->ap_w, a->ap_h, a->ap };
        a->ap = NULL;
        add_content(p, &c);
    }
    int ok = remove_annots(page, any);
    UNLOCK();
    return ok;
}

/* view <-> page space: the page is drawn width x height large, the crop box filling it in crop mode */
static int view_box(long page, int crop, float *ox, float *oy, float *pw, float *ph) {
    page_t *p = PAGE(page);
    if (!p) return 0;
    if (crop) { *ox = p->cx; *oy = p->cy; *pw = p->cw; *ph = p->ch; }
    else { *ox = 0; *oy = 0; page_size(p, pw, ph); }
    return 1;
}
JNIEXPORT jobject JNICALL FN(page_KMPDFPage, nativeConvertRectToPage)(JNIEnv *env, jobject thiz, jlong page, jboolean crop, jfloat w, jfloat h, jfloat l, jfloat t, jfloat r, jfloat b) {
    (void)thiz; float ox, oy, pw, ph;
    LOCK(); int ok = view_box(page, crop, &ox, &oy, &pw, &ph); UNLOCK();
    if (!ok || w <= 0 || h <= 0) return NULL;
    float sx = pw / w, sy = ph / h;
    return rectf(env, ox + l * sx, oy + t * sy, ox + r * sx, oy + b * sy);
}
JNIEXPORT jobject JNICALL FN(page_KMPDFPage, nativeConvertRectFromPage)(JNIEnv *env, jobject thiz, jlong page, jboolean crop, jfloat w, jfloat h, jfloat l, jfloat t, jfloat r, jfloat b) {
    (void)thiz; float ox, oy, pw, ph;
    LOCK(); int ok = view_box(page, crop, &ox, &oy, &pw, &ph); UNLOCK();
    if (!ok || pw <= 0 || ph <= 0) return NULL;
    float sx = w / pw, sy = h / ph;
    return rectf(env, (l - ox) * sx, (t - oy) * sy, (r - ox) * sx, (b - oy) * sy);
}
JNIEXPORT jobject JNICALL FN(page_KMPDFPage, nativeConvertPointToPage)(JNIEnv *env, jobject thiz, jlong page, jboolean crop, jfloat w, jfloat h, jfloat x, jfloat y) {
    (void)thiz; float ox, oy, pw, ph;
    LOCK(); int ok = view_box(page, crop, &ox, &oy, &pw, &ph); UNLOCK();
    if (!ok || w <= 0 || h <= 0) return NULL;
    return pointf(env, ox + x * pw / w, oy + y * ph / h);
}
JNIEXPORT jobject JNICALL FN(page_KMPDFPage, nativeConvertPointFromPage)(JNIEnv *env, jobject thiz, jlong page, jboolean crop, jfloat w, jfloat h, jfloat x, jfloat y) {
    (void)thiz; float ox, oy, pw, ph;
    LOCK(); int ok = view_box(page, crop, &ox, &oy, &pw, &ph); UNLOCK();
    if (!ok || pw <= 0 || ph <= 0) return NULL;
    return pointf(env, (x - ox) * w / pw, (y - oy) * h / ph);
}

/* draws an appearance of apw x aph pixels into the rect (page space) of a page drawn w x h large */
static void draw_ap(int *pix, int pw, int ph, int px, int py, int w, int h, float sw, float sh,
        const float *rect, const int *ap, int apw, int aph) {
    int x0 = (int)(rect[0] * w / sw) - px, y0 = (int)(rect[1] * h / sh) - py;
    int x1 = (int)(rect[2] * w / sw) - px, y1 = (int)(rect[3] * h / sh) - py;
    for (int y = y0 < 0 ? 0 : y0; y < y1 && y < ph; y++)
        for (int x = x0 < 0 ? 0 : x0; x < x1 && x < pw; x++) {
            int c = ap[(long)(y - y0) * aph / (y1 - y0) * apw + (long)(x - x0) * apw / (x1 - x0)];
            if (((unsigned)c >> 24) >= 0x80) pix[(long)y * pw + x] = c;
        }
}

/* a plain page colour with the page's flattened content, and each widget's bitmap appearance
 * drawn into its rect */
JNIEXPORT jintArray JNICALL FN(page_KMPDFPage, nativeRenderPage)(JNIEnv *env, jobject thiz, jlong page, jfloat scale, jint w, jint h,
        jint px, jint py, jint pw, jint ph, jint bg, jint alpha, jint rot, jboolean annots, jboolean forms) {
    (void)thiz; (void)scale; (void)alpha; (void)rot; (void)annots;
    if (pw <= 0 || ph <= 0) return NULL;
    LOCK();
    page_t *p = PAGE(page);
    if (!p) { UNLOCK(); return NULL; }
    float sw, sh; page_size(p, &sw, &sh);
    int *pix = malloc(sizeof(int) * pw * ph);
    int colour = bg == -1 ? (int)0xFFFFFFFF : bg;
    for (long i = 0; i < (long)pw * ph; i++) pix[i] = colour;
    for (int k = 0; sw > 0 && sh > 0 && k < p->ncontent; k++)
        draw_ap(pix, pw, ph, px, py, w, h, sw, sh, p->content[k].rect, p->content[k].px, p->content[k].w, p->content[k].h);
    for (int k = 0; forms && k < p->nannots; k++) {
        annot_t *a = ANNOT(p->annots[k]);
        if (!a || !a->ap || sw <= 0 || sh <= 0) continue;
        draw_ap(pix, pw, ph, px, py, w, h, sw, sh, a->rect, a->ap, a->ap_w, a->ap_h);
    }
    UNLOCK();
    jintArray arr = (*env)->NewIntArray(env, pw * ph);
    (*env)->SetIntArrayRegion(env, arr, 0, pw * ph, pix);
    free(pix);
    return arr;
}

/* ---------------------------------------------------------------- annotations and widgets */

#define A_GET(cls, name, jtype, expr, dflt) \
    JNIEXPORT jtype JNICALL FN(cls, name)(JNIEnv *env, jobject thiz, jlong ptr) { \
        (void)env; (void)thiz; LOCK(); annot_t *a = ANNOT(ptr); jtype r = a ? (expr) : (dflt); UNLOCK(); return r; }
#define A_SET(cls, name, ptype, stmt) \
    JNIEXPORT jboolean JNICALL FN(cls, name)(JNIEnv *env, jobject thiz, jlong ptr, ptype v) { \
        (void)env; (void)thiz; LOCK(); annot_t *a = ANNOT(ptr); if (a) { stmt; } UNLOCK(); return a != NULL; }
#define A_SETRGB(cls, name, field) \
    JNIEXPORT jboolean JNICALL FN(cls, name)(JNIEnv *env, jobject thiz, jlong ptr, jfloat r, jfloat g, jfloat b) { \
        (void)env; (void)thiz; LOCK(); annot_t *a = ANNOT(ptr); if (a) set_rgb(&a->field, r, g, b); UNLOCK(); return a != NULL; }
#define A_GETRGB(cls, name, field) \
    JNIEXPORT jfloatArray JNICALL FN(cls, name)(JNIEnv *env, jobject thiz, jlong ptr) { \
        (void)thiz; LOCK(); annot_t *a = ANNOT(ptr); rgb_t c = a ? a->field : (rgb_t){ { 0 }, 0 }; UNLOCK(); return frgb(env, &c); }
#define A_GETSTR(cls, name, field) \
    JNIEXPORT jstring JNICALL FN(cls, name)(JNIEnv *env, jobject thiz, jlong ptr) { \
        (void)thiz; LOCK(); annot_t *a = ANNOT(ptr); char *s = a && a->field ? strdup(a->field) : NULL; UNLOCK(); \
        jstring r = nstr(env, s); free(s); return r; }
#define A_SETSTR(cls, name, field) A_SET(cls, name, jstring, set_str(&a->field, env, v))

A_GET(annotation_KMPDFAnnotation, nativeGetFlag, jint, a->flag, 0)
A_SET(annotation_KMPDFAnnotation, nativeSetFlag, jint, a->flag = v)
A_GET(annotation_KMPDFAnnotation, nativeGetBorderWidth, jfloat, a->border_width, 0)
A_SET(annotation_KMPDFAnnotation, nativeSetBorderWidth, jfloat, a->border_width = v)
A_GET(annotation_KMPDFAnnotation, nativeGetFilledTransparency, jfloat, a->fill_transparency, 0)
A_SET(annotation_KMPDFAnnotation, nativeSetFilledTransparency, jfloat, a->fill_transparency = v)
A_GET(annotation_KMPDFAnnotation, nativeGetTransparency, jfloat, 1.0f, 0)
A_GET(annotation_KMPDFAnnotation, nativeGetAPRotation, jint, a->ap_rot, 0)
A_GET(annotation_KMPDFAnnotation, nativeHasAp, jboolean, a->has_ap, 0)
A_GETSTR(annotation_KMPDFAnnotation, nativeGetContent, content)
A_SETSTR(annotation_KMPDFAnnotation, nativeSetContent, content)
A_GETSTR(annotation_KMPDFAnnotation, nativeGetName, name)
A_SETSTR(annotation_KMPDFAnnotation, nativeSetName, name)
A_GETSTR(annotation_KMPDFAnnotation, nativeGetCreationDate, date)
A_SETSTR(annotation_KMPDFAnnotation, nativeSetCreationDate, date)
A_GETRGB(annotation_KMPDFAnnotation, nativeGetBgRGBColor, bg_rgb)
A_SETRGB(annotation_KMPDFAnnotation, nativeSetBgRGBColor, bg_rgb)
A_GETRGB(annotation_KMPDFAnnotation, nativeGetBordorRGBColor, border_rgb)
A_SETRGB(annotation_KMPDFAnnotation, nativeSetBordorRGBColor, border_rgb)
A_GET(annotation_KMPDFAnnotation, nativeClose, jboolean, 1, 0)
A_SET(annotation_KMPDFAnnotation, nativeUpdateAp, jint, a->ap_rot = v)

JNIEXPORT jfloatArray JNICALL FN(annotation_KMPDFAnnotation, nativeGetRGBColor)(JNIEnv *env, jobject thiz, jlong ptr) {
    (void)env; (void)thiz; (void)ptr; return NULL;
}
JNIEXPORT jfloatArray JNICALL FN(annotation_KMPDFAnnotation, nativeGetFilledRGBColor)(JNIEnv *env, jobject thiz, jlong ptr) {
    (void)env; (void)thiz; (void)ptr; return NULL;
}
JNIEXPORT jobject JNICALL FN(annotation_KMPDFAnnotation, nativeGetRect)(JNIEnv *env, jobject thiz, jlong ptr) {
    (void)thiz;
    LOCK(); annot_t *a = ANNOT(ptr); float r[4] = { 0 }; if (a) memcpy(r, a->rect, sizeof r); UNLOCK();
    return a ? rectf(env, r[0], r[1], r[2], r[3]) : NULL;
}
JNIEXPORT jboolean JNICALL FN(annotation_KMPDFAnnotation, nativeSetRect)(JNIEnv *env, jobject thiz, jlong ptr, jfloat l, jfloat t, jfloat r, jfloat b) {
    (void)env; (void)thiz;
    LOCK(); annot_t *a = ANNOT(ptr);
    if (a) { a->rect[0] = l < r ? l : r; a->rect[2] = l < r ? r : l; a->rect[1] = t < b ? t : b; a->rect[3] = t < b ? b : t; }
    UNLOCK();
    return a != NULL;
}
static void set_ap(annot_t *a, JNIEnv *env, jintArray px, int w, int h) {
    free(a->ap);
    a->ap = malloc(sizeof(int) * w * h); a->ap_w = w; a->ap_h = h;
    (*env)->GetIntArrayRegion(env, px, 0, w * h, a->ap);
    a->has_ap = 1;
}
JNIEXPORT jboolean JNICALL FN(annotation_KMPDFAnnotation, nativeUpdateApWithBitmapPixel)(JNIEnv *env, jobject thiz, jlong ptr, jintArray px, jint w, jint h, jint rot) {
    (void)thiz;
    if (!px || w <= 0 || h <= 0 || (*env)->GetArrayLength(env, px) < w * h) return JNI_FALSE;
    LOCK(); annot_t *a = ANNOT(ptr); if (a) { set_ap(a, env, px, w, h); a->ap_rot = rot; } UNLOCK();
    return a != NULL;
}
/* the appearance scaled to dstW x dstH (nearest neighbour), transparent where none was given */
JNIEXPORT jintArray JNICALL FN(annotation_KMPDFAnnotation, nativeGetAppearancePixel)(JNIEnv *env, jobject thiz, jlong ptr, jint w, jint h) {
    (void)thiz;
    if (w <= 0 || h <= 0) return NULL;
    LOCK();
    annot_t *a = ANNOT(ptr);
    if (!a) { UNLOCK(); return NULL; }
    int *pix = calloc((size_t)w * h, sizeof(int));
    for (int y = 0; a->ap && y < h; y++)
        for (int x = 0; x < w; x++) pix[(long)y * w + x] = a->ap[(long)y * a->ap_h / h * a->ap_w + (long)x * a->ap_w / w];
    UNLOCK();
    jintArray arr = (*env)->NewIntArray(env, w * h);
    (*env)->SetIntArrayRegion(env, arr, 0, w * h, pix);
    free(pix);
    return arr;
}

A_GETSTR(annotation_form_KMPDFWidget, nativeGetFieldName, field_name)
A_SETSTR(annotation_form_KMPDFWidget, nativeSetFieldName, field_name)
A_GETSTR(annotation_form_KMPDFWidget, nativeGetFieldType, field_type)
A_SETSTR(annotation_form_KMPDFWidget, nativeSetFieldType, field_type)
A_GET(annotation_form_KMPDFWidget, nativeGetWidgetBorderStyle, jint, a->wborder_style, 0)
A_SET(annotation_form_KMPDFWidget, nativeSetWidgetBorderStyle, jint, a->wborder_style = v)
A_GET(annotation_form_KMPDFWidget, nativeGetWidgetCheckStyle, jint, a->check_style, 0)
A_SET(annotation_form_KMPDFWidget, nativeSetWidgetCheckStyle, jint, a->check_style = v)
A_GETRGB(annotation_form_KMPDFWidget, nativeGetWidgetBorderRGBColor, wborder_rgb)
A_SETRGB(annotation_form_KMPDFWidget, nativeSetWidgetBorderRGBColor, wborder_rgb)
A_GETRGB(annotation_form_KMPDFWidget, nativeGetWidgetBgRGBColor, wbg_rgb)
A_SETRGB(annotation_form_KMPDFWidget, nativeSetWidgetBgRGBColor, wbg_rgb)
A_GETRGB(annotation_form_KMPDFWidget, nativeGetWidgetCheckColor, check_rgb)
A_SETRGB(annotation_form_KMPDFWidget, nativeSetWidgetCheckColor, check_rgb)
JNIEXPORT jboolean JNICALL FN(annotation_form_KMPDFWidget, nativeUpdateFormAp)(JNIEnv *env, jobject thiz, jlong ptr, jint rot, jstring fonts, jstring fallback) {
    (void)env; (void)thiz; (void)fonts; (void)fallback;
    LOCK(); annot_t *a = ANNOT(ptr); if (a) a->ap_rot = rot; UNLOCK();
    return a != NULL;
}
JNIEXPORT jboolean JNICALL FN(annotation_form_KMPDFWidget, nativeUpdateFormCustomAp)(JNIEnv *env, jobject thiz, jlong ptr, jboolean force, jint rot, jstring fonts, jstring fallback) {
    (void)force;
    return FN(annotation_form_KMPDFWidget, nativeUpdateFormAp)(env, thiz, ptr, rot, fonts, fallback);
}

A_GETSTR(annotation_form_KMPDFTextWidget, nativeGetText, text)
A_SETSTR(annotation_form_KMPDFTextWidget, nativeSetText, text)
A_GETSTR(annotation_form_KMPDFTextWidget, nativeGetFontName, font_name)
A_SETSTR(annotation_form_KMPDFTextWidget, nativeSetFontName, font_name)
A_GET(annotation_form_KMPDFTextWidget, nativeGetFontSize, jfloat, a->font_size, 0)
A_SET(annotation_form_KMPDFTextWidget, nativeSetFontSize, jfloat, a->font_size = v)
A_GETRGB(annotation_form_KMPDFTextWidget, nativeGetFontRGBColor, font_rgb)
A_SETRGB(annotation_form_KMPDFTextWidget, nativeSetFontRGBColor, font_rgb)
A_GET(annotation_form_KMPDFTextWidget, nativeGetJustification, jint, a->justification, 0)
A_SET(annotation_form_KMPDFTextWidget, nativeSetJustification, jint, a->justification = v)
A_GET(annotation_form_KMPDFTextWidget, nativeIsMultiLine, jboolean, a->multiline, 0)
A_SET(annotation_form_KMPDFTextWidget, nativeSetMultiLine, jboolean, a->multiline = v)
A_GET(annotation_form_KMPDFTextWidget, nativeIsPassword, jboolean, 0, 0)
A_GET(annotation_form_KMPDFTextWidget, nativeGetTextFieldSpecail, jint, a->special, 0)
A_SET(annotation_form_KMPDFTextWidget, nativeSetTextFieldSpecial, jboolean, a->special = v)
A_GET(annotation_form_KMPDFTextWidget, nativeResetForm, jboolean, (reset_widget(a), 1), 0)

A_GET(annotation_form_KMPDFCheckboxWidget, nativeGetCheckBoxStyle, jint, a->box_style, 0)
A_SET(annotation_form_KMPDFCheckboxWidget, nativeSetCheckBoxStyle, jint, a->box_style = v)
A_GET(annotation_form_KMPDFCheckboxWidget, nativeIsChecked, jboolean, a->checked, 0)
A_SET(annotation_form_KMPDFCheckboxWidget, nativeSetChecked, jboolean, a->checked = v)
A_GET(annotation_form_KMPDFCheckboxWidget, nativeResetForm, jboolean, (reset_widget(a), 1), 0)
A_GET(annotation_form_KMPDFRadiobuttonWidget, nativeIsChecked, jboolean, a->checked, 0)
A_SET(annotation_form_KMPDFRadiobuttonWidget, nativeSetChecked, jboolean, a->checked = v)
A_GET(annotation_form_KMPDFRadiobuttonWidget, nativeResetForm, jboolean, (reset_widget(a), 1), 0)

A_GET(annotation_form_KMPDFSignatureWidget, nativeIsSigned, jboolean, a->signed_, 0)
A_GET(annotation_form_KMPDFSignatureWidget, nativeResetForm, jboolean, (reset_widget(a), 1), 0)
/* fits the bitmap into the widget's aspect (scale type 6, centre inside), transparent around it */
JNIEXPORT jboolean JNICALL FN(annotation_form_KMPDFSignatureWidget, nativeUpdateApWithBitmap)(JNIEnv *env, jobject thiz, jlong ptr, jintArray px, jint w, jint h, jint scaleType, jint rot) {
    (void)thiz;
    if (!px || w <= 0 || h <= 0 || (*env)->GetArrayLength(env, px) < w * h) return JNI_FALSE;
    LOCK();
    annot_t *a = ANNOT(ptr);
    if (!a) { UNLOCK(); return JNI_FALSE; }
    float rw = a->rect[2] - a->rect[0], rh = a->rect[3] - a->rect[1];
    if (scaleType == 6 && rw > 0 && rh > 0) {
        int *src = malloc(sizeof(int) * w * h);
        (*env)->GetIntArrayRegion(env, px, 0, w * h, src);
        int bw = w, bh = h;     /* box of the widget's aspect holding the bitmap whole */
        if ((float)w / h > rw / rh) bh = (int)(w * rh / rw + 0.5f); else bw = (int)(h * rw / rh + 0.5f);
        free(a->ap);
        a->ap = calloc((size_t)bw * bh, sizeof(int)); a->ap_w = bw; a->ap_h = bh;
        int ox = (bw - w) / 2, oy = (bh - h) / 2;
        for (int y = 0; y < h; y++) memcpy(a->ap + (long)(y + oy) * bw + ox, src + (long)y * w, sizeof(int) * w);
        free(src);
        a->has_ap = 1;
    } else {
        set_ap(a, env, px, w, h);
    }
    a->ap_rot = rot; a->signed_ = 1;
    UNLOCK();
    return JNI_TRUE;
}

/* ---------------------------------------------------------------- links and actions */

JNIEXPORT jlong JNICALL FN(document_action_KMPDFAction, nativeInit)(JNIEnv *env, jobject thiz) {
    (void)env; (void)thiz;
    LOCK(); long id = alloc_handle(H_ACTION, sizeof(action_t), 0); UNLOCK();
    return id;
}
JNIEXPORT jboolean JNICALL FN(document_action_KMPDFAction, nativeSetType)(JNIEnv *env, jobject thiz, jlong ptr, jint type) {
    (void)env; (void)thiz;
    LOCK(); action_t *a = ACTION(ptr); if (a) a->type = type; UNLOCK();
    return a != NULL;
}
JNIEXPORT jint JNICALL FN(document_action_KMPDFAction, nativeGetType)(JNIEnv *env, jobject thiz, jlong ptr) {
    (void)env; (void)thiz;
    LOCK(); action_t *a = ACTION(ptr); int t = a ? a->type : 0; UNLOCK();
    return t;
}
JNIEXPORT jboolean JNICALL FN(document_action_KMPDFAction, nativeSetUriPath)(JNIEnv *env, jobject thiz, jlong ptr, jstring uri) {
    (void)thiz;
    LOCK(); action_t *a = ACTION(ptr); if (a) set_str(&a->uri, env, uri); UNLOCK();
    return a != NULL;
}
JNIEXPORT jstring JNICALL FN(document_action_KMPDFAction, nativeGetUriPath)(JNIEnv *env, jobject thiz, jlong ptr) {
    (void)thiz;
    LOCK(); action_t *a = ACTION(ptr); char *s = a && a->uri ? strdup(a->uri) : NULL; UNLOCK();
    jstring r = nstr(env, s); free(s); return r;
}
JNIEXPORT jobject JNICALL FN(document_action_KMPDFAction, nativeGetDestination)(JNIEnv *env, jobject thiz, jlong ptr, jobject doc) {
    (void)env; (void)thiz; (void)ptr; (void)doc; return NULL;
}
JNIEXPORT jboolean JNICALL FN(document_action_KMPDFAction, nativeClose)(JNIEnv *env, jobject thiz, jlong ptr) {
    (void)env; (void)thiz; return ACTION(ptr) != NULL;   /* the action lives on with the link it is set on */
}
JNIEXPORT jobject JNICALL FN(annotation_KMPDFLinkAnnotation, nativeGetDestination)(JNIEnv *env, jobject thiz, jlong ptr, jobject doc) {
    (void)env; (void)thiz; (void)ptr; (void)doc; return NULL;   /* links here carry URI actions */
}
JNIEXPORT jboolean JNICALL FN(annotation_KMPDFLinkAnnotation, nativeSetLinkAction)(JNIEnv *env, jobject thiz, jlong ptr, jobject action) {
    (void)thiz;
    long ac = get_long_field(env, action, "actionPtr");
    LOCK(); annot_t *a = ANNOT(ptr); int ok = a && ACTION(ac); if (ok) a->action = ac; UNLOCK();
    return ok;
}
static const char *action_class(int type) {
    switch (type) {
        case 1: return PKG "document/action/KMPDFGoToAction";
        case 2: return PKG "document/action/KMPDFGoToRAction";
        case 4: return PKG "document/action/KMPDFLaunchAction";
        case 6: return PKG "document/action/KMPDFUriAction";
        case 10: return PKG "document/action/KMPDFNamedAction";
        case 11: return PKG "document/action/KMPDFSubmitFormAction";
        case 12: return PKG "document/action/KMPDFResetFormAction";
        case 14: return PKG "document/action/KMPDFJSAction";
    }
    return NULL;
}
JNIEXPORT jobject JNICALL FN(annotation_KMPDFLinkAnnotation, nativeGetLinkAction)(JNIEnv *env, jobject thiz, jlong ptr) {
    (void)thiz;
    LOCK(); annot_t *a = ANNOT(ptr); action_t *ac = a ? ACTION(a->action) : NULL;
    long id = ac ? a->action : 0; const char *name = ac ? action_class(ac->type) : NULL; UNLOCK();
    if (!name) return NULL;
    jclass c = (*env)->FindClass(env, name);
    return (*env)->NewObject(env, c, (*env)->GetMethodID(env, c, "<init>", "(J)V"), (jlong)id);
}

/* ---------------------------------------------------------------- text pages (no text is extracted here) */

JNIEXPORT jlong JNICALL FN(page_KMPDFPage, nativeGetTextPage)(JNIEnv *env, jobject thiz, jlong page) {
    (void)env; (void)thiz; (void)page; return 0;
}
JNIEXPORT jboolean JNICALL FN(page_KMPDFTextPage, nativeClose)(JNIEnv *env, jobject thiz, jlong ptr) {
    (void)env; (void)thiz; return ptr != 0;
}
