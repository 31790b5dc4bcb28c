/*
 * Checks how the messaging module gets a push token. It is expected to use its own Firebase app,
 * named SOLBEDOR_FIREBASE_INSTANCE, with the app's options, and to return the same token on a
 * second call. Registration and initialization failures each map to their own rejection code.
 */
package io.solbedor.development;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.facebook.react.bridge.ReactApplicationContext;
import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SolbedorFirebaseMessagingModuleTest {
  private final HostApplication app = (HostApplication) RuntimeEnvironment.getApplication();
  private final SolbedorFirebaseMessagingModule module = (SolbedorFirebaseMessagingModule)
      app.createNativeModules(new ReactApplicationContext(app)).get("SolbedorFirebaseMessaging");

  private HostPromise getToken() throws Exception {
    HostPromise promise = new HostPromise();
    module.getToken(promise);
    // The token is fetched on other threads, so this waits up to 30 s for the promise to settle.
    return promise.await();
  }

  @Test
  public void tokenComesFromTheAppsOwnOptionsAndIsKept() throws Exception {
    HostPromise first = getToken();
    // The rejection code is the assertion's message, so a failed fetch shows its code rather than
    // a bare failure.
    assertTrue(String.valueOf(first.code), ((String) first.value).contains(":APA91b"));
    assertEquals("1:123456789012:android:0123456789abcdef",
        FirebaseApp.getInstance("SOLBEDOR_FIREBASE_INSTANCE").getOptions().getApplicationId());
    // A second call must return the same token.
    assertEquals(first.value, getToken().value);
  }

  @Test
  public void registrationErrorIsTokenError() throws Exception {
    // Registration failing with SERVICE_NOT_AVAILABLE is expected as token-error.
    PlayServicesPush.failWith("SERVICE_NOT_AVAILABLE");
    assertEquals("token-error", getToken().code);
  }

  @Test
  public void appWithOtherOptionsIsInitializationError() throws Exception {
    // An app already registered under the module's name with other options is expected to give
    // initialization-error rather than a token from that app.
    FirebaseApp.initializeApp(app, new FirebaseOptions.Builder().setApplicationId("1:999:android:ff")
        .setApiKey("AIzaOther").setProjectId("other").build(), "SOLBEDOR_FIREBASE_INSTANCE");
    assertEquals("initialization-error", getToken().code);
  }
}
