package com.zalviren.tir.types.unification.support;

public class NotHandledException extends RuntimeException {
}
