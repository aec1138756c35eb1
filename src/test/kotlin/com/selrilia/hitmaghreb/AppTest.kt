/*
 * Checks under Robolectric that MainApplication and its React Native host are wired as the app
 * expects, and that MainActivity opens in portrait with the splash dialog showing and starts the
 * "main" component in its React root view.
 */
package com.selrilia.hitmaghreb

import android.content.pm.ActivityInfo
import android.view.ViewGroup
import com.facebook.react.ReactNativeHost
import com.facebook.react.ReactRootView
import com.facebook.react.shell.MainReactPackage
import com.selrilia.hitmaghreb.stubs.ShadowReactRootView
import org.devio.rn.splashscreen.SplashScreenReactPackage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class AppTest {

  @Test
  fun appStartsWithItsReactHost() {
    // The cast fails the test unless Robolectric created the application as MainApplication.
    val app = RuntimeEnvironment.getApplication() as MainApplication
    assertSame(app, MainApplication.appContext)

    val host = app.reactNativeHost
    val manager = host.reactInstanceManager
    // React Native puts its own core package first.
    assertEquals(
        listOf(MainReactPackage::class.java, SplashScreenReactPackage::class.java),
        manager.packages.drop(1).map { it.javaClass })
    // Only the executor's name is checked, so any executor whose name contains "Hermes" passes.
    assertTrue(manager.jsExecutorName.contains("Hermes"))
    // getJSMainModuleName is called by reflection with access forced, because the test cannot call
    // it directly.
    val mainModule = ReactNativeHost::class.java.getDeclaredMethod("getJSMainModuleName")
    mainModule.isAccessible = true
    assertEquals("index", mainModule.invoke(host))
    assertEquals(false, host.useDeveloperSupport)
  }

  @Test
  fun mainScreenIsPortraitWithSplashAndStartsMain() {
    val activity = Robolectric.buildActivity(MainActivity::class.java).create().get()

    assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.requestedOrientation)
    // getLatestDialog returns null when no dialog was shown, so a missing splash fails here with a
    // NullPointerException.
    assertTrue(ShadowDialog.getLatestDialog().isShowing)
    // The React root view must be the first child of the content view, or the cast fails.
    val root = activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ReactRootView
    assertEquals("main", Shadow.extract<ShadowReactRootView>(root).startedComponent)
  }
}
