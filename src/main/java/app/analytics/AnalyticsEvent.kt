/*
 * Holds an event name with optional parameters and converts it to and from a two-element list of
 * name then parameters; equality and hashing both go through that list.
 */
package app.analytics

data class AnalyticsEvent(val name: String, val parameters: Map<String, Any>?) {
    fun toList(): List<Any?> {
        return listOf(name, parameters)
    }

    // Compares the encoded field lists deeply.
    override fun equals(other: Any?): Boolean {
        if (other !is AnalyticsEvent) {
            return false
        }
        if (this === other) {
            return true
        }
        return PigeonUtils.deepEquals(toList(), other.toList())
    }

    /**
     * Hashes the same two-element list that equals compares.
     */
    override fun hashCode(): Int {
        return toList().hashCode()
    }

    companion object {
        fun decode(pigeonVar_list: List<Any?>): AnalyticsEvent {
            // Index 0 must be a String and index 1 a map or null; a wrong type throws a
            // ClassCastException, and a shorter list throws an IndexOutOfBoundsException.
            val name = pigeonVar_list[0] as String
            val parameters = pigeonVar_list[1] as Map<String, Any>?
            return AnalyticsEvent(name, parameters)
        }
    }
}
