// Stand-in for the host's Gradle DSL model: read from the light PSI of a module's build script
// (Groovy `conf 'g:a:v'` or `conf group: …, name: …, version: …`, Kotlin `conf("g:a:v")` or `conf(group = …, name = …, version = …)`).
package com.android.tools.idea.gradle.dsl.api

import com.android.tools.idea.gradle.dsl.api.dependencies.ArtifactDependencyModel
import com.android.tools.idea.gradle.dsl.api.dependencies.DependenciesModel
import com.android.tools.idea.gradle.dsl.api.ext.LiteralPropertyModel
import com.intellij.openapi.module.Module
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.TextRange
import com.intellij.psi.PsiFile
import com.intellij.psi.PsiManager
import com.intellij.psi.impl.LightElement
import org.jetbrains.kotlin.psi.KtCallExpression
import org.jetbrains.kotlin.psi.KtStringTemplateExpression
import org.jetbrains.plugins.gradle.GradleScripts
import org.jetbrains.plugins.groovy.lang.psi.api.statements.expressions.GrMethodCall
import org.jetbrains.plugins.groovy.lang.psi.api.statements.expressions.literals.GrLiteral

class ProjectBuildModel private constructor(private val project: Project) {
    /** Null when the module has no build script. */
    fun getModuleBuildModel(module: Module): GradleBuildModel? =
        GradleScripts.buildFile(module)?.let { PsiManager.getInstance(project).findFile(it) }?.let { GradleBuildModel(it) }

    companion object {
        @JvmStatic
        fun get(project: Project) = ProjectBuildModel(project)
    }
}

class GradleBuildModel internal constructor(val psiFile: PsiFile) {
    private val edits = mutableListOf<Pair<TextRange, String>>()

    /**
     * Every top-level call of the file whose arguments fit one of the shown notations counts as a
     * dependency here, with no dependencies block required, unlike the real Gradle DSL model,
     * which reads dependencies from that block.
     */
    fun dependencies() = DependenciesModel(psiFile.children.mapNotNull {
        when (it) {
            is GrMethodCall -> if (it.children.size == 3) groovyMap(it) else (it.children.firstOrNull() as? GrLiteral)?.let { literal -> notation(it.invokedName, literal, literal) }
            is KtCallExpression -> kotlinCall(it)
            else -> null
        }
    })

    /** `group:name:version[:classifier][@ext]` in one literal; each part is a property over its range. */
    private fun notation(configuration: String, literal: LightElement, element: com.intellij.psi.PsiElement): ArtifactDependencyModel? {
        val start = literal.textRange.startOffset + literal.valueRange.startOffset
        val parts = literal.valueText.substringBefore('@').split(':')
        if (parts.size < 2) return null
        var offset = start
        val props = (0..2).map { i ->
            val part = parts.getOrNull(i)
            LiteralPropertyModel(this, part, part?.let { TextRange(offset, offset + it.length) }).also { offset += (part?.length ?: 0) + 1 }
        }
        return ArtifactDependencyModel(configuration, props[0], props[1], props[2], element)
    }

    /** `conf group: 'g', name: 'a', version: 'v'`: the three literals in that order; the version literal represents it. */
    private fun groovyMap(call: GrMethodCall): ArtifactDependencyModel {
        val props = call.children.map { it as LightElement }.map {
            LiteralPropertyModel(this, it.valueText, TextRange(it.textRange.startOffset + it.valueRange.startOffset, it.textRange.startOffset + it.valueRange.endOffset))
        }
        return ArtifactDependencyModel(call.invokedName, props[0], props[1], props[2], call.children[2])
    }

    private fun kotlinCall(call: KtCallExpression): ArtifactDependencyModel? {
        val args = call.valueArguments
        val strings = args.map { it.getArgumentExpression() as? KtStringTemplateExpression }
        if (args.size == 1 && args[0].getArgumentName() == null) return strings[0]?.let { notation(call.calleeName, it, call) }
        val byName = args.mapIndexed { i, a -> (a.getArgumentName() ?: listOf("group", "name", "version").getOrNull(i)) to strings[i] }.toMap()
        fun prop(n: String) = byName[n].let { s ->
            LiteralPropertyModel(this, s?.valueText, s?.let { TextRange(it.textRange.startOffset + it.valueRange.startOffset, it.textRange.startOffset + it.valueRange.endOffset) })
        }
        if (byName["name"] == null) return null
        return ArtifactDependencyModel(call.calleeName, prop("group"), prop("name"), prop("version"), call)
    }

    internal fun edit(range: TextRange, text: String) { edits.add(range to text) }

    /** Writes the recorded value changes into the build file. */
    fun applyChanges() {
        var text = psiFile.text
        // Edits are spliced into the raw text from the last offset backwards and written straight
        // to the file's bytes, rather than through the PSI as the real model's applyChanges does.
        edits.sortedByDescending { it.first.startOffset }.forEach { (range, value) -> text = range.replace(text, value) }
        edits.clear()
        psiFile.virtualFile.setBinaryContent(text.toByteArray(Charsets.UTF_8))
    }
}
