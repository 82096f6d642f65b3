package org.jetbrains.security.service

import org.jetbrains.security.api.BuildFileProvider
import org.jetbrains.security.extension.BuildFileProviderBase
import org.jetbrains.security.extension.python.PythonBuildFileProvider

/**
 * Whether the provider can change and add declarations: those going through the build system's
 * dependency modificator (Maven, Gradle).
 */
fun BuildFileProvider.supportsFixes(): Boolean = this is BuildFileProviderBase && this !is PythonBuildFileProvider
