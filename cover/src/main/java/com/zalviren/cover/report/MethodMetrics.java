/*
 * Holds one method's test-generation results for the JSON report. Unlike ClassMetrics, testability
 * and outcome here are single code strings rather than per-code counts, while per-test outcomes
 * and warnings are folded from CodeMetrics lists into sorted maps.
 */
package com.zalviren.cover.report;

import com.zalviren.cover.commons.reflect.MethodIdentifier;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import java.util.List;
import java.util.SortedMap;

@JsonPropertyOrder( {
        "completeTestCount" ,
        "incompleteTestCount" ,
        "perMethodTestability" ,
        "perMethodOutcome" ,
        "perTestOutcome" ,
        "warnings"
} )
public class MethodMetrics
{
    // Not written to JSON. StructuredReport keys its Methods map by Method.toJbmcSignature() instead.
    @JsonIgnore
    public final MethodIdentifier Method;
    // No NON_EMPTY rule applies, so a null code is written as a JSON null rather than omitted.
    public final String PerMethodTestability;
    public final String PerMethodOutcome;
    @JsonInclude( JsonInclude.Include.NON_EMPTY )
    public final SortedMap<String , Long> PerTestOutcome;
    public final long CompleteTestCount;
    public final long IncompleteTestCount;
    @JsonInclude( JsonInclude.Include.NON_EMPTY )
    public final SortedMap<String , Long> Warnings;
    // This field is not named in the property order above, so it is written after warnings.
    @JsonInclude( JsonInclude.Include.NON_EMPTY )
    public final List<Integer> LineNumbers;

    // Lets Jackson construct an instance when reading JSON; all fields start null or zero.
    @SuppressWarnings( "unused" )
    public MethodMetrics()
    {
        this.Method = null;
        this.PerMethodTestability = null;
        this.PerMethodOutcome = null;
        this.PerTestOutcome = null;
        this.CompleteTestCount = 0;
        this.IncompleteTestCount = 0;
        this.Warnings = null;
        this.LineNumbers = null;
    }

    public MethodMetrics( MethodIdentifier method , String methodTestability , String methodOutcome , List<CodeMetrics> perTestOutcome , long completeTestCount , long incompleteTestCount , List<CodeMetrics> warnings , List<Integer> lineNumbers )
    {
        this.Method = method;
        this.PerMethodTestability = methodTestability;
        this.PerMethodOutcome = methodOutcome;
        this.PerTestOutcome = CodeMetrics.toSortedMap( perTestOutcome );
        this.CompleteTestCount = completeTestCount;
        this.IncompleteTestCount = incompleteTestCount;
        this.Warnings = CodeMetrics.toSortedMap( warnings );
        // Stored as passed, not copied, so later changes to the caller's list show up in the
        // output.
        this.LineNumbers = lineNumbers;
    }
}
