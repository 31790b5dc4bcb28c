/*
 * Geofences and their PendingIntents live in static maps that the whole run shares: addGeofences
 * fills them, dwell reads them, and the Robolectric resetter empties them between tests.
 */
package io.solbedor.development;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.api.internal.ApiKey;
import com.google.android.gms.common.internal.safeparcel.SafeParcelable;
import com.google.android.gms.common.internal.safeparcel.SafeParcelableSerializer;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingClient;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

/**
 * Stand-in for Google Play services location, a host program on the device that this JVM lacks.
 * Robolectric hands out its GeofencingClient in place of LocationServices.getGeofencingClient: the
 * client keeps the geofences and the PendingIntent that it is given and, told that the device
 * dwells at a point, sends the PendingIntent of each geofence around it with the extras that
 * GeofencingEvent.fromIntent reads.
 */
@Implements(LocationServices.class)
public class PlayServicesLocation {
  private static final Map<String, Geofence> geofences = new LinkedHashMap<>();
  private static final Map<String, PendingIntent> pendingIntents = new LinkedHashMap<>();
  private static int failureStatusCode;

  private static final GeofencingClient CLIENT = new GeofencingClient() {
    @Override
    public Task<Void> addGeofences(GeofencingRequest request, PendingIntent pendingIntent) {
      if (failureStatusCode != 0) {
        return Tasks.forException(new ApiException(new Status(failureStatusCode)));
      }
      for (Geofence geofence : request.getGeofences()) {
        geofences.put(geofence.getRequestId(), geofence);
        pendingIntents.put(geofence.getRequestId(), pendingIntent);
      }
      return Tasks.forResult(null);
    }

    @Override
    public Task<Void> removeGeofences(PendingIntent pendingIntent) {
      throw new UnsupportedOperationException("not used by the app");
    }

    @Override
    public Task<Void> removeGeofences(List<String> requestIds) {
      throw new UnsupportedOperationException("not used by the app");
    }

    @Override
    public ApiKey<com.google.android.gms.common.api.Api.ApiOptions.NoOptions> getApiKey() {
      throw new UnsupportedOperationException("not used by the app");
    }
  };

  @Implementation
  protected static GeofencingClient getGeofencingClient(Context context) {
    return CLIENT;
  }

  /** Adds fail from now on with this status code, as Play services reports it; 0 lets them pass. */
  public static void failWith(int statusCode) {
    failureStatusCode = statusCode;
  }

  /** The device has dwelt at this point: each kept geofence around it reports DWELL. */
  public static void dwell(Context context, double latitude, double longitude) throws PendingIntent.CanceledException {
    Location location = new Location("fused");
    location.setLatitude(latitude);
    location.setLongitude(longitude);
    // Every kept geofence within its radius reports DWELL at once, whatever transition types,
    // loitering delay or expiration it was built with; real Play services sends only the
    // transitions that a geofence asked for, and DWELL only after its loitering delay.
    for (Geofence geofence : geofences.values()) {
      float[] distance = new float[1];
      Location.distanceBetween(latitude, longitude, geofence.getLatitude(), geofence.getLongitude(), distance);
      if (distance[0] > geofence.getRadius()) {
        continue;
      }
      ArrayList<byte[]> geofenceList = new ArrayList<>();
      geofenceList.add(SafeParcelableSerializer.serializeToBytes((SafeParcelable) geofence));
      Intent event = new Intent()
          .putExtra("com.google.android.location.intent.extra.transition", Geofence.GEOFENCE_TRANSITION_DWELL)
          .putExtra("com.google.android.location.intent.extra.geofence_list", geofenceList)
          .putExtra("com.google.android.location.intent.extra.triggering_location", location);
      pendingIntents.get(geofence.getRequestId()).send(context, 0, event);
    }
  }

  @Resetter
  public static void reset() {
    geofences.clear();
    pendingIntents.clear();
    failureStatusCode = 0;
  }
}
