/*
 * Assembles the top-level report from run details, code descriptions, the summary, optional
 * validation results, and per-class and per-method metrics. The class and method lists are
 * re-keyed into sorted maps, so the JSON lists them by key.
 */
package com.zalviren.cover.report;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import java.util.ArrayList;
import java.util.SortedMap;
import java.util.TreeMap;

import javax.annotation.Nullable;

@JsonPropertyOrder( {
        "meta" ,
        "run" ,
        "codes" ,
        "summary" ,
        "classes" ,
        "methods" ,
        "validationMetrics"
} )
public class StructuredReport extends Report
{
    public final ReportMetaData Meta;
    public final SortedMap<String, ClassMetrics> Classes;
    public final SortedMap<String, String> Codes;
    public final SortedMap<String, MethodMetrics> Methods;
    public final RunMetrics Run;
    public final SummaryMetrics Summary;
    // Omitted from the JSON when no validation result was passed.
    @JsonInclude( JsonInclude.Include.NON_NULL )
    public final ValidationMetrics ValidationMetrics;

    // Lets Jackson construct an instance when reading JSON.
    @SuppressWarnings( "unused" )
    public StructuredReport()
    {
        this.Meta = null;
        this.Classes = null;
        this.Codes = null;
        this.Methods = null;
        this.Run = null;
        this.Summary = null;
        this.ValidationMetrics = null;
    }

    public StructuredReport( RunMetrics run , ArrayList<MethodMetrics> methods , ArrayList<ClassMetrics> classes ,
            SummaryMetrics summary , SortedMap<String, String> codes ,
            @Nullable ValidationMetrics validationMetrics )
    {
        this.Meta = new ReportMetaData();
        this.Classes = new TreeMap<>();
        this.Codes = codes;
        this.Methods = new TreeMap<>();
        this.Run = run;
        this.Summary = summary;
        this.ValidationMetrics = validationMetrics;

        // Methods are keyed by their JBMC signature and classes by class name; a repeated key
        // keeps the last entry, and a null class name throws NullPointerException in TreeMap.put.
        methods.forEach( methodMetrics -> Methods.put( methodMetrics.Method.toJbmcSignature() , methodMetrics ) );
        classes.forEach( classMetrics -> Classes.put( classMetrics.Class , classMetrics ) );
    }
}
