/*
 * Round-trips objects through Java serialization as strings, mapping each byte to one char via
 * ISO-8859-1. Failures give an empty string or null, and copy chains both directions to produce a
 * copy.
 */
package com.ixrevia.hibackup.utils

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.ObjectInputStream
import java.io.ObjectOutputStream

fun <T> serialize(value: T): String = try {
    ByteArrayOutputStream().use { byteOs ->
        ObjectOutputStream(byteOs).use {
            it.writeObject(value)
            byteOs.toString("ISO-8859-1")
        }
    }
} catch (e: Exception) {
    ""
}

fun <T> deserialize(value: String?): T? = try {
    value?.let { ObjectInputStream(ByteArrayInputStream(it.toByteArray(Charsets.ISO_8859_1))).use { s -> s.readObject() as (T?) } }
} catch (e: Exception) {
    null
}

fun <T> T.copy(): T? = deserialize(serialize(this))
