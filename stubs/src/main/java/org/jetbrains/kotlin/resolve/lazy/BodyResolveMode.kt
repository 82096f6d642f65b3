// Stand-in for the host's Kotlin support: how much of a body analysis resolves (all of it here).
package org.jetbrains.kotlin.resolve.lazy

enum class BodyResolveMode { FULL }
