package com.zalviren.tir;

public class TestBuilder {
}
