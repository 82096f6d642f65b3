// Stand-in for the IDE host: the background-loading wrapper of a tree model (here it simply delegates).
package com.intellij.ui.tree

import com.intellij.openapi.Disposable
import javax.swing.tree.TreeModel

class AsyncTreeModel(model: TreeModel, parent: Disposable) : TreeModel by model
