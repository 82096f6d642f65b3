// Stand-in for the host's Groovy support: a command call such as `implementation 'g:a:1.0'`.
package org.jetbrains.plugins.groovy.lang.psi.api.statements.expressions

import com.intellij.openapi.util.TextRange
import com.intellij.psi.impl.LightElement
import com.intellij.psi.impl.LightPsiFile
import org.jetbrains.plugins.groovy.lang.psi.GroovyPsiElement

/** [invokedName] is the called method (the configuration); the arguments are its children. */
class GrMethodCall(file: LightPsiFile, range: TextRange, val invokedName: String) : LightElement(file, range), GroovyPsiElement
