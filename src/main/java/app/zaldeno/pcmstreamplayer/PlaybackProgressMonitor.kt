package app.zaldeno.pcmstreamplayer

/**
 * Detects when the playback head stops advancing while audio is pending.
 * Without pending audio the timeout is never armed.
 */
internal class PlaybackProgressMonitor(
    private val timeoutMs: Long = 3_000L,
) {
    private var previousHead: Long? = null
    private var lastProgressMs: Long? = null

    fun reset() {
        previousHead = null
        lastProgressMs = null
    }

    fun isStalled(head: Long, hasPendingAudio: Boolean, nowMs: Long): Boolean {
        if (!hasPendingAudio) {
            reset()
            return false
        }
        val last = previousHead
        val progressAt = lastProgressMs
        // Any change in head, including a backward jump, or the first call after a reset restarts
        // the timer.
        if (last == null || progressAt == null || last != head) {
            previousHead = head
            lastProgressMs = nowMs
            return false
        }
        // With a 3000 ms timeout, progress at 1000 and now at 4000 counts as stalled.
        return nowMs - progressAt >= timeoutMs
    }
}
