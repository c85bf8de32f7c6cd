/*
 * Interface for processing paired render and capture sample arrays given a delay in milliseconds;
 * closable.
 */
package app.zaldeno.pcmstreamplayer

interface AecAlgorithm : AutoCloseable {
  fun process(
    render: ShortArray,
    capture: ShortArray,
    delayMs: Int,
  )
}
