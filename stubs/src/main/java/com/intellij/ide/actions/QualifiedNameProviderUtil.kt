// Stand-in for the IDE host: the qualified name of a Java class ("a.b.C") or method ("a.b.C#run").
package com.intellij.ide.actions

import com.intellij.psi.PsiClass
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiMethod

object QualifiedNameProviderUtil {
    @JvmStatic
    fun getQualifiedName(element: PsiElement): String? = when (element) {
        is PsiClass -> element.qualifiedName
        is PsiMethod -> element.containingClass?.qualifiedName?.let { "$it#${element.name}" }
        else -> null
    }
}
