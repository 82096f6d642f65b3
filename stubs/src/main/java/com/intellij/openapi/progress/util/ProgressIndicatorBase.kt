// Stand-in for the IDE host: a plain progress indicator.
package com.intellij.openapi.progress.util

import com.intellij.openapi.progress.ProgressIndicator

open class ProgressIndicatorBase : ProgressIndicator {
    @Volatile
    override var isCanceled = false
    override fun cancel() { isCanceled = true }
    override var text: String? = null
}
