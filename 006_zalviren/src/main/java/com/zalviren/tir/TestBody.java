package com.zalviren.tir;

public class TestBody {
}
