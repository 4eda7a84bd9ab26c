/*
 * Contract for finding ranked methods of a given name on a type.
 */
package com.zalviren.fuzztest.generation;

import com.zalviren.tir.model.types.jvm.TypeFactory;

import java.util.List;

public interface MethodLookup {

    List<RankedMethod> lookup(TypeFactory typeFactory, String methodName);
}
