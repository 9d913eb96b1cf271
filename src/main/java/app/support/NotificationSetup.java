package app.support;

public abstract class NotificationSetup {
  public static void prepare() {}
}
