/*
 * Exposes the React Native method requestNotification, which schedules a notification tied to a
 * location. It reads the JS map and stores the notification text as JSON in the
 * "LocationNotifications" preferences, keyed by locationId. It then registers a dwell-only
 * geofence with that same id, whose broadcast goes to GeofenceBroadcastReceiver. The promise
 * settles later, in the addGeofences listeners, not when the method returns. Exceptions thrown
 * while reading the map reject it at once.
 */
package io.solbedor.development;

import android.Manifest;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.content.ContextCompat;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofenceStatusCodes;
import com.google.android.gms.location.GeofencingClient;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationServices;

import org.json.JSONObject;

public class LocationNotificationSchedulerModule extends ReactContextBaseJavaModule {
    private static final String TAG = "LocationNotificationScheduler";
    private static final String CHANNEL_ID = "location_notifications_channel";
    private final ReactApplicationContext reactContext;
    /**
     * Created once in the constructor and reused by every requestNotification call.
     */
    private GeofencingClient geofencingClient;

    public LocationNotificationSchedulerModule(ReactApplicationContext reactContext) {
        super(reactContext);
        this.reactContext = reactContext;
        this.geofencingClient = LocationServices.getGeofencingClient(reactContext);
        // Runs at construction, so the channel exists before any geofence can fire. Re-creating an
        // existing channel id does not change its importance, so whichever of this call and the
        // receiver's runs first sets it.
        createNotificationChannel();
    }

    @Override
    public String getName() {
        return "LocationNotificationScheduler";
    }

    private void createNotificationChannel() {
        NotificationChannel channel = new NotificationChannel(
            CHANNEL_ID,
            "Location notifications",
            NotificationManager.IMPORTANCE_DEFAULT
        );
        channel.setDescription("Notifications on location change");
        NotificationManager notificationManager = 
            reactContext.getSystemService(NotificationManager.class);
        if (notificationManager != null) {
            notificationManager.createNotificationChannel(channel);
        }
    }

    /**
     * All values arrive from JavaScript. latitude, longitude and radius feed the circular region,
     * and radius is in meters, narrowed to float.
     */
    @ReactMethod
    public void requestNotification(ReadableMap notificationData, Promise promise) {
        try {
            String notificationId = notificationData.getString("notificationId");
            String locationId = notificationData.getString("locationId");
            double radius = notificationData.getDouble("radius");
            double latitude = notificationData.getDouble("latitude");
            double longitude = notificationData.getDouble("longitude");
            String title = notificationData.getString("title");
            String subtitle = notificationData.getString("subtitle");
            String body = notificationData.getString("body");
            String url = notificationData.getString("url");

            // subtitle is deliberately not required. A null value is stored as "" below, which the
            // receiver treats as no subtitle.
            if (notificationId == null || locationId == null || title == null || body == null || url == null) {
                promise.reject("INVALID_PARAMS", "Missing required parameters");
                return;
            }

            // Store notification data in SharedPreferences for retrieval when geofence is triggered
            SharedPreferences prefs = reactContext.getSharedPreferences("LocationNotifications", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            JSONObject notificationDataJson = new JSONObject();
            try {
                notificationDataJson.put("notificationId", notificationId);
                notificationDataJson.put("locationId", locationId);
                notificationDataJson.put("title", title);
                notificationDataJson.put("subtitle", subtitle != null ? subtitle : "");
                notificationDataJson.put("body", body);
                notificationDataJson.put("url", url);
                // The key is locationId, not notificationId, so a later request for the same
                // location overwrites the stored text that the receiver will show.
                editor.putString(locationId, notificationDataJson.toString());
                // apply writes to disk asynchronously, but the value is visible to later reads in
                // this process right away.
                editor.apply();
            } catch (Exception e) {
                // Continue even if storage fails
            }

            // Create geofence
            Geofence geofence = new Geofence.Builder()
                .setRequestId(locationId)
                .setCircularRegion(latitude, longitude, (float) radius)
                .setExpirationDuration(Geofence.NEVER_EXPIRE)
                .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_DWELL)  // Only fire after dwelling for 30 seconds
                .setLoiteringDelay(30000)  // 30 seconds delay before DWELL event
                .build();

            // Each call registers exactly one geofence. Its request id locationId is what the
            // receiver later gets back from getRequestId.
            GeofencingRequest geofencingRequest = new GeofencingRequest.Builder()
                .addGeofence(geofence)
                .build();

            // Create pending intent for geofence transition
            Intent intent = new Intent(reactContext, GeofenceBroadcastReceiver.class);
            intent.setAction("com.google.android.gms.location.GeofenceTransition");
            
            // FLAG_MUTABLE on Android 12+ (API 31+); below, a PendingIntent is mutable by default
            int pendingIntentFlags = PendingIntent.FLAG_UPDATE_CURRENT;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                pendingIntentFlags |= PendingIntent.FLAG_MUTABLE;
            }
            
            // All requests share this single PendingIntent, because the request code 12345 and the
            // intent are fixed. The receiver tells geofences apart by request id. The intent must
            // be mutable so location services can attach the event extras.
            PendingIntent geofencePendingIntent = PendingIntent.getBroadcast(
                reactContext, 12345, intent, pendingIntentFlags
            );

            // Add geofence
            geofencingClient.addGeofences(geofencingRequest, geofencePendingIntent)
                .addOnSuccessListener(aVoid -> {
                    // Resolves only after location services have accepted the geofence. Storage
                    // failures earlier do not prevent resolving.
                    promise.resolve(true);
                })
                .addOnFailureListener(e -> {
                    // Handle specific geofence errors
                    if (e instanceof ApiException) {
                        ApiException apiException = (ApiException) e;
                        int statusCode = apiException.getStatusCode();
                        
                        // GEOFENCE_INSUFFICIENT_LOCATION_PERMISSION (1004)
                        if (statusCode == GeofenceStatusCodes.GEOFENCE_INSUFFICIENT_LOCATION_PERMISSION) {
                            // Report which location permissions are granted
                            boolean hasFineLocation = ContextCompat.checkSelfPermission(
                                reactContext,
                                Manifest.permission.ACCESS_FINE_LOCATION
                            ) == PackageManager.PERMISSION_GRANTED;
                            
                            boolean hasCoarseLocation = ContextCompat.checkSelfPermission(
                                reactContext,
                                Manifest.permission.ACCESS_COARSE_LOCATION
                            ) == PackageManager.PERMISSION_GRANTED;
                            
                            // Before API 29 background access came with the foreground location
                            // permission, so it is reported as true there.
                            boolean hasBackgroundLocation = true;
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                                hasBackgroundLocation = ContextCompat.checkSelfPermission(
                                    reactContext,
                                    Manifest.permission.ACCESS_BACKGROUND_LOCATION
                                ) == PackageManager.PERMISSION_GRANTED;
                            }
                            
                            // Example: "... FINE: true, COARSE: true, BACKGROUND: false", which
                            // lets JS see which grant is missing.
                            String errorMessage = "GEOFENCE_INSUFFICIENT_LOCATION_PERMISSION: The app does not have sufficient location permission. " +
                                "FINE: " + hasFineLocation + ", COARSE: " + hasCoarseLocation + ", BACKGROUND: " + hasBackgroundLocation;
                            
                            promise.reject("INSUFFICIENT_PERMISSIONS", errorMessage);
                        } else {
                            // Any other status code is passed on with the exception attached as
                            // the cause.
                            promise.reject("GEOFENCE_ERROR", "Failed to add geofence: " + e.getMessage(), e);
                        }
                    } else {
                        promise.reject("GEOFENCE_ERROR", "Failed to add geofence: " + e.getMessage(), e);
                    }
                });

        } catch (Exception e) {
            // A missing or wrongly typed key in the map throws while reading it, so the promise is
            // rejected before anything is stored or registered.
            promise.reject("ERROR", "Error processing notification request: " + e.getMessage(), e);
        }
    }

}
