/*
 * Builds the React Native host the app runs on and prepares process-wide state at startup. The
 * host loads the "index" JS module with Hermes on, and with the new architecture and developer
 * support off, plus the packages listed by PackageList.
 */
package com.selrilia.hitmaghreb

import android.app.Application
import android.content.Context
import com.facebook.react.PackageList
import com.facebook.react.ReactApplication
import com.facebook.react.ReactHost
import com.facebook.react.ReactNativeHost
import com.facebook.react.ReactPackage
import com.facebook.react.defaults.DefaultReactHost
import com.facebook.react.defaults.DefaultReactNativeHost
import com.facebook.react.soloader.OpenSourceMergedSoMapping
import com.facebook.soloader.SoLoader

class MainApplication : Application(), ReactApplication {

  override val reactNativeHost: ReactNativeHost = object : DefaultReactNativeHost(this) {
    override fun getPackages(): List<ReactPackage> =
        PackageList(this).packages.apply {
        }

    override fun getJSMainModuleName(): String = "index"

    override fun getUseDeveloperSupport(): Boolean = false

    override val isNewArchEnabled: Boolean = false
    override val isHermesEnabled: Boolean = true
  }

  override val reactHost: ReactHost
    get() = DefaultReactHost.getDefaultReactHost(applicationContext, reactNativeHost)

  override fun onCreate() {
    super.onCreate()
    // Api's network callbacks read appContext, and reading this lateinit field before this line
    // runs throws UninitializedPropertyAccessException.
    appContext = applicationContext

    SoLoader.init(this, OpenSourceMergedSoMapping)

  }

  companion object {
    lateinit var appContext: Context
  }
}
