/*
 * Part of the Firestore stand-in (see FirebaseFirestore.kt): how values are stored (numbers as
 * Long or Double, objects as maps, dates as Timestamp), written with their transforms, compared,
 * and mapped back onto model classes by field name.
 */
package com.google.firebase.firestore

import com.google.firebase.Timestamp
import java.lang.reflect.Field
import java.lang.reflect.Modifier
import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type
import java.util.Date

internal object Values {
    val DELETE = Any()

    fun normalize(value: Any?): Any? = when (value) {
        null, is String, is Boolean, is Long, is Double, is Timestamp, is DocumentReference, is FieldValue -> value
        is Int, is Short, is Byte -> (value as Number).toLong()
        is Float -> value.toDouble()
        is Date -> Timestamp(value)
        is Enum<*> -> value.name
        is Map<*, *> -> value.entries.associateTo(LinkedHashMap<String, Any?>()) { it.key.toString() to normalize(it.value) }
        is Iterable<*> -> value.mapTo(ArrayList()) { normalize(it) }
        is Array<*> -> value.mapTo(ArrayList()) { normalize(it) }
        else -> fieldsOf(value)
    }

    /** A map or an object of the app as a map of stored values. */
    fun fieldsOf(data: Any): Map<String, Any?> =
        if (data is Map<*, *>) normalize(data) as Map<String, Any?>
        else fields(data.javaClass).associateTo(LinkedHashMap()) { it.name to normalize(it.get(data)) }

    /** Applies [changes] to [target]: field paths split on dots unless [nested] maps are given. */
    fun applyAll(target: MutableMap<String, Any?>, changes: Map<String, Any?>, nested: Boolean): MutableMap<String, Any?> {
        for ((key, value) in changes) {
            val path = if (nested) listOf(key) else key.split('.')
            var map = target
            for (part in path.dropLast(1)) {
                map = (map[part] as? MutableMap<String, Any?>) ?: LinkedHashMap<String, Any?>().also { map[part] = it }
            }
            val last = path.last()
            val new = when (value) {
                is FieldValue -> value.apply(map[last])
                is Map<*, *> -> if (nested) applyAll(LinkedHashMap(), value as Map<String, Any?>, true) else normalize(value)
                else -> normalize(value)
            }
            // In set(), which passes nested = true, a FieldValue.delete() just drops the field
            // here. Firestore rejects delete in a set without merge with IllegalArgumentException.
            if (new === DELETE) map.remove(last) else map[last] = new
        }
        return target
    }

    fun read(data: Map<String, Any?>, field: String): Any? =
        field.split('.').fold(data as Any?) { value, part -> (value as? Map<*, *>)?.get(part) }

    fun copy(data: Map<String, Any?>): MutableMap<String, Any?> = normalize(data) as MutableMap<String, Any?>

    fun compare(a: Any?, b: Any?): Int = when {
        a is Number && b is Number -> a.toDouble().compareTo(b.toDouble())
        a is Timestamp && b is Timestamp -> a.compareTo(b)
        a is String && b is String -> a.compareTo(b)
        a is Boolean && b is Boolean -> a.compareTo(b)
        else -> rank(a).compareTo(rank(b))
    }

    private fun rank(value: Any?) = when (value) {
        null -> 0; is Boolean -> 1; is Number -> 2; is Timestamp -> 3; is String -> 4; else -> 5
    }

    fun <T> toObject(data: Map<String, Any?>, type: Class<T>): T {
        val constructor = type.getDeclaredConstructor().apply { isAccessible = true }
        val target = constructor.newInstance()
        for (field in fields(type)) {
            if (data.containsKey(field.name)) field.set(target, convert(data[field.name], field.genericType))
        }
        return target
    }

    private fun convert(value: Any?, type: Type): Any? {
        val raw = (if (type is ParameterizedType) type.rawType else type) as? Class<*> ?: return value
        return when {
            value == null -> null
            // A Long outside the Int range is cut silently by toInt here, where Firestore's mapper
            // throws for a value out of 32-bit range.
            raw == Int::class.java || raw == Integer::class.java -> (value as Number).toInt()
            raw == Long::class.java || raw == java.lang.Long::class.java -> (value as Number).toLong()
            raw == Double::class.java || raw == java.lang.Double::class.java -> (value as Number).toDouble()
            raw == Float::class.java || raw == java.lang.Float::class.java -> (value as Number).toFloat()
            // Any value becomes a String through toString here, where Firestore's mapper fails on
            // a value of another type.
            raw == String::class.java -> value.toString()
            raw == Date::class.java -> (value as Timestamp).toDate()
            List::class.java.isAssignableFrom(raw) && value is List<*> -> {
                val element = (type as? ParameterizedType)?.actualTypeArguments?.get(0) ?: Any::class.java
                value.mapTo(ArrayList()) { convert(it, element) }
            }
            Map::class.java.isAssignableFrom(raw) && value is Map<*, *> -> HashMap(value)
            value is Map<*, *> && raw != Any::class.java -> toObject(value as Map<String, Any?>, raw)
            else -> value
        }
    }

    private fun fields(type: Class<*>): List<Field> =
        generateSequence(type) { it.superclass }.takeWhile { it != Any::class.java }
            .flatMap { it.declaredFields.asSequence() }
            .filter { !Modifier.isStatic(it.modifiers) && !Modifier.isTransient(it.modifiers) && !it.isSynthetic }
            .onEach { it.isAccessible = true }
            .toList()
}
