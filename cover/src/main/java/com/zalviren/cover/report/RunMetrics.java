/*
 * Holds the timing figures, tool version, command and creation time of one run. The constructor
 * copies these as given, except the creation time, which it formats once into an ISO offset string
 * so the JSON carries that text.
 */
package com.zalviren.cover.report;

import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;

/**
 * The field names are already lower camel case, so Report's naming strategy leaves them unchanged
 * and these entries match them directly.
 */
@JsonPropertyOrder( {
        "version" ,
        "creationTimestamp" ,
        "command" ,
        "totalTime" ,
        "environmentDetectionTime" ,
        "indexingTime" ,
        "entryPointsTime" ,
        "generationTime" ,
        "timeToFirstTest" ,
        "timeToLastTest" ,
        "indexQueryTime" ,
        "verificationTime" ,
        "validationTime"
} )
public class RunMetrics
{

    // Timing values carry no NON_EMPTY rule, so each one is written even when zero.
    public final double environmentDetectionTime;
    public final double indexingTime;
    public final double entryPointsTime;
    public final double generationTime;
    public final double timeToFirstTest;
    public final double timeToLastTest;
    public final double indexQueryTime;
    public final double verificationTime;
    public final double validationTime;
    public final double totalTime;
    public final String version;
    public final String command;
    public final String creationTimestamp;

    // Lets Jackson construct an instance when reading JSON; the text fields start null and the
    // timings zero.
    @SuppressWarnings( "unused" )
    public RunMetrics()
    {
        this.version = null;
        this.command = null;
        this.environmentDetectionTime = 0;
        this.indexingTime = 0;
        this.entryPointsTime = 0;
        this.generationTime = 0;
        this.timeToFirstTest = 0;
        this.timeToLastTest = 0;
        this.indexQueryTime = 0;
        this.verificationTime = 0;
        this.validationTime = 0;
        this.totalTime = 0;
        this.creationTimestamp = null;
    }

    public RunMetrics( double environmentDetectionTime , double indexingTime , double entryPointsTime , double generationTime , double timeToFirstTest , double timeToLastTest , double indexQueryTime , double verificationTime , double validationTime , double totalTime , String version , String command , ZonedDateTime creationTimestamp )
    {
        this.environmentDetectionTime = environmentDetectionTime;
        this.indexingTime = indexingTime;
        this.entryPointsTime = entryPointsTime;
        this.generationTime = generationTime;
        this.timeToFirstTest = timeToFirstTest;
        this.timeToLastTest = timeToLastTest;
        this.indexQueryTime = indexQueryTime;
        this.verificationTime = verificationTime;
        this.validationTime = validationTime;
        this.totalTime = totalTime;
        this.version = version;
        this.command = command;
        // Keeps the zone offset in the text, as in 12:30:00+02:00; a null creationTimestamp throws
        // NullPointerException here.
        this.creationTimestamp = DateTimeFormatter.ISO_OFFSET_DATE_TIME.format( creationTimestamp );
    }
}
