package com.zalviren.tir;

public class TestBodyBuilder {
}
