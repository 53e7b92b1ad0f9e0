package ru.welsavia.aerostat.ui.common.showcase

import java.lang.reflect.Field
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

// Reads and writes an Int field of AppShowcaseView by its name via reflection
class ContentBottomMarginFieldDelegate(private val name: String) : ReadWriteProperty<AppShowcaseView, Int> {

    override fun getValue(thisRef: AppShowcaseView, property: KProperty<*>): Int {
        return field(thisRef.javaClass, name).get(thisRef) as Int
    }

    override fun setValue(thisRef: AppShowcaseView, property: KProperty<*>, value: Int) {
        field(thisRef.javaClass, name).set(thisRef, value)
    }

    // Looks the field up in the class and then in its superclasses
    private fun field(clazz: Class<*>, name: String): Field {
        return try {
            clazz.getDeclaredField(name).apply { isAccessible = true }
        } catch (e: NoSuchFieldException) {
            field(clazz.superclass!!, name)
        }
    }
}
