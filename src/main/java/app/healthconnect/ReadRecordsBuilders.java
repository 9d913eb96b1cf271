/*
 * Creates a Health Connect read-records builder for the record class passed in; the HRV screen
 * uses it for RMSSD.
 */
package app.healthconnect;

import android.health.connect.ReadRecordsRequestUsingFilters;

public abstract class ReadRecordsBuilders {
  public static ReadRecordsRequestUsingFilters.Builder newReadRecordsBuilder(Class type) {
    return new ReadRecordsRequestUsingFilters.Builder<>(type);
  }
}
