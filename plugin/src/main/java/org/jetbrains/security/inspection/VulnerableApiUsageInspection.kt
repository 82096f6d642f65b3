/*
 * Builds the visitor for vulnerable API usage. It first makes sure the module's
 * VulnerableApiService exists and, in headless runs, waits for the checker's cache update and
 * vulnerability collection.
 */
package org.jetbrains.security.inspection

import com.intellij.codeInspection.LocalInspectionTool
import com.intellij.codeInspection.ProblemsHolder
import com.intellij.codeInspection.apiUsage.ApiUsageUastVisitor
import com.intellij.openapi.module.ModuleUtil
import com.intellij.psi.PsiElementVisitor
import org.jetbrains.security.service.HeadlessSynchronizationService
import org.jetbrains.security.service.VulnerableApiService

/**
 * Reports calls into vulnerable code of the module's libraries: the host's API-usage visitor hands
 * each reference from the source to [VulnerableApiUsageProcessor].
 */
class VulnerableApiUsageInspection : LocalInspectionTool() {
    override fun buildVisitor(holder: ProblemsHolder, isOnTheFly: Boolean): PsiElementVisitor {
        // Starts the module's service; headless runs wait until its vulnerable names are bound.
        val service = ModuleUtil.findModuleForPsiElement(holder.file)?.let { VulnerableApiService.getInstance(it) }
        val synchronization = HeadlessSynchronizationService.getInstance(holder.project)
        if (synchronization.isHeadlessMode()) {
            // Names bound before the first check ended do not count: bind them again after it.
            synchronization.waitForUpdateCacheCompleted()
            service?.refresh()
        }
        // This wait runs in every mode, while the refresh above happens only in headless runs.
        synchronization.waitForCollectVulnerabilitiesCompleted()
        // A file outside any module still gets a visitor; the processor reports its problems
        // through holder.
        return ApiUsageUastVisitor.createPsiElementVisitor(VulnerableApiUsageProcessor(holder))
    }
}
