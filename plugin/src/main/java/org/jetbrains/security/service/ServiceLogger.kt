package org.jetbrains.security.service

import com.intellij.openapi.diagnostic.Logger

/**
 * The log of the service package's classes that have none of their own.
 */
internal val logger: Logger = Logger.getInstance("#org.jetbrains.security.service")
