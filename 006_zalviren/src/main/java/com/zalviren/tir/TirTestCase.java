package com.zalviren.tir;

public class TirTestCase {
}
