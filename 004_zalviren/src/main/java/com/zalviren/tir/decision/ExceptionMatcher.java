package com.zalviren.tir.decision;

public class ExceptionMatcher {
}
