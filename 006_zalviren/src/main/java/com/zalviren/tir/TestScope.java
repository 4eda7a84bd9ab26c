package com.zalviren.tir;

public class TestScope {
}
