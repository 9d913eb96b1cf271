package com.velvinex.app;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.Manifest.permission.POST_NOTIFICATIONS;
import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;

import java.time.Duration;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLocationManager;

import standin.WebServer;

@RunWith(RobolectricTestRunner.class)
public class GpsTrackingTest {
  /**
   * The bridge accepts this baseUrl's scheme and host with no port or user info; the refusal test
   * changes each of these in turn.
   */
  private static final String LINK = "fitnessgps://tracking?sessionId=s1&token=t1&baseUrl=https://workouts.example";
  /**
   * The bridge opens this page after a tracking link whether permission was given or refused.
   */
  private static final String WORKOUT = "https://workouts.example/?view=workout&tracking=1";
  private final Application app = RuntimeEnvironment.getApplication();
  private final LocationManager locations = app.getSystemService(LocationManager.class);
  private WebServer server;

  @Before
  public void startServer() throws Exception {
    server = WebServer.start();
    server.openGpsSession("s1", "t1");
  }

  @After
  public void stopServer() {
    server.stop();
  }

  private Activity open(String link) throws Exception {
    return Start.open(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
  }

  /**
   * Location permission must be granted first, because without it the bridge asks for permission
   * instead of starting the service. The recorded start intent is then run on a real service
   * instance as startId 1.
   */
  private ServiceController<LocationTrackingService> track() throws Exception {
    shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION);
    open(LINK);
    return Robolectric.buildService(LocationTrackingService.class, shadowOf(app).getNextStartedService())
      .create().startCommand(0, 1);
  }

  /**
   * All fixes share longitude, altitude and speed. Wall time is a fixed epoch base plus seconds,
   * so seconds 20 gives base plus 20000 ms and an elapsed realtime of 20e9 ns.
   */
  private void fix(double latitude, float accuracy, long seconds) {
    Location location = new Location(LocationManager.GPS_PROVIDER);
    location.setLatitude(latitude);
    location.setLongitude(-3.7038);
    location.setAltitude(655.5);
    location.setSpeed(3.25f);
    location.setAccuracy(accuracy);
    location.setTime(1_780_000_000_000L + seconds * 1000);
    location.setElapsedRealtimeNanos(Duration.ofSeconds(seconds).toNanos());
    shadowOf(locations).simulateLocation(location);
    shadowOf(Looper.getMainLooper()).idle();
  }

  private List<JSONObject> points(int count) throws Exception {
    // Polls up to 100 times at 100 ms, about ten seconds. It returns the list even when fewer than
    // count points arrived, so callers still assert the size.
    for (int i = 0; i < 100 && server.points("s1").size() < count; i++) Thread.sleep(100);
    return server.points("s1");
  }

  private void assertStopped() {
    assertTrue(shadowOf(locations).getRequestLocationUpdateListeners().isEmpty());
    // A stopped service must have removed every location listener and cleared all gpsSession
    // preferences.
    assertTrue(app.getSharedPreferences("gpsSession", Context.MODE_PRIVATE).getAll().isEmpty());
  }

  @Test
  public void linkAsksForPermissionThenStartsTrackingAndReturnsToWorkout() throws Exception {
    Activity bridge = open(LINK);
    String[] asked = shadowOf(bridge).getLastRequestedPermission().requestedPermissions;
    assertArrayEquals(new String[] {ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION, POST_NOTIFICATIONS}, asked);
    assertNull(shadowOf(app).getNextStartedService());

    shadowOf(app).grantPermissions(asked);
    // All three results are 0, which is PERMISSION_GRANTED.
    bridge.onRequestPermissionsResult(41, asked, new int[] {0, 0, 0});
    Intent service = shadowOf(app).getNextStartedService();
    assertEquals(LocationTrackingService.class.getName(), service.getComponent().getClassName());
    assertEquals("s1", service.getStringExtra("sessionId"));
    assertEquals("t1", service.getStringExtra("token"));
    assertEquals("https://workouts.example", service.getStringExtra("baseUrl"));
    assertEquals(WORKOUT, shadowOf(app).getNextStartedActivity().getDataString());
  }

  @Test
  public void refusedPermissionOrBaseUrlOtherThanTheAppOriginStartsNothing() throws Exception {
    open(LINK).onRequestPermissionsResult(41, new String[] {ACCESS_FINE_LOCATION}, new int[] {PERMISSION_DENIED});
    assertNull(shadowOf(app).getNextStartedService());
    assertEquals(WORKOUT, shadowOf(app).getNextStartedActivity().getDataString());

    shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION);
    // Each base differs from the accepted origin in one part only: scheme, host, port or user
    // info.
    for (String base : new String[] {"http://workouts.example", "https://evil.example", "https://workouts.example:8443", "https://u@workouts.example"}) {
      open("fitnessgps://tracking?sessionId=s1&token=t1&baseUrl=" + Uri.encode(base));
      assertNull(base, shadowOf(app).getNextStartedService());
    }
  }

  @Test
  public void serviceShowsOngoingNotificationAndPostsAccurateFixes() throws Exception {
    LocationTrackingService service = track().get();
    Notification notification = shadowOf(service).getLastForegroundNotification();
    assertEquals("Fitness Manager · GPS activo", notification.extras.getString(Notification.EXTRA_TITLE));
    assertEquals("fitness_gps", notification.getChannelId());
    assertEquals("Detener", notification.actions[0].title);
    assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);

    // Accuracies are 8, 150 and 12 m and only two points are expected. So the 150 m fix is dropped
    // and the 40.4368 fix becomes the second point.
    fix(40.4168, 8f, 0);
    fix(40.4268, 150f, 10);
    fix(40.4368, 12f, 20);
    List<JSONObject> points = points(2);
    assertEquals(2, points.size());
    // The 8f accuracy must serialise as 8, frecuenciaCardiaca as JSON null, and the time as the
    // fix's wall time in UTC with milliseconds.
    assertEquals("{\"latitud\":40.4168,\"longitud\":-3.7038,\"altitudMetros\":655.5,\"precisionMetros\":8,"
      + "\"velocidadMetrosSegundo\":3.25,\"frecuenciaCardiaca\":null,\"registradoEn\":\"2026-05-28T20:26:40.000Z\"}",
      points.get(0).toString());
    assertEquals(40.4368, points.get(1).getDouble("latitud"), 1e-9);
  }

  @Test
  public void restartedWithNoIntentResumesTheSavedSession() throws Exception {
    // Removing the first instance's updates leaves no listener. The one point must then come from
    // a second instance started with a null intent, as on a sticky restart, which has to resume s1
    // from saved state.
    locations.removeUpdates(track().get());
    Robolectric.buildService(LocationTrackingService.class).create().get().onStartCommand(null, 0, 2);
    fix(40.4168, 8f, 0);
    assertEquals(1, points(1).size());
  }

  @Test
  public void withoutLocationPermissionTheServiceStopsItself() {
    // No permission is granted here, so the first start must end in stopSelf.
    assertTrue(shadowOf(Robolectric.buildService(LocationTrackingService.class).create().startCommand(0, 1).get())
      .isStoppedBySelf());
  }

  /**
   * Makes a request for an absent provider throw, as the platform LocationManager does, so the
   * service has to pick a provider that exists.
   */
  @Implements(LocationManager.class)
  public static class ShadowDeviceProviders extends ShadowLocationManager {
    @Implementation
    protected void requestLocationUpdates(String provider, long time, float distance, LocationListener listener) {
      if (!getAllProviders().contains(provider)) throw new IllegalArgumentException(provider);
      super.requestLocationUpdates(provider, time, distance, listener);
    }
  }

  @Test
  @Config(shadows = ShadowDeviceProviders.class)
  public void withoutGpsTheNetworkTracksAndWithNoProviderTheServiceStops() throws Exception {
    shadowOf(locations).removeProvider(LocationManager.GPS_PROVIDER);
    track();
    assertEquals(1, shadowOf(locations).getLocationUpdateListeners(LocationManager.NETWORK_PROVIDER).size());
    shadowOf(locations).removeProvider(LocationManager.NETWORK_PROVIDER);
    // A second track() with neither provider present must end with the service stopping itself.
    assertTrue(shadowOf(track().get()).isStoppedBySelf());
  }

  @Test
  public void stopLinkAndNotificationActionStopTracking() throws Exception {
    ServiceController<LocationTrackingService> byLink = track();
    open("fitnessgps://tracking/stop");
    assertEquals(LocationTrackingService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    // destroy is called explicitly so the cleanup checked by assertStopped runs.
    byLink.destroy();
    assertStopped();

    ServiceController<LocationTrackingService> byAction = track();
    Notification.Action stop = shadowOf(byAction.get()).getLastForegroundNotification().actions[0];
    // Replays the PendingIntent's saved intent as start command 2, standing in for a tap on the
    // notification's first action.
    byAction.withIntent(shadowOf(stop.actionIntent).getSavedIntent()).startCommand(0, 2);
    assertTrue(shadowOf(byAction.get()).isStoppedBySelf());
    byAction.destroy();
    assertStopped();
  }
}
