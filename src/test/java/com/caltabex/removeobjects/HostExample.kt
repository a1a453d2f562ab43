package com.caltabex.removeobjects

import org.json.JSONArray
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

/**
 * The start: plays the calls of the file named by system property `calls` (one JSON object a line:
 * channel, method, args; "@path" stands for that file's bytes) and prints one line per answer. When
 * property `out` names a folder, each byte array answered is written there.
 */
@RunWith(RobolectricTestRunner::class)
class HostExample {

    @Test
    fun run() {
        val out = System.getProperty("out")?.let { File(it).apply { mkdirs() } }
        val host = Host()
        File(System.getProperty("calls") ?: "examples/calls.jsonl").readLines().forEachIndexed { index, line ->
            if (line.isBlank()) return@forEachIndexed
            val json = JSONObject(line)
            val channel = json.getString("channel")
            val method = json.getString("method")
            val text = when (val answer = host.call(channel, method, toDart(json.opt("args")))) {
                is Answer.Success -> {
                    if (out != null) save(answer.value, File(out, "${index + 1}-$method"))
                    show(answer.value)
                }
                is Answer.Error -> "error ${answer.code}: ${answer.message}"
                Answer.NotImplemented -> "not implemented"
                Answer.NoAnswer -> "no answer"
            }
            println("$channel $method -> $text")
        }
    }

    /** JSON to the values Flutter's codec delivers: Integer or Long, Double, ArrayList, HashMap. */
    private fun toDart(value: Any?): Any? = when (value) {
        null, JSONObject.NULL -> null
        is String -> if (value.startsWith("@")) File(value.substring(1)).readBytes() else value
        is Int, is Long -> value
        is Number -> value.toDouble()
        is JSONArray -> ArrayList((0 until value.length()).map { toDart(value.get(it)) })
        is JSONObject -> HashMap(value.keys().asSequence().associateWith { toDart(value.get(it)) })
        else -> value
    }

    private fun show(value: Any?): String = when (value) {
        is ByteArray -> "bytes[${value.size}]"
        is Map<*, *> -> value.entries.joinToString(", ", "{", "}") { "${it.key}=${show(it.value)}" }
        is Collection<*> -> value.joinToString(", ", "[", "]") { show(it) }
        is Array<*> -> show(value.toList())
        is IntArray -> value.contentToString()
        is LongArray -> value.contentToString()
        is FloatArray -> value.contentToString()
        is DoubleArray -> value.contentToString()
        else -> value.toString()
    }

    /** Writes each byte array in [value] to <prefix>-<key>.bin (key "value" at the top). */
    private fun save(value: Any?, prefix: File, key: String? = null) {
        when (value) {
            is ByteArray -> File(prefix.parentFile, "${prefix.name}-${key ?: "value"}.bin").writeBytes(value)
            is Map<*, *> -> value.forEach { (k, v) -> save(v, prefix, listOfNotNull(key, k).joinToString(".")) }
            is Collection<*> -> value.forEachIndexed { i, v -> save(v, prefix, listOfNotNull(key, i).joinToString(".")) }
        }
    }
}
