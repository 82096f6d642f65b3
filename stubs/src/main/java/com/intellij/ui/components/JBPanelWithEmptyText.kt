// Stand-in for the IDE host: a panel that paints its empty text while it holds no components.
package com.intellij.ui.components

import com.intellij.util.ui.StatusText
import java.awt.Graphics
import java.awt.LayoutManager
import javax.swing.JPanel

open class JBPanelWithEmptyText(layout: LayoutManager) : JPanel(layout) {
    val emptyText = StatusText(this)

    override fun paintComponent(g: Graphics) {
        super.paintComponent(g)
        if (componentCount == 0) emptyText.paint(g)
    }
}
