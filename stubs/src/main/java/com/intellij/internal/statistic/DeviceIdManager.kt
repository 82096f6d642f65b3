// Stand-in for the IDE host: an anonymous id of this installation, one per purpose, made on first use.
package com.intellij.internal.statistic

import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

object DeviceIdManager {
    /** Proves the caller is allowed to ask for the id. */
    interface DeviceIdToken

    private val ids = ConcurrentHashMap<String, String>()

    /**
     * Ids are kept only in memory and the token is never checked; the platform persists ids across
     * restarts and validates tokens.
     */
    @JvmStatic
    fun getOrGenerateId(token: DeviceIdToken, purpose: String): String = ids.computeIfAbsent(purpose) { UUID.randomUUID().toString() }
}
