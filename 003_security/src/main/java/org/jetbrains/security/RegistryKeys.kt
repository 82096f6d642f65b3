package org.jetbrains.security

import com.intellij.openapi.util.registry.Registry

/**
 * Each property reads the registry on every access, so a changed registry value takes effect
 * without a restart.
 */
object RegistryKeys {
  val findUsagesFeature: Boolean
    get() = Registry.`is`("jetbrains.security.package-checker.findUsages", false)

  val reportFalsePositive: Boolean
    get() = Registry.`is`("jetbrains.security.package-checker.reportFalsePositive", false)

  val showIJModules: Boolean
    get() = Registry.`is`("jetbrains.security.package-checker.showIJModules", false)

  /**
   * Keys without an explicit default rely on the registry definition providing one.
   */
  val databaseUrl: String get() = Registry.stringValue("jetbrains.security.package-checker.dbUrl")

  val useCxTitle: Boolean get() = Registry.`is`("jetbrains.security.package-checker.cxTitle")
}
