/*
 * Extension contract for per-build-system dependency models, built on the simplified project
 * model. Each model is itself a coroutine scope: its loading runs there, and dispose cancels it.
 * Callers pick models through supportedModels, which keeps the registered extensions whose
 * supports(project) is true. The other supports overloads route a file or a module to the model
 * that handles it. Declared packages are gathered per module from build-file declarations.
 */
package org.jetbrains.security.model

import com.intellij.openapi.Disposable
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.externalSystem.model.ProjectSystemId
import com.intellij.openapi.externalSystem.util.ExternalSystemApiUtil
import com.intellij.openapi.module.Module
import com.intellij.openapi.module.ModuleManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.roots.ModuleRootManager
import com.intellij.openapi.util.ModificationTracker
import com.intellij.psi.PsiFile
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancel
import org.jetbrains.idea.maven.project.MavenProjectsManager
import org.jetbrains.plugins.gradle.util.GradleConstants
import org.jetbrains.security.api.PackageDeclaration
import org.jetbrains.security.package_.Package

/**
 * The dependencies of one build system (extension point `org.jetbrains.security.dependenciesModel`).
 * A model lives as long as the project and runs its loading in its own scope.
 */
interface ProjectDependenciesModel : ProjectDependenciesModelSimplified, CoroutineScope, Disposable {
    /**
     * Defaults to the model itself, so work launched here ends when the model is disposed.
     */
    val coroutineScope: CoroutineScope
        get() = this

    fun supports(project: Project): Boolean
    fun supports(psiFile: PsiFile): Boolean
    fun supports(module: Module): Boolean

    /**
     * The packages declared in the build files of the given modules.
     */
    fun declaredDependencies(modules: List<Module>): List<Package> =
        modules.flatMap { module -> declaredDependencies(module).map { it.pkg } }

    fun declaredDependencies(snapshot: ProjectSnapshot): List<Package> = declaredDependencies(snapshot.modules)

    /**
     * By default a model offers no libraries, so the vulnerable-API check has nothing to look into
     * for its modules.
     */
    override fun libraryDependencies(module: Module): List<LibraryDependency> = emptyList()

    /**
     * The project argument is ignored by default; both refresh overloads lead to the parameterless
     * refresh.
     */
    override fun refresh(project: Project) = refresh()

    /**
     * Changes whenever the model's build files change; null when the model does not track them.
     */
    fun getModificationTracker(psiFile: PsiFile): ModificationTracker? = null

    /**
     * True when a content root of some module holds a file of that name, e.g. "package.json".
     */
    fun isModelSupportedByProject(project: Project, buildFileName: String): Boolean =
        ModuleManager.getInstance(project).modules.any { module ->
            ModuleRootManager.getInstance(module).contentRoots.any { it.findChild(buildFileName) != null }
        }

    /**
     * Cancels the scope the model is: loading still running stops, and coroutines launched later
     * are cancelled at once.
     */
    override fun dispose() = cancel()

    companion object {
        val EP_NAME: ExtensionPointName<ProjectDependenciesModel> =
            ExtensionPointName.create("org.jetbrains.security.dependenciesModel")

        // Maven is recognised through the Maven projects manager, not through external-system
        // module flags, as isProjectOfSystem shows.
        val MAVEN_SYSTEM_ID = ProjectSystemId("MAVEN")
        val GRADLE_SYSTEM_ID = GradleConstants.SYSTEM_ID

        /**
         * True when the project was imported from that build system.
         */
        fun isProjectOfSystem(project: Project, systemId: ProjectSystemId): Boolean =
            if (systemId == MAVEN_SYSTEM_ID) MavenProjectsManager.getInstance(project).projectsTree != null
            else ModuleManager.getInstance(project).modules.any { ExternalSystemApiUtil.isExternalSystemAwareModule(systemId, it) }

        /**
         * The registered models that apply to the project.
         */
        fun supportedModels(project: Project): List<ProjectDependenciesModel> =
            EP_NAME.getExtensions(project).filter { it.supports(project) }
    }
}
