/*
 * Checks the private file calls on filesDir: writeFile and readFile in chunks with handles,
 * closeFile, readdir, size, rename, remove, removeTree and cleanTemporaryFiles, plus the path
 * rules. Each test works in its own libraries/<uuid> folder. call turns an answer into its data,
 * or into an object holding only the error, so tests can check has("error").
 */
package com.solvara.solvara_mobile

import com.solvara.solvara_mobile.example.Page
import java.io.File
import java.nio.file.Files
import java.util.Base64
import java.util.UUID
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PrivateFilesTest {
    private val page = Page()
    private val root: File get() = page.activity.filesDir
    private val library = "libraries/${UUID.randomUUID()}"

    @After
    fun close() = page.close()

    /**
     * Each pair goes into the options. A success with no data gives an empty object, so a length
     * of 0 means the answer held no handle.
     */
    private fun call(method: String, vararg options: Pair<String, Any?>): JSONObject {
        val answer = page.call(method, JSONObject().apply { options.forEach { (key, value) -> put(key, value) } })
        return if (answer.getBoolean("success")) answer.optJSONObject("data") ?: JSONObject()
        else JSONObject().put("error", answer.getJSONObject("error"))
    }

    private fun encode(bytes: ByteArray) = Base64.getEncoder().encodeToString(bytes)

    private fun write(path: String, bytes: ByteArray) = call("writeFile", "path" to path, "data" to encode(bytes), "last" to true)

    @Test
    fun writesAndReadsInChunksWithHandles() {
        val bytes = ByteArray(300_000) { (it * 31).toByte() }
        // 262,148 base64 characters decode to 196,611 bytes and are refused. The 196,608-byte
        // chunk below (262,144 characters) is accepted, and without last it returns a handle.
        assertTrue(call("writeFile", "path" to "$library/a.bin", "data" to "A".repeat(262_148)).has("error"))
        val first = call("writeFile", "path" to "$library/a.bin", "data" to encode(bytes.copyOfRange(0, 196_608)))
        // The final chunk, sent with last true, makes 196,608 + 103,392 = 300,000 bytes; the
        // answer holds no data.
        assertEquals(0, call("writeFile", "handle" to first.getString("handle"), "data" to encode(bytes.copyOfRange(196_608, 300_000)), "last" to true).length())
        // A read by path reports the whole size of 300,000 and hands back a handle for the rest.
        // Reading with that handle gives the remaining 103,392 bytes and no handle, so the first
        // read returned 196,608.
        val head = call("readFile", "path" to "$library/a.bin")
        assertEquals(300_000, head.getInt("size"))
        val tail = call("readFile", "handle" to head.getString("handle"))
        assertEquals(103_392, tail.getInt("size"))
        assertFalse(tail.has("handle"))
        assertArrayEquals(bytes, Base64.getDecoder().decode(head.getString("data")) + Base64.getDecoder().decode(tail.getString("data")))
        // Once the last chunk has been read, the handle is closed.
        assertEquals("Closed handle", call("readFile", "handle" to head.getString("handle")).getJSONObject("error").getString("message"))
    }

    @Test
    fun closeFileEndsAHandle() {
        // A write without last leaves its handle open; after closeFile, further writes fail, and
        // the file keeps only the first byte.
        val handle = call("writeFile", "path" to "$library/a.bin", "data" to encode(byteArrayOf(1))).getString("handle")
        call("closeFile", "handle" to handle)
        assertEquals("Closed handle", call("writeFile", "handle" to handle, "data" to encode(byteArrayOf(2))).getJSONObject("error").getString("message"))
        assertArrayEquals(byteArrayOf(1), File(root, "$library/a.bin").readBytes())
    }

    @Test
    fun listsSizesRenamesAndRemoves() {
        write("$library/a.txt", ByteArray(10))
        write("$library/sub/b.txt", ByteArray(5))
        val entries = call("readdir", "path" to library).getJSONArray("entries")
        val kinds = (0 until entries.length()).associate { entries.getJSONObject(it).let { e -> e.getString("name") to e.getString("kind") } }
        assertEquals(mapOf("a.txt" to "file", "sub" to "directory"), kinds)
        // size adds up the files below the folder: 10 + 5 = 15.
        assertEquals(15, call("size", "path" to library).getInt("bytes"))
        call("rename", "source" to "$library/a.txt", "destination" to "$library/c.txt")
        assertTrue(File(root, "$library/c.txt").isFile)
        assertFalse(File(root, "$library/a.txt").exists())
        // Renaming into the existing sub folder fails with code IO.
        assertEquals("IO", call("rename", "source" to "$library/c.txt", "destination" to "$library/sub/c.txt").getJSONObject("error").getString("code"))
        call("remove", "path" to "$library/c.txt")
        assertFalse(File(root, "$library/c.txt").exists())
        // Removing a missing path is not an error, but removing the sub folder, which still holds
        // b.txt, fails with code IO.
        assertFalse(call("remove", "path" to "$library/missing").has("error"))
        assertEquals("IO", call("remove", "path" to "$library/sub").getJSONObject("error").getString("code"))
    }

    @Test
    fun removeTreeNeedsASlash() {
        write("$library/sub/b.txt", ByteArray(5))
        // A path with no slash, here "libraries", is refused and nothing is removed; the
        // libraries/<uuid> path is removed entirely.
        assertTrue(call("removeTree", "path" to "libraries").has("error"))
        assertTrue(File(root, "$library/sub/b.txt").exists())
        call("removeTree", "path" to library)
        assertFalse(File(root, library).exists())
    }

    @Test
    fun cleansOnlyTemporaryNames() {
        // The names cleaned are .tmp-<uuid>-in at the top, .tmp-<uuid>-capture.mht in a library
        // and a .tmp-<uuid> folder under replicas. A tmp- name without the dot and state.json
        // stay.
        val id = UUID.randomUUID()
        write(".tmp-$id-in", ByteArray(1))
        write("$library/.tmp-$id-capture.mht", ByteArray(1))
        write("replicas/$id/.tmp-$id/inner.bin", ByteArray(1))
        write("$library/tmp-$id", ByteArray(1))
        write("state.json", ByteArray(1))
        call("cleanTemporaryFiles")
        assertFalse(File(root, ".tmp-$id-in").exists())
        assertFalse(File(root, "$library/.tmp-$id-capture.mht").exists())
        assertFalse(File(root, "replicas/$id/.tmp-$id").exists())
        assertTrue(File(root, "$library/tmp-$id").exists())
        assertTrue(File(root, "state.json").exists())
    }

    @Test
    fun refusesPathsOutsideTheRules() {
        File(root, "outside").apply { parentFile!!.mkdirs(); writeText("secret") }
        File(root, library).mkdirs()
        Files.createSymbolicLink(File(root, "$library/link").toPath(), root.toPath())
        Files.createSymbolicLink(File(root, "$library/file").toPath(), File(root, "outside").toPath())
        // All are refused: a .. step, a top-level name that is not allowed, an empty path, a
        // double slash, a . step, a backslash, a NUL, a top-level .tmp name, a path through a link
        // to a folder, and a link to a file.
        for (path in listOf("libraries/../outside", "outside", "", "libraries//a", "libraries/./a", "libraries/a\\b", "libraries/a\u0000",
            ".tmp-x-in", "$library/link/outside", "$library/file")) {
            // The path is the assertion's message, so a failure names the path that got through.
            assertEquals(path, "IO", call("readFile", "path" to path).getJSONObject("error").getString("code"))
        }
        // state.json at the top is allowed to be read, while outside at the same level is not.
        write("state.json", "{}".toByteArray())
        assertEquals("{}", String(Base64.getDecoder().decode(call("readFile", "path" to "state.json").getString("data"))))
    }
}
