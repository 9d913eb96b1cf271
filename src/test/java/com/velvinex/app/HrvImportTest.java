package com.velvinex.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.health.connect.datatypes.DataOrigin;
import android.health.connect.datatypes.HeartRateVariabilityRmssdRecord;
import android.health.connect.datatypes.Metadata;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.time.Duration;
import java.time.Instant;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowServiceManager;

import standin.ShadowHealthConnectManager;
import standin.WebServer;

@RunWith(RobolectricTestRunner.class)
public class HrvImportTest {
  private static final String READ_HRV = "android.permission.health.READ_HEART_RATE_VARIABILITY";
  /**
   * Tests append the token value; one of 101 characters is refused.
   */
  private static final String LINK = "fitnesshrv://importar?token=";
  private final Application app = RuntimeEnvironment.getApplication();
  private final Instant now = Instant.now();
  private WebServer server;

  @Before
  public void startServer() throws Exception {
    server = WebServer.start();
  }

  @After
  public void stopServer() {
    server.stop();
  }

  /**
   * Every seeded record carries the same origin package, which the dialog shows and the saved
   * import keeps.
   */
  private static HeartRateVariabilityRmssdRecord rmssd(String id, Instant time, double millis) {
    Metadata metadata = new Metadata.Builder().setId(id)
      .setDataOrigin(new DataOrigin.Builder().setPackageName("com.example.watch").build()).build();
    return new HeartRateVariabilityRmssdRecord.Builder(metadata, time, millis).build();
  }

  private static LinearLayout screen(Activity activity) {
    // The content root holds one LinearLayout whose children by index are the status text, the
    // import button and the back button.
    return (LinearLayout) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
  }

  private Activity importFrom(String link, boolean grant) throws Exception {
    Activity activity = Start.open(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
    screen(activity).getChildAt(1).performClick();
    // -1 is PERMISSION_DENIED and 0 PERMISSION_GRANTED; idling then runs whatever the activity
    // posted to the main looper.
    activity.onRequestPermissionsResult(72, new String[] {READ_HRV}, new int[] {grant ? 0 : -1});
    shadowOf(Looper.getMainLooper()).idle();
    return activity;
  }

  private static String status(Activity activity) {
    return ((TextView) screen(activity).getChildAt(0)).getText().toString();
  }

  private void save(Activity activity) throws Exception {
    ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    // Polls while the status still starts with the saving text, idling each round so main-thread
    // updates land, for about ten seconds at most.
    for (int i = 0; i < 100 && status(activity).startsWith("Guardando"); i++) {
      Thread.sleep(100);
      shadowOf(Looper.getMainLooper()).idle();
    }
  }

  @Test
  public void importsTheNewestRmssdOfTheLast30DaysAndReturnsToTheApp() throws Exception {
    // The 40-day-old record falls outside the 30-day window. Of the two inside, the 2-hour-old
    // 48.5 ms reading is newest, so only it is offered and saved.
    ShadowHealthConnectManager.install(rmssd("old", now.minus(Duration.ofDays(40)), 70),
      rmssd("newest", now.minus(Duration.ofHours(2)), 48.5), rmssd("older", now.minus(Duration.ofDays(3)), 52));
    String token = server.issueHrvToken();
    Activity activity = importFrom(LINK + token, true);

    String message = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    assertTrue(message, message.startsWith("48.5 ms\n") && message.contains("Origen: com.example.watch"));
    save(activity);
    assertEquals("[{\"recordId\":\"newest\",\"origen\":\"com.example.watch\",\"medidaEn\":\""
      + now.minus(Duration.ofHours(2)) + "\",\"rmssdMs\":48.5}]", server.hrvImports().toString());
    assertTrue(status(activity).startsWith("Medición guardada"));

    Button back = (Button) screen(activity).getChildAt(2);
    assertEquals("Volver a Fitness Manager", back.getText().toString());
    back.performClick();
    Intent open = shadowOf(app).getNextStartedActivity();
    assertEquals("https://workouts.example/?view=more&hrv=importado", open.getDataString());
    // The back intent must stay inside the app's own package.
    assertEquals(app.getPackageName(), open.getPackage());
  }

  @Test
  public void linkWithoutAValidTokenIsRefused() {
    // A missing token, wrong scheme, wrong host and a 101-character token must each give the same
    // refusal text.
    for (String link : List.of("fitnesshrv://importar", "otro://importar?token=t", "fitnesshrv://otro?token=t",
        "fitnesshrv://importar?token=" + "t".repeat(101))) {
      Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
      assertEquals(link, "Abre la importación desde Fitness Manager.",
        status(Robolectric.buildActivity(HrvHealthConnectActivity.class, intent).setup().get()));
    }
  }

  @Test
  public void refusedPermissionMissingHealthConnectAndNoRecentRecordAreShown() throws Exception {
    assertEquals("Permiso rechazado. No se importaron datos.", status(importFrom(LINK + "t", false)));
    // With the service unavailable the manager is missing; the next install makes it available
    // again.
    ShadowServiceManager.setServiceAvailability(Context.HEALTHCONNECT_SERVICE, false);
    assertEquals("Health Connect no está disponible.", status(importFrom(LINK + "t", true)));
    // 31 days is just outside the window, so nothing is left to import.
    ShadowHealthConnectManager.install(rmssd("old", now.minus(Duration.ofDays(31)), 70));
    assertTrue(status(importFrom(LINK + "t", true)).startsWith("No hay registros RMSSD disponibles."));
  }

  @Test
  public void usedTokenIsNotSavedAndCancelFinishes() throws Exception {
    ShadowHealthConnectManager.install(rmssd("r1", now.minus(Duration.ofDays(1)), 40));
    String token = server.issueHrvToken();
    // The first save uses up the token, so a second save with it must fail. A third import is then
    // cancelled with the negative button, which must finish the activity.
    save(importFrom(LINK + token, true));
    Activity again = importFrom(LINK + token, true);
    save(again);
    assertTrue(status(again).startsWith("No se pudo guardar."));

    Activity cancelled = importFrom(LINK + token, true);
    ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    assertTrue(cancelled.isFinishing());
  }

  @Test
  public void healthConnectRationaleShowsThePrivacyScreen() throws Exception {
    // The platform's permission-usage intent in the health category must resolve to
    // HrvPrivacyActivity in this package.
    Activity privacy = Start.open(new Intent("android.intent.action.VIEW_PERMISSION_USAGE")
      .addCategory("android.intent.category.HEALTH_PERMISSIONS").setPackage(app.getPackageName()));
    assertTrue(privacy instanceof HrvPrivacyActivity);
    TextView text = (TextView) ((ViewGroup) privacy.findViewById(android.R.id.content)).getChildAt(0);
    assertTrue(text.getText().toString().contains("Solo leemos RMSSD cuando lo solicitas y aceptas."));
  }
}
