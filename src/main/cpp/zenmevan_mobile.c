/*
 * zenmevan_mobile: the JNI side of dev.zenmevan.capture.SpzNative.
 * Reads SPZ version 4 files (32-byte header, table of contents, one zstd frame per stream:
 * positions, alphas, colors, scales, rotations, SH) and decodes splats in ranges into the
 * float layouts the viewer reads. hasVulkan11 asks the Vulkan loader, when there is one.
 */
#include <jni.h>
#include <dlfcn.h>
#include <math.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <zstd.h>

typedef struct {
    int count, degree, fractionalBits;
    uint8_t *streams[6]; /* positions, alphas, colors, scales, rotations, sh (NULL at degree 0) */
} Spz;

static const int SH_DIM[5] = {0, 3, 8, 15, 24};

static uint32_t u32(const uint8_t *p) { return p[0] | p[1] << 8 | p[2] << 16 | (uint32_t)p[3] << 24; }
static uint64_t u64(const uint8_t *p) { return u32(p) | (uint64_t)u32(p + 4) << 32; }

static void freeSpz(Spz *spz) {
    for (int i = 0; i < 6; i++) free(spz->streams[i]);
    free(spz);
}

/* Returns NULL on success, else what is wrong with the file. */
static const char *parse(const uint8_t *data, size_t size, Spz *spz) {
    if (size < 32 || u32(data) != 0x5053474e) return "Not an SPZ v4 file (bad magic)";
    if (u32(data + 4) != 4) return "Not an SPZ v4 file (unsupported version)";
    spz->count = (int)u32(data + 8);
    spz->degree = data[12];
    spz->fractionalBits = data[13];
    int streams = data[15];
    uint64_t toc = u32(data + 16);
    if (spz->count < 0 || spz->degree > 4) return "Corrupt SPZ header";
    int needed = spz->degree > 0 ? 6 : 5;
    if (streams < needed || toc + 16 * (uint64_t)streams > size) return "Corrupt SPZ table of contents";
    uint64_t n = (uint64_t)spz->count;
    uint64_t expect[6] = {n * 9, n, n * 3, n * 3, n * 4, n * 3 * SH_DIM[spz->degree]};
    uint64_t at = toc + 16 * (uint64_t)streams;
    for (int i = 0; i < streams; i++) {
        uint64_t packed = u64(data + toc + 16 * i), unpacked = u64(data + toc + 16 * i + 8);
        if (packed > size || at + packed > size) return "Truncated SPZ stream";
        if (i < needed) {
            if (unpacked != expect[i]) return "SPZ stream size does not match the splat count";
            spz->streams[i] = malloc(unpacked ? unpacked : 1);
            if (!spz->streams[i]) return "Out of memory";
            size_t got = ZSTD_decompress(spz->streams[i], unpacked, data + at, packed);
            if (ZSTD_isError(got) || got != unpacked) return "Corrupt zstd stream in SPZ file";
        }
        at += packed;
    }
    return NULL;
}

static void throwIo(JNIEnv *env, const char *message) {
    jclass type = (*env)->FindClass(env, "java/io/IOException");
    if (type) (*env)->ThrowNew(env, type, message);
}

JNIEXPORT jlong JNICALL Java_dev_zenmevan_capture_SpzNative_openSpz(JNIEnv *env, jobject thiz, jstring path) {
    const char *name = (*env)->GetStringUTFChars(env, path, NULL);
    if (!name) return 0;
    FILE *file = fopen(name, "rb");
    (*env)->ReleaseStringUTFChars(env, path, name);
    if (!file) { throwIo(env, "Cannot open the SPZ file"); return 0; }
    uint8_t *data = NULL;
    size_t size = 0, got;
    uint8_t chunk[65536];
    while ((got = fread(chunk, 1, sizeof chunk, file)) > 0) {
        uint8_t *grown = realloc(data, size + got);
        if (!grown) { free(data); fclose(file); throwIo(env, "Out of memory"); return 0; }
        data = grown;
        memcpy(data + size, chunk, got);
        size += got;
    }
    fclose(file);
    Spz *spz = calloc(1, sizeof(Spz));
    const char *error = spz ? parse(data ? data : chunk, size, spz) : "Out of memory";
    free(data);
    if (error) {
        if (spz) freeSpz(spz);
        throwIo(env, error);
        return 0;
    }
    return (jlong)(intptr_t)spz;
}

JNIEXPORT jint JNICALL Java_dev_zenmevan_capture_SpzNative_splatCount(JNIEnv *env, jobject thiz, jlong handle) {
    return ((Spz *)(intptr_t)handle)->count;
}

JNIEXPORT jint JNICALL Java_dev_zenmevan_capture_SpzNative_shDegree(JNIEnv *env, jobject thiz, jlong handle) {
    return ((Spz *)(intptr_t)handle)->degree;
}

/*
 * Decodes splats [from, from + count) into the arrays at the same splat offsets: positions,
 * linear scales and RGB colours 3 floats per splat, rotations 4 (x, y, z, w), opacities 1 in
 * 0..1, sh the 9 degree-1 values per splat (skipped when sh is shorter than that). Returns the
 * number of splats decoded, or -1 when an array was too short (a Java exception is pending).
 */
JNIEXPORT jint JNICALL Java_dev_zenmevan_capture_SpzNative_decodeRange(
    JNIEnv *env, jobject thiz, jlong handle, jint from, jint count, jfloatArray positions, jfloatArray scales,
    jfloatArray rotations, jfloatArray colors, jfloatArray opacities, jfloatArray sh) {
    Spz *spz = (Spz *)(intptr_t)handle;
    if (from < 0 || count <= 0 || from >= spz->count) return 0;
    if (count > spz->count - from) count = spz->count - from;
    float *out = malloc(sizeof(float) * 9 * (size_t)count);
    if (!out) { throwIo(env, "Out of memory"); return -1; }
    const float scale = 1.0f / (float)(1 << spz->fractionalBits);
    const uint8_t *p = spz->streams[0] + 9 * (size_t)from;
    for (int i = 0; i < count * 3; i++, p += 3) {
        int32_t v = p[0] | p[1] << 8 | p[2] << 16;
        if (v & 0x800000) v -= 0x1000000;
        out[i] = v * scale;
    }
    (*env)->SetFloatArrayRegion(env, positions, from * 3, count * 3, out);
    p = spz->streams[3] + 3 * (size_t)from;
    for (int i = 0; i < count * 3; i++) out[i] = expf(p[i] / 16.0f - 10.0f);
    (*env)->SetFloatArrayRegion(env, scales, from * 3, count * 3, out);
    p = spz->streams[2] + 3 * (size_t)from;
    for (int i = 0; i < count * 3; i++) out[i] = 0.5f + 0.28209479f * ((p[i] / 255.0f - 0.5f) / 0.15f);
    (*env)->SetFloatArrayRegion(env, colors, from * 3, count * 3, out);
    p = spz->streams[1] + (size_t)from;
    for (int i = 0; i < count; i++) out[i] = p[i] / 255.0f;
    (*env)->SetFloatArrayRegion(env, opacities, from, count, out);
    /* Smallest three: top 2 bits name the largest component, then three (sign, 9-bit magnitude)
     * fields for the others, the last component in the lowest bits. */
    p = spz->streams[4] + 4 * (size_t)from;
    for (int i = 0; i < count; i++, p += 4) {
        uint32_t bits = u32(p);
        int largest = bits >> 30;
        float *q = out + 4 * i, sum = 0.0f;
        for (int c = 3; c >= 0; c--) {
            if (c == largest) continue;
            float value = 0.70710678f * (bits & 511u) / 511.0f;
            q[c] = (bits >> 9) & 1u ? -value : value;
            sum += q[c] * q[c];
            bits >>= 10;
        }
        q[largest] = sqrtf(fmaxf(0.0f, 1.0f - sum));
    }
    (*env)->SetFloatArrayRegion(env, rotations, from * 4, count * 4, out);
    if (spz->degree > 0 && (*env)->GetArrayLength(env, sh) >= 9 * (jsize)spz->count) {
        int stride = 3 * SH_DIM[spz->degree];
        p = spz->streams[5] + stride * (size_t)from;
        for (int i = 0; i < count; i++, p += stride)
            for (int k = 0; k < 9; k++) out[9 * i + k] = (p[k] - 128) / 128.0f;
        (*env)->SetFloatArrayRegion(env, sh, from * 9, count * 9, out);
    }
    free(out);
    return (*env)->ExceptionCheck(env) ? -1 : count;
}

JNIEXPORT void JNICALL Java_dev_zenmevan_capture_SpzNative_closeSpz(JNIEnv *env, jobject thiz, jlong handle) {
    if (handle) freeSpz((Spz *)(intptr_t)handle);
}

/* Vulkan through the loader, without its headers: only the few fields read here are declared. */
typedef struct { int sType; const void *next; const char *app; uint32_t appVersion; const char *engine;
    uint32_t engineVersion, apiVersion; } VkAppInfo;
typedef struct { int sType; const void *next; uint32_t flags; const VkAppInfo *app; uint32_t layers;
    const char *const *layerNames; uint32_t extensions; const char *const *extensionNames; } VkInstanceInfo;
#define VK_1_1 ((1u << 22) | (1u << 12))

JNIEXPORT jboolean JNICALL Java_dev_zenmevan_capture_SpzNative_hasVulkan11(JNIEnv *env, jobject thiz) {
    void *vulkan = dlopen("libvulkan.so.1", RTLD_NOW | RTLD_LOCAL);
    if (!vulkan) vulkan = dlopen("libvulkan.so", RTLD_NOW | RTLD_LOCAL);
    if (!vulkan) return JNI_FALSE;
    int (*version)(uint32_t *) = (int (*)(uint32_t *))dlsym(vulkan, "vkEnumerateInstanceVersion");
    int (*create)(const VkInstanceInfo *, const void *, void **) =
        (int (*)(const VkInstanceInfo *, const void *, void **))dlsym(vulkan, "vkCreateInstance");
    int (*devices)(void *, uint32_t *, void **) =
        (int (*)(void *, uint32_t *, void **))dlsym(vulkan, "vkEnumeratePhysicalDevices");
    void (*properties)(void *, void *) = (void (*)(void *, void *))dlsym(vulkan, "vkGetPhysicalDeviceProperties");
    void (*destroy)(void *, const void *) = (void (*)(void *, const void *))dlsym(vulkan, "vkDestroyInstance");
    uint32_t instanceVersion = 0;
    jboolean found = JNI_FALSE;
    if (version && create && devices && properties && destroy && version(&instanceVersion) == 0 &&
        instanceVersion >= VK_1_1) {
        /* The loader alone is not enough: a physical device must offer 1.1 too. */
        VkAppInfo app = {0, NULL, "zenmevan", 1, "zenmevan", 1, VK_1_1};
        VkInstanceInfo info = {1, NULL, 0, &app, 0, NULL, 0, NULL};
        void *instance = NULL;
        if (create(&info, NULL, &instance) == 0) {
            void *list[16];
            uint32_t n = 16;
            if (devices(instance, &n, list) >= 0) {
                for (uint32_t i = 0; i < n && !found; i++) {
                    uint32_t props[512]; /* VkPhysicalDeviceProperties begins with apiVersion */
                    properties(list[i], props);
                    found = props[0] >= VK_1_1;
                }
            }
            destroy(instance, NULL);
        }
    }
    dlclose(vulkan);
    return found;
}
