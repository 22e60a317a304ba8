/*
 * Replaces libcore.io.Linux.rename under Robolectric (API 26 and up) with a java.nio move, so code
 * that writes a file and renames it into place finds it at the new path on the host disk.
 */
package uts.sdk.modules.yanshuoUtsInputmethod

import android.system.ErrnoException
import android.system.OsConstants
import java.io.IOException
import java.nio.file.Files
import java.nio.file.Paths
import java.nio.file.StandardCopyOption
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowLinux

/** Robolectric leaves Os.rename a no-op; the host does the rename, as Android does, here. */
@Implements(className = "libcore.io.Linux", isInAndroidSdk = false, minSdk = 26)
class ShadowLinuxRename : ShadowLinux() {
    @Implementation
    fun rename(oldPath: String, newPath: String) {
        try {
            // REPLACE_EXISTING overwrites the target as a POSIX rename does; ATOMIC_MOVE makes the
            // move fail rather than fall back to copying.
            Files.move(Paths.get(oldPath), Paths.get(newPath), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
        } catch (e: IOException) {
            // Any IOException is reported as ENOENT, whatever the actual cause.
            throw ErrnoException("rename", OsConstants.ENOENT)
        }
    }
}
