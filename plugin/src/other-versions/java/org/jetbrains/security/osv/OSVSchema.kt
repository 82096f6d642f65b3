package org.jetbrains.security.osv

import com.google.gson.annotations.SerializedName

/**
 * Represents the OSV schema class.
 *
 * @property schemaVersion OSV schema version used for this entry.
 * @property id Identifier used for this entry.
 * @property modified Time when this entry was last modified.
 * @property published Time when this entry was first published.
 * @property withdrawn Optional time when this entry was withdrawn.
 * @property aliases Optional identifiers of entries that overlap with the scope of this entry.
 * @property related Identifiers of entries which are closely related but not identical in scope.
 * @property summary A summary description of the entry.
 * @property details Additional details about the entry.
 * @property severity Optional list of severity entries.
 * @property affected Affected packages (and optionally their versions and/or specific commits) for this entry.
 * @property references Optional list of references regarding this entry.
 * @property credits Optional list of entities that have contributed in the creation of this entry.
 * @property databaseSpecific Optional field holding additional database-specific values.
 */
data class OSVSchema(
    @SerializedName("schema_version")
    val schemaVersion: String,
    val id: String?,
    val modified: String?,
    val published: String?,
    val withdrawn: String?,
    val aliases: List<String>?,
    val related: List<String>,
    val summary: String,
    val details: String,
    val severity: List<Severity>?,
    val affected: List<Affected>?,
    val references: List<Reference>?,
    val credits: List<Credit>?,
    @SerializedName("database_specific")
    val databaseSpecific: Map<String, Any>?
)
