/*
 * Holds comma-separated JaCoCo formats taken from the element's text; each addText call replaces
 * any earlier text instead of appending.
 */
package com.zalviren.cover.buildsystem.ant.types;

/**
 * Comma-separated list of JaCoCo report formats.
 */
public class JacocoFormatsType {
    private String jacocoFormats;

    @SuppressWarnings("unused")
    public void addText(String jacocoFormats) {
        this.jacocoFormats = jacocoFormats;
    }

    public String getJacocoFormats() {
        return jacocoFormats;
    }
}
