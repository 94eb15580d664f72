/*
 * libapdl: native side of com.garsatro.downloadlibrary.APDL.
 *
 * A pool of worker threads serves a priority queue of asset and URL requests with libcurl.
 * Assets are kept in a memory cache (an eighth of the heap class) and, when external storage is
 * available, in a disk cache under <basePath>/apdl:
 *   v<version>/<escaped name>       the asset's bytes (the path getStoredAssetPath returns)
 *   v<version>/.ct/<escaped name>   its content type
 *   tmp/                            downloads being stored (renamed into place when complete)
 * Results reach Java through the package-private dispatch* methods of the callback classes, which
 * post them to the main looper (or run them at once for requests on the calling thread).
 */
#define _GNU_SOURCE
#include <jni.h>
#include <curl/curl.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <strings.h>
#include <ctype.h>
#include <errno.h>
#include <unistd.h>
#include <dirent.h>
#include <ftw.h>
#include <sys/stat.h>

#define KIND_ASSET 0
#define KIND_URL 1
/* plain URL requests go ahead of every asset priority (AssetPriority values are 0..4) */
#define PRIORITY_URL 5

enum { M_GET, M_POST, M_PUT, M_DELETE };

typedef struct Waiter {
    jobject ready, error, progress;          /* global refs, each may be NULL */
    struct Waiter *next;
} Waiter;

typedef struct Task {
    int id, kind, priority, method, sync;
    volatile int aborted, prefetch;                  /* set by other threads */
    long seq;
    char *name, *url;
    int version;
    char *body, *body_type;                  /* URL requests */
    size_t body_len;
    struct curl_slist *headers;              /* request headers of URL requests */
    Waiter *waiters;
    struct Task *next;
} Task;

typedef struct MemEntry {
    char *name, *ctype;
    int version;
    unsigned char *data;
    size_t len;
    unsigned long used;
    struct MemEntry *next;
} MemEntry;

typedef struct {
    pthread_mutex_t lock;
    pthread_cond_t cond;
    Task *queue, *running;
    pthread_t *threads;
    int nthreads, stop, next_id;
    long next_seq;
    char *root, *cafile;
    struct curl_slist *globals;
    MemEntry *mem;
    size_t mem_size, mem_cap;
    unsigned long clock;
} APDL;

typedef struct { unsigned char *data; size_t len, cap; } Buf;

static JavaVM *g_vm;
static APDL *g_apdl;                        /* the one native state; reused by a new APDL object */
static jclass c_apdl, c_error;
static jfieldID f_ptr;
static jmethodID m_ext, m_heap, m_cert, m_getbytes;
static jmethodID m_dr_ready, m_de_error, m_dp_progress, m_ar_ready, m_ae_error, m_ap_progress;
static jmethodID m_entryset, m_iterator, m_hasnext, m_next, m_getkey, m_getvalue;

/* ---------- small helpers ---------- */

static char *xstrdup(const char *s) { return s ? strdup(s) : NULL; }

static char *jdup(JNIEnv *env, jstring s) {
    if (!s) return NULL;
    const char *c = (*env)->GetStringUTFChars(env, s, NULL);
    char *r = c ? strdup(c) : NULL;
    if (c) (*env)->ReleaseStringUTFChars(env, s, c);
    return r;
}

static jstring jstr(JNIEnv *env, const char *s) { return s ? (*env)->NewStringUTF(env, s) : NULL; }

static jbyteArray jbytes(JNIEnv *env, const unsigned char *d, size_t n) {
    jbyteArray a = (*env)->NewByteArray(env, (jsize)n);
    if (a && n) (*env)->SetByteArrayRegion(env, a, 0, (jsize)n, (const jbyte *)d);
    return a;
}

static void clear_exception(JNIEnv *env) {
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionDescribe(env);
        (*env)->ExceptionClear(env);
    }
}

static jobject error_value(JNIEnv *env, const char *name) {
    jfieldID f = (*env)->GetStaticFieldID(env, c_error, name, "Lcom/garsatro/downloadlibrary/AssetError;");
    return (*env)->GetStaticObjectField(env, c_error, f);
}

static const char *http_error(long status) {
    switch (status) {
        case 400: return "BAD_REQUEST";
        case 401: return "UNAUTHORIZED";
        case 403: return "FORBIDDEN";
        case 404: return "NOT_FOUND";
        default: return status >= 500 ? "SERVER_ERROR" : "HTTP_ERROR";
    }
}

static const char *curl_error(CURLcode c) {
    switch (c) {
        case CURLE_ABORTED_BY_CALLBACK: return "ABORTED";
        case CURLE_OPERATION_TIMEDOUT: return "TIMEOUT";
        case CURLE_URL_MALFORMAT: case CURLE_UNSUPPORTED_PROTOCOL: return "BAD_REQUEST";
        case CURLE_SSL_CONNECT_ERROR: case CURLE_PEER_FAILED_VERIFICATION: case CURLE_SSL_CERTPROBLEM:
        case CURLE_SSL_CIPHER: case CURLE_SSL_CACERT_BADFILE: case CURLE_SSL_ISSUER_ERROR:
            return "SSL_ERROR";
        default: return "NETWORK_ERROR";
    }
}

/* file-safe form of an asset name: [A-Za-z0-9_-] and inner dots stay, other bytes become %XX */
static char *escape_name(const char *s) {
    size_t n = strlen(s), j = 0;
    char *r = malloc(3 * n + 1);
    for (size_t i = 0; i < n; i++) {
        unsigned char c = (unsigned char)s[i];
        if (isalnum(c) || c == '-' || c == '_' || (c == '.' && i > 0)) r[j++] = (char)c;
        else j += (size_t)sprintf(r + j, "%%%02X", c);
    }
    r[j] = 0;
    return r;
}

static char *asset_path(const char *root, const char *name, int version, int ctype) {
    char *e = escape_name(name);
    size_t n = strlen(root) + strlen(e) + 32;
    char *p = malloc(n);
    snprintf(p, n, "%s/v%d/%s%s", root, version, ctype ? ".ct/" : "", e);
    free(e);
    return p;
}

static int mkdirs(const char *path) {
    char *p = strdup(path);
    for (char *s = p + 1; *s; s++) {
        if (*s == '/') { *s = 0; mkdir(p, 0700); *s = '/'; }
    }
    int ok = mkdir(p, 0700) == 0 || errno == EEXIST;
    free(p);
    return ok;
}

static int rm_entry(const char *path, const struct stat *sb, int flag, struct FTW *ftw) {
    (void)sb; (void)flag; (void)ftw;
    remove(path);
    return 0;
}

static void rm_tree(const char *path) { nftw(path, rm_entry, 16, FTW_DEPTH | FTW_PHYS); }

static int read_file(const char *path, Buf *b) {
    FILE *f = fopen(path, "rb");
    if (!f) return 0;
    struct stat st;
    int ok = fstat(fileno(f), &st) == 0 && S_ISREG(st.st_mode);
    if (ok) {
        b->len = b->cap = (size_t)st.st_size;
        b->data = malloc(b->len ? b->len : 1);
        ok = fread(b->data, 1, b->len, f) == b->len;
        if (!ok) { free(b->data); b->data = NULL; }
    }
    fclose(f);
    return ok;
}

/* writes data to tmp/ and renames it to path; the content type goes beside it */
static int store_file(const char *root, const char *name, int version, const Buf *b, const char *ctype) {
    char *path = asset_path(root, name, version, 0), *tpath = asset_path(root, name, version, 1);
    size_t n = strlen(root) + 32;
    char *tmp = malloc(n), *dir;
    int ok = 0, fd;
    snprintf(tmp, n, "%s/tmp", root);
    mkdirs(tmp);
    strcat(tmp, "/dl.XXXXXX");
    dir = strdup(tpath);
    *strrchr(dir, '/') = 0;
    if (mkdirs(dir) && (fd = mkstemp(tmp)) >= 0) {
        FILE *f = fdopen(fd, "wb");
        ok = f && fwrite(b->data, 1, b->len, f) == b->len;
        if (f) ok = (fclose(f) == 0) && ok; else close(fd);
        FILE *t = ok ? fopen(tpath, "w") : NULL;
        if (t) { fputs(ctype ? ctype : "", t); ok = fclose(t) == 0; } else ok = 0;
        ok = ok && rename(tmp, path) == 0;
        if (!ok) unlink(tmp);
    }
    free(dir); free(tmp); free(path); free(tpath);
    return ok;
}

static int load_file(const char *root, const char *name, int version, Buf *b, char **ctype) {
    char *path = asset_path(root, name, version, 0), *tpath = asset_path(root, name, version, 1);
    int ok = read_file(path, b);
    if (ok) {
        Buf t = {0};
        if (read_file(tpath, &t)) {
            *ctype = malloc(t.len + 1);
            memcpy(*ctype, t.data, t.len);
            (*ctype)[t.len] = 0;
            free(t.data);
        }
    }
    free(path); free(tpath);
    return ok;
}

/* ---------- memory cache (caller holds the lock) ---------- */

static MemEntry *mem_find(APDL *a, const char *name, int version) {
    for (MemEntry *e = a->mem; e; e = e->next)
        if (e->version == version && strcmp(e->name, name) == 0) return e;
    return NULL;
}

static void mem_free(MemEntry *e) { free(e->name); free(e->ctype); free(e->data); free(e); }

static void mem_remove(APDL *a, MemEntry *e) {
    for (MemEntry **pp = &a->mem; *pp; pp = &(*pp)->next)
        if (*pp == e) { *pp = e->next; a->mem_size -= e->len; mem_free(e); return; }
}

static void mem_put(APDL *a, const char *name, int version, const Buf *b, const char *ctype) {
    pthread_mutex_lock(&a->lock);
    MemEntry *old = mem_find(a, name, version);
    if (old) mem_remove(a, old);
    if (b->len <= a->mem_cap) {
        while (a->mem_size + b->len > a->mem_cap) {           /* evict least recently used */
            MemEntry *lru = a->mem;
            for (MemEntry *e = a->mem; e; e = e->next) if (e->used < lru->used) lru = e;
            mem_remove(a, lru);
        }
        MemEntry *e = calloc(1, sizeof *e);
        e->name = strdup(name); e->ctype = xstrdup(ctype); e->version = version;
        e->data = malloc(b->len ? b->len : 1); memcpy(e->data, b->data, b->len); e->len = b->len;
        e->used = ++a->clock;
        e->next = a->mem; a->mem = e;
        a->mem_size += b->len;
    }
    pthread_mutex_unlock(&a->lock);
}

static int mem_get(APDL *a, const char *name, int version, Buf *b, char **ctype) {
    pthread_mutex_lock(&a->lock);
    MemEntry *e = mem_find(a, name, version);
    if (e) {
        e->used = ++a->clock;
        b->len = b->cap = e->len;
        b->data = malloc(e->len ? e->len : 1); memcpy(b->data, e->data, e->len);
        *ctype = xstrdup(e->ctype);
    }
    pthread_mutex_unlock(&a->lock);
    return e != NULL;
}

static void mem_clear(APDL *a) {
    pthread_mutex_lock(&a->lock);
    while (a->mem) mem_remove(a, a->mem);
    pthread_mutex_unlock(&a->lock);
}

/* ---------- tasks ---------- */

static Waiter *new_waiter(JNIEnv *env, jobject ready, jobject error, jobject progress) {
    Waiter *w = calloc(1, sizeof *w);
    w->ready = ready ? (*env)->NewGlobalRef(env, ready) : NULL;
    w->error = error ? (*env)->NewGlobalRef(env, error) : NULL;
    w->progress = progress ? (*env)->NewGlobalRef(env, progress) : NULL;
    return w;
}

static void free_task(JNIEnv *env, Task *t) {
    while (t->waiters) {
        Waiter *w = t->waiters;
        t->waiters = w->next;
        if (w->ready) (*env)->DeleteGlobalRef(env, w->ready);
        if (w->error) (*env)->DeleteGlobalRef(env, w->error);
        if (w->progress) (*env)->DeleteGlobalRef(env, w->progress);
        free(w);
    }
    free(t->name); free(t->url); free(t->body); free(t->body_type);
    curl_slist_free_all(t->headers);
    free(t);
}

static void unlink_task(Task **list, Task *t) {
    for (Task **pp = list; *pp; pp = &(*pp)->next)
        if (*pp == t) { *pp = t->next; t->next = NULL; return; }
}

static Task *find_asset(Task *list, const char *name, int version) {
    for (; list; list = list->next)
        if (list->kind == KIND_ASSET && !list->sync && !list->aborted && list->version == version
            && strcmp(list->name, name) == 0) return list;
    return NULL;
}

/* Reports a result to every waiter of t: ok (data/ctype), or error (name of an AssetError). */
static void deliver(JNIEnv *env, Task *t, const char *error, const char *message, long status,
                    const Buf *b, const char *ctype) {
    if ((*env)->PushLocalFrame(env, 16) < 0) { clear_exception(env); return; }
    jboolean now = t->sync ? JNI_TRUE : JNI_FALSE;
    jstring jname = jstr(env, t->name), jctype = jstr(env, ctype), jmsg = jstr(env, message);
    jbyteArray data = b && b->data ? jbytes(env, b->data, b->len) : NULL;
    jobject jerr = error ? error_value(env, error) : NULL;
    for (Waiter *w = t->waiters; w; w = w->next) {
        if (t->kind == KIND_ASSET) {
            if (!error && w->ready)
                (*env)->CallVoidMethod(env, w->ready, m_ar_ready, now, jname, t->version, data, jctype);
            else if (error && w->error)
                (*env)->CallVoidMethod(env, w->error, m_ae_error, now, jname, t->version, jerr, jmsg, (jint)status);
        } else {
            if (!error && w->ready)
                (*env)->CallVoidMethod(env, w->ready, m_dr_ready, data, (jint)status, jctype);
            else if (error && w->error)
                (*env)->CallVoidMethod(env, w->error, m_de_error, data, jerr, jmsg, (jint)status, jctype);
        }
        if (t->sync && (*env)->ExceptionCheck(env)) break;     /* let it reach the caller */
        clear_exception(env);
    }
    (*env)->PopLocalFrame(env, NULL);
}

/* ---------- transfers ---------- */

typedef struct { APDL *a; JNIEnv *env; Task *t; Buf *buf; curl_off_t last; } Xfer;

static size_t on_write(char *p, size_t size, size_t n, void *ud) {
    Xfer *x = ud;
    size_t len = size * n;
    Buf *b = x->buf;
    if (x->t->aborted) return 0;
    if (b->len + len > b->cap) {
        size_t cap = b->cap ? b->cap : 16384;
        while (cap < b->len + len) cap *= 2;
        unsigned char *d = realloc(b->data, cap);
        if (!d) return 0;
        b->data = d; b->cap = cap;
    }
    memcpy(b->data + b->len, p, len);
    b->len += len;
    return len;
}

static int on_progress(void *ud, curl_off_t dltotal, curl_off_t dlnow, curl_off_t ult, curl_off_t ulnow) {
    (void)ult; (void)ulnow;
    Xfer *x = ud;
    Task *t = x->t;
    JNIEnv *env = x->env;
    if (t->aborted) return 1;
    if (dlnow == x->last || (dlnow - x->last < 32768 && !(dltotal > 0 && dlnow == dltotal))) return 0;
    x->last = dlnow;
    jlong total = dltotal > 0 ? (jlong)dltotal : -1;
    if ((*env)->PushLocalFrame(env, 4) < 0) { clear_exception(env); return 0; }
    jstring jname = jstr(env, t->name);
    if (!t->sync) pthread_mutex_lock(&x->a->lock);          /* joins add waiters */
    for (Waiter *w = t->waiters; w; w = w->next) {
        if (!w->progress) continue;
        if (t->kind == KIND_ASSET)
            (*env)->CallVoidMethod(env, w->progress, m_ap_progress, t->sync ? JNI_TRUE : JNI_FALSE,
                                   jname, t->version, (jlong)dlnow, total);
        else
            (*env)->CallVoidMethod(env, w->progress, m_dp_progress, (jlong)dlnow, total);
        if (t->sync && (*env)->ExceptionCheck(env)) break;
        clear_exception(env);
    }
    if (!t->sync) pthread_mutex_unlock(&x->a->lock);
    (*env)->PopLocalFrame(env, NULL);
    return (*env)->ExceptionCheck(env) ? 1 : 0;
}

static size_t on_header(char *p, size_t size, size_t n, void *ud) { (void)p; (void)ud; return size * n; }

/* Runs t's request; fills body, status and content type. */
static CURLcode perform(APDL *a, JNIEnv *env, Task *t, const char *cafile, Buf *body, long *status, char **ctype) {
    CURL *c = curl_easy_init();
    if (!c) return CURLE_FAILED_INIT;
    Xfer x = { a, env, t, body, 0 };
    struct curl_slist *h = NULL;
    /* global headers unless the request sets the same one, then the request's own */
    pthread_mutex_lock(&a->lock);
    for (struct curl_slist *g = a->globals; g; g = g->next) {
        size_t klen = strcspn(g->data, ":") + 1;
        int overridden = 0;
        for (struct curl_slist *r = t->headers; r; r = r->next)
            if (strncasecmp(r->data, g->data, klen) == 0) overridden = 1;
        if (!overridden) h = curl_slist_append(h, g->data);
    }
    pthread_mutex_unlock(&a->lock);
    for (struct curl_slist *r = t->headers; r; r = r->next) h = curl_slist_append(h, r->data);
    if (t->body_type) {
        size_t n = strlen(t->body_type) + 16;
        char *ct = malloc(n);
        snprintf(ct, n, "Content-Type: %s", t->body_type);
        h = curl_slist_append(h, ct);
        free(ct);
    }
    h = curl_slist_append(h, "Expect:");

    curl_easy_setopt(c, CURLOPT_URL, t->url);
    curl_easy_setopt(c, CURLOPT_NOSIGNAL, 1L);
    curl_easy_setopt(c, CURLOPT_FOLLOWLOCATION, 1L);
    curl_easy_setopt(c, CURLOPT_MAXREDIRS, 10L);
    curl_easy_setopt(c, CURLOPT_CONNECTTIMEOUT, 30L);
    curl_easy_setopt(c, CURLOPT_LOW_SPEED_LIMIT, 1L);
    curl_easy_setopt(c, CURLOPT_LOW_SPEED_TIME, 60L);
    curl_easy_setopt(c, CURLOPT_ACCEPT_ENCODING, "");
    if (cafile) curl_easy_setopt(c, CURLOPT_CAINFO, cafile);
    curl_easy_setopt(c, CURLOPT_HTTPHEADER, h);
    curl_easy_setopt(c, CURLOPT_WRITEFUNCTION, on_write);
    curl_easy_setopt(c, CURLOPT_WRITEDATA, &x);
    curl_easy_setopt(c, CURLOPT_HEADERFUNCTION, on_header);
    curl_easy_setopt(c, CURLOPT_XFERINFOFUNCTION, on_progress);
    curl_easy_setopt(c, CURLOPT_XFERINFODATA, &x);
    curl_easy_setopt(c, CURLOPT_NOPROGRESS, 0L);
    if (t->method == M_POST) curl_easy_setopt(c, CURLOPT_POST, 1L);
    else if (t->method == M_PUT) curl_easy_setopt(c, CURLOPT_CUSTOMREQUEST, "PUT");
    else if (t->method == M_DELETE) curl_easy_setopt(c, CURLOPT_CUSTOMREQUEST, "DELETE");
    if (t->method != M_GET && (t->body || t->method != M_DELETE)) {
        curl_easy_setopt(c, CURLOPT_POSTFIELDSIZE_LARGE, (curl_off_t)t->body_len);
        curl_easy_setopt(c, CURLOPT_POSTFIELDS, t->body ? t->body : "");
    }
    CURLcode rc = curl_easy_perform(c);
    char *ct = NULL;
    curl_easy_getinfo(c, CURLINFO_RESPONSE_CODE, status);
    curl_easy_getinfo(c, CURLINFO_CONTENT_TYPE, &ct);
    *ctype = xstrdup(ct);
    curl_easy_cleanup(c);
    curl_slist_free_all(h);
    return rc;
}

static int ext_available(JNIEnv *env) {
    jboolean r = (*env)->CallStaticBooleanMethod(env, c_apdl, m_ext);
    if ((*env)->ExceptionCheck(env)) { clear_exception(env); return 0; }
    return r;
}

/* Serves one task from the caches or the network and reports the result to its waiters. */
static void run_task(APDL *a, JNIEnv *env, Task *t) {
    pthread_mutex_lock(&a->lock);
    char *root = xstrdup(a->root), *cafile = xstrdup(a->cafile);
    pthread_mutex_unlock(&a->lock);
    Buf b = {0};
    char *ctype = NULL, msg[CURL_ERROR_SIZE + 32];
    const char *error = NULL;
    long status = 0;
    int hit = 0, disk = 0;

    if (t->kind == KIND_ASSET) {
        disk = root && ext_available(env);
        hit = mem_get(a, t->name, t->version, &b, &ctype);
        if (!hit && disk && load_file(root, t->name, t->version, &b, &ctype)) {
            hit = 1;
            if (!t->prefetch) mem_put(a, t->name, t->version, &b, ctype);
        }
    }
    if (!hit) {
        if (!t->url || !*t->url) {
            error = "BAD_REQUEST";
            if (t->name) snprintf(msg, sizeof msg, "%s is not cached and has no URL", t->name);
            else strcpy(msg, "No URL");
        } else {
            CURLcode rc = perform(a, env, t, cafile, &b, &status, &ctype);
            if (t->sync && (*env)->ExceptionCheck(env)) goto done;   /* a progress callback threw */
            if (t->aborted) {
                error = "ABORTED"; strcpy(msg, "Request aborted");
            } else if (rc != CURLE_OK) {
                error = curl_error(rc); snprintf(msg, sizeof msg, "%s", curl_easy_strerror(rc)); status = 0;
            } else if (status >= 400) {
                error = http_error(status); snprintf(msg, sizeof msg, "HTTP status %ld", status);
            } else if (t->kind == KIND_ASSET) {
                if (!ctype || !*ctype) { free(ctype); ctype = strdup("application/octet-stream"); }
                int stored = disk && store_file(root, t->name, t->version, &b, ctype);
                if (!t->prefetch) mem_put(a, t->name, t->version, &b, ctype);
                else if (!stored) { error = "DISK_ERROR"; strcpy(msg, "Asset could not be stored"); }
            }
        }
    }
    pthread_mutex_lock(&a->lock);                               /* no joins after this */
    unlink_task(&a->running, t);
    pthread_mutex_unlock(&a->lock);
    if (t->aborted && !error) { error = "ABORTED"; strcpy(msg, "Request aborted"); }
    if (error && !strcmp(error, "ABORTED")) status = 0;
    if (error && !status) { free(b.data); b.data = NULL; b.len = 0; }   /* no response: null body */
    else if (!b.data) b.data = malloc(1);                       /* empty response: empty body */
    deliver(env, t, error, error ? msg : NULL, status, &b, ctype);
done:
    free(b.data); free(ctype); free(root); free(cafile);
}

static void *worker(void *arg) {
    APDL *a = arg;
    JNIEnv *env;
    JavaVMAttachArgs args = { JNI_VERSION_1_6, "apdl-worker", NULL };
    if ((*g_vm)->AttachCurrentThreadAsDaemon(g_vm, (void **)&env, &args) != JNI_OK) return NULL;
    for (;;) {
        pthread_mutex_lock(&a->lock);
        while (!a->stop && !a->queue) pthread_cond_wait(&a->cond, &a->lock);
        if (a->stop) { pthread_mutex_unlock(&a->lock); break; }
        Task *best = a->queue;
        for (Task *t = a->queue; t; t = t->next)
            if (t->priority > best->priority || (t->priority == best->priority && t->seq < best->seq)) best = t;
        unlink_task(&a->queue, best);
        best->next = a->running; a->running = best;
        pthread_mutex_unlock(&a->lock);

        run_task(a, env, best);

        pthread_mutex_lock(&a->lock);
        unlink_task(&a->running, best);
        pthread_mutex_unlock(&a->lock);
        free_task(env, best);
    }
    (*g_vm)->DetachCurrentThread(g_vm);
    return NULL;
}

/* ---------- JNI ---------- */

static APDL *get_apdl(JNIEnv *env, jobject self) {
    return (APDL *)(intptr_t)(*env)->GetLongField(env, self, f_ptr);
}

/* Aborts the given (already unlinked) tasks: reports ABORTED and frees them. */
static void abort_list(JNIEnv *env, Task *list) {
    while (list) {
        Task *t = list;
        list = t->next;
        deliver(env, t, "ABORTED", "Request aborted", 0, NULL, NULL);
        free_task(env, t);
    }
}

static void enqueue(APDL *a, Task *t) {
    t->seq = a->next_seq++;
    t->next = a->queue; a->queue = t;
    pthread_cond_signal(&a->cond);
}

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved) {
    (void)reserved;
    JNIEnv *env;
    g_vm = vm;
    if ((*vm)->GetEnv(vm, (void **)&env, JNI_VERSION_1_6) != JNI_OK) return JNI_ERR;
    curl_global_init(CURL_GLOBAL_DEFAULT);
#define CLS(v, n) jclass v = (*env)->FindClass(env, n); if (!v) return JNI_ERR;
    CLS(apdl, "com/garsatro/downloadlibrary/APDL")
    CLS(err, "com/garsatro/downloadlibrary/AssetError")
    CLS(str, "java/lang/String")
    CLS(dr, "com/garsatro/downloadlibrary/DownloadReadyCallback")
    CLS(de, "com/garsatro/downloadlibrary/DownloadErrorCallback")
    CLS(dp, "com/garsatro/downloadlibrary/DownloadProgressCallback")
    CLS(ar, "com/garsatro/downloadlibrary/AssetReadyCallback")
    CLS(ae, "com/garsatro/downloadlibrary/AssetErrorCallback")
    CLS(ap, "com/garsatro/downloadlibrary/AssetProgressCallback")
    CLS(map, "java/util/Map")
    CLS(set, "java/util/Set")
    CLS(it, "java/util/Iterator")
    CLS(entry, "java/util/Map$Entry")
#undef CLS
    c_apdl = (*env)->NewGlobalRef(env, apdl);
    c_error = (*env)->NewGlobalRef(env, err);
    f_ptr = (*env)->GetFieldID(env, apdl, "ptrToAPDL", "J");
    m_ext = (*env)->GetStaticMethodID(env, apdl, "isExternalStorageAvailable", "()Z");
    m_heap = (*env)->GetStaticMethodID(env, apdl, "getHeapSize", "()J");
    m_cert = (*env)->GetStaticMethodID(env, apdl, "getPathToSSLcert", "()Ljava/lang/String;");
    m_getbytes = (*env)->GetMethodID(env, str, "getBytes", "(Ljava/lang/String;)[B");
    m_dr_ready = (*env)->GetMethodID(env, dr, "dispatchReady", "([BILjava/lang/String;)V");
    m_de_error = (*env)->GetMethodID(env, de, "dispatchError",
        "([BLcom/garsatro/downloadlibrary/AssetError;Ljava/lang/String;ILjava/lang/String;)V");
    m_dp_progress = (*env)->GetMethodID(env, dp, "dispatchProgress", "(JJ)V");
    m_ar_ready = (*env)->GetMethodID(env, ar, "dispatchReady", "(ZLjava/lang/String;I[BLjava/lang/String;)V");
    m_ae_error = (*env)->GetMethodID(env, ae, "dispatchError",
        "(ZLjava/lang/String;ILcom/garsatro/downloadlibrary/AssetError;Ljava/lang/String;I)V");
    m_ap_progress = (*env)->GetMethodID(env, ap, "dispatchProgress", "(ZLjava/lang/String;IJJ)V");
    m_entryset = (*env)->GetMethodID(env, map, "entrySet", "()Ljava/util/Set;");
    m_iterator = (*env)->GetMethodID(env, set, "iterator", "()Ljava/util/Iterator;");
    m_hasnext = (*env)->GetMethodID(env, it, "hasNext", "()Z");
    m_next = (*env)->GetMethodID(env, it, "next", "()Ljava/lang/Object;");
    m_getkey = (*env)->GetMethodID(env, entry, "getKey", "()Ljava/lang/Object;");
    m_getvalue = (*env)->GetMethodID(env, entry, "getValue", "()Ljava/lang/Object;");
    if ((*env)->ExceptionCheck(env)) return JNI_ERR;
    return JNI_VERSION_1_6;
}

JNIEXPORT void JNICALL Java_com_garsatro_downloadlibrary_APDL_init(JNIEnv *env, jobject self, jstring basePath, jint numThreads) {
    APDL *a = get_apdl(env, self);
    if (!a) {
        if (!g_apdl) {
            g_apdl = calloc(1, sizeof *g_apdl);
            pthread_mutex_init(&g_apdl->lock, NULL);
            pthread_cond_init(&g_apdl->cond, NULL);
            g_apdl->next_id = 1;
        }
        a = g_apdl;
        (*env)->SetLongField(env, self, f_ptr, (jlong)(intptr_t)a);
    }
    char *base = jdup(env, basePath), *root = NULL;
    if (base && *base) {
        root = malloc(strlen(base) + 8);
        sprintf(root, "%s/apdl", base);
    }
    free(base);
    jstring cert = (*env)->CallStaticObjectMethod(env, c_apdl, m_cert);
    clear_exception(env);
    char *cafile = jdup(env, cert);
    jlong heap = (*env)->CallStaticLongMethod(env, c_apdl, m_heap);
    clear_exception(env);

    pthread_mutex_lock(&a->lock);
    free(a->root); a->root = root;
    free(a->cafile); a->cafile = cafile;
    a->mem_cap = (size_t)(heap > 0 ? heap : 16) * 1024 * 1024 / 8;
    a->stop = 0;
    if (numThreads > a->nthreads) {
        a->threads = realloc(a->threads, sizeof(pthread_t) * (size_t)numThreads);
        while (a->nthreads < numThreads && pthread_create(&a->threads[a->nthreads], NULL, worker, a) == 0)
            a->nthreads++;
    }
    pthread_mutex_unlock(&a->lock);
}

JNIEXPORT void JNICALL Java_com_garsatro_downloadlibrary_APDL_cleanup(JNIEnv *env, jobject self) {
    APDL *a = get_apdl(env, self);
    if (!a) return;
    pthread_mutex_lock(&a->lock);
    Task *pending = a->queue;
    a->queue = NULL;
    for (Task *t = a->running; t; t = t->next) t->aborted = 1;   /* their transfers stop */
    a->stop = 1;
    pthread_cond_broadcast(&a->cond);
    int n = a->nthreads;
    pthread_t *threads = a->threads;
    a->threads = NULL;
    a->nthreads = 0;
    pthread_mutex_unlock(&a->lock);
    abort_list(env, pending);
    for (int i = 0; i < n; i++) pthread_join(threads[i], NULL);
    free(threads);
}

JNIEXPORT jint JNICALL Java_com_garsatro_downloadlibrary_APDL_requestAsset(JNIEnv *env, jobject self,
        jstring name, jint version, jstring url, jint method, jobject ready, jobject error, jobject progress,
        jint priority, jboolean replace, jboolean prefetch) {
    APDL *a = get_apdl(env, self);
    if (!a || !name) return -1;
    char *cname = jdup(env, name);
    Buf b = {0};
    char *ctype = NULL;
    if (!prefetch && mem_get(a, cname, version, &b, &ctype)) {     /* memory hit: no queueing */
        Task *t = calloc(1, sizeof *t);
        t->kind = KIND_ASSET; t->name = cname; t->version = version;
        t->waiters = new_waiter(env, ready, error, NULL);
        pthread_mutex_lock(&a->lock);
        int id = t->id = a->next_id++;
        pthread_mutex_unlock(&a->lock);
        deliver(env, t, NULL, NULL, 0, &b, ctype);
        free(b.data); free(ctype);
        free_task(env, t);
        return id;
    }
    Task *dropped = NULL;
    Waiter *w = new_waiter(env, ready, error, progress);
    char *curl = jdup(env, url);
    int id;
    pthread_mutex_lock(&a->lock);
    Task *old = find_asset(a->queue, cname, version), *run = find_asset(a->running, cname, version);
    if (!replace && (old || run)) {                     /* join the request already under way */
        Task *t = old ? old : run;
        w->next = t->waiters; t->waiters = w;
        if (old && priority > old->priority) old->priority = priority;
        if (!prefetch) t->prefetch = 0;
        id = t->id;
        free(cname); free(curl);
    } else {
        if (old) { unlink_task(&a->queue, old); dropped = old; }
        if (run) run->aborted = 1;
        Task *t = calloc(1, sizeof *t);
        t->id = id = a->next_id++;
        t->kind = KIND_ASSET; t->name = cname; t->version = version; t->url = curl;
        t->method = method; t->priority = priority; t->prefetch = prefetch; t->waiters = w;
        enqueue(a, t);
    }
    pthread_mutex_unlock(&a->lock);
    abort_list(env, dropped);
    return id;
}

JNIEXPORT void JNICALL Java_com_garsatro_downloadlibrary_APDL_requestAssetUsingCallingThread(JNIEnv *env, jobject self,
        jstring name, jint version, jstring url, jint method, jboolean replace, jobject ready, jobject error, jobject progress) {
    APDL *a = get_apdl(env, self);
    if (!a || !name) return;
    Task *t = calloc(1, sizeof *t), *dropped = NULL;
    t->kind = KIND_ASSET; t->sync = 1; t->name = jdup(env, name); t->version = version;
    t->url = jdup(env, url); t->method = method;
    t->waiters = new_waiter(env, ready, error, progress);
    pthread_mutex_lock(&a->lock);
    t->id = a->next_id++;
    if (replace) {                                      /* this call takes over the asset */
        Task *old = find_asset(a->queue, t->name, version), *run = find_asset(a->running, t->name, version);
        if (old) { unlink_task(&a->queue, old); dropped = old; }
        if (run) run->aborted = 1;
    }
    t->next = a->running; a->running = t;               /* so cleanup can abort it */
    pthread_mutex_unlock(&a->lock);
    abort_list(env, dropped);
    run_task(a, env, t);
    pthread_mutex_lock(&a->lock);
    unlink_task(&a->running, t);
    pthread_mutex_unlock(&a->lock);
    free_task(env, t);
}

/* "Key: value" lines of a Map<String,String>; NULL with an exception pending when the map threw */
static struct curl_slist *java_headers(JNIEnv *env, jobject map) {
    struct curl_slist *list = NULL;
    if (!map) return NULL;
    jobject set = (*env)->CallObjectMethod(env, map, m_entryset);
    jobject it = (*env)->ExceptionCheck(env) ? NULL : (*env)->CallObjectMethod(env, set, m_iterator);
    while (it && !(*env)->ExceptionCheck(env) && (*env)->CallBooleanMethod(env, it, m_hasnext)
           && !(*env)->ExceptionCheck(env)) {
        jobject e = (*env)->CallObjectMethod(env, it, m_next), k, v;
        if ((*env)->ExceptionCheck(env)) break;
        k = (*env)->CallObjectMethod(env, e, m_getkey);
        if ((*env)->ExceptionCheck(env)) break;
        v = (*env)->CallObjectMethod(env, e, m_getvalue);
        if ((*env)->ExceptionCheck(env)) break;
        char *ck = jdup(env, k), *cv = jdup(env, v);
        if (ck) {
            size_t n = strlen(ck) + (cv ? strlen(cv) : 0) + 3;
            char *line = malloc(n);
            snprintf(line, n, cv && *cv ? "%s: %s" : "%s;", ck, cv ? cv : "");  /* "Key;" sends it empty */
            list = curl_slist_append(list, line);
            free(line);
        }
        free(ck); free(cv);
        (*env)->DeleteLocalRef(env, e); (*env)->DeleteLocalRef(env, k); (*env)->DeleteLocalRef(env, v);
    }
    if ((*env)->ExceptionCheck(env)) { curl_slist_free_all(list); list = NULL; }
    return list;
}

JNIEXPORT void JNICALL Java_com_garsatro_downloadlibrary_APDL_downloadUrl(JNIEnv *env, jobject self,
        jstring url, jint method, jstring body, jstring bodyType, jobject headers, jobject ready, jobject error, jobject progress) {
    APDL *a = get_apdl(env, self);
    if (!a) return;
    Task *t = calloc(1, sizeof *t);
    t->kind = KIND_URL; t->priority = PRIORITY_URL; t->method = method;
    t->url = jdup(env, url); t->body_type = jdup(env, bodyType);
    t->headers = java_headers(env, headers);
    if (body && !(*env)->ExceptionCheck(env)) {                                         /* the body goes out as UTF-8 */
        jstring cs = (*env)->NewStringUTF(env, "UTF-8");
        jbyteArray bytes = (*env)->CallObjectMethod(env, body, m_getbytes, cs);
        if (bytes && !(*env)->ExceptionCheck(env)) {
            t->body_len = (size_t)(*env)->GetArrayLength(env, bytes);
            t->body = malloc(t->body_len + 1);
            (*env)->GetByteArrayRegion(env, bytes, 0, (jsize)t->body_len, (jbyte *)t->body);
        }
    }
    t->waiters = new_waiter(env, ready, error, progress);
    if ((*env)->ExceptionCheck(env)) { free_task(env, t); return; }
    pthread_mutex_lock(&a->lock);
    t->id = a->next_id++;
    enqueue(a, t);
    pthread_mutex_unlock(&a->lock);
}

JNIEXPORT void JNICALL Java_com_garsatro_downloadlibrary_APDL_changeAssetPriority(JNIEnv *env, jobject self, jint id, jint priority) {
    APDL *a = get_apdl(env, self);
    if (!a) return;
    pthread_mutex_lock(&a->lock);
    for (Task *t = a->queue; t; t = t->next)
        if (t->id == id && t->kind == KIND_ASSET) t->priority = priority;
    pthread_mutex_unlock(&a->lock);
}

JNIEXPORT void JNICALL Java_com_garsatro_downloadlibrary_APDL_changePriorityToCurrentQueue(JNIEnv *env, jobject self, jint from, jint to) {
    APDL *a = get_apdl(env, self);
    if (!a) return;
    pthread_mutex_lock(&a->lock);
    for (Task *t = a->queue; t; t = t->next)
        if (t->kind == KIND_ASSET && t->priority == from) t->priority = to;
    pthread_mutex_unlock(&a->lock);
}

JNIEXPORT void JNICALL Java_com_garsatro_downloadlibrary_APDL_addGlobalHeader(JNIEnv *env, jobject self, jstring key, jstring value) {
    APDL *a = get_apdl(env, self);
    char *k = jdup(env, key), *v = jdup(env, value);
    if (a && k) {
        size_t n = strlen(k) + (v ? strlen(v) : 0) + 3, klen = strlen(k);
        char *line = malloc(n);
        snprintf(line, n, "%s: %s", k, v ? v : "");
        pthread_mutex_lock(&a->lock);
        struct curl_slist *list = NULL;                 /* a key set again replaces its value */
        for (struct curl_slist *g = a->globals; g; g = g->next)
            if (!(strncasecmp(g->data, k, klen) == 0 && g->data[klen] == ':')) list = curl_slist_append(list, g->data);
        list = curl_slist_append(list, line);
        curl_slist_free_all(a->globals);
        a->globals = list;
        pthread_mutex_unlock(&a->lock);
        free(line);
    }
    free(k); free(v);
}

JNIEXPORT void JNICALL Java_com_garsatro_downloadlibrary_APDL_clearCache(JNIEnv *env, jobject self) {
    APDL *a = get_apdl(env, self);
    if (a) mem_clear(a);
}

static char *root_copy(APDL *a) {
    pthread_mutex_lock(&a->lock);
    char *r = xstrdup(a->root);
    pthread_mutex_unlock(&a->lock);
    return r;
}

JNIEXPORT void JNICALL Java_com_garsatro_downloadlibrary_APDL_clearDiskCache(JNIEnv *env, jobject self) {
    APDL *a = get_apdl(env, self);
    char *root = a ? root_copy(a) : NULL;
    if (root) rm_tree(root);
    free(root);
}

JNIEXPORT void JNICALL Java_com_garsatro_downloadlibrary_APDL_clearDiskCacheKeepingAssets(JNIEnv *env, jobject self, jobjectArray names) {
    APDL *a = get_apdl(env, self);
    char *root = a ? root_copy(a) : NULL;
    if (!root) return;
    int nkeep = names ? (*env)->GetArrayLength(env, names) : 0;
    char **keep = calloc((size_t)nkeep + 1, sizeof *keep);
    for (int i = 0; i < nkeep; i++) {
        jstring s = (*env)->GetObjectArrayElement(env, names, i);
        char *c = jdup(env, s);
        keep[i] = c ? escape_name(c) : NULL;
        free(c);
        (*env)->DeleteLocalRef(env, s);
    }
    DIR *d = opendir(root);
    struct dirent *v, *f;
    while (d && (v = readdir(d))) {
        if (v->d_name[0] != 'v') continue;
        size_t n = strlen(root) + strlen(v->d_name) + 2;
        char *vdir = malloc(n);
        snprintf(vdir, n, "%s/%s", root, v->d_name);
        DIR *vd = opendir(vdir);
        while (vd && (f = readdir(vd))) {
            if (f->d_name[0] == '.') continue;          /* ".", "..", ".ct" (escaped names never start with '.') */
            int kept = 0;
            for (int i = 0; i < nkeep; i++) if (keep[i] && strcmp(keep[i], f->d_name) == 0) kept = 1;
            if (kept) continue;
            size_t m = strlen(vdir) + strlen(f->d_name) + 8;
            char *p = malloc(m);
            snprintf(p, m, "%s/%s", vdir, f->d_name);
            unlink(p);
            snprintf(p, m, "%s/.ct/%s", vdir, f->d_name);
            unlink(p);
            free(p);
        }
        if (vd) closedir(vd);
        free(vdir);
    }
    if (d) closedir(d);
    size_t n = strlen(root) + 8;
    char *tmp = malloc(n);
    snprintf(tmp, n, "%s/tmp", root);
    rm_tree(tmp);
    free(tmp);
    for (int i = 0; i < nkeep; i++) free(keep[i]);
    free(keep);
    free(root);
}

JNIEXPORT jstring JNICALL Java_com_garsatro_downloadlibrary_APDL_getStoredAssetPath(JNIEnv *env, jobject self, jstring name, jint version) {
    APDL *a = get_apdl(env, self);
    char *root = a ? root_copy(a) : NULL, *cname = jdup(env, name);
    jstring result = NULL;
    if (root && cname && ext_available(env)) {
        char *p = asset_path(root, cname, version, 0);
        struct stat st;
        if (stat(p, &st) == 0 && S_ISREG(st.st_mode)) result = jstr(env, p);
        free(p);
    }
    free(root); free(cname);
    return result ? result : (*env)->NewStringUTF(env, "");
}
