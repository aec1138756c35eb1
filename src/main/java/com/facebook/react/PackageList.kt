package com.facebook.react

import com.facebook.react.shell.MainReactPackage
import org.devio.rn.splashscreen.SplashScreenReactPackage

/**
 * The React packages of the npm modules that the app links (see package.json). React Native's
 * autolinking writes this class in a Gradle build; this build has none, so the project holds it.
 */
class PackageList(reactNativeHost: ReactNativeHost) {

  /**
   * Each read builds a new list holding new package instances.
   */
  val packages: ArrayList<ReactPackage>
    get() = arrayListOf(MainReactPackage(), SplashScreenReactPackage())
}
