package com.zalviren.tir.statements;

/** A call whose exception the test catches. */
public interface GuardedCall {
}
