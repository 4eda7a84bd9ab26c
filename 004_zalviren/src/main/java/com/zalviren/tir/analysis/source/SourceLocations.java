package com.zalviren.tir.analysis.source;

public class SourceLocations {
}
