package com.zalviren.tir.steps.values;

/** A step whose value later steps use: a receiver, an argument or a value put in a field. */
public interface LValue {
}
