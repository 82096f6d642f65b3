/*
 * A suspend function object that takes a coroutine scope; invoking it asks the module's
 * VulnerableApiService to refresh and leaves the scope unused.
 */
package org.jetbrains.security.extension.go

import com.intellij.openapi.module.Module
import kotlinx.coroutines.CoroutineScope
import org.jetbrains.security.service.VulnerableApiService

/**
 * Makes the module's vulnerable-API service reload its libraries after its Go dependencies changed.
 */
internal class VulnerableApiServiceRefresher(private val module: Module) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        VulnerableApiService.getInstance(module).refresh()
    }
}
