/*
 * Confines file access under a root directory to the libraries and replicas trees, state.json and
 * top-level temporary names. Every path component is checked with lstat so that no symbolic link
 * is crossed. Streams are opened through raw descriptors with O_NOFOLLOW, and each descriptor is
 * duplicated into a ParcelFileDescriptor stream. Tree helpers built on children list, size,
 * delete, and sweep out temporary leftovers that match the same name pattern.
 */
package com.solvara.solvara_mobile

import android.os.ParcelFileDescriptor
import android.system.ErrnoException
import android.system.Os
import android.system.OsConstants
import android.system.StructStat
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException

class PrivateFiles(private val root: File) {
    /**
     * Matches names such as ".tmp-123e4567-e89b-12d3-a456-426614174000-in"; the 36-character part
     * accepts hex digits and dashes in any order.
     */
    private val temporary = Regex(
        "^\\..*tmp-[0-9a-fA-F-]{36}" +
            "(-(in|out|capture\\.mht))?$"
    )

    fun resolve(path: String): File {
        val parts = path.split('/')
        // Rejects empty, "." and ".." segments, so "a//b", leading slashes and trailing slashes
        // all fail.
        require(parts.none {
            it.isEmpty() || it == "." || it == ".." ||
                it.contains('\\') || it.contains('\u0000')
        })
        // && binds tighter than ||, so "replicas/x/y" passes, and a single segment passes only as
        // state.json or a temporary name.
        require(
            parts.first() in setOf("libraries", "replicas") ||
                parts.size == 1 &&
                (path == "state.json" || temporary.matches(path))
        )
        var file = root
        // Each prefix is checked with lstat, so a link anywhere on the path throws, while missing
        // parts are allowed so that files not yet created can be resolved.
        for (part in parts) {
            file = File(file, part)
            stat(file)
        }
        return file
    }

    // Returns null for missing files and rejects symbolic links.
    private fun stat(file: File): StructStat? = try {
        val status = Os.lstat(file.path)
        require(!OsConstants.S_ISLNK(status.st_mode)) {
            "Symbolic link"
        }
        status
    } catch (error: ErrnoException) {
        // Errors other than ENOENT, such as permission failures, are rethrown.
        if (error.errno == OsConstants.ENOENT) null else throw error
    }

    @Throws(ErrnoException::class, IOException::class)
    fun input(file: File): FileInputStream? = try {
        val descriptor = Os.open(
            file.path,
            OsConstants.O_RDONLY or OsConstants.O_NOFOLLOW,
            0
        )
        try {
            // fstat checks the file that was actually opened, not whatever the path names by now.
            if (!OsConstants.S_ISREG(Os.fstat(descriptor).st_mode)) {
                throw IOException("Expected regular file")
            }
            // The stream owns a duplicate, so the original descriptor can be closed in finally on
            // both success and failure.
            ParcelFileDescriptor.AutoCloseInputStream(
                ParcelFileDescriptor.dup(descriptor)
            )
        } finally {
            Os.close(descriptor)
        }
    } catch (error: ErrnoException) {
        if (error.errno == OsConstants.ENOENT) null else throw error
    }

    @Throws(ErrnoException::class, IOException::class)
    fun output(file: File): FileOutputStream {
        val parent = file.parentFile!!
        // mkdirs also returns false when the directory already exists, so isDirectory tells that
        // case apart from a real failure.
        if (!parent.mkdirs() && !parent.isDirectory) {
            throw IOException("Cannot create parent directory")
        }
        // Owner read/write only (0600).
        val descriptor = Os.open(
            file.path,
            OsConstants.O_WRONLY or
                OsConstants.O_CREAT or
                OsConstants.O_TRUNC or
                OsConstants.O_NOFOLLOW,
            0b110_000_000
        )
        // The mode applies only when the file is created; O_TRUNC empties a file that already
        // exists.
        return ParcelFileDescriptor.AutoCloseOutputStream(
            try {
                ParcelFileDescriptor.dup(descriptor)
            } finally {
                Os.close(descriptor)
            }
        )
    }

    fun rename(source: File, destination: File) {
        // Both files must share a parent; a POSIX rename replaces any existing destination.
        require(source.parentFile == destination.parentFile)
        Os.rename(source.path, destination.path)
    }

    fun remove(file: File) {
        // A missing file is a no-op, and an ENOENT from a concurrent removal is ignored.
        val status = stat(file) ?: return
        if (OsConstants.S_ISDIR(status.st_mode)) {
            throw IOException("Expected regular file")
        }
        try {
            Os.remove(file.path)
        } catch (error: ErrnoException) {
            if (error.errno != OsConstants.ENOENT) throw error
        }
    }

    fun children(directory: File): List<Pair<File, Boolean>> {
        val status = stat(directory) ?: return emptyList()
        if (!OsConstants.S_ISDIR(status.st_mode)) {
            throw IOException("Expected directory")
        }
        // A null listing means either the directory has vanished (empty result) or it could not be
        // read (throws).
        val entries = directory.listFiles() ?: return if (
            stat(directory) == null
        ) emptyList() else throw IOException("Cannot list directory")
        // Entries that vanish before their stat are skipped; sockets and devices throw, and links
        // throw inside stat.
        return entries.mapNotNull { file ->
            val metadata = stat(file) ?: return@mapNotNull null
            when {
                OsConstants.S_ISDIR(metadata.st_mode) -> file to true
                OsConstants.S_ISREG(metadata.st_mode) -> file to false
                else -> throw IOException("Unsupported file type")
            }
        }
    }

    /**
     * Only regular file sizes are summed, recursively; directory entries add nothing themselves.
     */
    fun size(directory: File): Long =
        children(directory).sumOf { (file, isDirectory) ->
            if (isDirectory) size(file)
            else stat(file)?.st_size ?: 0L
        }

    fun removeTree(directory: File) {
        if (stat(directory) == null) return
        for ((file, isDirectory) in children(directory)) {
            if (isDirectory) removeTree(file) else remove(file)
        }
        // The directory is removed last, once all its contents are gone.
        Os.remove(directory.path)
    }

    private fun clean(directory: File) {
        for ((file, isDirectory) in children(directory)) {
            when {
                // A directory with a temporary name is deleted whole without being searched; other
                // directories are searched recursively.
                temporary.matches(file.name) ->
                    if (isDirectory) removeTree(file) else remove(file)
                isDirectory -> clean(file)
            }
        }
    }

    fun cleanTemporaryFiles() {
        // Both trees go through resolve, and a missing tree yields no children.
        clean(resolve("libraries"))
        clean(resolve("replicas"))
        for (file in root.listFiles()
            ?: throw IOException("Cannot list private files")) {
            if (temporary.matches(file.name))
                // Each top-level match is checked again by resolve before it is removed.
                remove(resolve(file.name))
        }
    }
}
