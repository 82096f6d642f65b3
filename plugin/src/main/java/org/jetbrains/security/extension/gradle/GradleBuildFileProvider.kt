/*
 * Connects Gradle-imported modules to the plugin's build-file operations: finding a module's build
 * script, telling whether a file or module belongs to Gradle, listing the Maven-style libraries a
 * module resolves, and rewriting the version of a declared dependency. Lookups go from a PSI file
 * to its module through ProjectFileIndex, then to the imported external-system data through
 * CachedModuleDataFinder or ExternalSystemApiUtil. Results depend on a Gradle import having run;
 * before that, most lookups return null or an empty collection. Version changes are handed to
 * DependencyModificator, and when none is available the change is only logged.
 */
package org.jetbrains.security.extension.gradle

import com.intellij.externalSystem.DependencyModifierService
import com.intellij.openapi.externalSystem.model.ProjectKeys
import com.intellij.openapi.externalSystem.util.ExternalSystemApiUtil
import com.intellij.openapi.module.Module
import com.intellij.openapi.project.Project
import com.intellij.openapi.roots.ProjectFileIndex
import com.intellij.openapi.vfs.VfsUtil
import com.intellij.psi.PsiFile
import com.intellij.psi.PsiManager
import org.jetbrains.plugins.gradle.execution.build.CachedModuleDataFinder
import org.jetbrains.plugins.gradle.model.ExternalProject
import org.jetbrains.plugins.gradle.service.project.data.ExternalProjectDataCache
import org.jetbrains.plugins.gradle.util.GradleConstants
import org.jetbrains.security.rootDependencies
import org.jetbrains.security.toPackageDeclaration
import org.jetbrains.security.extension.BuildFileProviderBase
import org.jetbrains.security.extension.gradle.workaround.DependencyModificator
import org.jetbrains.security.package_.Package
import org.jetbrains.security.package_.PackageType

class GradleBuildFileProvider(project: Project) : BuildFileProviderBase(project) {
    /**
     * Throws with an empty message when the file lies outside every module, unlike getRoots and
     * importedPackages, which return empty results in that case.
     */
    override fun getModule(file: PsiFile): Module {
        return ProjectFileIndex.getInstance(file.project).getModuleForFile(file.virtualFile)
            ?: error("")
    }

    /**
     * Null when the module is not Gradle-aware, not yet imported, or when its build file has no
     * VirtualFile or PSI; the lookup refreshes from disk because findFileByIoFile is passed true.
     */
    override fun moduleScript(module: Module): PsiFile? {
        val externalProject = findExternalProject(project, module)

        val buildFile = externalProject?.buildFile ?: return null
        val vFile = VfsUtil.findFileByIoFile(buildFile, true) ?: return null
        return PsiManager.getInstance(project).findFile(vFile)
    }

    override fun supports(file: PsiFile): Boolean {
        val service: GradleProjectDependenciesModel = project.getService(
            GradleProjectDependenciesModel::class.java
        )
        // True only if some module known to GradleProjectDependenciesModel has a buildFile equal
        // to this file's VirtualFile; a null module list counts as empty.
        return service.modules.value.orEmpty().any { module -> module.buildFile?.let { it == file.virtualFile } ?: false }
    }

    override fun updatePackageDeclaration(module: Module, pkg: Package, version: String) {
        // Takes the first declared dependency whose package declaration matches pkg and throws if
        // there is none.
        val unifiedDependency = DependencyModifierService.getInstance(project)
            .declaredDependencies(module)
            .firstOrNull {
                it.toPackageDeclaration()?.pkg?.matches(pkg) ?: false
            }
            ?.unifiedDependency ?: error("THere are no ${pkg.coordinates} in ${module.name} module")

        // Only the version is replaced in the coordinates, so group and name stay the same, e.g.
        // a:b:1.0 with version 2.0 becomes a:b:2.0.
        val newUnifiedDependency =
            unifiedDependency.copy(coordinates = unifiedDependency.coordinates.copy(version = version))
        // When no modificator is returned, the build file is left unchanged and only an info line
        // is logged.
        DependencyModificator.getModificator(project)?.updateDependency(
            module,
            unifiedDependency,
            newUnifiedDependency
        ) ?: logger.info("Gradle workaround is missed")
    }

    override fun supports(module: Module): Boolean {
        return ExternalSystemApiUtil.isExternalSystemAwareModule(GradleConstants.SYSTEM_ID, module)
    }

    override fun getRoots(file: PsiFile, pkgs: List<Package>): Map<Package, List<Package>> {
        val cachedModuleDataFinder = CachedModuleDataFinder.getInstance(project)
        val module = ProjectFileIndex.getInstance(file.project).getModuleForFile(file.virtualFile) ?: return emptyMap()
        // Each missing step (module, main module data, dependency graph) ends in an empty map
        // instead of an error.
        val mainModuleData = cachedModuleDataFinder.findMainModuleData(module) ?: return emptyMap()
        val dependenciesGraph =
            ExternalSystemApiUtil.find(mainModuleData, ProjectKeys.DEPENDENCIES_GRAPH) ?: return emptyMap()

        return dependenciesGraph.data.rootDependencies()

    }

    override fun importedPackages(
        file: PsiFile,
    ): List<Package> {

        val cachedModuleDataFinder = CachedModuleDataFinder.getInstance(project)
        val module = ProjectFileIndex.getInstance(file.project).getModuleForFile(file.virtualFile) ?: return emptyList()
        val mainModuleData = cachedModuleDataFinder.findMainModuleData(module) ?: return emptyList()
        // Searches every descendant node of the main module data, so library dependencies below it
        // are collected too, not only direct children.
        val libraryDependencies = ExternalSystemApiUtil.findAllRecursively(mainModuleData, ProjectKeys.LIBRARY_DEPENDENCY)



        return libraryDependencies.mapNotNull {

            val libraryData = it.data
            val group = libraryData.target.groupId
            val name = libraryData.target.artifactId
            val version = libraryData.target.version
            // Libraries without an artifactId or version are dropped, while groupId is passed
            // through as it is, even when it is null.
            if (name == null || version == null)
                null
            else
                Package(
                    type = PackageType.maven,
                    namespace = group,
                    name = name,
                    version = version
                )
        }

    }

    private fun findExternalProject(project: Project, module: Module): ExternalProject? {
        // Returns null for non-Gradle modules, for modules whose root project path is not known
        // yet, and when no imported project data exists; otherwise returns the ExternalProject
        // stored under ExternalProjectDataCache.KEY.
        if (!ExternalSystemApiUtil.isExternalSystemAwareModule(GradleConstants.SYSTEM_ID, module)) return null
        val rootProjectPath = ExternalSystemApiUtil.getExternalProjectPath(module)
        if (rootProjectPath == null) {
            logger.debug("Root external project was not yet imported, project=${project.projectFilePath}, module=${module.moduleFilePath}")
            return null
        }
        val projectData = ExternalSystemApiUtil.findProjectData(
            project,
            GradleConstants.SYSTEM_ID,
            rootProjectPath
        ) ?: run {
            return null
        }

        val projectNode = ExternalSystemApiUtil.find(projectData, ExternalProjectDataCache.KEY)
        return projectNode?.data

    }
}
