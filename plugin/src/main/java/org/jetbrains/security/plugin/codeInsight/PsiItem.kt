/*
 * One extracted string with its source element and optional range.
 */
package org.jetbrains.security.plugin.codeInsight

import com.intellij.openapi.util.TextRange
import com.intellij.psi.PsiElement

class PsiItem(val value: String, val range: TextRange?, val element: PsiElement)
