/*
 * Exposes hide to JavaScript under the module name "VideoSplashScreen".
 */
package io.solbedor.development

import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod

class VideoSplashScreenModule(reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext) {

  override fun getName(): String {
    return "VideoSplashScreen"
  }

  @ReactMethod
  fun hide() {
    // Delegates to the singleton, which applies its own forced, minimum-duration and looping
    // rules.
    VideoSplashScreen.hide(reactApplicationContext.currentActivity)
  }

}
