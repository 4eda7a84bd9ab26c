package com.zalviren.tir.types.lookup;

public class InvocationFactory {
}
