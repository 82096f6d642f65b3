// Stand-in for the IDE host: icons (SVG is not rendered: a blank 16x16 icon per existing path).
package com.intellij.ui

import java.awt.Component
import java.awt.Graphics
import javax.swing.Icon

class IconManager private constructor() {
    private object BlankIcon : Icon {
        override fun paintIcon(c: Component?, g: Graphics?, x: Int, y: Int) {}
        override fun getIconWidth() = 16
        override fun getIconHeight() = 16
    }

    /**
     * The cache key and flags are ignored here, unlike IntelliJ.
     */
    fun loadRasterizedIcon(path: String, classLoader: ClassLoader, cacheKey: Int, flags: Int): Icon {
        requireNotNull(classLoader.getResource(path)) { "Icon not found: $path" }
        return BlankIcon
    }

    companion object {
        private val instance = IconManager()

        @JvmStatic
        fun getInstance() = instance
    }
}
