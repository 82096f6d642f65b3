// Stand-in for the IDE host: Swing helpers.
package com.intellij.util.ui

import com.intellij.openapi.util.Key
import javax.swing.JComponent

object UIUtil {
    @JvmStatic
    fun <T> putClientProperty(component: JComponent, key: Key<T>, value: T) = component.putClientProperty(key, value)
}
