// Stand-in for the host's Node.js support: finds the package installed for a dependency of a package.json.
package com.intellij.javascript.nodejs.packageJson

import com.intellij.javascript.nodejs.PackageJsonData
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.util.text.SemVer

class NodeInstalledPackage(val version: SemVer?)

class NodeInstalledPackageFinder(private val project: Project, private val packageJsonFile: VirtualFile) {
    /** `node_modules/<name>/package.json` next to the package.json or in a folder above it, as Node resolves. */
    fun findInstalledPackage(packageName: String): NodeInstalledPackage? =
        generateSequence(packageJsonFile.parent) { it.parent }
            .mapNotNull { it.findFileByRelativePath("node_modules/$packageName/package.json") }
            .firstOrNull()
            ?.let { NodeInstalledPackage(PackageJsonData.getOrCreate(it).version) }
}
