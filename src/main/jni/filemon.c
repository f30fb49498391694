/*
 * Native side of FilemonService: watches external storage, and every folder under it, with
 * inotify and hands each event to MonitorThread through readEvent.
 */
#include <jni.h>
#include <dirent.h>
#include <poll.h>
#include <pthread.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>
#include <unistd.h>
#include <sys/eventfd.h>
#include <sys/inotify.h>

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static int inotifyFd = -1;
static int wakeFd = -1;
/* Bumped by every stop, so that a readEvent waiting on an older run returns non-zero. */
static unsigned generation;
static char **paths; /* folder of each watch, indexed by watch descriptor */
static int pathCount;
static int nextId;
static char events[64 * 1024] __attribute__((aligned(__alignof__(struct inotify_event))));
static ssize_t eventsLen, eventsPos;

/* dir + "/" + name, to be freed by the caller. */
static char *joinPath(const char *dir, const char *name)
{
    char *path = malloc(strlen(dir) + strlen(name) + 2);
    sprintf(path, "%s/%s", dir, name);
    return path;
}

/* Watches dir and every folder under it; returns the watch descriptor of dir, or -1. */
static int watchTree(const char *dir)
{
    int wd = inotify_add_watch(inotifyFd, dir, IN_ALL_EVENTS | IN_ONLYDIR | IN_DONT_FOLLOW);
    if (wd < 0)
        return -1;
    if (wd >= pathCount) {
        int count = wd * 2 + 16;
        paths = realloc(paths, count * sizeof(char *));
        memset(paths + pathCount, 0, (count - pathCount) * sizeof(char *));
        pathCount = count;
    }
    /* A folder moved inside the tree keeps its watch and gets its new path here. */
    free(paths[wd]);
    paths[wd] = strdup(dir);

    DIR *d = opendir(dir);
    if (d == NULL)
        return wd;
    struct dirent *entry;
    while ((entry = readdir(d)) != NULL) {
        /* Where the type is unknown, IN_ONLYDIR lets inotify tell. */
        if ((entry->d_type != DT_DIR && entry->d_type != DT_UNKNOWN) || strcmp(entry->d_name, ".") == 0
                || strcmp(entry->d_name, "..") == 0)
            continue;
        char *child = joinPath(dir, entry->d_name);
        watchTree(child);
        free(child);
    }
    closedir(d);
    return wd;
}

/* Drops the watches and wakes a waiting readEvent; called with the lock held. */
static void stopLocked(void)
{
    int i;
    for (i = 0; i < pathCount; i++)
        free(paths[i]);
    free(paths);
    paths = NULL;
    pathCount = 0;
    eventsLen = eventsPos = 0;
    generation++;
    if (inotifyFd >= 0) {
        close(inotifyFd);
        inotifyFd = -1;
    }
    if (wakeFd >= 0) {
        uint64_t one = 1;
        if (write(wakeFd, &one, sizeof(one)) < 0)
            perror("filemon: wake");
        close(wakeFd);
        wakeFd = -1;
    }
}

JNIEXPORT jint JNICALL Java_com_gmail_heagoo_filemon_FilemonService_startFilemon(
        JNIEnv *env, jobject thiz, jstring deviceId)
{
    jclass storageUtil = (*env)->FindClass(env,
            "com/gmail/heagoo/filemon/logging/StorageUtil");
    if (storageUtil == NULL)
        return -1;
    jmethodID getPath = (*env)->GetStaticMethodID(env, storageUtil,
            "getExternalStoragePath", "()Ljava/lang/String;");
    jstring root = (jstring) (*env)->CallStaticObjectMethod(env, storageUtil, getPath);
    if (root == NULL)
        return -1;
    const char *rootPath = (*env)->GetStringUTFChars(env, root, NULL);

    pthread_mutex_lock(&lock);
    stopLocked();
    inotifyFd = inotify_init1(IN_NONBLOCK | IN_CLOEXEC);
    wakeFd = eventfd(0, EFD_NONBLOCK | EFD_CLOEXEC);
    nextId = 1;
    int ret = (inotifyFd >= 0 && wakeFd >= 0 && watchTree(rootPath) >= 0) ? 0 : -1;
    if (ret != 0)
        stopLocked();
    pthread_mutex_unlock(&lock);

    (*env)->ReleaseStringUTFChars(env, root, rootPath);
    return ret;
}

JNIEXPORT jint JNICALL Java_com_gmail_heagoo_filemon_FilemonService_stopFilemon(
        JNIEnv *env, jobject thiz)
{
    pthread_mutex_lock(&lock);
    stopLocked();
    pthread_mutex_unlock(&lock);
    return 0;
}

static void setEvent(JNIEnv *env, jobject out, int mask, const char *path)
{
    jclass cls = (*env)->GetObjectClass(env, out);
    (*env)->SetIntField(env, out, (*env)->GetFieldID(env, cls, "id", "I"), nextId++);
    (*env)->SetIntField(env, out, (*env)->GetFieldID(env, cls, "time", "I"),
            (jint) (time(NULL) % (24 * 3600)));
    (*env)->SetIntField(env, out, (*env)->GetFieldID(env, cls, "opCode", "I"), mask);
    (*env)->SetObjectField(env, out,
            (*env)->GetFieldID(env, cls, "filePath", "Ljava/lang/String;"),
            (*env)->NewStringUTF(env, path));
}

JNIEXPORT jint JNICALL Java_com_gmail_heagoo_filemon_FilemonService_readEvent(
        JNIEnv *env, jobject thiz, jobject out)
{
    pthread_mutex_lock(&lock);
    unsigned run = generation;
    while (inotifyFd >= 0 && run == generation) {
        if (eventsPos < eventsLen) {
            struct inotify_event *ev = (struct inotify_event *) (events + eventsPos);
            eventsPos += sizeof(struct inotify_event) + ev->len;
            if (ev->mask & IN_IGNORED) {
                if (ev->wd < pathCount) {
                    free(paths[ev->wd]);
                    paths[ev->wd] = NULL;
                }
                continue;
            }
            if (ev->wd < 0 || ev->wd >= pathCount || paths[ev->wd] == NULL)
                continue;
            char *path = ev->len > 0 ? joinPath(paths[ev->wd], ev->name) : strdup(paths[ev->wd]);
            if ((ev->mask & IN_ISDIR) && (ev->mask & (IN_CREATE | IN_MOVED_TO)))
                watchTree(path);
            setEvent(env, out, ev->mask, path);
            free(path);
            pthread_mutex_unlock(&lock);
            return 0;
        }

        struct pollfd fds[2] = { { inotifyFd, POLLIN, 0 }, { wakeFd, POLLIN, 0 } };
        pthread_mutex_unlock(&lock);
        poll(fds, 2, -1);
        pthread_mutex_lock(&lock);
        if (run == generation) {
            eventsPos = 0;
            eventsLen = read(inotifyFd, events, sizeof(events));
            if (eventsLen < 0)
                eventsLen = 0;
        }
    }
    pthread_mutex_unlock(&lock);
    return 1;
}
