// Stand-in for the microphone's recording configuration under Robolectric (test scope, applied to
// every run through robolectric.properties). On a device the platform's audio service tells an
// AudioRecord its active recording configuration; under Robolectric the hidden
// AudioRecordingMonitorImpl asks a service that answers null and then iterates that null list, so
// AudioRecord.getActiveRecordingConfiguration() throws. This shadow answers null, that is no
// configuration known, so the client is not reported silenced. Robolectric's own ShadowAudioRecord
// keeps the reads and setSource.
package app.zaldeno.device

import android.media.AudioRecordingConfiguration
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(className = "android.media.AudioRecordingMonitorImpl", isInAndroidSdk = false)
class ShadowAudioRecordingMonitorImpl {
  @Implementation
  protected fun getActiveRecordingConfiguration(): AudioRecordingConfiguration? = null
}
