/*
 * Turns a date-limited license into a sentence fragment, stating whether it expired or will
 * expire.
 */
package com.zalviren.cover.licensing.status;

import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;

import javax.annotation.Nullable;

/**
 * A license that is limited by a date, after which the license expires.
 */
public final class Subscription implements LicenseStatus {

  @Nullable private final ZonedDateTime expiry;

  public Subscription(@Nullable final ZonedDateTime expiry) {
    this.expiry = expiry;
  }

  @Override
  public final String toString() {
    String message = " is a subscription";
    // Without an expiry the text is just " is a subscription". Otherwise the current time picks
    // past or future tense, and the expiry is printed as an ISO year-month-day date.
    if (this.expiry != null) {
      if (this.expiry != null && ZonedDateTime.now().isAfter(this.expiry)) {
        message += " and expired on " + this.expiry.format(DateTimeFormatter.ISO_LOCAL_DATE);
      } else {
        message += " and expires on " + this.expiry.format(DateTimeFormatter.ISO_LOCAL_DATE);
      }
    }
    return message;
  }
}
