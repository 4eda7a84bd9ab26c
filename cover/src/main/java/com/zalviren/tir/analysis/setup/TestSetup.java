package com.zalviren.tir.analysis.setup;

public class TestSetup {
}
