/*
 * Extension functions that turn NameResolver indices into ClassId and Name values.
 */
package metadata

import org.jetbrains.kotlin.metadata.deserialization.NameResolver
import org.jetbrains.kotlin.name.ClassId
import org.jetbrains.kotlin.name.Name

fun NameResolver.readClassId(id: Int): ClassId {
	return ClassId.fromString(getQualifiedClassName(id), isLocalClassName(id))
}

fun NameResolver.readName(id: Int): Name {
	// A string that starts with '<' becomes a special name.
	return Name.guessByFirstCharacter(getString(id))
}
