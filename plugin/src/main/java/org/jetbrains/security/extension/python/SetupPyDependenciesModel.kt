/*
 * Supplies the PyPI dependencies model for setup.py. It finds each module's setup script and reads
 * its declared requirements, and passes PSI-level checks and declarations to the registered
 * SetupPyBuildFileProvider. The model is disposed along with the project's package-checker
 * disposable and refreshes on package-manager events.
 */
package org.jetbrains.security.extension.python

import com.intellij.openapi.application.ReadAction
import com.intellij.openapi.module.Module
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiFile
import com.jetbrains.python.packaging.PyPackageManager
import com.jetbrains.python.packaging.PyPackageUtil
import com.jetbrains.python.packaging.PyRequirement
import org.jetbrains.security.api.BuildFileProvider
import org.jetbrains.security.api.PackageDeclaration
import org.jetbrains.security.service.PackageCheckerDisposable

class SetupPyDependenciesModel(private val project: Project) : PyPIProjectDependenciesModel(project){
    override val buildFileName: String
    init {
        // Disposal of the package-checker disposable also ends the subscription below, since its
        // connection belongs to this model.
        Disposer.register(PackageCheckerDisposable.getInstance(project), this)
        project.messageBus.connect(this).subscribe(PyPackageManager.PACKAGE_MANAGER_TOPIC, PyPackageManager.Listener {
            // Unlike the requirements.txt model, refresh is called here without the project
            // argument.
            refresh()
        })
        buildFileName = "setup.py"
    }


    override fun findBuildFile(module: Module): VirtualFile? {
        // A module with no setup script yields null, and the script's PSI file is converted to its
        // virtual file.
        return PyPackageUtil.findSetupPy(module)?.virtualFile
    }

    override fun getBuildFileSpecificRequirements(module: Module): List<PyRequirement> {
        // The requirements are read under a read action, and a null answer falls back to an empty
        // list.
        return ReadAction.compute<List<PyRequirement>, RuntimeException> {
            PyPackageUtil.findSetupPyRequires(module)
        } ?: emptyList()
    }

    override fun supports(psiFile: PsiFile): Boolean {
        return findCorrespondingBuildFileProvider().supports(psiFile)
    }

    override fun supports(module: Module): Boolean {
        return findCorrespondingBuildFileProvider().supports(module)
    }

    override fun declaredDependencies(psiFile: PsiFile): List<PackageDeclaration> {
        return findCorrespondingBuildFileProvider().declaredDependencies(psiFile)
    }

    override fun declaredDependencies(module: Module): List<PackageDeclaration> {
        return findCorrespondingBuildFileProvider().declaredDependencies(module)
    }

    override fun findCorrespondingBuildFileProvider(): SetupPyBuildFileProvider {
        // The call fails if no SetupPyBuildFileProvider extension exists for the project.
        return BuildFileProvider.EP_NAME.findExtensionOrFail(SetupPyBuildFileProvider::class.java, project)
    }
}
