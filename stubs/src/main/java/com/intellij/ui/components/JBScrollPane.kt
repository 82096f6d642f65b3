// Stand-in for the IDE host: a scroll pane.
package com.intellij.ui.components

import java.awt.Component
import javax.swing.JScrollPane

open class JBScrollPane(view: Component) : JScrollPane(view)
