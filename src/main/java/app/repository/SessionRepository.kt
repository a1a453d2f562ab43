package app.repository

import java.util.UUID

/**
 * Holds the current session: its id and the time it started.
 */
class SessionRepository private constructor() {
    var sessionId: String? = null
        private set
    var sessionStart: Long = 0L
        private set

    /** True when there is no session yet or the current one is older than 30 minutes. */
    fun shouldRefresh(): Boolean {
        return sessionId == null ||
                System.currentTimeMillis() - sessionStart > SESSION_TIMEOUT_MS
    }

    /** Starts a new session with a fresh id, from now. */
    fun refresh() {
        sessionId = UUID.randomUUID().toString()
        sessionStart = System.currentTimeMillis()
    }

    companion object {
        private const val SESSION_TIMEOUT_MS = 30 * 60 * 1000L

        private val sharedInstance by lazy { SessionRepository() }

        @JvmStatic
        fun getInstance(): SessionRepository = sharedInstance
    }
}
