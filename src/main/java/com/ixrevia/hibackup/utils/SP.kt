/*
 * Reads and writes private SharedPreferences entries through the application context. The runtime
 * type of the default or stored value picks the typed getter or putter. Types other than Long,
 * String, Int, Boolean and Float go through string serialization. The two-argument overloads use
 * the persistent_data file.
 */
package com.ixrevia.hibackup.utils

import android.content.Context
import com.ixrevia.hibackup.application.HSApplication

class SP {
    companion object {
        private const val DATA = "data"
        private const val PERSISTENT_DATA = "persistent_data"

        @JvmStatic
        fun <T> get(spName: String, name: String, defValue: T): T = HSApplication.getContext()
            .getSharedPreferences(spName, Context.MODE_PRIVATE).run {
                // The default's type picks the getter, so a value must be read with a default of
                // the same type it was stored with. For any other type, the default is serialized
                // as the fallback string and the result is deserialized.
                when (defValue) {
                    is Long -> getLong(name, defValue)
                    is String -> getString(name, defValue)
                    is Int -> getInt(name, defValue)
                    is Boolean -> getBoolean(name, defValue)
                    is Float -> getFloat(name, defValue)
                    else -> deserialize<T>(getString(name, serialize(defValue)))
                }
            } as? T ?: defValue

        @JvmStatic
        fun <T> get(name: String, defValue: T): T = get(PERSISTENT_DATA, name, defValue)

        /**
         * Saved with apply, so the in-memory value changes at once and the disk write happens in
         * the background.
         */
        @JvmStatic
        fun <T> set(spName: String, name: String, value: T) =
            HSApplication.getContext().getSharedPreferences(spName, Context.MODE_PRIVATE).edit()
                .apply {
                    when (value) {
                        is Long -> putLong(name, value)
                        is String -> putString(name, value)
                        is Int -> putInt(name, value)
                        is Boolean -> putBoolean(name, value)
                        is Float -> putFloat(name, value)
                        else -> putString(name, serialize(value))
                    }
                }.apply()

        @JvmStatic
        fun <T> set(name: String, value: T) = set(PERSISTENT_DATA, name, value)
    }
}
