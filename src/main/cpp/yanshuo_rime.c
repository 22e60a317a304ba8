/*
 * JNI glue between YanshuoRimeJni and librime: one T9 session (schema aires_t9) and one full
 * pinyin session (schema aires_pinyin), answering the JSON that YanshuoRimeCandidateEngine reads.
 */
#include <jni.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <rime_api.h>

#define T9_SCHEMA "aires_t9"
#define PINYIN_SCHEMA "aires_pinyin"

static pthread_mutex_t rime_lock = PTHREAD_MUTEX_INITIALIZER;
static RimeApi *rime = NULL;
static int setup_done = 0;
static int initialized = 0;
static RimeSessionId t9_session = 0;
static RimeSessionId pinyin_session = 0;
static char shared_dir[4096];
static char user_dir[4096];

typedef struct {
    char *data;
    size_t length;
    size_t capacity;
} Buffer;

static void append(Buffer *b, const char *text) {
    size_t n = strlen(text);
    if (b->length + n + 1 > b->capacity) {
        b->capacity = (b->length + n + 1) * 2;
        b->data = realloc(b->data, b->capacity);
    }
    memcpy(b->data + b->length, text, n + 1);
    b->length += n;
}

static void append_json_string(Buffer *b, const char *text) {
    append(b, "\"");
    char escaped[8];
    for (const unsigned char *p = (const unsigned char *)(text ? text : ""); *p; p++) {
        if (*p == '"' || *p == '\\') {
            snprintf(escaped, sizeof(escaped), "\\%c", *p);
        } else if (*p < 0x20) {
            snprintf(escaped, sizeof(escaped), "\\u%04x", *p);
        } else {
            escaped[0] = (char)*p;
            escaped[1] = 0;
        }
        append(b, escaped);
    }
    append(b, "\"");
}

static jstring reply(JNIEnv *env, Buffer *b) {
    jstring out = (*env)->NewStringUTF(env, b->data ? b->data : "{}");
    free(b->data);
    return out;
}

static jstring simple_reply(JNIEnv *env, int ok, const char *error) {
    Buffer b = {0};
    append(&b, ok ? "{\"ok\":true" : "{\"ok\":false");
    if (error) {
        append(&b, ",\"error\":");
        append_json_string(&b, error);
    }
    append(&b, "}");
    return reply(env, &b);
}

static RimeSessionId open_session(const char *schema) {
    RimeSessionId session = rime->create_session();
    if (session && !rime->select_schema(session, schema)) {
        rime->destroy_session(session);
        return 0;
    }
    return session;
}

static void shutdown_locked(void) {
    if (!initialized) return;
    if (t9_session) rime->destroy_session(t9_session);
    if (pinyin_session) rime->destroy_session(pinyin_session);
    t9_session = pinyin_session = 0;
    rime->finalize();
    initialized = 0;
}

JNIEXPORT jboolean JNICALL Java_uts_sdk_modules_yanshuoUtsInputmethod_YanshuoRimeJni_nativeIsLoaded(JNIEnv *env, jclass cls) {
    pthread_mutex_lock(&rime_lock);
    if (rime == NULL) rime = rime_get_api();
    jboolean ok = rime != NULL && rime->initialize != NULL;
    pthread_mutex_unlock(&rime_lock);
    return ok;
}

JNIEXPORT jboolean JNICALL Java_uts_sdk_modules_yanshuoUtsInputmethod_YanshuoRimeJni_nativePinyinAvailable(JNIEnv *env, jclass cls) {
    pthread_mutex_lock(&rime_lock);
    jboolean ok = initialized && pinyin_session != 0;
    pthread_mutex_unlock(&rime_lock);
    return ok;
}

/* Starts Rime over the shared data (schemas and their build/ output) and the user dir. */
JNIEXPORT jstring JNICALL Java_uts_sdk_modules_yanshuoUtsInputmethod_YanshuoRimeJni_nativePrepare(
    JNIEnv *env, jclass cls, jstring jshared, jstring juser) {
    const char *shared = (*env)->GetStringUTFChars(env, jshared, NULL);
    const char *user = (*env)->GetStringUTFChars(env, juser, NULL);
    pthread_mutex_lock(&rime_lock);
    shutdown_locked();
    snprintf(shared_dir, sizeof(shared_dir), "%s", shared);
    snprintf(user_dir, sizeof(user_dir), "%s", user);
    (*env)->ReleaseStringUTFChars(env, jshared, shared);
    (*env)->ReleaseStringUTFChars(env, juser, user);
    RIME_STRUCT(RimeTraits, traits);
    traits.shared_data_dir = shared_dir;
    traits.user_data_dir = user_dir;
    traits.distribution_name = "Yanshuo";
    traits.distribution_code_name = "yanshuo";
    traits.distribution_version = "1";
    traits.app_name = "rime.yanshuo";
    traits.min_log_level = 2;
    if (!setup_done) {
        rime->setup(&traits);
        setup_done = 1;
    }
    rime->initialize(&traits);
    initialized = 1;
    t9_session = open_session(T9_SCHEMA);
    pinyin_session = open_session(PINYIN_SCHEMA);
    jstring out;
    if (!t9_session) {
        shutdown_locked();
        out = simple_reply(env, 0, "rime_t9_schema_unavailable");
    } else {
        Buffer b = {0};
        append(&b, "{\"ok\":true,\"engine\":\"rime_t9\",\"pinyinAvailable\":");
        append(&b, pinyin_session ? "true}" : "false}");
        out = reply(env, &b);
    }
    pthread_mutex_unlock(&rime_lock);
    return out;
}

static jstring query_session(JNIEnv *env, RimeSessionId session, jstring jinput, jint limit, const char *engine) {
    if (!initialized || !session) return simple_reply(env, 0, "rime_session_unavailable");
    const char *input = (*env)->GetStringUTFChars(env, jinput, NULL);
    rime->clear_composition(session);
    Bool accepted = rime->simulate_key_sequence(session, input);
    (*env)->ReleaseStringUTFChars(env, jinput, input);
    Buffer b = {0};
    append(&b, "{\"ok\":");
    append(&b, accepted ? "true" : "false");
    append(&b, ",\"engine\":");
    append_json_string(&b, engine);
    /* The full pinyin session answers whether its schema is there to use. */
    if (session == pinyin_session) append(&b, ",\"available\":true");
    append(&b, ",\"candidates\":[");
    RimeCandidateListIterator iterator = {0};
    int count = 0;
    if (accepted && rime->candidate_list_begin(session, &iterator)) {
        while (count < limit && rime->candidate_list_next(&iterator)) {
            if (count > 0) append(&b, ",");
            append(&b, "{\"word\":");
            append_json_string(&b, iterator.candidate.text);
            append(&b, ",\"pinyin\":");
            append_json_string(&b, iterator.candidate.comment);
            append(&b, "}");
            count++;
        }
        rime->candidate_list_end(&iterator);
    }
    append(&b, "]");
    if (!accepted) append(&b, ",\"error\":\"rime_input_rejected\"");
    append(&b, "}");
    rime->clear_composition(session);
    return reply(env, &b);
}

JNIEXPORT jstring JNICALL Java_uts_sdk_modules_yanshuoUtsInputmethod_YanshuoRimeJni_nativeQuery(
    JNIEnv *env, jclass cls, jstring jinput, jint limit) {
    pthread_mutex_lock(&rime_lock);
    jstring out = query_session(env, t9_session, jinput, limit, "rime_t9");
    pthread_mutex_unlock(&rime_lock);
    return out;
}

JNIEXPORT jstring JNICALL Java_uts_sdk_modules_yanshuoUtsInputmethod_YanshuoRimeJni_nativeQueryPinyin(
    JNIEnv *env, jclass cls, jstring jinput, jint limit) {
    pthread_mutex_lock(&rime_lock);
    jstring out = query_session(env, pinyin_session, jinput, limit, "rime_pinyin");
    pthread_mutex_unlock(&rime_lock);
    return out;
}

JNIEXPORT jstring JNICALL Java_uts_sdk_modules_yanshuoUtsInputmethod_YanshuoRimeJni_nativeRecreateSession(
    JNIEnv *env, jclass cls, jboolean pinyin) {
    pthread_mutex_lock(&rime_lock);
    jstring out;
    if (!initialized) {
        out = simple_reply(env, 0, "rime_not_initialized");
    } else {
        RimeSessionId *session = pinyin ? &pinyin_session : &t9_session;
        if (*session) rime->destroy_session(*session);
        *session = open_session(pinyin ? PINYIN_SCHEMA : T9_SCHEMA);
        out = simple_reply(env, *session != 0, *session ? NULL : "rime_session_recreate_failed");
    }
    pthread_mutex_unlock(&rime_lock);
    return out;
}

JNIEXPORT jstring JNICALL Java_uts_sdk_modules_yanshuoUtsInputmethod_YanshuoRimeJni_nativeReset(JNIEnv *env, jclass cls) {
    pthread_mutex_lock(&rime_lock);
    if (t9_session) rime->clear_composition(t9_session);
    if (pinyin_session) rime->clear_composition(pinyin_session);
    jstring out = simple_reply(env, initialized, initialized ? NULL : "rime_not_initialized");
    pthread_mutex_unlock(&rime_lock);
    return out;
}

JNIEXPORT jstring JNICALL Java_uts_sdk_modules_yanshuoUtsInputmethod_YanshuoRimeJni_nativeInvalidate(JNIEnv *env, jclass cls) {
    pthread_mutex_lock(&rime_lock);
    shutdown_locked();
    jstring out = simple_reply(env, 1, NULL);
    pthread_mutex_unlock(&rime_lock);
    return out;
}
