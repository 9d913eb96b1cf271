/*
 * Builds a platform NotificationChannel from id, name and importance through one static call.
 */
package apicompat;

import android.app.NotificationChannel;

public abstract class NotificationChannelFactory {
  public static NotificationChannel newChannel(String id, String name, int importance) {
    return new NotificationChannel(id, name, importance);
  }
}
