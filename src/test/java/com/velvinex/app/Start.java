/*
 * Opens activities for the other tests and also serves as a manual run. open resolves the intent
 * against the app's manifest, builds that activity class with the intent through full setup, and
 * idles the main looper. The start test installs a Custom Tabs browser, an empty Health Connect
 * and a web server. It then opens either the launcher or the link from the link system property.
 * Finally it prints the activity, every text view and each activity it started.
 */
package com.velvinex.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.Browser;
import standin.ShadowHealthConnectManager;
import standin.WebServer;

@RunWith(RobolectricTestRunner.class)
public class Start {
  static Activity open(Intent intent) throws ClassNotFoundException {
    // When nothing handles the intent, target is null and the next line throws.
    ResolveInfo target = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
    Activity activity = Robolectric.buildActivity(
      Class.forName(target.activityInfo.name).asSubclass(Activity.class), intent).setup().get();
    shadowOf(Looper.getMainLooper()).idle();
    return activity;
  }

  @Test
  public void start() throws Exception {
    Application app = RuntimeEnvironment.getApplication();
    Browser.install(true);
    ShadowHealthConnectManager.install();
    WebServer server = WebServer.start();
    String link = System.getProperty("link");
    Activity activity = open(link == null ? app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())
      : new Intent(Intent.ACTION_VIEW, Uri.parse(link)).setPackage(app.getPackageName()));
    System.out.println("Started " + activity.getClass().getSimpleName());
    print(activity.getWindow().getDecorView());
    // Each call removes one intent from the recorded queue, so the loop drains it.
    for (Intent next; (next = shadowOf(app).getNextStartedActivity()) != null; ) {
      System.out.println("Opens " + next.getDataString() + " in " + next.getPackage());
    }
    server.stop();
  }

  private static void print(View view) {
    if (view instanceof TextView) System.out.println("Shows: " + ((TextView) view).getText());
    // Walks the view tree depth-first, so texts print in layout order.
    for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
      print(((ViewGroup) view).getChildAt(i));
    }
  }
}
