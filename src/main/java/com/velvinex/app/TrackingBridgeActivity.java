/*
 * Handles an incoming tracking link. A /stop path stops the location service, and any other link
 * starts it with session data from the query string. The base URL must pass the service's origin
 * rule before an intent is built, and missing location permission is requested first. Every path
 * ends by opening the workout view inside this app and finishing.
 */
package com.velvinex.app;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

import java.net.URI;
import java.net.URISyntaxException;

public class TrackingBridgeActivity extends Activity {
  private static final int LOCATION_PERMISSION_REQUEST = 41;
  private Intent serviceIntent;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    Uri uri = getIntent().getData();
    if (uri == null) {
      finish();
      return;
    }
    // Needs no query parameters; the service's onDestroy clears the saved session.
    if ("/stop".equals(uri.getPath())) {
      stopService(new Intent(this, LocationTrackingService.class));
      openWorkoutAndFinish();
      return;
    }
    String baseUrl = uri.getQueryParameter("baseUrl");
    // A missing base URL, an http one or one with a port starts nothing.
    if (!isAppOrigin(baseUrl)) {
      openWorkoutAndFinish();
      return;
    }
    // Kept in a field so the permission callback can start the service later.
    serviceIntent = new Intent(this, LocationTrackingService.class)
      .setAction("com.velvinex.app.START_TRACKING")
      .putExtra("sessionId", uri.getQueryParameter("sessionId"))
      .putExtra("token", uri.getQueryParameter("token"))
      .putExtra("baseUrl", baseUrl);
    // Runtime permissions exist from Android 6.0; notification permission is added from Android 13
    // so the foreground notification can appear.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
      && checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        requestPermissions(new String[] {
          android.Manifest.permission.ACCESS_FINE_LOCATION,
          android.Manifest.permission.ACCESS_COARSE_LOCATION,
          android.Manifest.permission.POST_NOTIFICATIONS
        }, LOCATION_PERMISSION_REQUEST);
      } else {
        requestPermissions(new String[] {
          android.Manifest.permission.ACCESS_FINE_LOCATION,
          android.Manifest.permission.ACCESS_COARSE_LOCATION
        }, LOCATION_PERMISSION_REQUEST);
      }
      return;
    }
    startTracking();
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    // grantResults[0] is fine location, first in both request arrays; the other answers do not
    // change the outcome.
    if (requestCode == LOCATION_PERMISSION_REQUEST
      && grantResults.length > 0
      && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
      startTracking();
    } else {
      openWorkoutAndFinish();
    }
  }

  private void startTracking() {
    // From Android 8.0 the service must be started this way and then call startForeground, which
    // it does in onStartCommand.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      startForegroundService(serviceIntent);
    } else {
      startService(serviceIntent);
    }
    openWorkoutAndFinish();
  }

  private static boolean isAppOrigin(String url) {
    if (url == null) return false;
    try {
      URI parsed = new URI(url);
      return "https".equalsIgnoreCase(parsed.getScheme())
        && "workouts.example".equalsIgnoreCase(parsed.getHost())
        && parsed.getPort() == -1
        && parsed.getUserInfo() == null;
    } catch (URISyntaxException ex) {
      return false;
    }
  }

  /**
   * setPackage keeps the view intent inside this app.
   */
  private void openWorkoutAndFinish() {
    Intent openIntent = new Intent(
      Intent.ACTION_VIEW,
      Uri.parse("https://workouts.example/?view=workout&tracking=1")
    ).setPackage(getPackageName());
    startActivity(openIntent);
    finish();
  }
}
