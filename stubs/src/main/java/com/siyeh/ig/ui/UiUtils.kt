// Stand-in for the host's inspection-gadgets UI helpers: a string set, and a table with Add/Remove buttons.
package com.siyeh.ig.ui

import com.intellij.codeInspection.ui.ListTable
import java.awt.BorderLayout
import java.awt.FlowLayout
import javax.swing.JButton
import javax.swing.JPanel
import javax.swing.JScrollPane

/** An ordered list of strings without duplicates, kept in the inspection's settings. */
class ExternalizableStringSet(vararg strings: String) : ArrayList<String>(strings.distinct()) {
    /**
     * An empty string is added even when it is already present, unlike the host's ordered set,
     * which holds each string only once.
     */
    override fun add(element: String): Boolean = if (element in this && element.isNotEmpty()) false else super.add(element)
}

object UiUtils {
    @JvmStatic
    fun createAddRemovePanel(table: ListTable): JPanel = JPanel(BorderLayout()).apply {
        add(JPanel(FlowLayout(FlowLayout.LEFT, 2, 2)).apply {
            add(JButton("+").apply {
                toolTipText = "Add"
                addActionListener {
                    table.model.addRow()
                    table.editCellAt(table.model.rowCount - 1, 0)
                }
            })
            add(JButton("-").apply {
                toolTipText = "Remove"
                addActionListener { table.selectedRows.sortedDescending().forEach { table.model.removeRow(it) } }
            })
        }, BorderLayout.NORTH)
        add(JScrollPane(table), BorderLayout.CENTER)
    }
}
