package org.jetbrains.security.osv

import com.google.gson.annotations.SerializedName

/**
 * Represents a data class for the Range in the OSV document.
 *
 * @property type The type of range describing how its events should be interpreted.
 * @property repo For git ranges, the repository URL.
 * @property events The events describing the range.
 * @property databaseSpecific A JSON object holding any additional information about this range.
 */
data class Range(
    val type: String?,
    val repo: String?,
    val events: List<Event>?,
    @SerializedName("database_specific")
    val databaseSpecific: Map<String, Any>?
)
