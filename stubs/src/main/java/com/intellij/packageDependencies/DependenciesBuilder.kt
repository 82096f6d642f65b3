// Stand-in for the IDE host: the result of a dependency analysis, each file with the files it uses.
package com.intellij.packageDependencies

import com.intellij.openapi.project.Project
import com.intellij.psi.PsiFile

abstract class DependenciesBuilder(val project: Project) {
    val dependencies: MutableMap<PsiFile, MutableSet<PsiFile>> = HashMap()
}
