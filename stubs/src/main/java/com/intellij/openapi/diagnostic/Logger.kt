// Stand-in for the IDE host: logging to stderr; debug lines only with -Didea.log.debug=true.
package com.intellij.openapi.diagnostic

open class Logger(private val category: String) {
    val isDebugEnabled: Boolean get() = System.getProperty("idea.log.debug") == "true"

    private fun log(level: String, message: String?, t: Throwable?) {
        System.err.println("$level [$category] ${message ?: ""}")
        t?.printStackTrace()
    }

    fun debug(message: String, vararg details: Any?) {
        if (isDebugEnabled) log("DEBUG", message + details.joinToString(""), null)
    }
    fun debug(t: Throwable?) { if (isDebugEnabled) log("DEBUG", t?.toString(), t) }
    fun debug(message: String, t: Throwable?) { if (isDebugEnabled) log("DEBUG", message, t) }
    fun info(message: String) = log("INFO", message, null)
    fun info(t: Throwable) = log("INFO", t.toString(), t)
    fun info(message: String, t: Throwable?) = log("INFO", message, t)
    fun warn(message: String) = log("WARN", message, null)
    fun warn(t: Throwable) = log("WARN", t.toString(), t)
    fun warn(message: String, t: Throwable?) = log("WARN", message, t)
    /**
     * Only prints to stderr; in platform unit-test mode an error log fails the test instead.
     */
    fun error(message: String) = log("ERROR", message, null)
    fun error(t: Throwable) = log("ERROR", t.toString(), t)
    fun error(message: String, t: Throwable?) = log("ERROR", message, t)

    companion object {
        @JvmStatic
        fun getInstance(cls: Class<*>): Logger = Logger(cls.name)

        @JvmStatic
        fun getInstance(category: String): Logger = Logger(category)
    }
}

inline fun <reified T : Any> logger(): Logger = Logger.getInstance(T::class.java)
