package com.zalviren.cover.licensing.status;

import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;

import javax.annotation.Nullable;

/**
 * This is a time limited license. The license is not limited to a budget, but it expires after a
 * certain day.
 */
public final class TimeLimited implements LicenseStatus {

  @Nullable private final ZonedDateTime expiry;

  public TimeLimited(@Nullable final ZonedDateTime expiry) {
    this.expiry = expiry;
  }

  @Override
  public final String toString() {
    String message = " is time limited";
    if (this.expiry != null) {
      // Unlike Subscription, there is no comparison with now. A past expiry still reads "expires
      // on", in the expiry's own zone.
      message += " and expires on " + this.expiry.format(DateTimeFormatter.ISO_LOCAL_DATE);
    }
    return message;
  }
}
