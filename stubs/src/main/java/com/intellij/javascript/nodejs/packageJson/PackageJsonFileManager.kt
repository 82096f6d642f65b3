// Stand-in for the host's Node.js support: package.json change notifications (published by nobody here).
package com.intellij.javascript.nodejs.packageJson

import com.intellij.openapi.vfs.VirtualFile
import com.intellij.util.messages.Topic

object PackageJsonFileManager {
    fun interface PackageJsonChangesListener {
        fun onChange(changedFiles: Collection<VirtualFile>)
    }

    @JvmField
    val CHANGES_TOPIC: Topic<PackageJsonChangesListener> = Topic("package.json changes", PackageJsonChangesListener::class.java)
}
