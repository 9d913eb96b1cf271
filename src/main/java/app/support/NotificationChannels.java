/*
 * Derives a notification channel id from a display name and uses that one id both to create the
 * channel and to test whether it can show notifications. Below Android 8.0 there are no channels,
 * so creation does nothing and the test depends only on the app-wide switch.
 */
package app.support;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import androidx.core.app.NotificationManagerCompat;

import java.util.Locale;

import apicompat.NotificationChannelFactory;

public abstract class NotificationChannels {
  public static boolean areChannelEnabled(Context context, String name) {
    if (!NotificationManagerCompat.from(context).areNotificationsEnabled()) return false;
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return true;

    NotificationChannel channel = NotificationManagerCompat.from(context).getNotificationChannel(channelIdFor(name));
    // A channel not yet created counts as enabled; only importance NONE counts as turned off.
    return channel == null || channel.getImportance() != NotificationManager.IMPORTANCE_NONE;
  }

  private static String channelIdFor(String name) {
    // Example: "Daily Goals" becomes "daily_goals_channel_id"; the root locale keeps lowercasing
    // independent of the device language.
    return name.toLowerCase(Locale.ROOT).replace(' ', '_') + "_channel_id";
  }

  public static void createChannel(Context context, String name) {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
    NotificationChannel channel = NotificationChannelFactory.newChannel(channelIdFor(name), name, NotificationManager.IMPORTANCE_DEFAULT);
    NotificationManagerCompat.from(context).createNotificationChannel(channel);
  }
}
