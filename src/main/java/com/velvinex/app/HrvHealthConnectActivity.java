/*
 * Reads the newest heart rate variability RMSSD record from Health Connect when the user asks,
 * then uploads it once with a token taken from the launching link. onCreate checks the link and
 * adds a button. The button either reads at once or first asks for the read permission, and a
 * grant leads to the same read. ReadCallback receives the result on the main thread, asks for
 * confirmation and calls saveRecord. saveRecord posts on a background thread and reports back on
 * the UI thread, and onDestroy stops that thread and drops the token.
 */
package com.velvinex.app;

import app.healthconnect.ReadRecordsBuilders;
import app.healthconnect.TimeRangeFilters;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.health.connect.HealthConnectManager;
import android.health.connect.ReadRecordsRequestUsingFilters;
import android.health.connect.datatypes.HeartRateVariabilityRmssdRecord;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.Instant;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public class HrvHealthConnectActivity extends Activity {
  /**
   * Request code compared in onRequestPermissionsResult to recognise this screen's own request.
   */
  private static final int PERMISSION_REQUEST = 72;
  private static final String API_URL = "https://workouts.example/api/hrv/health-connect/importar";
  private static final String READ_HRV = "android.permission.health.READ_HEART_RATE_VARIABILITY";
  /**
   * One background thread keeps the upload off the UI thread; it is shut down in onDestroy.
   */
  private final ExecutorService executor = Executors.newSingleThreadExecutor();
  /**
   * Sent as the upload's request header; cleared after a successful save or on destroy.
   */
  private String accessToken;
  TextView statusView;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    LinearLayout layout = new LinearLayout(this);
    layout.setOrientation(LinearLayout.VERTICAL);
    layout.setPadding(32, 40, 32, 32);
    statusView = new TextView(this);
    statusView.setTextSize(18);
    layout.addView(statusView);
    setContentView(layout);
    Uri data = getIntent().getData();
    accessToken = data == null ? null : data.getQueryParameter("token");
    // The platform Health Connect read API is available only from Android 14 (API 34), so older
    // devices get a message and no button.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
      statusView.setText("Este puente requiere Android 14 o posterior. Puedes usar una banda RR desde Chrome.");
      return;
    }
    // The link must have the expected scheme and host and carry a token of at most 100 characters;
    // otherwise no read is offered.
    if (data == null || !"fitnesshrv".equals(data.getScheme()) || !"importar".equals(data.getHost())
      || accessToken == null || accessToken.length() > 100) {
      statusView.setText("Abre la importación desde Fitness Manager.");
      return;
    }
    statusView.setText("HRV experimental. Lee el último RMSSD de Health Connect (hasta 30 días). Su calidad depende del proveedor. No es diagnóstico ni cambia tu plan. El registro se guardará en la cuenta que solicitó este permiso.");
    Button readButton = new Button(this);
    readButton.setText("Permitir lectura puntual");
    layout.addView(readButton);
    readButton.setOnClickListener(view -> {
      // Disabled on the first tap so a second tap cannot start another read or permission request;
      // this class never enables it again.
      readButton.setEnabled(false);
      if (checkSelfPermission(READ_HRV) == PackageManager.PERMISSION_GRANTED) {
        readLastRmssd();
      } else {
        requestPermissions(new String[] { READ_HRV }, PERMISSION_REQUEST);
      }
    });
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    // Only the first result is checked because exactly one permission was requested; an empty
    // array means the request was interrupted.
    if (requestCode != PERMISSION_REQUEST || grantResults.length == 0
      || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
      statusView.setText("Permiso rechazado. No se importaron datos.");
      return;
    }
    readLastRmssd();
  }

  private void readLastRmssd() {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) return;
    HealthConnectManager manager = getSystemService(HealthConnectManager.class);
    if (manager == null) {
      statusView.setText("Health Connect no está disponible.");
      return;
    }
    try {
      // Last 30 days, newest first, one record per page, so the response holds at most the latest
      // RMSSD value.
      ReadRecordsRequestUsingFilters<HeartRateVariabilityRmssdRecord> request =
        ReadRecordsBuilders.newReadRecordsBuilder(HeartRateVariabilityRmssdRecord.class)
          .setTimeRangeFilter(
            TimeRangeFilters.newTimeRangeFilterBuilder()
              .setStartTime(Instant.now().minus(Duration.ofDays(30)))
              .setEndTime(Instant.now())
              .build()
          )
          .setAscending(false)
          .setPageSize(1)
          .build();
      // Delivered on the main executor, so ReadCallback may update views directly.
      manager.readRecords(request, getMainExecutor(), new ReadCallback(this));
    } catch (Exception error) {
      statusView.setText("No se pudo leer Health Connect. Verifica permisos.");
    }
  }

  final void saveRecord(HeartRateVariabilityRmssdRecord record) {
    statusView.setText("Guardando medición…");
    executor.execute(() -> {
      boolean ok = false;
      HttpURLConnection connection = null;
      try {
        // Body carries record id, source package, measurement time as ISO-8601 text and RMSSD in
        // milliseconds.
        JSONObject body = new JSONObject()
          .put("recordId", record.getMetadata().getId())
          .put("origen", record.getMetadata().getDataOrigin().getPackageName())
          .put("medidaEn", record.getTime().toString())
          .put("rmssdMs", record.getHeartRateVariabilityMillis());
        connection = (HttpURLConnection) new URL(API_URL).openConnection();
        // Redirects are not followed, so a 3xx reply ends the request and counts as failure below.
        connection.setInstanceFollowRedirects(false);
        connection.setRequestMethod("POST");
        connection.setConnectTimeout(15_000);
        connection.setReadTimeout(20_000);
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/json");
        connection.setRequestProperty("X-Hrv-Token", accessToken);
        try (OutputStream output = connection.getOutputStream()) {
          output.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        // Any 2xx status counts as success: 201 / 100 = 2 passes, while 302 / 100 = 3 fails.
        ok = connection.getResponseCode() / 100 == 2;
      } catch (Exception ignored) {
      } finally {
        if (connection != null) connection.disconnect();
      }
      // An exception above leaves ok false; the copy exists because the lambda can only capture an
      // effectively final value.
      boolean finalOk = ok;
      runOnUiThread(() -> {
        // The upload may finish after the user left, so views are not touched once the activity is
        // going away.
        if (isFinishing() || isDestroyed()) return;
        if (finalOk) {
          accessToken = null;
          statusView.setText("Medición guardada. Puedes regresar a Fitness Manager.");
          Button open = new Button(this);
          open.setText("Volver a Fitness Manager");
          ((LinearLayout) statusView.getParent()).addView(open);
          open.setOnClickListener(view -> {
            // setPackage keeps this view intent inside this app; the screen closes right after.
            startActivity(new Intent(
              Intent.ACTION_VIEW,
              Uri.parse("https://workouts.example/?view=more&hrv=importado")
            ).setPackage(getPackageName()));
            finish();
          });
        } else {
          statusView.setText("No se pudo guardar. El permiso puede haber vencido o sido usado. Inicia otra importación desde la app.");
        }
      });
    });
  }

  @Override
  protected void onDestroy() {
    // Queued uploads never start, and a running one is interrupted; its UI callback then returns
    // early because isDestroyed is true.
    executor.shutdownNow();
    accessToken = null;
    super.onDestroy();
  }
}
