/*
 * Reports a YAML scalar as one item holding its text value, anchored on the scalar.
 */
package org.jetbrains.security.plugin.codeInsight.yml

import com.intellij.psi.PsiElement
import org.jetbrains.security.plugin.codeInsight.PsiItem
import org.jetbrains.security.plugin.codeInsight.PsiParser
import org.jetbrains.yaml.psi.YAMLScalar

class YamlPsiParser : PsiParser {

    private fun parseScalar(scalar: YAMLScalar): PsiItem {
        return PsiItem(scalar.textValue, null, scalar)
    }

    override fun parsePsi(psiElement: PsiElement): List<PsiItem>? {
        // Mappings, sequences and other non-scalar elements yield null here, so the returned list
        // is empty.
        val item = (psiElement as? YAMLScalar)?.let { parseScalar(it) }
        return listOfNotNull(item)
    }
}
