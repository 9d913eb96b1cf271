/*
 * Holds the resource id the GPS tracking notification uses as its small icon.
 */
package app.healthconnect;

public abstract class NotificationIcons {
  public static int smallIconRes = 2131230814;
}
