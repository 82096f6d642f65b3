/*
 * Combine transform whose output is always its second argument, so each new Unit value re-emits
 * the latest packages.
 */
package org.jetbrains.security.service

import org.jetbrains.security.package_.Package

/**
 * Identity step for the checked-packages flow: the Unit argument is ignored and the packages pass
 * through unchanged.
 */
internal class PackagesOnTimerTick : suspend (Unit, Iterable<Package>) -> Iterable<Package> {

    override suspend fun invoke(unit: Unit, packages: Iterable<Package>): Iterable<Package> =
        packages
}
