package com.zaldeno.mobile

import android.os.Build
import android.view.ViewGroup
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
  @Test
  fun startsWithAppThemeAndShowsTheMainComponent() {
    val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    assertEquals(R.style.AppTheme, activity.themeResId)
    val root = activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0)
    assertEquals("main", root.contentDescription)

    activity.onBackPressed()
    assertTrue(activity.isFinishing)
  }

  @Test
  fun backPressOnAndroidRMovesTheTaskBack() {
    val sdk = Build.VERSION.SDK_INT
    ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", Build.VERSION_CODES.R)
    try {
      val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
      activity.onBackPressed()
      assertFalse(activity.isFinishing)
      assertTrue(shadowOf(activity).isTaskMovedToBack)
    } finally {
      // Restored in finally, so a failing assertion cannot leave later tests on the faked SDK
      // level.
      ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", sdk)
    }
  }
}
