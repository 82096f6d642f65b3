// Stand-in for the host's Markdown support: the destination (URL) of a link.
package org.intellij.plugins.markdown.lang.psi.impl

import com.intellij.openapi.util.TextRange
import com.intellij.psi.impl.LightElement
import com.intellij.psi.impl.LightPsiFile

class MarkdownLinkDestinationImpl(file: LightPsiFile, range: TextRange) : LightElement(file, range)
