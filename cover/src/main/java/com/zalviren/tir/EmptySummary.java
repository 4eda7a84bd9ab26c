package com.zalviren.tir;

public class EmptySummary {
}
