/*
 * A run calls install first, which also clears any error that an earlier failWith set; failWith
 * then changes every later answer until the next install.
 */
package io.solbedor.development;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Stand-in for Google Play services' push registration, whose other side is FCM's servers: it
 * installs a "com.google.android.gms" package and answers the real FirebaseMessaging's token
 * requests on the Messenger that the client binds with c2dm REGISTER. The token is computed from
 * the request's package, sender and app id; a run may ask for an error answer instead. Pushes
 * reach the app as Play services hands them on: a c2dm RECEIVE broadcast.
 */
public final class PlayServicesPush {
  private static final String GMS = "com.google.android.gms";
  private static String error;

  private PlayServicesPush() {}

  public static void install(Application app) {
    error = null;
    PackageInfo gms = new PackageInfo();
    gms.packageName = GMS;
    gms.setLongVersionCode(12451000);
    gms.applicationInfo = new ApplicationInfo();
    gms.applicationInfo.packageName = GMS;
    gms.requestedPermissions = new String[] {"com.google.android.c2dm.permission.SEND"};
    gms.requestedPermissionsFlags = new int[] {PackageInfo.REQUESTED_PERMISSION_GRANTED};
    shadowOf(app.getPackageManager()).installPackage(gms);
    Messenger registration = new Messenger(new Handler(Looper.getMainLooper(), PlayServicesPush::answer));
    shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
        new Intent("com.google.android.c2dm.intent.REGISTER").setPackage(GMS),
        new ComponentName(GMS, GMS + ".PushRegistration"), registration.getBinder());
  }

  /** Token requests are answered with this error from now on, as FCM would send it. */
  public static void failWith(String error) {
    PlayServicesPush.error = error;
  }

  /** A push that FCM's servers sent to the device, handed to the app as Play services does. */
  public static void deliver(Context context, Bundle data) {
    context.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE")
        .addCategory(context.getPackageName()).setPackage(context.getPackageName()).putExtras(data));
  }

  private static boolean answer(Message request) {
    Bundle answer = new Bundle();
    if (request.getData().getBoolean("oneWay")) {
      answer.putBoolean("ack", true);
    } else {
      Bundle data = request.getData().getBundle("data");
      Bundle result = new Bundle();
      if (error != null) {
        result.putString("error", error);
      } else {
        result.putString("registration_id", token(request.getData().getString("pkg"), data.getString("sender"), data.getString("appid")));
      }
      answer.putBundle("data", result);
    }
    Message reply = Message.obtain();
    reply.arg1 = request.arg1;
    reply.setData(answer);
    try {
      request.replyTo.send(reply);
    } catch (RemoteException e) {
      throw new IllegalStateException(e);
    }
    return true;
  }

  /**
   * The token is a SHA-256 digest of package, sender and app id, so the same three inputs always
   * give the same token, unlike FCM, whose servers issue the tokens.
   */
  private static String token(String pkg, String sender, String appId) {
    try {
      byte[] digest = MessageDigest.getInstance("SHA-256").digest((pkg + "|" + sender + "|" + appId).getBytes(StandardCharsets.UTF_8));
      return appId + ":APA91b" + Base64.encodeToString(digest, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
    } catch (NoSuchAlgorithmException e) {
      throw new IllegalStateException(e);
    }
  }
}
