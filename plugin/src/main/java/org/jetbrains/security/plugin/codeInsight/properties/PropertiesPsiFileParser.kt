/*
 * Turns a properties entry into one item holding its unescaped value; any other element gives an
 * empty list.
 */
package org.jetbrains.security.plugin.codeInsight.properties

import com.intellij.lang.properties.psi.impl.PropertyImpl
import com.intellij.psi.PsiElement
import org.jetbrains.security.plugin.codeInsight.PsiItem
import org.jetbrains.security.plugin.codeInsight.PsiParser

class PropertiesPsiFileParser : PsiParser {
    override fun parsePsi(psiElement: PsiElement): List<PsiItem>? {
        val item = if (psiElement is PropertyImpl) {
            // A null value becomes an empty string, and the item falls back to the whole entry
            // when there is no value node.
            PsiItem(psiElement.unescapedValue ?: "", null, psiElement.valueNode?.psi ?: psiElement)

        } else null

        return listOfNotNull(item)
    }
}
