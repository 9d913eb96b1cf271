/*
 * Foreground service that records location fixes for a workout session and posts each usable fix
 * to the server. A start intent brings session id, token and base URL. These are kept in fields
 * and saved to private preferences, so a restart without that intent can reload them. Each
 * accepted fix becomes a one-point JSON body that a single background thread posts in arrival
 * order. Stopping removes updates, lets queued posts finish and wipes the saved session.
 */
package com.velvinex.app;

import app.healthconnect.NotificationIcons;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import apicompat.NotificationChannelFactory;

public class LocationTrackingService extends Service implements LocationListener {
  private static final String CHANNEL_ID = "fitness_gps";
  private static final String PREFS_NAME = "gpsSession";
  private static final String START_ACTION = "com.velvinex.app.START_TRACKING";
  private static final String STOP_ACTION = "com.velvinex.app.STOP_TRACKING";
  /**
   * A single thread sends posts one at a time, in the order the fixes arrived.
   */
  private final ExecutorService executor = Executors.newSingleThreadExecutor();
  private LocationManager locationManager;
  private String sessionId;
  private String token;
  private String baseUrl;

  @Override public IBinder onBind(Intent intent) { return null; }

  @Override
  public void onCreate() {
    super.onCreate();
    locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
    // The channel must exist before startForeground posts its notification on Android 8.0 and
    // later.
    createChannel();
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // A stop request returns before startForeground, so stopping never posts the tracking
    // notification.
    if (intent != null && STOP_ACTION.equals(intent.getAction())) {
      stopSelf();
      return START_NOT_STICKY;
    }
    if (intent != null && START_ACTION.equals(intent.getAction())) {
      sessionId = intent.getStringExtra("sessionId");
      token = intent.getStringExtra("token");
      baseUrl = intent.getStringExtra("baseUrl");
      // Saved so that a sticky restart, which delivers a null intent, can restore the same
      // session.
      getSharedPreferences(PREFS_NAME, MODE_PRIVATE)
        .edit()
        .putString("sessionId", sessionId)
        .putString("token", token)
        .putString("baseUrl", baseUrl)
        .apply();
    } else {
      // Null intent or another action: use the saved session; with nothing saved the fields stay
      // null and every fix is ignored.
      loadSession();
    }
    Notification notification = buildNotification();
    startForeground(43, notification);
    startLocationUpdates();
    // START_STICKY asks the system to recreate the service after it is killed, which leads to the
    // loadSession branch.
    return START_STICKY;
  }

  @Override
  public void onDestroy() {
    // Updates are removed before the executor shuts down, so no new posts are queued; shutdown
    // still runs the posts already queued.
    if (locationManager != null) locationManager.removeUpdates(this);
    executor.shutdown();
    // Wiping the preferences means a later restart without a start intent finds no session.
    getSharedPreferences(PREFS_NAME, MODE_PRIVATE).edit().clear().apply();
    super.onDestroy();
  }

  @Override
  public void onLocationChanged(Location location) {
    // Drops a fix when session or token is missing, the base URL fails the origin check, or
    // accuracy exceeds 100 m; accuracy 120 is skipped, 35 is posted.
    if (sessionId == null || token == null || !isAppOrigin(baseUrl) || location.getAccuracy() > 100f) {
      return;
    }
    String json = buildPointJson(location);
    executor.execute(() -> postPoints(json));
  }

  @Override public void onProviderEnabled(String provider) {}
  @Override public void onProviderDisabled(String provider) {}

  /**
   * Requires https, the app's host, no explicit port and no user-info; the same host with :8443
   * fails because getPort returns 8443, not -1.
   */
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

  private void loadSession() {
    SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    sessionId = prefs.getString("sessionId", null);
    token = prefs.getString("token", null);
    baseUrl = prefs.getString("baseUrl", null);
  }

  private Notification buildNotification() {
    Intent stopIntent = new Intent(this, LocationTrackingService.class).setAction(STOP_ACTION);
    // Request codes 44 and 45 keep the stop and open PendingIntents distinct; from Android 12 a
    // mutability flag must be given.
    PendingIntent stopPending = PendingIntent.getService(
      this,
      44,
      stopIntent,
      PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
    );
    Intent openIntent = new Intent(
      Intent.ACTION_VIEW,
      Uri.parse("https://workouts.example/?view=workout&tracking=1")
    );
    PendingIntent openPending = PendingIntent.getActivity(
      this,
      45,
      openIntent,
      PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
    );
    // Ongoing, low-priority notification whose Detener action sends STOP_ACTION back to this
    // service.
    return new NotificationCompat.Builder(this, CHANNEL_ID)
      .setSmallIcon(NotificationIcons.smallIconRes)
      .setContentTitle("Fitness Manager · GPS activo")
      .setContentText("Registrando distancia, ritmo y desnivel con la pantalla apagada")
      .setOngoing(true)
      .setContentIntent(openPending)
      .addAction(0, "Detener", stopPending)
      .setCategory(NotificationCompat.CATEGORY_SERVICE)
      .setPriority(NotificationCompat.PRIORITY_LOW)
      .build();
  }

  private void startLocationUpdates() {
    // Without fine location no fix can arrive, so the service stops instead of keeping an idle
    // notification.
    if (checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION) != android.content.pm.PackageManager.PERMISSION_GRANTED) {
      stopSelf();
      return;
    }
    boolean gpsRegistered = false;
    try {
      // GPS reports at most once per 5 s and 5 m; if registration fails, the network provider may
      // still work.
      locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 5000L, 5f, this);
      gpsRegistered = true;
    } catch (Exception ex) {
      // Sin GPS: queda la red.
    }
    try {
      // Both providers report to onLocationChanged, so their fixes interleave; the service stops
      // only when neither registration succeeded.
      locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 10000L, 10f, this);
    } catch (Exception ex) {
      // Permiso revocado o proveedor no disponible.
      if (!gpsRegistered) stopSelf();
    }
  }

  private String buildPointJson(Location location) {
    // A new formatter on each call, because SimpleDateFormat is not thread-safe; UTC with a
    // literal Z gives ISO-8601 text with milliseconds.
    SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
    format.setTimeZone(TimeZone.getTimeZone("UTC"));
    // Missing altitude or speed is written as JSON null rather than 0; heart rate is always null
    // here.
    String altitude = location.hasAltitude() ? String.valueOf(location.getAltitude()) : "null";
    String speed = location.hasSpeed() ? String.valueOf(location.getSpeed()) : "null";
    return "{\"puntos\":[{" +
      "\"latitud\":" + location.getLatitude() +
      ",\"longitud\":" + location.getLongitude() +
      ",\"altitudMetros\":" + altitude +
      ",\"precisionMetros\":" + location.getAccuracy() +
      ",\"velocidadMetrosSegundo\":" + speed +
      ",\"frecuenciaCardiaca\":null" +
      ",\"registradoEn\":\"" + format.format(new Date(location.getTime())) + "\"}]}";
  }

  private void postPoints(String json) {
    HttpURLConnection connection = null;
    try {
      // baseUrl has passed isAppOrigin in onLocationChanged before this post was queued.
      URL url = new URL(baseUrl + "/api/gps/sesiones/" + sessionId + "/puntos/nativo");
      connection = (HttpURLConnection) url.openConnection();
      connection.setRequestMethod("POST");
      connection.setConnectTimeout(15_000);
      connection.setReadTimeout(15_000);
      connection.setDoOutput(true);
      connection.setRequestProperty("Content-Type", "application/json");
      connection.setRequestProperty("X-Tracking-Token", token);
      try (OutputStream output = connection.getOutputStream()) {
        output.write(json.getBytes(StandardCharsets.UTF_8));
      }
      // Reading the response code completes the exchange; its value is not used, and a failed
      // point is not resent.
      connection.getResponseCode();
    } catch (Exception ignored) {
      // La siguiente lectura GPS continuará registrando la sesión.
    } finally {
      if (connection != null) connection.disconnect();
    }
  }

  private void createChannel() {
    // The id must equal the one buildNotification uses; LOW importance matches the builder's
    // PRIORITY_LOW used before Android 8.0.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      NotificationChannel channel = NotificationChannelFactory.newChannel(
        CHANNEL_ID,
        "Seguimiento GPS",
        NotificationManager.IMPORTANCE_LOW
      );
      channel.setDescription("Mantiene el registro de entrenamientos al aire libre");
      getSystemService(NotificationManager.class).createNotificationChannel(channel);
    }
  }
}
