// Stand-in for the host's Node.js support: the name and version of a package.json, and scope folders.
package com.intellij.javascript.nodejs

import com.fasterxml.jackson.databind.ObjectMapper
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.util.text.SemVer

class PackageJsonData private constructor(val name: String?, val version: SemVer?) {
    companion object {
        /** Read from disk on each call; a broken file gives an empty record. */
        @JvmStatic
        fun getOrCreate(packageJson: VirtualFile): PackageJsonData {
            val json = runCatching { ObjectMapper().readTree(packageJson.contentsToByteArray()) }.getOrNull()
            return PackageJsonData(json?.get("name")?.asText(), SemVer.parseFromText(json?.get("version")?.asText()))
        }
    }
}

object NodeModuleSearchUtil {
    /** A `@scope` folder under node_modules holds the scope's packages. */
    @JvmStatic
    fun isScopeDir(dir: VirtualFile): Boolean = dir.isDirectory && dir.name.startsWith("@")
}
