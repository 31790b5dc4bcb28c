/*
 * Starts MainActivity on Robolectric and checks what the launch sets up: portrait orientation, a
 * showing splash dialog, and the native module list. It also checks that the url extra becomes a
 * view intent that React Native's Linking reads, and that key events pass through without being
 * consumed.
 */
package io.solbedor.development;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.view.KeyEvent;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.modules.intent.IntentModule;
import com.github.kevinejohn.keyevent.KeyEventModule;

import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  private final HostApplication app = (HostApplication) RuntimeEnvironment.getApplication();

  private MainActivity start(Intent intent) {
    return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
  }

  @Test
  public void launcherStartsActivityWithSplashAndEveryModule() {
    // The launcher intent comes from the package manager, as a tap on the app icon would send it.
    MainActivity activity = start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
    assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
    assertTrue(ShadowDialog.getLatestDialog().isShowing());
    // Keys come in package order, and MainReactPackage's modules are left out by HostApplication.
    // List.copyOf keeps that order, so reordering the packages fails here.
    assertEquals(List.of("VideoSplashScreen", "KeyEventModule", "LocationNotificationScheduler", "SolbedorFirebaseMessaging",
        "NativeSolbedorVectorModule"),
        List.copyOf(app.createNativeModules(new ReactApplicationContext(app)).keySet()));
  }

  @Test
  public void urlExtraBecomesGeofenceDeepLink() throws Exception {
    // The url extra is expected to turn the intent into ACTION_VIEW with the url as data. This url
    // already has a query, so the flag joins it with an ampersand.
    MainActivity activity = start(new Intent(app, MainActivity.class).putExtra("url", "https://shop.example/p?id=1"));
    assertEquals(Intent.ACTION_VIEW, activity.getIntent().getAction());
    ReactApplicationContext context = new ReactApplicationContext(app);
    // getInitialURL reads the current activity's intent, so the context is resumed with this
    // activity first.
    context.onHostResume(activity);
    HostPromise linking = new HostPromise();
    ((IntentModule) app.getLazyModule("IntentAndroid", context)).getInitialURL(linking);
    assertEquals("https://shop.example/p?id=1&isGeofenceNotification=true", linking.await().value);

    // A new intent carrying a url replaces the activity's intent. A custom scheme without a query
    // gets the flag after a question mark.
    activity.onNewIntent(new Intent().putExtra("url", "shop://cart"));
    assertEquals("shop://cart?isGeofenceNotification=true", activity.getIntent().getDataString());
    Intent plain = new Intent(Intent.ACTION_MAIN);
    activity.onNewIntent(plain);
    // An intent without url is set as it stands: assertSame shows no copy or rewrite is made.
    assertSame(plain, activity.getIntent());
  }

  @Test
  public void keysReachKeyEventModule() {
    Map<String, ?> modules = app.createNativeModules(new ReactApplicationContext(app));
    // The module the package made is KeyEventModule's shared instance, so keys forwarded by the
    // activity reach the one JS listens to.
    assertSame(modules.get("KeyEventModule"), KeyEventModule.getInstance());
    MainActivity activity = start(new Intent(app, MainActivity.class));
    KeyEvent down = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A);
    // Each handler is expected to return false, so the key is not consumed here and Android's
    // default handling still runs.
    assertFalse(activity.onKeyDown(KeyEvent.KEYCODE_A, down));
    assertFalse(activity.onKeyUp(KeyEvent.KEYCODE_A, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_A)));
    assertFalse(activity.onKeyMultiple(KeyEvent.KEYCODE_A, 2, down));
  }
}
