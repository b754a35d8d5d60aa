/*
 * Exports the app's on-disk "database" directory as a ZIP into a content document, and can also
 * detect or delete that data. A shared depth-first walker opens each directory with O_NOFOLLOW,
 * confirms its type with fstat, and lists it through its /proc/self/fd path, passing directory
 * prefixes and regular files to callbacks. Export walks twice: first to total files and bytes,
 * then to write entries, and fails if the totals differ. Progress reports are throttled,
 * cancellation is read from an AtomicBoolean, and on any failure the destination document is
 * deleted and any temporary write grant is released.
 */
package com.solvara.solvara_mobile

import android.content.ContentResolver
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.ParcelFileDescriptor
import android.os.SystemClock
import android.provider.DocumentsContract
import android.system.ErrnoException
import android.system.Os
import android.system.OsConstants
import com.getcapacitor.JSObject
import java.io.BufferedOutputStream
import java.io.Closeable
import java.io.File
import java.io.FilterOutputStream
import java.io.IOException
import java.io.OutputStream
import java.nio.file.Files
import java.util.ArrayDeque
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import java.util.zip.Deflater
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

class LegacyDataExporter(context: Context) {
  companion object {
    /**
     * Sizes both the buffered ZIP output and the file copy buffer.
     */
    private const val BUFFER_SIZE = 64 * 1024
    /**
     * Minimum gap between throttled progress reports.
     */
    private const val PROGRESS_INTERVAL_MS = 200L
  }

  private val root = File(context.filesDir, "database")
  private val application = context.applicationContext
  private val resolver = context.contentResolver

  /**
   * Uses lstat, so a symbolic link reports its own mode; ENOENT gives null and any other errno
   * propagates.
   */
  private fun stat(file: File) =
    try {
      Os.lstat(file.path)
    } catch (error: ErrnoException) {
      if (error.errno == OsConstants.ENOENT) null else throw error
    }

  /**
   * A missing entry yields mode 0, which is not a directory, so the result is false.
   */
  private fun isDirectory(file: File) =
    OsConstants.S_ISDIR(stat(file)?.st_mode ?: 0)

  /**
   * O_NOFOLLOW refuses a symbolic link as the last component and O_NONBLOCK keeps a FIFO from
   * blocking the open. The fstat on the opened descriptor catches an entry replaced after its
   * lstat. A dup is returned so the raw descriptor is closed in finally whether or not the check
   * passes.
   */
  private fun open(file: File, directory: Boolean): ParcelFileDescriptor {
    val fd = Os.open(
      file.path,
      OsConstants.O_RDONLY or OsConstants.O_NOFOLLOW or OsConstants.O_NONBLOCK,
      0
    )
    try {
      val mode = Os.fstat(fd).st_mode
      val matches = if (directory)
        OsConstants.S_ISDIR(mode)
      else
        OsConstants.S_ISREG(mode)
      if (!matches) throw IOException("Legacy data entry changed type")
      return ParcelFileDescriptor.dup(fd)
    } finally {
      Os.close(fd)
    }
  }

  /**
   * One level of a walk: an open directory descriptor plus the ZIP path prefix, empty at the root
   * and like "a/b/" below it.
   */
  private class Directory(val fd: ParcelFileDescriptor, val prefix: String) : Closeable {
    // Entries are resolved through the open descriptor, not the original path
    val path = File("/proc/self/fd/${fd.fd}")
    /**
     * Set only on API 26+, so close can release the directory stream along with the descriptor.
     */
    private var listing: Closeable? = null

    /**
     * Listing starts on first access; below API 26 the whole listing is read at once, and a null
     * list becomes an IOException.
     */
    val names: Iterator<String> by lazy {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        val stream = Files.newDirectoryStream(path.toPath())
        listing = stream
        stream.iterator().asSequence().map { it.fileName.toString() }.iterator()
      } else {
        (path.list() ?: throw IOException("Cannot list legacy data directory")).iterator()
      }
    }

    override fun close() {
      try {
        listing?.close()
      } finally {
        fd.close()
      }
    }
  }

  /**
   * Keeps one open Directory per level on an explicit stack. Returns true only when visitFile
   * returns true, which stops the walk early. Returns false if the root is missing or not a
   * directory, if it has neither a workspace nor a config subdirectory, or once every entry has
   * been visited. visitDirectory runs right after a directory is pushed and before its children
   * are visited.
   */
  private fun walk(
    checkCancelled: () -> Unit = {},
    visitDirectory: (String) -> Unit = {},
    visitFile: (File, String, Long) -> Boolean
  ): Boolean {
    if (!isDirectory(root)) return false
    val stack = ArrayDeque<Directory>()
    val data = Directory(open(root, true), "")
    stack.addLast(data)
    try {
      if (!isDirectory(File(data.path, "workspace")) && !isDirectory(File(data.path, "config")))
        return false
      while (stack.isNotEmpty()) {
        checkCancelled()
        val current = stack.last
        // An exhausted directory is popped and closed, and its parent's iterator resumes where it
        // stopped.
        if (!current.names.hasNext()) {
          stack.removeLast().close()
          continue
        }
        val name = current.names.next()
        // The temporary directory at the root is not part of the data
        if (current === data && name == "tmpdir") continue
        val file = File(current.path, name)
        // Entries that vanished since they were listed are skipped.
        val stat = stat(file) ?: continue
        val zipPath = "${current.prefix}$name"
        // Entries of any other type, such as symbolic links, sockets or devices, are ignored.
        when {
          OsConstants.S_ISDIR(stat.st_mode) -> {
            val directory = Directory(open(file, true), "$zipPath/")
            stack.addLast(directory)
            visitDirectory(directory.prefix)
          }
          OsConstants.S_ISREG(stat.st_mode) ->
            if (visitFile(file, zipPath, stat.st_size)) return true
        }
      }
    } finally {
      // Closes any descriptors still open after an early return or an exception.
      while (stack.isNotEmpty()) stack.removeLast().close()
    }
    return false
  }

  /**
   * Becomes true at the first regular file, so a tree holding only directories counts as no data.
   */
  fun hasLegacyData() = walk { _, _, _ -> true }

  /**
   * Removes the tree bottom-up: non-directories as they are met, and each directory after its
   * listing is exhausted and closed. A missing root returns quietly, a non-directory root throws,
   * and ENOENT on removal is ignored. Unlike walk, it does not skip tmpdir and does not require
   * workspace or config.
   */
  @Throws(ErrnoException::class, IOException::class)
  fun delete() {
    val rootStat = stat(root) ?: return
    if (!OsConstants.S_ISDIR(rootStat.st_mode)) throw IOException("Expected legacy data directory")
    val stack = ArrayDeque<Pair<Directory, File>>()
    stack.addLast(Directory(open(root, true), "") to root)
    try {
      while (stack.isNotEmpty()) {
        val (current, currentFile) = stack.last
        if (!current.names.hasNext()) {
          stack.removeLast().first.close()
          try {
            Os.remove(currentFile.path)
          } catch (error: ErrnoException) {
            if (error.errno != OsConstants.ENOENT) throw error
          }
          continue
        }
        val name = current.names.next()
        val file = File(current.path, name)
        val stat = stat(file) ?: continue
        // Removal uses the path under the original root, while listing and type checks go through
        // the descriptor path.
        val destination = File(currentFile, name)
        if (OsConstants.S_ISDIR(stat.st_mode)) {
          stack.addLast(Directory(open(file, true), "") to destination)
        } else {
          try {
            Os.remove(destination.path)
          } catch (error: ErrnoException) {
            if (error.errno != OsConstants.ENOENT) throw error
          }
        }
      }
    } finally {
      while (stack.isNotEmpty()) stack.removeLast().first.close()
    }
  }

  private class ArchiveStream(output: OutputStream) :
    ZipOutputStream(BufferedOutputStream(output, BUFFER_SIZE)) {
    var aborted = false

    // An aborted archive is left without its central directory
    override fun finish() {
      // ZipOutputStream.close calls finish, so this flag also controls what use writes when it
      // closes the stream.
      if (!aborted) super.finish()
    }
  }

  /**
   * Holds write access for the length of an export. Returns null when a persisted write grant
   * already exists or a SecurityException occurs. Otherwise it returns a Closeable that undoes the
   * grant it made: a self-grant on API 26+, or a persistable grant below that.
   */
  private fun retainDestination(uri: Uri): Closeable? {
    return try {
      if (resolver.persistedUriPermissions.any { it.uri == uri && it.isWritePermission }) {
        null
      } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        application.grantUriPermission(application.packageName, uri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
        Closeable {
          application.revokeUriPermission(
            application.packageName,
            uri,
            Intent.FLAG_GRANT_WRITE_URI_PERMISSION
          )
        }
      } else {
        resolver.takePersistableUriPermission(uri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
        Closeable { resolver.releasePersistableUriPermission(uri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION) }
      }
    } catch (_: SecurityException) {
      null
    }
  }

  /**
   * Throws CancellationException once the flag is set; on success it returns status, bytes and
   * files.
   */
  @Throws(IOException::class)
  fun export(
    uri: Uri,
    cancelled: AtomicBoolean,
    onProgress: (JSObject) -> Unit
  ): JSObject {
    if (uri.scheme != ContentResolver.SCHEME_CONTENT) {
      throw IllegalArgumentException("Expected a document URI")
    }
    var retained: Closeable? = null
    return try {
      retained = retainDestination(uri)
      fun report(phase: String, bytes: Long, total: Long, files: Int, totalFiles: Int) =
        onProgress(
          JSObject()
            .put("phase", phase)
            .put("processedBytes", bytes)
            .put("totalBytes", total)
            .put("processedFiles", files)
            .put("totalFiles", totalFiles)
        )
      fun ensureActive() {
        if (cancelled.get()) throw CancellationException()
      }

      ensureActive()
      // The first report has every counter at zero.
      report("preparing", 0, 0, 0, 0)

      var lastProgress = SystemClock.elapsedRealtime()
      var totalBytes = 0L
      var totalFiles = 0
      var processedBytes = 0L
      var processedFiles = 0
      // Sends at most one report per 200 ms: with the last report at 0 ms, a call at 150 ms
      // returns, and a call at 250 ms sends and moves lastProgress to 250.
      fun reportIfDue(phase: String) {
        val now = SystemClock.elapsedRealtime()
        if (now - lastProgress < PROGRESS_INTERVAL_MS) return
        lastProgress = now
        report(phase, processedBytes, totalBytes, processedFiles, totalFiles)
      }
      // Counting pass: sums the lstat sizes of regular files, and returning false makes the walk
      // visit everything.
      walk(
        checkCancelled = ::ensureActive,
        visitFile = { _, _, size ->
          totalBytes += size
          totalFiles++
          false
        }
      )
      ensureActive()
      // Because this throw is inside the try, the empty destination document is also deleted.
      if (totalFiles == 0) throw IOException("No legacy data files found")
      reportIfDue("exporting")

      val buffer = ByteArray(BUFFER_SIZE)
      val output = resolver.openOutputStream(uri, "w")
        ?: throw IOException("Cannot open the destination document")
      output.use { destination ->
        val observedOutput = object : FilterOutputStream(destination) {
          override fun write(bytes: ByteArray, offset: Int, length: Int) {
            ensureActive()
            out.write(bytes, offset, length)
          }
        }
        ArchiveStream(observedOutput).use { archive ->
          archive.setLevel(Deflater.BEST_SPEED)
          try {
            walk(
              checkCancelled = ::ensureActive,
              visitDirectory = { prefix ->
                archive.putNextEntry(ZipEntry(prefix))
                archive.closeEntry()
              },
              visitFile = { file, zipPath, _ ->
                open(file, false).let { fd ->
                  ParcelFileDescriptor.AutoCloseInputStream(fd).use { data ->
                    archive.putNextEntry(ZipEntry(zipPath))
                    while (true) {
                      ensureActive()
                      val read = data.read(buffer)
                      if (read == -1) break
                      archive.write(buffer, 0, read)
                      processedBytes += read
                      reportIfDue("exporting")
                    }
                    archive.closeEntry()
                  }
                }
                processedFiles++
                reportIfDue("exporting")
                false
              }
            )
            ensureActive()
            // For example, a file that grew by 10 bytes between passes leaves processedBytes 10
            // above totalBytes, and the export fails.
            if (processedFiles != totalFiles || processedBytes != totalBytes)
              throw IOException("Legacy data changed during export")
            // Finishing inside the try means a failure here also marks the archive aborted, so
            // close does not finish it again.
            archive.finish()
            archive.flush()
          } catch (error: Throwable) {
            // Set before use closes the archive, so the partial archive gets no central directory.
            archive.aborted = true
            throw error
          }
        }
      }
      // A cancellation arriving after the archive is written still fails the export and deletes
      // the document.
      ensureActive()
      JSObject()
        .put("status", "completed")
        .put("bytes", processedBytes)
        .put("files", processedFiles)
    } catch (error: Throwable) {
      // An OutOfMemoryError is rethrown as an IOException with the original error as its cause.
      val exported = if (error is OutOfMemoryError) {
        IOException("Insufficient memory for the ZIP directory", error)
      } else error
      // Errors from deleting or releasing are ignored so that the original error is the one
      // thrown.
      runCatching { DocumentsContract.deleteDocument(resolver, uri) }
      runCatching { retained?.close() }
      throw exported
    }.also {
      runCatching { retained?.close() }
    }
  }
}
