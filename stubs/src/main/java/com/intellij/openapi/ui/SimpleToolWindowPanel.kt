// Stand-in for the IDE host: a panel with a content and a toolbar (left, or on top when vertical).
package com.intellij.openapi.ui

import com.intellij.openapi.actionSystem.DataProvider
import java.awt.BorderLayout
import javax.swing.JComponent
import javax.swing.JPanel

open class SimpleToolWindowPanel(private val vertical: Boolean) : JPanel(BorderLayout()), DataProvider {
    private var content: JComponent? = null

    // Both forms are called: `panel.toolbar = c` and `setToolbar(c)`.
    @get:JvmName("toolbarGet") @set:JvmName("toolbarSet")
    var toolbar: JComponent? = null
        set(value) {
            field?.let { remove(it) }
            field = value
            value?.let { add(it, if (vertical) BorderLayout.NORTH else BorderLayout.WEST) }
            revalidate()
        }

    fun setToolbar(c: JComponent?) { toolbar = c }

    fun setContent(c: JComponent) {
        content?.let { remove(it) }
        content = c
        add(c, BorderLayout.CENTER)
        revalidate()
        repaint()
    }

    override fun getData(dataId: String): Any? = null
}
