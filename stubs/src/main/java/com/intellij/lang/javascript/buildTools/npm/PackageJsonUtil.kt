// Stand-in for the host's JavaScript support: package.json files and their dependency properties.
package com.intellij.lang.javascript.buildTools.npm

import com.intellij.json.psi.JsonFile
import com.intellij.json.psi.JsonObject
import com.intellij.json.psi.JsonProperty
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiElement

object PackageJsonUtil {
    const val FILE_NAME = "package.json"

    @JvmField
    val PROD_DEV_DEPENDENCIES: Array<String> = arrayOf("dependencies", "devDependencies")

    @JvmStatic
    fun asPackageJsonFile(element: PsiElement?): JsonFile? = (element as? JsonFile)?.takeIf { it.name == FILE_NAME }

    /** The properties of the named sections (e.g. "dependencies"), in that order. */
    @JvmStatic
    fun getDependencies(packageJson: JsonFile, dependencyTypes: Array<String>): List<JsonProperty> {
        val root = packageJson.topLevelValue as? JsonObject ?: return emptyList()
        return dependencyTypes.flatMap { (root.findProperty(it)?.value as? JsonObject)?.propertyList.orEmpty() }
    }

    @JvmStatic
    fun findChildPackageJsonFile(dir: VirtualFile?): VirtualFile? =
        dir?.takeIf { it.isValid && it.isDirectory }?.findChild(FILE_NAME)?.takeIf { !it.isDirectory }
}
