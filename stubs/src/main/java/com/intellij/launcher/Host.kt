// Stand-in for the IDE host: the application and project implementations with their services.
package com.intellij.launcher

import com.intellij.openapi.Disposable
import com.intellij.openapi.application.Application
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.ComponentManager
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.module.Module
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.util.Condition
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.util.messages.MessageBus
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import java.nio.file.Path
import java.util.concurrent.Callable
import java.util.concurrent.Executors
import java.util.concurrent.Future
import javax.swing.SwingUtilities

/** Services of one level ("app", "project" or "module"), created on first request from plugin.xml's class. */
class ServiceContainer(private val owner: ComponentManager, private val level: String) {
    private val services = HashMap<Class<*>, Any>()

    @Suppress("UNCHECKED_CAST")
    fun <T> get(cls: Class<T>): T = synchronized(this) {
        services[cls]?.let { return it as T }
        // A class missing from plugin.xml is still created here, and an abstract one through a
        // sibling named with Impl; the platform's getService gives null for a class that is
        // neither registered nor a light service annotated @Service.
        val impl = PluginXml.services[level]?.get(cls.name)?.let { Class.forName(it, true, cls.classLoader) }
            ?: if (cls.isInterface || java.lang.reflect.Modifier.isAbstract(cls.modifiers))
                runCatching { Class.forName(cls.name + "Impl", true, cls.classLoader) }.getOrDefault(cls) else cls
        val instance = create(impl)
        services[cls] = instance
        if (instance is Disposable && owner is Disposable) Disposer.register(owner, instance)
        instance as T
    }

    private fun create(c: Class<*>): Any {
        runCatching { return c.getDeclaredField("INSTANCE").get(null) }
        for (ctor in c.declaredConstructors.sortedByDescending { it.parameterCount }) {
            val args = ctor.parameterTypes.map { t ->
                when {
                    t.isInstance(owner) -> owner
                    t == Project::class.java && owner is Module -> owner.project
                    t == CoroutineScope::class.java -> scope()
                    else -> return@map null
                }
            }
            if (args.any { it == null }) continue
            ctor.isAccessible = true
            return ctor.newInstance(*args.toTypedArray())
        }
        error("No usable constructor in $c")
    }

    /** A scope cancelled with the owner, as the host gives to services. */
    private fun scope(): CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Default).also { s ->
        if (owner is Disposable) Disposer.register(owner, Disposable { s.cancel() })
    }
}

class ApplicationImpl(override val isHeadlessEnvironment: Boolean) : Application, Disposable {
    private val services = ServiceContainer(this, "app")
    private val pool = Executors.newCachedThreadPool { r -> Thread(r, "pooled").apply { isDaemon = true } }
    private val log = Logger.getInstance(ApplicationImpl::class.java)
    override val messageBus = MessageBus()
    override var isDisposed = false
    override val isUnitTestMode: Boolean get() = System.getProperty("idea.is.unit.test") == "true"
    override val isCommandLine: Boolean get() = isHeadlessEnvironment
    /**
     * Fixed to false here; the platform takes isEAP from the build and isInternal from the
     * idea.is.internal system property.
     */
    override val isEAP = false
    override val isInternal = false
    private val isDispatchThread: Boolean get() = SwingUtilities.isEventDispatchThread()

    override fun <T> getService(serviceClass: Class<T>): T = services.get(serviceClass)
    override fun invokeLater(runnable: Runnable) = SwingUtilities.invokeLater(runnable)
    @Suppress("UNCHECKED_CAST")
    override fun invokeLater(runnable: Runnable, expired: Condition<*>) =
        SwingUtilities.invokeLater { if (!(expired as Condition<Any?>).value(null)) runnable.run() }
    override fun invokeAndWait(runnable: Runnable) = if (isDispatchThread) runnable.run() else SwingUtilities.invokeAndWait(runnable)
    override fun executeOnPooledThread(runnable: Runnable): Future<*> = pool.submit(runnable)
    override fun <T> executeOnPooledThread(callable: Callable<T>): Future<T> = pool.submit(callable)
    override fun assertIsDispatchThread() { if (!isDispatchThread) log.error("Access is allowed from the event dispatch thread only") }
    override fun assertIsNonDispatchThread() { if (isDispatchThread) log.error("Access from the event dispatch thread is not allowed") }
    override fun dispose() { isDisposed = true }
}

class ProjectImpl(dir: Path) : Project {
    private val services = ServiceContainer(this, "project")
    private val root = dir.toAbsolutePath().normalize()
    override val name: String = root.fileName.toString()
    override val basePath: String = root.toString()
    override val projectFilePath: String = root.resolve(".idea/misc.xml").toString()
    override val messageBus = MessageBus()
    override var isDisposed = false
    @Deprecated("use guessProjectDir")
    override val baseDir: VirtualFile? get() = LocalFileSystem.getInstance().findFileByNioFile(root)

    override fun <T> getService(serviceClass: Class<T>): T = services.get(serviceClass)
    override fun dispose() {
        isDisposed = true
        ProjectManager.openProjects.remove(this)
    }
    override fun toString() = "Project(name=$name, path=$basePath)"

    companion object {
        /** Starts the application (once per JVM) and loads the plug-in, then opens [dir]. */
        @JvmStatic
        fun open(dir: Path, headless: Boolean = true): ProjectImpl {
            Host.start(headless)
            return ProjectImpl(dir).also { ProjectManager.openProjects.add(it) }
        }
    }
}

/** Lets other parts of the stand-in plug into the host (java.util.ServiceLoader; see META-INF/services). */
interface HostPart {
    /** Called once before plugin.xml is read: register light parsers, host actions and services. */
    fun beforePluginLoad() {}

    /** Launcher commands this part adds: name to handler of (project, arguments); returns the exit code. */
    fun commands(): Map<String, (Project, List<String>) -> Int> = emptyMap()

    /** The component that `show WHAT` opens, or null when WHAT is not this part's. */
    fun showComponent(project: Project, what: String): javax.swing.JComponent? = null
}

object Host {
    @Volatile
    private var started = false
    val parts: List<HostPart> by lazy { java.util.ServiceLoader.load(HostPart::class.java).toList() }

    @Synchronized
    fun start(headless: Boolean) {
        if (started) return
        started = true
        ApplicationManager.setApplication(ApplicationImpl(headless))
        parts.forEach { it.beforePluginLoad() }
        PluginXml.load(Host::class.java.classLoader)
    }
}
