/*
 * Holds a URL string with its expiration time as a value type.
 */
package org.jetbrains.security.model

import java.time.LocalDateTime

/**
 * When omitted, expiration is read from the clock at each construction.
 */
data class ResourceUrl(val url: String, val expiration: LocalDateTime = LocalDateTime.now())
