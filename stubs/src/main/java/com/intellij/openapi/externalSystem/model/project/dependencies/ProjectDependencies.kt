// Stand-in for the IDE host: the resolved dependency graph of an imported module, per component (source set).
package com.intellij.openapi.externalSystem.model.project.dependencies

class ProjectDependencies(val componentsDependencies: List<ComponentDependencies>)

class ComponentDependencies(val componentName: String, val compileDependenciesGraph: DependencyScopeNode)

interface DependencyNode {
    val dependencies: MutableList<DependencyNode>
}

/** The root of one scope's graph (e.g. compileClasspath). */
class DependencyScopeNode(val scope: String) : DependencyNode {
    override val dependencies: MutableList<DependencyNode> = ArrayList()
}

class ArtifactDependencyNode(val group: String, val module: String, val version: String?) : DependencyNode {
    override val dependencies: MutableList<DependencyNode> = ArrayList()
}
