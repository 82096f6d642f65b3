/*
 * Looks up the plug-in's localized texts by key and fills in the given parameters.
 */
package org.jetbrains.security

import com.intellij.DynamicBundle
import org.jetbrains.annotations.PropertyKey

private const val BUNDLE = "messages.PackageCheckerBundle"

/**
 * The plug-in's texts, from messages/PackageCheckerBundle.properties.
 */
object PackageCheckerBundle : DynamicBundle(BUNDLE) {
    /**
     * JvmStatic lets Java code call message on the class itself.
     */
    @JvmStatic
    fun message(@PropertyKey(resourceBundle = BUNDLE) key: String, vararg params: Any): String = getMessage(key, *params)
}
