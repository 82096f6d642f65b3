// Stand-in for the IDE host: sizes and borders (no HiDPI scaling here).
package com.intellij.util.ui

import javax.swing.BorderFactory
import javax.swing.border.Border

object JBUI {
    @JvmStatic
    fun scale(i: Int) = i

    object Borders {
        @JvmStatic
        fun empty(): Border = BorderFactory.createEmptyBorder()
    }
}
