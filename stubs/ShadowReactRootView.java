// Stand-in for ReactRootView.startReactApplication under Robolectric: React Native's JavaScript
// engine is native, so the root view only records the component it is asked to start.
package com.selrilia.hitmaghreb.stubs;

import android.os.Bundle;
import com.facebook.react.ReactInstanceManager;
import com.facebook.react.ReactRootView;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

@Implements(ReactRootView.class)
public class ShadowReactRootView extends ShadowViewGroup {

  public String startedComponent;

  @Implementation
  protected void startReactApplication(
      ReactInstanceManager reactInstanceManager, String moduleName, Bundle initialProperties) {
    // The instance manager and initial properties are ignored, unlike React Native, which starts
    // the app with them.
    startedComponent = moduleName;
  }
}
