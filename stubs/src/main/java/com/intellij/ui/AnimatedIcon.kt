// Stand-in for the IDE host: the animated-icon client property key (animation is not drawn here).
package com.intellij.ui

import com.intellij.openapi.util.Key

object AnimatedIcon {
    @JvmField
    val ANIMATION_IN_RENDERER_ALLOWED = Key.create<Boolean>("ANIMATION_IN_RENDERER_ALLOWED")
}
