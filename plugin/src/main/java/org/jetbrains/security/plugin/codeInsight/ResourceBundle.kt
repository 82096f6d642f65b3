/*
 * Message lookup backed by the messages.httpOnlyBundle properties file, with params filled into
 * the entry's placeholders.
 */
package org.jetbrains.security.plugin.codeInsight

import com.intellij.AbstractBundle
import org.jetbrains.annotations.NonNls
import org.jetbrains.annotations.PropertyKey

@NonNls
private const val BUNDLE_NAME = "messages.httpOnlyBundle"

object ResourceBundle : AbstractBundle(BUNDLE_NAME) {
    fun message(@PropertyKey(resourceBundle = BUNDLE_NAME) key: String, vararg params: Any): String {
        return getMessage(key, *params)
    }
}
