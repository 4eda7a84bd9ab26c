package com.zalviren.tir.execution.backend;

public class BackendProvider {
}
