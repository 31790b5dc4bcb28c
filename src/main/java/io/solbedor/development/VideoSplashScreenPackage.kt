/*
 * Registers the splash screen module with React Native and supplies no view managers.
 */
package io.solbedor.development

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager

class VideoSplashScreenPackage : ReactPackage {
  override fun createViewManagers(reactContext: ReactApplicationContext): List<ViewManager<*, *>> {
    return emptyList()
  }

  override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> {
    val modules = mutableListOf<NativeModule>()

    // The package's only native module; a new instance is created per application context.
    modules.add(VideoSplashScreenModule(reactContext))

    return modules
  }
}
