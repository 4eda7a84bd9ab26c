package com.zalviren.cover.analysis;

import com.zalviren.cover.commons.timing.Timing;
import com.zalviren.cover.message.BaseMessage;

import java.util.Collections;
import java.util.List;
import java.util.Objects;

import javax.annotation.Nullable;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * Analysis outcome.
 *
 * <p>Holds the termination reason and the {@link Timing timings} collected at the {@link
 * AnalysisResult} level.
 */
public final class AnalysisOutcome {

  @Nullable private BaseMessage terminationReason;

  /**
   * This starts as an empty immutable list, so toString and toJson work before setTimings.
   * setTimings replaces the list rather than adding to it.
   */
  private List<Timing> timings = Collections.emptyList();

  /** Set the termination reason; no termination reason means success. */
  public final void setTerminationReason(@Nullable final BaseMessage terminationReason) {
    // Null means success: toString then prints "success" and toJson omits the key.
    this.terminationReason = terminationReason;
  }

  /**
   * Returns time points collected for generating a {@linkplain AnalysisResult test result}.
   *
   * @return a {@link List} of {@link Timing} objects
   * @see AnalysisResult
   */
  public final List<Timing> getTimings() {
    return timings;
  }

  /**
   * Set the timings for this result, as this may not be available on creation.
   *
   * @param timings to set on this result
   */
  public final void setTimings(List<Timing> timings) {
    this.timings = timings;
  }

  @Override
  public final String toString() {
    return String.format(
        "terminates with %s, with timings: %s",
        terminationReason != null ? terminationReason.getClass().getSimpleName() : "success",
        this.timings);
  }

  @Override
  public final boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    if (obj == null || getClass() != obj.getClass()) {
      return false;
    }
    final AnalysisOutcome that = (AnalysisOutcome) obj;
    return Objects.equals(this.terminationReason, that.terminationReason)
        && Objects.equals(this.timings, that.timings);
  }

  @Override
  public final int hashCode() {
    return Objects.hash(terminationReason, timings);
  }

  public final JSONObject toJson() {
    final JSONObject desc = new JSONObject();
    // The key is absent on success, so readers tell success by its absence.
    if (terminationReason != null) {
      desc.put("terminationReason", terminationReason.toJson());
    }
    final JSONArray timingsJson = new JSONArray();
    for (Timing timing : timings) {
      timingsJson.add(timing.toJson());
    }
    // The key is always written, as an empty array when there are no timings.
    desc.put("timings", timingsJson);
    return desc;
  }
}
