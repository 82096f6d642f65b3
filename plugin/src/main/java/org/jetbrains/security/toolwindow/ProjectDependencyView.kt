/*
 * Declares a view contract that exposes writable state flows for the selected package and a
 * safe-packages checkbox, plus a vulnerability-update callback.
 */
package org.jetbrains.security.toolwindow

import kotlinx.coroutines.flow.MutableStateFlow
import org.jetbrains.security.package_.Package

public interface ProjectDependencyView {
  public val selectedPackage: MutableStateFlow<Package?>
  public val showSafeCheckbox : MutableStateFlow<Boolean>
  public fun vulnerabilityUpdate()
}
