/*
 * Defines the capture device that the controller starts, reads sample blocks from, stops and
 * releases. Input delay defaults to 10 ms.
 */
package app.zaldeno.pcmstreamplayer

interface DuplexCaptureDevice {
    val sampleRate: Int
    val audioSessionId: Int
    fun inputDelayMs(): Int = 10
    fun start()
    fun read(samples: ShortArray): Int
    fun stop()
    fun release()
    fun diagnosticInfo(): Map<String, Any?> = emptyMap()
}
