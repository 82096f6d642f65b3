/*
 * Defines a sealed kind of PackageStatus for packages that carry a check time; pkg is only handed
 * to PackageStatus, and subclasses may override checkTime.
 */
package org.jetbrains.security.service

import org.jetbrains.security.package_.Package

public sealed class Checked(
        pkg: Package, open val checkTime: java.util.Date
) : PackageStatus(pkg)
