/*
 * Exercises the legacy data calls on files/database: detectLegacyData, exportLegacyData into a
 * document from the picker, deleteLegacyData and cancelLegacyDataExport. Page.document plays the
 * picker: it answers the picker request with a content URI whose writes go to a temp file, or it
 * cancels when the path is null. The expected answers fix which files are exported and show that
 * only one operation runs at a time. They also show that a tree which changes during an export
 * fails without leaving the document behind.
 */
package com.solvara.solvara_mobile

import com.solvara.solvara_mobile.example.Page
import java.io.File
import java.io.FileOutputStream
import java.nio.file.Files
import java.util.zip.ZipFile
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LegacyDataTest {
    private val page = Page()
    private val root = File(page.activity.filesDir, "database")
    /**
     * createTempFile followed by delete only reserves a unique path, so the document exists only
     * if an export writes it, which later tests check.
     */
    private val document = File.createTempFile("legacy", ".zip").apply { delete() }

    @After
    fun close() {
        page.close()
        document.delete()
    }

    /**
     * Makes the parent folders first, so any nested path can be written in one call.
     */
    private fun file(path: String, text: String = "data") = File(root, path).apply { parentFile!!.mkdirs(); writeText(text) }

    private fun detect() = page.call("detectLegacyData").getJSONObject("data").getBoolean("exists")

    private fun legacyFolder() {
        file("workspace/a.txt", "alpha")
        file("workspace/sub/b.txt", "beta")
        file("config/c.json", "{}")
        file("tmpdir/skipped.txt")
        // The export leaves out tmpdir and this link, leaving 3 files: alpha (5 bytes) + beta (4)
        // + {} (2) = 11 bytes, as asserted below.
        Files.createSymbolicLink(File(root, "workspace/link").toPath(), File(root, "config/c.json").toPath())
    }

    @Test
    fun exportsAZipOfTheLegacyFolder() {
        legacyFolder()
        // Progress events come to this listener and carry save true, while the export's own answer
        // does not.
        page.post("addListener", JSONObject().put("eventName", "legacyExportProgress"))
        val export = page.post("exportLegacyData")
        page.document(document.path)
        // Progress events arrive under the listener's id, so the final answer is picked out by the
        // export's id with save false.
        val result = page.await { it.optString("callbackId") == export && !it.optBoolean("save") }.getJSONObject("data")
        assertEquals("completed", result.getString("status"))
        assertEquals(3, result.getInt("files"))
        assertEquals(11L, result.getLong("bytes"))
        val names = ZipFile(document).use { zip -> zip.entries().toList().map { it.name }.sorted() }
        // Folders come in as entries with a trailing slash; tmpdir and the link are not in the
        // zip.
        assertEquals(listOf("config/", "config/c.json", "workspace/", "workspace/a.txt", "workspace/sub/", "workspace/sub/b.txt"), names)
        assertEquals("preparing", page.await { it.optBoolean("save") }.getJSONObject("data").getString("phase"))
    }

    @Test
    fun detectsOnlyFilesUnderWorkspaceOrConfig() {
        // An empty workspace folder does not count, nor does a file in another folder; a single
        // file under config does.
        assertFalse(detect())
        File(root, "workspace").mkdirs()
        assertFalse(detect())
        file("other/a.txt")
        File(root, "workspace").delete()
        assertFalse(detect())
        file("config/c.json")
        assertTrue(detect())
    }

    @Test
    fun deleteRemovesTheFolder() {
        legacyFolder()
        assertTrue(detect())
        assertTrue(page.call("deleteLegacyData").getBoolean("success"))
        assertFalse(root.exists())
        // Only the database folder goes, and filesDir itself stays.
        assertTrue(File(page.activity.filesDir, "database").parentFile!!.exists())
        assertFalse(detect())
    }

    @Test
    fun oneOperationAtATimeAndCancels() {
        legacyFolder()
        val first = page.post("exportLegacyData")
        // While the first export waits on the picker, a second export is rejected and delete
        // answers with success false.
        assertEquals("A legacy data operation is already in progress", page.call("exportLegacyData").getJSONObject("error").getString("message"))
        assertFalse(page.call("deleteLegacyData").getBoolean("success"))
        page.document(null)
        assertEquals("cancelled", page.await { it.optString("callbackId") == first }.getJSONObject("data").getString("status"))

        val second = page.post("exportLegacyData")
        // A cancel sent before the picker answers still ends the export as cancelled, even though
        // a document is then chosen. No document is left, and the legacy folder stays.
        page.call("cancelLegacyDataExport")
        page.document(document.path)
        assertEquals("cancelled", page.await { it.optString("callbackId") == second }.getJSONObject("data").getString("status"))
        assertFalse(document.exists())
        assertTrue(root.exists())
    }

    @Test
    fun aTreeThatChangesBetweenThePassesFails() {
        legacyFolder()
        val export = page.post("exportLegacyData")
        // The document is opened between the counting pass and the writing pass.
        page.document(document.path) { file("workspace/late.txt"); FileOutputStream(document) }
        // The extra file makes the tree differ between the passes, so the export answers with an
        // error and the document it opened is gone afterwards.
        val answer = page.await { it.optString("callbackId") == export }
        assertEquals("Legacy data changed during export", answer.getJSONObject("error").getString("message"))
        assertFalse(document.exists())
    }
}
