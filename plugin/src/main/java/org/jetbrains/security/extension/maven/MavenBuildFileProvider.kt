/*
 * Answers build-file questions for Maven through MavenProjectsManager, which supplies each
 * module's pom and each imported project's resolved dependency tree. Supported files are the poms
 * of non-ignored Maven projects, matched by virtual file. Imported packages and root lookups walk
 * that tree recursively. The fallback for a version that is not declared takes the resolved one
 * from the module's tree.
 */
package org.jetbrains.security.extension.maven

import com.intellij.buildsystem.model.unified.UnifiedDependency
import com.intellij.openapi.module.Module
import com.intellij.openapi.module.ModuleUtilCore
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiFile
import com.intellij.psi.PsiManager
import org.jetbrains.idea.maven.model.MavenArtifactNode
import org.jetbrains.idea.maven.project.MavenProjectsManager
import org.jetbrains.security.extension.BuildFileProviderBase
import org.jetbrains.security.package_.Package
import org.jetbrains.security.package_.PackageType

/**
 * The pom.xml files of the imported Maven projects: declarations through the Maven dependency
 * modificator, imported packages from the resolved dependency tree.
 */
class MavenBuildFileProvider(project: Project) : BuildFileProviderBase(project) {
    private val manager get() = MavenProjectsManager.getInstance(project)

    /**
     * Throws IllegalStateException for a file outside every module.
     */
    override fun getModule(file: PsiFile): Module = ModuleUtilCore.findModuleForFile(file) ?: error("No module for ${file.name}")

    override fun moduleScript(module: Module): PsiFile? =
        manager.findProject(module)?.file?.let { PsiManager.getInstance(project).findFile(it) }

    override fun supports(file: PsiFile): Boolean = manager.nonIgnoredProjects.any { it.file == file.virtualFile }

    override fun supports(module: Module): Boolean = manager.findProject(module) != null

    /**
     * Flattens the whole tree, direct and transitive, and drops the duplicates that several paths
     * bring in.
     */
    override fun importedPackages(file: PsiFile): List<Package> = tree(file).flatMap { packages(it) }.distinct()

    override fun getRoots(file: PsiFile, pkgs: List<Package>): Map<Package, List<Package>> {
        val roots = mutableMapOf<Package, MutableSet<Package>>()
        for (root in tree(file)) {
            val rootPkg = root.toPackage()
            // Each top-level node is a root, and every package below it, at any depth, gets that
            // root. The root itself is not added unless another root reaches it. Example: A -> B
            // -> C gives both B and C the root A.
            root.dependencies.flatMap { packages(it) }.forEach { roots.getOrPut(it) { mutableSetOf() }.add(rootPkg) }
        }
        // Packages missing from the tree, or reached by no root, map to an empty list.
        return pkgs.associateWith { roots[it]?.toList().orEmpty() }
    }

    /**
     * A version managed elsewhere (dependencyManagement, parent) is the one Maven resolved.
     */
    override fun versionFallback(file: PsiFile?, module: Module, unifiedDependency: UnifiedDependency): String? {
        val coordinates = unifiedDependency.coordinates
        // Searches the tree in preorder and takes the first artifact matching groupId and
        // artifactId, whatever its depth. Null when the module has no Maven project or no artifact
        // matches.
        return manager.findProject(module)?.dependencyTree.orEmpty().flatMap { packages(it) }
            .firstOrNull { it.namespace == coordinates.groupId && it.name == coordinates.artifactId }?.version?.value
    }

    /**
     * An unknown pom gives an empty tree, so callers see no packages rather than an error.
     */
    private fun tree(file: PsiFile) = manager.nonIgnoredProjects.firstOrNull { it.file == file.virtualFile }?.dependencyTree.orEmpty()

    /**
     * Preorder: each node comes before its dependencies.
     */
    private fun packages(node: MavenArtifactNode): List<Package> = listOf(node.toPackage()) + node.dependencies.flatMap { packages(it) }

    private fun MavenArtifactNode.toPackage() = Package(PackageType.maven, artifact.groupId, artifact.artifactId, artifact.version)
}
