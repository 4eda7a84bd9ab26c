package com.zalviren.tir;

public class TestUnit {
}
