// Stand-in for the IDE host: a two-part splitter panel (Swing's split pane).
package com.intellij.ui

import javax.swing.JComponent
import javax.swing.JSplitPane
import javax.swing.SwingUtilities

open class OnePixelSplitter(vertical: Boolean, proportion: Float) :
    JSplitPane(if (vertical) VERTICAL_SPLIT else HORIZONTAL_SPLIT) {
    init {
        resizeWeight = proportion.toDouble()
        setDividerSize(1)
        border = null
    }

    /** Splits by the proportion once the size is known. */
    override fun addNotify() {
        super.addNotify()
        SwingUtilities.invokeLater { setDividerLocation(resizeWeight) }
    }

    // The setters, not JSplitPane's protected fields of the same names.
    var firstComponent: JComponent?
        get() = getLeftComponent() as JComponent?
        set(value) = setLeftComponent(value)

    var secondComponent: JComponent?
        get() = getRightComponent() as JComponent?
        set(value) = setRightComponent(value)
}
