// Stand-in for the IDE host: an action group as a component's context menu.
package com.intellij.ui

import com.intellij.openapi.actionSystem.ActionGroup
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.Separator
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import java.awt.event.MouseListener
import javax.swing.JComponent
import javax.swing.JMenuItem
import javax.swing.JPopupMenu

object PopupHandler {
    @JvmStatic
    fun installPopupMenu(component: JComponent, groupId: String, place: String): MouseListener {
        val listener = object : MouseAdapter() {
            override fun mousePressed(e: MouseEvent) = popup(e)
            override fun mouseReleased(e: MouseEvent) = popup(e)

            private fun popup(e: MouseEvent) {
                if (!e.isPopupTrigger) return
                val manager = ActionManager.getInstance()
                val group = manager.getAction(groupId) as? ActionGroup ?: return
                val menu = JPopupMenu()
                // Child groups are never turned into submenus here: each child, groups included,
                // becomes one plain item, whereas the IDE's popup inlines or nests them.
                for (action in group.getChildren(null)) {
                    if (action is Separator) { menu.addSeparator(); continue }
                    val event = AnActionEvent.createFromAnAction(action, e, place, ActionManager.dataContextOf(component))
                    action.update(event)
                    if (!event.presentation.isVisible) continue
                    menu.add(JMenuItem(event.presentation.text ?: action.templateText).apply {
                        isEnabled = event.presentation.isEnabled
                        addActionListener { manager.tryToExecute(action, place, component) }
                    })
                }
                menu.show(component, e.x, e.y)
            }
        }
        component.addMouseListener(listener)
        return listener
    }
}
