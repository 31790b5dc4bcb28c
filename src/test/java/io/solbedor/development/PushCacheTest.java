/*
 * Delivers pushes through PlayServicesPush to OneSignal and checks the JSON array the app writes
 * to notifications_cache.json in the cache directory. It also checks what
 * NotificationsCacheManager does with entries already there and with a file it cannot parse.
 * Pushes are handled on other threads, so reads wait through HostApplication.idleUntil.
 */
package io.solbedor.development;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.os.Bundle;

import com.onesignal.OneSignal;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PushCacheTest {
  private final HostApplication app = (HostApplication) RuntimeEnvironment.getApplication();
  private final File cache = new File(app.getCacheDir(), "notifications_cache.json");

  /** A push in OneSignal's payload. */
  private void deliver(String id, String launchUrl, JSONObject additionalData) throws Exception {
    Bundle push = new Bundle();
    // custom holds the push id as i, the launch URL as u and extra data as a. title, alert and
    // campaign sit at the top level of the bundle.
    push.putString("custom", new JSONObject().put("i", id).put("u", launchUrl).put("a", additionalData).toString());
    push.putString("title", "Sale " + id);
    push.putString("alert", "Everything half off");
    push.putString("campaign", "winter");
    PlayServicesPush.deliver(app, push);
  }

  private JSONArray awaitEntries(int count) throws Exception {
    // Waits up to 30 s for the file to hold at least count entries. After that it reads whatever
    // is there, and the assertions report any shortfall.
    HostApplication.idleUntil(() -> cache.exists() && new JSONArray(Files.readString(cache.toPath())).length() >= count);
    return new JSONArray(Files.readString(cache.toPath()));
  }

  @Test
  public void eachPushIsCachedThroughOneSignal() throws Exception {
    // OneSignal is initialised with the application before any push is delivered, so it handles
    // both pushes.
    OneSignal.initWithContext(app, "5eb5a37e-b458-11e3-ac11-000c2940e62c");
    // n1's extra data brings its own title and alert. The entry is expected to keep the push's
    // title, take body from the push's alert, and keep the data's alert under alert.
    deliver("n1", "https://shop.example/sale", new JSONObject().put("title", "from data").put("alert", "from data"));
    deliver("n2", "shop://sale", new JSONObject());
    JSONArray entries = awaitEntries(2);
    assertEquals(2, entries.length());
    // OneSignal processes pushes in parallel, so they may be cached in either order.
    boolean n1First = entries.getJSONObject(0).getString("id").equals("n1");
    JSONObject first = entries.getJSONObject(n1First ? 0 : 1);
    assertEquals("n1", first.getString("notificationId"));
    assertEquals("Sale n1", first.getString("title"));
    assertEquals("Everything half off", first.getString("body"));
    assertEquals("from data", first.getString("alert"));
    assertEquals("winter", first.getString("campaign"));
    // An https launch URL is stored as url and a custom scheme as deepLink, and each of these
    // entries has only one of the two.
    assertEquals("https://shop.example/sale", first.getString("url"));
    assertFalse(first.has("deepLink"));
    JSONObject second = entries.getJSONObject(n1First ? 1 : 0);
    assertEquals("shop://sale", second.getString("deepLink"));
    assertFalse(second.has("url"));

    // An add through NotificationsCacheManager appends to the array the OneSignal path wrote. The
    // result has three entries, and the earlier two stay where they were.
    new NotificationsCacheManager(app).addNotification(Map.of("title", "local"));
    JSONArray kept = new JSONArray(Files.readString(cache.toPath()));
    assertEquals(3, kept.length());
    assertEquals(second.getString("id"), kept.getJSONObject(n1First ? 1 : 0).getString("id"));
  }

  @Test
  public void unreadableCacheIsReplacedOnTheNextAdd() throws Exception {
    // A file that isn't JSON is expected to be replaced by a new array holding only the added
    // entry, not to make the add fail.
    Files.writeString(cache.toPath(), "{not json");
    new NotificationsCacheManager(app).addNotification(Map.of("id", "n9"));
    JSONArray entries = new JSONArray(Files.readString(cache.toPath()));
    assertEquals(1, entries.length());
    assertEquals("n9", entries.getJSONObject(0).getString("id"));
  }
}
