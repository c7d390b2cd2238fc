/*
 * Stand-in for the app's native library caltania, which probes the device: Vulkan through the
 * system loader or through a given driver file (WrathRTHardwareProbeService.probeVulkan,
 * probePanvkPresentationRetry, probeForeverPanvkR10) and the event synchronisation Wine's esync
 * needs (WrathRTSyncPolicy.prepareEventSync). There is no GPU here, so it answers as one capable
 * device: an Adreno 740 with Vulkan 1.3 and every feature bit the Java side tests (0x3f). The
 * probes return the five values the callers read by position: api, driver version, vendor id,
 * device id and feature flags. A driver file that could not be loaded (missing, unreadable or not
 * an ELF file) gives null, as the real probe does when the driver does not load.
 * prepareEventSync does the real work: it raises the open-file limit to the hard limit and checks
 * that eventfd works.
 */
#include <jni.h>

#include <fcntl.h>
#include <stdint.h>
#include <string.h>
#include <sys/eventfd.h>
#include <sys/resource.h>
#include <unistd.h>

#define VK_MAKE_VERSION(major, minor, patch) (((major) << 22) | ((minor) << 12) | (patch))

static const jlong API = VK_MAKE_VERSION(1, 3, 0);
static const jlong SYSTEM_DRIVER = VK_MAKE_VERSION(512, 744, 0);
static const jlong VENDOR = 0x5143;
static const jlong DEVICE = 0x43050a01;
static const jlong FLAGS = 0x3f;

static jlongArray answer(JNIEnv *env, jlong driver) {
    jlong values[5] = {API, driver, VENDOR, DEVICE, FLAGS};
    jlongArray result = (*env)->NewLongArray(env, 5);
    if (result) (*env)->SetLongArrayRegion(env, result, 0, 5, values);
    return result;
}

/* Whether the driver file can be opened and starts like an ELF shared object. */
static int loadable(JNIEnv *env, jstring path) {
    const char *name = (*env)->GetStringUTFChars(env, path, NULL);
    if (name == NULL) return 0;
    int fd = open(name, O_RDONLY | O_CLOEXEC);
    (*env)->ReleaseStringUTFChars(env, path, name);
    if (fd < 0) return 0;
    unsigned char magic[4];
    ssize_t read_bytes = read(fd, magic, sizeof magic);
    close(fd);
    return read_bytes == 4 && memcmp(magic, "\177ELF", 4) == 0;
}

static jlongArray probe(JNIEnv *env, jstring driverPath, jlong driver) {
    if (driverPath == NULL) return answer(env, SYSTEM_DRIVER);
    return loadable(env, driverPath) ? answer(env, driver) : NULL;
}

JNIEXPORT jlongArray JNICALL Java_com_caltania_wowmobile_WrathRTHardwareProbeService_probeVulkan(
        JNIEnv *env, jclass type, jstring nativeLibraryDir, jstring customDriverPath) {
    return probe(env, customDriverPath, VK_MAKE_VERSION(26, 3, 1));
}

JNIEXPORT jlongArray JNICALL Java_com_caltania_wowmobile_WrathRTHardwareProbeService_probePanvkPresentationRetry(
        JNIEnv *env, jclass type, jstring nativeLibraryDir, jstring driverPath) {
    return driverPath == NULL ? NULL : probe(env, driverPath, VK_MAKE_VERSION(26, 3, 1));
}

JNIEXPORT jlongArray JNICALL Java_com_caltania_wowmobile_WrathRTHardwareProbeService_probeForeverPanvkR10(
        JNIEnv *env, jclass type, jstring nativeLibraryDir, jstring driverPath) {
    return driverPath == NULL ? NULL : probe(env, driverPath, VK_MAKE_VERSION(27, 0, 0));
}

JNIEXPORT jboolean JNICALL Java_com_caltania_wowmobile_WrathRTSyncPolicy_prepareEventSync(
        JNIEnv *env, jclass type) {
    struct rlimit limit;
    if (getrlimit(RLIMIT_NOFILE, &limit) == 0 && limit.rlim_cur < limit.rlim_max) {
        limit.rlim_cur = limit.rlim_max;
        setrlimit(RLIMIT_NOFILE, &limit);
    }
    int fd = eventfd(0, EFD_CLOEXEC | EFD_NONBLOCK);
    if (fd < 0) return JNI_FALSE;
    close(fd);
    return JNI_TRUE;
}
