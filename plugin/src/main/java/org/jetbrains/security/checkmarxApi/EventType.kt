/*
 * Names exactly two event kinds, insertion and removal, and no others.
 */
package org.jetbrains.security.checkmarxApi

enum class EventType {
    Insert,
    Remove,
}
