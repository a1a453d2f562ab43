/*
 * Groups four values of one version type with a file path and ClassId.
 */
package metadata

import org.jetbrains.kotlin.name.ClassId

data class IncompatibleVersionErrorData<T>(
	val actualVersion: T,
	val compilerVersion: T,
	val languageVersion: T,
	val expectedVersion: T,
	val filePath: String,
	val classId: ClassId
)
