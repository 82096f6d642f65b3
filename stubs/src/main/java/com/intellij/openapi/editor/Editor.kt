// Stand-in for the IDE host: a text editor (none is ever open in the launcher).
package com.intellij.openapi.editor

import com.intellij.openapi.project.Project
import javax.swing.JComponent

interface Editor {
    val project: Project?
    val component: JComponent
}
