/*
 * Provides a static method with an empty body, so calling it has no effect.
 */
package app.healthconnect;

public abstract class PlaceholderActions {
  public static void doNothing() {}
}
