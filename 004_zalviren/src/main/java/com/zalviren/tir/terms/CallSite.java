package com.zalviren.tir.terms;

public class CallSite {
}
