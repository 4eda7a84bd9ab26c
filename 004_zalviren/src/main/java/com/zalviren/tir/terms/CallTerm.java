package com.zalviren.tir.terms;

public class CallTerm {
}
