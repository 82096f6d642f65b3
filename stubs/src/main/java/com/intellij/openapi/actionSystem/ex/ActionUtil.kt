// Stand-in for the IDE host: looking up and invoking an action.
package com.intellij.openapi.actionSystem.ex

import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.AnAction
import java.awt.Component
import java.awt.event.InputEvent

object ActionUtil {
    @JvmStatic
    fun getAction(id: String): AnAction? = ActionManager.getInstance().getAction(id)

    @JvmStatic
    fun invokeAction(action: AnAction, component: Component, place: String, inputEvent: InputEvent?, onDone: Runnable?) {
        // The input event is ignored here; the platform builds the action's event from it.
        ActionManager.getInstance().tryToExecute(action, place, component)
        onDone?.run()
    }
}
