// Stand-in for the IDE host: lists the files that use the analysed files (one line each, also printed).
package com.intellij.packageDependencies.ui

import com.intellij.openapi.project.Project
import com.intellij.packageDependencies.DependenciesBuilder
import com.intellij.psi.PsiFile
import java.awt.BorderLayout
import javax.swing.DefaultListModel
import javax.swing.JLabel
import javax.swing.JList
import javax.swing.JPanel
import javax.swing.JScrollPane

open class DependenciesUsagesPanel(val project: Project, private val builders: MutableList<DependenciesBuilder>) :
    JPanel(BorderLayout()) {
    val usages = DefaultListModel<String>()

    open fun getCodeUsagesString(): String = "Usages in code"

    /** Each file of [searchIn] that uses a file of [searchFor], with the files it uses. */
    fun findUsages(searchIn: Set<PsiFile>, searchFor: Set<PsiFile>) {
        val base = project.basePath?.let { "$it/" } ?: ""
        for (file in searchIn) {
            val used = builders.flatMap { it.dependencies[file].orEmpty() }.filter { it in searchFor }.toSet()
            if (used.isEmpty()) continue
            val line = file.virtualFile.toNioPath().normalize().toString().removePrefix(base) + " -> " + used.joinToString { it.name }
            usages.addElement(line)
            println("[usages] $line")
        }
        add(JLabel("${getCodeUsagesString()} (${usages.size()})"), BorderLayout.NORTH)
        add(JScrollPane(JList(usages)), BorderLayout.CENTER)
    }
}
