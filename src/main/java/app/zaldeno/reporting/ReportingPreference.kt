/*
 * Plain value pairing the reporting flag with the epoch that work must match.
 */
package app.zaldeno.reporting

internal data class ReportingPreference(
  val enabled: Boolean,
  val epoch: String,
)
