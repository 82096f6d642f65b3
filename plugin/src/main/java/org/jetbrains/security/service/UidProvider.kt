/*
 * Gives the current account's user id, or null when no user data is present.
 */
package org.jetbrains.security.service

import com.intellij.openapi.components.Service
import com.intellij.ui.JBAccountInfoService

@Service
class UidProvider {
    /**
     * The user id is read again from JBAccountInfoService on every access, and an
     * IllegalArgumentException is thrown when that service has no instance.
     */
    val uid: String?
        get() = (JBAccountInfoService.getInstance()
            ?: throw IllegalArgumentException("JBAccountInfoService is unavailable")).userData?.id
}
