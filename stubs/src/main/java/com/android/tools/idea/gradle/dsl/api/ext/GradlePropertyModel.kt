// Stand-in for the host's Gradle DSL model: a value in a build script, edited in place.
package com.android.tools.idea.gradle.dsl.api.ext

import com.android.tools.idea.gradle.dsl.api.GradleBuildModel
import com.intellij.openapi.util.TextRange

enum class PropertyType { REGULAR, VARIABLE, PROPERTIES_FILE }

interface GradlePropertyModel {
    val propertyType: PropertyType

    /** Other properties this value refers to (none here: values are literals). */
    val dependencies: List<GradlePropertyModel>
    fun valueAsString(): String?

    /** Recorded in the build model; written to the file by [GradleBuildModel.applyChanges]. */
    fun setValue(value: Any?)
}

interface ResolvedPropertyModel : GradlePropertyModel

/** A literal's [value] at [range] of the build file (null when the script does not state it). */
internal class LiteralPropertyModel(private val model: GradleBuildModel, private val value: String?, private val range: TextRange?) : ResolvedPropertyModel {
    override val propertyType get() = PropertyType.REGULAR
    override val dependencies: List<GradlePropertyModel> get() = emptyList()
    override fun valueAsString() = value
    override fun setValue(value: Any?) {
        // Setting a value the script does not state throws in this stub, whereas the Gradle DSL
        // model creates the missing property on setValue.
        model.edit(range ?: error("Cannot set a value the build script does not state"), value.toString())
    }
}
