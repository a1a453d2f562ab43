/*
 * Keeps one process-wide SessionRepository, taken from getInstance on the first refreshSession
 * call, and refreshes it only when shouldRefresh says so. Any exception is swallowed, so callers
 * never see a failure.
 */
package app.session

import app.repository.SessionRepository

object SessionHolder {
    lateinit var sharedSessionRepository: SessionRepository

    @JvmStatic
    fun refreshSession() {
        try {
            if (!::sharedSessionRepository.isInitialized) {
                sharedSessionRepository = SessionRepository.getInstance()
            }
            if (sharedSessionRepository.shouldRefresh())
            {
                sharedSessionRepository.refresh()
            }
        } catch (e: Exception) {
        }
    }
}
