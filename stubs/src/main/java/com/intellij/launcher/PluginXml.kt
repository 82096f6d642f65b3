// Stand-in for the IDE host: registers what the plug-in's META-INF/plugin.xml declares.
package com.intellij.launcher

import com.intellij.codeInspection.InspectionProfileEntry
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.DefaultActionGroup
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.extensions.Extensions
import com.intellij.openapi.extensions.ProjectLevelExtension
import com.intellij.openapi.util.registry.Registry
import org.w3c.dom.Element
import javax.xml.parsers.DocumentBuilderFactory

/** An extension of the host's own points that the stand-in has no class for: its tag and attributes. */
class PluginXmlBean(val tag: String, val attributes: Map<String, String>, val element: Element) {
    operator fun get(name: String) = attributes[name]
    override fun toString() = "<$tag $attributes>"
}

object PluginXml {
    private val log = Logger.getInstance(PluginXml::class.java)
    private lateinit var loader: ClassLoader

    /** Service interface to implementation class names, per level ("app", "project", "module"). */
    val services = mapOf("app" to HashMap<String, String>(), "project" to HashMap(), "module" to HashMap())
    /** Declared extension points: qualified name to (interface, beanClass). */
    private val points = HashMap<String, Pair<String?, String?>>()
    private val projectPoints = HashSet<String>()

    private fun Element.kids() = (0 until childNodes.length).map { childNodes.item(it) }.filterIsInstance<Element>()
    private fun Element.attrs() = (0 until attributes.length).associate { attributes.item(it).nodeName to attributes.item(it).nodeValue }
    private fun Element.attr(name: String) = getAttribute(name).ifEmpty { null }

    /** An instance of the named class (a Kotlin object's INSTANCE, else the no-argument constructor), or null after logging. */
    fun instantiate(className: String?): Any? = try {
        val c = Class.forName(className!!.trim(), true, loader)
        runCatching { c.getDeclaredField("INSTANCE").get(null) }.getOrNull()
            ?: c.getDeclaredConstructor().apply { isAccessible = true }.newInstance()
    } catch (e: Throwable) {
        log.warn("Cannot load $className: $e")
        null
    }

    fun load(classLoader: ClassLoader) {
        loader = classLoader
        val roots = classLoader.getResources("META-INF/plugin.xml").toList().map {
            DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(it.openStream()).documentElement
        }
        roots.forEach { r -> r.kids().filter { it.tagName == "extensionPoints" }.forEach { eps -> eps.kids().forEach { ep ->
            val qn = ep.attr("qualifiedName") ?: (r.getElementsByTagName("id").item(0)?.textContent?.trim() + "." + ep.attr("name"))
            points[qn] = ep.attr("interface") to ep.attr("beanClass")
            if (ep.attr("area") == "IDEA_PROJECT") projectPoints.add(qn)
        } } }
        roots.forEach { r -> r.kids().filter { it.tagName == "extensions" }.forEach { exts ->
            val ns = exts.attr("defaultExtensionNs") ?: exts.attr("xmlns") ?: "com.intellij"
            exts.kids().forEach { extension("$ns.${it.tagName}", it) }
        } }
        val deferred = mutableListOf<() -> Unit>()
        roots.forEach { r -> r.kids().filter { it.tagName == "actions" }.forEach { a -> a.kids().forEach { action(it, null, deferred) } } }
        deferred.forEach { it() }
    }

    private fun extension(qn: String, e: Element) {
        val a = e.attrs()
        val point = points[qn]
        when {
            point?.first != null && qn in projectPoints -> try {
                Extensions.register(qn, ProjectLevelExtension(Class.forName(a["implementation"]!!.trim(), true, loader)))
            } catch (e: Throwable) {
                log.warn("Cannot load ${a["implementation"]}: $e")
            }
            // Creates the implementation as soon as plugin.xml is read; the IDE instantiates
            // extensions lazily on first use.
            point?.first != null -> instantiate(a["implementation"])?.let { Extensions.register(qn, it) }
            point?.second != null -> instantiate(point.second)?.let { bean ->
                a.forEach { (k, v) -> setField(bean, k, v) }
                setField(bean, "classLoader", loader)
                Extensions.register(qn, bean)
            }
            qn.matches(Regex("com\\.intellij\\.(application|project|module)Service")) -> {
                val impl = a["serviceImplementation"] ?: return
                services.getValue(qn.removePrefix("com.intellij.").removeSuffix("Service"))[a["serviceInterface"] ?: impl] = impl
            }
            qn == "com.intellij.localInspection" || qn == "com.intellij.globalInspection" ->
                (instantiate(a["implementationClass"]) as? InspectionProfileEntry)?.let {
                    // Inspections are likewise created at load; the IDE keeps only the bean and
                    // creates the tool lazily.
                    it.registeredShortName = a["shortName"]
                    it.registeredLanguage = a["language"]
                    Extensions.register(qn, it)
                }
            qn.endsWith("StartupActivity") -> instantiate(a["implementation"])?.let { Extensions.register("com.intellij.postStartupActivity", it) }
            qn == "com.intellij.registryKey" -> Registry.defaults[a["key"]!!] = a["defaultValue"] ?: ""
            else -> Extensions.register(qn, PluginXmlBean(e.tagName, a, e))
        }
    }

    private fun setField(bean: Any, name: String, value: Any) {
        var c: Class<*>? = bean.javaClass
        while (c != null) {
            val f = c.declaredFields.firstOrNull { it.name == name }
            if (f != null) {
                f.isAccessible = true
                f.set(bean, when (f.type) {
                    Boolean::class.javaPrimitiveType -> value.toString().toBoolean()
                    Int::class.javaPrimitiveType -> value.toString().toInt()
                    else -> value
                })
                return
            }
            c = c.superclass
        }
    }

    private fun action(e: Element, group: DefaultActionGroup?, deferred: MutableList<() -> Unit>) {
        val am = ActionManager.getInstance()
        val a = e.attrs()
        when (e.tagName) {
            "action", "group" -> {
                val action = (if (e.tagName == "group" && a["class"] == null) DefaultActionGroup() else instantiate(a["class"])) as? AnAction ?: return
                action.templatePresentation.text = a["text"] ?: action.templatePresentation.text
                am.registerAction(a["id"] ?: a["class"]!!, action)
                group?.add(action)
                // The anchor and relative-to-action attributes of add-to-group are ignored, so the
                // action always goes last in its group; the IDE places it as they say.
                e.kids().forEach { k ->
                    if (k.tagName == "add-to-group") deferred.add { (am.getAction(k.getAttribute("group-id")) as? DefaultActionGroup)?.add(action) }
                    else if (action is DefaultActionGroup) action(k, action, deferred)
                }
            }
            "reference" -> (a["ref"] ?: a["id"])?.let { ref -> deferred.add { am.getAction(ref)?.let { group?.add(it) } ?: log.info("No action $ref") } }
            "separator" -> group?.addSeparator()
        }
    }

    /** The inspections that plugin.xml registered. */
    fun <T : InspectionProfileEntry> inspections(kind: String): List<T> =
        @Suppress("UNCHECKED_CAST") (Extensions.points["com.intellij.$kind"] ?: emptyList<Any>()) as List<T>

}
