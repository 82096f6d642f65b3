// Stand-in for the IDE host: registry keys (plugin.xml defaults, system properties override).
package com.intellij.openapi.util.registry

object Registry {
    /** Defaults read from plugin.xml by the launcher. */
    @JvmStatic
    val defaults: MutableMap<String, String> = java.util.concurrent.ConcurrentHashMap()

    @JvmStatic
    fun stringValue(key: String): String =
        System.getProperty(key) ?: defaults[key] ?: throw java.util.MissingResourceException("Registry key $key is not defined", "Registry", key)

    @JvmStatic
    fun `is`(key: String): Boolean = stringValue(key).toBoolean()

    @JvmStatic
    fun `is`(key: String, defaultValue: Boolean): Boolean =
        (System.getProperty(key) ?: defaults[key])?.toBoolean() ?: defaultValue

    @JvmStatic
    fun intValue(key: String, defaultValue: Int): Int =
        (System.getProperty(key) ?: defaults[key])?.trim()?.toIntOrNull() ?: defaultValue
}
