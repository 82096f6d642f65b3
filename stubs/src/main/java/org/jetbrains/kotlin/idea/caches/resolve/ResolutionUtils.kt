// Stand-in for the host's Kotlin support: analysis of an element (resolution happens on demand in getResolvedCall).
package org.jetbrains.kotlin.idea.caches.resolve

import org.jetbrains.kotlin.psi.KtElement
import org.jetbrains.kotlin.resolve.BindingContext
import org.jetbrains.kotlin.resolve.lazy.BodyResolveMode

/**
 * The bodyResolveMode argument is ignored and the empty context is always returned, where the host
 * returns a resolved binding context.
 */
fun KtElement.analyze(bodyResolveMode: BodyResolveMode = BodyResolveMode.FULL): BindingContext = BindingContext.EMPTY
