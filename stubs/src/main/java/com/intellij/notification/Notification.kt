// Stand-in for the IDE host: notifications are printed to stdout (and kept for tests).
package com.intellij.notification

import com.intellij.openapi.project.Project
import java.util.concurrent.CopyOnWriteArrayList

enum class NotificationType { IDLE, INFORMATION, WARNING, ERROR }

open class Notification(val groupId: String, val title: String, val content: String, val type: NotificationType) {
    constructor(groupId: String, content: String, type: NotificationType) : this(groupId, "", content, type)

    /**
     * Records and prints it; the IDE shows a balloon instead.
     */
    fun notify(project: Project?) {
        shown.add(this)
        println("[Notification ${type.name} $groupId] $title: $content")
    }

    companion object {
        /** Every notification shown so far. */
        @JvmStatic
        val shown: MutableList<Notification> = CopyOnWriteArrayList()
    }
}
