/*
 * Language-keyed lookup of PsiParser extensions; the inspection queries the shared INSTANCE.
 */
package org.jetbrains.security.plugin.codeInsight

import com.intellij.lang.LanguageExtension

class PsiParserProvider : LanguageExtension<PsiParser>(PsiParser.EP_NAME) {
    companion object {
        val INSTANCE = PsiParserProvider()
    }
}
