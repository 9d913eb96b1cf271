/*
 * Shows a fixed privacy notice for the HRV import in one padded TextView built in code, with no
 * layout resource, actions or state.
 */
package com.velvinex.app;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

public class HrvPrivacyActivity extends Activity {
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    TextView text = new TextView(this);
    text.setPadding(32, 40, 32, 32);
    text.setTextSize(18);
    text.setText("Fitness Manager · HRV experimental\n\nSolo leemos RMSSD cuando lo solicitas y aceptas. La medición se guarda en tu cuenta privada; puedes eliminarla desde la app. No leemos otros tipos de salud, no compartimos HRV con la comunidad, no hacemos diagnóstico ni cambiamos tu rutina. Puedes revocar este permiso en Health Connect.");
    setContentView(text);
  }
}
