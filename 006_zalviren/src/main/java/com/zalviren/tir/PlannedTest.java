package com.zalviren.tir;

public class PlannedTest {
}
