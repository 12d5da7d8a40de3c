/*
 * Wraps org.json so callers can build request bodies from Kotlin maps and lists and read replies
 * through Node. Node turns missing keys, wrong types and JSON null into absent values or defaults.
 * parse gives a node whose exists is false when the text is null or not JSON.
 */
package com.lorraren.app.core.network

import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener

/** Lenient JSON over org.json: screens read optional fields freely, so nothing here throws. */
object Json {
    fun parse(text: String?): Node = Node(runCatching { JSONTokener(text ?: "").nextValue() }.getOrNull())

    /**
     * Example: mapOf("a" to listOf(1, null)) becomes {"a":[1,null]}, and a bare String comes out
     * quoted.
     */
    fun stringify(value: Any?): String = when (val w = wrap(value)) {
        is String -> JSONObject.quote(w)
        else -> w.toString()
    }

    private fun wrap(v: Any?): Any = when (v) {
        null -> JSONObject.NULL
        is Map<*, *> -> JSONObject().apply { v.forEach { (k, x) -> put(k.toString(), wrap(x)) } }
        is Iterable<*> -> JSONArray().apply { v.forEach { put(wrap(it)) } }
        else -> v
    }

    /** A missing key or index gives a node whose [exists] is false, so chains like `j["a"][0]["b"]` are safe. */
    class Node(private val v: Any?) {
        val exists get() = v != null && v != JSONObject.NULL
        operator fun get(key: String) = Node((v as? JSONObject)?.opt(key))
        operator fun get(index: Int) = Node((v as? JSONArray)?.opt(index))
        /**
         * Any present value gives its text, so the number 12 reads as "12" and an object reads as
         * its JSON.
         */
        val string: String? get() = if (exists) v.toString() else null
        val double: Double? get() = (v as? Number)?.toDouble() ?: (v as? String)?.toDoubleOrNull()
        val doubleValue get() = double ?: 0.0
        val long: Long? get() = (v as? Number)?.toLong() ?: (v as? String)?.toLongOrNull()
        /**
         * A fraction is cut by toLong first, so 3.7 gives 3; an absent or non-numeric value gives
         * 0.
         */
        val int get() = long?.toInt() ?: 0
        val bool get() = v == true || v == "true"
        val array: List<Node> get() = (v as? JSONArray)?.let { a -> List(a.length()) { Node(a.opt(it)) } } ?: emptyList()
        val obj: Map<String, Node> get() = (v as? JSONObject)?.let { o -> o.keys().asSequence().associateWith { Node(o.opt(it)) } } ?: emptyMap()
    }
}
