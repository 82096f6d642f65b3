/*
 * Names the run modes of the IDE that a client reports through ClientData.applicationModeLiteral.
 */
package org.jetbrains.security

/**
 * How the IDE runs; the server receives the ordinal, so new modes go at the end.
 */
enum class ApplicationMode {
    User,
    EAP,
    Internal,
    Nightly,
    IdeCommandLine,
    IdeHeadlessService,
    ErrorGettingAppMode,
}
