// Stand-in for the IDE host: the light PSI tree, built from a real file's text by LightParsers.
package com.intellij.psi.impl

import com.intellij.lang.ASTNode
import com.intellij.lang.Language
import com.intellij.openapi.paths.WebReference
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.TextRange
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.*

/** An element covering [range] of its file's text; children are added by the parsers. */
open class LightElement(private val fileOrNull: LightPsiFile?, var range: TextRange) : NavigatablePsiElement, ASTNode {
    private var parentElement: PsiElement? = null
    private val kids = mutableListOf<PsiElement>()

    fun <E : LightElement> add(child: E): E {
        child.parentElement = this
        kids.add(child)
        return child
    }

    val file: LightPsiFile get() = fileOrNull ?: this as LightPsiFile

    /** The part of the element that holds its value (a manipulator's range): all of it by default. */
    open val valueRange: TextRange get() = TextRange(0, textLength)

    /** The value range's text. */
    val valueText: String get() = valueRange.substring(text)

    override val psi: PsiElement get() = this
    override val project: Project get() = file.project
    override val language: Language get() = file.language
    override val text: String get() = range.substring(file.text)
    override val textRange: TextRange get() = range
    override val textLength: Int get() = range.length
    override val startOffsetInParent: Int get() = range.startOffset - (parentElement?.textRange?.startOffset ?: 0)
    override val parent: PsiElement? get() = parentElement
    override val children: Array<PsiElement> get() = kids.toTypedArray()
    override val containingFile: PsiFile? get() = file
    override val references: Array<PsiReference>
        get() = if (WebReference.isWebReferenceWorthy(this)) WebReference.findIn(this).toTypedArray() else emptyArray()
    override val reference: PsiReference? get() = references.firstOrNull()
    // Always true, even for elements of a tree that a later parse has replaced. The platform's
    // elements become invalid after a reparse.
    override val isValid: Boolean get() = true
    override val isWritable: Boolean get() = true
    override val manager: PsiManager get() = PsiManager.getInstance(project)

    override fun accept(visitor: PsiElementVisitor) = when (this) {
        is PsiFile -> visitor.visitFile(this)
        else -> visitor.visitElement(this)
    }

    /** 1-based line of the element's start. */
    val line: Int get() = file.text.substring(0, range.startOffset).count { it == '\n' } + 1

    // Only prints the path and line; no editor opens.
    override fun navigate(requestFocus: Boolean) = println("Navigate to ${file.virtualFile.path}:$line")
    override fun canNavigate() = true
    override fun canNavigateToSource() = true

    override fun toString() = "${javaClass.simpleName}(${text.take(40)})"
}

open class LightPsiFile(override val project: Project, override val virtualFile: VirtualFile, override val language: Language, override val text: String)
    : LightElement(null, TextRange(0, text.length)), PsiFile {
    override val name: String get() = virtualFile.name
    override val containingFile: PsiFile get() = this
    override val parent: PsiElement? get() = null
    override fun toString() = "PsiFile:$name"
}

/** A comment; its links are web references. */
open class LightComment(file: LightPsiFile, range: TextRange) : LightElement(file, range), PsiComment

/** The whole text of a plain text file. */
open class LightPlainText(file: LightPsiFile, range: TextRange) : LightElement(file, range), PsiPlainText

/** A quoted string literal; its value range excludes the quotes ([quote] characters on each side). */
open class LightStringLiteral(file: LightPsiFile, range: TextRange, private val quote: Int = 1) : LightElement(file, range), PsiLanguageInjectionHost {
    override val valueRange: TextRange get() = TextRange(quote, textLength - quote)
}
