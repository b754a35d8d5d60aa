// Stand-in for the device's ParcelFileDescriptor as the file calls use it: dup() hands out a real
// descriptor of this machine (so that /proc/self/fd/N names it and streams read and write the
// file), which getFd, getFileDescriptor and close then use. Other descriptors stay Robolectric's.
package com.solvara.solvara_mobile.stubs;

import android.os.ParcelFileDescriptor;
import android.system.ErrnoException;
import android.util.CloseGuard;
import java.io.FileDescriptor;
import java.io.IOException;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowParcelFileDescriptor;
import org.robolectric.util.ReflectionHelpers;

@Implements(ParcelFileDescriptor.class)
public class StubParcelFileDescriptor extends ShadowParcelFileDescriptor {
  @RealObject private ParcelFileDescriptor real;
  private FileDescriptor descriptor;

  @Implementation
  protected static ParcelFileDescriptor dup(FileDescriptor original) throws IOException {
    try {
      FileDescriptor copy = StubOs.dup(original);
      ParcelFileDescriptor result = new ParcelFileDescriptor(copy);
      ((StubParcelFileDescriptor) Shadow.extract(result)).descriptor = copy;
      return result;
    } catch (ErrnoException error) {
      throw error.rethrowAsIOException();
    }
  }

  @Implementation
  @Override
  protected FileDescriptor getFileDescriptor() {
    return descriptor != null ? descriptor : super.getFileDescriptor();
  }

  @Implementation
  @Override
  protected int getFd() {
    if (descriptor == null) return super.getFd();
    int number = StubOs.number(descriptor);
    if (number < 0) throw new IllegalStateException("Already closed");
    return number;
  }

  @Implementation
  @Override
  protected void close() throws IOException {
    if (descriptor == null) {
      super.close();
      return;
    }
    ReflectionHelpers.<CloseGuard>getField(real, "mGuard").close();
    // A stream on the descriptor may have closed it already.
    if (StubOs.number(descriptor) < 0) return;
    try {
      StubOs.close(descriptor);
    } catch (ErrnoException error) {
      throw error.rethrowAsIOException();
    }
  }
}
