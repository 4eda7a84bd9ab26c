package com.zalviren.tir;

public interface TestConfigSource {
}
