// Stand-in for the IDE host: the empty text of a component, a main line and clickable secondary lines.
package com.intellij.util.ui

import com.intellij.ui.SimpleTextAttributes
import java.awt.Graphics
import java.awt.Rectangle
import java.awt.event.ActionEvent
import java.awt.event.ActionListener
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import javax.swing.JComponent

class StatusText(private val owner: JComponent) {
    private class Line(val text: String, val attributes: SimpleTextAttributes, val listener: ActionListener?) {
        var bounds = Rectangle()
    }

    private val lines = mutableListOf<Line>()

    init {
        owner.addMouseListener(object : MouseAdapter() {
            override fun mouseClicked(e: MouseEvent) {
                lines.firstOrNull { it.listener != null && it.bounds.contains(e.point) }
                    ?.let { it.listener!!.actionPerformed(ActionEvent(owner, ActionEvent.ACTION_PERFORMED, it.text)) }
            }
        })
    }

    /** The whole text, lines joined by new lines (for tests and printing). */
    val text: String get() = lines.joinToString("\n") { it.text }

    fun appendText(text: String): StatusText {
        // Every call here starts a new line, whereas IntelliJ's appendText adds to the current
        // line and leaves new lines to appendLine.
        lines += Line(text, SimpleTextAttributes.REGULAR_ATTRIBUTES, null)
        return this
    }

    fun appendSecondaryText(text: String, attributes: SimpleTextAttributes, listener: ActionListener?): StatusText {
        lines += Line(text, attributes, listener)
        return this
    }

    /** Paints the lines centred in the owner. */
    fun paint(g: Graphics) {
        val fm = g.fontMetrics
        var y = (owner.height - lines.size * fm.height) / 2
        for (line in lines) {
            val w = fm.stringWidth(line.text)
            val x = (owner.width - w) / 2
            g.color = line.attributes.fgColor ?: owner.foreground
            g.drawString(line.text, x, y + fm.ascent)
            line.bounds = Rectangle(x, y, w, fm.height)
            y += fm.height
        }
    }
}
