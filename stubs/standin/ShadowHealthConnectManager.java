// Stand-in for Health Connect: install() publishes its service; readRecords answers from the records
// put in, by the request's record type, time range, order and page size.
package standin;

import android.content.Context;
import android.health.connect.HealthConnectException;
import android.health.connect.HealthConnectManager;
import android.health.connect.ReadRecordsRequest;
import android.health.connect.ReadRecordsRequestUsingFilters;
import android.health.connect.ReadRecordsResponse;
import android.health.connect.TimeInstantRangeFilter;
import android.health.connect.aidl.IHealthConnectService;
import android.health.connect.datatypes.InstantRecord;
import android.health.connect.datatypes.Record;
import android.os.OutcomeReceiver;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.Executor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.util.ReflectionHelpers;

@Implements(value = HealthConnectManager.class, minSdk = 34)
public class ShadowHealthConnectManager {
  private static final List<InstantRecord> records = new ArrayList<>();

  public static void install(InstantRecord... stored) {
    ShadowServiceManager.addBinderService(Context.HEALTHCONNECT_SERVICE, IHealthConnectService.class,
      ReflectionHelpers.createNullProxy(IHealthConnectService.class));
    ShadowServiceManager.setServiceAvailability(Context.HEALTHCONNECT_SERVICE, true);
    records.clear();
    records.addAll(List.of(stored));
  }

  @Implementation
  protected <T extends Record> void readRecords(ReadRecordsRequest<T> request, Executor executor,
      OutcomeReceiver<ReadRecordsResponse<T>, HealthConnectException> callback) {
    // Only filter-based requests work here: a request by ids fails on this cast, and data-origin
    // filters are ignored. The platform manager supports both.
    ReadRecordsRequestUsingFilters<T> filters = (ReadRecordsRequestUsingFilters<T>) request;
    TimeInstantRangeFilter range = (TimeInstantRangeFilter) filters.getTimeRangeFilter();
    List<T> found = new ArrayList<>();
    for (InstantRecord record : records) {
      if (filters.getRecordType().isInstance(record)
          && (range == null || !record.getTime().isBefore(range.getStartTime()) && record.getTime().isBefore(range.getEndTime()))) {
        found.add(filters.getRecordType().cast(record));
      }
    }
    Comparator<T> byTime = Comparator.comparing(record -> ((InstantRecord) record).getTime());
    found.sort(filters.isAscending() ? byTime : byTime.reversed());
    List<T> page = new ArrayList<>(found.subList(0, Math.min(filters.getPageSize(), found.size())));
    // The next page token is always -1, meaning no more pages, even when the page size cut records
    // off.
    executor.execute(() -> callback.onResult(new ReadRecordsResponse<>(page, -1)));
  }
}
