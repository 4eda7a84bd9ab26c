package com.zalviren.tir.terms;

public class TermUtils {
}
