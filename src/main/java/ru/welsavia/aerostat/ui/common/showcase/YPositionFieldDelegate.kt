/*
 * Reads and writes a named Int field of the owning object by reflection, looking it up anew on
 * each access from its runtime class upward.
 */
package ru.welsavia.aerostat.ui.common.showcase

import java.lang.reflect.Field

import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

class YPositionFieldDelegate(private val name: String) : ReadWriteProperty<Any, Int> {
    override fun getValue(thisRef: Any, property: KProperty<*>): Int {
        // The boxed value is cast back to Int, so a field of another type fails here with
        // ClassCastException.
        return field(thisRef::class.java, name).get(thisRef) as Int
    }

    override fun setValue(thisRef: Any, property: KProperty<*>, value: Int) {
        field(thisRef::class.java, name).set(thisRef, value)
    }

    // Looks the field up in the class itself or in its superclasses
    private fun field(clazz: Class<*>, name: String): Field {
        return try {
            clazz.getDeclaredField(name).apply {
                // Required before private or protected fields can be read or set.
                isAccessible = true
            }
        } catch (e: NoSuchFieldException) {
            field(clazz.superclass!!, name)
        }
    }
}
