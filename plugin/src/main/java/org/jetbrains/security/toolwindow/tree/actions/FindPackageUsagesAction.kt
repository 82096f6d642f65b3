/*
 * Collects the libraries that match the selected packages and the source files under every
 * module's content roots. It then builds one DependenciesBuilder per library, mapping each
 * importing source file to the library's class jars. Matching is textual: each file's text is
 * searched for import lines that name a package found inside the jar. The builders go to the view
 * service for display.
 */
package org.jetbrains.security.toolwindow.tree.actions

import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.module.ModuleManager
import com.intellij.openapi.project.DumbAware
import com.intellij.openapi.project.Project
import com.intellij.openapi.roots.ModuleRootManager
import com.intellij.openapi.roots.OrderRootType
import com.intellij.openapi.roots.libraries.Library
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.packageDependencies.DependenciesBuilder
import com.intellij.psi.PsiFile
import com.intellij.psi.PsiManager
import java.util.jar.JarFile
import org.jetbrains.security.RegistryKeys
import org.jetbrains.security.createPackage
import org.jetbrains.security.toolwindow.controller.PackageCheckerViewService

/**
 * Lists the project's source files that import classes of the libraries of the selected
 * packages. Shown only while the registry key is on.
 */
class FindPackageUsagesAction : AnAction(), DumbAware {
    override fun update(e: AnActionEvent) {
        // The selection comes from the PKGS_LIST data key; an empty or missing selection hides the
        // action.
        e.presentation.isEnabledAndVisible = RegistryKeys.findUsagesFeature && !e.getData(PKGS_LIST).isNullOrEmpty()
    }

    override fun actionPerformed(e: AnActionEvent) {
        val project = e.project ?: return
        val packages = e.getData(PKGS_LIST)?.map { it.pkg } ?: return
        val modules = ModuleManager.getInstance(project).modules
        // A library counts when the package created from it equals one of the selected packages;
        // distinct drops a library that several modules reach.
        val libraries = modules.flatMap { module ->
            buildList { ModuleRootManager.getInstance(module).orderEntries().forEachLibrary { add(it); true } }
        }.distinct().filter { library -> packages.any { library.createPackage() == it } }
        // Content roots shared by modules would yield the same files twice, hence distinct.
        val sources = modules.flatMap { ModuleRootManager.getInstance(it).contentRoots.toList() }
            .flatMap { sourceFiles(it) }.distinct()
        PackageCheckerViewService.getInstance(project).showUsages(libraries.map { usages(project, it, sources) })
    }

    /**
     * Walks the directory tree recursively; a file without an extension never matches the set.
     */
    private fun sourceFiles(dir: VirtualFile): List<VirtualFile> = dir.children.flatMap {
        if (it.isDirectory) sourceFiles(it) else if (it.extension in SOURCE_EXTENSIONS) listOf(it) else emptyList()
    }

    /**
     * A source file uses the library when it imports a class, or everything, from one of the
     * library's packages.
     */
    private fun usages(project: Project, library: Library, sources: List<VirtualFile>): DependenciesBuilder {
        val psiManager = PsiManager.getInstance(project)
        val builder = object : DependenciesBuilder(project) {}
        for (jar in library.getFiles(OrderRootType.CLASSES)) {
            // Entry names become package names, e.g. "a/b/C.class" becomes "a.b"; classes at the
            // jar root have no '/' and are skipped.
            val packageNames = JarFile(jar.toNioPath().toFile()).use { file ->
                file.entries().asSequence().map { it.name }.filter { it.endsWith(".class") && '/' in it }
                    .map { it.substringBeforeLast('/').replace('/', '.') }.toSet()
            }
            // A jar that the PSI layer cannot find is skipped and adds no entry.
            val jarFile: PsiFile = psiManager.findFile(jar) ?: continue
            for (source in sources) {
                val text = String(source.contentsToByteArray(), Charsets.UTF_8)
                // The text "import a.b." also matches wildcard imports, subpackages such as
                // a.b.c.D, and the same text inside comments or strings.
                if (packageNames.any { text.contains("import $it.") || text.contains("import static $it.") }) {
                    val psiFile = psiManager.findFile(source) ?: continue
                    // A file that imports from several of the library's jars collects all of them
                    // under one key.
                    builder.dependencies.getOrPut(psiFile) { mutableSetOf() }.add(jarFile)
                }
            }
        }
        return builder
    }

    private companion object {
        val SOURCE_EXTENSIONS = setOf("java", "kt", "groovy", "scala")
    }
}
