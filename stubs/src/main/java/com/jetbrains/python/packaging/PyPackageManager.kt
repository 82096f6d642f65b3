// Stand-in for the host's Python support: the packages installed in an SDK's site-packages folder.
package com.jetbrains.python.packaging

import com.intellij.openapi.projectRoots.Sdk
import com.intellij.util.messages.Topic
import com.jetbrains.python.sdk.PythonSdk
import java.io.File

class PyPackageManager private constructor(private val sdk: Sdk) {
    /** Reads `Name:`/`Version:` of each `*.dist-info/METADATA` (nothing is cached, so this always refreshes). */
    fun refreshAndGetPackages(alwaysRefresh: Boolean): List<PyPackage> =
        (sdk as? PythonSdk)?.sitePackages?.listFiles { f -> f.isDirectory && f.name.endsWith(".dist-info") }.orEmpty()
            .sortedBy { it.name }
            .mapNotNull { dir ->
                val fields = File(dir, "METADATA").takeIf { it.isFile }?.readLines().orEmpty()
                    .map { it.substringBefore(':').trim() to it.substringAfter(':', "").trim() }.toMap()
                val base = dir.name.removeSuffix(".dist-info")
                val name = fields["Name"] ?: base.substringBeforeLast('-')
                val version = fields["Version"] ?: base.substringAfterLast('-', "")
                if (version.isEmpty()) null else PyPackage(name, version)
            }

    /** Told when the packages of an SDK change (never here: the folder is read on each request). */
    fun interface Listener {
        fun packagesRefreshed(sdk: Sdk)
    }

    companion object {
        @JvmField
        val PACKAGE_MANAGER_TOPIC: Topic<Listener> = Topic("Python package manager", Listener::class.java)

        @JvmStatic
        fun getInstance(sdk: Sdk) = PyPackageManager(sdk)
    }
}
