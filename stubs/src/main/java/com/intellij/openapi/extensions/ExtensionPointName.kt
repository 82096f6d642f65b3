// Stand-in for the IDE host: a named extension point; the launcher fills it from plugin.xml.
package com.intellij.openapi.extensions

import com.intellij.openapi.components.ComponentManager
import com.intellij.openapi.project.ProjectManager
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

class ExtensionPointName<T : Any>(val name: String) {
    /**
     * Project-level extensions here come from the first open project, while the platform's
     * extension list reads the application area.
     */
    val extensionList: List<T> get() = getExtensions(null)

    /** Project-level extensions are the project's services of their class; others are shared. */
    @Suppress("UNCHECKED_CAST")
    fun getExtensions(area: Any?): List<T> = (Extensions.points[name] ?: emptyList<Any>()).mapNotNull {
        if (it is ProjectLevelExtension) ((area ?: ProjectManager.openProjects.firstOrNull()) as? ComponentManager)?.getService(it.implementation)
        else it
    } as List<T>

    fun <V : T> findExtension(cls: Class<V>, area: Any?): V? = getExtensions(area).firstOrNull { cls.isInstance(it) }?.let { cls.cast(it) }
    fun <V : T> findExtensionOrFail(cls: Class<V>, area: Any?): V = findExtension(cls, area) ?: error("No extension $cls in $name")

    override fun toString() = name

    companion object {
        @JvmStatic
        fun <T : Any> create(name: String) = ExtensionPointName<T>(name)
    }
}

/** An extension of a project-level point (area="IDEA_PROJECT"): created per project as its service. */
class ProjectLevelExtension(val implementation: Class<*>)

/** All extensions by qualified extension point name, as the launcher registered them. */
object Extensions {
    @JvmStatic
    val points: MutableMap<String, MutableList<Any>> = ConcurrentHashMap()

    @JvmStatic
    fun register(epName: String, extension: Any) { points.getOrPut(epName) { CopyOnWriteArrayList() }.add(extension) }
}
