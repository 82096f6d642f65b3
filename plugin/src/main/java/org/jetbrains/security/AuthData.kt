/*
 * Holds a user ID and an anonymous token together as one immutable value.
 */
package org.jetbrains.security

/**
 * Being a data class, equality and hashCode compare both strings.
 */
data class AuthData(
  val jbaUserId: String,
  val anonymousToken: String
)
