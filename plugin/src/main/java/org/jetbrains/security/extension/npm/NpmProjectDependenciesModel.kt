/*
 * Collects the npm dependencies of the project's modules and keeps them current. The constructor
 * subscribes to package.json change notifications and to workspace changes that touch node_modules
 * library entities, and both call refresh. The constructor then ties this model's disposal to the
 * project's checker disposable and calls init. getAllModules builds a model for each module that
 * has a package.json, fills it through declaredDependencies(module), and rescans node_modules into
 * importedPackages. Dependency versions come from the installed packages, not from the declared
 * ranges.
 */
package org.jetbrains.security.extension.npm

import com.intellij.javascript.nodejs.NodeModuleSearchUtil
import com.intellij.javascript.nodejs.PackageJsonData
import com.intellij.javascript.nodejs.library.node_modules.NodeModulesDirectoryManager
import com.intellij.javascript.nodejs.library.node_modules.workspaceModel.NodeModulesDirectoryLibraryEntity
import com.intellij.javascript.nodejs.packageJson.NodeInstalledPackageFinder
import com.intellij.javascript.nodejs.packageJson.PackageJsonFileManager
import com.intellij.json.psi.JsonStringLiteral
import com.intellij.lang.javascript.buildTools.npm.PackageJsonUtil
import com.intellij.openapi.Disposable
import com.intellij.openapi.application.ReadAction
import com.intellij.openapi.module.Module
import com.intellij.openapi.module.ModuleManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectUtil
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.platform.backend.workspace.WorkspaceModel
import com.intellij.psi.PsiFile
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import org.jetbrains.security.api.BuildFileProvider
import org.jetbrains.security.api.PackageDeclaration
import org.jetbrains.security.model.Dependency
import org.jetbrains.security.model.impl.MutableModuleModel
import org.jetbrains.security.model.impl.ProjectDependenciesModelBase
import org.jetbrains.security.package_.Package
import org.jetbrains.security.package_.PackageType
import org.jetbrains.security.service.PackageCheckerDisposable

class NpmProjectDependenciesModel(private val project: Project) :
    ProjectDependenciesModelBase<MutableModuleModel>(SupervisorJob() + CoroutineName(NpmProjectDependenciesModel::class.java.name)),
    Disposable {
    /**
     * Each read rebuilds the models: modules without a package.json in their guessed directory are
     * left out, and dependencies carry no transitive children. The installed packages are read
     * again too.
     */
    override fun getAllModules(): Iterable<MutableModuleModel>
        {
            // mapNotNull drops modules whose guessed directory has no package.json, so such
            // modules never get a model.
            val modules = ModuleManager.getInstance(project).modules.mapNotNull {
                val buildFile = it.findBuildFile()
                if (buildFile != null) {
                    MutableModuleModel(it.name, it, buildFile, project)
                } else {
                    null
                }
            }

            for (model in modules) {
                // Each model above was constructed with its module, so platformModule is set here.
                val module = model.platformModule!!
                model.setDependencies(declaredDependencies(module).map { declaration ->
                    Dependency(declaration.pkg, emptyList())
                })
            }
            // Reading the modules also replaces the whole importedPackages list.
            importedPackages = getImportedPackages()

            return modules
        }

    init {
        // The connection is bound to this model, so the package.json listener is removed when this
        // model is disposed.
        val connection = project.messageBus.connect(this)

        connection.subscribe(PackageJsonFileManager.CHANGES_TOPIC, PackageJsonFileManager.PackageJsonChangesListener {
            refresh(project)
        })
        coroutineScope.launch {
            val workspaceModel = WorkspaceModel.getInstance(project)
            workspaceModel.changesEventFlow.collect {
                // This condition means that there's a change in 'node_modules'
                if (it.getChanges(NodeModulesDirectoryLibraryEntity::class.java).isNotEmpty()) {
                    refresh(project)
                }
            }
        }

        Disposer.register(PackageCheckerDisposable.getInstance(project), this)
        init()
    }

    /**
     * Stays empty until getAllModules first runs, and is then overwritten on every call.
     */
    internal var importedPackages: List<Package> = emptyList()

    override fun supports(project: Project): Boolean {
        return isModelSupportedByProject(project, "package.json")
    }

    override fun supports(psiFile: PsiFile): Boolean {
        return BuildFileProvider.EP_NAME.findExtensionOrFail(NpmBuildFileProvider::class.java, project).supports(psiFile)
    }

    override fun supports(module: Module): Boolean {
        return BuildFileProvider.EP_NAME.findExtensionOrFail(NpmBuildFileProvider::class.java, project).supports(module)
    }

    override fun declaredDependencies(psiFile: PsiFile): List<PackageDeclaration> {
        // Any file that is not a package.json yields no declarations.
        val packageJsonFile = PackageJsonUtil.asPackageJsonFile(psiFile) ?: return emptyList()
        // Installed packages are looked up relative to this package.json's location.
        val finder = NodeInstalledPackageFinder(project, packageJsonFile.virtualFile)

        // Entries from both the regular and the dev dependency sections are included.
        return PackageJsonUtil.getDependencies(packageJsonFile, PackageJsonUtil.PROD_DEV_DEPENDENCIES)
            .mapNotNull { property ->
                if (property.nameElement !is JsonStringLiteral) return@mapNotNull null

                val value = property.value

                if (value !is JsonStringLiteral) return@mapNotNull null

                val textFragments = value.textFragments
                // Only a value made of exactly one text fragment is kept, and that fragment's
                // range marks the declaration. A value split into several fragments is skipped.
                val range = when (textFragments.size) {
                    1 -> textFragments.single().first
                    else -> return@mapNotNull null
                }

                val name = property.name
                // The recorded version is the installed one. For example, a declared "^4.17.0"
                // with 4.17.21 installed gives 4.17.21. A dependency that is not installed is
                // dropped.
                val version = finder.findInstalledPackage(name)?.version?.rawVersion ?: return@mapNotNull null

                val startOffsetInParent = property?.startOffsetInParent
                val packageNameIndex = property?.text?.indexOf(name)
                // Skips the entry when the property text does not contain the package name or an
                // offset is missing.
                if (packageNameIndex == -1 || packageNameIndex == null || startOffsetInParent == null) {
                    return@mapNotNull null
                }

                // npm packages carry no group, and the declaration is anchored to the value
                // literal.
                return@mapNotNull PackageDeclaration(Package(PackageType.npm, null, name, version), value, range)
            }
    }

    override fun declaredDependencies(module: Module): List<PackageDeclaration> {
        // The module script is resolved and its PSI read inside a read action. A module with no
        // script gives an empty list.
        return ReadAction.compute<List<PackageDeclaration>, Throwable> {
            BuildFileProvider.EP_NAME.findExtensionOrFail(NpmBuildFileProvider::class.java, project)
                .moduleScript(module)
                ?.let { declaredDependencies(it) }
                .orEmpty()
        }
    }

    private fun Module.findBuildFile(): VirtualFile? {
        // Returns null when the module directory cannot be guessed or contains no package.json.
        return ProjectUtil.guessModuleDir(this)?.let { PackageJsonUtil.findChildPackageJsonFile(it) }
    }

    private fun getImportedPackages(): List<Package> =
        NodeModulesDirectoryManager.getInstance(project).nodeModulesDirs
            .flatMap { it.children.flatMap { c -> if (NodeModuleSearchUtil.isScopeDir(c)) c.children.toList() else listOf(c) } }
            .mapNotNull { PackageJsonUtil.findChildPackageJsonFile(it) }
            .mapNotNull { if (it.isValid) PackageJsonData.getOrCreate(it) else null }
            .mapNotNull { pckg ->
                val pckgName = pckg.name
                val version = pckg.version
                // Packages whose package.json lacks a name or a version are left out.
                if (pckgName != null && version != null) {
                    Package(PackageType.npm, null, pckgName, version.rawVersion)
                } else {
                    null
                }
            }
}
