/*
 * Runs the location notification path on Robolectric. A request goes into the app's
 * LocationNotificationSchedulerModule, and PlayServicesLocation reports the device dwelling at a
 * point. The test then reads what the notification manager posted and where a tap on it leads.
 * Each step idles the main looper so posted work has run before anything is read. The other tests
 * cover rejected requests, geofence failure codes, and a dwell that finds no stored payload or no
 * notification permission.
 */
package io.solbedor.development;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Looper;

import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.ReactApplicationContext;
import com.google.android.gms.location.GeofenceStatusCodes;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LocationNotificationsTest {
  private final HostApplication app = (HostApplication) RuntimeEnvironment.getApplication();
  /**
   * The module is looked up by its JS name. If getName changes, this is null and every call below
   * fails.
   */
  private final LocationNotificationSchedulerModule module = (LocationNotificationSchedulerModule)
      app.createNativeModules(new ReactApplicationContext(app)).get("LocationNotificationScheduler");

  /**
   * The id feeds notificationId, locationId, title and url, so a posted notification shows which
   * request made it: id b gives the title Store b.
   */
  private static JavaOnlyMap request(String id, double latitude, double longitude) {
    return JavaOnlyMap.of("notificationId", "n-" + id, "locationId", id, "radius", 100.0,
        "latitude", latitude, "longitude", longitude, "title", "Store " + id, "subtitle", "Open now",
        "body", "Come in", "url", "https://shop.example/store/" + id);
  }

  private HostPromise send(JavaOnlyMap request) {
    HostPromise promise = new HostPromise();
    module.requestNotification(request, promise);
    // Idling runs the work the module posted to the main looper before the result is read. Unlike
    // HostPromise.await, it does not wait for other threads.
    shadowOf(Looper.getMainLooper()).idle();
    return promise;
  }

  /**
   * Returns every notification posted so far, not only this dwell's, so counts add up across
   * calls.
   */
  private List<Notification> dwell(double latitude, double longitude) throws Exception {
    PlayServicesLocation.dwell(app, latitude, longitude);
    shadowOf(Looper.getMainLooper()).idle();
    return shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications();
  }

  @Test
  public void dwellPostsTheStoredNotificationThatOpensTheDeepLink() throws Exception {
    // The two stores lie hundreds of kilometres apart. The dwell point below is about 67 m from b
    // (0.0005° of latitude is about 56 m, and 0.0005° of longitude at 48.85° is about 37 m), which
    // is inside b's 100 m radius. So only b's notification is expected.
    assertEquals(true, send(request("a", 52.52, 13.40)).value);
    assertEquals(true, send(request("b", 48.85, 2.35)).value);

    List<Notification> posted = dwell(48.8505, 2.3505);
    assertEquals(1, posted.size());
    Notification notification = posted.get(0);
    assertEquals("Store b", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
    assertEquals("Come in", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    assertEquals("Open now", notification.extras.getCharSequence(Notification.EXTRA_SUB_TEXT).toString());
    assertEquals("location_notifications_channel", notification.getChannelId());
    assertEquals(R.mipmap.ic_notification, notification.getSmallIcon().getResId());

    // Sending the tap's intent starts an activity, and MainActivity is built from that started
    // intent. b's url had no query, so isGeofenceNotification=true is appended after a question
    // mark.
    notification.contentIntent.send();
    MainActivity activity = Robolectric.buildActivity(MainActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
    assertEquals("https://shop.example/store/b?isGeofenceNotification=true", activity.getIntent().getDataString());
    // Dwelling at a's point adds a's notification beside b's, so two are posted.
    assertEquals(2, dwell(52.52, 13.40).size());
  }

  @Test
  public void rejectsMissingTitleAndFailedGeofences() {
    JavaOnlyMap noTitle = JavaOnlyMap.of("notificationId", "n", "locationId", "a", "radius", 100.0,
        "latitude", 0.0, "longitude", 0.0, "body", "Come in", "url", "https://shop.example");
    // The two rejections differ. A full request lacking only title gives INVALID_PARAMS, while a
    // map holding nothing but locationId gives ERROR.
    assertEquals("INVALID_PARAMS", send(noTitle).code);
    assertEquals("ERROR", send(JavaOnlyMap.of("locationId", "a")).code);

    // Only fine location is granted. The expected message ends with each of the three permission
    // states, so the rejection reports what the app held when the geofence failed.
    shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    PlayServicesLocation.failWith(GeofenceStatusCodes.GEOFENCE_INSUFFICIENT_LOCATION_PERMISSION);
    HostPromise insufficient = send(request("a", 0, 0));
    assertEquals("INSUFFICIENT_PERMISSIONS", insufficient.code);
    assertTrue(insufficient.message.endsWith("FINE: true, COARSE: false, BACKGROUND: false"));

    PlayServicesLocation.failWith(GeofenceStatusCodes.GEOFENCE_NOT_AVAILABLE);
    // Another status, GEOFENCE_NOT_AVAILABLE, is expected as GEOFENCE_ERROR.
    assertEquals("GEOFENCE_ERROR", send(request("a", 0, 0)).code);
  }

  @Test
  public void receiverSkipsGeofencesWithoutPayloadOrPermission() throws Exception {
    send(request("a", 0, 0));
    // After the LocationNotifications preferences are cleared, the dwell is expected to post
    // nothing, so posting depends on what was stored there.
    app.getSharedPreferences("LocationNotifications", Context.MODE_PRIVATE).edit().clear().commit();
    assertEquals(0, dwell(0, 0).size());

    // The request is sent again first, so only the missing permission keeps the notification back.
    send(request("a", 0, 0));
    PackageInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
    // Robolectric grants the app whatever its manifest asks for: without the ask, it has no grant.
    info.requestedPermissions = Arrays.stream(info.requestedPermissions)
        .filter(permission -> !permission.equals(Manifest.permission.POST_NOTIFICATIONS)).toArray(String[]::new);
    assertEquals(0, dwell(0, 0).size());
  }
}
