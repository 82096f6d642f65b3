/*
 * Links a declared package to the PSI element and optional text range declaring it.
 */
package org.jetbrains.security.api

import com.intellij.openapi.util.TextRange
import com.intellij.psi.PsiElement
import org.jetbrains.security.package_.Package

data class PackageDeclaration(val pkg: Package, val psiElement: PsiElement?, val range: TextRange? = null)
