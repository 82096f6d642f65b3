// Stand-in for the IDE host: told about each reference from source code to a class or method.
package com.intellij.codeInspection.apiUsage

import com.intellij.psi.PsiModifierListOwner
import org.jetbrains.uast.UElement
import org.jetbrains.uast.UExpression

interface ApiUsageProcessor {
    fun processReference(sourceNode: UElement, target: PsiModifierListOwner, qualifier: UExpression?) {}
}
