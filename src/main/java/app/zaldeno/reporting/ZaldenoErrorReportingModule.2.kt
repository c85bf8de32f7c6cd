package app.zaldeno.reporting

/**
 * Preference file and keys that persist the reporting opt-in and its epoch.
 */
private const val PREFERENCE_FILE = "zaldeno_error_reporting"
private const val PREFERENCE_ENABLED = "enabled"
private const val PREFERENCE_EPOCH = "epoch"
