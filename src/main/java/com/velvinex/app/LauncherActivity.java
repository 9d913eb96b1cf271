/*
 * Deep-link entry activity that requests portrait orientation after DeepLinkActivity's own setup.
 */
package com.velvinex.app;

import app.support.DeepLinkActivity;

import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;

public class LauncherActivity extends DeepLinkActivity {
  @Override
  protected android.net.Uri getDeepLinkUri() { return super.getDeepLinkUri(); }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // The test is strictly greater than O, so Android 8.0 (API 26) itself stays unspecified and
    // portrait starts at 8.1.
    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.O) {
      setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    } else {
      setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
    }
  }
}
