// Stand-in for the IDE host: workspace model entities, snapshots and change events.
package com.intellij.platform.workspace.storage

interface WorkspaceEntity

interface WorkspaceEntityWithSymbolicId : WorkspaceEntity

/** A persistent id that a snapshot resolves to its entity. */
interface SymbolicEntityId<out E : WorkspaceEntityWithSymbolicId>

interface EntityStorage {
    fun <E : WorkspaceEntityWithSymbolicId> resolve(id: SymbolicEntityId<E>): E?
}

sealed class EntityChange<T : WorkspaceEntity> {
    class Added<T : WorkspaceEntity>(val entity: T) : EntityChange<T>()
    class Removed<T : WorkspaceEntity>(val entity: T) : EntityChange<T>()
    /**
     * oldEntity is only a constructor parameter here and cannot be read, unlike the platform's
     * Replaced change.
     */
    class Replaced<T : WorkspaceEntity>(oldEntity: T, val newEntity: T) : EntityChange<T>()
}

abstract class VersionedStorageChange {
    abstract val storageAfter: EntityStorage
    abstract fun <T : WorkspaceEntity> getChanges(entityClass: Class<T>): List<EntityChange<T>>
}
