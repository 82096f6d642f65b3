// Stand-in for the IDE host: the PSI interfaces the plug-in reads.
package com.intellij.psi

import com.intellij.lang.Language
import com.intellij.model.psi.PsiSymbolReference
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.TextRange
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.pom.Navigatable

interface PsiElement {
    val project: Project
    val language: Language
    val text: String
    val textRange: TextRange
    val textLength: Int
    val startOffsetInParent: Int
    val parent: PsiElement?
    val children: Array<PsiElement>
    val containingFile: PsiFile?
    val references: Array<PsiReference>
    val reference: PsiReference?
    val isValid: Boolean
    val isWritable: Boolean
    val manager: PsiManager
    fun accept(visitor: PsiElementVisitor)
}

interface NavigatablePsiElement : PsiElement, Navigatable

interface PsiNamedElement : PsiElement {
    val name: String?
}

interface PsiFile : NavigatablePsiElement, PsiNamedElement {
    /**
     * Never null here, unlike the platform's PsiFile, whose virtual file is null for a file that
     * exists only in memory.
     */
    val virtualFile: VirtualFile
    override val name: String
}

interface PsiComment : PsiElement

/** The single element of a plain text file. */
interface PsiPlainText : PsiElement

/** An element that other languages may be injected into (string literals). */
interface PsiLanguageInjectionHost : PsiElement

interface PsiLiteralValue : PsiElement {
    val value: Any?
}

interface PsiCompiledElement : PsiElement

interface PsiModifierListOwner : PsiElement

interface PsiReference : PsiSymbolReference {
    override val element: PsiElement
    override val rangeInElement: TextRange
    fun resolve(): PsiElement?
}

open class PsiElementVisitor {
    /**
     * This does nothing, while the platform's visitElement checks for cancellation.
     */
    open fun visitElement(element: PsiElement) {}
    open fun visitFile(file: PsiFile) = visitElement(file)

    companion object {
        @JvmField
        val EMPTY_VISITOR = PsiElementVisitor()
    }
}
