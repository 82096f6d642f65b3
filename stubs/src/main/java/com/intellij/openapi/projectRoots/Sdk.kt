// Stand-in for the IDE host: an SDK (here only Python environments, see PythonSdkUtil).
package com.intellij.openapi.projectRoots

import com.intellij.openapi.vfs.VirtualFile

interface Sdk {
    val homeDirectory: VirtualFile?
}
