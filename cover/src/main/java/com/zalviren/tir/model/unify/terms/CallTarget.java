package com.zalviren.tir.model.unify.terms;

public class CallTarget {
}
