/*
 * Creates a new instance of each of the app's three modules on every call, in the order
 * MainActivityTest expects among the module names. Modules made for different contexts therefore
 * share no state, such as the vector module's settings.
 */
package io.solbedor.development

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager

/**
 * Registers the app's own native modules with React Native; it supplies no view managers.
 */
class SolbedorPackage : ReactPackage {
  override fun createViewManagers(reactContext: ReactApplicationContext): List<ViewManager<*, *>> {
    return emptyList()
  }

  override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> {
    val modules = mutableListOf<NativeModule>()

    modules.add(LocationNotificationSchedulerModule(reactContext))
    modules.add(SolbedorFirebaseMessagingModule(reactContext))
    modules.add(NativeSolbedorVectorModule(reactContext))

    return modules
  }
}
