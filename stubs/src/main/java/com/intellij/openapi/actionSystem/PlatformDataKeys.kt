// Stand-in for the IDE host: more data keys (module, tree expander).
package com.intellij.openapi.actionSystem

import com.intellij.ide.TreeExpander
import com.intellij.openapi.module.Module

object PlatformCoreDataKeys {
    @JvmField
    val MODULE: DataKey<Module> = DataKey.create("module")
    @JvmField
    val CONTEXT_COMPONENT: DataKey<java.awt.Component> = DataKey.create("contextComponent")
}

object PlatformDataKeys {
    @JvmField
    val TREE_EXPANDER: DataKey<TreeExpander> = DataKey.create("treeExpander")
    @JvmField
    val MODULE: DataKey<Module> = PlatformCoreDataKeys.MODULE
    @JvmField
    val CONTEXT_COMPONENT: DataKey<java.awt.Component> = PlatformCoreDataKeys.CONTEXT_COMPONENT
}
