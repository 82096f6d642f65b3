// Stand-in for the IDE host: a build-system-neutral dependency (coordinates and scope/configuration).
package com.intellij.buildsystem.model.unified

data class UnifiedCoordinates(val groupId: String?, val artifactId: String?, val version: String?) {
    val displayName: String get() = listOfNotNull(groupId, artifactId, version).joinToString(":")
}

data class UnifiedDependency(val coordinates: UnifiedCoordinates, val scope: String?) {
    constructor(groupId: String?, artifactId: String?, version: String?, configuration: String? = null) :
        this(UnifiedCoordinates(groupId, artifactId, version), configuration)

    val displayName: String get() = coordinates.displayName + (scope?.let { " ($it)" } ?: "")
}
