package app.healthconnect;

public abstract class HealthConnectSetup {
  public static void prepare() {}
}
