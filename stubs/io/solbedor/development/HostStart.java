/*
 * Prints what came up instead of asserting it. Only the url, the push title and the location come
 * from the command line; request and push contents are otherwise fixed.
 */
package io.solbedor.development;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.modules.intent.IntentModule;

import com.onesignal.OneSignal;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

import org.json.JSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start command (see README): Robolectric starts MainApplication and then MainActivity from
 * the launcher intent, with the "url" extra given as -Durl, and prints what came up, with the
 * URL that JS's Linking reads and the push token that JS would get. With
 * -Dlocation=LAT,LNG it requests a location notification there and lets the device dwell there;
 * with -Dpush=TITLE a push reaches OneSignal and the app's push cache is printed.
 */
@RunWith(RobolectricTestRunner.class)
public class HostStart {
  @Test
  public void start() throws Exception {
    HostApplication app = (HostApplication) RuntimeEnvironment.getApplication();
    Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    // Without -Durl the launch intent goes out as the package manager gives it.
    if (System.getProperty("url") != null) {
      launch.putExtra("url", System.getProperty("url"));
    }
    MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
    ReactApplicationContext context = new ReactApplicationContext(app);
    System.out.println("activity:    " + activity.getLocalClassName() + " (" + activity.getLifecycle().getCurrentState() + ")");
    System.out.println("intent:      " + activity.getIntent().getAction() + " " + activity.getIntent().getDataString());
    context.onHostResume(activity);
    HostPromise linking = new HostPromise();
    ((IntentModule) app.getLazyModule("IntentAndroid", context)).getInitialURL(linking);
    System.out.println("linking:     " + linking.await().value);
    System.out.println("orientation: " + activity.getRequestedOrientation());
    System.out.println("splash:      " + (ShadowDialog.getLatestDialog().isShowing() ? "showing" : "closed"));
    Map<String, NativeModule> modules = app.createNativeModules(context);
    System.out.println("modules:     " + modules.keySet());
    HostPromise token = new HostPromise();
    ((SolbedorFirebaseMessagingModule) modules.get("SolbedorFirebaseMessaging")).getToken(token);
    token.await();
    System.out.println("push token:  " + (token.code != null ? token.code + " " + token.message : token.value));
    if (System.getProperty("push") != null) {
      push(app, System.getProperty("push"));
    }
    if (System.getProperty("location") != null) {
      requestAndDwell(app, (LocationNotificationSchedulerModule) modules.get("LocationNotificationScheduler"),
          System.getProperty("location").split(","));
    }
  }

  /** Job 8: a push with this title, received through OneSignal, and the app's cache after it. */
  private static void push(HostApplication app, String title) throws Exception {
    OneSignal.initWithContext(app, "5eb5a37e-b458-11e3-ac11-000c2940e62c");
    Bundle push = new Bundle();
    push.putString("custom", new JSONObject().put("i", "start-push").put("u", "https://shop.example/sale").toString());
    push.putString("title", title);
    push.putString("alert", "Everything half off");
    PlayServicesPush.deliver(app, push);
    File cache = new File(app.getCacheDir(), "notifications_cache.json");
    // Waits only until the file exists, up to 30 s, not for a given number of entries. If it never
    // appears, none is printed.
    HostApplication.idleUntil(cache::exists);
    System.out.println("push cache:  " + (cache.exists() ? Files.readString(cache.toPath()) : "none"));
  }

  /** Job 5 and 6: a notification requested for the location, then the device dwelling there. */
  private static void requestAndDwell(HostApplication app, LocationNotificationSchedulerModule module, String[] latLng)
      throws Exception {
    // The location value must hold two numbers separated by a comma. Without a comma the split
    // gives one part and indexing throws, and a non-number throws NumberFormatException.
    double latitude = Double.parseDouble(latLng[0]);
    double longitude = Double.parseDouble(latLng[1]);
    HostPromise promise = new HostPromise();
    module.requestNotification(JavaOnlyMap.of("notificationId", "start", "locationId", "start", "radius", 100.0,
        "latitude", latitude, "longitude", longitude, "title", "Nearby store", "subtitle", "Open now",
        "body", "Drop in for today's offers", "url", "https://shop.example/stores/start"), promise);
    shadowOf(Looper.getMainLooper()).idle();
    System.out.println("requestNotification: " + (promise.code != null ? promise.code + " " + promise.message : promise.value));
    PlayServicesLocation.dwell(app, latitude, longitude);
    shadowOf(Looper.getMainLooper()).idle();
    for (Notification notification : shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications()) {
      System.out.println("notification: [" + notification.getChannelId() + "] "
          + notification.extras.getCharSequence(Notification.EXTRA_TITLE) + " / "
          + notification.extras.getCharSequence(Notification.EXTRA_SUB_TEXT) + " / "
          + notification.extras.getCharSequence(Notification.EXTRA_TEXT) + " -> "
          + shadowOf(notification.contentIntent).getSavedIntent().getStringExtra("url"));
    }
  }
}
