package com.zalviren.tir.summary;

public class SummaryTerm {
}
