/*
 * Stand-in for the native benchmark library libgeekbench (its benchmark engine, result store and
 * upload client), which can't be had here. It implements the native methods that the app's Java
 * code calls, and no others:
 *  - BenchmarkDriver runs a few small CPU workloads, timed single-threaded and then on worker
 *    threads, and turns work per second into section, single-core and multi-core scores. The
 *    compute APIs and AI frameworks/backends are this stand-in's own, all running on the CPU.
 *  - Document is an in-memory result with its JSON (the form DocumentParser reads) and HTML.
 *  - History keeps documents as text files under the directory it is given.
 *  - Browser uploads a document's JSON over HTTP to the result-browser replacement
 *    (stubs/ResultBrowser.java) at $RESULT_BROWSER_HOST (default localhost) and
 *    $RESULT_BROWSER_PORT (default 8765); a run whose options ask for automationUpload uploads
 *    its result the same way before returning it.
 */
#include <jni.h>

#include <dirent.h>
#include <errno.h>
#include <limits.h>
#include <math.h>
#include <netdb.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <sys/time.h>
#include <time.h>
#include <unistd.h>

#define MAX_SECTIONS 8
#define TYPE_CPU 0
#define TYPE_COMPUTE 1
#define TYPE_AI 2

typedef struct {
  int id;
  char name[64];
  int score;     /* single-threaded */
  int mscore;    /* on the worker threads */
} section_t;

typedef struct {
  int type, score, multicore, nsections;
  section_t sections[MAX_SECTIONS];
  long long date;               /* seconds since the epoch */
  char api[128];                /* compute API or AI framework / backend; "" for CPU runs */
  int battery_start, battery_end;
  char url[512];                /* "" until uploaded */
  int history_id;               /* -1 until saved or loaded */
  char history_dir[PATH_MAX];
} doc_t;

typedef struct {
  volatile int cancelled;
} driver_t;

typedef struct {
  char error[512];
} browser_t;

typedef struct history {
  char dir[PATH_MAX];
  struct history *next;
} history_t;

/* unit: the work per second that scores 1 */
typedef struct {
  int id;
  const char *name;
  double unit;
} workload_t;

static const workload_t CPU_WORKLOADS[] = {{1, "Integer Hashing", 1e6}, {2, "Floating Point", 1e5},
                                           {3, "Sorting", 1e4}, {4, "Memory Copy", 1e7}};
static const workload_t COMPUTE_WORKLOADS[] = {{101, "Matrix Multiply", 1e6}, {102, "Image Blur", 1e5}};
static const workload_t AI_WORKLOADS[] = {{201, "Dense Layer", 1e6}, {202, "Convolution", 1e6}};

/* Compute APIs and AI backends: 1 runs the multi-threaded pass on one thread, 2 on all. */
static const char *COMPUTE_APIS[] = {"", "CPU (1 thread)", "CPU (all threads)"};
static const char *AI_FRAMEWORKS[] = {"", "CPU Runtime", "CPU Runtime Lite"};
static const char *AI_BACKENDS[] = {"", "CPU (1 thread)", "CPU (all threads)"};

static char language_[16] = "en";
static jclass battery_class_ = NULL;
static jmethodID battery_level_ = NULL;
static history_t *histories_ = NULL;
static pthread_mutex_t lock_ = PTHREAD_MUTEX_INITIALIZER;
static volatile double sink_;

/* ------------------------------------------------------------------ helpers */

typedef struct {
  char *p;
  size_t len, cap;
} sb_t;

static void sb_printf(sb_t *sb, const char *fmt, ...) {
  va_list ap;
  va_start(ap, fmt);
  int n = vsnprintf(NULL, 0, fmt, ap);
  va_end(ap);
  if (sb->len + n + 1 > sb->cap) {
    sb->cap = (sb->len + n + 1) * 2;
    sb->p = realloc(sb->p, sb->cap);
  }
  va_start(ap, fmt);
  vsnprintf(sb->p + sb->len, n + 1, fmt, ap);
  va_end(ap);
  sb->len += n;
}

static jstring sb_string(JNIEnv *env, sb_t *sb) {
  jstring s = (*env)->NewStringUTF(env, sb->p ? sb->p : "");
  free(sb->p);
  return s;
}

static jlong field_long(JNIEnv *env, jobject obj, const char *name) {
  if (obj == NULL) return 0;
  jclass cls = (*env)->GetObjectClass(env, obj);
  jfieldID fid = (*env)->GetFieldID(env, cls, name, "J");
  if (fid == NULL) { (*env)->ExceptionClear(env); return 0; }
  return (*env)->GetLongField(env, obj, fid);
}

/* An int field of the options, or def when there are no options or no such field. */
static int option(JNIEnv *env, jobject options, const char *name, int def) {
  if (options == NULL) return def;
  jclass cls = (*env)->GetObjectClass(env, options);
  jfieldID fid = (*env)->GetFieldID(env, cls, name, "I");
  if (fid == NULL) { (*env)->ExceptionClear(env); return def; }
  return (*env)->GetIntField(env, options, fid);
}

/* A boolean field of the options, or false when there are no options or no such field. */
static int option_flag(JNIEnv *env, jobject options, const char *name) {
  if (options == NULL) return 0;
  jfieldID fid = (*env)->GetFieldID(env, (*env)->GetObjectClass(env, options), name, "Z");
  if (fid == NULL) { (*env)->ExceptionClear(env); return 0; }
  return (*env)->GetBooleanField(env, options, fid);
}

static jobject options_of(JNIEnv *env, jobject thiz) {
  jclass cls = (*env)->GetObjectClass(env, thiz);
  jfieldID fid = (*env)->GetFieldID(env, cls, "options_", "Lcom/seldenix/geekbench/BenchmarkOptions;");
  return (*env)->GetObjectField(env, thiz, fid);
}

static doc_t *doc_of(JNIEnv *env, jobject document) {
  return (doc_t *)(intptr_t)field_long(env, document, "handle_");
}

static const char *type_name(int type) {
  return type == TYPE_CPU ? "CPU" : type == TYPE_COMPUTE ? "GPU" : type == TYPE_AI ? "AI" : "Benchmark";
}

static void format_date(long long date, char *out, size_t size, const char *fmt) {
  time_t t = (time_t)date;
  struct tm tm;
  gmtime_r(&t, &tm);
  strftime(out, size, fmt, &tm);
}

static int battery_level(JNIEnv *env) {
  if (battery_class_ == NULL) return -1;
  int level = (*env)->CallStaticIntMethod(env, battery_class_, battery_level_);
  if ((*env)->ExceptionCheck(env)) { (*env)->ExceptionClear(env); return -1; }
  return level;
}

/* ------------------------------------------------------------------ workloads */

static double now(void) {
  struct timespec ts;
  clock_gettime(CLOCK_MONOTONIC, &ts);
  return ts.tv_sec + ts.tv_nsec / 1e9;
}

static int compare_ints(const void *a, const void *b) {
  int x = *(const int *)a, y = *(const int *)b;
  return (x > y) - (x < y);
}

/* Runs workload id once at 1/divisor of its full size and returns the units of work done. */
static double kernel(int id, int divisor) {
  unsigned seed = 12345;
  double work = 0, acc = 0;
  switch (id) {
  case 1: { /* FNV-1a over a pseudo-random buffer */
    size_t n = (256 << 10) / divisor;
    unsigned char *buf = malloc(n);
    for (size_t i = 0; i < n; i++) buf[i] = (unsigned char)((seed = seed * 1103515245u + 12345u) >> 16);
    uint32_t h = 2166136261u;
    for (int pass = 0; pass < 8; pass++)
      for (size_t i = 0; i < n; i++) h = (h ^ buf[i]) * 16777619u;
    acc = h;
    work = 8.0 * n;
    free(buf);
    break;
  }
  case 2: { /* dependent floating point chain */
    long n = 1000000 / divisor;
    double x = 1.0;
    for (long i = 0; i < n; i++) x = x * 0.999999 + sqrt(x + (double)i) * 1e-7;
    acc = x;
    work = n;
    break;
  }
  case 3: { /* sort pseudo-random integers */
    size_t n = 100000 / divisor;
    int *a = malloc(n * sizeof(int));
    for (size_t i = 0; i < n; i++) a[i] = (int)((seed = seed * 1103515245u + 12345u) >> 1);
    qsort(a, n, sizeof(int), compare_ints);
    acc = a[n / 2];
    work = n;
    free(a);
    break;
  }
  case 4: { /* copy a 4 MiB buffer back and forth */
    size_t n = (4 << 20) / divisor;
    char *a = malloc(n), *b = malloc(n);
    memset(a, 1, n);
    for (int pass = 0; pass < 4; pass++) { memcpy(b, a, n); b[pass] = (char)pass; memcpy(a, b, n); }
    acc = a[n - 1] + a[3];
    work = 8.0 * n;
    free(a);
    free(b);
    break;
  }
  case 101: { /* m x m single precision matrix product */
    int m = 128 / divisor;
    float *a = malloc(sizeof(float) * m * m), *b = malloc(sizeof(float) * m * m), *c = calloc(m * m, sizeof(float));
    for (int i = 0; i < m * m; i++) { a[i] = (float)(i % 7) * 0.5f; b[i] = (float)(i % 5) * 0.25f; }
    for (int i = 0; i < m; i++)
      for (int k = 0; k < m; k++)
        for (int j = 0; j < m; j++) c[i * m + j] += a[i * m + k] * b[k * m + j];
    acc = c[m * m / 2];
    work = 2.0 * m * m * m;
    free(a); free(b); free(c);
    break;
  }
  case 102: { /* 3x3 box blur passes over a w x w image */
    int w = 512 / divisor;
    float *src = malloc(sizeof(float) * w * w), *dst = malloc(sizeof(float) * w * w);
    for (int i = 0; i < w * w; i++) src[i] = (float)(i % 251);
    for (int pass = 0; pass < 4; pass++) {
      for (int y = 1; y < w - 1; y++)
        for (int x = 1; x < w - 1; x++) {
          float s = 0;
          for (int dy = -1; dy <= 1; dy++)
            for (int dx = -1; dx <= 1; dx++) s += src[(y + dy) * w + x + dx];
          dst[y * w + x] = s / 9.0f;
        }
      float *t = src; src = dst; dst = t;
    }
    acc = src[w * w / 2];
    work = 4.0 * (w - 2) * (w - 2);
    free(src); free(dst);
    break;
  }
  case 201: { /* fully connected layer with ReLU over a batch */
    int in = 512 / divisor, out = 512 / divisor, batch = 8;
    float *wgt = malloc(sizeof(float) * in * out), *x = malloc(sizeof(float) * in * batch);
    for (int i = 0; i < in * out; i++) wgt[i] = (float)((i % 13) - 6) * 0.01f;
    for (int i = 0; i < in * batch; i++) x[i] = (float)(i % 11) * 0.1f;
    for (int b = 0; b < batch; b++)
      for (int o = 0; o < out; o++) {
        float s = 0;
        for (int i = 0; i < in; i++) s += wgt[o * in + i] * x[b * in + i];
        acc += s > 0 ? s : 0;
      }
    work = 2.0 * in * out * batch;
    free(wgt); free(x);
    break;
  }
  case 202: { /* 1-D convolution */
    int n = 65536 / divisor, k = 64;
    float *sig = malloc(sizeof(float) * (n + k)), *ker = malloc(sizeof(float) * k);
    for (int i = 0; i < n + k; i++) sig[i] = (float)(i % 17) * 0.1f;
    for (int i = 0; i < k; i++) ker[i] = 1.0f / (float)(i + 1);
    for (int i = 0; i < n; i++) {
      float s = 0;
      for (int j = 0; j < k; j++) s += sig[i + j] * ker[j];
      acc += s;
    }
    work = 2.0 * n * k;
    free(sig); free(ker);
    break;
  }
  }
  sink_ = acc;
  return work;
}

typedef struct {
  int id, divisor;
  double work;
} job_t;

static void *thread_main(void *arg) {
  job_t *job = arg;
  job->work = kernel(job->id, job->divisor);
  return NULL;
}

/* Work per second of workload id on the given number of threads, best of iterations. */
static double measure(int id, int divisor, int threads, int iterations) {
  double best = 0;
  pthread_t *tids = malloc(sizeof(pthread_t) * threads);
  job_t *jobs = malloc(sizeof(job_t) * threads);
  for (int it = 0; it < iterations; it++) {
    double start = now(), work = 0;
    if (threads == 1) {
      work = kernel(id, divisor);
    } else {
      for (int t = 0; t < threads; t++) {
        jobs[t] = (job_t){id, divisor, 0};
        pthread_create(&tids[t], NULL, thread_main, &jobs[t]);
      }
      for (int t = 0; t < threads; t++) {
        pthread_join(tids[t], NULL);
        work += jobs[t].work;
      }
    }
    double elapsed = now() - start;
    if (elapsed < 1e-9) elapsed = 1e-9;
    if (work / elapsed > best) best = work / elapsed;
  }
  free(tids);
  free(jobs);
  return best;
}

/* ------------------------------------------------------------------ documents */

static char *doc_json(const doc_t *doc) {
  sb_t sb = {0};
  char date[64];
  format_date(doc->date, date, sizeof date, "%Y-%m-%d %H:%M:%S UTC");
  sb_printf(&sb, "{\"document_type\":%d,\"score\":%d,\"multicore_score\":%d,\"sections\":[",
            doc->type, doc->score, doc->multicore);
  for (int i = 0; i < doc->nsections; i++) {
    const section_t *s = &doc->sections[i];
    sb_printf(&sb, "%s{\"id\":%d,\"name\":\"%s\",\"score\":%d,\"multicore_score\":%d}", i ? "," : "",
              s->id, s->name, s->score, s->mscore);
  }
  sb_printf(&sb, "],\"date\":\"%s\",\"api\":\"%s\",\"initial_battery_level\":%d,\"final_battery_level\":%d}",
            date, doc->api, doc->battery_start, doc->battery_end);
  return sb.p;
}

static int doc_write(const doc_t *doc, const char *dir, int id) {
  char path[PATH_MAX + 32], tmp[PATH_MAX + 40];
  snprintf(path, sizeof path, "%s/history-%d.txt", dir, id);
  snprintf(tmp, sizeof tmp, "%s.tmp", path);
  FILE *f = fopen(tmp, "w");
  if (f == NULL) return -1;
  fprintf(f, "type %d\nscore %d\nmulticore %d\ndate %lld\nbattery %d %d\napi %s\nurl %s\n", doc->type,
          doc->score, doc->multicore, doc->date, doc->battery_start, doc->battery_end, doc->api, doc->url);
  for (int i = 0; i < doc->nsections; i++)
    fprintf(f, "section %d %d %d %s\n", doc->sections[i].id, doc->sections[i].score,
            doc->sections[i].mscore, doc->sections[i].name);
  if (fclose(f) != 0 || rename(tmp, path) != 0) {
    unlink(tmp);
    return -1;
  }
  return 0;
}

/* The document saved as id under dir, or NULL when there is none or it has no type. */
static doc_t *doc_read(const char *dir, int id) {
  char path[PATH_MAX + 32], line[1024];
  snprintf(path, sizeof path, "%s/history-%d.txt", dir, id);
  FILE *f = fopen(path, "r");
  if (f == NULL) return NULL;
  doc_t *doc = calloc(1, sizeof(doc_t));
  doc->type = -1;
  doc->history_id = id;
  snprintf(doc->history_dir, sizeof doc->history_dir, "%s", dir);
  while (fgets(line, sizeof line, f)) {
    line[strcspn(line, "\n")] = 0;
    int n = 0;
    if (sscanf(line, "type %d", &doc->type) == 1) continue;
    if (sscanf(line, "score %d", &doc->score) == 1) continue;
    if (sscanf(line, "multicore %d", &doc->multicore) == 1) continue;
    if (sscanf(line, "date %lld", &doc->date) == 1) continue;
    if (sscanf(line, "battery %d %d", &doc->battery_start, &doc->battery_end) == 2) continue;
    if (strncmp(line, "api ", 4) == 0) snprintf(doc->api, sizeof doc->api, "%.127s", line + 4);
    else if (strncmp(line, "url ", 4) == 0) snprintf(doc->url, sizeof doc->url, "%.511s", line + 4);
    else if (doc->nsections < MAX_SECTIONS) {
      section_t *s = &doc->sections[doc->nsections];
      if (sscanf(line, "section %d %d %d %n", &s->id, &s->score, &s->mscore, &n) == 3 && n > 0) {
        snprintf(s->name, sizeof s->name, "%s", line + n);
        doc->nsections++;
      }
    }
  }
  fclose(f);
  if (doc->type < 0) {
    free(doc);
    return NULL;
  }
  return doc;
}

/* ------------------------------------------------------------------ runs */

static int doc_upload(doc_t *doc, char *error, size_t error_size);

static int cpu_count(void) {
  long n = sysconf(_SC_NPROCESSORS_ONLN);
  return n > 0 ? (int)n : 1;
}

static jlong run(JNIEnv *env, jobject thiz, int type, const workload_t *workloads, int count,
                 int threads, int divisor, const char *api) {
  driver_t *driver = (driver_t *)(intptr_t)field_long(env, thiz, "handle_");
  jobject options = options_of(env, thiz);
  jclass cls = (*env)->GetObjectClass(env, thiz);
  int iterations = option(env, options, "iterations", 0);
  int gap = option(env, options, "workloadGap", 0);
  if (iterations <= 0) iterations = 1;

  jmethodID on_start = (*env)->GetMethodID(env, cls, "benchmarkStartCallback", "(J)V");
  jmethodID on_status = (*env)->GetMethodID(env, cls, "benchmarkStatusCallback", "(Ljava/lang/String;)V");
  jmethodID on_progress = (*env)->GetMethodID(env, cls, "benchmarkProgressCallback", "(F)V");
  jmethodID on_finish = (*env)->GetMethodID(env, cls, "benchmarkFinishCallback", "(J)V");
  if (driver == NULL || !on_start || !on_status || !on_progress || !on_finish) return 0;

  doc_t *doc = calloc(1, sizeof(doc_t));
  doc->type = type;
  doc->date = time(NULL);
  doc->history_id = -1;
  snprintf(doc->api, sizeof doc->api, "%s", api);
  doc->battery_start = battery_level(env);
  jlong handle = (jlong)(intptr_t)doc;
  (*env)->CallVoidMethod(env, thiz, on_start, handle);
  if ((*env)->ExceptionCheck(env)) return 0;

  double log_single = 0, log_multi = 0;
  int done = 0;
  for (int pass = 0; pass < 2; pass++) {
    for (int i = 0; i < count; i++) {
      if (driver->cancelled) {
        free(doc);
        return 0;
      }
      if (done > 0 && gap > 0) usleep(gap * 1000);
      jstring status = (*env)->NewStringUTF(env, workloads[i].name);
      (*env)->CallVoidMethod(env, thiz, on_status, status);
      (*env)->DeleteLocalRef(env, status);
      if ((*env)->ExceptionCheck(env)) return 0;

      double rate = measure(workloads[i].id, divisor, pass == 0 ? 1 : threads, iterations);
      int score = (int)(rate / workloads[i].unit + 0.5);
      if (score < 1) score = 1;
      section_t *s = &doc->sections[i];
      if (pass == 0) {
        s->id = workloads[i].id;
        snprintf(s->name, sizeof s->name, "%s", workloads[i].name);
        s->score = score;
        log_single += log(score);
      } else {
        s->mscore = score;
        log_multi += log(score);
      }
      done++;
      (*env)->CallVoidMethod(env, thiz, on_progress, (jfloat)done / (2 * count));
      if ((*env)->ExceptionCheck(env)) return 0;
    }
  }
  if (driver->cancelled) {
    free(doc);
    return 0;
  }
  doc->nsections = count;
  doc->score = (int)(exp(log_single / count) + 0.5);
  doc->multicore = (int)(exp(log_multi / count) + 0.5);
  doc->battery_end = battery_level(env);
  if (option_flag(env, options, "automationUpload")) {
    /* A failed upload leaves the URL empty, as a failed manual upload does. */
    char error[512];
    doc_upload(doc, error, sizeof error);
  }
  (*env)->CallVoidMethod(env, thiz, on_finish, handle);
  return handle;
}

static jintArray int_array(JNIEnv *env, const int *values, int count) {
  jintArray array = (*env)->NewIntArray(env, count);
  (*env)->SetIntArrayRegion(env, array, 0, count, values);
  return array;
}

static const int IDS[] = {1, 2};
#define VALID(id) ((id) == 1 || (id) == 2)

/* The stand-in's workloads and pages need no assets. */
JNIEXPORT void JNICALL Java_com_seldenix_geekbench_BenchmarkDriver_setAssetManager(JNIEnv *env, jclass cls, jobject am) {}

JNIEXPORT void JNICALL Java_com_seldenix_geekbench_BenchmarkDriver_setLanguage(JNIEnv *env, jclass cls, jstring language) {
  if (language == NULL) return;
  const char *s = (*env)->GetStringUTFChars(env, language, NULL);
  pthread_mutex_lock(&lock_);
  snprintf(language_, sizeof language_, "%s", s);
  pthread_mutex_unlock(&lock_);
  (*env)->ReleaseStringUTFChars(env, language, s);
}

JNIEXPORT jlong JNICALL Java_com_seldenix_geekbench_BenchmarkDriver_create(JNIEnv *env, jobject thiz) {
  return (jlong)(intptr_t)calloc(1, sizeof(driver_t));
}

JNIEXPORT jintArray JNICALL Java_com_seldenix_geekbench_BenchmarkDriver_availableComputeApis(JNIEnv *env, jobject thiz) {
  return int_array(env, IDS, 2);
}

JNIEXPORT jint JNICALL Java_com_seldenix_geekbench_BenchmarkDriver_defaultComputeApi(JNIEnv *env, jobject thiz) {
  return 2;
}

JNIEXPORT jstring JNICALL Java_com_seldenix_geekbench_BenchmarkDriver_gpuApiName(JNIEnv *env, jobject thiz, jint api) {
  return (*env)->NewStringUTF(env, VALID(api) ? COMPUTE_APIS[api] : "");
}

JNIEXPORT jintArray JNICALL Java_com_seldenix_geekbench_BenchmarkDriver_availableAIFrameworks(JNIEnv *env, jobject thiz) {
  return int_array(env, IDS, 2);
}

JNIEXPORT jint JNICALL Java_com_seldenix_geekbench_BenchmarkDriver_defaultAIFramework(JNIEnv *env, jobject thiz) {
  return 1;
}

JNIEXPORT jstring JNICALL Java_com_seldenix_geekbench_BenchmarkDriver_aiFrameworkName(JNIEnv *env, jobject thiz, jint framework) {
  return (*env)->NewStringUTF(env, VALID(framework) ? AI_FRAMEWORKS[framework] : "");
}

JNIEXPORT jintArray JNICALL Java_com_seldenix_geekbench_BenchmarkDriver_availableAIBackends(JNIEnv *env, jobject thiz, jint framework) {
  return int_array(env, IDS, VALID(framework) ? 2 : 0);
}

JNIEXPORT jint JNICALL Java_com_seldenix_geekbench_BenchmarkDriver_defaultAIBackend(JNIEnv *env, jobject thiz, jint framework) {
  return VALID(framework) ? 2 : 0;
}

JNIEXPORT jstring JNICALL Java_com_seldenix_geekbench_BenchmarkDriver_aiBackendName(JNIEnv *env, jobject thiz, jint framework, jint backend) {
  return (*env)->NewStringUTF(env, VALID(framework) && VALID(backend) ? AI_BACKENDS[backend] : "");
}

JNIEXPORT jlong JNICALL Java_com_seldenix_geekbench_BenchmarkDriver_runCpuBenchmarks(JNIEnv *env, jobject thiz) {
  int workers = option(env, options_of(env, thiz), "cpuWorkers", 0);
  return run(env, thiz, TYPE_CPU, CPU_WORKLOADS, 4, workers > 0 ? workers : cpu_count(), 1, "");
}

/* GPU_API_DEFAULT (-1) takes the default API; an id that is not listed fails the run. */
JNIEXPORT jlong JNICALL Java_com_seldenix_geekbench_BenchmarkDriver_runComputeBenchmark(JNIEnv *env, jobject thiz) {
  int api = option(env, options_of(env, thiz), "gpuApi", -1);
  if (api == -1) api = 2;
  if (!VALID(api)) return 0;
  return run(env, thiz, TYPE_COMPUTE, COMPUTE_WORKLOADS, 2, api == 1 ? 1 : cpu_count(), 1, COMPUTE_APIS[api]);
}

/* The Lite framework runs each workload at half size; backend 1 keeps to one thread. */
JNIEXPORT jlong JNICALL Java_com_seldenix_geekbench_BenchmarkDriver_runAIBenchmark(JNIEnv *env, jobject thiz) {
  jobject options = options_of(env, thiz);
  int framework = option(env, options, "aiFramework", 0);
  int backend = option(env, options, "aiBackend", 0);
  if (!VALID(framework) || !VALID(backend)) return 0;
  char api[128];
  snprintf(api, sizeof api, "%s / %s", AI_FRAMEWORKS[framework], AI_BACKENDS[backend]);
  return run(env, thiz, TYPE_AI, AI_WORKLOADS, 2, backend == 1 ? 1 : cpu_count(), framework, api);
}

JNIEXPORT void JNICALL Java_com_seldenix_geekbench_BenchmarkDriver_cancel(JNIEnv *env, jobject thiz, jboolean cancelling) {
  driver_t *driver = (driver_t *)(intptr_t)field_long(env, thiz, "handle_");
  if (driver != NULL) driver->cancelled = 1;
}

JNIEXPORT void JNICALL Java_com_seldenix_geekbench_Document_release(JNIEnv *env, jobject thiz) {
  free(doc_of(env, thiz));
}

JNIEXPORT jstring JNICALL Java_com_seldenix_geekbench_Document_fileExtension(JNIEnv *env, jclass cls) {
  return (*env)->NewStringUTF(env, ".json");
}

JNIEXPORT jstring JNICALL Java_com_seldenix_geekbench_Document_suggestFilename(JNIEnv *env, jobject thiz) {
  doc_t *doc = doc_of(env, thiz);
  char date[32], name[64];
  format_date(doc->date, date, sizeof date, "%Y%m%d-%H%M%S");
  snprintf(name, sizeof name, "%s-result-%s.json", doc->type == TYPE_CPU ? "cpu" : doc->type == TYPE_COMPUTE ? "gpu" : "ai", date);
  return (*env)->NewStringUTF(env, name);
}

JNIEXPORT jstring JNICALL Java_com_seldenix_geekbench_Document_json(JNIEnv *env, jobject thiz) {
  sb_t sb = {doc_json(doc_of(env, thiz)), 0, 0};
  return sb_string(env, &sb);
}

JNIEXPORT jstring JNICALL Java_com_seldenix_geekbench_Document_html(JNIEnv *env, jobject thiz) {
  doc_t *doc = doc_of(env, thiz);
  sb_t sb = {0};
  char date[64];
  format_date(doc->date, date, sizeof date, "%Y-%m-%d %H:%M:%S UTC");
  pthread_mutex_lock(&lock_);
  sb_printf(&sb, "<!DOCTYPE html><html lang=\"%s\"><head><meta charset=\"utf-8\"><title>%s Result</title></head><body>",
            language_, type_name(doc->type));
  pthread_mutex_unlock(&lock_);
  sb_printf(&sb, "<h1>%s Benchmark Result</h1>", type_name(doc->type));
  if (doc->api[0]) sb_printf(&sb, "<p>%s</p>", doc->api);
  sb_printf(&sb, "<table><tr><th>Section</th><th>Single-Core</th><th>Multi-Core</th></tr>");
  for (int i = 0; i < doc->nsections; i++)
    sb_printf(&sb, "<tr><td>%s</td><td>%d</td><td>%d</td></tr>", doc->sections[i].name,
              doc->sections[i].score, doc->sections[i].mscore);
  sb_printf(&sb, "<tr><th>Score</th><th>%d</th><th>%d</th></tr></table><p>%s</p>", doc->score, doc->multicore, date);
  if (doc->url[0]) sb_printf(&sb, "<p><a href=\"%s\">%s</a></p>", doc->url, doc->url);
  sb_printf(&sb, "</body></html>");
  return sb_string(env, &sb);
}

JNIEXPORT jint JNICALL Java_com_seldenix_geekbench_Document_type(JNIEnv *env, jobject thiz) {
  return doc_of(env, thiz)->type;
}

JNIEXPORT jstring JNICALL Java_com_seldenix_geekbench_Document_uploadUrl(JNIEnv *env, jobject thiz) {
  return (*env)->NewStringUTF(env, doc_of(env, thiz)->url);
}

/* ------------------------------------------------------------------ history */

static const char *history_dir(JNIEnv *env, jobject thiz) {
  history_t *h = (history_t *)(intptr_t)field_long(env, thiz, "handle_");
  return h ? h->dir : "";
}

/* One history per directory, shared by every History object of that directory. */
JNIEXPORT jlong JNICALL Java_com_seldenix_geekbench_History_instance(JNIEnv *env, jclass cls, jstring path) {
  const char *dir = path ? (*env)->GetStringUTFChars(env, path, NULL) : "";
  pthread_mutex_lock(&lock_);
  history_t *h = histories_;
  while (h != NULL && strcmp(h->dir, dir) != 0) h = h->next;
  if (h == NULL) {
    h = calloc(1, sizeof(history_t));
    snprintf(h->dir, sizeof h->dir, "%s", dir);
    h->next = histories_;
    histories_ = h;
  }
  pthread_mutex_unlock(&lock_);
  if (path) (*env)->ReleaseStringUTFChars(env, path, dir);
  return (jlong)(intptr_t)h;
}

/* Ids of the records under dir; the caller frees the array. */
static int history_ids(const char *dir, int **ids) {
  int count = 0, cap = 16, id, n;
  *ids = malloc(sizeof(int) * cap);
  DIR *d = dir[0] ? opendir(dir) : NULL;
  if (d == NULL) return 0;
  struct dirent *e;
  while ((e = readdir(d)) != NULL) {
    n = 0;
    if (sscanf(e->d_name, "history-%d.txt%n", &id, &n) == 1 && n == (int)strlen(e->d_name)) {
      if (count == cap) *ids = realloc(*ids, sizeof(int) * (cap *= 2));
      (*ids)[count++] = id;
    }
  }
  closedir(d);
  return count;
}

JNIEXPORT jint JNICALL Java_com_seldenix_geekbench_History_save(JNIEnv *env, jobject thiz, jobject document) {
  const char *dir = history_dir(env, thiz);
  doc_t *doc = doc_of(env, document);
  if (doc == NULL || dir[0] == 0) return -1;
  pthread_mutex_lock(&lock_);
  int *ids, count = history_ids(dir, &ids), id = 0;
  for (int i = 0; i < count; i++)
    if (ids[i] > id) id = ids[i];
  free(ids);
  id++;
  if (doc_write(doc, dir, id) != 0) {
    id = -1;
  } else {
    doc->history_id = id;
    snprintf(doc->history_dir, sizeof doc->history_dir, "%s", dir);
  }
  pthread_mutex_unlock(&lock_);
  return id;
}

JNIEXPORT jlong JNICALL Java_com_seldenix_geekbench_History_load(JNIEnv *env, jobject thiz, jint id) {
  const char *dir = history_dir(env, thiz);
  if (dir[0] == 0 || id < 0) return 0;
  pthread_mutex_lock(&lock_);
  doc_t *doc = doc_read(dir, id);
  pthread_mutex_unlock(&lock_);
  return (jlong)(intptr_t)doc;
}

static int newest_first(const void *a, const void *b) {
  const doc_t *x = *(doc_t *const *)a, *y = *(doc_t *const *)b;
  if (x->date != y->date) return x->date < y->date ? 1 : -1;
  return y->history_id - x->history_id;
}

JNIEXPORT jobjectArray JNICALL Java_com_seldenix_geekbench_History_listDocuments(JNIEnv *env, jobject thiz, jint type) {
  const char *dir = history_dir(env, thiz);
  jclass cls = (*env)->FindClass(env, "com/seldenix/geekbench/HistoryDocument");
  if (cls == NULL) return NULL;
  pthread_mutex_lock(&lock_);
  int *ids, count = history_ids(dir, &ids), found = 0;
  doc_t **docs = malloc(sizeof(doc_t *) * (count ? count : 1));
  for (int i = 0; i < count; i++) {
    doc_t *doc = doc_read(dir, ids[i]);
    if (doc != NULL && doc->type == type) docs[found++] = doc;
    else free(doc);
  }
  pthread_mutex_unlock(&lock_);
  free(ids);
  qsort(docs, found, sizeof(doc_t *), newest_first);

  jobjectArray result = (*env)->NewObjectArray(env, found, cls, NULL);
  jmethodID init = (*env)->GetMethodID(env, cls, "<init>", "()V");
  jfieldID f_type = (*env)->GetFieldID(env, cls, "type", "I");
  jfieldID f_cpu = (*env)->GetFieldID(env, cls, "cpuScore", "I");
  jfieldID f_multi = (*env)->GetFieldID(env, cls, "cpuMulticoreScore", "I");
  jfieldID f_gpu = (*env)->GetFieldID(env, cls, "gpuScore", "I");
  jfieldID f_created = (*env)->GetFieldID(env, cls, "createdAt", "J");
  jfieldID f_id = (*env)->GetFieldID(env, cls, "identifier", "I");
  for (int i = 0; i < found; i++) {
    jobject item = (*env)->NewObject(env, cls, init);
    (*env)->SetIntField(env, item, f_type, docs[i]->type);
    (*env)->SetIntField(env, item, f_cpu, docs[i]->type == TYPE_COMPUTE ? 0 : docs[i]->score);
    (*env)->SetIntField(env, item, f_multi, docs[i]->type == TYPE_COMPUTE ? 0 : docs[i]->multicore);
    (*env)->SetIntField(env, item, f_gpu, docs[i]->type == TYPE_COMPUTE ? docs[i]->score : 0);
    (*env)->SetLongField(env, item, f_created, docs[i]->date);
    (*env)->SetIntField(env, item, f_id, docs[i]->history_id);
    (*env)->SetObjectArrayElement(env, result, i, item);
    (*env)->DeleteLocalRef(env, item);
    free(docs[i]);
  }
  free(docs);
  return result;
}

JNIEXPORT jboolean JNICALL Java_com_seldenix_geekbench_History_delete(JNIEnv *env, jobject thiz, jint id) {
  const char *dir = history_dir(env, thiz);
  char path[PATH_MAX + 32];
  if (dir[0] == 0) return JNI_FALSE;
  snprintf(path, sizeof path, "%s/history-%d.txt", dir, id);
  return unlink(path) == 0 ? JNI_TRUE : JNI_FALSE;
}

/* ------------------------------------------------------------------ browser */

static const char *browser_host(void) {
  const char *host = getenv("RESULT_BROWSER_HOST");
  return host && host[0] ? host : "localhost";
}

static const char *browser_port(void) {
  const char *port = getenv("RESULT_BROWSER_PORT");
  return port && port[0] ? port : "8765";
}

/* POSTs body to /upload and puts the answer's body (the result's URL) into url. */
static int http_post(const char *body, char *url, size_t url_size, char *error, size_t error_size) {
  const char *host = browser_host(), *port = browser_port();
  struct addrinfo hints = {0}, *addrs = NULL;
  hints.ai_socktype = SOCK_STREAM;
  int rc = getaddrinfo(host, port, &hints, &addrs);
  if (rc != 0) {
    snprintf(error, error_size, "Cannot resolve %s: %s", host, gai_strerror(rc));
    return -1;
  }
  int fd = -1;
  for (struct addrinfo *a = addrs; a != NULL && fd < 0; a = a->ai_next) {
    fd = socket(a->ai_family, a->ai_socktype, a->ai_protocol);
    if (fd >= 0 && connect(fd, a->ai_addr, a->ai_addrlen) != 0) {
      rc = errno;
      close(fd);
      fd = -1;
    }
  }
  freeaddrinfo(addrs);
  if (fd < 0) {
    snprintf(error, error_size, "Cannot connect to %s:%s: %s", host, port, strerror(rc));
    return -1;
  }
  struct timeval timeout = {30, 0};
  setsockopt(fd, SOL_SOCKET, SO_RCVTIMEO, &timeout, sizeof timeout);
  setsockopt(fd, SOL_SOCKET, SO_SNDTIMEO, &timeout, sizeof timeout);

  sb_t request = {0};
  sb_printf(&request, "POST /upload HTTP/1.1\r\nHost: %s:%s\r\nContent-Type: application/json\r\n"
            "Content-Length: %zu\r\nConnection: close\r\n\r\n%s", host, port, strlen(body), body);
  size_t sent = 0;
  while (sent < request.len) {
    ssize_t n = send(fd, request.p + sent, request.len - sent, MSG_NOSIGNAL);
    if (n <= 0) break;
    sent += n;
  }
  free(request.p);
  sb_t response = {0};
  char buf[4096];
  ssize_t n;
  while ((n = recv(fd, buf, sizeof buf - 1, 0)) > 0) {
    buf[n] = 0;
    sb_printf(&response, "%s", buf);
  }
  close(fd);

  int status = 0;
  char *content = response.p ? strstr(response.p, "\r\n\r\n") : NULL;
  if (response.p == NULL || sscanf(response.p, "HTTP/%*s %d", &status) != 1 || content == NULL) {
    snprintf(error, error_size, "No answer from %s:%s", host, port);
    free(response.p);
    return -1;
  }
  content += 4;
  content[strcspn(content, "\r\n")] = 0;
  if (status != 200 || content[0] == 0) {
    snprintf(error, error_size, "The result browser answered HTTP %d", status);
    free(response.p);
    return -1;
  }
  snprintf(url, url_size, "%s", content);
  free(response.p);
  return 0;
}

/* The URL is kept in the document and, for a saved one, in its history record. */
static int doc_upload(doc_t *doc, char *error, size_t error_size) {
  char *json = doc_json(doc), url[sizeof doc->url];
  int rc = http_post(json, url, sizeof url, error, error_size);
  free(json);
  if (rc != 0) return -1;
  pthread_mutex_lock(&lock_);
  snprintf(doc->url, sizeof doc->url, "%s", url);
  if (doc->history_id >= 0) doc_write(doc, doc->history_dir, doc->history_id);
  pthread_mutex_unlock(&lock_);
  return 0;
}

JNIEXPORT jlong JNICALL Java_com_seldenix_geekbench_Browser_create(JNIEnv *env, jobject thiz) {
  return (jlong)(intptr_t)calloc(1, sizeof(browser_t));
}

JNIEXPORT jstring JNICALL Java_com_seldenix_geekbench_Browser_defaultHostname(JNIEnv *env, jclass cls) {
  return (*env)->NewStringUTF(env, browser_host());
}

JNIEXPORT jstring JNICALL Java_com_seldenix_geekbench_Browser_error(JNIEnv *env, jobject thiz) {
  browser_t *browser = (browser_t *)(intptr_t)field_long(env, thiz, "handle_");
  return (*env)->NewStringUTF(env, browser ? browser->error : "");
}

JNIEXPORT jboolean JNICALL Java_com_seldenix_geekbench_Browser_upload(JNIEnv *env, jobject thiz, jobject document) {
  browser_t *browser = (browser_t *)(intptr_t)field_long(env, thiz, "handle_");
  doc_t *doc = doc_of(env, document);
  if (browser == NULL) return JNI_FALSE;
  if (doc == NULL) {
    snprintf(browser->error, sizeof browser->error, "No document to upload");
    return JNI_FALSE;
  }
  if (doc_upload(doc, browser->error, sizeof browser->error) != 0) return JNI_FALSE;
  browser->error[0] = 0;
  return JNI_TRUE;
}

/* ------------------------------------------------------------------ battery */

/* Keeps GlobalBatteryStatus.level() for the battery levels that each result records. */
JNIEXPORT void JNICALL Java_com_seldenix_geekbench_GlobalBatteryStatus_initialize(JNIEnv *env, jclass cls) {
  if (battery_class_ == NULL) battery_class_ = (*env)->NewGlobalRef(env, cls);
  battery_level_ = (*env)->GetStaticMethodID(env, battery_class_, "level", "()I");
}
