package com.solvara.solvara_mobile.example

import android.view.KeyEvent
import java.io.File
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The start: launches MainActivity under Robolectric and plays the page's part for each line of the
 * calls file named by -Dcalls (one JSON object a line), printing every answer as one JSON line.
 * `{"method": ...}` lines are the page's calls, `{"host": ...}` lines what a person or the system
 * does. -DlegacyData=folder first copies a folder to files/database, as an earlier version left it.
 *
 *     mvn -q test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false -Dcalls=example/calls.jsonl
 */
@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun run() {
        val lines = File(System.getProperty("calls") ?: error("Name a calls file with -Dcalls=...")).readLines()
        Page().use { page ->
            System.getProperty("legacyData")?.let { File(it).copyRecursively(File(page.activity.filesDir, "database")) }
            // An option "$name" takes the value of name in the latest answer's data that holds it (a handle, say).
            val known = JSONObject()
            // Calls that wait for the system (the document picker, say) are answered after a later line.
            val pending = mutableSetOf<String>()
            for (line in lines.filter { it.isNotBlank() }) {
                val step = JSONObject(line)
                val method = step.optString("method")
                val options = step.optJSONObject("options") ?: JSONObject()
                options.keys().asSequence().toList().forEach { key ->
                    val value = options.get(key)
                    if (value is String && value.startsWith("$")) options.put(key, known.opt(value.drop(1)))
                }
                if (method.isNotEmpty()) {
                    val id = page.post(method, options)
                    if (method != "addListener") pending += id
                    if (method !in setOf("addListener", "exportLegacyData", "captureWebpage")) settle(page, pending)
                } else {
                    when (step.getString("host")) {
                        "document" -> page.document(step.optString("path").ifEmpty { null })
                        "save" -> page.save(step.optString("screenshot").ifEmpty { null })
                        "key" -> step.getInt("code").let { code ->
                            page.activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, code))
                            page.activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, code))
                        }
                        "back" -> page.activity.onBackPressedDispatcher.onBackPressed()
                        "focus" -> page.controller.windowFocusChanged(true)
                        "pause" -> page.controller.pause()
                        "resume" -> page.controller.resume()
                    }
                    settle(page, pending)
                }
                page.take().forEach { answer ->
                    println(answer)
                    if (!answer.optBoolean("save")) pending -= answer.getString("callbackId")
                    answer.optJSONObject("data")?.let { data -> data.keys().forEach { known.put(it, data.get(it)) } }
                }
            }
        }
    }

    /** Waits up to 30 seconds for the pending calls' answers. */
    private fun settle(page: Page, pending: Set<String>) {
        runCatching { page.waitUntil { pending.all(page::answered) } }
    }
}
