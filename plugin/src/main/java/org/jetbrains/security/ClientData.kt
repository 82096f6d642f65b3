package org.jetbrains.security

/**
 * Who asks the server: the signed-in user (null when anonymous), the device token and the
 * ApplicationMode ordinal.
 */
data class ClientData(
    val userId: String?,
    val deviceToken: String,
    val applicationModeLiteral: Int,
)
