package io.solbedor.development;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.view.KeyEvent;

import com.facebook.react.ReactActivity;
import com.facebook.react.ReactActivityDelegate;
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint;
import com.facebook.react.defaults.DefaultReactActivityDelegate;
import com.github.kevinejohn.keyevent.KeyEventModule;

/**
 * Host activity for the React app. It turns the "url" extra from a geofence notification into an
 * ACTION_VIEW intent, so the app's Linking reads it as the current URL.
 */
public class
MainActivity extends ReactActivity {
    
     protected String getMainComponentName() {
       return "imshopmobile";
     }
 @Override
      public void onCreate(Bundle savedInstanceState, PersistableBundle persistentState) {
          super.onCreate(savedInstanceState, persistentState);
          // Lock screen orientation to landscape if landscape_only is configured
          if (getResources().getBoolean(R.bool.landscape_only)) {
              setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
          } else if (getResources().getBoolean(R.bool.portrait_only)) {
              setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
          }
      }
 @Override
      protected void onCreate(Bundle savedInstanceState) {
          // Saved instance state is not restored
          super.onCreate(null);
          // Lock screen orientation to landscape if landscape_only is configured
          if (getResources().getBoolean(R.bool.landscape_only)) {
              setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
          } else if (getResources().getBoolean(R.bool.portrait_only)) {
              setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
          }
          VideoSplashScreen.showWithDuration(this, R.style.AppTheme, R.raw.splash_video);
          // Check intent immediately
          processNewIntent(getIntent());
      }
     /**
      * Process intent and convert geofence notification to deep link URL
      */
     private void processNewIntent(Intent intent) {
         if (intent == null) {
             return;
         }
         handleGeofenceNotificationIntent(intent);
     }
     @Override
     public void onNewIntent(Intent intent) {
         super.onNewIntent(intent);
         // Stored first, so getIntent() returns the newest intent even when it carries no url.
         setIntent(intent);
         processNewIntent(intent);
     }
     /**
      * Handle geofence notification intent - convert to deep link URL
      */
     private void handleGeofenceNotificationIntent(Intent intent) {
         if (intent == null) {
             return;
         }
         // Check if this intent has a URL extra (from geofence notification)
         String url = intent.getStringExtra("url");
         if (url != null && !url.isEmpty()) {
             // Parse the original URL
             Uri originalUri = Uri.parse(url);
             // Create a new Uri with the geofence notification parameter
             Uri.Builder uriBuilder = originalUri.buildUpon();
             uriBuilder.appendQueryParameter("isGeofenceNotification", "true");
             Uri deepLinkUri = uriBuilder.build();
             // Create a new intent with the deep link URL
             Intent deepLinkIntent = new Intent(Intent.ACTION_VIEW, deepLinkUri);
             // This intent is only stored with setIntent and never started, so these flags have no
             // effect here.
             deepLinkIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
             // Set the deep link intent as the current intent for Linking
             setIntent(deepLinkIntent);
         }
     }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    // Key events go to KeyEventModule before default handling. The returned value is still the
    // framework's.
    KeyEventModule.getInstance().onKeyDownEvent(keyCode, event);
    return super.onKeyDown(keyCode, event);
  }

  @Override
  public boolean onKeyUp(int keyCode, KeyEvent event) {
    KeyEventModule.getInstance().onKeyUpEvent(keyCode, event);
    return super.onKeyUp(keyCode, event);
  }

  @Override
  public boolean onKeyMultiple(int keyCode, int repeatCount, KeyEvent event) {
    KeyEventModule.getInstance().onKeyMultipleEvent(keyCode, repeatCount, event);
    return super.onKeyMultiple(keyCode, repeatCount, event);
  }
      /**
        * Returns the instance of the {@link ReactActivityDelegate}.
        */
   
     @Override
     protected ReactActivityDelegate createReactActivityDelegate() {
         return new DefaultReactActivityDelegate(
             this,
             getMainComponentName(),
             // If you opted-in for the New Architecture, we enable the Fabric Renderer.
             DefaultNewArchitectureEntryPoint.getFabricEnabled(), // fabricEnabled
             // If you opted-in for the New Architecture, we enable Concurrent React.
             DefaultNewArchitectureEntryPoint.getConcurrentReactEnabled() // concurrentRootEnabled
         );
     }
 }
