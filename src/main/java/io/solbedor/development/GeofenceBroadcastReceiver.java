/*
 * Turns geofence dwell broadcasts into tappable notifications. onReceive unpacks the
 * location-services event and looks up each triggering geofence's request id in the
 * "LocationNotifications" preferences, which LocationNotificationSchedulerModule fills under the
 * same id. It parses the stored JSON and hands the fields to sendNotification. That method checks
 * permission, ensures the channel through createNotificationChannel, and posts a notification
 * whose tap opens MainActivity with the stored url as an extra. goAsync keeps the broadcast open
 * until the finally block calls finish.
 */
package io.solbedor.development;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;

import io.sentry.android.core.SentryLogcatAdapter;

import java.util.List;

import org.json.JSONObject;

public class GeofenceBroadcastReceiver extends BroadcastReceiver {
    private static final String TAG = "GeofenceBroadcastReceiver";
    /**
     * Must equal the channel id used by LocationNotificationSchedulerModule, so notifications
     * posted here land on the channel either class may have created.
     */
    private static final String CHANNEL_ID = "location_notifications_channel";
    
    @Override
    public void onReceive(Context context, Intent intent) {
        // Keep the broadcast alive until processing has finished
        final PendingResult pendingResult = goAsync();
        
        try {
            // Check if intent is null or invalid
            if (intent == null) {
                return;
            }
            
            GeofencingEvent geofencingEvent = GeofencingEvent.fromIntent(intent);
            
            // Handle null geofencingEvent
            if (geofencingEvent == null) {
                return;
            }
            
            if (geofencingEvent.hasError()) {
                // An event carrying an error code has no usable transition or geofence list, so
                // nothing is shown and control goes straight to the finally block.
                return;
            }
        
            // Only DWELL transitions are handled
            int geofenceTransition = geofencingEvent.getGeofenceTransition();
            
            // The scheduler registers geofences with the DWELL transition type only, so any other
            // transition value skips all work here.
            if (geofenceTransition == Geofence.GEOFENCE_TRANSITION_DWELL) {
                List<Geofence> triggeringGeofences = geofencingEvent.getTriggeringGeofences();
                
                // Handle null or empty triggeringGeofences
                if (triggeringGeofences == null || triggeringGeofences.isEmpty()) {
                    return;
                }
                
                // Several geofences can dwell at once, and each one yields its own notification. A
                // failure for one geofence is caught per iteration and does not stop the others.
                for (Geofence geofence : triggeringGeofences) {
                    String requestId = geofence.getRequestId();
                    // Handle null requestId
                    if (requestId == null || requestId.isEmpty()) {
                        continue;
                    }
                    
                    // Get notification data from SharedPreferences
                    SharedPreferences prefs = context.getSharedPreferences("LocationNotifications", Context.MODE_PRIVATE);
                    // The request id is the locationId the scheduler used as the preferences key.
                    // A null result means nothing was stored for that geofence, for example when
                    // the scheduler's storage step failed.
                    String notificationDataJson = prefs.getString(requestId, null);
                    
                    // Handle missing notification data
                    if (notificationDataJson == null) {
                        continue;
                    }
                    
                    try {
                        // getString throws JSONException when a required key is missing, which
                        // lands in the catch below and skips only this geofence. subtitle is
                        // optional and defaults to "". The stored locationId field is not read.
                        JSONObject notificationData = new JSONObject(notificationDataJson);
                        String notificationId = notificationData.getString("notificationId");
                        String title = notificationData.getString("title");
                        String subtitle = notificationData.optString("subtitle", "");
                        String body = notificationData.getString("body");
                        String url = notificationData.getString("url");
                        
                        sendNotification(context, notificationId, title, subtitle, body, url);
                    } catch (Exception e) {
                        // Handle invalid JSON or missing fields
                        continue;
                    }
                }
            }
        } catch (Exception e) {
            // Only exceptions outside the per-geofence try reach this point, for example one
            // thrown by GeofencingEvent.fromIntent.
            SentryLogcatAdapter.e(TAG, "Unexpected error in onReceive", e);
            e.printStackTrace();
        } finally {
            // Notify completion for goAsync() exactly once, on every path
            if (pendingResult != null) {
                pendingResult.finish();
            }
        }
    }
    
    /**
     * Returns without posting on any failure. The steps run in order: permission, channel, launch
     * intent, build, post.
     */
    private void sendNotification(Context context, String notificationId, String title, String subtitle, String body, String url) {
        try {
            // Check if notification permission is granted
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                // Below API 33 there is no runtime notification permission, so the check is
                // skipped there.
                if (context.getPackageManager().checkPermission(
                    android.Manifest.permission.POST_NOTIFICATIONS, context.getPackageName()) 
                    != PackageManager.PERMISSION_GRANTED) {
                    // Notification permission not granted, don't show notification
                    return;
                }
            }
            
            createNotificationChannel(context);
            
            // Create intent to open app with URL - app will be launched if not running
            Intent intent = new Intent(context, MainActivity.class);
            intent.putExtra("url", url);
            // NEW_TASK is needed because the activity is started from a notification rather than
            // from an activity context. CLEAR_TASK makes MainActivity start fresh, so its onCreate
            // reads the url extra from getIntent.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            // Using notificationId.hashCode() as the request code gives each notificationId its
            // own PendingIntent. FLAG_UPDATE_CURRENT swaps in the newest url when the same id
            // fires again.
            PendingIntent pendingIntent = PendingIntent.getActivity(
                context, notificationId.hashCode(), intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
            );
            
            NotificationManager notificationManager = 
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            
            if (notificationManager == null) {
                // NotificationManager is not available
                return;
            }
            
            // BigTextStyle lets a long body expand beyond one line, and setAutoCancel removes the
            // notification once it is tapped.
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.mipmap.ic_notification)
                .setContentTitle(title)
                .setContentText(body)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(body))
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true);
            
            // Only add subtitle if it's not empty
            if (subtitle != null && !subtitle.isEmpty()) {
                builder.setSubText(subtitle);
            }
            
            Notification notification = builder.build();
            
            // The same hash serves as the notification id, so a second dwell for the same
            // notificationId replaces the visible notification instead of adding another.
            notificationManager.notify(notificationId.hashCode(), notification);
        } catch (Exception e) {
            // Failures while creating the notification are ignored and the notification is skipped
        }
    }
    
    private void createNotificationChannel(Context context) {
        NotificationManager notificationManager = 
            context.getSystemService(NotificationManager.class);
        
        if (notificationManager == null) {
            // NotificationManager is not available
            return;
        }
        
        // Check if channel already exists
        NotificationChannel existingChannel = notificationManager.getNotificationChannel(CHANNEL_ID);
        if (existingChannel != null) {
            // Channel already exists, no need to create it again
            return;
        }
        
        // The scheduler module also creates this channel id, with default importance, when it is
        // constructed. If that ran first, the check above returns early and these settings are not
        // applied.
        NotificationChannel channel = new NotificationChannel(
            CHANNEL_ID,
            "Location notifications",
            NotificationManager.IMPORTANCE_HIGH  // High importance for heads-up notifications
        );
        channel.setDescription("Notifications on location change");
        channel.enableLights(true);
        channel.enableVibration(true);
        channel.setShowBadge(true);
        
        notificationManager.createNotificationChannel(channel);
    }
}
