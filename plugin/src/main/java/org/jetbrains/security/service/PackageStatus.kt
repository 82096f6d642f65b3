package org.jetbrains.security.service

/**
 * Every status carries the package it describes; subclasses add the check result.
 */
sealed class PackageStatus(open val pkg: org.jetbrains.security.package_.Package)
