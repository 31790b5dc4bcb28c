package io.solbedor.development;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.pm.ActivityInfo;

import com.facebook.react.bridge.ReactApplicationContext;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
  @Test
  public void launcherStartsActivityWithSplashAndEveryModule() {
    HostApplication app = (HostApplication) RuntimeEnvironment.getApplication();
    Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
    assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
    assertTrue(ShadowDialog.getLatestDialog().isShowing());
    assertEquals(List.of("VideoSplashScreen", "KeyEventModule", "LocationNotificationScheduler", "SolbedorFirebaseMessaging"),
        List.copyOf(app.createNativeModules(new ReactApplicationContext(app)).keySet()));
  }
}
