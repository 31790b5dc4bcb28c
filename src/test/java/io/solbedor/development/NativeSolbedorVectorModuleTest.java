/*
 * Checks the JSON the vector module returns, down to key order. It uses the instance that
 * HostApplication creates under the spec's NAME, as JS would reach it.
 */
package io.solbedor.development;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.ReactApplicationContext;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NativeSolbedorVectorModuleTest {
  private final HostApplication app = (HostApplication) RuntimeEnvironment.getApplication();
  private final NativeSolbedorVectorModuleSpec module = (NativeSolbedorVectorModuleSpec)
      app.createNativeModules(new ReactApplicationContext(app)).get(NativeSolbedorVectorModuleSpec.NAME);

  @Test
  public void settingsAreKeptAndGivenBackInEveryVector() {
    JavaOnlyMap settings = JavaOnlyMap.of("region", "eu");
    assertTrue(module.registerSettings(settings));
    // The JS map changes after registration but must not reach the stored copy, which is why the
    // vector still shows eu.
    settings.putString("region", "us");
    // Expected order: settings keys first, then userID, segments, configurationID and params.
    assertEquals("{\"region\":\"eu\",\"userID\":\"u1\",\"segments\":\"a,b\",\"configurationID\":\"c9\",\"params\":\"{}\"}",
        module.vector("u1", "a,b", "c9", "{}"));
  }

  @Test
  public void nullSettingsKeepNone() {
    module.registerSettings(JavaOnlyMap.of("region", "eu"));
    // Registering null returns false and drops the region registered before. A null params then
    // leaves its key out, so only the three identifiers remain.
    assertFalse(module.registerSettings(null));
    assertEquals("{\"userID\":\"u1\",\"segments\":\"s\",\"configurationID\":\"c\"}", module.vector("u1", "s", "c", null));
  }
}
