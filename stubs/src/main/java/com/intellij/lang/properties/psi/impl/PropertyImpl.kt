// Stand-in for the host's .properties support: one `key=value` line; its value is a child element.
package com.intellij.lang.properties.psi.impl

import com.intellij.lang.ASTNode
import com.intellij.openapi.util.TextRange
import com.intellij.psi.impl.LightElement
import com.intellij.psi.impl.LightPsiFile

/**
 * unescapedValue just drops backslashes, so \n becomes n; the platform decodes escapes as
 * java.util.Properties does.
 */
class PropertyImpl(file: LightPsiFile, range: TextRange, val key: String?) : LightElement(file, range) {
    /** The value's node, null for a property without a value. */
    val valueNode: ASTNode? get() = children.firstOrNull() as? ASTNode
    val value: String? get() = valueNode?.text

    /** The value with backslash escapes removed. */
    val unescapedValue: String? get() = value?.replace(Regex("""\\(.)""")) { it.groupValues[1] }
}

class PropertyValueImpl(file: LightPsiFile, range: TextRange) : LightElement(file, range)
