/*
 * Opens a capture device at a requested rate. start and restartDevice call it.
 */
package app.zaldeno.pcmstreamplayer

fun interface DuplexCaptureFactory {
    fun open(sampleRate: Int): DuplexCaptureDevice

}
