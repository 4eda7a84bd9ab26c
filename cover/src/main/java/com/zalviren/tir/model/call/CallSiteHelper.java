package com.zalviren.tir.model.call;

/** Where the steps that a dependency injection adds are written: the test they go into. */
public class CallSiteHelper {
}
