/*
 * Backs a Fragment's Boolean property with an entry in its arguments Bundle under the given key,
 * so the value travels with the fragment's arguments.
 */
package ru.welsavia.aerostat.ui.main.show

import android.os.Bundle
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

class BooleanBundleProperty(
    private val key: String,
    private val defaultValue: Boolean?
) : ReadWriteProperty<Fragment, Boolean> {

    /**
     * A missing or non-Boolean entry falls back to defaultValue, and with a null default the read
     * throws IllegalStateException.
     */
    override fun getValue(thisRef: Fragment, property: KProperty<*>): Boolean {
        return thisRef.arguments?.get(key) as? Boolean
            ?: defaultValue
            ?: error("property not found!")
    }

    override fun setValue(thisRef: Fragment, property: KProperty<*>, value: Boolean) {
        if (thisRef.arguments == null) thisRef.arguments = Bundle()
        thisRef.arguments?.putAll(bundleOf(key to value))
    }
}
