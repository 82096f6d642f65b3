// Stand-in for the IDE host: editor hints are printed to stdout.
package com.intellij.codeInsight.hint

import com.intellij.openapi.editor.Editor

object HintManager {
    @JvmStatic
    fun getInstance() = this

    /**
     * The editor is ignored in this stub; the platform shows the text as a hint in that editor.
     */
    fun showInformationHint(editor: Editor, text: String) = println("[Hint] $text")
}
