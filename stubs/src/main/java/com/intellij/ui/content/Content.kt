// Stand-in for the IDE host: a tab of a tool window.
package com.intellij.ui.content

import javax.swing.JComponent

/**
 * The lockable flag is ignored here.
 */
class Content(val component: JComponent, val displayName: String, isLockable: Boolean) {
    var isCloseable = true
}
