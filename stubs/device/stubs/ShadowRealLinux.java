/*
 * Device stand-in for the tests: Robolectric's libcore.io.Linux gives lstat a link count of 0 and
 * makes rename do nothing. This shadow answers both from the real file system, as a device does.
 * robolectric.properties registers it.
 */
package stubs;

import android.system.ErrnoException;
import android.system.OsConstants;
import android.system.StructStat;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.NoSuchFileException;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLinux;

@Implements(className = "libcore.io.Linux", isInAndroidSdk = false)
public class ShadowRealLinux extends ShadowLinux {

  // Does not follow a link at path, and fails with ENOENT when nothing is there.
  @Implementation
  @Override
  protected StructStat lstat(String path) throws ErrnoException {
    try {
      Map<String, Object> status = Files.readAttributes(
        Paths.get(path), "unix:mode,nlink,size", LinkOption.NOFOLLOW_LINKS
      );
      return new StructStat(
        0, 0, (Integer) status.get("mode"), (Integer) status.get("nlink"), 0, 0, 0,
        (Long) status.get("size"), 0, 0, 0, 0, 0
      );
    } catch (NoSuchFileException error) {
      throw new ErrnoException("lstat", OsConstants.ENOENT);
    } catch (IOException error) {
      throw new ErrnoException("lstat", OsConstants.EIO);
    }
  }

  // Replaces newPath in one step, as rename(2) does.
  @Implementation
  protected void rename(String oldPath, String newPath) throws ErrnoException {
    try {
      Files.move(Paths.get(oldPath), Paths.get(newPath), StandardCopyOption.ATOMIC_MOVE);
    } catch (NoSuchFileException error) {
      throw new ErrnoException("rename", OsConstants.ENOENT);
    } catch (IOException error) {
      throw new ErrnoException("rename", OsConstants.EIO);
    }
  }
}
