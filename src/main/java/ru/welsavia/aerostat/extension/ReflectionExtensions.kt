/*
 * Builds a property delegate that reads and writes a named Java field by reflection, searching the
 * runtime class of the receiver and then its superclasses.
 */
package ru.welsavia.aerostat.extension

import java.lang.reflect.Field
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

inline fun <reified R : Any, reified T> fieldByName(
    name: String
): ReadWriteProperty<R, T> = object : ReadWriteProperty<R, T> {
    // The lookup runs on every get and set, and the result is an unchecked cast to T.
    override fun getValue(thisRef: R, property: KProperty<*>): T =
        thisRef.javaClass.field(name).get(thisRef) as T

    override fun setValue(thisRef: R, property: KProperty<*>, value: T) =
        thisRef.javaClass.field(name).set(thisRef, value)

    // Looks the field up in the class hierarchy, starting from the most derived class
    private tailrec fun Class<in R>.field(name: String): Field =
        try {
            // Setting isAccessible lets private and protected fields be read and written too.
            getDeclaredField(name).apply { isAccessible = true }
        } catch (e: NoSuchFieldException) {
            // If no class up to Object declares the field, Object's superclass is null and this
            // throws NullPointerException.
            superclass!!.field(name)
        }
}
