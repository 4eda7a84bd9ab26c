/*
 * One row of the environment check table, holding fact name, value and status text, rendered as
 * fixed-width columns.
 */
package com.zalviren.cover.report;

import org.apache.commons.lang.StringUtils;

/**
 * Used in Environment checks report to summarise settings and options
 */
public class EnvironmentChecksSummaryLine {

    private final String fact;

    public String getFact() {
        return fact;
    }

    public String getValue() {
        return value;
    }

    public String getStatus() {
        return status;
    }

    private final String value;
    private final String status;

    public EnvironmentChecksSummaryLine(String fact, String value, String status) {
        this.fact = fact;
        this.value = value;
        this.status = status;
    }

    @Override
    public String toString() {
        // Columns pad to 30, 30 and 15 characters; rightPad does not truncate, so a longer entry
        // shifts later columns right.
        return StringUtils.rightPad(fact, 30) +
                StringUtils.rightPad(value, 30) +
                StringUtils.rightPad(status, 15);
    }
}
