package com.zalviren.tir.steps.core.mocking;

public class JobQueue {
}
