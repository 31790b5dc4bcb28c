package io.solbedor.development;

import android.app.Application;

import com.facebook.react.ReactPackage;
import com.facebook.react.TurboReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.soloader.SoLoader;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Host stand-in: MainApplication as Robolectric starts it. The JVM has none of React Native's
 * native libraries, so SoLoader runs in its test mode; the rest is MainApplication's own start.
 */
public class HostApplication extends MainApplication {
  @Override
  public void onCreate() {
    SoLoader.setInTestMode();
    // Robolectric leaves it null, and WorkManager then ignores all work.
    getApplicationInfo().processName = Application.getProcessName();
    super.onCreate();
  }

  /**
   * The bridge's part, which needs the native JS engine: the modules of every package that the
   * host lists, by JS name. React Native's own packages create theirs lazily and are left out.
   */
  public Map<String, NativeModule> createNativeModules(ReactApplicationContext context) {
    Map<String, NativeModule> modules = new LinkedHashMap<>();
    for (ReactPackage reactPackage : getReactNativeHost().getReactInstanceManager().getPackages()) {
      if (reactPackage instanceof TurboReactPackage) {
        continue;
      }
      for (NativeModule module : reactPackage.createNativeModules(context)) {
        modules.put(module.getName(), module);
      }
    }
    return modules;
  }
}
