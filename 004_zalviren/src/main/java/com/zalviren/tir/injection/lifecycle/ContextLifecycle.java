package com.zalviren.tir.injection.lifecycle;

public class ContextLifecycle {
}
