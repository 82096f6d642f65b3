// Stand-in for the IDE host: finds library API usages in a Java source file by scanning its text.
package com.intellij.codeInspection.apiUsage

import com.intellij.openapi.module.ModuleUtilCore
import com.intellij.openapi.roots.ModuleRootManager
import com.intellij.openapi.roots.OrderRootType
import com.intellij.openapi.util.TextRange
import com.intellij.psi.PsiClass
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiElementVisitor
import com.intellij.psi.PsiFile
import com.intellij.psi.PsiModifierListOwner
import com.intellij.psi.impl.LightElement
import com.intellij.psi.impl.LightPsiFile
import com.intellij.psi.impl.compiled.ClsClassImpl
import com.intellij.psi.impl.compiled.JarClasses
import org.jetbrains.uast.UElement

object ApiUsageUastVisitor {
    @JvmStatic
    fun createPsiElementVisitor(processor: ApiUsageProcessor): PsiElementVisitor = object : PsiElementVisitor() {
        override fun visitFile(file: PsiFile) {
            // Only Java files built as LightPsiFile are scanned, by regular expressions over the
            // text with overloads picked by argument count; the platform's visitor instead walks
            // the UAST of every language that has UAST support and resolves each reference.
            if (file.language.id == "JAVA" && file is LightPsiFile) JavaSourceScan(file, processor).scan()
        }
    }
}

private class SourceNode(override val sourcePsi: PsiElement) : UElement

private class JavaSourceScan(private val file: LightPsiFile, private val processor: ApiUsageProcessor) {
    /** The text with comments and string literals (the file's light PSI children) blanked out. */
    private val code = file.text.toCharArray().also { a ->
        file.children.forEach { c -> for (i in c.textRange.startOffset until c.textRange.endOffset) if (a[i] != '\n') a[i] = ' ' }
    }.concatToString()

    private val classes = HashMap<String, ClsClassImpl>()
    private val pkg = Regex("""\bpackage\s+([\w.]+)\s*;""").find(code)?.groupValues?.get(1)
    private val imports = Regex("""\bimport\s+([\w.]+?)(\.\*)?\s*;""").findAll(code).toList()
    private val headerEnd = imports.lastOrNull()?.range?.last ?: 0

    /** A simple class name through the imports (single, then on-demand), then the file's own package. */
    private fun resolve(simple: String): ClsClassImpl? =
        imports.firstNotNullOfOrNull { m -> classes[m.groupValues[1]]?.takeIf { m.groups[2] == null && it.name == simple } }
            ?: imports.firstNotNullOfOrNull { m -> if (m.groups[2] != null) classes[m.groupValues[1] + "." + simple] else null }
            ?: classes[if (pkg == null) simple else "$pkg.$simple"]

    /**
     * The qualifier is always null here, while the platform passes the receiver expression of a
     * qualified reference.
     */
    private fun report(start: Int, end: Int, target: PsiModifierListOwner) =
        processor.processReference(SourceNode(LightElement(file, TextRange(start, end))), target, null)

    fun scan() {
        val module = ModuleUtilCore.findModuleForFile(file) ?: return
        ModuleRootManager.getInstance(module).orderEntries().forEachLibrary { lib ->
            lib.getFiles(OrderRootType.CLASSES).forEach { classes.putAll(JarClasses.get(file.project, it)) }
            true
        }
        if (classes.isEmpty()) return
        // Class references after the imports
        Regex("""\b[A-Z][\w$]*\b""").findAll(code).filter { it.range.first > headerEnd }.forEach { m ->
            resolve(m.value)?.let { report(m.range.first, m.range.last + 1, it) }
        }
        // Calls on a class name (static) or on a variable whose declared type is a library class
        val variableTypes = Regex("""\b([A-Z][\w$]*)\s*(?:<[^;(){}]*?>)?\s*(?:\[\s*]\s*)*\s+([A-Za-z_$][\w$]*)\s*[=;,):]""")
            .findAll(code).associate { it.groupValues[2] to it.groupValues[1] }
        Regex("""\b([A-Za-z_$][\w$]*)\s*\.\s*([A-Za-z_$][\w$]*)\s*\(""").findAll(code).forEach { m ->
            val qualifier = m.groupValues[1]
            val cls: PsiClass = resolve(qualifier) ?: variableTypes[qualifier]?.let { resolve(it) } ?: return@forEach
            val (end, args) = arguments(m.range.last)
            val candidates = cls.findMethodsByName(m.groupValues[2], true)
            val method = candidates.firstOrNull { it.parameterTypes.size == args } ?: candidates.firstOrNull() ?: return@forEach
            report(m.range.first, end, method)
        }
    }

    /** From the call's "(": the offset after its ")" and the number of arguments. */
    private fun arguments(open: Int): Pair<Int, Int> {
        var depth = 0
        var commas = 0
        var i = open
        while (i < code.length) {
            when (code[i]) {
                '(', '[', '{' -> depth++
                ')', ']', '}' -> if (--depth == 0) break
                ',' -> if (depth == 1) commas++
            }
            i++
        }
        val empty = code.substring(open + 1, minOf(i, code.length)).isBlank()
        return minOf(i + 1, code.length) to if (empty) 0 else commas + 1
    }
}
