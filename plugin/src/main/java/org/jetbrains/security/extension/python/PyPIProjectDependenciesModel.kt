package org.jetbrains.security.extension.python

import com.intellij.openapi.Disposable
import com.intellij.openapi.module.Module
import com.intellij.openapi.module.ModuleManager
import com.intellij.openapi.progress.ProgressManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.jetbrains.python.packaging.PyPackage
import com.jetbrains.python.packaging.PyPackageManager
import com.jetbrains.python.packaging.PyPackageUtil
import com.jetbrains.python.packaging.PyRequirement
import com.jetbrains.python.sdk.PythonSdkUtil
import com.jetbrains.python.statistics.modules
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.runBlocking
import org.jetbrains.security.api.BuildFileProvider
import org.jetbrains.security.model.impl.MutableModuleModel
import org.jetbrains.security.model.impl.ProjectDependenciesModelBase

/**
 * A project dependency model for Python builds, with one module model per project module that has a build file.
 */
abstract class PyPIProjectDependenciesModel(private val project: Project) :
    ProjectDependenciesModelBase<MutableModuleModel>(SupervisorJob() + CoroutineName(PyPIProjectDependenciesModel::class.java.name)),
    Disposable {
    abstract fun findBuildFile(module: Module): VirtualFile?
    abstract fun getBuildFileSpecificRequirements(module: Module): List<PyRequirement>
    abstract fun findCorrespondingBuildFileProvider(): BuildFileProvider

    /**
     * init() runs during construction; importedPackages below is read from the SDKs on each
     * access, so the load that init() starts already matches against the installed packages.
     */
    init {
        init()
    }

    // Not a stored field: nothing can reset it after init(), and no load sees it stale
    internal val importedPackages: List<PyPackage> get() = allImported()

    override fun supports(project: Project): Boolean {
        return isModelSupportedByProject(project, buildFileName);
    }

    abstract val buildFileName: String

    override fun getAllModules(): Iterable<MutableModuleModel> {
        // Modules without a build file are dropped; an empty module list yields an empty result.
        val modules = ModuleManager.getInstance(project).modules

        return modules.mapNotNull { module ->
            ProgressManager.checkCanceled()
            val buildFile = findBuildFile(module)

            if (buildFile != null) {
                ProgressManager.checkCanceled()

                MutableModuleModel(module.name, module, buildFile, project)
            } else {
                null
            }
        }.onEach {
            ProgressManager.checkCanceled()

            // Safe to assert non-null here because every model in this list was built from a
            // module in the mapping step above.
            val platformModule = it.platformModule!!
            // Blocks the calling thread until the suspending lookup finishes; findExtensionOrFail
            // throws if no PythonBuildFileProvider is registered for the project.
            val importedModuleDependencies = runBlocking {
                BuildFileProvider.EP_NAME.findExtensionOrFail(PythonBuildFileProvider::class.java, project)
                    .getMatchingImported(getBuildFileSpecificRequirements(platformModule))
            }
            it.setDependencies(PythonBuildFileProvider.getDependenciesFromMatchingImported(importedModuleDependencies))
        }
    }

    private fun allImported(): List<PyPackage> {
        return project
            .modules.mapNotNull { PythonSdkUtil.findPythonSdk(it) }
            .distinct()
            .filter {
                ProgressManager.checkCanceled()
                // Skips SDKs whose home directory is unset or missing on disk, so they contribute
                // no packages.
                PyPackageUtil.packageManagementEnabled(it, false, false) && it.homeDirectory?.exists() ?: false
            }
            .flatMap {
                ProgressManager.checkCanceled()
                // Modules sharing one SDK read it once, so each installed package appears once.
                PyPackageManager.getInstance(it).refreshAndGetPackages(false);
            }
    }
}
