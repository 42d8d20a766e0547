// libpreload: the native side of MediaLoadManager. It keeps the manager's state (MDL, strategy,
// state supplier, media and load tasks) and runs the probe thread that asks the strategy what to
// preload and has the MDL start or stop those tasks.
#include <jni.h>

#include <chrono>
#include <condition_variable>
#include <mutex>
#include <string>
#include <thread>
#include <vector>

namespace {

// The constants of MediaLoadManager, IMediaLoadManager, MediaLoadTask and MediaLoadAction.
const int MEDIALOAD_LOG_LEVEL = 0;
enum { LOG_VERBOSE, LOG_DEBUG, LOG_INFO, LOG_WARN, LOG_ERROR, LOG_FATAL };
enum { PROBE_INTERVAL, PROBE_PLAY_TASK_PROGRESS };
enum { TASKPRIORITY_PLAY, TASKPRIORITY_PRELOAD };
enum { TASK_STATE_INIT, TASK_STATE_RUNNING, TASK_STATE_STOPED, TASK_STATE_FAILED, TASK_STATE_COMPLETED };
enum { ACTION_OPTION_START, ACTION_OPTION_STOP };

// Looked up in a call from Java: FindClass on the probe thread does not see the project's loader.
JavaVM *vm;
jclass listClass, logClass, taskClass, actionClass;
jmethodID listInit, listAdd, logPrintln;
jfieldID fMedia, fLoadByteSize, fTargetByteSize, fPriority, fLoadProgress, fStatus, fTask, fAction;

struct Manager {
    std::recursive_mutex lock;
    std::condition_variable_any wake;
    std::thread thread;
    bool running = false;
    jobject mdl = nullptr, strategy = nullptr, supplier = nullptr;  // global references
    int probeType = PROBE_INTERVAL, intervalMS = 500, logLevel = LOG_INFO;
    float playTaskProgress = 1.0f;
    std::vector<jobject> media, tasks;  // global references, in the order they were added
};

#define LOCK(h) Manager *m = reinterpret_cast<Manager *>(h); std::lock_guard<std::recursive_mutex> guard(m->lock)

jclass global(JNIEnv *env, const char *name) {
    jclass c = env->FindClass(name);
    auto g = static_cast<jclass>(env->NewGlobalRef(c));
    env->DeleteLocalRef(c);
    return g;
}

// Looks a method up through the object's own class.
jmethodID method(JNIEnv *env, jobject obj, const char *name, const char *sig) {
    jclass c = env->GetObjectClass(obj);
    jmethodID id = env->GetMethodID(c, name, sig);
    env->DeleteLocalRef(c);
    return id;
}

std::string text(JNIEnv *env, jobject obj) {
    if (!obj) return "null";
    auto s = static_cast<jstring>(env->CallObjectMethod(obj, method(env, obj, "toString", "()Ljava/lang/String;")));
    const char *c = env->GetStringUTFChars(s, nullptr);
    std::string r(c);
    env->ReleaseStringUTFChars(s, c);
    env->DeleteLocalRef(s);
    return r;
}

void log(JNIEnv *env, Manager *m, int level, const std::string &msg) {
    if (level < m->logLevel) return;
    jstring tag = env->NewStringUTF("MediaLoadManager"), s = env->NewStringUTF(msg.c_str());
    env->CallStaticIntMethod(logClass, logPrintln, level + 2, tag, s);  // VERBOSE is Log.VERBOSE, 2
    env->DeleteLocalRef(tag);
    env->DeleteLocalRef(s);
}

// Clears and logs an exception thrown by the strategy or the MDL; true when there was one.
bool failed(JNIEnv *env, Manager *m) {
    jthrowable e = env->ExceptionOccurred();
    if (!e) return false;
    env->ExceptionClear();
    log(env, m, LOG_ERROR, "exception: " + text(env, e));
    env->DeleteLocalRef(e);
    return true;
}

bool equal(JNIEnv *env, jobject a, jobject b) {
    return a && b && env->CallBooleanMethod(a, method(env, a, "equals", "(Ljava/lang/Object;)Z"), b);
}

int find(JNIEnv *env, const std::vector<jobject> &v, jobject obj) {
    for (size_t i = 0; i < v.size(); i++)
        if (equal(env, obj, v[i])) return i;
    return -1;
}

void hold(JNIEnv *env, std::vector<jobject> &v, jobject obj) {
    if (find(env, v, obj) < 0) v.push_back(env->NewGlobalRef(obj));
}

void drop(JNIEnv *env, std::vector<jobject> &v, jobject obj) {
    int i = find(env, v, obj);
    if (i < 0) return;
    env->DeleteGlobalRef(v[i]);
    v.erase(v.begin() + i);
}

void keep(JNIEnv *env, jobject &slot, jobject obj) {
    if (slot) env->DeleteGlobalRef(slot);
    slot = obj ? env->NewGlobalRef(obj) : nullptr;
}

jobject arrayList(JNIEnv *env, const std::vector<jobject> &v) {
    jobject list = env->NewObject(listClass, listInit);
    for (jobject o : v) env->CallBooleanMethod(list, listAdd, o);
    return list;
}

// The held task whose media has the file key, or null.
jobject taskFor(JNIEnv *env, Manager *m, jstring key) {
    for (jobject t : m->tasks) {
        jobject media = env->GetObjectField(t, fMedia);
        jobject fileKey = media ? env->CallObjectMethod(media, method(env, media, "getFileKey", "()Ljava/lang/String;")) : nullptr;
        bool same = equal(env, key, fileKey);
        env->DeleteLocalRef(media);
        env->DeleteLocalRef(fileKey);
        if (same) return t;
    }
    return nullptr;
}

bool loading(JNIEnv *env, Manager *m, jobject media) {
    for (jobject t : m->tasks) {
        jobject taskMedia = env->GetObjectField(t, fMedia);
        bool same = equal(env, media, taskMedia);
        env->DeleteLocalRef(taskMedia);
        if (same) return true;
    }
    return false;
}

// Has the MDL start or stop the task, then holds or drops it; false when the MDL threw.
bool run(JNIEnv *env, Manager *m, jobject task, bool start) {
    env->CallVoidMethod(m->mdl, method(env, m->mdl, start ? "startPreloadTask" : "stopPreloadTask",
                                       "(Lcom/bytedance/vcloud/preload/MediaLoadTask;)V"), task);
    if (failed(env, m)) return false;
    env->SetIntField(task, fStatus, start ? TASK_STATE_RUNNING : TASK_STATE_STOPED);
    log(env, m, LOG_DEBUG, (start ? "start task" : "stop task") + text(env, task));
    if (start) hold(env, m->tasks, task); else drop(env, m->tasks, task);
    return true;
}

void probe(JNIEnv *env, Manager *m) {
    if (!m->strategy || !m->mdl) return;
    if (m->probeType == PROBE_PLAY_TASK_PROGRESS)
        for (jobject t : m->tasks)
            if (env->GetIntField(t, fPriority) == TASKPRIORITY_PLAY &&
                env->GetFloatField(t, fLoadProgress) < m->playTaskProgress) return;
    env->PushLocalFrame(16);
    std::vector<jobject> need;
    for (jobject media : m->media)
        if (!loading(env, m, media)) need.push_back(media);
    jobject actions = env->CallObjectMethod(m->strategy, method(env, m->strategy, "probeLoadAction",
        "(Lcom/bytedance/vcloud/preload/IMediaLoadStateSupplier;Ljava/util/List;Ljava/util/List;)Ljava/util/List;"),
        m->supplier, arrayList(env, m->tasks), arrayList(env, need));
    if (!failed(env, m) && actions) {
        jint n = env->CallIntMethod(actions, method(env, actions, "size", "()I"));
        jmethodID get = method(env, actions, "get", "(I)Ljava/lang/Object;");
        for (jint i = 0; i < n; i++) {
            jobject a = env->CallObjectMethod(actions, get, i);
            jobject task = a ? env->GetObjectField(a, fTask) : nullptr;
            int action = task ? env->GetIntField(a, fAction) : -1;
            if ((action == ACTION_OPTION_START || action == ACTION_OPTION_STOP) &&
                !run(env, m, task, action == ACTION_OPTION_START)) break;
            env->DeleteLocalRef(a);
            env->DeleteLocalRef(task);
        }
    }
    env->PopLocalFrame(nullptr);
}

void loop(Manager *m) {
    JNIEnv *env;
    vm->AttachCurrentThread(reinterpret_cast<void **>(&env), nullptr);
    std::unique_lock<std::recursive_mutex> lock(m->lock);
    while (!m->wake.wait_for(lock, std::chrono::milliseconds(m->intervalMS), [m] { return !m->running; }))
        probe(env, m);
    lock.unlock();
    vm->DetachCurrentThread();
}

}  // namespace

#define JNI(type, name) extern "C" JNIEXPORT type JNICALL Java_com_bytedance_vcloud_preload_MediaLoadManager__1##name

JNI(jlong, create)(JNIEnv *env, jobject, jobject mdl) {
    static std::once_flag once;
    std::call_once(once, [env] {
        env->GetJavaVM(&vm);
        listClass = global(env, "java/util/ArrayList");
        logClass = global(env, "android/util/Log");
        taskClass = global(env, "com/bytedance/vcloud/preload/MediaLoadTask");
        actionClass = global(env, "com/bytedance/vcloud/preload/MediaLoadAction");
        listInit = env->GetMethodID(listClass, "<init>", "()V");
        listAdd = env->GetMethodID(listClass, "add", "(Ljava/lang/Object;)Z");
        logPrintln = env->GetStaticMethodID(logClass, "println", "(ILjava/lang/String;Ljava/lang/String;)I");
        fMedia = env->GetFieldID(taskClass, "mMedia", "Lcom/bytedance/vcloud/preload/IMediaLoadMedia;");
        fLoadByteSize = env->GetFieldID(taskClass, "mLoadByteSize", "J");
        fTargetByteSize = env->GetFieldID(taskClass, "mTargetByteSize", "J");
        fPriority = env->GetFieldID(taskClass, "mPriority", "I");
        fLoadProgress = env->GetFieldID(taskClass, "mLoadProgress", "F");
        fStatus = env->GetFieldID(taskClass, "mStatus", "I");
        fTask = env->GetFieldID(actionClass, "mTask", "Lcom/bytedance/vcloud/preload/MediaLoadTask;");
        fAction = env->GetFieldID(actionClass, "mAction", "I");
    });
    auto m = new Manager;
    keep(env, m->mdl, mdl);
    return reinterpret_cast<jlong>(m);
}

JNI(void, start)(JNIEnv *env, jobject, jlong h) {
    LOCK(h);
    if (m->running) return;
    m->running = true;
    m->thread = std::thread(loop, m);
    log(env, m, LOG_INFO, "start");
}

JNI(void, stop)(JNIEnv *env, jobject, jlong h) {
    std::thread probing;
    {
        LOCK(h);
        if (!m->running) return;
        m->running = false;
        probing.swap(m->thread);
        m->wake.notify_all();
        log(env, m, LOG_INFO, "stop");
    }
    probing.join();
}

JNI(void, release)(JNIEnv *env, jobject thiz, jlong h) {
    Java_com_bytedance_vcloud_preload_MediaLoadManager__1stop(env, thiz, h);
    auto m = reinterpret_cast<Manager *>(h);
    for (jobject *slot : {&m->mdl, &m->strategy, &m->supplier}) keep(env, *slot, nullptr);
    for (jobject o : m->media) env->DeleteGlobalRef(o);
    for (jobject o : m->tasks) env->DeleteGlobalRef(o);
    delete m;
}

JNI(void, setMDL)(JNIEnv *env, jobject, jlong h, jobject mdl) { LOCK(h); keep(env, m->mdl, mdl); }

JNI(void, setIntValue)(JNIEnv *, jobject, jlong h, jint key, jint value) {
    LOCK(h);
    if (key == MEDIALOAD_LOG_LEVEL) m->logLevel = value;
}

JNI(void, setProbeType)(JNIEnv *, jobject, jlong h, jint type) { LOCK(h); m->probeType = type; }
JNI(jint, getProbeType)(JNIEnv *, jobject, jlong h) { LOCK(h); return m->probeType; }
JNI(void, setPlayTaskProgress)(JNIEnv *, jobject, jlong h, jfloat p) { LOCK(h); m->playTaskProgress = p; }
JNI(jfloat, getPlayTaskProgress)(JNIEnv *, jobject, jlong h) { LOCK(h); return m->playTaskProgress; }
JNI(void, setIntervalMS)(JNIEnv *, jobject, jlong h, jint ms) { LOCK(h); m->intervalMS = ms; }
JNI(jint, getIntervalMS)(JNIEnv *, jobject, jlong h) { LOCK(h); return m->intervalMS; }

JNI(void, setLoadStrategy)(JNIEnv *env, jobject, jlong h, jobject s) { LOCK(h); keep(env, m->strategy, s); }
JNI(jobject, getLoadStrategy)(JNIEnv *env, jobject, jlong h) { LOCK(h); return env->NewLocalRef(m->strategy); }
JNI(void, setStateSupplier)(JNIEnv *env, jobject, jlong h, jobject s) { LOCK(h); keep(env, m->supplier, s); }
JNI(jobject, getStateSupplier)(JNIEnv *env, jobject, jlong h) { LOCK(h); return env->NewLocalRef(m->supplier); }

JNI(jobject, orderMediaArray)(JNIEnv *env, jobject, jlong h) { LOCK(h); return arrayList(env, m->media); }
JNI(void, addMedia)(JNIEnv *env, jobject, jlong h, jobject media) { LOCK(h); hold(env, m->media, media); }
JNI(void, removeMedia)(JNIEnv *env, jobject, jlong h, jobject media) { LOCK(h); drop(env, m->media, media); }

JNI(void, removeAllMedia)(JNIEnv *env, jobject, jlong h) {
    LOCK(h);
    for (jobject media : m->media) env->DeleteGlobalRef(media);
    m->media.clear();
}

JNI(void, addPlayTask)(JNIEnv *env, jobject, jlong h, jobject task) { LOCK(h); hold(env, m->tasks, task); }

JNI(void, stopPlayTask)(JNIEnv *env, jobject, jlong h, jobject task) {
    LOCK(h);
    drop(env, m->tasks, task);
    env->SetIntField(task, fStatus, TASK_STATE_STOPED);
    log(env, m, LOG_DEBUG, "stop play task" + text(env, task));
}

// The player is buffering: its play task gets the bandwidth, so running preload tasks stop.
JNI(void, playerStall)(JNIEnv *env, jobject, jlong h) {
    LOCK(h);
    if (!m->mdl) return;
    for (size_t i = m->tasks.size(); i-- > 0;) {
        jobject t = m->tasks[i];
        if (env->GetIntField(t, fPriority) == TASKPRIORITY_PRELOAD &&
            env->GetIntField(t, fStatus) == TASK_STATE_RUNNING && !run(env, m, t, false)) return;
    }
}

JNI(void, loadProgress)(JNIEnv *env, jobject, jlong h, jstring key, jint offset) {
    LOCK(h);
    jobject t = taskFor(env, m, key);
    if (!t) return;
    env->SetLongField(t, fLoadByteSize, offset);
    jlong target = env->GetLongField(t, fTargetByteSize);
    if (target <= 0) return;
    env->SetFloatField(t, fLoadProgress, static_cast<float>(offset) / target);
    if (offset >= target) env->SetIntField(t, fStatus, TASK_STATE_COMPLETED);
}

// The task stays held, so that the strategy sees it fail and may stop it.
JNI(void, loadFail)(JNIEnv *env, jobject, jlong h, jstring key, jint code) {
    LOCK(h);
    jobject t = taskFor(env, m, key);
    if (t) env->SetIntField(t, fStatus, TASK_STATE_FAILED);
    log(env, m, LOG_WARN, "load fail, key: " + text(env, key) + " code: " + std::to_string(code));
}
