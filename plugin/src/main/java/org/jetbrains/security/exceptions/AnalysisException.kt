package org.jetbrains.security.exceptions

/**
 * The vulnerability server could not be reached or answered with an error.
 */
class AnalysisException(message: String, cause: Throwable? = null) : Exception(message, cause)
