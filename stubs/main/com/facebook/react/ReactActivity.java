// Stand-in for React Native's ReactActivity (react-android's native libraries load on Android
// only). It makes its delegate, hands it onCreate and back presses, and otherwise does what a
// plain Activity does.
package com.facebook.react;

import android.app.Activity;
import android.os.Bundle;

public abstract class ReactActivity extends Activity {
  private ReactActivityDelegate mDelegate;

  /** Name of the component registered from JavaScript, or null for none. */
  protected String getMainComponentName() {
    return null;
  }

  protected ReactActivityDelegate createReactActivityDelegate() {
    return new ReactActivityDelegate(this, getMainComponentName());
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    mDelegate = createReactActivityDelegate();
    mDelegate.onCreate(savedInstanceState);
  }

  @Override
  public void onBackPressed() {
    if (!mDelegate.onBackPressed()) {
      invokeDefaultOnBackPressed();
    }
  }

  /** The Activity's own back behaviour, for when JavaScript does not handle the press. */
  public void invokeDefaultOnBackPressed() {
    super.onBackPressed();
  }
}
