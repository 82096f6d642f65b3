// Stand-in for the IDE host: messages from a properties bundle on the classpath.
package com.intellij

import java.text.MessageFormat
import java.util.ResourceBundle

open class AbstractBundle(private val pathToBundle: String) {
    private val bundle by lazy { ResourceBundle.getBundle(pathToBundle, java.util.Locale.ROOT, javaClass.classLoader) }

    fun getMessage(key: String, vararg params: Any?): String = message(bundle, key, *params)

    fun containsKey(key: String) = bundle.containsKey(key)

    companion object {
        @JvmStatic
        fun message(bundle: ResourceBundle, key: String, vararg params: Any?): String {
            val pattern = if (bundle.containsKey(key)) bundle.getString(key) else return "!$key!"
            return if (params.isEmpty()) pattern else MessageFormat(pattern).format(params)
        }
    }
}

open class DynamicBundle(pathToBundle: String) : AbstractBundle(pathToBundle) {
    /**
     * The bundleClass argument is ignored here, whereas the platform's DynamicBundle loads the
     * bundle through that class's loader.
     */
    constructor(bundleClass: Class<*>, pathToBundle: String) : this(pathToBundle)
}
