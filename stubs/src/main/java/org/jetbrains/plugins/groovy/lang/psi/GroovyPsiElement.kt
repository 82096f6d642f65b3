// Stand-in for the host's Groovy support: the light PSI of a build.gradle `dependencies { … }` block.
package org.jetbrains.plugins.groovy.lang.psi

import com.intellij.openapi.util.TextRange
import com.intellij.psi.impl.LightPsiFile
import org.jetbrains.plugins.gradle.GradleScripts.dependencyStatements
import org.jetbrains.plugins.groovy.lang.psi.api.statements.expressions.GrMethodCall
import org.jetbrains.plugins.groovy.lang.psi.api.statements.expressions.literals.GrLiteral

interface GroovyPsiElement : com.intellij.psi.PsiElement

object GroovyLightParser {
    private val statement = Regex("""^(\w+)\s*\(?\s*(['"])([^'"]*)\2""")

    private val mapStatement = Regex("""^(\w+)\s*\(?\s*group\s*:""")
    private val mapEntry = Regex("""(group|name|version)\s*:\s*(['"])[^'"]*\2""")

    /** Adds a [GrMethodCall] with its [GrLiteral]s for each statement of the dependencies blocks. */
    fun parse(file: LightPsiFile) = dependencyStatements(file.text).forEach { (start, end) ->
        val code = file.text.substring(start, end)
        // Only two shapes become calls: a leading quoted string, and map notation that starts with
        // group:. Calls like project(':x') or a variable argument yield nothing, unlike Groovy's
        // parser.
        mapStatement.find(code)?.let { m ->
            val call = file.add(GrMethodCall(file, TextRange(start, end), m.groupValues[1]))
            mapEntry.findAll(code).forEach { call.add(GrLiteral(file, TextRange(start + it.groups[2]!!.range.first, start + it.range.last + 1))) }
            return@forEach
        }
        val m = statement.find(code) ?: return@forEach
        val call = file.add(GrMethodCall(file, TextRange(start, end), m.groupValues[1]))
        call.add(GrLiteral(file, TextRange(start + m.groups[2]!!.range.first, start + m.range.last + 1)))
    }
}
