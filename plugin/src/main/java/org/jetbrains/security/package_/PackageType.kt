/*
 * Ecosystem values; server replies are parsed back by exact lowercase name.
 */
package org.jetbrains.security.package_

/**
 * The ecosystem a package comes from; the name is what the server is sent.
 */
enum class PackageType {
    maven,
    npm,
    pypi,
    python,
    golang,
}
