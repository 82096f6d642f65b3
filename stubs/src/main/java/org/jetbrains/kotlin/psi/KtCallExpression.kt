// Stand-in for the host's Kotlin support: the light PSI of a build.gradle.kts `dependencies { … }` block.
package org.jetbrains.kotlin.psi

import com.intellij.openapi.util.TextRange
import com.intellij.psi.PsiElement
import com.intellij.psi.impl.LightElement
import com.intellij.psi.impl.LightPsiFile
import com.intellij.psi.impl.LightStringLiteral
import org.jetbrains.plugins.gradle.GradleScripts.dependencyStatements

interface KtElement : PsiElement

interface KtExpression : KtElement

interface ValueArgument {
    fun getArgumentName(): String?
    fun getArgumentExpression(): KtExpression?
}

/** `configuration(args)`, e.g. `implementation("g:a:1.0")`; [calleeName] is the configuration. */
class KtCallExpression(file: LightPsiFile, range: TextRange, val calleeName: String) : LightElement(file, range), KtExpression {
    val valueArguments: List<KtValueArgument> get() = children.filterIsInstance<KtValueArgument>()
}

/** `expr` or `name = expr`. */
class KtValueArgument(file: LightPsiFile, range: TextRange, private val name: String?) : LightElement(file, range), KtElement, ValueArgument {
    override fun getArgumentName(): String? = name
    override fun getArgumentExpression(): KtExpression? = children.firstOrNull() as KtExpression?
}

/** A "…" string; its value is a constant unless it holds a `$` template. */
class KtStringTemplateExpression(file: LightPsiFile, range: TextRange) : LightStringLiteral(file, range), KtExpression

/** Any other argument expression (a name, a call, …): not a constant. */
class KtNameReferenceExpression(file: LightPsiFile, range: TextRange) : LightElement(file, range), KtExpression

object KtLightParser {
    /** Adds a [KtCallExpression] for each `name(args)` statement in the file's `dependencies { … }` blocks. */
    fun parse(file: LightPsiFile) = dependencyStatements(file.text).forEach { (start, end) ->
        val text = file.text
        val call = Regex("""^(\w+)\s*\((.*)\)\s*$""", RegexOption.DOT_MATCHES_ALL).find(text.substring(start, end)) ?: return@forEach
        val element = file.add(KtCallExpression(file, TextRange(start, start + call.value.trimEnd().length), call.groupValues[1]))
        var argStart = start + call.groups[2]!!.range.first
        for (arg in splitArguments(call.groupValues[2])) {
            val named = Regex("""^\s*(\w+)\s*=(?!=)\s*""").find(arg)
            val exprOffset = named?.value?.length ?: (arg.length - arg.trimStart().length)
            val expr = arg.substring(exprOffset).trimEnd()
            if (expr.isNotEmpty()) {
                val range = TextRange(argStart + exprOffset, argStart + exprOffset + expr.length)
                val argument = element.add(KtValueArgument(file, TextRange(argStart + arg.length - arg.trimStart().length, range.endOffset), named?.groupValues?.get(1)))
                argument.add(if (expr.length > 1 && expr.startsWith('"') && expr.endsWith('"')) KtStringTemplateExpression(file, range) else KtNameReferenceExpression(file, range))
            }
            argStart += arg.length + 1
        }
    }

    /** Arguments split at top-level commas (not inside quotes or brackets). */
    private fun splitArguments(args: String): List<String> {
        val parts = mutableListOf<String>()
        var depth = 0
        var quoted = false
        var from = 0
        args.forEachIndexed { i, c ->
            when {
                c == '"' && (i == 0 || args[i - 1] != '\\') -> quoted = !quoted
                quoted -> {}
                c == '(' || c == '[' || c == '{' -> depth++
                c == ')' || c == ']' || c == '}' -> depth--
                c == ',' && depth == 0 -> { parts.add(args.substring(from, i)); from = i + 1 }
            }
        }
        return parts + args.substring(from)
    }
}
