// Stand-in for the host's Kotlin support: constant values of expressions.
package org.jetbrains.kotlin.resolve.constants

interface CompileTimeConstant<out T>

open class ConstantValue<out T>(open val value: T)

class StringValue(value: String) : ConstantValue<String>(value)

class TypedCompileTimeConstant<out T>(val constantValue: ConstantValue<T>) : CompileTimeConstant<T>
