/*
 * Delegates a fragment property to one key in the fragment's arguments bundle, creating the bundle
 * on first write and reading back only Boolean values.
 */
package ru.welsavia.aerostat.ui.main.show

import android.os.Bundle
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

// Delegate that stores a Boolean value in the fragment's arguments bundle
class UntypedBooleanBundleProperty(private val key: String, private val defaultValue: Any?) : ReadWriteProperty<Fragment, Any?> {
    override fun getValue(thisRef: Fragment, property: KProperty<*>): Any? {
        // A missing or non-Boolean entry yields defaultValue, and if that is also null, error
        // throws IllegalStateException.
        return thisRef.arguments?.get(key) as? Boolean ?: defaultValue
        ?: error("property not found!")
    }

    override fun setValue(thisRef: Fragment, property: KProperty<*>, value: Any?) {
        // Without this, the safe call below would skip the write.
        if (thisRef.arguments == null) thisRef.arguments = Bundle()
        thisRef.arguments?.putAll(bundleOf(key to value))
    }
}
