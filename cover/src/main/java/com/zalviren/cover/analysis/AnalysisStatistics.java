package com.zalviren.cover.analysis;

import com.zalviren.cover.commons.timer.SnapshotTimeSeries;
import com.zalviren.cover.commons.timer.TimeSeries;
import com.zalviren.cover.message.BaseMessage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import javax.annotation.Nullable;

import lombok.SneakyThrows;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

/**
 * Statistics related to the Diffblue Cover analysis of an API or set of APIs.
 */
public final class AnalysisStatistics {
    /**
     * Null means the analysis ended normally. toString then shows "success", and toJson leaves the
     * key out.
     */
    @Nullable private BaseMessage terminationReason;
    /**
     * Starts as an immutable empty list. setTimings stores the given list without copying it.
     */
    private List<TimeSeries> timings = Collections.emptyList();

    /**
     * The reason why the corresponding analysis terminated or there is no reason if it didn't.
     *
     * @return The exceptional reason why the analysis terminated or no reason if normal execution.
     */
    public final Optional<BaseMessage> getTerminationReason() {
        return Optional.ofNullable(terminationReason);
    }

    /** @param terminationReason The reason why analysis terminated. Can be {@code null}. */
    public final void setTerminationReason(@Nullable final BaseMessage terminationReason) {
        this.terminationReason = terminationReason;
    }

    /** @return The timings that are available from this analysis. */
    public final List<TimeSeries> getTimings() {
        return timings;
    }

    /** @param timings A list of timings that are available for this analysis. */
    public final void setTimings(final List<TimeSeries> timings) {
        this.timings = timings;
    }

    @Override
    public final String toString() {
        return String.format(
                "terminates with %s, with timings: %s",
                terminationReason != null ? terminationReason.getClass().getSimpleName() : "success",
                timings);
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }

        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }

        AnalysisStatistics rhs = (AnalysisStatistics) obj;
        return Objects.equals(terminationReason, rhs.terminationReason)
                && Objects.equals(timings, rhs.timings);
    }

    @Override
    public final int hashCode() {
        return Objects.hash(terminationReason, timings);
    }

    /** @return The JSON representation of this analysis statistic. */
    @SneakyThrows
    public final JSONObject toJson() {
        final JSONObject json = new JSONObject();
        if (terminationReason != null) {
            // The reason is stored as a JSON string nested in the object, not as a nested object;
            // fromJson reads it back as a String.
            json.put("terminationReason", terminationReason.jsonOf());
        }
        final JSONArray timingsJson = new JSONArray();
        for (final TimeSeries timing : timings) {
            timingsJson.add(timing.toJson());
        }
        json.put("timings", timingsJson);
        return json;
    }

    /**
     * Parses analysis statistics from their JSON representation.
     *
     * @param json The JSON representation of the analysis statistics.
     * @return The decoded analysis statistics.
     */
    @SneakyThrows
    public static AnalysisStatistics fromJson(final String json) {
        final JSONParser jsonParser = new JSONParser();
        final JSONObject analysisStatisticsJson = (JSONObject) jsonParser.parse(json);
        final AnalysisStatistics analysisStatistics = new AnalysisStatistics();
        final String terminateReasonJson = (String) analysisStatisticsJson.get("terminationReason");
        if (terminateReasonJson != null) {
            analysisStatistics.terminationReason = BaseMessage.fromJson(terminateReasonJson);
        }
        final JSONArray timingsJson = (JSONArray) analysisStatisticsJson.get("timings");
        // The decoded timings go into a mutable ArrayList, unlike the immutable empty default.
        analysisStatistics.timings = new ArrayList<>();
        for (final Object timingJson : timingsJson) {
            analysisStatistics.timings.add(SnapshotTimeSeries.fromJson((JSONObject) timingJson));
        }
        return analysisStatistics;
    }
}
