package com.solvara.solvara_mobile.example

import java.io.File
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The start: launches MainActivity under Robolectric and plays the page's part for each line of the
 * calls file named by -Dcalls (one JSON object a line), printing every answer as one JSON line.
 *
 *     mvn -q test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false -Dcalls=example/calls.jsonl
 */
@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun run() {
        val lines = File(System.getProperty("calls") ?: error("Name a calls file with -Dcalls=...")).readLines()
        Page().use { page ->
            for (line in lines.filter { it.isNotBlank() }) {
                val step = JSONObject(line)
                val method = step.optString("method")
                if (method == "addListener") page.post(method, step.optJSONObject("options") ?: JSONObject())
                else if (method.isNotEmpty()) runCatching { page.call(method, step.optJSONObject("options") ?: JSONObject()) }
                page.take().forEach { println(it) }
            }
        }
    }
}
