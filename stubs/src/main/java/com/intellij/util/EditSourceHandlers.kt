// Stand-in for the IDE host: double click and Enter in a tree navigate to the selection.
package com.intellij.util

import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.CommonDataKeys
import java.awt.event.KeyAdapter
import java.awt.event.KeyEvent
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import javax.swing.JTree

private fun navigate(tree: JTree) {
    CommonDataKeys.NAVIGATABLE.getData(ActionManager.dataContextOf(tree))?.takeIf { it.canNavigate() }?.navigate(true)
}

object EditSourceOnDoubleClickHandler {
    @JvmStatic
    fun install(tree: JTree) = tree.addMouseListener(object : MouseAdapter() {
        // A double click with any mouse button navigates here; IntelliJ's handler reacts only to
        // the left button.
        override fun mouseClicked(e: MouseEvent) { if (e.clickCount == 2) navigate(tree) }
    })
}

object EditSourceOnEnterKeyHandler {
    @JvmStatic
    fun install(tree: JTree) = tree.addKeyListener(object : KeyAdapter() {
        override fun keyPressed(e: KeyEvent) { if (e.keyCode == KeyEvent.VK_ENTER) navigate(tree) }
    })
}
