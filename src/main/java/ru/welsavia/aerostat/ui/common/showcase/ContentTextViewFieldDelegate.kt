package ru.welsavia.aerostat.ui.common.showcase

import android.view.View
import java.lang.reflect.Field
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

// Reads and writes a View field of AppShowcaseView by its name via reflection
class ContentTextViewFieldDelegate(private val name: String) : ReadWriteProperty<AppShowcaseView, View> {

    override fun getValue(thisRef: AppShowcaseView, property: KProperty<*>): View {
        return field(thisRef.javaClass, name).get(thisRef) as View
    }

    override fun setValue(thisRef: AppShowcaseView, property: KProperty<*>, value: View) {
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
