// Stand-in for the IDE host: the tabs of a tool window, shown as a Swing tabbed pane.
package com.intellij.ui.content

import javax.swing.JTabbedPane

class ContentManager {
    val factory: ContentFactory get() = ContentFactory.SERVICE.getInstance()
    val component = JTabbedPane()
    val contents = mutableListOf<Content>()

    val selectedContent: Content? get() = contents.getOrNull(component.selectedIndex)

    fun addContent(content: Content) {
        contents += content
        component.addTab(content.displayName, content.component)
    }

    fun setSelectedContent(content: Content, requestFocus: Boolean, forcedFocus: Boolean) {
        // Both focus flags are ignored, so selecting a tab never moves keyboard focus.
        component.selectedIndex = contents.indexOf(content)
    }
}
