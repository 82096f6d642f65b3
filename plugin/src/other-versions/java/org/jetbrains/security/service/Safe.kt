/*
 * Holds a package together with the Date at which it was checked.
 */
package org.jetbrains.security.service

import java.util.Date

data class Safe(override val pkg: org.jetbrains.security.package_.Package, override val checkTime: Date): Checked(pkg, checkTime)
