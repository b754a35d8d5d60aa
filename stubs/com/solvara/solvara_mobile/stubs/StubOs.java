// Stand-in for the device's OS calls that the file calls rest on (lstat, open, fstat, close, rename,
// remove): the real system calls on this machine (stubs/native/stubos.c), with real descriptors,
// where Robolectric's own OS layer only fakes them.
package com.solvara.solvara_mobile.stubs;

import android.system.ErrnoException;
import android.system.Os;
import android.system.OsConstants;
import android.system.StructStat;
import java.io.FileDescriptor;
import java.lang.reflect.Field;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(Os.class)
public class StubOs {
  static {
    System.loadLibrary("stubos");
  }

  private static final Field NUMBER;

  static {
    try {
      NUMBER = FileDescriptor.class.getDeclaredField("fd");
      NUMBER.setAccessible(true);
    } catch (ReflectiveOperationException error) {
      throw new ExceptionInInitializerError(error);
    }
  }

  @Implementation
  protected static StructStat lstat(String path) throws ErrnoException {
    return stat("lstat", lstat0(path));
  }

  @Implementation
  protected static StructStat fstat(FileDescriptor fd) throws ErrnoException {
    return stat("fstat", fstat0(number(fd)));
  }

  @Implementation
  protected static FileDescriptor open(String path, int flags, int mode) throws ErrnoException {
    int access = flags & (OsConstants.O_WRONLY | OsConstants.O_RDWR);
    // Only the access mode and the O_CREAT, O_TRUNC, O_NOFOLLOW and O_NONBLOCK bits reach the
    // native call here, so any other flag, such as O_APPEND or O_EXCL, is dropped. Android's
    // Os.open passes all flags to open(2).
    int fd = open0(path, access == OsConstants.O_RDWR ? 2 : access == OsConstants.O_WRONLY ? 1 : 0,
        (flags & OsConstants.O_CREAT) != 0, (flags & OsConstants.O_TRUNC) != 0,
        (flags & OsConstants.O_NOFOLLOW) != 0, (flags & OsConstants.O_NONBLOCK) != 0, mode);
    return descriptor(check("open", fd));
  }

  @Implementation
  protected static void close(FileDescriptor fd) throws ErrnoException {
    int number = number(fd);
    // The Java object lets go of the number first, so no stream closes it again once reused.
    setNumber(fd, -1);
    check("close", -close0(number));
  }

  @Implementation
  protected static void rename(String oldPath, String newPath) throws ErrnoException {
    check("rename", -rename0(oldPath, newPath));
  }

  @Implementation
  protected static void remove(String path) throws ErrnoException {
    check("remove", -remove0(path));
  }

  /** A new descriptor for the same open file, as dup(2) gives. */
  static FileDescriptor dup(FileDescriptor fd) throws ErrnoException {
    return descriptor(check("fcntl", dup0(number(fd))));
  }

  static int number(FileDescriptor fd) {
    try {
      return NUMBER.getInt(fd);
    } catch (IllegalAccessException error) {
      throw new IllegalStateException(error);
    }
  }

  private static void setNumber(FileDescriptor fd, int number) {
    try {
      NUMBER.setInt(fd, number);
    } catch (IllegalAccessException error) {
      throw new IllegalStateException(error);
    }
  }

  private static FileDescriptor descriptor(int number) {
    FileDescriptor fd = new FileDescriptor();
    setNumber(fd, number);
    return fd;
  }

  private static int check(String call, int result) throws ErrnoException {
    if (result < 0) throw new ErrnoException(call, -result);
    return result;
  }

  private static StructStat stat(String call, long[] v) throws ErrnoException {
    check(call, (int) -v[0]);
    return new StructStat(v[1], v[2], (int) v[3], v[4], (int) v[5], (int) v[6], v[7], v[8], v[9], v[10], v[11],
        v[12], v[13]);
  }

  private static native long[] lstat0(String path);

  private static native long[] fstat0(int fd);

  private static native int open0(String path, int access, boolean create, boolean truncate, boolean noFollow,
      boolean nonBlock, int mode);

  private static native int dup0(int fd);

  private static native int close0(int fd);

  private static native int rename0(String source, String destination);

  private static native int remove0(String path);
}
