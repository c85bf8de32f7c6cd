// Stand-in for React Native's ReactActivityDelegate: there is no JavaScript engine here, so
// onCreate shows a plain root view for the main component instead of rendering it.
package com.facebook.react;

import android.app.Activity;
import android.os.Bundle;
import android.widget.FrameLayout;

public class ReactActivityDelegate {
  private final Activity mActivity;
  private final String mMainComponentName;

  public ReactActivityDelegate(Activity activity, String mainComponentName) {
    mActivity = activity;
    mMainComponentName = mainComponentName;
  }

  public String getMainComponentName() {
    return mMainComponentName;
  }

  public void onCreate(Bundle savedInstanceState) {
    if (mMainComponentName != null) {
      FrameLayout rootView = new FrameLayout(mActivity);
      rootView.setContentDescription(mMainComponentName);
      mActivity.setContentView(rootView);
    }
  }

  /** Returns true when JavaScript handled the press; without a JS engine it never does. */
  public boolean onBackPressed() {
    return false;
  }
}
