package com.velvinex.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.support.customtabs.trusted.ITrustedWebActivityService;

import androidx.browser.customtabs.TrustedWebUtils;

import app.healthconnect.NotificationIcons;
import app.support.NotificationChannels;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBinder;

import standin.Browser;

@RunWith(RobolectricTestRunner.class)
public class TrustedWebActivityTest {
  private final Application app = RuntimeEnvironment.getApplication();

  private Activity launch() throws Exception {
    return Start.open(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
  }

  @Test
  public void launcherOpensStartUrlAsTrustedWebActivityInCustomTabsBrowser() throws Exception {
    Browser.install(true);
    Activity launcher = launch();

    assertTrue(launcher instanceof LauncherActivity);
    Intent twa = shadowOf(app).getNextStartedActivity();
    assertEquals("https://workouts.example/", twa.getDataString());
    assertEquals(Browser.PACKAGE, twa.getPackage());
    assertTrue(twa.getBooleanExtra(TrustedWebUtils.EXTRA_LAUNCH_AS_TRUSTED_WEB_ACTIVITY, false));
    assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, launcher.getRequestedOrientation());
    // The launcher must have requested portrait and be finishing once it has handed off.
    assertTrue(launcher.isFinishing());
  }

  @Test
  public void appLinkFromTrackingBridgeOpensThatPage() throws Exception {
    Browser.install(true);
    Start.open(new Intent(Intent.ACTION_VIEW, Uri.parse("fitnessgps://tracking/stop")));

    // The stop link starts an activity. Running that intent through Start.open must reach
    // LauncherActivity, which then hands the tracking page to the browser.
    assertTrue(Start.open(shadowOf(app).getNextStartedActivity()) instanceof LauncherActivity);
    Intent twa = shadowOf(app).getNextStartedActivity();
    assertEquals("https://workouts.example/?view=workout&tracking=1", twa.getDataString());
    assertEquals(Browser.PACKAGE, twa.getPackage());
  }

  @Test
  public void withoutCustomTabsTheLinkOpensInTheBrowser() throws Exception {
    Browser.install(false);
    launch();

    Intent view = shadowOf(app).getNextStartedActivity();
    assertEquals("https://workouts.example/", view.getDataString());
    assertEquals(Browser.PACKAGE, view.getPackage());
    // Without a Custom Tabs service, the fallback is a plain view to the same browser with no
    // trusted-launch extra.
    assertFalse(view.hasExtra(TrustedWebUtils.EXTRA_LAUNCH_AS_TRUSTED_WEB_ACTIVITY));
  }

  @Test
  public void verifiedBrowserPostsNotificationsWithTheAppIconAndOthersAreRefused() throws Exception {
    Browser.install(true);
    launch();
    ITrustedWebActivityService delegation = Browser.bind(Robolectric.setupService(DelegationService.class));

    int icon = delegation.getSmallIconId();
    assertEquals(NotificationIcons.smallIconRes, icon);
    // Posted under tag web and id 7, the notification must keep its title and the icon id the
    // service returned.
    Browser.notify(delegation, "web", 7,
      new Notification.Builder(app, "x").setSmallIcon(icon).setContentTitle("Entreno listo").build(), "Avisos");
    Notification posted = shadowOf(app.getSystemService(NotificationManager.class)).getNotification("web", 7);
    assertEquals("Entreno listo", posted.extras.getString(Notification.EXTRA_TITLE));
    assertEquals(icon, posted.getSmallIcon().getResId());

    // Uid 10_099 maps to a package never installed with the browser's signature, so the service
    // must refuse it.
    shadowOf(app.getPackageManager()).setPackagesForUid(10_099, "org.example.other");
    ShadowBinder.setCallingUid(10_099);
    assertThrows(SecurityException.class, delegation::getSmallIconId);
  }

  @Test
  public void namedChannelIsEnabledUntilItOrNotificationsAreTurnedOff() {
    NotificationManager manager = app.getSystemService(NotificationManager.class);
    NotificationChannels.createChannel(app, "Entrenos Diarios");
    // Entrenos Diarios gives entrenos_diarios_channel_id: the name lower-cased, spaces as
    // underscores, plus a _channel_id suffix.
    assertEquals("Entrenos Diarios", manager.getNotificationChannel("entrenos_diarios_channel_id").getName());
    assertTrue(NotificationChannels.areChannelEnabled(app, "Entrenos Diarios"));

    // A channel at IMPORTANCE_NONE counts as disabled. Turning off the app's notifications
    // disables even a freshly created channel.
    manager.getNotificationChannel("entrenos_diarios_channel_id").setImportance(NotificationManager.IMPORTANCE_NONE);
    assertFalse(NotificationChannels.areChannelEnabled(app, "Entrenos Diarios"));
    NotificationChannels.createChannel(app, "Retos");
    shadowOf(manager).setNotificationsEnabled(false);
    assertFalse(NotificationChannels.areChannelEnabled(app, "Retos"));
  }
}
