/*
 * Builds a dependency model for Maven-backed IDE projects by reading the Maven plugin's imported
 * project tree and POM files. Every non-ignored Maven project becomes a module model whose
 * resolved dependency tree is turned into nested Dependency objects, each answering navigation and
 * module data requests. Declared dependencies are read separately from the POM DOM, and missing
 * versions are filled in from dependencyManagement. The class subscribes to Maven import events
 * and calls refresh after each finished import.
 */
package org.jetbrains.security.extension.maven

import com.intellij.buildsystem.model.unified.UnifiedCoordinates
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.PlatformCoreDataKeys
import com.intellij.openapi.application.ReadAction
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.module.Module
import com.intellij.openapi.progress.ProgressManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.ModificationTracker
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiFile
import org.jetbrains.idea.maven.dom.MavenDomProjectProcessorUtils
import org.jetbrains.idea.maven.dom.MavenDomUtil
import org.jetbrains.idea.maven.dom.model.MavenDomProjectModel
import org.jetbrains.idea.maven.model.MavenArtifactNode
import org.jetbrains.idea.maven.project.MavenImportListener
import org.jetbrains.idea.maven.project.MavenProject
import org.jetbrains.idea.maven.project.MavenProjectsManager
import org.jetbrains.security.api.BuildFileProvider
import org.jetbrains.security.extension.MavenSharedDependenciesModel
import org.jetbrains.security.extension.UnifiedDependencyNavigatable
import org.jetbrains.security.model.Dependency
import org.jetbrains.security.model.ProjectDependenciesModel
import org.jetbrains.security.model.impl.MutableModuleModel
import org.jetbrains.security.package_.Package
import org.jetbrains.security.package_.PackageType

class MavenProjectDependenciesModel(private val project: Project) : MavenSharedDependenciesModel(), MavenImportListener {
    private val logger = Logger.getInstance(this::class.java)
    /**
     * Stays null for non-Maven projects, and getAllModules then returns an empty list.
     */
    private val mavenProjectsManager: MavenProjectsManager? =
        if (supports(project)) MavenProjectsManager.getInstance(project) else null

    init {
        // The listener is subscribed before the inherited init() runs, so an import finishing
        // right after construction still reaches importFinished.
        val connection = project.messageBus.connect()
        connection.subscribe(MavenImportListener.TOPIC, this)

        init()
    }

    private fun collectDependencies(
        mavenDependencies: List<MavenArtifactNode>,
        file: VirtualFile,
        module: Module?
    ): List<Dependency> =
        mavenDependencies.mapNotNull { node: MavenArtifactNode ->
            ProgressManager.checkCanceled()
            val artifact = node.artifact
            // Nodes for which createPackage returns null are dropped by mapNotNull, and their
            // whole subtree goes with them. Children are converted recursively with the same file
            // and module.
            createPackage(artifact)?.let { pack ->
                Dependency(pack, collectDependencies(node.dependencies, file, module)) { dataId ->
                    ProgressManager.checkCanceled()

                    when {
                        // Navigation is offered only when the Maven project maps to a platform
                        // module; otherwise the data lookup yields null.
                        CommonDataKeys.NAVIGATABLE.`is`(dataId) ->
                            module?.let { UnifiedDependencyNavigatable(it, pack, file) }

                        PlatformCoreDataKeys.MODULE.`is`(dataId) -> module
                        else -> null
                    }
                }
            }
        }

    override fun importFinished(importedProjects: Collection<MavenProject>, newModules: List<Module>) {
        logger.info("import finished:${importedProjects.joinToString(transform = MavenProjectFilePath)}")

        refresh(project)
    }

    override fun getAllModules(): Iterable<MutableModuleModel> {
        // Before the Maven tree is loaded there is nothing to report, so no modules are returned.
        if (mavenProjectsManager == null || mavenProjectsManager.projectsTree == null) {
            return emptyList()
        }

        return mavenProjectsManager.nonIgnoredProjects.map { mavenProject ->
            ProgressManager.checkCanceled()

            val moduleId = mavenProject.mavenId.key
            // Module lookup touches the project model, so it runs under a read action.
            val module = ReadAction.compute<Module?, RuntimeException> {
                mavenProjectsManager.findModule(mavenProject)
            }
            val buildFile = mavenProject.file
            if (logger.isDebugEnabled) {
                logger.debug("Module: $moduleId, platform module: ${module?.name}, buildFile: $buildFile")
            }

            // Each map element is whatever setDependencies returns, so that call must give back
            // the model itself.
            MutableModuleModel(
                moduleId,
                module,
                buildFile,
                project
            ).let { newModel ->
                collectDependencies(mavenProject.dependencyTree, mavenProject.file, module)
                    .let(newModel::setDependencies)
            }
        }
    }

    override fun supports(project: Project): Boolean =
        ProjectDependenciesModel.isProjectOfSystem(
            project,
            ProjectDependenciesModel.MAVEN_SYSTEM_ID
        )

    /**
     * findExtensionOrFail throws if no MavenBuildFileProvider is registered for the project.
     */
    override fun supports(psiFile: PsiFile): Boolean =
        BuildFileProvider.EP_NAME.findExtensionOrFail(MavenBuildFileProvider::class.java, project).supports(psiFile)

    override fun supports(module: Module): Boolean =
        BuildFileProvider.EP_NAME.findExtensionOrFail(MavenBuildFileProvider::class.java, project).supports(module)

    /**
     * One project-level tracker serves every Maven file, so a change in any POM invalidates cached
     * results for all of them.
     */
    override fun getModificationTracker(psiFile: PsiFile): ModificationTracker =
        psiFile.project.service<MavenFilesModificationTracker>()

    override fun declaredDependencies(modules: List<Module>): List<Package> =
        modules.flatMap { module ->
            declaredDependenciesToPackages(module)
        }

    private fun declaredDependenciesToPackages(module: Module): List<Package> {
        // Modules that are not backed by a Maven project contribute no packages.
        val mavenProject = MavenProjectsManager.getInstance(project).findProject(module)
            ?: return emptyList()

        // The lambda returns null when the POM has no DOM model, and the elvis below turns that
        // into an empty list.
        return ReadAction.compute<List<Package>?, RuntimeException> {
            val domModel = MavenDomUtil.getMavenDomProjectModel(project, mavenProject.file)
                ?: return@compute null

            // Entries without an artifactId are skipped. groupId and version may still be null at
            // this point.
            val unifiedCoordinatesWithArtifactId = domModel.dependencies.dependencies
                .filter { it.artifactId.stringValue != null }
                .map { UnifiedCoordinates(it.groupId.stringValue, it.artifactId.stringValue!!, it.version.stringValue) }

            // Example: declared A:1.0 and B with no version, and a managed B:2.0. The helper
            // returns [B:2.0], the union holds A:1.0, B:null and B:2.0, and the version filter
            // leaves A:1.0 and B:2.0.
            val unifiedCoordinatesWithVersion = tryToSetVersionsIfMissing(
                project,
                domModel,
                unifiedCoordinatesWithArtifactId
            )

            (unifiedCoordinatesWithVersion.toSet() + unifiedCoordinatesWithArtifactId).filter { it.version != null }
                .map {
                    // Both non-null assertions hold because only coordinates with an artifactId
                    // enter this chain and the filter above removes those without a version.
                    Package(PackageType.maven, it.groupId, it.artifactId!!, it.version!!)
                }
        } ?: emptyList()
    }

    // Looks up missing versions in the dependencyManagement section, matching by artifactId and groupId
    private fun tryToSetVersionsIfMissing(
        project: Project,
        domModel: MavenDomProjectModel,
        unifiedCoordinates: List<UnifiedCoordinates>
    ): List<UnifiedCoordinates> {
        // Returns only the coordinates it managed to version, never the input list. Callers merge
        // the result with their own list.
        if (unifiedCoordinates.isEmpty()) {
            return emptyList()
        }

        val unifiedCoordinatesWithoutVersion = unifiedCoordinates.filter { it.version == null }
        if (unifiedCoordinatesWithoutVersion.isEmpty()) {
            return emptyList()
        }

        // One artifactId can map to several coordinates that differ by groupId, so every entry in
        // the group is checked below.
        val coordinatesWithoutVersionByArtifactId = unifiedCoordinatesWithoutVersion.groupBy { it.artifactId }
        val coordinatesWithVersion = mutableListOf<UnifiedCoordinates>()

        val processed = mutableSetOf<UnifiedCoordinates>()
        MavenDomProjectProcessorUtils.processDependenciesInDependencyManagement(
            domModel,
            { mavenDomDependency ->
                val groupId = mavenDomDependency.groupId.stringValue
                val artifactId = mavenDomDependency.artifactId.stringValue
                val version = mavenDomDependency.version.stringValue

                // Managed entries with a blank version are ignored.
                if (!version.isNullOrBlank() && coordinatesWithoutVersionByArtifactId.containsKey(artifactId)) {
                    coordinatesWithoutVersionByArtifactId[artifactId]?.let { coordinatesWithoutVersionList ->
                        coordinatesWithoutVersionList.forEach { coordinates ->
                            if (groupId == coordinates.groupId) {
                                // groupId must match exactly, and two null groupIds count as a
                                // match. When several managed entries match one coordinate, each
                                // adds its own copy, so conflicting versions produce several
                                // packages.
                                coordinatesWithVersion.add(coordinates.copy(version = version))
                                processed.add(coordinates)
                            }
                        }
                    }
                }

                // Returning true stops processDependenciesInDependencyManagement once every
                // versionless coordinate has a match. Each coordinate counts once, however many
                // managed dependencies match it.
                if (processed.containsAll(unifiedCoordinatesWithoutVersion)) {
                    return@processDependenciesInDependencyManagement true
                }
                return@processDependenciesInDependencyManagement false
            },
            project
        )

        // Coordinates that found no managed version are left out and are later dropped by the
        // caller's version filter.
        return coordinatesWithVersion
    }
}
