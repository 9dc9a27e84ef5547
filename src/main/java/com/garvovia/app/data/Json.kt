/*
 * Reads single values out of a loosely typed JsonObject: str gives the text of a primitive (a number
 * comes back as its digits), int a whole number, bool a true flag, obj a nested object.
 * A missing key, a JSON null or a value of another shape gives null (bool gives false).
 */
package com.garvovia.app.data

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.intOrNull

private fun JsonObject.primitive(key: String): JsonPrimitive? = (this[key] as? JsonPrimitive)?.takeIf { it !is JsonNull }

fun JsonObject.str(key: String): String? = primitive(key)?.content
fun JsonObject.int(key: String): Int? = primitive(key)?.intOrNull
fun JsonObject.bool(key: String): Boolean = primitive(key)?.booleanOrNull == true
fun JsonObject.obj(key: String): JsonObject? = this[key] as? JsonObject

/** The text of a JSON string; numbers, flags and objects give null. */
fun JsonElement.strOrNull(): String? = (this as? JsonPrimitive)?.takeIf { it.isString }?.content

@JvmName("strOf") fun str(o: JsonObject, key: String): String? = o.str(key)
@JvmName("intOf") fun int(o: JsonObject, key: String): Int? = o.int(key)
@JvmName("boolOf") fun bool(o: JsonObject, key: String): Boolean = o.bool(key)
