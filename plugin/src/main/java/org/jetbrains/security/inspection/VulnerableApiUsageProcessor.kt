/*
 * Flags references from source code to compiled declarations whose qualified name the module's
 * vulnerable-API service marks as vulnerable. The problem is registered on the referencing
 * element. Its message lists each known vulnerability's CVE and title.
 */
package org.jetbrains.security.inspection

import com.intellij.codeInspection.ProblemsHolder
import com.intellij.codeInspection.apiUsage.ApiUsageProcessor
import com.intellij.ide.actions.QualifiedNameProviderUtil
import com.intellij.openapi.module.ModuleUtil
import com.intellij.psi.PsiCompiledElement
import com.intellij.psi.PsiModifierListOwner
import org.jetbrains.security.service.VulnerableApiService
import org.jetbrains.uast.UElement
import org.jetbrains.uast.UExpression

/**
 * [ApiUsageProcessor] implementation that finds usages of vulnerable APIs.
 */
class VulnerableApiUsageProcessor(private val holder: ProblemsHolder) : ApiUsageProcessor {

    override fun processReference(sourceNode: UElement, target: PsiModifierListOwner, qualifier: UExpression?) {
        // Only compiled targets are checked, so references to declarations in source are ignored.
        if (target !is PsiCompiledElement) return

        val api = sourceNode.sourcePsi ?: return
        // Without a module there is no service to ask, so the reference is skipped.
        val module = ModuleUtil.findModuleForPsiElement(api) ?: return
        val vulnerableApiService = VulnerableApiService.getInstance(module)
        val fqn = QualifiedNameProviderUtil.getQualifiedName(target) ?: return

        // The service returns a flag plus the matching vulnerabilities, and a false flag ends
        // processing.
        val (vulnerable, vulns) = vulnerableApiService.isVulnerable(fqn)
        if (!vulnerable) return

        // For example, two entries (c1, t1) and (c2, t2) give "Vulnerable API usage\nc1 t1\nc2
        // t2".
        val message = "Vulnerable API usage\n" + vulns.joinToString("\n") { "${it.cve} ${it.title}" }
        holder.registerProblem(api, message)
    }
}
