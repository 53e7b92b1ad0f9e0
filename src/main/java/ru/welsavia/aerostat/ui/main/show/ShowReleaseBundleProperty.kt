/*
 * Backs a Fragment's ShowRelease property with an entry in its arguments Bundle under the given
 * key, creating the Bundle on first write.
 */
package ru.welsavia.aerostat.ui.main.show

import android.os.Bundle
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty
import ru.welsavia.aerostat.api.model.ShowRelease

class ShowReleaseBundleProperty(
    private val key: String,
    private val defaultValue: ShowRelease?
) : ReadWriteProperty<Fragment, ShowRelease> {

    override fun getValue(thisRef: Fragment, property: KProperty<*>): ShowRelease {
        // An absent entry, or one that is not a ShowRelease, yields defaultValue, and if that is
        // null too the read throws.
        return thisRef.arguments?.get(key) as? ShowRelease
            ?: defaultValue
            ?: error("property not found!")
    }

    override fun setValue(thisRef: Fragment, property: KProperty<*>, value: ShowRelease) {
        if (thisRef.arguments == null) thisRef.arguments = Bundle()
        thisRef.arguments?.putAll(bundleOf(key to value))
    }
}
