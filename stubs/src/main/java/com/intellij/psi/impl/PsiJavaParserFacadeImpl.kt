// Stand-in for the IDE host: builds a Java method from its declaration text ("public void run (String s, int n)").
package com.intellij.psi.impl

import com.intellij.lang.Language
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.TextRange
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiClass
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiMethod
import com.intellij.util.IncorrectOperationException
import java.nio.file.Path

class PsiJavaParserFacadeImpl(private val project: Project) {
    /** Modifiers, return type and parameter names are dropped; parameter types keep their simple erased name. */
    fun createMethodFromText(text: String, context: PsiElement?): PsiMethod {
        // The context argument is never used here, so nothing in the text is resolved against it;
        // IntelliJ's parser makes the new method's context that element.
        val m = Regex("""^\s*(?:[\w.<>\[\]?,@]+\s+)*?([A-Za-z_$][\w$]*)\s*\((.*)\)(?:\s*throws\s+[\w.,\s]+)?\s*[;{]?\s*$""").find(text)
            ?: throw IncorrectOperationException("Not a method declaration: $text")
        val file = LightPsiFile(project, VirtualFile(Path.of("_Dummy_.java")), Language.getOrCreate("JAVA"), text)
        return LightMethod(file, m.groupValues[1], parameterTypes(m.groupValues[2]))
    }

    private fun parameterTypes(params: String): List<String> {
        val types = mutableListOf<String>()
        var depth = 0
        var start = 0
        for ((i, c) in "$params,".withIndex()) when {
            c == '<' -> depth++
            c == '>' -> depth--
            c == ',' && depth == 0 -> {
                val p = params.substring(start, minOf(i, params.length)).replace(Regex("""@\w+|\bfinal\b|<.*>"""), "").replace("...", "[]").trim()
                if (p.isNotEmpty()) {
                    val words = p.split(Regex("""\s+(?=[\w$])""")).filter { it.isNotBlank() }
                    val type = if (words.size > 1) words.dropLast(1).joinToString("") else words[0]
                    types.add(type.replace(" ", "").substringAfterLast('.').substringAfterLast('$'))
                }
                start = i + 1
            }
        }
        return types
    }
}

/** A method parsed from text: not part of any class. */
class LightMethod(file: LightPsiFile, override val name: String, override val parameterTypes: List<String>)
    : LightElement(file, TextRange(0, file.textLength)), PsiMethod {
    override val containingClass: PsiClass? get() = null
}
