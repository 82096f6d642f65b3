/*
 * Exposes plugin settings stored in the IDE registry as properties; each getter queries the
 * registry on every access, so a changed value is seen on the next read, and flags given false as
 * default read as off when the key is missing.
 */
package org.jetbrains.security

import com.intellij.openapi.util.registry.Registry
import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds

object RegistryKeys {
  val findUsagesFeature: Boolean
    get() = Registry.`is`("jetbrains.security.package-checker.findUsages", false)

  val reportFalsePositive: Boolean
    get() = Registry.`is`("jetbrains.security.package-checker.reportFalsePositive", false)

  val showIJModules: Boolean
    get() = Registry.`is`("jetbrains.security.package-checker.showIJModules", false)

  val databaseUrl: String get() = Registry.stringValue("jetbrains.security.package-checker.dbUrl")

  val useCxTitle: Boolean get() = Registry.`is`("jetbrains.security.package-checker.cxTitle")

  val useJba: Boolean get() = Registry.`is`("jetbrains.security.package-checker.useJba", false)

  /**
   * The registry value is taken as whole seconds, so the default of 60 yields a one-minute
   * duration.
   */
  val synchronizationTimeout: Duration
    get() = Registry.intValue("jetbrains.security.package-checker.synchronizationTimeout", 60).seconds
}
