/*
 * Stands in for the native library DA4 (libDA4.so), of which only the Linux natives are written:
 * those of NativeDeviceOperationsImpl and PosixAttributesImpl, done with POSIX calls.
 * Built by the pom with gcc into target/native; a failing call throws CommonException.
 */
#include <jni.h>
#include <errno.h>
#include <fcntl.h>
#include <limits.h>
#include <mntent.h>
#include <stdio.h>
#include <string.h>
#include <sys/stat.h>
#include <sys/statvfs.h>
#include <unistd.h>

#define DEVICE(name) Java_tcdc_common_beans_device_NativeDeviceOperationsImpl_##name
#define POSIX(name) Java_tcdc_common_beans_device_attributes_PosixAttributesImpl_##name

static void fail(JNIEnv *env, const char *call, const char *path)
{
	char message[PATH_MAX + 128];
	jclass exception;
	snprintf(message, sizeof message, "%s(%s) failed: %s", call, path, strerror(errno));
	exception = (*env)->FindClass(env, "tcdc/common/exception/CommonException");
	if (exception != NULL)
		(*env)->ThrowNew(env, exception, message);
}

/* Copies a Java path into buf; returns 0, with an exception pending, when it can't. */
static int path(JNIEnv *env, jstring from, char *buf)
{
	const char *chars;
	int n;
	if (from == NULL) {
		errno = EINVAL;
		fail(env, "path", "null");
		return 0;
	}
	chars = (*env)->GetStringUTFChars(env, from, NULL);
	if (chars == NULL)
		return 0;
	n = snprintf(buf, PATH_MAX, "%s", chars);
	(*env)->ReleaseStringUTFChars(env, from, chars);
	if (n >= PATH_MAX) {
		errno = ENAMETOOLONG;
		fail(env, "path", buf);
		return 0;
	}
	return 1;
}

static int lstatPath(JNIEnv *env, jstring from, struct stat *st)
{
	char p[PATH_MAX];
	if (!path(env, from, p))
		return 0;
	if (lstat(p, st) != 0) {
		fail(env, "lstat", p);
		return 0;
	}
	return 1;
}

static int statvfsPath(JNIEnv *env, jstring from, struct statvfs *st)
{
	char p[PATH_MAX];
	if (!path(env, from, p))
		return 0;
	if (statvfs(p, st) != 0) {
		fail(env, "statvfs", p);
		return 0;
	}
	return 1;
}

/* True when a file system is mounted on the path, as listed in /proc/self/mounts. */
JNIEXPORT jboolean JNICALL DEVICE(isMounted)(JNIEnv *env, jobject self, jstring mountPoint)
{
	char p[PATH_MAX];
	size_t n;
	struct mntent *entry;
	jboolean mounted = JNI_FALSE;
	FILE *mounts;
	if (!path(env, mountPoint, p))
		return JNI_FALSE;
	for (n = strlen(p); n > 1 && p[n - 1] == '/'; n--)
		p[n - 1] = '\0';
	mounts = setmntent("/proc/self/mounts", "r");
	if (mounts == NULL) {
		fail(env, "setmntent", "/proc/self/mounts");
		return JNI_FALSE;
	}
	while ((entry = getmntent(mounts)) != NULL)
		if (strcmp(entry->mnt_dir, p) == 0)
			mounted = JNI_TRUE;
	endmntent(mounts);
	return mounted;
}

/* Blocks free to an ordinary user, counted in getBlockSize units. */
JNIEXPORT jlong JNICALL DEVICE(getFreeSpaceInBlocks)(JNIEnv *env, jobject self, jstring mountPoint)
{
	struct statvfs st;
	return statvfsPath(env, mountPoint, &st) ? (jlong)st.f_bavail : 0;
}

JNIEXPORT jlong JNICALL DEVICE(getCapacityInBlocks)(JNIEnv *env, jobject self, jstring mountPoint)
{
	struct statvfs st;
	return statvfsPath(env, mountPoint, &st) ? (jlong)st.f_blocks : 0;
}

JNIEXPORT jlong JNICALL DEVICE(getBlockSize)(JNIEnv *env, jobject self, jstring mountPoint)
{
	struct statvfs st;
	return statvfsPath(env, mountPoint, &st) ? (jlong)st.f_frsize : 0;
}

/* The whole st_mode of the entry itself (a link is not followed), file type bits included. */
JNIEXPORT jlong JNICALL POSIX(getPermissionBits)(JNIEnv *env, jobject self, jstring fileName)
{
	struct stat st;
	return lstatPath(env, fileName, &st) ? (jlong)st.st_mode : 0;
}

/* Turns the bits of modeToAffect on (newValue 1) or off (newValue 0). */
JNIEXPORT void JNICALL POSIX(setPermissionBits)(JNIEnv *env, jobject self, jstring fileName,
	jint modeToAffect, jint newValue)
{
	char p[PATH_MAX];
	struct stat st;
	mode_t mode;
	if (!path(env, fileName, p))
		return;
	if (stat(p, &st) != 0) {
		fail(env, "stat", p);
		return;
	}
	mode = st.st_mode & 07777;
	mode = newValue ? (mode | modeToAffect) : (mode & ~modeToAffect);
	if (chmod(p, mode) != 0)
		fail(env, "chmod", p);
}

JNIEXPORT jint JNICALL POSIX(getOwnerID)(JNIEnv *env, jobject self, jstring fileName)
{
	struct stat st;
	return lstatPath(env, fileName, &st) ? (jint)st.st_uid : 0;
}

JNIEXPORT jint JNICALL POSIX(getGroupID)(JNIEnv *env, jobject self, jstring fileName)
{
	struct stat st;
	return lstatPath(env, fileName, &st) ? (jint)st.st_gid : 0;
}

static void changeOwner(JNIEnv *env, jstring fileName, uid_t owner, gid_t group)
{
	char p[PATH_MAX];
	if (path(env, fileName, p) && lchown(p, owner, group) != 0)
		fail(env, "lchown", p);
}

JNIEXPORT void JNICALL POSIX(setOwnerID)(JNIEnv *env, jobject self, jstring fileName, jint ownerID)
{
	changeOwner(env, fileName, (uid_t)ownerID, (gid_t)-1);
}

JNIEXPORT void JNICALL POSIX(setGroupID)(JNIEnv *env, jobject self, jstring fileName, jint groupID)
{
	changeOwner(env, fileName, (uid_t)-1, (gid_t)groupID);
}

/* The last access time in whole seconds since the epoch (time_t). */
JNIEXPORT jlong JNICALL POSIX(getLastAccessDate)(JNIEnv *env, jobject self, jstring fileName)
{
	struct stat st;
	return lstatPath(env, fileName, &st) ? (jlong)st.st_atime : 0;
}

/* Sets the last access time, leaving the modification time as it is. */
JNIEXPORT void JNICALL POSIX(setLastAccessDate)(JNIEnv *env, jobject self, jstring fileName, jlong seconds)
{
	char p[PATH_MAX];
	struct timespec times[2];
	if (!path(env, fileName, p))
		return;
	times[0].tv_sec = (time_t)seconds;
	times[0].tv_nsec = 0;
	times[1].tv_sec = 0;
	times[1].tv_nsec = UTIME_OMIT;
	if (utimensat(AT_FDCWD, p, times, AT_SYMLINK_NOFOLLOW) != 0)
		fail(env, "utimensat", p);
}

/* Makes linkSource a symbolic link that points at linkDestination. */
JNIEXPORT void JNICALL POSIX(createSoftLink)(JNIEnv *env, jobject self, jstring linkSource,
	jstring linkDestination)
{
	char link[PATH_MAX], target[PATH_MAX];
	if (path(env, linkSource, link) && path(env, linkDestination, target) && symlink(target, link) != 0)
		fail(env, "symlink", link);
}

/* The text a symbolic link holds, or null when the entry is not a link. */
JNIEXPORT jstring JNICALL POSIX(getLinkDestination)(JNIEnv *env, jobject self, jstring fileName)
{
	char p[PATH_MAX], target[PATH_MAX];
	ssize_t n;
	if (!path(env, fileName, p)) {
		(*env)->ExceptionClear(env);
		return NULL;
	}
	n = readlink(p, target, sizeof target - 1);
	if (n < 0)
		return NULL;
	target[n] = '\0';
	return (*env)->NewStringUTF(env, target);
}

JNIEXPORT jlong JNICALL POSIX(getEffectiveUserID)(JNIEnv *env, jclass type)
{
	return (jlong)geteuid();
}
