/*
 * Native core of the candidate pipeline (YanshuoKbCore): splits typed letters into pinyin
 * segments, lists alternative segmentations, evaluates candidates against the typed segments and
 * orders the candidate rows.
 */
#include <jni.h>
#include <stdlib.h>
#include <string.h>

#define MAX_INPUT 64
#define MAX_SEGMENTS 64

typedef struct {
    char **items;
    int count;
} StringList;

static StringList read_strings(JNIEnv *env, jobjectArray array) {
    StringList list = {NULL, 0};
    if (array == NULL) return list;
    list.count = (*env)->GetArrayLength(env, array);
    list.items = calloc(list.count > 0 ? list.count : 1, sizeof(char *));
    for (int i = 0; i < list.count; i++) {
        jstring s = (jstring)(*env)->GetObjectArrayElement(env, array, i);
        const char *utf = s ? (*env)->GetStringUTFChars(env, s, NULL) : NULL;
        list.items[i] = strdup(utf ? utf : "");
        if (utf) (*env)->ReleaseStringUTFChars(env, s, utf);
        if (s) (*env)->DeleteLocalRef(env, s);
    }
    return list;
}

static void free_strings(StringList *list) {
    for (int i = 0; i < list->count; i++) free(list->items[i]);
    free(list->items);
    list->items = NULL;
    list->count = 0;
}

static char *read_string(JNIEnv *env, jstring s) {
    if (s == NULL) return strdup("");
    const char *utf = (*env)->GetStringUTFChars(env, s, NULL);
    char *copy = strdup(utf ? utf : "");
    if (utf) (*env)->ReleaseStringUTFChars(env, s, utf);
    return copy;
}

static int list_contains(const StringList *list, const char *text, size_t len) {
    for (int i = 0; i < list->count; i++) {
        if (strlen(list->items[i]) == len && strncmp(list->items[i], text, len) == 0) return 1;
    }
    return 0;
}

static jobjectArray to_java_strings(JNIEnv *env, char **items, int count) {
    jclass stringClass = (*env)->FindClass(env, "java/lang/String");
    jobjectArray out = (*env)->NewObjectArray(env, count, stringClass, NULL);
    for (int i = 0; i < count; i++) {
        jstring s = (*env)->NewStringUTF(env, items[i]);
        (*env)->SetObjectArrayElement(env, out, i, s);
        (*env)->DeleteLocalRef(env, s);
    }
    return out;
}

/* A full syllable: longer than one letter and not a bare zh/ch/sh initial. */
static int is_full_segment(const char *s) {
    size_t len = strlen(s);
    if (len <= 1) return 0;
    return !(len == 2 && s[1] == 'h' && (s[0] == 'z' || s[0] == 'c' || s[0] == 's'));
}

/*
 * Splits the input with the fewest cost: a syllable from the table costs 1, a multi-letter
 * initial (zh, ch, sh) or a single-letter initial (the single initials and the fuzzy initials)
 * costs 2, any other letter 3. Ties keep the longer first piece, so "xian" stays one syllable.
 */
static int split_input(const char *input, const StringList *syllables, const StringList *multi,
                       const StringList *single, const StringList *fuzzy, char out[][MAX_INPUT + 1]) {
    int n = (int)strlen(input);
    if (n == 0 || n > MAX_INPUT) return 0;
    int cost[MAX_INPUT + 1];
    int step[MAX_INPUT + 1];
    cost[n] = 0;
    step[n] = 0;
    for (int i = n - 1; i >= 0; i--) {
        cost[i] = 1 << 28;
        step[i] = 1;
        for (int len = n - i; len >= 1; len--) {
            int piece;
            if (list_contains(syllables, input + i, len)) piece = 1;
            else if (list_contains(multi, input + i, len)) piece = 2;
            else if (len == 1 && (list_contains(single, input + i, 1) || list_contains(fuzzy, input + i, 1))) piece = 2;
            else if (len == 1) piece = 3;
            else continue;
            if (piece + cost[i + len] < cost[i]) {
                cost[i] = piece + cost[i + len];
                step[i] = len;
            }
        }
    }
    int count = 0;
    for (int i = 0; i < n && count < MAX_SEGMENTS; i += step[i]) {
        memcpy(out[count], input + i, step[i]);
        out[count][step[i]] = 0;
        count++;
    }
    return count;
}

JNIEXPORT jobjectArray JNICALL Java_uts_sdk_modules_yanshuoUtsInputmethod_YanshuoKbCore_nativeSplit(
    JNIEnv *env, jclass cls, jstring jinput, jobjectArray jsyllables, jobjectArray jmulti,
    jobjectArray jsingle, jobjectArray jfuzzy) {
    char *input = read_string(env, jinput);
    StringList syllables = read_strings(env, jsyllables);
    StringList multi = read_strings(env, jmulti);
    StringList single = read_strings(env, jsingle);
    StringList fuzzy = read_strings(env, jfuzzy);
    char (*segments)[MAX_INPUT + 1] = malloc(sizeof(char[MAX_SEGMENTS][MAX_INPUT + 1]));
    int count = split_input(input, &syllables, &multi, &single, &fuzzy, segments);
    char *items[MAX_SEGMENTS];
    for (int i = 0; i < count; i++) items[i] = segments[i];
    jobjectArray out = to_java_strings(env, items, count);
    free(segments);
    free_strings(&syllables);
    free_strings(&multi);
    free_strings(&single);
    free_strings(&fuzzy);
    free(input);
    return out;
}

typedef struct {
    int count;
    int initials;
    int cuts[MAX_SEGMENTS + 1];
} Plan;

typedef struct {
    Plan *plans;
    int count;
    int capacity;
    int visits;
} PlanList;

/* Every way to cut the input into syllables and single-letter initials, up to a visit budget. */
static void collect_plans(const char *input, int n, int pos, Plan *current, const StringList *syllables, PlanList *list) {
    if (list->visits++ > 20000 || current->count >= MAX_SEGMENTS) return;
    if (pos == n) {
        if (list->count == list->capacity) {
            list->capacity = list->capacity ? list->capacity * 2 : 16;
            list->plans = realloc(list->plans, list->capacity * sizeof(Plan));
        }
        list->plans[list->count++] = *current;
        return;
    }
    for (int len = n - pos; len >= 1; len--) {
        int syllable = list_contains(syllables, input + pos, len);
        if (!syllable && len > 1) continue;
        current->cuts[++current->count] = pos + len;
        current->initials += syllable ? 0 : 1;
        collect_plans(input, n, pos + len, current, syllables, list);
        current->initials -= syllable ? 0 : 1;
        current->count--;
    }
}

/* Fewer initials first, then fewer segments; equal plans keep their search order. */
static int compare_plans(const void *a, const void *b) {
    const Plan *pa = a, *pb = b;
    if (pa->initials != pb->initials) return pa->initials - pb->initials;
    if (pa->count != pb->count) return pa->count - pb->count;
    return 0;
}

JNIEXPORT jobjectArray JNICALL Java_uts_sdk_modules_yanshuoUtsInputmethod_YanshuoKbCore_nativeSegmentPlans(
    JNIEnv *env, jclass cls, jstring jinput, jobjectArray jsyllables, jint maxResults) {
    char *input = read_string(env, jinput);
    StringList syllables = read_strings(env, jsyllables);
    int n = (int)strlen(input);
    PlanList list = {NULL, 0, 0, 0};
    if (n > 0 && n <= MAX_INPUT && maxResults > 0) {
        Plan current;
        memset(&current, 0, sizeof(current));
        collect_plans(input, n, 0, &current, &syllables, &list);
        /* Insertion sort keeps equal plans in their search order. */
        for (int i = 1; i < list.count; i++) {
            Plan key = list.plans[i];
            int j = i - 1;
            while (j >= 0 && compare_plans(&list.plans[j], &key) > 0) {
                list.plans[j + 1] = list.plans[j];
                j--;
            }
            list.plans[j + 1] = key;
        }
    }
    int count = list.count < maxResults ? list.count : (maxResults > 0 ? maxResults : 0);
    jclass arrayClass = (*env)->FindClass(env, "[Ljava/lang/String;");
    jobjectArray out = (*env)->NewObjectArray(env, count, arrayClass, NULL);
    for (int p = 0; p < count; p++) {
        Plan *plan = &list.plans[p];
        char pieces[MAX_SEGMENTS][MAX_INPUT + 1];
        char *items[MAX_SEGMENTS];
        for (int i = 0; i < plan->count; i++) {
            int start = plan->cuts[i], end = plan->cuts[i + 1];
            memcpy(pieces[i], input + start, end - start);
            pieces[i][end - start] = 0;
            items[i] = pieces[i];
        }
        jobjectArray inner = to_java_strings(env, items, plan->count);
        (*env)->SetObjectArrayElement(env, out, p, inner);
        (*env)->DeleteLocalRef(env, inner);
    }
    free(list.plans);
    free_strings(&syllables);
    free(input);
    return out;
}

typedef struct {
    int ok;
    int priority;
    char matched[MAX_INPUT * 2 + 1];
    const char *source;
} Evaluation;

static int is_syllable_prefix(const StringList *syllables, const char *text) {
    size_t len = strlen(text);
    for (int i = 0; i < syllables->count; i++) {
        if (strlen(syllables->items[i]) > len && strncmp(syllables->items[i], text, len) == 0) return 1;
    }
    return 0;
}

/*
 * Matches a candidate's syllables ("ni hao") against the typed segments. A full segment needs the
 * same syllable, except that the last typed segment may be the start of a longer syllable; an
 * initial needs a syllable that starts with it, whose first letter also agrees with the simple
 * pinyin. A word as long as the typed segments covers the whole input at the base priority; a
 * shorter word covers the leading segments it matches, five points lower per segment left over.
 * A word longer than the typed segments does not match.
 */
static Evaluation evaluate(int wordLength, const char *pinyin, const StringList *segments, const char *simple,
                           const jint *fullIndexes, int fullCount, const char *input, int basePriority,
                           const StringList *syllables) {
    Evaluation result;
    memset(&result, 0, sizeof(result));
    result.priority = basePriority;
    result.source = "";
    char tokens[MAX_SEGMENTS][MAX_INPUT + 1];
    int tokenCount = 0;
    const char *p = pinyin;
    while (*p && tokenCount < MAX_SEGMENTS) {
        while (*p == ' ') p++;
        if (!*p) break;
        int len = 0;
        while (p[len] && p[len] != ' ') len++;
        if (len > MAX_INPUT) return result;
        memcpy(tokens[tokenCount], p, len);
        tokens[tokenCount][len] = 0;
        tokenCount++;
        p += len;
    }
    int length = wordLength > 0 ? wordLength : tokenCount;
    if (tokenCount == 0 || tokenCount != length || segments->count == 0 || length > segments->count) return result;
    int fullMatched = 0;
    size_t matchedLen = 0;
    for (int i = 0; i < length; i++) {
        const char *segment = segments->items[i];
        const char *token = tokens[i];
        int full = is_full_segment(segment);
        for (int f = 0; f < fullCount; f++) {
            if (fullIndexes[f] == i) full = 1;
        }
        size_t segLen = strlen(segment);
        if ((int)strlen(simple) > i && token[0] != simple[i]) return result;
        if (full) {
            int exact = strcmp(segment, token) == 0;
            int lastPartial = i == segments->count - 1 && strncmp(token, segment, segLen) == 0 &&
                              is_syllable_prefix(syllables, segment);
            if (!exact && !lastPartial) return result;
            fullMatched++;
        } else if (strncmp(token, segment, segLen) != 0) {
            return result;
        }
        if (matchedLen + segLen >= sizeof(result.matched)) return result;
        memcpy(result.matched + matchedLen, segment, segLen);
        matchedLen += segLen;
    }
    result.matched[matchedLen] = 0;
    result.ok = 1;
    if (length == segments->count) {
        result.source = fullMatched == length ? "full_pinyin" : (fullMatched == 0 ? "simple_pinyin" : "mixed_pinyin");
    } else {
        result.priority = basePriority - 5 * (segments->count - length);
        result.source = "partial_prefix";
    }
    return result;
}

JNIEXPORT jstring JNICALL Java_uts_sdk_modules_yanshuoUtsInputmethod_YanshuoKbCore_nativeEvaluate(
    JNIEnv *env, jclass cls, jstring jword, jstring jpinyin, jobjectArray jsegments, jstring jsimple,
    jintArray jfullIndexes, jobjectArray jfullSegments, jstring jinput, jint basePriority, jobjectArray jsyllables) {
    char *pinyin = read_string(env, jpinyin);
    char *simple = read_string(env, jsimple);
    char *input = read_string(env, jinput);
    StringList segments = read_strings(env, jsegments);
    StringList syllables = read_strings(env, jsyllables);
    jsize fullCount = jfullIndexes ? (*env)->GetArrayLength(env, jfullIndexes) : 0;
    jint *fullIndexes = jfullIndexes ? (*env)->GetIntArrayElements(env, jfullIndexes, NULL) : NULL;
    int wordLength = jword ? (*env)->GetStringLength(env, jword) : 0;
    Evaluation e = evaluate(wordLength, pinyin, &segments, simple, fullIndexes, fullCount, input, basePriority, &syllables);
    char json[MAX_INPUT * 4 + 128];
    if (e.ok) {
        snprintf(json, sizeof(json), "{\"\":true,\"priority\":%d,\"matchedInput\":\"%s\",\"matchSource\":\"%s\"}",
                 e.priority, e.matched, e.source);
    } else {
        snprintf(json, sizeof(json), "{\"\":false}");
    }
    if (fullIndexes) (*env)->ReleaseIntArrayElements(env, jfullIndexes, fullIndexes, JNI_ABORT);
    free_strings(&segments);
    free_strings(&syllables);
    free(pinyin);
    free(simple);
    free(input);
    return (*env)->NewStringUTF(env, json);
}

JNIEXPORT jbooleanArray JNICALL Java_uts_sdk_modules_yanshuoUtsInputmethod_YanshuoKbCore_nativeEvaluateBatch(
    JNIEnv *env, jclass cls, jintArray jwordLengths, jobjectArray jpinyins, jobjectArray jsegments, jstring jsimple,
    jintArray jfullIndexes, jobjectArray jfullSegments, jstring jinput, jint basePriority, jobjectArray jsyllables,
    jintArray outPriorities, jobjectArray outMatchedInputs, jobjectArray outMatchSources) {
    jsize count = (*env)->GetArrayLength(env, jwordLengths);
    char *simple = read_string(env, jsimple);
    char *input = read_string(env, jinput);
    StringList pinyins = read_strings(env, jpinyins);
    StringList segments = read_strings(env, jsegments);
    StringList syllables = read_strings(env, jsyllables);
    jint *lengths = (*env)->GetIntArrayElements(env, jwordLengths, NULL);
    jsize fullCount = jfullIndexes ? (*env)->GetArrayLength(env, jfullIndexes) : 0;
    jint *fullIndexes = jfullIndexes ? (*env)->GetIntArrayElements(env, jfullIndexes, NULL) : NULL;
    jbooleanArray ok = (*env)->NewBooleanArray(env, count);
    jboolean *okValues = calloc(count > 0 ? count : 1, sizeof(jboolean));
    jint *priorities = calloc(count > 0 ? count : 1, sizeof(jint));
    for (jsize i = 0; i < count && i < pinyins.count; i++) {
        Evaluation e = evaluate(lengths[i], pinyins.items[i], &segments, simple, fullIndexes, fullCount, input, basePriority, &syllables);
        okValues[i] = e.ok ? JNI_TRUE : JNI_FALSE;
        priorities[i] = e.ok ? e.priority : basePriority;
        jstring matched = (*env)->NewStringUTF(env, e.ok ? e.matched : "");
        jstring source = (*env)->NewStringUTF(env, e.source);
        (*env)->SetObjectArrayElement(env, outMatchedInputs, i, matched);
        (*env)->SetObjectArrayElement(env, outMatchSources, i, source);
        (*env)->DeleteLocalRef(env, matched);
        (*env)->DeleteLocalRef(env, source);
    }
    (*env)->SetBooleanArrayRegion(env, ok, 0, count, okValues);
    (*env)->SetIntArrayRegion(env, outPriorities, 0, count, priorities);
    free(okValues);
    free(priorities);
    (*env)->ReleaseIntArrayElements(env, jwordLengths, lengths, JNI_ABORT);
    if (fullIndexes) (*env)->ReleaseIntArrayElements(env, jfullIndexes, fullIndexes, JNI_ABORT);
    free_strings(&pinyins);
    free_strings(&segments);
    free_strings(&syllables);
    free(simple);
    free(input);
    return ok;
}

typedef struct {
    int index;
    int wordLength;
    int matchedLength;
    int covers;
    int freq;
    int priority;
} SortRow;

/*
 * Rows that cover the whole input come first; then higher priority, longer matched input, longer
 * word and higher frequency; equal rows keep their order.
 */
static int compare_rows(const void *a, const void *b) {
    const SortRow *x = a, *y = b;
    if (x->covers != y->covers) return y->covers - x->covers;
    if (x->priority != y->priority) return y->priority - x->priority;
    if (x->matchedLength != y->matchedLength) return y->matchedLength - x->matchedLength;
    if (x->wordLength != y->wordLength) return y->wordLength - x->wordLength;
    if (x->freq != y->freq) return y->freq > x->freq ? 1 : -1;
    return x->index - y->index;
}

JNIEXPORT jintArray JNICALL Java_uts_sdk_modules_yanshuoUtsInputmethod_YanshuoKbCore_nativeSort(
    JNIEnv *env, jclass cls, jintArray jwordLengths, jobjectArray jmatchedInputs, jintArray jfreqs,
    jintArray jpriorities, jstring jinput) {
    jsize count = (*env)->GetArrayLength(env, jwordLengths);
    char *input = read_string(env, jinput);
    size_t inputLen = strlen(input);
    StringList matched = read_strings(env, jmatchedInputs);
    jint *lengths = (*env)->GetIntArrayElements(env, jwordLengths, NULL);
    jint *freqs = (*env)->GetIntArrayElements(env, jfreqs, NULL);
    jint *priorities = (*env)->GetIntArrayElements(env, jpriorities, NULL);
    SortRow *rows = calloc(count > 0 ? count : 1, sizeof(SortRow));
    for (jsize i = 0; i < count; i++) {
        size_t len = i < matched.count ? strlen(matched.items[i]) : 0;
        rows[i].index = i;
        rows[i].wordLength = lengths[i];
        rows[i].matchedLength = (int)len;
        rows[i].covers = inputLen > 0 && len >= inputLen;
        rows[i].freq = freqs[i];
        rows[i].priority = priorities[i];
    }
    qsort(rows, count, sizeof(SortRow), compare_rows);
    jint *order = calloc(count > 0 ? count : 1, sizeof(jint));
    for (jsize i = 0; i < count; i++) order[i] = rows[i].index;
    jintArray out = (*env)->NewIntArray(env, count);
    (*env)->SetIntArrayRegion(env, out, 0, count, order);
    free(order);
    free(rows);
    (*env)->ReleaseIntArrayElements(env, jwordLengths, lengths, JNI_ABORT);
    (*env)->ReleaseIntArrayElements(env, jfreqs, freqs, JNI_ABORT);
    (*env)->ReleaseIntArrayElements(env, jpriorities, priorities, JNI_ABORT);
    free_strings(&matched);
    free(input);
    return out;
}
