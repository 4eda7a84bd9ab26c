package com.zalviren.tir;

public class TestSource {
}
