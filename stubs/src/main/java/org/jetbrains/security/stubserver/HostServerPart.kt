// Stand-in for the vulnerability database server: starts it for the launcher and adds its `check` command.
package org.jetbrains.security.stubserver

import com.intellij.launcher.HostPart
import com.intellij.openapi.project.Project
import java.io.File
import kotlinx.coroutines.flow.StateFlow

/** Starts the server on a free port before the plug-in loads, unless the dbUrl property names one. */
class HostServerPart : HostPart {
    override fun beforePluginLoad() {
        if (System.getProperty(VulnerabilityServer.DB_URL_KEY) != null) return
        val data = System.getProperty("jetbrains.security.stubserver.advisories")?.let(::File)
            ?: listOf("stubs/sample/advisories.json", "../stubs/sample/advisories.json").map(::File).firstOrNull { it.isFile }
            ?: return
        System.setProperty(VulnerabilityServer.DB_URL_KEY, VulnerabilityServer.start(data).url)
    }

    override fun commands(): Map<String, (Project, List<String>) -> Int> = mapOf("check" to ::check)

    /** Waits (--wait MS) until every package has a status, then prints each with its vulnerabilities. */
    private fun check(project: Project, args: List<String>): Int {
        val wait = args.indexOf("--wait").takeIf { it >= 0 }?.let { args[it + 1].toLong() } ?: 30_000
        val checker = project.getService(Class.forName("org.jetbrains.security.service.PackageChecker"))
        val model = project.getService(Class.forName("org.jetbrains.security.model.impl.ProjectDependenciesModelImpl"))
        val packages = model.get("allPackages") as StateFlow<*>
        val statuses = checker.get("vulnerabilitiesFlow") as StateFlow<*>
        val end = System.currentTimeMillis() + wait
        fun done() = (packages.value as List<*>?)?.let { all -> (statuses.value as Map<*, *>).keys.containsAll(all) } == true
        while (!done() && System.currentTimeMillis() < end) Thread.sleep(100)
        val all = (packages.value as List<*>?)?.distinct()
        if (all == null || !done()) println("No complete check result (packages: ${all?.size ?: "not collected"}).")
        else if (all.isEmpty()) println("No dependencies found.")
        all.orEmpty().map { it to (statuses.value as Map<*, *>)[it] }.sortedBy { it.first!!.get("coordinates").toString() }.forEach { (pkg, status) ->
            val vulnerable = status?.javaClass?.simpleName == "Vulnerable"
            val line = "${pkg!!.get("type")} ${pkg.get("coordinates")}: ${status?.javaClass?.simpleName ?: "Unchecked"}"
            if (!vulnerable) return@forEach println(line)
            val found = status!!.get("vulnerablePackage")!!
            val safe = found.get("callToAction")?.get("newVersion")?.get("value")
            println("$line, safe version: ${safe ?: "none"}")
            (found.get("vulnerabilities") as List<*>).forEach {
                println("    ${it!!.get("id")} ${it.get("cve") ?: ""} (CVSS ${it.get("cvssScore")}): ${it.get("title")}")
            }
        }
        return if (done()) 0 else 1
    }

    private fun Any.get(property: String): Any? = javaClass.getMethod("get" + property.replaceFirstChar { it.uppercase() }).invoke(this)
}
