/*
 * Creates an empty instant-based time range builder; the HRV read sets its start and end.
 */
package app.healthconnect;

import android.health.connect.TimeInstantRangeFilter;

public abstract class TimeRangeFilters {
  public static TimeInstantRangeFilter.Builder newTimeRangeFilterBuilder() {
    return new TimeInstantRangeFilter.Builder();
  }
}
