package com.selrilia.hitmaghreb

import android.content.pm.ActivityInfo
import android.os.Bundle
import com.facebook.react.ReactActivity
import org.devio.rn.splashscreen.SplashScreen

class MainActivity : ReactActivity() {

  /**
   * Returns the name of the main component registered from JavaScript. This is used to schedule
   * rendering of the component.
   */
  override fun getMainComponentName(): String = "main"

  /**
   * Set native specific orientation
   */
  override fun onCreate(savedInstanceState: Bundle?)
  {
    // Orientation is locked before super.onCreate so the first frame already uses portrait when
    // the portrait_only resource is true.
    if (resources.getBoolean(R.bool.portrait_only)) {
      requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
    }
    // The splash is shown before super.onCreate so it covers the window while the JavaScript
    // bundle loads.
    SplashScreen.show(this)
    super.onCreate(savedInstanceState)
  }
}
