/*
 * Immutable set of epoch and generation counters identifying a capture; fields() returns them as a
 * map keyed by name.
 */
package app.zaldeno.pcmstreamplayer

data class CaptureIdentity(
  val transitionEpoch: Long,
  val engineGeneration: Int,
  val recorderGeneration: Long,
) {
  fun fields(): Map<String, Any> =
    mapOf(
      "transitionEpoch" to transitionEpoch,
      "engineGeneration" to engineGeneration,
      "recorderGeneration" to recorderGeneration,
    )
}
