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
            // An option "$name" takes the value of name in the latest answer's data that holds it (a handle, say).
            val known = JSONObject()
            for (line in lines.filter { it.isNotBlank() }) {
                val step = JSONObject(line)
                val method = step.optString("method")
                val options = step.optJSONObject("options") ?: JSONObject()
                options.keys().asSequence().toList().forEach { key ->
                    val value = options.get(key)
                    if (value is String && value.startsWith("$")) options.put(key, known.opt(value.drop(1)))
                }
                if (method == "addListener") page.post(method, options)
                else if (method.isNotEmpty()) runCatching { page.call(method, options) }
                page.take().forEach { answer ->
                    println(answer)
                    answer.optJSONObject("data")?.let { data -> data.keys().forEach { known.put(it, data.get(it)) } }
                }
            }
        }
    }
}
