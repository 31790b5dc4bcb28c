/*
 * Runs MainApplication's start on the JVM with native loading, networking and Firebase state
 * changed from a device's. It also hands tests the modules a running bridge would hold.
 */
package io.solbedor.development;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.facebook.react.ReactPackage;
import com.facebook.react.TurboReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.soloader.SoLoader;
import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessaging;

import java.io.IOException;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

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
    // The host has no internet: every connection goes to a closed port on this machine.
    ProxySelector.setDefault(new ProxySelector() {
      @Override
      public List<Proxy> select(URI uri) {
        return List.of(new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", 9)));
      }

      @Override
      public void connectFailed(URI uri, SocketAddress address, IOException error) {}
    });
    PlayServicesPush.install(this);
    // Robolectric starts the app many times in one JVM, where a device starts a new process: no
    // Firebase app or cached token is left from an earlier start.
    FirebaseApp.clearInstancesForTest();
    try {
      Method clearStore = FirebaseMessaging.class.getDeclaredMethod("clearStoreForTest");
      clearStore.setAccessible(true);
      clearStore.invoke(null);
    } catch (ReflectiveOperationException e) {
      throw new IllegalStateException(e);
    }
    super.onCreate();
  }

  /**
   * Idles the main looper, as the device's main thread runs, while other threads work, until done
   * holds or 30 s have passed.
   */
  public static void idleUntil(Callable<Boolean> done) throws Exception {
    for (int wait = 0; !done.call() && wait < 3000; wait++) {
      shadowOf(Looper.getMainLooper()).idle();
      Thread.sleep(10);
    }
  }

  /**
   * The bridge's part, which needs the native JS engine: the modules of every package that the
   * host lists, by JS name. React Native's own packages create theirs lazily and are left out.
   */
  public Map<String, NativeModule> createNativeModules(ReactApplicationContext context) {
    Map<String, NativeModule> modules = new LinkedHashMap<>();
    // Every call asks the packages again, so the app's own modules are new instances each time,
    // while a running React instance creates its modules once.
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

  /**
   * The bridge's part for React Native's own packages, which create a module when JS first asks
   * for it: the module of the package whose module infos hold this JS name.
   */
  public NativeModule getLazyModule(String name, ReactApplicationContext context) {
    for (ReactPackage reactPackage : getReactNativeHost().getReactInstanceManager().getPackages()) {
      if (reactPackage instanceof TurboReactPackage turboPackage
          && turboPackage.getReactModuleInfoProvider().getReactModuleInfos().containsKey(name)) {
        return turboPackage.getModule(name, context);
      }
    }
    return null;
  }
}
