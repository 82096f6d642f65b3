// Stand-in for the IDE host: the actions registered from plugin.xml, and toolbars as Swing panels.
package com.intellij.openapi.actionSystem

import java.awt.FlowLayout
import java.util.concurrent.ConcurrentHashMap
import javax.swing.BoxLayout
import javax.swing.JButton
import javax.swing.JComponent
import javax.swing.JPanel
import javax.swing.JToggleButton

abstract class ActionToolbar {
    abstract val component: JComponent

    /** The component whose data context the toolbar's actions get. */
    @set:JvmName("assignTargetComponent")
    var targetComponent: JComponent? = null

    fun setTargetComponent(component: JComponent?) { targetComponent = component }
}

/** A toolbar: one button per action of the group; actions get their data from the target component. */
class ActionToolbarImpl(val place: String, val group: ActionGroup, horizontal: Boolean) : ActionToolbar() {
    /**
     * Buttons are made once, here, from the group's children at that moment; the IDE toolbar
     * updates its actions again later.
     */
    override val component: JPanel = JPanel().apply {
        layout = if (horizontal) FlowLayout(FlowLayout.LEFT, 2, 2) else BoxLayout(this, BoxLayout.Y_AXIS)
        group.getChildren(null).filter { it !is Separator }.forEach { a ->
            add((if (a is ToggleAction) JToggleButton(a.templatePresentation.icon) else JButton(a.templatePresentation.icon)).apply {
                if (a.templatePresentation.icon == null) text = a.templateText
                toolTipText = a.templateText
                addActionListener { ActionManager.getInstance().tryToExecute(a, place, targetComponent ?: this) }
            })
        }
    }
}

open class ActionManager {
    private val actions = ConcurrentHashMap<String, AnAction>()

    fun getAction(id: String): AnAction? = actions[id]
    fun registerAction(id: String, action: AnAction) { actions[id] = action }

    fun createActionToolbar(place: String, group: ActionGroup, horizontal: Boolean): ActionToolbar = ActionToolbarImpl(place, group, horizontal)

    /** Updates the action in [component]'s data context and performs it when enabled. */
    fun tryToExecute(action: AnAction, place: String, component: java.awt.Component?): Boolean {
        // Returns whether the action ran; the platform method takes an input event and returns an
        // ActionCallback.
        val e = AnActionEvent.createFromAnAction(action, null, place, dataContextOf(component))
        action.update(e)
        if (!e.presentation.isEnabled) return false
        action.actionPerformed(e)
        return true
    }

    companion object {
        private val instance = ActionManager()

        @JvmStatic
        fun getInstance() = instance

        /** Asks the component and its parents (DataProvider) for data, as the host does. */
        @JvmStatic
        fun dataContextOf(component: java.awt.Component?): DataContext = DataContext { id ->
            var c = component
            var result: Any? = null
            while (c != null && result == null) {
                result = (c as? DataProvider)?.getData(id)
                c = c.parent
            }
            result
        }
    }
}

/** The keys for the common data: project, editor, navigatable. */
object CommonDataKeys {
    @JvmField
    val PROJECT: DataKey<com.intellij.openapi.project.Project> = DataKey.create("project")
    @JvmField
    val EDITOR: DataKey<com.intellij.openapi.editor.Editor> = DataKey.create("editor")
    @JvmField
    val NAVIGATABLE: DataKey<com.intellij.pom.Navigatable> = DataKey.create("Navigatable")
}
