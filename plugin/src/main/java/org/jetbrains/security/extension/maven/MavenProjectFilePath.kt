/*
 * Gives the path of a Maven project's pom file, usable as a joinToString transform.
 */
package org.jetbrains.security.extension.maven

import org.jetbrains.idea.maven.project.MavenProject

/**
 * Names an imported Maven project in the import log line by its pom.
 */
object MavenProjectFilePath : (MavenProject) -> CharSequence {
    override fun invoke(project: MavenProject): CharSequence = project.file.path
}
