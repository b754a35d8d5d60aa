/*
 * Stand-in for the device's OS calls that the file calls rest on (StubOs, StubParcelFileDescriptor):
 * the real system calls on this machine, where Robolectric's own OS layer only fakes them.
 * Failures come back as the errno: negated where a descriptor is returned, first in a stat array.
 */
#include <errno.h>
#include <fcntl.h>
#include <jni.h>
#include <stdio.h>
#include <sys/stat.h>
#include <unistd.h>

#define STUB(name) Java_com_solvara_solvara_1mobile_stubs_StubOs_##name

static jlongArray stat_array(JNIEnv *env, int rc, const struct stat *s) {
  jlong values[14] = {rc < 0 ? errno : 0};
  if (rc == 0) {
    jlong fields[13] = {s->st_dev, s->st_ino, s->st_mode, s->st_nlink, s->st_uid, s->st_gid, s->st_rdev,
                        s->st_size, s->st_atime, s->st_mtime, s->st_ctime, s->st_blksize, s->st_blocks};
    for (int i = 0; i < 13; i++) values[i + 1] = fields[i];
  }
  jlongArray array = (*env)->NewLongArray(env, 14);
  (*env)->SetLongArrayRegion(env, array, 0, 14, values);
  return array;
}

JNIEXPORT jlongArray JNICALL STUB(lstat0)(JNIEnv *env, jclass type, jstring path) {
  const char *name = (*env)->GetStringUTFChars(env, path, NULL);
  struct stat s;
  int rc = lstat(name, &s);
  jlongArray result = stat_array(env, rc, &s);
  (*env)->ReleaseStringUTFChars(env, path, name);
  return result;
}

JNIEXPORT jlongArray JNICALL STUB(fstat0)(JNIEnv *env, jclass type, jint fd) {
  struct stat s;
  int rc = fstat(fd, &s);
  return stat_array(env, rc, &s);
}

JNIEXPORT jint JNICALL STUB(open0)(JNIEnv *env, jclass type, jstring path, jint access, jboolean create,
                                   jboolean truncate, jboolean noFollow, jboolean nonBlock, jint mode) {
  const char *name = (*env)->GetStringUTFChars(env, path, NULL);
  int flags = (access == 2 ? O_RDWR : access == 1 ? O_WRONLY : O_RDONLY) | O_CLOEXEC | (create ? O_CREAT : 0) |
              (truncate ? O_TRUNC : 0) | (noFollow ? O_NOFOLLOW : 0) | (nonBlock ? O_NONBLOCK : 0);
  int fd = open(name, flags, mode);
  int error = errno;
  (*env)->ReleaseStringUTFChars(env, path, name);
  return fd < 0 ? -error : fd;
}

JNIEXPORT jint JNICALL STUB(dup0)(JNIEnv *env, jclass type, jint fd) {
  int copy = fcntl(fd, F_DUPFD_CLOEXEC, 0);
  return copy < 0 ? -errno : copy;
}

JNIEXPORT jint JNICALL STUB(close0)(JNIEnv *env, jclass type, jint fd) {
  return close(fd) < 0 ? errno : 0;
}

JNIEXPORT jint JNICALL STUB(rename0)(JNIEnv *env, jclass type, jstring source, jstring destination) {
  const char *from = (*env)->GetStringUTFChars(env, source, NULL);
  const char *to = (*env)->GetStringUTFChars(env, destination, NULL);
  int error = rename(from, to) < 0 ? errno : 0;
  (*env)->ReleaseStringUTFChars(env, source, from);
  (*env)->ReleaseStringUTFChars(env, destination, to);
  return error;
}

JNIEXPORT jint JNICALL STUB(remove0)(JNIEnv *env, jclass type, jstring path) {
  const char *name = (*env)->GetStringUTFChars(env, path, NULL);
  int error = remove(name) < 0 ? errno : 0;
  (*env)->ReleaseStringUTFChars(env, path, name);
  return error;
}
