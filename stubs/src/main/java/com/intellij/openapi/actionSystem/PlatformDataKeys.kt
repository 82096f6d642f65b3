// Stand-in for the IDE host: more data keys (module, tree expander).
package com.intellij.openapi.actionSystem

import com.intellij.ide.TreeExpander
import com.intellij.openapi.module.Module

object PlatformCoreDataKeys {
    @JvmField
    val MODULE: DataKey<Module> = DataKey.create("module")
}

object PlatformDataKeys {
    @JvmField
    val TREE_EXPANDER: DataKey<TreeExpander> = DataKey.create("treeExpander")
    @JvmField
    val MODULE: DataKey<Module> = PlatformCoreDataKeys.MODULE
}
