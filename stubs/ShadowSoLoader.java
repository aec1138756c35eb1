// Stand-in for com.facebook.soloader.SoLoader under Robolectric: Android's native libraries (.so)
// cannot load on the JVM, so init does nothing and every library answers loaded.
package com.selrilia.hitmaghreb.stubs;

import android.content.Context;
import com.facebook.soloader.ExternalSoMapping;
import com.facebook.soloader.SoLoader;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(SoLoader.class)
public class ShadowSoLoader {

  @Implementation
  protected static void init(Context context, ExternalSoMapping externalSoMapping) {}

  @Implementation
  protected static void init(Context context, boolean nativeExopackage) {}

  @Implementation
  protected static boolean loadLibrary(String shortName) {
    return true;
  }
}
