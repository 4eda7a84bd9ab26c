package com.zalviren.cover.licensing.status;

import com.licensespring.model.ConsumptionPeriod;

import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.FormatStyle;
import java.time.temporal.ChronoField;
import java.util.Arrays;
import java.util.Locale;

import javax.annotation.Nullable;

/**
 * A licence that has a budget that the user got allocated for the license period. Further there is a
 * period for which the budget gets allocated. The budget counter is reset at the beginning of the
 * period.
 */
public final class ConsumptionLimited implements LicenseStatus {

  // Maximum allowance this license, eventually for a specific period
  private final int budget;
  // The amount of the budget used up so far
  private final int used;
  // The period at which the budget and counter get reset (might be null as well)
  @Nullable private final ConsumptionPeriod period;
  /**
   * Display name of the period: ANUALLY becomes "annually", any other period its lower-cased enum
   * text, and null when no period is set.
   */
  @Nullable private final String periodName;

  /**
   * No relation between used and budget is enforced, and neither value is range-checked.
   */
  public ConsumptionLimited(
      final int budget, final int used, @Nullable final ConsumptionPeriod period) {
    this.budget = budget;
    this.used = used;
    this.period = period;
    this.periodName =
        period == null
            ? null
            : period == ConsumptionPeriod.ANUALLY ? "annually" : period.toString().toLowerCase();
  }

  public final int getBudget() {
    return this.budget;
  }

  public final int getUsed() {
    return this.used;
  }

  @Override
  public final String toString() {
    String message = " is consumption-limited with budget of " + this.budget;
    if (this.periodName != null) {
      // Only these four periods get a computed reset date. Any other non-null period is described
      // by its name alone.
      if (Arrays.asList(
              ConsumptionPeriod.ANUALLY,
              ConsumptionPeriod.MONTHLY,
              ConsumptionPeriod.WEEKLY,
              ConsumptionPeriod.DAILY)
          .contains(this.period)) {
        // The text depends on the JVM default time zone and locale, so it differs between machines
        // for the same license.
        message += " resetting at " + describeResetTime(ZoneId.systemDefault(), FormatStyle.SHORT);
      } else {
        message += " resetting " + this.periodName.toLowerCase();
      }
    }
    message += "; you have used " + this.used + " of your budget so far";
    return message;
  }

  /**
   * Returns text describing time when the period ends and limits get reset. The locale of the
   * formatting depends on the locale of the user machine.
   */
  public final String describeResetTime(final ZoneId timeZone, FormatStyle style) {
    // Despite the helper's name, the instant returned is the start of the next period, when the
    // counter resets.
    return formatTime(startOfCurrentPeriod(timeZone), style);
  }

  private String formatTime(final ZonedDateTime time, FormatStyle style) {
    final Locale locale = Locale.getDefault(); // System specific locale
    final DateTimeFormatter formatter =
        DateTimeFormatter.ofLocalizedDateTime(style).withLocale(locale);
    return formatter.format(time);
  }

  /**
   * Returns the datetime at which the next period starts, i.e. midnight UTC at the start of the
   * period (e.g. the first of the next month), in the given time zone. Returns midnight UTC of
   * today if the budget period is not set.
   */
  private ZonedDateTime startOfCurrentPeriod(final ZoneId timeZone) {
    // Boundaries are computed at midnight UTC and only then moved to the caller's zone. The reset
    // instant is the same everywhere; only its rendering differs.
    final ZonedDateTime midnightToday =
        ZonedDateTime.now(ZoneOffset.UTC).toLocalDate().atStartOfDay(ZoneOffset.UTC);

    if (this.period == null) {
      return midnightToday.withZoneSameInstant(timeZone);
    }

    switch (this.period) {
      case ANUALLY:
        // Any day of this year gives day 1 of next year.
        return midnightToday.plusYears(1).withDayOfYear(1).withZoneSameInstant(timeZone);
      case MONTHLY:
        // Adding the month first is safe: from the 31st, plusMonths clamps to next month's last
        // day, and day 1 of that month is the result.
        return midnightToday.plusMonths(1).withDayOfMonth(1).withZoneSameInstant(timeZone);
      case WEEKLY:
        // ISO day-of-week 1 is Monday, set within the week reached. From a Sunday this yields
        // tomorrow; from a Monday it yields the Monday seven days later.
        return midnightToday
            .plusWeeks(1)
            .with(ChronoField.DAY_OF_WEEK, 1)
            .withZoneSameInstant(timeZone);
      // DAILY and any other non-null period reset at the next midnight UTC.
      default:
        return midnightToday.plusDays(1).withZoneSameInstant(timeZone);
    }
  }
}
