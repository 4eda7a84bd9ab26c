package com.zalviren.tir.types.unification.support;

public class InvocationWrapper {
}
