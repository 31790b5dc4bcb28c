package io.solbedor.development;

import android.content.Intent;

import com.facebook.react.bridge.ReactApplicationContext;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start command (see README): Robolectric starts MainApplication and then MainActivity from
 * the launcher intent, with the "url" extra given as -Durl, and prints what came up.
 */
@RunWith(RobolectricTestRunner.class)
public class HostStart {
  @Test
  public void start() {
    HostApplication app = (HostApplication) RuntimeEnvironment.getApplication();
    Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    if (System.getProperty("url") != null) {
      launch.putExtra("url", System.getProperty("url"));
    }
    MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
    ReactApplicationContext context = new ReactApplicationContext(app);
    System.out.println("activity:    " + activity.getLocalClassName() + " (" + activity.getLifecycle().getCurrentState() + ")");
    System.out.println("intent:      " + activity.getIntent().getAction() + " " + activity.getIntent().getDataString());
    System.out.println("orientation: " + activity.getRequestedOrientation());
    System.out.println("splash:      " + (ShadowDialog.getLatestDialog().isShowing() ? "showing" : "closed"));
    System.out.println("modules:     " + app.createNativeModules(context).keySet());
  }
}
