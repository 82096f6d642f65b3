// Stand-in for the IDE host: the account sign-in service; nobody is ever signed in here.
package com.intellij.ui

class JBAccountInfoService private constructor() {
    class JBAData(val id: String)

    val userData: JBAData? get() = null

    companion object {
        private val instance = JBAccountInfoService()

        @JvmStatic
        fun getInstance(): JBAccountInfoService? = instance
    }
}
