/*
 * Runs an operation named in the bundled commands.json against a local database through the native
 * execute function, and a lock on the object lets only one call run at a time. run builds one SQL
 * script from the schema statements plus the operation's statements inside a transaction. For
 * "find" it also supplies a dictionary directory that is copied once from assets.
 */
package com.solvara.solvara_mobile

import android.content.Context
import java.io.File
import java.io.FileOutputStream
import java.util.UUID
import org.json.JSONObject

object LocalSearch {
    init { System.loadLibrary("hamstersearch") }

    @Synchronized
    fun run(context: Context, database: File, op: String, input: String): String {
        val commands = context.assets.open("commands.json").bufferedReader().use { JSONObject(it.readText()) }
        require(op != "schema" && commands.has(op))
        // For schema ["A","B"] and op ["C"], the script is "A;B;BEGIN;C;COMMIT".
        val sql = (commands.statements("schema") + "BEGIN" + commands.statements(op) + "COMMIT").joinToString(";")
        val dictionary = if (op == "find") dictionary(context).path else ""
        database.parentFile!!.mkdirs()
        val result = execute(database.path.toByteArray(), dictionary.toByteArray(), sql.toByteArray(), input.toByteArray())
            .decodeToString()
        // A leading "!" marks a native failure, and the rest of the text becomes the
        // IllegalStateException message.
        if (result.startsWith("!")) error(result.drop(1))
        return result
    }

    private fun JSONObject.statements(key: String): List<String> = getJSONArray(key).let { array ->
        List(array.length()) { array.getString(it) }
    }

    private fun dictionary(context: Context): File {
        val current = File(context.noBackupFilesDir, "jieba-v0.7.1")
        if (current.isDirectory) return current
        // Files are copied into a uniquely named directory and then renamed into place, so the
        // fixed directory appears only once all five files are present.
        val staging = File(context.noBackupFilesDir, "jieba-${UUID.randomUUID()}")
        check(staging.mkdir())
        try {
            listOf("jieba.dict", "user.dict", "hmm_model", "idf", "stop_words").forEach { name ->
                context.assets.open("dict/$name.utf8").use { input ->
                    FileOutputStream(File(staging, "$name.utf8")).use { output -> input.copyTo(output) }
                }
            }
            check(staging.renameTo(current))
            staging.deleteRecursively()
            return current
        } catch (error: Throwable) {
            staging.deleteRecursively()
            throw error
        }
    }

    private external fun execute(database: ByteArray, dictionary: ByteArray, sql: ByteArray, input: ByteArray): ByteArray
}
