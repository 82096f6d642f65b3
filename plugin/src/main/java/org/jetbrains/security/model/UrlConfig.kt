/*
 * Data holder for the remote configuration, whose db entry carries the database URL.
 */
package org.jetbrains.security.model

/**
 * The remote configuration: {"db": {"url": "..."}}.
 */
data class UrlConfig(val db: Db) {
    data class Db(val url: String)
}
