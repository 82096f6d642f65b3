/*
 * Builds the dependency model for Go projects from the Vgo module registry and keeps it current by
 * watching the workspace model. A coroutine started at construction reacts to each workspace
 * change that touches VgoDependencyEntity: it calls refresh(project) and then launches one
 * VulnerableApiServiceRefresher per affected module. getAllModules turns the Vgo modules of each
 * enabled IDE module into MutableModuleModel instances. declaredDependencies and
 * libraryDependencies answer queries for a single file or module.
 */
package org.jetbrains.security.extension.go

import com.goide.sdk.GoSdkService
import com.goide.vgo.configuration.VgoProjectSettings
import com.goide.vgo.mod.psi.VgoModuleSpec
import com.goide.vgo.project.VgoModulesRegistry
import com.goide.vgo.project.workspaceModel.entities.VgoDependencyEntity
import com.intellij.openapi.Disposable
import com.intellij.openapi.module.Module
import com.intellij.openapi.module.ModuleManager
import com.intellij.openapi.progress.ProgressManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.platform.backend.workspace.WorkspaceModel
import com.intellij.platform.workspace.storage.EntityChange
import com.intellij.platform.workspace.storage.VersionedStorageChange
import com.intellij.psi.PsiFile
import com.intellij.workspaceModel.ide.impl.legacyBridge.module.findModule
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import org.jetbrains.security.api.PackageDeclaration
import org.jetbrains.security.model.Dependency
import org.jetbrains.security.model.LibraryDependency
import org.jetbrains.security.model.impl.MutableModuleModel
import org.jetbrains.security.model.impl.ProjectDependenciesModelBase
import org.jetbrains.security.service.PackageCheckerDisposable

internal class GoProjectDependenciesModel(internal val project: Project) :
    ProjectDependenciesModelBase<MutableModuleModel>(SupervisorJob() + CoroutineName(GoProjectDependenciesModel::class.java.name)),
    Disposable {

    init {
        // Change batches that contain no Go dependency entities are ignored.
        coroutineScope.launch {
            WorkspaceModel.getInstance(project).changesEventFlow.collect { event ->
                val changes = event.getChanges(VgoDependencyEntity::class.java)
                if (changes.isNotEmpty()) {
                    refresh(project)
                    refreshVulnerableApiService(event, changes)
                }
            }
        }

        // Registering under PackageCheckerDisposable ties disposal of this model to that
        // project-level disposable.
        Disposer.register(PackageCheckerDisposable.getInstance(project), this)
        init()
    }

    // Collects the modules whose Go dependencies changed and refreshes each of them.
    internal fun refreshVulnerableApiService(
        event: VersionedStorageChange,
        changes: List<EntityChange<VgoDependencyEntity>>
    ) {
        // Collecting into a set removes duplicates, so five changed dependencies in one module
        // give one id and one refresher launch. For Replaced changes the new entity is used, so
        // the module it now belongs to is refreshed.
        val moduleSymbolicIds = changes.mapNotNullTo(mutableSetOf()) { change ->
            val dep = when (change) {
                is EntityChange.Added -> change.entity
                is EntityChange.Removed -> change.entity
                is EntityChange.Replaced -> change.newEntity
            }
            // A dependency linked to neither a module nor a workspace yields null and is dropped
            // by mapNotNull.
            dep.module?.moduleId ?: dep.workspace?.moduleId
        }
        // Ids are resolved against the storage after the change, so a module removed in the same
        // event resolves to null and is skipped.
        val snapshot = event.storageAfter
        moduleSymbolicIds.forEach { id ->
            val resolvedModule = snapshot.resolve(id)
            if (resolvedModule != null) {
                val module = resolvedModule.findModule(snapshot) ?: return@forEach
                coroutineScope.launch(block = VulnerableApiServiceRefresher(module))
            }
        }
    }

    override fun getAllModules(): Iterable<MutableModuleModel>
        {
            val modules = ModuleManager.getInstance(project).modules
                .mapNotNull { module ->
                    ProgressManager.checkCanceled()
                    // A disabled module contributes an empty list, which flatten removes.
                    if (!module.isEnabled) return@mapNotNull emptyList()
                    VgoModulesRegistry.getInstance(project).getModules(module)
                        .mapNotNull { vgoModule ->
                            ProgressManager.checkCanceled()
                            // findChild gives null when the Vgo root has no go.mod, and the model
                            // is still created with that null path.
                            val moduleFilePath = vgoModule.root.findChild("go.mod")
                            val moduleComponent = vgoModule.importPath
                            val moduleModel = MutableModuleModel(moduleComponent, module, moduleFilePath, project)
                            // Specs whose toPackage returns null are dropped before the remaining
                            // packages are wrapped as Dependency objects.
                            moduleModel.setDependencies(vgoModule.dependencies.mapNotNull { it.toPackage() }
                                .map { Dependency(it, emptyList()) })
                            return@mapNotNull moduleModel
                        }
                }
                .flatten()
            return modules
        }

    override fun supports(project: Project) = ifClassesLoaded {
        // Support needs at least one module that the Go SDK service treats as a Go module, and it
        // also needs Vgo integration to be enabled.
        ModuleManager.getInstance(project).modules.any {
            GoSdkService.getInstance(project).isGoModule(it)
        } && VgoProjectSettings.getInstance(project).isIntegrationEnabled
    }

    override fun supports(psiFile: PsiFile): Boolean = psiFile.isEnabled

    /**
     * The check uses this model's own project, so a module from another project gives false.
     */
    override fun supports(module: Module): Boolean {
        return ModuleManager.getInstance(project).modules.contains(module)
    }

    override fun declaredDependencies(psiFile: PsiFile): List<PackageDeclaration> =
        psiFile.dependencies.mapNotNull { toPackageDeclaration(it) }

    override fun declaredDependencies(module: Module): List<PackageDeclaration> {
        // Vgo modules without a root from getModuleRoot are dropped, and the declarations of the
        // remaining files are concatenated.
        return VgoModulesRegistry.getInstance(module.project).getModules(module).mapNotNull {
            project.getModuleRoot(it)
        }.flatMap { declaredDependencies(it) }
    }

    private fun toPackageDeclaration(spec: VgoModuleSpec): PackageDeclaration? =
        spec.toPackage()?.let { PackageDeclaration(it, spec) }

    /**
     * Every Vgo dependency is wrapped without toPackage filtering, so this list can include specs
     * that getAllModules leaves out.
     */
    override fun libraryDependencies(module: Module): List<LibraryDependency> =
        VgoModulesRegistry.getInstance(project).getModules(module).flatMap { it.dependencies }.map {
            GoLibraryDependency(it)
        }
}
