// Stand-in for the IDE host: inspection option controls as plain Swing, bound to public fields by name.
package com.intellij.codeInspection.ui

import java.awt.BorderLayout
import java.awt.FlowLayout
import javax.swing.JCheckBox
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.JTable
import javax.swing.JTextField
import javax.swing.event.DocumentEvent
import javax.swing.event.DocumentListener
import javax.swing.table.AbstractTableModel

/** A checkbox bound to the boolean field [property] of [owner]. */
open class SingleCheckboxOptionsPanel(label: String, owner: Any, property: String) : JPanel(BorderLayout()) {
    init {
        val field = owner.javaClass.getField(property)
        add(JCheckBox(label, field.getBoolean(owner)).apply {
            addItemListener { field.setBoolean(owner, isSelected) }
        }, BorderLayout.NORTH)
    }
}

/** A labelled text field bound to the int field [property] of [owner]; non-numbers are ignored. */
open class SingleIntegerFieldOptionsPanel(label: String, owner: Any, property: String) : JPanel(FlowLayout(FlowLayout.LEFT)) {
    init {
        val field = owner.javaClass.getField(property)
        add(JLabel(label))
        add(JTextField(field.getInt(owner).toString(), 8).apply {
            document.addDocumentListener(object : DocumentListener {
                override fun insertUpdate(e: DocumentEvent) = changed()
                override fun removeUpdate(e: DocumentEvent) = changed()
                override fun changedUpdate(e: DocumentEvent) = changed()
                fun changed() { text.trim().toIntOrNull()?.let { field.setInt(owner, it) } }
            })
        })
    }
}

/** One column of strings that edits the wrapped list itself. */
open class ListWrappingTableModel(val list: MutableList<String>, private val columnName: String) : AbstractTableModel() {
    override fun getRowCount() = list.size
    override fun getColumnCount() = 1
    override fun getColumnName(column: Int) = columnName
    override fun getValueAt(row: Int, column: Int): Any = list[row]
    override fun isCellEditable(row: Int, column: Int) = true
    override fun setValueAt(value: Any?, row: Int, column: Int) {
        list[row] = value?.toString() ?: ""
        fireTableCellUpdated(row, column)
    }

    fun addRow() {
        list.add("")
        fireTableRowsInserted(list.size - 1, list.size - 1)
    }

    fun removeRow(row: Int) {
        list.removeAt(row)
        fireTableRowsDeleted(row, row)
    }
}

open class ListTable(val model: ListWrappingTableModel) : JTable(model)
