/*
 * Gives the Maven and Gradle models a shared lookup of declared packages and module libraries.
 * Each declaration query first checks the model's own supports. It then hands the file or module
 * to the first registered BuildFileProvider extension that supports it, so registration order
 * decides which provider answers. Subclasses build packages from MavenArtifact coordinates through
 * createPackage. The base receives a SupervisorJob context, so one failing child job does not
 * cancel its siblings.
 */
package org.jetbrains.security.extension

import com.intellij.openapi.module.Module
import com.intellij.openapi.roots.ModuleRootManager
import com.intellij.psi.PsiFile
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.SupervisorJob
import org.jetbrains.idea.maven.model.MavenArtifact
import org.jetbrains.security.api.BuildFileProvider
import org.jetbrains.security.api.PackageDeclaration
import org.jetbrains.security.model.LibraryDependency
import org.jetbrains.security.model.impl.MutableModuleModel
import org.jetbrains.security.model.impl.ProjectDependenciesModelBase
import org.jetbrains.security.package_.Package
import org.jetbrains.security.package_.PackageType
import org.jetbrains.security.service.JavaLibraryDependency

/**
 * Base of the models whose packages are Maven artifacts (Maven and Gradle). Declarations are read
 * through the build file provider that handles the file or module.
 */
abstract class MavenSharedDependenciesModel :
    ProjectDependenciesModelBase<MutableModuleModel>(SupervisorJob() + CoroutineName(MavenSharedDependenciesModel::class.java.name)) {

    override fun declaredDependencies(psiFile: PsiFile): List<PackageDeclaration> {
        // Files this model does not handle get no declarations, even if some provider would accept
        // them.
        if (!supports(psiFile)) return emptyList()
        return BuildFileProvider.EP_NAME.getExtensions(psiFile.project)
            .firstOrNull { it.supports(psiFile) }?.declaredPackages(psiFile).orEmpty()
    }

    override fun declaredDependencies(module: Module): List<PackageDeclaration> {
        // If no provider supports the module, orEmpty turns the null into an empty list.
        if (!supports(module)) return emptyList()
        return BuildFileProvider.EP_NAME.getExtensions(module.project)
            .firstOrNull { it.supports(module) }?.declaredPackages(module).orEmpty()
    }

    // The module's libraries (jars) for the vulnerable-API check.
    override fun libraryDependencies(module: Module): List<LibraryDependency> = if (!supports(module)) emptyList()
        else buildList { ModuleRootManager.getInstance(module).orderEntries().forEachLibrary { add(JavaLibraryDependency(it)) } }

    /**
     * Unlike the Gradle helpers in Packages, this never yields null: the artifact's version is
     * passed as it stands.
     */
    protected fun createPackage(artifact: MavenArtifact): Package =
        Package(PackageType.maven, artifact.groupId, artifact.artifactId, artifact.version)
}
