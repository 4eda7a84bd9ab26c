/*
 * Pairs a code string with a count, and folds a list of such pairs into a sorted code-to-count map
 * for the report classes.
 */
package com.zalviren.cover.report;

import com.zalviren.cover.commons.stream.StreamCollectors;

import java.util.List;
import java.util.SortedMap;

public class CodeMetrics
{
    public final String Code;
    public final long Count;

    public CodeMetrics( String code , long count )
    {
        this.Code = code;
        this.Count = count;
    }

    /**
     * A null list throws NullPointerException when streamed.
     */
    public static SortedMap<String , Long> toSortedMap( final List<? extends CodeMetrics> list )
    {
        return list.stream().collect( StreamCollectors.toSortedMap( codeMetrics -> codeMetrics.Code  , codeMetrics -> codeMetrics.Count ) );
    }
}
