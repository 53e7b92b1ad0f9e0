/*
 * Reads and writes a named AppShowcaseView field of the owning object by reflection, looking the
 * field up again on each access, starting at its runtime class and walking up the hierarchy.
 */
package ru.welsavia.aerostat.ui.common.showcase

import java.lang.reflect.Field

import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

class ShadowShowcaseViewFieldDelegate(private val name: String) :
    ReadWriteProperty<Any, AppShowcaseView> {
    override fun getValue(thisRef: Any, property: KProperty<*>): AppShowcaseView {
        return field(thisRef::class.java, name).get(thisRef) as AppShowcaseView
    }

    override fun setValue(thisRef: Any, property: KProperty<*>, value: AppShowcaseView) {
        field(thisRef::class.java, name).set(thisRef, value)
    }

    // Looks the field up in the class itself or in its superclasses
    private fun field(clazz: Class<*>, name: String): Field {
        return try {
            clazz.getDeclaredField(name).apply {
                isAccessible = true
            }
        } catch (e: NoSuchFieldException) {
            // If no class in the chain declares the name, superclass is null once Object is
            // reached, and the !! throws.
            field(clazz.superclass!!, name)
        }
    }
}
