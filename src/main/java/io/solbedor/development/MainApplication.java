/*
 * Builds one React Native host per application object, which React Native and HostApplication's
 * test helpers read through getReactNativeHost. onCreate loads React Native's native libraries
 * through SoLoader before anything else in the app touches React Native.
 */
package io.solbedor.development;

import android.app.Application;

import com.facebook.react.ReactApplication;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;
import com.facebook.react.defaults.DefaultReactNativeHost;
import com.facebook.react.modules.network.OkHttpClientProvider;
import com.facebook.react.shell.MainReactPackage;
import com.facebook.soloader.SoLoader;
import com.github.kevinejohn.keyevent.KeyEventPackage;

import java.util.Arrays;
import java.util.List;

/**
 * Starts React Native for the app: its host lists every package of the app, and React Native's
 * network client is made by SSLPinnerFactory.
 */
public class MainApplication extends Application implements ReactApplication {

  private final ReactNativeHost mReactNativeHost = new DefaultReactNativeHost(this) {
    @Override
    public boolean getUseDeveloperSupport() {
      // Developer support is off, so React Native runs the JS bundled with the app instead of
      // asking a development server for it.
      return false;
    }

    @Override
    protected List<ReactPackage> getPackages() {
      // This order sets the order of the modules HostApplication returns, which MainActivityTest
      // checks by name.
      return Arrays.asList(new MainReactPackage(), new VideoSplashScreenPackage(), new KeyEventPackage(), new SolbedorPackage());
    }

    @Override
    protected String getJSMainModuleName() {
      return "index";
    }
  };

  @Override
  public ReactNativeHost getReactNativeHost() {
    return mReactNativeHost;
  }

  @Override
  public void onCreate() {
    super.onCreate();
    SoLoader.init(this, false);
    OkHttpClientProvider.setOkHttpClientFactory(new SSLPinnerFactory());
  }
}
