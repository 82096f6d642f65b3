// Stand-in for the IDE host: text style and colour for rendered text.
package com.intellij.ui

import java.awt.Color
import java.awt.Font

/**
 * The style argument is dropped; only the colour is kept.
 */
open class SimpleTextAttributes(style: Int, val fgColor: Color?) {
    // Nested objects, so that `import com.intellij.ui.SimpleTextAttributes.LINK_PLAIN_ATTRIBUTES` works.
    object REGULAR_ATTRIBUTES : SimpleTextAttributes(Font.PLAIN, null)
    object LINK_PLAIN_ATTRIBUTES : SimpleTextAttributes(Font.PLAIN, Color(0x2470B3))
}
