/*
 * Checks searchIndex, which takes a libraryId, an op and a JSON string as input, and answers with
 * success or with an error that carries a code. Adding, finding and removing are checked for
 * Chinese and English text. The tests also check where the index file lives and how the dictionary
 * is copied into noBackupFilesDir on the first find.
 */
package com.solvara.solvara_mobile

import com.solvara.solvara_mobile.example.Page
import java.io.File
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LocalSearchTest {
    private val page = Page()
    /**
     * A fresh random UUID keeps each test's library apart; the refusal test shows that libraryId
     * has to be a UUID.
     */
    private val library = UUID.randomUUID().toString()

    @After
    fun close() = page.close()

    /**
     * input always goes as a string: a JSONArray becomes JSON text, and a plain String passes
     * unchanged.
     */
    private fun search(op: String, input: Any, libraryId: String = library): JSONObject =
        page.call("searchIndex", JSONObject().put("libraryId", libraryId).put("op", op).put("input", input.toString()))

    private fun find(query: String): List<String> {
        // rows comes back as JSON text inside data, so it is parsed a second time.
        val rows = JSONArray(search("find", query).getJSONObject("data").getString("rows"))
        return List(rows.length()) { rows.getJSONObject(it).getString("id") }
    }

    @Test
    fun indexesFindsAndRemoves() {
        val documents = JSONArray()
            .put(JSONObject().put("id", "a").put("text", "我们喜欢北京大学"))
            .put(JSONObject().put("id", "b").put("text", "Robolectric runs Android code"))
        assertTrue(search("add", documents).getBoolean("success"))
        // Part of the Chinese text finds a, and English matching ignores case, as android and
        // Android both find b.
        assertEquals(listOf("a"), find("北京"))
        assertEquals(listOf("b"), find("android"))
        assertTrue(search("remove", JSONArray().put("a")).getBoolean("success"))
        assertEquals(emptyList<String>(), find("北京"))
        assertEquals(listOf("b"), find("Android"))
        assertTrue(File(page.activity.filesDir, "replicas/$library/search-v1.sqlite").isFile)
    }

    @Test
    fun refusesUnknownOpsSchemaAndBadLibraries() {
        // An unknown op, the schema op, an id that is not a UUID and one with ../ all fail with
        // code IO.
        for (answer in listOf(search("drop", "[]"), search("schema", "[]"), search("find", "x", "not-a-uuid"), search("find", "x", "../$library"))) {
            assertFalse(answer.getBoolean("success"))
            assertEquals("IO", answer.getJSONObject("error").getString("code"))
        }
    }

    @Test
    fun anSqlErrorIsARejection() {
        val answer = search("add", "not json")
        assertFalse(answer.getBoolean("success"))
        // The message is passed as the assertion's message, so a failure shows what came back.
        assertTrue(answer.getJSONObject("error").getString("message"), answer.getJSONObject("error").getString("message").contains("JSON"))
    }

    @Test
    fun copiesTheDictionaryOnceAndReusesIt() {
        search("add", JSONArray().put(JSONObject().put("id", "a").put("text", "北京")))
        // add does not copy the dictionary; the first find does.
        assertFalse(File(page.activity.noBackupFilesDir, "jieba-v0.7.1").exists())
        assertEquals(listOf("a"), find("北京"))
        val dictionary = File(page.activity.noBackupFilesDir, "jieba-v0.7.1")
        val copied = File(dictionary, "jieba.dict.utf8").lastModified()
        // The emptied user dictionary staying empty and the unchanged lastModified show that the
        // second find reuses the copy; only one such folder exists.
        File(dictionary, "user.dict.utf8").writeText("")
        assertEquals(listOf("a"), find("北京"))
        assertEquals("", File(dictionary, "user.dict.utf8").readText())
        assertEquals(copied, File(dictionary, "jieba.dict.utf8").lastModified())
        assertEquals(listOf("jieba-v0.7.1"), page.activity.noBackupFilesDir.list()!!.filter { it.startsWith("jieba") })
    }
}
