// Stand-in for the IDE host: actions, their events, data keys and groups.
package com.intellij.openapi.actionSystem

import com.intellij.openapi.project.Project
import java.awt.event.InputEvent
import javax.swing.Icon

enum class ActionUpdateThread { BGT, EDT }

class Presentation(var text: String? = null) {
    var icon: Icon? = null
    var isEnabled = true
    var isVisible = true
    var isEnabledAndVisible: Boolean
        get() = isEnabled && isVisible
        set(value) { isEnabled = value; isVisible = value }
}

abstract class AnAction(text: String? = null, description: String? = null, icon: Icon? = null) {
    val templatePresentation = Presentation(text).also { it.icon = icon }
    val templateText: String? get() = templatePresentation.text

    abstract fun actionPerformed(e: AnActionEvent)
    open fun update(e: AnActionEvent) {}
    /**
     * Defaults to EDT; the platform default is OLD_EDT, which this enum lacks.
     */
    open fun getActionUpdateThread(): ActionUpdateThread = ActionUpdateThread.EDT

    override fun toString() = templateText ?: javaClass.simpleName
}

/** What an action runs with: its data context and a copy of its presentation. */
class AnActionEvent(val dataContext: DataContext, val place: String, val presentation: Presentation) {
    val project: Project? get() = getData(CommonDataKeys.PROJECT)
    fun <T> getData(key: DataKey<T>): T? = dataContext.getData(key)

    companion object {
        @JvmStatic
        fun createFromDataContext(place: String, presentation: Presentation?, dataContext: DataContext) =
            AnActionEvent(dataContext, place, presentation ?: Presentation())

        // Copies only the template text into a fresh presentation, so the icon is dropped and
        // enabled starts true; the platform clones the whole template presentation.
        @JvmStatic
        fun createFromAnAction(action: AnAction, event: InputEvent?, place: String, dataContext: DataContext) =
            AnActionEvent(dataContext, place, Presentation(action.templateText))
    }
}

fun interface DataContext {
    fun getData(dataId: String): Any?

    @Suppress("UNCHECKED_CAST")
    fun <T> getData(key: DataKey<T>): T? = getData(key.name) as T?
}

/** A component (or node) that answers data requests. */
fun interface DataProvider {
    fun getData(dataId: String): Any?
}

class DataKey<T> private constructor(val name: String) {
    fun `is`(dataId: String?) = name == dataId
    fun getData(dataContext: DataContext): T? = dataContext.getData(this)

    override fun toString() = name

    companion object {
        private val keys = java.util.concurrent.ConcurrentHashMap<String, DataKey<*>>()

        @JvmStatic
        @Suppress("UNCHECKED_CAST")
        fun <T> create(name: String): DataKey<T> = keys.getOrPut(name) { DataKey<T>(name) } as DataKey<T>
    }
}

/** An on/off action: performing it flips the state. */
abstract class ToggleAction(text: String? = null, description: String? = null, icon: Icon? = null) : AnAction(text, description, icon) {
    abstract fun isSelected(e: AnActionEvent): Boolean
    abstract fun setSelected(e: AnActionEvent, state: Boolean)
    override fun actionPerformed(e: AnActionEvent) = setSelected(e, !isSelected(e))
}

open class ActionGroup(text: String? = null, popup: Boolean = false) : AnAction(text) {
    open fun getChildren(e: AnActionEvent?): Array<AnAction> = emptyArray()
    override fun actionPerformed(e: AnActionEvent) {}
}

open class DefaultActionGroup(text: String? = null, popup: Boolean = false) : ActionGroup(text, popup) {
    private val children = java.util.concurrent.CopyOnWriteArrayList<AnAction>()

    fun add(action: AnAction) { children.add(action) }
    fun addSeparator() = add(Separator.getInstance())
    override fun getChildren(e: AnActionEvent?): Array<AnAction> = children.toTypedArray()
}

class Separator : AnAction() {
    override fun actionPerformed(e: AnActionEvent) {}

    companion object {
        private val instance = Separator()

        @JvmStatic
        fun getInstance() = instance
    }
}
