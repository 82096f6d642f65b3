/*
 * Gives Jackson the full List<VulnerablePaths> type, which type erasure would otherwise hide.
 */
package org.jetbrains.security.service

import com.fasterxml.jackson.core.type.TypeReference
import org.jetbrains.security.problems.vulnerabilities.VulnerablePaths

/**
 * Only code in this module can create instances.
 */
class VulnerablePathsListType internal constructor() :
  TypeReference<List<VulnerablePaths>>()
