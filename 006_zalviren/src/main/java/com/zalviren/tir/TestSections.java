package com.zalviren.tir;

public class TestSections {
}
