/*
 * Abstract TurboModule spec that fixes the JS-facing name, NativeSolbedorVectorModule, and
 * declares two methods a concrete subclass must implement. Both are marked blocking synchronous,
 * so JavaScript calls them on its own thread and receives the return value directly.
 */
package io.solbedor.development;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.turbomodule.core.interfaces.TurboModule;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public abstract class NativeSolbedorVectorModuleSpec extends ReactContextBaseJavaModule implements TurboModule {
  public static final String NAME = "NativeSolbedorVectorModule";

  public NativeSolbedorVectorModuleSpec(ReactApplicationContext reactContext) {
    super(reactContext);
  }

  @Override public @Nonnull String getName() {
    return NAME;
  }

  /**
   * Returns a boolean straight to the JS caller. settings may be null.
   */
  @ReactMethod(isBlockingSynchronousMethod = true)
  public abstract boolean registerSettings(@Nullable ReadableMap settings);

  /**
   * Returns a String synchronously. Only params may be null.
   */
  @ReactMethod(isBlockingSynchronousMethod = true)
  public abstract String vector(String userID, String segments, String configurationID, @Nullable String params);
}
