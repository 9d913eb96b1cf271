/*
 * Receives the Health Connect read result for the HRV screen. An empty result or an error becomes
 * a status message, and a record becomes a confirmation dialog. It holds the activity and calls
 * back into its status view and saveRecord.
 */
package com.velvinex.app;

import android.app.AlertDialog;
import android.health.connect.HealthConnectException;
import android.health.connect.ReadRecordsResponse;
import android.health.connect.datatypes.HeartRateVariabilityRmssdRecord;
import android.os.OutcomeReceiver;

class ReadCallback implements OutcomeReceiver<ReadRecordsResponse<HeartRateVariabilityRmssdRecord>, HealthConnectException> {
  final HrvHealthConnectActivity activity;

  ReadCallback(HrvHealthConnectActivity activity) {
    this.activity = activity;
  }

  @Override public void onResult(ReadRecordsResponse<HeartRateVariabilityRmssdRecord> result) {
    onReadSucceeded(result);
  }

  @Override public void onError(HealthConnectException error) {
    onReadFailed(error);
  }

  public void onReadSucceeded(ReadRecordsResponse<HeartRateVariabilityRmssdRecord> result) {
    // The read can finish after the user has left, so no dialog is shown on a finishing or
    // destroyed activity.
    if (activity.isFinishing() || activity.isDestroyed()) return;
    if (result.getRecords().isEmpty()) {
      activity.statusView.setText("No hay registros RMSSD disponibles. Health Connect no calcula HRV; necesita que una app compatible registre el dato.");
      return;
    }
    // Index 0 is the newest record because the request sorts descending with page size 1.
    HeartRateVariabilityRmssdRecord record = result.getRecords().get(0);
    // Cancelling closes the screen without uploading; Guardar passes this exact record to
    // saveRecord.
    new AlertDialog.Builder(activity)
      .setTitle("¿Guardar este RMSSD?")
      .setMessage(record.getHeartRateVariabilityMillis() + " ms\n" + record.getTime() + "\nOrigen: " + record.getMetadata().getDataOrigin().getPackageName() + "\nCalidad del proveedor desconocida.")
      .setNegativeButton("Cancelar", (dialog, which) -> activity.finish())
      .setPositiveButton("Guardar", (dialog, which) -> activity.saveRecord(record))
      .show();
  }

  public void onReadFailed(HealthConnectException error) {
    activity.statusView.setText("No se pudo leer Health Connect. Revisa disponibilidad y permisos.");
  }
}
