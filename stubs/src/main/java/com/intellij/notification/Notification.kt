// Stand-in for the IDE host: notifications are printed to stdout (and kept for tests).
package com.intellij.notification

import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.project.Project
import java.util.concurrent.CopyOnWriteArrayList

enum class NotificationType { IDLE, INFORMATION, WARNING, ERROR }

open class Notification(val groupId: String, val title: String, val content: String, val type: NotificationType) {
    constructor(groupId: String, content: String, type: NotificationType) : this(groupId, "", content, type)

    val actions = mutableListOf<AnAction>()
    fun addAction(action: AnAction) = apply { actions.add(action) }

    fun notify(project: Project?) {
        shown.add(this)
        println("[Notification ${type.name} $groupId] $title: $content" + actions.joinToString("") { " [${it.templateText}]" })
    }

    companion object {
        /** Every notification shown so far. */
        @JvmStatic
        val shown: MutableList<Notification> = CopyOnWriteArrayList()
    }
}

/** A group declared by <notificationGroup id displayType/> in plugin.xml. */
class NotificationGroup(val displayId: String, val displayType: String = "BALLOON") {
    fun createNotification(title: String, content: String, type: NotificationType) = Notification(displayId, title, content, type)
    fun createNotification(content: String, type: NotificationType) = Notification(displayId, "", content, type)
}

object NotificationGroupManager {
    @JvmStatic
    val groups: MutableMap<String, NotificationGroup> = java.util.concurrent.ConcurrentHashMap()

}
