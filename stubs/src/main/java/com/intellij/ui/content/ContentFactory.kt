// Stand-in for the IDE host: creates tool window tabs.
package com.intellij.ui.content

import javax.swing.JComponent

open class ContentFactory {
    fun createContent(component: JComponent, displayName: String, isLockable: Boolean) =
        Content(component, displayName, isLockable)

    object SERVICE {
        private val instance = ContentFactory()

        @JvmStatic
        fun getInstance() = instance
    }
}
