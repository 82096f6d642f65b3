/*
 * Maps a vulnerable code location reported against a library to the qualified name of a Java
 * method or class inside that library. The class text is cut down to a simple name, the first
 * class of that name in the library's scope is looked up, and when a function is named its parsed
 * signature is matched against that class. If no method matches, the class's own qualified name is
 * returned.
 */
package org.jetbrains.security.service

import com.intellij.ide.actions.QualifiedNameProviderUtil
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.module.impl.scopes.LibraryScope
import com.intellij.openapi.project.Project
import com.intellij.openapi.roots.impl.libraries.LibraryEx
import com.intellij.openapi.roots.libraries.Library
import com.intellij.psi.impl.PsiJavaParserFacadeImpl
import com.intellij.psi.impl.PsiShortNamesCacheImpl
import com.intellij.util.IncorrectOperationException
import org.jetbrains.security.createPackage
import org.jetbrains.security.model.LibraryDependency
import org.jetbrains.security.package_.Package
import org.jetbrains.security.problems.vulnerabilities.VulnerablePath

data class JavaLibraryDependency(val library: Library) : LibraryDependency {
    override fun getVulnerableElementQualifiedName(project: Project, path: VulnerablePath): String? {
        // Stops early on a disposed project or library, before any index lookup.
        if (project.isDisposed || (library as? LibraryEx)?.isDisposed == true) return null
        if (!isJavaPath(path)) {
            logger<JavaLibraryDependency>().debug("Not a Java path: ${path.fileName}")
            return null
        }

        // Example: "public class Foo extends Bar" loses "public class", is trimmed to "Foo extends
        // Bar" and split on spaces, leaving "Foo".
        val className = path.`class`
            .replace("public class", "")
            .replace("private class", "")
            .replaceFirst("class ", "")
            .trim()
            .split(" ")
            .first()
        val classesByName = PsiShortNamesCacheImpl
            .getInstance(project)
            .getClassesByName(className, LibraryScope(project, library))
        // Only the first class with this short name in the library is used; with none, the result
        // is null.
        val clazz = classesByName.firstOrNull() ?: return null

        if (path.functionName.isNotBlank()) {
            // Blank modifier or parameter parts leave only leading or trailing spaces, which trim
            // removes.
            val signature = "${path.functionModifier} ${path.functionName} ${path.functionParams}".trim()
            val method = try {
                val factory = PsiJavaParserFacadeImpl(project)
                // The method is parsed without context and serves only as a signature template for
                // the lookup below.
                factory.createMethodFromText(signature, null)
            } catch (e: IncorrectOperationException) {
                logger<JavaLibraryDependency>().warn("Unable to parse as Java method signature: $signature")
                return null
            }
            // Passing true also searches superclasses; if no method or no name is found, control
            // falls through to the class name.
            clazz.findMethodBySignature(method, true)?.let { methodBySignature ->
                QualifiedNameProviderUtil.getQualifiedName(methodBySignature)?.let { methodName ->
                    return methodName
                }
            }
        }

        // Reached when no function is named or no matching method was found.
        QualifiedNameProviderUtil.getQualifiedName(clazz)?.let { classFqn ->
            return classFqn
        }

        return null
    }

    private fun isJavaPath(path: VulnerablePath) = path.fileName.endsWith(".java")

    override fun createPackage(): Package? = library.createPackage()
}
