/*
 * Maps one vulnerable path to a qualified name found in the library's classes. The class text is
 * cut down to a bare name and looked up among the short names in the library's scope. When a
 * function is named, a method with a matching signature is searched for in that class. The
 * method's qualified name, or else the class's, is added to the shared set with the
 * vulnerabilities, and a parse failure is logged.
 */
package org.jetbrains.security.service

import com.intellij.ide.actions.QualifiedNameProviderUtil
import com.intellij.openapi.module.impl.scopes.LibraryScope
import com.intellij.openapi.project.Project
import com.intellij.psi.impl.PsiJavaParserFacadeImpl
import com.intellij.psi.impl.PsiShortNamesCacheImpl
import com.intellij.util.IncorrectOperationException
import org.jetbrains.security.problems.vulnerabilities.Vulnerability
import org.jetbrains.security.problems.vulnerabilities.VulnerablePath

/**
 * Resolves one vulnerable path to a qualified name and adds it to the shared set; at most one name
 * is added per call.
 */
internal class VulnerablePathBinding(
    private val path: VulnerablePath,
    private val project: Project,
    private val libraryVulnerablePaths: LibraryVulnerablePaths,
    private val qualifiedNames: MutableSet<VulnerableQualifiedName>,
    private val vulnerabilityList: List<Vulnerability>,
    private val service: VulnerableApiService
) : () -> Unit {

    override fun invoke() {
        // e.g. "public class QueryBuilder" loses "public class" and its spaces and yields
        // "QueryBuilder"; anything after the first remaining space, such as an extends clause, is
        // dropped.
        try {
            // Strip the declaration keywords and keep the bare class name
            val className = path.`class`
                .replace("public class", "")
                .replace("private class", "")
                .replaceFirst("class ", "")
                .trim().split(" ").first()
            // Only the first class with this short name inside the library scope is used; if none
            // matches, nothing is added.
            val pc = PsiShortNamesCacheImpl.getInstance(project)
                .getClassesByName(
                    className,
                    LibraryScope(project, libraryVulnerablePaths.lib)
                ).firstOrNull() ?: return
            // A method name is tried first; with a blank name, or when no method or name is found,
            // the class name is used instead.
            if (path.functionName.isNotBlank()) {
                // The method text is rebuilt from the modifier, name and parameters. Text that
                // does not parse as a method throws IncorrectOperationException, which ends the
                // call at the catch below.
                val jf = PsiJavaParserFacadeImpl(project)
                // The second argument lets the search also match methods inherited from
                // superclasses.
                val method = pc.findMethodBySignature(
                    jf.createMethodFromText("${path.functionModifier} ${path.functionName} ${path.functionParams}", null),
                    true
                )
                if (method != null) {
                    val functionName = QualifiedNameProviderUtil.getQualifiedName(method)
                    if (functionName != null) {
                        qualifiedNames.add(VulnerableQualifiedName(functionName, vulnerabilityList))
                        // Returning here keeps the class name from also being added.
                        return
                    }
                }
            }
            val classFqn = QualifiedNameProviderUtil.getQualifiedName(pc)
            if (classFqn != null) {
                qualifiedNames.add(VulnerableQualifiedName(classFqn, vulnerabilityList))
            }
        } catch (e: IncorrectOperationException) {
            // The whole path is logged with the exception, and this call adds no name.
            service.logger.warn("Processing $path", e)
        }
    }
}
