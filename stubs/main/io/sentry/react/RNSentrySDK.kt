// Stand-in for the React Native Sentry SDK's RNSentrySDK (its Android part needs React Native):
// init hands on to SentryAndroid.init of the served sentry-android-core.
package io.sentry.react

import android.content.Context
import io.sentry.Sentry
import io.sentry.android.core.SentryAndroid
import io.sentry.android.core.SentryAndroidOptions

object RNSentrySDK {
  @JvmStatic
  fun init(context: Context, configuration: Sentry.OptionsConfiguration<SentryAndroidOptions>) {
    SentryAndroid.init(context, configuration)
  }
}
